package com.renrilin.auth;

import com.renrilin.protos.api.IProtobufSerializable;

import java.io.Serializable;

/**
 * Licenses are both Java-serializable and protobuf-serializable, so both forms must carry the same
 * fields.
 */
public interface ILicense extends Serializable, IProtobufSerializable {

    /**
     * Whether the license grants the particular permission.
     *
     * @param permission
     *            permission you are checking against
     * @return true if the license authorizes the permission.
     */
    public boolean isAuthorized(IPermission permission);

    public String getName();

    public String getKey();
}
