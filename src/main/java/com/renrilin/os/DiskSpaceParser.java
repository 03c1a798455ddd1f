package com.renrilin.os;

import com.renrilin.io.path.Path;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemCommandRunner;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A class for retrieving information about mounted volumes.
 *
 */
public class DiskSpaceParser {

    private static final Logger log = LoggerFactory.getLogger(DiskSpaceParser.class);

    public static final String OUTPUT_OVERRIDE_FOR_TESTING = DiskSpaceParser.class.getName() + "-output";

    private static final String COMMAND = "df -k";

    /**
     * Column Order:
     *  - filesystem
     *  - size
     *  - used
     *  - avail
     *  - capacity
     *  - [78955550 46 78955504 1%] (optional)
     *  - mounted on
     */
    private enum Column {
        FILESYSTEM, SIZE, USED, AVAILABLE, CAPACITY, MOUNTED_ON
    }

    private static final Pattern mountPatternWithINodes = Pattern.compile("^(.+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\%\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\%\\s+(.+)$", Pattern.MULTILINE);
    private static final Pattern mountPattern = Pattern.compile("^(.+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\%\\s+(.+)$", Pattern.MULTILINE);

    /**
     * Sizes are kept in bytes; capacityPercent is the whole-number percentage from the output.
     */
    public static class Mount {
        /** Everything up to the slash (e.g. '203.0.113.4' or '/dev/disk1s1') */
        private String filesystem;
        /** In bytes, as reported in the output in kilobytes */
        private long size;
        /** In bytes, as reported in the output in kilobytes */
        private long used;
        /** In bytes, as reported in the output in kilobytes */
        private long available;
        private int capacityPercent;
        /** Everything after the slash (e.g. '/nfs/mac1 <volume name>' or '/Volumes/ICA Files') */
        private String location;

        public String getFilesystem() {
            return filesystem;
        }

        public long getSize() {
            return size;
        }

        public long getUsed() {
            return used;
        }

        public long getAvailable() {
            return available;
        }

        public int getCapacityPercent() {
            return capacityPercent;
        }

