package com.ixlatra.service.ui.message;

/**
 * Marker interface indicating that the authentication can be bypassed for a "legacy message".
 */
public interface IHttpNoAuthLegacyMessage {

}
