/*
 * Expands path set variables, entries whose compare path starts with ":", into concrete paths for
 * the current OS and user homes. replaceVariables walks a PathSet's entries roots first, removes
 * each variable entry and asks replace for the concrete paths that exist on disk. It then adds
 * those paths back through addPath, roots before children, so the set's inheritance rules drop
 * redundant entries. replace tries the variables in a fixed order and stops at the first one that
 * yields a result: single-valued variables go through the three-argument replace, multi-valued
 * ones through replaceWithAll. The directory getters build forward-slash paths from
 * SystemProperties.
 */
package com.renrilin.io.path;

import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.OsVersion;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

public class PathSetVariables {

    private static final Logger log = LoggerFactory.getLogger(PathSetVariables.class);
    public static final String INDICATOR = ":";

    /**
     * Inline regex flag; prefixed to a variable name it makes replaceAll match case-insensitively,
     * and the names hold only a colon and letters, so they match literally.
     */
    private static final String CI = "(?i)";

    /**
     * PathSet relies on this test to skip validity pruning and disk resolution for variables, and
     * to always keep an unselected variable.
     */
    public static boolean isPathSetVariable(Path p) {
        boolean variable = p.getComparePath().startsWith(INDICATOR);

        return variable;
    }

    /**
     * Names are lowercase because replace lowercases the path before its contains test, so
     * ":Desktop" in a path is found as well.
     */
    public interface Variables {
        static final String MAIN = ":main";
        static final String OS = ":os";
        static final String APPLICATIONS = ":applications";
        static final String USER = ":user";
        static final String DESKTOP = ":desktop";
        static final String DOCUMENTS = ":documents";
        static final String MUSIC = ":music";
        static final String PICTURES = ":pictures";
        static final String MOVIES = ":movies";
        static final String ALL_USERS = ":allusers";

        // all user equivalents
        static final String ALL_DESKTOPS = ":alldesktops";
        static final String ALL_DOCUMENTS = ":alldocuments";
        static final String ALL_MUSIC = ":allmusic";
        static final String ALL_PICTURES = ":allpictures";
        static final String ALL_MOVIES = ":allmovies";
    }

    /**
     * Uses the running user's home from SystemProperties; the result flag is discarded.
     */
    public static void replaceVariables(PathSet pathSet) {
        String userHome = SystemProperties.getUserHome();
        replaceVariables(pathSet, userHome);
    }

    /**
     * Returns true when any entry was a variable, even if none resolved; a variable with no
     * existing replacement is removed and nothing takes its place.
     */
    public static boolean replaceVariables(PathSet pathSet, String userHome) {
        boolean variableReplaced = false;

        // Only the single home gets its separators fixed; the list of all user homes is used as
        // SystemProperties returns it.
        if (LangUtils.hasValue(userHome)) {
            userHome = FileUtility.fixSeparators(userHome);
        }
        List<String> userHomes = SystemProperties.getUserHomes();

        // Ordered children first like PathSet itself; an equal path produced by two variables is
        // kept only once, the first one added winning.
        Collection<Path> replacedPaths = new TreeSet<Path>(new PathSet.ReversePathComparator());

        // getAllPaths returns a copy, so removeEntry inside this loop does not disturb the
        // iteration.
        Collection<Path> paths = pathSet.getAllPaths();
        for (Path path : paths) {

            String comparePath = path.getComparePath();

            if (comparePath.startsWith(INDICATOR)) {
                // remove the variable entry; it is replaced by the resolved paths
                variableReplaced = true;

                pathSet.removeEntry(path);

                List<String> newPaths = replace(comparePath, userHome, userHomes);

                if (newPaths != null && newPaths.size() > 0) {
                    for (String newPath : newPaths) {
                        // Each result inherits the variable's selected and undetermined flags, so
                        // an excluded variable expands to excluded paths.
                        Path replacedPath = new Path(new File(newPath));
                        replacedPath.setSelected(path.isSelected());
                        replacedPath.setUndetermined(path.isUndetermined());

                        replacedPaths.add(replacedPath);
                    }
                }
            }
        }

        // Adding roots first matters: with ":user" selected giving /home/a and ":desktop"
        // unselected giving /home/a/Desktop, the parent goes in first and the child is kept as an
        // exclusion; added the other way round, adding the parent would strip the child through
        // removeRedundantChildPaths.
        List<Path> reversed = new ArrayList<Path>(replacedPaths);
        Collections.reverse(reversed);

        for (Path replacedPath : reversed) {
            pathSet.addPath(replacedPath);
        }

        // isEmpty counts only selected top-level paths, so a set left holding only exclusions is
        // also marked cleared; cleared is never reset to false here.
        if (pathSet.isEmpty()) {
            pathSet.setCleared(true);
        }

        return variableReplaced;
    }

