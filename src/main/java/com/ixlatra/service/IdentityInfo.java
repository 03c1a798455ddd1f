package com.ixlatra.service;

import com.ixlatra.common.Computer;
import com.ixlatra.common.config.ServicePeerConfig;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecureDataKey;
import com.renrilin.backup.SecureDataKeyQA;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.crypto.RSAKeyUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.Properties;

/**
 * Who this computer is: its GUID, its transport key pair, and what it last signed in to the
 * authority as. Kept in the identity file (.identity beside the conf folder, or
 * servicePeer.identityFile) so that they survive a restart. Older installs kept the backup keys
 * here too; the service model takes them over and removes them.
 */
public class IdentityInfo {

    private static final Logger log = LoggerFactory.getLogger(IdentityInfo.class);

    private static final String FILENAME = ".identity";

    private interface Keys {
        String GUID = "guid";
        String USERNAME = "username";
        String ORG_NAME = "orgName";
        String AUTH_DATE = "authDate";
        String OFFLINE_PASSWORD_HASH = "offlinePasswordHash";
        String TRANSPORT_PUBLIC_KEY = "transportPublicKey";
        String TRANSPORT_PRIVATE_KEY = "transportPrivateKey";
        String SECURITY_KEY_TYPE = "securityKeyType";
        String DATA_KEY = "dataKey";
        String SECURE_DATA_KEY = "secureDataKey";
        String SECURE_DATA_KEY_QA = "secureDataKeyQA";
    }

    private final File file;
    private final Properties props = new Properties();
    /**
     * Where the GUID came from: the config, the identity file, or new.
     */
    private final String origin;
    private long guid;

    public IdentityInfo(CPService app) {
        final ServicePeerConfig peerConfig = app.getConfig().servicePeer;
        file = peerConfig.identityFile.hasValue() ? new File(peerConfig.identityFile.getValue())
            : new File(CpsFolders.getCommonData(), FILENAME);
        load();
        if (peerConfig.identity.hasValue()) {
            guid = Long.parseLong(peerConfig.identity.getValue().trim());
            origin = "config";
        } else if (LangUtils.hasValue(props.getProperty(Keys.GUID))) {
            guid = Long.parseLong(props.getProperty(Keys.GUID));
            origin = file.getPath();
        } else {
            guid = Computer.generateId();
            origin = "new";
        }
        if (!String.valueOf(guid).equals(props.getProperty(Keys.GUID))) {
            props.setProperty(Keys.GUID, String.valueOf(guid));
            save();
        }
    }

    public synchronized long getGuid() {
        return guid;
    }

    public String getOrigin() {
        return origin;
    }

    public synchronized String getUsername() {
        return props.getProperty(Keys.USERNAME);
    }

    public synchronized String getOrgName() {
        return props.getProperty(Keys.ORG_NAME);
    }

    /**
     * @return when this computer was last authorized, or null if never
     */
    public synchronized Long getAuthDate() {
        final String value = props.getProperty(Keys.AUTH_DATE);
        return LangUtils.hasValue(value) ? Long.valueOf(value) : null;
    }

    public synchronized String getOfflinePasswordHash() {
        return props.getProperty(Keys.OFFLINE_PASSWORD_HASH);
    }

    public synchronized void setOfflinePasswordHash(String offlinePasswordHash) {
        set(Keys.OFFLINE_PASSWORD_HASH, offlinePasswordHash);
        save();
    }

    /**
     * @return the transport key pair, or null if none was made yet
     */
    public synchronized KeyPair getTransportKeyPair() {
        final String publicKey = props.getProperty(Keys.TRANSPORT_PUBLIC_KEY);
        final String privateKey = props.getProperty(Keys.TRANSPORT_PRIVATE_KEY);
        if (!LangUtils.hasValue(publicKey) || !LangUtils.hasValue(privateKey)) {
            return null;
        }
        try {
            return new KeyPair(RSAKeyUtility.getPublicKey(publicKey), RSAKeyUtility.getPrivateKey(privateKey));
        } catch (GeneralSecurityException e) {
            log.warn("Unable to read the transport key pair from {}, {}", file, e.toString());
            return null;
        }
    }

    public synchronized void setTransportKeyPair(KeyPair keyPair) {
        props.setProperty(Keys.TRANSPORT_PUBLIC_KEY, RSAKeyUtility.getBase64Encoded(keyPair.getPublic()));
        props.setProperty(Keys.TRANSPORT_PRIVATE_KEY, RSAKeyUtility.getBase64Encoded(keyPair.getPrivate()));
        save();
    }

