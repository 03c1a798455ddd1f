/*
 * Builds the application's named SWT fonts once per run and exposes them through public static
 * fields and lookup methods. For each symbolic name, loadFonts picks a per-platform default spec,
 * which a matching entry in the supplied properties can override. It parses each spec into a font,
 * registers the font data in a JFace FontRegistry, and then fills the static fields from that
 * registry. The lookup methods read the same registry, so loadFonts must run first. The registry
 * and the cache of derived bold-italic fonts are guarded by one shared lock.
 */
package com.ixlatra.desktop.utils;

import com.ixlatra.desktop.AppTimer;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.HashSet;
import java.util.Properties;

import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

public class CPFont {

    private static final Logger log = LoggerFactory.getLogger(CPFont.class);

    /**
     * The public fields stay null until loadFonts has run.
     */
    public static Font SMALL;

    public static Font DEFAULT;

    public static Font DEFAULT_TITLE;

    public static Font FILES_TOTAL;

    public static Font TASK_TAB;

    public static Font DESTINATION_TITLE;

    public static Font DESTINATION_NAME;

    public static Font ADD_DESTINATION;

    public static Font PORTLET_TITLE;

    public static Font PORTLET_TITLE_BOLD;

    public static Font LOGIN_TITLE;

    public static Font MESSAGE_HEADER;

    public static Font LOGIN_SAFE_HEADER;

    /**
     * Created by the first loadFonts call. Once it is non-null, fonts count as loaded and later
     * calls return at once.
     */
    private static FontRegistry fontRegistry;

    /**
     * Registry keys of bold-italic variants already built by getBoldItalic, so each variant is
     * created only once.
     */
    private static HashSet<String> loadedBoldItalics = new HashSet<String>();

    /**
     * Used only as a lock object for loading and for the bold-italic cache.
     */
    private static Object[] repositoryMonitor = new Object[0];

