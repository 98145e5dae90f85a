package com.renlador.imisarc.client;

import com.renlador.IAutoCloseable;
import com.renlador.annotation.Nullable;
import java.io.File;
import java.io.FileInputStream;
import java.net.Socket;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * Holds the session properties derived from authentication and supplies the key and trust managers
 * that route client certificate choice and server certificate trust through the session's
 * connecting callback.
 */
class IAServerChannel implements IAutoCloseable {
    private IAClientLogger mLog;

    private IASession mParent;
    private String mUserName;

    private Map<String, Object> mProperties;

    private ServerVersion mServerVersion;

    private boolean mAuditLogSupported, mAuditLogRequired;

    private ConnectingEvent mConnectingEvent;

    /**
     * Version defaults are written first so that any service info sent by the server replaces
     * them. A null rsp leaves only the audit flags and these defaults. A version with no case here
     * keeps whatever ServiceVersion and ServiceName the map already held.
     */
    void setProperties(@Nullable G1XmlTraffic.AuthenticateRsp rsp) {
        mProperties.put("AuditLogRequired", this.mAuditLogRequired);
        mProperties.put("AuditLogSupported", this.mAuditLogSupported);

        switch (mServerVersion) {
            case VER_6_OR_LOWER:
                mProperties.put("ServiceVersion", 460L);
                mProperties.put("ServiceName", "IMiS/ARChive Storage Server 6.x");
                break;
            case VER_7:
                mProperties.put("ServiceVersion", 530L);
                mProperties.put("ServiceName", "IMiS/ARChive Storage Server 7.x");
                break;
            case VER_8:
                mProperties.put("ServiceVersion", 580L);
                mProperties.put("ServiceName", "IMiS/ARChive Storage Server 8.x");
                break;
            case VER_9_0:
                mProperties.put("ServiceVersion", 590L);
                mProperties.put("ServiceName", "IMiS/ARChive Storage Server 9.x");
                break;
            case VER_9_7:
                mProperties.put("ServiceVersion", 670L);
                mProperties.put("ServiceName", "IMiS/ARChive Storage Server 9.7.x");
                break;
            case VER_9_8:
                mProperties.put("ServiceVersion", 685L);
                mProperties.put("ServiceName", "IMiS/ARChive Storage Server 9.8.x");
                break;
        }

        if (null != rsp) {
            G1XmlTraffic.ServiceInfo serviceInfo = rsp.getServiceInfo();

            if (null != serviceInfo) {
                mProperties.put("ServiceVersion", serviceInfo.getVersion());
                mProperties.put("ServiceName", serviceInfo.getName());
            }

            G1XmlTraffic.SessionInfo sessionInfo = rsp.getSessionInfo();

            if (null != sessionInfo) {
                // Only these five capabilities are copied, and anything else the server reports is
                // dropped. The version gates compare enum ordinals, so they rely on ServerVersion
                // constants being declared from oldest to newest.
                Set<IASessionCapabilities> propCaps = EnumSet.noneOf(IASessionCapabilities.class);

                if (sessionInfo.getCapabilities().contains(IASessionCapabilities.AUDIT_QUERY))
                    propCaps.add(IASessionCapabilities.AUDIT_QUERY);

                if (sessionInfo.getCapabilities().contains(IASessionCapabilities.IMPORT_EXPORT))
                    propCaps.add(IASessionCapabilities.IMPORT_EXPORT);

                // Content management counts only from VER_9_8 upward, even if an older server
                // advertises it.
                if (sessionInfo.getCapabilities().contains(IASessionCapabilities.CONTENT_MANAGEMENT)
                        && ServerVersion.VER_9_8.ordinal() <= mServerVersion.ordinal())
                    propCaps.add(IASessionCapabilities.CONTENT_MANAGEMENT);

                if (sessionInfo.getCapabilities().contains(IASessionCapabilities.REPORTS))
                    propCaps.add(IASessionCapabilities.REPORTS);

                // Draft management counts only from VER_9_9 upward.
                if (sessionInfo.getCapabilities().contains(IASessionCapabilities.DRAFT_MANAGEMENT)
                        && ServerVersion.VER_9_9.ordinal() <= mServerVersion.ordinal())
                    propCaps.add(IASessionCapabilities.DRAFT_MANAGEMENT);

                mProperties.put("Capabilities", propCaps);
                mProperties.put("ClassHierarchyDelimiter", sessionInfo.getClassDelimiter());
                mProperties.put("DocumentHierarchyDelimiter", sessionInfo.getDocumentDelimiter());
                mProperties.put("FolderHierarchyDelimiter", sessionInfo.getFolderDelimiter());
                mProperties.put("RootEffectiveRights", new ReadOnlyACLEntry(new G1XmlTraffic.ReadACLEntry(null, mUserName, sessionInfo.getRootEffectiveRights())));

                // The map is not cleared, so a null subject keeps any earlier account value.
                if (null != sessionInfo.getSubject())
                    mProperties.put("AuthenticatedUserAccount", sessionInfo.getSubject());
            }
        }
    }

