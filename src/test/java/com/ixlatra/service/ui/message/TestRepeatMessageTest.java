package com.ixlatra.service.ui.message;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.StringTokenizer;

import org.junit.jupiter.api.Test;

class TestRepeatMessageTest {

    @Test
    void eachTokenIsOneFieldOfTheMessage() {
        final StringTokenizer fields = new TestRepeatMessage(Arrays.asList("repeat", 3)).getTokenizer();
        assertEquals("repeat", fields.nextToken());
        assertEquals("3", fields.nextToken());
    }
}
