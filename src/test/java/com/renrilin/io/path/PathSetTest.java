package com.renrilin.io.path;

import static org.junit.jupiter.api.Assertions.*;

import com.renrilin.utils.Os;

import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The backup selection: paths that differ only in letter case, and the top-level paths after the set is pruned.
 */
class PathSetTest {

    @Test
    void pathsEqualIgnoringCaseHashAlike() {
        Path upper = new Path("/home/Docs", true);
        Path lower = new Path("/home/docs", true);
        assertEquals(upper, lower);
        assertTrue(new HashSet<Path>(List.of(upper)).contains(lower));
    }

    @Test
    void topLevelPathsDropPrunedPaths() {
        PathSet set = new PathSet();
        set.addPath(new Path("/home/docs", true));
        set.addPath(new Path("C:/docs", true));
        assertEquals(2, set.getTopLevelPaths().size());

        set.setOsAndPruneInvalidPaths(Os.Linux);
        assertEquals(List.of(new Path("/home/docs", true)), set.getTopLevelPaths());
    }
}
