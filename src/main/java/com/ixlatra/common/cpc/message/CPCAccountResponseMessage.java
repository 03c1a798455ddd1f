/*
 * Response to an account request that returns a license, password, name, archive size in bytes,
 * computer count and a user-license flag. It is filled through setters and copied from another
 * instance through fromObject, which first lets CPCResponseMessage copy its own state.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.license.CPLicense;
import com.renrilin.messaging.security.ISecureMessage;

public class CPCAccountResponseMessage extends CPCResponseMessage implements ISecureMessage {

    private static final long serialVersionUID = -1055325722576308809L;

    private CPLicense license;

    private String password;

    private boolean userLicense;

    private String name;

    /**
     * Held as a long, so sizes above the int limit of about 2.1 billion bytes still fit.
     */
    private long cpcArchiveSizeInBytes;

    private int computerCount;

    public CPCAccountResponseMessage() {
        super();
    }

    @Override
    public long getRemoteId() {
        // As in the other messages here, the id is the serialVersionUID constant.
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        // Parent state is copied first, so the base response fields match o before the six fields
        // below are taken over; the cast throws ClassCastException if o is another type.
        super.fromObject(o);
        CPCAccountResponseMessage msg = (CPCAccountResponseMessage) o;
        this.license = msg.license;
        this.name = msg.name;
        this.password = msg.password;
        this.cpcArchiveSizeInBytes = msg.cpcArchiveSizeInBytes;
        this.userLicense = msg.userLicense;
        this.computerCount = msg.computerCount;
    }

    public boolean isUserLicense() {
        return userLicense;
    }

    public void setUserLicense(boolean userLicense) {
        this.userLicense = userLicense;
    }

    public CPLicense getLicense() {
        return this.license;
    }

    public void setLicense(CPLicense license) {
        this.license = license;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCpcArchiveSizeInBytes(long cpcArchiveSizeInBytes) {
        this.cpcArchiveSizeInBytes = cpcArchiveSizeInBytes;
    }

    public long getCpcArchiveSizeInBytes() {
        return cpcArchiveSizeInBytes;
    }

    public void setComputerCount(int computerCount) {
        this.computerCount = computerCount;
    }

    public int getComputerCount() {
        return computerCount;
    }

}
