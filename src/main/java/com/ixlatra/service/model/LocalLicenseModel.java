/*
 * Builds a serializable bundle of one development license plus newly created account keys, writes
 * it encrypted to disk from the command line, and reads it back. The name-taking constructor first
 * runs the no-argument constructor to make the keys, then chooses a license shape by name. main
 * builds one model per requested name, or one for every name when no "license" property is given,
 * and calls save, which encrypts the whole object with the class key. load decrypts with the same
 * key, then moves every expiry date so the span from creation becomes the span from load time.
 */
package com.ixlatra.service.model;

import com.ixlatra.common.license.CPLicense;
import com.ixlatra.common.perm.C42PermissionPro;
import com.ixlatra.service.CPService;
import com.renrilin.auth.ExpireLicense;
import com.renrilin.auth.ILicense;
import com.renrilin.backup.C42PermissionBackup;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecureDataKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.crypto.Blowfish128CryptoUtility;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.AppUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;

import java.io.Serializable;
import java.util.Date;
import java.util.Properties;

/**
 * <p>
 * This provides a simple license generator for development use in CPService
 * </p>
 * <p>
 * The command line writes an encrypted license file for use in a development environment.
 * 
 * <pre>
 *  -license {trial|free|plus|nosets|legacy} \
 *  -dir {licenseDir}
 * </pre>
 * 
 * Note: the 'dir' is where the license file will be written to. Without 'license' all licenses are generated.
 * </p>
 */
public class LocalLicenseModel implements Serializable {

    /**
     * Accepted values of the "license" option; the chosen value also becomes the file name in
     * save.
     */
    public interface DevLicense {

        String TRIAL = "trial";
        String FREE = "free";
        String PLUS = "plus";
        String NO_SETS = "nosets";
        String LEGACY = "legacy";
    }

    private static final String EXAMPLE = " (example)";
    private static final long serialVersionUID = 1013565608429587345L;

    private static final Logger log = LoggerFactory.getLogger(LocalLicenseModel.class);

    /**
     * save and load both use these bytes, so a file reads back only under the same key value it
     * was written with.
     */
    private static final byte[] CRYPTO_KEY = "CRYPTO_KEY_PLACEHOLDER".getBytes();

    /**
     * Static, so not serialized: getEmail and getPassword return these constants whatever file was
     * loaded.
     */
    private static final String email = "null@vendor.example";
    private static final String password = "PASSWORD_PLACEHOLDER";

    /**
     * Set when the object is built and serialized with it; load uses it as the baseline for
     * recomputing expiry dates.
     */
    private Date creationDate = Time.getNow();
    private String licenseName;

    /**
     * Keys are kept as raw bytes for serialization; the getters wrap them in a new key object on
     * each call.
     */
    private byte[] dataKey;
    private byte[] secureDataKey;
    private byte[] loginKey;
    private SecurityKeyType securityKeyType;
    private CPLicense license;

    /**
     * Makes a new data key, derives the secure key from it with a fixed passphrase, and makes a
     * separate login key from another new DataKey, so the login key does not come from the data
     * key.
     */
    public LocalLicenseModel() {
        final DataKey secFull = new DataKey();
        dataKey = secFull.array();
        final SecureDataKey secureKey = SecureDataKey.create(secFull, "testtest");
        secureDataKey = secureKey.array();
        loginKey = new DataKey().array();
        securityKeyType = SecurityKeyType.AccountPassword;
    }

    /**
     * An empty or unrecognized name leaves license null, so isValid returns false, yet save will
     * still write a file for it.
     */
    public LocalLicenseModel(String licenseName) {
        this();
        this.licenseName = licenseName;
        if (LangUtils.hasValue(licenseName)) {
            if (licenseName.equals(DevLicense.TRIAL)) {
                // 30 × 86,400,000 ms; measured from creationDate, not the current time, because
                // load later re-bases it on creationDate.
                final long expire = creationDate.getTime() + 2592000000L; // 30 days
                license = createPlusLicense("CrashPlan+ Free Trial" + EXAMPLE, CPLicense.Type.TRIAL, true, expire);
            } else if (licenseName.equals(DevLicense.FREE)) {
                license = createFree();
            } else if (licenseName.equals(DevLicense.PLUS)) {
                final long expire = creationDate.getTime() + 31536000000L; // 365 days
                license = createPlusLicense("CrashPlan+" + EXAMPLE, CPLicense.Type.PLUS, true, expire);
            } else if (licenseName.equals(DevLicense.NO_SETS)) {
                // NO_SETS and LEGACY differ only in the SETS permission; both have a null expiry,
                // so load leaves them untouched.
                license = createPlusLicense("CrashPlan+ Perpetual" + EXAMPLE, CPLicense.Type.PLUS, false, null);
            } else if (licenseName.equals(DevLicense.LEGACY)) {
                license = createPlusLicense("CrashPlan+ Perpetual" + EXAMPLE, CPLicense.Type.PLUS, true, null);
            } else {
                System.err.println("Unknown license=" + licenseName);
            }
        }
    }

