/*
 * Holds a license's name, key, reference id and the set of permission value strings it grants, and
 * answers authorization checks against those strings. Mutators and readers lock on the permissions
 * set, and each mutation drops the cached permsList so that getPermissions rebuilds it from the
 * strings on next use. Conversion to and from the legacy protobuf license message carries these
 * fields. toString fixes the outer layout and lets subclasses append their own details through
 * tos.
 */
package com.renrilin.auth;

import com.renrilin.perm.PermissionUtils;
import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.legacy.LegacyStructure;
import com.renrilin.utils.LangUtils;
import com.google.protobuf.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class License implements ILicense, IProtobufSerializable {

    private static final long serialVersionUID = -3663573021611479788L;

    private String name;
    private String key;
    private String referenceId;
    /**
     * Stores IPermission.getValue() strings rather than permission objects, so adding two
     * permissions with the same value keeps one entry; this set is also the lock for all
     * permission state.
     */
    private final Set<String> permissions = new HashSet<String>();
    /**
     * Lazily built view of the permissions; being transient, it is null after Java deserialization
     * and getPermissions rebuilds it.
     */
    private transient List<IPermission> permsList;

    public License() {
        super();
    }

    public License(IPermission... permissions) {
        super();
        addPermissions(permissions);
    }

    public interface Permission {
        public static final String SUPERUSER = "SUPERUSER";
    }

    public void addPermissions(Collection<IPermission> perms) {
        synchronized (permissions) {
            for (IPermission perm : perms) {
                permissions.add(perm.getValue());
            }
            // Clearing the cache here is what lets the next getPermissions call see the added
            // values.
            permsList = null;
        }
    }

    public void addPermissions(IPermission... perms) {
        synchronized (permissions) {
            for (IPermission perm : perms) {
                permissions.add(perm.getValue());
            }
            permsList = null;
        }
    }

    public void removePermissions(IPermission... perms) {
        synchronized (permissions) {
            for (IPermission perm : perms) {
                permissions.remove(perm.getValue());
            }
            permsList = null;
        }
    }

    @Override
    public boolean isAuthorized(IPermission requiredPermission) {
        // PermissionUtils matches against the resolved list, so stored strings that don't resolve
        // to a permission play no part in the check.
        return PermissionUtils.isAuthorized(requiredPermission, getPermissions());
    }

    /**
     * Get the list of permissions present in this license
     */
    public List<IPermission> getPermissions() {
        // synchronized to avoid duplicate building of the list
        synchronized (permissions) {
            // The list is rebuilt only on first use or after a mutation; until then every caller
            // gets the same list instance.
            if (permsList == null) {
                permsList = new ArrayList<IPermission>();
                for (String s : permissions) {
                    // Value strings that PermissionUtils cannot map come back null and are left
                    // out, so the list can be shorter than the set.
                    IPermission perm = PermissionUtils.getPermission(s);
                    if (perm != null) {
                        permsList.add(perm);
                    }
                }
            }
            return permsList;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    protected String getReferenceId() {
        return referenceId;
    }

    protected void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    protected String toStringPermissions() {
        synchronized (permissions) {
            return String.valueOf(permissions);
        }
    }

    @Override
    public final String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        tos(buffer);
        buffer.append(" ]");
        return buffer.toString();
    }

    protected void tos(StringBuffer buffer) {
        final String refId = getReferenceId();
        // A missing reference id prints as na.
        buffer.append((refId != null) ? refId : "na");

        if (LangUtils.hasValue(getKey()) && !"0000000000000000".equals(getKey())) {
            buffer.append(", key=" + key);
        }

        buffer.append(", permissions=" + toStringPermissions());
    }

    @Override
    public Message toProtobuf() {
        LegacyStructure.LegacyLicense.Builder builder = LegacyStructure.LegacyLicense.newBuilder();
        LegacyStructure.LicenseType licenseType = LegacyStructure.LicenseType.LICENSE;
        builder.setLicenseType(licenseType);

        if (key != null) {
            builder.setKey(key);
        }

        if (name != null) {
            builder.setName(name);
        }

        if (referenceId != null) {
            builder.setReferenceId(referenceId);
        }

        if (permissions != null) {
            // Every permission string is written, and the type is always LICENSE here; a subclass
            // sets its own type on the rebuilt message.
            builder.addAllPermissions(permissions);
        }

        return builder.build();
    }

    @Override
    public void fromProtobuf(Message m) throws ProtoException {
        // Anything other than a LegacyLicense, including null, is rejected with a ProtoException.
        if (m != null && m instanceof LegacyStructure.LegacyLicense) {
            LegacyStructure.LegacyLicense incomingLicense = (LegacyStructure.LegacyLicense) m;

            // Only fields present in the message overwrite current values; absent ones keep what
            // this object already held.
            if (incomingLicense.hasKey()) {
                key = incomingLicense.getKey();
            }

            if (incomingLicense.hasName()) {
                name = incomingLicense.getName();
            }

            if (incomingLicense.hasReferenceId()) {
                referenceId = incomingLicense.getReferenceId();
            }

            // An empty permission list in the message leaves the existing set untouched instead of
            // clearing it.
            if (incomingLicense.getPermissionsCount() > 0) {
                permissions.clear();
                for (String p : incomingLicense.getPermissionsList()) {
                    permissions.add(p);
                }
            }

        } else {
            throw new ProtoException("Could not deserialize " + this.getClass().getCanonicalName()
                    + " . The incoming protobuf message is invalid.");
        }

    }

}
