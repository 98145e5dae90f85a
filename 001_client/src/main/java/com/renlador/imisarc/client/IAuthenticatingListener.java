/*
 * Callback for objects that want to be told when an AuthenticatingEvent occurs.
 */
package com.renlador.imisarc.client;

import java.util.EventListener;

public interface IAuthenticatingListener extends EventListener
{
    public void authenticating(AuthenticatingEvent event);

}
