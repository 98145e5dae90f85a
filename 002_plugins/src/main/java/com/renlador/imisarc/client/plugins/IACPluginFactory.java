package com.renlador.imisarc.client.plugins;

public abstract class IACPluginFactory {

	/**
	 * Set from the archive manifest's Implementation-Version before the loader hands the factory
	 * out.
	 */
	private String mVersion = "";
	
	/**
	 * Implementing classes may return the IACPlugin object itself or a new IACPlugin
	 * object instance of the same type as defined in this plugin package.
	 * 
	 * @return An instance of a IACPlugin.
	 */
	public abstract IACPlugin getInstance() throws IACPluginException;
	
	public String getVersion() {
		return mVersion;
	}
	
	protected void setVersion(String version) {
		mVersion = version;
	}
}
