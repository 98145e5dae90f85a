package com.renlador.imisarc.client;

import com.renlador.annotation.NotNull;
import com.renlador.text.DateFormat;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.security.auth.login.LoginException;

/**
 * Manages sessions and checks the state of connections to servers.
 */
class IASessionManager {

	/**
	 * IASessionManager configuration: property name identifying "disable automatic connection thread"
	 * configuration value.
	 */
	protected static final String IAC_DISABLE_SESSION_MANAGER_THREAD =
		"imis.imisarc.client.disableSessionManagerThread";

	/**
	 * IASessionManager configuration: default value for "disable automatic connection thread" configuration
	 * value.
	 */
	protected static final boolean DEF_DISABLE_SESSION_MANAGER_THREAD = true;

	/**
	 * IASessionManager configuration: property name identifying connection check interval (in seconds)
	 * configuration value.
	 */
	protected static final String IAC_CONNECTION_CHECK_INTERVAL = "imis.imisarc.client.connectionCheckInterval";

	/**
	 * IASessionManager configuration: minimal value for connection check interval.
	 */
	protected static final int MIN_CONNECTION_CHECK_INTERVAL = 10;

	/**
	 * IASessionManager configuration: default value for connection check interval (in seconds)
	 * configuration value.
	 */
	protected static final int DEF_CONNECTION_CHECK_INTERVAL = 60;

	/**
	 * IASessionManager thread. Sleeps until the next scheduled connection check and then processes all
	 * active sessions of its IASessionManager.
	 */
	class SessionManagerThread extends Thread {

		IASessionManager mParent;

		/**
		 * Class constructor. Called by IASessionManager to create thread.
		 * 
		 * @param Parent
		 *        Parent IASessionManager.
		 */
		SessionManagerThread(final IASessionManager Parent) {

			super();
			mParent = Parent;
			// As a daemon, this thread does not keep the JVM alive on shutdown.
			this.setDaemon(true);
			this.setName("SessionManager");
			this.setPriority(Thread.MIN_PRIORITY);
			this.start();
		}

		/**
		 * Run thread.
		 */
		@Override
		public void run() {

			// This is declared outside the loop so that the final catch can log through the last
			// processed session. If no session was processed, nothing is logged.
			IASession session = null;

			// Run thread until terminated.
			try {
				// The loop ends only by an exception, including an interrupt during sleep, and
				// that also ends the thread.
				while (true) {

					// Sleep until next scheduled time for connection check.
					Date nextCheck;
					synchronized (mTimeStamps) {
						nextCheck = mMinTimeStamp;
					}
					Date nowTime = new Date();
					if (nextCheck.after(nowTime)) {
						// The sleep time is the gap in milliseconds. If the check time has already
						// passed, sessions are processed with no sleep.
						Thread.sleep(nextCheck.getTime() - nowTime.getTime());
					}

					// Check connections of active sessions.
					synchronized (mSessions) {
						if (0 < mSessions.size()) {
							synchronized (mTimeStamps) {
								// The earliest check time is reset to Long.MAX_VALUE so that the
								// setNextConnectionCheck calls made while the sessions are
								// processed, which can only lower it, rebuild the minimum from
								// scratch.
								mMinTimeStamp = new Date(Long.MAX_VALUE);
							}
							// The list is walked backwards so that removing the current entry does
							// not shift entries that have not been visited yet.
							for (int i = mSessions.size() - 1; 0 <= i; i--) {
								WeakReference<IASession> obj = mSessions.get(i);
								session = obj.get();
								if (null != session) { // Session object is null for IASession
														// objects that were garbage collected.
									try {
										// false means each node is checked only when its scheduled
										// time has come.
										processSession(session, false);
									} catch (Throwable e) {} // Nothing to be done (errors should be already
																// reported to session error log files).
								} else {
									// The list holds only weak references, so a session that is no
									// longer referenced elsewhere is collected and its entry
									// pruned here.
									mSessions.remove(obj); // Remove orphan link to destroyed IASession
															// object.
								}
							}
							synchronized (mTimeStamps) {
								// If it is still Long.MAX_VALUE, no session scheduled anything in
								// this pass, so the thread wakes again after half the interval.
								if (Long.MAX_VALUE == mMinTimeStamp.getTime()) { // No connection check was
																					// scheduled - schedule
																					// the next one.
									mMinTimeStamp = addSeconds(new Date(), mInterval / 2);
								}
							}
						} else {
							synchronized (mTimeStamps) {
								// With no sessions, the thread just wakes again after half the
								// interval, for example 30 seconds for 60.
								mMinTimeStamp = addSeconds(new Date(), mInterval / 2);
							}
						}
					}
				} // Thread runs until terminated.

			} catch (Throwable e) {

				// Report error.
				// Nothing to do here except to log the error.

				if (null != session) {
					session.getLog().logEntry(Level.FINEST, this.getClass().getName(), "run",
						"Unhandled error occurred while processing sessions (Reason: {0}).", e.getMessage());
					session.getLog().logError(Level.FINER, this.getClass().getName(), "run", e);
				}
			}
		}
	}

