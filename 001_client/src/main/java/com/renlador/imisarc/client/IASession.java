package com.renlador.imisarc.client;

import com.renlador.IAutoCloseable;
import com.renlador.annotation.NotNull;
import com.renlador.annotation.Nullable;
import com.renlador.imisarc.client.plugins.IACPlugin;
import com.renlador.imisarc.client.plugins.IACPluginCreator;
import com.renlador.imisarc.client.plugins.IACPluginException;
import com.renlador.imisarc.client.plugins.IACPluginFactory;
import com.renlador.imisarc.client.plugins.IACPluginInputStream;
import com.renlador.imisarc.client.plugins.IACPluginOutputStream;
import com.renlador.net.InetServices;
import com.renlador.text.DateFormat;
import com.renlador.util.IReadOnlyList;
import com.renlador.util.IReadOnlyMap;
import com.renlador.util.ReadOnlyArrayList;
import com.renlador.util.ReadOnlyTreeMap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javax.security.auth.login.LoginException;

/**
 * Provides the connection to the imisArc operation library for retrieving, managing, and processing
 * information. Typically, an IASession object is created by specifying the server (and optional port),
 * then authenticating the connection to the server to provide the data needed for the rest of the
 * process, such as user, group, impersonalization (for delegated permission), and so on.
 *
 * @see Records.SIMiSTimeStamp
 */
public class IASession implements IAutoCloseable {

    /**
     * Keys of the map returned by getProperties. getPublicClassificationCode(String) reads the
     * three delimiter keys and casts their values to String.
     */
    public static final String PROPERTY_AUDIT_LOG_REQUIRED = "AuditLogRequired";
    public static final String PROPERTY_AUDIT_LOG_SUPPORTED = "AuditLogSupported";
    public static final String PROPERTY_CAPABILITIES = "Capabilities";
    public static final String PROPERTY_CLASS_HIERARCHY_DELIMITER = "ClassHierarchyDelimiter";
    public static final String PROPERTY_DOCUMENT_HIERARCHY_DELIMITER = "DocumentHierarchyDelimiter";
    public static final String PROPERTY_FOLDER_HIERARCHY_DELIMITER = "FolderHierarchyDelimiter";
    public static final String PROPERTY_ROOT_EFFECTIVE_RIGHTS = "RootEffectiveRights";
    public static final String PROPERTY_SERVICE_NAME = "ServiceName";
    public static final String PROPERTY_SERVICE_VERSION = "ServiceVersion";
    public static final String PROPERTY_TRAFFIC_ENCRYPTED = "TrafficEncrypted";
    public static final String PROPERTY_AUTHENTICATED_USER_ACCOUNT = "AuthenticatedUserAccount";

    static final String IAC_SOCKET_TIMEOUT = "imis.imisarc.client.socketTimeout";
    static final String IAC_CACHE_PLUGINS = "imis.imisarc.client.cachePlugins";

    static final boolean DEF_CACHE_PLUGINS = true;
    static final int DEF_SOCKET_TIMEOUT = 0;

    /**
     * parseHost matches these case-insensitively. The '://' is part of each constant, so its
     * length is what parseHost strips.
     */
    static final String PROTOCOL_UNSECURED = "iarc://";
    static final String PROTOCOL_SECURED = "iarcs://";
    static final int DEF_PORT_UNSECURED = 16807;
    static final int DEF_PORT_SECURED = 16806;
    /**
     * Same bounds as the literal checks in parseHost and open(String, int); both ends are
     * accepted.
     */
    static final int MIN_PORT = 0;
    static final int MAX_PORT = 65535;

    /**
     * Bounds of Records.SIMiSTimeStamp, computed once when the class is loaded.
     */
    @NotNull
    public static final Calendar MAX_DATETIME;
    @NotNull
    public static final Calendar MIN_DATETIME;

    static {
        MAX_DATETIME = Records.SIMiSTimeStamp.getMaxValue().getDateTime();
        MIN_DATETIME = Records.SIMiSTimeStamp.getMinValue().getDateTime();
    }

    static AuthenticationType[] DEF_AUTHENTICATION_DISPOSITION = new AuthenticationType[] {
            AuthenticationType.KERBEROS5_SERVICE_TICKET, AuthenticationType.LDAP_CREDENTIALS,
            AuthenticationType.LOCAL_CREDENTIALS
    };

    /**
     * Plugins shared by every session in the process, keyed by plugin id. Access is synchronized
     * on the map itself. getPlugin adds entries, and nothing in this class removes them.
     */
    private static final Map<Integer, IACPluginWrapper> mServerPlugins = new TreeMap<Integer, IACPluginWrapper>();

    // Get the session manager.
    private static IASessionManager mSessionManager = IASessionManager.getInstance();

    /**
     * Pairs a loaded plugin with its id and forwards version, lifecycle and stream calls. Because
     * it is a non-static inner class, each wrapper also holds a reference to the session that
     * created it.
     */
    class IACPluginWrapper {

        protected IACPlugin mPlugin = null;
        protected int mID = 0;

        /**
         * plugin must not be null, because every method dereferences it.
         */
        protected IACPluginWrapper(int id, @NotNull IACPlugin plugin) {
            mID = id;
            mPlugin = plugin;
        }

        protected short getVersionMajor() {
            return mPlugin.getVersionMajor();
        }

        protected short getVersionMinor() {
            return mPlugin.getVersionMinor();
        }

        protected short getVersionRelease() {
            return mPlugin.getVersionRelease();
        }

        protected short getVersionBuild() {
            return mPlugin.getVersionBuild();
        }

        protected String getVersion() {
            return mPlugin.getVersion();
        }

        protected int getID() {
            return mID;
        }

        protected void init() throws IACPluginException {
            mPlugin.init();
        }

        protected void term() throws IACPluginException {
            mPlugin.term();
        }

        @NotNull
        protected IACPluginOutputStream getOutputStream(OutputStream out) {
            return mPlugin.getOutputStream(out);
        }

        @NotNull
        protected IACPluginInputStream getInputStream(InputStream in) {
            return mPlugin.getInputStream(in);
        }
    }

    /**
     * Source of session ids, shared by all sessions and guarded by mCounterGuard. Ids start at 0
     * and follow Java int overflow, wrapping to -2147483648 after 2147483647.
     */
    private static int mCounter = 0;
    private static final Object mCounterGuard = new Object();

    private IAClientLogger mLog;

    /**
     * Written into the open, close, authenticate and reopen log messages.
     */
    private int mId;
    private IASessionProtocol mProtocol;
    private String mHost;
    private int mPort;
    private IASessionOptions mOptions;

    private ConnectingEvent mConnectingEvent;
    private IASessionContext mContext;
    /**
     * Starts as an empty array. reopen() carries it over to the new connection.
     */
    private byte[] mAuthenticationData;

    /**
     * Holds the node given to open() first, then the extra option hosts that parsed. The list is
     * non-empty exactly while the session is open and also serves as the lock for that state.
     */
    private final List<ClusterNode> mClusterNodes;
    /**
     * The node whose channel serves requests; it is null while the session is closed.
     */
    private ClusterNode mActiveClusterNode;

    /**
     * One AuditLog per thread. The constructor fills the slot only for the constructing thread,
     * and getAuditLog creates one on demand for any other thread.
     */
    private ThreadLocal<AuditLog> mSessionTLSSlot;

    /**
     * Byte logs from the most recent entityMove, entitySetStatus and entitySetSecurityClass on
     * this session, from whichever thread made them. Each is set to null when its call fails.
     * getReport hands them out.
     */
    private byte[] mMoveLog = null;
    private byte[] mStatusLog = null;
    private byte[] mSecurityClassLog = null;

    /**
     * Listeners are notified in registration order. A listener registered twice is notified twice.
     */
    private List<IConnectingListener> mConnectingListeners;
    private List<IAuthenticatingListener> mAuthenticatingListeners;
    private List<IAuthenticatedListener> mAuthenticatedListeners;

    /**
     * getClusterNode, pluginLoad, the encoded stream getters and getReport take this lock when
     * reading the active node.
     */
    private final Object mActiveClusterNodeGuard = new Object();

    public IASession() throws SecurityException {
        this(null);
    }

    /**
     * Throws SecurityException when a security manager is installed and refuses class loader
     * creation; nothing else is set up in that case. A non-null handler receives this session's
     * log records.
     */
    public IASession(@Nullable Handler handler) throws SecurityException {
        // Check for createClassLoader permission.
        SecurityManager security = System.getSecurityManager();
        if (null != security) {
            security.checkCreateClassLoader();
        }

        // Assign an internal session id
        synchronized (mCounterGuard) {
            // Reading and incrementing the counter happen under one lock, so two sessions never
            // get the same id until the counter wraps.
            mId = mCounter++;
        }

        // Create a new logger.
        mLog = new IAClientLogger();

        // Add the optional handler to the logger
        if (null != handler) {
            mLog.addHandler(handler);
        }

        mClusterNodes = new ArrayList<>();
        mActiveClusterNode = null;

        mConnectingEvent = null;
        mContext = null;
        mAuthenticationData = new byte[0];

        // Provide thread local storage space for storing one audit log instance per thread.
        mSessionTLSSlot = new ThreadLocal<>();
        mSessionTLSSlot.set(new AuditLog(this));

        mConnectingListeners = new ArrayList<>();
        mAuthenticatingListeners = new ArrayList<>();
        mAuthenticatedListeners = new ArrayList<>();
    }

    /**
     * A session dropped without close() is closed during finalization. Any error is swallowed so
     * that super.finalize() still runs.
     */
    @Override
    protected void finalize() throws Throwable {
        if (!isClosed()) {
            try {
                close();
            } catch (Throwable e) {
            }
        }
        super.finalize();
    }

    /**
     * Localized text for a resource key, taken from the shared IACResourceBundle.
     */
    @NotNull
    private static String getResourceString(@NotNull String resourceName) {
        return IACResourceBundle.getInstance().getString(resourceName);
    }

    /**
     * Adds the specified IConnectingListener to the list of listeners.
     *
     * @param listener The IConnectingListener to add to the collection of listeners.
     */
    public synchronized void addConnectingListener(IConnectingListener listener) {
        mConnectingListeners.add(listener);
    }

    /**
     * Removes the specified IConnectingListener from the list of listeners.
     *
     * @param listener The IConnectingListener to remove to the collection of listeners.
     */
    public synchronized void removeConnectingListener(IConnectingListener listener) {
        // Removes only the first registration of a listener that was added more than once.
        mConnectingListeners.remove(listener);
    }

    /**
     * Called with the session monitor held, so listener registration from another thread waits
     * until notification ends. A listener that adds or removes listeners during its callback makes
     * the loop throw ConcurrentModificationException. A listener that throws stops the remaining
     * ones.
     */
    synchronized void onConnecting(ConnectingEvent e) {
        // Notify listeners
        for (IConnectingListener listener : mConnectingListeners) {
            listener.connecting(e);
        }

        // Checked only after every listener has run, so any of them may have asked to cancel. The
        // CancellationException carries the localized ERR_CANCEL_CONNECT text.
        if (e.cancel()) {
            throw new CancellationException(getResourceString("ERR_CANCEL_CONNECT"));
        }
    }

    /**
     * Adds the specified IAuthenticatingListener to the list of listeners.
     *
     * @param listener The IAuthenticatingListener to add to the collection of listeners.
     */
    public synchronized void addAuthenticatingListener(IAuthenticatingListener listener) {
        mAuthenticatingListeners.add(listener);
    }

    /**
     * Removes the specified IAuthenticatingListener from the list of listeners.
     *
     * @param listener The IAuthenticatingListener to remove to the collection of listeners.
     */

    public synchronized void removeAuthenticatingListener(IAuthenticatingListener listener) {
        mAuthenticatingListeners.remove(listener);
    }

    /**
     * Same rules as onConnecting. A cancelled event ends with the ERR_CANCEL_AUTH text.
     */
    synchronized void onAuthenticating(AuthenticatingEvent e) {
        // Notify listeners
        for (IAuthenticatingListener listener : mAuthenticatingListeners) {
            listener.authenticating(e);
        }

        if (e.cancel()) {
            throw new CancellationException(getResourceString("ERR_CANCEL_AUTH"));
        }
    }

    /**
     * Adds the specified IAuthenticatedListener to the list of listeners.
     *
     * @param listener The IAuthenticatedListener to add to the collection of listeners.
     */
    public synchronized void addAuthenticatedListener(IAuthenticatedListener listener) {
        mAuthenticatedListeners.add(listener);
    }

    /**
     * Removes the specified IAuthenticatedListener from the list of listeners.
     *
     * @param listener The IAuthenticatedListener to remove from the collection of listeners.
     */
    public synchronized void removeAuthenticatedListener(IAuthenticatedListener listener) {
        mAuthenticatedListeners.remove(listener);
    }

    /**
     * Unlike the two events above, this event is not checked for cancellation.
     */
    synchronized void onAuthenticated(AuthenticatedEvent e) {
        // Notify listeners
        for (IAuthenticatedListener listener : mAuthenticatedListeners) {
            listener.authenticated(e);
        }

    }

    /**
     * The node list doubles as the open/closed flag: open fills it, while a failed open and
     * close() empty it. This method synchronizes on the list, the same lock open and close hold
     * while changing it.
     */
    boolean isClosed() {
        synchronized (mClusterNodes) {
            return (0 == mClusterNodes.size());
        }
    }

    int getId() {
        return mId;
    }

    /**
     * Returns the live list, not a copy. Callers that iterate it should hold its monitor, as open
     * and close do.
     */
    List<ClusterNode> getClusterNodes() {
        return mClusterNodes;
    }

    IASessionOptions getOptions() {
        return mOptions;
    }

    ConnectingEvent getConnectingEvent() {
        return mConnectingEvent;
    }

    /**
     * Kept across reopen(); close() clears it.
     */
    void setConnectingEvent(ConnectingEvent value) {
        mConnectingEvent = value;
    }

    IASessionContext getContext() {
        return mContext;
    }

    /**
     * Same lifetime as the connecting event: reopen() carries it over and close() clears it.
     */
    void setContext(IASessionContext value) {
        mContext = value;
    }

    /**
     * Returns the authentication data sent to the server.
     *
     * @return The authentication data sent to the server.
     */
    @NotNull
    public byte[] getAuthenticationData() {
        // Returns the stored array itself, so changes the caller makes to it reach the session.
        return mAuthenticationData;
    }

    /**
     * Specifies authentication data to use to authenticate against the server.
     *
     * @param value The authentication data to use to authenticate against the server.
     */
    public void setAuthenticationData(@NotNull byte[] value) {
        // Stored as given, without copying.
        mAuthenticationData = value;
    }

    @NotNull
    IAClientLogger getLog() {
        return mLog;
    }

    @NotNull
    public IReadOnlyList<Handler> logGetHandlers() {
        // The returned list cannot be modified by the caller.
        return new ReadOnlyArrayList<>(Arrays.asList(mLog.getHandlers()));
    }

    public void logAddHandler(@NotNull Handler handler) {
        // Handler can't be a null reference
        mLog.addHandler(handler);
    }

    /**
     * Null entries are skipped, not rejected.
     */
    public void logAddHandlers(@NotNull Handler ... handlers) {
        for (Handler handler : handlers) {
            if (null != handler) {
                mLog.addHandler(handler);
            }
        }
    }

    /**
     * Removes every handler, including one passed to the constructor.
     */
    public void logRemoveHandlers() {
        Handler[] handlers = mLog.getHandlers();
        for (Handler handler : handlers) {
            mLog.removeHandler(handler);
        }
    }

    public void logRemoveHandler(@NotNull Handler handler) {
        // Handler can't be a null reference
        mLog.removeHandler(handler);
    }

    @Nullable
    public Level logGetLevel() {
        return mLog.getLevel();
    }

    public void logSetLevel(@Nullable Level level) {
        mLog.setLevel(level);
    }

    /**
     * Each thread sees its own AuditLog for this session. A thread other than the constructing one
     * gets a new instance on its first call.
     */
    @NotNull
    public AuditLog getAuditLog() {
        // Retrieve the audit log instance.
        AuditLog auditLog = mSessionTLSSlot.get();
        if (null == auditLog) {
            auditLog = new AuditLog(this);
            mSessionTLSSlot.set(auditLog);
        }

        return auditLog;
    }

    /**
     * Retrieves the properties of the server connection.
     *
     * @return The properties of the server connection.
     * @throws LoginException
     * @throws IAClientException
     * @throws IOException
     */
    public IReadOnlyMap<String, Object> getProperties() throws LoginException, IAClientException,
            IOException {
        try {
            if (isClosed()) {
                throw new IAClientException("ERR_SESSION_CLOSED");
            }

            // Get the properties.
            IOException ioException = null;
            // At most two attempts. An IOException on the first attempt is kept and the loop runs
            // again. getClusterNode then asks the session manager to reconnect if the channel
            // reports itself disconnected. A second IOException rethrows the first, so the caller
            // sees the original failure and stack. Any other exception leaves the loop at once.
            while (true) {
                // Retrieve an authenticated cluster node.
                ClusterNode clusterNode = getClusterNode();
                try {

                    // Get the properties.
                    return new ReadOnlyTreeMap<>(clusterNode.getServerChannel().getProperties());

                } catch (IOException e) {
                    // Is this the first exception?
                    if (null != ioException) {
                        // This is not the first exception. The I/O error persists. Throw the first
                        // exception to collect the stack trace from the initial error.
                        throw ioException;
                    }

                    // Remember the first exception.
                    ioException = e;
                }
            }
        } catch (LoginException e) {
            // Each branch logs and rethrows the same object, so callers receive the original type
            // and stack. The checked types are listed one by one to keep the declared throws
            // clause. Errors are not caught and pass through unlogged.
            mLog.error(this, "getProperties", e);
            throw e;
        } catch (IAClientException e) {
            mLog.error(this, "getProperties", e);
            throw e;
        } catch (IOException e) {
            mLog.error(this, "getProperties", e);
            throw e;
        } catch (RuntimeException e) {
            mLog.error(this, "getProperties", e);
            throw e;
        }
    }

    /**
     * Reads the field directly. Callers that need the value to stay stable during a reconnect hold
     * getActiveClusterNodeGuard().
     */
    ClusterNode getActiveClusterNode() {
        return mActiveClusterNode;
    }

    void setActiveClusterNode(ClusterNode value) {
        mActiveClusterNode = value;
    }

    /**
     * Lock for reading or replacing the active node. getClusterNode holds it around the reconnect.
     */
    Object getActiveClusterNodeGuard() {
        return mActiveClusterNodeGuard;
    }

    /**
     * Callers must check isClosed() first. On a closed session mActiveClusterNode is null, and the
     * dereference below throws NullPointerException. The method returns whichever node is active
     * after a possible reconnect, read while the guard is held.
     */
    @SuppressWarnings("UnusedAssignment")
    private ClusterNode getClusterNode() throws IOException {

        // Retrieve an authenticated cluster node.
        ClusterNode activeClusterNode;

        synchronized (mActiveClusterNodeGuard) {
            // A dropped connection is not reported to the caller here. processSession(this, true)
            // is asked to restore it, and the field is read only after that call returns.
            if (!mActiveClusterNode.getServerChannel().isConnected()) {
                // IA Server was rebooted or network issue broke down the connection.
                mSessionManager.processSession(this, true);
            }

            activeClusterNode = mActiveClusterNode;
        }

        return activeClusterNode;
    }

