package com.renrilin.messaging.ui;

import com.renrilin.messaging.IMessage;

/**
 * Marker interface for messages.
 */
public interface ISessionMessage extends IMessage {}
