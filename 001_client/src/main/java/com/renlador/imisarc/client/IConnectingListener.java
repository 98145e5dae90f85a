/*
 * Callback for objects that want to be told when a ConnectingEvent occurs.
 */
package com.renlador.imisarc.client;

public interface IConnectingListener
{
    public void connecting(ConnectingEvent event);

}
