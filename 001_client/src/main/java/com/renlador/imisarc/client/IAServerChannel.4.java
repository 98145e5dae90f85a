package com.renlador.imisarc.client;

import com.renlador.IAutoCloseable;
import com.renlador.io.LittleEndianDataInputStream;
import com.renlador.io.LittleEndianDataOutputStream;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.security.auth.callback.PasswordCallback;

/**
 * <p>
 * Represents the server channel.
 */
class IAServerChannel implements IAutoCloseable {

	//
	// MEMBERS
	//

	private final Object mGuard = new Object();

	private IAClientLogger mLog;
	private IASession mParent;
	private ClusterNode mNode;
	private Socket mSocket;

	private State mState;
	private CryptoKeyType mCryptoKeyType;
	private byte[] mCryptoKey;

	private ConnectingEvent mConnectingEvent;
	private HashMap<Integer, IACPluginData> mPluginDatas;

	private HashMap<Integer, IAObjectDataInputStream> mObjDataInStreams;
	private HashMap<Integer, IAObjectDataOutputStream> mObjDataOutStreams;
	private final HashMap<Integer, AuditQueryDataInputStream> mAuditQueryDataInStreams;
	private final HashMap<Integer, Property.DataInputStream> mPropertyDataInStreams;
	private final HashMap<Integer, Property.DataOutputStream> mPropertyDataOutStreams;

	private LittleEndianDataInputStream mSocketInStream;
	private LittleEndianDataOutputStream mSocketOutStream;

	private ArrayList<WeakReference<IAObject>> mObjects;
	private ArrayList<WeakReference<Entity>> mEntities;
	private ArrayList<WeakReference<EntityCollection>> mEntityCollections;

	//
	// METHODS
	//

