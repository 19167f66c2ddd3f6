/*
 * Stand-in for sun-security-android, which no registry serves: hands on to the JDK's own
 * sun.security.x509 (needs --add-exports java.base/sun.security.x509=ALL-UNNAMED).
 */
package android.sun.security.x509;

import java.io.IOException;
import java.security.PublicKey;

public class KeyIdentifier extends sun.security.x509.KeyIdentifier {
    public KeyIdentifier(PublicKey key) throws IOException {
        super(key);
    }
}
