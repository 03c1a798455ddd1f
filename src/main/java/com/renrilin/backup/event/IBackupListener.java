/*
 * Declares no methods, so implementing it imposes nothing on a class.
 */
package com.renrilin.backup.event;

public interface IBackupListener {

}
