package com.renrilin.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * Variable substitution in property values.
 */
class PropertiesUtilTest {

    @Test
    void variablesExpandWhereverTheyStand() {
        Properties props = new Properties();
        props.setProperty("dir", "/data");
        props.setProperty("d", "/tmp");
        props.setProperty("paths", "${dir}/a:${dir}/b");
        props.setProperty("short", "${d}/x");
        PropertiesUtil util = new PropertiesUtil(props);
        assertEquals("/data/a:/data/b", util.getProperty("paths"));
        assertEquals("/tmp/x", util.getProperty("short"));
    }
}
