/*
 * Builds a real X.509 server certificate in memory and checks that TLSTrustManager accepts it when
 * the subject matches and refuses it when only the CN differs. selfSigned assembles the
 * certificate by hand with BouncyCastle ASN.1 types: a to-be-signed part, an RSA signature over
 * its DER bytes, and the outer sequence that the JDK CertificateFactory parses. The anonymous
 * trust manager replaces verifyCertificate with a hook that records its dc, cluster and ip
 * arguments in seen, so the test can check which values reached it.
 */
package com.zoho.wms.security.common.certificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.junit.Test;

public class TLSTrustManagerTest {

    /**
     * The accepted subject DN; the refusal case rebuilds it with only CN=SSC swapped for CN=OTHER.
     */
    private static final String SUBJECT = "CN=SSC,O=EXAMPLECORP,L=CHENNAI,ST=TAMILNADU,C=INDIA";

    /**
     * Each verifyCertificate call adds one "dc/cluster/ip" entry, so its size counts the calls
     * made so far.
     */
    private final List<String> seen = new ArrayList<>();
    private final TLSTrustManager trust = new TLSTrustManager() {
        protected boolean verifyCertificate(String dc, String cluster, String ip) {
            seen.add(dc + "/" + cluster + "/" + ip);
            return "DC1".equals(dc) && "wms-b".equals(cluster) && "127.0.0.1".equals(ip);
        }
    };

    @Test
    public void acceptsTheExpectedCertificateAndRefusesAnotherSubject() throws Exception {
        trust.checkServerTrusted(new X509Certificate[]{selfSigned(SUBJECT)}, "RSA");
        // One entry shows that the hook ran once, with the dc, cluster and ip taken from the
        // certificate, in that argument order.
        assertEquals("[DC1/wms-b/127.0.0.1]", seen.toString());
        try {
            // Same extension values and a fresh key, so only the CN differs from the accepted
            // certificate.
            trust.checkServerTrusted(new X509Certificate[]{selfSigned(SUBJECT.replace("CN=SSC", "CN=OTHER"))}, "RSA");
            fail("trusted a certificate of another subject");
        } catch (CertificateException ex) {
            // Passing the message as the assertion text shows the actual refusal reason when the
            // check fails.
            assertTrue(ex.getMessage(), ex.getMessage().contains("Invalid Subject DN"));
        }
    }

    /** A self-signed server certificate made as the trust manager expects, with the given subject. */
    static X509Certificate selfSigned(String subject) throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair keys = gen.generateKeyPair();
        // The same identifier goes into the to-be-signed part and the outer certificate, because
        // X.509 requires the two signature algorithm fields to agree.
        AlgorithmIdentifier sigAlg = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        // Passing the string through X500Principal lets the JDK parse and DER-encode the DN, and
        // BouncyCastle reads those bytes. Issuer and subject are then the same encoded name, which
        // makes the certificate self-signed.
        X500Name name = X500Name.getInstance(new X500Principal(subject).getEncoded());

        V3TBSCertificateGenerator tbsGen = new V3TBSCertificateGenerator();
        tbsGen.setSerialNumber(new ASN1Integer(BigInteger.ONE));
        tbsGen.setSignature(sigAlg);
        tbsGen.setIssuer(name);
        tbsGen.setSubject(name);
        // Validity runs from one hour before now to one hour after, so the certificate is current
        // while the test runs.
        tbsGen.setStartDate(new Time(new Date(System.currentTimeMillis() - 3600_000L)));
        tbsGen.setEndDate(new Time(new Date(System.currentTimeMillis() + 3600_000L)));
        tbsGen.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()));
        ASN1EncodableVector names = new ASN1EncodableVector();
        // Each pair becomes a SEQUENCE of two UTF8Strings (key, value). The pairs are stored as
        // cluster, ip, dc, yet the hook receives them as dc, cluster, ip.
        for (String[] kv : new String[][]{{"server-cluster", "wms-b"}, {"server-ip", "127.0.0.1"}, {"server-dc", "DC1"}}) {
            names.add(new DERSequence(new DERUTF8String[]{new DERUTF8String(kv[0]), new DERUTF8String(kv[1])}));
        }
        ExtensionsGenerator ext = new ExtensionsGenerator();
        // Key usage is marked critical and extended key usage names server authentication, giving
        // the certificate the profile of a TLS server certificate.
        ext.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
        ext.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
        // A non-critical extension under a private OID that holds the sequence of key/value pairs.
        ext.addExtension(new ASN1ObjectIdentifier("1.3.6.1.4.1.12345.1"), false, new DERSequence(names));
        tbsGen.setExtensions(ext.generate());
        TBSCertificate tbs = tbsGen.generateTBSCertificate();

        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        // The signature covers only the DER encoding of the to-be-signed part.
        signer.update(tbs.getEncoded("DER"));
        // Certificate ::= SEQUENCE { tbsCertificate, signatureAlgorithm, signatureValue BIT STRING
        // }, in this order.
        ASN1EncodableVector cert = new ASN1EncodableVector();
        cert.add(tbs);
        cert.add(sigAlg);
        cert.add(new DERBitString(signer.sign()));
        // Re-parsing the DER through CertificateFactory yields a JDK X509Certificate, which is the
        // type checkServerTrusted takes.
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(new DERSequence(cert).getEncoded("DER")));
    }
}
