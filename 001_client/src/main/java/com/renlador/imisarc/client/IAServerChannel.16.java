package com.renlador.imisarc.client;

import com.renlador.IAutoCloseable;
import com.renlador.annotation.NotNull;
import com.renlador.annotation.Nullable;
import com.renlador.io.LittleEndianDataInputStream;
import com.renlador.io.LittleEndianDataOutputStream;
import com.renlador.util.Convert;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import javax.security.auth.login.LoginException;

/**
 * Holds the streams of one server connection and its State. auditLogQuery runs its whole exchange
 * under mGuard. Any I/O failure during that exchange marks the channel DISCONNECTED.
 */
class IAServerChannel implements IAutoCloseable
{
    public static enum State
    {
        DISCONNECTED,
        CONNECTED,
        AUTHENTICATED
    }
    
    private final Object mGuard = new Object();
    private IAClientLogger mLog;
    private IASession mParent;
    /**
     * Compared by ordinal against VER_9_0 to choose the time-stamp binary form.
     */
    private ServerVersion mServerVersion;
    private State mState;
    private LittleEndianDataInputStream mSocketInStream;
    private LittleEndianDataOutputStream mSocketOutStream;
    private boolean mAuditLogSupported;
    /**
     * Passed to each audit result stream created by auditLogQuery.
     */
    private int mMaxIOPayloadSize;
    
