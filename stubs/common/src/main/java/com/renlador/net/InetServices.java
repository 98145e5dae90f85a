// Stands in for the maker's utility library (com.renlador): only what the client calls.
package com.renlador.net;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Look-up of well-known service names in the system's services file (<code>/etc/services</code>,
 * or <code>%SystemRoot%\System32\drivers\etc\services</code> on Windows).
 */
public final class InetServices {

	private InetServices() {
	}

	/**
	 * Looks up the port of a service by its name or one of its aliases (ignoring case).
	 *
	 * @param service  The service name, e.g. <code>"https"</code>.
	 * @param protocol The protocol, e.g. <code>"tcp"</code>.
	 * @return The port, or null when the service is unknown, the services file cannot be read or
	 *         <code>service</code> is a number.
	 */
	public static Integer tryGetPort(String service, String protocol) {
		if (null == service || null == protocol || 0 == service.length() || service.chars().allMatch(Character::isDigit)) {
			return null;
		}
		File file = getServicesFile();
		if (null == file || !file.isFile()) {
			return null;
		}
		try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.ISO_8859_1)) {
			String line;
			while (null != (line = reader.readLine())) {
				// Lines read "name port/protocol [aliases...] [# comment]".
				int hash = line.indexOf('#');
				String[] fields = ((-1 == hash) ? line : line.substring(0, hash)).trim().split("\\s+");
				if (2 > fields.length) {
					continue;
				}
				int slash = fields[1].indexOf('/');
				if (-1 == slash || !protocol.equalsIgnoreCase(fields[1].substring(slash + 1))) {
					continue;
				}
				boolean named = false;
				for (int i = 0; i < fields.length && !named; i++) {
					named = 1 != i && service.equalsIgnoreCase(fields[i]);
				}
				if (named) {
					try {
						return Integer.valueOf(fields[1].substring(0, slash));
					} catch (NumberFormatException e) {
						// A malformed entry names no port; keep looking.
					}
				}
			}
		} catch (IOException e) {
			return null;
		}
		return null;
	}

	private static File getServicesFile() {
		if (File.separatorChar == '\\') {
			String root = System.getenv("SystemRoot");
			return (null == root) ? null : new File(root, "System32\\drivers\\etc\\services");
		}
		return new File("/etc/services");
	}
}
