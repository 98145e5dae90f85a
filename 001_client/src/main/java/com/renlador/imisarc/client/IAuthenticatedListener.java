/*
 * Callback for objects that want to be told when an AuthenticatedEvent occurs.
 */
package com.renlador.imisarc.client;

import java.util.EventListener;

public interface IAuthenticatedListener extends EventListener
{
    public void authenticated(AuthenticatedEvent event);

}
