/*
 * Adds the file's ACL in text form, which MacMetadataHandler restores through ACLUtil when
 * present.
 */
package com.renrilin.os.mac.metadata;

public class MacMetadataV2 extends MacMetadataV1 {

    private static final long serialVersionUID = 3399779053890495699L;

    private String aclText;

    @Override
    public short getMetadataId() {
        return -6957;
    }

    public String getAclText() {
        return aclText;
    }

    public void setAclText(String aclText) {
        this.aclText = aclText;
    }

    /**
     * Reports only whether ACL text is present, never the text itself.
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("MacMetadataV2[");
        b.append(super.toString());
        b.append(", hasACL = ").append(aclText != null);
        b.append("]");
        return b.toString();
    }
}
