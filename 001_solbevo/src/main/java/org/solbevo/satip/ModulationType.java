/*
 * Modulation types with their lowercase names, returned by toString and getMtype, plus a check of
 * which system each applies to.
 */
package org.solbevo.satip;

import java.util.logging.Logger;

public enum ModulationType {

    /**
     * Same as qpsk
     */
    PSK_Q("qpsk"),
    PSK_8("8psk"),
    APSK_16("16apsk"),
    APSK_32("32apsk"),
    PSK_B("bpsk"),

    QAM_16("16qam");
    private static final Logger LOG = Logger.getLogger(ModulationType.class.getName());
    private final String mtype;

    private ModulationType(String mtype) {
        this.mtype = mtype;
    }

    public String getMtype() {
        return mtype;
    }

    @Override
    public String toString() {
        return mtype;
    }

    /**
     * Null yields false. DVB_S accepts bpsk, qpsk, 8psk and 16qam, and DVB_S2 accepts bpsk, qpsk,
     * 8psk, 16apsk and 32apsk. So APSK_16 passes only for DVB_S2, and QAM_16 only for DVB_S.
     */
    public boolean isAvailableFor(ModulationSystem msys) {
        if (msys == null) {
            return false;
        }
        switch (msys) {
            case DVB_S:
                if (this != PSK_B && this != PSK_Q && this != PSK_8 && this != QAM_16) {
                    return false;
                }
                return true;
            case DVB_S2:
                if (this != PSK_B && this != PSK_Q && this != PSK_8
                        && this != APSK_16 && this != APSK_32) {
                    return false;
                }
                return true;
            default:
                LOG.warning(new StringBuilder("Unsupported ModulationSystem").append(msys).toString());
                return false;
        }
    }
}
