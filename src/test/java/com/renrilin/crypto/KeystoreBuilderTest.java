package com.renrilin.crypto;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The keystore tool: a PKCS8 key and its certificate chain, given out of order, make one JKS entry.
 */
class KeystoreBuilderTest {

    @TempDir
    Path dir;

    private static KeyPair rsa() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        return gen.generateKeyPair();
    }

    /** A DER X.509 certificate of the subject's key, signed by the issuer's key. */
    private Path certificate(String subject, KeyPair subjectKeys, String issuer, PrivateKey issuerKey, int serial)
            throws Exception {
        AlgorithmIdentifier sha256WithRsa = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        V3TBSCertificateGenerator gen = new V3TBSCertificateGenerator();
        gen.setSerialNumber(new ASN1Integer(BigInteger.valueOf(serial)));
        gen.setSignature(sha256WithRsa);
        gen.setIssuer(new X500Name(issuer));
        gen.setSubject(new X500Name(subject));
        gen.setStartDate(new Time(new Date(System.currentTimeMillis() - 60000)));
        gen.setEndDate(new Time(new Date(System.currentTimeMillis() + 86400000)));
        gen.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(subjectKeys.getPublic().getEncoded()));
        TBSCertificate tbs = gen.generateTBSCertificate();
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(issuerKey);
        signature.update(tbs.getEncoded("DER"));
        ASN1EncodableVector cert = new ASN1EncodableVector();
        cert.add(tbs);
        cert.add(sha256WithRsa);
        cert.add(new DERBitString(signature.sign()));
        return Files.write(dir.resolve(serial + ".der"), new DERSequence(cert).getEncoded("DER"));
    }

    @Test
    void keyAndShuffledCertificatesMakeOneEntryWithTheChainInOrder() throws Exception {
        KeyPair root = rsa();
        KeyPair intermediate = rsa();
        KeyPair leaf = rsa();
        Path rootCert = certificate("CN=Root CA", root, "CN=Root CA", root.getPrivate(), 1);
        Path intermediateCert = certificate("CN=Intermediate CA", intermediate, "CN=Root CA", root.getPrivate(), 2);
        Path leafCert = certificate("CN=backup.example", leaf, "CN=Intermediate CA", intermediate.getPrivate(), 3);
        Path key = Files.write(dir.resolve("key.der"), leaf.getPrivate().getEncoded());
        Path keystore = dir.resolve("out.jks");

        KeystoreBuilder.main(new String[] { key.toString(), keystore.toString(), "server", "storepass",
            intermediateCert.toString(), rootCert.toString(), leafCert.toString() });

        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(keystore.toFile())) {
            ks.load(in, "storepass".toCharArray());
        }
        assertArrayEquals(leaf.getPrivate().getEncoded(), ks.getKey("server", "storepass".toCharArray()).getEncoded());
        java.security.cert.Certificate[] chain = ks.getCertificateChain("server");
        assertEquals(3, chain.length);
        assertEquals(leaf.getPublic(), chain[0].getPublicKey());
        assertEquals(intermediate.getPublic(), chain[1].getPublicKey());
        assertEquals(root.getPublic(), chain[2].getPublicKey());
    }
}
