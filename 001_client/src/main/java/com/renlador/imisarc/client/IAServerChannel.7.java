package com.renlador.imisarc.client;

import com.renlador.IAutoCloseable;
import com.renlador.annotation.NotNull;
import com.renlador.io.LittleEndianDataInputStream;
import com.renlador.io.LittleEndianDataOutputStream;
import com.renlador.security.auth.srp.SRPAuthException;
import com.renlador.security.auth.srp.SRPAuthenticator;
import com.renlador.security.auth.srp.SRPClientContext;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import javax.security.auth.login.LoginException;

class IAServerChannel implements IAutoCloseable {
    
    // <editor-fold defaultstate="collapsed" desc="Embedded Types">
    /**
     * The state of the server channel.
     */
    public enum State {
        /**
         * Disconnected state.
         */
        DISCONNECTED,
        /**
         * Connected state. 
         */
        CONNECTED,
        /**
         * Authenticated state.
         */
        AUTHENTICATED
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Member Variables">
    private IAClientLogger mLog;
    private IASession mParent;

    private State mState;
    private CryptoKeyType mCryptoKeyType;
    private byte[] mCryptoKey;

    private LittleEndianDataInputStream mSocketInStream;
    private LittleEndianDataOutputStream mSocketOutStream;

    private G1XmlTraffic.ResponseSerializer mG1ResponseSerializer;
    // </editor-fold>

