package com.renrilin.io;

/** Exception is thrown when a write to a DataFile fails because the file is too large or there is not enough space. */
public class DataFileTooLargeException extends DataFileIOException {

   private static final long serialVersionUID = 434351388424643107L;

   /**
    * Raised only from writeToFile when the OS message reports lack of space or too large a file.
    */
   public DataFileTooLargeException(String s, Throwable cause) {
      super(s, cause);
   }

}
