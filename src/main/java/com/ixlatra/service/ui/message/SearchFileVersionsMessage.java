/*
 * Query that searches file versions with a regex and carries the backup query data, the raw
 * private key bytes and a full-path flag; SearchFileVersionsMessageHandler handles it and results
 * come back as SearchFileVersionsResultMessage.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;
import com.ixlatra.service.ui.http.messageHandler.RequestMessageHandler;
import com.ixlatra.service.ui.http.messageHandler.SearchFileVersionsMessageHandler;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.restore.BackupQueryData;

@RequestMessageHandler(SearchFileVersionsMessageHandler.class)
@ResponseType(SearchFileVersionsResultMessage.class)
public class SearchFileVersionsMessage extends ABackupQueryMessage implements IHttpMessage {
    private static final long serialVersionUID = 1978945986297440416L;

    /**
     * The regex is the only field with a setter; the key and the flag are fixed by the constructor
     * or by fromObject.
     */
    private String searchRegex;
    private boolean searchFullPath;

    private byte[] privateKey;

    public SearchFileVersionsMessage() {
    }

    public SearchFileVersionsMessage(BackupQueryData backupQueryData, String searchRegex, byte[] privateKey) {
        // The shorter constructor sets searchFullPath to false.
        this(backupQueryData, searchRegex, privateKey, false);
    }

    public SearchFileVersionsMessage(BackupQueryData backupQueryData, String searchRegex, byte[] privateKey, boolean searchFullPath) {
        super(backupQueryData);
        this.searchRegex = searchRegex;
        this.privateKey = privateKey;
        this.searchFullPath = searchFullPath;
    }

    public String getSearchRegex() {
        return searchRegex;
    }

    public void setSearchRegex(String searchRegex) {
        this.searchRegex = searchRegex;
    }

    public byte[] getPrivateKey() {
        return privateKey;
    }

    public DataKey getDataKey() {
        // Each call builds a new DataKey from the stored bytes; the array itself is not copied
        // here.
        return new DataKey(this.privateKey);
    }

    public boolean isSearchFullPath() {
        return searchFullPath;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        SearchFileVersionsMessage msg= (SearchFileVersionsMessage) o;
        this.searchRegex=msg.searchRegex;
        // The key array reference is shared with the source message, so changing its bytes affects
        // both messages.
        this.privateKey = msg.privateKey;
        this.searchFullPath = msg.searchFullPath;
    }
}