    /**
     * Sends one audit query and returns a stream over its result. It never returns null: every
     * failure throws. An unknown enum value in parameters or options raises
     * IllegalArgumentException, and server or object id errors raise IAClientException. I/O errors
     * mark the channel DISCONNECTED.
     */
    @NotNull
    InputStream auditLogQuery(@NotNull AuditQuery parameters, @Nullable IAObjectOptions options)
            throws LoginException, IAClientException, IOException
    {
        InputStream result = null;
        
        mLog.entering(this.getClass().getName(), "auditLogQuery", new Object[] { parameters, options });
        
        try
        {
            // The lock covers the request, its response and the seeks that follow, so no other
            // call on this channel can interleave its bytes with them.
            synchronized(mGuard)
            {
                // An unauthenticated channel is opened first. A failure there is rewrapped as
                // ERR_SRVCHAN_CONNAUTH.
                if(!isAuthenticated())
                {
                    try
                    {
                        connectionOpen();
                    }
                    catch(IAClientException e)
                    {
                        throw new IAClientException("ERR_SRVCHAN_CONNAUTH", e);
                    }
                }

                // Checked after any reconnect; when false nothing is sent.
                if(false == mAuditLogSupported)
                {
                    throw new IAClientException("ERR_SRVCHAN_NOAUDITLOG");
                }

                // Without options, id type and encoding come from the session defaults. The file
                // value id format below always comes from the session, whatever options hold.
                IAObjectIdType idType = (null == options ? mParent.getOptions().getObjectIdType() : options.getIdType());
                IAObjectIdEncoding idEncoding = (null == options ? mParent.getOptions().getObjectIdEncoding()
                                                             :  options.getIdEncoding());

                // Short output ids are requested only for ID192; every other id type asks for the
                // long form.
                boolean outFmtShortId = (IAObjectIdType.ID192 == idType);
                AQEncoding outFmtEncoding;
                switch(idEncoding)
                {
                    case BASE16:
                        outFmtEncoding = AQEncoding.BASE16;
                        break;
                    case BASE64:
                        outFmtEncoding = AQEncoding.BASE64;
                        break;
                    case BASE85:
                        outFmtEncoding = AQEncoding.BASE85;
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid object identifier encoding type.");
                }

                boolean outFmtValueShortId = (FileValueIdType.ID192 == mParent.getOptions().getFileValueIdType());
                AQEncoding outFmtValueEncoding;
                switch(mParent.getOptions().getFileValueIdEncoding())
                {
                    case BASE16:
                        outFmtValueEncoding = AQEncoding.BASE16;
                        break;
                    case BASE64:
                        outFmtValueEncoding = AQEncoding.BASE64;
                        break;
                    case BASE85:
                        outFmtValueEncoding = AQEncoding.BASE85;
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid file value identifier encoding type.");
                }

                // Each sort order gives every condition a distinct rank. For example,
                // TIMESTAMP_SESSION_OBJECT ranks the time stamp FIRST, the session SECOND and the
                // object id THIRD.
                AQSortOrder sessionCondOrder, objectIdCondOrder, timeStampCondOrder;
                switch(parameters.getSortOrder())
                {
                    case SESSION_TIMESTAMP_OBJECT:
                    {
                        sessionCondOrder = AQSortOrder.FIRST;
                        objectIdCondOrder = AQSortOrder.THIRD;
                        timeStampCondOrder = AQSortOrder.SECOND;
                        break;
                    }
                    case SESSION_OBJECT_TIMESTAMP:
                    {
                        sessionCondOrder = AQSortOrder.FIRST;
                        objectIdCondOrder = AQSortOrder.SECOND;
                        timeStampCondOrder = AQSortOrder.THIRD;
                        break;
                    }
                    case TIMESTAMP_SESSION_OBJECT:
                    {
                        sessionCondOrder = AQSortOrder.SECOND;
                        objectIdCondOrder = AQSortOrder.THIRD;
                        timeStampCondOrder = AQSortOrder.FIRST;
                        break;
                    }
                    case TIMESTAMP_OBJECT_SESSION:
                    {
                        sessionCondOrder = AQSortOrder.THIRD;
                        objectIdCondOrder = AQSortOrder.SECOND;
                        timeStampCondOrder = AQSortOrder.FIRST;
                        break;
                    }
                    case OBJECT_SESSION_TIMESTAMP:
                    {
                        sessionCondOrder = AQSortOrder.SECOND;
                        objectIdCondOrder = AQSortOrder.FIRST;
                        timeStampCondOrder = AQSortOrder.THIRD;
                        break;
                    }
                    case OBJECT_TIMESTAMP_SESSION:
                    {
                        sessionCondOrder = AQSortOrder.THIRD;
                        objectIdCondOrder = AQSortOrder.FIRST;
                        timeStampCondOrder = AQSortOrder.SECOND;
                        break;
                    }
                    default:
                        throw new IllegalArgumentException("Invalid result sort order.");
                }

                // Exclusion flags are the complement of the filter. A kind not in the filter is
                // excluded, so an empty filter excludes classes, folders and documents alike.
                boolean excludeClasses = (!parameters.getFilter().contains(AuditQuery.ResultFilter.CLASSES));
                boolean excludeFolders = (!parameters.getFilter().contains(AuditQuery.ResultFilter.FOLDERS));
                boolean excludeDocuments = (!parameters.getFilter().contains(AuditQuery.ResultFilter.DOCUMENTS));

                int dataLen = 0;
                // Condition offsets are positions within the whole request, not within data. The
                // fixed part takes 27 bytes, so the first block starts at 27. Example: 10 session
                // bytes and 5 event bytes give offsets 27, 37 and 42 for the session, object id
                // and time-stamp blocks.
                int dataOff = 27;

                byte[] sessionCondData = null;
                int sessionCondDataLen = 0;
                int sessionCondOffset = 0;
                int sessionCondCount = 0;
                AQSessCond sessionCondType = AQSessCond.SESS_NONE;
                
                switch(parameters.getSessionScope())
                {
                    case ADDRESSES:
                    {
                        sessionCondType = AQSessCond.SESS_ADDR;
                        switch(parameters.getSessionQueryType())
                        {
                            case LIST:
                            {
                                // An empty list leaves sessionCondData null, so the condition goes
                                // out with count 0 and offset 0 and adds no data.
                                if(0 < parameters.getAddresses().size())
                                {
                                    sessionCondCount = parameters.getAddresses().size();
                                    byte[][] addressBins = new byte[sessionCondCount][];
                                    for(int i = 0; i < sessionCondCount; ++i)
                                    {
                                        addressBins[i] = parameters.getAddresses().get(i).getBytes("UTF-8");
                                        sessionCondDataLen += (addressBins[i].length + 1);
                                    }
                                    sessionCondData = new byte[sessionCondDataLen];
                                    for(byte[] addressBin : addressBins)
                                    {
                                        System.arraycopy(addressBin, 0, sessionCondData, sessionCondOffset, addressBin.length);
                                        sessionCondOffset += (addressBin.length + 1);
                                    }
                                }
                                break;
                            }
                            case RANGE:
                            {
                                if(null != parameters.getAddressFrom() || null != parameters.getAddressTo())
                                {
                                    sessionCondCount = 2;
                                    String addressFrom = (null == parameters.getAddressFrom() ? "0.0.0.0/32" : parameters.getAddressFrom());
                                    byte[] addressFromBin = addressFrom.getBytes("UTF-8");
                                    sessionCondDataLen += (addressFromBin.length + 1);
                                    String addressTo = (null == parameters.getAddressTo() ? "255.255.255.255/32" : parameters.getAddressTo());
                                    byte[] addressToBin = addressTo.getBytes("UTF-8");
                                    sessionCondDataLen += (addressToBin.length + 1);
                                    sessionCondData = new byte[sessionCondDataLen];
                                    System.arraycopy(addressFromBin, 0, sessionCondData, sessionCondOffset, addressFromBin.length);
                                    sessionCondOffset += (addressFromBin.length + 1);
                                    System.arraycopy(addressToBin, 0, sessionCondData, sessionCondOffset, addressToBin.length);
                                    sessionCondOffset += (addressToBin.length + 1);
                                }
                                break;
                            }
                            default:
                                throw new IllegalArgumentException("Invalid query parameters type.");
                        }
                        break;
                    }
                    case USER_NAMES:
                    {
                        sessionCondType = AQSessCond.SESS_USER;
                        switch(parameters.getSessionQueryType())
                        {
                            case LIST:
                            {
                                if(0 < parameters.getUserNames().size())
                                {
                                    sessionCondCount = parameters.getUserNames().size();
                                    byte[][] userNameBins = new byte[sessionCondCount][];
                                    for(int i = 0; i < sessionCondCount; ++i)
                                    {
                                        userNameBins[i] = parameters.getUserNames().get(i).getBytes("UTF-16LE");
                                        // User names are UTF-16LE with a two-byte zero terminator
                                        // left by the zero-filled array, so "bob" takes 8 bytes.
                                        sessionCondDataLen += (userNameBins[i].length + 2);
                                    }
                                    sessionCondData = new byte[sessionCondDataLen];
                                    for(byte[] userNameBin : userNameBins)
                                    {
                                        System.arraycopy(userNameBin, 0, sessionCondData, sessionCondOffset, userNameBin.length);
                                        sessionCondOffset += (userNameBin.length + 2);
                                    }
                                }
                                break;
                            }
                            case RANGE:
                            {
                                // Missing bounds default to the empty string and
                                // AuditQuery.MAX_NAME, so either bound alone gives an open-ended
                                // range. The count is still 2.
                                if(null != parameters.getUserNameFrom() || null != parameters.getUserNameTo())
                                {
                                    sessionCondCount = 2;
                                    String userNameFrom = (null == parameters.getUserNameFrom() ? "" : parameters.getUserNameFrom());
                                    byte[] userNameFromBin = userNameFrom.getBytes("UTF-16LE");
                                    sessionCondDataLen += (userNameFromBin.length + 2);
                                    String userNameTo = (null == parameters.getUserNameTo() ? AuditQuery.MAX_NAME : parameters.getUserNameTo());
                                    byte[] userNameToBin = userNameTo.getBytes("UTF-16LE");
                                    sessionCondDataLen += (userNameToBin.length + 2);
                                    sessionCondData = new byte[sessionCondDataLen];
                                    System.arraycopy(userNameFromBin, 0, sessionCondData, sessionCondOffset, userNameFromBin.length);
                                    sessionCondOffset += (userNameFromBin.length + 2);
                                    System.arraycopy(userNameToBin, 0, sessionCondData, sessionCondOffset, userNameToBin.length);
                                    sessionCondOffset += (userNameToBin.length + 2);
                                }
                                break;
                            }
                            default:
                                throw new IllegalArgumentException("Invalid query parameters type.");
                        }
                        break;
                    }
                    case COMPUTER_NAMES:
                    {
                        sessionCondType = AQSessCond.SESS_COMP;
                        switch(parameters.getSessionQueryType())
                        {
                            case LIST:
                            {
                                if(0 < parameters.getComputerNames().size())
                                {
                                    sessionCondCount = parameters.getComputerNames().size();
                                    byte[][] computerNameBins = new byte[sessionCondCount][];
                                    for(int i = 0; i < sessionCondCount; ++i)
                                    {
                                        computerNameBins[i] = parameters.getComputerNames().get(i).getBytes("UTF-16LE");
                                        sessionCondDataLen += (computerNameBins[i].length + 2);
                                    }
                                    sessionCondData = new byte[sessionCondDataLen];
                                    for(byte[] computerNameBin : computerNameBins)
                                    {
                                        System.arraycopy(computerNameBin, 0, sessionCondData, sessionCondOffset, computerNameBin.length);
                                        sessionCondOffset += (computerNameBin.length + 2);
                                    }
                                }
                                break;
                            }
                            case RANGE:
                            {
                                // Same bounds and defaults as for user names, also UTF-16LE with
                                // two-byte terminators.
                                if(null != parameters.getComputerNameFrom() || null != parameters.getComputerNameTo())
                                {
                                    sessionCondCount = 2;
                                    String computerNameFrom = (null == parameters.getComputerNameFrom() ? "" : parameters.getComputerNameFrom());
                                    byte[] computerNameFromBin = computerNameFrom.getBytes("UTF-16LE");
                                    sessionCondDataLen += (computerNameFromBin.length + 2);
                                    String computerNameTo = (null == parameters.getComputerNameTo() ? AuditQuery.MAX_NAME : parameters.getComputerNameTo());
                                    byte[] computerNameToBin = computerNameTo.getBytes("UTF-16LE");
                                    sessionCondDataLen += (computerNameToBin.length + 2);
                                    sessionCondData = new byte[sessionCondDataLen];
                                    System.arraycopy(computerNameFromBin, 0, sessionCondData, sessionCondOffset, computerNameFromBin.length);
                                    sessionCondOffset += (computerNameFromBin.length + 2);
                                    System.arraycopy(computerNameToBin, 0, sessionCondData, sessionCondOffset, computerNameToBin.length);
                                    sessionCondOffset += (computerNameToBin.length + 2);
                                }
                                break;
                            }
                            default:
                                throw new IllegalArgumentException("Invalid query parameters type.");
                        }
                        break;
                    }
                    default:
                        throw new IllegalArgumentException("Invalid session parameters scope.");
                }

                Records.SAuditLogSessionCond sessionCond = new Records.SAuditLogSessionCond();
                sessionCond.setType(sessionCondType);
                sessionCond.setRange(AuditQuery.QueryParamsType.RANGE == parameters.getSessionQueryType());
                sessionCond.setCount(sessionCondCount);
                sessionCond.setOrder(sessionCondOrder);
                sessionCond.setOffset((null == sessionCondData ? 0 : dataOff));
                dataLen += (null == sessionCondData ? 0 : sessionCondData.length);
                dataOff += (null == sessionCondData ? 0 : sessionCondData.length);

                byte[] objectIdCondData = null;
                int objectIdCondDataLen = 0;
                int objectIdCondOffset = 0;
                int objectIdCondCount = 0;
                int auditQueryObjIdSize = 2;
                
                ByteBuffer byteBuffer;
                
                switch(parameters.getObjectScope())
                {
                    case OBJECT_IDS:
                    {
                        if(0 < parameters.getObjectIds().size())
                        {
                            objectIdCondCount = parameters.getObjectIds().size();
                            List<byte[]> auditQueryObjIdBins = new ArrayList<>(objectIdCondCount);

                            for(String objectId : parameters.getObjectIds())
                            {
                                byte[] idBin;
                                IAObjectIdType objectIdType;
                                try
                                {
                                    idBin = IAObjectIdEncoder.toBinary(objectId);
                                    objectIdType = IAObjectIdEncoder.getType(objectId);
                                }
                                catch(Throwable e)
                                {
                                    // Any failure to decode an id, runtime errors included,
                                    // becomes ERR_OBJECT_INVOBJECTID carrying that id. Nothing has
                                    // been sent at this point, so the channel state is unchanged.
                                    throw new IAClientException("ERR_OBJECT_INVOBJECTID", e, objectId);
                                }

                                Records.SAuditQueryObjId auditQueryObjId = new Records.SAuditQueryObjId();
                                // The short flag follows the type of each id on its own,
                                // independent of the output id type chosen above. The recursive
                                // flag from parameters applies to every id.
                                auditQueryObjId.setObjectId(true);
                                auditQueryObjId.setShortId(IAObjectIdType.ID192 == objectIdType);
                                auditQueryObjId.setRecursive(parameters.isRecursive());
                                auditQueryObjId.setData(idBin);

                                byte[] auditQueryObjIdBin = auditQueryObjId.toByteArray();
                                auditQueryObjIdBins.add(auditQueryObjIdBin);
                                objectIdCondDataLen += auditQueryObjIdBin.length;
                            }

                            objectIdCondData = new byte[objectIdCondDataLen];
                            for(byte[] auditQueryObjIdBin : auditQueryObjIdBins)
                            {
                                System.arraycopy(auditQueryObjIdBin, 0, objectIdCondData, objectIdCondOffset, auditQueryObjIdBin.length);
                                objectIdCondOffset += auditQueryObjIdBin.length;
                            }
                        }
                        break;
                    }
                    case EVENT_IDS:
                    {
                        switch(parameters.getEventIdQueryType())
                        {
                            case LIST:
                            {
                                if(0 < parameters.getEventIds().size())
                                {
                                    objectIdCondCount = parameters.getEventIds().size();
                                    // Each event id record is counted as 5 bytes
                                    // (auditQueryObjIdSize 2 plus 4 data bytes, minus 1), so three
                                    // ids take 15 bytes. toByteArray must yield exactly that
                                    // length per record. A longer record makes arraycopy throw,
                                    // and a shorter one leaves zero gaps between records.
                                    objectIdCondDataLen = (auditQueryObjIdSize + 4 - 1) * objectIdCondCount;
                                    objectIdCondData = new byte[objectIdCondDataLen];

                                    for(int eventId : parameters.getEventIds())
                                    {
                                        // Event ids are written as 4 little-endian bytes, matching
                                        // the little-endian socket streams.
                                        byteBuffer = ByteBuffer.allocate(4);
                                        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                                        byteBuffer.putInt(eventId);

                                        Records.SAuditQueryObjId auditQueryObjId = new Records.SAuditQueryObjId();
                                        auditQueryObjId.setObjectId(false);
                                        auditQueryObjId.setData(byteBuffer.array());

                                        byte[] auditQueryObjIdBin = auditQueryObjId.toByteArray();
                                        System.arraycopy(auditQueryObjIdBin, 0, objectIdCondData, objectIdCondOffset, auditQueryObjIdBin.length);
                                        objectIdCondOffset += auditQueryObjIdBin.length;
                                    }
                                }
                                break;
                            }
                            case RANGE:
                            {
                                if(null != parameters.getEventIdFrom() || null != parameters.getEventIdTo())
                                {
                                    objectIdCondCount = 2;
                                    // Missing event bounds widen to the full int range, so a lone
                                    // upper bound 100 sends Integer.MIN_VALUE..100.
                                    int eventIdFrom = (null == parameters.getEventIdFrom() ? Integer.MIN_VALUE : parameters.getEventIdFrom());
                                    int eventIdTo = (null == parameters.getEventIdTo() ? Integer.MAX_VALUE : parameters.getEventIdTo());
                                    objectIdCondDataLen = (auditQueryObjIdSize + 4 - 1) * objectIdCondCount;
                                    objectIdCondData = new byte[objectIdCondDataLen];

                                    byteBuffer = ByteBuffer.allocate(4);
                                    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                                    byteBuffer.putInt(eventIdFrom);

                                    Records.SAuditQueryObjId auditQueryObjIdFrom = new Records.SAuditQueryObjId();
                                    auditQueryObjIdFrom.setObjectId(false);
                                    auditQueryObjIdFrom.setData(byteBuffer.array());

                                    byte[] auditQueryObjIdFromBin = auditQueryObjIdFrom.toByteArray();
                                    System.arraycopy(auditQueryObjIdFromBin, 0, objectIdCondData, objectIdCondOffset, auditQueryObjIdFromBin.length);
                                    objectIdCondOffset += auditQueryObjIdFromBin.length;

                                    byteBuffer = ByteBuffer.allocate(4);
                                    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                                    byteBuffer.putInt(eventIdTo);

                                    Records.SAuditQueryObjId auditQueryObjIdTo = new Records.SAuditQueryObjId();
                                    auditQueryObjIdTo.setObjectId(false);
                                    auditQueryObjIdTo.setData(byteBuffer.array());

                                    byte[] auditQueryObjIdToBin = auditQueryObjIdTo.toByteArray();
                                    System.arraycopy(auditQueryObjIdToBin, 0, objectIdCondData, objectIdCondOffset, auditQueryObjIdToBin.length);
                                    objectIdCondOffset += auditQueryObjIdToBin.length;
                                }
                                break;
                            }
                            default:
                                throw new IllegalArgumentException("Invalid query parameters type.");
                        }
                        break;
                    }
                    default:
                        throw new IllegalArgumentException("Invalid object parameters scope.");
                }

                Records.SAuditEventCond objectIdCond = new Records.SAuditEventCond();
                objectIdCond.setIsRange(AuditQuery.QueryParamsType.RANGE == parameters.getEventIdQueryType());
                objectIdCond.setCount(objectIdCondCount);
                objectIdCond.setOrder(objectIdCondOrder);
                objectIdCond.setOffset((null == objectIdCondData ? 0 : dataOff));
                dataLen += (null == objectIdCondData ? 0 : objectIdCondData.length);
                dataOff += (null == objectIdCondData ? 0 : objectIdCondData.length);

                byte[] timeStampCondData = null;
                int timeStampCondDataLength = 0;
                int timeStampCondOffset = 0;
                int timeStampCondCount = 0;

                // The time-stamp block is built only when at least one date is given. It is then
                // always two 8-byte little-endian bounds (16 bytes), and a missing bound is
                // replaced by the minimum or maximum time stamp.
                if(null != parameters.getDateFrom() || null != parameters.getDateTo())
                {
                    timeStampCondCount = 2;

                    Records.SIMiSTimeStamp imisTimeStampFrom = (null == parameters.getDateFrom() ? Records.SIMiSTimeStamp.getMinValue() :
                                                                                           new Records.SIMiSTimeStamp(parameters.getDateFrom()));
                    byteBuffer = ByteBuffer.allocate(8);
                    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    // Servers at VER_9_0 or later get the V2 binary form and older ones V1. This
                    // is decided by enum declaration order, so reordering ServerVersion constants
                    // changes the choice.
                    byteBuffer.putLong((ServerVersion.VER_9_0.ordinal() <= mServerVersion.ordinal() ?
                                                                            imisTimeStampFrom.toBinaryV2() : imisTimeStampFrom.toBinaryV1()));
                    byte[] imisTimeStampFromBin = byteBuffer.array();
                    timeStampCondDataLength += imisTimeStampFromBin.length;
                    Records.SIMiSTimeStamp imisTimeStampTo = (null == parameters.getDateTo() ? Records.SIMiSTimeStamp.getMaxValue() : new Records.SIMiSTimeStamp(parameters.getDateTo()));
                    byteBuffer = ByteBuffer.allocate(8);
                    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    byteBuffer.putLong((ServerVersion.VER_9_0.ordinal() <= mServerVersion.ordinal() ?
                                                                            imisTimeStampTo.toBinaryV2() : imisTimeStampTo.toBinaryV1()));
                    byte[] imisTimeStampToBin = byteBuffer.array();
                    timeStampCondDataLength += imisTimeStampToBin.length;

                    timeStampCondData = new byte[timeStampCondDataLength];
                    System.arraycopy(imisTimeStampFromBin, 0, timeStampCondData, timeStampCondOffset, imisTimeStampFromBin.length);
                    timeStampCondOffset += imisTimeStampFromBin.length;
                    System.arraycopy(imisTimeStampToBin, 0, timeStampCondData, timeStampCondOffset, imisTimeStampToBin.length);
                    timeStampCondOffset += imisTimeStampToBin.length;
                }

                Records.SAuditEventCond timeStampCond = new Records.SAuditEventCond();
                // The time-stamp condition is always flagged as a range. With no dates its count
                // and offset are both 0.
                timeStampCond.setIsRange(true);
                timeStampCond.setCount(timeStampCondCount);
                timeStampCond.setOrder(timeStampCondOrder);
                timeStampCond.setOffset((null == timeStampCondData ? 0 : dataOff));
                dataLen += (null == timeStampCondData ? 0 : timeStampCondData.length);

                // From here dataOff indexes the local data array, so it restarts at 0. Blocks must
                // be copied in the same session, object id, time-stamp order used for the offsets
                // above, or those offsets point at the wrong bytes.
                dataOff = 0;

                // null Data should be empty, but just in case...
                byte[] data = (0 == dataLen ? new byte[1] : new byte[dataLen]);
                if(null != sessionCondData)
                {
                    System.arraycopy(sessionCondData, 0, data, dataOff, sessionCondData.length);
                    dataOff += sessionCondData.length;
                }
                if(null != objectIdCondData)
                {
                    System.arraycopy(objectIdCondData, 0, data, dataOff, objectIdCondData.length);
                    dataOff += objectIdCondData.length;
                }
                if(null != timeStampCondData)
                {
                    System.arraycopy(timeStampCondData, 0, data, dataOff, timeStampCondData.length);
                }

                try
                {
                    Records.SAuditQueryReq auditQueryReq = new Records.SAuditQueryReq();

                    // Size is the 27 fixed bytes plus the data bytes. The 28 already counts one
                    // data byte, hence the minus one. With no conditions a single placeholder data
                    // byte is still sent and the size stays 28. Example: dataLen 26 gives 53.
                    auditQueryReq.setSize(28 + (0 == dataLen ? 0 : 
                                                (dataLen - 1)));
                    auditQueryReq.setReqId(RequestId.CS_AUDIT_QUERY);
                    auditQueryReq.setVersion(AQVersion.VERSION_1);

                    auditQueryReq.setExcludeClasses(excludeClasses);
                    auditQueryReq.setExcludeFolders(excludeFolders);
                    auditQueryReq.setExcludeDocuments(excludeDocuments);
                    auditQueryReq.setOutFmtShortId(outFmtShortId);
                    auditQueryReq.setOutFmtEncoding(outFmtEncoding);
                    auditQueryReq.setOutFmtValueShortId(outFmtValueShortId);
                    auditQueryReq.setOutFmtValueEncoding(outFmtValueEncoding);

                    auditQueryReq.setSessionCondition(sessionCond);
                    auditQueryReq.setObjectIdCondition(objectIdCond);
                    auditQueryReq.setTimeStampCondition(timeStampCond);

                    auditQueryReq.setData(data);

                    mLog.logEntry(Level.FINEST, this.getClass().getName(), "auditLogQuery",
                        "Sending SAuditQueryReq request... (rLen={0}, reqId=0x{1}, ver={2}, excludeClasses={3}, excludeFolders={4}, excludeDocuments={5}, outFmtShortId={6}, outFmtEncoding={7}, outFmtValueShortId={8}, outFmtValueEncoding={9}, ..., Data=(...))",
                        new Object[] { 
                            Integer.toString(auditQueryReq.getSize()),
                            auditQueryReq.getReqId(),
                            auditQueryReq.getVersion(),
                            auditQueryReq.excludeClasses(), auditQueryReq.excludeFolders(), auditQueryReq.excludeDocuments(),
                            auditQueryReq.isOutFmtShortId(), auditQueryReq.getOutFmtEncoding(),
                            auditQueryReq.isOutFmtValueShortId(), auditQueryReq.getOutFmtValueEncoding()
                        });

                    mLog.logEntry(Level.FINEST, this.getClass().getName(), "auditLogQuery",
                        "SAuditQueryReq.SessionCondition... (order={0}, offset={1}, isRange={2}, type={3}, count={4})",
                        new Object[] { 
                            auditQueryReq.getSessionCondition().getOrder(),
                            Integer.toString(auditQueryReq.getSessionCondition().getOffset()),
                            auditQueryReq.getSessionCondition().isRange(),
                            auditQueryReq.getSessionCondition().getType(),
                            Integer.toString(auditQueryReq.getSessionCondition().getCount())
                        });

                    mLog.logEntry(Level.FINEST, this.getClass().getName(), "auditLogQuery",
                        "SAuditQueryReq.TimeStampCondition... (order={0}, offset={1}, isRange={2}, count={3})",
                        new Object[] { 
                            auditQueryReq.getTimeStampCondition().getOrder(),
                            Integer.toString(auditQueryReq.getTimeStampCondition().getOffset()),
                            Boolean.valueOf(auditQueryReq.getTimeStampCondition().getIsRange()),
                            Integer.toString(auditQueryReq.getTimeStampCondition().getCount())
                        });

                    mLog.logEntry(Level.FINEST, this.getClass().getName(), "auditLogQuery",
                        "SAuditQueryReq.ObjectIdCondition... (order={0}, offset={1}, isRange={2}, count={3})",
                        new Object[] { 
                            auditQueryReq.getObjectIdCondition().getOrder(),
                            Integer.toString(auditQueryReq.getObjectIdCondition().getOffset()),
                            Boolean.valueOf(auditQueryReq.getObjectIdCondition().getIsRange()),
                            Integer.toString(auditQueryReq.getObjectIdCondition().getCount())
                        });

                    auditQueryReq.write(mSocketOutStream);
                    mLog.logEntry(Level.FINEST, this.getClass().getName(), "auditLogQuery",
                        "SAuditQueryReq request message sent.");
                }
                catch(IOException e)
                {
                    // A failed write leaves the server's view of the stream unknown, so the
                    // channel is marked DISCONNECTED before rethrowing.
                    mState = State.DISCONNECTED;

                    throw e;
                }

                Records.SAuditQueryRsp auditQueryRsp = new Records.SAuditQueryRsp();

                int rLen = 0;
                mLog.logEntry(Level.FINEST, this.getClass().getName(), "auditLogQuery",
                    "Reading server response SAuditQueryRsp...");
                try
                {
                    // A false return means the response length was not acceptable. The stream can
                    // no longer be trusted to be in step, so the channel is marked DISCONNECTED.
                    if(!auditQueryRsp.read(mSocketInStream))
                    {
                        mState = State.DISCONNECTED;

                        throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN");
                    }
                    else if(RequestId.CS_AUDIT_QUERY.value() == auditQueryRsp.getStatus() &&
                            -1 == auditQueryRsp.getHandle())
                    {
                        // A status equal to the request id with handle -1 is reported as server
                        // error -1, and any other non-zero status by its name. In both cases the
                        // response was read in full, so the state is left as it was.
                        throw new IAClientException("ERR_SRVCHAN_SRVERR_AUDITQUERY", IAServerErrors.getName(-1));
                    }
                    else if(0 != auditQueryRsp.getStatus())
                    {
                        throw new IAClientException("ERR_SRVCHAN_SRVERR_AUDITQUERY", IAServerErrors.getName(auditQueryRsp.getStatus()));
                    }
                    else
                    {
                        // Seeking 0 from the end yields the result size. The following seek must
                        // return 0 to rewind, or the stream would start mid-result.
                        int size = objectSeek(auditQueryRsp.getHandle(), 0, SeekOrigin.FORIG_END);
                        if(0 != objectSeek(auditQueryRsp.getHandle(), 0, SeekOrigin.FORIG_BEGIN))
                        {
                            throw new IAClientException("ERR_SRVCHAN_INSTREAM_SEEK");
                        }
                        else
                        {
                            // The stream reads the server-side result through this channel using
                            // the handle, the size found above and mMaxIOPayloadSize.
                            result = new AuditQueryDataInputStream(this, auditQueryRsp.getHandle(), size, mMaxIOPayloadSize);
                        }
                    }

                    mLog.logEntry(Level.FINEST, this.getClass().getName(), "auditLogQuery",
                        "SAuditQueryRsp response message received (rLen={0}, status=0x{1}, handle=0x{2})",
                        new Object[] { Integer.toString(auditQueryRsp.getSize()), IAServerErrors.getName(auditQueryRsp.getStatus()),
                                       Convert.intToHex(auditQueryRsp.getHandle()) });
                }
                catch (IAClientException e)
                {
                    mLog.logEntry(Level.FINEST, this.getClass().getName(), "auditLogQuery",
                        "SAuditQueryRsp response message so far: rLen={0}, status=0x{1}, handle=0x{2}",
                        new Object[] { Integer.toString(auditQueryRsp.getSize()), IAServerErrors.getName(auditQueryRsp.getStatus()),
                                       Convert.intToHex(auditQueryRsp.getHandle()) });

                    throw e;
                }
                catch(IOException e)
                {
                    mLog.logEntry(Level.FINEST, this.getClass().getName(), "auditLogQuery",
                        "SAuditLogEventRsp response message so far: rLen={0}, status=0x{1}, handle=0x{2}",
                        new Object[] { Integer.toString(auditQueryRsp.getSize()), IAServerErrors.getName(auditQueryRsp.getStatus()),
                                       Convert.intToHex(auditQueryRsp.getHandle()) });

                    // An I/O error while reading leaves the response partly consumed, so the
                    // channel is marked DISCONNECTED.
                    mState = State.DISCONNECTED;

                    throw e;
                }
            }
        }
        finally
        {
            // When an exception is thrown, result is still null, and the exit log records null.
            mLog.exiting(this.getClass().getName(), "auditLogQuery", result);
        }
        return result;
    }
}
