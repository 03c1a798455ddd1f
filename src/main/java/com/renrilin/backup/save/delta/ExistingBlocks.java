package com.renrilin.backup.save.delta;

import com.renrilin.backup.manifest.BlockLookupCache;

import java.io.IOException;
import java.util.Arrays;

/**
 * Walks a previous block list in order, loading block lookups into the cache in batches of
 * BATCH_SIZE so the whole list is never loaded at once.
 */
public final class ExistingBlocks
{
   private static final int BATCH_SIZE = 5000;
   
   private final BlockLookupCache blockLookupCache;
   
   private int index;
   private final long[] previousBlockList;
   private long expectedBlockNum = -1;
   private int tempIndex = -1;
   /**
    * Index one past the last loaded entry; reaching it in getNextBlock triggers the next batch
    * load.
    */
   private int nextLoadIndex = 0;
   
   public ExistingBlocks(BlockLookupCache blockLookupCache, long[] latestBlockList) throws IOException
   {
      this.blockLookupCache = blockLookupCache;
      previousBlockList = latestBlockList;
      
      loadBatch();
   }

   private void loadBatch() throws IOException
   {
      // An empty list loads nothing, so nextLoadIndex stays 0 and hasExistingBlocks returns false.
      if (previousBlockList.length > 0) {
         int numLoaded = blockLookupCache.loadExistingBlocks(previousBlockList, index, BATCH_SIZE);
         nextLoadIndex = index + numLoaded;
      }
   }
   
   public final boolean hasExistingBlocks() {
      return previousBlockList.length > 0;
   }
   
   /**
    * Checks whether the given block number matches an existing block; if it is the block expected after the last
    * match, jumps to the block following it.
    */
   final BlockLookupCache.ExistingBlock getNextBlock(long blockNumber) throws IOException {
      if (expectedBlockNum == blockNumber) {
         index = tempIndex;
         tempIndex = -1;
         expectedBlockNum = -1;
         return getNextBlock();
      }
      // Scan forward starting from the current index rather than jumping backwards in the block list.
      long[] prev = previousBlockList;
      int len = prev.length;
      for (int i = index; i < len; i++) {
         if (prev[i] == blockNumber) {
            // We found the match, lets jump in the block list forward, and save the block we expect to match next.
            tempIndex = i + 2;
            // Guards the last entry: a match at len-1 leaves expectedBlockNum unchanged and no
            // jump can happen.
            if (len > tempIndex - 1) {
               expectedBlockNum = prev[tempIndex - 1];
            }
            break;
         }
      }
      // Always null here; the jump only happens once the expected block number is requested next.
      return null;
   }
   
   final BlockLookupCache.ExistingBlock getNextBlock() throws IOException {
      if (previousBlockList.length > index) {
         long blockNum = previousBlockList[index++];
         // Load the next batch before the lookup so getExistingBlock can find entries past the
         // current batch.
         if (index >= nextLoadIndex) {
            loadBatch();
         }
         return blockLookupCache.getExistingBlock(blockNum);
      }
      return null;
   }
   
   @Override
   public String toString()
   {
      return "ExistingBlocks [blockLookupCache=" + blockLookupCache + ", expectedBlockNum=" + expectedBlockNum + ", index=" + index + ", previousBlockList=" + Arrays.toString(previousBlockList) + ", tempIndex=" + tempIndex + ", nextLoadIndex=" + nextLoadIndex + "]";
   }   
   
}