	/**
	 * Singleton instance of IASessionManager.
	 */
	private static IASessionManager mInstance = new IASessionManager();

	/**
	 * Guards IASessionManager singleton creation.
	 */
	private final static Object mInstanceGuard = new Object();

	/**
	 * Active IASession objects.
	 */
	private final ArrayList<WeakReference<IASession>> mSessions;

	/**
	 * Time stamps for next scheduled connection checks.
	 */
	private final Map<String, Date> mTimeStamps;

	/**
	 * Next scheduled connection check.
	 */
	private Date mMinTimeStamp;

	/**
	 * Server channels that are orphaned (that were replaced in their cluster nodes but may still be in use).
	 */
	private ArrayList<IAServerChannel> mOrphanedServerChannels;

	/**
	 * Time stamp for next scheduled connection check.
	 */
	private Date mNextCheck;

	/**
	 * <code>true</code> to disable IASessionManager thread, <code>false</code> to enable it.
	 */
	private boolean mDisableThread;

	/**
	 * Interval between two connection checks for a specific cluster node, in seconds.
	 */
	private int mInterval;

	/**
	 * Date manipulation.
	 */
	private Calendar mCalendar;

	/**
	 * IASessionManager's class constructor: initializes the instances.
	 */
	private IASessionManager() {

		// Read connectionCheckInterval configuration value.
		int interval = DEF_CONNECTION_CHECK_INTERVAL;
		try {
			String value = System.getProperty(IAC_CONNECTION_CHECK_INTERVAL);
			if (null != value) {
				interval = Integer.parseInt(value.trim());
				// Values below 10 fall back to the default of 60, not to the minimum. A
				// non-numeric value throws, and the catch keeps the default.
				if (MIN_CONNECTION_CHECK_INTERVAL > interval) {
					interval = DEF_CONNECTION_CHECK_INTERVAL;
				}
			}
		} catch (Throwable e) {} // Ignore: in case of an error keep default value.
		mInterval = interval;

		mSessions = new ArrayList<WeakReference<IASession>>();
		mTimeStamps = new TreeMap<String, Date>();
		mCalendar = new GregorianCalendar();
		// This must come after mCalendar is created, since addSeconds uses it, and before the
		// thread starts, since run() reads mMinTimeStamp. With the default interval of 60 the
		// first wake-up is 30 seconds from now.
		mMinTimeStamp = addSeconds(new Date(), mInterval / 2);
		mOrphanedServerChannels = new ArrayList<IAServerChannel>();

		// Read disableSessionManagerThread configuration value.
		mDisableThread = DEF_DISABLE_SESSION_MANAGER_THREAD;
		try {
			String value = System.getProperty(IAC_DISABLE_SESSION_MANAGER_THREAD);
			if (null != value) {
				value = value.trim();
				// Only "1", "yes" or "true" (any case) disable the thread. Any other value enables
				// it, while a missing property keeps the default, which is disabled.
				mDisableThread =
					value.equalsIgnoreCase("1") || value.equalsIgnoreCase("yes")
						|| value.equalsIgnoreCase("true");
			}
		} catch (Throwable e) {} // Ignore: in case of an error keep default value.

		// Invoke thread.
		if (!mDisableThread) {
			// The thread is started last because its constructor starts it at once and run() reads
			// mTimeStamps, mMinTimeStamp, mSessions and mInterval, so all of them must already be
			// set.
			new SessionManagerThread(this);
		}
	}

