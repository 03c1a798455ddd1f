package com.renrilin.backup.retention;

import com.renrilin.archive.IBasicVersion;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.io.CompressUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Policy that keeps a fixed count of non-empty versions and can purge deleted files after a grace
 * period in minutes; numVersions is only read when unlimitedVersions is false.
 */
@Deprecated
public class BasicNumVersionsRetentionPolicy implements RetentionPolicy {

    private static final long serialVersionUID = -3909186073219118130L;

    private final boolean unlimitedVersions;
    private final int numVersions;
    private final boolean keepDeleted;
    private final int keepDeletedMinutes;

    public BasicNumVersionsRetentionPolicy(boolean unlimitedVersions, int numVersions, boolean keepDeleted,
        int keepDeletedMinutes) {
        super();
        this.unlimitedVersions = unlimitedVersions;
        this.numVersions = numVersions;
        this.keepDeleted = keepDeleted;
        this.keepDeletedMinutes = keepDeletedMinutes;
    }

    public boolean isUnlimitedVersions() {
        return unlimitedVersions;
    }

    public int getNumVersions() {
        return numVersions;
    }

    public boolean isKeepDeleted() {
        return keepDeleted;
    }

    public int getKeepDeletedMinutes() {
        return keepDeletedMinutes;
    }

    @Override
    public <V extends IBasicVersion> Collection<V> getVersionsToRemove(ArrayList<V> allVersionDatas) {
        // Reverses the caller's list in place and does not restore it, so the caller sees its
        // versions newest-first after this returns whenever the size check passes.
        ArrayList<V> toRemove = new ArrayList<V>();
        // if they chose unlimited, we have nothing to do here
        if (isUnlimitedVersions()) {
            return toRemove;
        }
        // if we do not have as many as the limit, we have nothing to do here
        if (allVersionDatas.size() <= numVersions) {
            return toRemove;
        }

        // reverse the order so we are comparing starting with the newest
        Collections.reverse(allVersionDatas);

        // Starts at 1, so the loop keeps numVersions non-empty versions, plus every empty marker
        // met before the limit is reached. With numVersions 2 and newest-first A, marker, B, C: A
        // and B are kept, the marker is kept without counting, and C is removed.
        int count = 1;
        for (V version : allVersionDatas) {
            // Once over the limit, empty markers are removed as well; they are exempt from
            // counting only while still inside the kept window.
            if (count > numVersions) {
                // the count is already over what we plan to keep so this goes to the remove pile
                toRemove.add(version);
            } else {
                // this version will live, see if it counts towards the limit though
                if (((VersionData) version).isEmpty()) {
                    // remove marker entries do not count
                    continue;
                }
                count++;
            }
        }

        // put them back in the order we expect
        Collections.reverse(toRemove);
        return toRemove;
    }

    @Override
    public <V extends IBasicVersion> boolean shouldRemovedDeletedFile(V latestVersion) {
        if (latestVersion.isDeleted() && !keepDeleted) {
            // they chose not to keep deleted files and this version is deleted, see how long this thing has been gone
            long timestamp = latestVersion.getVersionTimestamp();
            // A timestamp in the future gives a negative duration, which never reaches a
            // non-negative keepDeletedMinutes.
            long duration = System.currentTimeMillis() - timestamp;

            double durationInMinutes = duration / 1000.0 / 60.0;
            // Compares fractional minutes, so with 1440 minutes a version deleted 1439.5 minutes
            // ago is still kept.
            if (durationInMinutes >= keepDeletedMinutes) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append("unlimitedVersions = ").append(unlimitedVersions);
        buffer.append(", numVersions = ").append(numVersions);
        buffer.append(", keepDeleted = ").append(keepDeleted);
        buffer.append(", keepDeletedMinutes = ").append(keepDeletedMinutes);
        buffer.append("]");
        return buffer.toString();
    }

    /**
     * Writes four sample policies as compressed serialized objects to fixed files; the unlimited
     * ones still carry numVersions 5, which getVersionsToRemove ignores.
     */
    public static void main(String[] args) {

        String base = "/Volumes/untitled/TESTING/";

        String path = base + "1-version.no-deleted.retention-policy";
        int keepDeletedMinutes = 60 * 24; // 1 day
        BasicNumVersionsRetentionPolicy policy = new BasicNumVersionsRetentionPolicy(false, 1, false, keepDeletedMinutes);
        write(path, policy);

        String fivePath = base + "5-versions.no-deleted.retention-policy";
        int fiveKeepDeletedMinutes = 60 * 24 * 7; // 7 days
        BasicNumVersionsRetentionPolicy fivePolicy =
            new BasicNumVersionsRetentionPolicy(false, 5, false, fiveKeepDeletedMinutes);
        write(fivePath, fivePolicy);

        String unlimitedPath = base + "unlimited-versions.no-deleted.retention-policy";
        int unlimitedKeepDeletedMinutes = 60 * 24 * 7; // 7 days
        BasicNumVersionsRetentionPolicy unlimitedPolicy =
            new BasicNumVersionsRetentionPolicy(true, 5, false, unlimitedKeepDeletedMinutes);
        write(unlimitedPath, unlimitedPolicy);

        String unlimitedKeepDeletedPath = base + "unlimited-versions.keep-deleted.retention-policy";
        int unlimitedKeepDeletedMinutes2 = 60 * 24 * 7; // 7 days
        BasicNumVersionsRetentionPolicy unlimitedKeepDeletedPolicy =
            new BasicNumVersionsRetentionPolicy(true, 5, true, unlimitedKeepDeletedMinutes2);
        write(unlimitedKeepDeletedPath, unlimitedKeepDeletedPolicy);

    }

    private static void write(String path, RetentionPolicy policy) {
        try {
            File file = new File(path);
            System.out.println("policy: " + policy);
            System.out.println("file: " + file);

            // Deletes any existing file first so the new bytes fully replace it; any failure,
            // including a missing directory, is only printed.
            file.delete();
            byte[] bytes = CompressUtility.compressObject(policy);
            FileOutputStream out = new FileOutputStream(file);
            out.write(bytes);
            out.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
