package com.renrilin.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

/**
 * Create a keystore from a X509 certificate chain and a private key
 */
public class KeystoreBuilder {

	/*
	 * Read the private key from file
	 */
	private PrivateKey getPrivateKey(String filename) throws Exception {
		File keyfile = new File(filename);
		
		// Check that we can find and read the file
		if (!keyfile.exists()) {
			System.err.println("Could not find private key file " + filename);
			return null;
		}
		
		if (!keyfile.canRead()) {
			System.err.println("Cannot read private key file " + filename);
			return null;
		}
		
		// Pull key into byte array
		byte[] encodedkey  = new byte[(int)keyfile.length()];
		FileInputStream keystream = new FileInputStream(keyfile);
		keystream.read(encodedkey);
		keystream.close();
		
		// Convert bytes to private key object
		KeyFactory factory = KeyFactory.getInstance("RSA");
		return factory.generatePrivate(new PKCS8EncodedKeySpec(encodedkey));
	}
	
	/*
	 * Read the certificate from file
	 */
	private X509Certificate getCertificate(String filename) throws Exception {
		File keyfile = new File(filename);
		
		// Check that we can find and read the file
		if (!keyfile.exists()) {
			System.err.println("Could not find certificate file " + filename);
			return null;
		}
		
		if (!keyfile.canRead()) {
			System.err.println("Cannot read certificate file " + filename);
			return null;
		}
		
		// Read the certificate in X509 format
		FileInputStream keystream = new FileInputStream(keyfile);
		CertificateFactory certfactory = CertificateFactory.getInstance("X509");
		return (X509Certificate)certfactory.generateCertificate(keystream);
	}
	
	/*
	 * The certificates need to be in the same order as the chain:
	 * sort them so each cert is followed by its issuer, with the root last
	 */
	private void sortCertificates(List<X509Certificate> certs) throws Exception {
		Map<X500Principal,X509Certificate> subjects = new HashMap<X500Principal,X509Certificate>();
		Map<X500Principal,X509Certificate> issuers = new HashMap<X500Principal,X509Certificate>();
		X509Certificate root = null;
		// Find the root certificate, or segements of the chain
		for (X509Certificate cert : certs) {
			if (cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
				if (root != null) {
					throw new SecurityException("Found multiple root certificates! [" + root.getSubjectDN().getName() + ", " + cert.getSubjectDN().getName() + "]");
				}
				root = cert;
				subjects.put(cert.getSubjectX500Principal(),cert);
			} else {
				subjects.put(cert.getSubjectX500Principal(),cert);
				issuers.put(cert.getIssuerX500Principal(),cert);
			}
		}
		
		// Try to find the top of the chain
		if (root == null) {
			for (X509Certificate cert : certs) {
				X500Principal issuer = cert.getIssuerX500Principal();
				if (!subjects.containsKey(issuer)) {
					if (root != null) {
						throw new SecurityException("Found multiple root certificates! [" + root.getSubjectDN().getName() + ", " + cert.getSubjectDN().getName() + "]");
					}
					root = cert;
				}
			}
		}
		
		if (root == null) {
			throw new SecurityException("Could not find root certificate!");
		}
		
		System.err.println("Swapping " + certs.indexOf(root) + " with " + (certs.size()-1));
		Collections.swap(certs,certs.indexOf(root),certs.size()-1);
		X500Principal curr = root.getSubjectX500Principal();
		
		// Move pointers of cert list around to match the order of the chain
		for (int i = certs.size() -2; i >= 0; i-- ) {
			if (!issuers.containsKey(curr)) {
				throw new SecurityException("Cert chain cannot be built: no issuer for cert with subject: " + curr.getName());
			}
			X509Certificate next = issuers.get(curr);
			System.err.println("Swapping " + certs.indexOf(next) + " with " + i);
			Collections.swap(certs,certs.indexOf(next),i);
			curr = next.getSubjectX500Principal();
		}
	}
	
	/*
	 * Main Entry point. Takes the private key file, output keystore file, alias and store password as the first four
	 * arguments, followed by one or more certificate files
	 */
	public static void main(String[] args) {
		if (args.length < 5) {
			System.err.println("Usage: KeystoreBuilder <private key file> <output keystore> <alias> <storepass> <cert file>+");
			System.exit(1);
		}
		
		String keyfile = args[0];
		String ksfile = args[1];
		String alias = args[2];
		String storepass = args[3];
		KeystoreBuilder builder = new KeystoreBuilder();
		
		List<X509Certificate> certs = new LinkedList<X509Certificate>();
		
		for (int i = 4; i < args.length; i++) {
			String certfile = args[i];
			try {
				certs.add(builder.getCertificate(certfile));
			} catch (Exception e) {
				System.err.println("Unable to read certificate in file " + certfile);
				e.printStackTrace();
				System.exit(-1);
			}
		}
		
		System.out.println("Generating keystore at " + ksfile + " with private key: " + keyfile + ", " + certs.size() + " certificate(s)");
		try {
			// Create the keystore
			KeyStore ks = KeyStore.getInstance("JKS");
			ks.load(null);
			// Set the private key
			PrivateKey key = builder.getPrivateKey(keyfile);
			System.out.println("Read private key, algorithm: " + key.getAlgorithm() + ", format: " + key.getFormat());
			// Set the certificates in the right order
			builder.sortCertificates(certs);
			Certificate[] certarray = new Certificate[certs.size()];
			certs.toArray(certarray);
			// Add the key and certificates to the keystore
			ks.setKeyEntry(alias, key, storepass.toCharArray(), certarray);
			FileOutputStream fout = new FileOutputStream(ksfile);
			// Store the keystore as a file
			ks.store(fout,storepass.toCharArray());
		} catch (Exception e) {
			System.err.println("An exception has occured");
			e.printStackTrace();
			System.exit(2);
		}
	}
}
