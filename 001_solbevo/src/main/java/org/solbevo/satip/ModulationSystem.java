/*
 * Names the satellite modulation systems, with their protocol names, allowed roll-off factors and
 * whether pilot tones apply.
 */
package org.solbevo.satip;

import java.util.Arrays;

public enum ModulationSystem {

    DVB_S("dvbs", new double[]{0.35}, false),
    DVB_S2("dvbs2", new double[]{0.25, 0.35, 0.20}, true);

    private final String msys;
    private final boolean pilotTones;
    private final double[] rollOffValues;

    private ModulationSystem(String msys, double[] rollOff, boolean pilotTones) {
        this.msys = msys;
        // The arrays are copied in and out, so callers can't alter the values an enum constant
        // shares.
        this.rollOffValues = Arrays.copyOf(rollOff, rollOff.length);
        this.pilotTones = pilotTones;
    }

    public String getModulationSystemName() {
        return msys;
    }

    public boolean canUsePilotTones() {
        return pilotTones;
    }

    public double[] getRollOffValues() {
        return Arrays.copyOf(rollOffValues, rollOffValues.length);
    }

    @Override
    public String toString() {
        return msys;
    }
}
