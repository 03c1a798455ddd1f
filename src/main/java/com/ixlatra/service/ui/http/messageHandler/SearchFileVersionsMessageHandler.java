/*
 * Wraps the user's search text into a case-insensitive contains-match regex.
 */
package com.ixlatra.service.ui.http.messageHandler;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.message.SearchFileVersionsMessage;
import com.renrilin.messaging.IMessage;

public class SearchFileVersionsMessageHandler implements IRequestMessageHandler {

    @Override
    public void handle(final IMessage request, final CPService app) {
        final SearchFileVersionsMessage searchMsg = (SearchFileVersionsMessage) request;

        final String search = searchMsg.getSearchRegex();
        // With "tax", the result is "(?i).*tax.*". The text is not quoted, so any regex characters
        // in it keep their regex meaning.
        final String searchRegex = "(?i).*" + search + ".*";
        searchMsg.setSearchRegex(searchRegex);
    }
}
