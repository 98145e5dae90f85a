// Stands in for the archive server: one client connection and the records it serves.
package archive.standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.w3c.dom.Element;

/**
 * Reads the client's records from one socket and answers each. Object
 * handles and plug-in transfers belong to the connection; objects and the audit log to the
 * {@link ServerState}.
 */
public class Connection implements Runnable
{
	// Statuses (IAServerErrors).
	static final int ERR_ERROR = -1;
	static final int ERR_INVOBJID = -2;
	static final int ERR_INVOBJHND = -3;
	static final int ERR_INVPROFID = -9;
	static final int ERR_REQUEST = -11;
	static final int ERR_INVEXTID = -14;
	static final int ERR_OBJ_ACCESS = 1095651158;

	// Handle modes: OpenMode values, and a new object that is written before its first commit.
	private static final int MODE_READ = 1;
	private static final int MODE_EDIT = 2;
	private static final int MODE_CREATE = 3;
	// The content of a G1 stream property value: read and written, kept when the handle closes.
	private static final int MODE_VALUE = 4;

	private static final int SEEK_BEGIN = 1;
	private static final int SEEK_END = 2;
	private static final int SEEK_CURRENT = 3;
	private static final int SEEK_SETLENGTH = 0x40;

	/**
	 * An open object: its working copy of the content and the position.
	 */
	private static final class Handle
	{
		final StoredObject mObject;
		final int mMode;
		byte[] mData;
		int mLength;
		long mPos;

		Handle(StoredObject object, int mode)
		{
			mObject = object;
			mMode = mode;
			mData = object.getContent().clone();
			mLength = mData.length;
		}

		void setLength(int length)
		{
			if (length > mData.length) {
				mData = Arrays.copyOf(mData, Math.max(length, 2 * mData.length));
			}
			if (length > mLength) {
				Arrays.fill(mData, mLength, length, (byte) 0);
			}
			mLength = length;
		}
	}

	private final StandInServer mServer;
	private final ServerState mState;
	private final Socket mSocket;
	private final Login mLogin;
	private final Map<Integer, Handle> mHandles = new HashMap<>();
	private final Map<Integer, long[]> mTransfers = new HashMap<>();
	private int mNextHandle = 1;
	private String mUser;
	private String mComputerName;
	private String mClientAddress;
	private int mMaxIO = 32768 - 24;

	Connection(StandInServer server, Socket socket)
	{
		mServer = server;
		mState = server.getState();
		mSocket = socket;
		mClientAddress = socket.getInetAddress().getHostAddress();
		mLogin = new Login(this);
	}

	/**
	 * The logged-in user, or null before the log-in.
	 */
	public String getUser()
	{
		return mUser;
	}

	public ServerState getState()
	{
		return mState;
	}

	String getComputerName()
	{
		return mComputerName;
	}

	String getClientAddress()
	{
		return mClientAddress;
	}

	/**
	 * Called by the log-in when SConnOpenEx succeeds.
	 */
	void loggedIn(String user, String computerName, String clientAddress, int maxExNetBlocks)
	{
		mUser = user;
		mComputerName = computerName;
		if (null != clientAddress && !clientAddress.isEmpty()) {
			mClientAddress = clientAddress;
		}
		mMaxIO = (maxExNetBlocks + 1) * 32768 - 24;
	}

	/**
	 * Opens a handle on o for the object records of this connection: write=false reads the
	 * committed content, write=true edits it; a not yet stored o is stored by its first commit.
	 */
	public synchronized int openHandle(StoredObject o, boolean write)
	{
		return addHandle(new Handle(o, write ? MODE_EDIT : MODE_READ));
	}

	/**
	 * Opens a handle on the content of a G1 stream property value: it reads and writes o's
	 * content, and CS_OBJ_CLOSE keeps what was written (such values have no CS_OBJ_UPDATE).
	 */
	public synchronized int openValueHandle(StoredObject o)
	{
		return addHandle(new Handle(o, MODE_VALUE));
	}