    public static void loadFonts(Display display, Properties props) {
        // The check and the build share one lock, so two threads calling at once build the
        // registry only once. An early return also skips the timer calls.
        synchronized (repositoryMonitor) {
            // already loaded
            if (fontRegistry != null)
                return;

            AppTimer.begin("LoadFonts");

            FontRegistry.class.getClassLoader();
            fontRegistry = new FontRegistry(display);
            log.info("Adding fonts..");
            // The same thirteen names are registered in each branch; only the default specs
            // differ. For example, Name.DEFAULT defaults to Arial,10 on Windows, Arial,13 on Mac
            // and Nimbus Sans L,10 elsewhere.
            if (SystemProperties.isOs(Os.Windows)) {
                addFont(Name.SMALL, WinDefault.SMALL, display, props);
                addFont(Name.DEFAULT, WinDefault.DEFAULT, display, props);
                addFont(Name.DEFAULT_TITLE, WinDefault.DEFAULT_TITLE, display, props);
                addFont(Name.FILES_TOTAL, WinDefault.FILES_TOTAL, display, props);
                addFont(Name.TASK, WinDefault.TASK, display, props);
                addFont(Name.DESTINATION_TITLE, WinDefault.DESTINATION_TITLE, display, props);
                addFont(Name.DESTINATION_NAME, WinDefault.DESTINATION_NAME, display, props);
                addFont(Name.ADD_DESTINATION, WinDefault.ADD_DESTINATION, display, props);
                addFont(Name.MESSAGE_BODY, WinDefault.MESSAGE_BODY, display, props);
                addFont(Name.MESSAGE_HEADER, WinDefault.MESSAGE_HEADER, display, props);
                addFont(Name.PORTLET_TITLE, WinDefault.PORTLET_TITLE, display, props);
                addFont(Name.LOGIN_TITLE, WinDefault.LOGIN_TITLE, display, props);
                addFont(Name.LOGIN_SAFE_HEADER, WinDefault.LOGIN_SAFE_HEADER, display, props);
            } else if (SystemProperties.isOs(Os.Macintosh)) {
                addFont(Name.SMALL, MacDefault.SMALL, display, props);
                addFont(Name.DEFAULT, MacDefault.DEFAULT, display, props);
                addFont(Name.DEFAULT_TITLE, MacDefault.DEFAULT_TITLE, display, props);
                addFont(Name.FILES_TOTAL, MacDefault.FILES_TOTAL, display, props);
                addFont(Name.TASK, MacDefault.TASK, display, props);
                addFont(Name.DESTINATION_TITLE, MacDefault.DESTINATION_TITLE, display, props);
                addFont(Name.DESTINATION_NAME, MacDefault.DESTINATION_NAME, display, props);
                addFont(Name.ADD_DESTINATION, MacDefault.ADD_DESTINATION, display, props);
                addFont(Name.MESSAGE_BODY, MacDefault.MESSAGE_BODY, display, props);
                addFont(Name.MESSAGE_HEADER, MacDefault.MESSAGE_HEADER, display, props);
                addFont(Name.PORTLET_TITLE, MacDefault.PORTLET_TITLE, display, props);
                addFont(Name.LOGIN_TITLE, MacDefault.LOGIN_TITLE, display, props);
                addFont(Name.LOGIN_SAFE_HEADER, MacDefault.LOGIN_SAFE_HEADER, display, props);
            } else {
                addFont(Name.SMALL, LinuxDefault.SMALL, display, props);
                addFont(Name.DEFAULT, LinuxDefault.DEFAULT, display, props);
                addFont(Name.DEFAULT_TITLE, LinuxDefault.DEFAULT_TITLE, display, props);
                addFont(Name.FILES_TOTAL, LinuxDefault.FILES_TOTAL, display, props);
                addFont(Name.TASK, LinuxDefault.TASK, display, props);
                addFont(Name.DESTINATION_TITLE, LinuxDefault.DESTINATION_TITLE, display, props);
                addFont(Name.DESTINATION_NAME, LinuxDefault.DESTINATION_NAME, display, props);
                addFont(Name.ADD_DESTINATION, LinuxDefault.ADD_DESTINATION, display, props);
                addFont(Name.MESSAGE_BODY, LinuxDefault.MESSAGE_BODY, display, props);
                addFont(Name.MESSAGE_HEADER, LinuxDefault.MESSAGE_HEADER, display, props);
                addFont(Name.PORTLET_TITLE, LinuxDefault.PORTLET_TITLE, display, props);
                addFont(Name.LOGIN_TITLE, LinuxDefault.LOGIN_TITLE, display, props);
                addFont(Name.LOGIN_SAFE_HEADER, LinuxDefault.LOGIN_SAFE_HEADER, display, props);
            }

            // MESSAGE_BODY is registered but gets no field. ADD_DESTINATION and PORTLET_TITLE_BOLD
            // use the registry's bold variant of their entry, so PORTLET_TITLE_BOLD is the portlet
            // title font in bold rather than a separately configured font.
            SMALL = getFont(Name.SMALL);
            DEFAULT = getFont(Name.DEFAULT);
            DEFAULT_TITLE = getFont(Name.DEFAULT_TITLE);
            FILES_TOTAL = getFont(Name.FILES_TOTAL);
            TASK_TAB = getFont(Name.TASK);
            DESTINATION_TITLE = getFont(Name.DESTINATION_TITLE);
            DESTINATION_NAME = getFont(Name.DESTINATION_NAME);
            ADD_DESTINATION = getBold(Name.ADD_DESTINATION);
            PORTLET_TITLE = getFont(Name.PORTLET_TITLE);
            PORTLET_TITLE_BOLD = getBold(Name.PORTLET_TITLE);
            LOGIN_TITLE = getFont(Name.LOGIN_TITLE);
            MESSAGE_HEADER = getFont(Name.MESSAGE_HEADER);
            LOGIN_SAFE_HEADER = getFont(Name.LOGIN_SAFE_HEADER);
        }

        AppTimer.end("LoadFonts");
    }

