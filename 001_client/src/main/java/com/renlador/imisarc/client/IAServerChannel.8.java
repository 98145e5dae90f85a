package com.renlador.imisarc.client;

import com.renlador.IAutoCloseable;
import com.renlador.annotation.NotNull;
import com.renlador.io.LittleEndianDataInputStream;
import com.renlador.io.LittleEndianDataOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.logging.Level;
import javax.security.auth.login.LoginException;

/**
 * Client side of the server connection. Both authentication methods send a CS_CONN_OPEN /
 * COPN_CLIAUTH request on the socket streams, read the matching response, and on success store a
 * crypto key derived from the credentials. These methods never set mState to AUTHENTICATED. They
 * only drop it to DISCONNECTED on socket I/O failure.
 */
class IAServerChannel implements IAutoCloseable
{
    /**
     * @brief   Authenticate client via LDAP.
     * @param   username    LDAP username.
     * @param   password    LDAP password.
     * @return  AuthenticateRsp
     * XML file response.
     * @throws  LoginException
     * Indicates authentication error.
     * @throws  IAClientException
     * Indicates library error.
     * @throws IOException
     * Indicates error while accessing socket streams.
     */
    @NotNull
    private G1XmlTraffic.AuthenticateRsp authenticateLDAP(String username, byte[] password)
            throws LoginException, IAClientException, IOException
    {
        // This stays null on every exception path, so the exit log records null for a failed
        // attempt.
        G1XmlTraffic.AuthenticateRsp result = null;
        mLog.entering(getClass().getName(), "authenticateLDAP", username);

        try
        {
            // This is declared outside the send block because the crypto key is built from the
            // same bytes after the response is validated.
            byte[] userNameBin = null;

            try
            {
                // Empty or null credentials are rejected before anything is written to the socket.
                if (null == username || 0 == username.length())
                {
                    throw new LoginException(getResourceString("ERR_AUTH_NOUSERNAME"));
                }

                if (null == password || 0 == password.length)
                {
                    throw new LoginException(getResourceString("ERR_AUTH_NOPASSWORD"));
                }

                // This uses the platform default charset. The same bytes go both into the request
                // and into the crypto key, so both must come from this one conversion.
                userNameBin = username.getBytes();
                // The payload is the username bytes, a zero byte, the password bytes and a closing
                // zero byte. The separators come from the zero-filled new array, not from explicit
                // writes. For example, a 3-byte username and a 6-byte password give 3 + 1 + 6 + 1
                // = 11 bytes.
                int dataLen = userNameBin.length + 1 + password.length + 1;
                byte[] data = new byte[dataLen];
                int dataOff = 0;
                System.arraycopy(userNameBin, 0, data, dataOff, userNameBin.length);
                dataOff += userNameBin.length + 1;
                System.arraycopy(password, 0, data, dataOff, password.length);
                dataOff += password.length + 1;

                Records.SConnAuthLDAPReq connAuthLDAPReq = new Records.SConnAuthLDAPReq();
                // The declared size is 22 plus the payload length minus one. An 11-byte payload
                // gives 32.
                connAuthLDAPReq.setSize(22 + data.length - 1);
                connAuthLDAPReq.setReqId(RequestId.CS_CONN_OPEN);
                connAuthLDAPReq.setReqSubId(ConnOpenSubId.COPN_CLIAUTH);
                connAuthLDAPReq.setType(AuthType.LDAP);
                connAuthLDAPReq.setArchiveId(0);
                connAuthLDAPReq.setData(data);

                mLog.logEntry(Level.FINEST, getClass().getName(), "authenticateLDAP",
                        "Sending SConnAuthLDAPReq request message... (rLen={0}, reqId={1}, reqSubId={2}, " +
                                "type={3}, archiveId={4}, data=(...))",
                        new Object[]{Integer.valueOf(connAuthLDAPReq.getSize()), connAuthLDAPReq.getReqId(),
                        connAuthLDAPReq.getReqSubId(), connAuthLDAPReq.getType(),
                        Integer.valueOf(connAuthLDAPReq.getArchiveId())});
                connAuthLDAPReq.write(mSocketOutStream);
                mLog.logEntry(Level.FINEST, getClass().getName(), "authenticateLDAP",
                        "SConnAuthLDAPReq request message sent.");
            }
            catch (IOException e)
            {
                // After a failed write, the stream position is unknown, so the channel is marked
                // DISCONNECTED before the exception is rethrown.
                mState = State.DISCONNECTED;
                throw e;
            }

            Records.SConnAuthLDAPRsp connAuthLDAPRsp = new Records.SConnAuthLDAPRsp();

            try
            {
                mLog.logEntry(Level.FINEST, getClass().getName(), "authenticateLDAP",
                        "Reading server response message...");
                try
                {
                    // read returns false when the response length does not fit the record. This is
                    // reported as a library error, and the channel stays in its current state.
                    if (!connAuthLDAPRsp.read(mSocketInStream))
                    {
                        throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN");
                    }
                }
                finally
                {
                    // This runs even when read fails, so the log shows whatever fields had been
                    // parsed before the failure.
                    mLog.logEntry(Level.FINEST, getClass().getName(), "authenticateLDAP",
                            "SConnAuthLDAPRsp response message: (rLen={0}, rspId={1}, rspSubId={2}, " +
                                    "status={3}, type={4}, data=(...)",
                            new Object[]{Integer.valueOf(connAuthLDAPRsp.getSize()), connAuthLDAPRsp.getRspId(),
                            connAuthLDAPRsp.getRspSubId(), IAServerErrors.getName(connAuthLDAPRsp.getStatus()),
                            connAuthLDAPRsp.getType()});
                }

                if (RequestId.CS_CONN_OPEN != connAuthLDAPRsp.getRspId())
                {
                    throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQID", RequestId.CS_CONN_OPEN);
                }

                // Any sub-id other than COPN_CLIAUTH is a rejection. Deny and lock map to
                // LoginException for the caller, and anything else is a protocol error.
                if (ConnOpenSubId.COPN_CLIAUTH != connAuthLDAPRsp.getRspSubId())
                {
                    switch (connAuthLDAPRsp.getRspSubId())
                    {
                        case COPN_CLIENTDENY:
                            throw new LoginException(getResourceString("ERR_AUTH_INVUSERNAMEORPASSWORD"));

                        case COPN_CLIENTLOCK:
                            throw new LoginException(getResourceString("ERR_AUTH_ACCOUNTLOCKED"));

                        default:
                            throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQSUBID", ConnOpenSubId.COPN_CLIAUTH);
                    }
                }

                // The status is checked only after the sub-id, so a denied login is reported as a
                // LoginException rather than as a server error.
                if (0 != connAuthLDAPRsp.getStatus())
                {
                    throw new IAClientException("ERR_SRVCHAN_SRVERR_AUTH",
                            IAServerErrors.getName(connAuthLDAPRsp.getStatus()));
                }

                byte[] authInfo = connAuthLDAPRsp.getData();
                G1XmlTraffic.Response response;

                // Deserialization reads an in-memory buffer, so an IOException here is wrapped as
                // a library error. It never reaches the outer catch and never marks the channel
                // disconnected.
                try
                {
                    ByteArrayInputStream authInfoInStream = new ByteArrayInputStream(authInfo);

                    try
                    {
                        response = (G1XmlTraffic.Response) mG1ResponseSerializer.fromXML(authInfoInStream);
                    }
                    finally
                    {
                        authInfoInStream.close();
                    }
                }
                catch (IOException e)
                {
                    throw new IAClientException("ERR_SRVCHAN_G1READRSP_DESERIALIZE", e);
                }

                // A response with no operation type counts as no server response at all.
                if (null == response.getType())
                {
                    throw new IAClientException("ERR_SRVCHAN_G1READRSP_NOSRVRSP");
                }

                // A server-side Error operation is turned into an exception that carries its
                // status name and message.
                if (response.getType().equals(G1XmlTraffic.Error.class))
                {
                    G1XmlTraffic.Error err = response.getOperation(G1XmlTraffic.Error.class);

                    throw new IAClientException("ERR_SRVCHAN_G1READRSP_PROCREQ",
                            IAServerErrors.getName(err.getStatus()), err.getMessage());
                }

                // Only an AuthenticateRsp operation is accepted. Any other operation type is
                // rejected before the crypto key is touched.
                if (!response.getType().equals(G1XmlTraffic.AuthenticateRsp.class))
                {
                    throw new IAClientException("ERR_SRVCHAN_G1READRSP_UNEXPECTED",
                            response.getType());
                }

                // Compose key for crypto data
                byte[] cryptKey = new byte[userNameBin.length + password.length];
                // The key is the username bytes directly followed by the password bytes, with no
                // separator. A 3-byte username and a 6-byte password give a 9-byte key.
                System.arraycopy(userNameBin, 0, cryptKey, 0, userNameBin.length);
                System.arraycopy(password, 0, cryptKey, userNameBin.length, password.length);

                // The key type and key are replaced only after the response has passed every
                // check. A failed attempt leaves any earlier key in place.
                mCryptoKeyType = CryptoKeyType.CRYPTO_KT_LDAP;
                mCryptoKey = cryptKey;

                // Finally, get authentication response
                result = response.getOperation(G1XmlTraffic.AuthenticateRsp.class);
            }
            catch (IOException e)
            {
                // Only socket IOExceptions reach this point. Protocol and login errors leave
                // mState unchanged.
                mState = State.DISCONNECTED;
                throw e;
            }
        }
        finally
        {
            mLog.exiting(getClass().getName(), "authenticateLDAP", result);
        }

        return result;
    }


