/*
 * Starts one StandIn server for the class and opens separate sessions against it, checking the
 * login paths end to end. Covered are the listener calls and properties of an SRP login, LDAP and
 * pre-shared-key logins, refused logins, and the certificate callback on iarcs. Also covered are
 * writing to the audit log across a server-side drop and a reopen, and the refusal of the unsigned
 * payload plug-in. Each session is opened, authenticated and closed within its test; only the
 * server is shared.
 */
package com.renlador.imisarc.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renlador.imisarc.client.plugins.IACPluginException;
import com.renlador.util.IReadOnlyMap;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/**
 * Opening, logging in and closing sessions against the stand-in server. Runs before the classes
 * that load the payload plug-in by hand (junit-platform.properties orders classes by @Order), so
 * that the client still verifies it here.
 */
@Order(1)
class SessionTest
{
	/**
	 * Shared by every test; started once before the first test and closed after the last.
	 */
	private static StandIn sStandIn;

	@BeforeAll
	static void start() throws Exception
	{
		sStandIn = StandIn.start();
	}

	@AfterAll
	static void stop()
	{
		sStandIn.close();
	}

	@Test
	void srpLoginAsksTheListenersAndFillsTheProperties() throws Exception
	{
		// Records the listener calls in order, so the final assertion checks their sequence as
		// well as their presence.
		List<String> events = new ArrayList<>();
		IASession session = new IASession();
		session.addConnectingListener(e -> events.add(e.getStage().name()));
		// The options carry no user name or password, so the login gets them only from this
		// listener: the user name at PRE_AUTHENTICATE, the password for the credential step.
		session.addAuthenticatingListener(e -> {
			events.add(e.getType().name());
			if (AuthenticationType.PRE_AUTHENTICATE == e.getType()) {
				e.getOptions().put(AuthenticationOption.USER_NAME, "alice");
			} else {
				e.getOptions().put(AuthenticationOption.PASSWORD, "alice-secret".getBytes(StandardCharsets.UTF_8));
			}
		});
		session.addAuthenticatedListener(e -> events.add("authenticated " + e.getSessionContext().getUserName()));
		IASessionOptions options = new IASessionOptions();
		// Only local credentials are allowed, so a single credential step is expected after the
		// pre-authentication step.
		options.setAuthenticationDisposition(new AuthenticationType[] {AuthenticationType.LOCAL_CREDENTIALS});
		session.open(sStandIn.url(), options);
		session.authenticate();

		// The expected order is the connecting stage first, then the two authentication steps,
		// then the authenticated event with the logged-in user.
		assertEquals(List.of("SESSION_INITIALIZATION", "PRE_AUTHENTICATE", "LOCAL_CREDENTIALS", "authenticated alice"), events);
		IReadOnlyMap<String, Object> properties = session.getProperties();
		assertEquals("alice", properties.get(IASession.PROPERTY_AUTHENTICATED_USER_ACCOUNT));
		assertEquals("Archive stand-in server 9.10", properties.get(IASession.PROPERTY_SERVICE_NAME));
		// The version must be a Long; an Integer 700 would fail, since the boxed values are
		// compared with equals.
		assertEquals(700L, properties.get(IASession.PROPERTY_SERVICE_VERSION));
		assertEquals("/", properties.get(IASession.PROPERTY_FOLDER_HIERARCHY_DELIMITER));
		assertTrue(((Set<?>) properties.get(IASession.PROPERTY_CAPABILITIES)).contains(IASessionCapabilities.AUDIT_QUERY));
		assertEquals(Boolean.FALSE, properties.get(IASession.PROPERTY_AUDIT_LOG_REQUIRED));
		// Plain iarc reports unencrypted traffic; the iarcs test below expects TRUE.
		assertEquals(Boolean.FALSE, properties.get(IASession.PROPERTY_TRAFFIC_ENCRYPTED));
		session.close();
	}

	@Test
	void ldapAndPreSharedKeyLogins() throws Exception
	{
		IASession ldap = new IASession();
		ldap.open(sStandIn.url(), StandIn.options("bob", "bob-secret", AuthenticationType.LDAP_CREDENTIALS));
		ldap.authenticate();
		assertEquals("bob", ldap.getProperties().get(IASession.PROPERTY_AUTHENTICATED_USER_ACCOUNT));
		ldap.close();

		IASessionOptions options = new IASessionOptions();
		options.setUserName("carol");
		// The key goes in as authentication data, not as a password, for a PRE_SHARED_KEY login.
		options.setAuthenticationData("stand-in pre-shared key".getBytes(StandardCharsets.UTF_8));
		options.setAuthenticationDisposition(new AuthenticationType[] {AuthenticationType.PRE_SHARED_KEY});
		IASession psk = new IASession();
		psk.open(sStandIn.url(), options);
		psk.authenticate();
		assertEquals("carol", psk.getProperties().get(IASession.PROPERTY_AUTHENTICATED_USER_ACCOUNT));
		psk.close();
	}

