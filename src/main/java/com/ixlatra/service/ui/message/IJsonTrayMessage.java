package com.ixlatra.service.ui.message;

/**
 * Marker interface indicating that a messages is from/to a JsonTray.
 *
 */
public interface IJsonTrayMessage extends IBaseTrayMessage {

}
