/*
 * Plain stand-in for a phone's adbd with wireless debugging on, a device that no machine here has.
 * It listens on this machine's loopback only:
 * - a pairing port, answering the pair exchange of the io.github.muntashirakon.adb stand-in: the
 *   right pairing code makes it trust the key of the certificate it is given, a wrong one is refused;
 * - an adb port speaking the ADB protocol (messages built by com.tananaev:adblib's AdbProtocol):
 *   CNXN, then AUTH with a token, whose signature is accepted only from a paired key. OPEN
 *   "exec:<command>" records and prints `pm grant <package> <permission>` and answers nothing, as pm
 *   does on success; any other command answers a one-line error. Then CLSE.
 * Start: AdbDaemonStandIn <pairing port> <adb port> [pairing code]; port 0 takes a free one, and a
 * missing code is made and printed.
 */
package standin;

import com.tananaev.adblib.AdbCrypto;
import com.tananaev.adblib.AdbProtocol;

import io.github.muntashirakon.adb.AbsAdbConnectionManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

public class AdbDaemonStandIn {
    private static final Pattern PM_GRANT = Pattern.compile("pm grant \\S+ \\S+");

    public final String pairingCode;
    /** Each `pm grant` command run, in order. */
    public final List<String> grants = new CopyOnWriteArrayList<>();

    private final ServerSocket pairingServer;
    private final ServerSocket adbServer;
    private final Set<PublicKey> trustedKeys = new CopyOnWriteArraySet<>();
    private final SecureRandom random = new SecureRandom();

    public AdbDaemonStandIn(int pairingPort, int adbPort, String pairingCode) throws IOException {
        this.pairingCode = pairingCode;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        pairingServer = new ServerSocket(pairingPort, 50, loopback);
        adbServer = new ServerSocket(adbPort, 50, loopback);
        serve(pairingServer, this::pair);
        serve(adbServer, this::adb);
    }

    public int getPairingPort() {
        return pairingServer.getLocalPort();
    }

    public int getAdbPort() {
        return adbServer.getLocalPort();
    }

    public void close() throws IOException {
        pairingServer.close();
        adbServer.close();
    }

    private interface Session {
        void run(Socket socket) throws Exception;
    }

    private void serve(ServerSocket server, Session session) {
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread worker = new Thread(() -> {
                        try (Socket s = socket) {
                            session.run(s);
                        } catch (Exception e) {
                            System.out.println("adbd stand-in: session ended: " + e);
                        }
                    });
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException closed) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void pair(Socket socket) throws Exception {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        byte[] challenge = new byte[32];
        random.nextBytes(challenge);
        out.writeInt(challenge.length);
        out.write(challenge);
        out.flush();
        byte[] proof = field(in), certificate = field(in), name = field(in);
        boolean accepted = MessageDigest.isEqual(proof, AbsAdbConnectionManager.proof(pairingCode, challenge, certificate));
        if (accepted) {
            trustedKeys.add(CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certificate)).getPublicKey());
        }
        System.out.println("adbd stand-in: pairing with " + new String(name, StandardCharsets.UTF_8)
                + (accepted ? " accepted" : " refused, wrong code"));
        out.write(accepted ? 1 : 0);
        out.flush();
    }

    private static byte[] field(DataInputStream in) throws IOException {
        byte[] field = new byte[in.readInt()];
        in.readFully(field);
        return field;
    }

    private void adb(Socket socket) throws Exception {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        byte[] token = new byte[20];
        boolean authorised = false;
        int lastLocalId = 0;
        while (true) {
            ByteBuffer header = ByteBuffer.wrap(in.readNBytes(AdbProtocol.ADB_HEADER_LENGTH)).order(ByteOrder.LITTLE_ENDIAN);
            if (header.remaining() < AdbProtocol.ADB_HEADER_LENGTH) return;
            int command = header.getInt(), arg0 = header.getInt(), arg1 = header.getInt();
            byte[] payload = in.readNBytes(header.getInt());
            if (command == AdbProtocol.CMD_CNXN
                    || (command == AdbProtocol.CMD_AUTH && arg0 == AdbProtocol.AUTH_TYPE_SIGNATURE && !signedByTrustedKey(token, payload))) {
                random.nextBytes(token);
                out.write(AdbProtocol.generateAuth(AdbProtocol.AUTH_TYPE_TOKEN, token));
            } else if (command == AdbProtocol.CMD_AUTH && arg0 == AdbProtocol.AUTH_TYPE_SIGNATURE) {
                authorised = true;
                out.write(AdbProtocol.generateMessage(AdbProtocol.CMD_CNXN, AdbProtocol.CONNECT_VERSION,
                        AdbProtocol.CONNECT_MAXDATA, "device::\0".getBytes(StandardCharsets.UTF_8)));
            } else if (command == AdbProtocol.CMD_AUTH) {
                System.out.println("adbd stand-in: refused a key that was never paired");
                return;
            } else if (command == AdbProtocol.CMD_OPEN && authorised) {
                int localId = ++lastLocalId;
                // adblib waits for OKAY only after it has sent OPEN; an answer faster than that
                // is lost, so the stand-in takes a phone's moment.
                Thread.sleep(50);
                out.write(AdbProtocol.generateReady(localId, arg0));
                String service = new String(payload, StandardCharsets.UTF_8).replace("\0", "");
                String answer = exec(service.replaceFirst("^exec:", ""));
                if (!answer.isEmpty()) {
                    out.write(AdbProtocol.generateWrite(localId, arg0, answer.getBytes(StandardCharsets.UTF_8)));
                }
                out.write(AdbProtocol.generateClose(localId, arg0));
            }
            out.flush();
        }
    }

    private boolean signedByTrustedKey(byte[] token, byte[] signature) {
        byte[] expected = ByteBuffer.allocate(AdbCrypto.SIGNATURE_PADDING.length + token.length)
                .put(AdbCrypto.SIGNATURE_PADDING).put(token).array();
        for (PublicKey key : trustedKeys) {
            try {
                Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, key);
                if (new BigInteger(1, cipher.doFinal(signature)).equals(new BigInteger(1, expected))) return true;
            } catch (Exception notThisKey) {
                // try the next key
            }
        }
        return false;
    }

    private String exec(String command) {
        if (!PM_GRANT.matcher(command.trim()).matches()) return "/system/bin/sh: " + command + ": not found in the adbd stand-in\n";
        grants.add(command.trim());
        System.out.println("adbd stand-in: " + command.trim());
        return "";
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: AdbDaemonStandIn <pairing port> <adb port> [pairing code]");
            System.exit(2);
        }
        String code = args.length > 2 ? args[2] : String.format("%06d", new SecureRandom().nextInt(1000000));
        AdbDaemonStandIn daemon = new AdbDaemonStandIn(Integer.parseInt(args[0]), Integer.parseInt(args[1]), code);
        System.out.println("adbd stand-in on 127.0.0.1: pairing port " + daemon.getPairingPort()
                + ", adb port " + daemon.getAdbPort() + ", pairing code " + code);
        Thread.currentThread().join();
    }
}
