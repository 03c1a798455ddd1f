package com.renrilin.archive;

import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.collect.Lists;

import gnu.trove.list.array.TLongArrayList;

import java.util.Arrays;
import java.util.List;

public final class BlockListUtility {

    private static final Logger log = LoggerFactory.getLogger(BlockListUtility.class);

    /** Runs of consecutive matching blocks longer than this produce a range instruction. */
    public static final int MIN_RANGE_SIZE = 2;

    /**
     * Builds an array of block list instructions and contents from an old block list used to construct that file and a
     * new block list as it exists now. The instruction array will have blocks that are new or modified, and ranges that
     * represent a continuous sequence of old blocks that are all referenced by the new block list.
     */
    public static final long[] buildInstructions(final long[] oldBlockList, final long[] newBlockList) throws ControlException {
        return buildInstructions(null, oldBlockList, newBlockList);
    }

    /**
     * A null old list means there is nothing to reference, so the new list itself is returned as
     * plain block instructions.
     */
    public static final long[] buildInstructions(final Control control, final long[] oldBlockList, final long[] newBlockList)
        throws ControlException {
        return oldBlockList == null ? newBlockList : new InstructionBuilder(control, oldBlockList, newBlockList)
            .buildInstructions();
    }

    public static final long[] buildBlockList(final long[] oldBlockList, final long[] instructions) throws ControlException {
        return buildBlockList(null, oldBlockList, instructions);
    }

    public static final long[] buildBlockList(final Control control, final long[] oldBlockList, final long[] instructions)
        throws ControlException {
        return new BlockListBuilder(control, oldBlockList, instructions).buildBlockList();
    }

    /**
     * Skips each range pair: a negative value is a range start and the next entry is its count,
     * which must not be read as a block.
     */
    public static final List<Long> getPotentiallyNewBlockNumbers(final long[] blockListInstructions) {
        final List<Long> numbers = Lists.newArrayList();
        if (blockListInstructions == null) {
            return numbers;
        }
        for (int i = 0; i < blockListInstructions.length; i++) {
            final long currentVal = blockListInstructions[i];
            if (currentVal < 0) {
                // Steps over the run count that follows the encoded range start.
                i++;
                continue;
            } else {
                numbers.add(currentVal);
            }
        }
        return numbers;
    }

    private static final class InstructionBuilder {

        private final Control control;
        private final long oldBlockList[];
        private final long newBlockList[];
        private final TLongArrayList instructions = new TLongArrayList();

        int newIndex; // index to current new block we're looking at
        int oldIndex; // index to current possible match start in old block list
        int matchStart = -1; // start position of current match run in new block list
        int matchCount; // number of continuous matching elements in old and new block lists

        public InstructionBuilder(final Control control, final long[] oldBlockList, final long[] newBlockList) {
            this.control = control;
            this.oldBlockList = oldBlockList;
            this.newBlockList = newBlockList;
        }

        private long[] buildInstructions() throws ControlException {
            // Counts loop passes so control.check() runs every 1000 blocks to honour pause and
            // stop.
            int count = 1;
            // Loop through the new file's blocks
            for (newIndex = 0; newIndex < newBlockList.length; newIndex++) {
                // If we don't have a match start and count, set this as the new position
                if (matchStart == -1) {
                    // A run begins at the current new block and grows while old and new stay
                    // contiguous.
                    matchStart = newIndex;
                }
                // Test for a match in the old block list with the match start and count
                if (!match()) {
                    // If not, write instructions for the matched blocks
                    writeInstructions();
                }
                // check for pause/stop
                if ((control != null) && (count++ % 1000 == 0)) {
                    control.check();
                }
            }
            // Make sure we write instructions for any matched block
            writeInstructions();
            return instructions.toArray();
        }

        /**
         * Searches the old list from oldIndex for the run extended by one block; on success
         * oldIndex moves to the match and the run is kept. Each call rescans, so long lists with
         * few matches cost quadratic time.
         */
        private boolean match() throws ControlException {
            // calculate the number of blocks to try matching
            final int numToMatch = newIndex - matchStart + 1;
            int count = 1;
            // loop through all possible positions in old block list remaining to match with
            for (int i = oldIndex; (oldBlockList.length - i) >= numToMatch; i++) {
                // if the old block list matches the new starting a matchStart...
                if (matchOldAndNew(i, matchStart, numToMatch)) {
                    // ...update the match variables
                    oldIndex = i;
                    matchCount = numToMatch;
                    return true;
                }
                // check for pause/stop
                if ((control != null) && (count++ % 1000 == 0)) {
                    control.check();
                }
            }
            return false;
        }

