/*
 * Carries a service configuration as an XML string plus two optional texts, statusTweet and
 * followerTweet. The constructor converts the ServiceConfig to XML straight away, so only the
 * string is kept. fromObject copies all three fields from another instance. toString shows the XML
 * only after ServiceConfig.stripSensitiveData has processed it.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.config.ServiceConfig;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.message.RequestMessage;

public class UpdateConfigRequestMessage extends RequestMessage implements IServiceMessage {
    private static final Logger log = LoggerFactory.getLogger(UpdateConfigRequestMessage.class);
    private static final long serialVersionUID = 2427276217058474088L;

    private String configXml;
    private String statusTweet;
    private String followerTweet;

    public UpdateConfigRequestMessage() {
    }

    /**
     * @param config an object that contains the data we want to persist.
     */
    public UpdateConfigRequestMessage(ServiceConfig config) {
        // If the conversion throws, a warning is logged and configXml stays null. The message is
        // still built, and the three-argument constructor still sets both texts.
        try {
            this.configXml = config.toXmlString();
        } catch (Exception e) {
            final DebugException de = new DebugException("Unable to convert ServiceConfig to XML.", e);
            log.warn("" + de.getMessage(), de);
        }
    }

    /**
     * Delegating first means the XML conversion and its failure handling run before the two texts
     * are assigned.
     */
    public UpdateConfigRequestMessage(ServiceConfig config, String statusTweet, String followerTweet) {
        this(config);
        this.statusTweet = statusTweet;
        this.followerTweet = followerTweet;
    }

    public String getConfigXml() {
        return configXml;
    }

    public String getStatusTweet() {
        return statusTweet;
    }

    public String getFollowerTweet() {
        return followerTweet;
    }

    @Override
    public void fromObject(Object o) {
        UpdateConfigRequestMessage them = (UpdateConfigRequestMessage) o;
        configXml = them.configXml;
        statusTweet = them.statusTweet;
        followerTweet = them.followerTweet;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // configXml goes through stripSensitiveData before it is added to the base toString text,
        // so the raw XML does not appear in this output.
        String xml = ServiceConfig.stripSensitiveData(configXml);
        return super.toString() + "\n" + xml;
    }
}
