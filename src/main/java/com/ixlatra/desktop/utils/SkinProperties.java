/*
 * Reads optional skin settings from a skin.properties resource into a lazily created single
 * instance. The settings are splash and theme font colours and whether the splash shows a logo. A
 * missing or unreadable file only logs and leaves the properties empty. In that case the getters
 * fall back to black colours and no logo.
 */
package com.ixlatra.desktop.utils;

import com.renrilin.io.IOUtil;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.PropertiesUtil;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

public class SkinProperties extends PropertiesUtil {

    private static final Logger log = LoggerFactory.getLogger(SkinProperties.class);
    public static final String FILENAME = "skin.properties";

    public interface Property {
        public static final String THEME_FONT_COLOR = "theme.fontcolor";
        public static final String SPLASH_FONT_COLOR = "splash.fontcolor";
        public static final String SPLASH_INCLUDE_LOGO = "splash.includeLogo";
    }

    private static SkinProperties self;
    private boolean fileRead = false;

    private SkinProperties() {
        InputStream is = null;
        try {
            is = CPImage.getResourceAsStream(FILENAME, false);
            // When the resource is missing the constructor returns early, so fileRead stays false.
            // The finally block still runs and closes the stream.
            if (is == null) {
                log.info("Unable to load skin properties. No " + FILENAME + " found.");
                return;
            }
            Properties props = new Properties();
            props.load(is);
            setFromAnother(props);
            // Set only after the properties loaded and were copied without an exception, so
            // isFileRead reports a full load.
            fileRead = true;

        } catch (Exception e) {
            log.warn("Unable to load skin properties. " + e.getMessage(), e);

        } finally {
            IOUtil.close(is);
        }
    }

    public final static SkinProperties getInstance() {
        // Creates the instance on first call, and later calls return that same object without
        // reading the file again.
        return self == null ? (self = new SkinProperties()) : self;
    }

    public Color getSplashFontColor() {
        return toColorByName(Property.SPLASH_FONT_COLOR);
    }

    public Color getThemeFontColor() {
        return toColorByName(Property.THEME_FONT_COLOR);
    }

    public boolean includeSplashLogo() {
        boolean inc = false;
        String includeLogo = getProperty(Property.SPLASH_INCLUDE_LOGO);
        if (LangUtils.hasValue(includeLogo)) {
            // A missing or empty value means false, and so does any text other than a
            // case-insensitive "true".
            inc = Boolean.valueOf(includeLogo);
        }
        return inc;
    }

    private Color toColorByName(String propertyName) {
        String all = getProperty(propertyName);
        if (!LangUtils.hasValue(all)) {
            return CPColor._CommonColor.BLACK;
        }
        try {
            List<String> colorValues = LangUtils.split(all);
            // The value must list red, green and blue, such as "255,128,0" or "#FF,#80,#00". Any
            // other count, or a part that fails to parse, is caught below and gives black.
            if (colorValues.size() != 3) {
                throw new RuntimeException("must be exactly 3 decimal or hex colors separated by comma.");
            }
            int red = toColor(colorValues.get(0));
            int green = toColor(colorValues.get(1));
            int blue = toColor(colorValues.get(2));
            return new Color(Display.getCurrent(), red, green, blue);

        } catch (Throwable e) {
            log.warn("Unable read " + propertyName + ", " + e.getMessage() + ". value=" + all);
            return CPColor._CommonColor.BLACK;
        }
    }

    private static int toColor(String color) {
        // A leading # marks a hexadecimal part, so "#1A" is 26. A part without it is read as
        // decimal.
        if (color.startsWith("#")) {
            color = color.substring(1);
            return Integer.parseInt(color, 16);
        } else {
            return Integer.parseInt(color);
        }
    }

    public boolean isFileRead() {
        return fileRead;
    }
}
