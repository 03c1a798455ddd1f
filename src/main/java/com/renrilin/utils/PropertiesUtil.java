/*
 * Wraps a java.util.Properties and reads values through getProperty, which can fall back to JVM
 * system properties and expands ${name} references by recursively reading the named properties.
 * The typed getters all go through getRequired, getOptional or getProperty, so they share the same
 * lookup, trimming and substitution before parsing the text. On a parse failure the optional
 * getters log a warning and return null. The static load and save helpers move Properties to and
 * from files, reporting most I/O problems as a false result. The wrapped Properties is held by
 * reference, so setProperty, removeProperty, setFromAnother and load change the caller's object
 * directly.
 */
package com.renrilin.utils;

import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.IOUtil;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.logging.log4j.Level;

/**
 * <p>
 * This class allows you to perform variable substitution on property strings. It looks for variables in the property
 * string in the form of "${propertyName}" and replaces them with the value of the property "propertyName". These can be
 * chained together, for instance, "${propertyName1}${propertyName2}". If no variables are in a property value, it will
 * return the normal property value.
 * </p>
 * <p>
 * If the value of a property is "needsOverride", this class will throw a DebugRuntimeException.
 * </p>
 * 
 */
public class PropertiesUtil {

	private static final Logger	log					= LoggerFactory.getLogger(PropertiesUtil.class);

	private static final String	R_START				= "${";
	private static final String	R_END				= "}";
	private static final String	NEEDS_OVERRIDE		= "needsOverride";

	private final Properties	props;
	/**
	 * When true, a key missing from props is looked up with System.getProperty before the
	 * needsOverride check and substitution.
	 */
	private final boolean		lookInSystemProperties;
	private final boolean		allowVariables;

	public PropertiesUtil() {
		// Wraps the live JVM system properties object itself, so setProperty through this instance
		// changes system properties; the system fallback stays off because it would search the
		// same place again.
		this(System.getProperties(), false, true);
	}

	public PropertiesUtil(Properties props) {
		this(props, false, true);
	}

	public PropertiesUtil(Properties props, boolean lookInSystemProperties, boolean allowVariables) {
		this.props = props;
		this.lookInSystemProperties = lookInSystemProperties;
		this.allowVariables = allowVariables;
	}

	public int size() {
		return props.size();
	}

	public Properties getProperties() {
		return props;
	}

	public static void load(String filename, Properties props) {
		load(filename, props, true);
	}

	public static void load(File file, Properties props) {
		load(file, props, true);
	}

	public static boolean load(String filename, Properties props, boolean required) {
		if (!LangUtils.hasValue(filename)) {
			if (required) {
				log.error("Load requires a properties file, but filename was empty.", new Throwable());
			}
			return false;
		}

		File file = new File(filename);
		return load(file, props, required);
	}

	public static boolean load(File file, Properties props, boolean required) {
		InputStream in = null;
		try {
			boolean okToLoad = file.isFile() && file.canRead();

			if (okToLoad) {
				in = new FileInputStream(file);
				props.load(in);
				return true;

			} else if (required) {
				throw new FileNotFoundException();
			}

		} catch (IllegalArgumentException iae) { // Log it and rethrow, such that we have
													// a specific logged message of what's going on.
			log.debug("Caught IllegalArgumentException while loading properties file; file={}, props={}, required={}",
					file, props, required, iae);
			throw iae;

		} catch (Throwable e) {
			// Log a warning, but don't exit
			log.warn("Exception loading Properties - file={}, {}", file, e.toString(), e);
			// rethrow throwable if it isn't an IOException
			if (!(e instanceof IOException)) { throw (RuntimeException) e; }

		} finally {
			// Runs on every path, including the early return true, so the stream is closed after a
			// successful load too.
			IOUtil.close(in);
		}

		return false;
	}

