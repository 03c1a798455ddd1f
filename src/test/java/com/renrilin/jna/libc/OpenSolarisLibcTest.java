package com.renrilin.jna.libc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class OpenSolarisLibcTest {

    @Test
    void statReadsTheWholeLinkCount() {
        var stat = new OpenSolarisLibc.stat() {
            int linkCountOffset() {
                return fieldOffset("st_nlink");
            }
        };
        // nlink_t is 32 bits; a directory with 70000 subdirectories has a count above 16 bits.
        stat.getPointer().setInt(stat.linkCountOffset(), 70002);
        stat.read();
        assertEquals(70002, stat.st_nlink);
    }
}
