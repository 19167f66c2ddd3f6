/*
 * Shows per-app battery use as a list sorted by consumed power. When the permission it needs is
 * missing, it walks the user through granting it over wireless ADB. onResume checks the permission
 * and either runs updateBatteryStats or opens the setup screens. updateBatteryStats reads
 * BatteryUsageStats on a worker thread and hands the sorted entries to a BatteryAdapter on the UI
 * thread. The setup path runs showStartupScreen, then showGetIpAddressScreen, then
 * startPairingProcess when a pairing code was typed, then sendShellCommandForPermission, which
 * runs a pm grant over an ADB stream and reads its output through processShellCommand and
 * processInputFromShell. The filter flags, the saved address, the shared manager and shellResult
 * are all touched from the UI thread, the stats worker, the executor pool and the default async
 * pool.
 */
package org.telbenor.appbatterystats;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BatteryStatsManager;
import android.os.BatteryUsageStats;
import android.os.BatteryUsageStatsQuery;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.UidBatteryConsumer;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.text.HtmlCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.github.muntashirakon.adb.AbsAdbConnectionManager;
import io.github.muntashirakon.adb.AdbInputStream;
import io.github.muntashirakon.adb.AdbStream;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each screen (setup text, pairing form, options, stats list) is shown by replacing the whole
 * content view, so views found on one screen no longer exist once another layout is set.
 */
public class MainActivity extends AppCompatActivity  {

    /**
     * Shown in the about message from the options menu.
     */
    final String version = "1.00";

    private RecyclerView recyclerView;
    private BatteryAdapter adapter;

    /**
     * Initial value only prefills the pairing form; onCreate replaces it with the saved address,
     * and the pairing form overwrites and saves it once its checks pass.
     */
    String ipAddress = "192.168.1.1";
    /**
     * Filled from the pairing form as text and parsed with Integer.parseInt only inside executor
     * tasks, so a non-numeric value surfaces there as an exception.
     */
    String ipPort = "";
    /**
     * Empty means the device is taken as already paired and the flow connects directly; otherwise
     * it holds the six characters typed on the form.
     */
    String pairingCode = "";
    String pairingPort = "";

    /**
     * Lower-cased Build.MANUFACTURER, used both as the key into OEM_PREFIXES and as the substring
     * tested in isLikelyOEMApp.
     */
    String manufacturer = "";

    /**
     * Set on the UI thread and cleared either on the worker thread or on the UI thread; volatile
     * makes a clear done on the worker visible to the next guard check in updateBatteryStats.
     */
    volatile boolean isCalculatingStats = false;

    /**
     * Cached in onCreate; every uid lookup for names, icons and the system and OEM checks goes
     * through it.
     */
    PackageManager pm;

    /**
     * Default shared preferences holding the three filter flags and the ADB address.
     */
    SharedPreferences preferences;
    /**
     * The three filter flags are loaded in onCreate, changed by the options switches, and read by
     * the stats worker when it decides which uids to skip.
     */
    boolean displayAndroidSystemApps = true;
    boolean displayOemSystemApps = true;
    boolean displayThirdPartyApps = true;


    /**
     * Indexed directly by power component type when an entry is tapped; the component loop in
     * updateBatteryStats only produces types 0 through 15, which are exactly this array's 16
     * indices.
     */
    String[] powerTypes = new String[]{
            "screen", "cpu", "bluetooth", "camera",
            "audio", "video", "flashlight",
            "system services", "mobile radio",
            "sensors", "gnss", "wifi", "wakelock",
            "memory", "phone", "ambient display"};


    /**
     * Maps a lower-cased manufacturer name to package-name prefixes that mark that maker's own
     * apps; a manufacturer missing from the map gets null, and only the substring test in
     * isLikelyOEMApp applies.
     */
    private static final Map<String, List<String>> OEM_PREFIXES = new HashMap<>();

    static {
        OEM_PREFIXES.put("samsung", Arrays.asList("com.samsung.", "com.sec."));
        OEM_PREFIXES.put("xiaomi", Arrays.asList("com.miui.", "com.xiaomi.", "com.mi."));
        OEM_PREFIXES.put("huawei", Arrays.asList("com.huawei."));
        OEM_PREFIXES.put("oppo", Arrays.asList("com.oppo.", "com.coloros."));
        OEM_PREFIXES.put("vivo", Arrays.asList("com.vivo.", "com.bbk."));
        OEM_PREFIXES.put("oneplus", Arrays.asList("com.oneplus."));
        OEM_PREFIXES.put("sony", Arrays.asList("com.sonymobile.", "com.sonyericsson."));
        OEM_PREFIXES.put("motorola", Arrays.asList("com.motorola.", "com.lenovo."));
        // This entry lists narrow prefixes, so a package under the wider shared namespace, such as
        // com.google.android.gms, is not matched here but still contains "google" and is marked
        // OEM by the substring test.
        OEM_PREFIXES.put("google", Arrays.asList("com.google.android.apps.pixel", "com.google.pixel."));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Runs right after super.onCreate and before any layout is set; the insets listener it
        // installs sits on the content frame, which survives the later setContentView calls that
        // replace only the frame's children.
        bypassEdgeToEdge();

        pm = getPackageManager();

        // Lower-cased so that mixed-case maker names still match the lower-case map keys.
        manufacturer = Build.MANUFACTURER.toLowerCase();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Each flag defaults to true, so a first run shows every category.
        displayAndroidSystemApps = preferences.getBoolean("displayAndroidSystemApps", true);
        displayOemSystemApps  = preferences.getBoolean("displayOemSystemApps", true);
        displayThirdPartyApps  = preferences.getBoolean("displayThirdPartyApps", true);
        // Falls back to the field's initial value when no address has been saved yet.
        ipAddress = preferences.getString("ipAddress", ipAddress);
    }