    /**
     * Returns null when no variable in the path produced a result; a single-valued variable whose
     * result is missing on disk returns null from replace, so the next variable is tried.
     */
    private static List<String> replace(String path, String userHome, List<String> userHomes) {
        List<String> newPaths = null;

        if ((newPaths = replace(path, Variables.MAIN, getMainDir())) != null) {
            // the main dir ends with a separator, so collapse doubled separators
            List<String> newPathsFixed = new ArrayList<String>(newPaths.size());
            // On non-Windows the main dir is "/", so ":main/etc" becomes "//etc" and is collapsed
            // to "/etc"; every doubled slash in the path is collapsed, not only the first.
            for (String newPath : newPaths) {
                newPath = newPath.replaceAll("//", "/");
                newPathsFixed.add(newPath);
            }
            newPaths = newPathsFixed;
            return newPaths;
        }

        // On an OS other than Windows or Macintosh the list is empty, replaceWithAll returns null
        // and the checks continue.
        if ((newPaths = replaceWithAll(path, Variables.APPLICATIONS, getApplicationsDirs())) != null) {
            return newPaths;
        }

        // A null or empty home makes every per-user lookup below return null.
        if ((newPaths = replace(path, Variables.USER, userHome)) != null) {
            return newPaths;
        }

        if ((newPaths = replace(path, Variables.DESKTOP, getDesktopDir(userHome))) != null) {
            return newPaths;
        }
        if ((newPaths = replace(path, Variables.DOCUMENTS, getDocumentsDir(userHome))) != null) {
            return newPaths;
        }
        if ((newPaths = replace(path, Variables.MUSIC, getMusicDir(userHome))) != null) {
            return newPaths;
        }
        if ((newPaths = replace(path, Variables.PICTURES, getPicturesDir(userHome))) != null) {
            return newPaths;
        }
        if ((newPaths = replace(path, Variables.MOVIES, getMoviesDir(userHome))) != null) {
            return newPaths;
        }
        if ((newPaths = replace(path, Variables.ALL_USERS, getAllUsersDir())) != null) {
            return newPaths;
        }

        // just like the other ones, except using the plural form (all)
        if ((newPaths = replaceWithAll(path, Variables.ALL_DESKTOPS, getDesktopDirs(userHomes))) != null) {
            return newPaths;
        }
        if ((newPaths = replaceWithAll(path, Variables.ALL_DOCUMENTS, getDocumentsDirs(userHomes))) != null) {
            return newPaths;
        }
        if ((newPaths = replaceWithAll(path, Variables.ALL_MUSIC, getMusicDirs(userHomes))) != null) {
            return newPaths;
        }
        if ((newPaths = replaceWithAll(path, Variables.ALL_PICTURES, getPicturesDirs(userHomes))) != null) {
            return newPaths;
        }
        if ((newPaths = replaceWithAll(path, Variables.ALL_MOVIES, getMoviesDirs(userHomes))) != null) {
            return newPaths;
        }

        // Every branch above returned on a non-null value, so this is always null.
        return newPaths;
    }

    /**
     * Returns a one-element list only when the substituted path exists; all occurrences of the
     * token are replaced.
     */
    private static List<String> replace(String path, String variable, String replacement) {
        if (path.toLowerCase().contains(variable)) {
            if (replacement != null) {
                // replaces ALL instances of the token, case insensitively
                String result = path.replaceAll(CI + variable, replacement);

                if (exists(result)) {
                    log.trace("Found PathSet variable for path=" + path + ", result=" + result);

                    return Arrays.asList(result);
                }

                log.warn("Found PathSet variable but path does not exists for " + result);
            } else {
                log.trace("PathSet variable found but no replacement - variable=" + variable + ", path=" + path);
            }
        }

        return null;
    }

    /**
     * When the variable matches and replacements exist, returns the subset that exists on disk,
     * possibly empty; an empty list is still non-null, so it ends the caller's chain and nothing
     * is added.
     */
    private static List<String> replaceWithAll(String path, String variable, List<String> replacements) {
        if (path.toLowerCase().contains(variable)) {
            if (replacements != null && replacements.size() > 0) {
                // we need multiple paths here (one for each...)
                List<String> results = new ArrayList<String>();

                for (String replacement : replacements) {
                    String result = path.replaceAll(CI + variable, replacement);

                    if (exists(result)) {
                        log.trace("Found PathSet variable for path=" + path + ", result=" + result);
                        results.add(result);
                    } else {
                        log.trace("Found PathSet variable but path does not exists for " + result);
                    }
                }

                return results;
            } else {
                log.trace("PathSet variable found but no replacement - variable=" + variable + ", path=" + path);
            }
        }

        return null;
    }

    /**
     * A string rejected by hasValue counts as missing instead of being checked on disk.
     */
    private static boolean exists(String s) {
        if (LangUtils.hasValue(s)) {
            File file = new File(s);
            return file.exists();
        }

        return false;
    }

    /**
     * Windows yields the OS root followed by "/", every other OS yields "/"; the trailing slash is
     * why ":main" results are collapsed.
     */
    public static String getMainDir() {
        return SystemProperties.isOs(Os.Windows) ? SystemProperties.getWinOSRoot() + "/" : "/";
    }