        public String getLocation() {
            return location;
        }

        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
            buffer.append("filesystem=").append(filesystem);
            buffer.append(", size=").append(Formatter.getSizeString(size, com.renrilin.io.Byte.Type.Decimal, true));
            buffer.append(", used=").append(Formatter.getSizeString(used, com.renrilin.io.Byte.Type.Decimal, true));
            buffer.append(", available=").append(Formatter.getSizeString(available, com.renrilin.io.Byte.Type.Decimal, true));
            buffer.append(", capacityPercent=").append(capacityPercent);
            buffer.append(", location=").append(location);
            buffer.append(" ]");
            return buffer.toString();
        }
    }

    /**
     * This method is only provided as convenience.  Consider changing the prototype to File and calling find(File).
     * <ul><li><strong>Some example mounts from OSX:</strong><br><ul>
     *      <li>find("/Users/joeuser/local_source", false) //assumed to be a filename
     *      <li>find("/Users/joeuser/local_source/child_location", true) //treat as a directory that is not yet created
     *      <li>find("\\203.0.113.4\\home\\", true) //the leading host is likely a mac to windows mount given the backslashes.
     *     </ul></ul>
     */
    public static Mount find(String path, boolean treatLocationAsDirectory) {
        return find(new Path(path, treatLocationAsDirectory));
    }

    /**
     * Use find(new File("/where/my/backup/source"));  Or if the source does not yet exist,
     * call find(String path, boolean treatLocationAsDirectory);
     *
     * @param location The file path to find free disk space for
     *
     * @return Mount
     */
    public static Mount find(File location) {
        if (SystemProperties.isOs(Os.Windows)) {
            //parser not implemented for windows.
            //The standard DiskSpace class leverages some other utility for windows OS type
            return null;
        }
        try {
            // The path is made canonical first so symbolic links resolve to the mount point that
            // df reports.
            return find(new Path(location.getCanonicalFile()));
        } catch (Throwable e) {
            log.warn("Unable to determine disk space for {}.", location, e);
            return null;
        }
    }

    /**
     * Use find(new Path("/where/my/backup/source", treatAsDirectory));
     * @param location
     * @return Mount (null if no mount found)
     */
    public static Mount find(Path location) {
        if (SystemProperties.isOs(Os.Windows)) {
            //parser not implemented for windows.
            //The standard DiskSpace class leverages some other utility for windows OS type
            return null;
        }
        try {
            String output = runCommand();
            List<Mount> mounts = parse(output);
            return find(mounts, location);
        } catch (Throwable e) {
            log.warn("Unable to determine disk space for {}.", location, e);
            return null;
        }
    }

    /*
     * Outside production, the command output can be overridden by a property for tests.
     */
    private static String runCommand() {
        // The test override is honoured only outside production, and only when it holds a value;
        // otherwise the real command runs.
        if (!SystemProperties.isPrdEnv()) {
            String testOutput = SystemProperties.getOptional(OUTPUT_OVERRIDE_FOR_TESTING);
            if (LangUtils.hasValue(testOutput)) {
                return testOutput;
            }
        }
        String output = SystemCommandRunner.run(COMMAND);
        // Empty output becomes an exception, which the public find turns into a logged warning and
        // a null result.
        if (!LangUtils.hasValue(output)) {
            throw new RuntimeException("No output from command: " + COMMAND);
        }
        log.debug("DiskSpaceParser.runCommand()\n" + output);
        return output;
    }

    static private List<Mount> parse(String output) {
        List<Mount> mounts = new ArrayList<Mount>();

        int index = output.indexOf("\n");
        if (index <= 0) {
            String err = "Invalid command output, no header: " + COMMAND;
            log.warn(err, "\n\n" + output + "\n\n");
            throw new RuntimeException("Invalid command output, no header: " + COMMAND);
        }

        //skip the header row
        output = output.substring(index + 1);
        // The inode layout is chosen once for the whole output, so every row must share it. The
        // plain pattern would also match inode rows, with the extra numbers folded into the mount
        // location.
        boolean includesInodes = mountPatternWithINodes.matcher(output).find();
        // Inode rows carry three extra groups before the mount point, so only the location group
        // index shifts; the first five columns keep their positions.
        int inodes = includesInodes ? 3 : 0;
        Pattern pattern = includesInodes ? mountPatternWithINodes : mountPattern;
        Matcher matcher = pattern.matcher(output);

        while (matcher.find()) {
            Mount m = new Mount();
            m.filesystem = getString(matcher, Column.FILESYSTEM);
            m.size = getBytes(matcher, Column.SIZE);
            m.used = getBytes(matcher, Column.USED);
            m.available = getBytes(matcher, Column.AVAILABLE);
            m.capacityPercent = getInt(matcher, Column.CAPACITY);
            // Group numbers start at 1. Example: MOUNTED_ON has ordinal 5, so it is group 6
            // without inodes and group 9 with them.
            m.location = matcher.group(Column.MOUNTED_ON.ordinal() + 1 + inodes).trim(); //group starts at 1, plus optional inodes
            mounts.add(m);
        }

        log.debug("DiskSpaceParser.parse()", "includesInodes=" + includesInodes, "mounts=" + mounts);
        return mounts;
    }

    private static Mount find(List<Mount> mounts, Path location) {
        // Returns null when no mount point equals or contains the location.
        Mount found = null;
        for (Mount mount : mounts) {
            Path mountLoc = new Path(mount.getLocation(), true);
            if (mountLoc.equals(location) || mountLoc.contains(location)) {
                // The longest matching mount point is kept, so a path under /Volumes/nfs resolves
                // to that mount rather than to /. On equal lengths the earlier row wins.
                if (found == null || mount.getLocation().length() > found.getLocation().length()) {
                    log.debug("DiskSpaceParser.find() mount for " + location, mount);
                    found = mount;
                }
            }
        }
        return found;
    }

    private static String getString(Matcher matcher, Column column) {
        return matcher.group(column.ordinal() + 1).trim(); //group starts at 1
    }

    private static long getBytes(Matcher matcher, Column column) {
        String str = getString(matcher, column);
        long value = Long.parseLong(str);
        // The command is run with -k, so figures are in kilobytes; 1024 turns 2048 into 2097152
        // bytes.
        long bytes = value * 1024; //multiply by 1024 because output in kilobytes
        return bytes;
    }

    private static int getInt(Matcher matcher, Column column) {
        String str = getString(matcher, column);
        return Integer.parseInt(str);
    }

}
