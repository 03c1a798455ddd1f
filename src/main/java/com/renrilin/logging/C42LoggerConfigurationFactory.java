package com.renrilin.logging;

import com.google.common.collect.Lists;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationFactory;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Order;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.xml.XmlConfiguration;
import org.apache.logging.log4j.core.config.xml.XmlConfigurationFactory;
import org.apache.logging.log4j.core.layout.PatternLayout;

@Plugin(name="C42LoggerConfigurationFactory", category="ConfigurationFactory")
@Order(1)
public class C42LoggerConfigurationFactory extends ConfigurationFactory {

	@Override
	protected String[] getSupportedTypes() {
		return XmlConfigurationFactory.SUFFIXES;
	}

	@Override
	public Configuration getConfiguration(LoggerContext loggerContext, ConfigurationSource source) {
		return new LoggerConfiguration( loggerContext, source );
	}

	/**
	 * Provides for customizations to the LoggerContext being created.
	 */
	class LoggerConfiguration extends XmlConfiguration {

		private static final long serialVersionUID = -6988765326731636865L;

		private LoggerConfiguration(LoggerContext loggerContext, ConfigurationSource configSource) {
			super(loggerContext, configSource);
		}

		@Override
		public void setup() {
			super.setup();
		}

		/**
		 * @see #setup()
		 */
		@Override
		protected void doConfigure() {
			// The XML configuration must be built first, because every step below looks up
			// appenders and loggers it defines.
			super.doConfigure();

			// set-up customizations
			addConsoleAppender();
			addSyslogV1Appender();
			// Custom levels are applied last, so loggers they create copy the appenders attached
			// by the steps above, including the dynamic file.
			addC42LogFile();
			setCustomLevels();
		}
		
		/**
		 * Adds a file appender for the activated dynamic log file to the root logger. When no dynamic log file is
		 * active, the shutdown hook is disabled instead.
		 */
		private final void addC42LogFile() {
			final C42LoggerConfig.C42DynamicLogFile dynamicLogFile = C42LoggerConfig.getC42LogFile();
			if (! dynamicLogFile.isEnabled()) {
				// With no dynamic file, log4j's shutdown hook is turned off for this
				// configuration.
				this.isShutdownHookEnabled = false;
				return;
			}
			
			/* programatic construction of a C42 Logging appender */
			// create a layout
			PatternLayout.Builder pBuild = PatternLayout.newBuilder();
			pBuild.withPattern(C42LoggerConfig.getPatternLayout());
			pBuild.withCharset(StandardCharsets.UTF_8);
			// With %ex{0} in the default pattern, exceptions are not written in full to this file.
			pBuild.withAlwaysWriteExceptions(false);
			PatternLayout layout = pBuild.build();
			
			// create an appender
			Appender appender =
					FileAppender.createAppender(dynamicLogFile.getFilename(), /*append*/ "true",
							/*locking*/ "false",
							/*name*/ "c42.dynamic.log",
							/*immediateFlush*/ "true", /*ignoreExceptions*/ "true",
							/*bufferedIo*/ "false", /*bufferSizeStr*/ "0",
							/*finalLayout*/ layout, /*filter*/ null,
							/*advertise*/ "false", /*advertiseUri*/ null,
							/*config*/ this);
			
			// add it to configuration
			this.addAppender(appender);
			
			// get the 'rootConfig' and 'add'
			LoggerConfig rootConfig = this.getLoggerConfig("");
			// The appender uses the root's current level; a later root level set by
			// setCustomLevels changes the logger but not this reference level.
			rootConfig.addAppender(appender, rootConfig.getLevel(), /*filter*/ null);
		}

		/**
		 * Set configured package/class loggers to specific levels.
		 */
		private void setCustomLevels() {
			// what does the configured upstream environment want?
			Map<String, Level> customLevels = C42LoggerConfig.getCustomLogLevels();
			for (Map.Entry<String, Level> e : customLevels.entrySet()) {
				// Entries are applied in map order. A child created here copies its parent's
				// appenders only as they stand at that moment.
				setLevel(e.getKey(), e.getValue());
			}
		}

