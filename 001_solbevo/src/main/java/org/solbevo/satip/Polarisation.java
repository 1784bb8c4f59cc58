package org.solbevo.satip;

/**
 * Polarisations of a satellite transponder. value is the SAT>IP query form ("pol=").
 */
public enum Polarisation {
    Horizontal("h"),
    Vertical("v"),
    CircularLeft("l"),
    CircularRight("r");

    private final String value;

    private Polarisation(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
