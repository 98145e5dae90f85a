package com.renlador.imisarc.client;

import com.renlador.annotation.NotNull;
import com.renlador.annotation.Nullable;

import java.io.IOException;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * Provides convenience methods for retrieving Kerberos security tokens.
 * <p>
 * Example usage
 * 
 * <pre>
 * {@code
 * 	// retrieve and print a Kerberos ticket
 * 	private static void TestKerberos() {
 * 
 * 		final String KERBEROS_KDC = "kdc.example";
 * 		final String KERBEROS_REALM = "EXAMPLE.REALM";
 * 		final String SERVER_SPN = "SERVER$"; 	// resolve SPN with Kerberos Key Distribution Center
 * 
 * 		try {
 * 			byte[] securityToken = KerberosService.getTicket(SERVER_SPN, KERBEROS_KDC, KERBEROS_REALM);
 * 			System.out.println(Base64.getEncoder().encodeToString(securityToken));
 * 		} catch (Throwable ex) {
 * 			System.out.println(ex.getClass().getSimpleName());
 * 			System.out.println(ex.getMessage());
 * 			ex.printStackTrace();
 * 			return;
 * 		}
 * 	}
 * }
 * </pre>
 * 
 */
@SuppressWarnings("unused")
class KerberosService {

	/** The default Krb5 login module. */
	private static final String DEF_LOGIN_MODULE = "com.sun.security.auth.module.Krb5LoginModule";

	/** The validity period for tokens. */
	private int mTokenValidity;

	/** Sets whether to enable or disable debug mode. */
	boolean mDebugMode;

	/**
	 * Internal class for creating a Kerberos configuration.
	 * <p>
	 * Creates a <tt>LoginContext</tt> for a setup Kerberos login. The purpose of
	 * this class is essentially the retrieval of a Kerberos {@link Subject}
	 * instance. This instance in turn provides access to the underlying
	 * {@link Principal} instances.
	 * <p>
	 * See {@link KerberosService#getTicket(String, String, String, String, String)}
	 * for typical usage.
	 */
	public static class KerberosConfiguration extends Configuration {

		/** The Krb5 login module. */
		private final String mKerberosLoginModule;

		/**
		 * Whether to use Windows pass-through authentication (where
		 * applicable).
		 */
		private final boolean mUseWindowsCredentials;

		/** Sets whether to enable or disable debug mode. */
		private final boolean mDebugMode;

		/**
		 * Initialises a new instance of the
		 * <code>KerberosService.KerberosConfiguration</code> class.
		 * 
		 * @param kerberosLoginModule
		 *            The Krb5 login module.
		 * @param useWindowsCredentials
		 *            Whether to use Windows pass-through authentication (where
		 *            applicable).
		 * @param debugMode
		 *            Whether to enable debug mode.
		 */
		public KerberosConfiguration(String kerberosLoginModule, boolean useWindowsCredentials, boolean debugMode) {

			mKerberosLoginModule = kerberosLoginModule;
			mUseWindowsCredentials = useWindowsCredentials;
			mDebugMode = debugMode;
		}

		/**
		 * Retrieves the specified <code>AppConfigurationEntry</code>.
		 * 
		 * @param name
		 *            The name to index the <code>Configuration</code> object. The
		 *            parameter is ignored.
		 */
		@Override
		public AppConfigurationEntry[] getAppConfigurationEntry(String name) {

			// storeKey is on only for password logins, so the key is kept in the Subject only when
			// it was derived from a supplied password.
			HashMap<String, String> options = new HashMap<>();
			options.put("storeKey", mUseWindowsCredentials ? "false" : "true");
			options.put("debug", mDebugMode ? "true" : "false");

			// Pass-through login reads the existing ticket cache, uses no keytab and never
			// prompts, so the callback handler is not consulted.
			if (mUseWindowsCredentials) {
				options.put("useTicketCache", "true");
				options.put("useKeyTab", "false");
				options.put("doNotPrompt", "true");
			}
			// A single REQUIRED entry, so login fails whenever this module fails. The same entry
			// is returned for every name, which lets callers pass "" as the application name.
			AppConfigurationEntry aace[] = new AppConfigurationEntry[] { new AppConfigurationEntry(mKerberosLoginModule,
					AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };

			return aace;

		}

		/**
		 * Causes this <code>Configuration</code> object to refresh/reload its contents.
		 */
		@Override
		public void refresh() {
			// nothing to do
		}
	}