	public static boolean save(String filename, Properties props, String comments) {
		if (!LangUtils.hasValue(filename)) { return false; }

		File file = new File(filename);
		return save(file, props, comments);
	}

	public static boolean save(File file, Properties props, String comments) {
		if (file == null) { return false; }
		// A file that does not exist yet counts as saveable; an existing file that cannot be
		// written makes the method return false without touching it.
		boolean okToSave = !file.exists() || file.canWrite();
		OutputStream out = null;
		try {
			if (!okToSave) { return false; }
			if (!file.exists()) {
				// Parent directories are created first because createNewFile throws IOException
				// when the directory is missing, which would be logged and end in false.
				FileUtility.mkdirs(file.getParentFile());
				file.createNewFile();
			}
			out = new FileOutputStream(file);
			props.store(out, comments);
			return true;

		} catch (IOException e) {
			// Log a warning, but don't exit
			log.warn("Exception saving Properties - file={}, {}", file, e.toString(), e);
		} finally {
			IOUtil.close(out);
		}

		return false;
	}

	/**
	 * Copies the wrapped entries into a SortedProperties, whose keys() enumerates in sorted order,
	 * then writes them through the static save; the wrapped props are not changed. putAll copies
	 * only directly stored entries, not any defaults.
	 */
	public boolean save(String filename, String comments) {
		SortedProperties sp = new SortedProperties();
		sp.putAll(props);
		return save(filename, sp, comments);
	}

	/**
	 * Copies each key stored directly in another into props, overwriting existing keys. keySet
	 * skips another's defaults, while getProperty on another would consult them. The cast assumes
	 * every key is a String.
	 */
	public static void setFromAnother(Properties props, Properties another) {
		if (another == null) { return; }

		String key;
		String value;
		for (Object element : another.keySet()) {
			key = (String) element;
			value = another.getProperty(key);

			props.setProperty(key, value);
		}
	}

	/**
	 * Counterpart of the static load that fills the wrapped props and returns nothing. Unreadable
	 * files and I/O failures appear only as a warning, and a required missing file also ends there
	 * because FileNotFoundException is an IOException.
	 */
	public void load(File file, boolean required) {
		InputStream in = null;
		try {
			boolean okToLoad = file.isFile() && file.canRead();

			if (okToLoad) {
				in = new FileInputStream(file);
				props.load(in);

			} else if (required) { throw new FileNotFoundException(); }

		} catch (IOException e) {
			// Log a warning, but don't exit
			log.warn("Exception loading Properties - file={}, {}", file, e.toString(), e);
		} finally {
			IOUtil.close(in);
		}
	}

	public void setFromAnother(Properties another) {
		if (another == null) { return; }

		String key;
		String value;
		for (Object element : another.keySet()) {
			key = (String) element;
			value = another.getProperty(key);

			props.setProperty(key, value);
		}
	}

	public void log() {
		log.info("**** PROPERTIES ****");

		// propertyNames includes keys from the defaults chain, unlike keySet. The names are sorted
		// so the log is alphabetical, and each value is read through getProperty, so it is logged
		// after substitution.
		List<String> names = new ArrayList<String>();
		String name;
		String value;
		for (Enumeration<?> e = props.propertyNames(); e.hasMoreElements();) {
			name = (String) e.nextElement();
			names.add(name);
		}

		Collections.sort(names);
		Iterator<String> iter = names.iterator();
		while (iter.hasNext()) {
			name = iter.next();
			value = getProperty(name);

			log.info("{}={}", name, value);
		}
	}

	/**
	 * Returns the trimmed, substituted value. A key that is still missing after any
	 * system-property fallback throws DebugRuntimeException instead of returning null.
	 */
	public String getRequired(String propertyName) {
		String propertyValue = getProperty(propertyName);

		if (propertyValue != null) { return (propertyValue.trim()); }

		String msg = "Required Property MISSING!!!  - propertyName=" + propertyName;
		throw new DebugRuntimeException("{}\n\n**********{}", msg, msg);
	}

