package com.renrilin.messaging.security;

/**
 * Marks a legacy message that is sent encrypted.
 */
public interface ISecureMessage {
}