	/**
	 * Internal class for retrieving Kerberos security credentials from the SSPI
	 * ticket cache using a <code>PasswordCallback</code> instance.
	 * <p>
	 * The <code>PasswordCallback</code> instance contains the specified credentials
	 * for retrieving a token from the SSPI ticket cache.
	 */
	public static class KerberosCallbackHandler implements CallbackHandler {

		/** The username credential. */
		private final String mUsername;

		/** The password credential. */
		private final String mPassword;

		/**
		 * Initialises a new instance of the
		 * <code>KerberosService.KerberosCallbackHandler</code> instance.
		 * 
		 * @param username
		 *            The username credential.
		 * @param password
		 *            The password credential.
		 */
		public KerberosCallbackHandler(String username, String password) {

			mUsername = username;
			mPassword = password;
		}

		/**
		 * Retrieves or displays information requested by the specified
		 * <code>Callback</code> instance.
		 * 
		 * @param callbacks
		 *            The <code>Callback</code> instance.
		 */
		public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {

			// A null array is a no-op. Any callback other than a name or password aborts the whole
			// login.
			if (null != callbacks) {
				for (Callback callback : callbacks) {
					if (callback instanceof PasswordCallback) {
						// provide password
						PasswordCallback passwordCallback = (PasswordCallback) callback;
						// mPassword is not checked here; the public password overload of getTicket
						// rejects null before this handler is built.
						passwordCallback.setPassword(mPassword.toCharArray());
					} else if (callback instanceof NameCallback) {
						// provide user name
						NameCallback nameCallback = (NameCallback) callback;
						nameCallback.setName(mUsername);
					} else {
						String callbackName = callback.getClass().getCanonicalName();
						throw new UnsupportedCallbackException(callback, "Callback " + callbackName + " is not supported.");
					}
				}
			}
		}
	}

	/**
	 * Internal class for retrieving Kerberos security credentials from the SSPI
	 * ticket cache. This action is performed in a security context of a user name.
	 */
	public static class RetrieveToken implements PrivilegedExceptionAction<byte[]> {

		/** The user name in whose security context the token is retrieved. */
		private final String mUserName;

		/** The target server security principal name. */
		private final String mServicePrincipalName;

		/** The validity period for tokens. */
		private final int mTokenValidity;

		/**
		 * Initialises a new instance of the
		 * <code>KerberosService.RetrieveToken</code> instance.
		 * 
		 * @param username
		 *            The user name in whose security context the token is created.
		 * @param servicePrincipalName
		 *            The target server security principal name.
		 * @param tokenValidity
		 *            The validity period for tokens.
		 */
		public RetrieveToken(String username, String servicePrincipalName, int tokenValidity) {

			mUserName = username;
			mServicePrincipalName = servicePrincipalName;
			// Zero or negative validity becomes 0, which is passed unchanged as the context
			// lifetime to createContext.
			mTokenValidity = 0 >= tokenValidity ? 0 : tokenValidity;
		}

		/**
		 * Performs the computation.
		 */
		public byte[] run() throws GSSException {

			byte[] token = null;

			// generate the service ticket (Kerberos)
			GSSManager manager = GSSManager.getInstance();

			// # retrieve the user credentials
			GSSName clientName = manager.createName(mUserName, GSSName.NT_USER_NAME);
			// INITIATE_ONLY because this side only starts the context. The credential is taken
			// from the Subject that doAs runs under.
			GSSCredential clientCreds = manager.createCredential(clientName, GSSCredential.INDEFINITE_LIFETIME,
					new Oid("1.2.840.113554.1.2.2"), GSSCredential.INITIATE_ONLY); // 1.2.840.113554.1.2.2 : OID for
																					// Kerberos V5

			GSSContext context = null;
			try {
				// # retrieve the ServicePrincipalName
				GSSName serverName = manager.createName(mServicePrincipalName, null);
				context = manager.createContext(serverName, new Oid("1.2.840.113554.1.2.2"), clientCreds,
						mTokenValidity);

				// Each call passes an empty input token, and no server reply is ever fed back. The
				// loop therefore returns the first token the context emits.
				while (!context.isEstablished()) {
					token = context.initSecContext(new byte[0], 0, 0);
					// if initSecContext is already return a token
					if (null != token) {
						break;
					}
				}
			} finally {
				try {
					if (null != context)
						context.dispose();
				} finally {
					clientCreds.dispose();
				}
			}

			// Null only if the context reports itself established without having emitted a token.
			return token;
		}
	}