	/**
	 * Returns the singleton IASessionManager instance.
	 * 
	 * @return IASessionManager object.
	 */
	public static IASessionManager getInstance() {

		synchronized (mInstanceGuard) {
			return mInstance;
		}
	}

	/**
	 * Adds seconds to a date.
	 * 
	 * @param date
	 *        Date.
	 * @param amount
	 *        Seconds to add (>= 0).
	 * @return The resulting date.
	 */
	private Date addSeconds(@NotNull final Date date, final int amount) {

		// A negative amount is rejected. Callers pass mInterval or mInterval / 2, and since the
		// interval is at least 10, that is at least 5 seconds.
		if (0 > amount) {
			throw new java.lang.IllegalArgumentException("amount is negative.");
		}

		// mCalendar is one shared instance, so its time is overwritten on every call and it is
		// used only while its lock is held.
		synchronized (mCalendar) {
			mCalendar.setTime(date);
			mCalendar.add(Calendar.SECOND, amount);
			return mCalendar.getTime();
		}
	}

	/**
	 * Sets the scheduled date and time of a cluster node's next connection check. Adds the cluster node to
	 * the list of nodes for which connection check is scheduled.
	 * 
	 * @param host
	 *        Host name of the cluster node.
	 * @param nextCheck
	 *        Scheduled date and time for the next connection check for the cluster node.
	 */
	private void setNextConnectionCheck(@NotNull final String host, @NotNull final Date nextCheck) {

		if (null == host) {
			throw new java.lang.NullPointerException("host is a null reference.");
		}

		synchronized (mTimeStamps) {
			mTimeStamps.put(host, nextCheck);
			// mMinTimeStamp only ever moves earlier here, so it stays the earliest check scheduled
			// since the last reset in run(). A host's earlier entry is replaced, because the key
			// is the node's toString().
			if (mMinTimeStamp.after(nextCheck)) {
				mMinTimeStamp = nextCheck;
			}
		}
	}

	/**
	 * Service method. Checks whether a cluster node needs connection check. '<code>true</code>' indicates
	 * that connection should be checked immediately.
	 * 
	 * @param host
	 *        Host name of the cluster node.
	 * @return <code>true</code> if the connection should be checked now.
	 */
	private boolean doConnectionCheck(@NotNull final String host) {

		if (null == host) {
			throw new java.lang.NullPointerException("host is a null reference.");
		}

		synchronized (mTimeStamps) {
			if (mTimeStamps.containsKey(host)) {
				mNextCheck = mTimeStamps.get(host);
				// This returns true when the scheduled time is now or already past. As a side
				// effect it sets mNextCheck, which callers use only for logging.
				return !mNextCheck.after(new Date());
			} else {
				// No connection check is scheduled for this cluster node. Set next connection check for this
				// node.
				mNextCheck = addSeconds(mNextCheck, mInterval);
				// An unknown host is always checked. Its map entry is written later by
				// setNextConnectionCheck in processSession.
				return true;
			}
		}
	}

