/*
 * Abstract base for a plugin: the constructor reads the version string from the factory that
 * creates it, requires four numeric parts and stores each one, while subclasses supply the init
 * and term calls, the stream wrappers and the factory name. The getters return the parts singly or
 * packed into one long.
 */
package com.renlador.imisarc.client.plugins;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base class definition for a plugin. Plugin packages must extend this
 * class in order to be used with IMIS-arcClient.
 *
 */
public abstract class IACPlugin {

	protected short versionMajor;
	protected short versionMinor;
	protected short versionRelease;
	protected short versionBuild;
	protected String version;

	protected IACPlugin(IACPluginFactory parent) throws IACPluginException {
		versionMajor = 0;
		versionMinor = 0;
		versionRelease = 0;
		versionBuild = 0;
		version = "Unknown";

		if (null == parent) {
			throw new NullPointerException("parent is a null reference.");
		}

		String version = parent.getVersion();
		
		String[] versionNumbers = version.replace('_', '.').split("\\.");
		if (4 != versionNumbers.length) {
			throw new IACPluginException("version format is invalid ''{0}''.",
				version);
		}

		try {
			this.versionMajor = Short.parseShort(versionNumbers[0]);
			this.versionMinor = Short.parseShort(versionNumbers[1]);
			this.versionRelease = Short.parseShort(versionNumbers[2]);
			this.versionBuild = Short.parseShort(versionNumbers[3]);
			// The full string is stored only after all four parts parse as shorts.
			this.version = version;
		}
		catch (NumberFormatException e) {
			throw new IACPluginException("version format is invalid ''{0}''.",
				e, version);
		}
	}

	public String getVersion() {
		return version;
	}

	public short getVersionMajor() {
		return versionMajor;
	}

	public short getVersionMinor() {
		return versionMinor;
	}

	public short getVersionRelease() {
		return versionRelease;
	}

	public short getVersionBuild() {
		return versionBuild;
	}

	public long getVersionBits() {
		return (long)versionMajor << 48 | (long)versionMinor << 32 |
			(long)versionRelease << 16 | versionBuild;
	}

	public abstract void init() throws IACPluginException;

	public abstract void term() throws IACPluginException;

	public abstract IACPluginInputStream getInputStream(InputStream in);

	public abstract IACPluginOutputStream getOutputStream(OutputStream out);

	public abstract String getPluginFactoryName();
}
