// Stands in for the archive server's payload plug-in: stores an object's content as it is given.
package archive.standin.plugin;

import com.renlador.imisarc.client.plugins.IACPlugin;
import com.renlador.imisarc.client.plugins.IACPluginException;
import com.renlador.imisarc.client.plugins.IACPluginFactory;
import com.renlador.imisarc.client.plugins.IACPluginInputStream;
import com.renlador.imisarc.client.plugins.IACPluginOutputStream;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The payload codec of the stand-in: the stored form is the content itself, so its streams are
 * the package's plain plug-in streams over the object's streams.
 */
public class StandInPlugin extends IACPlugin
{
	StandInPlugin(IACPluginFactory parent) throws IACPluginException
	{
		super(parent);
	}

	@Override
	public void init()
	{
	}

	@Override
	public void term()
	{
	}

	@Override
	public IACPluginInputStream getInputStream(InputStream in)
	{
		return new IACPluginInputStream(in);
	}

	@Override
	public IACPluginOutputStream getOutputStream(OutputStream out)
	{
		return new IACPluginOutputStream(out);
	}

	@Override
	public String getPluginFactoryName()
	{
		return StandInPluginFactory.class.getName();
	}
}
