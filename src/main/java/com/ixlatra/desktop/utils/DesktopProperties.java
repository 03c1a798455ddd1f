/*
 * Typed access to the desktop UI settings held by the AppProperties base under the name "ui". Each
 * getter reads a string key from DesktopProperty, falls back to DesktopPropertyDefault, and parses
 * the value to a long, int, boolean, rectangle or set. Each setter writes the string form and
 * calls store() at once. The last constructed instance is kept in a static field for
 * getInstance(), so the constructor must run before any caller uses it. Window bounds, expanded
 * destinations and message display times are all read-modify-write entries in the same property
 * set.
 */
package com.ixlatra.desktop.utils;

import com.ixlatra.desktop.CPDesktop;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.AppUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.PropertiesUtil;
import com.renrilin.utils.Time;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

public class DesktopProperties extends AppProperties {
    private final static Logger log = LoggerFactory.getLogger(DesktopProperties.class);
    private static final long serialVersionUID = 1L;
    private static final String NAME = "ui";
    /**
     * Set by the constructor, so a later construction replaces the instance that getInstance()
     * hands out.
     */
    private static DesktopProperties self;

    public static DesktopProperties getInstance() {
        // The check only runs with assertions enabled; otherwise null is returned if no instance
        // has been built yet.
        assert (self != null) : "Unable to get DesktopProperties, instance not created yet.";
        return self;
    }

    public DesktopProperties(Properties argProps) {
        super(argProps);
        self = this;
    }

    @Override
    protected String getDefaultName() {
        return NAME;
    }

    @Override
    protected String getAppName() {
        return CPDesktop.getAppBaseName();
    }

    public long getPollerPeriod(String pollerName) {
        // TODO: Support one for each poller, currently only one for all pollers.
        long period = 0;
        try {
            // A non-numeric value is logged and 0 is returned instead of an exception being
            // thrown.
            period = Long.parseLong(getProperty(DesktopProperty.POLLER_PERIOD,
                    DesktopPropertyDefault.POLLER_PERIOD));
        } catch (NumberFormatException nfe) {
            log.warn("Bad pollerPeriod number format: " + getProperty(DesktopProperty.POLLER_PERIOD));
        }
        return period;
    }

    public long getConnectRetryDelay() {
        long delay = 0;
        try {
            delay = Long.parseLong(getProperty(DesktopProperty.CONNECT_RETRY_DELAY,
                    DesktopPropertyDefault.CONNECT_RETRY_DELAY));
        } catch (NumberFormatException nfe) {
            log.warn("Bad " + DesktopProperty.CONNECT_RETRY_DELAY + " number format: " + getProperty(DesktopProperty.CONNECT_RETRY_DELAY));
        }
        return delay;
    }

    public long getConnectRetryAttempts() {
        long delay = 0;
        try {
            delay = Long.parseLong(getProperty(DesktopProperty.CONNECT_RETRY_ATTEMPTS,
                    DesktopPropertyDefault.CONNECT_RETRY_ATTEMPTS));
        } catch (NumberFormatException nfe) {
            log.warn("Bad " + DesktopProperty.CONNECT_RETRY_ATTEMPTS + " number format: " + getProperty(DesktopProperty.CONNECT_RETRY_ATTEMPTS));
        }

        return delay;
    }

    public boolean isLockSize() {
        String value = getProperty(DesktopProperty.LOCK_SIZE, DesktopPropertyDefault.LOCK_SIZE);
        // Boolean.valueOf gives true only for "true" in any letter case; any other text, or no
        // value, gives false.
        return Boolean.valueOf(value);
    }

    public boolean isPlus() {
        String value = getProperty(DesktopProperty.PLUS, Boolean.FALSE.toString());
        return Boolean.valueOf(value);
    }

    public void setPlus(boolean plus) {
        // Skips both the write and the store() when the value is unchanged.
        if (isPlus() == plus) {
            return;
        }
        setProperty(DesktopProperty.PLUS, new Boolean(plus).toString());
        store();
    }

    public boolean isTextShowNames() {
        String value = getProperty(DesktopProperty.TEXT_SHOW_NAMES, Boolean.FALSE.toString());
        return Boolean.valueOf(value);
    }

    public Rectangle getWindowRectangle() {
        Rectangle rect = null;
        String prop = getProperty(DesktopProperty.WINDOW);
        // A locked size ignores any stored window, so callers get null and keep their own bounds.
        if (!isLockSize() && LangUtils.hasValue(prop)) {
            List<String> list = LangUtils.toList(prop);
            // Needs x, y, width and height in that order; extra entries are ignored, and fewer
            // entries leave the result null.
            if (list.size() >= 4) {
                try {
                    int x = Integer.parseInt(list.get(0));
                    int y = Integer.parseInt(list.get(1));
                    int w = Integer.parseInt(list.get(2));
                    int h = Integer.parseInt(list.get(3));
                    rect = new Rectangle(x, y, w, h);
                } catch (NumberFormatException e) {
                    log.warn("Unable to read '" + DesktopProperty.WINDOW + "' property, window=" + prop + ". " + e.getMessage(), e);
                }
            }
        }
        return rect;
    }

