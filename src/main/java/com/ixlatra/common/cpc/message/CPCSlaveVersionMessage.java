/*
 * Carries a slave's version request between peers: the sender's version and minimum version, an
 * optional login key, the master cluster id, a slave-cluster flag, an optional mount version,
 * destination ids and free-form string properties. Callers fill it through the constructor and
 * setters, and toProtobuf then builds the legacy protobuf form. The receiver creates an empty
 * instance and calls fromProtobuf, or copies another instance with fromObject. The optional parts
 * are written only when non-null and read only when present, so a field that is absent leaves
 * whatever the receiving instance already held.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.MountVersionTx;
import com.ixlatra.common.peer.message.IVersionMessage;
import com.renrilin.backup.DataKey;
import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.message.PeerRequestMessage;
import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.common.CoreStructure;
import com.renrilin.protos.shared.legacy.LegacyMessages;
import com.renrilin.protos.shared.legacy.LegacyStructure;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class CPCSlaveVersionMessage extends PeerRequestMessage
	                                  implements ICPCMessage,
			                                         ISecureMessage,
			                                         IVersionMessage,
			                                         IProtobufSerializable {

    private static final long serialVersionUID = -1573560148972992577L;

    private long version;
    private long minimumVersion;
    private DataKey loginKey;
    private long masterClusterGuid;
    private boolean usingSlaveCluster;
    private MountVersionTx mountVersionTx;
    private boolean includeProviderSocialNetwork;
    private List<Long> destinationGuids;
    /**
     * Starts as an empty set so setProperty works on a fresh instance without a null check;
     * fromProtobuf replaces it only when the incoming message carries at least one property.
     */
    private Properties properties = new Properties();

    public CPCSlaveVersionMessage() {
    }

    /**
     * Leaves mountVersionTx and destinationGuids null and includeProviderSocialNetwork false until
     * their setters are called.
     */
    public CPCSlaveVersionMessage(long version, long minimumVersion, DataKey loginKey, long masterClusterGuid, boolean usingSlaveCluster) {
        super();
        this.version = version;
        this.minimumVersion = minimumVersion;
        this.loginKey = loginKey;
        this.masterClusterGuid = masterClusterGuid;
        this.usingSlaveCluster = usingSlaveCluster;
    }

    @Override
    public long getVersion() {
        return version;
    }

    @Override
    public long getMinimumVersion() {
        return minimumVersion;
    }
    
    public DataKey getLoginKey() {
        return loginKey;
    }

    public long getMasterClusterGuid() {
		return masterClusterGuid;
	}

    public boolean isUsingSlaveCluster() {
		return usingSlaveCluster;
	}

	/**
     * @return the mountVersionTx
     */
    public MountVersionTx getMountVersionTx() {
        return mountVersionTx;
    }

    /**
     * @param mountVersionTx
     *            the mountVersionTx to set
     */
    public void setMountVersionTx(MountVersionTx mountVersionTx) {
        this.mountVersionTx = mountVersionTx;
    }

    public boolean isIncludeProviderSocialNetwork() {
        return includeProviderSocialNetwork;
    }

    public void setIncludeProviderSocialNetwork(boolean includeProviderSocialNetwork) {
        this.includeProviderSocialNetwork = includeProviderSocialNetwork;
    }

    /**
     * @return the destinationGuids
     */
    public List<Long> getDestinationGuids() {
        return destinationGuids;
    }

    /**
     * @param destinationGuids
     *            the destinationGuids to set
     */
    public void setDestinationGuids(List<Long> destinationGuids) {
        this.destinationGuids = destinationGuids;
    }
    
    /**
     * Returns the live set rather than a copy, so entries added through it are serialized by
     * toProtobuf.
     */
    public Properties getProperties() {
		return properties;
	}

	public void setProperty(String name, String value) {
		this.properties.setProperty(name, value);
	}

	@Override
    public long getRemoteId() {
        // Returns the same constant as serialVersionUID.
        return -1573560148972992577L;
    }

    @Override
    public void fromObject(Object o) {
        // Copies references rather than contents, so afterwards both instances share the same
        // login key, mount version, destination list and property set; an argument of another type
        // throws ClassCastException.
        CPCSlaveVersionMessage m = (CPCSlaveVersionMessage) o;
        this.version = m.version;
        this.minimumVersion = m.minimumVersion;
        this.loginKey = m.loginKey;
        this.masterClusterGuid = m.masterClusterGuid;
        this.usingSlaveCluster = m.usingSlaveCluster;
        this.mountVersionTx = m.mountVersionTx;
        this.includeProviderSocialNetwork = m.includeProviderSocialNetwork;
        this.destinationGuids = m.destinationGuids;
        this.properties = m.properties;
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        // Rejects null or any other protobuf type with ProtoException before casting, so the cast
        // below cannot fail.
        if(message == null || !(message instanceof LegacyMessages.CPCSlaveVersionMessage))
            throw new ProtoException("Could not deserialize " + this.getClass().getCanonicalName() + ". The incoming protobuf message is invalid.");
        
        LegacyMessages.CPCSlaveVersionMessage msg = (LegacyMessages.CPCSlaveVersionMessage)message;
        
        this.version = msg.getVersion();
        this.minimumVersion = msg.getMinimumVersion(); 
        
        // The key bytes are wrapped in a new DataKey only when the field is set; otherwise the
        // current key stays.
        if(msg.hasLoginKey())
            this.loginKey = new DataKey(msg.getLoginKey().toByteArray());
        
        this.masterClusterGuid = msg.getMasterClusterGuid();
        this.usingSlaveCluster = msg.getUsingSlaveCluster();
        
        if(msg.hasMountVersionTx()) {
            MountVersionTx m = new MountVersionTx();
            m.fromProtobuf(msg.getMountVersionTx());
            this.mountVersionTx = m;
        }
        
        this.includeProviderSocialNetwork = msg.getIncludeProviderSocialNetwork();
        
        // Copied into a mutable ArrayList. An empty repeated field leaves destinationGuids
        // unchanged, so an empty list sent from one side arrives as null on a freshly constructed
        // instance.
        if(msg.getDestinationGuidsCount() > 0) {
            this.destinationGuids = new ArrayList<Long>(msg.getDestinationGuidsList());
        }
        
        if (msg.getPropertiesCount() > 0) {
			this.properties = new Properties();
			// Each value's bytes are decoded as UTF-8, matching the encoding used in toProtobuf;
			// if a key repeats, the later pair overwrites the earlier one.
			for (CoreStructure.KeyValuePair kvPair : msg.getPropertiesList()) {
				this.properties.setProperty(kvPair.getKey(), kvPair.getValue().toStringUtf8());
			}
		}
    }

    @Override
    public Message toProtobuf() {
        LegacyMessages.CPCSlaveVersionMessage.Builder builder = LegacyMessages.CPCSlaveVersionMessage.newBuilder();
        
        builder.setVersion(this.version);
        builder.setMinimumVersion(this.getMinimumVersion());
        
        // ByteString.copyFrom copies the key's array, so later changes to that array do not alter
        // the built message.
        if(this.loginKey != null)
            builder.setLoginKey(ByteString.copyFrom(this.loginKey.array()));
        
        builder.setMasterClusterGuid(this.masterClusterGuid);
        builder.setUsingSlaveCluster(this.usingSlaveCluster);
        
        if(this.mountVersionTx != null)
            builder.setMountVersionTx((LegacyStructure.MountVersionTx) this.mountVersionTx.toProtobuf());
        
        builder.setIncludeProviderSocialNetwork(this.includeProviderSocialNetwork);
        
        if(this.destinationGuids != null) {
            for(Long destGuid : this.destinationGuids) {
                builder.addDestinationGuids(destGuid);
            }
        }
        
        if (this.properties != null) {
			// Each property name becomes one KeyValuePair whose value is the UTF-8 bytes of its
			// string; for example, setProperty("os.name", "x") yields key "os.name" with the
			// single byte of "x" as its value.
			for (Object key : Collections.list(this.properties.propertyNames())) {
				CoreStructure.KeyValuePair.Builder kvPair = CoreStructure.KeyValuePair.newBuilder();
				kvPair.setKey(key.toString()).setValue(
						ByteString.copyFromUtf8(this.properties.getProperty((String) key)));
				builder.addProperties(kvPair);
			}
		}
        
        // Checked only when assertions are enabled with -ea; otherwise build() itself throws if a
        // required field is missing.
        assert(builder.isInitialized());  // Fail early
        return builder.build();
    }

    @Override
    public String toString() {
        // The login key is left out of the text, and the properties are printed by
        // Properties.toString with no label.
        StringBuilder buffer = new StringBuilder();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");

        buffer.append("version=").append(version);
        buffer.append(", minimumVersion=").append(minimumVersion);
        buffer.append(", masterClusterGuid=").append(masterClusterGuid);
        buffer.append(", usingSlaveCluster=").append(usingSlaveCluster);
        buffer.append(", mountVersionTx=").append(mountVersionTx);
        buffer.append(", includeProviderSocialNetwork=").append(includeProviderSocialNetwork);
        buffer.append(", destinationGuids=").append(destinationGuids);
        buffer.append(", ").append(properties);
        buffer.append(" ]");
        return buffer.toString();
    }
    
    /**
     * Key names for setProperty; the first four match standard Java system property names.
     */
    public interface Property {
		String OS_NAME = "os.name";
		String OS_VERSION = "os.version";
		String OS_ARCH = "os.arch";
		String JAVA_VERSION = "java.version";
		String TIMEZONE = "timezone";
	}
}
