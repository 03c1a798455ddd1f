package com.renrilin.i18n;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.ChoiceFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TreeMap;

/**
 * Provides access to internationalized String resources in a way that is similar
 * to the eclipse style of handling
 *
 */
public class Text {
    
    private final static Logger log = LoggerFactory.getLogger(Text.class);
    
    /**
     * Shared instance, set through setInstance or lazily by getInstance.
     */
    private static Text self;

    /*
     * These are useful for messageformatting, used to escape spaces for key, value pairs (which is
     * needed for the countryCodes) and to set the values in values to blank.
     */
    public static final String EMPTY = "";
    public static final String NEWLINE = "\n";
    public static final String SPACE = " ";
    /**
     * A key that starts with this marker is returned literally without it, and missing keys come
     * back wrapped in it so they stand out.
     */
    public static final String QUOTE = "!";

    /**
     * Searched in order; the first bundle holding a non-empty value for a key wins.
     */
    private List<ResourceBundle> bundles = new ArrayList<ResourceBundle>();
    private boolean useNames = false;
    private Properties override = null;
    // TODO: should clean this up at some point as this silly hard coding is
    // highly undesireable
    public final Properties durationLabels = new Properties();

    /*
     * bundleNames = the base names of the resource bundles to load the text from,
     * using the default locale and the system class loader
     */
    public Text(String... bundleNames) {
        // Bundles that cannot be found are skipped, so the instance may end up with no bundles and
        // return only marked keys.
        this(createBundleList(Locale.getDefault(), ClassLoader.getSystemClassLoader(), bundleNames));
    }
    
    public Text(Locale locale, ClassLoader loader, String... bundleNames) {
        this(createBundleList(locale, loader, bundleNames));
    }
    
    /**
     * Labels are resolved once here, so a later setOverride or setUseNames does not change them.
     */
    public Text(List<ResourceBundle> bundles) {
        for (ResourceBundle bundle : bundles) {
            if (bundle != null) {
                this.bundles.add(bundle);
            } else {
                log.error("Found a null NLS bundle, not adding it to our NLS bundles.");
            }
        }
        // Keys on the left are the labels Time.getElapsedTimeString looks up.
        durationLabels.put("<1min", getString("time.lessThanMinute"));
        durationLabels.put("min", getString("time.minute"));
        durationLabels.put("hr", getString("time.hour"));
        durationLabels.put("day", getString("time.day"));
        durationLabels.put("mon", getString("time.month"));
        durationLabels.put("yr", getString("time.year"));
        durationLabels.put("mins", getString("time.minutes"));
        durationLabels.put("hrs", getString("time.hours"));
        durationLabels.put("days", getString("time.days"));
        durationLabels.put("mons", getString("time.months"));
        durationLabels.put("yrs", getString("time.years"));
    }

    private static List<ResourceBundle> createBundleList(Locale locale, ClassLoader loader, String... bundleNames) {
        List<ResourceBundle> bundles = new ArrayList<ResourceBundle>();
        for (String name : bundleNames) {
            ResourceBundle bundle = createBundle(name, locale, loader);
            if (bundle != null)
                bundles.add(bundle);
        }
        if (bundles.isEmpty()) {
            log.warn("No NLS resource bundle found. " + loader);
        }
        return bundles;
    }
    
    /**
     * Returns null when the bundle is missing; the warning is logged only in the development
     * environment.
     */
    public static ResourceBundle createBundle(String name, Locale locale, ClassLoader loader) {
        ResourceBundle bundle = null;
        try {
            bundle = ResourceBundle.getBundle(name, locale, loader);
        } catch (MissingResourceException e) {
            if (SystemProperties.isDevEnv()) {
                log.warn(e.getMessage() + ". " + loader);
            }
        }
        return bundle;
    }

    public synchronized static void setInstance(Text text) {
        self = text;
    }

    /**
     * Clears the JVM's internal ResourceBundle cache through reflection so bundles are reloaded on the next lookup.
     * Failures are logged and otherwise ignored.
     */
    public static void clearResourceBundleCache() {
        // Reaches into a private field of the JDK ResourceBundle, so on a runtime without
        // "cacheList" or with module access checks this only logs a warning.
        try {
            Class resourceBundleClass = ResourceBundle.class;
            Field cacheList = resourceBundleClass.getDeclaredField("cacheList");
            cacheList.setAccessible(true);
            Method method = Map.class.getDeclaredMethod("clear");
            method.invoke(cacheList.get(ResourceBundle.class));

        } catch (Exception e) {
            log.warn("Unable to clear ResourceBundle cache.", e);
        }

    }

    /**
     * Not synchronized, unlike setInstance; two first callers may each create an instance, and the
     * last one assigned wins.
     */
    public static Text getInstance() {
        if (self == null) {
            self = (Text) LangUtils.getImpl(Text.class, Text.class.getName());
            }
        return self;
    }

