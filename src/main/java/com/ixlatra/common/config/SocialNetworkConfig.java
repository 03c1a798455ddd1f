/*
 * Groups the known computers and users with the per-computer and per-user settings. The computers
 * and users items are converted to and from XML by their named transformers; UsersXmlTransformer
 * writes one "user" element per map value. The two sets are collections whose entries are told
 * apart by "guid" and "userId". clear empties all four in place.
 */
package com.ixlatra.common.config;

import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigCollectionId;
import com.renrilin.config.annotation.ConfigDev;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.annotation.ConfigIgnoreDefaults;
import com.renrilin.xml.annotation.XmlTransformer;

public final class SocialNetworkConfig implements IConfigComponent {
    private static final long serialVersionUID = -5953013017416452105L;

    @ConfigId("computers")
    @ConfigDev
    @XmlTransformer(ComputersXmlTransformer.class)
    @ConfigIgnoreDefaults
    public ComputersConfigItem computers = new ComputersConfigItem();

    @ConfigId("users")
    @ConfigDev
    @XmlTransformer(UsersXmlTransformer.class)
    @ConfigIgnoreDefaults
    public UsersConfigItem users = new UsersConfigItem();

    @ConfigCollectionId(id = "computerConfigs", childId = "computerConfig", alternativeItemId = "guid")
    @ConfigIgnoreDefaults
    public ComputerConfigSet computerConfigs = new ComputerConfigSet();

    /**
     * Entries are identified by "userId", the same ConfigId that UserConfig puts on its key field.
     */
    @ConfigCollectionId(id = "userConfigs", childId = "userConfig", alternativeItemId = "userId")
    @ConfigIgnoreDefaults
    public UserConfigSet userConfigs = new UserConfigSet();

    public SocialNetworkConfig() {
        super();
    }

    /**
     * Empties each container without replacing it, so any other reference to one of these objects
     * sees it empty afterwards.
     */
    public void clear() {
        this.computers.clear();
        this.users.clear();
        this.computerConfigs.clear();
        this.userConfigs.clear();
    }

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder();
        b.append("SocialNetworkConfig[");
        b.append("computers=").append(this.computers);
        b.append(", users=").append(this.users);
        b.append(", computerConfigs=").append(this.computerConfigs);
        b.append(", userConfigs=").append(this.userConfigs);
        b.append("]");
        return b.toString();
    }
}
