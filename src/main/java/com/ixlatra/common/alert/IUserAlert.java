/*
 * Extends the alert contract with the id of the user an alert belongs to.
 */
package com.ixlatra.common.alert;

public interface IUserAlert extends IAlert {

    int getUserId();
}
