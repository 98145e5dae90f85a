package com.renlador.imisarc.client;

import com.renlador.IAutoCloseable;
import com.renlador.annotation.NotNull;
import com.renlador.io.LittleEndianDataInputStream;
import com.renlador.io.LittleEndianDataOutputStream;
import com.renlador.util.Convert;
import java.io.IOException;
import java.util.logging.Level;

/**
 * Package-private class that wraps calls to the server.
 */
class IAServerChannel implements IAutoCloseable {
	
	//////////////////
	// Enumerations //
	//////////////////
	
	/**
	 * Socket channel connection/authentication state.
	 */
	public enum State {
		/** Channel is disconnected */
		DISCONNECTED,
		/** Channel is connected, but user is not authenticated */
		CONNECTED,
		/** Channel is connected and user is authenticated */
		AUTHENTICATED
	}
	
	
	
	//////////////////////////////////////////
	// SObjLongSeekReq/Rsp (truncate) method //
	//////////////////////////////////////////
		
	/**
	 * <p>Truncates the server object that is represented
	 * by the <code>objHandle</code>, by specifying <code>length</code>
	 * as the new length.</p> 
	 * @param objHandle Object handle, represented by an {@link java.lang.Integer} <code>objHandle</code>. 
	 * @param length New object length.
	 * @throws com.renlador.imisarc.client.IAClientException
	 * @throws java.io.IOException
	 */
	void objectTruncate(int objHandle, long length) throws IAClientException, IOException {
		mLog.entering(this.getClass().getName(), "objectTruncate", new Object[] {"0x"+ Convert.intToHex(objHandle), length});
		try {
			// Communicate with server
			synchronized(mGuard) {
				// Prepare & send server request
				{
					Records.SObjLongSeekReq request = new Records.SObjLongSeekReq();  					
  					// Fixed record size for the 64-bit seek request.
  					request.setSize(21);
  					request.setReqId(RequestId.CS_OBJ_SEEK); 
  					// The offset is a long, so the 64-bit form of the seek record is requested.
  					request.setBits64(true);
					request.setHandle(objHandle);
  					request.setOffset(length);
  					// The set-length origin makes this seek request a truncate, with the offset
  					// carrying the new length.
  					request.setOrigin(SeekOrigin.FORIG_SETLENGTH);
  					mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectTruncate", 
  							"Sending SObjLongSeekReq request... (rLen={0}, reqId={1}, objHnd=0x{2}, offset={3}, origin={4})",
  							new Object[] {Integer.toString(request.getSize()), request.getReqId(), Convert.intToHex(request.getHandle()), Long.toString(request.getOffset()), request.getOrigin()});
  					// Write into the socket's output stream
     				try {
    					request.write(mSocketOutStream);
     					mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectTruncate", "SObjLongSeekReq request message sent.");
     				} catch (IOException ex) {
     					// A failed send leaves the stream in an unknown position, so the channel
     					// is marked disconnected before the exception goes on.
     					mState = IAServerChannel.State.DISCONNECTED;
     					throw ex;
     				}
				}
				// Read server response
				{
	  				Records.SObjLongSeekRsp response = new Records.SObjLongSeekRsp();
     				mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectTruncate", "Reading server response SObjLongSeekRsp...");
     				// Read from the socket's input stream
     				try {
	     				// Read response record
	     				if ( !response.read(mSocketInStream) ) {
	     					// Connection closed or the available bytes in the stream are zero
	     					mState = IAServerChannel.State.DISCONNECTED;
	     					// A reply that cannot be read means the connection is gone. The state
	     					// is set here because the client-exception handler below does not
	     					// change it.
	     					throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN");
	     				}	     				
	     				// Check response identifier
	     				if ( RequestId.CS_OBJ_SEEK != response.getRspId() ) {
	     					// Mismatched id, error status or handle raise a client exception and
	     					// leave the channel state as it is.
	     					throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQID", RequestId.CS_OBJ_SEEK);
	     				}	     				
	     				// Check response status
	     				if ( 0 != response.getStatus() ) {
	     					throw new IAClientException("ERR_SRVCHAN_SRVERR_OBJTRUNCATE", IAServerErrors.getName(response.getStatus()));
	     				}	     				
	     				// Check object handle
	     				if ( objHandle != response.getHandle() ) {
	     					throw new IAClientException("ERR_SRVCHAN_INVOBJHND", 
	     							"0x"+ Convert.intToHex(objHandle), "0x"+ Convert.intToHex(response.getHandle()));
	     				}	     					
	     				// Done
	     				mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectTruncate", 
	     						"SObjLongSeekRsp response message received (rLen={0}, rspId={1}, status={2}, objHnd=0x{3}, offset={4})",
	     						new Object[] { Integer.toString(response.getSize()), response.getRspId(), IAServerErrors.getName(response.getStatus()), 
	     									   Convert.intToHex(response.getHandle()), Long.toString(response.getOffset()) });
     				} catch (IAClientException ex1) {
     					// The reply may be only partly filled, so the logged fields can hold
     					// defaults.
     					mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectTruncate", 
     							"SObjLongSeekRsp response message: rLen={0}, rspId={1}, status={2}, objHnd=0x{3}, offset={4}",
     							new Object[] { Integer.toString(response.getSize()), response.getRspId(), IAServerErrors.getName(response.getStatus()), 
     										   Convert.intToHex(response.getHandle()), Long.toString(response.getOffset()) });
     					throw ex1;
     				} catch (IOException ex2) {
     					mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectTruncate", 
     							"SObjLongSeekRsp response message: rLen={0}, rspId={1}, status={2}, objHnd=0x{3}, offset={4}",
     							new Object[] { Integer.toString(response.getSize()), response.getRspId(), IAServerErrors.getName(response.getStatus()), 
     										   Convert.intToHex(response.getHandle()), Long.toString(response.getOffset()) });
     					// Only stream failures mark the channel disconnected. Protocol-level
     					// errors keep it open.
     					mState = IAServerChannel.State.DISCONNECTED;
     					throw ex2;
     				}
				}
			}
		} finally {
			mLog.exiting(this.getClass().getName(), "objectTruncate");
		}
	}	  			
		
	///////////////////////////
	// SObjReadReq/Rsp_Repeat //
	///////////////////////////
		
	/**
	 * <p>Reads up to <code>length</code> bytes from the specified 
	 * object into the buffer, starting at the specified offset.</p> 
	 * @param objHandle Object handle, represented by an {@link java.lang.Integer} <code>objHandle</code>. 
	 * @param buffer The buffer into which the data that is to be read is written.
	 * @param offset The start offset in <code>buffer</code> at which the data is to be written.
	 * @param length The number of bytes to be read.
	 * @return Bytes successfully read.
	 * @throws com.renlador.imisarc.client.IAClientException
	 * @throws java.io.IOException
	 */
	int objectRead(int objHandle, @NotNull byte[] buffer, int offset, int length) throws IAClientException, IOException {
		// This holds the total copied so far. On an early stop it is what the caller receives, and
		// it is logged on exit even when an exception is thrown.
		int bytesRead = 0;
		mLog.entering(this.getClass().getName(), "objectRead", new Object[] {"0x"+ Convert.intToHex(objHandle), buffer, offset, length});
		try {
			// Communicate with server
			synchronized(mGuard) {
				// The read is split into requests of at most mMaxIOPayloadSize bytes, also capped
				// by the room left in the buffer. With a 4096 limit and length 10000 this sends
				// 4096, 4096 and 1808.
				while ( 0 < length ) {
					// Prepare & send server request
					int toRead = Math.min(mMaxIOPayloadSize, Math.min(buffer.length - offset, length));
 					{
	    					Records.SObjReadReq request = new Records.SObjReadReq();
	    					// Fixed record size for a read request, which carries no data.
	    					request.setSize(16);
	    					request.setReqId(RequestId.CS_OBJ_READ);
	    					request.setHandle(objHandle);
	    					request.setLength(toRead); 
	    					mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectRead", 
	    							"Sending SObjReadReq request... (rLen={0}, reqId={1}, objHnd=0x{2}, length={3})",
	    							new Object[] {Integer.toString(request.getSize()), request.getReqId(), Convert.intToHex(request.getHandle()), Integer.toString(request.getLength())});
	     					// Write into the socket's output stream
	     				try {
	     					request.write(mSocketOutStream);
	     					mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectRead", "SObjReadReq request message sent.");
	     				} catch (IOException ex) {
	     					mState = IAServerChannel.State.DISCONNECTED;
	     					throw ex;
	     				}
					}
					// Read server response
					{
	    					Records.SObjReadRsp response = new Records.SObjReadRsp();
	    					mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectRead", 
		     						"Reading server response SObjReadRsp...");
	     					// Read from the socket's input stream
	     					try {
		     					// Read response record
		     				if ( !response.read(mSocketInStream) ) {
		     						// Connection closed or the available bytes in the stream are zero
		     						mState = IAServerChannel.State.DISCONNECTED;
		     					// The stream ended mid-exchange. The channel is marked
		     					// disconnected before the client exception, which the handler
		     					// below does not do.
		     					throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN");
		     				}
		     				// Check response identifier
		     				if ( RequestId.CS_OBJ_READ != response.getRspId() ) {
		     					throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQID", RequestId.CS_OBJ_READ);
		     				}	     				
		     				// Check response status
		     				if ( 0 != response.getStatus() ) {
		     					throw new IAClientException("ERR_SRVCHAN_SRVERR_OBJREAD", IAServerErrors.getMessage(response.getStatus()));
		     				}	     				
		     				// Check length
		     				if ( toRead < response.getLength() ) {
		     					throw new IAClientException("ERR_SRVCHAN_INVRDLEN", toRead, response.getLength());
		     				}
		     				// Done
		     				mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectRead", 
		     						"SObjReadRsp response message received (rLen={0}, rspId={1}, status={2}, objHnd=0x{3}, length={4}, data=(...))",
		     						new Object[] { Integer.toString(response.getSize()), response.getRspId(), IAServerErrors.getName(response.getStatus()), 
		     									   Convert.intToHex(response.getHandle()), Integer.toString(response.getLength()) });
		     				// Copy bytes from response to the specified buffer 
		     				if ( 0 < response.getLength() ) {
		     					// The data is copied at the current buffer offset, then offset,
		     					// remaining length and total advance by the amount received.
		     					System.arraycopy(response.getData(), 0, buffer, offset, response.getLength());
		     					// Update loop variables
		     					offset += response.getLength();
		     					length -= response.getLength();
		     					bytesRead += response.getLength();
		     					// Check if we are done
		     					if ( toRead == response.getLength() )
		     						continue;
		     				}
	     					} catch (IAClientException ex1) {
	     						// This drops whatever is left of the bad reply so it is not parsed
	     						// as the next response. Only bytes already available are dropped;
	     						// data still in transit is not.
	     						try {
	     							mSocketInStream.skipBytes(mSocketInStream.available());
	     						} catch (Throwable ex) {/* ignore */}
	     						mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectRead", 
	     								"SObjReadRsp response message: rLen={0}, rspId={1}, status={2}, objHnd=0x{3}, length={4}, data=(...)",
	     								new Object[] { Integer.toString(response.getSize()), response.getRspId(), IAServerErrors.getName(response.getStatus()), 
	     											   Convert.intToHex(response.getHandle()), Integer.toString(response.getLength()) });
	     						throw ex1;
	     					} catch (IOException ex2) {
	     						try {
	     							mSocketInStream.skipBytes(mSocketInStream.available());
	     						} catch (Throwable ex) {/* ignore */}
	     						mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectRead", 
	     								"SObjReadRsp response message: rLen={0}, rspId={1}, status={2}, objHnd=0x{3}, length={4}, data=(...)",
	     								new Object[] { Integer.toString(response.getSize()), response.getRspId(), IAServerErrors.getName(response.getStatus()), 
	     											   Convert.intToHex(response.getHandle()), Integer.toString(response.getLength()) });
	     						// Stream failures disconnect the channel. Client exceptions above
	     						// leave the state alone.
	     						mState = IAServerChannel.State.DISCONNECTED;
	     						throw ex2;
	     					}
					}
					// This is reached only when a reply was shorter than requested or empty.
					break; // Short or empty response ends the read
				}
			}
		} finally {
			mLog.exiting(this.getClass().getName(), "objectRead", bytesRead);
		}
		return bytesRead;
	}	
	
	////////////////////////////////
	// SObjWriteReq/Rsp_Repeat method //
	////////////////////////////////
		
	/**
	 * <p>Writes <code>length</code> bytes to the server object that is represented
	 * by the <code>objHandle</code>, starting at the specified offset.</p> 
	 * @param objHandle Object handle, represented by an {@link java.lang.Integer} <code>objHandle</code>. 
	 * @param buffer The buffer that contains the data to be written to the file. 
	 * @param offset The start offset in <code>buffer</code> of the data to be written.
	 * @param length The number of bytes to be written to the file.
	 * @return Bytes successfully written.
	 * @throws com.renlador.imisarc.client.IAClientException
	 * @throws java.io.IOException
	 */
	int objectWrite(int objHandle, @NotNull byte[] buffer, int offset, int length) throws IAClientException, IOException {
		int bytesWritten = 0;
		mLog.entering(this.getClass().getName(), "objectWrite", new Object[] {"0x"+ Convert.intToHex(objHandle), buffer, offset, length});
		try {
			// Communicate with server
			synchronized(mGuard) {
				// Allocate the request buffer - Do only once (for all loop iterations)
				byte[] reqData = new byte[mMaxIOPayloadSize];
				while ( 0 < length ) {
					// Prepare & send server request
					int toWrite = Math.min(reqData.length, Math.min(buffer.length - offset, length));
					// The next chunk is staged from the caller's buffer at the current offset.
					System.arraycopy(buffer, offset, reqData, 0, toWrite);
   					{
	    					Records.SObjWriteReq request = new Records.SObjWriteReq();
	    					// The declared record size is 20 plus the data length minus one, so a
	    					// 100-byte chunk is sent with size 119; keep this in step with the
	    					// write record layout.
	    					request.setSize(20 + toWrite - 1); 
	    					request.setReqId(RequestId.CS_OBJ_WRITE);
	    					request.setHandle(objHandle);
	    					request.setLength(toWrite); 
	    					request.setData(reqData);
	    					mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectWrite", 
	    							"Sending SObjWriteReq request... (rLen={0}, reqId={1}, objHnd=0x{2}, length={3}, data=(...))",
	    							new Object[] {Integer.toString(request.getSize()), request.getReqId(), Convert.intToHex(request.getHandle()), Integer.toString(request.getLength())});
	     					// Write into the socket's output stream
	     				try {
	     					request.write(mSocketOutStream);
	     					mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectWrite", "SObjWriteReq request message sent.");
	     				} catch (IOException ex) {
	     					mState = IAServerChannel.State.DISCONNECTED;
	     					throw ex;
	     				}
					}
					// Read server response
					{
	    					Records.SObjWriteRsp response = new Records.SObjWriteRsp();
		     				mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectWrite", 
		     						"Reading server response SObjWriteRsp...");
		     					// Read from the socket's input stream
		     				try {
		     					// Read response record
		     					if ( !response.read(mSocketInStream) ) {
		     						// Connection closed or the available bytes in the stream are zero
		     						mState = IAServerChannel.State.DISCONNECTED;
		     						throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN");
		     					}
		     					// Check response identifier
		     					if ( RequestId.CS_OBJ_WRITE != response.getRspId() ) {
		     						throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQID", RequestId.CS_OBJ_WRITE);
		     					}	     				
		     					// Check response status
		     					if ( 0 != response.getStatus() ) {
		     						throw new IAClientException("ERR_SRVCHAN_SRVERR_OBJWRITE", IAServerErrors.getMessage(response.getStatus()));
		     					}	     				
		     					// Check length
		     					if ( toWrite != response.getLength() ) {
		     						throw new IAClientException("ERR_SRVCHAN_INVWRLEN", toWrite, response.getLength());
		     					}
		     					// Done
		     					mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectWrite", 
		     							"SObjWriteRsp response message received (rLen={0}, rspId={1}, status={2}, objHnd=0x{3}, length={4})",
		     							new Object[] { Integer.toString(response.getSize()), response.getRspId(), IAServerErrors.getName(response.getStatus()), 
		     										   Convert.intToHex(response.getHandle()), Integer.toString(response.getLength()) });
		     					// Update loop variables
		     					if ( 0 < response.getLength() ) {
		     						offset += response.getLength();
		     						length -= response.getLength();
		     						bytesWritten += response.getLength();
		     						// The loop goes on while bytes remain. When length reaches
		     						// zero the loop condition ends it.
		     						continue;
		     					}
	     					} catch (IAClientException ex1) {
	     						try {
	     							mSocketInStream.skipBytes(mSocketInStream.available());
	     						} catch (Throwable ex) {/* ignore */}
	     						mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectWrite", 
	     								"SObjWriteRsp response message: rLen={0}, rspId={1}, status={2}, objHnd=0x{3}, length={4}",
	     								new Object[] { Integer.toString(response.getSize()), response.getRspId(), IAServerErrors.getName(response.getStatus()), 
	     											   Convert.intToHex(response.getHandle()), Integer.toString(response.getLength()) });
	     						throw ex1;
	     					} catch (IOException ex2) {
	     						try {
	     							mSocketInStream.skipBytes(mSocketInStream.available());
	     						} catch (Throwable ex) {/* ignore */}
	     						mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectWrite", 
	     								"SObjWriteRsp response message: rLen={0}, rspId={1}, status={2}, objHnd=0x{3}, length={4}",
	     								new Object[] { Integer.toString(response.getSize()), response.getRspId(), IAServerErrors.getName(response.getStatus()), 
	     											   Convert.intToHex(response.getHandle()), Integer.toString(response.getLength()) });
	     						// A stream failure while reading the acknowledgement disconnects
	     						// the channel. The bytes already counted are lost to the caller
	     						// because the exception replaces the return value.
	     						mState = IAServerChannel.State.DISCONNECTED;
	     						throw ex2;
	     					}
					}
					// This is reached only after a zero-length acknowledgement.
					break; // Nothing written ends the write
				}	
			}
		} finally {
			mLog.exiting(this.getClass().getName(), "objectWrite", bytesWritten);
		}
		return bytesWritten;
	}	
	
	
	
	/////////////////////
	// Instance fields //
	/////////////////////
	
	/** Object used for synchronization */
	private final Object mGuard = new Object();
	/** Channel logger object */
	private IAClientLogger mLog;
	// Socket connection variables
	/** Channel connection/authentication state */
	private IAServerChannel.State mState;
	/** Socket's input stream */
	private LittleEndianDataInputStream mSocketInStream;
	/** Socket's output stream */
	private LittleEndianDataOutputStream mSocketOutStream;
	// Shared data
	/** Max I/O payload */
	private int mMaxIOPayloadSize;
	
}
