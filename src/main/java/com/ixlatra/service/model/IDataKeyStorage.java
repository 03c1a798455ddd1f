/*
 * Contract for reading and saving the login DataKey, implemented by DataKeyStorage.
 */
package com.ixlatra.service.model;

import com.renrilin.backup.DataKey;

public interface IDataKeyStorage {

    public DataKey getLoginKey();

    public void saveLoginKey(DataKey loginKey);

}
