package com.zoho.wms.security.common.certificate;

import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * This is partial trust manager used for certificate verification.
 */
public abstract class TLSTrustManager implements X509TrustManager {

    private static final Logger LOGGER = Logger.getLogger(TLSTrustManager.class.getName());
    private static final String SUBJECT_CN = "SSC";
    private static final String SUBJECT_O = "EXAMPLECORP";
    private static final String SUBJECT_L = "CHENNAI";
    private static final String SUBJECT_ST = "TAMILNADU";
    private static final String SUBJECT_C = "INDIA";

    private TrustManager[] trustManagers = null;

    /**
     * Verifies the certificate with the given dc, cluster, and IP.
     *
     * @param dc The data center.
     * @param cluster The cluster.
     * @param ip The IP address.
     * @return true if the certificate is verified, false otherwise.
     */
    protected abstract boolean verifyCertificate(String dc, String cluster, String ip);

    public TLSTrustManager() {
        trustManagers = new TrustManager[] {this};
    }

    /**
     * Called to check client certificates, which are not used in this context.
     *
     * @param chain The client certificate chain.
     * @param authType The authentication type.
     */
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        //skip client check
    }

    /**
     * Verifies the server certificate.
     *
     * @param chain The server certificate chain.
     * @param authType The authentication type.
     * @throws CertificateException if the server certificate is not valid.
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        X509Certificate serverCert = chain[0];

        if (serverCert == null) {
            throw new CertificateException("Server certificate is null");
        }

        if (!isSelfSigned(serverCert)) {
            throw new CertificateException("Server certificate validation failed: Certificate is not self-signed. Subject Alternative Names: " + serverCert.getSubjectAlternativeNames());
        }

        if (!isCertificateValid(serverCert)) {
            throw new CertificateException("Certificate has EXPIRED. Expiry Date: " + serverCert.getNotAfter());
        }

        List<String> errorsException = new ArrayList<>();

        if(!verifySubject(serverCert.getSubjectX500Principal().getName())){
            LOGGER.log(Level.INFO,"MKSSC --> Subject DN not present");
            errorsException.add("Invalid Subject DN in certificate");
        }

        if(!validateEKU(serverCert)){
            LOGGER.log(Level.INFO,"MKSSC --> Failed: No EKU extension found in the certificate.");
            errorsException.add("Extended Key Usage (EKU) extension is missing or invalid.");
        }

        if(!extractCustomExtension(serverCert)){
            LOGGER.log(Level.INFO,"MKSSC --> Unexpected ASN.1 structure in custom extension");
            errorsException.add("Custom extension structure in the certificate is invalid.");
        }

        boolean[] keyUsage = serverCert.getKeyUsage();
        if (keyUsage == null || (!keyUsage[0] && !keyUsage[2])) { // 0: Digital Signature, 2: Key Encipherment
            LOGGER.log(Level.INFO, "MKSSC --> Certificate does not have Digital Signature or Key Encipherment usage");
            errorsException.add("Certificate does not have required key usage (Digital Signature or Key Encipherment).");
        }

        if(!verifyCertificateSignature(serverCert)){
            errorsException.add("Certificate signature verification failed");
        }

        // If there are any validation errors, throw a CertificateException with the detailed error messages
        if (!errorsException.isEmpty()) {
            throw new CertificateException("Certificate validation failed: " + errorsException);
        }

        LOGGER.log(Level.INFO,"MKSSC --> Server certificate validation successfully.");
    }

    /**
     * Returns the list of accepted certificate issuers, which is empty in this implementation.
     *
     * @return An array of accepted issuers.
     */
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    /**
     * Verifies the subject DN of the certificate against expected fields.
     *
     * @param subjectDN The subject DN string.
     * @return true if the subject DN is valid, false otherwise.
     */
    private static boolean verifySubject(String subjectDN){

        String[] components = subjectDN.split(",");
        String cn = null, o = null, l = null, st = null, c = null;

        for (String component : components) {
            String[] keyValue = component.split("=");
            if (keyValue.length == 2) {
                String key = keyValue[0].trim();
                String value = keyValue[1].trim();
                switch (key) {
                    case "CN":
                        cn = value;
                        break;
                    case "O":
                        o = value;
                        break;
                    case "L":
                        l = value;
                        break;
                    case "ST":
                        st = value;
                        break;
                    case "C":
                        c = value;
                        break;
                }
            }
        }

        return SUBJECT_CN.equals(cn) && SUBJECT_O.equals(o) && SUBJECT_L.equals(l) && SUBJECT_ST.equals(st) && SUBJECT_C.equals(c);
    }

    /**
     * Validates the Extended Key Usage (EKU) extension of the certificate.
     *
     * @param serverCert The server certificate to validate.
     * @return true if the EKU extension is valid, false otherwise.
     */
    private static boolean validateEKU(X509Certificate serverCert) {
        try {
            List<String> ekuExtensionValue = serverCert.getExtendedKeyUsage();
            if (ekuExtensionValue == null) {
                return false;
            }
            Set<String> ekuSet = new HashSet<>(ekuExtensionValue);
            return ekuSet.contains("1.3.6.1.5.5.7.3.1") || ekuSet.contains("1.3.6.1.5.5.7.3.2");
        } catch (CertificateParsingException e) {
            LOGGER.log(Level.INFO, "MKSSC --> Failed: Neither TLS Web Server Authentication nor TLS Web Client Authentication OID found in EKU.");
            return false;
        }
    }

    /**
     * Collects the IP addresses from the Subject Alternative Names of the certificate.
     *
     * @param serverCert The server certificate to inspect.
     * @return true if Subject Alternative Names are present and readable, false otherwise.
     */
    private boolean validateIPAddress(X509Certificate serverCert) {
        try {

            Collection<List<?>> altNames = serverCert.getSubjectAlternativeNames();

            if (altNames == null || altNames.isEmpty()) {
                LOGGER.log(Level.INFO, "MKSSC --> No Subject Alternative Names found. Handshake failed");
                return false;
            }

            Set<String> ipSet = new HashSet<>();
            for (List<?> altName : altNames) {
                if (altName != null && altName.size() >= 2) {
                    Integer type = altName.get(0) instanceof Integer ? (Integer) altName.get(0) : -1;
                    String value = altName.get(1) instanceof String ? (String) altName.get(1) : null;

                    // SAN type 7 corresponds to IP address
                    if (type == 7 && value != null) {
                        ipSet.add(value);
                    }
                }
            }

            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "MKSSC --> Error during IP validation", e);
            return false;
        }
    }

    /**
     * Extracts and validates the custom extension from the certificate.
     *
     * @param serverCert The server certificate to validate.
     * @return true if the custom extension is valid, false otherwise.
     */
    private boolean extractCustomExtension(X509Certificate serverCert) {

        try {
            String cluster = null, ip = null, dc = null;
            ASN1ObjectIdentifier machineOid = new ASN1ObjectIdentifier("1.3.6.1.4.1.12345.1");

            byte[] extensionValue = serverCert.getExtensionValue(machineOid.getId());
            if (extensionValue == null) {
                LOGGER.log(Level.WARNING, "MKSSC --> No custom extension found for OID: {0}", machineOid.getId());
                return false;
            }

            ASN1OctetString octetString = ASN1OctetString.getInstance(extensionValue);
            ASN1Primitive extensionData = ASN1Primitive.fromByteArray(octetString.getOctets());

            if (!(extensionData instanceof ASN1Sequence)) {
                return false;
            }

            ASN1Sequence sequence = (ASN1Sequence) extensionData;

            for (ASN1Encodable encodable : sequence) {
                if (encodable instanceof ASN1Sequence) {
                    ASN1Sequence pair = (ASN1Sequence) encodable;

                    if (pair.size() == 2) {
                        String key = pair.getObjectAt(0).toString().trim();
                        String value = pair.getObjectAt(1).toString().trim();

                        switch (key) {
                            case "server-cluster":
                                cluster = value;
                                break;
                            case "server-ip":
                                ip = value;
                                break;
                            case "server-dc":
                                dc = value;
                                break;
                        }
                    }
                }
            }

            if(!verifyCertificate(dc, cluster, ip)){
                return false;
            }

            return true;

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "MKSSC --> Error parsing custom extension: {0} .Exception = {1} ",new Object[]{e.getMessage(),e});
            return false;
        }
    }

    /**
     * Verifies the signature of the certificate.
     *
     * @param serverCert The server certificate to verify.
     * @return true if the signature is valid, false otherwise.
     */
    private boolean verifyCertificateSignature(X509Certificate serverCert) {

        try {
            // Verify the certificate's signature using the public key
            serverCert.verify(serverCert.getPublicKey());
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "MKSSC --> Certificate signature verification failed:  {0}", e.getMessage());
            return false;
        }
    }

    /**
     * Checks if the certificate is self-signed.
     *
     * @param serverCert The server certificate to check.
     * @return true if the certificate is self-signed, false otherwise.
     */
    private boolean isSelfSigned(X509Certificate serverCert) {
        return serverCert.getSubjectX500Principal().equals(serverCert.getIssuerX500Principal());
    }

    /**
     * Checks if the certificate is currently valid.
     *
     * @param cert The certificate to check.
     * @return true if the certificate is valid, false otherwise.
     */
    private static boolean isCertificateValid(X509Certificate cert) {
        try {
            cert.checkValidity();
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "MKSSC --> Certificate has EXPIRED. Expired on:  {0}",cert.getNotAfter());
            return false;
        }
    }

    /**
     * Returns the array of trust managers.
     *
     * @return An array of TrustManager instances.
     */
    public TrustManager[] getTrustManagers() {
        return trustManagers;
    }
}
