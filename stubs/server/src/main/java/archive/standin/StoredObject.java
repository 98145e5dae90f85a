// Stands in for the archive server: one stored object (a payload in a profile).
package archive.standin;

/**
 * An object of the object store: a 32-byte id (its short form is the first 24 bytes), the
 * profile, the MIME type, the committed content and the external id.
 */
public class StoredObject
{
	private final byte[] mId;
	private String mProfile;
	private final String mMime;
	private byte[] mContent = new byte[0];
	private String mExternalId;

	public StoredObject(byte[] id, String profile, String mime)
	{
		mId = id;
		mProfile = profile;
		mMime = mime;
	}

	public byte[] getId()
	{
		return mId;
	}

	public String getProfile()
	{
		return mProfile;
	}

	public void setProfile(String profile)
	{
		mProfile = profile;
	}

	public String getMime()
	{
		return mMime;
	}

	public synchronized byte[] getContent()
	{
		return mContent;
	}

	public synchronized void setContent(byte[] content)
	{
		mContent = content;
	}

	public String getExternalId()
	{
		return mExternalId;
	}

	void setExternalId(String externalId)
	{
		mExternalId = externalId;
	}

	/**
	 * True if id (24 or 32 bytes) is this object's id or its short form.
	 */
	boolean matches(byte[] id, int len)
	{
		if (24 != len && 32 != len) {
			return false;
		}
		for (int i = 0; i < len; i++) {
			if (id[i] != mId[i]) {
				return false;
			}
		}
		return true;
	}
}