    @Override
    protected void onResume() {
        // Runs on every return to the foreground, so the list is recalculated each time and the
        // setup screen keeps reappearing until hasBatteryStatsPermission passes.
        super.onResume();


        //if we haven't been granted permission, start the wizard to walk the
        //user through how to do it
        if (!hasBatteryStatsPermission()) {
            Toast.makeText(this, "Missing permission", Toast.LENGTH_LONG).show();
            showStartupScreen();
        } else {
            updateBatteryStats();
        }
    }

    /**
     * Shows user_information_layout at once, then builds the list on a new thread. The worker
     * queries BatteryUsageStats, keeps uids above 0.01 that pass the category filters, collects
     * their per-component power, sorts them and posts the result to the UI thread. It is called
     * from onResume, the options Done button and a successful permission grant.
     */
    public void updateBatteryStats() {

        // Set before the busy check, so a second call while a worker is running shows this layout
        // until that worker posts its list.
        setContentView(R.layout.user_information_layout);

        //get battery stats

        if (isCalculatingStats) return;
        // Set on the UI thread before the thread starts, so two quick calls cannot both start a
        // worker.
        isCalculatingStats = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Every early return below clears isCalculatingStats. On success it is cleared on
                // the UI thread only after the list is shown.

                final BatteryStatsManager bsm = getSystemService(BatteryStatsManager.class);

                // A missing system service ends the run here; the message is posted to the UI
                // thread because the worker cannot show toasts itself.
                if (bsm == null) {
                    runOnUiThread(new Runnable() {@Override public void run(){
                            Toast.makeText(MainActivity.this, "Could not start battery stats manager", Toast.LENGTH_LONG).show(); }});

                    isCalculatingStats = false;
                    return;
                }

                // includeProcessStateData requests a breakdown by process state; only total and
                // per-component power are read below.
                final BatteryUsageStats bus = bsm.getBatteryUsageStats(
                        new BatteryUsageStatsQuery.Builder()
                                .includeProcessStateData()
                                .build());
                if (bus == null) {
                    runOnUiThread(new Runnable() {@Override public void run(){
                        Toast.makeText(MainActivity.this, "Could not get stats", Toast.LENGTH_LONG).show(); }});

                    isCalculatingStats = false;
                    return;
                }

                //set the title to the stats duration
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // getStatsDuration is in milliseconds; timeConverter turns 3,725,000 ms
                        // into "01:02:05", so the title reads "App Battery Stats: 01:02:05".
                        setTitle("App Battery Stats: " + timeConverter(bus.getStatsDuration()));
                    }
                });

                // entries gets one PowerEntry per kept uid and is sorted by total power, highest
                // first, before it is posted: totals 0.8, 12.5 and 3.1 come out as 12.5, 3.1, 0.8.
                List<PowerEntry> entries = new ArrayList<>();
                List<UidBatteryConsumer> uidConsumers = bus.getUidBatteryConsumers();
                // A null list ends the run with a message and leaves the current layout in place.
                if (uidConsumers == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, "Could not get uid consumers", Toast.LENGTH_LONG).show();
                        }
                    });
                    isCalculatingStats = false;
                    return;
                }

                for (UidBatteryConsumer uidConsumer : uidConsumers) {
                    // Total power for the uid across all components; the same 0.01 cut-off is
                    // applied to it and to each component.
                    double totalPower = uidConsumer.getConsumedPower();
                    // Consumers at or below 0.01 are skipped, so idle uids do not fill the list.
                    // The component loop below applies the same cut-off to single components.
                    if (totalPower > 0.01) {

                        int uid = uidConsumer.getUid();

                        //filter app categories by whether or not user wants to see them
                        if (isSystemApp(uid) && !isLikelyOEMApp(uid) && !displayAndroidSystemApps) continue;
                        if (isSystemApp(uid) && isLikelyOEMApp(uid) && !displayOemSystemApps) continue;
                        if (!isSystemApp(uid) && uid >= 10000 && uid < 19999 && !displayThirdPartyApps) continue;


                        // Name and icon lookups run here on the worker thread, keeping package
                        // manager calls off the UI thread.
                        String appName = getAppNameFromUid(uid);
                        Drawable appIcon = getAppIcon(uid);

                        //get power per component of interest
                        ArrayList<PowerComponent> powerComponents = new ArrayList<>();
                        // A uid whose components are all at or below 0.01 still gets an entry,
                        // with an empty component list that the tap handler reports as having no
                        // extra information.
                        for (int componentType = 0; componentType <= 15; componentType++) {
                            double componentPower = uidConsumer.getConsumedPower(componentType);
                            if (componentPower > 0.01)
                                powerComponents.add(new PowerComponent(componentType, componentPower));
                        }

                        //add to our collection of power usage per component
                        entries.add(new PowerEntry(appName, totalPower, appIcon, powerComponents, uid));
                    }
                }

                //sort by power, from highest to lowest
                Collections.sort(entries, (o1, o2) -> Double.compare(o2.mah, o1.mah));


                //We now have a list of power usages by uid
                runOnUiThread(() -> {
                    //we are done processing stats, display the results
                    setContentView(R.layout.activity_main);
                    // The list layout and a new adapter are created on every refresh, once results
                    // are ready.
                    recyclerView = findViewById(R.id.recycler_view);
                    recyclerView.setLayoutManager(new LinearLayoutManager(MainActivity.this));

                    // Tapping an entry shows its component breakdown. For example, an entry with
                    // cpu 1.234 and wifi 0.5 shows its name and uid, a blank line, and then "cpu:
                    // 1.23, wifi: 0.50".
                    adapter = new BatteryAdapter(entry -> {
                        if (entry.powerComponents.isEmpty())
                            Toast.makeText(MainActivity.this, entry.name + "\n\nNo extra information available", Toast.LENGTH_LONG).show();
                        else {
                            StringBuilder sb = new StringBuilder();
                            sb.append(entry.name + " (uid = " + entry.uid +")\n\n");

                            for (int i = 0; i < entry.powerComponents.size(); i++) {
                                PowerComponent pc = entry.powerComponents.get(i);
                                // pc.type indexes powerTypes directly, so type 1 prints as "cpu"
                                // and type 11 as "wifi"; %.2f rounds each value to two decimals.
                                sb.append(powerTypes[pc.type] + ": " + String.format("%.2f", pc.power));
                                // A separator goes only between items, none after the last.
                                if (i < entry.powerComponents.size() - 1)
                                    sb.append(", ");
                            }
                            Toast.makeText(MainActivity.this, sb.toString(), 4000).show();
                        }
                    });

                    recyclerView.setAdapter(adapter);
                    // The worker does not touch the list after posting it, so the adapter is its
                    // only user from here on.
                    adapter.setItems(entries);

                    //we have finished this task
                    isCalculatingStats = false;
                });
            }
        }).start();
    }



    // Simple switch to map UID to a readable name
    public String getAppNameFromUid(int uid) {
        // Fixed names for root, the main system uid and the listed daemon uids come first and
        // never reach the package manager. Other uids fall through to the first package's label,
        // then to the 5000–5999 OEM label, then to a generic label; an unlisted uid 3005 with no
        // package becomes "System ID (3005)".
        if (uid == 0) return "Root / Kernel";
        if (uid == 1000) return "Android System";

        switch (uid) {
            case 1001: return "Phone / Radio";
            case 1002: return "Bluetooth";
            case 1003: return "Graphics";
            case 1004: return "Input";
            case 1005: return "Audio Processing";
            case 1006: return "Camera";
            case 1007: return "Logcat";
            case 1008: return "Compass";
            case 1009: return "Mountd Socket";
            case 1010: return "Wifi Management";
            case 1011: return "ADB";
            case 1012: return "Install Packages";
            case 1013: return "Media Server";
            case 1014: return "DHCP Client";
            case 1015: return "SD Card Access";
            case 1016: return "VPN System";
            case 1017: return "Keystore system";
            case 1018: return "USB Devices";
            case 1019: return "Digital Rights Management";
            case 1020: return "Multicast";
            case 1021: return "GPS";
            case 1023: return "Internal Media Write";
            case 1024: return "MTP USB Driver";
            case 1026: return "DRM RPC";
            case 1027: return "NFC";
            case 1028: return "Internal Storage Read";
            case 1029: return "Clat part of nat464";
            case 1030: return "Loop Radio";
            case 1031: return "Media DRM";
            case 1032: return "Package Info Access";
            case 1033: return "External Storage Photos";
            case 1034: return "External Storage Audio/Video";
            case 1035: return "Access All Users Storage";
            case 1036: return "Log Daemon";
            case 1037: return "Network Components";
            case 1038: return "IPC Broker";
            case 1039: return "TLSDATE user";
            case 1040: return "Media Extractor";
            case 1041: return "Audio Server";
            case 1042: return "Metric Collector";
            case 1043: return "Metricsd Process";
            case 1044: return "Webservd Process";
            case 1045: return "Debuggerd User";
            case 1046: return "Media Coding";
            case 1047: return "Camera Server";
            case 1048: return "Firewall";
            case 1049: return "Trunksd Process";
            case 1050: return "NVRAM";
            case 1051: return "DNS Daemon";
            case 1052: return "DNS Tether";
            case 1053: return "WebView Zygote";
            case 1054: return "Vehicle Network";
            case 1055: return "Media Audio";
            case 1056: return "Media Video";
            case 1057: return "Media Image";
            case 1058: return "Tombstone User";
            case 1059: return "Media OBB Files";
            case 1060: return "Secure Element System";
            case 1061: return "OTA Updates";
            case 1062: return "Automotive Views";
            case 1063: return "LoWPAN Subsystem";
            case 1064: return "Hardware Security Module";
            case 1065: return "Reserved Disk Access";
            case 1066: return "Telemetry";
            case 1067: return "Incident Daemon";
            case 1068: return "Secure Element System";
            case 1069: return "Low Memory Killer";
            case 1070: return "Live Lock Daemon";
            case 1071: return "Input/Output Readahead";
            case 1072: return "GPU Service Daemon";
            case 1073: return "Network Stack Service";
            case 1074: return "GSI Service Daemon";
            case 1075: return "FS-Verity Key Ownership";
            case 1076: return "Identity Credential Manager";
            case 1077: return "External Storage (OTG)";
            case 1078: return "App-private Directories";
            case 1079: return "OBB Directories";
            case 1080: return "Context Hub Access";
            case 1081: return "Virtualization";
            case 1082: return "ART Service Daemon";
            case 1083: return "UWB Subsystem";
            case 1084: return "Thread Network System";
            case 1085: return "DICE Daemon";
            case 1086: return "DMesg Parsing Daemon";
            case 1087: return "Weaver HAL";
            case 1088: return "Strongbox HAL";
            case 1089: return "Identity Cred HAL";
            case 1090: return "SDK Sandbox";
            case 1091: return "Security Log Writer";
            case 1092: return "PRNG Seeder Daemon";
            case 1093: return "Uprobestats";
            case 1094: return "ChromeOS";
            case 1095: return "Memory Management Daemon";
            case 2000: return "Shell / ADB";
            case 2001: return "Cache Access";
            case 2002: return "Diagnostics";

        }

        //use the label of the first package for this uid
        String[] packages = pm.getPackagesForUid(uid);
        // When several packages share a uid, only the first one returned names the entry.
        if (packages != null && packages.length > 0) {
            try {
                ApplicationInfo ai = pm.getApplicationInfo(packages[0], 0);
                return pm.getApplicationLabel(ai).toString();
            } catch (PackageManager.NameNotFoundException e) {
                //just fall through
            }
        }


        //custom OEM service which doesn't have a human name
        if (uid >= 5000 && uid <= 5999)
            return "OEM System Service (" + uid + ")";

        //final fall through
        return "System ID (" + uid + ")";
    }

    /**
     * Returns the icon of the uid's first package, or the platform's default app icon when the uid
     * has no package or the lookup fails, so every entry gets some icon.
     */
    public Drawable getAppIcon(int uid) {

        String[] packages = pm.getPackagesForUid(uid);
        if (packages != null && packages.length > 0) {
            try {
                    return pm.getApplicationIcon(packages[0]);
            } catch (PackageManager.NameNotFoundException e) {
                //fall through
            }
        }
        return getDrawable(android.R.drawable.sym_def_app_icon);
    }


    /**
     * Decides by the FLAG_SYSTEM bit of the uid's first package; a uid with no package, or whose
     * package cannot be found, counts as system.
     */
    boolean isSystemApp(int uid) {
        String[] packageNames = pm.getPackagesForUid(uid);
        if (packageNames != null && packageNames.length > 0) {
            ApplicationInfo appInfo = null;
            try {
                appInfo = pm.getApplicationInfo(packageNames[0],0);
            } catch (PackageManager.NameNotFoundException e) {
                // A failed lookup is treated the same as having no package.
                return true;
            }
            // Checking for the FLAG_SYSTEM bit
            return (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        }
        return true;
    }


    /**
     * Matches the uid's first package name against this manufacturer's prefixes, then checks
     * whether the name contains the manufacturer string. A uid with no package, or a failed
     * lookup, gives false, so package-less uids are never OEM.
     */
    public boolean isLikelyOEMApp(int uid) {
        String[] packageNames = pm.getPackagesForUid(uid);
        if (packageNames != null && packageNames.length > 0) {

            try {
                ApplicationInfo ai = pm.getApplicationInfo(packageNames[0], 0);
                // Lower-cased so both the prefix and substring tests ignore case.
                String pkgName = ai.packageName.toLowerCase();

                List<String> prefixes = OEM_PREFIXES.get(manufacturer);
                if (prefixes != null) {
                    for (String prefix : prefixes) {
                        if (pkgName.startsWith(prefix)) {
                            return true; // It IS an OEM system app
                        }
                    }
                }

                // Check for the manufacturer name in the package name
                if (pkgName.contains(manufacturer)) return true;

            } catch (PackageManager.NameNotFoundException e) {
                //fall through
            }
        }
        return false;
    }




    ///////---------------------------------------------------------------------------------------/////

    String timeConverter(long ms){
        // Hours are not wrapped, so 90,000,000 ms prints as "25:00:00"; minutes and seconds are
        // taken modulo 60, and integer division drops fractions of a second.
        return String.format("%02d:%02d:%02d", ms / 3600000, (ms / 1000 / 60) % 60, (ms / 1000) % 60);
    }

    //////-----------------------------------------------
    //////------------   Check if permission granted

    public boolean hasBatteryStatsPermission() {

        // Passes when the usage-stats app op is allowed for this uid or the BATTERY_STATS
        // permission is granted; the latter is what the pm grant in sendShellCommandForPermission
        // provides.
        final AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        int mode;

        // From Q upward the unsafe variant is called; older versions use checkOpNoThrow with the
        // same arguments.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            mode = appOps.unsafeCheckOpNoThrow("android:get_usage_stats", android.os.Process.myUid(), getPackageName());
        else mode = appOps.checkOpNoThrow("android:get_usage_stats", android.os.Process.myUid(), getPackageName());

        // checkCallingOrSelfPermission checks this app's own grant here, since no other caller is
        // involved.
        boolean appStatsAllowed = (PackageManager.PERMISSION_GRANTED == checkCallingOrSelfPermission("android.permission.BATTERY_STATS")) ;

        return (mode == AppOpsManager.MODE_ALLOWED || appStatsAllowed);
    }


    ////////////----------------------------------------------------------------------------//////////
    ///////////--------------------  Options   --------------------------------------------//////////
    ////////////----------------------------------------------------------------------------//////////

    void showOptionsView() {
        // Each switch stores its flag and commits it at once, so a change is kept even if Done is
        // never tapped. The list only reflects the change when updateBatteryStats runs again, from
        // Done or the next resume.
        setContentView(R.layout.options_layout);

        // One editor is shared by the three listeners, each of which commits right after its own
        // put.
        final SharedPreferences.Editor editor = preferences.edit();

        Switch androidSystemSwitch = findViewById(R.id.androidSystemSwitch);
        androidSystemSwitch.setChecked(displayAndroidSystemApps);
        androidSystemSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                displayAndroidSystemApps = isChecked;
                editor.putBoolean("displayAndroidSystemApps", displayAndroidSystemApps);
                editor.commit();
            }
        });

        Switch oemSystemSwitch = findViewById(R.id.oemSystemSwitch);
        oemSystemSwitch.setChecked(displayOemSystemApps);
        oemSystemSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                displayOemSystemApps = isChecked;
                editor.putBoolean("displayOemSystemApps", displayOemSystemApps);
                editor.commit();
            }
        });

        Switch thirdPartySwitch = findViewById(R.id.thirdPartySwitch);
        thirdPartySwitch.setChecked(displayThirdPartyApps);
        thirdPartySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                displayThirdPartyApps = isChecked;
                editor.putBoolean("displayThirdPartyApps", displayThirdPartyApps);
                editor.commit();
            }
        });

        Button doneButton = findViewById(R.id.button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Recalculates the list so the changed filters apply.
                updateBatteryStats();
            }
        });
    }

    ////////////----------------------------------------------------------------------------//////////
    ///////////--------------------  First Time Setup   --------------------------------------------//////////
    ////////////----------------------------------------------------------------------------//////////

    void showStartupScreen() {
        // Keeps the screen on during setup so it stays awake while codes are copied from Settings.
        // It is cleared in sendShellCommandForPermission once a grant is reported.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.startup_screen_layout);

        //build the instructions from bold html headings and plain text paragraphs

        TextView instructionsTextView = findViewById(R.id.startupScreenTextView);
        // append adds to the view's existing text, and each call to this method inflates a fresh
        // layout, so reopening the wizard does not duplicate the instructions.
        instructionsTextView.append(HtmlCompat.fromHtml("<b>Please Read</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
        instructionsTextView.append("\n");
        instructionsTextView.append("\nThis app needs a special permission to access per-app battery stats. This permission can only be granted using an ADB command. This explains how to generate that command using developer options.\n\n");

        instructionsTextView.append(HtmlCompat.fromHtml("<b>Make yourself a developer on this device</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
        instructionsTextView.append("\nIf you haven't already done so, make yourself a developer on this device (if in doubt, ask Google).\n\n");

        instructionsTextView.append(HtmlCompat.fromHtml("<b>Turn on wireless debugging</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
        instructionsTextView.append("\nOpen the Settings app and then Developer options. Turn on wireless debugging. \n\n");

        instructionsTextView.append(HtmlCompat.fromHtml("<b>Open the Settings app in split-screen mode</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
        instructionsTextView.append("\nTo do this, swipe up from the bottom of the screen, select Settings and tap on the icon. Then select split-screen. Select App Battery Stats as the other app to use in split-screen mode (this app will re-open). You may need to move the slider to expand/contract the windows so that Settings shows the information you need to enter into this app.\n\n");

        instructionsTextView.append(HtmlCompat.fromHtml("<b>Enter the ip address & port</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
        instructionsTextView.append("\nIn this app, enter the ip address and the port number.\n\n");

        instructionsTextView.append(HtmlCompat.fromHtml("<b>Start the ADB pairing process</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
        instructionsTextView.append("\nIn Settings, select 'Pair device with pairing code'. In this app, enter the pairing code (6 digits) and the pairing port (5 digits) as shown.\n\n");

        instructionsTextView.append(HtmlCompat.fromHtml("<b>Tap Done to pair and grant permission</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
        instructionsTextView.append("\nTapping Done will pair the device, then send an ADB command to enable App Battery Stats to work. Remember to turn off Wireless Debugging in Settings when you are finished.\n\n");

        instructionsTextView.append(HtmlCompat.fromHtml("<b>Check the videos</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
        instructionsTextView.append("\nYou can see videos showing how to install and use this app by selecting from the main menu.\n\n");

        Button doneButton = findViewById(R.id.doneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves on to the address and pairing form; the keep-screen-on flag set above
                // stays in force there.
                showGetIpAddressScreen();
            }
        });
    }

    void showGetIpAddressScreen() {
        // Each failed check below calls this method again. That redraws the form with the port and
        // code fields empty, while the address field shows whatever was last stored in ipAddress,
        // even a value that just failed.
        setContentView(R.layout.setup_pairing_layout);

        Button doneButton = findViewById(R.id.doneButton);

        EditText ipAddressEditText = findViewById(R.id.ipAddressEditText);
        ipAddressEditText.setText(ipAddress);
        ipAddressEditText.setInputType(InputType.TYPE_CLASS_PHONE);

        EditText ipPortEditText = findViewById(R.id.ipPortEditText);
        ipPortEditText.setHint("12345");

        EditText pairingCodeEditText = findViewById(R.id.pairingCodeEditText);
        pairingCodeEditText.setHint("6 digits");

        EditText pairingPortEditText = findViewById(R.id.pairingPortEditText);
        pairingPortEditText.setHint("5 digits");

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ipAddress = ipAddressEditText.getText().toString().replace(" ", "").replace(":","");
                if (countOccurrences(ipAddress, '.') != 3) {
                    Toast.makeText(MainActivity.this, "Incorrect ip address format, try again", Toast.LENGTH_LONG).show();
                    showGetIpAddressScreen();
                    return;
                }

                ipPort = ipPortEditText.getText().toString();
                // Only the length is checked, so "37215" passes and so would five letters. A
                // non-numeric port then fails in Integer.parseInt inside
                // sendShellCommandForPermission, whose catch reports "Could not connect via ADB".
                if (ipPort.length() != 5) {
                    Toast.makeText(MainActivity.this, "Port must be 5 digits, try again", Toast.LENGTH_LONG).show();
                    showGetIpAddressScreen();
                    return;
                }

                pairingCode = pairingCodeEditText.getText().toString();
                // An empty pairing code is allowed. It means the device is already paired, so the
                // end of this handler goes straight to connecting.
                if (pairingCode.length() != 0 && pairingCode.length() != 6) {
                    Toast.makeText(MainActivity.this, "Pairing code must be 6 digits, try again", Toast.LENGTH_LONG).show();
                    showGetIpAddressScreen();
                    return;
                }

                pairingPort = pairingPortEditText.getText().toString();
                // An empty pairing port passes here even when a code was typed. On API R and
                // above, startPairingProcess then fails in Integer.parseInt("") and its catch
                // reports the pairing failure and reopens this form.
                if (pairingPort.length() != 0 && pairingPort.length() != 5) {
                    Toast.makeText(MainActivity.this, "Pairing port must be 5 digits, try again", Toast.LENGTH_LONG).show();
                    showGetIpAddressScreen();
                    return;
                }

                //we have the ip address, save it in shared preferences
                SharedPreferences.Editor editor = preferences.edit();
                // Saved before pairing or connecting starts, so the address is kept even when
                // those steps fail.
                editor.putString("ipAddress", ipAddress);
                editor.commit();

                // A typed code pairs first and connects only after pairing succeeds; an empty code
                // goes straight to connecting and granting.
                if (!pairingCode.isEmpty()) startPairingProcess();
                else sendShellCommandForPermission();
            }
        });
    }

    public static int countOccurrences(String text, char target) {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == target) {
                count++;
            }
        }
        return count;
    }


    /**
     * Pairing and connecting run here, off the UI thread. Shell commands run outside it, because a
     * task here waits for them. Results come back through handler on the main looper.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * One connection manager is shared by pairing, connecting and shell commands; whichever of
     * these runs first creates it with AdbConnectionManager.getInstance, on its own background
     * thread.
     */
    AbsAdbConnectionManager manager;
    /**
     * Bound to the main looper, so posted runnables can show toasts and swap layouts.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Output of the last shell command. It is written by the reader thread in
     * processInputFromShell and read on the main thread after the grant, where an empty value
     * counts as success.
     */
    String shellResult = "";
    static final String TAG = "ABS_";


    /**
     * Pairs on an executor thread using ipAddress, pairingPort and pairingCode. On success it
     * posts a toast and sendShellCommandForPermission to the main thread. A thrown exception posts
     * a failure toast and reopens the form.
     */
    void startPairingProcess() {

        executor.submit(() -> {

            try {
                boolean pairingResult = false;
                // Pairing is attempted only from API R upward. Below it, or when pair returns
                // false, no message is posted and the current screen stays as it is.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (manager == null) {
                        manager = AdbConnectionManager.getInstance(getApplication());
                    }
                    // Pairing uses the separate pairing port; the connect in
                    // sendShellCommandForPermission uses ipPort instead.
                    pairingResult = manager.pair(ipAddress, Integer.parseInt(pairingPort), pairingCode);
                }

                if (pairingResult) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, "Successfully paired", Toast.LENGTH_LONG).show();
                            sendShellCommandForPermission();
                        }
                    });
                }
            } catch (Exception e) {
                Log.d(TAG, "Pairing failed, error: " + e);
                // toasts and views must be handled on the main thread
                handler.post(() -> {
                    Toast.makeText(MainActivity.this, "Pairing failed, please try again", Toast.LENGTH_LONG).show();
                    showGetIpAddressScreen();
                });
            }
        });
    }

    /**
     * Connects to ipAddress:ipPort unless the shared manager is already connected, then runs the
     * grant and waits for its output. On the main thread, empty output shows success, refreshes
     * the stats and clears the keep-screen-on flag; any other output is shown and the form is
     * reopened.
     */
    void sendShellCommandForPermission() {
        executor.submit(() -> {
            try {
                // Starts as true, so an already connected manager skips connect and goes straight
                // to the grant.
                boolean connected = true;
                if (manager == null) {
                    manager = AdbConnectionManager.getInstance(getApplication());
                }

                if (!manager.isConnected()) {
                    connected = manager.connect(ipAddress, Integer.parseInt(ipPort));
                }

                if (connected) {
                    // The package name here must match this app's application id, or the
                    // grant goes to a different package. get() waits until the output is read.
                    processShellCommand("pm grant org.telbenor.appbatterystats android.permission.BATTERY_STATS").get();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "ADB connection established");

                            if (shellResult.isEmpty()) {
                                Toast.makeText(MainActivity.this, "Permission successfully granted", Toast.LENGTH_LONG).show();
                                updateBatteryStats();
                                // Cleared only on this success path, so the flag set in
                                // showStartupScreen lasts through any number of failed attempts.
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            } else {
                                Toast.makeText(MainActivity.this, "Result: " + shellResult, Toast.LENGTH_LONG).show();
                                showGetIpAddressScreen();
                            }
                        }
                    });
                } else {
                    // A false from connect reports failure but leaves the form on screen for
                    // another try.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, "Could not connect via ADB", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } catch (Exception e) {
                Log.d(TAG, "Error connecting via ADB: " + e);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, "Could not connect via ADB", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * Opens an "exec:" stream for the command and blocks until the reader thread ends, so the
     * future completes only after shellResult has been written. An exception is logged and the
     * future still completes normally, leaving shellResult unchanged.
     */
    CompletableFuture<Void> processShellCommand(String command) {
        return CompletableFuture.runAsync(() -> {
            try {
                if (manager == null) {
                    manager = AdbConnectionManager.getInstance(getApplication());
                }

                AdbStream stream = manager.openStream("exec:" + command);
                // Waits for the reader thread, whose own loop is capped by the 5-second timeout
                // passed here.
                processInputFromShell(stream, 5).join();
                Log.d(TAG, "Executing shell command: " + command);

            } catch (Exception e) {
                Log.d(TAG, "Error sending shell command: " + e);
            }
        });
    }

    /**
     * Starts and returns a reader thread that polls the stream every 250 ms until timeoutInSecs
     * runs out. It stops at the first non-empty read, so shellResult holds that first chunk; with
     * 5 seconds that is at most about 20 polls.
     */
    Thread processInputFromShell(final AdbStream stream, final int timeoutInSecs) {
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdbInputStream inputStream = stream.openInputStream();
                    Log.d(TAG, "Opened input stream");

                    StringBuilder sb = new StringBuilder();
                    byte[] buffer = new byte[1024];

                    // timeoutInSecs 5 puts the end time 5000 ms ahead; the long literal keeps the
                    // multiplication in long arithmetic.
                    long endTime = System.currentTimeMillis() + (timeoutInSecs * 1000L);
                    while (System.currentTimeMillis() < endTime) {
                        if (inputStream.available() > 0) {

                            int read = inputStream.read(buffer);
                            if (read > 0) {
                                // Decodes only the bytes actually read, as UTF-8.
                                String chunk = new String(buffer, 0, read, StandardCharsets.UTF_8);
                                sb.append(chunk);
                                Log.d(TAG, "Read from input stream: " + chunk);
                                break;
                            }
                        }
                        // An interrupt during the sleep is swallowed, and the loop keeps going
                        // until the end time.
                        try {
                            Thread.sleep(250); // avoid busy wait
                        } catch (InterruptedException e) {
                        }
                    }

                    // If nothing arrives before the end time, shellResult becomes empty, which
                    // sendShellCommandForPermission treats as a successful grant.
                    shellResult = sb.toString();
                    Log.d(TAG, "Shell result: " + shellResult);

                } catch (IOException e) {
                    Log.d(TAG, "InputStream  error: " + e);
                    // A read error also leaves the result empty.
                    shellResult = "";
                }
            }
        });
        reader.start();
        return reader;
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        // Reopens the wizard whether or not the permission is already granted.
        if (id == R.id.setup) {
            showStartupScreen();
            return true;
        }

        if (id == R.id.options) {
            showOptionsView();

            return true;
        }

        if (id == R.id.video_install) {
            // Both video items hand the link to whatever app handles ACTION_VIEW for it.
            Intent androidIntent = new Intent(Intent.ACTION_VIEW);
            androidIntent.setData(Uri.parse("https://youtu.be/94w-xZ4XLxc"));
            startActivity(androidIntent);
            return true;
        }

        if (id == R.id.video_use) {
            Intent androidIntent = new Intent(Intent.ACTION_VIEW);
            androidIntent.setData(Uri.parse("https://youtu.be/gNoH4oM-_Zs"));
            startActivity(androidIntent);

            return true;
        }

        if (id == R.id.about) {
            Toast.makeText(this, "App Battery Stats version " + version + "\n(c) Jane Doe & Example Org 2026\ncontact@example.org", Toast.LENGTH_LONG).show();
        }

        // Returns true for every item, including ids not handled above, so no selection is passed
        // on to the superclass.
        return true;
    }


    //EdgeToEdge
    private void bypassEdgeToEdge() {
        // Below VANILLA_ICE_CREAM the window keeps its default fitting and no listener is
        // installed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            return;
        }
        // Lets content draw behind the system bars; the listener below pads it back in and paints
        // the bar areas.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // On each insets dispatch, this adds a colored view for the status bar area and one for
        // the navigation area to the decor root. It pads the content frame by the insets and
        // consumes them, so child views do not apply them again.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, windowInsets) -> {
            // Takes the union of system bars and display cutout, so a cutout taller than the
            // status bar decides the top padding.
            Insets systemBarsInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());

            View statusBarsScrim = new View(getApplicationContext());
            // The scrim is full width and as tall as the top inset.
            FrameLayout.LayoutParams lpTop = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, systemBarsInsets.top);
            lpTop.gravity = Gravity.TOP;
            statusBarsScrim.setLayoutParams(lpTop);
            statusBarsScrim.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
            ((ViewGroup) getWindow().getDecorView().getRootView()).addView(statusBarsScrim, 0);

            View navBarScrim = new View(getApplicationContext());
            FrameLayout.LayoutParams lpBottom = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, systemBarsInsets.bottom);
            // Takes the bottom inset's height, which is zero when nothing occupies the bottom
            // edge.
            lpBottom.gravity = Gravity.BOTTOM;
            navBarScrim.setLayoutParams(lpBottom);
            navBarScrim.setBackgroundColor(getResources().getColor(R.color.black));
            ((ViewGroup) getWindow().getDecorView().getRootView()).addView(navBarScrim);

            // The padding matches the two colored views' heights, so content starts below the top
            // one and ends above the bottom one.
            v.setPadding(systemBarsInsets.left, systemBarsInsets.top, systemBarsInsets.right, systemBarsInsets.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
    }

}