    /**
     * Client-side only; the server-side methods throw. The key store lives in memory and is
     * rebuilt on each chooseClientAlias call.
     */
    private class SSLKeyManager implements X509KeyManager {
        private final char[] KEY_STORE_PASSWORD = "password".toCharArray();
        private final String KEY_ENTRY_ALIAS = "localcertificate";
        private final char[] KEY_ENTRY_PASSWORD = "password".toCharArray();

        private KeyStore mKeyStore;

        public String[] getClientAliases(String s, Principal[] principals) {
            throw new UnsupportedOperationException();
        }

        public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
            String rtnVal = null;

            mLog.entering(getClass().getName(), "chooseClientAlias", new Object[]{Arrays.toString(keyTypes), Arrays.toString(issuers), socket});

            try {
                X509Certificate certificate = mConnectingEvent.getLocalCertificate();
                PrivateKey privateKey = mConnectingEvent.getLocalCertificateKey();

                // The connecting callback is asked only when the parent has no connecting event
                // yet and the current event lacks a certificate or key. The new event is chained
                // to the previous one.
                if (null == mParent.getConnectingEvent()) {
                    if (null == certificate || null == privateKey) {
                        mConnectingEvent = new ConnectingEvent(mParent, mConnectingEvent, keyTypes, issuers);

                        mParent.onConnecting(mConnectingEvent);

                        certificate = mConnectingEvent.getLocalCertificate();
                        privateKey = mConnectingEvent.getLocalCertificateKey();
                    }
                }

                if (null != certificate && null != privateKey) {
                    try {
                        // Loading with a null stream creates an empty store, which then holds the
                        // single entry under the fixed alias read back by getCertificateChain and
                        // getPrivateKey.
                        mKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());

                        mKeyStore.load(null, KEY_STORE_PASSWORD);

                        mKeyStore.setKeyEntry(KEY_ENTRY_ALIAS, privateKey, KEY_ENTRY_PASSWORD, new X509Certificate[]{certificate});

                        rtnVal = KEY_ENTRY_ALIAS;
                    } catch (Throwable e) {
                        mLog.logEntry(Level.FINEST, getClass().getName(), "chooseClientAlias", "INF_SRVCHAN_SSLLOCALCERTSTORAGEFAILED", e.getMessage());
                        mLog.logError(Level.WARNING, getClass().getName(), "chooseClientAlias", e);
                    } finally {
                        // On failure the half-built store is dropped and null is returned, so no
                        // client certificate is offered.
                        if (null == rtnVal)
                            mKeyStore = null;
                    }
                }
            } finally {
                mLog.exiting(getClass().getName(), "chooseClientAlias", rtnVal);
            }

