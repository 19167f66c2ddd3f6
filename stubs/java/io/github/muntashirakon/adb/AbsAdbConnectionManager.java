/*
 * Stand-in for libadb-android's AbsAdbConnectionManager, which no registry serves. connect and
 * openStream hand on to com.tananaev:adblib with the key of getPrivateKey() and getCertificate().
 * pair is an exchange of this stand-in's own, not wireless debugging's: the device sends a random
 * challenge, and the client answers with an HMAC-SHA256 keyed by the pairing code over the
 * challenge and its certificate, then the certificate and getDeviceName(). The device answers one
 * byte, 1 when it accepts and now trusts the certificate's key, 0 when it refuses.
 */
package io.github.muntashirakon.adb;

import com.tananaev.adblib.AdbConnection;
import com.tananaev.adblib.AdbCrypto;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public abstract class AbsAdbConnectionManager {
    private static final int TIMEOUT_MILLIS = 10000;

    private AdbConnection connection;

    protected abstract PrivateKey getPrivateKey();

    protected abstract Certificate getCertificate();

    protected abstract String getDeviceName();

    /**
     * adblib speaks the same protocol to every Android release, so the level is not needed here.
     */
    public void setApi(int api) {
    }

    /**
     * Returns true when the device accepts the code. Throws when it refuses or can't be reached.
     */
    public boolean pair(String host, int port, String pairingCode) throws Exception {
        try (Socket socket = open(host, port)) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            byte[] challenge = new byte[in.readInt()];
            in.readFully(challenge);
            byte[] certificate = getCertificate().getEncoded();
            byte[] proof = proof(pairingCode, challenge, certificate);
            for (byte[] field : new byte[][]{proof, certificate, getDeviceName().getBytes(StandardCharsets.UTF_8)}) {
                out.writeInt(field.length);
                out.write(field);
            }
            out.flush();
            if (in.read() != 1) throw new IOException("Pairing refused by " + host + ":" + port);
            return true;
        }
    }

    /**
     * The HMAC-SHA256 of the challenge and the certificate, keyed by the pairing code. The device
     * computes the same to check the code.
     */
    public static byte[] proof(String pairingCode, byte[] challenge, byte[] certificate) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(pairingCode.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        mac.update(challenge);
        return mac.doFinal(certificate);
    }

    /**
     * Returns false when the device does not answer in time, and throws when it refuses the key.
     */
    public boolean connect(String host, int port) throws Exception {
        KeyPair keyPair = new KeyPair(getCertificate().getPublicKey(), getPrivateKey());
        AdbCrypto crypto = AdbCrypto.loadAdbKeyPair(data -> Base64.getEncoder().encodeToString(data), keyPair);
        AdbConnection adbConnection = AdbConnection.create(open(host, port), crypto);
        boolean connected = false;
        try {
            connected = adbConnection.connect(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS, true);
        } finally {
            if (connected) connection = adbConnection;
            else adbConnection.close();
        }
        return connected;
    }

    public boolean isConnected() {
        return connection != null;
    }

    public AdbStream openStream(String destination) throws Exception {
        if (connection == null) throw new IOException("Not connected");
        return new AdbStream(connection.open(destination));
    }

    private static Socket open(String host, int port) throws IOException {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), TIMEOUT_MILLIS);
        socket.setSoTimeout(TIMEOUT_MILLIS);
        return socket;
    }
}