    @NotNull
    ClusterNode parseHost(@NotNull String host) throws IAClientException {
        ClusterNode result = null;

        mLog.entering(this, "parseHost", host);
        try {
            // Verify the addressed host.
            if (null == host) {
                throw new NullPointerException("host is a null reference.");
            }

            // Check if scheme/protocol is provided.
            String protocol = PROTOCOL_UNSECURED;
            int pos = host.indexOf("://");
            if (-1 != pos) {
                protocol = host.substring(0, pos + 3);
                if (protocol.equalsIgnoreCase(PROTOCOL_SECURED)) {
                    protocol = PROTOCOL_SECURED;
                } else if (protocol.equalsIgnoreCase(PROTOCOL_UNSECURED)) {
                    protocol = PROTOCOL_UNSECURED;
                } else {
                    throw new IAClientException("ERR_SESSION_INVPROTOCOL", protocol);
                }
                host = host.substring(protocol.length());
            }

            // Check if port is provided.
            String port = null;
            // ']:' marks a bracketed IPv6 literal followed by a port. lastIndexOf is used because
            // the address itself contains colons.
            pos = host.lastIndexOf("]:");
            if (-1 != pos) {
                // Verify the format of IP address
                if ('[' != host.charAt(0)) {
                    throw new IAClientException("ERR_SESSION_INVHOST", host);
                }
                port = host.substring(pos + 2, host.length());
                // '[fe80::1]:9000' yields port '9000' and host 'fe80::1'.
                host = host.substring(1, pos);
            } else {
                // In case only IP address is given in a form of [A:B:C..:N]
                pos = host.lastIndexOf("]");
                // A bracketed literal without a port must start with '[' and end with ']', as in
                // '[::1]'. Any text after the closing bracket is refused.
                if (-1 != pos) {
                    // Verify the format of IP address
                    if ('[' != host.charAt(0) || pos != host.length() - 1) {
                        throw new IAClientException("ERR_SESSION_INVHOST", host);
                    }
                    host = host.substring(1, pos);
                } else {
                    // For unbracketed input, one colon means 'host:port'. Two or more colons mean
                    // a bare IPv6 literal with no port. For example, '::1' splits into three
                    // tokens and is kept whole as the host.
                    String[] tokens = host.split(":");
                    if (2 >= tokens.length) {
                        pos = host.lastIndexOf(":");
                        if (-1 != pos) {
                            port = host.substring(pos + 1);
                            host = host.substring(0, pos);
                        }
                    }
                }
            }

            // Verify the port.
            Integer portNumber;

            // Has the port been omitted?
            if (null != port) {
                // No! Try sto translate the port name to port number.
                try {
                    // The text is first tried as a TCP service name through InetServices. Only
                    // when that yields null is it parsed as a decimal number.
                    portNumber = InetServices.tryGetPort(port, "tcp");
                    if (null == portNumber) {
                        portNumber = Integer.parseInt(port);
                    }
                    // The valid range is 0 to 65535 inclusive. A value such as 65536 fails here.
                    if (0 > portNumber || 65535 < portNumber) {
                        throw new IllegalArgumentException(
                                "port is outside the range of valid port values.");
                    }
                } catch (Throwable e) {
                    // Catches Throwable, so both NumberFormatException and the range check above
                    // become ERR_SESSION_INVPORT carrying the port text.
                    throw new IAClientException("ERR_SESSION_INVPORT", e, port);
                }
            } else {
                // Initialize the default port number.
                portNumber = (PROTOCOL_SECURED.equals(protocol)) ? DEF_PORT_SECURED : DEF_PORT_UNSECURED;
            }

            InetSocketAddress socketAddress = null;

            // Try to allocate socket address and resolve host name.
            try {
                // The InetSocketAddress(String, int) constructor attempts name resolution
                // immediately, so the DNS lookup happens while parsing, not when connecting.
                socketAddress = new InetSocketAddress(host, portNumber);
                // A name that does not resolve is refused here instead of yielding an unresolved
                // address.
                if (socketAddress.isUnresolved()) {
                    throw new IAClientException("ERR_SESSION_UNKNOWNHOST", host);
                }
            } catch (SecurityException e) {
                throw new IAClientException("ERR_SESSION_INVPORT", e, port);
            }

            // Create a new cluster node object and store the prepared values.
            result = new ClusterNode(PROTOCOL_SECURED.equals(protocol)
                    ? IASessionProtocol.SECURED : IASessionProtocol.UNSECURED, host, portNumber,
                    socketAddress);
        } catch (IAClientException e) {
            mLog.error(this, "parseHost", e);
            throw e;
        } catch (RuntimeException e) {
            mLog.error(this, "parseHost", e);
            throw e;
        } finally {
            // result is still null when parsing failed, so the exit trace shows null in that case.
            mLog.exiting(this, "parseHost", result);
        }

        return result;
    }

    /**
     * Returns a loaded plugin for id and prefers an up-to-date local copy. First it asks the
     * server for the plugins location. If there is one and a local file is named, it reads that
     * file from inside the location and loads it. The local copy is dropped when its version bits
     * are below the server's. Otherwise the plugin is downloaded, stored as a file when a location
     * exists, and loaded from the downloaded bytes. Local read and write failures are only logged;
     * only the download and the load from downloaded bytes can fail the call. Runs under this
     * session's monitor and the active node guard.
     */
    @SuppressWarnings({"deprecation"})
    @NotNull
    private synchronized IACPlugin pluginLoad(int id, boolean verify) throws IAClientException,
            IOException {
        IACPlugin result = null;

        mLog.entering(this, "pluginLoad", new Object[] {
                id, verify
        });
        try {
            mLog.info(this, "pluginLoad", "INF_SESSION_PLUGINLOADBEGIN", new Object[] {
                id
            });

            synchronized (mActiveClusterNodeGuard) {
                // Get the location for the plugins.
                String pluginLocation = mActiveClusterNode.getServerChannel().pluginGetLocation(id);
                // A null location means local files are neither read nor written for this plugin,
                // so it always comes from the server.
                if (null != pluginLocation) {
                    // Log the plugins location.
                    mLog.debug(this, "pluginLoad", "Plugins location set to ''{0}''", new Object[] {
                            pluginLocation
                    });

                    // Is there a local copy of the plugin?
                    String fileName = mActiveClusterNode.getServerChannel().pluginGetLocallyInstalledFilename(id);
                    // An empty name means there is no local copy to try.
                    if (!fileName.equals("")) {
                        // Yes! Log the local plugin file name.
                        mLog.info(this, "pluginLoad", "INF_SESSION_PLUGINFOUNDLOCALCOPY", new Object[] {
                                id, fileName
                        });

                        // Try to read the local plugin copy.
                        byte[] buffer = null;
                        try {
                            // Log the information about initiation of reading the plugin from the
                            // file.
                            mLog.info(this, "pluginLoad", "INF_SESSION_PLUGINREADFROMFILEBEGIN",
                                    new Object[] {
                                            id, fileName
                                    });

                            // Make sure the plugin file is located in the plugins location.
                            if (!isInsideFolder(pluginLocation, fileName)) {
                                // This is caught by the handler below like any read error. A file
                                // outside the location is therefore skipped and the plugin is
                                // downloaded instead.
                                throw new IOException("Plugin file '" + fileName
                                        + "' is outside of the plugins location.");
                            }

                            // Create an input stream reader and, in finally, close it.
                            FileInputStream is = new FileInputStream(fileName);
                            try {
                                // Create a buffer for the plugin.
                                buffer = new byte[is.available()];
                                // Read the plugin.
                                is.read(buffer);
                            } finally {
                                // Try to close the input stream for reading plugin.
                                try {
                                    is.close();
                                } catch (Throwable e) {
                                    // Do nothing here!
                                }
                            }

                            // Log the information about a successful read of the plugin from the
                            // file.
                            mLog.info(this, "pluginLoad", "INF_SESSION_PLUGINREADFROMFILEEND",
                                    new Object[] {
                                            id
                                    });

                        } catch (Throwable e) {
                            // Log the information.
                            mLog.info(this, "pluginLoad", "INF_SESSION_PLUGINREADFROMFILEFAILED",
                                    new Object[] {
                                            id, e.getMessage()
                                    });
                            // A failed read leaves buffer null, which skips straight to the
                            // download.
                            mLog.warn(this, "pluginLoad", e);

                            // Ignore the exception.
                            buffer = null;
                        }

                        // Was the plugin copy read?
                        if (null != buffer) {
                            // A local copy that loads but has lower version bits than the server's
                            // is unloaded, and result is reset to null, which forces a download.
                            // Equal or higher bits keep the local copy. For example, local bits 5
                            // against server bits 6 triggers the download.
                            try {
                                // Yes! Try to load the plugin.
                                result = pluginLoad(id, buffer, verify);

                                // Log the succeeded verification.
                                mLog.info(this, "pluginLoad", "INF_SESSION_PLUGINISUPTODATE", new Object[] {
                                        id, fileName
                                });

                                // Is the local copy of the plugin older than the one on the server?
                                if (result.getVersionBits() < mActiveClusterNode.getServerChannel().pluginGetVersionBits(id)) {
                                    // Yes! Log it.
                                    mLog.info(this, "pluginLoad", "INF_SESSION_PLUGINISUPTODATEFALSE",
                                            new Object[] {
                                                    id, result.getVersion(),
                                                    mActiveClusterNode.getServerChannel().pluginGetVersion(id)
                                            });

                                    // Unload the local copy of the plugin.
                                    pluginUnload(id, result);

                                    // Don't use the unloading plugin anymore!
                                    result = null;
                                } else {
                                    // No! Log it.
                                    mLog.info(this, "pluginLoad", "INF_SESSION_PLUGINISUPTODATETRUE",
                                            new Object[] {
                                                    id, result.getVersion(),
                                                    mActiveClusterNode.getServerChannel().pluginGetVersion(id)
                                            });
                                }

                            } catch (Throwable e) {
                                // Log the information.
                                mLog.info(this, "pluginLoad", "INF_SESSION_PLUGINLOADLOCALFAILED",
                                        new Object[] {
                                                id, e.getMessage()
                                        });
                                // Errors while loading or checking the local copy are only logged.
                                // When the load itself failed, result is still null and the
                                // download below runs.
                                mLog.warn(this, "pluginLoad", e);
                            }
                        }
                    } else {
                        mLog.info(this, "pluginLoad", "INF_SESSION_PLUGINFOUNDNOLOCALCOPY", new Object[] {
                                id
                        });
                    }
                } else {
                    mLog.info(this, "pluginLoad", "INF_SESSION_PLUGINLOADCANTUSELOCAL", new Object[] {
                            id
                    });
                }

                // Failed to access a plugin file locally?
                if (null == result) {
                    // Yes! Try to download a plugin from connected server.
                    byte[] buffer = pluginDownload(id);

                    // Is it allowed to create the plugin file locally?
                    if (null != pluginLocation) {
                        // Yep! Extract the file name of plugin from the server returned file name.
                        String fileName = mActiveClusterNode.getServerChannel().pluginGetFilename(id);
                        // The file name here comes from pluginGetFilename, not from the local-copy
                        // name read earlier.
                        try {
                            // Log the information about initiation of downloading plugin.
                            mLog.info(this, "pluginLoad", "INF_SESSION_PLUGINWRITETOFILEBEGIN",
                                    new Object[] {
                                            id, fileName
                                    });

                            // Make sure the plugin file is located in the plugins location.
                            if (!isInsideFolder(pluginLocation, fileName)) {
                                // The same canonical-path rule as for reading applies. A rejected
                                // name is logged below, and the plugin is still loaded from
                                // memory.
                                throw new IOException("Plugin file '" + fileName
                                        + "' is outside of the plugins location.");
                            }

                            // FileOutputStream replaces any existing file with that name.
                            FileOutputStream pluginStream = new FileOutputStream(fileName);
                            try {

                                // Write the plugin to the specified file.
                                pluginStream.write(buffer);
                                pluginStream.flush();
                            } finally {
                                // Try to close the output stream for writing plugin.
                                try {
                                    pluginStream.close();
                                } catch (Throwable e) {
                                    // Do nothing here!
                                }
                            }

                            // Log the information about a successful downloaded plugin.
                            mLog.info(this, "pluginLoad", "INF_SESSION_PLUGINWRITETOFILEEND",
                                    new Object[] {
                                            id
                                    });

                        } catch (Throwable e) {
                            // Log the information.
                            mLog.info(this, "pluginLoad", "INF_SESSION_PLUGINWRITETOFILEFAILED",
                                    new Object[] {
                                            id, e.getMessage()
                                    });
                            // A failed write leaves the downloaded buffer intact, and the load
                            // below goes ahead either way.
                            mLog.warn(this, "pluginLoad", e);
                        }
                    }

                    // Try to instantiate the plugin.
                    result = pluginLoad(id, buffer, verify);
                }

                // Log the information about a successful plugin downloading.
                mLog.info(this, "pluginLoad", "INF_SESSION_PLUGINLOADEND", new Object[] {
                        id
                });
            }
        } finally {
            mLog.exiting(this, "pluginLoad", result);
        }

        return result;
    }

    /**
     * True when fileName lies under folder once both are made canonical, so '..' segments and
     * symbolic links are resolved before the prefix test. For example, folder '/opt/p' with file
     * '/opt/p/../x.jar' resolves to '/opt/x.jar' and is rejected. Relative names resolve against
     * the process working directory, not against folder.
     */
    private static boolean isInsideFolder(@NotNull String folder, @NotNull String fileName) throws IOException {
        String base = new File(folder).getCanonicalPath();
        String path = new File(fileName).getCanonicalPath();
        // The trailing separator stops '/opt/p' from matching '/opt/plugins/x.jar'. It also means
        // the folder itself does not count as inside.
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return path.startsWith(base);
    }

    /**
     * Turns archive bytes into a plugin instance through IACPluginCreator. Every failure other
     * than IAClientException is wrapped as ERR_SESSION_PLUGININVALID carrying the id.
     */
    @NotNull
    private synchronized IACPlugin pluginLoad(int id, @NotNull byte[] buf, boolean verify) throws IAClientException {
        IACPlugin result = null;

        mLog.entering(this, "pluginLoad", new Object[] {
                id, buf, verify
        });
        try {
            // Log the information about initiation of loading plugin from memory.
            mLog.info(this, "pluginLoad", "INF_SESSION_PLUGINLOADFROMMEMBEGIN", new Object[] {
                    id, buf
            });

            // Load the plugin archive.
            IACPluginFactory pluginFactory = IACPluginCreator.loadArchive(id, buf, verify);

            // Load the plugin.
            result = pluginFactory.getInstance();
            // A factory that produces no instance is reported as ERR_SESSION_PLUGINNOCLASS.
            if (null == result) {
                throw new IAClientException("ERR_SESSION_PLUGINNOCLASS");
            }

            // Log the information about a successful loading plugin from memory.
            mLog.info(this, "pluginLoad", "INF_SESSION_PLUGINLOADFROMMEMEND", new Object[] {
                    id
            });
        } catch (IAClientException e) {
            mLog.error(this, "pluginLoad", e);
            throw e;
        } catch (Throwable e) {
            mLog.error(this, "pluginLoad", e);
            throw new IAClientException("ERR_SESSION_PLUGININVALID", e, id);
        } finally {
            mLog.exiting(this, "pluginLoad", result);
        }

        return result;
    }

    /**
     * Removes the plugin registration by id and factory name. pluginLoad calls this when a local
     * copy is older than the server's.
     */
    private synchronized void pluginUnload(int id, @NotNull IACPlugin plugin) {
        mLog.entering(this, "pluginUnload", new Object[] {
                id, plugin
        });
        try {
            // Log the information about initiation plugin unloading.
            mLog.info(this, "pluginUnload", "INF_SESSION_PLUGINUNLOADBEGIN", new Object[] {
                    id
            });

            // Remove the plugin.
            IACPluginCreator.removePlugin(id, plugin.getPluginFactoryName());

            // Log the information about successful plugin unloading.
            mLog.info(this, "pluginUnload", "INF_SESSION_PLUGINUNLOADEND", new Object[] {
                    id
            });
        } finally {
            mLog.exiting(this, "pluginUnload");
        }
    }

    /**
     * Reads the plugin bytes from the active node's channel. Any failure, including opening the
     * stream, becomes ERR_SESSION_PLUGINDOWNLOAD with the cause attached. The stream is closed on
     * every path, and errors from close are ignored.
     */
    @NotNull
    private byte[] pluginDownload(int id) throws IAClientException {
        byte[] result = null;

        mLog.entering(this, "pluginDownload", id);
        try {
            // Log the information about initiation of downloading plugin.
            mLog.info(this, "pluginDownload", "INF_SESSION_PLUGINDOWNLOADBEGIN", new Object[] {
                    id
            });

            try {
                // Try to create input stream for reading plugin from the server.
                InputStream pluginStream = mActiveClusterNode.getServerChannel().getPluginInputStream(id);
                try {

                    // Download bytes of plugin.
                    result = new byte[pluginStream.available()];
                    int off = 0;

                    int bytesRead;
                    while (true) {
                        // available() is only an estimate, so grow the buffer once it is full.
                        if (off == result.length) {
                            result = Arrays.copyOf(result, 2 * result.length + 1);
                        }
                        bytesRead = pluginStream.read(result, off, result.length - off);
                        if (-1 == bytesRead) {
                            break;
                        }
                        off += bytesRead;
                    }
                    result = Arrays.copyOf(result, off);
                } finally {
                    // Try to close the input stream for reading plugin.
                    try {
                        pluginStream.close();
                    } catch (Throwable e) {
                        // Do nothing here!
                    }
                }
            } catch (Throwable e) {
                throw new IAClientException("ERR_SESSION_PLUGINDOWNLOAD", e);
            }

            // Log the information about a successful downloading plugin.
            mLog.info(this, "pluginDownload", "INF_SESSION_PLUGINDOWNLOADEND", new Object[] {
                    id, result
            });
        } finally {
            // Traces only the size, for example 'byte[20480]', not the bytes.
            mLog.exiting(this, "pluginDownload", null == result
                    ? "null" : String.format("byte[%s]", result.length));
        }

        return result;
    }