	/**
	 * Adds an IASession object to list of active sessions.
	 * 
	 * @param session
	 *        IASession object.
	 */
	void addSession(@NotNull final IASession session) {

		// Add session in the list of sessions.
		synchronized (mSessions) {
			Date nextCheck = addSeconds(new Date(), mInterval / 2);
			setNextConnectionCheck(session.getActiveClusterNode().toString(), nextCheck);
			if (!mDisableThread) {
				session.getLog().logEntry(
					Level.FINEST,
					this.getClass().getName(),
					"addSession",
					"Next connection check for server ({0}, {1}) scheduled for {2}.",
					new Object[] {
						session.getActiveClusterNode().getSocketAddress().getAddress()
							.getHostAddress(),
						Integer.toString(session.getActiveClusterNode().getSocketAddress()
							.getPort()), DateFormat.format(nextCheck, "HH:mm:ss") });
			}
			// A weak reference lets a session be garbage collected while it is still listed. The
			// thread prunes such entries.
			mSessions.add(new WeakReference<IASession>(session));
		}
	}

	/**
	 * Removes an IASession object from list of active sessions.
	 * 
	 * @param session
	 *        IASession object.
	 */
	void removeSession(@NotNull final IASession session) {

		// Remove session from the list of sessions.
		synchronized (mSessions) {
			for (int i = mSessions.size() - 1; 0 <= i; i--) {
				WeakReference<IASession> obj = mSessions.get(i);
				// Sessions are matched by identity, and only one matching entry is removed.
				if (obj.get() == session) {
					mSessions.remove(obj);
					break;
				}
			}
		}
	}

	/**
	 * Checks the connection to the server (IAServerChannel object's <code>connectionInfo()</code> method).
	 * 
	 * @param serverChannel
	 *        IAServerChannel.
	 * @throws LoginException
	 *         Client is not logged in to server.
	 * @throws IAClientException
	 *         Error occurred while checking the connection.
	 * @throws IOException
	 *         Socket is disconnected or communication error occurred.
	 */
	private void ping(@NotNull final IAServerChannel serverChannel) throws LoginException, IAClientException,
		IOException {

		if (null == serverChannel) {
			throw new java.lang.NullPointerException("serverChannel is a null reference.");
		}

		serverChannel.getLog().entering(this.getClass().getName(), "ping", serverChannel);

		try {
			serverChannel.getLog().logEntry(Level.FINEST, this.getClass().getName(), "ping",
				"Checking connection to server ({0}, {1})...",
				new Object[] { serverChannel.getNode().getSocketAddress().getAddress().getHostAddress(),
					Integer.toString(serverChannel.getNode().getSocketAddress().getPort()) });

			// connectionInfo() serves as a liveness probe. IOException and IAClientException are
			// logged and rethrown, while LoginException passes through without logging.
			serverChannel.connectionInfo();

			// No error occurred - the connection is fine.
			serverChannel.getLog().logEntry(Level.FINEST, this.getClass().getName(), "ping",
				"Connection to server ({0}, {1}) is alive.",
				new Object[] { serverChannel.getNode().getSocketAddress().getAddress().getHostAddress(),
					Integer.toString(serverChannel.getNode().getSocketAddress().getPort()) });

		} catch (IOException e) {
			serverChannel.getLog().logEntry(Level.FINEST, this.getClass().getName(), "ping",
				"Connection to server ({0}, {1}) is broken (Reason: {2}).",
				new Object[] { serverChannel.getNode().getSocketAddress().getAddress().getHostAddress(),
					Integer.toString(serverChannel.getNode().getSocketAddress().getPort()), e.getMessage() });
			serverChannel.getLog().logError(Level.FINER, this.getClass().getName(), "ping", e);

			// Re-throw the exception.
			throw e;

		} catch (IAClientException e) {

			serverChannel.getLog().logEntry(Level.FINEST, this.getClass().getName(), "ping",
				"Error occurred while checking connection to server ({0}, {1}) (Reason: {2}).",
				new Object[] { serverChannel.getNode().getSocketAddress().getAddress().getHostAddress(),
					Integer.toString(serverChannel.getNode().getSocketAddress().getPort()), e.getMessage() });
			serverChannel.getLog().logError(Level.FINER, this.getClass().getName(), "ping", e);

			// Re-throw the exception.
			throw e;

		} finally {

			serverChannel.getLog().exiting(this.getClass().getName(), "ping");
		}
	}

