/*
 * Pairs one BackupFile with one Version to describe a single stored version of a path, and can
 * rebuild both from serialized bytes. Type checks and the timestamp come from the Version, while
 * the source path and file id come from the BackupFile. compareTo orders directories ahead of
 * everything else, then by source path, file id and version. fromBytes relies on that order when
 * it collects decoded entries into a TreeSet.
 */
package com.renrilin.backup.manifest;

import com.renrilin.io.FileUtility;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.RestorePath;
import com.renrilin.os.file.FileStat;

import java.io.File;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.TreeSet;

public class FileVersion implements IFileVersion, Comparable<FileVersion>, Serializable {

    private static final long serialVersionUID = -6347171424551070558L;
    private final BackupFile backupFile;
    private final Version version;

    public FileVersion(BackupFile backupFile, Version version) {
        this.backupFile = backupFile;
        this.version = version;
    }

    /**
     * The array is wrapped, not copied, so decoding starts at index 0 of the caller's array.
     */
    public FileVersion(byte[] bytes) {
        this(ByteBuffer.wrap(bytes));
    }

    /**
     * Order matters: the BackupFile is read from the shared buffer before the Version, so the
     * bytes must hold the file record first and the version record after it.
     */
    public FileVersion(ByteBuffer buf) {
        backupFile = new BackupFile(buf);
        version = new Version(buf);
    }

    /* (non-Javadoc)
     * @see IFileVersion#getFileId()
     */
    public FileId getFileId() {
        return backupFile.getFileId();
    }

    /* (non-Javadoc)
     * @see IFileVersion#isFile()
     */
    public boolean isFile() {
        return version.isFile();
    }

    /* (non-Javadoc)
     * @see IFileVersion#isDirectory()
     */
    public boolean isDirectory() {
        return version.isDirectory();
    }

    /* (non-Javadoc)
     * @see IFileVersion#isSymlink()
     */
    public boolean isSymlink() {
        return version.isSymlink();
    }

    /* (non-Javadoc)
     * @see IFileVersion#isResourceFile()
     */
    public boolean isResourceFile() {
        return version.isResourceFile();
    }

    public boolean isSpecialFile() {
        return version.isSpecialFile();
    }

    /**
     * @return true if it is a directory and the folder is not a bundle
     */
    public boolean isDirectoryAndNotBundle() {
        // Non-directories return false at once, so the bundle lookup only ever runs for
        // directories.
        if (!isDirectory()) {
            return false;
        }
        // isDirectory() is always true at this point, so the compare path is always built in its
        // directory form.
        String path = Path.getComparePath(backupFile.getSourcePath(), isDirectory());
        boolean bundle = FileUtility.isBundle(path);

        return !bundle;
    }

    /* (non-Javadoc)
     * @see IFileVersion#getTimestamp()
     */
    public long getTimestamp() {
        return version.getTimestamp();
    }

    /* (non-Javadoc)
     * @see IFileVersion#getBackupFile()
     */
    public BackupFile getBackupFile() {
        return backupFile;
    }

    /* (non-Javadoc)
     * @see IFileVersion#getVersion()
     */
    public Version getVersion() {
        return version;
    }

    /**
     * A FileVersion built without a Version counts as not deleted rather than failing.
     */
    public boolean isDeleted() {
        if (getVersion() != null) {
            return getVersion().isDeleted();
        }

        return false;
    }

    public File getFile(String path) {
        // The caller chooses the path; the file type and source length come from this version, not
        // from the BackupFile.
        return FileStat.getFile(version.getFileType(), path, version.getSourceLength());
    }

    public String getSourcePath() {
        return backupFile.getSourcePath();
    }

    public Path getPath() {
        return new Path(getSourcePath(), isDirectory());
    }

    public RestorePath getRestorePath() {
        return getRestorePath(version);
    }

    /**
     * The directory flag comes from the given version, not from this object's own, so a restore
     * path can be built for another version of the same file. The source path and file id still
     * come from this BackupFile.
     */
    public RestorePath getRestorePath(Version version) {
        return new RestorePath(getSourcePath(), version.isDirectory(), getFileId());
    }

    /**
     * Each element must be a byte[], or the cast throws ClassCastException. Entries that compare
     * equal (same kind, path, file id and version) are kept only once by the set.
     */
    public static TreeSet<FileVersion> fromBytes(Object[] byteArrays) {
        TreeSet<FileVersion> fileVersions = new TreeSet<FileVersion>();
        for (Object element : byteArrays) {
            byte[] byteArray = (byte[]) (byte[]) element;
            fileVersions.add(new FileVersion(byteArray));
        }

        return fileVersions;
    }

    public int compareTo(FileVersion another) {

        // Check for directories -- all directories come before files in the sort order.
        // this way empty dirs will be created before we attempt to restore files in them.
        String thisSourcePath = backupFile.getSourcePath();
        String anotherSourcePath = another.backupFile.getSourcePath();

        boolean thisIsDir = isDirectory();
        boolean anotherIsDir = another.isDirectory();

        // Gives 0 when both or neither are directories, -1 when only this one is, and 1 when only
        // the other is. For example, a directory at /z sorts ahead of a file at /a, because the
        // path is compared only on a tie.
        int compare = thisIsDir == anotherIsDir ? 0 : thisIsDir && !anotherIsDir ? -1 : 1;

        // Ties on kind fall back to plain String order of the source paths, then file id, then
        // version, so only fully identical entries compare as 0.
        if (compare == 0) compare = thisSourcePath.compareTo(anotherSourcePath);
        if (compare == 0) compare = getFileId().compareTo(another.getFileId());
        if (compare == 0) compare = getVersion().compareTo(another.getVersion());
        
        return compare;
    }

    @Override public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("FileVersion[");
        buffer.append("backupFile = ").append(backupFile);
        buffer.append(", version = ").append(version);
        buffer.append("]");
        return buffer.toString();
    }
}