    /**
     * Returns the process-wide wrapper for plugin id, loading and initialising it the first time
     * any session asks. The verify flag matters only on that first load. Later calls from any
     * session get the cached wrapper unchanged.
     */
    @NotNull
    private IACPluginWrapper getPlugin(int id, boolean verify) throws IAClientException, IOException {
        IACPluginWrapper plugin = null;

        mLog.entering(this, "getPlugin", new Object[] {
                id, verify
        });
        try {

            // Loading happens while this map's monitor is held, so concurrent first requests for
            // the same id load it only once. Inside, pluginLoad takes this session's monitor and
            // then the active node guard.
            synchronized (mServerPlugins) {
                // Has the plugin not been loaded already?
                if (!mServerPlugins.containsKey(id)) {
                    // Yep! Try to load the plugin and then initialize it.
                    plugin = new IACPluginWrapper(id, this.pluginLoad(id, verify));
                    try {
                        // Init plugin
                        plugin.init();
                    } catch (IACPluginException e) {
                        throw new IAClientException("ERR_SESSION_PLUGININIT", e);
                    }
                    mServerPlugins.put(id, plugin);

                    // Log the information about a new load of the plugin.
                    mLog.info(this, "getPlugin", "INF_SESSION_PLUGINLOADEDNEW", new Object[] {
                            id, plugin
                    });

                } else {
                    // No need to reload plugin.
                    plugin = mServerPlugins.get(id);

                    // Log the information about a reuse of previously loaded plugin.
                    mLog.info(this, "getPlugin", "INF_SESSION_PLUGINLOADED", new Object[] {
                            id, plugin
                    });
                }
            }
        } finally {
            mLog.exiting(this, "getPlugin", plugin);
        }

        return plugin;
    }

    /**
     * Sends the audit event actionId; the session must be open. The begin message carries the
     * message of the calling thread's AuditLog.
     */
    void auditLogWrite(int actionId) throws LoginException, IAClientException, IOException {
        mLog.entering(this, "auditLogWrite", actionId);
        try {
            if (isClosed()) {
                throw new IAClientException("ERR_SESSION_CLOSED");
            }

            // Log information on write an audit.
            mLog.info(this, "auditLogWrite", "INF_SESSION_AUDITLOGWRITEBEGIN", new Object[] {
                    getAuditLog().getMessageWithArguments(), actionId
            });

            IOException ioException = null;
            // Same two-attempt rule as getProperties. On success the method returns from inside
            // the loop.
            while (true) {

                // Retrieve an authenticated cluster node.
                ClusterNode clusterNode = getClusterNode();
                try {
                    clusterNode.getServerChannel().auditLogEvent(actionId);

                    // Log information on a successful writing an audit.
                    mLog.info(this, "auditLogWrite", "INF_SESSION_AUDITLOGWRITEEND");
                    // Returning here still runs the finally, so the exit is traced.
                    return;

                } catch (IOException e) {
                    // Is this the first exception?
                    if (null != ioException) {
                        // This is not the first exception. The I/O error persists. Throw the first
                        // exception to collect the stack trace from the initial error.
                        throw ioException;
                    }

                    // Remember the first exception.
                    ioException = e;
                }
            }
        } catch (LoginException e) {
            mLog.error(this, "auditLogWrite", e);
            throw e;
        } catch (IAClientException e) {
            mLog.error(this, "auditLogWrite", e);
            throw e;
        } catch (IOException e) {
            mLog.error(this, "auditLogWrite", e);
            throw e;
        } catch (RuntimeException e) {
            mLog.error(this, "auditLogWrite", e);
            throw e;
        } finally {
            mLog.exiting(this, "auditLogWrite");
        }
    }

    /**
     * Same as the two-argument form with no object options.
     */
    @NotNull
    public InputStream auditLogQuery(@NotNull AuditQuery parameters) throws LoginException,
            IAClientException, IOException {
        InputStream result = null;

        mLog.entering(this, "auditLogQuery", parameters);
        try {
            result = auditLogQuery(parameters, null);
        } finally {
            mLog.exiting(this, "auditLogQuery", result);
        }

        return result;
    }

    @NotNull
    public InputStream auditLogQuery(@NotNull AuditQuery parameters, @Nullable IAObjectOptions options)
            throws LoginException,
            IAClientException, IOException {
        InputStream result = null;

        mLog.entering(this, "auditLogQuery", new Object[] {
                parameters, options
        });
        try {
            // Verify the query parameters.
            if (null == parameters) {
                // Checks run in this order: null parameters, closed session, then
                // parameters.isValid(). Only the last one looks at the query content.
                throw new NullPointerException("parameters is a null reference.");
            }

            // Make sure that the session is not closed.
            if (isClosed()) {
                throw new IAClientException("ERR_SESSION_CLOSED");
            }

            // Verify the query.
            if (!parameters.isValid()) {
                throw new IAClientException("ERR_AUDITQUERY_INVALID");
            }

            // Log information on initiation of execution the audit query.
            mLog.info(this, "auditLogQuery", "INF_SESSION_AUDITQUERYBEGIN");

            IOException ioException = null;
            // Up to two attempts. The first IOException is kept, and a second one rethrows it.
            while (true) {
                // Retrieve an authenticated cluster node.
                ClusterNode clusterNode = getClusterNode();
                try {

                    // Compose the audit summary report.
                    result = clusterNode.getServerChannel().auditLogQuery(parameters, options);

                    // Log information on a successful composition of the summary report.
                    mLog.info(this, "auditLogQuery", "INF_SESSION_AUDITQUERYEND");
                    break;

                } catch (IOException e) {
                    // Is this the first exception?
                    if (null != ioException) {
                        // This is not the first exception. The I/O error persists. Throw the first
                        // exception to collect the stack trace from the initial error.
                        throw ioException;
                    }

                    // Remember the first exception.
                    ioException = e;
                }
            }
        } catch (LoginException e) {
            mLog.error(this, "auditLogQuery", e);
            throw e;
        } catch (IAClientException e) {
            mLog.error(this, "auditLogQuery", e);
            throw e;
        } catch (IOException e) {
            mLog.error(this, "auditLogQuery", e);
            throw e;
        } catch (RuntimeException e) {
            mLog.error(this, "auditLogQuery", e);
            throw e;
        } finally {
            mLog.exiting(this, "auditLogQuery", result);
        }

        return result;
    }

    /**
     * Wraps the object's raw data stream in the stream of the plugin registered for the object's
     * plugin id. It uses the object's own server channel rather than the active node, and it has
     * no retry. The plugin is loaded on first use.
     */
    @NotNull
    IACPluginInputStream getObjectDataInputStream(@NotNull IAObject iaObj) throws IAClientException,
            IOException {
        IACPluginInputStream result = null;

        mLog.entering(this, "getObjectDataInputStream", iaObj);
        try {
            // Log information on initiation of creating a new input stream for reading object data.
            mLog.info(this, "getObjectDataInputStream", "INF_SESSION_OBJDATAINSTREAMBEGIN", new Object[] {
                    iaObj.getInternalId()
            });

            // The verify flag comes from the object's channel and matters only if this call is the
            // plugin's first load.
            IACPluginWrapper plugin = getPlugin(iaObj.getPluginId(), iaObj.getServerChannel().verifyPlugin());
            result = plugin.getInputStream(iaObj.getServerChannel().getObjectDataInputStream(iaObj));

            // Log information on a successful creating a new input stream for reading object data.
            mLog.info(this, "getObjectDataInputStream", "INF_SESSION_OBJDATAINSTREAMEND", new Object[] {
                    iaObj.getInternalId()
            });

        } finally {
            mLog.exiting(this, "getObjectDataInputStream", result);
        }

        return result;
    }

    @NotNull
    IACPluginOutputStream getObjectDataOutputStream(@NotNull IAObject iaObj) throws IAClientException,
            IOException {
        IACPluginOutputStream result = null;

        mLog.entering(this, "getObjectDataOutputStream", iaObj);
        try {
            // Log information on initiation of creating a new output stream for writing information
            // to an object.
            mLog.info(this, "getObjectDataOutputStream", "INF_SESSION_OBJDATAOUTSTREAMBEGIN",
                    new Object[] {
                            iaObj.getInternalId()
                    });

            // Output counterpart of the input stream above, with the same channel and plugin
            // rules.
            IACPluginWrapper plugin = getPlugin(iaObj.getPluginId(), iaObj.getServerChannel().verifyPlugin());
            result = plugin.getOutputStream(iaObj.getServerChannel().getObjectDataOutputStream(iaObj));

            // Log information on a successful creating a new output stream for writing information
            // to an object.
            mLog.info(this, "getObjectDataOutputStream", "INF_SESSION_OBJDATAOUTSTREAMEND",
                    new Object[] {
                            iaObj.getInternalId()
                    });

        } finally {
            mLog.exiting(this, "getObjectDataOutputStream", result);
        }

        return result;
    }

    /**
     * Wraps any stream in a plugin's input stream. The verify flag is read while the active node
     * guard is held; getPlugin runs after it is released, and any first load takes the guard itself.
     */
    @NotNull
    InputStream getEncodedDataInputStream(int pluginId, InputStream in) throws IAClientException,
            IOException {
        InputStream result = null;

        mLog.entering(this, "getEncodedDataInputStream", new Object[] {
                pluginId, in
        });
        try {
            // Log information on initiation of creating a new input stream for reading information
            // from an encoded input stream.
            mLog.info(this, "getEncodedDataInputStream", "INF_SESSION_ENCDATAINSTREAMBEGIN", new Object[] {
                    pluginId
            });

            boolean verify;
            synchronized (mActiveClusterNodeGuard) {
                verify = mActiveClusterNode.getServerChannel().verifyPlugin();
            }
            IACPluginWrapper plugin = getPlugin(pluginId, verify);
            result = plugin.getInputStream(in);

            // Log information on a successful creating a new input stream for reading information
            // from an encoded input stream.
            mLog.info(this, "getEncodedDataInputStream", "INF_SESSION_ENCDATAINSTREAMEND", new Object[] {
                    pluginId
            });

        } finally {
            mLog.exiting(this, "getEncodedDataInputStream", result);
        }

        return result;
    }

    /**
     * Writing counterpart of getEncodedDataInputStream, with the same locking.
     */
    @NotNull
    OutputStream getEncodedDataOutputStream(int pluginId, OutputStream out) throws IAClientException, IOException {
        OutputStream result = null;

        mLog.entering(this, "getEncodedDataOutputStream", new Object[] {
                pluginId, out
        });
        try {
            // Log information on initiation of creating a new output stream for writing information
            // to an encoded output stream.
            mLog.info(this, "getEncodedDataOutputStream", "INF_SESSION_ENCDATAOUTSTREAMBEGIN", new Object[] {
                    pluginId
            });

            boolean verify;
            synchronized (mActiveClusterNodeGuard) {
                verify = mActiveClusterNode.getServerChannel().verifyPlugin();
            }
            IACPluginWrapper plugin = getPlugin(pluginId, verify);
            result = plugin.getOutputStream(out);

            // Log information on a successful creating a new output stream for writing information
            // to an encoded output stream.
            mLog.info(this, "getEncodedDataOutputStream", "INF_SESSION_ENCDATAOUTSTREAMEND", new Object[] {
                    pluginId
            });

        } finally {
            mLog.exiting(this, "getEncodedDataOutputStream", result);
        }

        return result;
    }

    /**
     * Opens the connection to the server.
     *
     * @param host The server to which to connect.
     * @throws IAClientException
     * @throws IOException
     */
    public synchronized void open(@NotNull String host) throws IAClientException, IOException {
        mLog.entering(this, "open", host);
        try {
            // Without options, only the given host is tried.
            open(host, null);
        } finally {
            mLog.exiting(this, "open");
        }
    }

    /**
     * Opens the connection to the server.
     *
     * @param host The server to which to connect.
     * @param port The port on which the server listens.
     * @throws IAClientException
     * @throws IOException
     */
    public synchronized void open(@NotNull String host, int port) throws IAClientException,
            IOException {
        mLog.entering(this, "open", new Object[] {
                host, port
        });
        try {
            // port is appended to host before parsing; see the four-argument overload.
            open(host, port, null);
        } finally {
            mLog.exiting(this, "open");
        }
    }

    /**
     * Opens the connection to the server.
     *
     * @param host The server to which to connect.
     * @param options The connection options to set for the open operation.
     * @throws IAClientException
     * @throws IOException
     */
    public synchronized void open(@NotNull String host, @Nullable IASessionOptions options)
            throws IAClientException, IOException {
        mLog.entering(this, "open", new Object[] {
                host, options
        });
        try {
            // Verify the addressed host.
            if (null == host) {
                throw new NullPointerException("host is a null reference.");
            }

            // Open the connection to the cluster node.
            open(parseHost(host), options);
        } finally {
            mLog.exiting(this, "open");
        }
    }

    /**
     * Opens the connection to the server.
     *
     * @param host The server to which to connect.
     * @param port The port on which the server listens.
     * @param options The connection options to set for the open operation.
     * @throws IAClientException
     * @throws IOException
     */
    public synchronized void open(@NotNull String host, int port,
                                  @Nullable IASessionOptions options)
            throws IAClientException, IOException {
        mLog.entering(this, "open", new Object[] {
                host, Integer.toString(port), options
        });
        // The port is appended as ':port' and the whole string is parsed again. 'archive' with
        // 9000 becomes 'archive:9000', and '[::1]' with 9000 becomes '[::1]:9000'; a scheme prefix
        // is kept. A host that already carries a port, or an unbracketed IPv6 literal, ends up
        // with more than two colon-separated tokens and is taken whole as the host.
        try {
            // Verify the addressed host.
            if (null == host) {
                throw new NullPointerException("host is a null reference.");
            }
            // Verify the port.
            if ((0 > port) || (65535 < port)) {
                throw new IllegalArgumentException(
                        "port is outside the range of valid port values.");
            }

            // Open the connection to the cluster node.
            open(parseHost(host + ":" + Integer.toString(port)), options);
        } finally {
            mLog.exiting(this, "open");
        }
    }

    /**
     * Every public open overload ends here. This method holds both this session's monitor and the
     * mClusterNodes lock. The given node always comes first in mClusterNodes, followed by each
     * host from options.getClusterNodes() that parses, in that order. The first node whose channel
     * opens becomes the active node. Nodes after it stay in the list without a channel. The
     * session is added to the session manager only after a node is active, because any exception
     * skips that step.
     */
    synchronized void open(@NotNull ClusterNode node, @Nullable IASessionOptions options)
            throws IAClientException, IOException {
        mLog.entering(this, "open", new Object[] {
                node, options
        });
        try {
            // The synchronization is intentionally created on class member "mClusterNodes".
            synchronized (mClusterNodes) {
                // Verify if the session is closed.
                if (!isClosed()) {
                    // Opening an already open session is refused rather than reconnecting. Call
                    // close() or reopen() first.
                    throw new IAClientException("ERR_SESSION_OPENED");
                }

                IAServerChannel serverChannel;
                // mOptions is set before any connection attempt. A null options argument becomes a
                // new default IASessionOptions.
                try {
                    // Use the given options or the default ones.
                    mOptions = (null == options) ? new IASessionOptions() : options;

                    // Parse the addressed host(s).
                    mClusterNodes.add(node);
                    for (String host : mOptions.getClusterNodes()) {

                        // Append the addressed host to the cluster node collection.
                        try {
                            // A host that fails to parse or resolve is logged and left out; it
                            // does not fail the open.
                            mClusterNodes.add(parseHost(host));
                        } catch (Throwable e) {
                            // Log the information.
                            mLog.info(this, "open", "INF_SESSION_PARSEHOSTFAILED", new Object[] {
                                    host, e.getMessage()
                            });
                            mLog.warn(this, "open", e);
                        }
                    }

                    // Iterate over cluster nodes and connect to the node, until connection is
                    // established.
                    for (ClusterNode clusterNode : mClusterNodes) {
                        // Log the information about initiation of connecting to node.
                        mLog.info(this, "open", "INF_SESSION_OPENBEGIN", new Object[] {
                                clusterNode.getSocketAddress().getAddress().getHostAddress(),
                                Integer.toString(clusterNode.getSocketAddress().getPort())
                        });

                        // Create a new server channel and open it.
                        serverChannel = new IAServerChannel(this, clusterNode);
                        try {
                            // The session's protocol, host and port are overwritten only after
                            // open() succeeds, so a failed node leaves them unchanged.
                            serverChannel.open();
                            // Remember properties of the server channel in context of the current
                            // session.
                            mProtocol = clusterNode.getProtocol();
                            mLog.debug(this, "open", "Session protocol set to {0}.", new Object[] {
                                    mProtocol
                            });

                            mHost = clusterNode.getSocketAddress().getAddress().getHostAddress();
                            mLog.debug(this, "open", "Session host set to ''{0}''.", new Object[] {
                                    mHost
                            });

                            mPort = clusterNode.getSocketAddress().getPort();
                            mLog.debug(this, "open", "Session port set to {0}.", new Object[] {
                                    Integer.toString(mPort)
                            });

                            // Remember server channel in context of the current cluster node.
                            clusterNode.setServerChannel(serverChannel);

                            // Remember an active cluster node.
                            mActiveClusterNode = clusterNode;

                            // Log information on a successful connection of the session to the
                            // cluster.
                            mLog.info(this, "open", "INF_SESSION_OPENEND", new Object[] {
                                    mId, clusterNode.getSocketAddress().getAddress().getHostAddress(),
                                    Integer.toString(clusterNode.getSocketAddress().getPort())
                            });

                        } catch (IAClientException e) {
                            // The failed channel is closed and never attached to its node. close()
                            // later skips nodes whose channel is null.
                            serverChannel.close();
                            serverChannel = null;

                            // Is it the only one cluster node tried to be connected to?
                            // I.e. rethrow exception if the only cluster node specified
                            // by arguments caused the exception to be thrown.
                            if (1 == mClusterNodes.size()) {
                                // With a single node, the channel's own exception propagates
                                // unchanged instead of ERR_SESSION_CONNECT. The count covers only
                                // nodes that parsed, so options whose extra hosts all failed to
                                // parse also take this path. With two or more nodes, each failure
                                // is only logged and the loop tries the next one.
                                throw e;
                            }

                            // Log warning about connection to the node cannot be established.
                            mLog.warn(this, "open", "ERR_SESSION_OPEN", new Object[] {
                                    clusterNode.getSocketAddress().getAddress().getHostAddress(),
                                    Integer.toString(clusterNode.getSocketAddress().getPort()),
                                    e.getMessage()
                            });
                            mLog.error(this, "open", e);

                            // Ignore the exception: the other ones are known
                            // and can be connected to.
                            continue;

                        } catch (IOException e) {
                            // Handled the same way as the IAClientException branch above.
                            serverChannel.close();
                            serverChannel = null;

                            // Is it the only one cluster node tried to be connected to?
                            // I.e. rethrow exception if the only cluster node specified
                            // by arguments caused the exception to be thrown.
                            if (1 == mClusterNodes.size()) {
                                throw e;
                            }

                            // Log warning about connection to the node cannot be established.
                            mLog.warn(this, "open", "ERR_SESSION_OPEN", new Object[] {
                                    clusterNode.getSocketAddress().getAddress().getHostAddress(),
                                    Integer.toString(clusterNode.getSocketAddress().getPort()),
                                    e.getMessage()
                            });
                            mLog.error(this, "open", e);

                            // Ignore the exception: the other ones are known
                            // and can be connected to.
                            continue;

                        }

                        // The connection is established.
                        break;
                    }

                    // Is there no cluster node activated at this time?
                    if (null == mActiveClusterNode) {
                        // Reached only when every node failed and there were at least two. The
                        // finally block below then empties the list, which leaves the session
                        // closed and reusable.
                        throw new IAClientException("ERR_SESSION_CONNECT");
                    }

                } finally {
                    // Reinitialize properties if cluster node can't be connected to.
                    if (null == mActiveClusterNode) {
                        // This runs after both success and failure, but resets the fields only
                        // when no node became active. Clearing mClusterNodes makes isClosed() true
                        // again, so the same session can be opened anew after a failed open.
                        mProtocol = IASessionProtocol.UNKNOWN;
                        mHost = null;
                        mPort = 0;
                        mOptions = null;
                        mClusterNodes.clear();
                    }
                }

                // Add the session to the session manager.
                mSessionManager.addSession(this);
            }
        } catch (IAClientException e) {
            mLog.error(this, "open", e);
            throw e;
        } catch (IOException e) {
            mLog.error(this, "open", e);
            throw e;
        } catch (RuntimeException e) {
            mLog.error(this, "open", e);
            throw e;
        } finally {
            mLog.exiting(this, "open");
        }
    }

