package com.renlador.imisarc.client;

import com.renlador.IAutoCloseable;
import com.renlador.io.LittleEndianDataInputStream;
import com.renlador.io.LittleEndianDataOutputStream;
import com.renlador.util.Convert;
import java.io.IOException;
import java.util.logging.Level;

/**
 * Client side of one ARC server connection. Each operation writes a request record and then reads
 * the matching response record while holding mGuard. Any I/O failure, and any response that read()
 * rejects, sets mState to DISCONNECTED before the exception is rethrown.
 */
class IAServerChannel implements IAutoCloseable
{
	
	public enum State
	{
		/**
		 * Disconnected from server.
		 */
		DISCONNECTED,
		
		/**
		 * Connected to server but not authenticated by server.
		 */
		CONNECTED,
		
		/**
		 * Connected to server and authenticated by server.
		 */
		AUTHENTICATED
	};

	//Synchronization guard
	private final Object mGuard = new Object();
	
	//ARC client log
	private IAClientLogger mLog;
	
	//Server connection state
	private State mState;

	//Socket objects for communicating with the ARC server
	private LittleEndianDataInputStream mSocketInStream;
	private LittleEndianDataOutputStream mSocketOutStream;
	
	/**
	 * Closes an object.
	 * @param handle Object handle.
	 * @throws IOException Socket exception.
	 * @throws IAClientException ARC client exception.
	 */
	void objectClose(int handle)throws IAClientException,IOException
	{
		// Closes the object with the given handle on the server. Fails with IAClientException on a
		// short response, a wrong response id or a non-zero status. Only the short response also
		// disconnects.
		int rLen = 0;
		
		//Log method entry and parameters
		mLog.entering(getClass().getName(),
					"objectClose",
					Integer.toString(handle));
		
		// Every request/response pair runs while holding mGuard. This keeps one thread's request
		// and its reply from interleaving with another thread's exchange on the shared streams.
		try
		{
			//Enter guarded section
			synchronized(mGuard)
			{
				//Send records request
				try
				{
					//Create an SObjCloseReq request struct and send it to server
					Records.SObjCloseReq objCloseReq = new Records.SObjCloseReq();
					// Declared record length of the close request. It must agree with what write()
					// puts on the wire.
					objCloseReq.setSize(12);
					objCloseReq.setReqId(RequestId.CS_OBJ_CLOSE);
					objCloseReq.setHandle(handle);
					
					//Send the request struct
					mLog.logEntry(Level.FINEST,
								getClass().getName(),
								"objectClose",
								"Sending SObjCloseReq request... (rLen={0}, reqId={1}, objHnd=0x{2})",
								new Object[]{Integer.toString(objCloseReq.getSize()),
											objCloseReq.getReqId(),
											Convert.intToHex(objCloseReq.getHandle())});
					objCloseReq.write(mSocketOutStream);
					mLog.logEntry(Level.FINEST,
								getClass().getName(),
								"objectClose",
								"SObjCloseReq request message sent.");
				}
				catch(IOException ex)
				{
					// A failed write may leave part of a request on the wire. The channel is
					// marked disconnected before rethrowing.
					mState = State.DISCONNECTED;
					throw ex;
				}
				
				//Create an SObjCloseRsp response struct and receive server response
				Records.SObjCloseRsp objCloseRsp = new Records.SObjCloseRsp();
				mLog.logEntry(Level.FINEST,
							getClass().getName(),
							"objectClose",
							"Reading server response SObjCloseRsp...");
				try
				{
					//Read server response struct
					if(!objCloseRsp.read(mSocketInStream))
					{
						// read() returning false means the response did not have the expected
						// length. The stream is no longer known to sit at a record boundary, so
						// the channel is marked disconnected. The catch below then logs and
						// rethrows.
						mState = State.DISCONNECTED;
						throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN");
					}
					//Validate response messages...
					if(RequestId.CS_OBJ_CLOSE != objCloseRsp.getRspId())
					{
						// A wrong response id or a non-zero status leaves mState unchanged. Only
						// the exception reports the failure.
						throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQID",
													RequestId.CS_OBJ_CLOSE);
					}
					// Status 0 means success. Any other value is turned into its name for the
					// exception.
					if(0/*Success*/ != objCloseRsp.getStatus())
					{
						throw new IAClientException("ERR_SRVCHAN_SRVERR_OBJCLOSE",
													IAServerErrors.getName(objCloseRsp.getStatus()));
					}
					
					mLog.logEntry(Level.FINEST,
								getClass().getName(),
								"objectClose",
								"SObjCloseRsp response message received (rLen={0}, rspId={1}, status={2})",
								new Object[]{Integer.toString(objCloseRsp.getSize()),
											objCloseRsp.getRspId(),
											IAServerErrors.getName(objCloseRsp.getStatus())});
				}
				catch(IAClientException ex)
				{
					//Log the server response and throw exception
					mLog.logEntry(Level.FINEST,
								getClass().getName(),
								"objectClose",
								"SObjCloseRsp response message: rLen={0}, rspId={1}, status={2}",
								new Object[]{Integer.toString(objCloseRsp.getSize()),
											objCloseRsp.getRspId(),
											IAServerErrors.getName(objCloseRsp.getStatus())});
					// Rethrown unchanged after logging whatever response fields were read.
					throw ex;
				}
				catch(IOException ex)
				{
					mLog.logEntry(Level.FINEST,
								getClass().getName(),
								"objectClose",
								"SObjCloseRsp response message: rLen={0}, rspId={1}, status={2}",
								new Object[]{Integer.toString(objCloseRsp.getSize()),
											objCloseRsp.getRspId(),
											IAServerErrors.getName(objCloseRsp.getStatus())});
					// An I/O error during the read leaves the stream position unknown, so the
					// channel is marked disconnected.
					mState = State.DISCONNECTED;
					throw ex;
				}
				//Read server response message succeeded
			}
		}
		finally
		{
			//Log method exit
			mLog.exiting(getClass().getName(), "objectClose");
		}
	}
	
	/**
	 * Seeks a position in the object.
	 * @param handle Object handle.
	 * @param off Offset.
	 * @param origin Origin type.
	 * @return the new offset position.
	 * @throws IOException Socket exception.
	 * @throws IAClientException ARC client exception.
	 */
	int objectSeek(int handle,
				int off,
				SeekOrigin origin)throws IAClientException,IOException
	{	
		// Stays -1 if an exception is thrown, so the exit log then shows -1. The caller never
		// receives it, because the exception propagates.
		int result=-1;
		
		//Log method entry and parameters
		mLog.entering(getClass().getName(),
					"objectSeek",
					new Object[]{"0x"+Convert.intToHex(handle),
								off,
								origin});
		
		// The finally block logs method exit on every path, including exceptions.
		try
		{
			//Enter guarded section
			synchronized(mGuard)
			{
				//Send records request
				try
				{
					//Create an SObjSeekReq request struct and send it to server
					Records.SObjSeekReq objSeekReq = new Records.SObjSeekReq();
					// Declared record length of a 32-bit seek request. objectTruncate sends the
					// same record with the same value.
					objSeekReq.setSize(20);
					objSeekReq.setReqId(RequestId.CS_OBJ_SEEK);
					objSeekReq.setHandle(handle);
					objSeekReq.setOffset(off);
					objSeekReq.setOrigin(origin);
					
					//Send the request struct
					mLog.logEntry(Level.FINEST,
								getClass().getName(),
								"objectSeek",
								"Sending SObjSeekReq request... (rLen={0}, reqId={1}, objHnd=0x{2}, offset={3}, origin={4})",
								new Object[]{Integer.toString(objSeekReq.getSize()),
											objSeekReq.getReqId(),
											Convert.intToHex(objSeekReq.getHandle()),
											Integer.toString(objSeekReq.getOffset()),
											objSeekReq.getOrigin()});
					objSeekReq.write(mSocketOutStream);
					mLog.logEntry(Level.FINEST,
								getClass().getName(),
								"objectSeek",
								"SObjSeekReq request message sent.");
				}
				catch(IOException ex)
				{
					mState = State.DISCONNECTED;
					throw ex;
				}
				
				//Create an SObjSeekRsp response struct and receive server response
				Records.SObjSeekRsp objSeekRsp = new Records.SObjSeekRsp();
				mLog.logEntry(Level.FINEST,
							getClass().getName(),
							"objectSeek",
							"Reading server response SObjSeekRsp...");
				// If this exchange fails, both handlers below first discard whatever inbound bytes
				// are already available. This keeps a leftover part of a bad reply from being read
				// as the start of the next response. Bytes that have not yet arrived are not
				// discarded, and a failure of the discard itself is ignored so the original
				// exception still propagates.
				try
				{
					//Read server response struct
					if(!objSeekRsp.read(mSocketInStream))
					{
						mState = State.DISCONNECTED;
						throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN");
					}
					//Validate response messages...
					if(RequestId.CS_OBJ_SEEK != objSeekRsp.getRspId())
					{
						throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQID",
									RequestId.CS_OBJ_SEEK);
					}
					if(0/*Success*/ != objSeekRsp.getStatus())
					{
						// Unlike the other operations, this one puts IAServerErrors.getMessage()
						// text into the exception rather than getName().
						throw new IAClientException("ERR_SRVCHAN_SRVERR_OBJSEEK",
													IAServerErrors.getMessage(objSeekRsp.getStatus()));
					}
					// The server echoes the handle. A different handle means the reply does not
					// belong to this object, so it is rejected.
					if(handle != objSeekRsp.getHandle())
					{
						throw new IAClientException("ERR_SRVCHAN_INVOBJHND",
													"0x"+Convert.intToHex(handle),
													"0x"+Convert.intToHex(objSeekRsp.getHandle()));
					}
					
					mLog.logEntry(Level.FINEST,
								getClass().getName(),
								"objectSeek",
								"SObjSeekRsp response message received (rLen={0}, rspId={1}, status={2}, objHnd=0x{3}, offset={4})",
								new Object[]{Integer.toString(objSeekRsp.getSize()),
											objSeekRsp.getRspId(),
											IAServerErrors.getName(objSeekRsp.getStatus()),
											Convert.intToHex(objSeekRsp.getHandle()),
											Integer.toString(objSeekRsp.getOffset())});
					
					//Return server responded offset seek position
					result = objSeekRsp.getOffset();
				}
				catch(IAClientException ex)
				{
					//Clear remaining inbound stream bytes
					try	{mSocketInStream.skipBytes(mSocketInStream.available());}
					catch(Throwable th)	{/*NOP*/}
					//Log the server response and throw exception
					mLog.logEntry(Level.FINEST,
								getClass().getName(),
								"objectSeek",
								"SObjSeekRsp response message: rLen={0}, rspId={1}, status={2}, objHnd=0x{3}, offset={4}",
								new Object[]{Integer.toString(objSeekRsp.getSize()),
											objSeekRsp.getRspId(),
											IAServerErrors.getName(objSeekRsp.getStatus()),
											Convert.intToHex(objSeekRsp.getHandle()),
											Integer.toString(objSeekRsp.getOffset())});
					throw ex;
				}
				catch(IOException ex)
				{
					//Clear remaining inbound stream bytes
					try	{mSocketInStream.skipBytes(mSocketInStream.available());}
					catch(Throwable th)	{/*NOP*/}
					mLog.logEntry(Level.FINEST,
								getClass().getName(),
								"objectSeek",
								"SObjSeekRsp response message: rLen={0}, rspId={1}, status={2}, objHnd=0x{3}, offset={4}",
								new Object[]{Integer.toString(objSeekRsp.getSize()),
											objSeekRsp.getRspId(),
											IAServerErrors.getName(objSeekRsp.getStatus()),
											Convert.intToHex(objSeekRsp.getHandle()),
											Integer.toString(objSeekRsp.getOffset())});
					// The buffered bytes have already been discarded by the time the channel is
					// marked disconnected.
					mState = State.DISCONNECTED;
					throw ex;
				}
			}
		}
		finally
		{
			//Log the returning offset position and method exit
			mLog.exiting(getClass().getName(),
						"objectSeek",
						result);
		}
		
		//Return server responded offset position
		return result;
	}

	/**
	 * Seeks a position in the object.
	 * @param handle Object handle.
	 * @param offset Offset.
	 * @param origin Origin type.
	 * @return the new offset position.
	 * @throws IOException Socket exception.
	 * @throws IAClientException ARC client exception.
	 */
	long objectSeek(int handle,
				long offset,
				SeekOrigin origin)throws IAClientException,IOException
	{	
		// 64-bit variant of objectSeek that returns the server's new offset as a long. Unlike the
		// 32-bit variant, it does not discard leftover inbound bytes when a response fails.
		long result=-1;
		int rLen = 0;
		
		//Log method entry and parameters
		mLog.entering(getClass().getName(),
					"objectSeek",
					new Object[]{"0x"+Convert.intToHex(handle),
								offset,
								origin});
		
		try
		{
			//Enter guarded section
			synchronized(mGuard)
			{
				//Send records request
				try
				{
					//Create an SObjLongSeekReq request struct and send it to server
					Records.SObjLongSeekReq objLongSeekReq = new Records.SObjLongSeekReq();
					// Declared record length, one more than the 20 of the 32-bit seek request. It
					// must agree with what write() puts on the wire.
					objLongSeekReq.setSize(21);
					objLongSeekReq.setReqId(RequestId.CS_OBJ_SEEK);
					// The 64-bit seek sends the same request id as the 32-bit seek. Only this flag
					// and the larger record size tell the two apart, so the flag must stay set
					// whenever a long offset is sent.
					objLongSeekReq.setBits64(true);
					objLongSeekReq.setHandle(handle);
					objLongSeekReq.setOffset(offset);
					objLongSeekReq.setOrigin(origin);
					
					//Send the request struct
					mLog.logEntry(Level.FINEST,
								getClass().getName(),
								"objectSeek",
								"Sending SObjLongSeekReq request... (rLen={0}, reqId={1}, isBits64={2} objHnd=0x{3}, offset={4}, origin={5})",
								new Object[]{Integer.toString(objLongSeekReq.getSize()),
											objLongSeekReq.getReqId(),
											objLongSeekReq.isBits64(),
											Convert.intToHex(objLongSeekReq.getHandle()),
											Long.toString(objLongSeekReq.getOffset()),
											objLongSeekReq.getOrigin()});
					objLongSeekReq.write(mSocketOutStream);
					mLog.logEntry(Level.FINEST,
								getClass().getName(),
								"objectSeek",
								"SObjLongSeekReq request message sent.");
				}
				catch(IOException ex)
				{
					mState = State.DISCONNECTED;
					throw ex;
				}
				
				//Create an SObjLongSeekRsp response struct and receive server response
				Records.SObjLongSeekRsp objLongSeekRsp = new Records.SObjLongSeekRsp();
				mLog.logEntry(Level.FINEST,
							getClass().getName(),
							"objectSeek",
							"Reading server response SObjLongSeekRsp...");
				try
				{
					//Read server response struct
					if(!objLongSeekRsp.read(mSocketInStream))
					{
						mState = State.DISCONNECTED;
						throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN");
					}
					//Validate response messages...
					if(RequestId.CS_OBJ_SEEK != objLongSeekRsp.getRspId())
					{
						throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQID",
									RequestId.CS_OBJ_SEEK);
					}
					if(0/*Success*/ != objLongSeekRsp.getStatus())
					{
						throw new IAClientException("ERR_SRVCHAN_SRVERR_OBJSEEK",
													IAServerErrors.getName(objLongSeekRsp.getStatus()));
					}
					// As in the 32-bit seek, a reply for a different handle is rejected.
					if(handle != objLongSeekRsp.getHandle())
					{
						throw new IAClientException("ERR_SRVCHAN_INVOBJHND",
													"0x"+Convert.intToHex(handle),
													"0x"+Convert.intToHex(objLongSeekRsp.getHandle()));
					}
					
					mLog.logEntry(Level.FINEST,
								getClass().getName(),
								"objectSeek",
								"SObjLongSeekRsp response message received (rLen={0}, rspId={1}, isBits64={2}, status={3}, objHnd=0x{4}, offset={5})",
								new Object[]{Integer.toString(objLongSeekRsp.getSize()),
											objLongSeekRsp.getRspId(),
											objLongSeekRsp.isBits64(),
											IAServerErrors.getName(objLongSeekRsp.getStatus()),
											Convert.intToHex(objLongSeekRsp.getHandle()),
											Long.toString(objLongSeekRsp.getOffset())});
					
					//Return server responded offset seek position
					result = objLongSeekRsp.getOffset();
				}
				catch(IAClientException ex)
				{
					//Log the server response and throw exception
					mLog.logEntry(Level.FINEST,
								getClass().getName(),
								"objectSeek",
								"SObjLongSeekRsp response message: rLen={0}, rspId={1}, isBits64={2}, status={3}, objHnd=0x{4}, offset={5}",
								new Object[]{Integer.toString(objLongSeekRsp.getSize()),
											objLongSeekRsp.getRspId(),
											objLongSeekRsp.isBits64(),
											IAServerErrors.getName(objLongSeekRsp.getStatus()),
											Convert.intToHex(objLongSeekRsp.getHandle()),
											Long.toString(objLongSeekRsp.getOffset())});
					throw ex;
				}
				catch(IOException ex)
				{
					mLog.logEntry(Level.FINEST,
								getClass().getName(),
								"objectSeek",
								"SObjLongSeekRsp response message: rLen={0}, rspId={1}, isBits64={2}, status={3}, objHnd=0x{4}, offset={5}",
								new Object[]{Integer.toString(objLongSeekRsp.getSize()),
											objLongSeekRsp.getRspId(),
											objLongSeekRsp.isBits64(),
											IAServerErrors.getName(objLongSeekRsp.getStatus()),
											Convert.intToHex(objLongSeekRsp.getHandle()),
											Long.toString(objLongSeekRsp.getOffset())});
					mState = State.DISCONNECTED;
					throw ex;
				}
			}
		}
		finally
		{
			//Log the returning offset position and method exit
			mLog.exiting(getClass().getName(),
						"objectSeek",
						result);
		}
		
		//Return server responded offset position
		return result;
	}
	
	/**
	 * Truncates an object to a specified length.
	 * @param handle Object handle.
	 * @param length new length of object.
	 * @throws IOException Socket exception.
	 * @throws IAClientException ARC client exception.
	 */
	void objectTruncate(int handle,
						int length)throws IAClientException,IOException
	{	
		// Sets the object's length through a seek request. Nothing is returned on success.
		int rLen = 0;
		
		//Log method entry and parameters
		mLog.entering(getClass().getName(),
					"objectTruncate",
					new Object[]{"0x"+Convert.intToHex(handle),
								length});
		
		try
		{
			//Enter guarded section
			synchronized(mGuard)
			{
				//Send records request
				try
				{
					//Create an SObjSeekReq request struct and send it to server
					Records.SObjSeekReq objSeekReq = new Records.SObjSeekReq();
					objSeekReq.setSize(20);
					// Same request id and record as objectSeek(int, int, SeekOrigin). The reply is
					// therefore checked as a seek reply, but a bad status gets the truncate error
					// key.
					objSeekReq.setReqId(RequestId.CS_OBJ_SEEK);
					objSeekReq.setHandle(handle);
					objSeekReq.setOffset(length);
					// Truncation is sent as a seek with this origin, and the offset field carries
					// the new length. The offset in the reply is logged but not returned. Lengths
					// are limited to the int range.
					objSeekReq.setOrigin(SeekOrigin.FORIG_SETLENGTH);
					
					//Send the request struct
					mLog.logEntry(Level.FINEST,
								getClass().getName(),
								"objectTruncate",
								"Sending SObjSeekReq request... (rLen={0}, reqId={1}, objHnd=0x{2}, offset={3}, origin={4})",
								new Object[]{Integer.toString(objSeekReq.getSize()),
												objSeekReq.getReqId(),
												Convert.intToHex(objSeekReq.getHandle()),
												Integer.toString(objSeekReq.getOffset()),
												objSeekReq.getOrigin()});
					objSeekReq.write(mSocketOutStream);
					mLog.logEntry(Level.FINEST,
								getClass().getName(),
								"objectTruncate",
								"SObjSeekReq request message sent.");
				}
				catch(IOException ex)
				{
					mState = State.DISCONNECTED;
					throw ex;
				}
				
				//Create an SObjSeekRsp response struct and receive server response
				Records.SObjSeekRsp objSeekRsp = new Records.SObjSeekRsp();
				mLog.logEntry(Level.FINEST,
							getClass().getName(),
							"objectTruncate",
							"Reading server response SObjSeekRsp...");
				try
				{
					//Read server response struct
					if(!objSeekRsp.read(mSocketInStream))
					{
						mState = State.DISCONNECTED;
						throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN");
					}
					//Validate response messages...
					if(RequestId.CS_OBJ_SEEK != objSeekRsp.getRspId())
					{
						throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQID",
									RequestId.CS_OBJ_SEEK);
					}
					if(0/*Success*/ != objSeekRsp.getStatus())
					{
						throw new IAClientException("ERR_SRVCHAN_SRVERR_OBJTRUNCATE",
													IAServerErrors.getName(objSeekRsp.getStatus()));
					}
					if(handle != objSeekRsp.getHandle())
					{
						throw new IAClientException("ERR_SRVCHAN_INVOBJHND",
													"0x"+Convert.intToHex(handle),
													"0x"+Convert.intToHex(objSeekRsp.getHandle()));
					}
					
					mLog.logEntry(Level.FINEST,
								getClass().getName(),
								"objectTruncate",
								"SObjSeekRsp response message received (rLen={0}, rspId={1}, status={2}, objHnd=0x{3}, offset={4})",
								new Object[]{Integer.toString(objSeekRsp.getSize()),
											objSeekRsp.getRspId(),
											IAServerErrors.getName(objSeekRsp.getStatus()),
											Convert.intToHex(objSeekRsp.getHandle()),
											Integer.toString(objSeekRsp.getOffset())});
				}
				catch(IAClientException ex)
				{
					//Log the server response and throw exception
					mLog.logEntry(Level.FINEST,
								getClass().getName(),
								"objectTruncate",
								"SObjSeekRsp response message: rLen={0}, rspId={1}, status={2}, objHnd=0x{3}, offset={4}",
								new Object[]{Integer.toString(objSeekRsp.getSize()),
											objSeekRsp.getRspId(),
											IAServerErrors.getName(objSeekRsp.getStatus()),
											Convert.intToHex(objSeekRsp.getHandle()),
											Integer.toString(objSeekRsp.getOffset())});
					throw ex;
				}
				catch(IOException ex)
				{
					mLog.logEntry(Level.FINEST,
								getClass().getName(),
								"objectTruncate",
								"SObjSeekRsp response message: rLen={0}, rspId={1}, status={2}, objHnd=0x{3}, offset={4}",
								new Object[]{Integer.toString(objSeekRsp.getSize()),
											objSeekRsp.getRspId(),
											IAServerErrors.getName(objSeekRsp.getStatus()),
											Convert.intToHex(objSeekRsp.getHandle()),
											Integer.toString(objSeekRsp.getOffset())});
					mState = State.DISCONNECTED;
					throw ex;
				}
			}
		}
		finally
		{
			//Log method exit
			mLog.exiting(getClass().getName(),
						"objectTruncate");
		}
	}

}
