package com.renrilin.messaging;

/**
 * Super simple interface for messages that have a Json representation.
 */
public interface IJsonMessage {

    /**
     * Create a Json representation of this class.
     * 
     * @return A string that is the representation of this object
     */
    String toJson();
}