    /**
     * Authenticates to the server.
     *
     * @throws LoginException
     * @throws IAClientException
     * @throws IOException
     */
    @SuppressWarnings("UnusedAssignment")
    public void authenticate() throws LoginException, IAClientException, IOException {
        // Not synchronized on the session, unlike open and close. connectionOpen is called only
        // when the active channel is not yet authenticated. An IAClientException from the channel
        // is wrapped as ERR_SRVCHAN_CONNAUTH. An IOException gets the usual single retry.
        mLog.entering(this, "authenticate");
        try {
            if (isClosed()) {
                throw new IAClientException("ERR_SESSION_CLOSED");
            }

            // Log information on initiation of authentication to the server.
            mLog.info(this, "authenticate", "INF_SESSION_AUTHENTICATEBEGIN", new Object[] {
                    mId, mHost, mPort
            });

            IOException ioException = null;
            while (true) {
                // Retrieve an authenticated cluster node.
                ClusterNode clusterNode = getClusterNode();
                try {
                    if (!clusterNode.getServerChannel().isAuthenticated()) {
                        clusterNode.getServerChannel().connectionOpen();
                    }

                } catch (IAClientException e) {
                    throw new IAClientException("ERR_SRVCHAN_CONNAUTH", e);
                } catch (IOException e) {
                    // Is this the first exception?
                    if (null != ioException) {
                        // This is not the first exception. The I/O error persists. Throw the first
                        // exception to collect the stack trace from the initial error.
                        throw ioException;
                    }

                    // Remember the first exception.
                    ioException = e;
                    // continue skips the success log and the break, so a failed attempt is never
                    // logged as successful.
                    continue;
                }

                // Log information on a successful connection to the server.
                mLog.info(this, "authenticate", "INF_SESSION_AUTHENTICATEEND", new Object[] {
                        mId, mHost, mPort
                });
                break;
            }
        } catch (LoginException e) {
            mLog.error(this, "authenticate", e);
            throw e;
        } catch (IAClientException e) {
            mLog.error(this, "authenticate", e);
            throw e;
        } catch (IOException e) {
            mLog.error(this, "authenticate", e);
            throw e;
        } catch (RuntimeException e) {
            mLog.error(this, "authenticate", e);
            throw e;
        } finally {
            mLog.exiting(this, "authenticate");
        }
    }

    /**
     * Reopens the connection to the server. (Performs a close, then opens the connection again.)
     *
     * @throws IAClientException
     * @throws IOException
     */
    public synchronized void reopen() throws IAClientException, IOException {
        // Closes the session and opens it again on the first node of the list, which is the node
        // given to the original open. The same options are reused, so extra cluster hosts are
        // parsed again. The session must be open. The connecting event, context and authentication
        // data are captured before close() clears them and restored afterwards. Errors from
        // close() are swallowed so the open still runs.
        mLog.entering(this, "reopen");
        try {
            if (isClosed()) {
                throw new IAClientException("ERR_SESSION_CLOSED");
            }

            // Log information on initiation of reopening connection to the server.
            mLog.info(this, "reopen", "INF_SESSION_REOPENBEGIN", new Object[] {
                    mId
            });

            // Remember information for reconnecting.
            ClusterNode clusterNode = mClusterNodes.get(0);
            IASessionOptions options = mOptions;
            ConnectingEvent connectingEvent = mConnectingEvent;
            IASessionContext context = mContext;
            byte[] authenticationData = mAuthenticationData;

            // Close current connection.
            try {
                close();
            } catch (Throwable e) {
                // Ignore the exception
            }

            // Restore event & context for reconnecting.
            mConnectingEvent = connectingEvent;
            // Restored here because close() resets all three.
            mContext = context;
            mAuthenticationData = authenticationData;

            // Open the connection to the first cluster node specified.
            open(clusterNode, options);

            // Log information on a successful reopening of the connection to the server.
            mLog.info(this, "reopen", "INF_SESSION_REOPENEND", new Object[] {
                    mId
            });
        } finally {
            mLog.exiting(this, "reopen");
        }
    }

    /**
     * Closes the connection to the server. The session may be reused later.
     */
    public synchronized void close() {
        // May be called repeatedly. The session manager is told first. Then, only if nodes remain,
        // every node's channel is closed and all connection state is dropped. Listeners and log
        // handlers are kept, so the session can be opened again.
        mLog.entering(this, "close");
        try {
            // Remove the session from the session manager.
            mSessionManager.removeSession(this);

            // The synchronization is intentionally created on class member "mClusterNodes".
            synchronized (mClusterNodes) {
                // A second close finds the list empty and only repeats the removal from the
                // session manager.
                if (!isClosed()) {
                    // Log information on initiation of closing a connection to the server.
                    mLog.info(this, "close", "INF_SESSION_CLOSEBEGIN", new Object[] {
                            mId, mHost, Integer.toString(mPort)
                    });

                    // Close connections to all cluster nodes.
                    for (ClusterNode clusterNode : mClusterNodes) {
                        // Nodes that never connected have no channel and are skipped.
                        if (null != clusterNode.getServerChannel()) {
                            clusterNode.getServerChannel().close();
                            clusterNode.setServerChannel(null);
                        }
                    }

                    // Clean collections.
                    mClusterNodes.clear();
                    mActiveClusterNode = null;

                    // Remember server address (used later in the debug log).
                    String host = mHost;
                    // Copied before the reset so the closing message can still show the address.
                    int port = mPort;

                    // Reset server properties
                    mProtocol = IASessionProtocol.UNKNOWN;
                    mHost = null;
                    mPort = 0;
                    mOptions = null;
                    mConnectingEvent = null;
                    mContext = null;
                    mAuthenticationData = new byte[0];

                    // Log information on a successful closing of the connection.
                    mLog.info(this, "close", "INF_SESSION_CLOSEEND", new Object[] {
                            mId, host, Integer.toString(port)
                    });
                }
            }
        } finally {
            mLog.exiting(this, "close");
        }
    }

    /**
     * Creates an object reference.
     *
     * @param profile The profile from which the object reference is created.
     * @param mime The MIME type of the object to create.
     * @return The object reference.
     * @throws LoginException
     * @throws IAClientException
     * @throws IOException
     */
    @NotNull
    public IAObject objectCreate(@NotNull String profile, @NotNull String mime)
            throws LoginException, IAClientException, IOException {
        IAObject result = null;

        mLog.entering(this, "objectCreate", new Object[] {
                profile, mime
        });
        try {
            // Same as the three-argument form with no options.
            result = objectCreate(profile, mime, null);
        } finally {
            mLog.exiting(this, "objectCreate", result);
        }

        return result;
    }

    /**
     * Creates an object reference.
     *
     * @param profile The profile from which the object reference is created.
     * @param mime The MIME type of the object to create.
     * @param options The object options to set for the creation operation.
     * @return The object reference.
     * @throws LoginException
     * @throws IAClientException
     * @throws IOException
     * @see IAObjectOptions
     */
    @NotNull
    public IAObject objectCreate(@NotNull String profile, @NotNull String mime,
                                 @Nullable IAObjectOptions options)
            throws LoginException, IAClientException, IOException {
        IAObject result = null;

        mLog.entering(this, "objectCreate", new Object[] {
                profile, mime, options
        });
        try {
            // Verify object profile and MIME type.
            if (null == profile) {
                throw new NullPointerException("profile is a null reference.");
            }
            if (null == mime) {
                throw new NullPointerException("mime is a null reference.");
            }
            // An empty profile or MIME type is refused locally with its own code, before the
            // closed-session check.
            if (0 == profile.length()) {
                throw new IAClientException("ERR_SESSION_NOPROFILE");
            }
            if (0 == mime.length()) {
                throw new IAClientException("ERR_SESSION_NOMIME");
            }

            // Make sure that the session is not closed.
            if (isClosed()) {
                throw new IAClientException("ERR_SESSION_CLOSED");
            }

            // Log information on initiation of creating a new (empty) object.
            mLog.info(this, "objectCreate", "INF_SESSION_OBJCREATEBEGIN", new Object[] {
                    profile, mime
            });

            IOException ioException = null;
            while (true) {
                // Retrieve an authenticated cluster node.
                ClusterNode clusterNode = getClusterNode();
                try {

                    // Try to create a new object and remember the one.
                    result = clusterNode.getServerChannel().objectCreate(profile, mime, options);

                    // Log the information about getting a plugin for the specified object.
                    mLog.info(this, "objectCreate", "INF_SESSION_OBJCREATEPLUGINID", new Object[] {
                            result.getMime(), result.getPluginId()
                    });

                } catch (IOException e) {
                    // Is this the first exception?
                    if (null != ioException) {
                        // This is not the first exception. The I/O error persists. Throw the first
                        // exception to collect the stack trace from the initial error.
                        throw ioException;
                    }

                    // Remember the first exception.
                    ioException = e;
                    // A retry after an IOException sends the create request to the server a second
                    // time.
                    continue;
                }

                // Log information on a successful creating a new (empty) object.
                mLog.info(this, "objectCreate", "INF_SESSION_OBJCREATEEND", new Object[] {
                        result.getInternalId()
                });
                break;
            }
        } catch (LoginException e) {
            mLog.error(this, "objectCreate", e);
            throw e;
        } catch (IAClientException e) {
            mLog.error(this, "objectCreate", e);
            throw e;
        } catch (IOException e) {
            mLog.error(this, "objectCreate", e);
            throw e;
        } catch (RuntimeException e) {
            mLog.error(this, "objectCreate", e);
            throw e;
        } finally {
            mLog.exiting(this, "objectCreate", result);
        }

        return result;
    }

    /**
     * Opens an object.
     *
     * @param id The external or native identifier of the object to open.
     * @param mode The access options specified for the object.
     * @return The object reference.
     * @throws LoginException
     * @throws IAClientException
     * @throws IOException
     */
    @NotNull
    public IAObject objectOpen(@NotNull String id, IAObjectAccess mode) throws LoginException,
            IAClientException, IOException {
        IAObject result = null;

        mLog.entering(this, "objectOpen", new Object[] {
                id, mode
        });
        try {
            result = objectOpen(id, mode, null);
        } finally {
            mLog.exiting(this, "objectOpen", result);
        }

        return result;
    }

    /**
     * Opens an object.
     *
     * @param id The external or native identifier of the object to open.
     * @param mode The access options specified for the object.
     * @param options The options to set for the open operation.
     * @return The object reference.
     * @throws LoginException
     * @throws IAClientException
     * @throws IOException
     * @see IAObjectOptions
     */
    @NotNull
    public IAObject objectOpen(@NotNull String id, IAObjectAccess mode,
                               @Nullable IAObjectOptions options)
            throws LoginException, IAClientException, IOException {
        IAObject result = null;

        mLog.entering(this, "objectOpen", new Object[] {
                id, mode, options
        });
        try {
            // Verify the identifier of the object.
            if (null == id) {
                throw new NullPointerException("id is a null reference.");
            }

            // Make sure that the session is not closed.
            if (isClosed()) {
                throw new IAClientException("ERR_SESSION_CLOSED");
            }

            // Log information on initiation of opening of an object.
            mLog.info(this, "objectOpen", "INF_SESSION_OBJOPENBEGIN", new Object[] {
                    id, mode
            });

            IOException ioException = null;
            while (true) {
                // Retrieve an authenticated cluster node.
                ClusterNode clusterNode = getClusterNode();
                try {
                    // Open the object.
                    result = clusterNode.getServerChannel().objectOpen(id, mode, options);

                    // Log the information about getting a plugin for the specified object.
                    mLog.info(this, "objectOpen", "INF_SESSION_OBJOPENPLUGINID", new Object[] {
                            result.getMime(), result.getPluginId()
                    });

                } catch (IOException e) {
                    // Is this the first exception?
                    if (null != ioException) {
                        // This is not the first exception. The I/O error persists. Throw the first
                        // exception to collect the stack trace from the initial error.
                        throw ioException;
                    }

                    // Remember the first exception.
                    ioException = e;
                    continue;
                }

                // Log information on a successful opening of the object.
                mLog.info(this, "objectOpen", "INF_SESSION_OBJOPENEND", new Object[] {
                        id
                });
                break;
            }
        } catch (LoginException e) {
            mLog.error(this, "objectOpen", e);
            throw e;
        } catch (IAClientException e) {
            mLog.error(this, "objectOpen", e);
            throw e;
        } catch (IOException e) {
            mLog.error(this, "objectOpen", e);
            throw e;
        } catch (RuntimeException e) {
            mLog.error(this, "objectOpen", e);
            throw e;
        } finally {
            mLog.exiting(this, "objectOpen", result);
        }

        return result;
    }

    /**
     * Removes the specified object.
     *
     * @param id The external or native identifier of the object to remove from the archive.
     * @throws LoginException
     * @throws IAClientException
     * @throws IOException
     */
    public void objectRemove(@NotNull String id) throws LoginException, IAClientException,
            IOException {
        mLog.entering(this, "objectRemove", id);
        try {
            objectRemove(id, null);
        } finally {
            mLog.exiting(this, "objectRemove");
        }

    }

    /**
     * Removes the specified object.
     *
     * @param id The external or native identifier of the object to remove from the archive.
     * @param options The object options to set for the removal operation.
     * @throws LoginException
     * @throws IAClientException
     * @throws IOException
     * @see IAObjectOptions
     */
    public void objectRemove(@NotNull String id, @Nullable IAObjectOptions options)
            throws LoginException, IAClientException, IOException {
        mLog.entering(this, "objectRemove", new Object[] {
                id, options
        });
        try {
            // Verify the identifier of the object.
            if (null == id) {
                throw new NullPointerException("id is a null reference.");
            }

            // Make sure that the session is not closed.
            if (isClosed()) {
                throw new IAClientException("ERR_SESSION_CLOSED");
            }

            // Log information on initiation of removing an object from an archive.
            mLog.info(this, "objectRemove", "INF_SESSION_OBJREMOVEBEGIN", new Object[] {
                    id
            });

            IOException ioException = null;
            while (true) {
                // Retrieve an authenticated cluster node.
                ClusterNode clusterNode = getClusterNode();
                try {
                    clusterNode.getServerChannel().objectRemove(id, options);
                } catch (IOException e) {
                    // Is this the first exception?
                    if (null != ioException) {
                        // This is not the first exception. The I/O error persists. Throw the first
                        // exception to collect the stack trace from the initial error.
                        throw ioException;
                    }

                    // Remember the first exception.
                    ioException = e;
                    continue;
                }

                // Log information on a successful removing an object from the archive.
                mLog.info(this, "objectRemove", "INF_SESSION_OBJREMOVEEND", new Object[] {
                        id
                });
                break;
            }
        } catch (LoginException e) {
            mLog.error(this, "objectRemove", e);
            throw e;
        } catch (IAClientException e) {
            mLog.error(this, "objectRemove", e);
            throw e;
        } catch (IOException e) {
            mLog.error(this, "objectRemove", e);
            throw e;
        } catch (RuntimeException e) {
            mLog.error(this, "objectRemove", e);
            throw e;
        } finally {
            mLog.exiting(this, "objectRemove");
        }
    }

    /**
     * Moves an object into another profile.
     *
     * @param id The external or native identifier of the object to move.
     * @param profile The profile in which the object moves.
     * @throws LoginException
     * @throws IAClientException
     * @throws IOException
     */
    public void objectMove(@NotNull String id, @NotNull String profile) throws LoginException,
            IAClientException, IOException {
        mLog.entering(this, "objectMove", new Object[] {
                id, profile
        });
        try {
            objectMove(id, profile, null);
        } finally {
            mLog.exiting(this, "objectMove");
        }

    }

    /**
     * Moves an object into another profile.
     *
     * @param id The external or native identifier of the object to move.
     * @param profile The profile in which the object moves.
     * @param options The object options to set for the move.
     * @throws LoginException
     * @throws IAClientException
     * @throws IOException
     * @see IAObjectOptions
     */
    public void objectMove(@NotNull String id, @NotNull String profile,
                           @Nullable IAObjectOptions options)
            throws LoginException, IAClientException, IOException {
        mLog.entering(this, "objectMove", new Object[] {
                id, profile, options
        });
        try {
            // Verify object identifier and profile.
            if (null == id) {
                throw new NullPointerException("id is a null reference.");
            }
            if (null == profile) {
                throw new NullPointerException("profile is a null reference.");
            }
            if (0 == profile.length()) {
                throw new IAClientException("ERR_SESSION_NOPROFILE");
            }

            // Make sure that the session is not closed.
            if (isClosed()) {
                throw new IAClientException("ERR_SESSION_CLOSED");
            }

            // Log information on initiation of moving an object into another profile.
            mLog.info(this, "objectMove", "INF_SESSION_OBJMOVEBEGIN", new Object[] {
                    id, profile
            });

            IOException ioException = null;
            while (true) {
                // Retrieve an authenticated cluster node.
                ClusterNode clusterNode = getClusterNode();
                try {
                    clusterNode.getServerChannel().objectMove(id, profile, options);
                } catch (IOException e) {
                    // Is this the first exception?
                    if (null != ioException) {
                        // This is not the first exception. The I/O error persists. Throw the first
                        // exception to collect the stack trace from the initial error.
                        throw ioException;
                    }

                    // Remember the first exception.
                    ioException = e;
                    continue;
                }

                // Log information on a successful moving the object.
                mLog.info(this, "objectMove", "INF_SESSION_OBJMOVEEND", new Object[] {
                        id
                });
                break;
            }
        } catch (LoginException e) {
            mLog.error(this, "objectMove", e);
            throw e;
        } catch (IAClientException e) {
            mLog.error(this, "objectMove", e);
            throw e;
        } catch (IOException e) {
            mLog.error(this, "objectMove", e);
            throw e;
        } catch (RuntimeException e) {
            mLog.error(this, "objectMove", e);
            throw e;
        } finally {
            mLog.exiting(this, "objectMove");
        }

    }

