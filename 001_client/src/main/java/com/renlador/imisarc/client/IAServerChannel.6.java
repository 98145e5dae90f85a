package com.renlador.imisarc.client;

import com.renlador.IAutoCloseable;
import com.renlador.annotation.NotNull;
import com.renlador.io.LittleEndianDataInputStream;
import com.renlador.io.LittleEndianDataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import javax.net.ssl.SSLSocket;
import javax.security.auth.login.LoginException;

/**
 * Client side of one server connection: it writes request records and reads the matching reply
 * records over the socket streams, and tracks how far the connection has got in mState.
 */
class IAServerChannel implements IAutoCloseable {

    /**
     * Connection progress. Any I/O failure in the methods below resets the state to DISCONNECTED,
     * while a reply with an unexpected id, sub id or length leaves the state unchanged.
     */
    public enum State {
        DISCONNECTED,
        CONNECTED,
        AUTHENTICATED
    }
    
    /**
     * Lock held for a whole request/response exchange in connectionClose and connectionInfo, so a
     * reply cannot be read by a different exchange.
     */
    private final Object             mGuard = new Object();

    private IAClientLogger mLog;
    private IASession         mParent;
    
    private Socket                    mSocket;
    private State                     mState;

    private LittleEndianDataInputStream  mSocketInStream;
    private LittleEndianDataOutputStream mSocketOutStream;    
    
