package com.renrilin.os.win.registry;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

/**
 * Registry editor that can also delete values.
 */
public class NativeRegistryEditor extends RegistryEditor {

    private NativeRegistryEditor(WinReg.HKEY root) {
        super(root);
    }

    public static NativeRegistryEditor getLocalMachine() {
        return new NativeRegistryEditor(WinReg.HKEY_LOCAL_MACHINE);
    }

    public static NativeRegistryEditor getCurrentUser() {
        return new NativeRegistryEditor(WinReg.HKEY_CURRENT_USER);
    }

    /**
     * @return true when the value existed and was deleted
     */
    public boolean deleteValue(String keyPath, String name) {
        String key = toKey(keyPath);
        if (!Advapi32Util.registryValueExists(root, key, name)) {
            return false;
        }
        Advapi32Util.registryDeleteValue(root, key, name);
        return true;
    }
}