    /**
     * Resolves a spec of the form family,size[,bold] and stores its FontData under name. A
     * non-empty property with the same key wins over the platform default. Commas, semicolons and
     * colons all separate fields, so font.default=Arial;12:bold gives Arial, 12, SWT.BOLD.
     */
    private static void addFont(String name, String defaultFontStyle, Display display, Properties props) {
        String style = props.getProperty(name);
        if (!LangUtils.hasValue(style)) {
            style = defaultFontStyle;
        }
        // Reached only when both the property and the default are empty; the font is then built
        // from the fallback spec below.
        if (!LangUtils.hasValue(style)) {
            log.warn("Unable to load font, name=" + name);
            style = "Sans,8";
        }
        String[] fontStyles = style.split("[,;:]");
        String fontName = "Arial";
        if (fontStyles.length >= 1) {
            fontName = fontStyles[0];
        }
        // A missing or non-numeric size keeps 8 points; e.g. Arial,big logs a warning and yields
        // Arial at 8.
        int fontSize = 8;
        if (fontStyles.length >= 2) {
            try {
                fontSize = Integer.parseInt(fontStyles[1]);
            } catch (NumberFormatException e) {
                log.warn("Invalid font size, size=" + fontStyles[1]);
            }
        }
        // Any third field other than bold, in any letter case, leaves the style normal, so italic
        // is not recognized here.
        int fontStyle = SWT.NORMAL;
        if (fontStyles.length >= 3) {
            if (fontStyles[2].equalsIgnoreCase("bold")) {
                fontStyle = SWT.BOLD;
            }
        }

        log.info("  " + name + "=" + fontName + "," + fontSize + "," + fontStyle);
        // The registry keeps only the FontData and makes its own Font from it when the name is
        // looked up.
        fontRegistry.put(name, new Font(display, fontName, fontSize, fontStyle).getFontData());
    }

    /**
     * Throws NullPointerException if loadFonts has not run, because fontRegistry is still null.
     */
    public static Font getFont(String descriptor) {
        return fontRegistry.get(descriptor);
    }

    /**
     * The registry derives the bold form from the named font's data, so no separate key is needed.
     */
    public static Font getBold(String descriptor) {
        return fontRegistry.getBold(descriptor);
    }

    public static Font getItalic(String descriptor) {
        return fontRegistry.getItalic(descriptor);
    }

    /**
     * Builds the bold-italic variant once per descriptor and stores it under descriptor plus
     * _bolditalic, e.g. font.default becomes font.default_bolditalic. Later calls skip the build
     * and read that key.
     */
    public static Font getBoldItalic(String descriptor) {
        Font boldItalic = null;
        synchronized (repositoryMonitor) {
            if (!loadedBoldItalics.contains(descriptor + "_bolditalic")) {
                // Takes the name and height from the first FontData of the normal font. Because of
                // Display.getCurrent(), the first call for each descriptor must run on the UI
                // thread.
                Font normal = fontRegistry.get(descriptor);
                FontData fontData = normal.getFontData()[0];
                boldItalic = new Font(Display.getCurrent(), fontData.getName(), fontData.getHeight(), SWT.BOLD | SWT.ITALIC);

                fontRegistry.put(descriptor + "_bolditalic", boldItalic.getFontData());
                loadedBoldItalics.add(descriptor + "_bolditalic");
            }
        }

        return fontRegistry.get(descriptor + "_bolditalic");
    }

