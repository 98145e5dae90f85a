/*
 * Exception raised by the object identifier encoder, with its message looked up by resource name
 * in the shared client resource bundle. Each constructor forwards the name, an optional cause and
 * optional format arguments to GlobalizedException together with that bundle. IAObjectIdEncoder
 * passes full sentences as the resource names.
 */
package com.renlador.imisarc.client;

import com.renlador.GlobalizedException;

import java.util.ResourceBundle;

class IAObjectIdEncoderException extends GlobalizedException {

    // ////////////////////////////////////////////////////////////////////////
    // CONFIGURATION
    // ////////////////////////////////////////////////////////////////////////

    private static final long serialVersionUID = 9016892695554837687L;
    /* CLASS ATTRIBUTES */
    private static ResourceBundle mResources = IACResourceBundle.getInstance();

    // ////////////////////////////////////////////////////////////////////////
    // CONSTRUCTORS/FINALIZERS/STATIC CONSTRUCTORS
    // ////////////////////////////////////////////////////////////////////////

    /**
     * Instantiates a new object identifier encoder exception.
     */
    public IAObjectIdEncoderException(String resourceName) {
        super(mResources, resourceName);
    }
    
    /**
     * Java overload resolution picks this form over the varargs one when exactly one non-Throwable
     * argument is given.
     */
    public IAObjectIdEncoderException(String resourceName, Object arg0) {
        super(mResources, resourceName, arg0);
    }

    public IAObjectIdEncoderException(String resourceName, Object... args) {
        super(mResources, resourceName, args);
    }
    
    /**
     * toBinary in IAObjectIdEncoder reaches this overload when it wraps a NumberFormatException,
     * because Throwable is more specific than Object.
     */
    public IAObjectIdEncoderException(String resourceName, Throwable cause) {
        super(mResources, resourceName, cause);
    }

    public IAObjectIdEncoderException(String resourceName, Throwable cause, Object arg0) {
        super(mResources, resourceName, cause, arg0);
    }
    
    public IAObjectIdEncoderException(String resourceName, Throwable cause, Object... args) {
        super(mResources, resourceName, cause, args);
    }

}
