/*
 * Runs the security library end to end in one process. main builds a sender key table that holds
 * only the public key and a receiver table that holds the full pair. It seals a JSON payload for
 * an entity, parses the wire string back, transforms the message with the private key its version
 * selects, and opens it by entity id alone. It then hands two self-signed certificates built by
 * selfSigned to a trust manager whose name check accepts one dc, cluster and ip. Both agents share
 * one PrintingStats, so its records appear between the numbered lines.
 */
import com.zoho.wms.security.common.WMSKeyPair;
import com.zoho.wms.security.common.WMSKeyStore;
import com.zoho.wms.security.common.certificate.TLSTrustManager;
import com.zoho.wms.security.common.exception.WMSSecurityException;
import com.zoho.wms.security.common.stats.WMSSecurityStats;
import com.zoho.wms.security.common.util.AlgorithmType;
import com.zoho.wms.security.common.util.CryptoProcessor;
import com.zoho.wms.security.common.util.WMSSecureMessage;
import com.zoho.wms.security.common.util.WMSSecurityConstants;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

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

/**
 * The security library of common at work: a key table with a generated RSA key pair, hybrid
 * encryption of a payload for that key, the server-side transform of the message, decryption by
 * the entity, and the TLS trust manager checking self-signed certificates.
 */
public class SecurityExample {

    /** A cluster agent (the WSM side of CryptoProcessor) that opens its protected operations. */
    static class ClusterAgent extends CryptoProcessor {
        ClusterAgent(String cluster, String dc, WMSSecurityStats stats) {
            super(cluster, dc, stats);
        }

        /**
         * Seals with the library's default payload algorithm and an empty Hashtable as the last
         * argument; main reads the version given here back from the parsed message to pick the
         * private key.
         */
        WMSSecureMessage seal(String payload, String entityId, int version, PublicKey key) throws WMSSecurityException {
            return encrypt(payload, entityId, AlgorithmType.WMSAlgorithm.DEFAULT_PAYLOAD_ENCRYPTION, version, key, new Hashtable<>());
        }

        /**
         * Public wrapper over the protected decrypt; main passes a null private key, so opening
         * rests on the entity id and the already transformed message.
         */
        String open(WMSSecureMessage message, String entityId, PrivateKey key) throws WMSSecurityException {
            return decrypt(message, entityId, key);
        }
    }

    /** Prints what the processor records. */
    static class PrintingStats implements WMSSecurityStats {
        /**
         * Each stats call ends in one println; nothing is kept, so nothing can be read back.
         */
        public void addErrorStats(String op, String errorCode, String message) {
            System.out.println("  [stats] error op=" + op + " code=" + errorCode + " " + message);
        }

        public void addProcessStats(String functionality, String op, String subOp, String status, long rawLen, long encLen, long millis) {
            System.out.println("  [stats] " + op + "/" + subOp + " " + status + " raw=" + rawLen + " enc=" + encLen + " " + millis + "ms");
        }

        /**
         * API-server records drop the product and API names and print like plain process records.
         */
        public void addApiServerProcessStats(String prd, String api, String functionality, String op, String subOp, String status, long rawLen, long encLen, long millis) {
            addProcessStats(functionality, op, subOp, status, rawLen, encLen, millis);
        }
    }

    /** Trusts a certificate made for the expected peer only. */
    static class PeerTrustManager extends TLSTrustManager {
        /**
         * Accepts only when all three names match exactly; a null name fails its equals check
         * instead of throwing, because each literal is the receiver.
         */
        protected boolean verifyCertificate(String dc, String cluster, String ip) {
            System.out.println("  certificate names dc=" + dc + " cluster=" + cluster + " ip=" + ip);
            return "DC1".equals(dc) && "wms-b".equals(cluster) && "127.0.0.1".equals(ip);
        }
    }

