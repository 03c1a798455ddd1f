/*
 * Ignores its arguments and calls SystemProperties.gc, logging at INFO with the 'AppCommand' tag.
 */
package com.ixlatra.common.command;

import com.renrilin.utils.SystemProperties;

import org.apache.logging.log4j.Level;

public class GarbageCollectCommand extends ACommonCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        SystemProperties.gc("AppCommand", Level.INFO);
    }

}
