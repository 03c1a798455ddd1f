package com.renrilin.protos.api;

/**
 * The messaging settings of one protocol buffer message type, read from its {@code settings}
 * option.
 */
public class Code42MessageOptions {

    private final Class<?> clazz;
    private final MessageSettings settings;

    Code42MessageOptions(Class<?> clazz, MessageSettings settings) {
        this.clazz = clazz;
        this.settings = settings;
    }

    public Class<?> getClazz() {
        return clazz;
    }

    public short getMessageUid() {
        return (short) settings.getMessageUid();
    }

    public boolean isRequest() {
        return settings.getIsRequest();
    }

    public boolean isResponse() {
        return settings.getIsResponse();
    }

    public boolean isHighPriority() {
        return settings.getHighPriority();
    }

    public CompressionType getCompressionType() {
        return settings.getCompression();
    }

    public boolean isCompress() {
        return settings.getCompression() != CompressionType.NONE;
    }

    public boolean isEncrypt() {
        return settings.getEncrypt();
    }

    public boolean isUseMac() {
        return settings.getUseMac();
    }

    public boolean isUseNonce() {
        return settings.getUseNonce();
    }

    /**
     * @return null when the message does not say.
     */
    public Boolean isPrivileged() {
        return settings.hasPrivileged() ? settings.getPrivileged() : null;
    }

    /**
     * @return the canonical name of the legacy message class, or null when there is none.
     */
    public String getLegacyType() {
        return settings.hasLegacyType() ? settings.getLegacyType() : null;
    }

    @Override
    public String toString() {
        return "MessageOptions [class=" + clazz.getSimpleName() + ", " + settings.toString().replace('\n', ' ').trim() + "]";
    }
}
