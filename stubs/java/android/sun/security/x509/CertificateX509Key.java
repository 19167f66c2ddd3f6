/*
 * Stand-in for sun-security-android, which no registry serves: hands on to the JDK's own
 * sun.security.x509 (needs --add-exports java.base/sun.security.x509=ALL-UNNAMED).
 */
package android.sun.security.x509;

import java.security.PublicKey;

public class CertificateX509Key extends sun.security.x509.CertificateX509Key {
    public CertificateX509Key(PublicKey key) {
        super(key);
    }
}
