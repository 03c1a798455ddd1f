package com.renrilin.logging;

import com.google.common.collect.ImmutableMap;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.LoggerConfig;

/**
 * Programmatic control of the log4j configuration: logger levels and a dynamic log file.
 * 
 */
public final class C42LoggerConfig {
	
    /**
     * Tracks whether our LoggerContext customization has already occurred.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * Store of custom log levels (which are applied when the configuration is rebuilt).
     */
    private static final Map<String, Level /* logName, level */> customLevels = new HashMap<>();

    /**
     * Store of a C42-logical-app-enabled file (which is applied when the configuration is rebuilt).
     */
    private static final C42DynamicLogFile dynamicLogFile = new C42DynamicLogFile();

    
    /**
     * Holds at most one dynamic file setting. Once a filename is set it stays enabled; nothing
     * here turns it off again.
     */
    protected static class C42DynamicLogFile {
        private boolean enabled = false;
        private String filename = null;
        
        private C42DynamicLogFile() {}

        private C42DynamicLogFile(boolean enabled, String filename) {
            this.enabled = enabled;
            this.filename = filename;
        }
        
        /**
         * Callers read this copy so they never touch the shared instance outside its lock.
         */
        protected C42DynamicLogFile copyOf() {
            return new C42DynamicLogFile(enabled, filename);
        }

        protected boolean isEnabled() {
            return enabled;
        }
        
        protected String getFilename() {
            return filename;
        }
        
        /**
         * Setting a filename always enables the file as well, even when the filename is null.
         */
        protected void setFilename(String filename) {
            this.enabled  = true;
            this.filename = filename;
        }

        @Override
        public String toString() {
            return "C42DynamicLogFile [enabled=" + enabled + ", filename=" + filename + "]";
        }
    }
    
    // // //
    // Support C42 Logging
    // // //

    static {
        // Runs once, when the class is first used, so the factory property is set before log4j
        // builds its configuration.
        bootstrap();
    }

    protected static final void bootstrap() {
        // getAndSet makes a second call, or a concurrent one, return at once, so the setup runs
        // only once.
        if (initialized.getAndSet(true)) {
            return;
        }

        // Properties are initialized first so the pattern layout default exists before any
        // configuration is built.
        C42LoggerProperties.init();

        String keyName = "log4j.configurationFactory";
        String value = System.getProperty(keyName);

        // When log4j.configurationFactory is already set, even to another factory, nothing here
        // overrides it or reconfigures.
        if (value != null) {
            return; // we've already set the log4j configuration point, so re-enter no 'action'

        } else { // we're initializing logging from a 'pure' state

            // apply our configuration points
            System.setProperty(keyName, C42LoggerConfigurationFactory.class.getName());

            // Rebuilds the context so the factory set just above takes effect on the live
            // configuration.
            reconfigure();
        }
    }
    

    // // //
    // Log Files
    // // //

    /**
     * Register a logical file for use with application logging. This will trigger a reconfigure, so the start of the log
     * file will begin at the time it is set here.
     * 
     * @param filename The name or full path of the log file.
     */
    public static final void activateC42LogFile(final String filename) {
        // Check and set are done under one lock so that two callers cannot both activate a file.
        synchronized (dynamicLogFile) {
            if (dynamicLogFile.isEnabled()) {
                // Only one dynamic file per process; a second activation fails even when it names
                // the same file.
                throw new RuntimeException("A dynamic log file is already active: " + dynamicLogFile.copyOf());
            }
            dynamicLogFile.setFilename(filename);
        }
        
        // Reconfigure runs outside the lock; the factory takes the lock again, through
        // getC42LogFile, while building.
        reconfigure();
    }

    /**
     * @return a copy of the logical log file settings.
     */
    protected static C42DynamicLogFile getC42LogFile() {
        synchronized (dynamicLogFile) {
            return dynamicLogFile.copyOf();
        }
    }
    
    // // //
    // Log Levels
    // // //

    public static final Level getLevel(final String name) {
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        Configuration config = ctx.getConfiguration();
        // getLoggerConfig falls back to the closest parent, so this returns the effective level
        // for names with no logger of their own.
        LoggerConfig loggerConfig = config.getLoggerConfig(name);
        return loggerConfig.getLevel();
    }

    public static final Level getLevel(Class<?> clazz) {
        return getLevel(clazz.getName());
    }

    public static final Level getRootLevel() {
        // The empty name is the root logger.
        return getLevel("");
    }

