/*
 * Exercises MainActivity's ADB setup under Robolectric against a local daemon object made anew for
 * each test: the stored key and certificate, pairing then connecting and granting the
 * battery-stats permission, refusal of a wrong code, and the form's field checks. setUp clears
 * AdbConnectionManager's static INSTANCE and denies usage stats, so getInstance builds or loads
 * the identity afresh and MainActivity opens on its instructions. openForm and submit drive the
 * form through its views, and waitFor pumps the main looper while the app's background threads
 * work.
 */
package org.telbenor.appbatterystats;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.telbenor.appbatterystats.Screens.text;
import static org.telbenor.appbatterystats.Screens.type;
import static org.telbenor.appbatterystats.Screens.waitFor;

import android.content.Context;
import android.os.BatteryConsumer;
import android.os.BatteryUsageStats;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collections;

import standin.AdbDaemonStandIn;
import standin.ShadowBatteryStatsManager;

@RunWith(RobolectricTestRunner.class)
public class AdbSetupTest {
    /**
     * The exact shell command the daemon must record, once, after a successful pairing and
     * connection; compared against adbd.grants.
     */
    private static final String GRANT = "pm grant org.telbenor.appbatterystats android.permission.BATTERY_STATS";

    private AdbDaemonStandIn adbd;

    @Before
    public void setUp() throws Exception {
        // The identity is kept in a static field; each test starts from its own files directory.
        ReflectionHelpers.setStaticField(AdbConnectionManager.class, "INSTANCE", null);
        // Closed in tearDown; its ports are read back through getAdbPort and getPairingPort, and
        // "123456" is the code the successful test submits.
        adbd = new AdbDaemonStandIn(0, 0, "123456");
        // Without usage stats the activity shows its instructions first, which openForm clicks
        // past.
        Screens.denyUsageStats();
    }

    @After
    public void tearDown() throws Exception {
        adbd.close();
    }

    /**
     * Depends on setUp having denied usage stats, since the first Done click is on the instruction
     * screen; calling it again opens a fresh activity that shows saved values.
     */
    private static MainActivity openForm() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.doneButton).performClick();
        return activity;
    }

    /**
     * Empty code and pairing port are passed when only a connection is to be tried.
     */
    private static void submit(MainActivity activity, String address, String port, String code, String pairingPort) {
        type(activity, R.id.ipAddressEditText, address);
        type(activity, R.id.ipPortEditText, port);
        type(activity, R.id.pairingCodeEditText, code);
        type(activity, R.id.pairingPortEditText, pairingPort);
        activity.findViewById(R.id.doneButton).performClick();
    }

    @Test
    public void identityIsAKeyAndSelfSignedCertificateKeptInFiles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With INSTANCE cleared and an empty files directory, this call creates the identity and
        // writes cert.pem and private.key, which are then parsed with the JDK alone.
        AdbConnectionManager manager = (AdbConnectionManager) AdbConnectionManager.getInstance(context);
        X509Certificate certificate;
        try (FileInputStream in = new FileInputStream(new File(context.getFilesDir(), "cert.pem"))) {
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        assertEquals("CN=AppBatteryStats", certificate.getSubjectX500Principal().getName());
        assertEquals("SHA512withRSA", certificate.getSigAlgName());
        // Throws unless the signature checks out under the certificate's own public key, which
        // shows it is self-signed.
        certificate.verify(certificate.getPublicKey());

        // private.key holds a raw PKCS#8 encoding, since its bytes go straight into
        // PKCS8EncodedKeySpec.
        byte[] encodedKey = Files.readAllBytes(new File(context.getFilesDir(), "private.key").toPath());
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encodedKey));
        // Signing with the stored key and verifying with the certificate shows both halves belong
        // to one pair; any RSA signature algorithm serves for this.
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(new byte[]{1, 2, 3});
        byte[] signed = signature.sign();
        signature.initVerify(certificate);
        signature.update(new byte[]{1, 2, 3});
        assertTrue(signature.verify(signed));

        // The next start loads the same identity.
        ReflectionHelpers.setStaticField(AdbConnectionManager.class, "INSTANCE", null);
        AdbConnectionManager reloaded = (AdbConnectionManager) AdbConnectionManager.getInstance(context);
        // Equal encodings show the second instance loaded the files instead of generating a new
        // pair.
        assertArrayEquals(manager.getCertificate().getEncoded(), reloaded.getCertificate().getEncoded());
        assertArrayEquals(encodedKey, reloaded.getPrivateKey().getEncoded());
    }

    @Test
    public void pairConnectAndGrantThenShowTheList() throws Exception {
        // One uid with CPU power gives the list something to show once the grant has gone through.
        BatteryUsageStats.Builder stats = new BatteryUsageStats.Builder(new String[0]);
        stats.getOrCreateUidBatteryConsumerBuilder(1000).setConsumedPower(BatteryConsumer.POWER_COMPONENT_CPU, 1.0);
        ShadowBatteryStatsManager.setBatteryUsageStats(stats.build());
        MainActivity activity = openForm();
        // The ports are turned into strings because the form takes text.
        submit(activity, "127.0.0.1", "" + adbd.getAdbPort(), "123456", "" + adbd.getPairingPort());
        // The toasts are awaited in order: pairing first, then the grant.
        waitFor(() -> ShadowToast.showedToast("Successfully paired"));
        waitFor(() -> ShadowToast.showedToast("Permission successfully granted"));
        // Success is told only once the device has answered the grant.
        assertEquals(Collections.singletonList(GRANT), adbd.grants);
        // After the grant the activity switches from the form to the battery list.
        waitFor(() -> activity.findViewById(R.id.recycler_view) != null);
    }

    @Test
    public void wrongCodeOrUnpairedKeyIsRefusedAndTheAddressIsKept() throws Exception {
        MainActivity activity = openForm();
        // 654321 differs from the daemon's code, so pairing is refused.
        submit(activity, "127.0.0.1", "" + adbd.getAdbPort(), "654321", "" + adbd.getPairingPort());
        waitFor(() -> ShadowToast.showedToast("Pairing failed, please try again"));
        // The refused code is emptied from its field.
        waitFor(() -> text(activity, R.id.pairingCodeEditText).isEmpty());

        // Spaces and colons are dropped, and the address is saved for the next launch.
        submit(activity, " 127.0.0.1: ", "" + adbd.getAdbPort(), "", "");
        // Without a code only the connection is tried, and the key was never accepted, so it
        // fails.
        waitFor(() -> ShadowToast.showedToast("Could not connect via ADB"));
        // A failed connection sends no grant.
        assertTrue(adbd.grants.isEmpty());
        // A newly opened form shows the cleaned address, so it was saved despite the failure.
        assertEquals("127.0.0.1", text(openForm(), R.id.ipAddressEditText));
    }

    @Test
    public void formRejectsBadFields() throws Exception {
        MainActivity activity = openForm();
        // 127.0.1 has three parts and fails the address format while the port is valid.
        submit(activity, "127.0.1", "12345", "", "");
        assertEquals("Incorrect ip address format, try again", ShadowToast.getTextOfLatestToast());
        // A four-digit port is rejected.
        submit(activity, "127.0.0.1", "1234", "", "");
        assertEquals("Port must be 5 digits, try again", ShadowToast.getTextOfLatestToast());
        // A five-digit code is rejected, and the code field is then cleared.
        submit(activity, "127.0.0.1", "12345", "12345", "");
        assertEquals("Pairing code must be 6 digits, try again", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(activity, R.id.pairingCodeEditText));
    }
}