	@Test
	void wrongPasswordAndLockedAccountAreRefused() throws Exception
	{
		// A wrong password and a locked account must give different bundle messages.
		assertEquals(IACResourceBundle.getInstance().getString("ERR_AUTH_INVUSERNAMEORPASSWORD"), refusal("alice", "wrong"));
		assertEquals(IACResourceBundle.getInstance().getString("ERR_AUTH_ACCOUNTLOCKED"), refusal("dave", "dave-secret"));
	}

	/**
	 * The open succeeds and only authenticate throws; the session is closed before the message is
	 * returned.
	 */
	private static String refusal(String user, String password) throws Exception
	{
		IASession session = new IASession();
		session.open(sStandIn.url(), StandIn.options(user, password, AuthenticationType.LOCAL_CREDENTIALS));
		LoginException e = assertThrows(LoginException.class, session::authenticate);
		session.close();
		return e.getMessage();
	}

	@Test
	void tlsOpenRunsTheCertificateCheck() throws Exception
	{
		List<ConnectingStage> stages = new ArrayList<>();
		IASession session = new IASession();
		session.addConnectingListener(e -> {
			stages.add(e.getStage());
			// The listener starts from the client's own verdict; setting accepted to true is what
			// lets the open continue past the self-signed certificate.
			if (ConnectingStage.REMOTE_CERTIFICATE_VALIDATION == e.getStage()) {
				// The stand-in's certificate is self-signed, so the client's own check fails.
				assertFalse(e.isRemoteCertificateAccepted());
				// The subject matches the distinguished name that keytool gets when StandIn builds
				// its key store.
				assertEquals("CN=127.0.0.1", e.getRemoteCertificateChain()[0].getSubjectX500Principal().getName());
				e.setRemoteCertificateAccepted(true);
			}
		});
		session.open(sStandIn.tlsUrl(), StandIn.options("alice", "alice-secret", AuthenticationType.LOCAL_CREDENTIALS));
		session.authenticate();
		assertEquals("alice", session.getProperties().get(IASession.PROPERTY_AUTHENTICATED_USER_ACCOUNT));
		assertEquals(Boolean.TRUE, session.getProperties().get(IASession.PROPERTY_TRAFFIC_ENCRYPTED));
		// SESSION_INITIALIZATION must come first, before certificate validation.
		assertEquals(ConnectingStage.SESSION_INITIALIZATION, stages.get(0));
		assertTrue(stages.contains(ConnectingStage.REMOTE_CERTIFICATE_VALIDATION));
		session.close();
	}

	@Test
	void reopenAndDroppedConnection() throws Exception
	{
		IASession session = sStandIn.open();
		session.getAuditLog().setMessage("before the drop");
		session.getAuditLog().write(1);

		// The server drops the connection without telling the client; the next write is expected
		// to succeed without an exception.
		sStandIn.dropConnections();
		session.getAuditLog().setMessage("after the drop");
		session.getAuditLog().write(2);

		// A reopen on the same session object must leave it usable for further writes.
		session.reopen();
		session.getAuditLog().setMessage("after the reopen");
		session.getAuditLog().write(3);
		session.close();
		// A second close must not throw.
		session.close();
	}

	@Test
	void unsignedPluginIsRefused() throws Exception
	{
		IASession session = sStandIn.open();
		IAObject object = session.objectCreate("DOCS", "text/plain");
		// Getting the output stream loads the payload plug-in, and the client refuses it because
		// it is unsigned; the message carries the plug-in id and the cause is the
		// IACPluginException.
		IAClientException e = assertThrows(IAClientException.class, object::getOutputStream);
		assertEquals(MessageFormat.format(IACResourceBundle.getInstance().getString("ERR_SESSION_PLUGININVALID"), sStandIn.pluginId()), e.getMessage());
		assertInstanceOf(IACPluginException.class, e.getCause());
		// The object can still be closed after the failed stream request.
		object.close();
		session.close();
	}
}
