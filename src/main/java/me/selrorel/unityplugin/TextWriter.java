package me.selrorel.unityplugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Small settings that the game writes, one per file: <name>.dat in the app's external files dir.
 */
public class TextWriter {
	public static String ReadFile(String name, String defaultValue) {
		File file = new File(Base.instance().context.getExternalFilesDir(null), name + ".dat");
		// A missing file or a failed read gives defaultValue.
		if (!file.exists())
			return defaultValue;
		try {
			FileInputStream in = new FileInputStream(file);
			byte[] data = new byte[(int) file.length()];
			int read = in.read(data);
			in.close();
			// A negative count from read becomes an empty string.
			return new String(data, 0, Math.max(read, 0), "UTF-8");
		} catch (IOException e) {
			return defaultValue;
		}
	}
}
