/*
 * One battery-usage row: display name, total mAh, icon, per-component breakdown and uid.
 * BatteryAdapter displays the first three and hands the whole entry to its click listener.
 */
package org.telbenor.appbatterystats;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class PowerEntry {
    public String name;
    public double mah;
    public Drawable icon;
    public ArrayList<PowerComponent> powerComponents;
    public int uid;

    public PowerEntry(String name, double mah, Drawable icon, ArrayList<PowerComponent> powerComponents, int uid) {
        this.name = name;
        this.mah = mah;
        this.icon = icon;
        this.powerComponents = powerComponents;
        this.uid = uid;
    }
}
