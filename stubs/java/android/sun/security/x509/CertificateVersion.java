/*
 * Stand-in for sun-security-android, which no registry serves: hands on to the JDK's own
 * sun.security.x509 (needs --add-exports java.base/sun.security.x509=ALL-UNNAMED).
 */
package android.sun.security.x509;

import java.io.IOException;

public class CertificateVersion extends sun.security.x509.CertificateVersion {
    public CertificateVersion(int version) throws IOException {
        super(version);
    }
}