	/**
	 * Closes the socket, which ends the connection's thread.
	 */
	void drop()
	{
		try {
			mSocket.close();
		}
		catch (IOException e) {
			// already closed
		}
	}

	@Override
	public void run()
	{
		try (Socket socket = mSocket) {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = new BufferedOutputStream(socket.getOutputStream());
			for (Rec r; null != (r = Rec.read(in)); ) {
				Rec rsp;
				synchronized (this) {
					rsp = serve(r);
				}
				if (null == rsp) {
					break;
				}
				rsp.write(out);
				out.flush();
				if (Rec.CONN_CLOSE == r.id()) {
					break;
				}
			}
		}
		catch (IOException e) {
			// the client went away
		}
		finally {
			mServer.closed(this);
		}
	}

	/**
	 * The answer to one record, or null to close the connection.
	 */
	private Rec serve(Rec r) throws IOException
	{
		if (0 != (r.w() & Rec.W_GROUP_G1)) {
			return g1(r);
		}
		if (Rec.CONN_OPEN == r.id()) {
			return mLogin.handle(r);
		}
		if (Rec.CONN_CLOSE == r.id()) {
			return Rec.make(12, Rec.CONN_CLOSE).u8(8, 2);
		}
		if (null == mUser) {
			return null;
		}
		switch (r.id()) {
			case Rec.CONN_INFO:
				return info(r);
			case Rec.TRAN_READ:
			case Rec.TRAN_SEEK:
			case Rec.TRAN_CLOSE:
				return transfer(r);
			case Rec.OBJ_CREATE:
				return create(r);
			case Rec.OBJ_OPEN:
				return open(r);
			case Rec.OBJ_CLOSE:
				return close(r);
			case Rec.OBJ_READ:
				return read(r);
			case Rec.OBJ_WRITE:
				return write(r);
			case Rec.OBJ_SEEK:
				return seek(r);
			case Rec.OBJ_UPDATE:
				return update(r);
			case Rec.OBJ_REMOVE:
				return remove(r);
			case Rec.OBJ_MOVE:
				return move(r);
			case Rec.OBJ_EXT_ID:
				return (72 == r.size()) ? externalIdGet(r) : externalIdSet(r);
			case Rec.AUDIT_LOG:
				mState.audit(this, r.i32(8), null, Rec.utf16Strings(r.tail(16), 0, 2 * r.i32(12)));
				return status(r, 0);
			case Rec.AUDIT_QUERY:
				return auditQuery(r);
			default:
				return null;
		}
	}

	/**
	 * A response of the request's id with a status at 8 and nothing else.
	 */
	private static Rec status(Rec r, int status)
	{
		return Rec.make(12, r.id()).i32(8, status);
	}

	/**
	 * Records the audit message of an AL request (auditLength at off, the text at off + 4).
	 */
	private void auditMessage(Rec r, int off, byte[] objectId)
	{
		if (r.size() > off) {
			mState.audit(this, r.id(), objectId, Rec.utf16Strings(r.tail(off + 4), 0, 2 * r.i32(off)));
		}
	}

	private int addHandle(Handle h)
	{
		int handle = mNextHandle++;
		mHandles.put(handle, h);
		return handle;
	}

	private StoredObject findObject(Rec r, int off)
	{
		return mState.findObject(r.bytes(off, 33), r.isShortId() ? 24 : 32);
	}

	private Rec create(Rec r)
	{
		String profile = r.text(8, 16);
		Rec rsp = Rec.make(53, Rec.OBJ_CREATE | (r.w() & Rec.W_SHORTID));
		if (profile.isEmpty()) {
			return rsp.i32(8, ERR_INVPROFID);
		}
		StoredObject o = new StoredObject(mState.newObjectId(), profile, r.text(24, 64));
		auditMessage(r, 88, o.getId());
		int handle = addHandle(new Handle(o, MODE_CREATE));
		return rsp.i32(12, handle).i32(16, mState.getPluginId()).bytes(20, Arrays.copyOf(o.getId(), r.isShortId() ? 24 : 32));
	}

