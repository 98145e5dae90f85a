package com.renlador.imisarc.client;

import com.renlador.GlobalizedResourceBundle;

class IACResourceBundle extends GlobalizedResourceBundle {

    private static final String PACKAGE = "com.renlador.imisarc.client";
    /**
     * Created once at class load, so all callers share one bundle named
     * com.renlador.imisarc.client.Resources.
     */
    private static final IACResourceBundle mInstance = new IACResourceBundle();
    
    private IACResourceBundle() {
        super(PACKAGE + ".Resources"); 
    }
    
    synchronized static IACResourceBundle getInstance() {
        return mInstance;
    }
}
