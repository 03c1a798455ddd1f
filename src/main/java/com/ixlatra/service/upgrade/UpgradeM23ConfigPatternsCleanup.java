/*
 * Resets the hidden-file, system-exclude and manual file-watch pattern lists of a
 * non-channel-partner service configuration to a fixed default set, keyed per operating system.
 * Both isAlreadyApplied and run read config.channelPartner first, and neither touches the lists
 * when it is true. run clears each list before adding its defaults, so earlier user edits are
 * dropped, then writes everything out with a single config.save() call. isAlreadyApplied judges
 * completion only by whether the system-exclude and hidden lists are non-empty, not by their
 * contents.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;
import com.renrilin.utils.OsPatternList;

/**
 * M23 Upgrade: Cleanup any previous user adjustments made to hidden files,
 * system excludes, and immediate watch patterns by resetting them to the defaults.
 *
 * This is NOT to run in pro.
 */
public class UpgradeM23ConfigPatternsCleanup implements IUpgrade
{

    /**
     * Both methods log once per call through this logger, with NAME as the prefix.
     */
    private static final Logger log = LoggerFactory.getLogger( UpgradeM23ConfigPatternsCleanup.class );

    /**
     * The simple class name is used only as the log prefix, so renaming the class changes the log
     * text.
     */
    private static final String NAME = UpgradeM23ConfigPatternsCleanup.class.getSimpleName();

    /**
     * Returns true for channel-partner configs, so the reset is never asked for there. Otherwise
     * it returns false only when the system-exclude list or the hidden list has no OS pattern
     * lists at all. A config holding any entries in both lists, even non-default ones, counts as
     * applied.
     */
    @Override
    public boolean isAlreadyApplied( final CPService app )
    {
        final ServiceConfig config = app.getConfig();
        boolean applied = true;

        // booleanValue() unboxes the stored setting, so it must hold a non-null Boolean or this
        // line throws a NullPointerException.
        final boolean proClient = config.channelPartner.getValue().booleanValue();

        if ( !proClient )
        {
            final OsPatternList hidden = config.serviceBackup.hiddenFiles.getValue();
            final OsPatternList sysEx = config.serviceBackup.backup.backupPaths.systemExcludes.getValue();

            // Both lists must be non-empty for applied to stay true. For example, a populated
            // hidden list with an empty systemExcludes list gives true && false, so the result is
            // false.
            applied = !sysEx.getOsPatternLists().isEmpty() && !hidden.getOsPatternLists().isEmpty();
        }

        log.info( NAME + ".isAlreadyApplied - applied=" + applied + ", proClient=" + proClient );
        return applied;
    }

