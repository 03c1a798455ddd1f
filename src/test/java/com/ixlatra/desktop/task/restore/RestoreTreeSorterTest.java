package com.ixlatra.desktop.task.restore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixlatra.desktop.model.FileTreeNode.SpecialNode;

import org.junit.jupiter.api.Test;

class RestoreTreeSorterTest {

    @Test
    void nodesWithTheSameSortKeyCompareEqual() {
        final RestoreTreeNode root = new RestoreTreeNode(null, SpecialNode.LOADING);
        final RestoreTreeNode a = new RestoreTreeNode(root, SpecialNode.EMPTY);
        final RestoreTreeNode b = new RestoreTreeNode(root, SpecialNode.EMPTY);
        assertEquals(0, new RestoreTreeSorter().compare(a, b));
    }
}
