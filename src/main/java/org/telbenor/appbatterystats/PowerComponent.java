/*
 * Pairs an integer component type code with its power figure.
 */
package org.telbenor.appbatterystats;

public class PowerComponent {
    public int type;
    public double power;

    public PowerComponent(int type, double power) {
        this.type = type;
        this.power = power;
    }
}
