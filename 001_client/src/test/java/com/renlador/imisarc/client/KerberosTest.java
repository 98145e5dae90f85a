package com.renlador.imisarc.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/**
 * Logging in with a Kerberos service ticket from a real KDC: the throw-away realm that
 * src/test/kdc/setup-kdc.sh makes (.ci/run calls it) in the folder named by KRB5_STANDIN_DIR.
 * Skipped when there is none, except in CI.
 */
@Order(2)
class KerberosTest
{
	private static Properties sKdc;
	private static StandIn sStandIn;

	@BeforeAll
	static void start() throws Exception
	{
		String dir = System.getenv("KRB5_STANDIN_DIR");
		Path file = (null == dir) ? null : Paths.get(dir, "kdc.properties");
		boolean ready = null != file && Files.isRegularFile(file);
		assertTrue(ready || !"true".equals(System.getenv("CI")), "CI=true, but KRB5_STANDIN_DIR names no KDC set up by setup-kdc.sh");
		if (!ready) {
			return;
		}
		sKdc = new Properties();
		try (InputStream in = Files.newInputStream(file)) {
			sKdc.load(in);
		}
		// The client sets the realm and the KDC itself, but not the configuration file: without
		// this the JDK would read the machine's /etc/krb5.conf.
		System.setProperty("java.security.krb5.conf", sKdc.getProperty("krb5.conf"));
		sStandIn = StandIn.startWithKeytab(sKdc.getProperty("keytab"), sKdc.getProperty("principal"));
	}

	@BeforeEach
	void needsTheKdc()
	{
		assumeTrue(null != sStandIn, "No KDC: run src/test/kdc/setup-kdc.sh DIR as root and set KRB5_STANDIN_DIR=DIR");
	}

	@AfterAll
	static void stop()
	{
		if (null != sStandIn) {
			sStandIn.close();
		}
	}

	private static IASessionOptions options(String password)
	{
		IASessionOptions options = StandIn.options(sKdc.getProperty("user"), password, AuthenticationType.KERBEROS5_SERVICE_TICKET);
		options.setKerberosKDC(sKdc.getProperty("kdc"));
		options.setKerberosRealm(sKdc.getProperty("realm"));
		options.setKerberosSPN(sKdc.getProperty("spn"));
		return options;
	}

	@Test
	void serviceTicketLogsInAsTheTicketsUser() throws Exception
	{
		List<AuthenticationType> used = new ArrayList<>();
		IASession session = new IASession();
		session.addAuthenticatedListener(e -> used.add(e.getSessionContext().getAuthenticationType()));
		session.open(sStandIn.url(), options(sKdc.getProperty("password")));
		session.authenticate();
		assertEquals(List.of(AuthenticationType.KERBEROS5_SERVICE_TICKET), used);
		assertEquals("alice", session.getProperties().get(IASession.PROPERTY_AUTHENTICATED_USER_ACCOUNT));
		session.close();
	}

	/**
	 * The disposition only puts Kerberos first: after the KDC refuses the password, the client
	 * goes on with the stand-in's other methods, which refuse it too.
	 */
	@Test
	void wrongPasswordIsRefused() throws Exception
	{
		List<AuthenticationType> tried = new ArrayList<>();
		IASession session = new IASession();
		session.addAuthenticatingListener(e -> tried.add(e.getType()));
		session.open(sStandIn.url(), options("wrong"));
		assertThrows(LoginException.class, session::authenticate);
		session.close();
		assertEquals(AuthenticationType.KERBEROS5_SERVICE_TICKET, tried.get(0));
	}
}