	/**
	 * Establishes a connection to server.
	 * 
	 * @param session
	 *        IASession object for which this connection is established.
	 * @param clusterNode
	 *        Cluster node whose server channel connection is to be established.
	 * @return IAServerChannel object that represents the connection.
	 * @throws IAClientException
	 *         Error occurred while connecting to the server.
	 * @throws IOException
	 *         Socket is disconnected or communication error occurred.
	 * @throws RuntimeException
	 *         Other error occurred.
	 */
	private IAServerChannel connect(@NotNull IASession session, @NotNull final ClusterNode clusterNode)
		throws IAClientException, IOException {

		IAServerChannel result = null;
		session.getLog().entering(this.getClass().getName(), "connect", new Object[] { session, clusterNode });

		try {
			// The channel is created outside the inner try so that its finally can close it on any
			// failure.
			IAServerChannel serverChannel = new IAServerChannel(session, clusterNode);

			try {

				// Connect to server.
				session.getLog().logEntry(Level.FINEST, this.getClass().getName(), "connect",
					"Attempting to connect to server ({0}, {1})...",
					new Object[] { clusterNode.getSocketAddress().getAddress().getHostAddress(),
						Integer.toString(clusterNode.getSocketAddress().getPort()) });
				serverChannel.open();
				result = serverChannel;
				session.getLog().logEntry(Level.FINEST, this.getClass().getName(), "connect",
					"Successfully connected to server ({0}, {1}).",
					new Object[] { clusterNode.getSocketAddress().getAddress().getHostAddress(),
						Integer.toString(clusterNode.getSocketAddress().getPort()) });

			} catch (IOException e) {

				session.getLog().logEntry(Level.FINEST, this.getClass().getName(), "connect",
					"Failed to connect to server ({0}, {1}) (Reason: {2}).",
					new Object[] { clusterNode.getSocketAddress().getAddress().getHostAddress(),
						Integer.toString(clusterNode.getSocketAddress().getPort()), e.getMessage() });
				session.getLog().logError(Level.FINER, this.getClass().getName(), "connect", e);

				// Re-throw the exception.
				throw e;

			} catch (IAClientException e) {

				session.getLog().logEntry(Level.FINEST, this.getClass().getName(), "connect",
					"Error occurred while connecting to server ({0}, {1}) (Reason = {2}).",
					new Object[] { clusterNode.getSocketAddress().getAddress().getHostAddress(),
						Integer.toString(clusterNode.getSocketAddress().getPort()), e.getMessage() });
				session.getLog().logError(Level.FINER, this.getClass().getName(), "connect", e);

				// Re-throw the exception.
				throw e;

			} catch (RuntimeException e) {

				session.getLog().logEntry(Level.FINEST, this.getClass().getName(), "connect",
					"Error occurred while connecting to server ({0}, {1}) (Reason = {2}).",
					new Object[] { clusterNode.getSocketAddress().getAddress().getHostAddress(),
						Integer.toString(clusterNode.getSocketAddress().getPort()), e.getMessage() });
				session.getLog().logError(Level.FINER, this.getClass().getName(), "connect", e);

				// Re-throw the exception.
				throw e;

			} finally {

				// result is set only after open() succeeds, so a failed open closes the channel
				// here. On success the caller owns it.
				if (null == result) {
					serverChannel.close();
				}
			}

		} finally {

			session.getLog().exiting(this.getClass().getName(), "connect", result);
		}
		return result;
	}

