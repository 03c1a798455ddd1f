/*
 * Callbacks a delta block stream invokes: one receives a new block's bytes and returns a long, the
 * other an existing block's number and offset.
 */
package com.renrilin.backup.save.delta;

import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.crypto.CryptoException;

import java.io.IOException;

public interface IDeltaBlockStreamHandler
{
   long handleNewBlock(final IDeltaBlocksContext context, final byte[] buffer, int length, final SourceBlock block) throws IOException, CryptoException;
   
   void handleExistingBlock(final IDeltaBlocksContext context, final long blockNum, final long offset);
}
