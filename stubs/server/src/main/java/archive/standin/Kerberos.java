// Stands in for the archive server: the Kerberos service ticket of a log-in, checked with the service's keytab.
package archive.standin;

import java.io.File;
import java.io.IOException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;

/**
 * The acceptor side of SConnAuthKRB5TGSReq: the client sends the first token
 * of a Kerberos V5 GSS context (the AP-REQ with the service ticket), which the JDK's GSS acceptor
 * checks with the service principal's key from a keytab. The keytab is read with the JDK's
 * Krb5LoginModule (useKeyTab, storeKey, isInitiator=false) on the first ticket, so a stand-in in
 * the client's JVM leaves the Kerberos settings to the client.
 */
final class Kerberos
{
	private static final String KRB5_LOGIN_MODULE = "com.sun.security.auth.module.Krb5LoginModule";
	private static final String KRB5_MECHANISM = "1.2.840.113554.1.2.2";

	private final String mKeytab;
	private final String mPrincipal;
	private Subject mSubject;

	/**
	 * @param keytab the keytab file that holds the service principal's keys
	 * @param principal the service principal, e.g. iarc/127.0.0.1@STANDIN.TEST
	 */
	Kerberos(String keytab, String principal) throws IOException
	{
		if (!new File(keytab).isFile()) {
			throw new IOException("Keytab " + keytab + " not found.");
		}
		mKeytab = keytab;
		mPrincipal = principal;
	}

	/**
	 * The user of a GSS initial context token (the client's principal name without its realm), or
	 * null if the token is not accepted.
	 */
	String accept(byte[] token)
	{
		try {
			return Subject.doAs(subject(), (PrivilegedExceptionAction<String>) () -> {
				GSSManager manager = GSSManager.getInstance();
				GSSCredential credential = manager.createCredential(null, GSSCredential.INDEFINITE_LIFETIME, new Oid(KRB5_MECHANISM), GSSCredential.ACCEPT_ONLY);
				GSSContext context = manager.createContext(credential);
				try {
					// The reply token (the AP-REP of mutual authentication) has no record to go in.
					context.acceptSecContext(token, 0, token.length);
					if (!context.isEstablished()) {
						return null;
					}
					String name = context.getSrcName().toString();
					int at = name.lastIndexOf('@');
					return (0 > at) ? name : name.substring(0, at);
				}
				finally {
					context.dispose();
				}
			});
		}
		catch (LoginException | PrivilegedActionException e) {
			System.err.println("Stand-in: Kerberos ticket refused: " + ((e instanceof PrivilegedActionException) ? e.getCause() : e));
			return null;
		}
	}

	/**
	 * The service principal with its keys from the keytab, read on the first call.
	 */
	private synchronized Subject subject() throws LoginException
	{
		if (null == mSubject) {
			Map<String, String> options = new HashMap<>();
			options.put("useKeyTab", "true");
			options.put("keyTab", mKeytab);
			options.put("principal", mPrincipal);
			options.put("storeKey", "true");
			options.put("isInitiator", "false");
			options.put("doNotPrompt", "true");
			Configuration configuration = new Configuration() {
				@Override
				public AppConfigurationEntry[] getAppConfigurationEntry(String name)
				{
					return new AppConfigurationEntry[] {new AppConfigurationEntry(KRB5_LOGIN_MODULE, AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
				}
			};
			LoginContext login = new LoginContext("", new Subject(), null, configuration);
			login.login();
			mSubject = login.getSubject();
		}
		return mSubject;
	}
}