            return rtnVal;
        }

        public String[] getServerAliases(String s, Principal[] principals) {
            throw new UnsupportedOperationException();
        }

        public String chooseServerAlias(String s, Principal[] principals, Socket socket) {
            throw new UnsupportedOperationException();
        }

        /**
         * Valid only after chooseClientAlias has returned this alias. Otherwise mKeyStore or the
         * chain it returns is null. Non-X.509 entries are left out of the result.
         */
        public X509Certificate[] getCertificateChain(String s) {
            X509Certificate[] rtnVal = null;

            mLog.entering(getClass().getName(), "getCertificateChain", s);

            try {
                List<X509Certificate> certificates = new ArrayList<>();

                for (Certificate certificate : mKeyStore.getCertificateChain(s))
                    if (certificate instanceof X509Certificate)
                        certificates.add((X509Certificate) certificate);

                rtnVal = certificates.toArray(new X509Certificate[certificates.size()]);
            } catch (KeyStoreException e) {
                // The interface declares no checked exceptions, so the key store error is rethrown
                // unchecked.
                throw new RuntimeException(e);
            } finally {
                mLog.exiting(getClass().getName(), "getCertificateChain", (null == rtnVal) ? "null" : MessageFormat.format("X509Certificate[{0}]", Integer.toString(rtnVal.length)));
            }

            return rtnVal;
        }

        public PrivateKey getPrivateKey(String s) {
            PrivateKey rtnVal = null;

            mLog.entering(getClass().getName(), "getPrivateKey", s);

            try {
                Key key = mKeyStore.getKey(s, KEY_ENTRY_PASSWORD);

                if (key instanceof PrivateKey)
                    rtnVal = (PrivateKey) key;
            } catch (Throwable e) {
                throw new RuntimeException(e);
            } finally {
                mLog.exiting(getClass().getName(), "getPrivateKey", (null == rtnVal) ? "null" : rtnVal.getClass());
            }

            return rtnVal;
        }
    }

    private class SSLTrustManager implements X509TrustManager {
        /**
         * replace binds tighter than +, so only the literal suffix is converted to the platform
         * separator and java.home is used as given.
         */
        public final String JRE_CACERTS_PATH = System.getProperty("java.home") + "/lib/security/cacerts".replace('/', File.separatorChar);
        public final String JRE_CACERTS_PASSWORD = "changeit";

        /**
         * An empty array means no issuer hints are advertised to the peer.
         */
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new UnsupportedOperationException();
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            mLog.entering(getClass().getName(), "checkServerTrusted", new Object[]{(null == chain) ? "null" : MessageFormat.format("X509Certificate[{0}]", Integer.toString(chain.length)), authType});

            try {
                // The X509TrustManager contract asks for IllegalArgumentException on a missing
                // chain or auth type.
                if (null == chain || 0 == chain.length)
                    throw new IllegalArgumentException("chain is null or empty array.");

                if (null == authType || 0 == authType.length())
                    throw new IllegalArgumentException("authType is null or empty string.");

                // The path is validated and the callback raised only when the parent has no
                // connecting event. Otherwise the existing event's verdict is used unchanged.
                if (null == mParent.getConnectingEvent()) {
                    boolean trusted = false;
                    Set<TrustAnchor> trustAnchors = mConnectingEvent.getTrustAnchors();

                    // Without supplied trust anchors, fall back to the JRE's cacerts key store
                    if (0 == trustAnchors.size()) {
                        // A null password from the callback falls back to the JRE default key
                        // store password.
                        char[] password = mConnectingEvent.getPasswordCallback().getPassword();

                        if (null == password)
                            password = JRE_CACERTS_PASSWORD.toCharArray();

                        KeyStore cacertsKeyStore = null;

                        try {
                            cacertsKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());

                            try (FileInputStream in = new FileInputStream(JRE_CACERTS_PATH)) {
                                cacertsKeyStore.load(in, password);
                            }

                            try {
                                for (Enumeration<String> aliases = cacertsKeyStore.aliases(); aliases.hasMoreElements(); ) {
                                    String alias = aliases.nextElement();

                                    if (cacertsKeyStore.isCertificateEntry(alias)) {
                                        Certificate certificate = cacertsKeyStore.getCertificate(alias);

                                        if (certificate instanceof X509Certificate)
                                            trustAnchors.add(new TrustAnchor((X509Certificate) certificate, null));
                                    }
                                }
                            } catch (KeyStoreException e) {
                                throw new RuntimeException(e);
                            }
                        } catch (Throwable e) {
                            mLog.logEntry(Level.FINEST, getClass().getName(), "checkServerTrusted", "INF_SRVCHAN_SSLOPENCACERTSKEYSTOREFAILED", e.getMessage());
                            mLog.logError(Level.WARNING, getClass().getName(), "checkServerTrusted", e);
                        }
                    }

                    try {
                        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

                        CertPath certPath = certificateFactory.generateCertPath(Arrays.asList(chain));

                        PKIXParameters params = new PKIXParameters(trustAnchors);

                        params.setRevocationEnabled(false);

                        CertPathValidator validator = CertPathValidator.getInstance(CertPathValidator.getDefaultType());

                        PKIXCertPathValidatorResult validatorResult = (PKIXCertPathValidatorResult) validator.validate(certPath, params);

                        trusted = true;
                    } catch (CertPathValidatorException e) {
                        // Path rejected; left untrusted for the connecting event to decide
                    } catch (Throwable e) {
                        mLog.logEntry(Level.FINEST, getClass().getName(), "checkServerTrusted", "INF_SRVCHAN_SSLREMOTECERTVALIDATIONFAILED", e.getMessage());
                        mLog.logError(Level.WARNING, getClass().getName(), "checkServerTrusted", e);
                    }

                    // The new event carries the chain, auth type and computed verdict, so the
                    // callback can see the result and override it.
                    mConnectingEvent = new ConnectingEvent(mParent, mConnectingEvent, chain, authType);
                    mConnectingEvent.setRemoteCertificateAccepted(trusted);

                    mParent.onConnecting(mConnectingEvent);
                }

                // The event's accepted flag alone decides the outcome. This holds whether it was
                // just set above or came from an earlier event.
                if (!mConnectingEvent.isRemoteCertificateAccepted())
                    throw new CertificateException("chain is not trusted by this TrustManager.");
            } finally {
                mLog.exiting(getClass().getName(), "checkServerTrusted");
            }
        }
    }
}
