package org.solbevo.bonjour;

/**
 * Selects which listener callback fireServiceStateChanged invokes.
 */
enum BonjourDeviceStateChange {

    /** a new Bonjour device has been detected in the network */
    CREATE,
    /** a Bonjour device has been removed from the network */
    REMOVE;

}
