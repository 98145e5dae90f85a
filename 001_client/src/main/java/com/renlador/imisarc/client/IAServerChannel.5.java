package com.renlador.imisarc.client;

import com.renlador.IAutoCloseable;
import com.renlador.imisarc.client.plugins.IACPluginCreator;
import com.renlador.io.LittleEndianDataInputStream;
import com.renlador.io.LittleEndianDataOutputStream;
import com.renlador.util.Convert;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.logging.Level;
import javax.security.auth.login.LoginException;

class IAServerChannel implements IAutoCloseable
{

	// ****************************************** Embedded Types ******************************************

	// Server channel status.

	public enum State
	{
		DISCONNECTED,	// Disconnected from Server
		CONNECTED,	// Connected to Server
		AUTHENTICATED	// Authenticated to Server
	}

	// ****************************************** Constants ******************************************

	// Largest of the I/O header sizes.
	private static final int MAX_OBJ_IO_HDR_SIZE = Math.max(Math.max(16, 24), Math.max(19, 20));

	// ****************************************** Static Variables ******************************************

	// The software version used for authentication with every server.

	private static Short mSoftwareVersion = null;

	// ****************************************** Instance Variables ******************************************

	private final Object mGuard = new Object();	// Object used for synchronization.
	private IAClientLogger mLog;			// Logger.
	private IASession mParent;			// Local-side session that holds this channel for the IAClient.
	private ClusterNode mNode;			// Node that this channel connects with.
	private Socket mSocket;				// Socket that is used for communication with the server.
	private ServerVersion mServerVersion;		// Indicates the version of the server this channel talks to.
	private State mState;				// Current status of the server channel.
	private String mImpersonalizationUserName;	// Holds the impersonalization user name.
	private String mUserName;			// Holds the user name with which the current user is authenticated.
	private AuthenticationType mAuthenticationType;	// Type of authentication used.
	private byte[] mAuthenticationData;		// Authentication data used. Can contain a password or pre-shared key.
	private KerberosContext mKerberosContext;	// Kerberos information for the current authentication context.
	private CryptoKeyType mCryptoKeyType;		// Type of key that is used for the encrypted session.
	private byte[] mCryptoKey;			// Value of key that is used for the encrypted session.
	private LittleEndianDataInputStream mSocketInStream;	// Input stream used to read from the server.
	private LittleEndianDataOutputStream mSocketOutStream;	// Output stream used to write to the server.
	private boolean mAuditLogSupported;		// Indicates if the server supports audit logging.
	private boolean mAuditLogRequired;		// Indicates if the server requires audit logging.
	private int mMaxIOPayloadSize;			// Maximum I/O payload size (in bytes).
	private boolean mTrafficEncrypted;		// Indicates if the traffic is encrypted.
	private boolean mVerifyPlugin;			// Indicates if the client should verify compression library plugins.
	private G1XmlTraffic.ResponseSerializer mG1ResponseSerializer;	// The object used for serialization-deserialization of G1 XML Response.

