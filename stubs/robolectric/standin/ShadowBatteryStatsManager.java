/*
 * Plain stand-in for the system's battery stats service, which Robolectric does not provide: a
 * Robolectric shadow of BatteryStatsManager whose getBatteryUsageStats returns the stats that its
 * caller gave to setBatteryUsageStats, or null when none were given. Listed in
 * robolectric.properties, so every test and the start get it.
 */
package standin;

import android.os.BatteryStatsManager;
import android.os.BatteryUsageStats;
import android.os.BatteryUsageStatsQuery;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(BatteryStatsManager.class)
public class ShadowBatteryStatsManager {
    private static BatteryUsageStats stats;

    public static void setBatteryUsageStats(BatteryUsageStats batteryUsageStats) {
        stats = batteryUsageStats;
    }

    @Implementation
    protected BatteryUsageStats getBatteryUsageStats(BatteryUsageStatsQuery query) {
        return stats;
    }

    @Resetter
    public static void reset() {
        stats = null;
    }
}