	/**
	 * @throws IAClientException
	 *             general error (SSL context, socket initialization or connection failure)
	 * @throws IOException
	 *             network error
	 */
	public void open() throws IAClientException, IOException {
		mLog.entering(this.getClass().getName(), "open");

		try {
			synchronized (mGuard) {
				if (this.isConnected()) {
					mLog.logEntry(Level.FINEST,
							this.getClass().getName(),
							"open",
							"Server channel ({0}, {1}) already opened. Closing server channel...",
							new Object[] {mNode.getSocketAddress().getAddress().getHostAddress(),
									Integer.toString(mNode.getSocketAddress().getPort())});

					this.close();
				}

				int defaultSocketTimeout = 0;
				try {
					String str = System.getProperty("imis.imisarc.client.socketTimeout");
					if (null != str) {
						defaultSocketTimeout = Integer.parseInt(str.trim());
						if (0 > defaultSocketTimeout)
							defaultSocketTimeout = 0;
					}
				} catch (Throwable t) {
				}

				mLog.logEntry(Level.FINEST,
						this.getClass().getName(),
						"open",
						"Initializing server channel ({0}, {1})...",
						new Object[] {mNode.getSocketAddress().getAddress().getHostAddress(),
								Integer.toString(mNode.getSocketAddress().getPort())});

				try {
					Inet4Address ipV4 = mParent.getOptions().getOutboundAddress();
					Inet6Address ipV6 = mParent.getOptions().getOutboundAddressV6();

					if (IASessionProtocol.SECURED == mNode.getProtocol()) {
						TrustManager[] trm = new TrustManager[] {new SSLTrustManager()};
						KeyManager[] km = new KeyManager[] {new SSLKeyManager()};
						SSLContext sc;
						try {
							sc = SSLContext.getInstance("SSL");
						} catch (NoSuchAlgorithmException e) {
							throw new RuntimeException(e);
						}
						try {
							sc.init(km, trm, null);
						} catch (KeyManagementException e) {
							throw new IAClientException("ERR_SRVCHAN_SSLCONTEXT", e);
						}
						SSLSocketFactory ssf = sc.getSocketFactory();

						if ((mNode.getSocketAddress().getAddress() instanceof Inet4Address) && (null != ipV4)) {
							mSocket = ssf.createSocket(mNode.getSocketAddress().getHostName(),
									mNode.getSocketAddress().getPort(),
									ipV4,
									0);
						} else if ((mNode.getSocketAddress().getAddress() instanceof Inet6Address) && (null != ipV6)) {
							mSocket = ssf.createSocket(mNode.getSocketAddress().getHostName(),
									mNode.getSocketAddress().getPort(),
									ipV6,
									0);
						} else {
							mSocket = ssf.createSocket(mNode.getSocketAddress().getHostName(),
									mNode.getSocketAddress().getPort());
						}

					} else {
						mSocket = new Socket();

						if ((mNode.getSocketAddress().getAddress() instanceof Inet4Address) && (null != ipV4)) {
							mSocket.bind(new InetSocketAddress(ipV4, 0));
						} else if ((mNode.getSocketAddress().getAddress() instanceof Inet6Address) && (null != ipV6)) {
							mSocket.bind(new InetSocketAddress(ipV6, 0));
						}
					}

					// unset keep-alive
					Boolean oldKeepAlive = mSocket.getKeepAlive();
					mSocket.setKeepAlive(false);
					mLog.logEntry(Level.FINEST,
							this.getClass().getName(),
							"open",
							"Socket.KeepAlive set to {0} (previous value {1}).",
							new Object[] {Boolean.valueOf(mSocket.getKeepAlive()),
									oldKeepAlive});

					// set socket receive buffer size
					Integer receiveBufferSize = Integer.valueOf(mSocket.getReceiveBufferSize());
					int minReceive = 32768 + Math.max(24, 19);
					if (receiveBufferSize.intValue() < minReceive)
						mSocket.setReceiveBufferSize(minReceive);
					mLog.logEntry(Level.FINEST,
							this.getClass().getName(),
							"open",
							"Socket.ReceiveBufferSize set to {0} (previous value {1}).",
							new Object[] {Integer.toString(mSocket.getReceiveBufferSize()),
									Integer.toString(receiveBufferSize.intValue())});

					// set socket send buffer size
					Integer sendBufferSize = Integer.valueOf(mSocket.getSendBufferSize());
					int minSend = 32768 + Math.max(20, 19);
					if (sendBufferSize.intValue() < minSend)
						mSocket.setSendBufferSize(minSend);
					mLog.logEntry(Level.FINEST,
							this.getClass().getName(),
							"open",
							"Socket.SendBufferSize set to {0} (previous value {1}).",
							new Object[] {Integer.toString(mSocket.getSendBufferSize()),
									Integer.toString(sendBufferSize.intValue())});

					// set socket no delay property
					Boolean oldTcpNoDelay = mSocket.getTcpNoDelay();
					mSocket.setTcpNoDelay(true);
					mLog.logEntry(Level.FINEST,
							this.getClass().getName(),
							"open",
							"Socket.TcpNoDelay set to {0} (previous value {1}).",
							new Object[] {Boolean.valueOf(mSocket.getTcpNoDelay()),
									oldTcpNoDelay});

					// set socket read timeout
					if (mSocket.getSoTimeout() != defaultSocketTimeout) {
						Integer oldSocketTimeout = Integer.valueOf(mSocket.getSoTimeout());
						mSocket.setSoTimeout(defaultSocketTimeout);
						mLog.logEntry(Level.FINEST,
								this.getClass().getName(),
								"open",
								"Socket.SoTimeout set to {0} (previous value {1}).",
								new Object[] {Integer.toString(mSocket.getSoTimeout()),
										Integer.toString(oldSocketTimeout.intValue())});
					}

					// set socket reuse address property
					Boolean oldReuseAddress = mSocket.getReuseAddress();
					mSocket.setReuseAddress(true);
					mLog.logEntry(Level.FINEST,
							this.getClass().getName(),
							"open",
							"Socket.ReuseAddress set to {0} (previous value {1}).",
							new Object[] {Boolean.valueOf(mSocket.getReuseAddress()),
									oldReuseAddress});

					// connecting event
					if (null == mParent.getConnectingEvent()) {
						mConnectingEvent =
								new ConnectingEvent(mParent, this, mSocket, new PasswordCallback(
										getResourceString("INF_PASSWORD_CACERTS"),
										false));
						mConnectingEvent.setLocalCertificate(mParent.getOptions().getLocalCertificate());
						mConnectingEvent.setLocalCertificateKey(mParent.getOptions().getLocalCertificateKey());
						mParent.onConnecting(mConnectingEvent);
					}

					// log supported SSL protocols
					if (IASessionProtocol.SECURED == mNode.getProtocol()) {
						mLog.logEntry(Level.FINEST,
								this.getClass().getName(),
								"open",
								"SSLSocket.SupportedProtocols set to {0}",
								Arrays.toString(((SSLSocket) mSocket).getSupportedProtocols()));

						// set SSL protocols
						String[] oldSslProtocols = ((SSLSocket) mSocket).getEnabledProtocols();
						((SSLSocket) mSocket).setEnabledProtocols(mConnectingEvent.getSslProtocols());
						mLog.logEntry(Level.FINEST,
								this.getClass().getName(),
								"open",
								"SSLSocket.EnabledProtocols set to {0} (previous value {1}).",
								new Object[] {Arrays.toString(((SSLSocket) mSocket).getEnabledProtocols()),
										Arrays.toString(oldSslProtocols)});
					}

				} catch (SocketException e) {
					if (null != mSocket) {
						try {
							mSocket.close();
						} catch (Throwable t) {
						}
						mSocket = null;
					}
					throw new IAClientException("ERR_SRVCHAN_SOCKINIT", e);
				}
				mLog.logEntry(Level.FINEST,
						this.getClass().getName(),
						"open",
						"Server channel ({0}, {1}) successfully initialized.",
						new Object[] {mNode.getSocketAddress().getAddress().getHostAddress(),
								Integer.toString(mNode.getSocketAddress().getPort())});

				mLog.logEntry(Level.FINEST,
						this.getClass().getName(),
						"open",
						"Connecting server channel ({0}, {1})...",
						new Object[] {mNode.getSocketAddress().getAddress().getHostAddress(),
								Integer.toString(mNode.getSocketAddress().getPort())});

				try {
					if (IASessionProtocol.SECURED == mNode.getProtocol()) {
						((SSLSocket) mSocket).setUseClientMode(true);
						((SSLSocket) mSocket).startHandshake();
					} else {
						mSocket.connect(mNode.getSocketAddress(), defaultSocketTimeout);
					}
					mLog.logEntry(Level.FINEST,
							this.getClass().getName(),
							"open",
							"Binding OUTPUT stream (Socket.getOutputStream())...");
					mSocketOutStream =
							new LittleEndianDataOutputStream(new BufferedOutputStream(mSocket.getOutputStream(),
									mSocket.getSendBufferSize()));
					mLog.logEntry(Level.FINEST,
							this.getClass().getName(),
							"open",
							"Binding INPUT stream (Socket.getInputStream())...");
					mSocketInStream = new LittleEndianDataInputStream(mSocket.getInputStream());
					mLog.logEntry(Level.FINEST,
							this.getClass().getName(),
							"open",
							"Server channel ({0}, {1}) successfully connected.",
							new Object[] {mNode.getSocketAddress().getAddress().getHostAddress(),
									Integer.toString(mNode.getSocketAddress().getPort())});

					mParent.setConnectingEvent(mConnectingEvent);
					mState = State.CONNECTED;

				} catch (IOException e) {
					throw new IAClientException("ERR_SRVCHAN_SOCKCONN", e);
				}
			} // synchronized
		} finally {
			mLog.exiting(this.getClass().getName(), "open");
		}
	}