    /**
     * Records a successful sign-in; a new GUID given by the authority replaces this computer's.
     */
    public synchronized void authorize(String username, String orgName, String offlinePasswordHash, Long authDate, Long newGuid) {
        set(Keys.USERNAME, username);
        set(Keys.ORG_NAME, orgName);
        if (offlinePasswordHash != null) {
            set(Keys.OFFLINE_PASSWORD_HASH, offlinePasswordHash);
        }
        set(Keys.AUTH_DATE, authDate != null ? authDate.toString() : null);
        if (newGuid != null) {
            guid = newGuid;
            props.setProperty(Keys.GUID, String.valueOf(guid));
        }
        save();
    }

    /**
     * Forgets the sign-in and takes the given GUID; the transport key pair stays.
     */
    public synchronized void reset(long newGuid, String reason) {
        log.info("Reset identity from guid {} to {}, reason: {}", guid, newGuid, reason);
        final String publicKey = props.getProperty(Keys.TRANSPORT_PUBLIC_KEY);
        final String privateKey = props.getProperty(Keys.TRANSPORT_PRIVATE_KEY);
        props.clear();
        set(Keys.TRANSPORT_PUBLIC_KEY, publicKey);
        set(Keys.TRANSPORT_PRIVATE_KEY, privateKey);
        guid = newGuid;
        props.setProperty(Keys.GUID, String.valueOf(guid));
        save();
    }

    /**
     * Forgets the sign-in; with all, the identity file is deleted too, so the next start takes a
     * new GUID.
     */
    public synchronized void clean(boolean all) {
        if (all) {
            props.clear();
            if (file.delete()) {
                log.info("Identity file deleted, {}", file);
            }
        } else {
            reset(guid, "clean");
        }
    }

    public synchronized boolean anyDataKeysExist() {
        return props.containsKey(Keys.DATA_KEY) || props.containsKey(Keys.SECURE_DATA_KEY)
            || props.containsKey(Keys.SECURE_DATA_KEY_QA);
    }

    public synchronized DataKey getDataKey() {
        final String value = props.getProperty(Keys.DATA_KEY);
        return LangUtils.hasValue(value) ? new DataKey(value, false) : null;
    }

    public synchronized SecureDataKey getSecureDataKey() {
        final String value = props.getProperty(Keys.SECURE_DATA_KEY);
        return LangUtils.hasValue(value) ? SecureDataKey.fromProperty(value) : null;
    }

    public synchronized SecureDataKeyQA getSecureDataKeyQA() {
        final String value = props.getProperty(Keys.SECURE_DATA_KEY_QA);
        return LangUtils.hasValue(value) ? SecureDataKeyQA.fromProperty(value) : null;
    }

    /**
     * @return the key type stored with the backup keys of an older install, or null
     */
    public synchronized SecurityKeyType getSecurityKeyType() {
        final String value = props.getProperty(Keys.SECURITY_KEY_TYPE);
        return LangUtils.hasValue(value) ? SecurityKeyType.valueOf(value) : null;
    }

    /**
     * Removes the backup keys, once the service model holds them.
     */
    public synchronized void removeKeys() {
        props.remove(Keys.DATA_KEY);
        props.remove(Keys.SECURE_DATA_KEY);
        props.remove(Keys.SECURE_DATA_KEY_QA);
        props.remove(Keys.SECURITY_KEY_TYPE);
    }

    public synchronized void save() {
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, null);
        } catch (IOException e) {
            log.warn("Unable to save the identity file {}, {}", file, e.toString());
        }
    }

    public synchronized void log() {
        log.info("IDENTITY: guid={}, origin={}, username={}, orgName={}, authDate={}, transportKeyPair={}, file={}", guid,
            origin, getUsername(), getOrgName(), getAuthDate(), props.containsKey(Keys.TRANSPORT_PUBLIC_KEY), file);
    }

    private void load() {
        if (!file.exists()) {
            return;
        }
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (IOException e) {
            log.warn("Unable to read the identity file {}, {}", file, e.toString());
        }
    }

    private void set(String key, String value) {
        if (value != null) {
            props.setProperty(key, value);
        } else {
            props.remove(key);
        }
    }

    @Override
    public String toString() {
        return String.valueOf(guid);
    }
}