    /**
     * @brief   Authenticate client via Kerberos 5 TGS.
     * @param   username            Windows username.
     * @param   windowsTGSToken     Windows TGS ticket.
     * @return  AuthenticateRsp     XML file response.
     * @throws  LoginException
     * Indicates authentication error.
     * @throws  IAClientException
     * Indicates library error.
     * @throws  IOException
     * Indicates error while accessing socket streams.
     */
    @NotNull
    private G1XmlTraffic.AuthenticateRsp authenticateKRB5TGS(String username, byte[] windowsTGSToken)
            throws LoginException, IAClientException, IOException
    {
        // Like authenticateLDAP, except the credential is a length-prefixed ticket instead of a
        // zero-terminated password.
        G1XmlTraffic.AuthenticateRsp result = null;
        mLog.entering(getClass().getName(), "authenticateKRB5TGS", username);

        try
        {
            byte[] userNameBin = null;

            try
            {
                if (null == username || 0 == username.length())
                {
                    throw new LoginException(getResourceString("ERR_AUTH_NOUSERNAME"));
                }

                // A null or empty ticket fails here, before any bytes are sent.
                if (null == windowsTGSToken || 0 == windowsTGSToken.length)
                {
                    throw new LoginException(getResourceString("ERR_AUTH_NOTICKET"));
                }

                userNameBin = username.getBytes();
                // The payload is the username bytes, one zero byte, a two-byte ticket length and
                // the ticket, with no closing zero byte. For example, a 5-byte username and a
                // 300-byte ticket give 5 + 1 + 2 + 300 = 308 bytes, and a declared size of 22 +
                // 308 - 1 = 329.
                int dataLen = userNameBin.length + 1 + 2 + windowsTGSToken.length;
                byte[] data = new byte[dataLen];
                byte[] ticketLength = new byte[2];
                ByteBuffer byteBuffer = ByteBuffer.wrap(ticketLength);
                // The ticket length goes on the wire low byte first, so 300 is sent as 0x2C then
                // 0x01.
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                byteBuffer.putShort((short) windowsTGSToken.length);
                int dataOff = 0;
                System.arraycopy(userNameBin, 0, data, dataOff, userNameBin.length);
                dataOff += userNameBin.length + 1;
                System.arraycopy(ticketLength, 0, data, dataOff, ticketLength.length);
                dataOff += ticketLength.length;
                System.arraycopy(windowsTGSToken, 0, data, dataOff, windowsTGSToken.length);
                dataOff += windowsTGSToken.length;

                Records.SConnAuthKRB5TGSReq connAuthKRB5TGSReq = new Records.SConnAuthKRB5TGSReq();
                connAuthKRB5TGSReq.setSize(22 + data.length - 1);
                connAuthKRB5TGSReq.setReqId(RequestId.CS_CONN_OPEN);
                connAuthKRB5TGSReq.setReqSubId(ConnOpenSubId.COPN_CLIAUTH);
                connAuthKRB5TGSReq.setType(AuthType.KRB5TGS);
                connAuthKRB5TGSReq.setArchiveId(0);
                connAuthKRB5TGSReq.setData(data);

                mLog.logEntry(Level.FINEST, getClass().getName(), "authenticateKRB5TGS",
                        "Sending SConnAuthKRB5TGSReq request message... (rLen={0}, reqId={1}, reqSubId={2}, " +
                                "type={3}, archiveId={4}, data=(...))",
                        new Object[]{Integer.valueOf(connAuthKRB5TGSReq.getSize()), connAuthKRB5TGSReq.getReqId(),
                        connAuthKRB5TGSReq.getReqSubId(), connAuthKRB5TGSReq.getType(),
                        Integer.valueOf(connAuthKRB5TGSReq.getArchiveId())});
                connAuthKRB5TGSReq.write(mSocketOutStream);
                mLog.logEntry(Level.FINEST, getClass().getName(), "authenticateKRB5TGS",
                        "SConnAuthKRB5TGSReq request message sent.");
            }
            catch (IOException e)
            {
                mState = State.DISCONNECTED;
                throw e;
            }

            Records.SConnAuthKRB5TGSRsp connAuthKRB5TGSRsp = new Records.SConnAuthKRB5TGSRsp();

            try
            {
                mLog.logEntry(Level.FINEST, getClass().getName(), "authenticateKRB5TGS",
                        "Reading server response message...");
                try
                {
                    if (!connAuthKRB5TGSRsp.read(mSocketInStream))
                    {
                        throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN");
                    }
                }
                finally
                {
                    mLog.logEntry(Level.FINEST, getClass().getName(), "authenticateKRB5TGS",
                            "SConnAuthKRB5TGSRsp response message: " +
                                    "(rLen={0}, rspId={1}, rspSubId={2}, " +
                                    "status={3}, type={4}, data=(...)",
                            new Object[]{Integer.valueOf(connAuthKRB5TGSRsp.getSize()), connAuthKRB5TGSRsp.getRspId(),
                            connAuthKRB5TGSRsp.getRspSubId(),
                            IAServerErrors.getName(connAuthKRB5TGSRsp.getStatus()),
                            connAuthKRB5TGSRsp.getType()});
                }

                if (RequestId.CS_CONN_OPEN != connAuthKRB5TGSRsp.getRspId())
                {
                    throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQID", RequestId.CS_CONN_OPEN);
                }

                // COPN_CLIENTDENY here means a bad username or ticket, not a bad password.
                if (ConnOpenSubId.COPN_CLIAUTH != connAuthKRB5TGSRsp.getRspSubId())
                {
                    switch (connAuthKRB5TGSRsp.getRspSubId())
                    {
                        case COPN_CLIENTDENY:
                            throw new LoginException(getResourceString("ERR_AUTH_INVUSERNAMEORTICKET"));

                        case COPN_CLIENTLOCK:
                            throw new LoginException(getResourceString("ERR_AUTH_ACCOUNTLOCKED"));

                        default:
                            throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQSUBID",
                                    ConnOpenSubId.COPN_CLIAUTH);
                    }
                }

                if (0 != connAuthKRB5TGSRsp.getStatus())
                {
                    throw new IAClientException("ERR_SRVCHAN_SRVERR_AUTH",
                            IAServerErrors.getName(connAuthKRB5TGSRsp.getStatus()));
                }

                byte[] authInfo = connAuthKRB5TGSRsp.getData();
                G1XmlTraffic.Response response;

                // Wrapping the IOException keeps a malformed XML body from being treated as a
                // socket failure.
                try
                {
                    ByteArrayInputStream authInfoInStream = new ByteArrayInputStream(authInfo);

                    try
                    {
                        response = (G1XmlTraffic.Response) mG1ResponseSerializer.fromXML(authInfoInStream);
                    }
                    finally
                    {
                        authInfoInStream.close();
                    }
                }
                catch (IOException e)
                {
                    throw new IAClientException("ERR_SRVCHAN_G1READRSP_DESERIALIZE", e);
                }

                if (null == response.getType())
                {
                    throw new IAClientException("ERR_SRVCHAN_G1READRSP_NOSRVRSP");
                }

                if (response.getType().equals(G1XmlTraffic.Error.class))
                {
                    G1XmlTraffic.Error err = response.getOperation(G1XmlTraffic.Error.class);

                    throw new IAClientException("ERR_SRVCHAN_G1READRSP_PROCREQ",
                            IAServerErrors.getName(err.getStatus()), err.getMessage());
                }

                if (!response.getType().equals(G1XmlTraffic.AuthenticateRsp.class))
                {
                    throw new IAClientException("ERR_SRVCHAN_G1READRSP_UNEXPECTED",
                            response.getType());
                }

                // Compose key for crypto data
                byte[] cryptKey = new byte[userNameBin.length + windowsTGSToken.length];
                // The key is the username bytes directly followed by the raw ticket bytes, with no
                // separator or length field.
                System.arraycopy(userNameBin, 0, cryptKey, 0, userNameBin.length);
                System.arraycopy(windowsTGSToken, 0, cryptKey, userNameBin.length, windowsTGSToken.length);

                // As with LDAP, the key is replaced only after a fully validated response.
                mCryptoKeyType = CryptoKeyType.CRYPTO_KT_KRB5TGS;
                mCryptoKey = cryptKey;

                // Finally, get authentication response
                result = response.getOperation(G1XmlTraffic.AuthenticateRsp.class);
            }
            catch (IOException e)
            {
                mState = State.DISCONNECTED;
                throw e;
            }
        }
        finally
        {
            mLog.exiting(getClass().getName(), "authenticateKRB5TGS", result);
        }

        return result;
    }

    /**
     * @brief   Client connection state.
     */
    public enum State
    {
        DISCONNECTED,           // Disconnected
        CONNECTED,              // Connected to the server
        AUTHENTICATED           // Client authenticated itself and is ready to process requests
    }

    /**
     * Log reference.
     */
    private IAClientLogger mLog;

    /**
     * Server connection status.
     */
    private State mState;

    /**
     * Cryptographic key type.
     */
    private CryptoKeyType mCryptoKeyType;

    /**
     * Cryptographic key.
     */
    private byte[] mCryptoKey;

    /**
     * Socket input stream.
     */
    private LittleEndianDataInputStream mSocketInStream;

    /**
     * Socket output stream.
     */
    private LittleEndianDataOutputStream mSocketOutStream;

    /**
     * G1 XML response serializer.
     */
    private G1XmlTraffic.ResponseSerializer mG1ResponseSerializer;

}