		/**
		 * Sets the level of the logger for categoryName. If no logger with exactly that name exists, a new one is
		 * created that uses the appenders of the closest parent logger returned by
		 * {@link Configuration#getLoggerConfig(String)}.
		 * 
		 * @param categoryName The name of interest, ie. [package.]class name
		 * @param newLevel
		 */
		private void setLevel(String categoryName, Level newLevel) {

			LoggerConfig parentConfig = getLoggerConfig(categoryName);
			String parentName = parentConfig.getName();
			// An exact match is updated in place; any other result is an ancestor, possibly the
			// root.
			if (parentName.equals(categoryName)) {
				parentConfig.setLevel(newLevel);

			} else {
				// get all of the configured (and operable) Appenders for a child logger
				Map<String, Appender> parentAppenders = parentConfig.getAppenders();

				// define a structure for referencing the appenders we'll add to the new logger
				List<AppenderRef> childAppenderRefs = Lists.newArrayList();
				for (Appender parentAppender : parentAppenders.values()) {
					// Each ref carries newLevel, so events below the new level do not reach these
					// appenders.
					AppenderRef childAppenderRef = AppenderRef.createAppenderRef(parentAppender.getName(), newLevel, /*filter*/ null);
					childAppenderRefs.add(childAppenderRef);
				}

				// create the new logger
				LoggerConfig newConfig = 
						LoggerConfig.createLogger("false", /*level*/ newLevel, /*qualifiedLoggerName*/ categoryName, 
								"true", childAppenderRefs.toArray(new AppenderRef[0]), /*properties*/ null, /*config*/ this, /*filter*/ null);	
				
				// attach the parent's appenders to the new logger
				for (Appender parentAppender : parentAppenders.values()) {
					newConfig.addAppender(parentAppender, newLevel, /*filter*/ null);
				}

				// Added under categoryName, so a later call with the same name updates this logger
				// in place.
				addLogger(categoryName, newConfig);
			}
		}
		
		// // //
		// Add appenders on a flag basis
		// // //

		/**
		 * Attaches the configured Console appender, if one exists, to the root and REST loggers when the console
		 * appender is enabled.
		 */
		private void addConsoleAppender() {
			// Console output is attached only in dev or junit environments, and only if the XML
			// defines an appender named "Console".
			if (! C42LoggerProperties.enableConsoleAppender()) {
				return;
			}

			Appender console = this.getAppender("Console");
			if (console == null) {
				return;
			}

			// root
			LoggerConfig rootConfig = getLoggerConfig("");
			rootConfig.addAppender(console, rootConfig.getLevel(), /*filter*/ null);
			
			// rest
			LoggerConfig restConfig = getLoggerConfig(LoggerFactory.CustomLoggerName.REST.getName());
			restConfig.addAppender(console, restConfig.getLevel(), /*filter*/ null);
		}

		private void addSyslogV1Appender() {
			Appender syslogV1 = this.getAppender("Syslog_v1");
			if (syslogV1 == null) {
				return;
			}
			
			// root
			if (C42LoggerProperties.getOptionalBoolean(C42LoggerProperties.Property.SYSLOG_V1_ROOT_ENABLED, /*defaultValue*/ false)) {
				LoggerConfig rootConfig = getLoggerConfig("");
				rootConfig.addAppender(syslogV1, rootConfig.getLevel(), /*filter*/ null);
			}
			
			// history
			if (C42LoggerProperties.getOptionalBoolean(C42LoggerProperties.Property.SYSLOG_V1_HISTORY_ENABLED, /*defaultValue*/ false)) {
				LoggerConfig historyConfig = getLoggerConfig(LoggerFactory.CustomLoggerName.HISTORY.getName());
				historyConfig.addAppender(syslogV1, historyConfig.getLevel(), /*filter*/ null);
			}
			
			// rest
			if (C42LoggerProperties.getOptionalBoolean(C42LoggerProperties.Property.SYSLOG_V1_REST_ENABLED, /*defaultValue*/ false)) {
				LoggerConfig restConfig = getLoggerConfig(LoggerFactory.CustomLoggerName.REST.getName());
				restConfig.addAppender(syslogV1, restConfig.getLevel(), /*filter*/ null);
			}
			
			// request
			if (C42LoggerProperties.getOptionalBoolean(C42LoggerProperties.Property.SYSLOG_V1_REQUEST_ENABLED, /*defaultValue*/ false)) {
				LoggerConfig requestConfig = getLoggerConfig(LoggerFactory.CustomLoggerName.REQUEST.getName());
				requestConfig.addAppender(syslogV1, requestConfig.getLevel(), /*filter*/ null);
			}
			
			// stats
			if (C42LoggerProperties.getOptionalBoolean(C42LoggerProperties.Property.SYSLOG_V1_STATS_ENABLED, /*defaultValue*/ false)) {
				LoggerConfig statsConfig = getLoggerConfig(LoggerFactory.CustomLoggerName.STATS.getName());
				statsConfig.addAppender(syslogV1, statsConfig.getLevel(), /*filter*/ null);
			}
		}
	}
}
