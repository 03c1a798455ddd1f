package com.renrilin.messaging.proxy.pac.parser;

import java.io.IOException;

/**
 * Returns a PAC script String.
 */
public interface PacScriptSource {
    public String getScriptContent() throws IOException;
}
