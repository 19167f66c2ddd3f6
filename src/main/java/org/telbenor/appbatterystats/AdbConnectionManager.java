/*
 * Supplies the RSA private key and self-signed X.509 certificate that the ADB connection base
 * class uses to identify this app, through one shared instance. The constructor passes the SDK
 * level to the base class and then loads private.key and cert.pem from the app's files directory.
 * If there is no key file, it generates a new key pair and builds a certificate whose subject and
 * issuer are both CN=AppBatteryStats. It signs that certificate with its own private key and
 * writes both files, so later runs load them instead of generating again. The static read and
 * write helpers pair up by file name and format.
 */
package org.telbenor.appbatterystats;

import android.content.Context;
import android.os.Build;
import android.sun.misc.BASE64Encoder;
import android.sun.security.x509.AlgorithmId;
import android.sun.security.x509.CertificateAlgorithmId;
import android.sun.security.x509.CertificateExtensions;
import android.sun.security.x509.CertificateIssuerName;
import android.sun.security.x509.CertificateSerialNumber;
import android.sun.security.x509.CertificateSubjectName;
import android.sun.security.x509.CertificateValidity;
import android.sun.security.x509.CertificateVersion;
import android.sun.security.x509.CertificateX509Key;
import android.sun.security.x509.KeyIdentifier;
import android.sun.security.x509.PrivateKeyUsageExtension;
import android.sun.security.x509.SubjectKeyIdentifierExtension;
import android.sun.security.x509.X500Name;
import android.sun.security.x509.X509CertImpl;
import android.sun.security.x509.X509CertInfo;

import io.github.muntashirakon.adb.AbsAdbConnectionManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;
import java.util.Random;

public class AdbConnectionManager extends AbsAdbConnectionManager {
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static AbsAdbConnectionManager INSTANCE;

    private PrivateKey mPrivateKey;
    private Certificate mCertificate;
    /**
     * Only the first call constructs, and later calls return the same object and ignore their
     * context argument. If the constructor throws, INSTANCE stays null and the next call tries
     * again.
     */
    public static AbsAdbConnectionManager getInstance(Context context) throws Exception {
        if (INSTANCE == null) INSTANCE = new AdbConnectionManager(context);
        return INSTANCE;
    }

    private AdbConnectionManager(Context context) throws Exception {
        setApi(Build.VERSION.SDK_INT);
        mPrivateKey = readPrivateKeyFromFile(context);
        mCertificate = readCertificateFromFile(context);

        // Only a missing key file triggers generation; when a key loads, whatever cert.pem yielded
        // is kept as is.
        if (mPrivateKey == null) {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
            // 2048-bit RSA keys, with randomness drawn from a SHA1PRNG instance.
            keyPairGenerator.initialize(2048, SecureRandom.getInstance("SHA1PRNG"));
            KeyPair keyPair = keyPairGenerator.generateKeyPair();

            PublicKey publicKey = keyPair.getPublic();
            mPrivateKey = keyPair.getPrivate();

            // 24 * 60 * 60 * 1000 = 86,400,000 ms, so notAfter falls one day after generation.
            long validAmount = 24 * 60 * 60 * 1000L; // Valid for 24 hours
            long expirationTime = System.currentTimeMillis() + validAmount;

            // Collects a subject key identifier derived from the public key and a
            // private-key-usage period.
            CertificateExtensions certificateExtensions = new CertificateExtensions();

            // Subject Key Identifier
            certificateExtensions.set(SubjectKeyIdentifierExtension.NAME,
                    new SubjectKeyIdentifierExtension(new KeyIdentifier(publicKey).getIdentifier()));


            // Basic details
            X500Name x500Name = new X500Name("CN=AppBatteryStats");

            // The same two dates feed both the private-key-usage extension and the validity field,
            // so both cover one window.
            final Date notBefore = new Date();
            final Date notAfter = new Date(expirationTime);

            certificateExtensions.set(PrivateKeyUsageExtension.NAME, new PrivateKeyUsageExtension(notBefore, notAfter));

            CertificateValidity certificateValidity = new CertificateValidity(notBefore, notAfter);

            X509CertInfo x509CertInfo = new X509CertInfo();
            x509CertInfo.set(X509CertInfo.VERSION, new CertificateVersion(CertificateVersion.V3));
            // The mask clears the sign bit so the serial is never negative; a raw value of -5
            // becomes 2147483643.
            x509CertInfo.set(X509CertInfo.SERIAL_NUMBER, new CertificateSerialNumber(new Random().nextInt() & 0x7fffffff));
            // Must name the same algorithm that sign uses below.
            x509CertInfo.set(X509CertInfo.ALGORITHM_ID, new CertificateAlgorithmId(AlgorithmId.get("SHA512withRSA")));
            x509CertInfo.set(X509CertInfo.SUBJECT, new CertificateSubjectName(x500Name));
            x509CertInfo.set(X509CertInfo.KEY, new CertificateX509Key(publicKey));
            x509CertInfo.set(X509CertInfo.VALIDITY, certificateValidity);
            // Issuer equals subject, which together with signing by its own key makes the
            // certificate self-signed.
            x509CertInfo.set(X509CertInfo.ISSUER, new CertificateIssuerName(x500Name));

            x509CertInfo.set(X509CertInfo.EXTENSIONS, certificateExtensions);

            X509CertImpl x509Cert = new X509CertImpl(x509CertInfo);
            x509Cert.sign(mPrivateKey, "SHA512withRSA");

            mCertificate = x509Cert;

            // Persisting both lets the next construction take the load path and skip generation.
            writePrivateKeyToFile(context, mPrivateKey);
            writeCertificateToFile(context, mCertificate);
        }
    }

