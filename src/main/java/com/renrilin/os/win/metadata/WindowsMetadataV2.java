/*
 * Extends the Windows attribute record with access and creation times and with ACL entries as
 * text. It overrides the metadata id so the two record kinds report different ids, while this one
 * keeps the inherited flags field.
 */
package com.renrilin.os.win.metadata;

import java.util.Arrays;

public class WindowsMetadataV2 extends WindowsMetadataV1 {

    private static final long serialVersionUID = -7922970112234717918L;

    private long accessDate;

    private long createDate;

    /**
     * The setter stores this array and the getter returns it as is, so callers share one array. It
     * holds one string per entry, the same type AclEntryUtil.fromAclEntryList returns.
     */
    private String[] aclText;

    @Override
    public short getMetadataId() {
        return 32034;
    }

    public long getAccessDate() {
        return accessDate;
    }

    public void setAccessDate(long accessDate) {
        this.accessDate = accessDate;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public String[] getAclText() {
        return aclText;
    }

    public void setAclText(String[] acls) {
        this.aclText = acls;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("WindowsMetadataV2[");
        sb.append(super.toString());
        sb.append(", accessDate=").append(accessDate);
        sb.append(", createDate=").append(createDate);
        sb.append(", aclText=").append(Arrays.toString(aclText));
        sb.append("]");
        return sb.toString();
    }

}
