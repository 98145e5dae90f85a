package com.renlador.imisarc.client;

import com.renlador.GlobalizedException;

import java.util.ResourceBundle;

public class IAClientException extends GlobalizedException {
    
    private static final long serialVersionUID = 7365026277427700645L;
    /**
     * Every constructor hands this one shared client bundle to the superclass together with the
     * message.
     */
    private static ResourceBundle mResources = IACResourceBundle.getInstance();
    
    /**
     * Constructs a new <code>IAClientException</code>.
     *
     * @param pMessage
     */
    public IAClientException(String pMessage) {
        super(mResources, pMessage);
    }

    /**
     * Constructs a new <code>IAClientException</code>.
     *
     * @param pMessage
     * @param pArg0
     */
    public IAClientException(String pMessage, Object pArg0) {
        super(mResources, pMessage, pArg0);
    }

    /**
     * Constructs a new <code>IAClientException</code>.
     *
     * @param pMessage
     * @param pArgs
     */
    public IAClientException(String pMessage, Object... pArgs) {
        super(mResources, pMessage, pArgs);
    }

    /**
     * Constructs a new <code>IAClientException</code>.
     *
     * @param pMessage
     * @param pCause
     */
    public IAClientException(String pMessage, Throwable pCause) {
        super(mResources, pMessage, pCause);
    }

    /**
     * Constructs a new <code>IAClientException</code>.
     *
     * @param pMessage
     * @param pCause
     * @param pArg0
     */
    public IAClientException(String pMessage, Throwable pCause, Object pArg0) {
        super(mResources, pMessage, pCause, pArg0);
    }
    
    /**
     * Constructs a new <code>IAClientException</code>.
     *
     * @param pMessage
     * @param pCause
     * @param pArgs
     */
    public IAClientException(String pMessage, Throwable pCause, Object... pArgs) {
        super(mResources, pMessage, pCause, pArgs);
    }

}
