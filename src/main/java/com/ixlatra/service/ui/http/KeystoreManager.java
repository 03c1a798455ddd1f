package com.ixlatra.service.ui.http;

import com.ixlatra.service.model.ServiceModel;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Holds the key store of the HTTPS UI server: one self-signed key for localhost, made on first use
 * and kept in the service model.
 */
public class KeystoreManager {
    private static final Logger log = LoggerFactory.getLogger(KeystoreManager.class);

    private static final String ALIAS = "localhost";
    private static final String PASSWORD = "localhost-ui";
    private static final long VALID_MILLIS = 20L * 365 * 24 * 60 * 60 * 1000;

    private final KeyStore keystore;

    public KeystoreManager(ServiceModel model) throws Exception {
        final KeyStore ks = KeyStore.getInstance("JKS");
        final byte[] bytes = model.getKeystoreBytes();
        if (bytes != null) {
            ks.load(new ByteArrayInputStream(bytes), PASSWORD.toCharArray());
        } else {
            ks.load(null, null);
            final KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
            keyGen.initialize(2048);
            final KeyPair pair = keyGen.generateKeyPair();

            final X500Principal name = new X500Principal("CN=localhost");
            final long now = System.currentTimeMillis();
            final X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
            certGen.setSerialNumber(BigInteger.valueOf(now));
            certGen.setIssuerDN(name);
            certGen.setSubjectDN(name);
            certGen.setNotBefore(new Date(now - 24L * 60 * 60 * 1000));
            certGen.setNotAfter(new Date(now + VALID_MILLIS));
            certGen.setPublicKey(pair.getPublic());
            certGen.setSignatureAlgorithm("SHA256withRSA");
            final Certificate cert = certGen.generate(pair.getPrivate());
            ks.setKeyEntry(ALIAS, pair.getPrivate(), PASSWORD.toCharArray(), new Certificate[] { cert });

            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            ks.store(out, PASSWORD.toCharArray());
            model.setKeystoreBytes(out.toByteArray());
            model.save();
            log.info("Created the HTTPS key store for localhost.");
        }
        this.keystore = ks;
    }

    public KeyStore getKeystore() {
        return keystore;
    }

    public String getKeystorePassword() {
        return PASSWORD;
    }
}
