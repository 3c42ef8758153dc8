// Stand-in for the Bukkit API: a plugin's settings, kept in a file as flat "path: value" lines.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FileConfiguration {
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public void set(String path, Object value) {
		values.put(path, value);
	}

	public boolean getBoolean(String path) {
		// Loaded values stay strings, so the text is parsed, unlike Bukkit's type check.
		return Boolean.parseBoolean(String.valueOf(values.get(path)));
	}

	/** Reads the file when there is one. */
	public void load(File file) throws IOException {
		if (!file.exists())
			return;
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			String[] pathValue = line.split(":\\s*", 2);
			if (pathValue.length == 2)
				values.put(pathValue[0], pathValue[1]);
		}
	}

	public void save(File file) throws IOException {
		List<String> lines = new ArrayList<String>();
		for (Map.Entry<String, Object> entry : values.entrySet())
			lines.add(entry.getKey() + ": " + entry.getValue());
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
	}
}
