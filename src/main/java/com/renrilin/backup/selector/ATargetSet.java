/*
 * Base value type keyed by a target GUID and an optional backup set id. Equality and hashing use
 * both fields plus the exact runtime class, so instances of two different subclasses are never
 * equal even with identical values.
 */
package com.renrilin.backup.selector;

/**
 * This is a base class to derive from which contains targetGuid.
 */
abstract class ATargetSet
{
   private final long targetGuid;
   /**
    * May be null; in equals null matches only null, and it hashes as 0.
    */
   private final Long backupSetId;

   public ATargetSet(long targetGuid, Long backupSetId)
   {
      this.targetGuid = targetGuid;
      this.backupSetId = backupSetId;
   }
   
   public long getTargetGuid()
   {
      return targetGuid;
   }
   
   public Long getBackupSetId() {
      return backupSetId;
   }
   
   @Override
   public int hashCode()
   {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((backupSetId == null) ? 0 : backupSetId.hashCode());
      // Folds the 64-bit GUID into an int by XORing its high and low halves, e.g. 0x100000001
      // gives 0x100000000, which truncates to 0.
      result = prime * result + (int) (targetGuid ^ (targetGuid >>> 32));
      return result;
   }

   @Override
   public boolean equals(Object obj)
   {
      if (this == obj) return true;
      if (obj == null) return false;
      if (getClass() != obj.getClass()) return false;
      
      ATargetSet other = (ATargetSet) obj;
      
      if (backupSetId == null) {
         if (other.backupSetId != null) return false;
      } else if (!backupSetId.equals(other.backupSetId)) return false;

      if (targetGuid != other.targetGuid) return false;

      return true;
   }

   @Override
   public String toString()
   {
      return toString("");
   }

   /**
    * The suffix lands inside the brackets after backupSetId, so extra fields can be appended.
    */
   public String toString(String suffix)
   {
      return getClass().getSimpleName() + " [targetGuid=" + targetGuid + ", backupSetId=" + backupSetId + suffix + "]";
   }
}