    public void setWindowRectangle(Point position, Point size) {
        if (isLockSize()) {
            return;
        }

        // Written in the same order that getWindowRectangle() reads back: x, y, width, height.
        Collection<Integer> c = Arrays.asList(new Integer[] { position.x, position.y, size.x, size.y });
        String list = LangUtils.toString(c);
        setProperty(DesktopProperty.WINDOW, list);
        store();
    }

    public boolean isExpandedDestination(long backupSetId, long guid) {
        String key = getExpandedDestinationsKey(backupSetId, guid);
        Set<String> destinations = getExpandedDestinations();
        return destinations.contains(key);
    }

    private String getExpandedDestinationsKey(long backupSetId, long guid) {
        // Example: a backupSetId of 5 and a guid of 42 give the key "5:42".
        return "" + backupSetId + ":" + guid;
    }

    /**
     * Builds a new mutable set from the stored list on each call; blank entries are dropped and
     * duplicates collapse into one.
     */
    private Set<String> getExpandedDestinations() {
        Set<String> destinations = new HashSet<String>();
        String prop = getProperty(DesktopProperty.EXPANDED_DESTINATIONS);
        if (LangUtils.hasValue(prop)) {
            List<String> list = LangUtils.toList(prop);
            for (String str : list) {
                if (LangUtils.hasValue(str)) {
                    destinations.add(str);
                }
            }
        }
        return destinations;
    }

    public void setExpandedDestinations(long backupSetId, long guid, boolean expanded) {
        String key = getExpandedDestinationsKey(backupSetId, guid);
        Set<String> destinations = getExpandedDestinations();
        if (expanded) {
            destinations.add(key);
        } else {
            destinations.remove(key);
        }
        // The whole set is rewritten and stored on every toggle; a HashSet keeps no order, so the
        // stored order may change.
        String list = LangUtils.toString(destinations);
        setProperty(DesktopProperty.EXPANDED_DESTINATIONS, list);
        store();
    }

    public String getLocale() {
        return getProperty(DesktopProperty.LOCALE);
    }

    public void setLocale(String locale) {
        // A value without content removes the key instead of storing an empty locale.
        if (LangUtils.hasValue(locale)) {
            setProperty(DesktopProperty.LOCALE, locale);
        } else {
            remove(DesktopProperty.LOCALE);
        }
        store();
    }

    @Override
    protected void loadDefaults() {
        setDefault(DesktopProperty.COMPUTER_ID, DesktopPropertyDefault.COMPUTER_ID);
        setDefault(DesktopProperty.POLLER_PERIOD, DesktopPropertyDefault.POLLER_PERIOD);
        setDefault(DesktopProperty.CONNECT_RETRY_DELAY, DesktopPropertyDefault.CONNECT_RETRY_DELAY);
        setDefault(DesktopProperty.CONNECT_RETRY_ATTEMPTS, DesktopPropertyDefault.CONNECT_RETRY_ATTEMPTS);
    }

    public String getLibraryPath() {
        return getProperty("libraryPath", "lib");
    }

    /**
     * The first argument is the property key that holds the last display time in milliseconds.
     * Example: stored 1000, now 5000 and delay 10000 give a duration of 4000, so the result is
     * true and nothing is written. With no stored time or a null delay the result is false. Each
     * false result records the current time, so calls within the delay after it return true.
     */
    public boolean recentDisplay(String suggestUpgrade, Long delay) {
        boolean recent = false;
        PropertiesUtil props = new PropertiesUtil(this);
        Long lastTimeInMillis = props.getOptionalLong(suggestUpgrade);

        if (lastTimeInMillis != null && delay != null) {
            long duration = Time.getNowInMillis() - lastTimeInMillis;
            recent = duration < delay;
        }

        if (!recent) {
            setProperty(suggestUpgrade, new Long(Time.getNowInMillis()).toString());
            store();
        }
        return recent;
    }

    public void setLogin(Properties props) {
        if (LangUtils.hasElements(props)) {
            // The whole Properties object is packed into the single login value by
            // AppUtil.toString, and getLogin() unpacks it with AppUtil.fromString.
            setProperty(DesktopProperty.LOGIN, AppUtil.toString(props));
        } else {
            remove(DesktopProperty.LOGIN);
        }
        store();
    }

    public PropertiesUtil getLogin() {
        String value = getProperty(DesktopProperty.LOGIN);
        return new PropertiesUtil(AppUtil.fromString(value));
    }

    public void setTreeBatchSize(Integer batchSize) {
        if (batchSize != null) {
            setProperty(DesktopProperty.TREE_BATCH_SIZE, batchSize.toString());
        } else {
            // Removing the key lets getTreeBatchSize() fall back to the default of 10000.
            remove(DesktopProperty.TREE_BATCH_SIZE);
        }
        store();
    }

    public int getTreeBatchSize() {
        String value = getProperty(DesktopProperty.TREE_BATCH_SIZE, DesktopPropertyDefault.TREE_BATCH_SIZE);
        // Unlike the long getters, a non-numeric value is not caught, so NumberFormatException
        // reaches the caller.
        return Integer.parseInt(value);
    }
}
