/*
 * Stand-in for sun-security-android, which no registry serves: hands on to the JDK's own
 * sun.security.x509 (needs --add-exports java.base/sun.security.x509=ALL-UNNAMED).
 */
package android.sun.security.x509;

public class CertificateAlgorithmId extends sun.security.x509.CertificateAlgorithmId {
    public CertificateAlgorithmId(sun.security.x509.AlgorithmId algorithmId) {
        super(algorithmId);
    }
}