    /**
     * Windows lists both Program Files folders, so ":applications" can expand to two entries.
     */
    public static List<String> getApplicationsDirs() {
        if (SystemProperties.isOs(Os.Windows)) {
            String programFilesPath = SystemProperties.getWinOSRoot() + "/Program Files";
            return Arrays.asList(programFilesPath, programFilesPath + " (x86)");
        } else if (SystemProperties.isOs(Os.Macintosh)) {
            return Collections.singletonList("/Applications");
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Whatever getUserBase returns is used as is; a null value makes replace log and return null.
     */
    public static String getAllUsersDir() {
        return SystemProperties.getUserBase();
    }

    public static String getDesktopDir(String userHome) {
        // Without a valid home no path is built, which replace treats as having no replacement.
        if (!isValidHome(userHome)) {
            return null;
        }

        if (SystemProperties.isOs(Os.Windows)) {
            return userHome + "/Desktop";
        } else if (SystemProperties.isOs(Os.Macintosh)) {
            return userHome + "/Desktop";
        } else {
            return userHome + "/Desktop";
        }
    }

    public static String getDocumentsDir(String userHome) {
        if (!isValidHome(userHome)) {
            return null;
        }

        if (SystemProperties.isOs(Os.Windows)) {
            // Windows XP keeps user folders under "My Documents"; other Windows versions use
            // top-level folders in the home.
            return userHome + (SystemProperties.isOsVersion(OsVersion.WindowsXp) ? "/My Documents" : "/Documents");
        } else if (SystemProperties.isOs(Os.Macintosh)) {
            return userHome + "/Documents";
        } else {
            return userHome + "/Documents";
        }
    }

    public static String getMusicDir(String userHome) {
        if (!isValidHome(userHome)) {
            return null;
        }

        if (SystemProperties.isOs(Os.Windows)) {
            return userHome + (SystemProperties.isOsVersion(OsVersion.WindowsXp) ? "/My Documents/My Music" : "/Music");
        } else if (SystemProperties.isOs(Os.Macintosh)) {
            return userHome + "/Music";
        } else {
            return userHome + "/Music";
        }
    }

    public static String getPicturesDir(String userHome) {
        if (!isValidHome(userHome)) {
            return null;
        }

        if (SystemProperties.isOs(Os.Windows)) {
            return userHome
                    + (SystemProperties.isOsVersion(OsVersion.WindowsXp) ? "/My Documents/My Pictures" : "/Pictures");
        } else if (SystemProperties.isOs(Os.Macintosh)) {
            return userHome + "/Pictures";
        } else {
            return userHome + "/Pictures";
        }
    }

    public static String getMoviesDir(String userHome) {
        if (!isValidHome(userHome)) {
            return null;
        }

        // Macintosh uses "Movies"; Windows (apart from XP) and other systems use "Videos".
        if (SystemProperties.isOs(Os.Windows)) {
            return userHome
                    + (SystemProperties.isOsVersion(OsVersion.WindowsXp) ? "/My Documents/My Videos" : "/Videos");
        } else if (SystemProperties.isOs(Os.Macintosh)) {
            return userHome + "/Movies";
        } else {
            return userHome + "/Videos";
        }
    }

    // all users
    public static List<String> getDesktopDirs(List<String> userHomes) {
        // A null list yields null so replaceWithAll skips the variable; homes failing isValidHome
        // are dropped, so the result can be shorter than the input.
        if (userHomes == null) {
            return null;
        }

        List<String> results = new ArrayList<String>(userHomes.size());
        for (String userHome : userHomes) {
            String result = getDesktopDir(userHome);
            if (result != null) {
                results.add(result);
            }
        }

        return results;
    }

    public static List<String> getDocumentsDirs(List<String> userHomes) {
        if (userHomes == null) {
            return null;
        }

        List<String> results = new ArrayList<String>(userHomes.size());
        for (String userHome : userHomes) {
            String result = getDocumentsDir(userHome);
            if (result != null) {
                results.add(result);
            }
        }

        return results;
    }

    public static List<String> getMusicDirs(List<String> userHomes) {
        if (userHomes == null) {
            return null;
        }

        List<String> results = new ArrayList<String>(userHomes.size());
        for (String userHome : userHomes) {
            String result = getMusicDir(userHome);
            if (result != null) {
                results.add(result);
            }
        }

        return results;
    }

    public static List<String> getPicturesDirs(List<String> userHomes) {
        if (userHomes == null) {
            return null;
        }

        List<String> results = new ArrayList<String>(userHomes.size());
        for (String userHome : userHomes) {
            String result = getPicturesDir(userHome);
            if (result != null) {
                results.add(result);
            }
        }

        return results;
    }

    public static List<String> getMoviesDirs(List<String> userHomes) {
        if (userHomes == null) {
            return null;
        }

        List<String> results = new ArrayList<String>(userHomes.size());
        for (String userHome : userHomes) {
            String result = getMoviesDir(userHome);
            if (result != null) {
                results.add(result);
            }
        }

        return results;
    }

    /**
     * Shared guard for all per-home getters; only hasValue decides.
     */
    private static boolean isValidHome(String userHome) {
        return LangUtils.hasValue(userHome);
    }
}
