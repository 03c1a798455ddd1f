/*
 * Stand-in for JNIWrapper (com.jniwrapper), which no registry serves; see com.jniwrapper.Parameter.
 */
package com.jniwrapper.win32.com.types;

import com.jniwrapper.Parameter;

import java.util.Locale;
import java.util.UUID;

/**
 * A 16-byte globally unique id, written as {XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX}.
 */
public class GUID extends Parameter {

    public static final GUID GUID_NULL = new GUID();

    private UUID value = new UUID(0, 0);

    public GUID() {
    }

    protected GUID(String guid) {
        value = UUID.fromString(guid.replace("{", "").replace("}", ""));
    }

    public static GUID string2GUID(String guid) {
        return new GUID(guid);
    }

    @Override
    public int getLength() {
        return 16;
    }

    @Override
    public String toString() {
        return "{" + value.toString().toUpperCase(Locale.ROOT) + "}";
    }
}
