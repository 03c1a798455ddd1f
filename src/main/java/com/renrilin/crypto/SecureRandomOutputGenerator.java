package com.renrilin.crypto;

import java.io.IOException;
import java.security.SecureRandom;

/**
 * Create secure random bytes on standard output.
 */
public class SecureRandomOutputGenerator {
	
	public static void main(String[] args) throws IOException {
		
    	String osName = System.getProperty("os.name").toLowerCase();         
	    
    	SecureRandom secureRandom = null;
    	
    	try {
	        if (osName.indexOf("win") >= 0) {
	            secureRandom = SecureRandom.getInstance("Windows-PRNG");
	        } else {
	            // point the entropy source at /dev/./urandom before getting the native generator
	            System.setProperty("java.security.egd", "file:/dev/./urandom");
	            secureRandom = SecureRandom.getInstance("NativePRNG");
	        }
    	} catch (Exception e) {
    		System.out.println("Unable to get correct SecureRandom algorithm");
    		return;
    	}
    	
    	// Block the reads and infinitely write full reads
        byte[] bytes = new byte[32]; 
        while (true) { 
        	secureRandom.nextBytes(bytes);
        	System.out.write(bytes);
        }
	}
}