    /**
     * Optionally sets a Properties map to be used for lookups before the default bundle. This method can be used to set
     * a properties map that will override the default bundle. When looking up a key, the value in the properties override
     * map is used (if found) instead of the value from the default bundle.
     * 
     * @param override
     *            A {@code Properties} map of key names and values to lookup before the default bundle.
     */
    public void setOverride(Properties override) {
        this.override = override;
    }

    /**
     * Sets a flag that causes {@link #getString(String, Object...)} to return the key of the string rather than the value.
     * This is useful when debugging because any string returned in a UI will be its key and not its value.
     * 
     * @param useNames
     *            True if {@link #getString(String, Object...)} should return keys
     *            instead of values.
     */
    public void setUseNames(boolean useNames) {
        this.useNames = useNames;
    }

    /**
     * If optional objects are passed into getString, they are formatted using the MessageFormat class
     *
     * @param key - key that must exist for each level of the bundle
     * @param objects - optional objects substituted for numbered placeholders in the value
     * @return the value for the specified key based on the locale
     */
    public String getString(final String key, final Object... objects) {
        // A null or empty key comes back as the marker pair around it, for example "!!" for an
        // empty key.
        if (!LangUtils.hasValue(key))
            return QUOTE + key + QUOTE;
        // Support literal key
        if (key.startsWith(QUOTE))
            return key.substring(1);
        
        String format = null;
        // An override value takes priority over every bundle; an empty override value falls
        // through to the bundles.
        if (override != null && !override.isEmpty()) {
            format = override.getProperty(key);
        }
        if (!LangUtils.hasValue(format)) {
            if (!bundles.isEmpty()) {
                for (ResourceBundle bundle : bundles) {
                    try {
                        // Get string from bundle
                        format = bundle.getString(key);
                        if (LangUtils.hasValue(format))
                            break;
                    } catch (MissingResourceException e) {
                    }
                }
            }
        }
        if (!LangUtils.hasValue(format))
            format = QUOTE + key + QUOTE;
        // Without arguments the value is returned raw, so single quotes and braces are not
        // processed by MessageFormat.
        if (objects.length < 1) {
            if (useNames) {
                return key;
            }
            return format;
        }
        // First collapses any doubled quotes, then doubles every quote, so each apostrophe prints
        // literally. As a result quoting can't be used to escape braces. Example: "it's" and
        // "it''s" both become "it''s" and print as "it's".
        if (format.indexOf('\'') >= 0) {
            format = format.replaceAll("''", "'");
            format = format.replaceAll("'", "''");
        }
        String message = MessageFormat.format(format, objects);
        // The formatting above still runs when useNames is set, so a malformed pattern still
        // throws.
        if (useNames) {
            return key;
        }
        return message;
    }

    public String getPlural(String key, long files) {
        // ChoiceFormat limits: counts below 1 use ".none", exactly 1 uses ".one", and 2 or more
        // use ".many". A negative count also falls under ".none".
        double[] limits = { 0, 1, 2 };
        String[] fileStrings = { getString(key + ".none"), getString(key + ".one"), getString(key + ".many") };
        ChoiceFormat fileChoice = new ChoiceFormat(limits, fileStrings);
        MessageFormat messageFormat = new MessageFormat("{0}");
        messageFormat.setFormats(new Format[] { fileChoice });
        return messageFormat.format(new Object[] { new Long(files) });
    }

    /**
     * Returns a string describing the elapsed time since the start of event
     *
     * @param millis -
     *            elapsed time in milliseconds
     * @return A String describing the elapsed time in increments of 'hr', 'mins',
     *         etc.
     */
    public String getElapsedTimeString(long millis) {
        return getElapsedTimeString(millis, false);
    }

    /**
     * Returns a string describing the elapsed time since the start of event
     *
     * @param millis -
     *            elapsed time in milliseconds
     * @param round true to round the returned String to the nearest appropriate time unit
     *            
     * @return A String describing the elapsed time in increments of 'hr', 'mins',
     *         etc.
     */
    public String getElapsedTimeString(long millis, boolean round) {
        return Time.getElapsedTimeString(millis, round, durationLabels);
    }

    /**
     * Used for debugging to dump out all the possible bundle messages to audit them.
     * 
     * @return a Map of all the bundle string keys to their values.
     */
    public Map<String, String> export() {
        // Sorted by key; when a key appears in several bundles, the first occurrence wins. The
        // value goes through getString, so overrides and useNames apply.
        Map<String, String> export = new TreeMap<String, String>();
        for (ResourceBundle bundle : bundles) {
            Enumeration<String> keys = bundle.getKeys();
            while (keys.hasMoreElements()) {
                String key = keys.nextElement();
                if (!export.containsKey(key)) {
                    String value = getString(key);
                    export.put(key, value);
                }
            }
        }
        return export;
    }
}
