package com.renrilin.protos.api;

import com.google.protobuf.Message;

/**
 * A class that can be written to and read from its protocol buffer message.
 */
public interface IProtobufSerializable<T extends Message> {

    T toProtobuf();

    void fromProtobuf(Message message) throws ProtoException;
}
