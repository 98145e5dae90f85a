package com.renlador.imisarc.client;

import com.renlador.annotation.NotNull;

/**
 * Encapsulates an archive id, name and description.
 * 
 */
public class ArchiveDescriptor {

	/**
	 * The object guard.
	 */
	private final Object mGuard = new Object();

	/**
	 * The data object.
	 */
	private G1XmlTraffic.ArchiveDescriptor mData;

	/**
	 * Constructs a new archive descriptor.
	 * 
	 * @param data
	 *            the data to use.
	 */
	ArchiveDescriptor(@NotNull G1XmlTraffic.ArchiveDescriptor data) {
		// The reference is stored as given. Later changes to that data object show through the
		// getters.
		mData = data;
	}

	/**
	 * Gets the archive id.
	 * 
	 * @return The id.
	 */
	public int getId() {
		// Every getter locks mGuard, even though mData is only assigned in the constructor.
		synchronized (mGuard) {
			return mData.getId();
		}
	}

	/**
	 * Gets the archive name.
	 * 
	 * @return The name.
	 */
	public @NotNull String getName() {
		synchronized (mGuard) {
			return mData.getName();
		}
	}

	/**
	 * Gets the archive description.
	 * 
	 * @return The description.
	 */
	public @NotNull String getDescription() {
		synchronized (mGuard) {
			return mData.getDescription();
		}
	}
}
