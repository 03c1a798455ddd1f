/*
 * Response to an account request. Besides the inherited errors it carries a user-license flag, the
 * computer name tied to the license key, an archive size in bytes and a computer count. The sender
 * fills each one through its setter.
 */
package com.ixlatra.service.ui.message;

public class AccountResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 4969329934109532736L;

    private boolean userLicense;
    private String licenseKeyComputerName;
    private long cpcArchiveSizeInBytes;
    private int computerCount;

    @Override
    public long getRemoteId() {
        // Matches serialVersionUID.
        return 4969329934109532736L;
    }

    @Override
    public void fromObject(Object o) {
        // Copies the errors first and then the four account fields; a field added to this class
        // must also be copied here or it is lost.
        super.fromObject(o);
        AccountResponseMessage msg = (AccountResponseMessage) o;
        this.licenseKeyComputerName = msg.licenseKeyComputerName;
        this.cpcArchiveSizeInBytes = msg.cpcArchiveSizeInBytes;
        this.userLicense = msg.userLicense;
        this.computerCount = msg.computerCount;
    }

    public boolean isUserLicense() {
        return this.userLicense;
    }
    
    public void setUserLicense(boolean userLicense) {
        this.userLicense = userLicense;
    }

    public String getLicenseKeyComputerName() {
        return this.licenseKeyComputerName;
    }

    public void setLicenseKeyComputerName(String licenseKeyComputerName) {
        this.licenseKeyComputerName = licenseKeyComputerName;
    }

    public void setCpcArchiveSizeInBytes(long cpcArchiveSizeInBytes) {
        this.cpcArchiveSizeInBytes = cpcArchiveSizeInBytes;
    }

    public long getCpcArchiveSizeInBytes() {
        return this.cpcArchiveSizeInBytes;
    }

    public void setComputerCount(int computerCount) {
        this.computerCount = computerCount;
    }

    public int getComputerCount() {
        return this.computerCount;
    }
}