        private boolean matchOldAndNew(final int oldStart, final int newStart, final int len) {
            // Compare len blocks from the old block list from the specified oldStart position with the new blocks from
            // the specified newStart position
            for (int i = 0; i < len; i++) {
                if (oldBlockList[oldStart + i] != newBlockList[newStart + i]) {
                    return false;
                }
            }
            return true;
        }

        /**
         * When a run ends, emits it and backs newIndex up by one so the loop revisits the block
         * that broke the run as the start of a new one. With no run, the single unmatched block is
         * written as-is.
         */
        private void writeInstructions() {
            if (matchCount > 0) {
                // If the match count is > 2, write a range instruction
                if (matchCount > MIN_RANGE_SIZE) {
                    writeRange();
                } else { // else write the new blocks
                    writeBlocks();
                }
                newIndex--;
            } else if (newIndex < newBlockList.length) {
                // just write the instruction for a single block for the current index
                instructions.add(newBlockList[newIndex]);
            }
            // reset
            reset();
        }

        /**
         * Later matches search the old list from its start again, so blocks may be referenced out
         * of order or more than once.
         */
        private void reset() {
            oldIndex = 0;
            matchStart = -1;
            matchCount = 0;
        }

        private void writeBlocks() {
            // write the instructions for the new blocks for all matching blocks
            for (int i = 0; i < matchCount; i++) {
                instructions.add(newBlockList[matchStart + i]);
            }
        }

        private void writeRange() {
            // Write a range instruction
            instructions.add(-oldIndex - 1);
            instructions.add(matchCount);
            if (oldIndex + matchCount > oldBlockList.length) {
                final String msg = "Range instruction goes beyond length of list! - " + "oldIndex=" + oldIndex + ", matchCount=" + matchCount
                                + ", oldBlockList=" + Arrays.toString(oldBlockList) + ", newBlockList" + Arrays.toString(newBlockList)
                                + ", newIndex=" + newIndex + ", matchStart=" + matchStart + ", instructions=" + instructions;
                BlockListUtility.log.warn(msg, new DebugException(msg));
            }
        }

    }

    /**
     * Rebuilds a block list by replaying instructions: non-negative values are literal blocks, and
     * a negative value plus the next entry copies a run from the old list.
     */
    private static final class BlockListBuilder {

        private final Control control;
        private final long[] instructions;
        private final TLongArrayList blockList = new TLongArrayList();
        private final TLongArrayList oldBlocks;

        public BlockListBuilder(final Control control, final long[] oldBlockList, final long[] instructions) {
            this.control = control;
            this.instructions = instructions;
            this.oldBlocks = oldBlockList == null ? new TLongArrayList() : new TLongArrayList(oldBlockList);
        }

        private long[] buildBlockList() throws ControlException {
            // for every instruction
            for (int i = 0; i < instructions.length; i++) {
                final long instruction = instructions[i];
                if (instruction < 0) {
                    // a range: decode the old start index and run count, then copy the old blocks
                    final int oldStartIndex = (int) (-(instruction + 1));
                    // Consumes the count entry, so a range instruction at the end of the array
                    // without a count throws.
                    final int runCount = (int) instructions[++i];
                    try {
                        addRange(oldStartIndex, runCount);
                    } catch (final RuntimeException e) {
                        throw new DebugRuntimeException("DEBUG BlockListUtility.buildBlockList(): instructions.length="
                                        + instructions.length + ", i=" + i + ", instruction=" + instruction + ", oldStartIndex=" + oldStartIndex
                                        + ", runCount=" + runCount + ", oldBlocks=" + oldBlocks + ", instructions=" + Arrays.toString(instructions)
                                        + ", blockList=" + blockList, e);
                    }
                } else {
                    // just contents of a block, add
                    blockList.add(instruction);
                }
                // check for pause/stop
                if ((control != null) && (i % 1000 == 0)) {
                    control.check();
                }
            }
            return blockList.toArray();
        }

        private void addRange(final int startIndex, final int num) {
            // add the range to the block list
            int i = 0;
            try {
                for (; i < num; i++) {
                    blockList.add(oldBlocks.get(startIndex + i));
                }
            } catch (final RuntimeException e) {
                throw new DebugRuntimeException("DEBUG BlockListUtility.addRange(): startIndex=" + startIndex + ", num=" + num + ", i=" + i, e);
            }
        }

    }

}