    /**
     * Sets the external identifier of the object.
     *
     * @param id The internal identifier of the object for which to set the external ID.
     * @param externalId The external identifier of the object.
     * @throws LoginException
     * @throws IAClientException
     * @throws IOException
     */
    public void objectSetExternalId(@NotNull String id, @NotNull String externalId)
            throws LoginException, IAClientException, IOException {
        mLog.entering(this, "objectSetExternalId", new Object[] {
                id, externalId
        });
        try {
            // Verify the object name (internal ID).
            if (null == id) {
                throw new NullPointerException("id is a null reference.");
            }
            // Verify the external ID of the object.
            if (null == externalId) {
                throw new NullPointerException("externalId is a null reference.");
            }

            // Log information on initiation of setting the external ID of object.
            mLog.info(this, "objectSetExternalId", "INF_SESSION_OBJSETEXTIDBEGIN", new Object[] {
                    id, externalId
            });

            // Check for empty external ID and it's size.
            if (0 == externalId.length()) {
                throw new IAClientException("ERR_SESSION_NOEXTERNALID");
            }
            // The limit of 64 counts UTF-8 bytes, not characters. 64 ASCII characters pass. 21
            // characters of three bytes each (63 bytes) pass, and 22 such characters (66 bytes)
            // fail. Emptiness is checked first with its own code, and the begin message is logged
            // before both checks.
            if (64 < externalId.getBytes("UTF-8").length) {
                throw new IAClientException("ERR_OBJECT_EXTERNALIDSIZE", Integer.valueOf(64));
            }

            // Make sure that the session is not closed.
            if (isClosed()) {
                throw new IAClientException("ERR_SESSION_CLOSED");
            }

            IOException ioException = null;
            while (true) {
                // Retrieve an authenticated cluster node.
                getClusterNode();
                try {
                    // Uses the field rather than the returned node; getClusterNode is called for
                    // its reconnect step.
                    mActiveClusterNode.getServerChannel().objectExternalIdSet(id, externalId);
                } catch (IOException e) {
                    // Is this the first exception?
                    if (null != ioException) {
                        // This is not the first exception. The I/O error persists. Throw the first
                        // exception to collect the stack trace from the initial error.
                        throw ioException;
                    }

                    // Remember the first exception.
                    ioException = e;
                    continue;
                }

                // Log information on a successful setting the external ID of object.
                mLog.info(this, "objectSetExternalId", "INF_SESSION_OBJSETEXTIDEND", new Object[] {
                        id, externalId
                });
                break;
            }
        } catch (LoginException e) {
            mLog.error(this, "objectSetExternalId", e);
            throw e;
        } catch (IAClientException e) {
            mLog.error(this, "objectSetExternalId", e);
            throw e;
        } catch (IOException e) {
            mLog.error(this, "objectSetExternalId", e);
            throw e;
        } catch (RuntimeException e) {
            mLog.error(this, "objectSetExternalId", e);
            throw e;
        } finally {
            mLog.exiting(this, "objectSetExternalId");
        }
    }

    /**
     * Resolves the external ID to the internal ID of the object.
     *
     * @param externalId The external ID of the object to resolve.
     * @return The internal ID of the object.
     * @throws LoginException
     * @throws IAClientException
     * @throws IOException
     */
    public String objectResolveExternalId(@NotNull String externalId)
            throws LoginException, IAClientException,
            IOException {
        String result = null;

        mLog.entering(this, "objectResolveExternalId", externalId);

        try {
            // Verify the external ID of an object.
            if (null == externalId) {
                throw new NullPointerException("externalId is a null reference.");
            }

            // The two-argument form repeats this null check and adds the length checks.
            result = objectResolveExternalId(externalId, null);
        } finally {
            mLog.exiting(this, "objectResolveExternalId", result);
        }

        return result;
    }

    /**
     * Resolves the external ID to the internal ID of the object.
     *
     * @param externalId The external ID of the object to resolve.
     * @param options The object options to set for the resolve operation.
     * @return The internal ID of the object.
     * @throws LoginException
     * @throws IAClientException
     * @throws IOException
     */
    @NotNull
    public String objectResolveExternalId(@NotNull String externalId,
                                          @Nullable IAObjectOptions options)
            throws LoginException, IAClientException, IOException {
        String result = null;

        mLog.entering(this, "objectResolveExternalId", new Object[] {
                externalId, options
        });
        try {
            // Verify the external ID of an object.
            if (null == externalId) {
                throw new NullPointerException("externalId is a null reference.");
            }

            // Log information on initiation of resolving the external ID for the object.
            mLog.info(this, "objectResolveExternalId", "INF_SESSION_OBJRESOLVEEXTIDBEGIN", new Object[] {
                    externalId
            });

            // Check for empty external ID and it's size.
            if (0 == externalId.length()) {
                throw new IAClientException("ERR_SESSION_NOEXTERNALID");
            }
            // Same UTF-8 byte limit as objectSetExternalId.
            if (64 < externalId.getBytes("UTF-8").length) {
                throw new IAClientException("ERR_OBJECT_EXTERNALIDSIZE", Integer.valueOf(64));
            }

            // Make sure that the session is not closed.
            if (isClosed()) {
                throw new IAClientException("ERR_SESSION_CLOSED");
            }

            IOException ioException = null;
            while (true) {
                // Retrieve an authenticated cluster node.
                getClusterNode();
                try {
                    // As in objectSetExternalId, the active node field is used after
                    // getClusterNode.
                    result = mActiveClusterNode.getServerChannel().objectExternalIdGet(externalId, options);
                } catch (IOException e) {
                    // Is this the first exception?
                    if (null != ioException) {
                        // This is not the first exception. The I/O error persists. Throw the first
                        // exception to collect the stack trace from the initial error.
                        throw ioException;
                    }

                    // Remember the first exception.
                    ioException = e;
                    continue;
                }

                // Log information on a successful resolving the external ID of the object.
                mLog.info(this, "objectResolveExternalId", "INF_SESSION_OBJRESOLVEEXTIDEND", new Object[] {
                        externalId
                });
                break;
            }
        } catch (LoginException e) {
            mLog.error(this, "objectResolveExternalId", e);
            throw e;
        } catch (IAClientException e) {
            mLog.error(this, "objectResolveExternalId", e);
            throw e;
        } catch (IOException e) {
            mLog.error(this, "objectResolveExternalId", e);
            throw e;
        } catch (RuntimeException e) {
            mLog.error(this, "objectResolveExternalId", e);
            throw e;
        } finally {
            mLog.exiting(this, "objectResolveExternalId", result);
        }

        return result;
    }

    /**
     * Creates a new entity.
     *
     * @param type The type of entity to create.
     * @param templateId The identifier of the entity template from which to create the new entity.
     * @param parent The optional parent entity under which to create the entity. If null, no
     * parent identifier is passed.
     * @return The entity to create.
     * @throws LoginException
     * @throws IAClientException
     * @throws IOException
     */
    @NotNull
    public Entity entityCreate(EntityType type, @NotNull String templateId, @Nullable Entity parent)
            throws LoginException, IAClientException, IOException {
        Entity result = null;

        mLog.entering(this, "entityCreate", new Object[] {
                type, templateId, parent
        });
        try {
            // Without a parent, kind NONE and a null id are sent; with a parent, its internal id
            // is sent.
            result = entityCreate(type, templateId,
                    (null == parent) ? EntityIdKind.NONE : EntityIdKind.INTERNAL,
                    (null == parent) ? null : parent.getId());
        } finally {
            mLog.exiting(this, "entityCreate", result);
        }

        return result;
    }

    /**
     * Creates a new entity.
     *
     * @param type The type of entity to create.
     * @param templateId The identifier of the entity template from which to create entity to create.
     * @param parentIdKind The identifier kind of the parent under which to create the entity.
     * @param parentId The identifier of the parent entity under which to create the entity.
     * @return The entity to create.
     * @throws LoginException
     * @throws IAClientException
     * @throws IOException
     */
    @NotNull
    public Entity entityCreate(EntityType type, @NotNull String templateId,
                               EntityIdKind parentIdKind, @Nullable String parentId)
            throws LoginException, IAClientException, IOException {
        Entity result = null;

        mLog.entering(this, "entityCreate", new Object[] {
                type, templateId, parentIdKind, parentId
        });
        try {
            // Verify template identifier.
            if (null == templateId) {
                throw new NullPointerException("templateId is a null reference.");
            }
            if (0 == templateId.length()) {
                throw new IAClientException("ERR_SESSION_NOTEMPLATE");
            }
            // Any kind other than NONE, including null, needs a non-empty parentId. NONE accepts
            // whatever parentId holds.
            if ((EntityIdKind.NONE != parentIdKind) &&
                    ((null == parentId) || (0 == parentId.length()))) {
                throw new IAClientException("ERR_SESSION_NOPARENTID");
            }

            // Make sure that the session is not closed.
            if (isClosed()) {
                throw new IAClientException("ERR_SESSION_CLOSED");
            }

            // Log information on initiation creating an entity.
            mLog.info(this, "entityCreate", "INF_SESSION_ENTCREATEBEGIN", new Object[] {
                    templateId
            });

            IOException ioException = null;
            while (true) {
                // Retrieve an authenticated cluster node.
                ClusterNode clusterNode = getClusterNode();
                try {
                    result = clusterNode.getServerChannel().entityCreate(type, templateId, parentIdKind, parentId);
                } catch (IOException e) {
                    // Is this the first exception?
                    if (null != ioException) {
                        // This is not the first exception. The I/O error persists. Throw the first
                        // exception to collect the stack trace from the initial error.
                        throw ioException;
                    }

                    // Remember the first exception.
                    ioException = e;
                    continue;
                }

                // Log information on a successful creating the entity.
                mLog.info(this, "entityCreate", "INF_SESSION_ENTCREATEEND");
                break;
            }
        } catch (LoginException e) {
            mLog.error(this, "entityCreate", e);
            throw e;
        } catch (IAClientException e) {
            mLog.error(this, "entityCreate", e);
            throw e;
        } catch (IOException e) {
            mLog.error(this, "entityCreate", e);
            throw e;
        } catch (RuntimeException e) {
            mLog.error(this, "entityCreate", e);
            throw e;
        } finally {
            mLog.exiting(this, "entityCreate", result);
        }

        return result;
    }

    /**
     * Opens an entity.
     *
     * @param id The external or native identifier of the entity to open.
     * @param mode The access options specified for the entity when opened.
     * @return The entity to open.
     * @throws LoginException
     * @throws IAClientException
     * @throws IOException
     */
    @NotNull
    public Entity entityOpen(@NotNull String id, EntityAccess mode) throws LoginException,
            IAClientException, IOException {
        Entity result = null;

        mLog.entering(this, "entityOpen", new Object[] {
                id, mode
        });
        try {
            // Uses an internal id, no draft sequence and no template id.
            result = entityOpen(EntityIdKind.INTERNAL, id, null, mode, null);
        } finally {
            mLog.exiting(this, "entityOpen", result);
        }

        return result;
    }

    /**
     * Opens an entity.
     *
     * @param idKind The identifier kind of the entity to open.
     * @param id The identifier of the entity to open.
     * @param sequence The optional sequence number of the draft to open.
     * @param mode The access options specified for the entity when opened.
     * @param templateId The optional identifier of the template.
     * @return The entity to open.
     * @throws LoginException
     * @throws IAClientException
     * @throws IOException
     */
    @NotNull
    public Entity entityOpen(EntityIdKind idKind, @NotNull String id,
                             @Nullable Integer sequence, EntityAccess mode, String templateId)
            throws LoginException, IAClientException, IOException {
        Entity result = null;

        mLog.entering(this, "entityOpen", new Object[] {
                idKind, id, sequence, mode, templateId
        });
        try {
            // Verify the identifier of the entity.
            if (null == id) {
                throw new NullPointerException("id is a null reference.");
            }

            // Make sure that the session is not closed.
            if (isClosed()) {
                throw new IAClientException("ERR_SESSION_CLOSED");
            }

            // Log information on initiation of opening of an entity.
            mLog.info(this, "entityOpen", "INF_SESSION_ENTOPENBEGIN", new Object[] {
                    id, sequence, mode
            });

            IOException ioException = null;
            while (true) {
                // Retrieve an authenticated cluster node.
                ClusterNode clusterNode = getClusterNode();
                try {

                    // Try to open an entity and return the one as result.
                    result = clusterNode.getServerChannel().entityOpen(idKind, id, sequence, mode, templateId);

                } catch (IOException e) {
                    // Is this the first exception?
                    if (null != ioException) {
                        // This is not the first exception. The I/O error persists. Throw the first
                        // exception to collect the stack trace from the initial error.
                        throw ioException;
                    }

                    // Remember the first exception.
                    ioException = e;
                    continue;
                }

                // Log information on a successful opening the entity.
                mLog.info(this, "entityOpen", "INF_SESSION_ENTOPENEND", new Object[] {
                        id, sequence
                });
                break;
            }
        } catch (LoginException e) {
            mLog.error(this, "entityOpen", e);
            throw e;
        } catch (IAClientException e) {
            mLog.error(this, "entityOpen", e);
            throw e;
        } catch (IOException e) {
            mLog.error(this, "entityOpen", e);
            throw e;
        } catch (RuntimeException e) {
            mLog.error(this, "entityOpen", e);
            throw e;
        } finally {
            mLog.exiting(this, "entityOpen", result);
        }

        return result;
    }

    /**
     * Moves an entity into another entity.
     *
     * @param idKind The identifier kind of the entity to move.
     * @param id The identifier of the entity to move.
     * @param parentIdKind The identifier kind of the parent in which the entity moves.
     * @param parentId The identifier of the parent entity in which the entity moves.
     * @throws LoginException
     * @throws IAClientException
     * @throws IOException
     */
    public void entityMove(EntityIdKind idKind, @NotNull String id,
                           EntityIdKind parentIdKind, String parentId)
            throws LoginException,
            IAClientException, IOException {
        mLog.entering(this, "entityMove", new Object[] {
                idKind, id, parentIdKind, parentId
        });
        try {
            // Verify entity identifier.
            if (null == id) {
                throw new NullPointerException("id is a null reference.");
            }

            // Make sure that the session is not closed.
            if (isClosed()) {
                throw new IAClientException("ERR_SESSION_CLOSED");
            }

            // Log information on initiation of the entity move.
            mLog.info(this, "entityMove", "INF_SESSION_ENTMOVEBEGIN", new Object[] {
                    id, parentId
            });

            IOException ioException = null;
            while (true) {
                // Retrieve an authenticated cluster node.
                ClusterNode clusterNode = getClusterNode();
                try {

                    // Move the entity into parent
                    byte[] moveLog = null;
                    // The finally stores the result even when the call throws, so a failed move
                    // leaves mMoveLog null and getReport(ENTITY_MOVE) returns null. A retry writes
                    // the field again.
                    try {

                        moveLog = clusterNode.getServerChannel().entityMove(idKind, id, parentIdKind, parentId);
                    } finally {
                        // Remember the move log for the report.
                        this.mMoveLog = moveLog;
                    }

                } catch (IOException e) {
                    // Is this the first exception?
                    if (null != ioException) {
                        // This is not the first exception. The I/O error persists. Throw the first
                        // exception to collect the stack trace from the initial error.
                        throw ioException;
                    }

                    // Remember the first exception.
                    ioException = e;
                    continue;
                }

                // Log information on a successful completion of the entity move.
                mLog.info(this, "entityMove", "INF_SESSION_ENTMOVEEND", new Object[] {
                        id
                });
                break;
            }
        } catch (LoginException e) {
            mLog.error(this, "entityMove", e);
            throw e;
        } catch (IAClientException e) {
            mLog.error(this, "entityMove", e);
            throw e;
        } catch (IOException e) {
            mLog.error(this, "entityMove", e);
            throw e;
        } catch (RuntimeException e) {
            mLog.error(this, "entityMove", e);
            throw e;
        } finally {
            mLog.exiting(this, "entityMove");
        }
    }

    /**
     * Deletes an archive entity.
     *
     * @param id The identifier of the entity to delete from this archive.
     * @throws LoginException
     * @throws IAClientException
     * @throws IOException
     */
    public void entityRemove(@NotNull String id) throws LoginException, IAClientException,
            IOException {
        mLog.entering(this, "entityRemove", id);
        try {
            // Uses an internal id, no description and no draft sequence.
            entityRemove(EntityIdKind.INTERNAL, id, null, null);
        } finally {
            mLog.exiting(this, "entityRemove");
        }
    }

    /**
     * Removes an archive entity.
     *
     * @param idKind The identifier kind of the entity to remove.
     * @param id The identifier of the entity to remove from this archive.
     * @param description The optional reason and description of entity removal.
     * @param sequence The optional sequence number of the draft to delete.
     * @throws LoginException
     * @throws IAClientException
     * @throws IOException
     */
    public void entityRemove(EntityIdKind idKind, @NotNull String id,
                             @Nullable String description, @Nullable Integer sequence)
            throws LoginException,
            IAClientException, IOException {
        mLog.entering(this, "entityRemove", new Object[] {
                idKind, id, description, sequence
        });
        try {
            // Verify entity identifier.
            if (null == id) {
                throw new NullPointerException("id is a null reference.");
            }

            // Make sure that the session is not closed.
            if (isClosed()) {
                throw new IAClientException("ERR_SESSION_CLOSED");
            }

            // Log information on initiation of remove an archive entity.
            mLog.info(this, "entityRemove", "INF_SESSION_ENTREMOVEBEGIN", new Object[] {
                    id, sequence
            });

            IOException ioException = null;
            while (true) {
                // Retrieve an authenticated cluster node.
                ClusterNode clusterNode = getClusterNode();
                try {

                    // Remove the entity.
                    clusterNode.getServerChannel().entityRemove(idKind, id, description, sequence);

                } catch (IOException e) {
                    // Is this the first exception?
                    if (null != ioException) {
                        // This is not the first exception. The I/O error persists. Throw the first
                        // exception to collect the stack trace from the initial error.
                        throw ioException;
                    }

                    // Remember the first exception.
                    ioException = e;
                    continue;
                }

                // Log information on a successful completion of the entity removal.
                mLog.info(this, "entityRemove", "INF_SESSION_ENTREMOVEEND", new Object[] {
                        id, sequence
                });
                break;
            }
        } catch (LoginException e) {
            mLog.error(this, "entityRemove", e);
            throw e;
        } catch (IAClientException e) {
            mLog.error(this, "entityRemove", e);
            throw e;
        } catch (IOException e) {
            mLog.error(this, "entityRemove", e);
            throw e;
        } catch (RuntimeException e) {
            mLog.error(this, "entityRemove", e);
            throw e;
        } finally {
            mLog.exiting(this, "entityRemove");
        }
    }