    /**
     * Closes this server connection, while terminating the communication
     * socket.
     *
     * @throws  IAClientException    A client library error related to the
     *                               appropriate socket I/O.
     *
     * @throws  IOException          I/O error on the underlying argument or
     *                               comms socket.
     *
     * @see     #connectionOpen()
     */
    void connectionClose() throws IAClientException, IOException {

        // Sends the close request, half-closes output, reads the server acknowledgement if it has
        // already arrived, then half-closes input.
        mLog.entering(this.getClass().getName(), "connectionClose");

        try {

            synchronized (mGuard) {

                try {

                    final Records.SConnCloseReq lRequest = new Records.SConnCloseReq();

                    lRequest.setSize(12);
                    lRequest.setReqId(RequestId.CS_CONN_CLOSE);
                    lRequest.setStatus(CloseStatus.CCLS_CLIENTREQ);

                    mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionClose",
                                            "Sending SConnClose request (CS_CONN_CLOSE:CCLS_CLIENTREQ)... "
                                          + "(rLen={0}, reqId={1}, status={2})",
                                            new Object[] { Integer.toString(lRequest.getSize()), lRequest.getReqId(), lRequest.getStatus() });

                    lRequest.write(mSocketOutStream);

                    mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionClose",
                                            "SConnClose request (CS_CONN_CLOSE:CCLS_CLIENTREQ) sent.");

                } catch(IOException iox){
                    // The write failed, so the connection is treated as gone before the error is
                    // passed on.
                    mState = State.DISCONNECTED;
                    throw iox;
                }
                finally {                    
                    try {
                        // SSLSocket does not support half-close and throws
                        // UnsupportedOperationException from shutdownOutput and shutdownInput, so
                        // plain sockets are the only ones half-closed here.
                        if(!(mSocket instanceof SSLSocket)) {
                            if(!mSocket.isOutputShutdown()) {
                                // Closing the output side marks the end of the client's data after
                                // the close request, while the input side stays open for the
                                // acknowledgement.
                                mSocket.shutdownOutput();
                            }
                        }
                    } catch (Throwable t) {
                        // An exception thrown from this finally block replaces any IOException
                        // still pending from the write.
                        throw new IAClientException("ERR_SRVCHAN_SOCKTERM", t); //$NON-NLS-1$
                    }
                }

                Records.SConnCloseRsp lResponse = new Records.SConnCloseRsp();

                try {
                    // available() does not block, so the acknowledgement is checked only if some
                    // of it is already buffered. If the server has not answered yet, the method
                    // goes on without waiting.
                    if (0 < mSocketInStream.available()) {

                        mLog.logEntry(Level.FINER, this.getClass().getName(), "connectionClose",
                                                "Waiting for server acknowledge response (CS_CONN_CLOSE:CCLS_SERVERACK)...");

                        if (!lResponse.read(mSocketInStream)) {
                            throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN"); //$NON-NLS-1$
                        }

                        if (RequestId.CS_CONN_CLOSE != lResponse.getRspId()) {
                            throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQID", "CS_CONN_CLOSE"); //$NON-NLS-1$
                        }

                        if (CloseStatus.CCLS_SERVERACK != lResponse.getStatus()) {
                            throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQSUBID", "CCLS_SERVERACK"); //$NON-NLS-1$
                        }

                        mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionClose",
                                                "SConnClose response message (CS_CONN_CLOSE:CCLS_SERVERACK) received "
                                              + "(rLen={0}, rspId={1}, status={2}))",
                                                new Object[] {
                                                    Integer.toString(lResponse.getSize()), lResponse.getRspId(), lResponse.getStatus()
                                                }
                                     );

                        mLog.logEntry(Level.FINER, this.getClass().getName(), "connectionClose",
                                                "Server acknowledged socket closure.");

                    } 
                    else {
                        mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionClose",
                                                "No more data detected on the socket.");
                    }

                } catch (IAClientException iaex) {
                    try {
                        // Leftover bytes of a rejected reply are dropped so they are not parsed as
                        // the next record. Failures while draining are ignored so that the
                        // original error is the one rethrown.
                        mSocketInStream.skipBytes(mSocketInStream.available());
                    } catch (Throwable t) {
                        /* nothing */
                    }
                    mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionClose",
                            "SConnClose response message (CS_CONN_CLOSE:CCLS_SERVERACK): rLen={0}, rspId={1}, status={2}",
                            new Object[] { Integer.toString(lResponse.getSize()), lResponse.getRspId(), lResponse.getStatus() });
                    throw iaex;
                } catch (IOException iox){
                    try {
                        mSocketInStream.skipBytes(mSocketInStream.available());
                    } catch (Throwable t) {
                        /* nothing */
                    }
                    mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionClose",
                            "SConnClose response message (CS_CONN_CLOSE:CCLS_SERVERACK): rLen={0}, rspId={1}, status={2}",
                            new Object[] { Integer.toString(lResponse.getSize()), lResponse.getRspId(), lResponse.getStatus() });
                    // Only a stream failure marks the connection as disconnected. A wrong reply id
                    // or status does not.
                    mState = State.DISCONNECTED;
                    throw iox;
                }
                finally {
                    try {
                        if(!(mSocket instanceof SSLSocket)) {
                            // Input is shut down even when reading the acknowledgement failed. As
                            // with the output side, a failure here replaces any exception that is
                            // still pending.
                            if (!mSocket.isInputShutdown()) {
                                mSocket.shutdownInput();
                            }
                        }
                    } catch (IOException ioex) {
                        throw new IAClientException("ERR_SRVCHAN_SOCKTERM", ioex); //$NON-NLS-1$
                    }
                }
            }

        } finally {
            mLog.exiting(this.getClass().getName(), "connectionClose");
        }
    }
    
    /**
     * Gets server defined client connection resource metrics.
     *
     * @return	Returns a the recourse data.
     *
     * @exception LoginException
     * 			The argument or method cannot be authenticated for the particular operation,
     * 			a security error related to an authentication failure.)
     * 
     * @throws  IAClientException	A client library error related to the
     *                              appropriate socket I/O.
     * 
     * @throws  IOException			I/O error on the underlying argument or
     *								comms socket.
     */
    IASessionData connectionInfo() throws LoginException, IAClientException, IOException {

        IASessionData result = null;

        mLog.entering(this.getClass().getName(), "connectionInfo");

        try {
        	
        	// Opens and authenticates the connection on demand. This runs before mGuard is taken.
        	// LoginException and IOException pass through unchanged, and only IAClientException is
        	// wrapped.
        	if (!this.isAuthenticated()) {
        		 try{
        			 this.connectionOpen();
        	 	} catch (IAClientException t){
        	 		throw new IAClientException("ERR_SRVCHAN_CONNAUTH", t); //$NON-NLS-1$
        	 	}
        	} 

            synchronized (mGuard) {
            
	            try {
	
	                final Records.SConnInfoReq lRequest = new Records.SConnInfoReq();
	
	                // Fixed-layout request. The payload length of 8 matches the size of the reply
	                // this method expects.
	                lRequest.setSize(16);
	                lRequest.setReqId(RequestId.CS_CONN_INFO);
	                lRequest.setReqSubId(ConnInfoSubId.CINF_GLOBAL);
	                lRequest.setLength(8);
	
	                mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionInfo",
	                                        "Sending SConnInfoReq request... "
	                                      + "(rLen={0}, reqId={1}, reqSubId={2}, length={3})",
	                                        new Object[] { Integer.toString(lRequest.getSize()), lRequest.getReqId(), lRequest.getReqSubId(), Integer.toString(lRequest.getLength()) });
	
	                lRequest.write(mSocketOutStream);
	
	                mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionInfo", "SConnInfoReq request message sent.");
	
	            } catch(IOException iox) {
	                // The request could not be written, so the connection is treated as lost.
	                mState = State.DISCONNECTED;
	                throw iox;
	            }
	
	            Records.SConnInfoRsp lResponse = new Records.SConnInfoRsp();
	
	            mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionInfo", "Reading server response SConnInfoRsp...");
	
	            try {
	
	                if (!lResponse.read(mSocketInStream)) {
	                    // A reply record that cannot be read marks the connection as disconnected.
	                    // The id, sub id and length checks below only reject the reply.
	                    mState = State.DISCONNECTED;
	                    throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN"); //$NON-NLS-1$
	                }
	
	                if (RequestId.CS_CONN_INFO != lResponse.getRspId()) {
	                    throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQID", RequestId.CS_CONN_INFO); //$NON-NLS-1$
	                }
	
	                if (ConnInfoSubId.CINF_GLOBAL != lResponse.getRspSubId()) {
	                    throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQSUBID", ConnInfoSubId.CINF_GLOBAL); //$NON-NLS-1$
	                }
	
	                // The payload must be exactly two 4-byte integers. A shorter one would make
	                // the getInt calls below fail.
	                if (8 != lResponse.getLength()) {
	                    throw new IAClientException("ERR_SRVCHAN_INVOBJINFOREC", Integer.valueOf(lResponse.getLength())); //$NON-NLS-1$
	                }
	
	                ByteBuffer   lResponseData = ByteBuffer.wrap(lResponse.getData());
	
	                // Both counts are little-endian. Payload bytes 05 00 00 00 02 00 00 00 give 5
	                // read-only and 2 read-write objects.
	                lResponseData.order(ByteOrder.LITTLE_ENDIAN);
	
	                result = new IASessionData();
	
	                // The read-only count comes first and the read-write count second. Swapping
	                // these two calls would swap the two values.
	                result.setObjectCountRO(lResponseData.getInt());
	                result.setObjectCountRW(lResponseData.getInt());
	
	                mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionInfo",
	                                        "SConnInfoRsp response message received "
	                                      + "(rLen={0}, rspId={1}, rspSubId={2}, length={3}, data=(...))",
	                                        new Object[] {
	                                            Integer.toString(lResponse.getSize()),
	                                            lResponse.getRspId(),
	                                            lResponse.getRspSubId(),
	                                            Integer.toString(lResponse.getLength())
	                                        }
	                             );
	
	            } catch (IAClientException iaex) {
	                // Drops the rest of the rejected reply so the next exchange starts on a record
	                // boundary.
	                try {
	                    mSocketInStream.skipBytes(mSocketInStream.available());
	                } catch (Throwable t) {
	                    /* nothing */
	                }
	                mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionInfo",
	                                        "SConnInfoRsp response message: "
	                                      + "rLen={0}, rspId={1}, rspSubId={2}, length={3}, data=(...)",
	                                        new Object[] {
	                                            Integer.toString(lResponse.getSize()),
	                                            lResponse.getRspId(),
	                                            lResponse.getRspSubId(),
	                                            Integer.toString(lResponse.getLength())
	                                        }
	                             );
	                throw iaex;
	            } catch (IOException iox){
	                try {
	                    mSocketInStream.skipBytes(mSocketInStream.available());
	                } catch (Throwable t) {
	                    /* nothing */
	                }
	                mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionInfo",
	                                        "SConnInfoRsp response message: "
	                                      + "rLen={0}, rspId={1}, rspSubId={2}, length={3}, data=(...)",
	                                        new Object[] {
	                                            Integer.toString(lResponse.getSize()),
	                                            lResponse.getRspId(),
	                                            lResponse.getRspSubId(),
	                                            Integer.toString(lResponse.getLength())
	                                        }
	                             );
	                mState = State.DISCONNECTED;
	                throw iox;
	            }
            }

        } finally {
            mLog.exiting(this.getClass().getName(), "info", result);
        }
        
        // The method returns null only if an exception has already left it, so a normal return
        // always carries data.
        return(result);
    }

    /**
     * Gets the authentication method which is supported by the server.
     * 
     * @param		pUserName		The user name of the user which is trying to log in.
     * @return		Returns an ArrayList with the supported authentication method(s).
     * 
     * @exception	LoginException	The argument or method cannot be authenticated for the particular operation,
     * 								a security error related to an authentication failure.
     * 
     * @throws  	IAClientException First request/response exchange failed, see
     * 								the linked exception for details.
     * 	
     * @throws		IOException If an IO exception occurs if the connection breaks.
 	 */
    @NotNull
    private List<AuthenticationType> authenticateGetMethod(String pUserName) throws LoginException, IAClientException, IOException {

    	// Supported methods found in the server reply, in the order given by the client's
    	// authentication disposition. The result is never empty when the method returns.
    	List<AuthenticationType> result = new ArrayList<AuthenticationType>();

        mLog.entering(this.getClass().getName(), "authenticateGetMethod", pUserName);

        try {

	        try {
	        	
	        	    /* Build request data */
	
	                /* Check imis user name */
	
	                if (null == pUserName || 0 == pUserName.length()) {
	                    // A null or empty user name is rejected before anything is sent.
	                    throw new LoginException(getResourceString("ERR_AUTH_NOUSERNAME"));
	                }
	                
	                byte[] userNameBin;
					try {                	
						userNameBin = pUserName.getBytes("UTF-8");
					} catch (UnsupportedEncodingException e) {
						// Every Java platform must support UTF-8, so this branch is not expected
						// to run.
						throw new RuntimeException(e);
					}
	                // The array has one more byte than the encoded name, and new arrays are
	                // zero-filled, so the name is followed by a single zero byte. For "bob" the
	                // data is 3 name bytes plus 0, giving length 4.
	                byte[] data = new byte[userNameBin.length + 1];
	                int dataOff = 0;
	                System.arraycopy(userNameBin, 0, data, dataOff, userNameBin.length);
	                dataOff += userNameBin.length + 1;
	
	                /* Build request record */
	
	                final Records.SConnAuthGetMethReq lRequest = new Records.SConnAuthGetMethReq();
	
	                // The record size depends on the name. With "bob" it is 22 + 4 - 1 = 25.
	                lRequest.setSize(22 + data.length - 1);
	                lRequest.setReqId(RequestId.CS_CONN_OPEN);
	                lRequest.setReqSubId(ConnOpenSubId.COPN_CLIAUTH);
	                lRequest.setType(AuthType.GETMETH);
	                lRequest.setArchiveId(0);
	                lRequest.setData(data);
	
	                mLog.logEntry(Level.FINEST, this.getClass().getName(), "authenticateGetMethod",
	                        "Sending SConnAuthGetMethReq request message... "
	                        + "(rLen={0}, reqId={1}, reqSubId={2}, type={3}, archiveId={4}, data=(...))",
	                        new Object[] { lRequest.getSize(),
	                        lRequest.getReqId(),
	                        lRequest.getReqSubId(),
	                        lRequest.getType(),
	                        lRequest.getArchiveId()
	                });
	
	                lRequest.write(mSocketOutStream);
	        	
	        } catch (IOException iox) {
	        	mState = State.DISCONNECTED;
	            throw iox;
	        }
	        
	        /* Read Response */	
	        Records.SConnAuthGetMethRsp   lResponse = new Records.SConnAuthGetMethRsp();
	        int                rLen = 0;
	        
	        try {
	        	try {
	        		if (!lResponse.read(mSocketInStream)) {
	        			mState = State.DISCONNECTED;
	        			throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN");//$NON-NLS-1$
	        		}
	        	} finally {
	        		// The reply is logged even when the read failed, so a malformed reply still
	        		// leaves a trace of whatever fields were parsed.
	        		mLog.logEntry(Level.FINEST, this.getClass().getName(), "authenticateGetMethod",
	                        "SConnAuthGetMethRsp response message: "
	                        + "(rLen={0}, rspId={1}, rspSubId={2}, status={3}, type={4}, basic={5}, advanced={6}, psk={7}, srp6a={8}, ldap={9}, krb5tgs={10})",
	                        new Object[] {
	                            Integer.valueOf(lResponse.getSize()),
	                            lResponse.getRspId(),
	                            lResponse.getRspSubId(),
	                            IAServerErrors.getName(lResponse.getStatus()),
	                            lResponse.getType(),
	                            Boolean.valueOf(lResponse.hasBasic()),
	                            Boolean.valueOf(lResponse.hasAdvanced()),
	                            Boolean.valueOf(lResponse.hasPSK()),
	                            Boolean.valueOf(lResponse.hasSRP6A()),
	                            Boolean.valueOf(lResponse.hasLDAP()),
	                            Boolean.valueOf(lResponse.hasKRB5TGS())
	                        }
	                        
	             );
	        	}
	        	
	            /* Check response record */
	
	            if (RequestId.CS_CONN_OPEN != lResponse.getRspId()) {
	                throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQID", RequestId.CS_CONN_OPEN); //$NON-NLS-1$
	            }
	
	            if (ConnOpenSubId.COPN_CLIAUTH != lResponse.getRspSubId()) {
	                throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQSUBID", ConnOpenSubId.COPN_CLIAUTH); //$NON-NLS-1$
	            }
	
	            // A non-zero status is a server-side error. Its text is taken from IAServerErrors
	            // and passed on in the exception.
	            if (0 != lResponse.getStatus()) {
	                throw new IAClientException("ERR_SRVCHAN_SRVERR_GETMETHOD", IAServerErrors.getMessage(lResponse.getStatus())); //$NON-NLS-1$
	            }
	        
		        /* Check supported authentication types */
		        if (lResponse.hasBasic() || lResponse.hasAdvanced()) {
		        	result.add(AuthenticationType.NONE);	    
		        }
		        
		        if (lResponse.hasPSK()) {
		        	result.add(AuthenticationType.PRE_SHARED_KEY);
		        }
		        
		        if (lResponse.hasSRP6A()) {
		        	result.add(AuthenticationType.LOCAL_CREDENTIALS);
		        }
		        
		        if (lResponse.hasLDAP()) {
		        	result.add(AuthenticationType.LDAP_CREDENTIALS);
		        }							
		        
		        if (lResponse.hasKRB5TGS()) {
		        	result.add(AuthenticationType.KERBEROS5_SERVICE_TICKET);
		        }
				
		        if (0 == result.size()) {
		        	// If the server offers no method this client knows, login cannot go on.
		        	throw new LoginException(getResourceString("ERR_AUTH_NOMETHOD")); //$NON-NLS-1$
		        }
		        
		        // sort protocols according to client disposition
	            final AuthenticationType [] authenticationDisposition = mParent.getOptions().getAuthenticationDisposition();
	            // Walks the disposition from last to first and moves each offered type to the
	            // front, so the most preferred type ends up first. Types not named in the
	            // disposition keep their order after the preferred ones. For example, [NONE, PSK,
	            // LOCAL] with disposition [LOCAL, PSK] becomes [PSK, NONE, LOCAL] and then [LOCAL,
	            // PSK, NONE].
	            for(int s = authenticationDisposition.length - 1; 0 <= s; --s) {
	            	AuthenticationType authenticationType = authenticationDisposition[s];
	            	if(result.contains(authenticationType)) {
	            		// search for index
	            		int index = result.indexOf(authenticationType);
	            		// A type that is already first needs no move.
	            		if(0 < index) {
	            			result.remove(index);
	            			result.add(0, authenticationType);
	            		}
	            	}
	            }
	        } catch (IOException iox) {
	        	mState = State.DISCONNECTED;
	            throw iox;
	        }

        }  finally {
            mLog.exiting(this.getClass().getName(), "authenticateGetMethod", result);
        }
        return result;
    }
}
