/*
 * Answers a slave version request with the responder's version and minimum version and whether the
 * slave is authorized, plus, optionally, newer mount information and the provider's cluster id
 * with its social network snapshot. Unlike the request, it nests the inherited peer response
 * fields. toProtobuf always embeds super.toProtobuf(), and fromProtobuf hands that part back to
 * the superclass when it is present. Each optional part is written only when non-null and read
 * only when present, so any existing value is kept otherwise.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.peer.message.IVersionMessage;
import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.message.PeerResponseMessage;
import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.common.CoreStructure;
import com.renrilin.protos.shared.legacy.LegacyMessages;
import com.renrilin.protos.shared.legacy.LegacyStructure;
import com.google.protobuf.Message;

public class CPCSlaveVersionResponseMessage extends PeerResponseMessage
	                                          implements ICPCSourceMessage,
			                                                 ISecureMessage,
			                                                 IVersionMessage,
			                                                 IProtobufSerializable
{

    private static final long serialVersionUID = 7497247104854324461L;

    private long version;
    private long minimumVersion;
    private boolean authorized;
    private TargetComputerUsage newerMountInfo;
    /**
     * Boxed so that null can mean no provider id was sent; toProtobuf then omits the field.
     */
    private Long providerClusterGuid;
    private CPCSocialNetworkChangedMessage providerSocialNetwork;

    public CPCSlaveVersionResponseMessage() {
        super();
    }

    /**
     * The optional parts stay null until setNewerMountInfo or setProviderSocialNetwork is called.
     */
    public CPCSlaveVersionResponseMessage( long version, long minimumVersion, boolean authorized ) {
        this.version = version;
        this.minimumVersion = minimumVersion;
        this.authorized = authorized;
    }

    @Override
    public long getVersion() {
        return version;
    }

    @Override
    public long getMinimumVersion() {
        return minimumVersion;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    /**
     * @return the newerMountInfo
     */
    public TargetComputerUsage getNewerMountInfo() {
        return newerMountInfo;
    }

    /**
     * @param newerMountInfo
     *            the newerMountInfo to set
     */
    public void setNewerMountInfo( TargetComputerUsage newerMountInfo ) {
        this.newerMountInfo = newerMountInfo;
    }

    /**
     * @return the providerClusterGuid
     */
    public Long getProviderClusterGuid() {
        return providerClusterGuid;
    }

    /**
     * @return the providerSocialNetwork
     */
    public CPCSocialNetworkChangedMessage getProviderSocialNetwork() {
        return providerSocialNetwork;
    }

    /**
     * @param providerSocialNetwork
     *            the providerSocialNetwork to set
     */
    public void setProviderSocialNetwork( Long providerClusterGuid, CPCSocialNetworkChangedMessage providerSocialNetwork ) {
        this.providerClusterGuid = providerClusterGuid;
        this.providerSocialNetwork = providerSocialNetwork;
    }

    @Override
    public long getRemoteId() {
        // Returns the same constant as serialVersionUID.
        return 7497247104854324461L;
    }

    @Override
    public void fromObject(Object o) {
        // Copies values and references only, not the inherited peer response state, so the mount
        // info and the social network object end up shared with the source.
        CPCSlaveVersionResponseMessage m = (CPCSlaveVersionResponseMessage)o;
        this.version = m.version;
        this.minimumVersion = m.minimumVersion;
        this.authorized = m.authorized;
        this.newerMountInfo = m.newerMountInfo;
        this.providerClusterGuid = m.providerClusterGuid;
        this.providerSocialNetwork = m.providerSocialNetwork;
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        if(message == null || !(message instanceof LegacyMessages.CPCSlaveVersionResponseMessage))
            throw new ProtoException("Could not deserialize " + this.getClass().getCanonicalName() + ". The incoming protobuf message is invalid.");
        
        LegacyMessages.CPCSlaveVersionResponseMessage msg = (LegacyMessages.CPCSlaveVersionResponseMessage)message;
        
        // The peer response part is restored before this message's own fields; when it is absent,
        // the inherited state is left as it is.
        if(msg.hasPeerResponse())
            super.fromProtobuf(msg.getPeerResponse());
        
        this.version = msg.getVersion();
        this.minimumVersion = msg.getMinimumVersion();
        this.authorized = msg.getAuthorized();
        
        if(msg.hasNewerMountInfo()) {
            TargetComputerUsage u = new TargetComputerUsage();
            u.fromProtobuf(msg.getNewerMountInfo());
            this.newerMountInfo = u;
        }
        
        // hasProviderClusterGuid tells an unsent id from a zero one, so a sent 0 arrives as Long 0
        // rather than null.
        if(msg.hasProviderClusterGuid()) {
            this.providerClusterGuid = msg.getProviderClusterGuid();
        }
        
        // The nested message is rebuilt through its own fromProtobuf, which restores its peer
        // response, its lists and its flags.
        if(msg.hasProviderSocialNetworkChangedMessage()) {
            CPCSocialNetworkChangedMessage s = new CPCSocialNetworkChangedMessage();
            s.fromProtobuf(msg.getProviderSocialNetworkChangedMessage());
            this.providerSocialNetwork = s;
        }
    }

    @Override
    public Message toProtobuf() {
        LegacyMessages.CPCSlaveVersionResponseMessage.Builder builder = LegacyMessages.CPCSlaveVersionResponseMessage.newBuilder();
        
        // Writes the peer response every time; the cast relies on the superclass producing a
        // CoreStructure.PeerResponseMessage.
        builder.setPeerResponse((CoreStructure.PeerResponseMessage) super.toProtobuf());
        builder.setVersion(this.version);
        builder.setMinimumVersion(this.minimumVersion);
        builder.setAuthorized(this.authorized);
        
        if(this.newerMountInfo != null)
            builder.setNewerMountInfo((LegacyStructure.TargetComputerUsage) this.newerMountInfo.toProtobuf());
        
        if(this.providerClusterGuid != null)
            builder.setProviderClusterGuid(this.providerClusterGuid);
        
        if(this.providerSocialNetwork != null)
            builder.setProviderSocialNetworkChangedMessage((LegacyMessages.CPCSocialNetworkChangedMessage) this.providerSocialNetwork.toProtobuf());
        
        // Runs only with assertions enabled; without them, build() still throws on a missing
        // required field.
        assert(builder.isInitialized());  // Fail early
        return builder.build();
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append( getClass().getSimpleName() ).append( "@" ).append( hashCode() ).append( "[ " );
        buffer.append( "version=" ).append( version );
        buffer.append( ", minimumVersion=" ).append( minimumVersion );
        buffer.append( ", authorized=" ).append( authorized );
        // Optional parts are printed only when set, so a plain response shows just its version,
        // minimum version and authorized flag.
        if ( newerMountInfo != null )
            buffer.append( ", newerMountInfo=" ).append( newerMountInfo );
        if ( providerClusterGuid != null )
            buffer.append( ", providerClusterGuid=" ).append( providerClusterGuid );
        if ( providerSocialNetwork != null )
            buffer.append( ", providerSocialNetwork=" ).append( providerSocialNetwork );
        buffer.append( " ]" );
        return buffer.toString();
    }
}
