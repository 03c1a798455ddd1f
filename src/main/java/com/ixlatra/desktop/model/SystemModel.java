/*
 * Stores system state reported by the service for the desktop client: the backup resume time, busy
 * and battery flags, security key state, a feed address, a consumer key pair, a sender email, a
 * default restore path, the service OS and a volume name for the Mac root. Each constructor
 * registers the new object as the static instance, which getInstance and the static
 * transformMacRoot read. The string setters notify observers only when a value actually changes.
 * The summary setter notifies on every non-null summary, the key setter on every call, and the
 * restore path and volume name setters never notify. clear resets only the transient status and
 * the configuration strings.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.service.backup.BackupStatsSummary;
import com.ixlatra.service.ui.UIInfoUtility;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecureDataKeyQA;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.net.InetAddressUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.Time;

/**
 * System model for system information reported by the service, such as
 * security key state, backup resume time and the service OS.
 * 
 */
public class SystemModel extends Model {

    private static final Logger log = LoggerFactory.getLogger(SystemModel.class);

    /**
     * Absolute time in milliseconds on the Time clock; with 0 the remaining wait is always 0.
     */
    private long systemResumeTime = 0;
    private boolean systemBusy;
    private boolean batteryBlocked;
    private String adFeedUrl;

    private SecurityKeyType securityKeyType;
    private boolean dataKeyExists;
    private boolean secureDataKeyExists;
    private SecureDataKeyQA secureDataKeyQA;
    private DataKey customDataKey;

    private String twitterConsumerKey = null;
    private String twitterConsumerSecret = null;
    private String senderEmail = null;
    private String defaultRestorePath = null;

    private Os serviceOs;
    private String macRootVolumeName;

    /**
     * Replaced by each constructor call, so the newest instance wins.
     */
    private static SystemModel self;

    public SystemModel() {
        self = this;
    }

    public SystemModel(Os os) {
        self = this;
        serviceOs = os;
    }

    public static SystemModel getInstance() {
        assert self != null : "Unable to get SystemModel, instance not created yet.";
        return self;
    }

    public void clear() {
        // Security key fields, the service OS, the restore path and the volume name are left as
        // they are.
        systemResumeTime = 0;
        systemBusy = false;
        batteryBlocked = false;
        adFeedUrl = null;
        twitterConsumerKey = null;
        twitterConsumerSecret = null;
        senderEmail = null;
    }

    public boolean isServiceOs(Os os) {
        return serviceOs.equals(os);
    }

    public void setServiceOs(Os os) {
        serviceOs = os;
    }

    public Os getServiceOs() {
        return serviceOs;
    }

    public boolean isServiceLocal() {
        // True when the address of the UI's connection to the service is a loopback address.
        return InetAddressUtil.isLoopbackAddress(UIInfoUtility.getUIConnectionDetails().getAddress());
    }

    public long getRemainingSystemResumeInMillis() {
        // With a resume time of 10,000 and a current time of 7,500 this returns 2,500; a time at
        // or before now returns 0.
        if (systemResumeTime > Time.getNowInMillis()) {
            return systemResumeTime - Time.getNowInMillis();
        } else {
            return 0;
        }
    }

    public boolean isSystemBusy() {
        return systemBusy;
    }

    public boolean isBatteryBlocked() {
        return batteryBlocked;
    }

    public void setBackupStatsSummary(BackupStatsSummary bss) {
        // A null summary leaves the state unchanged and sends no notification.
        if (bss == null) {
            return;
        }
        // The trace line goes through the BackupStats logger rather than this class's logger, so
        // that logger's level decides whether it appears.
        LoggerFactory.getLogger(BackupStats.class).trace(bss.toString());
        this.systemResumeTime = bss.getResumeSystemTime();
        this.systemBusy = bss.isSystemBusy();
        this.batteryBlocked = bss.isBatteryBlocked();
        notifyUpdate();
    }

    public void setAdFeedUrl(String adFeedUrl) {
        // An unchanged address sends no notification.
        if (!LangUtils.equals(adFeedUrl, this.adFeedUrl)) {
            this.adFeedUrl = adFeedUrl;
            notifyUpdate();
        }
    }

    public String getAdFeedUrl() {
        return adFeedUrl;
    }

