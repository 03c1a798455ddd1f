package com.renrilin.messaging;

/**
 * Marker interface for peer.
 */
public interface IPeerMessageProvider extends IMessageProvider {

}
