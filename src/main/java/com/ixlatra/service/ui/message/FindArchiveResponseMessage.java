/*
 * Answers a find archive request with the properties of the archive that was found, empty until
 * setArchive is called.
 */
package com.ixlatra.service.ui.message;

import java.util.Properties;

public class FindArchiveResponseMessage extends AbstractServiceResponseMessage {

    static private final long serialVersionUID = -5331001871165800550L;

    private Properties archive = new Properties();

    public FindArchiveResponseMessage() {

    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    public void setArchive(Properties details) {
        // Clears first so that no keys from an earlier archive remain; a null argument throws
        // NullPointerException.
        archive.clear();
        archive.putAll(details);
    }

    public Properties getArchive() {
        return archive;
    }

    @Override
    public void fromObject(Object object) {
        super.fromObject(object);
        FindArchiveResponseMessage msg = (FindArchiveResponseMessage) object;
        // This shares the sender's Properties, unlike setArchive, which copies the entries.
        this.archive = msg.archive;
    }
}
