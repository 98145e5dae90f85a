/*
 * Supplies a logger named for this package that takes its messages from the package's Resources
 * bundle.
 */
package com.renlador.imisarc.client;

import com.renlador.util.logging.Logger;

class IAClientLogger extends Logger {
    
    private static final String PACKAGE = "com.renlador.imisarc.client";

    public IAClientLogger() {
        // The bundle name matches the one IACResourceBundle loads.
        super(PACKAGE, PACKAGE + ".Resources");
    }
}
