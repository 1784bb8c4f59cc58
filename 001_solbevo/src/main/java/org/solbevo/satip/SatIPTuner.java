/*
 * Holds a tuner's modulation system and its count of frontends, set at construction and never
 * changed.
 */
package org.solbevo.satip;

public class SatIPTuner {

    private final ModulationSystem system;
    private final int noOfSources;

    public SatIPTuner(ModulationSystem system, int noOfSources) {
        this.system = system;
        this.noOfSources = noOfSources;
    }

    public ModulationSystem getModulationSystem() {
        return system;
    }

    public int getNumberOfTunerFrontends() {
        return noOfSources;
    }
}
