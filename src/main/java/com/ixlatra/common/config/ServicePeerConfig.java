/*
 * Groups the peer networking and client upgrade settings that ServiceConfig nests under its
 * "servicePeerConfig" id, covering authority location, version tracking, worker counts, buffer and
 * message sizes, identity, proxy and central config. ServiceConfig.load treats a null
 * lastKnownVersion as a new install, and ServiceConfig.applyConfig reads the authority item before
 * and after applying XML so it can restore a valid earlier value. The nested Events types name
 * modifications of the authority, listen-for-backup and proxy settings.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.AuthorityLocation;
import com.renrilin.config.AConfigItemModifiedEvent;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigClientOnly;
import com.renrilin.config.annotation.ConfigDev;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.annotation.ConfigIgnoreDefaults;
import com.renrilin.xml.annotation.XmlTransformer;

public final class ServicePeerConfig implements IConfigComponent {
    private static final long serialVersionUID = -4802156361379952709L;

    /**
     * Each event type adds no members; it only identifies which peer setting was modified.
     */
    public static interface Events {
        public static class AuthorityModifiedEvent extends AConfigItemModifiedEvent {
        }

        public static class ListenForBackupModifiedEvent extends AConfigItemModifiedEvent {
        }

        public static class ProxyModifiedEvent extends AConfigItemModifiedEvent {
        }
    }

    @ConfigId("authority")
    @ConfigIgnoreDefaults
    @XmlTransformer(AuthorityLocationXmlTransformer.class)
    public ConfigItem<AuthorityLocation> authority = new ConfigItem<AuthorityLocation>();

    @ConfigId("lastKnownVersion")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    public ConfigItem<Long> lastKnownVersion = new ConfigItem<Long>();

    @ConfigId("lastKnownBuildNumber")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    public ConfigItem<Long> lastKnownBuildNumber = new ConfigItem<Long>();

    @ConfigId("upgradeVersion")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    public ConfigItem<Long> upgradeVersion = new ConfigItem<Long>();

    @ConfigId("upgradeBuildNumber")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    public ConfigItem<Long> upgradeBuildNumber = new ConfigItem<Long>();

    @ConfigId("upgradePath")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    public ConfigItem<String> upgradePath = new ConfigItem<String>("upgrade");

    @ConfigId("upgradeDelay")
    public ConfigItem<Long> upgradeDelay = new ConfigItem<Long>(15000L);

    @ConfigId("inboundWorkers")
    public ConfigItem<Integer> inboundWorkers = new ConfigItem<Integer>(4);

    @ConfigId("securityProviderWorkers")
    public ConfigItem<Integer> securityProviderWorkers = new ConfigItem<Integer>(1);

    @ConfigId("securityProviderCipherId")
    public ConfigItem<Integer> securityProviderCipherId = new ConfigItem<Integer>(0);

    @ConfigId("socketSendBufferSize")
    public ConfigItem<Integer> socketSendBufferSize = new ConfigItem<Integer>(-1);

    @ConfigId("socketReceiveBufferSize")
    public ConfigItem<Integer> socketReceiveBufferSize = new ConfigItem<Integer>(-1);

    /**
     * Defaults to 2 * 1024 * 1024 = 2,097,152 bytes.
     */
    @ConfigId("inboundMessageBufferSize")
    public ConfigItem<Integer> inboundMessageBufferSize = new ConfigItem<Integer>(2 * 1024
                                                                                                * 1024);

    /**
     * Defaults to 1280 * 1024 = 1,310,720 bytes.
     */
    @ConfigId("outboundMessageBufferSize")
    public ConfigItem<Integer> outboundMessageBufferSize = new ConfigItem<Integer>(
                                                                                            1280 * 1024);

    /**
     * Defaults to 2 * 1024 * 1024 = 2,097,152 bytes, the same as the general inbound buffer.
     */
    @ConfigId("siteLocalInboundMessageBufferSize")
    public ConfigItem<Integer> siteLocalInboundMessageBufferSize = new ConfigItem<Integer>(
                                                                                                     2 * 1024
                                                                                                         * 1024);

    /**
     * Defaults to 2560 * 1024 = 2,621,440 bytes, twice the general outbound default.
     */
    @ConfigId("siteLocalOutboundMessageBufferSize")
    public ConfigItem<Integer> siteLocalOutboundMessageBufferSize = new ConfigItem<Integer>(
                                                                                                      2560 * 1024);

    /**
     * Defaults to 30 * 1024 * 1024 = 31,457,280 bytes.
     */
    @ConfigId("maxMessageSize")
    public ConfigItem<Integer> maxMessageSize = new ConfigItem<Integer>(30 * 1024 * 1024);

    @ConfigId("identity")
    @ConfigIgnoreDefaults
    @ConfigDev
    public ConfigItem<String> identity = new ConfigItem<String>();

    @ConfigId("identityFile")
    @ConfigIgnoreDefaults
    @ConfigDev
    public ConfigItem<String> identityFile = new ConfigItem<String>();

    @ConfigId("listenForBackup")
    public ConfigItem<Boolean> listenForBackup = new ConfigItem<Boolean>(true);

    @ConfigId("maxConnectAttempts")
    public ConfigItem<Integer> maxConnectAttempts = new ConfigItem<Integer>(2);

    @ConfigId("portMappingEnabled")
    public ConfigItem<Boolean> portMappingEnabled = new ConfigItem<Boolean>(true);

    @ConfigId("useProxy")
    public ConfigItem<Boolean> useProxy = new ConfigItem<Boolean>(false);

    @ConfigId("remotePACFileUrl")
    public ConfigItem<String> remotePACFileUrl = new ConfigItem<String>();

    /**
     * Nested config component that is written out in full by toString through its own string form.
     */
    @ConfigId("centralConfig")
    public CentralConfig centralConfig = new CentralConfig();

    @Override
    public String toString() {
        // Builds a one-line summary tagged with the class name and hash code; it lists only some
        // of the items and leaves out the build numbers, security provider settings, socket buffer
        // sizes, max message size, identity file and proxy settings.
        final StringBuilder buffer = new StringBuilder();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append("authority=").append(this.authority);
        buffer.append(", lastKnownVer=").append(this.lastKnownVersion);
        buffer.append(", upgradeVersion=").append(this.upgradeVersion);
        buffer.append(", upgradePath=").append(this.upgradePath);
        buffer.append(", upgradeDelay=").append(this.upgradeDelay);
        buffer.append(", inboundWorkers=").append(this.inboundWorkers);
        buffer.append(", inboundMessageBufferSize=").append(this.inboundMessageBufferSize);
        buffer.append(", outboundMessageBufferSize=").append(this.outboundMessageBufferSize);
        buffer.append(", siteLocalInboundMessageBufferSize=").append(
                                                                     this.siteLocalInboundMessageBufferSize);
        buffer.append(", siteLocalOutboundMessageBufferSize=").append(
                                                                      this.siteLocalOutboundMessageBufferSize);
        buffer.append(", identity=").append(this.identity);
        buffer.append(", listenForBackup=").append(this.listenForBackup);
        buffer.append(", maxConnectAttempts=").append(this.maxConnectAttempts);
        buffer.append(", portMappingEnabled=").append(this.portMappingEnabled);
        buffer.append(", centralConfig=").append(this.centralConfig);
        buffer.append("]");
        return buffer.toString();
    }
}
