/*
 * Finishes a file-version search response. It decrypts the result with the data key from the
 * originating search request, then marks entries matching the configured hidden-file patterns.
 */
package com.ixlatra.service.ui.http.messageHandler;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.BadRequestException;
import com.ixlatra.service.ui.http.HttpHandlerException;
import com.ixlatra.service.ui.message.IHttpMessage;
import com.ixlatra.service.ui.message.SearchFileVersionsMessage;
import com.ixlatra.service.ui.message.SearchFileVersionsResultMessage;
import com.renrilin.backup.DataKey;
import com.renrilin.crypto.CryptoException;
import com.renrilin.messaging.IMessage;
import com.renrilin.utils.OsPatternList;

public class SearchFileVersionsResultMessageHandler extends AResponseMessageHandler {

    public SearchFileVersionsResultMessageHandler(final CPService app) {
        super(app);
    }

    @Override
    public void handle(final IMessage request, final IHttpMessage response) throws HttpHandlerException {
        final SearchFileVersionsResultMessage searchResultMessage = (SearchFileVersionsResultMessage) response;
        final SearchFileVersionsMessage searchMessage = (SearchFileVersionsMessage) request;
        // The key must come from the request that produced this result, because the response alone
        // does not supply it.
        final DataKey key = searchMessage.getDataKey();
        try {
            // Decryption happens before marking hidden ids, so the patterns are matched against
            // decrypted entries.
            searchResultMessage.decrypt(key);
        } catch (CryptoException e) {
            // If we have any failure in decrypting then we're send back a bad request error.
            throw new BadRequestException("Unable to decrypt secure file versions.", e);
        }

        // The hidden-file pattern list is read fresh on each call, so a config change applies to
        // the next response.
        final OsPatternList hiddenPatternList = app.getConfig().serviceBackup.hiddenFiles.getValue();
        searchResultMessage.setHiddenFileIds(hiddenPatternList);
    }

}