	private Rec open(Rec r)
	{
		StoredObject o = findObject(r, 8);
		int mode = r.u8(41);
		Rec rsp = Rec.make(84, Rec.OBJ_OPEN);
		if (null == o) {
			return rsp.i32(8, ERR_INVOBJID);
		}
		if (MODE_READ != mode && MODE_EDIT != mode) {
			return rsp.i32(8, ERR_REQUEST);
		}
		auditMessage(r, 44, o.getId());
		int handle = addHandle(new Handle(o, mode));
		return rsp.i32(12, handle).i32(16, mState.getPluginId()).bytes(20, Arrays.copyOf(o.getMime().getBytes(StandardCharsets.UTF_8), 63));
	}

	/**
	 * CS_OBJ_CLOSE: a stream value's handle keeps what was written; any other drops its changes.
	 */
	private Rec close(Rec r)
	{
		Handle h = mHandles.remove(r.i32(8));
		if (null != h && MODE_VALUE == h.mMode) {
			h.mObject.setContent(Arrays.copyOf(h.mData, h.mLength));
		}
		return status(r, (null == h) ? ERR_INVOBJHND : 0);
	}

	private Rec read(Rec r)
	{
		Handle h = mHandles.get(r.i32(8));
		int status = (null == h) ? ERR_INVOBJHND : (MODE_CREATE == h.mMode) ? ERR_OBJ_ACCESS : 0;
		if (0 != status) {
			return Rec.make(20, Rec.OBJ_READ).i32(8, status).i32(12, r.i32(8));
		}
		int n = (int) Math.max(0, Math.min(Math.min(r.i32(12) & 0xFFFFFFFFL, mMaxIO), h.mLength - h.mPos));
		Rec rsp = Rec.make(20 + n, Rec.OBJ_READ).i32(12, r.i32(8)).i32(16, n).bytes(20, Arrays.copyOfRange(h.mData, (int) h.mPos, (int) h.mPos + n));
		h.mPos += n;
		return rsp;
	}

	private Rec write(Rec r)
	{
		Handle h = mHandles.get(r.i32(8));
		int n = Math.min(r.i32(12), r.size() - 19);
		int status = (null == h) ? ERR_INVOBJHND : (MODE_READ == h.mMode) ? ERR_OBJ_ACCESS : (0 > n) ? ERR_REQUEST : 0;
		Rec rsp = Rec.make(20, Rec.OBJ_WRITE).i32(8, status).i32(12, r.i32(8));
		if (0 != status) {
			return rsp;
		}
		int end = (int) h.mPos + n;
		if (end > h.mLength) {
			h.setLength(end);
		}
		System.arraycopy(r.bytes(19, n), 0, h.mData, (int) h.mPos, n);
		h.mPos = end;
		return rsp.i32(16, n);
	}

	/**
	 * CS_OBJ_SEEK in its 32-bit (20 bytes) and 64-bit (21 bytes) forms; origin 0x40 sets the
	 * length (truncates) and answers it.
	 */
	private Rec seek(Rec r)
	{
		boolean bits64 = 21 == r.size();
		long off = bits64 ? r.i64(12) : r.i32(12);
		int origin = r.u8(bits64 ? 20 : 16);
		Handle h = mHandles.get(r.i32(8));
		Rec rsp = bits64 ? Rec.make(24, Rec.OBJ_SEEK | Rec.W_BITS64) : Rec.make(20, Rec.OBJ_SEEK);
		rsp.i32(12, r.i32(8));
		if (null == h) {
			return rsp.i32(8, ERR_INVOBJHND);
		}
		long pos;
		switch (origin) {
			case SEEK_BEGIN:
				pos = off;
				break;
			case SEEK_END:
				pos = h.mLength + off;
				break;
			case SEEK_CURRENT:
				pos = h.mPos + off;
				break;
			case SEEK_SETLENGTH:
				if (MODE_READ == h.mMode) {
					return rsp.i32(8, ERR_OBJ_ACCESS);
				}
				if (0 > off || Integer.MAX_VALUE - 8 < off) {
					return rsp.i32(8, ERR_REQUEST);
				}
				h.setLength((int) off);
				h.mPos = Math.min(h.mPos, off);
				pos = off;
				break;
			default:
				return rsp.i32(8, ERR_REQUEST);
		}
		if (0 > pos || Integer.MAX_VALUE - 8 < pos) {
			return rsp.i32(8, ERR_REQUEST);
		}
		if (SEEK_SETLENGTH != origin) {
			h.mPos = pos;
		}
		return bits64 ? rsp.i64(16, pos) : rsp.i32(16, (int) pos);
	}

