/*
 * Loads the desktop client's images once into a shared JFace ImageRegistry and hands them out by
 * string key, along with animated GIFs and composed button and progress skins. A call to getImage
 * or getAnimatedGif starts one of two lazy batch loads: the splash set for the few keys in
 * splashImages, and the main set for every other key. Both loads run under one lock and return
 * early once their marker key is registered. Each image is resolved through getResource, which
 * requires a default resource and then prefers custom and OS-specific overrides. Keys are file
 * names without extension, taken from the nested constant interfaces; button skins are composed
 * from state and slice suffixes.
 */
package com.ixlatra.desktop.utils;

import com.ixlatra.desktop.AppTimer;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.ImageSkin;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageLoader;

/**
 * 
 * Central place to load and store images and image based styles in swt. 
 * 
 */
public class CPImage {
    private static final Logger log = LoggerFactory.getLogger(CPImage.class);
    /**
     * Holds every loaded still image under its key, the file name without extension. JFace's
     * no-argument ImageRegistry takes the SWT Display of the thread that creates it, so this class
     * must first be initialised on a thread that has a Display.
     */
    private static final ImageRegistry registry = new ImageRegistry();
    /**
     * Multi-frame GIFs keyed by their name without extension ("loader" and "ellipses", matching
     * Animation). An ImageLoader keeps every frame instead of a single Image, so these live
     * outside the registry.
     */
    private static final HashMap<String, ImageLoader> animatedGifs = new HashMap<String, ImageLoader>();
    /**
     * Cache of progress skins by style name, filled lazily by getProgressSkin so that each style
     * is built once.
     */
    private static final Map<String, ImageSkin.ProgressSkin> skins = new HashMap<String, ImageSkin.ProgressSkin>();
    /**
     * Used only as the lock shared by both batch loaders, so a splash load and a main load never
     * interleave and a check-then-load never runs twice at once.
     */
    private static final Object[] repositoryMonitor = new Object[] {};

    /**
     * Top folder searched first for resource overrides by getResource and getResourceAsStream.
     */
    private static final String CUSTOM = "custom";

    /**
     * CrashPlan Cloud
     */
    public static final String CP_PLUS_CLOUD = "crashplan_plus_cloud";

    /**
     * Unlike the constants in the nested interfaces, these are plain mutable statics. loadImages
     * registers images under whatever values they hold when it runs, so a key reassigned
     * afterwards stays unregistered.
     */
    public static String ROUNDED_DS_TOP_LEFT = "box_upper_right_ds";
    public static String ROUNDED_DS_TOP = "box_top_ds";
    public static String ROUNDED_DS_LEFT = "box_left_ds";
    public static String TAB_DS = "destination_ds";

    // Images loaded together with the splash screen instead of the main image set.
    private static List<String> splashImages = Arrays.asList("logo_splash",
        "splash_default",
        "splash_plus",
        "loader");

