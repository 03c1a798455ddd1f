/*
 * Maps three kinds of security key to one-byte ids and back, and parses their names.
 */
package com.renrilin.backup;

import com.renrilin.exception.DebugRuntimeException;

//TODO make sure any new names are unique
public enum SecurityKeyType {
	
	AccountPassword(0x01),
	PrivatePassword(0x02),
	CustomKey(0x03);
	
	private final byte id;
	
	private SecurityKeyType(int id){
		this.id = (byte)id;
	}
	
	public byte id(){
		return id;
	}
	
	/**
	 * Unknown ids throw RuntimeException rather than returning null.
	 */
	public static SecurityKeyType fromId(byte id){
		if ( id==AccountPassword.id ){
			return AccountPassword;
		}
		if ( id==PrivatePassword.id ){
			return PrivatePassword;
		}
		if ( id==CustomKey.id ){
			return CustomKey;
		}
		throw new RuntimeException("Invalid SecurityKeyType id=" + id);
	}

	/**
	 * Null gives null. A name that does not exactly match a constant, case included, throws
	 * DebugRuntimeException.
	 */
	public static SecurityKeyType fromString(String name){
		
		if ( name==null ) return null;
		
		try {
		
			return SecurityKeyType.valueOf(name);
			
		} catch ( Exception e ){
			throw new DebugRuntimeException("Invalid SecurityKeyType name=" + name);
		}
		
	}

}