    /**
     * Checks out an entity.
     *
     * @param idKind The identifier kind of the entity to check out.
     * @param id The identifier of the entity to check out.
     * @param sequence The optional sequence number of the draft to check out.
     * @return The identifier of the checked out entity.
     * @throws LoginException
     * @throws IAClientException
     * @throws IOException
     */
    public String entityCheckOut(EntityIdKind idKind, @NotNull String id,
                                 @Nullable Integer sequence) throws LoginException,
            IAClientException, IOException {
        String result = null;

        mLog.entering(this, "entityCheckOut", new Object[] {
                idKind, id, sequence
        });
        try {
            // Verify the identifier of the entity.
            if (null == id) {
                throw new NullPointerException("id is a null reference.");
            }

            // Make sure that the session is not closed.
            if (isClosed()) {
                throw new IAClientException("ERR_SESSION_CLOSED");
            }

            // Log information on initiation of the entity checkout.
            mLog.info(this, "entityCheckOut", "INF_SESSION_ENTCHECKOUTBEGIN", new Object[] {
                    id, sequence
            });

            IOException ioException = null;
            while (true) {
                // Retrieve an authenticated cluster node.
                ClusterNode clusterNode = getClusterNode();
                try {

                    // Try to check out the entity.
                    G1XmlTraffic.EntityId entityId = clusterNode.getServerChannel().entityCheckOut(idKind, id, sequence);
                    result = entityId.getValue();

                } catch (IOException e) {
                    // Is this the first exception?
                    if (null != ioException) {
                        // This is not the first exception. The I/O error persists. Throw the first
                        // exception to collect the stack trace from the initial error.
                        throw ioException;
                    }

                    // Remember the first exception.
                    ioException = e;
                    continue;
                }

                // Log information on a successful completion of the entity checkout.
                mLog.info(this, "entityCheckOut", "INF_SESSION_ENTCHECKOUTEND", new Object[] {
                        id, sequence
                });
                break;
            }
        } catch (LoginException e) {
            mLog.error(this, "entityCheckOut", e);
            throw e;
        } catch (IAClientException e) {
            mLog.error(this, "entityCheckOut", e);
            throw e;
        } catch (IOException e) {
            mLog.error(this, "entityCheckOut", e);
            throw e;
        } catch (RuntimeException e) {
            mLog.error(this, "entityCheckOut", e);
            throw e;
        } finally {
            mLog.exiting(this, "entityCheckOut", result);
        }

        return result;
    }

    /**
     * Checks in the entity.
     *
     * @param idKind The identifier kind of the entity to check in.
     * @param id The identifier of the entity to check in.
     * @param flags The behavior of the entity on checkin.
     * @param position The position in the version history.
     * @param comment The optional comment describing the checkin.
     * @return The identifier of the checked in entity.
     * @throws LoginException
     * @throws IAClientException
     * @throws IOException
     */
    public String entityCheckIn(EntityIdKind idKind, @NotNull String id,
                                @NotNull Set<EntityCheckInFlags> flags, short position, String comment)
            throws LoginException, IAClientException, IOException {
        String result = null;

        mLog.entering(this, "entityCheckIn", new Object[] {
                idKind, id, flags, position, comment
        });
        try {
            // Verify the identifier of the entity.
            if (null == id) {
                throw new NullPointerException("id is a null reference.");
            }

            // Make sure that the session is not closed.
            if (isClosed()) {
                throw new IAClientException("ERR_SESSION_CLOSED");
            }

            // Log information on initiation of the entity checkin.
            mLog.info(this, "entityCheckIn", "INF_SESSION_ENTCHECKINBEGIN", new Object[] {
                    id
            });

            IOException ioException = null;
            while (true) {
                // Retrieve an authenticated cluster node.
                ClusterNode clusterNode = getClusterNode();
                try {

                    // Try to check in the entity.
                    G1XmlTraffic.EntityId entityId = clusterNode.getServerChannel().entityCheckIn(idKind,
                            id, flags, position, comment);
                    result = entityId.getValue();

                } catch (IOException e) {
                    // Is this the first exception?
                    if (null != ioException) {
                        // This is not the first exception. The I/O error persists. Throw the first
                        // exception to collect the stack trace from the initial error.
                        throw ioException;
                    }

                    // Remember the first exception.
                    ioException = e;
                    continue;
                }

                // Log information on a successful completion of the entity checkin.
                mLog.info(this, "entityCheckIn", "INF_SESSION_ENTCHECKINEND", new Object[] {
                        id
                });
                break;
            }
        } catch (LoginException e) {
            mLog.error(this, "entityCheckIn", e);
            throw e;
        } catch (IAClientException e) {
            mLog.error(this, "entityCheckIn", e);
            throw e;
        } catch (IOException e) {
            mLog.error(this, "entityCheckIn", e);
            throw e;
        } catch (RuntimeException e) {
            mLog.error(this, "entityCheckIn", e);
            throw e;
        } finally {
            mLog.exiting(this, "entityCheckIn", result);
        }

        return result;
    }

    /**
     * Retrieves entity information for each id provided.
     *
     * @param idKind The identifier kind of the entity.
     * @param ids The identifiers of the entities for which to retrieve information.
     * @return The information for each requested entity.
     * @throws LoginException
     * @throws IAClientException
     * @throws IOException
     */
    @NotNull
    public IReadOnlyList<EntityStub> entityGetInfo(EntityIdKind idKind,
                                                   @NotNull Collection<String> ids)
            throws LoginException,
            IAClientException, IOException {
        IReadOnlyList<EntityStub> result = null;

        mLog.entering(this, "entityGetInfo", new Object[] {
                idKind, ids
        });
        try {
            // The default scope is properties, templates, parent info, references and draft, with
            // no subject.
            final Set<EntityQueryScope> scope = new HashSet<>();
            scope.add(EntityQueryScope.PROPERTIES);
            scope.add(EntityQueryScope.TEMPLATES);
            scope.add(EntityQueryScope.PARENT_INFO);
            scope.add(EntityQueryScope.REFERENCES);
            scope.add(EntityQueryScope.DRAFT);
            result = entityGetInfo(idKind, ids, null, scope);

        } finally {
            mLog.exiting(this, "entityGetInfo", null == result
                    ? "null" : String.format("Size:%s", result.size()));
        }

        return result;
    }

    /**
     * Retrieves entity information for each id provided.
     *
     * @param idKind The identifier kind of the entity.
     * @param ids The identifiers of the entities for which to retrieve information.
     * @param subject The name of the user or group for which impersonated access rights is to be
     * checked.
     * @param scope The required entity scope elements to be retrieved.
     * @return The information for each requested entity.
     * @throws LoginException
     * @throws IAClientException
     * @throws IOException
     */
    @SuppressWarnings("ConstantConditions")
    @NotNull
    public IReadOnlyList<EntityStub> entityGetInfo(EntityIdKind idKind,
                                                   @NotNull Collection<String> ids, String subject,
                                                   @NotNull Set<EntityQueryScope> scope)
            throws LoginException,
            IAClientException, IOException {
        IReadOnlyList<EntityStub> result = null;

        mLog.entering(this, "entityGetInfo", new Object[] {
                idKind, ids, subject, scope
        });
        try {
            // Verify the entity identifiers.
            if (null == ids) {
                throw new NullPointerException("ids is a null reference.");
            }
            // An empty collection is refused with ERR_SESSION_NOENTITYIDS instead of being sent.
            if (0 == ids.size()) {
                throw new IAClientException("ERR_SESSION_NOENTITYIDS");
            }

            int idLen = -1;
            // Only INTERNAL ids are checked one by one: none may be null and all must have the
            // same length. For example, {'A1B2', 'C3D4'} passes and {'A1B2', 'C3'} fails with
            // ERR_SESSION_VARIOUSIDS. The first id sets the length. Ids of other kinds are sent
            // unchecked.
            if (EntityIdKind.INTERNAL == idKind) {
                for (String id : ids) {
                    if (null == id) {
                        throw new NullPointerException("ids contains a null reference.");
                    }
                    if ((-1 != idLen) && (idLen != id.length())) {
                        throw new IAClientException("ERR_SESSION_VARIOUSIDS");
                    }

                    idLen = id.length();
                }
            }

            // Verify entity subject if is specified.
            if (null != subject) {
                // null means no impersonation; an empty name is refused.
                if (0 == subject.length()) {
                    throw new IAClientException("ERR_SESSION_NOIMPERSONATEUSER");
                }
            }

            // Make sure that the session is not closed.
            if (isClosed()) {
                throw new IAClientException("ERR_SESSION_CLOSED");
            }

            // Log information on initiation of retrieving information for each entity.
            mLog.info(this, "entityGetInfo", "INF_SESSION_ENTGETINFOBEGIN");

            IOException ioException = null;
            while (true) {
                // Retrieve an authenticated cluster node.
                ClusterNode clusterNode = getClusterNode();
                try {

                    // Retrieve information on entity.
                    result = clusterNode.getServerChannel().entityGetInfo(
                            idKind, ids, subject, scope);

                } catch (IOException e) {
                    // Is this the first exception?
                    if (null != ioException) {
                        // This is not the first exception. The I/O error persists. Throw the first
                        // exception to collect the stack trace from the initial error.
                        throw ioException;
                    }

                    // Remember the first exception.
                    ioException = e;
                    continue;
                }

                // Log information on a successful completion of retrieving information for each
                // entity.
                mLog.info(this, "entityGetInfo", "INF_SESSION_ENTGETINFOEND");
                break;
            }
        } catch (LoginException e) {
            mLog.error(this, "entityGetInfo", e);
            throw e;
        } catch (IAClientException e) {
            mLog.error(this, "entityGetInfo", e);
            throw e;
        } catch (IOException e) {
            mLog.error(this, "entityGetInfo", e);
            throw e;
        } catch (RuntimeException e) {
            mLog.error(this, "entityGetInfo", e);
            throw e;
        } finally {
            mLog.exiting(this, "entityGetInfo", null == result
                    ? "null" : String.format("Size:%s", result.size()));
        }

        return result;
    }

    /**
     * Modifies the status of the entity.
     *
     * @param idKind The identifier kind of the entity for which to set the status.
     * @param id The identifier of the entity for which to set the status.
     * @param status The new status.
     * @throws LoginException
     * @throws IAClientException
     * @throws IOException
     */
    public void entitySetStatus(EntityIdKind idKind, @NotNull String id, int status)
            throws LoginException,
            IAClientException, IOException {
        mLog.entering(this, "entitySetStatus", new Object[] {
                idKind, id, status
        });
        try {
            // Verify archive entity identifier.
            if (null == id) {
                throw new NullPointerException("id is a null reference.");
            }

            // Make sure that the session is not closed.
            if (isClosed()) {
                throw new IAClientException("ERR_SESSION_CLOSED");
            }

            // Log information on initiation of modifying status of the entity.
            mLog.info(this, "entitySetStatus", "INF_SESSION_ENTSETSTATUSBEGIN", new Object[] {
                    id
            });

            IOException ioException = null;
            while (true) {
                // Retrieve an authenticated cluster node.
                ClusterNode clusterNode = getClusterNode();
                try {

                    // Modify the status of the entity and remember the returned log.
                    byte[] setStatusLog = null;
                    // As with the move log, mStatusLog ends up null if the call fails.
                    try {

                        setStatusLog = clusterNode.getServerChannel().entitySetStatus(idKind, id, status);
                    } finally {
                        // Remember the status log for the report.
                        mStatusLog = setStatusLog;
                    }

                } catch (IOException e) {
                    // Is this the first exception?
                    if (null != ioException) {
                        // This is not the first exception. The I/O error persists. Throw the first
                        // exception to collect the stack trace from the initial error.
                        throw ioException;
                    }

                    // Remember the first exception.
                    ioException = e;
                    continue;
                }

                // Log information on a successful completion of status modification of the entity.
                mLog.info(this, "entitySetStatus", "INF_SESSION_ENTSETSTATUSEND", new Object[] {
                        id
                });
                break;
            }
        } catch (LoginException e) {
            mLog.error(this, "entitySetStatus", e);
            throw e;
        } catch (IAClientException e) {
            mLog.error(this, "entitySetStatus", e);
            throw e;
        } catch (IOException e) {
            mLog.error(this, "entitySetStatus", e);
            throw e;
        } catch (RuntimeException e) {
            mLog.error(this, "entitySetStatus", e);
            throw e;
        } finally {
            mLog.exiting(this, "entitySetStatus");
        }
    }

    /**
     * Modifies the security class of the entity.
     *
     * @param idKind The identifier kind of the entity for which to set the security class.
     * @param id The identifier of the entity for which to set the security class.
     * @param securityClass The security class identifier assigned to the entity.
     * @throws LoginException
     * @throws IAClientException
     * @throws IOException
     */
    public void entitySetSecurityClass(EntityIdKind idKind, @NotNull String id, int securityClass)
            throws LoginException,
            IAClientException, IOException {
        mLog.entering(this, "entitySetSecurityClass", new Object[] {
                idKind, id, securityClass
        });
        try {
            // Verify archive entity identifier.
            if (null == id) {
                throw new NullPointerException("id is a null reference.");
            }

            // Make sure that the session is not closed.
            if (isClosed()) {
                throw new IAClientException("ERR_SESSION_CLOSED");
            }

            // Log information on initiation of modifying security class of the entity.
            mLog.info(this, "entitySetSecurityClass", "INF_SESSION_ENTSETSECURITYCLASSBEGIN",
                    new Object[] {
                            id
                    });

            IOException ioException = null;
            while (true) {
                // Retrieve an authenticated cluster node.
                ClusterNode clusterNode = getClusterNode();
                try {

                    // Modify the security class of the entity.
                    byte[] setSecurityClassLog = null;
                    // As with the move log, mSecurityClassLog ends up null if the call fails.
                    try {

                        setSecurityClassLog = clusterNode.getServerChannel().entitySetSecurityClass(idKind, id, securityClass);
                    } finally {
                        // Remember the security class log for the report.
                        mSecurityClassLog = setSecurityClassLog;
                    }
                } catch (IOException e) {
                    // Is this the first exception?
                    if (null != ioException) {
                        // This is not the first exception. The I/O error persists. Throw the first
                        // exception to collect the stack trace from the initial error.
                        throw ioException;
                    }

                    // Remember the first exception.
                    ioException = e;
                    continue;
                }

                // Log information on a successful completion of security class modification of
                // the entity.
                mLog.info(this, "entitySetSecurityClass", "INF_SESSION_ENTSETSECURITYCLASSEND",
                        new Object[] {
                                id
                        });
                break;
            }
        } catch (LoginException e) {
            mLog.error(this, "entitySetSecurityClass", e);
            throw e;
        } catch (IAClientException e) {
            mLog.error(this, "entitySetSecurityClass", e);
            throw e;
        } catch (IOException e) {
            mLog.error(this, "entitySetSecurityClass", e);
            throw e;
        } catch (RuntimeException e) {
            mLog.error(this, "entitySetSecurityClass", e);
            throw e;
        } finally {
            mLog.exiting(this, "entitySetSecurityClass");
        }
    }

    /**
     * Creates a collection to access the sub-entities of the provided entity and returns the
     * collection.
     *
     * @param entityIdKind The identifier kind of the root entity for the collection.
     * @param entityId The identifier of the root entity for the collection.
     * @param filter The entity types to include in the collection.
     * @param filterExpression The optional filter expression to apply.
     * @param sortKeys The optional sorting slots.
     * @param options The collection creation options.
     * @param searchExpression The optional search expression of the collection.
     * @param categorizationPropertyNames The optional names of the properties on which to
     * categorize part of the list of entities.
     * @param maxElements The maximum number of elements of the collection.
     * @return The collection of sub-entities.
     * @throws LoginException
     * @throws IAClientException
     * @throws IOException
     */
    @NotNull
    private EntityCollection entityCollectionCreate(@Nullable EntityIdKind entityIdKind,
                                                    @Nullable String entityId, @NotNull Set<EntityCollection.Filter> filter,
                                                    String filterExpression, @Nullable Collection<EntityCollection.SortKey> sortKeys,
                                                    @NotNull Set<EntityCollection.Options> options, String searchExpression,
                                                    @Nullable Collection<String> categorizationPropertyNames, Long maxElements)
            throws LoginException, IAClientException, IOException {
        // Shared body of getSubEntities and search; the session must be open. The exit trace
        // leaves out the collection.
        EntityCollection result = null;

        mLog.entering(this, "entityCollectionCreate", new Object[] {
                entityId, filter, filterExpression, sortKeys, options, searchExpression,
                categorizationPropertyNames, maxElements
        });
        try {
            // Make sure that the session is not closed.
            if (isClosed()) {
                throw new IAClientException("ERR_SESSION_CLOSED");
            }

            // Log information on initiation of creating the entity collection.
            mLog.info(this, "entityCollectionCreate", "INF_SESSION_ENTCOLCREATEBEGIN");

            IOException ioException = null;
            while (true) {
                // Retrieve an authenticated cluster node.
                ClusterNode clusterNode = getClusterNode();
                try {

                    // Create the sub-entity collection and return the collection as a return
                    // value.
                    result = clusterNode.getServerChannel().entityCollectionCreate(entityIdKind,
                            entityId, filter, filterExpression, sortKeys, options, searchExpression,
                            categorizationPropertyNames,
                            maxElements);

                } catch (IOException e) {
                    // Is this the first exception?
                    if (null != ioException) {
                        // This is not the first exception. The I/O error persists. Throw the first
                        // exception to collect the stack trace from the initial error.
                        throw ioException;
                    }

                    // Remember the first exception.
                    ioException = e;
                    continue;
                }

                // Log information on a successful completion of entity collection creation.
                mLog.info(this, "entityCollectionCreate", "INF_SESSION_ENTCOLCREATEEND");
                break;
            }
        } catch (LoginException e) {
            mLog.error(this, "entityCollectionCreate", e);
            throw e;
        } catch (IAClientException e) {
            mLog.error(this, "entityCollectionCreate", e);
            throw e;
        } catch (IOException e) {
            mLog.error(this, "entityCollectionCreate", e);
            throw e;
        } catch (RuntimeException e) {
            mLog.error(this, "entityCollectionCreate", e);
            throw e;
        } finally {
            mLog.exiting(this, "entityCollectionCreate");
        }

        return result;
    }

    void entityRetentionOpen(@NotNull AbstractEntityStub abstractEntityStub, RetentionAccess mode)
            throws LoginException,
            IAClientException, IOException {
        mLog.entering(this, "entityRetentionOpen", new Object[] {
                abstractEntityStub, mode
        });
        try {
            // Make sure that the session is not closed.
            if (isClosed()) {
                throw new IAClientException("ERR_SESSION_CLOSED");
            }

            // Log information on initiation of opening retention of an object.
            if (abstractEntityStub.isNew()) {
                mLog.info(this, "entityRetentionOpen", "INF_SESSION_ENTRETENTIONOPENNEWBEGIN",
                        new Object[] {
                                mode
                        });
            } else {
                mLog.info(this, "entityRetentionOpen", "INF_SESSION_ENTRETENTIONOPENBEGIN",
                        new Object[] {
                                mode,
                                abstractEntityStub.getStubId()
                        });
            }

            IOException ioException = null;
            while (true) {
                // Retrieve an authenticated cluster node.
                ClusterNode clusterNode = getClusterNode();
                try {

                    // Try to open entity retention.
                    clusterNode.getServerChannel().entityRetentionOpen(abstractEntityStub, mode);

                } catch (IOException e) {
                    // Is this the first exception?
                    if (null != ioException) {
                        // This is not the first exception. The I/O error persists. Throw the first
                        // exception to collect the stack trace from the initial error.
                        throw ioException;
                    }

                    // Remember the first exception.
                    ioException = e;
                    continue;
                }

                // Log information on a successful opening object retention.
                if (abstractEntityStub.isNew()) {
                    mLog.info(this, "entityRetentionOpen", "INF_SESSION_ENTRETENTIONOPENNEWEND");
                } else {
                    mLog.info(this, "entityRetentionOpen", "INF_SESSION_ENTRETENTIONOPENEND",
                            new Object[] {
                                    abstractEntityStub.getStubId()
                            });
                }
                break;
            }
        } catch (LoginException e) {
            mLog.error(this, "entityRetentionOpen", e);
            throw e;
        } catch (IAClientException e) {
            mLog.error(this, "entityRetentionOpen", e);
            throw e;
        } catch (IOException e) {
            mLog.error(this, "entityRetentionOpen", e);
            throw e;
        } catch (RuntimeException e) {
            mLog.error(this, "entityRetentionOpen", e);
            throw e;
        } finally {
            mLog.exiting(this, "entityRetentionOpen");
        }
    }