	/**
	 * CS_OBJ_UPDATE: commits the handle's content; a new object is stored by its first commit.
	 */
	private Rec update(Rec r)
	{
		Handle h = mHandles.get(r.i32(8));
		if (null == h) {
			return status(r, ERR_INVOBJHND);
		}
		if (MODE_READ == h.mMode) {
			return status(r, ERR_OBJ_ACCESS);
		}
		h.mObject.setContent(Arrays.copyOf(h.mData, h.mLength));
		mState.addObject(h.mObject);
		auditMessage(r, 12, h.mObject.getId());
		return status(r, 0);
	}

	private Rec remove(Rec r)
	{
		StoredObject o = findObject(r, 8);
		if (null == o || !mState.removeObject(o)) {
			return status(r, ERR_INVOBJID);
		}
		auditMessage(r, 44, o.getId());
		return status(r, 0);
	}

	private Rec move(Rec r)
	{
		StoredObject o = findObject(r, 8);
		String profile = r.text(41, 16);
		if (null == o) {
			return status(r, ERR_INVOBJID);
		}
		if (profile.isEmpty()) {
			return status(r, ERR_INVPROFID);
		}
		o.setProfile(profile);
		auditMessage(r, 60, o.getId());
		return status(r, 0);
	}

	private Rec externalIdGet(Rec r)
	{
		StoredObject o = mState.findExternalId(r.text(8, 64));
		Rec rsp = Rec.make(45, Rec.OBJ_EXT_ID | (r.w() & Rec.W_SHORTID));
		if (null == o) {
			return rsp.i32(8, ERR_INVEXTID);
		}
		return rsp.bytes(12, Arrays.copyOf(o.getId(), r.isShortId() ? 24 : 32));
	}

	/**
	 * Sets the external id; an external id that is itself an object id (the client's check flag)
	 * must not name another object, and no two objects share an external id.
	 */
	private Rec externalIdSet(Rec r)
	{
		StoredObject o = findObject(r, 10);
		String externalId = r.text(76, 64);
		if (null == o) {
			return status(r, ERR_INVOBJID);
		}
		synchronized (mState) {
			StoredObject other = mState.findExternalId(externalId);
			if (0 != r.u8(8)) {
				StoredObject named = mState.findObject(r.bytes(43, 33), (0 != r.u8(9)) ? 24 : 32);
				other = (null == other) ? named : other;
			}
			if (externalId.isEmpty() || (null != other && o != other)) {
				return status(r, ERR_INVEXTID);
			}
			o.setExternalId(externalId);
		}
		return status(r, 0);
	}

	/**
	 * CS_AUDIT_QUERY: a read-only handle on the report (SAuditQueryRsp has no id word: status at
	 * 4, handle at 8).
	 */
	private Rec auditQuery(Rec r)
	{
		byte[] report;
		try {
			report = AuditReport.build(mState.getAuditEvents(), r);
		}
		catch (RuntimeException e) {
			return Rec.make(12, 0).i32(4, ERR_REQUEST).i32(8, -1);
		}
		StoredObject o = new StoredObject(new byte[32], "", "text/plain");
		o.setContent(report);
		return Rec.make(12, 0).i32(4, 0).i32(8, addHandle(new Handle(o, MODE_READ)));
	}