    @NotNull
    private G1XmlTraffic.AuthenticateRsp authenticateSRP6A(String username, byte[] password) throws LoginException, IAClientException, IOException {
        G1XmlTraffic.AuthenticateRsp result = null;
        mLog.entering(getClass().getName(), "authenticateSRP6A", username);

        try {
            if(null == username || 0 == username.length())
                throw new LoginException(getResourceString("ERR_AUTH_NOUSERNAME"));
            else if(null == password || 0 == password.length)
                throw new LoginException(getResourceString("ERR_AUTH_NOPASSWORD"));

            // SRP-6a exchange stage, retried once with the group the server asks for
            boolean again = true;
            AuthenticationSrpGroup srpGroup = mParent.getOptions().getAuthenticationSrpGroup();
            AuthSrpGroup srpGroupInternal = AuthSrpGroup.BIT_2048;
            SRPClientContext srpClientContext;
            byte[] data;
            do {
                mLog.logEntry(Level.FINEST, getClass().getName(), "connectionOpen", "Requesting an authentication using SRP-6a group {0}...", srpGroup);

                Records.PrimeNumber primeNum;
                switch (srpGroup) {
                    case GROUP512:
                        primeNum = Records.SRP6A_GROUP_512;
                        srpGroupInternal = AuthSrpGroup.BIT_512;
                        break;
                    case GROUP768:
                        primeNum = Records.SRP6A_GROUP_768;
                        srpGroupInternal = AuthSrpGroup.BIT_768;
                        break;
                    case GROUP1024:
                        primeNum = Records.SRP6A_GROUP_1024;
                        srpGroupInternal = AuthSrpGroup.BIT_1024;
                        break;
                    case GROUP1536:
                        primeNum = Records.SRP6A_GROUP_1536;
                        srpGroupInternal = AuthSrpGroup.BIT_1536;
                        break;
                    case GROUP2048:
                        primeNum = Records.SRP6A_GROUP_2048;
                        srpGroupInternal = AuthSrpGroup.BIT_2048;
                        break;
                    case GROUP3072:
                        primeNum = Records.SRP6A_GROUP_3072;
                        srpGroupInternal = AuthSrpGroup.BIT_3072;
                        break;
                    case GROUP4096:
                        primeNum = Records.SRP6A_GROUP_4096;
                        srpGroupInternal = AuthSrpGroup.BIT_4096;
                        break;
                    case GROUP6144:
                        primeNum = Records.SRP6A_GROUP_6144;
                        srpGroupInternal = AuthSrpGroup.BIT_6144;
                        break;
                    case GROUP8192:
                        primeNum = Records.SRP6A_GROUP_8192;
                        srpGroupInternal = AuthSrpGroup.BIT_8192;
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid authentication SPR-6a group.");
                }
                MessageDigest sha512;
                try { sha512 = MessageDigest.getInstance("SHA-512"); } catch(NoSuchAlgorithmException e) { throw new RuntimeException(e); }
                SRPAuthenticator srpAuth = new SRPAuthenticator(sha512, primeNum.getPrime(), primeNum.getGenerator());

                // Send SRP-6a authentication request and get the response (the request starts the SRP-6a exchange stage of the authentication process)
                Records.SConnAuthSrpReq connAuthSrpExchReq;
                Records.SConnAuthSrpRsp connAuthSrpExchRsp;
                try {
                    byte[] userNameBin = username.getBytes("UTF-8");
                    srpClientContext = srpAuth.createClientContext(userNameBin, password);
                    byte[] srpClientPublicKey = srpClientContext.getPublicKey();

                    // Request data: user name, a zero separator byte and the client public key
                    int dataLen = userNameBin.length + 1 + srpClientPublicKey.length;
                    data = new byte[dataLen];
                    int dataOff = 0;

                    // Assemble request data by copying the different components to the data array
                    System.arraycopy(userNameBin, 0, data, dataOff, userNameBin.length);
                    dataOff += userNameBin.length + 1;
                    System.arraycopy(srpClientPublicKey, 0, data, dataOff, srpClientPublicKey.length);
                    dataOff += srpClientPublicKey.length;

                    connAuthSrpExchReq = new Records.SConnAuthSrpReq();

                    // Initialize all the fields of the request
                    connAuthSrpExchReq.setSize(22 + data.length - 1);
                    connAuthSrpExchReq.setReqId(RequestId.CS_CONN_OPEN);
                    connAuthSrpExchReq.setReqSubId(ConnOpenSubId.COPN_CLIAUTH);
                    connAuthSrpExchReq.setType(AuthType.SRP6A);
                    connAuthSrpExchReq.setStage(1);
                    connAuthSrpExchReq.setGroup(srpGroupInternal);
                    connAuthSrpExchReq.setData(data);

                    // Send request to the server. This request contains the SRP-6a client data as part of the data array that has to be extracted by the server side
                    mLog.logEntry(Level.FINEST, getClass().getName(), "authenticateSRP6A", "Sending SConnAuthSrpReq request... (rLen={0}, reqId={1}, reqSubId={2}, type={3}, stage={4}, group={5})", new Object[]{Integer.toString(connAuthSrpExchReq.getSize()), connAuthSrpExchReq.getReqId(), connAuthSrpExchReq.getReqSubId(), connAuthSrpExchReq.getType(), connAuthSrpExchReq.getStage(), connAuthSrpExchReq.getGroup()});
                    connAuthSrpExchReq.write(mSocketOutStream);
                } catch(IOException e) {
                    mState = State.DISCONNECTED;
                    throw e;
                }

                // Collect the response to the exchange stage request
                connAuthSrpExchRsp = new Records.SConnAuthSrpRsp();
                byte[] srpSalt = null, srpServerPublicKey = null;
                try {
                    try {
                        if(!connAuthSrpExchRsp.read(mSocketInStream))
                            throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN");
                    } finally {
                        mLog.logEntry(Level.FINEST, getClass().getName(), "authenticateSRP6A", "SConnAuthSrpRsp response message in SRP-6a Exchange stage: rLen={0}, rspId={1}, rspSubId={2}, status={3}, type={4}, stage={5}, group={6}", new Object[]{Integer.toString(connAuthSrpExchRsp.getSize()), connAuthSrpExchRsp.getRspId(), connAuthSrpExchRsp.getRspSubId(), IAServerErrors.getName(connAuthSrpExchRsp.getStatus()), connAuthSrpExchRsp.getType(), connAuthSrpExchRsp.getStage(), connAuthSrpExchRsp.getGroup()});
                    }

                    // Make sure we got the expected response from the server (and if not, tell what we're expecting)
                    if(RequestId.CS_CONN_OPEN != connAuthSrpExchRsp.getRspId())
                        throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQID", RequestId.CS_CONN_OPEN);
                    else if(ConnOpenSubId.COPN_CLIAUTH != connAuthSrpExchRsp.getRspSubId())
                        switch(connAuthSrpExchRsp.getRspSubId()) {
                            case COPN_CLIENTDENY:
                                throw new LoginException(getResourceString("ERR_AUTH_INVUSERNAMEORPASSWORD"));
                            case COPN_CLIENTLOCK:
                                throw new LoginException(getResourceString("ERR_AUTH_ACCOUNTLOCKED"));
                            default:
                                throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQSUBID", ConnOpenSubId.COPN_CLIAUTH);
                        }

                    // No read errors and not rejected by the server, parse response status
                    switch(connAuthSrpExchRsp.getStatus()) {
                        case -16:
                            // The server asks for a different SRP-6a group
                            if(again) {
                                again = false;
                                switch(connAuthSrpExchRsp.getGroup()) {
                                    case BIT_512:
                                        srpGroup = AuthenticationSrpGroup.GROUP512;
                                        break;
                                    case BIT_768:
                                        srpGroup = AuthenticationSrpGroup.GROUP768;
                                        break;
                                    case BIT_1024:
                                        srpGroup = AuthenticationSrpGroup.GROUP1024;
                                        break;
                                    case BIT_1536:
                                        srpGroup = AuthenticationSrpGroup.GROUP1536;
                                        break;
                                    case BIT_2048:
                                        srpGroup = AuthenticationSrpGroup.GROUP2048;
                                        break;
                                    case BIT_3072:
                                        srpGroup = AuthenticationSrpGroup.GROUP3072;
                                        break;
                                    case BIT_4096:
                                        srpGroup = AuthenticationSrpGroup.GROUP4096;
                                        break;
                                    case BIT_6144:
                                        srpGroup = AuthenticationSrpGroup.GROUP6144;
                                        break;
                                    case BIT_8192:
                                        srpGroup = AuthenticationSrpGroup.GROUP8192;
                                        break;
                                    default:
                                        throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_SRP6AGROUP", connAuthSrpExchRsp.getGroup());
                                }
                            } else
                                throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_SRP6AGROUP", connAuthSrpExchRsp.getGroup());
                            break;
                        case 0:
                            // Get server data from server response (salt length + salt + server public key length + server public key)
                            if(1 == connAuthSrpExchRsp.getStage()) {
                                // Read the 16-bit little-endian lengths and obtain server salt and public key from the server data
                                byte[] rspData = connAuthSrpExchRsp.getData();
                                srpSalt = new byte[readDataLength(rspData, 0)];
                                System.arraycopy(rspData, 2, srpSalt, 0, srpSalt.length);
                                srpServerPublicKey = new byte[readDataLength(rspData, 2 + srpSalt.length)];
                                System.arraycopy(rspData, 2 + srpSalt.length + 2, srpServerPublicKey, 0, srpServerPublicKey.length);

                                // Compute evidence for authentication proof to send to server (sent as the data of the validation stage request)
                                try {
                                    srpClientContext.setSalt(srpSalt);
                                    srpClientContext.setServerPublicKey(srpServerPublicKey);
                                    data = srpClientContext.generateEvidence();
                                } catch(SRPAuthException e) {
                                    throw new IAClientException("ERR_SRVCHAN_SRP6A_GENERATE", e);
                                }
                            } else
                                throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_SRP6ASTAGE", connAuthSrpExchRsp.getStage(), 1);
                            break;
                        default:
                            // Any other error is a server error
                            throw new IAClientException("ERR_SRVCHAN_SRVERR_AUTH", IAServerErrors.getName(connAuthSrpExchRsp.getStatus()));
                    }
                } catch(IOException e) {
                    mState = State.DISCONNECTED;
                    throw e;
                }

                // Exit loop once the server data was received, otherwise retry with the group requested by the server
                if(null != srpSalt && null != srpServerPublicKey)
                    break;
                else
                    mLog.logEntry(Level.FINEST, getClass().getName(), "authenticateSRP6A", "Server requested an authentication retry using different SRP-6a group than initially set...");
            } while(true);

            // Build SConnAuthSrpReq secondary validation request and send it to the server
            Records.SConnAuthSrpReq connAuthSrpValReq;
            try {
                connAuthSrpValReq = new Records.SConnAuthSrpReq();

                // Initialize all the fields of the request
                connAuthSrpValReq.setSize(22 + data.length - 1);
                connAuthSrpValReq.setReqId(RequestId.CS_CONN_OPEN);
                connAuthSrpValReq.setReqSubId(ConnOpenSubId.COPN_CLIAUTH);
                connAuthSrpValReq.setType(AuthType.SRP6A);
                connAuthSrpValReq.setStage(2);
                connAuthSrpValReq.setGroup(srpGroupInternal);
                connAuthSrpValReq.setData(data);

                // Send request to the server. This request contains the SRP-6a client authentication evidence as part of the data array that has to be extracted by the server side
                mLog.logEntry(Level.FINEST, getClass().getName(), "authenticateSRP6A", "Sending SRP-6a Session Authentication Evidence Validation request... (rLen={0}, reqId={1}, reqSubId={2}, type={3}, stage={4}, group={5})", new Object[]{Integer.toString(connAuthSrpValReq.getSize()), connAuthSrpValReq.getReqId(), connAuthSrpValReq.getReqSubId(), connAuthSrpValReq.getType(), connAuthSrpValReq.getStage(), connAuthSrpValReq.getGroup()});
                connAuthSrpValReq.write(mSocketOutStream);
            } catch(IOException e) {
                mState = State.DISCONNECTED;
                throw e;
            }

            // Collect the response to the validation request
            Records.SConnAuthSrpRsp connAuthSrpValRsp = new Records.SConnAuthSrpRsp();
            try {
                try {
                    if(!connAuthSrpValRsp.read(mSocketInStream))
                        throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN");
                } finally {
                    mLog.logEntry(Level.FINEST, getClass().getName(), "authenticateSRP6A", "SConnAuthSrpRsp response message in SRP-6a Validation stage: rLen={0}, rspId={1}, rspSubId={2}, status={3}, type={4}, stage={5}, group={6}", new Object[]{Integer.toString(connAuthSrpValRsp.getSize()), connAuthSrpValRsp.getRspId(), connAuthSrpValRsp.getRspSubId(), IAServerErrors.getName(connAuthSrpValRsp.getStatus()), connAuthSrpValRsp.getType(), connAuthSrpValRsp.getStage(), connAuthSrpValRsp.getGroup()});
                }

                // Make sure we got the expected response from the server (and if not, tell what we're expecting)
                if(RequestId.CS_CONN_OPEN != connAuthSrpValRsp.getRspId())
                    throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQID", RequestId.CS_CONN_OPEN);
                else if(ConnOpenSubId.COPN_CLIAUTH != connAuthSrpValRsp.getRspSubId())
                    switch(connAuthSrpValRsp.getRspSubId()) {
                        case COPN_CLIENTDENY:
                            throw new LoginException(getResourceString("ERR_AUTH_INVUSERNAMEORPASSWORD"));
                        case COPN_CLIENTLOCK:
                            throw new LoginException(getResourceString("ERR_AUTH_ACCOUNTLOCKED"));
                        default:
                            throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQSUBID", ConnOpenSubId.COPN_CLIAUTH);
                    }

                if(2 != connAuthSrpValRsp.getStage())
                    throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_SRP6ASTAGE", connAuthSrpValRsp.getStage(), 2);

                // Get the server evidence and the authentication information from the server response
                if(0 == connAuthSrpValRsp.getStatus()) {
                    // Read the 16-bit little-endian lengths and obtain server evidence and authentication information
                    byte[] valData = connAuthSrpValRsp.getData();
                    byte[] srpServerEvidence = new byte[readDataLength(valData, 0)];
                    System.arraycopy(valData, 2, srpServerEvidence, 0, srpServerEvidence.length);
                    byte[] authInfo = new byte[readDataLength(valData, 2 + srpServerEvidence.length)];
                    System.arraycopy(valData, 4 + srpServerEvidence.length, authInfo, 0, authInfo.length);

                    // First deserialize authentication response XML
                    G1XmlTraffic.Response response;
                    try {
                        ByteArrayInputStream authInfoInStream = new ByteArrayInputStream(authInfo);
                        try {
                            response = (G1XmlTraffic.Response)mG1ResponseSerializer.fromXML(authInfoInStream);
                        } finally {
                            authInfoInStream.close();
                        }
                    } catch(IOException e) {
                        throw new IAClientException("ERR_SRVCHAN_G1READRSP_DESERIALIZE", e);
                    }

                    // Validate the response type
                    if(null == response.getType())
                        throw new IAClientException("ERR_SRVCHAN_G1READRSP_NOSRVRSP");
                    else if(response.getType().equals(G1XmlTraffic.Error.class)) {
                        // Server error, throw exception with server error description
                        G1XmlTraffic.Error err = response.getOperation(G1XmlTraffic.Error.class);
                        throw new IAClientException("ERR_SRVCHAN_G1READRSP_PROCREQ", IAServerErrors.getName(err.getStatus()), err.getMessage());
                    } else if(!response.getType().equals(G1XmlTraffic.AuthenticateRsp.class))
                        throw new IAClientException("ERR_SRVCHAN_G1READRSP_UNEXPECTED", response.getType());

                    // Validate server evidence for proof of authentication
                    try {
                        if(!srpClientContext.validate(srpServerEvidence))
                            throw new IAClientException("ERR_SRVCHAN_INVEVIDENCE");
                    } catch(SRPAuthException e) {
                        throw new IAClientException("ERR_SRVCHAN_SRP6A_VALIDATE", e);
                    }

                    // Obtain the session key
                    byte[] cryptKey;
                    try {
                        cryptKey = srpClientContext.getSessionKey();
                    } catch(SRPAuthException e) {
                        throw new IAClientException("ERR_SRVCHAN_SRP6A_SESSIONKEY", e);
                    }

                    // Authenticated, store crypto information
                    mCryptoKeyType = CryptoKeyType.CRYPTO_KT_SRP6A;
                    mCryptoKey = cryptKey;

                    result = response.getOperation(G1XmlTraffic.AuthenticateRsp.class);
                } else
                    throw new IAClientException("ERR_SRVCHAN_SRVERR_AUTH", IAServerErrors.getName(connAuthSrpValRsp.getStatus()));
            } catch(IOException e) {
                mState = State.DISCONNECTED;
                throw e;
            }
        } finally {
            mLog.exiting(getClass().getName(), "authenticateSRP6A", result);
        }
        
        return result;
    }

    private static int readDataLength(byte[] data, int offset) throws IAClientException {
        if(null == data || offset < 0 || offset > data.length - 2)
            throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN");
        int length = ByteBuffer.wrap(data, offset, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
        if(length > data.length - offset - 2)
            throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN");
        return length;
    }
}
