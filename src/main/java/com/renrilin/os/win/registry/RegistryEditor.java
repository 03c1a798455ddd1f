package com.renrilin.os.win.registry;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

/**
 * String values of one Windows registry root. Key paths may use '/' or '\' as separator.
 */
public class RegistryEditor {

    protected final WinReg.HKEY root;

    protected RegistryEditor(WinReg.HKEY root) {
        this.root = root;
    }

    public static RegistryEditor getLocalMachine() {
        return new RegistryEditor(WinReg.HKEY_LOCAL_MACHINE);
    }

    public static RegistryEditor getCurrentUser() {
        return new RegistryEditor(WinReg.HKEY_CURRENT_USER);
    }

    /**
     * @return the value, or null when the key or value does not exist
     */
    public String getValue(String keyPath, String name) {
        String key = toKey(keyPath);
        if (!Advapi32Util.registryValueExists(root, key, name)) {
            return null;
        }
        return Advapi32Util.registryGetStringValue(root, key, name);
    }

    /**
     * Creates the key when it is missing.
     */
    public void setValue(String keyPath, String name, String value) {
        String key = toKey(keyPath);
        if (!Advapi32Util.registryKeyExists(root, key)) {
            Advapi32Util.registryCreateKey(root, key);
        }
        Advapi32Util.registrySetStringValue(root, key, name, value);
    }

    protected static String toKey(String keyPath) {
        return keyPath.replace('/', '\\');
    }
}
