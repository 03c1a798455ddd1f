/*
 * Maps numeric type ids to message classes and creates message instances by id.
 */
package com.renrilin.messaging;

public interface IMessageFactory {

    void addType(long typeId, Class<?> msgType);

    IMessage newInstance(long msgTypeId);

    boolean hasType(short id);
}