	public String getOptional(String propertyName) {
		String propertyValue = getProperty(propertyName);

		if (propertyValue != null) { return (propertyValue.trim()); }

		return (null);
	}

	public String getOptional(String propertyName, String defaultValue) {
		String result = getProperty(propertyName);
		// Only a found value is trimmed; the default is returned exactly as given.
		return (result == null ? defaultValue : result.trim());
	}

	public Long getOptionalLong(String propertyName) {
		String value = getOptional(propertyName);
		try {
			// Bad text does not throw here: the NumberFormatException is logged with a
			// DebugException naming the property, and null is returned, so bad text and an absent
			// key both give null.
			return LangUtils.hasValue(value) ? Long.valueOf(value.trim()) : null;
		} catch (NumberFormatException e) {
			DebugException de = new DebugException("Unable to parse property to an Long, property={}", propertyName);
			log.warn("{}", e.getMessage(), de);
			return null;
		}
	}

	public long getOptionalLong(String propertyName, long defaultValue) {
		Long value = getOptionalLong(propertyName);
		// The default is used when the key is missing or unparsable, e.g. "abc" with default 30
		// gives 30.
		return value != null ? value : defaultValue;
	}

	public Long getOptionalLong(String propertyName, Long defaultValue) {
		Long value = getOptionalLong(propertyName);
		return value != null ? value.longValue() : defaultValue.longValue();
	}

	/**
	 * @return Double or null if property is not found or property is not a valid Double.
	 */
	public Double getOptionalDouble(String property) {
		String value = getOptional(property);
		try {
			return LangUtils.hasValue(value) ? Double.valueOf(value.trim()) : null;
		} catch (NumberFormatException e) {
			DebugException de = new DebugException("Unable to parse property to a Double, property={}", property);
			log.warn("{}", e.getMessage(), de);
			return null;
		}
	}

	/**
	 * @return decimal value from property or defaultValue.
	 */
	public double getOptionalDouble(String property, double defaultValue) {
		Double value = getOptionalDouble(property);
		return value != null ? value : defaultValue;
	}

	/**
	 * @return Double from property or defaultValue.
	 */
	public Double getOptionalDouble(String property, Double defaultValue) {
		Double value = getOptionalDouble(property);
		return value != null ? value.doubleValue() : defaultValue.doubleValue();
	}

	/**
	 * Unlike getOptionalInt, a parse failure is not caught: "12x" throws NumberFormatException to
	 * the caller.
	 */
	public int getRequiredInt(String propertyName) {
		String value = getRequired(propertyName);
		return (Integer.parseInt(value.trim()));
	}

	public Integer getOptionalInt(String propertyName) {
		String value = getOptional(propertyName);
		try {
			return LangUtils.hasValue(value) ? Integer.valueOf(value.trim()) : null;
		} catch (NumberFormatException e) {
			DebugException de = new DebugException("Unable to parse property to an Integer, property={}", propertyName);
			log.warn("{}", e.getMessage(), de);
			return null;
		}
	}

	public byte[] getOptionalByteArray(String propertyName) {
		String value = getOptional(propertyName);
		try {
			// The hex text is decoded by ByteArray.fromHex; any exception it throws is logged and
			// turned into null.
			return LangUtils.hasValue(value) ? ByteArray.fromHex(value) : null;
		} catch (Exception e) {
			log.warn("Unable to parse property to a byte array, property={}", propertyName, e);
			return null;
		}
	}

	public int getOptionalInt(String propertyName, int defaultValue) {
		Integer value = getOptionalInt(propertyName);
		return value != null ? value : defaultValue;
	}

	public long getRequiredLong(String propertyName) {
		String value = getRequired(propertyName);
		return (Long.parseLong(value.trim()));
	}

	public float getRequiredFloat(String propertyName) {
		String value = getRequired(propertyName);
		return (Float.parseFloat(value.trim()));
	}

