/*
 * Turns plan-scoped path strings into MD5-based ids. A plan path is hashed as the plan uid, then
 * PLAN_ROOT_SEP, then the path after FileUtility.fixSeparators; a plan's root is the hash of the
 * uid text alone. Parent ids reuse Path.getParentPath and Path.getSafePath, so they equal what
 * getFileId yields for the parent's own path. The PlanUid and nio Path overloads only unwrap to
 * the long and String forms.
 */
package com.renrilin.io.path;

import com.renrilin.crypto.MD5Value;
import com.renrilin.io.FileUtility;
import com.renrilin.keys.PlanUid;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;
import com.twmacinta.util.MD5;

import java.io.File;

/**
 * Creates a value that represents a file's id. We use this so we don't have to worry about platform specific path
 * names.
 */
public class FileId extends MD5Value {

    static final long serialVersionUID = -1334523491215676475L;

    // Id for the root "folder"
    public static final FileId ROOT_ID = new FileId(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
    public static final FileId NULL_ID = new FileId(MD5Value.NULL);
    // /
    public static final FileId SLASH_ID = new FileId(ByteArray.fromHex("885bf69dc0168f3624435346d7bf4836"));
    @Deprecated
    public static final FileId SLASH_ID_LEGACY = new FileId(ByteArray.fromHex("6666cd76f96956469e7be39d750cc7d9"));
    // /Volumes
    public static final FileId VOLUMES_ID = new FileId(ByteArray.fromHex("6418561e483fec63fe1c707b3fa792ff"));
    @Deprecated
    public static final FileId VOLUMES_ID_LEGACY = new FileId(ByteArray.fromHex("4eff96660cf73ed15d088ab12a9b12a3"));

    /**
     * Placing the plan uid before the path gives the same path a different id in each plan; for
     * example, plan 42 and path "/a" hash "42:" followed by the fixed path.
     */
    public static final String PLAN_ROOT_SEP = ":";

    public FileId(byte[] array) {
        super(array);
    }

    public static final FileId newFileId(byte[] bytes) {
        // Returns null for null bytes instead of building an id, so an absent value passes through
        // unchanged.
        return (bytes != null) ? new FileId(bytes) : null;
    }

    public boolean isArchiveRoot() {
        return ROOT_ID.equals(this);
    }

    public static final FileId getFileId(PlanUid planUid, java.nio.file.Path nioPath) {
        return getFileId(planUid.asPrimitive(), nioPath.toString());
    }

    public static final FileId getFileId(PlanUid planUid, String path) {
        return getFileId(planUid.asPrimitive(), path);
    }

    public static final FileId getFileId(long planUid, String path) {
        // A path that LangUtils.hasValue rejects maps to the plan root id, which is the hash of
        // "42" alone, not of "42:".
        if (LangUtils.hasValue(path)) {
            return getFileId(planUid + PLAN_ROOT_SEP + FileUtility.fixSeparators(path));
        } else {
            return getFileIdRoot(planUid);
        }
    }

    public static final FileId getFileIdRoot(PlanUid planUid) {
        return getFileIdRoot(planUid.asPrimitive());
    }

    public static final FileId getFileIdRoot(long planUid) {
        return getFileId(Long.toString(planUid));
    }

    public static final boolean isPlanRoot(FileId fileId, PlanUid planUid) {
        return isPlanRoot(fileId, planUid.asPrimitive());
    }

    public static final boolean isPlanRoot(FileId fileId, long planUid) {
        return getFileIdRoot(planUid).equals(fileId);
    }

    public static final FileId getParentFileId(PlanUid planUid, java.nio.file.Path nioPath) {
        return getParentFileId(planUid.asPrimitive(), nioPath.toString());
    }

    public static final FileId getParentFileId(PlanUid planUid, String path) {
        return getParentFileId(planUid.asPrimitive(), path);
    }

    // Without a parent path, the parent is the plan root.
    public static final FileId getParentFileId(long planUid, String path) {
        FileId parentFileId = null;
        // Path.getParentPath keeps the trailing slash and getSafePath then drops it, so "/a/b"
        // gives "/a/" and then "/a", the same string getFileId would hash for the parent itself. A
        // path of length one, a path with no slash and a Windows root all give null, which selects
        // the plan root.
        String parentPath = Path.getParentPath(path);
        if (parentPath == null) {
            parentFileId = getFileIdRoot(planUid);
        } else {
            parentPath = Path.getSafePath(parentPath);
            parentFileId = getFileId(planUid, parentPath);
        }
        return parentFileId;
    }

    // WARNING: Does not handle PlanId
    public static final FileId getFileId(File file) {
        // Hashes the path with no plan prefix, so the result differs from the id the plan-scoped
        // getFileId overloads give for the same path.
        return getFileId(FileUtility.getSafePath(file));
    }

    public static final FileId getFileId(String path) {
        return new FileId(MD5.generateChecksum(path.toCharArray()));
    }

    // this is the broken variant of getFileId
    // use when desperately migrating legacy data
    // or correcting for consistency errors
    @Deprecated
    public static final FileId getFileIdLegacy(String path) {
        // Hashes through the String overload of MD5.generateChecksum instead of the char array
        // overload that getFileId(String) uses.
        return new FileId(MD5.generateChecksum(path));
    }

    public static final FileId getParentFileId(String path) {
        FileId parentFileId = null;
        String parentPath = Path.getParentPath(path);
        if (parentPath == null) {
            // With no plan there is no plan root, so a top-level path falls back to ROOT_ID, the
            // value that isArchiveRoot checks for.
            parentFileId = ROOT_ID;
        } else {
            parentPath = Path.getSafePath(parentPath);
            parentFileId = getFileId(parentPath);
        }
        return parentFileId;
    }

    public static final FileId getParentFileId(File file) {
        FileId parentFileId = null;
        File parent = file.getParentFile();
        // File.getParentFile returns null for a single-name path such as "a.txt", so that file
        // counts as a child of ROOT_ID.
        if (parent == null) {
            parentFileId = ROOT_ID;
        } else {
            parentFileId = getFileId(parent);
        }
        return parentFileId;
    }

}
