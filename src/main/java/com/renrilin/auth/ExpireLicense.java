package com.renrilin.auth;

import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.legacy.LegacyStructure;
import com.renrilin.utils.Time;
import com.google.protobuf.Message;

/**
 * Implementation of a license that takes into account expire dates and continuation dates. Includes a 'base license'.
 *
 */
public class ExpireLicense extends License {

    private static final long serialVersionUID = 1615714430616098969L;

    /**
     * Used once the continuation period has passed; may be null, in which case an expired license
     * authorizes nothing.
     */
    private ILicense baseLicense;

    /** User is allowed to use the license until this date (or on) **/
    private Long expireDate;

    /** If the license is not renewed, user is allowed to continue using 'baseLicense' capabilities until this date (or on) **/
    private Long continueDate;

    public ExpireLicense() {
        super();
    }

    protected ExpireLicense(IPermission... permissions) {
        super(permissions);
    }

    /**
     * Whether this specific license and its base license authorizes a specific permission.
     *
     * @param requiredPermission
     *            permission you are checking against
     * @return true if the license authorizes the permission.
     */
    @Override
    public boolean isAuthorized(IPermission requiredPermission) {
        return isAuthorized(requiredPermission, true);
    }

    /**
     * Whether this specific license and its base license authorizes a specific permission.
     *
     * @param requiredPermission
     *            permission you are checking against
     * @param checkForExpired
     *            true if this method should check for the expiration date
     * @return true if the license authorizes the permission.
     */
    public boolean isAuthorized(IPermission requiredPermission, boolean checkForExpired) {
        // The redundant check reduces to: skip the date test, or the continuation date has not
        // passed; otherwise fall back to the base license, and with none deny everything.
        if (!checkForExpired || (checkForExpired && !isContinuationExpired()))
            return super.isAuthorized(requiredPermission);
        else if (baseLicense != null)
            return baseLicense.isAuthorized(requiredPermission);

        return false;
    }

    /**
     * Whether this license is expired (time-wise), but does not take into account base license continuation.
     *
     * @return true if license is expired
     */
    public boolean isExpired() {
        // Strictly less than now, so the license is still valid at the exact expire millisecond; a
        // null date never expires.
        return (expireDate != null && expireDate < Time.getNowInMillis());
    }

    /**
     * Whether the continuation time of this license plus the baseLicense is expired.
     *
     * @return true if license is expired
     */
    public boolean isContinuationExpired() {
        // Without a continuation date the continuation ends exactly when the license expires.
        if (continueDate != null) {
            return continueDate < Time.getNowInMillis();
        } else {
            return isExpired();
        }
    }

    /**
     * Get the time at which the license expires. After this time, the license functions as its baseLicense until the
     * continuationDate.
     *
     * @return absolute date in milliseconds at which the license expires (if expiring)
     */
    public Long getExpireDate() {
        return expireDate;
    }

    /**
     * Set the time at which the license expires. After this time, the license functions as its baseLicense until the
     * continuationDate.
     *
     * @param expireDate
     *            absolute date in milliseconds at which the license expires (if expiring)
     */
    public void setExpireDate(Long expireDate) {
        this.expireDate = expireDate;
    }

    /**
     * Get the continuation time, this is the time which the license may be used as its baseLicense if the license is
     * not renewed
     *
     * @return absolute date in milliseconds at which the license expires without renewal
     */
    public Long getContinueDate() {
        return continueDate;
    }

    /**
     * Set the continuation time, this is the time which the license may be used as its baseLicense if the license
     * is not renewed.
     *
     * @param continueDate
     *            absolute date in milliseconds at which the license expires without renewal
     */
    public void setContinueDate(Long continueDate) {
        // A continuation date is only meaningful after an expire date, so the expire date must be
        // set first.
        assert (continueDate == null || expireDate != null);
        this.continueDate = continueDate;
    }

    public ILicense getBaseLicense() {
        return baseLicense;
    }

    public void setBaseLicense(ILicense baseLicense) {
        this.baseLicense = baseLicense;
    }

    @Override
    protected void tos(StringBuffer buffer) {
        super.tos(buffer);

        // The continuation date is printed only when an expire date is also set.
        if (expireDate != null) {
            buffer.append(", expireDate=" + Time.getTimeString(expireDate));
            if (isExpired())
                buffer.append(" EXPIRED");
            if (continueDate != null) {
                buffer.append(", continueDate=" + Time.getTimeString(continueDate));
                if (isContinuationExpired())
                    buffer.append(" CONTINUATION EXPIRED");
            }
        }

        if (baseLicense != null)
            buffer.append(", baseLicense=" + baseLicense);
    }

    @Override
    public void fromProtobuf(Message m)
            throws ProtoException {
        // The try/catch only rethrows; a null or non-LegacyLicense message falls to the else
        // branch.
        if (m != null && m instanceof LegacyStructure.LegacyLicense)
            try {
                LegacyStructure.LegacyLicense incomingLicense = (LegacyStructure.LegacyLicense) m;
                super.fromProtobuf(incomingLicense);

                // Only the first child license is read, matching the single child written by
                // toProtobuf.
                if (incomingLicense.getChildLicensesCount() > 0) {
                    LegacyStructure.LegacyLicense baseLicenseProto = incomingLicense.getChildLicenses(0);
                    // The child's license type picks the concrete class so nested expire dates
                    // survive a round trip.
                    if (baseLicenseProto.getLicenseType() == LegacyStructure.LicenseType.EXPIRE_LICENSE) {
                        baseLicense = new ExpireLicense();
                    } else {
                        baseLicense = new License();
                    }
                    baseLicense.fromProtobuf(baseLicenseProto);
                }

                // Absent fields leave existing values untouched rather than clearing them to null.
                if (incomingLicense.hasContinueDate()) {
                    this.continueDate = incomingLicense.getContinueDate();
                }

                if (incomingLicense.hasExpireDate()) {
                    this.expireDate = incomingLicense.getExpireDate();
                }
            } catch (ProtoException pe) {
                throw pe;
            }
        else {
            throw new ProtoException("Could not deserialize ExpireLicense. The incoming protobuf message is invalid.");
        }

    }

    @Override
    public Message toProtobuf() {
        // Starts from the plain License fields, then overrides the type so readers rebuild an
        // ExpireLicense.
        LegacyStructure.LegacyLicense.Builder builder = ((LegacyStructure.LegacyLicense) super.toProtobuf()).toBuilder();
        builder.setLicenseType(LegacyStructure.LicenseType.EXPIRE_LICENSE);

        if (baseLicense != null)
            builder.addChildLicenses((LegacyStructure.LegacyLicense) baseLicense.toProtobuf());
        if (continueDate != null)
            builder.setContinueDate(continueDate);
        if (expireDate != null)
            builder.setExpireDate(expireDate);

        // Only checked when assertions are enabled.
        assert (builder.isInitialized());
        return builder.build();
    }
}