	@Override
	public void close() {
		mLog.entering(this.getClass().getName(), "close");

		boolean closeServerChannel = false;
		try {
			synchronized (mGuard) {
				closeServerChannel = (State.AUTHENTICATED == mState);
				mState = State.DISCONNECTED;
			}

			synchronized (mPropertyDataInStreams) {
				if (0 < mPropertyDataInStreams.size()) {
					mLog.logEntry(Level.FINEST,
							this.getClass().getName(),
							"close",
							"Detaching from property input streams opened on server channel ({0}, {1})...",
							new Object[] {mNode.getSocketAddress().getAddress().getHostAddress(),
									Integer.toString(mNode.getSocketAddress().getPort())});

					for (Property.DataInputStream dataInputStream : mPropertyDataInStreams.values()) {
						dataInputStream.detach();
					}
					mPropertyDataInStreams.clear();

					mLog.logEntry(Level.FINEST,
							this.getClass().getName(),
							"close",
							"Server channel ({0}, {1}) successfully detached from property input streams.",
							new Object[] {mNode.getSocketAddress().getAddress().getHostAddress(),
									Integer.toString(mNode.getSocketAddress().getPort())});
				}
			}

			synchronized (mPropertyDataOutStreams) {
				if (0 < mPropertyDataOutStreams.size()) {
					mLog.logEntry(Level.FINEST,
							this.getClass().getName(),
							"close",
							"Detaching from property output streams opened on server channel ({0}, {1})...",
							new Object[] {mNode.getSocketAddress().getAddress().getHostAddress(),
									Integer.toString(mNode.getSocketAddress().getPort())});

					for (Property.DataOutputStream dataOutputStream : mPropertyDataOutStreams.values()) {
						dataOutputStream.detach();
					}
					mPropertyDataOutStreams.clear();

					mLog.logEntry(Level.FINEST,
							this.getClass().getName(),
							"close",
							"Server channel ({0}, {1}) successfully detached from property output streams.",
							new Object[] {mNode.getSocketAddress().getAddress().getHostAddress(),
									Integer.toString(mNode.getSocketAddress().getPort())});
				}
			}

			synchronized (mAuditQueryDataInStreams) {
				if (0 < mAuditQueryDataInStreams.size()) {
					mLog.logEntry(Level.FINEST,
							this.getClass().getName(),
							"close",
							"Detaching from audit query input streams opened on server channel ({0}, {1})...",
							new Object[] {mNode.getSocketAddress().getAddress().getHostAddress(),
									Integer.toString(mNode.getSocketAddress().getPort())});

					for (AuditQueryDataInputStream auditQueryDataInputStream : mAuditQueryDataInStreams.values()) {
						auditQueryDataInputStream.detach();
					}
					mAuditQueryDataInStreams.clear();

					mLog.logEntry(Level.FINEST,
							this.getClass().getName(),
							"close",
							"Server channel ({0}, {1}) successfully detached from audit query input streams.",
							new Object[] {mNode.getSocketAddress().getAddress().getHostAddress(),
									Integer.toString(mNode.getSocketAddress().getPort())});
				}
			}

			synchronized (mGuard) {
				if (!this.isClosed()) {

					if (0 < mObjects.size()) {
						mLog.logEntry(Level.FINEST,
								this.getClass().getName(),
								"close",
								"Closing objects opened on server ({0}, {1})...",
								new Object[] {mNode.getSocketAddress().getAddress().getHostAddress(),
										Integer.toString(mNode.getSocketAddress().getPort())});

						for (int i = mObjects.size() - 1; i >= 0; --i) {
							IAObject iaObject = mObjects.get(i).get();
							if (null != iaObject) {
								try {
									iaObject.close();
								} catch (Throwable t) {
								}
								iaObject = null;
							}
						}
						mObjects.clear();
						mLog.logEntry(Level.FINEST,
								this.getClass().getName(),
								"close",
								"Objects opened on server ({0}, {1}) successfully closed.",
								new Object[] {mNode.getSocketAddress().getAddress().getHostAddress(),
										Integer.toString(mNode.getSocketAddress().getPort())});
					}

					if (0 < mEntities.size()) {
						mLog.logEntry(Level.FINEST,
								this.getClass().getName(),
								"close",
								"Closing entities opened on server ({0}, {1})...",
								new Object[] {mNode.getSocketAddress().getAddress().getHostAddress(),
										Integer.toString(mNode.getSocketAddress().getPort())});

						for (int i = mEntities.size() - 1; i >= 0; --i) {
							Entity entity = mEntities.get(i).get();
							if (null != entity) {
								try {
									entity.close();
								} catch (Throwable t) {
								}
								entity = null;
							}
						}
						mEntities.clear();

						mLog.logEntry(Level.FINEST,
								this.getClass().getName(),
								"close",
								"Entities opened on server ({0}, {1}) successfully closed.",
								new Object[] {mNode.getSocketAddress().getAddress().getHostAddress(),
										Integer.toString(mNode.getSocketAddress().getPort())});
					}

					if (0 < mEntityCollections.size()) {
						mLog.logEntry(Level.FINEST,
								this.getClass().getName(),
								"close",
								"Closing entity collections opened on server ({0}, {1})...",
								new Object[] {mNode.getSocketAddress().getAddress().getHostAddress(),
										Integer.toString(mNode.getSocketAddress().getPort())});

						for (int i = mEntityCollections.size() - 1; i >= 0; --i) {
							EntityCollection entityCollection = mEntityCollections.get(i).get();
							if (null != entityCollection) {
								try {
									entityCollection.close();
								} catch (Throwable t) {
								}
								entityCollection = null;
							}
						}
						mEntityCollections.clear();

						mLog.logEntry(Level.FINEST,
								this.getClass().getName(),
								"close",
								"Entity collections opened on server ({0}, {1}) successfully closed.",
								new Object[] {mNode.getSocketAddress().getAddress().getHostAddress(),
										Integer.toString(mNode.getSocketAddress().getPort())});
					}

					if (closeServerChannel) {
						try {
							mLog.logEntry(Level.FINEST,
									this.getClass().getName(),
									"close",
									"Closing connection on server ({0}, {1})...",
									new Object[] {mNode.getSocketAddress().getAddress().getHostAddress(),
											Integer.toString(mNode.getSocketAddress().getPort())});

							this.connectionClose();

							mLog.logEntry(Level.FINEST,
									this.getClass().getName(),
									"close",
									"Connection on server ({0}, {1}) successfully closed.",
									new Object[] {mNode.getSocketAddress().getAddress().getHostAddress(),
											Integer.toString(mNode.getSocketAddress().getPort())});

						} catch (IOException e) {
							mLog.logEntry(Level.FINEST,
									this.getClass().getName(),
									"close",
									"Connection to server ({0}, {1}) is broken (Reason: {2}).",
									new Object[] {mNode.getSocketAddress().getAddress().getHostAddress(),
											Integer.toString(mNode.getSocketAddress().getPort()),
											e.getMessage()});
							mLog.logError(Level.FINEST, this.getClass().getName(), "close", e);

						} catch (Exception e) {
							mLog.logEntry(Level.FINEST,
									this.getClass().getName(),
									"close",
									"Error while closing connection to server ({0}, {1}) (Reason: {2}).",
									new Object[] {mNode.getSocketAddress().getAddress().getHostAddress(),
											Integer.toString(mNode.getSocketAddress().getPort()),
											e.getMessage()});
							mLog.logError(Level.FINEST, this.getClass().getName(), "close", e);
						}
					}

					mPluginDatas.clear();
					mObjDataInStreams.clear();
					mObjDataOutStreams.clear();

					mLog.logEntry(Level.FINEST,
							this.getClass().getName(),
							"close",
							"Disconnecting server channel ({0}, {1}).",
							new Object[] {mNode.getSocketAddress().getAddress().getHostAddress(),
									Integer.toString(mNode.getSocketAddress().getPort())});
					if (null != mSocketOutStream) {
						try {
							mSocketOutStream.flush();
						} catch (Throwable t) {
						}
						try {
							mSocketOutStream.close();
						} catch (Throwable t) {
						}
						mSocketOutStream = null;
						mLog.logEntry(Level.FINEST,
								this.getClass().getName(),
								"close",
								"Output stream closed.");
					}
					if (null != mSocketInStream) {
						try {
							mSocketInStream.close();
						} catch (Throwable t) {
						}
						mSocketInStream = null;
						mLog.logEntry(Level.FINEST,
								this.getClass().getName(),
								"close",
								"Input stream closed.");
					}
					if ((!mSocket.isClosed()) && mSocket.isConnected()) {
						if (!mSocket.isOutputShutdown()) {
							try {
								mSocket.shutdownOutput();
							} catch (Throwable t) {
							}
							mLog.logEntry(Level.FINEST,
									this.getClass().getName(),
									"close",
									"Socket output disabled.",
									mSocket);
						}
						if (!mSocket.isInputShutdown()) {
							try {
								mSocket.shutdownInput();
							} catch (Throwable t) {
							}
							mLog.logEntry(Level.FINEST,
									this.getClass().getName(),
									"close",
									"Socket input disabled.",
									mSocket);
						}
					}
					try {
						mSocket.close();
					} catch (Throwable t) {
					}
					mSocket = null;
					mLog.logEntry(Level.FINEST,
							this.getClass().getName(),
							"close",
							"Server channel ({0}, {1}) successfully disconnected.",
							new Object[] {mNode.getSocketAddress().getAddress().getHostAddress(),
									Integer.toString(mNode.getSocketAddress().getPort())});
				}

				mCryptoKeyType = CryptoKeyType.CRYPTO_KT_NONE;
				mCryptoKey = null;
			} // synchronized
		} finally {
			mLog.exiting(this.getClass().getName(), "close");
		}
	}

	//
	// INTERNAL CLASSES
	//

	/**
	 * <p>
	 * Represents the server channel state.
	 */
	public static enum State {
		DISCONNECTED,
		CONNECTED,
		AUTHENTICATED;
	}

}