	public boolean getRequiredBoolean(String propertyName) {
		String value = getRequired(propertyName);
		// Boolean(String) is true only for "true" in any letter case, so a present but different
		// value such as "yes" gives false rather than an error.
		return (new Boolean(value));
	}

	public Boolean getOptionalBoolean(String propertyName) {
		Boolean booleanValue = null;

		String value = getOptional(propertyName);
		if (value != null) {
			// Any non-null value becomes a Boolean, so the defaults in the two-argument forms
			// apply only when the key is absent, not when the value is unrecognised.
			booleanValue = new Boolean(value);
		}

		return booleanValue;
	}

	public File getOptionalFile(String propertyName) {
		File file = null;

		String value = getOptional(propertyName);
		if (value != null) {
			file = new File(value);
		}

		return file;
	}

	public boolean getOptionalBoolean(String propertyName, boolean defaultValue) {
		Boolean param = getOptionalBoolean(propertyName);
		return param != null ? param : defaultValue;
	}

	public Boolean getOptionalBoolean(String propertyName, Boolean defaultValue) {
		Boolean param = getOptionalBoolean(propertyName);
		return param != null ? param.booleanValue() : defaultValue.booleanValue();
	}

	/**
	 * A positive millisecond time is stored as text from Time.getTimeString, while zero or a
	 * negative value removes the key. Either way the previous value, or null, is returned.
	 */
	public Object setDateFromTime(String key, long value) {
		if (value > 0) {
			String dateStr = Time.getTimeString(value);

			return props.setProperty(key, dateStr);
		}

		// For consistency, remove the property
		return props.remove(key);
	}

	/**
	 * Returns defaultValue when the key is missing, has no value by LangUtils.hasValue, or cannot
	 * be parsed by Time.parseDateFromString. Parse errors are only logged.
	 */
	public long getTimeFromDate(String key, long defaultValue) {
		long result = defaultValue;

		String value = getProperty(key);
		try {
			if (LangUtils.hasValue(value)) {
				result = Time.parseDateFromString(value).getTime();
			}
		} catch (ParseException e) {
			DebugException d = new DebugException("Unable to parse property to an timestamp, key={}, value={}, {}", key,
					value, e, e);
			log.warn("{}", d.getMessage(), d);
		}

		return result;
	}

	public boolean containsKey(String key) {
		return props.containsKey(key);
	}

	/**
	 * Returns a Set of all the keys in the Properties object.
	 * 
	 * @return Set containing all keys from underlying Properties, or an empty Set if Properties is empty. Will
	 *         not be null.
	 */
	public Set<Object> keySet() {
		// A new TreeSet, so the keys come back in natural order and later changes to props do not
		// affect the returned set.
		return new TreeSet<Object>(props.keySet());
	}

	@Deprecated
	public void dumpProperties()
	{
		final Set<Object> keys = props.keySet();

		for (final Object o : keys)
		{
			System.out.println(o.toString() + "=" + this.getProperty((String) o));
		}
	}

	public void dumpProperties(String loggerName, Level level)
	{
		dumpProperties(loggerName, level, new HashSet());
	}
	
	/**
	 * Keys are logged in sorted order. A key whose toString is in sensitiveKeys has its value
	 * masked, and the others show the substituted value from getProperty, which throws if a value
	 * is needsOverride.
	 */
	public void dumpProperties(String loggerName, Level level, Set sensitiveKeys)
	{
		final Logger logger = LoggerFactory.getLogger(loggerName);
		final Set<Object> keys = new TreeSet<Object>(props.keySet());
		for (final Object o : keys) {
			if (sensitiveKeys.contains(o.toString())) {
				logger.log(level, o.toString() + "=******* (obscured)");
			} else {
				logger.log(level, o.toString() + "=" + this.getProperty((String) o));
			}
		}
	}
	
	@Override
	public String toString() {
		return props.toString();
	}

