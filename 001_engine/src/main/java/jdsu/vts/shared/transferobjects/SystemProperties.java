package jdsu.vts.shared.transferobjects;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The settings: an INI-style file of "[section]" lines, each followed by "key=value" lines. The
 * file named by the system property vts.settings is read, else settings.ini on the class path. It
 * is read on every call, so a changed setting takes effect without a restart.
 */
public class SystemProperties {
	public static final String SETTINGS_FILE_PROPERTY = "vts.settings";

	/**
	 * Returns the value of key in section, or null when either is absent or the file can't be read.
	 */
	public static String getPropValue(String section, String key) {
		String file = System.getProperty(SETTINGS_FILE_PROPERTY);
		try (InputStream in = (file != null) ? new FileInputStream(file)
				: SystemProperties.class.getResourceAsStream("/settings.ini");
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String current = null;
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				int eq = line.indexOf('=');
				if (line.startsWith("[") && line.endsWith("]")) {
					current = line.substring(1, line.length() - 1).trim();
				} else if (section.equals(current) && eq > 0 && line.substring(0, eq).trim().equals(key)) {
					return line.substring(eq + 1).trim();
				}
			}
		} catch (IOException | NullPointerException e) {
			return null;
		}
		return null;
	}
}
