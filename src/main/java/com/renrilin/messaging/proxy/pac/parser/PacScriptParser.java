package com.renrilin.messaging.proxy.pac.parser;

/**
 * Performs JavaScript-based Proxy Auto-Configuration(PAC) resolution.
 */
public interface PacScriptParser {
    /**
     * @return The PAC JavaScript source
     */
    PacScriptSource getScriptSource();

    /**
     * Evaluates the PAC JavaScript for the given URL and host.
     * @param url The URL to proxy
     * @param host The destination host
     * @return The PAC script result
     */
    String evaluate(String url, String host) throws ProxyEvaluationException;
}
