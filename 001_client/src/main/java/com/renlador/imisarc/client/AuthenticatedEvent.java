package com.renlador.imisarc.client;

import java.util.EventObject;

/**
 * Event raised upon successful authentication of a session.
 */
public final class AuthenticatedEvent extends EventObject {

	/**
	 * Fixed so that serialized form stays stable across builds.
	 */
	private static final long serialVersionUID = 1144020092539530124L;

	private final IASessionContext mSessionContext;

	/**
	 * Constructs a new authenticated event object.
	 * 
	 * @param source
	 *            The source of the event.
	 */
	AuthenticatedEvent(Object source, IASessionContext context) {
		super(source);
		// The context is stored as given, with no null check.
		this.mSessionContext = context;
	}

	/**
	 * Gets the new session context.
	 * 
	 * @return The new context.
	 */
	public IASessionContext getSessionContext() {
		return this.mSessionContext;
	}
}