    void entityRetentionClose(@NotNull AbstractEntityStub abstractEntityStub, RetentionOperation operation)
            throws IAClientException,
            IOException {
        mLog.entering(this, "entityRetentionClose", new Object[] {
                abstractEntityStub, operation
        });
        try {
            // Make sure that the session is not closed.
            if (isClosed()) {
                throw new IAClientException("ERR_SESSION_CLOSED");
            }

            // Log information on initiation of closing the retention.
            if (abstractEntityStub.isNew()) {
                mLog.info(this, "entityRetentionClose", "INF_SESSION_ENTRETENTIONCLOSENEWBEGIN");
            } else {
                mLog.info(this, "entityRetentionClose", "INF_SESSION_ENTRETENTIONCLOSEBEGIN",
                        new Object[] {
                                abstractEntityStub.getStubId()
                        });
            }

            IOException ioException = null;
            while (true) {
                // Retrieve an authenticated cluster node.
                ClusterNode clusterNode = getClusterNode();
                try {

                    // Close the opened retention for this entity.
                    clusterNode.getServerChannel().entityRetentionClose(abstractEntityStub, operation);

                } catch (IOException e) {
                    // Is this the first exception?
                    if (null != ioException) {
                        // This is not the first exception. The I/O error persists. Throw the first
                        // exception to collect the stack trace from the initial error.
                        throw ioException;
                    }

                    // Remember the first exception.
                    ioException = e;
                    continue;
                }

                // Log information on a successful closing object retention.
                if (abstractEntityStub.isNew()) {
                    mLog.info(this, "entityRetentionClose", "INF_SESSION_ENTRETENTIONCLOSENEWEND");
                } else {
                    mLog.info(this, "entityRetentionClose", "INF_SESSION_ENTRETENTIONCLOSEEND",
                            new Object[] {
                                    abstractEntityStub.getStubId()
                            });
                }
                break;
            }
        } catch (IAClientException e) {
            mLog.error(this, "entityRetentionClose", e);
            throw e;
        } catch (IOException e) {
            mLog.error(this, "entityRetentionClose", e);
            throw e;
        } catch (RuntimeException e) {
            mLog.error(this, "entityRetentionClose", e);
            throw e;
        } finally {
            mLog.exiting(this, "entityRetentionClose");
        }
    }

    /**
     * Returns the archive descriptors of the connected server.
     *
     * @return The archive descriptors of the connected server.
     * @throws IAClientException
     * @throws IOException
     */
    @NotNull
    public IReadOnlyMap<Integer, ArchiveDescriptor> getArchives()
            throws IAClientException, IOException {
        IReadOnlyMap<Integer, ArchiveDescriptor> result = null;

        mLog.entering(this, "getArchives");
        try {
            // Make sure that the session is not closed.
            if (isClosed()) {
                throw new IAClientException("ERR_SESSION_CLOSED");
            }

            // Log information on initiation of retrieving archive information.
            mLog.info(this, "getArchives", "INF_SESSION_GETARCHIVESBEGIN");

            IOException ioException = null;
            while (true) {
                // Retrieve an authenticated cluster node.
                ClusterNode clusterNode = getClusterNode();
                try {

                    // Retrieve information about archives from the server.
                    result = clusterNode.getServerChannel().getArchives();

                } catch (IOException e) {
                    // Is this the first exception?
                    if (null != ioException) {
                        // This is not the first exception. The I/O error persists. Throw the first
                        // exception to collect the stack trace from the initial error.
                        throw ioException;
                    }

                    // Remember the first exception.
                    ioException = e;
                    continue;
                }

                // Log information on a successful getting information about archives.
                mLog.info(this, "getArchives", "INF_SESSION_GETARCHIVESEND");
                break;
            }
        } catch (IAClientException e) {
            mLog.error(this, "getArchives", e);
            throw e;
        } catch (IOException e) {
            mLog.error(this, "getArchives", e);
            throw e;
        } catch (RuntimeException e) {
            mLog.error(this, "getArchives", e);
            throw e;
        } finally {
            mLog.exiting(this, "getArchives", null == result
                    ? "null" : String.format("Size:%s", result.size()));
        }

        return result;
    }

    /**
     * Creates a collection to access the sub-entities of the provided entity and returns the
     * collection.
     *
     * @param entityIdKind The identifier kind of the root entity for the collection.
     * @param entityId The identifier of the root entity for the collection.
     * @param filter The entity types to include in the collection.
     * @param filterExpression The optional filter expression to apply.
     * @param sortKeys The optional sorting slots.
     * @param categorizationPropertyNames The optional names of the properties on which to
     * categorize part of the list of entities.
     * @return The collection of sub-entities.
     * @throws LoginException
     * @throws IAClientException
     * @throws IOException
     */
    @NotNull
    public EntityCollection getSubEntities(@Nullable EntityIdKind entityIdKind,
                                           @Nullable String entityId, @NotNull Set<EntityCollection.Filter> filter, String filterExpression,
                                           @Nullable Collection<EntityCollection.SortKey> sortKeys,
                                           @Nullable Collection<String> categorizationPropertyNames)
            throws LoginException, IAClientException, IOException {
        EntityCollection result = null;

        mLog.entering(this, "getSubEntities", new Object[] {
                entityId, filter, filterExpression, sortKeys,
                categorizationPropertyNames
        });
        try {
            // Fixed to RESOLVE_TEMPLATES, with no search expression and no element limit.
            result = entityCollectionCreate(entityIdKind, entityId, filter, filterExpression, sortKeys,
                    EnumSet.of(EntityCollection.Options.RESOLVE_TEMPLATES), null, categorizationPropertyNames, null);
        } finally {
            mLog.exiting(this, "getSubEntities");
        }

        return result;
    }

    @NotNull
    public IReadOnlyMap<String, Template> getTemplates(@Nullable String templateId)
            throws LoginException, IAClientException, IOException {
        // A null templateId is passed to the server unchanged.
        IReadOnlyMap<String, Template> result = null;

        mLog.entering(this, "getTemplates", templateId);
        try {
            // Make sure that the session is not closed.
            if (isClosed()) {
                throw new IAClientException("ERR_SESSION_CLOSED");
            }

            // Log information on initiation of retrieving templates.
            mLog.info(this, "getTemplates", "INF_SESSION_GETTEMPLATESBEGIN");

            IOException ioException = null;
            while (true) {
                // Retrieve an authenticated cluster node.
                ClusterNode clusterNode = getClusterNode();
                try {

                    // Try to retrieve templates from the server.
                    result = clusterNode.getServerChannel().templateGetInfo(templateId);

                } catch (IOException e) {
                    // Is this the first exception?
                    if (null != ioException) {
                        // This is not the first exception. The I/O error persists. Throw the first
                        // exception to collect the stack trace from the initial error.
                        throw ioException;
                    }

                    // Remember the first exception.
                    ioException = e;
                    continue;
                }

                // Log information on a successful retrieving templates.
                mLog.info(this, "getTemplates", "INF_SESSION_GETTEMPLATESEND");
                break;
            }
        } catch (LoginException e) {
            mLog.error(this, "getTemplates", e);
            throw e;
        } catch (IAClientException e) {
            mLog.error(this, "getTemplates", e);
            throw e;
        } catch (IOException e) {
            mLog.error(this, "getTemplates", e);
            throw e;
        } catch (RuntimeException e) {
            mLog.error(this, "getTemplates", e);
            throw e;
        } finally {
            mLog.exiting(this, "getTemplates", null == result
                    ? "null" : String.format("Size:%s", result.size()));
        }

        return result;
    }

    @NotNull
    public IReadOnlyMap<String, DirectoryEntity> directoryGetGroupMembers(@NotNull String groupName,
                                                                          @Nullable Calendar modifiedSince)
            throws LoginException, IAClientException, IOException {
        IReadOnlyMap<String, DirectoryEntity> result = null;

        // modifiedSince is formatted only for the trace. A null value is traced as 'null' and
        // passed on unchanged.
        mLog.entering(this, "directoryGetGroupMembers", new Object[] {
                groupName,
                (null == modifiedSince) ? "null" : DateFormat.format(modifiedSince.getTime())
        });
        try {
            // Verify the group name.
            if (null == groupName) {
                throw new NullPointerException("groupName is a null reference.");
            }

            // Make sure that the session is not closed.
            if (isClosed()) {
                throw new IAClientException("ERR_SESSION_CLOSED");
            }

            // Log information on initiation of retrieving group members from the server.
            mLog.info(this, "directoryGetGroupMembers", "INF_SESSION_DIRGETGROUPMEMBERSBEGIN",
                    new Object[] {
                            groupName
                    });

            IOException ioException = null;
            while (true) {
                // Retrieve an authenticated cluster node.
                ClusterNode clusterNode = getClusterNode();
                try {

                    // Try to read group members from the directory.
                    result = clusterNode.getServerChannel().directoryGetGroupMembers(
                            groupName,
                            modifiedSince);

                } catch (IOException e) {
                    // Is this the first exception?
                    if (null != ioException) {
                        // This is not the first exception. The I/O error persists. Throw the first
                        // exception to collect the stack trace from the initial error.
                        throw ioException;
                    }

                    // Remember the first exception.
                    ioException = e;
                    continue;
                }

                // Log information on a successful retrieving group members.
                mLog.info(this, "directoryGetGroupMembers", "INF_SESSION_DIRGETGROUPMEMBERSEND",
                        new Object[] {
                                groupName
                        });
                break;
            }
        } catch (LoginException e) {
            mLog.error(this, "directoryGetGroupMembers", e);
            throw e;
        } catch (IAClientException e) {
            mLog.error(this, "directoryGetGroupMembers", e);
            throw e;
        } catch (IOException e) {
            mLog.error(this, "directoryGetGroupMembers", e);
            throw e;
        } catch (RuntimeException e) {
            mLog.error(this, "directoryGetGroupMembers", e);
            throw e;
        } finally {
            mLog.exiting(this, "directoryGetGroupMembers", null == result
                    ? "null" : String.format("Size:%s", result.size()));
        }

        return result;
    }

    @NotNull
    public IReadOnlyMap<String, DirectoryEntity> directoryGetMembers(
            @Nullable Collection<String> subjects,
            @Nullable Calendar modifiedSince)
            throws LoginException, IAClientException, IOException {
        IReadOnlyMap<String, DirectoryEntity> result = null;

        mLog.entering(this, "directoryGetMembers", new Object[] {
                subjects,
                (null == modifiedSince) ? "null" : DateFormat.format(modifiedSince.getTime())
        });
        try {
            // null subjects are passed on. An empty collection is refused with
            // ERR_SESSION_NOSUBJECTS.
            if ((null != subjects) && (0 == subjects.size())) {
                throw new IAClientException("ERR_SESSION_NOSUBJECTS");
            }

            // Make sure that the session is not closed.
            if (isClosed()) {
                throw new IAClientException("ERR_SESSION_CLOSED");
            }

            // Log information on initiation of retrieving members from the server.
            mLog.info(this, "directoryGetMembers", "INF_SESSION_DIRGETMEMBERSBEGIN");

            IOException ioException = null;
            while (true) {
                // Retrieve an authenticated cluster node.
                ClusterNode clusterNode = getClusterNode();
                try {

                    // Try to read members from the directory.
                    result = clusterNode.getServerChannel().directoryGetMembers(subjects,
                            modifiedSince);

                } catch (IOException e) {
                    // Is this the first exception?
                    if (null != ioException) {
                        // This is not the first exception. The I/O error persists. Throw the first
                        // exception to collect the stack trace from the initial error.
                        throw ioException;
                    }

                    // Remember the first exception.
                    ioException = e;
                    continue;
                }

                // Log information on a successful retrieving members.
                mLog.info(this, "directoryGetMembers", "INF_SESSION_DIRGETMEMBERSEND");
                break;
            }
        } catch (LoginException e) {
            mLog.error(this, "directoryGetMembers", e);
            throw e;
        } catch (IAClientException e) {
            mLog.error(this, "directoryGetMembers", e);
            throw e;
        } catch (IOException e) {
            mLog.error(this, "directoryGetMembers", e);
            throw e;
        } catch (RuntimeException e) {
            mLog.error(this, "directoryGetMembers", e);
            throw e;
        } finally {
            mLog.exiting(this, "directoryGetMembers", null == result
                    ? "null" : String.format("Size:%s", result.size()));
        }

        return result;
    }

    @Nullable
    public UserProfile directoryGetUserProfile()
            throws LoginException, IAClientException, IOException {
        UserProfile result = null;

        mLog.entering(this, "directoryGetUserProfile");
        try {
            // Make sure that the session is not closed.
            if (isClosed()) {
                throw new IAClientException("ERR_SESSION_CLOSED");
            }

            // Log information on initiation of retrieving user profile from the server.
            mLog.info(this, "directoryGetUserProfile", "INF_SESSION_DIRGETUSERPROFILEBEGIN");

            IOException ioException = null;
            while (true) {
                // Retrieve an authenticated cluster node.
                ClusterNode clusterNode = getClusterNode();
                try {

                    // Retrieve the user profile.
                    IAServerChannel serverChannel = clusterNode.getServerChannel();

                    // Get the name of the user.
                    String userName;

                    // A non-empty impersonation name takes precedence over the login name, so the
                    // profile returned is the impersonated user's.
                    if ((null != serverChannel.getImpersonalizationUserName()) &&
                            (0 < serverChannel.getImpersonalizationUserName().length())) {
                        userName = serverChannel.getImpersonalizationUserName();
                    } else {
                        userName = serverChannel.getUserName();
                    }

                    // Retrieve the user from the directory.
                    IReadOnlyMap<String, DirectoryEntity> members = serverChannel.directoryGetMembers(
                            Collections.singletonList(userName), null);

                    // Only the first entry of the returned map is used. When the map is empty, the
                    // method returns null.
                    for (DirectoryEntity member : members.values()) {
                        // Create the user profile from the first member.
                        result = new UserProfile(serverChannel, member);
                        break;
                    }

                } catch (IOException e) {
                    // Is this the first exception?
                    if (null != ioException) {
                        // This is not the first exception. The I/O error persists. Throw the first
                        // exception to collect the stack trace from the initial error.
                        throw ioException;
                    }

                    // Remember the first exception.
                    ioException = e;
                    continue;
                }

                // Log information on a successful getting user profile from the server.
                mLog.info(this, "directoryGetUserProfile", "INF_SESSION_DIRGETUSERPROFILEEND");
                break;
            }
        } catch (LoginException e) {
            mLog.error(this, "directoryGetUserProfile", e);
            throw e;
        } catch (IAClientException e) {
            mLog.error(this, "directoryGetUserProfile", e);
            throw e;
        } catch (IOException e) {
            mLog.error(this, "directoryGetUserProfile", e);
            throw e;
        } catch (RuntimeException e) {
            mLog.error(this, "directoryGetUserProfile", e);
            throw e;
        } finally {
            mLog.exiting(this, "directoryGetUserProfile", result);
        }

        return result;
    }

    @NotNull
    public Property.StringMaxValue createStringMaxValue()
            throws LoginException, IAClientException, IOException {
        Property.StringMaxValue result = null;

        mLog.entering(this, "createStringMaxValue");
        try {
            // Make sure that the session is not closed.
            if (isClosed()) {
                throw new IAClientException("ERR_SESSION_CLOSED");
            }

            // Log information on initiation of creating a maxvalue slot.
            mLog.info(this, "createStringMaxValue", "INF_SESSION_ENTCREATESTRVALUEBEGIN");

            IOException ioException = null;
            while (true) {
                // Retrieve an authenticated cluster node.
                ClusterNode clusterNode = getClusterNode();
                // An IOException from connectionInfo() goes through the usual single retry before
                // the value object is built on the client.
                try {

                    // Check for properly created session.
                    clusterNode.getServerChannel().connectionInfo();

                    // Create a new string max value.
                    result = new Property.StringMaxValue(this);

                } catch (IOException e) {
                    // Is this the first exception?
                    if (null != ioException) {
                        // This is not the first exception. The I/O error persists. Throw the first
                        // exception to collect the stack trace from the initial error.
                        throw ioException;
                    }

                    // Remember the first exception.
                    ioException = e;
                    continue;
                }

                // Log information on a successful creating a string max value slot.
                mLog.info(this, "createStringMaxValue", "INF_SESSION_ENTCREATESTRVALUEEND",
                        new Object[] {
                                result.getValueId()
                        });
                break;
            }
        } catch (IAClientException e) {
            mLog.error(this, "createStringMaxValue", e);
            throw e;
        } catch (IOException e) {
            mLog.error(this, "createStringMaxValue", e);
            throw e;
        } catch (RuntimeException e) {
            mLog.error(this, "createStringMaxValue", e);
            throw e;
        } finally {
            mLog.exiting(this, "createStringMaxValue", result);
        }

        return result;
    }

    @NotNull
    public Property.BinaryValue createBinaryValue(@NotNull String contentType)
            throws LoginException, IAClientException, IOException {
        Property.BinaryValue result = null;

        mLog.entering(this, "createBinaryValue", contentType);
        try {
            // Make sure that the session is not closed.
            if (isClosed()) {
                throw new IAClientException("ERR_SESSION_CLOSED");
            }

            // Log information on initiation of creating a binary slot.
            mLog.info(this, "createBinaryValue", "INF_SESSION_ENTCREATEBINVALUEBEGIN");

            IOException ioException = null;
            while (true) {
                // Retrieve an authenticated cluster node.
                ClusterNode clusterNode = getClusterNode();
                try {

                    // Check for properly created session.
                    clusterNode.getServerChannel().connectionInfo();

                    // Create a new binary value
                    result = new Property.BinaryValue(this, contentType);

                } catch (IOException e) {
                    // Is this the first exception?
                    if (null != ioException) {
                        // This is not the first exception. The I/O error persists. Throw the first
                        // exception to collect the stack trace from the initial error.
                        throw ioException;
                    }

                    // Remember the first exception.
                    ioException = e;
                    continue;
                }

                // Log information on a successful creating a binary value.
                mLog.info(this, "createBinaryValue", "INF_SESSION_ENTCREATEBINVALUEEND",
                        new Object[] {
                                result.getValueId()
                        });
                break;
            }
        } catch (IAClientException e) {
            mLog.error(this, "createBinaryValue", e);
            throw e;
        } catch (IOException e) {
            mLog.error(this, "createBinaryValue", e);
            throw e;
        } catch (RuntimeException e) {
            mLog.error(this, "createBinaryValue", e);
            throw e;
        } finally {
            mLog.exiting(this, "createBinaryValue", result);
        }

        return result;
    }