    public void setSecurityKey(SecurityKeyType securityKeyType, boolean dataKeyExists, boolean secureDataKeyExists,
            SecureDataKeyQA secureDataKeyQA, DataKey customDataKey) {
        // All five key values are replaced together, and observers are notified on every call even
        // when nothing differs.
        this.securityKeyType = securityKeyType;
        this.dataKeyExists = dataKeyExists;
        this.secureDataKeyExists = secureDataKeyExists;
        this.secureDataKeyQA = secureDataKeyQA;
        this.customDataKey = customDataKey;
        notifyUpdate();
    }

    /**
     * @return the security key type last set by {@link #setSecurityKey}.
     */
    public SecurityKeyType getSecurityKeyType() {
        return securityKeyType;
    }

    public boolean isDataKeyExists() {
        return dataKeyExists;
    }

    public boolean isPrivateDataPasswordMissing() {
        // Only the private-password key type can report a missing password, and only when no data
        // key exists. PrivatePassword with dataKeyExists false gives true; any other type gives
        // false.
        if (!securityKeyType.equals(SecurityKeyType.PrivatePassword)) {
            return false;
        } else {
            return !dataKeyExists;
        }
    }

    public boolean isSecureArchiveKeyMissing() {
        return !secureDataKeyExists;
    }

    public SecureDataKeyQA getSecureDataKeyQA() {
        return secureDataKeyQA;
    }

    public boolean isCustomDataKeyMissing() {
        // Same rule for the custom key type: true only for CustomKey when no data key exists.
        if (!securityKeyType.equals(SecurityKeyType.CustomKey)) {
            return false;
        } else {
            return !dataKeyExists;
        }
    }

    public DataKey getCustomDataKey() {
        return customDataKey;
    }

    public void setTwitterConsumer(String key, String secret) {
        // If either part differs, both parts are replaced and one notification is sent.
        if (!LangUtils.equals(twitterConsumerKey, key)
                || !LangUtils.equals(twitterConsumerSecret, secret)) {
            twitterConsumerKey = key;
            twitterConsumerSecret = secret;
            notifyUpdate();
        }
    }

    public String getTwitterConsumerKey() {
        return twitterConsumerKey;
    }

    public String getTwitterConsumerSecret() {
        return twitterConsumerSecret;
    }

    public void setSenderEmail(String senderEmail) {
        if (!LangUtils.equals(senderEmail, this.senderEmail)) {
            this.senderEmail = senderEmail;
            notifyUpdate();
        }
    }

    public String getSenderEmail() {
        return senderEmail;
    }

    public boolean isTwitterConsumer() {
        // Both the key and the secret must have a value; one alone is not enough.
        return LangUtils.hasValue(twitterConsumerKey) && LangUtils.hasValue(twitterConsumerSecret);
    }

    public void setDefaultRestorePath(String defaultRestorePath) {
        // Stored without notifying observers.
        this.defaultRestorePath = defaultRestorePath;
    }

    public String getDefaultRestorePath() {
        return defaultRestorePath;
    }

    public void setMacRootVolumeName(String rootVolume) {
        this.macRootVolumeName = rootVolume;
    }

    public static String transformMacRoot(String path) {
        // Only the bare root path on a Mac service with a known volume name is rewritten: "/"
        // becomes the volume name. "/Users", or any path on another OS, is returned unchanged. The
        // check reads the static instance's fields.
        if (path.equals("/") && Os.Macintosh.equals(self.serviceOs) && LangUtils.hasValue(self.macRootVolumeName)) {
            return self.macRootVolumeName;
        }
        return path;
    }

    public void log() {
        // Only selected fields are written. The key contents, the secure key question and answer,
        // the consumer pair and the secure-key flag are left out.
        log.info("SystemModel.securityKeyType=" + securityKeyType);
        log.info("SystemModel.dataKeyExists=" + dataKeyExists);

        log.info("SystemModel.systemResumeTime=" + systemResumeTime);
        log.info("SystemModel.systemBusy=" + systemBusy);
        log.info("SystemModel.batteryBlocked=" + batteryBlocked);

        log.info("SystemModel.adFeedUrl=" + adFeedUrl);
        log.info("SystemModel.senderEmail=" + senderEmail);

        log.info("SystemModel.defaultRestorePath=" + defaultRestorePath);
        log.info("SystemModel.serviceOs=" + serviceOs);
        log.info("SystemModel.macRootVolumeName=" + macRootVolumeName);
    }
}
