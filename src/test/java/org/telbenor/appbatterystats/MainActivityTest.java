/*
 * Tests MainActivity's battery list under Robolectric with fixed per-uid power figures: row order,
 * names and rounding, the duration title, per-row component dialogs, filter options kept in
 * preferences, menu actions, the app's long-text Toast fallback, the missing-permission path and
 * system-bar insets. setUp installs two packages in the shadow package manager and hands the
 * BatteryUsageStats to ShadowBatteryStatsManager before each test, so every launch reads the same
 * figures. launchList waits for the recycler view, which appears only after background loading,
 * and Screens.rows lays it out to read the rows.
 */
package org.telbenor.appbatterystats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telbenor.appbatterystats.Screens.dialogMessage;
import static org.telbenor.appbatterystats.Screens.rows;
import static org.telbenor.appbatterystats.Screens.waitFor;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryConsumer;
import android.os.BatteryUsageStats;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import standin.ShadowBatteryStatsManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        // With the manufacturer Samsung, the system package com.samsung.health is expected under
        // the OEM option, as the options test shows.
        ShadowBuild.setManufacturer("Samsung");
        // Game is a non-system package, the only row the third-party switch removes.
        install("com.example.game", 10050, "Game", 0);
        install("com.samsung.health", 10060, "Samsung Health", ApplicationInfo.FLAG_SYSTEM);
        BatteryUsageStats.Builder stats = new BatteryUsageStats.Builder(new String[0]);
        // 25 hours, 1 minute and 1 second: the title's hours go past 24.
        stats.setStatsDuration(90061000L);
        // uid 1000 totals 4.56 + 1.23 + 0.005 = 5.795, shown as 5.8 mAh under the name Android
        // System; wifi's 0.005 is under the cut-off, so the dialog lists screen and cpu only.
        stats.getOrCreateUidBatteryConsumerBuilder(1000)
                .setConsumedPower(BatteryConsumer.POWER_COMPONENT_SCREEN, 4.56)
                .setConsumedPower(BatteryConsumer.POWER_COMPONENT_CPU, 1.23)
                .setConsumedPower(BatteryConsumer.POWER_COMPONENT_WIFI, 0.005);
        // 20.04 shows as 20.0 mAh and puts Game first.
        stats.getOrCreateUidBatteryConsumerBuilder(10050).setConsumedPower(BatteryConsumer.POWER_COMPONENT_CPU, 20.04);
        stats.getOrCreateUidBatteryConsumerBuilder(10060).setConsumedPower(BatteryConsumer.POWER_COMPONENT_CPU, 3.0);
        // uid 5005 has no package; its 0.25 shows as 0.3 mAh under a name built from the uid.
        stats.getOrCreateUidBatteryConsumerBuilder(5005).setConsumedPower(BatteryConsumer.POWER_COMPONENT_CPU, 0.25);
        // Ten components each at the cut-off add up to a row with no component of its own.
        for (int component = 0; component < 10; component++) {
            // The row's total is 10 × 0.01 = 0.1, shown as 0.1 mAh, while no single 0.01 is listed
            // in its dialog.
            stats.getOrCreateUidBatteryConsumerBuilder(3003).setConsumedPower(component, 0.01);
        }
        // uid 10070, at 0.01 in total, is in no expected list, so a row at the cut-off is dropped
        // while 3003's 0.1 is kept.
        stats.getOrCreateUidBatteryConsumerBuilder(10070).setConsumedPower(BatteryConsumer.POWER_COMPONENT_CPU, 0.01);
        ShadowBatteryStatsManager.setBatteryUsageStats(stats.build());
    }

    /**
     * Registers the package by name and under its uid, so the app can map each uid to a package
     * and label.
     */
    private static void install(String packageName, int uid, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.applicationInfo.flags = flags;
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.installPackage(info);
        packageManager.setPackagesForUid(uid, packageName);
    }

    /**
     * Usage stats are not denied here, so the activity goes straight to loading stats; the list
     * view exists only once that finishes, hence the wait.
     */
    private static MainActivity launchList() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.recycler_view) != null);
        return activity;
    }

    @Test
    public void listShowsEachBusyUidSortedWithTheStatsDurationInTheTitle() throws Exception {
        MainActivity activity = launchList();
        // Rows run from most to least power: 20.04, 5.795, 3.0, 0.25 and 0.1, each shown to one
        // decimal.
        assertEquals(Arrays.asList("Game | 20.0 mAh", "Android System | 5.8 mAh", "Samsung Health | 3.0 mAh",
                "OEM System Service (5005) | 0.3 mAh", "System ID (3003) | 0.1 mAh"), rows(activity));
        // The title shows the stats duration as hours:minutes:seconds.
        assertEquals("App Battery Stats: 25:01:01", activity.getTitle().toString());
    }

    @Test
    public void rowTapShowsTheComponentsAboveTheCutOffOrSaysThereAreNone() throws Exception {
        MainActivity activity = launchList();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Laying out the list first creates the child views that are then clicked.
        rows(activity);
        // Child 1 is uid 1000's row.
        list.getChildAt(1).performClick();
        waitFor(() -> dialogMessage() != null);
        // The message is the name and uid, a blank line, then the components above the cut-off.
        assertEquals("Android System (uid = 1000)\n\nscreen: 4.56, cpu: 1.23", dialogMessage());
        list.getChildAt(4).performClick();
        // The previous dialog is still the latest, so the wait checks its text rather than for
        // null.
        waitFor(() -> dialogMessage().startsWith("System ID"));
        assertEquals("System ID (3003)\n\nNo extra information available", dialogMessage());

        // A new list reaches rows whose holders already exist.
        ((BatteryAdapter) list.getAdapter()).setItems(Arrays.asList(new PowerEntry("Other", 1.0, null, new ArrayList<>(), 42)));
        rows(activity);
        list.getChildAt(0).performClick();
        // The message changes only once the reused row has bound the new entry.
        waitFor(() -> !dialogMessage().startsWith("System ID"));
        assertEquals("Other\n\nNo extra information available", dialogMessage());
    }

    @Test
    public void optionsAreSavedAndDoneFiltersTheList() throws Exception {
        MainActivity activity = launchList();
        // Turning off third-party apps removes Game and saves the choice.
        setOptions(activity, true, true, false);
        // The default here is true, so false can only come from the saved value.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("displayThirdPartyApps", true));
        assertEquals(Arrays.asList("Android System | 5.8 mAh", "Samsung Health | 3.0 mAh",
                "OEM System Service (5005) | 0.3 mAh", "System ID (3003) | 0.1 mAh"), rows(activity));

        // Turning OEM off as well removes Samsung Health.
        setOptions(activity, true, false, false);
        assertEquals(Arrays.asList("Android System | 5.8 mAh", "OEM System Service (5005) | 0.3 mAh",
                "System ID (3003) | 0.1 mAh"), rows(activity));

        // Only Game and Samsung Health remain, so uids 1000, 5005 and 3003 all fall under the
        // Android system switch.
        setOptions(activity, false, true, true);
        assertEquals(Arrays.asList("Game | 20.0 mAh", "Samsung Health | 3.0 mAh"), rows(activity));
    }

    /**
     * Opens the options screen from the menu, sets all three switches and confirms; the list is
     * rebuilt afterwards, hence the wait.
     */
    private static void setOptions(MainActivity activity, boolean android, boolean oem, boolean thirdParty) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.options);
        ((Switch) activity.findViewById(R.id.androidSystemSwitch)).setChecked(android);
        ((Switch) activity.findViewById(R.id.oemSystemSwitch)).setChecked(oem);
        ((Switch) activity.findViewById(R.id.thirdPartySwitch)).setChecked(thirdParty);
        activity.findViewById(R.id.button).performClick();
        waitFor(() -> activity.findViewById(R.id.recycler_view) != null);
    }

    @Test
    public void noStatsSaysSo() throws Exception {
        // With no stats the activity reports an error instead of building a list.
        ShadowBatteryStatsManager.setBatteryUsageStats(null);
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> ShadowToast.showedToast("Could not get stats"));
    }

    @Test
    public void menuOpensSetupVideosAndAbout() throws Exception {
        MainActivity activity = launchList();
        shadowOf(activity).clickMenuItem(R.id.video_install);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Each video menu item starts a view intent for a web address.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://youtu.be/94w-xZ4XLxc", intent.getDataString());
        shadowOf(activity).clickMenuItem(R.id.video_use);
        assertEquals("https://youtu.be/gNoH4oM-_Zs", shadowOf(activity).getNextStartedActivity().getDataString());

        shadowOf(activity).clickMenuItem(R.id.about);
        waitFor(() -> dialogMessage() != null);
        // The about text spans several lines, so the app's Toast shows it in a dialog.
        assertTrue(dialogMessage().startsWith("App Battery Stats version 1.00\n"));
        Dialog about = ShadowDialog.getLatestDialog();
        // The dialog closes itself after the Toast's 2000 ms.
        waitFor(() -> !about.isShowing());

        shadowOf(activity).clickMenuItem(R.id.setup);
        // The setup item returns to the instruction screen.
        assertTrue(Screens.text(activity, R.id.startupScreenTextView).startsWith("Please Read"));
    }

    @Test
    public void toastShowsUpToFiftyCharactersOnOneLineAsAToastAndMoreInADialog() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String fifty = "12345678901234567890123456789012345678901234567890";
        // Toast resolves to the app's own class in this package, as nothing imports
        // android.widget.Toast.
        Toast.makeText(activity, fifty, 1000).show();
        // The looper must run before the Toast has chosen how to show its text.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(fifty, ShadowToast.getTextOfLatestToast());
        // Exactly 50 characters stays a plain toast and opens no dialog.
        assertEquals(null, dialogMessage());
        Toast.makeText(activity, fifty + "1", 1000).show();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // At 51 characters the text goes to a dialog instead.
        assertEquals(fifty + "1", dialogMessage());
    }

    @Test
    public void missingPermissionShowsTheInstructionsThenThePairingForm() throws Exception {
        // Even with stats loaded, the denied permission sends the activity to the instructions.
        Screens.denyUsageStats();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("Missing permission"));
        assertTrue(Screens.text(activity, R.id.startupScreenTextView).contains("Turn on wireless debugging"));
        // Done on the instructions swaps in the pairing form.
        activity.findViewById(R.id.doneButton).performClick();
        assertNotNull(activity.findViewById(R.id.ipAddressEditText));
    }

    @Test
    public void contentIsPaddedByTheSystemBarsWithAScrimUnderEach() throws Exception {
        MainActivity activity = launchList();
        View content = activity.findViewById(android.R.id.content);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Counted before the insets arrive, so the two added views can be checked.
        int children = decor.getChildCount();
        // A top inset of 60 and a bottom inset of 90 are sent to the content view, which must take
        // them as padding.
        ViewCompat.dispatchApplyWindowInsets(content, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 60, 0, 90)).build());
        assertEquals(60, content.getPaddingTop());
        assertEquals(90, content.getPaddingBottom());
        assertEquals(children + 2, decor.getChildCount());
        // The status-bar scrim goes in at index 0, ahead of the existing children, and is as tall
        // as the top inset; the other scrim is appended last.
        assertEquals(0xFF3700B3, ((ColorDrawable) decor.getChildAt(0).getBackground()).getColor());
        assertEquals(60, decor.getChildAt(0).getLayoutParams().height);
        assertEquals(0xFF000000, ((ColorDrawable) decor.getChildAt(decor.getChildCount() - 1).getBackground()).getColor());
    }
}
