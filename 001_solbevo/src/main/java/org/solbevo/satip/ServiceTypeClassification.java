package org.solbevo.satip;

public enum ServiceTypeClassification {
    TV,
    RADIO,
    OTHER;
    
    /**
     * Codes are the hex service types listed. Any other value, negative ones included, yields
     * OTHER.
     */
    public static ServiceTypeClassification determineFromServiceType(int serviceType) {
        switch (serviceType){
            case 0x01: //digital tv
            case 0x11: //digital hdtv
            case 0x16: //digital sdtv
            case 0x19: //digital hdtv
            case 0x1C: //digital tv
                return ServiceTypeClassification.TV;
            case 0x02: //digital radio
            case 0x07: //fm radio
            case 0x0A: //advanced codec audio service
                return ServiceTypeClassification.RADIO;
            default:
                return ServiceTypeClassification.OTHER;
        }
    }
}
