/*
 * Holds a class name; as Command.cls it tells CommandInfo to use impl instead.
 */
package com.ixlatra.common.command;

public class CommandImplWrapper {

    private final String impl;

    public CommandImplWrapper(String impl) {
        this.impl = impl;
    }

    public String getImpl() {
        return impl;
    }

}
