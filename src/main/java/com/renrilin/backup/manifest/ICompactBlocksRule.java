/*
 * Rule deciding, from a block archive and its compact stats, whether to compact, and whether
 * blocks should be checksummed.
 */
package com.renrilin.backup.manifest;

import java.io.IOException;

public interface ICompactBlocksRule {
    public BlockArchive.ShouldCompactResult shouldCompact(BlockArchive blockArchive, CompactStats fileStat) throws IOException;

    public boolean isChecksumBlocks();
}
