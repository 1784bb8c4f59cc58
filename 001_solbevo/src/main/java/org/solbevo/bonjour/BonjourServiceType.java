/*
 * Pairs each observed Bonjour service with the mDNS type string that identifies it and a readable
 * title used in device type and vendor text.
 */
package org.solbevo.bonjour;

public enum BonjourServiceType {
    /** the Remote Audio Output Protocol service */
    RAOP("_raop._tcp.local.", "Airtunes/Remote Audio Output Protocol"),

    /** the AirPlay service */
    AirPlay("_airplay._tcp.local.", "AirPlay");

    private final String serviceTypeIdentifier;
    private final String serviceTypeTitle;

    private BonjourServiceType(final String typeName, final String typeTitle) {
        this.serviceTypeIdentifier = typeName;
        this.serviceTypeTitle = typeTitle;
    }

    /**
     * Discovery matches announced types by exact string equality, so the trailing dot must stay.
     */
    public String getServiceTypeIdentifier() {
        return serviceTypeIdentifier;
    }

    public String getServiceTypeTitle() {
        return serviceTypeTitle;
    }

    @Override
    public String toString() {
        return super.toString()
                .concat(" [name=")
                .concat(serviceTypeTitle)
                .concat(", type=")
                .concat(serviceTypeIdentifier)
                .concat("]");
    }
}
