package com.renlador.imisarc.client;

import com.renlador.annotation.NotNull;

/**
 * Represents an IMIS|ARC  entity icon.
 * 
 */
public class Icon {

	private final Object mGuard;
	private G1XmlTraffic.ReadDirectoryEntityIcon mData;

	/**
	 * Initializes a new instance of the <code>com.renlador.imisarc.client.Icon</code>
	 * class.
	 * 
	 * @param data
	 *            The IMIS <code>G1XmlTraffic.ReadDirectoryEntityIcon</code> icon
	 *            instance.
	 */
	Icon(@NotNull G1XmlTraffic.ReadDirectoryEntityIcon data) {
		// Private lock object; both getters read mData only while holding it.
		mGuard = new Object();
		this.mData = data;
	}

	/**
	 * Initializes a new instance of the <code>com.renlador.imisarc.client.Icon</code>
	 * class.
	 * 
	 * @param data
	 *            The IMIS Icon instance.
	 */
	Icon(@NotNull G1XmlTraffic.WriteDirectoryEntityIcon data) {
		mGuard = new Object();
		// Converts the write-side icon into the read-side form, so mData is a
		// ReadDirectoryEntityIcon whichever constructor ran.
		mData = new G1XmlTraffic.ReadDirectoryEntityIcon(data);
	}

	/**
	 * Gets the content type of the icon data.
	 * 
	 * @return The content type of the icon data.
	 */
	public String getContentType() {
		String contentType;
		synchronized (mGuard) {
			contentType = mData.getContentType();
		}
		return contentType;
	}

	/**
	 * Gets the byte array that represents the icon data.
	 * 
	 * @return The byte array that represents the icon data.
	 */
	@NotNull
	public byte[] getData() {
		byte[] data;
		synchronized (mGuard) {
			// The array from mData is handed back as is; this class makes no copy of it.
			data = mData.getData();
		}
		return data;
	}
	
}
