/*
 * Picks SWT icons and display names for file system paths. getIcon(Path) takes the alias flag,
 * directory flag and safe path, then getIcon(String, ...) sends directories that are not bundles
 * to getFolderIcon, and all other paths, bundles included, to getFileIcon. File icons come from
 * the program the platform associates with the extension and are kept in one static cache shared
 * by all callers. Folder icons are chosen by volume, alias and name suffix, with bundled CPImage
 * images as the fallback.
 */
package com.ixlatra.desktop.utils;

import com.renrilin.io.FileUtility;
import com.renrilin.io.path.Path;
import com.renrilin.os.file.RemotePath;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.util.HashMap;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;

public class FileUtils {

    /**
     * Keyed by extension including its dot; each access is synchronised on the map itself.
     */
    private static final HashMap<String, Image> fileIconCache = new HashMap<String, Image>();

    public static Image getIcon(Path file) {
        // Only a RemotePath can be an alias; every other path counts as plain.
        boolean alias = (file instanceof RemotePath) ? ((RemotePath) file).isAlias() : false;
        boolean dir = file.isDirectory();
        String safePath = file.getSafePath();
        return getIcon(safePath, dir, alias);
    }

    public static Image getIcon(String safePath, boolean directory, boolean alias) {
        String comparePath = Path.getComparePath(safePath, directory);
        boolean pkg = FileUtility.isBundle(comparePath);
        if (directory && !pkg) {
            return getFolderIcon(safePath, alias);
        }
        return getFileIcon(safePath, alias);
    }

    public static Image getFileIcon(String fileName, boolean alias) {
        if (alias) {
            return CPImage.getImage("icon_file_link");
        }

        // chop off the last slash if it exists
        if (fileName.endsWith("/")) {
            fileName = fileName.substring(0, fileName.length() - 1);
        }

        if (fileName.indexOf(".") > -1) {
            int lastDot = fileName.lastIndexOf(".");
            // Keeps the dot and the case, so "report.PDF" and "report.pdf" give ".PDF" and ".pdf"
            // and are cached apart.
            String extension = fileName.substring(lastDot);
            synchronized (fileIconCache) {
                Image icon = fileIconCache.get(extension);
                if (icon != null) {
                    return icon;
                } else {
                    Program p = Program.findProgram(extension);
                    if (p != null) {
                        ImageData data = p.getImageData();
                        if (data != null) {
                            // Display.getCurrent() is the display of the calling thread. Only
                            // found icons are cached, so an extension with no program or no image
                            // data is looked up again on every call and gets the generic icon.
                            icon = new Image(Display.getCurrent(), data);
                            fileIconCache.put(extension, icon);
                            return icon;
                        }
                    }
                }
            }
        }
        return CPImage.getImage("icon_file");
    }

    public static Image getFolderIcon(final String originalPath, final boolean alias) {
        String path = originalPath.toUpperCase();
        // Checked on the path as given, before upper-casing, and ahead of the alias flag.
        if (FileUtility.isSafePathAVolume(originalPath)) {
            return CPImage.getImage("icon_folder_drive");
        }

        if (alias) {
            return CPImage.getImage("icon_folder_link");
        }

        // Suffixes are matched on the upper-cased path and need the trailing slash, so
        // "/home/u/Music/" gets the music icon but "/home/u/Music" gets the plain folder.
        if (path.endsWith("MUSIC/")) {
            return CPImage.getImage("icon_folder_music");
        }

        if (path.endsWith("PICTURES/")) {
            return CPImage.getImage("icon_folder_pictures");
        }

        if (path.endsWith("VIDEOS/") || path.endsWith("MOVIES/")) {
            return CPImage.getImage("icon_folder_videos");
        }

        if (path.endsWith("DOCUMENTS/")) {
            return CPImage.getImage("icon_folder_documents");
        }

        if (path.endsWith("DESKTOP/")) {
            return CPImage.getImage("icon_folder_desktop");
        }

        if (!SystemProperties.isOs(Os.Windows)) {
            // The home directory is compared in upper case with a slash added, matching the form
            // of the path.
            final String home = SystemProperties.getUserHome().toUpperCase() + "/";
            if (path.endsWith("/LIBRARY/") && SystemProperties.isOs(Os.Macintosh)) {
                return CPImage.getImage("icon_folder_library");
            }

            if (path.equals(home)) {
                return CPImage.getImage("icon_folder_home");
            }
        }

        return CPImage.getImage("icon_folder");
    }

    public static String getFileName(String fullPath) {
        File file = new File(fullPath);
        String name = file.getName();
        // File.getName() is empty for a root such as "/", so the absolute path is shown instead.
        return name.length() > 0 ? name : file.getAbsolutePath();
    }

    public static String getAbbreviatedPath(String path) {
        if (FileUtility.isSafePathAVolume(path)) {
            return FileUtility.getVolumeName(path);
        }

        return new File(path).getName();
    }

    public static void main(String[] args) {
        System.out.println(getAbbreviatedPath("/Users/sampleuser/Desktop/"));
    }

}