    public static final void setLevel(String name, Level level) {
        Map<String, Level> src = new HashMap<>(); 
        src.put(name, level);
        setLevels(src);
    }
    
    public static final void setLevels(Map<String, Level> logLevels) {
    	// capture all of the changes in the map at this point settings these apply to loggers will occur later
        synchronized (customLevels) {
            // Stored levels persist and are applied again on every later reconfigure; later calls
            // overwrite earlier entries for the same name.
            customLevels.putAll(logLevels);
        }
        // Levels take effect only through this rebuild, which reads them via getCustomLogLevels.
        reconfigure();
    }

    public static final void setLevel(Class<?> clazz, Level level) {
        setLevel(clazz.getName(), level);
    }

    public static final void setRootLevel(Level level) {
        setLevel("", level);
    }

    /**
     * Dumps the current log4j2 configuration source, its appenders and its loggers to the given logger at INFO.
     */
    public static final void dumpLoggerConfig(Logger log) {
        Level level = Level.INFO;
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        Configuration config = ctx.getConfiguration();

        ConfigurationSource configSource = config.getConfigurationSource();
        log.log(level, "Logging Configuration: configSource={}", configSource.getLocation());

        List<Appender> appenders = getOrderedAppenders(config);
        for (Appender appender : appenders) {
            log.log(level, "Appender: name={}, started={}, layout={}", 
                                 appender.getName(), appender.isStarted(), appender.getLayout());
        }

        List<LoggerConfig> loggers = getOrderedLoggers(config);
        for (LoggerConfig lc : loggers) {
            log.log(level, "Logger: name={}, level={}, appenders={}",
                                 lc.getName(), lc.getLevel(), lc.getAppenderRefs());
        }
    }

    private static List<Appender> getOrderedAppenders( Configuration config ) {
        List<Appender> appenders = new ArrayList<>(config.getAppenders().values());
        Collections.sort(appenders, new Comparator<Appender>() {
            @Override
            public int compare( Appender o1, Appender o2 ) {
                // Null entries and null names sort first; names compare without regard to case.
                if (o1 == null) { return -1; }
                if (o2 == null) { return 1; }
                int rv;
                if (o1.getName() == null) { rv = -1; }
                else if (o2.getName() == null) { rv = 1; }
                else { rv = o1.getName().compareToIgnoreCase(o2.getName()); }
                return rv;
            }
        });
        return appenders;
    }

    private static List<LoggerConfig> getOrderedLoggers( Configuration config ) {
        List<LoggerConfig> configs = new ArrayList<>(config.getLoggers().values());
        Collections.sort(configs, new Comparator<LoggerConfig>() {
            @Override
            public int compare( LoggerConfig o1, LoggerConfig o2 ) {
                if (o1 == null) { return -1; }
                if (o2 == null) { return 1; }
                int rv;
                if (o1.getName() == null) { rv = -1; }
                else if (o2.getName() == null) { rv = 1; }
                else { rv = o1.getName().compareToIgnoreCase(o2.getName()); }
                return rv;
            }
        });
        return configs;
    }

    protected static final Map<String, Level> getCustomLogLevels() {
        synchronized (customLevels) {
            // An immutable snapshot, so the configuration build iterates without holding the lock.
            // ImmutableMap rejects null keys and values, so a null name or level stored by
            // setLevels fails here.
            return ImmutableMap.copyOf(customLevels);
        }
    }


    // // //
    // LoggerContext Configuration
    // // //

    public static final void reconfigure() {
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        // use the configured XML file when one is set
        String configFile = System.getProperty("log4j.configurationFile");
        // URI.create throws IllegalArgumentException for a value that is not a valid URI, such as
        // a Windows path with backslashes.
        if (configFile != null) {
            ctx.setConfigLocation(URI.create(configFile));

        } else {
            ctx.reconfigure();
        }
    }
    
    /**
     * Update the LoggerContext to use this XML.
     * 
     * @param xmlConfigFilename
     */
    public static final void reconfigure(String xmlConfigFilename) {
    	// The property is changed for the whole JVM and is used by every later reconfigure().
    	System.setProperty("log4j.configurationFile", xmlConfigFilename);
    	reconfigure();
    }
    
    // // //
    // Providers for constants, etc.
    // // //

    protected static final String getPatternLayout() {
        // init() normally stores the default already; the fallback covers a lookup made before
        // init runs.
        return System.getProperty(C42LoggerProperties.Name.C42_PATTERN_LAYOUT, C42LoggerProperties.Name.C42_PATTERN_LAYOUT_DEFAULT);
    }
}
