/*
 * Converts RSA keys between key objects, raw encodings and Base64 text: public keys use the X.509
 * encoding, private keys PKCS#8, and all decoding goes through one shared RSA KeyFactory built at
 * class load. Bad Base64 text becomes IllegalArgumentException, while malformed key bytes surface
 * as GeneralSecurityException.
 */
package com.renrilin.crypto;

import com.renrilin.utils.Base64;
import com.renrilin.utils.Base64DecodingException;
import com.renrilin.utils.ByteArray;
import com.twmacinta.util.MD5;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class RSAKeyUtility {

	private static final String RSA = "RSA";
	private final static KeyFactory keyFactory;
	static {
		// If the platform lacks RSA, the RuntimeException aborts class initialisation, so every
		// later use of this class fails.
		try {
			keyFactory = KeyFactory.getInstance(RSA);
        } catch (NoSuchAlgorithmException e) {
        	throw new RuntimeException(e);
        }
	}
	
	public static KeyPair generateKeyPair(int keySize) {
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance(RSA);
			// Each key pair draws on a freshly created, already seeded generator rather than the
			// shared one.
			g.initialize(keySize, SecureRandomUtil.getNewInstance());
			return g.generateKeyPair();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static String getChecksum(PublicKey publicKey) {
		// The fingerprint is the MD5 of the X.509 encoding in hex, so equal keys always give the
		// same string.
		return ByteArray.asHex(MD5.generateChecksum(publicKey.getEncoded()));
	}
	
	public static String getBase64Encoded(PublicKey publicKey) {
		return getBase64Encoded(new X509PublicKey(publicKey.getEncoded()));
	}
	
	public static String getBase64Encoded(X509PublicKey publicKeyX509) {
		return Base64.encodeWithoutWhitespace(publicKeyX509.array());
	}
	
	public static X509PublicKey getX509PublicKey(String publicKeyBase64) {
		try {
			return new X509PublicKey(Base64.decode(publicKeyBase64));
		} catch (Base64DecodingException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * Decodes the text, then delegates to the byte[] overload; the catch covers only the Base64
	 * step.
	 */
	public static PublicKey getPublicKey(String base64Encoded) throws GeneralSecurityException {
		try {
			byte[] x509Encoded = Base64.decode(base64Encoded);
			return getPublicKey(x509Encoded);
		} catch (Base64DecodingException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	public static PublicKey getPublicKey(byte[] x509Encoded) throws GeneralSecurityException {
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(x509Encoded);
		return keyFactory.generatePublic(keySpec);
	}
	
	public static String getBase64Encoded(PrivateKey privateKey) {
		return Base64.encodeWithoutWhitespace(privateKey.getEncoded());
	}
	
	/**
	 * Uses Base64.encode instead of encodeWithoutWhitespace, so the text can contain line breaks.
	 */
	public static String getBase64EncodedWithNewlines(PrivateKey privateKey) {
		return Base64.encode(privateKey.getEncoded());
	}
	
	public static PrivateKey getPrivateKey(String base64Encoded) throws GeneralSecurityException {
		try {
			byte[] pkcs8Encoded = Base64.decode(base64Encoded);
			return getPrivateKey(pkcs8Encoded);
		} catch (Base64DecodingException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	public static PrivateKey getPrivateKey(byte[] pkcs8Encoded) throws GeneralSecurityException {
		PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(pkcs8Encoded);
		return keyFactory.generatePrivate(keySpec);
	}
	
}
