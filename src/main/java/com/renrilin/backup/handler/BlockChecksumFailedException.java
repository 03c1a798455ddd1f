package com.renrilin.backup.handler;

/**
 * The re-generated MD5 checksum of a block does not match the MD5 stored in the file history.
 */
public final class BlockChecksumFailedException extends Exception {
  /**
   * Fixed so that serialized instances stay compatible.
   */
  private static final long serialVersionUID = -8281420972088231327L;

  public BlockChecksumFailedException(String message) {
    super(message);
  }
}