    /**
     * Returns the loaded or freshly generated key held since construction.
     */
    @Override
    protected PrivateKey getPrivateKey() {
        return mPrivateKey;
    }

    @Override
    protected Certificate getCertificate() {
        return mCertificate;
    }

    /**
     * Fixed name reported to the base class for this client.
     */
    @Override
    protected String getDeviceName() {
        return "WearInstaller2";
    }

    /**
     * Returns null when cert.pem is absent. Otherwise CertificateFactory parses the Base64 text
     * between the BEGIN and END markers that writeCertificateToFile produces.
     */
    static Certificate readCertificateFromFile(Context context) throws IOException, CertificateException {
        File file = new File(context.getFilesDir(), "cert.pem");
        if (!file.exists()) {
            return null;
        }
        try (InputStream inputStream = new FileInputStream(file)) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return cf.generateCertificate(inputStream);
        }
    }

    /**
     * Overwrites cert.pem with PEM text: the header, a newline, the Base64 of the DER encoding, a
     * newline, then the footer.
     */
    static void writeCertificateToFile(Context context, Certificate certificate) throws CertificateEncodingException, IOException {
        File file = new File(context.getFilesDir(), "cert.pem");
        BASE64Encoder encoder = new BASE64Encoder();
        try (OutputStream outputStream = new FileOutputStream(file)) {
            outputStream.write("-----BEGIN CERTIFICATE-----".getBytes(StandardCharsets.UTF_8));
            outputStream.write('\n');
            encoder.encode(certificate.getEncoded(), outputStream);
            outputStream.write('\n');
            outputStream.write("-----END CERTIFICATE-----".getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Returns null when private.key is absent. Otherwise it sizes a buffer to the file length and
     * decodes the bytes as PKCS#8, which matches what writePrivateKeyToFile stores.
     */
    static PrivateKey readPrivateKeyFromFile(Context context) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        File file = new File(context.getFilesDir(), "private.key");
        if (!file.exists()) {
            return null;
        }
        byte[] buf = new byte[(int) file.length()];
        try (InputStream inputStream = new FileInputStream(file)) {
            inputStream.read(buf);
        }
        KeyFactory kf = KeyFactory.getInstance("RSA");
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(buf);
        return kf.generatePrivate(spec);
    }
    /**
     * Overwrites private.key with the key's raw encoded bytes, PKCS#8 DER for RSA private keys,
     * with no PEM wrapping.
     */
    static void writePrivateKeyToFile(Context context, PrivateKey privateKey) throws IOException {
        File file = new File(context.getFilesDir(), "private.key");
        try (OutputStream outputStream = new FileOutputStream(file)) {
            outputStream.write(privateKey.getEncoded());
        }
    }

}
