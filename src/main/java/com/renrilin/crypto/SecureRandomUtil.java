/*
 * Picks a platform-specific SecureRandom, seeds it eagerly and shares one instance through the
 * static helpers; getNewInstance builds another one by the same steps.
 */
package com.renrilin.crypto;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;

public final class SecureRandomUtil {
	
	private static final Logger log = LoggerFactory.getLogger(SecureRandomUtil.class);
	
	private static final String SAFE_DEV_URANDOM_PATH = "file:/dev/./urandom";

	/**
	 * Must stay below the log field: static fields initialise in order, and the fallback path logs
	 * a warning.
	 */
	private final static SecureRandom instance = SecureRandomUtil.getPlatformDependentSecureRandom();

	public static void nextBytes(byte[] bytes) {
		instance.nextBytes(bytes);
	}

	public static long nextLong() {
		return instance.nextLong();
	}

	/**
	 * Returns the int draw widened to long, so values stay within the int range.
	 */
	public static long nextInt() {
		return instance.nextInt();
	}

	public static SecureRandom getNewInstance() {
		return getPlatformDependentSecureRandom();
	}

	/**
	 * Most of code is duplicated from SecureRandomOutputGenerator
	 */
	private static SecureRandom getPlatformDependentSecureRandom() {
		SecureRandom secureRandom;
		try {
			if (SystemProperties.isOs(Os.Windows)) { // Windows
				Provider provider = Security.getProvider("SunMSCAPI");
				secureRandom =  SecureRandom.getInstance("Windows-PRNG", provider);
			} else { // Unix, Linux, Mac
				try {
					// Tries the non-blocking native generator first; only if it is missing is the
					// entropy property set and NativePRNG used.
					secureRandom = SecureRandom.getInstance("NativePRNGNonBlocking");
				} catch (NoSuchAlgorithmException e) {
					SystemProperties.setProperty("java.security.egd", SAFE_DEV_URANDOM_PATH);
					secureRandom = SecureRandom.getInstance("NativePRNG");
				}
			}
		} catch (NoSuchAlgorithmException e) {
			// A NoSuchAlgorithmException from either branch ends here, giving the platform default
			// with a warning that names its algorithm.
			secureRandom = new SecureRandom();
			
			log.warn("Unable to find preferred SecureRandom algorithm for platform. Using default implementation with algorithm {}.", secureRandom.getAlgorithm());
		}
		/*
		 * Calling nextBytes makes the generator seed itself now rather than on its first real use.
		 */
		byte[] junk = new byte[32];
		secureRandom.nextBytes(junk);
		return secureRandom;
	}

}
