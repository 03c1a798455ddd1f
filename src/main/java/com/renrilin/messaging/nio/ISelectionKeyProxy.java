/*
 * Interest toggles over a selection key, used by Context to add or drop read, write and connect
 * interest and to cancel the key.
 */
package com.renrilin.messaging.nio;

public interface ISelectionKeyProxy {
	
	public void addWriteInterest();
	public void removeWriteInterest();
	public boolean hasWriteInterest();
	
	public void addReadInterest();
	public void removeReadInterest();
	public boolean hasReadInterest();
	
	public void removeConnectInterest();
	
	public void cancelKey();
	
}