	/**
	 * Connect to the server and authenticate.
	 *
	 * @throws LoginException If the user credentials are invalid.
	 * @throws IAClientException If the server returns an invalid response.
	 * @throws IOException If an I/O error occurs.
	 */
	void connectionOpen() throws LoginException, IAClientException, IOException
	{
		mLog.entering(this.getClass().getName(), "connectionOpen");
		try {
			synchronized (mGuard) {
				if (isAuthenticated()) {
					return;
				}

				Records.SConnOpenReq connOpenReq = new Records.SConnOpenReq();
				Records.SConnOpenRsp connOpenRsp = new Records.SConnOpenRsp();

				ConnOpenSubId reqSubId = ConnOpenSubId.COPN_CLIENT9REQ;

				while (ConnOpenSubId.COPN_INVALID != reqSubId) {
					if (!isConnected()) {
						try {
							open();
						} catch (IAClientException e) {
							throw new IAClientException("ERR_SRVCHAN_CONNOPEN", e);
						}
					}

					try {
						mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "Initializing authorization object and its payload...");
						IAServerProtection authProvider = new IAServerProtection();
						byte[] cliAuth = new byte[163];
						try {
							authProvider.generateAuth(cliAuth);
						} catch (IAServerProtectionException e) {
							throw new IAClientException("ERR_SRVCHAN_SRVPROT_CLIAUTHDATA", e);
						}
						mLog.logEntry(Level.INFO, this.getClass().getName(), "connectionOpen", "INF_SRVCHAN_AUTHBEGIN", Integer.toString(authProvider.getMessageLength()));

						connOpenReq.setSize(24 + authProvider.getAuthLength() - 1);
						connOpenReq.setReqId(RequestId.CS_CONN_OPEN);
						connOpenReq.setReqSubId(reqSubId);
						reqSubId = (ConnOpenSubId.COPN_CLIENT9REQ == reqSubId) ? ConnOpenSubId.COPN_CLIENTREQ : ConnOpenSubId.COPN_INVALID;
						connOpenReq.setVersion(IACPluginCreator.getPluginApiGeneration() << 16);
						connOpenReq.setPlatform(Platform.IAPLT_JAVA_15);
						connOpenReq.setLength(authProvider.getMessageLength());
						connOpenReq.setData(cliAuth);

						mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "Sending SConnOpen request (CS_CONN_OPEN:COPN_CLIENTREQ)... (" +
								"rLen={0}, " +
								"reqId={1}, " +
								"reqSubId={2}, " +
								"ver=0x{3}, " +
								"platform=0x{4}, " +
								"len={5} " +
								"data=(...)" +
								")",
								new Object[]{
										Integer.toString(connOpenReq.getSize()),
										connOpenReq.getReqId(),
										connOpenReq.getReqSubId(),
										Convert.intToHex(connOpenReq.getVersion()),
										connOpenReq.getPlatform(),
										Integer.toString(connOpenReq.getLength())
								});
						connOpenReq.write(mSocketOutStream);
					} catch (IAClientException e) {
						mState = State.DISCONNECTED;
						if (ConnOpenSubId.COPN_CLIENTREQ == reqSubId) {
							continue;
						}
						throw e;
					} catch (IOException e) {
						mState = State.DISCONNECTED;
						if (ConnOpenSubId.COPN_CLIENTREQ == reqSubId) {
							continue;
						}
						throw e;
					} catch (RuntimeException e) {
						mState = State.DISCONNECTED;
						if (ConnOpenSubId.COPN_CLIENTREQ == reqSubId) {
							continue;
						}
						throw e;
					}

					try {
						try {
							if (!connOpenRsp.read(mSocketInStream)) {
								throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN");
							}
						} finally {
							mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "SConnOpen response message (CS_CONN_OPEN:COPN_SERVERCHK): " +
											"rLen={0}, " +
											"rspId={1}, " +
											"rspSubId={2}, " +
											"ver=0x{3}, " +
											"platform=0x{4}, " +
											"len={5}, " +
											"data=(...)",
									new Object[]{
											Integer.toString(connOpenRsp.getSize()),
											connOpenRsp.getRspId(),
											connOpenRsp.getRspSubId(),
											Convert.intToHex(connOpenRsp.getVersion()),
											connOpenRsp.getPlatform(),
											Integer.toString(connOpenRsp.getLength())
									});
						}

						if (RequestId.CS_CONN_OPEN != connOpenRsp.getRspId()) {
							throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQID", RequestId.CS_CONN_OPEN);
						}
						if (ConnOpenSubId.COPN_SERVERCHK != connOpenRsp.getRspSubId()) {
							throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQSUBID", ConnOpenSubId.COPN_SERVERCHK);
						}
						if (connOpenRsp.getData().length != connOpenRsp.getSize() - 23) {
							throw new IAClientException("ERR_SRVCHAN_INVAUTHDATALEN");
						}

						// Check the connOpenRsp.getData();
						mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "Validating server confirmation data...");
						IAServerProtection authProvider = new IAServerProtection();
						byte[] srvAuthFromSrv = connOpenRsp.getData();
						try {
							authProvider.digestMessage(srvAuthFromSrv, connOpenRsp.getLength());
						} catch (IAServerProtectionException e) {
							throw new IAClientException("ERR_SRVCHAN_SRVPROT_SRVAUTHDATA", e);
						}
						byte[] srvAuthFromCli = new byte[authProvider.getAuthLength()];
						authProvider.getAuthData(srvAuthFromCli);

						for (int i = 0; i < srvAuthFromCli.length; i++) {
							if (srvAuthFromSrv[i] != srvAuthFromCli[i]) {
								throw new IAClientException("ERR_SRVCHAN_NOTAUTHENTIC");
							}
						}
						mLog.logEntry(Level.FINE, this.getClass().getName(), "connectionOpen", "INF_SRVCHAN_AUTHEND");
					} catch (IAClientException e) {
						mState = State.DISCONNECTED;
						if (ConnOpenSubId.COPN_CLIENTREQ == reqSubId) {
							continue;
						}
						throw e;
					} catch (IOException e) {
						mState = State.DISCONNECTED;
						if (ConnOpenSubId.COPN_CLIENTREQ == reqSubId) {
							continue;
						}
						throw e;
					} catch (RuntimeException e) {
						mState = State.DISCONNECTED;
						if (ConnOpenSubId.COPN_CLIENTREQ == reqSubId) {
							continue;
						}
						throw e;
					}

