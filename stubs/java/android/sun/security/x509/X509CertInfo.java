/*
 * Stand-in for sun-security-android, which no registry serves: hands on to the JDK's own
 * sun.security.x509 (needs --add-exports java.base/sun.security.x509=ALL-UNNAMED).
 */
package android.sun.security.x509;

import java.io.IOException;
import java.security.cert.CertificateException;

public class X509CertInfo extends sun.security.x509.X509CertInfo {
    /**
     * The JDK takes the X500Name itself for SUBJECT and ISSUER, so the name wrappers are opened.
     */
    @Override
    public void set(String name, Object val) throws CertificateException, IOException {
        if (val instanceof CertificateSubjectName) {
            val = ((CertificateSubjectName) val).get(CertificateSubjectName.DN_NAME);
        } else if (val instanceof CertificateIssuerName) {
            val = ((CertificateIssuerName) val).get(CertificateIssuerName.DN_NAME);
        }
        super.set(name, val);
    }
}