    public static void main(String[] args) throws Exception {
        // Raises the root logger to WARNING, so INFO records from library loggers that inherit its
        // level are dropped and the numbered lines stand out.
        Logger.getLogger("").setLevel(Level.WARNING);
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair rsa = gen.generateKeyPair();
        // The tables take keys as Base64 text of getEncoded, which for RSA keys is X.509
        // SubjectPublicKeyInfo for the public key and PKCS#8 for the private key.
        String pub = Base64.getEncoder().encodeToString(rsa.getPublic().getEncoded());
        String prv = Base64.getEncoder().encodeToString(rsa.getPrivate().getEncoded());
        System.out.println("1. Generated a 2048-bit RSA key pair, key version 3, for cluster wms-a -> wms-b");

        // The sender (wms-a) keeps the public key per server cluster; the receiver (wms-b) the
        // private key per client cluster and version.
        Hashtable<String, Object> clientKeys = new Hashtable<>();
        // The sender entry is keyed by the peer cluster wms-b and holds the public key with a null
        // private key, which is all that sealing uses.
        clientKeys.put("wms-b", new WMSKeyPair(3, "wms-a", "wms-b", pub, null).toString());
        Hashtable<String, Object> versions = new Hashtable<>();
        // The receiver's table is nested: the outer key is the client cluster wms-a and the inner
        // key is the version as the string "3", matching the version 3 inside the pair.
        versions.put("3", new WMSKeyPair(3, "wms-a", "wms-b", pub, prv).toString());
        Hashtable<String, Object> serverKeys = new Hashtable<>();
        serverKeys.put("wms-a", versions);
        WMSKeyStore senderStore = new WMSKeyStore(WMSSecurityConstants.KeyStoreConstants.CLIENT_CLUSTER_KEYS, clientKeys);
        WMSKeyStore receiverStore = new WMSKeyStore(WMSSecurityConstants.KeyStoreConstants.SERVER_CLUSTER_KEYS, serverKeys);
        System.out.println("2. Loaded the key tables " + WMSSecurityConstants.KeyStoreConstants.CLIENT_CLUSTER_KEYS
                + " and " + WMSSecurityConstants.KeyStoreConstants.SERVER_CLUSTER_KEYS + " with WMSKeyStore");

        PrintingStats stats = new PrintingStats();
        ClusterAgent sender = new ClusterAgent("wms-a", "DC1", stats);
        ClusterAgent receiver = new ClusterAgent("wms-b", "DC1", stats);
        String payload = "{\"msg\":\"hello from wms-a\",\"seq\":1}";
        WMSKeyPair forB = senderStore.getKeyPairForClientCluster("wms-b");
        // The version and public key both come from the sender store's entry for wms-b, so the
        // sealed message carries version 3.
        WMSSecureMessage sealed = sender.seal(payload, "user-42", forB.getVersion(), forB.getPublicKey());
        String wire = sealed.toString();
        // payload.length() counts characters; the payload is ASCII, so its 34 characters are also
        // 34 UTF-8 bytes. substring(0, 40) needs a wire string of at least 40 characters, or it
        // throws StringIndexOutOfBoundsException.
        System.out.println("3. Encrypted " + payload.length() + " bytes for entity user-42 (AES-256-GCM, key RSA-wrapped): "
                + wire.length() + " chars on the wire, " + wire.substring(0, 40) + "...");

        // Only the text form passes between the two agents, as it would over a network.
        WMSSecureMessage received = WMSSecureMessage.parse(wire);
        WMSKeyPair own = receiverStore.getKeyPairForServerCluster("wms-a", received.getVersion());
        // The transformed message is what the entity opens next, with no private key.
        WMSSecureMessage forEntity = receiver.transform(received, "user-42", own.getPrivateKey());
        System.out.println("4. Transformed (decode) with the private key of version " + own.getVersion()
                + ": algorithm " + AlgorithmType.getAlgorithm(forEntity.getAlgorithmType()) + ", key no longer RSA-wrapped");

        // This is the same entity id used at sealing, so the text should equal the payload; a
        // mismatch is printed rather than thrown.
        String opened = receiver.open(forEntity, "user-42", null);
        System.out.println("5. Decrypted with the entity id alone: " + opened + (opened.equals(payload) ? " (matches)" : " (MISMATCH)"));
        try {
            // A different entity id is expected to raise WMSSecurityException; if open returns,
            // the next line reports the unexpected success.
            receiver.open(forEntity, "user-7", null);
            System.out.println("   another entity id opened it (UNEXPECTED)");
        } catch (WMSSecurityException ex) {
            System.out.println("   another entity id is refused: " + ex.getMessage());
        }

        PeerTrustManager trust = new PeerTrustManager();
        X509Certificate good = selfSigned("CN=SSC,O=EXAMPLECORP,L=CHENNAI,ST=TAMILNADU,C=INDIA");
        // checkServerTrusted returns normally for an accepted chain and throws
        // CertificateException otherwise, so reaching the next line means the one-certificate
        // chain was accepted.
        trust.checkServerTrusted(new X509Certificate[]{good}, "RSA");
        System.out.println("6. Accepted the self-signed certificate " + good.getSubjectX500Principal().getName());
        // This certificate carries the same three extension names as the first; only the subject
        // differs.
        X509Certificate other = selfSigned("CN=OTHER,O=EXAMPLECORP,L=CHENNAI,ST=TAMILNADU,C=INDIA");
        try {
            trust.checkServerTrusted(new X509Certificate[]{other}, "RSA");
            System.out.println("7. Accepted " + other.getSubjectX500Principal().getName() + " (UNEXPECTED)");
        } catch (CertificateException ex) {
            System.out.println("7. Refused the certificate of another subject: " + ex.getMessage());
        }
    }

