// Stands in for the archive server's payload plug-in: the factory that the client's loader finds.
package archive.standin.plugin;

import com.renlador.imisarc.client.plugins.IACPlugin;
import com.renlador.imisarc.client.plugins.IACPluginCreator;
import com.renlador.imisarc.client.plugins.IACPluginException;
import com.renlador.imisarc.client.plugins.IACPluginFactory;

/**
 * Registers itself under its class name when the client's loader initializes the class; the
 * loader then gives it the jar's Implementation-Version.
 */
public class StandInPluginFactory extends IACPluginFactory
{
	static {
		IACPluginCreator.pluginFactories.put(StandInPluginFactory.class.getName(), new StandInPluginFactory());
	}

	@Override
	public IACPlugin getInstance() throws IACPluginException
	{
		return new StandInPlugin(this);
	}
}