    // !! any images you wish to load later, must go into add() or addButton() !!
    private static void loadSplashImages() {
        // The presence of splash_default marks the splash set as loaded. The check sits inside the
        // lock so that concurrent first calls load the set only once.
        synchronized (repositoryMonitor) {
            if (registry.get("splash_default") != null)
                return; // already loaded
            AppTimer.begin("LoadSplashImages");
            SkinProperties skin = SkinProperties.getInstance();
            // if not custom branded, always load the logo.. if it is branded, only load if logo is in custom skin
            if (!skin.isFileRead() || skin.includeSplashLogo()) {
                // The logo is added when SkinProperties reports that no skin file was read, or
                // that the skin asks for it. Otherwise logo_splash stays unregistered and getImage
                // returns null for it.
                addSkin(Skin.LOGO_SPLASH);
            }

            // splash_default is added with warnings on and SPLASH_PLUS silently, because
            // getSplashImage falls back to the default when the plus image is absent. Both use
            // addSkin, so they are looked up by bare name rather than under images/.
            addSkin(Skin.SPLASH_DEFAULT, Ext.PNG);
            addSkin(Skin.SPLASH_PLUS, Ext.PNG, false);
            //Load GIF files defined in images folder.

            try {
                // The animation is read through getImageUrl rather than the registry because the
                // ImageLoader keeps every frame. An IOException is printed and leaves the loader
                // key unmapped, so getAnimatedGif then returns null.
                URL url = getImageUrl("loader.gif", true);
                ImageLoader loader = new ImageLoader();
                loader.load(url.openStream());
                animatedGifs.put("loader", loader);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Reached only when a load actually ran, because the early return inside the lock leaves
        // first; begin and end therefore stay paired.
        AppTimer.end("LoadSplashImages");
    }

    // !! any images you wish to load later, must go into add() or addButton() !!
    private static void loadImages() {
        synchronized (repositoryMonitor) {
            // logo_main is the marker for the main set, mirroring splash_default in the splash
            // loader.
            if (registry.get("logo_main") != null)
                return; // already loaded
            AppTimer.begin("LoadImages");
            // Branding images and app icons use addSkin, so they are found by bare name on the
            // class path. The icon sizes added with warn false may be absent without logging.
            addSkin(Skin.LOGO_MAIN);
            addSkin(Skin.WINDOW_BG, Ext.JPEG);
            addSkin(Skin.APP_16);
            addSkin(Skin.APP_24, Ext.PNG, false);
            addSkin(Skin.APP_32);
            addSkin(Skin.APP_48, Ext.PNG, false);
            addSkin(Skin.APP_64, Ext.PNG, false);
            addSkin(Skin.APP_128, Ext.PNG, false);
            addSkin(Skin.APP_256, Ext.PNG, false);
            addSkin(Skin.APP_512, Ext.PNG, false);
            // From here on, every image uses add or addButton, which look under images/ and log a
            // warning when the default file is missing. The extension is .png unless another Ext
            // is passed.
            add(TAB_DS);
            add(CP_PLUS_CLOUD);
            add(FolderIcon.FOLDER, Ext.GIF);
            add(FolderIcon.FOLDER_LINK, Ext.GIF);
            add(FolderIcon.DRIVE, Ext.GIF);
            add(FolderIcon.REMOVABLE_DRIVE, Ext.GIF);
            add(FolderIcon.DESKTOP, Ext.GIF);
            add(FolderIcon.COMPUTER, Ext.GIF);
            add(FolderIcon.DOCUMENTS, Ext.GIF);
            add(FolderIcon.PICTURES, Ext.GIF);
            add(FolderIcon.MUSIC, Ext.GIF);
            add(FolderIcon.VIDEOS, Ext.GIF);
            add(FolderIcon.LIBRARY, Ext.GIF);
            add(FolderIcon.USER_HOME, Ext.GIF);
            add(FolderIcon.WARNING, Ext.GIF);
            add(FileIcon.FILE, Ext.GIF);
            add(FileIcon.FILE_LINK, Ext.GIF);
            add(FileIcon.NON_SELECTABLE_FILE);
            add(FileIcon.DELETED_FILE, Ext.GIF);
            add(FileIcon.WARNING);
            add(Icon.SEARCH_SMALL, Ext.GIF);
            add(Icon.VERSION);
            add(Icon.ARROW);
            add(Icon.GUY);
            add(Icon.COMPUTER);
            add(Icon.HOUSE_RED, Ext.GIF);
            add(Icon.HOUSE_YELLOW, Ext.GIF);
            add(Icon.DISABLE);
            add(Icon.FRIEND);
            add(Icon.BACKUP_CODE);
            add(Icon.DOWN);
            add(Icon.UP, Ext.JPEG);
            add(Icon.ENVELOPE);
            add(Icon.TWITTER);
            // addButton registers the base image plus any state images and slices it finds, ready
            // for getButtonSkin to compose.
            addButton(ButtonStyle.CLOSE_GRAY);
            addButton(ButtonStyle.CLOSE_BEIGE);
            addButton(ButtonStyle.CLOSE_BLUE);
            addButton(ButtonStyle.SEARCH);
            addButton(ButtonStyle.BROWSE);
            addButton(ButtonStyle.SELECT_DATE);
            addButton(ButtonStyle.PAUSE);
            addButton(ButtonStyle.PLAY);
            addButton(ButtonStyle.STOP);
            addButton(ButtonStyle.INFO_SELECTED);
            addButton(ButtonStyle.INFO);
            addButton(CPImage.TaskTab.BACKUP);
            addButton(CPImage.TaskTab.FRIEND);
            addButton(CPImage.TaskTab.HISTORY);
            addButton(CPImage.TaskTab.SETTINGS);
            addButton(CPImage.TaskTab.DESTINATIONS);
            addButton(CPImage.TaskTab.RESTORE);
            addButton(CPImage.ButtonStyle.PLUS);
            addButton(CPImage.ButtonStyle.MINUS);
            add(CPImage.Tab.Active.LEFT);
            add(CPImage.Tab.Active.MIDDLE);
            add(CPImage.Tab.Active.RIGHT);
            add(CPImage.Tab.Inactive.LEFT);
            add(CPImage.Tab.Inactive.MIDDLE);
            add(CPImage.Tab.Inactive.RIGHT);
            add(CPImage.Tab.LINE);
            add(CPImage.ComputerState.GREEN);
            add(CPImage.ComputerState.YELLOW);
            add(CPImage.ComputerState.RED);
            add(CPImage.ComputerState.GRAY);
            add(CPImage.ComputerState.COMPLETE);
            add(CPImage.Icon.STATUS_OK);
            add(CPImage.Icon.STATUS_WARNING);
            add(CPImage.Icon.STATUS_SEVERE);
            add(CPImage.AddDestination.FRIEND);
            add(CPImage.AddDestination.COMPUTER);
            add(CPImage.AddDestination.ONLINE);
            add(CPImage.AddDestination.EXTERNAL_DRIVE);
            add(CPImage.ROUNDED_DS_LEFT);
            add(CPImage.ROUNDED_DS_TOP_LEFT);
            add(CPImage.ROUNDED_DS_TOP);
            // The three progress keys per style are exactly the ones getProgressSkin reads: the
            // style name itself, plus _indeterminate and _background.
            add(CPImage.ProgressStyle.ACTIVE);
            add(CPImage.ProgressStyle.ACTIVE + "_indeterminate");
            add(CPImage.ProgressStyle.ACTIVE + "_background");
            add(CPImage.ProgressStyle.INACTIVE);
            add(CPImage.ProgressStyle.INACTIVE + "_indeterminate");
            add(CPImage.ProgressStyle.INACTIVE + "_background");

            //Load GIF files defined in images folder.
            try {
                // Handled the same way as the splash animation: a read failure is printed and the
                // ellipses key stays unmapped.
                URL url = getImageUrl("ellipses.gif", true);
                ImageLoader loader = new ImageLoader();
                loader.load(url.openStream());
                animatedGifs.put("ellipses", loader);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        AppTimer.end("LoadImages");
    }

    /**
     * Adds an image with .png extension. 
     */
    private static void add(String id) {
        add(id, Ext.PNG, true);
    }

    /**
     * Adds an image with custom extension. 
     */
    private static void add(String id, String ext) {
        add(id, ext, true);
    }

    /**
     * Creates an image descriptor and adds it to the registry. Returns true if this operation was successful. */
    private static boolean add(String id, String ext, boolean warn) {
        // Builds the path as images/ + id + ext; for example, id button_play with .png resolves
        // images/button_play.png. A null URL (no default resource) returns false without touching
        // the registry.
        URL url = getImageUrl(id + ext, warn);
        if (url != null) {
            // The descriptor only records the URL. The SWT Image is created from it when
            // registry.get is first called for this key.
            ImageDescriptor image = ImageDescriptor.createFromURL(url);
            if (image != null) {
                // The registry key is the id without extension, which is what callers pass to
                // getImage.
                registry.put(id, image);
                return true;
            }
        }
        return false;
    }

    /**
     * Adds an skin with .png extension. 
     */
    private static void addSkin(String id) {
        addSkin(id, Ext.PNG);
    }

    /**
     * Adds an skin with custom extension. 
     */
    private static void addSkin(String id, String ext) {
        addSkin(id, ext, true);
    }

    /**
     * Creates a skin descriptor and adds it to the registry. This will search the entire class loader not just the images folder. */
    private static void addSkin(String id, String ext, boolean warn) {
        // Unlike add, the name is not prefixed with images/, so skin images are looked up from the
        // class-loader root, still with getResource's custom and OS overrides. There is no result,
        // so callers cannot tell whether the skin was registered.
        URL url = getResource(id + ext, warn);
        if (url != null) {
            ImageDescriptor image = ImageDescriptor.createFromURL(url);
            if (image != null) {
                registry.put(id, image);
            }
        }
    }

    /**
     * Adds a set of button images with .png extension.
     */
    private static void addButton(String id) {
        addButton(id, Ext.PNG);
    }

    /**
     * Adds a set of button images with custom extension.
     */
    private static void addButton(String id, String ext) {
        // The base image is required and logs a warning when missing; without it, no state images
        // are tried.
        boolean added = add(id, ext, true);
        if (!added)
            return;
        // State and slice images are optional, so misses for them are not logged.
        boolean warn = false;
        // Each state follows one pattern: the state image id+state is tried, and its left, middle
        // and right slices are tried only when it exists. For button_play this registers
        // button_play_enabled, then button_play_enabled_left, _middle and _right if they are
        // present.
        added = add(id + ButtonElements.ENABLED, ext, warn);
        if (added) {
            add(id + ButtonElements.ENABLED + ButtonElements.LEFT, ext, warn);
            add(id + ButtonElements.ENABLED + ButtonElements.MIDDLE, ext, warn);
            add(id + ButtonElements.ENABLED + ButtonElements.RIGHT, ext, warn);
        }
        added = add(id + ButtonElements.DISABLED, ext, warn);
        if (added) {
            add(id + ButtonElements.DISABLED + ButtonElements.LEFT, ext, warn);
            add(id + ButtonElements.DISABLED + ButtonElements.MIDDLE, ext, warn);
            add(id + ButtonElements.DISABLED + ButtonElements.RIGHT, ext, warn);
        }
        added = add(id + ButtonElements.DOWN, ext, warn);
        if (added) {
            add(id + ButtonElements.DOWN + ButtonElements.LEFT, ext, warn);
            add(id + ButtonElements.DOWN + ButtonElements.MIDDLE, ext, warn);
            add(id + ButtonElements.DOWN + ButtonElements.RIGHT, ext, warn);
        }
        added = add(id + ButtonElements.HOVER, ext, warn);
        if (added) {
            add(id + ButtonElements.HOVER + ButtonElements.LEFT, ext, warn);
            add(id + ButtonElements.HOVER + ButtonElements.MIDDLE, ext, warn);
            add(id + ButtonElements.HOVER + ButtonElements.RIGHT, ext, warn);
        }
    }

    /**
     * Returns the application icons that could be loaded, from 16x16 up to 256x256.
     */
    public static Image[] getApplicationImages() {
        // Keys whose image is not registered are skipped, so the array may be shorter than the key
        // list, or empty.
        List<Image> images = new ArrayList<Image>();
        String[] descriptors = new String[] { Skin.APP_16, Skin.APP_24, Skin.APP_32, Skin.APP_48,
                Skin.APP_64, Skin.APP_128, Skin.APP_256, Skin.APP_256 };
        for (String s : descriptors) {
            // The first call here loads the whole main set through getImage.
            Image image = getImage(s);
            if (image != null) {
                images.add(image);
            }
        }
        return images.toArray(new Image[] {});
    }

    public static Image getConnectedImage(boolean connected) {
        // A connected computer shows the green dot, a disconnected one the gray dot.
        String name = (connected) ? CPImage.ComputerState.GREEN : CPImage.ComputerState.GRAY;
        return CPImage.getImage(name);
    }

    /**
     * Returns a registered image, will load all the non-splash images if we don't have any yet.
     */
    public static Image getImage(String descriptor) {
        // The list decides which batch is loaded before the lookup. A key in neither batch still
        // triggers the main load and then yields null.
        if (splashImages.contains(descriptor)) {
            loadSplashImages();
        } else {
            loadImages();
        }
        // registry.get creates the SWT Image from its descriptor on first request and returns that
        // same Image afterwards. It returns null for unknown keys.
        return registry.get(descriptor);
    }

    /**
     * Returns a registered animated GIF, will load all the non-splash images if we don't have any yet.
     */
    public static ImageLoader getAnimatedGif(String descriptor) {
        if (splashImages.contains(descriptor)) {
            loadSplashImages();
        } else {
            loadImages();
        }
        // Returns null for a GIF whose read failed and for any key that neither batch loads.
        return animatedGifs.get(descriptor);
    }

    /**
     * There is no default button skin; always returns null.
     */
    public static ImageSkin.ButtonSkin getButtonSkin() {
        return null;
    }

    /**
     * Returns a style of image buttons with the given style name.
     */
    public static ImageSkin.ButtonSkin getButtonSkin(String styleName) {
        // Every slot is filled by key lookup, and slots with no registered image stay null.
        // Because addButton registers slices only when the state image exists,
        // button_play_hover_left, for example, can be non-null only if button_play_hover was
        // found.
        ImageSkin.ButtonSkin skin = new ImageSkin.ButtonSkin();
        skin.enabled.left = getImage(styleName + ButtonElements.ENABLED + ButtonElements.LEFT);
        skin.enabled.middle = getImage(styleName + ButtonElements.ENABLED + ButtonElements.MIDDLE);
        // The enabled middle falls back twice: first to the whole enabled image, then to the base
        // style image, so a style with only button_play.png still gets an enabled middle. The
        // other states fall back only once, to their whole state image.
        if (skin.enabled.middle == null)
            skin.enabled.middle = getImage(styleName + ButtonElements.ENABLED);
        if (skin.enabled.middle == null)
            skin.enabled.middle = getImage(styleName);
        skin.enabled.right = getImage(styleName + ButtonElements.ENABLED + ButtonElements.RIGHT);
        skin.disabled.left = getImage(styleName + ButtonElements.DISABLED + ButtonElements.LEFT);
        skin.disabled.middle = getImage(styleName + ButtonElements.DISABLED + ButtonElements.MIDDLE);
        if (skin.disabled.middle == null)
            skin.disabled.middle = getImage(styleName + ButtonElements.DISABLED);
        skin.disabled.right = getImage(styleName + ButtonElements.DISABLED + ButtonElements.RIGHT);
        skin.hover.left = getImage(styleName + ButtonElements.HOVER + ButtonElements.LEFT);
        skin.hover.middle = getImage(styleName + ButtonElements.HOVER + ButtonElements.MIDDLE);
        if (skin.hover.middle == null)
            skin.hover.middle = getImage(styleName + ButtonElements.HOVER);
        skin.hover.right = getImage(styleName + ButtonElements.HOVER + ButtonElements.RIGHT);
        skin.down.left = getImage(styleName + ButtonElements.DOWN + ButtonElements.LEFT);
        skin.down.middle = getImage(styleName + ButtonElements.DOWN + ButtonElements.MIDDLE);
        if (skin.down.middle == null)
            skin.down.middle = getImage(styleName + ButtonElements.DOWN);
        skin.down.right = getImage(styleName + ButtonElements.DOWN + ButtonElements.RIGHT);
        return skin;
    }

    public static Image getSplashImage(boolean plus) {
        if (plus) {
            // The plus splash is loaded with warnings off, so its absence is expected; in that
            // case the default splash is returned instead.
            Image plusImage = CPImage.getImage(CPImage.Skin.SPLASH_PLUS);
            if (plusImage != null) {
                return plusImage;
            }
        }
        return CPImage.getImage(Skin.SPLASH_DEFAULT);
    }

    /**
     * Returns a style of images with the given style name.
     */
    public static ImageSkin.ProgressSkin getProgressSkin(String styleName) {
        // Because of the cache, the three images are looked up only on the first request per
        // style, and later calls return the same skin object.
        ImageSkin.ProgressSkin skin = skins.get(styleName);
        if (skin == null) {
            // The images come from getImage and so trigger the main load. The keys match those
            // registered at the end of loadImages, e.g. progress_active,
            // progress_active_background and progress_active_indeterminate.
            skin = new ImageSkin.ProgressSkin(getImage(styleName),
                getImage(styleName + "_background"),
                getImage(styleName + "_indeterminate"),
                false);
            skins.put(styleName, skin);
        }
        return skin;
    }

    /**
     * Prefixes the name with the images/ folder before the override search in getResource.
     */
    private static URL getImageUrl(String name, boolean warn) {
        return getResource("images/" + name, warn);
    }

    /**
     * A utility to allow custom skins to have unique styling. Of course this method by itself does not replace the
     * need for the images to exist in the default skin.
     * 
     * 1. Search for Resource in "custom/<oscode>".. example: custom/win
     * 2. If not found, search for Resources in "custom/". example: custom/
     * 3. If not found, search for Resources in <oscode> (normal resource). example: win
     * 4. If not found in any of these, return the default resource.
     * 
     * Warning: a resource that exists only in the custom or <oscode> folders, and not at the default location, will not be returned.
     */
    static URL getResource(String name, boolean warn) {
        URL url = null;
        ClassLoader cl = CPImage.class.getClassLoader();
        // The OS code names the per-platform override folder: win, mac or linux, and null on any
        // other system.
        String oscode = SystemProperties.isOs(Os.Windows) ? "win"
            : SystemProperties.isOs(Os.Macintosh) ? "mac" : SystemProperties.isOs(Os.Linux) ? "linux"
                : null;
        // The default resource is looked up first and must exist. Without it, nothing is returned
        // even when an override exists, and the warning is logged with a DebugException so its
        // stack trace shows where the lookup came from.
        URL baseUrl = cl.getResource(name);
        if (baseUrl == null) {
            if (warn) {
                DebugException de = new DebugException("Unable to load resource '" + name + "'");
                CPImage.log.warn(de.getMessage(), de);
            }
            return null;
        }
        // Overrides are tried from most to least specific. On Windows, images/button_play.png is
        // searched as custom/win/images/button_play.png, then custom/images/button_play.png, then
        // win/images/button_play.png, and only then is the default URL found above returned.
        url = cl.getResource(CUSTOM + "/" + oscode + "/" + name); // CUSTOM + "/" + oscode = custom/win or custom/mac
        if (url == null) {
            url = cl.getResource(CUSTOM + "/" + name); // custom/images/plus.gif
            if (url == null) {
                url = cl.getResource(oscode + "/" + name); // win/images/plus.gif
                if (url == null) {
                    return baseUrl;
                }
            }
        }
        return url;
    }

    /**
     * Same lookup order as getResource, but returns an input stream.
     */
    static InputStream getResourceAsStream(String name, boolean warn) {
        // The caller owns the returned stream and has to close it.
        InputStream is = null;
        ClassLoader cl = CPImage.class.getClassLoader();
        String oscode = SystemProperties.isOs(Os.Windows) ? "win"
            : SystemProperties.isOs(Os.Macintosh) ? "mac" : SystemProperties.isOs(Os.Linux) ? "linux"
                : null;
        // The default stream is opened first as the existence check, and it is the stream returned
        // when no override is found.
        InputStream baseStream = cl.getResourceAsStream(name);
        if (baseStream == null) {
            if (warn) {
                DebugException de = new DebugException("Unable to load resource '" + name + "'");
                CPImage.log.warn(de.getMessage(), de);
            }
            return null;
        }
        is = cl.getResourceAsStream(CUSTOM + "/" + oscode + "/" + name); // CUSTOM + "/" + oscode = custom/win or custom/mac
        if (is == null) {
            is = cl.getResourceAsStream(CUSTOM + "/" + name); // custom/images/plus.gif
            if (is == null) {
                is = cl.getResourceAsStream(oscode + "/" + name); // win/images/plus.gif
                if (is == null) {
                    return baseStream;
                }
            }
        }
        return is;
    }

    /**
     * Keys of the tab slices for the active and inactive states, plus the tab line. loadImages
     * registers all seven as PNGs under images/.
     */
    public interface Tab {
        public static final String LINE = "tab_line";

        public interface Inactive {
            public static final String LEFT = "tab_inactive_left";
            public static final String MIDDLE = "tab_inactive_middle";
            public static final String RIGHT = "tab_inactive_right";
        }

        public interface Active {
            public static final String LEFT = "tab_active_left";
            public static final String MIDDLE = "tab_active_middle";
            public static final String RIGHT = "tab_active_right";
        }
    }

    /**
     * Keys of the computer status dots; getConnectedImage picks between GREEN and GRAY.
     */
    public interface ComputerState {
        final static String GREEN = "computer_dot_green";
        final static String YELLOW = "computer_dot_yellow";
        final static String RED = "computer_dot_red";
        final static String GRAY = "computer_dot_gray";
        final static String COMPLETE = "computer_dot_green_complete";
    }

    /**
     * Base keys for progress skins; getProgressSkin appends _background and _indeterminate to
     * them.
     */
    public interface ProgressStyle {
        public static final String ACTIVE = "progress_active";
        public static final String INACTIVE = "progress_inactive";
    }

    /**
     * Base keys for image buttons. Each is loaded through addButton and can be turned into a skin
     * with getButtonSkin.
     */
    public interface ButtonStyle {
        final static String BROWSE = "button_browse";
        final static String CLOSE_GRAY = "button_close_gray";
        final static String CLOSE_BEIGE = "button_close_beige";
        final static String CLOSE_BLUE = "button_close_blue";
        final static String INFO = "button_detailsLess";
        final static String INFO_SELECTED = "button_detailsMore";
        final static String PLAY = "button_play";
        final static String PAUSE = "button_pause";
        final static String PLUS = "button_plus";
        final static String MINUS = "button_minus";
        final static String SELECT_DATE = "button_select_date";
        final static String SEARCH = "button_search";
        final static String STOP = "button_stop";
    }

    /**
     * Suffixes appended to a button key: a state (ENABLED, DISABLED, HOVER, DOWN), optionally
     * followed by a slice (LEFT, MIDDLE, RIGHT), e.g. button_stop_down_left. In both addButton and
     * getButtonSkin, the state always comes before the slice.
     */
    private interface ButtonElements {
        final static String ENABLED = "_enabled";
        final static String DISABLED = "_disabled";
        final static String HOVER = "_hover";
        final static String DOWN = "_down";
        final static String LEFT = "_left";
        final static String MIDDLE = "_middle";
        final static String RIGHT = "_right";
    }

    /**
     * Folder icon keys; loadImages registers every one of them from a GIF file.
     */
    public interface FolderIcon {
        public final static String FOLDER = "icon_folder";
        public final static String FOLDER_LINK = "icon_folder_link";
        public final static String DRIVE = "icon_folder_drive";
        public final static String REMOVABLE_DRIVE = "icon_folder_removable_drive";
        public final static String DESKTOP = "icon_folder_desktop";
        public final static String COMPUTER = "icon_folder_computer";
        public final static String DOCUMENTS = "icon_folder_documents";
        public final static String MUSIC = "icon_folder_music";
        public final static String PICTURES = "icon_folder_pictures";
        public final static String VIDEOS = "icon_folder_videos";
        public final static String LIBRARY = "icon_folder_library";
        public final static String USER_HOME = "icon_folder_home";
        public final static String WARNING = "icon_folder_warning";
    }

    /**
     * File icon keys. NON_SELECTABLE_FILE and WARNING load from PNG files, the others from GIF.
     */
    public interface FileIcon {
        public final static String FILE = "icon_file";
        public final static String FILE_LINK = "icon_file_link";
        public final static String NON_SELECTABLE_FILE = "icon_non_selectable_user_file";
        public final static String DELETED_FILE = "icon_deleted_file";
        public final static String WARNING = "icon_warning_file";
    }

    public interface AddDestination {
        public final static String FRIEND = "add_destination_friend";
        public final static String COMPUTER = "add_destination_computer";
        public final static String ONLINE = "add_destination_online";
        public final static String EXTERNAL_DRIVE = "add_destination_external_drive";
    }

    /**
     * Keys for miscellaneous icons, each loaded with the extension loadImages passes: SEARCH_SMALL
     * and both houses from GIF, UP from JPEG, the rest from PNG.
     */
    public interface Icon {
        public final static String ARROW = "arrow";
        public final static String STATUS_OK = "icon_status_ok";
        public final static String STATUS_WARNING = "icon_status_warning";
        public final static String STATUS_SEVERE = "icon_status_severe";
        public final static String SEARCH_SMALL = "icon_search_small";
        public final static String VERSION = "icon_version";
        public final static String HOUSE_YELLOW = "icon_house_yellow";
        public final static String HOUSE_RED = "icon_house_red";
        public final static String GUY = "guy";
        public final static String BACKUP_CODE = "icon_backup_code";
        public final static String DISABLE = "icon_disable";
        public final static String FRIEND = "icon_friend";
        public final static String COMPUTER = "icon_computer";
        public final static String DOWN = "icon_down";
        public final static String UP = "icon_up";
        public final static String ENVELOPE = "icon_envelope";
        public final static String TWITTER = "icon_social_twitter";
    }

    /**
     * Keys for getAnimatedGif. LOADER is loaded with the splash set and ELLIPSES with the main
     * set.
     */
    public interface Animation {
        public final static String LOADER = "loader";
        public final static String ELLIPSES = "ellipses";
    }

    /**
     * Keys of the task tab buttons, loaded through addButton like ButtonStyle.
     */
    public interface TaskTab {
        public final static String BACKUP = "button_task_backup";
        public final static String RESTORE = "button_task_restore";
        public final static String FRIEND = "button_task_friends";
        public final static String HISTORY = "button_task_history";
        public final static String SETTINGS = "button_task_settings";
        public final static String DESTINATIONS = "button_task_destinations";
    }

    /**
     * Keys loaded through addSkin, so they are found by bare name rather than under images/.
     * WINDOW_BG is a JPEG and the rest are PNG; LOGO_SPLASH and both splash keys belong to the
     * splash set.
     */
    public interface Skin {
        public final static String LOGO_MAIN = "logo_main";
        public final static String LOGO_SPLASH = "logo_splash";
        public final static String SPLASH_DEFAULT = "splash_default";
        public final static String SPLASH_PLUS = "splash_plus";
        public final static String WINDOW_BG = "window_bg";
        public final static String APP_16 = "icon_app_16x16";
        public final static String APP_24 = "icon_app_24x24";
        public final static String APP_32 = "icon_app_32x32";
        public final static String APP_48 = "icon_app_48x48";
        public final static String APP_64 = "icon_app_64x64";
        public final static String APP_128 = "icon_app_128x128";
        public final static String APP_256 = "icon_app_256x256";
        public final static String APP_512 = "icon_app_512x512";
    }

    /**
     * File extensions including the dot, appended to a key to form the file name. DEFAULT is the
     * same as PNG.
     */
    public interface Ext {
        public final static String PNG = ".png";
        public final static String JPEG = ".jpg";
        public final static String GIF = ".gif";
        public final static String DEFAULT = Ext.PNG;
    }
}