    /** A self-signed server certificate carrying the peer's names in extension 1.3.6.1.4.1.12345.1. */
    static X509Certificate selfSigned(String subject) throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair keys = gen.generateKeyPair();
        // This is SHA-256 with RSA with NULL parameters, and the same identifier goes into both
        // the TBS part and the outer certificate, because X.509 requires the two to match.
        AlgorithmIdentifier sigAlg = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);

        V3TBSCertificateGenerator tbsGen = new V3TBSCertificateGenerator();
        tbsGen.setSerialNumber(new ASN1Integer(BigInteger.valueOf(System.nanoTime())));
        tbsGen.setSignature(sigAlg);
        // The JDK encodes the name: BouncyCastle's parser refuses a country name longer than 2 letters.
        X500Name name = X500Name.getInstance(new X500Principal(subject).getEncoded());
        // Issuer and subject are the same name, which is what makes the certificate self-signed.
        tbsGen.setIssuer(name);
        tbsGen.setSubject(name);
        // The certificate is valid from 3,600,000 ms (one hour) before now to 86,400,000 ms (one
        // day) after, a 25-hour window.
        tbsGen.setStartDate(new Time(new Date(System.currentTimeMillis() - 3600_000L)));
        tbsGen.setEndDate(new Time(new Date(System.currentTimeMillis() + 86_400_000L)));
        tbsGen.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()));

        ASN1EncodableVector names = new ASN1EncodableVector();
        // Each entry is a SEQUENCE of two UTF8Strings, a name and its value, holding the same
        // cluster, ip and dc that PeerTrustManager checks for.
        names.add(new DERSequence(new DERUTF8String[]{new DERUTF8String("server-cluster"), new DERUTF8String("wms-b")}));
        names.add(new DERSequence(new DERUTF8String[]{new DERUTF8String("server-ip"), new DERUTF8String("127.0.0.1")}));
        names.add(new DERSequence(new DERUTF8String[]{new DERUTF8String("server-dc"), new DERUTF8String("DC1")}));
        ExtensionsGenerator ext = new ExtensionsGenerator();
        // Key usage is critical and allows digitalSignature and keyEncipherment; extended key
        // usage allows server authentication only.
        ext.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
        ext.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
        ext.addExtension(new ASN1ObjectIdentifier("1.3.6.1.4.1.12345.1"), false, new DERSequence(names));
        tbsGen.setExtensions(ext.generate());
        TBSCertificate tbs = tbsGen.generateTBSCertificate();

        // The signature covers exactly the DER bytes of tbs, so any change to tbs after this point
        // would invalidate it.
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(tbs.getEncoded("DER"));
        // An X.509 certificate is the SEQUENCE of TBS certificate, signature algorithm and
        // signature BIT STRING, in that order.
        ASN1EncodableVector cert = new ASN1EncodableVector();
        cert.add(tbs);
        cert.add(sigAlg);
        cert.add(new DERBitString(signer.sign()));
        byte[] der = new DERSequence(cert).getEncoded("DER");
        // The JDK factory parses the DER bytes, so the result is a standard X509Certificate.
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }
}
