/*
 * Finishes a child file-versions response before it is sent back. It decrypts the result with the
 * data key carried by the originating request, then marks which entries match the configured
 * hidden-file patterns. The request must be a GetChildrenFileVersionsMessage and the response a
 * GetChildrenFileVersionsResultMessage, or the casts fail.
 */
package com.ixlatra.service.ui.http.messageHandler;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.BadRequestException;
import com.ixlatra.service.ui.http.HttpHandlerException;
import com.ixlatra.service.ui.message.GetChildrenFileVersionsMessage;
import com.ixlatra.service.ui.message.GetChildrenFileVersionsResultMessage;
import com.ixlatra.service.ui.message.IHttpMessage;
import com.renrilin.backup.DataKey;
import com.renrilin.crypto.CryptoException;
import com.renrilin.messaging.IMessage;
import com.renrilin.utils.OsPatternList;

public class GetChildrenFileVersionsResponseMessageHandler extends AResponseMessageHandler {
    public GetChildrenFileVersionsResponseMessageHandler(final CPService app) {
        super(app);
    }

    @Override
    public void handle(final IMessage request, final IHttpMessage response) throws HttpHandlerException {
        final GetChildrenFileVersionsResultMessage versionsMessage = (GetChildrenFileVersionsResultMessage) response;
        final GetChildrenFileVersionsMessage requestVersionsMessage = (GetChildrenFileVersionsMessage)request;
        // The key comes from the request, not the response, so the two messages must belong to the
        // same exchange.
        final DataKey key = requestVersionsMessage.getDataKey();
        try {
            versionsMessage.decrypt(key);
        } catch (CryptoException e) {
            // If we have any failure in decrypting then we're send back a bad request error.
            throw new BadRequestException("Unable to decrypt secure file versions.", e);
        }

        // Hidden ids are marked only after decryption succeeds, since a failed decrypt has already
        // left by throwing BadRequestException.
        final OsPatternList hiddenPatternList = app.getConfig().serviceBackup.hiddenFiles.getValue();
        versionsMessage.setHiddenFileIds(hiddenPatternList);
    }

}
