/*
 * Event raised for one authentication attempt, pairing the chosen AuthenticationType with its
 * option map and a cancel flag that listeners can set.
 */
package com.renlador.imisarc.client;

import com.renlador.annotation.NotNull;

import java.util.EventObject;
import java.util.Map;

public final class AuthenticatingEvent
    extends EventObject
{
    private final AuthenticationType mType;
    private final Map<AuthenticationOption, Object> mOptions;

    private boolean mCancel;

    AuthenticatingEvent(@NotNull Object source, @NotNull AuthenticationType type, @NotNull Map<AuthenticationOption, Object> options)
    {
        super(source);

        mType = type;
        // The map is stored by reference, not copied, so entries a listener edits through
        // getOptions() land in the map the caller passed in.
        mOptions = options;

        mCancel = false;
    }

    public AuthenticationType getType()
    {
        return mType;
    }

    public Map<AuthenticationOption, Object> getOptions()
    {
        return mOptions;
    }

    /**
     * Returns the flag only; it starts false and only setCancel changes it.
     */
    public boolean cancel()
    {
        return mCancel;
    }

    public void setCancel(boolean value)
    {
        mCancel = value;
    }

    /*------------------------------------------------
     * private members
     ------------------------------------------------*/
    private static final long serialVersionUID = 434393937601786701L;
}
