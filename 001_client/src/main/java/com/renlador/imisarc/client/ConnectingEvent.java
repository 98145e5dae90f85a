/*
 * Carries TLS settings and certificate data to listeners through three stages of opening a
 * session. The first constructor fills defaults from a server channel's node and the socket. Each
 * later constructor copies every field from the previous event and adds the data of its own stage,
 * so a listener's choices (protocols, trust anchors, acceptance, local certificate, cancel) carry
 * forward. Setters for arrays and sets store copies, but the getters, and so the stage
 * constructors, hand over the stored objects themselves.
 */
package com.renlador.imisarc.client;

import com.renlador.annotation.NotNull;

import java.net.Socket;
import java.net.SocketAddress;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLSocket;
import javax.security.auth.callback.PasswordCallback;

public class ConnectingEvent extends EventObject
{
    private final ConnectingStage mStage;
    private final IASessionProtocol mProtocol;
    private final SocketAddress mRemoteSocketAddress;
    private final SocketAddress mLocalSocketAddress;
    private String[] mSslProtocols;
    private Set<TrustAnchor> mTrustAnchors;
    private final PasswordCallback mPasswordCallback;
    private X509Certificate[] mRemoteCertificateChain;
    private String mAuthenticationType;
    private boolean mRemoteCertificateAccepted;
    private String mRemoteHost;
    private String[] mKeyTypes;
    private Principal[] mAcceptableIssuers;
    private X509Certificate mLocalCertificate;
    private PrivateKey mLocalCertificateKey;
    private boolean mCancel;

    /**
     * serverChannel is dereferenced through getNode(), so it must be non-null even though it is
     * not annotated. The remote address and host come from the node and the local address from the
     * socket; every other field starts empty, false or null for later stages and listeners to
     * fill.
     */
    ConnectingEvent(@NotNull Object source, IAServerChannel serverChannel, @NotNull Socket socket, PasswordCallback passwordCallback)
    {
        super(source);

        mStage = ConnectingStage.SESSION_INITIALIZATION;
        mProtocol = serverChannel.getNode().getProtocol();
        mRemoteSocketAddress = serverChannel.getNode().getSocketAddress();
        mLocalSocketAddress = socket.getLocalSocketAddress();

        // A plain socket gets an empty protocol list, and only an SSLSocket reports its enabled
        // protocols, so this field is not null after this constructor.
        mSslProtocols = (!(socket instanceof SSLSocket)) ? new String[0] : ((SSLSocket)socket).getEnabledProtocols();
        mTrustAnchors = new HashSet<TrustAnchor>();
        mPasswordCallback = passwordCallback;

        mRemoteCertificateChain = new X509Certificate[0];
        mAuthenticationType = null;
        mRemoteCertificateAccepted = false;
        mRemoteHost = serverChannel.getNode().getHost();

        mKeyTypes = new String[0];
        mAcceptableIssuers = new Principal[0];
        mLocalCertificate = null;
        mLocalCertificateKey = null;

        mCancel = false;
    }

    /**
     * Builds the remote-certificate stage from the previous event. The chain and authType are
     * stored as passed, without the empty-array substitution the third constructor applies, while
     * the accepted and cancel flags carry over so an earlier cancel is kept.
     */
    ConnectingEvent(@NotNull Object source, @NotNull ConnectingEvent e, X509Certificate[] remoteCertificateChain, String authType)
    {
        super(source);

        mStage = ConnectingStage.REMOTE_CERTIFICATE_VALIDATION;

        mProtocol = e.getProtocol();
        mRemoteSocketAddress = e.getRemoteSocketAddress();
        mLocalSocketAddress = e.getLocalSocketAddress();

        mSslProtocols = e.getSslProtocols();
        mTrustAnchors = e.getTrustAnchors();
        mPasswordCallback = e.getPasswordCallback();

        mRemoteCertificateChain = remoteCertificateChain;
        mAuthenticationType = authType;
        mRemoteCertificateAccepted = e.isRemoteCertificateAccepted();
        mRemoteHost = e.getRemoteHost();

        mKeyTypes = e.getKeyTypes();
        mAcceptableIssuers = e.getAcceptableIssuers();
        mLocalCertificate = e.getLocalCertificate();
        mLocalCertificateKey = e.getLocalCertificateKey();

        mCancel = e.cancel();
    }

