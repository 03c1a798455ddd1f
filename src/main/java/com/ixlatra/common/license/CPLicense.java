/*
 * Extends an expiring license with a type tag and a list of child licenses that widen what it
 * authorizes. The type is stored as the reference id string and parsed back by getType, which maps
 * legacy names and falls back to PLUS for unknown ones. Authorization asks the parent class first,
 * then each child in insertion order. getValidPermissions gathers candidate permissions from this
 * license, its base and its License children, then keeps only those this license authorizes.
 * Children are written recursively into the LegacyLicense protobuf and rebuilt from it by their
 * license type tag.
 */
package com.ixlatra.common.license;

import com.renrilin.auth.ExpireLicense;
import com.renrilin.auth.ILicense;
import com.renrilin.auth.IPermission;
import com.renrilin.auth.License;
import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.legacy.LegacyStructure;
import com.renrilin.protos.shared.legacy.LegacyStructure.LegacyLicense;
import com.renrilin.utils.LangUtils;
import com.google.protobuf.Message;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CPLicense extends ExpireLicense implements IProtobufSerializable {
    private static final long serialVersionUID = -7804442204127214901L;

    public enum Type { TRIAL, FREE, PLUS, PRO };
    public static final String FREE_KEY = "0000000000000000";
    /**
     * Children consulted by isAuthorized; they are added by addLicense and fromProtobuf, never
     * removed in this class, and handed out only as a copy by getLicenses.
     */
    private final List<ILicense> childLicenses;

    @Deprecated
    private String referenceId;

    @Deprecated
    private Integer numberOfDays;

    public CPLicense() {
        super();
        this.childLicenses = new ArrayList<ILicense>();
    }

    public CPLicense(IPermission... permissions) {
        super(permissions);
        this.childLicenses = new ArrayList<ILicense>();
    }

    public Type getType() {
        // The parent's reference id wins; this field is used only when the parent's id has no
        // value, and if neither has one the license counts as FREE.
        String typeStr = LangUtils.hasValue(super.getReferenceId()) ? super.getReferenceId() : referenceId;
        if (!LangUtils.hasValue(typeStr)) {
            return Type.FREE;
        }
        try {
            // Exact enum names parse directly, e.g. "PRO" gives PRO; any other string, such as
            // "B42_TRIAL", goes to the catch below.
            return Type.valueOf(typeStr);
        } catch (Throwable t) {
            // legacy type names
            if (LangUtils.equals(typeStr, "B42_FREE")) {
                return Type.FREE;
            } else if (LangUtils.equals(typeStr, "B42_TRIAL") || LangUtils.equals(typeStr, "BIZCLOUD_TRIAL")) {
                return Type.TRIAL;
            } else if (LangUtils.equals(typeStr, "B42_PRO")) {
                return Type.PRO;
            }
            // Any string not matched above, e.g. "B42_PLUS" or a misspelled name, becomes PLUS
            // instead of failing.
            return Type.PLUS;
        }
    }

    public void setType(Type type) {
        // getType reads the parent's reference id first, so it returns this type afterwards; a
        // null type throws NullPointerException.
        setReferenceId(type.name());
    }

    @Override
    public boolean isAuthorized(IPermission requiredPerm) {
        // Calling without the flag always turns expiry checking on.
        return isAuthorized(requiredPerm, true);
    }

    @Override
    public boolean isAuthorized(IPermission requiredPerm, boolean checkForExpired) {
        boolean authorized = super.isAuthorized(requiredPerm, checkForExpired);
        if (authorized) {
            return true;
        }
        // Children are asked only after the parent denies. Each child is called through its
        // one-argument isAuthorized, so the checkForExpired value given here is not passed to
        // them.
        for (ILicense lic : this.childLicenses) {
            if (lic.isAuthorized(requiredPerm)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check the CPLicense type
     */
    public boolean isTrial() {
        return getType().equals(Type.TRIAL);
    }

    /**
     * Check the CPLicense type
     */
    public boolean isFree() {
        return getType().equals(Type.FREE);
    }

    /**
     * Add a license to the list
     */
    public void addLicense(ILicense license) {
        childLicenses.add(license);
    }

    /**
     * Return a copy of the licenses
     */
    public List<ILicense> getLicenses() {
        return new ArrayList<ILicense>(childLicenses);
    }

    public Set<IPermission> getValidPermissions() {
        // A set, so a permission granted by several licenses appears once.
        Set<IPermission> permissions = new HashSet<IPermission>();
        permissions.addAll(getPermissions());
        ILicense base = getBaseLicense();
        // Only a base that is a License adds candidates; the instanceof check already excludes
        // null.
        if (base != null && base instanceof License) {
            permissions.addAll(((License) base).getPermissions());
        }
        // Children that are not License instances add no candidates, though isAuthorized still
        // consults them during the filtering below.
        for (ILicense child : childLicenses) {
            if (child instanceof License) {
                permissions.addAll(((License) child).getPermissions());
            }
        }
        // return only the ones that are authorized
        Iterator<IPermission> iter = permissions.iterator();
        // Removing through the iterator keeps the loop valid, where removing from the HashSet
        // directly would throw ConcurrentModificationException. A candidate survives only if
        // isAuthorized(p) with expiry checking returns true.
        while (iter.hasNext()) {
            IPermission p = iter.next();
            if (!isAuthorized(p)) {
                iter.remove();
            }
        }
        return permissions;
    }

    @Override
    protected void tos(StringBuffer buffer) {
        super.tos(buffer);
        // Each non-null child's text is appended after the parent's, separated by "; ".
        for (ILicense lic : childLicenses) {
            if (lic != null) {
                buffer.append("; " + lic.toString());
            }
        }
    }

    /* API MESSAGES */

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        // Null or any message that is not a LegacyLicense skips this block and reaches the
        // ProtoException at the end.
        if (message != null && message instanceof LegacyStructure.LegacyLicense) {
            LegacyLicense protoMessage = (LegacyLicense) message;
            try {
                // Children are appended to the existing list, so calling this twice on one
                // instance adds them twice.
                super.fromProtobuf(protoMessage);
                for (LegacyLicense child : protoMessage.getChildLicensesList()) {
                    // Children without a license type are skipped. CP_LICENSE rebuilds a nested
                    // CPLicense, which then reads its own children in turn; EXPIRE_LICENSE
                    // rebuilds an ExpireLicense; any other type rebuilds a plain License.
                    if (child.hasLicenseType()) {
                        ILicense childLicense = null;
                        if (child.getLicenseType() == LegacyStructure.LicenseType.CP_LICENSE) {
                            childLicense = new CPLicense();
                        } else if (child.getLicenseType() == LegacyStructure.LicenseType.EXPIRE_LICENSE) {
                            childLicense = new ExpireLicense();
                        } else {
                            childLicense = new License();
                        }
                        childLicense.fromProtobuf(child);
                        childLicenses.add(childLicense);
                    }
                }
                return;
            } catch (ProtoException protoException) {
                // rethrow it on our way out
                throw protoException;
            }
        }
        throw new ProtoException("Could not deserialize CPLicense. The incoming protobuf message is invalid.");
    }

    @Override
    public Message toProtobuf() {
        // The cast requires the parent's toProtobuf to return a LegacyLicense.
        LegacyLicense.Builder b = (LegacyLicense.Builder) super.toProtobuf().toBuilder();

        // Overrides the type the parent set, so a CPLicense reading this message as a child
        // rebuilds a CPLicense.
        b.setLicenseType(LegacyStructure.LicenseType.CP_LICENSE);

        if (childLicenses != null) {
            for (ILicense child : childLicenses) {
                // Each child must encode to a LegacyLicense; a CPLicense child nests its own
                // children, giving a tree.
                b.addChildLicenses((LegacyLicense) child.toProtobuf());
            }
        }

        // This assert runs only when assertions are enabled; build() itself throws if required
        // fields are missing.
        assert b.isInitialized();
        return b.build();
    }
}