	/**
	 * CS_CONN_INFO: the global info (open objects read-only and read-write), the compression
	 * libraries (the payload plug-in) and the start of a plug-in download.
	 */
	private Rec info(Rec r)
	{
		switch (r.u8(8)) {
			case 1: {
				int ro = 0;
				for (Handle h : mHandles.values()) {
					ro += (MODE_READ == h.mMode) ? 1 : 0;
				}
				return Rec.make(24, Rec.CONN_INFO).u8(8, 1).i32(9, 8).i32(16, ro).i32(20, mHandles.size() - ro);
			}
			case 2: {
				Rec rsp = Rec.make(345, Rec.CONN_INFO).u8(8, 2);
				Map.Entry<String, String> names = pluginNames();
				if (0 != r.i32(9) || null == names) {
					return rsp;
				}
				return rsp.i32(9, 1).i32(13, mState.getPluginId()).i64(17, mState.getPluginVersion())
					.bytes(25, Arrays.copyOf(names.getKey().getBytes(), 63)).bytes(89, Arrays.copyOf(names.getValue().getBytes(), 255));
			}
			case 3: {
				Rec rsp = Rec.make(21, Rec.CONN_INFO).u8(8, 3).i32(9, r.i32(9));
				if (null == mState.getPlugin() || mState.getPluginId() != r.i32(9)) {
					return rsp.i32(13, -1);
				}
				int transId = mNextHandle++;
				mTransfers.put(transId, new long[] {0});
				return rsp.i32(13, transId).i32(17, mState.getPlugin().length);
			}
			default:
				return null;
		}
	}

	private Map.Entry<String, String> pluginNames()
	{
		Element plugin = mState.getElement("plugin", null);
		if (null == plugin || null == mState.getPlugin()) {
			return null;
		}
		return Map.entry(plugin.getAttribute("name"), plugin.getAttribute("description"));
	}

	/**
	 * CS_TRAN_READ, CS_TRAN_SEEK and CS_TRAN_CLOSE on a plug-in download.
	 */
	private Rec transfer(Rec r)
	{
		int transId = r.i32(8);
		long[] pos = mTransfers.get(transId);
		byte[] jar = mState.getPlugin();
		switch (r.id()) {
			case Rec.TRAN_READ: {
				int n = (null == pos) ? 0 : (int) Math.max(0, Math.min(Math.min(r.i32(12), mMaxIO), jar.length - pos[0]));
				Rec rsp = Rec.make(19 + n, Rec.TRAN_READ).i32(8, transId).i32(12, n);
				if (0 < n) {
					rsp.bytes(19, Arrays.copyOfRange(jar, (int) pos[0], (int) pos[0] + n));
					pos[0] += n;
				}
				return rsp;
			}
			case Rec.TRAN_SEEK: {
				if (null != pos) {
					int origin = r.u8(16);
					long base = (SEEK_END == origin) ? jar.length : (SEEK_CURRENT == origin) ? pos[0] : 0;
					pos[0] = Math.max(0, Math.min(jar.length, base + r.i32(12)));
				}
				return Rec.make(20, Rec.TRAN_SEEK).i32(8, transId).i32(12, (null == pos) ? -1 : (int) pos[0]).u8(16, r.u8(16));
			}
			default:
				mTransfers.remove(transId);
				return Rec.make(12, Rec.TRAN_CLOSE).i32(8, transId);
		}
	}

	/**
	 * A G1 request: gunzipped when its compression is 8, answered by the G1 service, framed
	 * uncompressed (format XML, group 1).
	 */
	private Rec g1(Rec r) throws IOException
	{
		byte[] payload = r.tail(12);
		if (8 == ((r.w() >>> 24) & 0xF)) {
			try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(payload))) {
				payload = in.readAllBytes();
			}
		}
		byte[] answer = mState.getG1().handle(this, new String(payload, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
		return Rec.make(12 + answer.length, (1 << 20) | Rec.W_GROUP_G1).i32(8, answer.length).bytes(12, answer);
	}
}
