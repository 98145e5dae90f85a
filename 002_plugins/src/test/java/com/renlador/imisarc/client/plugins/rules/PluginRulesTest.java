package com.renlador.imisarc.client.plugins.rules;

import com.renlador.imisarc.client.plugins.IACPlugin;
import com.renlador.imisarc.client.plugins.IACPluginCreator;
import com.renlador.imisarc.client.plugins.IACPluginException;
import com.renlador.imisarc.client.plugins.IACPluginFactory;
import com.renlador.imisarc.client.plugins.IACPluginInputStream;
import com.renlador.imisarc.client.plugins.IACPluginOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;

/**
 * IACPlugin's four-part version and IACPluginCreator.loadArchive on jars made here: no manifest,
 * no version, no factory, and an unsigned archive when the signature is to be verified.
 * <p>
 * Outside the API package on purpose: IACPluginCreator reads the package's Implementation-Version,
 * which only the jar's manifest carries, and a test class of that package loaded first from the
 * test-classes folder would define the package without it.
 */
class PluginRulesTest
{
	/** Registers itself when initialized, as a plug-in archive's factory does. */
	public static class Factory extends IACPluginFactory
	{
		static final Factory INSTANCE = new Factory("");

		static {
			IACPluginCreator.pluginFactories.put(Factory.class.getName(), INSTANCE);
		}

		Factory(String version)
		{
			setVersion(version);
		}

		@Override
		public IACPlugin getInstance() throws IACPluginException
		{
			return new Plugin(this);
		}
	}

	static class Plugin extends IACPlugin
	{
		Plugin(IACPluginFactory parent) throws IACPluginException
		{
			super(parent);
		}

		@Override
		public void init() {}

		@Override
		public void term() {}

		@Override
		public IACPluginInputStream getInputStream(InputStream in) { return null; }

		@Override
		public IACPluginOutputStream getOutputStream(OutputStream out) { return null; }

		@Override
		public String getPluginFactoryName() { return Factory.class.getName(); }
	}

	private static IACPlugin plugin(String version) throws IACPluginException
	{
		return new Plugin(new Factory(version));
	}

	@Test
	void theVersionHasFourNumericParts() throws Exception
	{
		IACPlugin p = plugin("2_1.0.17");
		assertEquals("2_1.0.17", p.getVersion());
		assertEquals(0x0002000100000011L, p.getVersionBits());
		assertEquals("version format is invalid '1.2'.", assertThrows(IACPluginException.class, () -> plugin("1.2")).getMessage());
		IACPluginException e = assertThrows(IACPluginException.class, () -> plugin("1.2.3.x"));
		assertInstanceOf(NumberFormatException.class, e.getCause());
	}

	/** A jar with the given Implementation-Version (none: no manifest at all) and class files. */
	private static byte[] jar(String version, Class<?>... classes) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		if (!"".equals(version)) {
			manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
		}
		try (JarOutputStream out = (null == version) ? new JarOutputStream(bytes) : new JarOutputStream(bytes, manifest)) {
			for (Class<?> c : classes) {
				String name = IACPluginCreator.classname2Filename(c.getName());
				out.putNextEntry(new JarEntry(name));
				try (InputStream in = c.getClassLoader().getResourceAsStream(name)) {
					out.write(in.readAllBytes());
				}
				out.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	private static String refusal(int id, byte[] archive, boolean verify)
	{
		IACPluginException e = assertThrows(IACPluginException.class, () -> IACPluginCreator.loadArchive(id, archive, verify));
		assertEquals("Error loading the plugin archive.", e.getMessage());
		return e.getCause().getMessage();
	}

	@Test
	void anArchiveNeedsManifestVersionAndFactory() throws Exception
	{
		assertEquals("Plugin archive manifest not found.", refusal(101, jar(null, Factory.class), false));
		assertEquals("Plugin archive manifest Implementation-Version attribute not found.",
				refusal(102, jar("", Factory.class), false));
		assertEquals("Plugin archive is invalid (none of the archive classes extends IACPluginFactory class).",
				refusal(103, jar("1.1.0.7", Plugin.class), false));

		IACPluginFactory loaded = IACPluginCreator.loadArchive(104, jar("1.1.0.7", Plugin.class, Factory.class), false);
		assertSame(Factory.INSTANCE, loaded);
		assertEquals("1.1.0.7", loaded.getVersion());
	}

	@Test
	void verificationRefusesAnUnsignedArchive() throws Exception
	{
		byte[] unsigned = jar("1.1.0.7", Factory.class);
		assertEquals("Plugin archive has been signed by unknown key and cannot be used.", refusal(201, unsigned, true));
		// The second part of the version names the key set; there is none for 2.
		assertEquals("Plugin archive version '1.2.0.7' is unknown.", refusal(202, jar("1.2.0.7", Factory.class), true));
		// Refused ids are not cached: the same bytes load under that id without verification.
		assertSame(Factory.INSTANCE, IACPluginCreator.loadArchive(201, unsigned, false));
	}
}
