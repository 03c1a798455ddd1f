/*
 * Pairs a security key type with a key string; both fields are final. toString prints only the
 * string's length, not its content, and prints info=null when the string is absent.
 */
package com.renrilin.backup;

/**
 * Used to transmit DataKey as Base64 encoded string with a key type.
 */
public class DataKeyInfo {

    private final SecurityKeyType type;
    private final String info;

    public DataKeyInfo(SecurityKeyType type, String info) {
        this.type = type;
        this.info = info;
    }

    public SecurityKeyType getType() {
        return type;
    }

    public String getInfo() {
        return info;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("DataKeyInfo [");
        buffer.append("type=").append(type);
        if (info != null) {
            buffer.append(", info.length=").append(info.length());
        } else {
            buffer.append(", info=null");
        }
        buffer.append("]");
        return buffer.toString();
    }
}