    /**
     * Without a "license" property all five names are written; a missing "dir" property gives a
     * null that string concatenation turns into a "null/" path prefix.
     */
    public static void main(String[] args) {
        final Properties props = AppUtil.getCommandLineProperties(args);
        if (!props.containsKey("license")) {
            final String[] licenseNames = {
                    DevLicense.FREE,
                    DevLicense.TRIAL, DevLicense.PLUS, DevLicense.NO_SETS, DevLicense.LEGACY,
            };
            for (String name : licenseNames) {
                final LocalLicenseModel model = new LocalLicenseModel(name);
                model.save(props.getProperty("dir"));
            }
        } else {
            final LocalLicenseModel model = new LocalLicenseModel(props.getProperty("license"));
            model.save(props.getProperty("dir"));
        }
    }

    /**
     * Example: dir "/tmp" and name "plus" give "/tmp/plus.license". The whole object, license and
     * key bytes included, is serialized and encrypted; any failure is rethrown with the file name
     * attached.
     */
    private void save(String dir) {
        final String filename = dir + "/" + licenseName + ".license";
        try {
            FileUtility.writeBytes(filename, Blowfish128CryptoUtility.encryptObject(CRYPTO_KEY, this));
            System.out.println("License generated, file=" + filename);
        } catch (Throwable e) {
            throw new DebugRuntimeException("Unable to persist DevOnlyLicenseModel, " + e.getMessage(), e, new Object[] { filename });
        }
    }

    /**
     * Any failure (unreadable file, wrong key, wrong class) is logged and turned into null, so
     * callers must check for null.
     */
    public static LocalLicenseModel load(String filename) {
        try {
            final byte[] bytes = FileUtility.readBytes(filename);
            final LocalLicenseModel ll = (LocalLicenseModel) Blowfish128CryptoUtility.decryptObject(CRYPTO_KEY, bytes);
            adjustExpireDates(ll.creationDate.getTime(), ll.getLicense());
            return ll;
        } catch (Throwable e) {
            log.warn("" + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Keeps each license's original lifetime. Example: created at T with expiry T + 30 days and
     * loaded at N, the expiry becomes N + 30 days. Null expiries are skipped. Child licenses of a
     * CPLicense get the same creationTime. Children are visited only when the parent is an
     * ExpireLicense.
     */
    private static void adjustExpireDates(long creationTime, ILicense lic) {
        if (lic != null && lic instanceof ExpireLicense) {
            final ExpireLicense expLic = (ExpireLicense) lic;
            if (expLic.getExpireDate() != null) {
                final long duration = expLic.getExpireDate() - creationTime;
                expLic.setExpireDate(Time.getNowInMillis() + duration);
            }
            if (lic instanceof CPLicense) {
                final CPLicense cpLic = (CPLicense) lic;
                for (ILicense child : cpLic.getLicenses()) {
                    adjustExpireDates(creationTime, child);
                }
            }
        }
    }

    /**
     * @return The license from this file.
     */
    public ILicense getLicense() {
        return license;
    }

    /**
     * @return The email to use for login to CPC
     */
    public String getEmail() {
        return email;
    }

    /**
     * @return The password to use for login to CPC
     */
    public String getPassword() {
        return password;
    }

    /**
     * @return The secure data key to use for this user.
     */
    public SecureDataKey getSecureDataKey() {
        return new SecureDataKey(secureDataKey);
    }

    /**
     * @return The secure data key type.
     */
    public SecurityKeyType getSecurityKeyType() {
        return securityKeyType;
    }

    /**
     * @return The data key to use for this user.
     */
    public DataKey getDataKey() {
        return new DataKey(dataKey);
    }

    /**
     * @return The login key to use for this user.
     */
    public DataKey getLoginKey() {
        return new DataKey(loginKey);
    }

    /**
     * Because the no-argument constructor always sets both key arrays, in practice this is false
     * only when no license was created.
     */
    public boolean isValid() {
        return LangUtils.hasValue(email) && license != null && dataKey != null && loginKey != null;
    }

    /**
     * Seven base permissions, SETS added only when sets is true, and a newly built free license as
     * the base; a null expire leaves the license without an expiry date.
     */
    private CPLicense createPlusLicense(final String name, final CPLicense.Type refId, final boolean sets, Long expire) {
        final CPLicense lic =
            new CPLicense(C42PermissionBackup.Backup.BACKUP, C42PermissionBackup.Backup.RESTORE, C42PermissionBackup.Backup.HOSTED, C42PermissionPro.CPD.ADFREE,
                C42PermissionBackup.Backup.REALTIME, C42PermissionBackup.Backup.HIGH_ENCRYPTION, C42PermissionBackup.Backup.ADVANCED_SETTINGS);
        if (sets) {
            lic.addPermissions(C42PermissionBackup.Backup.SETS);
        }
        lic.setBaseLicense(createFree());
        lic.setKey("1111111111111111");
        lic.setName(name);
        lic.setType(refId);
        lic.setExpireDate(expire);
        return lic;
    }

    /**
     * Public and static so it also serves as the base license of every paid shape; grants only
     * backup and restore and sets no expiry.
     */
    public static CPLicense createFree() {
        final CPLicense lic = new CPLicense(C42PermissionBackup.Backup.BACKUP, C42PermissionBackup.Backup.RESTORE);

        lic.setName(CPService.getAppBaseName() + " Free" + EXAMPLE);
        lic.setType(CPLicense.Type.FREE);
        lic.setKey("0000000000000000");
        return lic;
    }
}
