/*
 * Holds a mutable bundle of independent boolean switches, plus one optional Os, that other code
 * reads while handling configuration. Each setter stores its argument unchanged and returns this
 * same instance, so options can be chained in one expression, for example new
 * ConfigProperties().setStrict(false).setFormat(false). No setter validates its input or changes
 * another flag. The only exception to independence is the publish pair, which is always written
 * together, and toString reports every field.
 */
package com.renrilin.config;

import com.renrilin.utils.Os;
import com.renrilin.xml.IXmlProperties;

/**
 * A place to set various configuration options.
 */
public class ConfigProperties implements IXmlProperties {
    /**
     * Defaults: applyPost, overwriteDirtyFields, format and strict start true, while every other
     * flag starts false, so a fresh instance is strict, formats output and overwrites dirty
     * fields.
     */
    private boolean systemProperties = false;
    private boolean publishMode = false;
    /**
     * Stays null until setPublishMode is called, and it can still be null afterwards because that
     * setter stores whatever Os it is given.
     */
    private Os publishOs = null;
    private boolean preservePublish = false;
    private boolean applyingDefaults = false;
    private boolean clientOnly = false;
    private boolean publishDefaults = false;
    private boolean applyPost = true;
    private boolean overwriteDirtyFields = true;
    private boolean format = true;
    private boolean enforceLocked = false;
    private boolean strict = true;
    

    public boolean isSystemProperties() {
		return systemProperties;
	}

	public ConfigProperties setSystemProperties(boolean systemProperties) {
		this.systemProperties = systemProperties;
		return this;
	}

	public boolean isPublishMode() {
        return this.publishMode;
    }

    public Os getPublishOs() {
        return this.publishOs;
    }

    /**
     * Both fields are overwritten on every call, so setPublishMode(false, null) also discards any
     * Os stored earlier, and publishMode true with a null Os is accepted as-is.
     */
    public ConfigProperties setPublishMode(boolean publishMode, Os publishOs) {
        this.publishMode = publishMode;
        this.publishOs = publishOs;
        return this;
    }

    public boolean isApplyingDefaults() {
        return this.applyingDefaults;
    }

    public ConfigProperties setApplyingDefaults(boolean applyingDefaults) {
        this.applyingDefaults = applyingDefaults;
        return this;
    }

    public boolean isClientOnly() {
        return this.clientOnly;
    }

    public ConfigProperties setClientOnly(boolean clientOnly) {
        this.clientOnly = clientOnly;
        return this;
    }

    public boolean isFormat() {
        return this.format;
    }

    public ConfigProperties setFormat(boolean format) {
        this.format = format;
        return this;
    }

    /**
     * Defaults to false, so locked settings are not enforced unless a caller turns this on.
     */
    public ConfigProperties setEnforceLocked(boolean enforceLocked) {
        this.enforceLocked = enforceLocked;
        return this;
    }

    public boolean isEnforceLocked() {
        return enforceLocked;
    }

    public ConfigProperties setStrict(boolean strict) {
        this.strict = strict;
        return this;
    }

    public boolean isStrict() {
        return this.strict;
    }

	public boolean isPreservePublish() {
		return preservePublish;
	}

	public ConfigProperties setPreservePublish(boolean preservePublish) {
		this.preservePublish = preservePublish;
		return this;
	}

	public boolean isPublishDefaults() {
		return publishDefaults;
	}

	public ConfigProperties setPublishDefaults(boolean publishDefaults) {
		this.publishDefaults = publishDefaults;
		return this;
	}

    public boolean isApplyPost() {
        return applyPost;
    }

    public ConfigProperties setApplyPost(boolean applyPost) {
        this.applyPost = applyPost;
        return this;
    }

	/**
	 * Unlike the other readers this one has no is prefix. It returns true on a fresh instance.
	 */
	public boolean overwriteDirtyFields() {
		return overwriteDirtyFields;
	}

	/**
	 * The argument named onPull is stored directly as overwriteDirtyFields, and passing false
	 * switches that default off.
	 */
	public ConfigProperties setOverwriteDirtyFields(boolean onPull) {
		this.overwriteDirtyFields = onPull;
		return this;
	}

    /**
     * publishOs is appended through StringBuilder.append(Object), which writes "null" while no Os
     * has been set. overwriteDirtyFields is printed last even though it is declared earlier.
     */
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("ConfigProperties [systemProperties=");
        builder.append(systemProperties);
        builder.append(", publishMode=");
        builder.append(publishMode);
        builder.append(", publishOs=");
        builder.append(publishOs);
        builder.append(", preservePublish=");
        builder.append(preservePublish);
        builder.append(", applyingDefaults=");
        builder.append(applyingDefaults);
        builder.append(", clientOnly=");
        builder.append(clientOnly);
        builder.append(", publishDefaults=");
        builder.append(publishDefaults);
        builder.append(", applyPost=");
        builder.append(applyPost);
        builder.append(", format=");
        builder.append(format);
        builder.append(", enforceLocked=");
        builder.append(enforceLocked);
        builder.append(", strict=");
        builder.append(strict);
        builder.append(", overwriteDirtyFields=");
        builder.append(overwriteDirtyFields);
        builder.append("]");
        return builder.toString();
    }

}
