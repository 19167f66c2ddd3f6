/*
 * Stand-in for sun-security-android, which no registry serves: hands on to the JDK's own
 * sun.security.x509 (needs --add-exports java.base/sun.security.x509=ALL-UNNAMED).
 */
package android.sun.security.x509;

public class X509CertImpl extends sun.security.x509.X509CertImpl {
    public X509CertImpl(X509CertInfo info) {
        super(info);
    }
}