	/**
	 * Create a new instance of the <code>KerberosService</code> class.
	 *
	 * @param keyDistributionCenter
	 *            The Kerberos Key Distribution Center (KDC) address.
	 * @param realm
	 *            The Kerberos Realm.
	 */
	public KerberosService(@NotNull String keyDistributionCenter, @NotNull String realm) {
		// A token validity of 0 is used, and debug mode is off.
		this(keyDistributionCenter, realm, 0, false);
	}

	/**
	 * Create a new instance of the <code>KerberosService</code> class.
	 *
	 * @param keyDistributionCenter
	 *            The Kerberos Key Distribution Center (KDC) address.
	 * @param realm
	 *            The Kerberos Realm.
	 * @param debugMode
	 *            Sets whether to enable or disable debug mode.
	 */
	public KerberosService(@NotNull String keyDistributionCenter, @NotNull String realm, boolean debugMode) {
		this(keyDistributionCenter, realm, 0, debugMode);
	}

	/**
	 * Create a new instance of the <code>KerberosService</code> class.
	 *
	 * @param keyDistributionCenter
	 *            The Kerberos Key Distribution Center (KDC) address.
	 * @param realm
	 *            The Kerberos Realm.
	 * @param tokenValidity
	 *            The validity period for tokens.
	 * @param debugMode
	 *            Sets whether to enable or disable debug mode.
	 */
	public KerberosService(@NotNull String keyDistributionCenter, @NotNull String realm, int tokenValidity, boolean debugMode) {

		if (null == keyDistributionCenter)
			throw new NullPointerException("keyDistributionCenter is a null reference.");
		if (null == realm)
			throw new NullPointerException("realm is a null reference.");

		// Negative validity is stored as 0; RetrieveToken clamps again.
		mTokenValidity = 0 > tokenValidity ? 0 : tokenValidity;
		mDebugMode = debugMode;
		// These are JVM-wide system properties. They affect every Kerberos login in the process,
		// and each new instance overwrites the values of the previous one. They must be set before
		// login, which is why the constructor runs ahead of retrieveToken. System.setProperty
		// rejects null values, hence the explicit checks above.
		System.setProperty("java.security.krb5.realm", realm);
		System.setProperty("java.security.krb5.kdc", keyDistributionCenter);
		// Turns the JDK's own Kerberos trace output on or off, separately from the login module's
		// debug option.
		System.setProperty("sun.security.krb5.debug", debugMode ? "true" : "false");
	}

	/**
	 * Retrieves a Kerberos ticket for the specified server security principal name
	 * from the SSPI ticket cache using the default authentication mechanism of the
	 * operating system.
	 * 
	 * @param servicePrincipalName
	 *            The server security principal name.
	 * @param keyDistributionCenter
	 *            The Kerberos Key Distribution Center (KDC) address.
	 * @param realm
	 *            The Kerberos Realm.
	 * @return The Kerberos ticket for the specified server security principal
	 *         name.
	 * @throws LoginException
	 *             Raised if the user security credentials provided cannot be
	 *             authenticated.
	 */
	@NotNull
	public static byte[] getTicket(@NotNull String servicePrincipalName, String keyDistributionCenter, String realm)
			throws LoginException {

		byte[] ticket = null;

		// keyDistributionCenter and realm are not checked here; the constructor throws
		// NullPointerException for either.
		if (null == servicePrincipalName)
			throw new NullPointerException("servicePrincipalName is a null reference.");

		KerberosService kerberos = new KerberosService(keyDistributionCenter, realm);
		// Pass-through login from the ticket cache with debug off. No handler is given because
		// doNotPrompt means no callbacks occur.
		ticket = kerberos.retrieveToken(servicePrincipalName, new KerberosConfiguration(DEF_LOGIN_MODULE, true, false),
				null);

		return ticket;
	}