    /**
     * On a non-channel-partner config, rewrites the three lists in place from the defaults below
     * and then saves. On a channel-partner config it only logs. It returns false on every path.
     */
    @Override
    public boolean run( final CPService app )
    {
        log.info( "Applying " + NAME );
        final ServiceConfig config = app.getConfig();

        final boolean proClient = config.channelPartner.getValue().booleanValue();

        if ( !proClient )
        {
            /**
             * Hidden Files
             */
            final OsPatternList hidden = config.serviceBackup.hiddenFiles.getValue();
            // general
            hidden.clear();
            // Matches any path containing a slash directly followed by a literal dot, so dot-named
            // files and folders are hidden at any depth.
            hidden.addPattern( ".*/\\..*" ); // general unix hidden files
            // (?i) makes the match case-insensitive, so both FILE.TMP and file.tmp are covered.
            // The two entries after this one match paths ending in /temp/ or /tmp/.
            hidden.addPattern( "(?i).*\\.tmp" );
            hidden.addPattern( "(?i).*/temp/" );
            hidden.addPattern( "(?i).*/tmp/" );
            // windows
            hidden.addPattern( "(?i).:/Config\\.Msi/", Os.Windows );
            // A leading '.:/' accepts any single drive letter, such as C:/ProgramData/ or
            // D:/ProgramData/. Unlike the Config.Msi entry above, this pattern has no (?i) and is
            // case-sensitive.
            hidden.addPattern( ".:/ProgramData/", Os.Windows );
            hidden.addPattern( ".*Thumbs\\.db", Os.Windows );
            hidden.addPattern( ".*/Local Settings/History/", Os.Windows ); // Could cause lots of files with internet sites
            hidden.addPattern( ".*/NetHood/", Os.Windows ); // Contains links to the computers that are visible in the My Network Places window
            hidden.addPattern( ".*/PrintHood/", Os.Windows ); // Contains links to remote printers
            hidden.addPattern( ".*/Cookies/", Os.Windows ); // Temporary Internet cookie files
            hidden.addPattern( ".*/Recent/", Os.Windows ); // Shortcuts to the most recently opened programs
            hidden.addPattern( ".*/SendTo/", Os.Windows ); // The "Send To" commands available from the context menu
            hidden.addPattern( ".*/LocalService/", Os.Windows ); // Contains data files for the .NET Framework
            hidden.addPattern( ".*/NetworkService/", Os.Windows ); // Contains temporary files for the .NET Framework
            hidden.addPattern( ".*/Start Menu/", Os.Windows );

            hidden.addPattern( "(?i).*/NTUSER.*", Os.Windows );

            hidden.addPattern( "(?i).:/WINDOWS/", Os.Windows );
            hidden.addPattern( "(?i).:/autoexec.bat", Os.Windows );

            // mac
            hidden.addPattern( "/bin/", Os.Macintosh );
            // These Mac entries have no leading .*, so unlike the general entries they name
            // top-level paths such as /usr/, not any folder called usr.
            hidden.addPattern( "/etc/", Os.Macintosh );
            hidden.addPattern( "/sbin/", Os.Macintosh );
            hidden.addPattern( "/usr/", Os.Macintosh );
            hidden.addPattern( "/sw/", Os.Macintosh );
            hidden.addPattern( "/System/", Os.Macintosh );
            hidden.addPattern( "/private/", Os.Macintosh );

            // hidden files - desktop
            hidden.addPattern( "/Desktop DB", Os.Macintosh );
            hidden.addPattern( "/Desktop DF", Os.Macintosh );

            // Linux
            hidden.addPattern( "/bin/", Os.Linux );
            // The Solaris block below repeats these ten root directories entry for entry, so an
            // edit here does not reach Solaris.
            hidden.addPattern( "/boot/", Os.Linux );
            hidden.addPattern( "/etc/", Os.Linux );
            hidden.addPattern( "/initrd/", Os.Linux );
            hidden.addPattern( "/lib/", Os.Linux );
            hidden.addPattern( "/opt/", Os.Linux );
            hidden.addPattern( "/sbin/", Os.Linux );
            hidden.addPattern( "/usr/", Os.Linux );
            hidden.addPattern( "/var/", Os.Linux );
            hidden.addPattern( "/srv/", Os.Linux );

            // Solaris
            hidden.addPattern( "/bin/", Os.Solaris );
            hidden.addPattern( "/boot/", Os.Solaris );
            hidden.addPattern( "/etc/", Os.Solaris );
            hidden.addPattern( "/initrd/", Os.Solaris );
            hidden.addPattern( "/lib/", Os.Solaris );
            hidden.addPattern( "/opt/", Os.Solaris );
            hidden.addPattern( "/sbin/", Os.Solaris );
            hidden.addPattern( "/usr/", Os.Solaris );
            hidden.addPattern( "/var/", Os.Solaris );
            hidden.addPattern( "/srv/", Os.Solaris );

            /**
             * System Excludes
             */
            final OsPatternList sysEx = config.serviceBackup.backup.backupPaths.systemExcludes.getValue();
            // Clearing first drops every existing system exclude, including user-added ones,
            // before the defaults are added back.
            sysEx.clear();
            // Matches a path with a segment of 42 or of eight or more digits, directly followed by
            // a segment that starts with cp or ~.
            sysEx.addPattern( ".*/(?:42|\\d{8,})/(?:cp|~).*" );
            // Case-insensitive; it excludes the cache, log, conf, manifest and upgrade folders
            // under any directory whose name starts with the given prefix.
            sysEx.addPattern( "(?i).*/CrashPlan.*/(?:cache|log|conf|manifest|upgrade)/.*" );

            // general
            sysEx.addPattern( ".*\\.part" );
            sysEx.addPattern( ".*/iPhoto Library/iPod Photo Cache/.*" );
            sysEx.addPattern( ".*\\.cprestoretmp.*" );

            // windows
            sysEx.addPattern( ".*\\$RECYCLE\\.BIN/.*", Os.Windows );
            sysEx.addPattern( ".*/System Volume Information/.*", Os.Windows );
            sysEx.addPattern( ".*/RECYCLER/.*", Os.Windows );
            sysEx.addPattern( ".*/I386.*", Os.Windows );
            sysEx.addPattern( ".*/pagefile.sys", Os.Windows );
            sysEx.addPattern( ".*/MSOCache.*", Os.Windows );

            sysEx.addPattern( ".*UsrClass\\.dat\\.LOG", Os.Windows );
            sysEx.addPattern( ".*UsrClass\\.dat", Os.Windows );
            sysEx.addPattern( ".*/Temporary Internet Files/.*", Os.Windows );

            // Unlike the hidden NTUSER entry, this one requires the .dat suffix. It still ignores
            // case and allows any trailing text, so ntuser.dat.LOG1 also matches.
            sysEx.addPattern( "(?i).*/ntuser.dat.*", Os.Windows );
            sysEx.addPattern( ".*/Local Settings/Temp.*", Os.Windows );
            sysEx.addPattern( ".*/AppData/Local/Temp.*", Os.Windows );
            sysEx.addPattern( ".*/AppData/Temp.*", Os.Windows );

            // mac
            sysEx.addPattern( "/dev/.*", Os.Macintosh );
            sysEx.addPattern( ".*\\.Trash.*", Os.Macintosh ); // will end up excluding other user's .Trash directories, but it's cleaner this way
            sysEx.addPattern( "/\\.vol/.*", Os.Macintosh );
            sysEx.addPattern( "/mach.sym", Os.Macintosh );
            sysEx.addPattern( "/mach_kernel", Os.Macintosh );

            sysEx.addPattern( ".*\\.hotfiles\\.btree.*", Os.Macintosh );
            sysEx.addPattern( ".*/Trash/.*", Os.Macintosh );
            sysEx.addPattern( ".*/Network Trash Folder/.*", Os.Macintosh );
            sysEx.addPattern( ".*/VM Storage", Os.Macintosh );
            sysEx.addPattern( ".*\\.fseventsd.*", Os.Macintosh );
            sysEx.addPattern( ".*/Library/Caches/.*", Os.Macintosh );
            sysEx.addPattern( ".*\\.Spotlight-.*/.*", Os.Macintosh );

            sysEx.addPattern( "/Network/.*", Os.Macintosh );
            sysEx.addPattern( "/tmp/.*", Os.Macintosh );
            // core dumps directory (which may or may not be configured to dump to the same location on every system)
            sysEx.addPattern( "/cores/.*", Os.Macintosh );
            // afs shared area
            sysEx.addPattern( "/afs/.*", Os.Macintosh );
            sysEx.addPattern( "/automount/.*", Os.Macintosh );
            sysEx.addPattern( "/private/Network/.*", Os.Macintosh );
            sysEx.addPattern( "/private/tmp/.*", Os.Macintosh );
            sysEx.addPattern( "/private/var/tmp/.*", Os.Macintosh );
            sysEx.addPattern( "/private/var/folders/.*", Os.Macintosh );
            sysEx.addPattern( "/private/var/run/.*", Os.Macintosh );
            sysEx.addPattern( "/private/var/spool/postfix/.*", Os.Macintosh );
            sysEx.addPattern( "/private/var/vm/.*", Os.Macintosh );

            sysEx.addPattern( "/Previous Systems.localized.*", Os.Macintosh );
            sysEx.addPattern( "/lost+found/.*", Os.Macintosh );
            sysEx.addPattern( ".*/Microsoft User Data/Entourage Temp/.*", Os.Macintosh );

            // Linux
            sysEx.addPattern( "/sys/.*", Os.Linux );
            // Linux and Solaris share these five excludes. Here lost+found is matched at any
            // depth, while the Mac entry above names it only at the root.
            sysEx.addPattern( "/dev/.*", Os.Linux );
            sysEx.addPattern( "/proc/.*", Os.Linux );
            sysEx.addPattern( "/tmp/.*", Os.Linux );
            sysEx.addPattern( ".*/lost+found/.*", Os.Linux );

            // Solaris
            sysEx.addPattern( "/sys/.*", Os.Solaris );
            sysEx.addPattern( "/dev/.*", Os.Solaris );
            sysEx.addPattern( "/proc/.*", Os.Solaris );
            sysEx.addPattern( "/tmp/.*", Os.Solaris );
            sysEx.addPattern( ".*/lost+found/.*", Os.Solaris );

            /**
             * Manual File Watch
             */
            final OsPatternList manualFileWatch = config.serviceBackup.backup.backupPaths.manualFileWatchPatterns.getValue();
            // general
            manualFileWatch.clear();
            // mac
            manualFileWatch.addPattern( ".*/Microsoft User Data/Office.*Identities/.*/Database.*", Os.Macintosh );

            /**
             * Save the configuration changes
             */
            config.save();
        }

        log.info( "DONE Applying " + NAME );
        // Returns false whether or not the lists were reset.
        return false;
    }
}