    @NotNull
    public Property.FileValue createFileValue(@NotNull String contentType)
            throws LoginException, IAClientException, IOException {
        Property.FileValue result = null;

        mLog.entering(this, "createFileValue", contentType);
        try {
            // Uses an empty description.
            result = createFileValue(contentType, "");
        } finally {
            mLog.exiting(this, "createFileValue", result);
        }

        return result;
    }

    @NotNull
    public Property.FileValue createFileValue(@NotNull String contentType, @NotNull String description)
            throws LoginException, IAClientException, IOException {
        Property.FileValue result = null;

        mLog.entering(this, "createFileValue", new Object[] {
                contentType, description
        });
        try {
            // Check for non-null description.
            if (null == description) {
                throw new NullPointerException("description is a null reference.");
            }

            // Make sure that the session is not closed.
            if (isClosed()) {
                throw new IAClientException("ERR_SESSION_CLOSED");
            }

            // Log information on initiation of creating a file slot.
            mLog.info(this, "createFileValue", "INF_SESSION_ENTCREATEFILEVALUEBEGIN");

            IOException ioException = null;
            while (true) {
                // Retrieve an authenticated cluster node.
                ClusterNode clusterNode = getClusterNode();
                try {

                    // Check for properly created session.
                    clusterNode.getServerChannel().connectionInfo();

                    // Create a new file value
                    result = new Property.FileValue(this, contentType, description);

                } catch (IOException e) {
                    // Is this the first exception?
                    if (null != ioException) {
                        // This is not the first exception. The I/O error persists. Throw the first
                        // exception to collect the stack trace from the initial error.
                        throw ioException;
                    }

                    // Remember the first exception.
                    ioException = e;
                    continue;
                }

                // Log information on a successful creating a file value slot.
                mLog.info(this, "createFileValue", "INF_SESSION_ENTCREATEFILEVALUEEND",
                        new Object[] {
                                result.getValueId()
                        });
                break;
            }
        } catch (IAClientException e) {
            mLog.error(this, "createFileValue", e);
            throw e;
        } catch (IOException e) {
            mLog.error(this, "createFileValue", e);
            throw e;
        } catch (RuntimeException e) {
            mLog.error(this, "createFileValue", e);
            throw e;
        } finally {
            mLog.exiting(this, "createFileValue", result);
        }

        return result;
    }

    @NotNull
    public EntityCollection search(@Nullable EntityIdKind entityIdKind, @Nullable String entityId,
                                   @NotNull Set<EntityCollection.Filter> filter, String filterExpression,
                                   @Nullable Collection<EntityCollection.SortKey> sortKeys,
                                   @NotNull Set<EntityCollection.Options> options, String searchExpression,
                                   @Nullable Collection<String> categorizationPropertyNames, Long maxElements)
            throws LoginException, IAClientException, IOException {
        EntityCollection result = null;

        mLog.entering(this, "search", new Object[] {
                entityId, filter, filterExpression, sortKeys, options, searchExpression,
                categorizationPropertyNames, maxElements
        });
        try {
            result = entityCollectionCreate(entityIdKind, entityId, filter, filterExpression, sortKeys,
                    options, searchExpression, categorizationPropertyNames,
                    maxElements);
        } finally {
            mLog.exiting(this, "search", result);
        }

        return result;
    }

    @SuppressWarnings("EnumSwitchStatementWhichMissesCases")
    @Nullable
    public InputStream getReport(ReportType type) {
        InputStream result = null;

        mLog.entering(this, "getReport", type);
        try {
            // Returns the log recorded by the last matching call on this session, or null when
            // there is none or that call failed.
            synchronized (mActiveClusterNodeGuard) {
                // A null type makes the switch throw NullPointerException before the default
                // branch is reached.
                switch (type) {

                case ENTITY_MOVE:
                    if (null != mMoveLog) {
                        // Each call returns a new stream over the same array, so a report can be
                        // read more than once.
                        result = new ByteArrayInputStream(mMoveLog, 0, mMoveLog.length);
                    }
                    break;

                case ENTITY_STATUS:
                    if (null != mStatusLog) {
                        result = new ByteArrayInputStream(mStatusLog, 0, mStatusLog.length);
                    }
                    break;

                case ENTITY_SECURITY_CLASS:
                    if (null != mSecurityClassLog) {
                        result = new ByteArrayInputStream(mSecurityClassLog, 0,
                                mSecurityClassLog.length);
                    }
                    break;

                // Any other ReportType is refused with UnsupportedOperationException.
                default:
                    throw new UnsupportedOperationException("Report " + type + " not supported.");
                }
            }
        } catch (RuntimeException e) {
            mLog.error(this, "getReport", e);
            throw e;
        } finally {
            mLog.exiting(this, "getReport", result);
        }

        return result;
    }

    /**
     * Turns a canonical classification code into its public form without contacting the server.
     * Tokens are separated by '^' and have the form 'T=value', where T is C, F or D. Each value is
     * appended, preceded by its own type's delimiter unless it comes first. For example,
     * 'C=01^F=A^D=7' with delimiters '.', '/' and '-' gives '01/A-7'. A null code gives null. An
     * empty code, a token shorter than three characters, a missing '=' or any other type letter
     * throws IllegalArgumentException.
     */
    public String getPublicClassificationCode(String classificationCode,
                                              @NotNull String classHierarchyDelimiter, @NotNull String folderHierarchyDelimiter,
                                              @NotNull String documentHierarchyDelimiter) {
        StringBuilder result = null;
        if (null != classificationCode) {

            result = new StringBuilder();

            // Pattern.quote is needed because '^' is a regex anchor and would not split at the
            // carets unquoted. split drops trailing empty tokens, so 'C=01^' reads as 'C=01',
            // while an empty middle token fails the length check.
            String[] canonicalTokens = classificationCode.split(Pattern.quote("^"));
            for (String canonicalToken : canonicalTokens) {
                // Check for minimal format.
                if (3 > canonicalToken.length()) {
                    throw new IllegalArgumentException(
                            "Invalid classification code '" + classificationCode + "'");
                }
                if ('=' != canonicalToken.charAt(1)) {
                    throw new IllegalArgumentException(
                            "Invalid classification code '" + classificationCode + "'");
                }

                // The delimiter depends on the type of the token being appended, not the one
                // before it, so 'C=01^F=A' uses the folder delimiter.
                switch (canonicalToken.charAt(0)) {
                case 'C':
                    if (0 < result.length()) {
                        result.append(classHierarchyDelimiter);
                    }
                    break;

                case 'F':
                    if (0 < result.length()) {
                        result.append(folderHierarchyDelimiter);
                    }
                    break;

                case 'D':
                    if (0 < result.length()) {
                        result.append(documentHierarchyDelimiter);
                    }
                    break;

                default:
                    throw new IllegalArgumentException(
                            "Invalid classification code '" + classificationCode + "'");
                }

                // Append the token value without its type prefix.
                result.append(canonicalToken.substring(2));
            }
        }

        return (null == result) ? null : result.toString();
    }

    /**
     * Reads the three delimiters from the server properties and delegates to the four-argument
     * form. The properties are fetched three times per attempt, and an IOException from any of
     * them triggers the single retry. Parsing errors are logged as RuntimeException and rethrown.
     * This method writes no entry or exit trace.
     */
    public String getPublicClassificationCode(String classificationCode)
            throws LoginException, IAClientException,
            IOException {
        String result = null;

        try {
            // Make sure that the session is not closed.
            if (isClosed()) {
                throw new IAClientException("ERR_SESSION_CLOSED");
            }

            IOException ioException = null;
            while (true) {
                // Retrieve an authenticated cluster node.
                ClusterNode clusterNode = getClusterNode();
                try {
                    result = getPublicClassificationCode(classificationCode,
                            (String) clusterNode.getServerChannel().getProperties().get(PROPERTY_CLASS_HIERARCHY_DELIMITER),
                            (String) clusterNode.getServerChannel().getProperties().get(PROPERTY_FOLDER_HIERARCHY_DELIMITER),
                            (String) clusterNode.getServerChannel().getProperties().get(PROPERTY_DOCUMENT_HIERARCHY_DELIMITER));
                    // break is inside the try, so an IOException skips it and the loop runs once
                    // more.
                    break;

                } catch (IOException e) {
                    // Is this the first exception?
                    if (null != ioException) {
                        // This is not the first exception. The I/O error persists. Throw the first
                        // exception to collect the stack trace from the initial error.
                        throw ioException;
                    }

                    // Remember the first exception.
                    ioException = e;
                }
            }
        } catch (LoginException e) {
            mLog.error(this, "getPublicClassificationCode", e);
            throw e;
        } catch (IAClientException e) {
            mLog.error(this, "getPublicClassificationCode", e);
            throw e;
        } catch (IOException e) {
            mLog.error(this, "getPublicClassificationCode", e);
            throw e;
        } catch (RuntimeException e) {
            mLog.error(this, "getPublicClassificationCode", e);
            throw e;
        }

        return result;
    }

    /**
     * Opens a stream for new binary content of owner with the given content type. The session must
     * be open, and an IOException gets one retry.
     */
    @NotNull
    Property.DataOutputStream getBinaryObjectOutputStream(@NotNull Property.ComplexValue owner, String contentType)
            throws LoginException, IAClientException, IOException {
        Property.DataOutputStream result = null;

        mLog.entering(this, "getBinaryObjectOutputStream", new Object[] {
                owner, contentType
        });
        try {
            // Make sure that the session is not closed.
            if (isClosed()) {
                throw new IAClientException("ERR_SESSION_CLOSED");
            }

            // Log information on initiation of creating output stream for writing content of binary
            // object.
            mLog.info(this, "getBinaryObjectOutputStream",
                    "INF_SESSION_BINOBJCREATEOUTSTREAMBEGIN",
                    new Object[] {
                            contentType
                    });

            IOException ioException = null;
            while (true) {
                // Retrieve an authenticated cluster node.
                ClusterNode clusterNode = getClusterNode();
                try {
                    // Try to create the output stream.
                    result = clusterNode.getServerChannel().binaryObjectOutputStream(owner, contentType);

                } catch (IOException e) {
                    // Is this the first exception?
                    if (null != ioException) {
                        // This is not the first exception. The I/O error persists. Throw the first
                        // exception to collect the stack trace from the initial error.
                        throw ioException;
                    }

                    // Remember the first exception.
                    ioException = e;
                    continue;
                }

                // Log information on a successful creating an output stream for writing content of
                // binary object.
                mLog.info(this, "getBinaryObjectOutputStream", "INF_SESSION_BINOBJCREATEOUTSTREAMEND",
                        new Object[] {
                                owner.getValueId()
                        });
                break;
            }
        } catch (LoginException e) {
            mLog.error(this, "getBinaryObjectOutputStream", e);
            throw e;
        } catch (IAClientException e) {
            mLog.error(this, "getBinaryObjectOutputStream", e);
            throw e;
        } catch (IOException e) {
            mLog.error(this, "getBinaryObjectOutputStream", e);
            throw e;
        } catch (RuntimeException e) {
            mLog.error(this, "getBinaryObjectOutputStream", e);
            throw e;
        } finally {
            mLog.exiting(this, "getBinaryObjectOutputStream", result);
        }

        return result;
    }

    /**
     * Opens the stored binary content of owner for reading. entityStub may be null.
     */
    @NotNull
    Property.DataInputStream getBinaryObjectInputStream(@NotNull Property.ComplexValue owner,
                                                        @Nullable AbstractEntityStub entityStub, @NotNull String propertyName)
            throws LoginException,
            IAClientException, IOException {
        Property.DataInputStream result = null;

        mLog.entering(this, "getBinaryObjectInputStream", new Object[] {
                owner, entityStub, propertyName
        });
        try {
            // Make sure that the session is not closed.
            if (isClosed()) {
                throw new IAClientException("ERR_SESSION_CLOSED");
            }

            // Log information on initiation of opening input stream for reading content of binary
            // object.
            mLog.info(this, "getBinaryObjectInputStream", "INF_SESSION_BINOBJOPENINSTREAMBEGIN",
                    new Object[] {
                            owner.getValueId()
                    });

            IOException ioException = null;
            while (true) {
                // Retrieve an authenticated cluster node.
                ClusterNode clusterNode = getClusterNode();
                try {
                    // Try to open binary object if is retrieved from server.
                    result = clusterNode.getServerChannel().binaryObjectInputStream(
                            owner, entityStub, propertyName);

                } catch (IOException e) {
                    // Is this the first exception?
                    if (null != ioException) {
                        // This is not the first exception. The I/O error persists. Throw the first
                        // exception to collect the stack trace from the initial error.
                        throw ioException;
                    }

                    // Remember the first exception.
                    ioException = e;
                    continue;
                }

                // Log information on a successful opening an input stream for reading content of
                // binary object.
                mLog.info(this, "getBinaryObjectInputStream", "INF_SESSION_BINOBJOPENINSTREAMEND",
                        new Object[] {
                                owner.getValueId()
                        });
                break;
            }
        } catch (LoginException e) {
            mLog.error(this, "getBinaryObjectInputStream", e);
            throw e;
        } catch (IAClientException e) {
            mLog.error(this, "getBinaryObjectInputStream", e);
            throw e;
        } catch (IOException e) {
            mLog.error(this, "getBinaryObjectInputStream", e);
            throw e;
        } catch (RuntimeException e) {
            mLog.error(this, "getBinaryObjectInputStream", e);
            throw e;
        } finally {
            mLog.exiting(this, "getBinaryObjectInputStream", result);
        }

        return result;
    }

    /**
     * append is passed through to the server channel. It is not part of the entry trace.
     */
    @NotNull
    Property.DataOutputStream getBinaryObjectOutputStream(
            @NotNull Property.ComplexValue owner,
            @Nullable Entity entity, @NotNull String propertyName,
            boolean append)
            throws LoginException, IAClientException, IOException {
        Property.DataOutputStream result = null;

        mLog.entering(this, "getBinaryObjectOutputStream", new Object[] {
                owner, entity, propertyName
        });
        try {
            // Make sure that the session is not closed.
            if (isClosed()) {
                throw new IAClientException("ERR_SESSION_CLOSED");
            }

            // Log information on initiation of opening output stream for writing content of binary
            // object.
            mLog.info(this, "getBinaryObjectOutputStream", "INF_SESSION_BINOBJOPENOUTSTREAMBEGIN",
                    new Object[] {
                            owner.getValueId()
                    });

            IOException ioException = null;
            while (true) {
                // Retrieve an authenticated cluster node.
                ClusterNode clusterNode = getClusterNode();
                try {
                    // Try to open binary object if is retrieved from server.
                    result = clusterNode.getServerChannel().binaryObjectOutputStream(
                            owner, entity, propertyName, append);

                } catch (IOException e) {
                    // Is this the first exception?
                    if (null != ioException) {
                        // This is not the first exception. The I/O error persists. Throw the first
                        // exception to collect the stack trace from the initial error.
                        throw ioException;
                    }

                    // Remember the first exception.
                    ioException = e;
                    continue;
                }

                // Log information on a successful opening an output stream for writing content of
                // binary object.
                mLog.info(this, "getBinaryObjectOutputStream", "INF_SESSION_BINOBJOPENOUTSTREAMEND",
                        new Object[] {
                                owner.getValueId()
                        });
                break;
            }
        } catch (LoginException e) {
            mLog.error(this, "getBinaryObjectOutputStream", e);
            throw e;
        } catch (IAClientException e) {
            mLog.error(this, "getBinaryObjectOutputStream", e);
            throw e;
        } catch (IOException e) {
            mLog.error(this, "getBinaryObjectOutputStream", e);
            throw e;
        } catch (RuntimeException e) {
            mLog.error(this, "getBinaryObjectOutputStream", e);
            throw e;
        } finally {
            mLog.exiting(this, "getBinaryObjectOutputStream", result);
        }

        return result;
    }

    /**
     * Transfers the source objects into the specified property of the target entity.
     *
     * @param sourceIdKind The identifier kind of the source objects.
     * @param sourceIds The identifiers of the source objects.
     * @param targetIdKind The identifier kind of the target object.
     * @param targetId The identifier of the target object.
     * @param targetPropertyName The name of the target property.
     * @param descriptions The optional descriptions.
     * @throws LoginException
     * @throws IAClientException
     * @throws IOException
     */
    public void objectTransfer(EntityIdKind sourceIdKind, List<String> sourceIds,
                               EntityIdKind targetIdKind, String targetId, String targetPropertyName,
                               @Nullable List<String> descriptions)
            throws LoginException,
            IAClientException, IOException {
        mLog.entering(this, "objectTransfer", new Object[] {
                sourceIdKind, sourceIds, targetIdKind, targetId, targetPropertyName,
                descriptions
        });
        // sourceIds, targetId and targetPropertyName must not be null. descriptions and the id
        // kinds are not checked here, and an empty sourceIds list is sent as is.
        try {
            // Verify the objects that are source of transfer.
            if (null == sourceIds) {
                throw new NullPointerException("sourceIds is a null reference.");
            }

            // Verify the objects that is target of transfer.
            if (null == targetId) {
                throw new NullPointerException("targetId is a null reference.");
            }
            if (null == targetPropertyName) {
                throw new NullPointerException("targetPropertyName is a null reference.");
            }

            // Make sure that the session is not closed.
            if (isClosed()) {
                throw new IAClientException("ERR_SESSION_CLOSED");
            }

            // Log information on initiation of transferring the object.
            mLog.info(this, "objectTransfer", "INF_SESSION_OBJTRANSFERBEGIN");

            IOException ioException = null;
            while (true) {
                // Retrieve an authenticated cluster node.
                ClusterNode clusterNode = getClusterNode();
                try {

                    // Transfer the source objects into the target entity.
                    clusterNode.getServerChannel().objectTransfer(sourceIdKind, sourceIds, targetIdKind,
                            targetId,
                            targetPropertyName, descriptions);

                } catch (IOException e) {
                    // Is this the first exception?
                    if (null != ioException) {
                        // This is not the first exception. The I/O error persists. Throw the first
                        // exception to collect the stack trace from the initial error.
                        throw ioException;
                    }

                    // Remember the first exception.
                    ioException = e;
                    continue;
                }

                // Log information on a successful completion of transferring the object.
                mLog.info(this, "objectTransfer", "INF_SESSION_OBJTRANSFEREND");
                break;
            }
        } catch (LoginException e) {
            mLog.error(this, "objectTransfer", e);
            throw e;
        } catch (IAClientException e) {
            mLog.error(this, "objectTransfer", e);
            throw e;
        } catch (IOException e) {
            mLog.error(this, "objectTransfer", e);
            throw e;
        } catch (RuntimeException e) {
            mLog.error(this, "objectTransfer", e);
            throw e;
        } finally {
            mLog.exiting(this, "objectTransfer");
        }
    }
}