					break;
				}

				String impersonalizationUserName = mImpersonalizationUserName;
				String userName = mUserName;
				AuthenticationType authType = mAuthenticationType;
				byte[] authData = mAuthenticationData;
				KerberosContext kerberosContext = mKerberosContext;
				G1XmlTraffic.AuthenticateRsp authenticateRsp = null;

				// Decide authentication mechanism based on server version.
				if (Platform.IAPLT_UNKNOWN == connOpenRsp.getPlatform()) {    // Version 7.x and above Server responded.
					IACryptoService authCryptoProvider = null;

					try {
						// Get which version the server is.
						switch (connOpenRsp.getVersion()) {
							case 1:
								mServerVersion = ServerVersion.VER_7;
								mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "Version 7.x Server responded.");
								break;
							case 2:
								mServerVersion = ServerVersion.VER_8;
								mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "Version 8.x Server responded.");
								break;
							case 3:
								mServerVersion = ServerVersion.VER_9_0;
								mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "Version 9.x Server responded.");
								break;
							case 4:
								mServerVersion = ServerVersion.VER_9_7;
								mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "Version 9.7 Server responded.");
								break;
							case 5:
								mServerVersion = ServerVersion.VER_9_8;
								mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "Version 9.8 Server responded.");
								break;
							case 6:
								mServerVersion = ServerVersion.VER_9_9;
								mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "Version 9.9 Server responded.");
								break;
							case 7:
								mServerVersion = ServerVersion.VER_9_10;
								mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "Version 9.10 Server responded.");
								break;
							default:
								mServerVersion = ServerVersion.VER_MAX;
								mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "Version above 9.10 Server responded. Using v9.10 capabilities.");
								break;
						}

						mVerifyPlugin = true;
						mAuditLogSupported = true;

						// Get the methods in which the server supports authentication.
						List<AuthenticationType> authenticationTypes;
						if (null == mParent.getContext()) {
							String impersonalizationusername = impersonalizationUserName;
							String username = userName;
							if (null == username) {
								// Prepare events arguments.
								Map<AuthenticationOption, Object> options = new TreeMap<>();

								// Notify that pre-authentication is about to take place.
								AuthenticatingEvent e = new AuthenticatingEvent(mParent, AuthenticationType.PRE_AUTHENTICATE, options);
								mParent.onAuthenticating(e);

								// Take and override the impersonalization user name, and the user name.
								impersonalizationusername = (options.containsKey(AuthenticationOption.IMPERSONALIZATION_USER_NAME) && (options.get(AuthenticationOption.IMPERSONALIZATION_USER_NAME) instanceof String)) ? (String) options.get(AuthenticationOption.IMPERSONALIZATION_USER_NAME) : null;
								username = (options.containsKey(AuthenticationOption.USER_NAME) && (options.get(AuthenticationOption.USER_NAME) instanceof String)) ? (String) options.get(AuthenticationOption.USER_NAME) : null;
							}

							if (ServerVersion.VER_9_7.ordinal() > mServerVersion.ordinal()) {
								authenticationTypes = new ArrayList<>();
								if (AuthenticationType.NONE == authType) {
									if (ServerVersion.VER_9_0.ordinal() <= mServerVersion.ordinal()) {
										authenticationTypes.add(AuthenticationType.LOCAL_CREDENTIALS);
									}
									if (ServerVersion.VER_7.ordinal() <= mServerVersion.ordinal()) {
										authenticationTypes.add(AuthenticationType.PRE_SHARED_KEY);
									}
									authenticationTypes.add(AuthenticationType.NONE);
								} else {
									authenticationTypes.add(authType);
								}
							} else {
								authenticationTypes = authenticateGetMethod(username);
							}

							impersonalizationUserName = impersonalizationusername;
							userName = username;
						}
						else {
							authenticationTypes = new ArrayList<>();
							authenticationTypes.add(authType);
						}

						for (int i = 0; i < authenticationTypes.size(); i++) {
							try {
								AuthenticationType authenticationType = authenticationTypes.get(i);

								switch (authenticationType) {
									case NONE:
										mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "Using unencrypted session authentication payload.");
										mCryptoKeyType = CryptoKeyType.CRYPTO_KT_NONE;
										mCryptoKey = null;
										authenticateRsp = new G1XmlTraffic.AuthenticateRsp();
										authType = AuthenticationType.NONE;
										authData = new byte[0];
										break;
									case PRE_SHARED_KEY: {
										mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "Using PreSharedKey session authentication and encrypted session authentication payload.");
										byte[] preSharedKey = (null == mParent.getContext()) ? mParent.getOptions().getAuthenticationData() : mAuthenticationData;
										if (null == mParent.getContext() && (null == preSharedKey || 0 == preSharedKey.length)) {
											// Prepare events arguments.
											Map<AuthenticationOption, Object> options = new TreeMap<>();
											if (null != preSharedKey && 0 < preSharedKey.length) {
												options.put(AuthenticationOption.PRE_SHARED_KEY, preSharedKey);
											}

											// Notify that authentication is about to take place.
											AuthenticatingEvent e = new AuthenticatingEvent(mParent, AuthenticationType.PRE_SHARED_KEY, options);
											mParent.onAuthenticating(e);

											// Take and override the pre-shared key.
											preSharedKey = (options.containsKey(AuthenticationOption.PRE_SHARED_KEY) && (options.get(AuthenticationOption.PRE_SHARED_KEY) instanceof byte[])) ? (byte[]) options.get(AuthenticationOption.PRE_SHARED_KEY) : null;
										}

										if (null == preSharedKey || 0 == preSharedKey.length) {
											throw new LoginException(getResourceString("ERR_AUTH_NOPRESHAREDKEY"));
										}

										mCryptoKeyType = CryptoKeyType.CRYPTO_KT_PSK;
										mCryptoKey = preSharedKey;
										authenticateRsp = new G1XmlTraffic.AuthenticateRsp();
										authType = AuthenticationType.PRE_SHARED_KEY;
										authData = preSharedKey;
										break;
									}
									case LOCAL_CREDENTIALS: {
										if (ServerVersion.VER_9_0.ordinal() > mServerVersion.ordinal()) {
											throw new IAClientException("ERR_AUTH_INVVER", AuthenticationType.LOCAL_CREDENTIALS, "9.x");
										}

										mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "Using SPR-6a session authentication and encrypted session authentication payload.");
										String impersonalizationusername = impersonalizationUserName;
										String username = userName;
										byte[] password = (null == mParent.getContext()) ? mParent.getOptions().getPassword() : mAuthenticationData;
										if (null == mParent.getContext() && (null == username || null == password || 0 == password.length)) {
											// Prepare events arguments.
											Map<AuthenticationOption, Object> options = new TreeMap<>();
											if (null != impersonalizationusername) {
												options.put(AuthenticationOption.IMPERSONALIZATION_USER_NAME, impersonalizationusername);
											}
											if (null != username) {
												options.put(AuthenticationOption.USER_NAME, username);
											}
											if (null != password && 0 < password.length) {
												options.put(AuthenticationOption.PASSWORD, password);
											}

											// Notify that authentication is about to take place.
											AuthenticatingEvent e = new AuthenticatingEvent(mParent, AuthenticationType.LOCAL_CREDENTIALS, options);
											mParent.onAuthenticating(e);

											// Take and override the impersonalization user name, the user name, and the password.
											impersonalizationusername = (options.containsKey(AuthenticationOption.IMPERSONALIZATION_USER_NAME) && (options.get(AuthenticationOption.IMPERSONALIZATION_USER_NAME) instanceof String)) ? (String) options.get(AuthenticationOption.IMPERSONALIZATION_USER_NAME) : null;
											username = (options.containsKey(AuthenticationOption.USER_NAME) && (options.get(AuthenticationOption.USER_NAME) instanceof String)) ? (String) options.get(AuthenticationOption.USER_NAME) : null;
											password = (options.containsKey(AuthenticationOption.PASSWORD) && (options.get(AuthenticationOption.PASSWORD) instanceof byte[])) ? (byte[]) options.get(AuthenticationOption.PASSWORD) : null;
										}

										authenticateRsp = authenticateSRP6A(username, password);
										impersonalizationUserName = impersonalizationusername;
										userName = username;
										authType = AuthenticationType.LOCAL_CREDENTIALS;
										authData = password;
										break;
									}
									case LDAP_CREDENTIALS: {
										if (ServerVersion.VER_9_7.ordinal() > mServerVersion.ordinal()) {
											throw new IAClientException("ERR_AUTH_INVVER", AuthenticationType.LDAP_CREDENTIALS, "9.7");
										}

										mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "Using LDAP session authentication and encrypted session authentication payload.");
										String impersonalizationusername = impersonalizationUserName;
										String username = userName;
										byte[] password = (null == mParent.getContext()) ? mParent.getOptions().getPassword() : mAuthenticationData;
										if (null == mParent.getContext() && (null == username || null == password || 0 == password.length)) {
											// Prepare events arguments.
											Map<AuthenticationOption, Object> options = new TreeMap<>();
											if (null != impersonalizationusername) {
												options.put(AuthenticationOption.IMPERSONALIZATION_USER_NAME, impersonalizationusername);
											}
											if (null != username) {
												options.put(AuthenticationOption.USER_NAME, username);
											}
											if (null != password && 0 < password.length) {
												options.put(AuthenticationOption.PASSWORD, password);
											}

											// Notify that authentication is about to take place.
											AuthenticatingEvent e = new AuthenticatingEvent(mParent, AuthenticationType.LDAP_CREDENTIALS, options);
											mParent.onAuthenticating(e);

											// Take and override the impersonalization user name, the user name, and the password.
											impersonalizationusername = (options.containsKey(AuthenticationOption.IMPERSONALIZATION_USER_NAME) && (options.get(AuthenticationOption.IMPERSONALIZATION_USER_NAME) instanceof String)) ? (String) options.get(AuthenticationOption.IMPERSONALIZATION_USER_NAME) : null;
											username = (options.containsKey(AuthenticationOption.USER_NAME) && (options.get(AuthenticationOption.USER_NAME) instanceof String)) ? (String) options.get(AuthenticationOption.USER_NAME) : null;
											password = (options.containsKey(AuthenticationOption.PASSWORD) && (options.get(AuthenticationOption.PASSWORD) instanceof byte[])) ? (byte[]) options.get(AuthenticationOption.PASSWORD) : null;
										}

										authenticateRsp = authenticateLDAP(username, password);
										impersonalizationUserName = impersonalizationusername;
										userName = username;
										authType = AuthenticationType.LDAP_CREDENTIALS;
										authData = password;
										break;
									}
									case KERBEROS5_SERVICE_TICKET: {
										if (ServerVersion.VER_9_7.ordinal() > mServerVersion.ordinal()) {
											throw new IAClientException("ERR_AUTH_INVVER", AuthenticationType.KERBEROS5_SERVICE_TICKET, "9.7");
										}

										mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "Using KRB5TGS session authentication and encrypted session authentication payload.");

										String impersonalizationusername = impersonalizationUserName;
										String username = userName;
										byte[] password = (null == mParent.getContext()) ? mParent.getOptions().getPassword() : mAuthenticationData;
										String kdc = kerberosContext.getKDC();
										String spn = kerberosContext.getSPN();
										String realm = kerberosContext.getRealm();
										byte[] ticket = kerberosContext.getTicket();
										if (null == mParent.getContext() && (null == username || null == ticket || 0 == ticket.length)) {
											// Prepare events arguments.
											Map<AuthenticationOption, Object> options = new HashMap<>();
											if (null != impersonalizationusername) {
												options.put(AuthenticationOption.IMPERSONALIZATION_USER_NAME, impersonalizationusername);
											}
											if (null != username) {
												options.put(AuthenticationOption.USER_NAME, username);
											}
											if (null != password && 0 < password.length) {
												options.put(AuthenticationOption.PASSWORD, password);
											}
											if (null != kdc) {
												options.put(AuthenticationOption.KERBEROS_KDC, kdc);
											}
											if (null != spn) {
												options.put(AuthenticationOption.KERBEROS_SPN, spn);
											}
											if (null != realm) {
												options.put(AuthenticationOption.KERBEROS_REALM, realm);
											}
											if (null != ticket && 0 < ticket.length) {
												options.put(AuthenticationOption.KERBEROS_TICKET, ticket);
											}

											// Notify that authentication is about to take place.
											AuthenticatingEvent e = new AuthenticatingEvent(mParent, AuthenticationType.KERBEROS5_SERVICE_TICKET, options);
											mParent.onAuthenticating(e);

											// Take and override the impersonalization user name, the user name, the password, and the kerberos
											// information.
											impersonalizationusername = (options.containsKey(AuthenticationOption.IMPERSONALIZATION_USER_NAME) && (options.get(AuthenticationOption.IMPERSONALIZATION_USER_NAME) instanceof String)) ? (String) options.get(AuthenticationOption.IMPERSONALIZATION_USER_NAME) : null;
											username = (options.containsKey(AuthenticationOption.USER_NAME) && (options.get(AuthenticationOption.USER_NAME) instanceof String)) ? (String) options.get(AuthenticationOption.USER_NAME) : null;
											password = (options.containsKey(AuthenticationOption.PASSWORD) && (options.get(AuthenticationOption.PASSWORD) instanceof byte[])) ? (byte[]) options.get(AuthenticationOption.PASSWORD) : null;
											kdc = (options.containsKey(AuthenticationOption.KERBEROS_KDC) && (options.get(AuthenticationOption.KERBEROS_KDC) instanceof String)) ? (String) options.get(AuthenticationOption.KERBEROS_KDC) : null;
											spn = (options.containsKey(AuthenticationOption.KERBEROS_SPN) && (options.get(AuthenticationOption.KERBEROS_SPN) instanceof String)) ? (String) options.get(AuthenticationOption.KERBEROS_SPN) : null;
											realm = (options.containsKey(AuthenticationOption.KERBEROS_REALM) && (options.get(AuthenticationOption.KERBEROS_REALM) instanceof String)) ? (String) options.get(AuthenticationOption.KERBEROS_REALM) : null;
											ticket = (options.containsKey(AuthenticationOption.KERBEROS_TICKET) && (options.get(AuthenticationOption.KERBEROS_TICKET) instanceof byte[])) ? (byte[]) options.get(AuthenticationOption.KERBEROS_TICKET) : null;
										}

										if (null != password && 0 < password.length && null != ticket && 0 < ticket.length) {
											throw new LoginException(getResourceString("ERR_AUTH_PASSWORDANDTICKET"));
										}
										else if ((null == password || 0 == password.length) && (null == ticket || 0 == ticket.length)) {
											try {
												ticket = KerberosService.getTicket(spn, kdc, realm);
											} catch (Throwable e) {
												LoginException ex = new LoginException(getResourceString("ERR_AUTH_GETTICKET"));
												ex.initCause(e);
												throw ex;
											}
										}
										else if (null != password && 0 < password.length && (null == ticket || 0 == ticket.length)) {
											try {
												// Try to get a ticket from the password.
												ticket = KerberosService.getTicket(spn, kdc, realm, username, new String(password, "UTF-8"));
											} catch (Exception e) {
												LoginException ex = new LoginException(getResourceString("ERR_AUTH_GETTICKET"));
												ex.initCause(e);
												throw ex;
											}
										}

										authenticateRsp = authenticateKRB5TGS(username, ticket);
										impersonalizationUserName = impersonalizationusername;
										userName = username;
										authType = AuthenticationType.KERBEROS5_SERVICE_TICKET;
										authData = password;
										kerberosContext = new KerberosContext(kdc, spn, realm, null);
										break;
									}
									default:
										throw new IllegalArgumentException("Invalid authentication type.");
								}

								if (null != authenticateRsp) {
									break;
								}
							} catch (CancellationException e) {
								mState = State.DISCONNECTED;
								throw e;
							} catch (LoginException e) {
								if (i == authenticationTypes.size() - 1) {
									mState = State.DISCONNECTED;
									throw e;
								}
								mLog.logError(Level.SEVERE, this.getClass().getName(), "connectionOpen", e);
							} catch (IAClientException e) {
								if (i == authenticationTypes.size() - 1) {
									mState = State.DISCONNECTED;
									throw e;
								}
								mLog.logError(Level.SEVERE, this.getClass().getName(), "connectionOpen", e);
							} catch (IOException e) {
								mState = State.DISCONNECTED;
								throw e;
							} catch (RuntimeException e) {
								if (i == authenticationTypes.size() - 1) {
									mState = State.DISCONNECTED;
									throw e;
								}
								mLog.logError(Level.SEVERE, this.getClass().getName(), "connectionOpen", e);
							}
						}

						byte[] userNameBin = null;
						byte[] computerNameBin = null;
						byte[] applicationNameBin = null;
						byte[] localAddressBin = null;

						byte[] data = null;
						int dataLen = 0;
						int dataOff = 0;

						if (AuthenticationType.NONE != authType && AuthenticationType.PRE_SHARED_KEY != authType && null != impersonalizationUserName && 0 < impersonalizationUserName.length()) {
							userNameBin = impersonalizationUserName.getBytes("UTF-16LE");
							dataLen += userNameBin.length + 2;
						}
						else if (null != userName && 0 < userName.length()) {
							userNameBin = userName.getBytes("UTF-16LE");
							dataLen += userNameBin.length + 2;
						}
						if (null != mParent.getOptions().getComputerName() && 0 < mParent.getOptions().getComputerName().length()) {
							computerNameBin = mParent.getOptions().getComputerName().getBytes("UTF-16LE");
							dataLen += computerNameBin.length + 2;
						}
						if (null != mParent.getOptions().getApplicationName() && 0 < mParent.getOptions().getApplicationName().length()) {
							applicationNameBin = mParent.getOptions().getApplicationName().getBytes("UTF-16LE");
							dataLen += applicationNameBin.length + 2;
						}
						if (null != mParent.getOptions().getLocalAddress()) {
							localAddressBin = mParent.getOptions().getLocalAddress().isAnyLocalAddress() ? mSocket.getLocalAddress().getHostAddress().getBytes("UTF-8") : mParent.getOptions().getLocalAddress().getHostAddress().getBytes("UTF-8");
							dataLen += localAddressBin.length + 2;
						}

						if (CryptoKeyType.CRYPTO_KT_NONE != mCryptoKeyType) {
							byte[] IVMaterial = new byte[connOpenReq.getLength() + connOpenRsp.getLength()];
							System.arraycopy(connOpenReq.getData(), 0, IVMaterial, 0, connOpenReq.getLength());
							System.arraycopy(connOpenRsp.getData(), 0, IVMaterial, connOpenReq.getLength(), connOpenRsp.getLength());

							authCryptoProvider = new IACryptoService();
							try {
								authCryptoProvider.initializeCryptoContext(mParent.getOptions().getCryptoContext(), mCryptoKey, IVMaterial);
							} catch (IACryptoServiceException e) {
								throw new IAClientException("ERR_SRVCHAN_CRYPTOSERVICE_INIT", e);
							}

							data = new byte[1 + IVMaterial.length + dataLen];

							data[dataOff++] = (byte) IVMaterial.length;
							System.arraycopy(IVMaterial, 0, data, dataOff, IVMaterial.length);
							dataOff += IVMaterial.length;
						}
						else {
							data = new byte[(0 == dataLen) ? 2 : dataLen];
						}

						if (null != userNameBin) {
							System.arraycopy(userNameBin, 0, data, dataOff, userNameBin.length);
							dataOff += userNameBin.length + 2;
						}
						if (null != computerNameBin) {
							System.arraycopy(computerNameBin, 0, data, dataOff, computerNameBin.length);
							dataOff += computerNameBin.length + 2;
						}
						if (null != applicationNameBin) {
							System.arraycopy(applicationNameBin, 0, data, dataOff, applicationNameBin.length);
							dataOff += applicationNameBin.length + 2;
						}
						if (null != localAddressBin) {
							System.arraycopy(localAddressBin, 0, data, dataOff, localAddressBin.length);
							dataOff += localAddressBin.length + 2;
						}

						Records.SConnOpenExReq connOpenExReq = new Records.SConnOpenExReq();

						connOpenExReq.setSize(47 + data.length - 2);
						connOpenExReq.setReqId(RequestId.CS_CONN_OPEN);
						connOpenExReq.setReqSubId(ConnOpenSubId.COPN_CLIENTREQ2);

						connOpenExReq.setCryptKeyType(mCryptoKeyType);
						connOpenExReq.setCryptAlgId(mParent.getOptions().getCryptoContext().getAlgorithmId());
						connOpenExReq.setCryptKeySize(mParent.getOptions().getCryptoContext().getKeySize());
						connOpenExReq.setCryptModeId(mParent.getOptions().getCryptoContext().getModeId());
						connOpenExReq.setCryptBlockSize(mParent.getOptions().getCryptoContext().getBlockSize());

						connOpenExReq.setVersion((IACPluginCreator.getPluginApiGeneration() << 16) | IACPluginCreator.getPublicKeySequence());
						connOpenExReq.setPlatform(Platform.IAPLT_JAVA_15);
						connOpenExReq.setUserName(null != userNameBin);
						connOpenExReq.setComputerName(null != computerNameBin);
						connOpenExReq.setClientVersion(null != applicationNameBin);
						connOpenExReq.setClientAddress(null != localAddressBin);
						connOpenExReq.setSoftwareVersion(mSoftwareVersion);

						if (ServerVersion.VER_9_8.ordinal() <= mServerVersion.ordinal() && 32768 < mParent.getOptions().getMaxIOPayloadSize() + MAX_OBJ_IO_HDR_SIZE) {
							connOpenExReq.setMaxExNetBlocks(((mParent.getOptions().getMaxIOPayloadSize() + MAX_OBJ_IO_HDR_SIZE) / 32768) - 1);
						}

						connOpenExReq.setTrafficEncrypted(IASessionProtocol.SECURED == mNode.getProtocol());

						connOpenExReq.setData(data);

						mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "Sending SConnOpenExReq request... (" +
								"rLen={0}, " +
								"reqId={1}, " +
								"reqSubId={2}, " +
								"cryptKeyType={3}, " +
								"cryptAlgId={4}, " +
								"cryptKeySize={5}, " +
								"cryptModeId={6}, " +
								"cryptBlockSize={7}, " +
								"ver=0x{8}, " +
								"platform={9}, " +
								"hasUserName={10}, " +
								"hasComputerName={11}, " +
								"hasClientVersion={12}, " +
								"hasClientAddress={13}, " +
								"maxExNetBlocks={14}, " +
								"softwareVer={15}, " +
								"trafficEncrypted={16}" +
								")",
								new Object[]{
										Integer.toString(connOpenExReq.getSize()),
										connOpenExReq.getReqId(),
										connOpenExReq.getReqSubId(),
										connOpenExReq.getCryptKeyType(),
										connOpenExReq.getCryptAlgId(),
										connOpenExReq.getCryptKeySize(),
										connOpenExReq.getCryptModeId(),
										connOpenExReq.getCryptBlockSize(),
										Convert.intToHex(connOpenExReq.getVersion()),
										connOpenExReq.getPlatform(),
										connOpenExReq.hasUserName(),
										connOpenExReq.hasComputerName(),
										connOpenExReq.hasClientVersion(),
										connOpenExReq.hasClientAddress(),
										connOpenExReq.getMaxExNetBlocks(),
										Short.toString(connOpenExReq.getSoftwareVersion()),
										connOpenExReq.isTrafficEncrypted()
								});

						if (null != authCryptoProvider) {
							byte[] cryptedData = connOpenExReq.getAuthData(authCryptoProvider.getBlockSize());
							byte[] encryptedData;

							try {
								encryptedData = authCryptoProvider.authTransform(cryptedData);
							} catch (IACryptoServiceException e) {
								throw new IAClientException("ERR_SRVCHAN_CRYPTOSERVICE_ENCRYT", e);
							}
							connOpenExReq.setAuthData(encryptedData);
						}

						connOpenExReq.write(mSocketOutStream);
					} catch (LoginException e) {
						mState = State.DISCONNECTED;
						throw e;
					} catch (IAClientException e) {
						mState = State.DISCONNECTED;
						throw e;
					} catch (IOException e) {
						mState = State.DISCONNECTED;
						throw e;
					} catch (RuntimeException e) {
						mState = State.DISCONNECTED;
						throw e;
					}

					Records.SConnOpenExRsp connOpenExRsp = new Records.SConnOpenExRsp();
					try {
						mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "Reading server acknowledge message (CS_CONN_OPEN:COPN_SERVERACK)...");
						try {
							if (!connOpenExRsp.read(mSocketInStream, authCryptoProvider)) {
								throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN");
							}
						} catch (IACryptoServiceException e) {
							throw new IAClientException("ERR_SRVCHAN_CRYPTOSERVICE_DECRYT", e);
						} finally {
							mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "Server confirmation unencrypted message (CS_CONN_OPEN:COPN_SERVERACK): " +
											"rLen={0}, " +
											"rspId={1}, " +
											"rspSubId={2}, " +
											"status={3})",
									new Object[]{
											Integer.toString(connOpenExRsp.getSize()),
											connOpenExRsp.getRspId(),
											connOpenExRsp.getRspSubId(),
											IAServerErrors.getName(connOpenExRsp.getStatus())
									});
						}

						if (RequestId.CS_CONN_OPEN != connOpenExRsp.getRspId()) {
							throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQID", RequestId.CS_CONN_OPEN);
						}
						if (ConnOpenSubId.COPN_SERVERACK != connOpenExRsp.getRspSubId()) {
							switch (connOpenExRsp.getRspSubId()) {
								case COPN_CLIENTDENY:
									throw new LoginException(getResourceString("ERR_AUTH_INVDATA"));
								case COPN_CLIENTLOCK:
									throw new LoginException(getResourceString("ERR_AUTH_ACCOUNTLOCKED"));
								default:
									throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQSUBID", ConnOpenSubId.COPN_SERVERACK);
							}
						}
						if (0 != connOpenExRsp.getStatus()) {
							throw new IAClientException("ERR_SRVCHAN_SRVERR_CONNOPENEX", IAServerErrors.getMessage(connOpenExRsp.getStatus()));
						}

						mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "Server confirmation decrypted message (CS_CONN_OPEN:COPN_SERVERACK): "
										+ "version={0}, "
										+ "auditRequired={1}, "
										+ "maxExNetBlocks={2}, "
										+ "trafficEncrypted={3}, "
										+ "hasAuthData={4})",
								new Object[]{
										Integer.toString(connOpenExRsp.getVersion()),
										connOpenExRsp.isAuditRequired(),
										connOpenExRsp.getMaxExNetBlocks(),
										connOpenExRsp.isTrafficEncrypted(),
										connOpenExRsp.hasAuthData()
								});

						if (0 != connOpenExRsp.getVersion()) {
							throw new IAClientException("ERR_SRVCHAN_NOTAUTHENTIC");
						}

						mAuditLogRequired = connOpenExRsp.isAuditRequired();
						mTrafficEncrypted = connOpenExRsp.isTrafficEncrypted();
						if (ServerVersion.VER_9_8.ordinal() <= mServerVersion.ordinal()) {
							mMaxIOPayloadSize = ((connOpenExRsp.getMaxExNetBlocks() + 1) * 32768) - MAX_OBJ_IO_HDR_SIZE;
						}
						mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "Negotiated max I/O payload size set to {0} bytes", Integer.toString(mMaxIOPayloadSize));

						if (connOpenExRsp.hasAuthData()) {
							byte[] authInfo = connOpenExRsp.getAuthData();
							G1XmlTraffic.Response response;

							try {
								try (ByteArrayInputStream authInfoInStream = new ByteArrayInputStream(authInfo)) {
									response = (G1XmlTraffic.Response) mG1ResponseSerializer.fromXML(authInfoInStream);
								}
							} catch (IOException e) {
								throw new IAClientException("ERR_SRVCHAN_G1READRSP_DESERIALIZE", e);
							}

							if (null == response.getType()) {
								throw new IAClientException("ERR_SRVCHAN_G1READRSP_NOSRVRSP");
							}
							else if (response.getType().equals(G1XmlTraffic.Error.class)) {
								G1XmlTraffic.Error err = response.getOperation(G1XmlTraffic.Error.class);
								throw new IAClientException("ERR_SRVCHAN_G1READRSP_PROCREQ", IAServerErrors.getName(err.getStatus()), err.getMessage());
							}
							else if (!response.getType().equals(G1XmlTraffic.AuthenticateRsp.class)) {
								throw new IAClientException("ERR_SRVCHAN_G1READRSP_UNEXPECTED", response.getType());
							}

							authenticateRsp = response.getOperation(G1XmlTraffic.AuthenticateRsp.class);
						}
					} catch (IAClientException e) {
						mState = State.DISCONNECTED;
						throw e;
					} catch (IOException e) {
						mState = State.DISCONNECTED;
						throw e;
					} catch (RuntimeException e) {
						mState = State.DISCONNECTED;
						throw e;
					}
				}
				else {
					mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "Version 6.x or lower Server responded. Using normal authentication...");
					mServerVersion = ServerVersion.VER_6_OR_LOWER;

					connOpenReq = new Records.SConnOpenReq();

					try {
						connOpenReq.setSize(9);
						connOpenReq.setReqId(RequestId.CS_CONN_OPEN);
						connOpenReq.setReqSubId(ConnOpenSubId.COPN_CLIENTACK);

						mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "Sending SConnOpen acknowledge request (CS_CONN_OPEN:COPN_CLIENTACK)... (" +
										"rLen={0}, " +
										"reqId={1}, " +
										"reqSubId={2})",
								new Object[]{
										Integer.toString(connOpenReq.getSize()),
										connOpenReq.getReqId(),
										connOpenReq.getReqSubId()
								});

						connOpenReq.write(mSocketOutStream);
						mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "SConnOpen acknowledge request (CS_CONN_OPEN:COPN_CLIENTACK) sent.");
					} catch (IOException e) {
						mState = State.DISCONNECTED;
						throw e;
					} catch (RuntimeException e) {
						mState = State.DISCONNECTED;
						throw e;
					}

					connOpenRsp = new Records.SConnOpenRsp();

					mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "Reading server confirmation response SConnOpen (CS_CONN_OPEN:COPN_SERVERACK)...");
					try {
						try {
							if (!connOpenRsp.read(mSocketInStream)) {
								throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN");
							}
						} finally {
							mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "Server confirmation message SConnOpenRsp: " +
											"rLen={0}, " +
											"rspId={1}, " +
											"rspSubId={2}",
									new Object[]{
											Integer.toString(connOpenRsp.getSize()),
											connOpenRsp.getRspId(),
											connOpenRsp.getRspSubId()
									});
						}

						if (RequestId.CS_CONN_OPEN != connOpenRsp.getRspId()) {
							throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQID", RequestId.CS_CONN_OPEN);
						}
						else if (ConnOpenSubId.COPN_SERVERACK != connOpenRsp.getRspSubId()) {
							throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQSUBID", ConnOpenSubId.COPN_SERVERACK);
						}
					} catch (IAClientException e) {
						mState = State.DISCONNECTED;
						throw e;
					} catch (IOException e) {
						mState = State.DISCONNECTED;
						throw e;
					} catch (RuntimeException e) {
						mState = State.DISCONNECTED;
						throw e;
					}
				}

				mImpersonalizationUserName = impersonalizationUserName;
				mUserName = userName;
				mAuthenticationType = authType;
				mAuthenticationData = (null == authData) ? new byte[0] : authData;
				mKerberosContext = kerberosContext;

				// Set the context for the session.
				mParent.setContext(new IASessionContext(this));
				mParent.setAuthenticationData(mAuthenticationData.clone());

				// Set session properties.
				setProperties(authenticateRsp);

				mState = State.AUTHENTICATED;

				// Pass context to the hosting application.
				AuthenticatedEvent e = new AuthenticatedEvent(mParent, mParent.getContext());
				mParent.onAuthenticated(e);

				mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "Connection acknowledged! Enumerating compression library plugins...");
				pluginEnumLibraries();
			}
		} finally {
			mLog.exiting(this.getClass().getName(), "connectionOpen");
		}
	}
}