	/**
	 * Processes an active session: checks the active connection and, going through the cluster nodes in
	 * order, connects or reconnects to servers and sets the first working one as the active cluster node.
	 * 
	 * @param session
	 *        IASession object.
	 * @param skipScheduleCheck
	 *        <code>true</code> connection check will be performed for every connection regardless of the
	 *        schedule, <code>false</code> connection check will be performed only for connections that were
	 *        scheduled for connection check.
	 * @throws IOException
	 *         Thrown when connecting to a server failed and no other connection could be established.
	 */
	public void processSession(@NotNull IASession session, boolean skipScheduleCheck) throws IOException {

		if (null == session) {
			throw new java.lang.NullPointerException("session is a null reference.");
		}

		session.getLog().entering(this.getClass().getName(), "processSession", session);

		try {
			// The locks are always taken in the order mSessions (thread only), the cluster node
			// list, the active-node guard, then mTimeStamps. Keep this order in any new code.
			synchronized (session.getClusterNodes()) {

				// With no cluster nodes, the node loop does nothing, but the orphan sweep below
				// still runs.
				if (0 == session.getClusterNodes().size()) {

					// Session has no established connections.
					session.getLog().logEntry(Level.FINEST, this.getClass().getName(), "processSession",
						"Session {0} has no established connections.", Integer.toString(session.getId()));

				} else {

					// Get active cluster node.
					synchronized (session.getActiveClusterNodeGuard()) {

						// Connection check to active cluster node will be made only on certain times.
						if (!skipScheduleCheck
							&& !doConnectionCheck(session.getActiveClusterNode().toString())) {

							if (!mDisableThread) {
								session.getLog().logEntry(
									Level.FINEST,
									this.getClass().getName(),
									"processSession",
									"Connection check to server ({0}, {1}) scheduled for {2}.",
									new Object[] {
										session.getActiveClusterNode().getSocketAddress().getAddress()
											.getHostAddress(),
										Integer.toString(session.getActiveClusterNode().getSocketAddress()
											.getPort()), DateFormat.format(mNextCheck, "HH:mm:ss") });
							}

						} else if (session.getActiveClusterNode().getServerChannel().isConnected()) {

							// Test connection to active cluster node.
							if (!mDisableThread) {
								session.getLog().logEntry(Level.FINEST, this.getClass().getName(),
									"processSession",
									"Connection check to server ({0}, {1}) will be performed...",
									new Object[] {
										session.getActiveClusterNode().getSocketAddress().getAddress()
											.getHostAddress(),
										Integer.toString(session.getActiveClusterNode()
											.getSocketAddress().getPort()) });
							}

							try {
								// If the ping fails, the channel is disconnected, so the node loop
								// below sees it as not connected and reconnects or moves on to
								// another node.
								ping(session.getActiveClusterNode().getServerChannel());
								Date nextCheck = addSeconds(new Date(), mInterval / 2);
								setNextConnectionCheck(session.getActiveClusterNode()
									.toString(), nextCheck);
								if (!mDisableThread) {
									session.getLog().logEntry(
										Level.FINEST,
										this.getClass().getName(),
										"processSession",
										"Next connection check for server ({0}, {1}) scheduled for {2}.",
										new Object[] {
											session.getActiveClusterNode().getSocketAddress().getAddress()
												.getHostAddress(),
											Integer.toString(session.getActiveClusterNode()
												.getSocketAddress().getPort()),
											DateFormat.format(nextCheck, "HH:mm:ss") });
								}
							} catch (Throwable e) {

								// Disconnect the broken server channel.
								session.getActiveClusterNode().getServerChannel().disconnect();
							}
						}
					}
				}

				// Check cluster nodes and set active server as soon as a connected server is found.
				IOException ioException = null;
				for (int i = 0; i < session.getClusterNodes().size(); i++) {

					ClusterNode clusterNode = session.getClusterNodes().get(i);

					synchronized (session.getActiveClusterNodeGuard()) {

						// Once the connected active cluster node is reached, close unused connections to the
						// cluster nodes after it and stop checking.
						int activeClusterNodeIndex =
							session.getClusterNodes().indexOf(session.getActiveClusterNode());
						// Nodes are tried in list order, and a lower index has priority. Once the
						// active node is reached and still connected, the nodes after it are not
						// tried.
						if (i >= activeClusterNodeIndex
							&& session.getActiveClusterNode().getServerChannel().isConnected()) {

							// Close server connections with no objects.
							for (int j = activeClusterNodeIndex + 1; j < session.getClusterNodes().size(); j++) {
								clusterNode = session.getClusterNodes().get(j);
								// Only channels handling 0 objects are closed. Channels that still
								// hold objects stay open until a later pass finds them idle.
								if ((null != clusterNode.getServerChannel())
									&& (0 == clusterNode.getServerChannel().getObjectCount())) {

									// Session has a connection to a server that is no longer in use
									// (handles no objects) - close it.
									session.getLog().logEntry(
										Level.FINEST,
										this.getClass().getName(),
										"processSession",
										"Session {0} has connection to server ({1}, {2}) "
											+ "that handles no objects.",
										new Object[] { Integer.toString(session.getId()),
											clusterNode.getSocketAddress().getAddress().getHostAddress(),
											Integer.toString(clusterNode.getSocketAddress().getPort()) });
									clusterNode.getServerChannel().close();
									// Clearing the channel makes the next pass see the node as
									// having no connection, so it connects fresh.
									clusterNode.setServerChannel(null);
								}
							}

							// No lower sequence cluster nodes will be checked.
							break;
						}
					}

					// Connection check to this cluster node will be done only on certain time.
					if (!skipScheduleCheck && !doConnectionCheck(clusterNode.toString())) {

						if (!mDisableThread) {
							session.getLog().logEntry(
								Level.FINEST,
								this.getClass().getName(),
								"processSession",
								"Connection to server ({0}, {1}) check scheduled for {2}.",
								new Object[] { clusterNode.getSocketAddress().getAddress().getHostAddress(),
									Integer.toString(clusterNode.getSocketAddress().getPort()),
									DateFormat.format(mNextCheck, "HH:mm:ss") });
						}

					} else {

						IAServerChannel serverChannel = null;

						try {
							if (null == clusterNode.getServerChannel()) {

								// Session has no connection to server - connect to server.
								session.getLog().logEntry(Level.FINEST, this.getClass().getName(),
									"processSession",
									"Session {0} has no connection to server ({1}, {2}).",
									new Object[] { Integer.toString(session.getId()),
										clusterNode.getSocketAddress().getAddress().getHostAddress(),
										Integer.toString(clusterNode.getSocketAddress().getPort()) });
								serverChannel = connect(session, clusterNode);

							} else if (!clusterNode.getServerChannel().isConnected()) {

								// Session has broken connection - connect to server.
								session.getLog().logEntry(Level.FINEST, this.getClass().getName(),
									"processSession",
									"Session {0} has broken connection to server ({1}, {2}).",
									new Object[] { Integer.toString(session.getId()),
										clusterNode.getSocketAddress().getAddress().getHostAddress(),
										Integer.toString(clusterNode.getSocketAddress().getPort()) });
								serverChannel = connect(session, clusterNode);

							} else {

								try {
									// Session has a connection to this server - ping server connection.
									session.getLog().logEntry(Level.FINEST, this.getClass().getName(),
										"processSession",
										"Session {0} has a connection to server ({1}, {2}).",
										new Object[] { Integer.toString(session.getId()),
											clusterNode.getSocketAddress().getAddress().getHostAddress(),
											Integer.toString(clusterNode.getSocketAddress().getPort()) });
									ping(clusterNode.getServerChannel());
									serverChannel = clusterNode.getServerChannel();

								} catch (Throwable e) {

									// Try to reconnect.
									session.getLog().logEntry(Level.FINEST, this.getClass().getName(),
										"processSession",
										"Reconnecting to server ({0}, {1})...",
										new Object[] {
											clusterNode.getSocketAddress().getAddress().getHostAddress(),
											Integer.toString(clusterNode.getSocketAddress().getPort()) });
									// After a failed ping a new channel is opened, and the old one
									// is then orphaned below.
									serverChannel = connect(session, clusterNode);
								}
							}

							// Set connection to search server.
							// Set search server as active server.
							synchronized (session.getActiveClusterNodeGuard()) {
								// The channel differs from the node's stored one only after
								// connect() made a new one. A successful ping returns the same
								// channel, so nothing is orphaned then.
								if (serverChannel != clusterNode.getServerChannel()) {
									if (null != clusterNode.getServerChannel()) {
										// The replaced channel is not closed here because it may
										// still handle objects. The orphan sweep below closes it
										// once its object count reaches 0.
										synchronized (mOrphanedServerChannels) {
											mOrphanedServerChannels.add(clusterNode.getServerChannel()); // Mark old connection (if any) for closure.
										}
									}
									clusterNode.setServerChannel(serverChannel);
								}
								// The first node in list order that yields a channel becomes
								// active. On the next iteration i equals the active index and the
								// node is connected, so the loop stops there and closes the idle
								// channels after it.
								session.setActiveClusterNode(clusterNode);
								session.getLog().logEntry(Level.FINEST, this.getClass().getName(),
									"processSession",
									"Session {0} new active connection is connection to server ({1}, {2}).",
									new Object[] { Integer.toString(session.getId()),
										clusterNode.getSocketAddress().getAddress().getHostAddress(),
										Integer.toString(clusterNode.getSocketAddress().getPort()) });
							}
							Date nextCheck = addSeconds(new Date(), mInterval / 2);
							setNextConnectionCheck(clusterNode.toString(), nextCheck);
							if (!mDisableThread) {
								session.getLog().logEntry(
									Level.FINEST,
									this.getClass().getName(),
									"processSession",
									"Next connection check for server ({0}, {1}) scheduled for {2}.",
									new Object[] { clusterNode.getSocketAddress().getAddress().getHostAddress(),
										Integer.toString(clusterNode.getSocketAddress().getPort()),
										DateFormat.format(nextCheck, "HH:mm:ss") });
							}
							// A success clears any earlier failure, and the loop then stops at
							// that node. So an IOException is rethrown only when no attempted node
							// connected in this pass, and it is always the first one seen.
							ioException = null;

						} catch (IOException e) {

							// Keep the first exception.
							if (null == ioException) {
								ioException = e;
							}

						} catch (Throwable e) {} finally {

							// A null channel means this node failed, whether by IOException or by
							// a swallowed error. The retry then waits the full interval, for
							// example 60 seconds, instead of the 30 used after a success.
							if (null == serverChannel) {

								// Schedule a new connection check to this node.
								Date nextCheck = addSeconds(new Date(), mInterval);
								setNextConnectionCheck(clusterNode.toString(), nextCheck);
								if (!mDisableThread) {
									session.getLog().logEntry(
										Level.FINEST,
										this.getClass().getName(),
										"processSession",
										"Next connection check for server ({0}, {1}) scheduled for {2}.",
										new Object[] {
											clusterNode.getSocketAddress().getAddress().getHostAddress(),
											Integer.toString(clusterNode.getSocketAddress().getPort()),
											DateFormat.format(nextCheck, "HH:mm:ss") });
								}
							}
						}
					}
				}

				// Close orphaned server channels that do no longer handle objects.
				synchronized (mOrphanedServerChannels) {
					for (int i = mOrphanedServerChannels.size() - 1; 0 <= i; i--) {

						// The list is walked backwards so that remove(i) leaves unvisited indices
						// intact. The list is shared across all sessions.
						IAServerChannel serverChannel = mOrphanedServerChannels.get(i);
						if (0 == serverChannel.getObjectCount()) {
							serverChannel.getLog().logEntry(
								Level.FINEST,
								this.getClass().getName(),
								"processSession",
								"Session {0} has orphaned connection to server ({1}, {2}) "
									+ "that handles no objects.",
								new Object[] { Integer.toString(session.getId()),
									serverChannel.getNode().getSocketAddress().getAddress().getHostAddress(),
									Integer.toString(serverChannel.getNode().getSocketAddress().getPort()) });
							serverChannel.close();
							serverChannel = null;
							mOrphanedServerChannels.remove(i);
						}
					}
				}

				if (null != ioException) {
					// This is thrown only after the orphan sweep, so cleanup runs even when every
					// connection attempt failed.
					throw ioException;
				}

			}
		} finally {
			session.getLog().exiting(this.getClass().getName(), "processSession");
		}
	}

}
