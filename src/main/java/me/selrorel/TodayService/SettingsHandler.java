/*
 * Wraps a private SharedPreferences file in which every value is a string, each change committed
 * at once by AddOrChange. On first construction for a name it imports "key,value" lines from
 * <external storage>/<name>.cfg, deletes that file and sets "migrated", so later instances skip
 * the import. Load and Save do nothing, because writes are already committed.
 */
package me.selrorel.TodayService;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class SettingsHandler {

	String Path;

	SharedPreferences prefs;

 String KeyName;

	public SettingsHandler(String name, Context mContext) {
		this.prefs = mContext.getSharedPreferences(name, Context.MODE_PRIVATE);
		KeyName=name;
		if (!Boolean.parseBoolean(prefs.getString("migrated", "false")))
			Migrate();
	}

	public void ResetSettings() {

		Editor editor = prefs.edit();
		editor.clear();
		editor.commit();

	}

	/**
	 * A missing key gets its default written back, so later reads find it even after the default
	 * changes.
	 */
	public String Get(String key, String defaultValue) {
		if (prefs.contains(key))
			return prefs.getString(key, defaultValue);
		AddOrChange(key, defaultValue);

		return defaultValue;
	}

	boolean isValidLine(String line) {

		return line.contains(",");

	}

	public void Load() {
	}

	public void Save() {
	}

	private void Migrate() {
		String path = Environment.getExternalStorageDirectory() + "/" + KeyName + ".cfg";
		File file = new File(path);
		if (file.exists()) {

			BufferedReader reader = null;

			try {
				reader = new BufferedReader(new FileReader(path));
				String line = reader.readLine();
				while (line != null) {
					Log.d("setting readed", line);
					if (isValidLine(line)) {
						// The -1 limit keeps empty fields, so "a," gives key "a" with an empty
						// value; for "a,b,c" only "b" is stored.
						String parameters[] = line.split(",", -1);
						AddOrChange(parameters[0].trim(), parameters[1]
								.trim());
					}
					line = reader.readLine();
				}
			} catch (Exception ex) {

			} finally {
				try {
					reader.close();
				} catch (Exception ex) {
				}
				try {
					file.delete();
				} catch (Exception ex) {
				}
				// "migrated" is set in finally, so an import that fails part way is not tried
				// again.
				AddOrChange("migrated", String.valueOf(true));
			}

		} else {
			AddOrChange("migrated", String.valueOf(true));
		}
	}

	public void AddOrChange(String key, String value) {

		Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();

	}

}
