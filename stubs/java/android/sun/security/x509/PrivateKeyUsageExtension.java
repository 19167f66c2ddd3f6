/*
 * Stand-in for sun-security-android, which no registry serves: hands on to the JDK's own
 * sun.security.x509 (needs --add-exports java.base/sun.security.x509=ALL-UNNAMED).
 */
package android.sun.security.x509;

import java.io.IOException;
import java.util.Date;

public class PrivateKeyUsageExtension extends sun.security.x509.PrivateKeyUsageExtension {
    public PrivateKeyUsageExtension(Date notBefore, Date notAfter) throws IOException {
        super(notBefore, notAfter);
    }
}