    /**
     * Default specs used on Linux and on any platform not detected as Windows or Mac. Each is
     * family,size with an optional bold field.
     */
    private interface LinuxDefault {
        static final String SMALL = "Nimbus Sans L,9";
        static final String DEFAULT = "Nimbus Sans L,10";
        static final String DEFAULT_TITLE = "Nimbus Sans L,9,bold";
        static final String FILES_TOTAL = "Nimbus Sans L,10,bold";
        static final String TASK = "Nimbus Sans L,14";
        static final String DESTINATION_TITLE = "Nimbus Sans L,11";
        static final String DESTINATION_NAME = "Nimbus Sans L,11";
        static final String ADD_DESTINATION = "Nimbus Sans L,9,bold";
        static final String MESSAGE_BODY = "Nimbus Sans L,11";
        static final String MESSAGE_HEADER = "Nimbus Sans L,12";
        static final String PORTLET_TITLE = "Nimbus Sans L,11";
        static final String LOGIN_TITLE = "Nimbus Sans L,22";
        static final String LOGIN_SAFE_HEADER = "Nimbus Sans L,12";
    }

    /**
     * Mac defaults. Every spec is larger than the Windows one for the same name, e.g. DEFAULT is
     * 13 here and 10 on Windows.
     */
    private interface MacDefault {
        static final String SMALL = "LucidaGrande,11";
        static final String DEFAULT = "Arial,13";
        static final String DEFAULT_TITLE = "Arial,12,bold";
        static final String FILES_TOTAL = "Arial,13,bold";
        static final String TASK = "LucidaGrande,16";
        static final String DESTINATION_TITLE = "LucidaGrande,14";
        static final String DESTINATION_NAME = "LucidaGrande,14";
        static final String ADD_DESTINATION = "LucidaGrande,11,bold";
        static final String MESSAGE_BODY = "LucidaGrande,14";
        static final String MESSAGE_HEADER = "LucidaGrande,15";
        static final String PORTLET_TITLE = "LucidaGrande,13";
        static final String LOGIN_TITLE = "Arial,30";
        static final String LOGIN_SAFE_HEADER = "Arial,15";
    }

    /**
     * Windows defaults. Bold is given by the third field, as in DEFAULT_TITLE, rather than by a
     * separate name.
     */
    private interface WinDefault {
        static final String SMALL = "Lucida Sans Unicode,8";
        static final String DEFAULT = "Arial,10";
        static final String DEFAULT_TITLE = "Arial,9,bold";
        static final String FILES_TOTAL = "Arial,10,bold";
        static final String TASK = "Lucida Sans Unicode,13";
        static final String DESTINATION_TITLE = "Lucida Sans Unicode,11";
        static final String DESTINATION_NAME = "Lucida Sans Unicode,11";
        static final String ADD_DESTINATION = "Lucida Sans Unicode,8,bold";
        static final String MESSAGE_BODY = "Lucida Sans Unicode,11";
        static final String MESSAGE_HEADER = "Lucida Sans Unicode,12";
        static final String PORTLET_TITLE = "Lucida Sans Unicode,10";
        static final String LOGIN_TITLE = "Arial,21";
        static final String LOGIN_SAFE_HEADER = "Arial,12";
    }

    /**
     * Symbolic names used both as FontRegistry keys and as property keys for overrides.
     * PORTLET_TITLE_BOLD is not registered by loadFonts, whose bold portlet font comes from
     * getBold(PORTLET_TITLE).
     */
    public interface Name {
        static final String SMALL = "font.small";
        static final String DEFAULT = "font.default";
        static final String DEFAULT_TITLE = "font.default.title";
        static final String FILES_TOTAL = "font.files.total";
        static final String TASK = "font.task";
        static final String DESTINATION_TITLE = "font.destination.title";
        static final String DESTINATION_NAME = "font.destination.name";
        static final String ADD_DESTINATION = "font.add.destination";
        static final String MESSAGE_HEADER = "font.message.header";
        static final String MESSAGE_BODY = "font.message.body";
        static final String PORTLET_TITLE = "font.portlet.title";
        static final String PORTLET_TITLE_BOLD = "font.portlet.title.bold";
        static final String LOGIN_TITLE = "font.login.title";
        static final String LOGIN_SAFE_HEADER = "font.login.safeHeader";
    }
}
