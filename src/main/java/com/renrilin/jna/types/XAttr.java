package com.renrilin.jna.types;

import java.nio.charset.StandardCharsets;

/**
 * One extended attribute: its name, kept as UTF-8 bytes, and its raw value.
 */
public class XAttr {

    private final byte[] name;
    private final byte[] value;

    public XAttr(String name, byte[] value) {
        this(name.getBytes(StandardCharsets.UTF_8), value);
    }

    public XAttr(byte[] name, byte[] value) {
        this.name = name;
        this.value = value;
    }

    public byte[] getName() {
        return name;
    }

    public String getNameAsString() {
        return new String(name, StandardCharsets.UTF_8);
    }

    public byte[] getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "XAttr [name=" + getNameAsString() + ", valueLength=" + value.length + "]";
    }
}