	/**
	 * Retrieves a Kerberos ticket for the specified server security principal name
	 * from the SSPI ticket cache.
	 * 
	 * @param servicePrincipalName
	 *            The server security principal name.
	 * @param keyDistributionCenter
	 *            The Kerberos Key Distribution Center (KDC) address.
	 * @param realm
	 *            The Kerberos Realm.
	 * @param username
	 *            The user name.
	 * @param password
	 *            The user password.
	 * @return The Kerberos ticket for the specified server security principal
	 *         name.
	 * @throws LoginException
	 *             Raised if the user security credentials provided cannot be
	 *             authenticated.
	 * 
	 */
	@NotNull
	public static byte[] getTicket(@NotNull String servicePrincipalName, String keyDistributionCenter, String realm, @NotNull String username,
			@NotNull String password) throws LoginException {

		byte[] ticket = null;

		if (null == servicePrincipalName)
			throw new NullPointerException("servicePrincipalName is a null reference.");
		if (null == username)
			throw new NullPointerException("username is a null reference.");
		if (null == password)
			throw new NullPointerException("password is a null reference.");

		KerberosService kerberos = new KerberosService(keyDistributionCenter, realm);
		// Password login: storeKey is on, and the handler answers the module's name and password
		// callbacks.
		ticket = kerberos.retrieveToken(servicePrincipalName, new KerberosConfiguration(DEF_LOGIN_MODULE, false, false),
				new KerberosCallbackHandler(username, password));

		return ticket;
	}

	/**
	 * Retrieves a Kerberos ticket for the specified server security principal name
	 * from the SSPI ticket cache.
	 * 
	 * @param servicePrincipalName
	 *            The server security principal name.
	 * @param configuration
	 *            The <code>Configuration</code> instance for retrieve the right
	 *            info.
	 * @param callbackHandler
	 *            When not <code>null</code> it is used for retrieving the Kerberos
	 *            ticket using the explicit security credentials .
	 * @return The Kerberos ticket for the specified server security principal
	 *         name.
	 * @throws LoginException
	 *             Raised if the user security credentials provided cannot be
	 *             authenticated.
	 * 
	 */
	@NotNull
	private byte[] retrieveToken(String servicePrincipalName, Configuration configuration, @Nullable CallbackHandler callbackHandler)
			throws LoginException {

		byte[] ticket = null;

		// The application name is ignored by the supplied configuration. Passing a null Subject
		// lets LoginContext create a new one.
		LoginContext context = new LoginContext("", null, callbackHandler, configuration);
		try {
			context.login();
			// Exactly one principal is required. Its name becomes the GSS user name below.
			Principal[] principals = context.getSubject().getPrincipals().toArray(new Principal[0]);

			// limit the ticket to a single user
			if (1 != principals.length)
				throw new LoginException("Failed to get security principal or multiple security principals present.");

			// retrieve the service principal ticket
			try {
				// Runs inside doAs so that createCredential finds the credentials this login
				// placed in the Subject.
				ticket = Subject.doAs(context.getSubject(), new RetrieveToken(principals[0].getName(), servicePrincipalName, mTokenValidity));
			} catch (PrivilegedActionException ex) {
				// Callers see only LoginException; the original GSSException is kept as the cause.
				LoginException exception = new LoginException("Retrieving security token failed.");
				exception.initCause(ex.getCause());

				throw exception;
			}

			// should be smaller than 32 kB
			if (32767 < ticket.length) {
				throw new LoginException("Security token too big.");
			}
		} finally {
			try {
				// Runs on success and on failure. Errors from logout are swallowed so they cannot
				// replace the original exception or discard the token already obtained.
				context.logout();
			} catch (Throwable ex2) {
				// ignored
			}
		}

		return ticket;
	}
}
