/*
 * Stand-in for sun-security-android, which no registry serves: hands on to the JDK's own
 * sun.security.x509 (needs --add-exports java.base/sun.security.x509=ALL-UNNAMED).
 */
package android.sun.security.x509;

import java.util.Date;

public class CertificateValidity extends sun.security.x509.CertificateValidity {
    public CertificateValidity(Date notBefore, Date notAfter) {
        super(notBefore, notAfter);
    }
}
