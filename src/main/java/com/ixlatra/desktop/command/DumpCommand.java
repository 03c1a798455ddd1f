/*
 * Extends the common dump command with desktop sections written to the log. execute runs the
 * inherited dump first, then reads only the first argument to pick extra sections, where "all"
 * selects the app, threads and memory sections together.
 */
package com.ixlatra.desktop.command;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.desktop.model.AppModel;
import com.renrilin.lang.ClassPathHacker;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.SystemProperties;

import org.apache.logging.log4j.Level;

/**
 * Extends the common dump with the app, threads and memory sections. Other dump arguments are not
 * handled in this class.
 */
public class DumpCommand extends com.ixlatra.common.command.DumpCommand implements IDesktopCommand {
    /**
     * The logger's name is also passed to the system property dump, so those lines go under this
     * class's logger.
     */
    private static final Logger log = LoggerFactory.getLogger(DumpCommand.class);

    @Override
    public void execute(final CommandResult result, final String... args) throws Exception {
        // The inherited dump runs for every argument before any desktop section is chosen.
        super.execute(result, args);
        final AppModel appModel = AppModel.getInstance();
        // With no argument, every section is dumped. Arguments are matched without regard to case.
        final String param = args.length > 0 ? args[0] : "all";
        // For example, "ALL" sets all true and all three sections run; "threads" runs only the
        // thread dump; an unmatched word such as "disk" adds nothing.
        final boolean all = "all".equalsIgnoreCase(param);
        if (param.equalsIgnoreCase("app") || all) {
            log.info("*************************************************************");
            log.info("*************************************************************");
            log.info("CPVERSION = " + CPVersion.asString());
            appModel.getDesktopProperties().log();
            ClassPathHacker.logURLs(Level.INFO);
            SystemProperties.dumpProperties(log.getName(), Level.INFO);
            log.info("*************************************************************");
        }
        if (param.equalsIgnoreCase("threads") || all) {
            ThreadUtils.logThreadsAndStackTraces();
        }
        if (param.equalsIgnoreCase("memory") || all) {
            SystemProperties.logMemory("ServiceCommand", Level.INFO);
        }
    }
}
