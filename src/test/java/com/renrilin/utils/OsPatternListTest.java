package com.renrilin.utils;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * Excludes kept per Os: a pattern added for the running Os after a first match still applies.
 */
class OsPatternListTest {

    @Test
    void patternAddedForRunningOsAfterFirstMatchApplies() {
        OsPatternList excludes = new OsPatternList();
        assertFalse(excludes.match("/home/user/cache.tmp"));

        excludes.addPattern(".*\\.tmp", SystemProperties.getOs());
        assertTrue(excludes.match("/home/user/cache.tmp"));
    }
}
