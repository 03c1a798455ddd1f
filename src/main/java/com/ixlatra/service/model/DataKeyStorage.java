/*
 * Keeps the login DataKey in memory and in the file named by CpsFolders.getLoginKeyFile. init must
 * run first: it records the file name and loads any stored key, treating a missing file as no key.
 * saveLoginKey skips a key equal to the current one, otherwise replaces the in-memory key and
 * writes its encoded form durably. A failed write is only logged and the in-memory key stays
 * replaced. teardown drops the in-memory key but leaves the file.
 */
package com.ixlatra.service.model;

import com.ixlatra.service.CpsFolders;
import com.renrilin.backup.DataKey;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handle retrieving and saving the loginKey.
 */
@SuppressWarnings("nls")
public class DataKeyStorage implements IDataKeyStorage {
    private static final Logger    log = LoggerFactory.getLogger(DataKeyStorage.class);

    private String          loginKeyPrimaryFilename;

    private DataKey loginKey;

    @Override
    public synchronized DataKey getLoginKey() {
        return loginKey;
    }

    @Override
    public void saveLoginKey(DataKey loginKey) {
        // The equality check runs outside the lock.
        if (LangUtils.equals(this.loginKey, loginKey)) {
            return;
        }

        synchronized (this) {
            this.loginKey = loginKey;
        }
        try {
            // The file receives the key's encode() text as bytes, the same form init reads back.
            FileUtility.writeBytesDurable(loginKeyPrimaryFilename, loginKey.encode().getBytes());
            log.info("Save login key; filename=" + loginKeyPrimaryFilename);
        } catch (Throwable t) {
            log.warn("Unable to write loginKey. " + t.getMessage(), t);
        }
    }

    public synchronized void init() {
        loginKeyPrimaryFilename = CpsFolders.getLoginKeyFile();

        try {
            byte[] bytes = FileUtility.readBytes(loginKeyPrimaryFilename);
            if (bytes != null) {
                // A file read with no error but null bytes leaves loginKey unchanged.
                loginKey = new DataKey(new String(bytes), false);
            }
        } catch (FileNotFoundException e) {
            // this is ok, file just doesn't yet exist
            log.debug("LoginKey file does not yet exist, DataKeyStorage is initializing with no loginkey");
        } catch (IOException e) {
            log.warn("Unable to read loginKey. " + e.getMessage(), e);
        }
    }

    public synchronized void teardown() {
        // Only memory is cleared; a later init reloads the key from the file.
        loginKey = null;
    }
}