    /**
     * Builds the local-certificate stage. A null keyTypes or acceptableIssuers becomes an empty
     * array, so listeners at this stage can iterate them without a null check; the remote chain
     * and acceptance come from the previous event.
     */
    ConnectingEvent(@NotNull Object source, @NotNull ConnectingEvent e, String[] keyTypes, Principal[] acceptableIssuers)
    {
        super(source);

        mStage = ConnectingStage.LOCAL_CERTIFICATE_SELECTION;

        mProtocol = e.getProtocol();
        mRemoteSocketAddress = e.getRemoteSocketAddress();
        mLocalSocketAddress = e.getLocalSocketAddress();

        mSslProtocols = e.getSslProtocols();
        mTrustAnchors = e.getTrustAnchors();
        mPasswordCallback = e.getPasswordCallback();

        mRemoteCertificateChain = e.getRemoteCertificateChain();
        mAuthenticationType = e.getAuthenticationType();
        mRemoteCertificateAccepted = e.isRemoteCertificateAccepted();
        mRemoteHost = e.getRemoteHost();

        mKeyTypes = (null == keyTypes) ? new String[0] : keyTypes;
        mAcceptableIssuers = (null == acceptableIssuers) ? new Principal[0] : acceptableIssuers;
        mLocalCertificate = e.getLocalCertificate();
        mLocalCertificateKey = e.getLocalCertificateKey();

        mCancel = e.cancel();
    }

    public ConnectingStage getStage()
    {
        return mStage;
    }

    public IASessionProtocol getProtocol()
    {
        return mProtocol;
    }

    public String getRemoteHost()
    {
        return mRemoteHost;
    }

    public SocketAddress getRemoteSocketAddress()
    {
        return mRemoteSocketAddress;
    }

    public SocketAddress getLocalSocketAddress()
    {
        return mLocalSocketAddress;
    }

    public String[] getSslProtocols()
    {
        // Returns the stored array itself, and the next stage's constructor receives this same
        // array.
        return mSslProtocols;
    }

    public void setSslProtocols(String[] value)
    {
        // Stores a clone, so later edits to the caller's array do not reach this event; null
        // becomes an empty array.
        mSslProtocols = (null == value) ? new String[0] : value.clone();
    }

    public Set<TrustAnchor> getTrustAnchors()
    {
        return mTrustAnchors;
    }

    public void setTrustAnchors(Set<TrustAnchor> value)
    {
        // Copies into a new HashSet, and null gives an empty set, so the stored set is never the
        // caller's own set.
        mTrustAnchors = (null == value) ? new HashSet<TrustAnchor>() : new HashSet<TrustAnchor>(value);
    }

    public PasswordCallback getPasswordCallback()
    {
        return mPasswordCallback;
    }

    public X509Certificate[] getRemoteCertificateChain()
    {
        return mRemoteCertificateChain;
    }

    public String getAuthenticationType()
    {
        return mAuthenticationType;
    }

    public boolean isRemoteCertificateAccepted()
    {
        return mRemoteCertificateAccepted;
    }

    /**
     * The acceptance decision set here is copied into each later stage event built from this one.
     */
    public void setRemoteCertificateAccepted(boolean value)
    {
        mRemoteCertificateAccepted = value;
    }

    public String[] getKeyTypes()
    {
        return mKeyTypes;
    }

    public Principal[] getAcceptableIssuers()
    {
        return mAcceptableIssuers;
    }

    public X509Certificate getLocalCertificate()
    {
        return mLocalCertificate;
    }

    public void setLocalCertificate(X509Certificate value)
    {
        // Certificate and key are set separately; both start null and are carried into the next
        // stage exactly as set.
        mLocalCertificate = value;
    }

    public PrivateKey getLocalCertificateKey()
    {
        return mLocalCertificateKey;
    }

    public void setLocalCertificateKey(PrivateKey value)
    {
        mLocalCertificateKey = value;
    }

    /**
     * Reports the cancel flag only and does not cancel anything itself; each stage constructor
     * copies it forward.
     */
    public boolean cancel()
    {
        return mCancel;
    }

    public void setCancel(boolean value)
    {
        mCancel = value;
    }

    /*------------------------------------------------
     * private members
     ------------------------------------------------*/
    private static final long serialVersionUID = 4713526823003733447L;
}