	public Object setProperty(String name, String value) {
		return props.setProperty(name, value);
	}

	public Object removeProperty(String name) {
		return props.remove(name);
	}

	/**
	 * With substitution on, a fresh set records the names being resolved in this lookup so that
	 * cycles are caught. With it off, the raw value (after any system fallback) is returned.
	 */
	public String getProperty(String name) {
		Set<String> usedNames = allowVariables ? new HashSet<String>() : null;

		return getProperty(name, name, usedNames);
	}

	/**
	 * Steps run in this order: raw lookup, system fallback, a case-insensitive needsOverride
	 * check, then substitution. The check also runs for nested references, so a value containing
	 * ${x}, where x is needsOverride, throws too. Each recursive call gets its own copy of
	 * usedNames, so only the chain from the top-level key downward is checked, and "${a}${a}" is
	 * not treated as a cycle.
	 */
	private String getProperty(String name, String originalPropertyName, Set<String> usedNames) {
		String value = props.getProperty(name);
		if (value == null && lookInSystemProperties) {
			value = System.getProperty(name);
		}
		if (NEEDS_OVERRIDE.equalsIgnoreCase(value)) {
			throw new DebugRuntimeException("Property override not found; property={}; value={}", name, value);
		}

		if (allowVariables) {
			assert usedNames != null;
			usedNames.add(name);
			value = performSub(value, originalPropertyName, new HashSet<String>(usedNames));
		}
		return value;
	}

	/**
	 * Replaces the first "${name}" with the resolved value of name, or an empty string if it is
	 * missing, then rescans the rebuilt string from the start. Example with h=host and p=80:
	 * "${h}:${p}" becomes "host:${p}" and then "host:80".
	 */
	private String performSub(String value, String originalPropertyName, Set<String> usedNames) {
		if (value == null) { return value; }

		assert usedNames != null;

		String replacementProperty;
		String replacementValue;

		int start = value.indexOf(R_START);
		int end = value.indexOf(R_END, start);
		int length = value.length();
		// Checks the first "}" after "${"; a "${" with no closing "}" after it ends substitution,
		// leaving the rest unexpanded.
		while (start >= 0 && end > start) {
			replacementProperty = value.substring(start + R_START.length(), end);
			if (!usedNames.contains(replacementProperty)) {
				replacementValue = getProperty(replacementProperty, originalPropertyName, new HashSet<String>(usedNames));
			} else {
				// A name already on the resolution chain is a cycle. With a=${b} and b=${a},
				// reading a resolves b, which meets a in {a, b}; with assertions disabled this
				// logs a warning and substitutes the literal "[a]".
				String msg = "Recursive property variable, " + originalPropertyName;
				assert false : msg;
				log.warn(msg, new Exception(msg));
				replacementValue = "[" + replacementProperty + "]";
			}
			replacementValue = replacementValue == null ? "" : replacementValue;

			String sStr = "";
			String eStr = "";

			if (start > 0) {
				sStr = value.substring(0, start);
			}
			if (end < length) {
				eStr = value.substring(end + 1, length);
			}
			value = sStr + replacementValue + eStr;

			start = value.indexOf(R_START);
			end = value.indexOf(R_END, start);
			length = value.length();
		}

		return value;
	}

	public boolean isAllowVariables() {
		return allowVariables;
	}

	// Public inner class that extends an existing Properties object to allow
	// us to make a sorted 'store' based method call.
	public static class SortedProperties extends Properties {
		private static final long	serialVersionUID	= -2532956753447239389L;

		@SuppressWarnings({ "rawtypes", "unchecked" })
		@Override
		public synchronized Enumeration keys() {
			Enumeration keysEnum = super.keys();
			Vector keyList = new Vector();

			while (keysEnum.hasMoreElements()) {
				keyList.add(keysEnum.nextElement());
			}

			Collections.sort(keyList);

			return (keyList.elements());
		}
	}
}
