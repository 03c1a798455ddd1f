package com.renrilin.detect;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads the sync folders out of the clients' own settings files, which each system keeps in its
 * own place. Every lookup returns an empty list, not null, when nothing is found.
 */
public abstract class AbstractCloudStorageLocationProvider implements ICloudStorageLocationProvider {

	private static final Logger log = LoggerFactory.getLogger(AbstractCloudStorageLocationProvider.class);

	/**
	 * Prefix of Windows long paths, which Google Drive stores its folder with.
	 */
	private static final String LONG_PATH_PREFIX = "\\\\?\\";

	/**
	 * The Google Drive sync folder, from the "local_sync_root_path" entry of its SQLite settings
	 * database.
	 */
	protected List<CloudStorageProvider> getGoogleDriveInfo(File syncConfigDb) {
		List<CloudStorageProvider> providers = new ArrayList<CloudStorageProvider>();
		try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + syncConfigDb.getAbsolutePath());
				PreparedStatement statement = connection.prepareStatement("SELECT data_value FROM data WHERE entry_key = ?")) {
			statement.setString(1, "local_sync_root_path");
			try (ResultSet rs = statement.executeQuery()) {
				while (rs.next()) {
					String path = rs.getString(1);
					if (path != null) {
						if (path.startsWith(LONG_PATH_PREFIX)) {
							path = path.substring(LONG_PATH_PREFIX.length());
						}
						addIfDirectory(providers, "GoogleDrive", path);
					}
				}
			}
		} catch (SQLException e) {
			log.warn("Unable to read Google Drive settings {}", syncConfigDb, e);
		}
		return providers;
	}

	/**
	 * The Dropbox folders, one for each account ("personal", "business") in its info.json.
	 */
	protected List<CloudStorageProvider> getDropboxInfo(File infoJson) {
		List<CloudStorageProvider> providers = new ArrayList<CloudStorageProvider>();
		try {
			String json = new String(Files.readAllBytes(infoJson.toPath()), StandardCharsets.UTF_8);
			for (Map.Entry<String, JsonElement> account : JsonParser.parseString(json).getAsJsonObject().entrySet()) {
				if (account.getValue().isJsonObject()) {
					JsonObject info = account.getValue().getAsJsonObject();
					if (info.has("path")) {
						addIfDirectory(providers, "DropBox", info.get("path").getAsString());
					}
				}
			}
		} catch (IOException | RuntimeException e) {
			log.warn("Unable to read DropBox settings {}", infoJson, e);
		}
		return providers;
	}

	/**
	 * The Box folder: the nearest "Box Sync" folder above the client's database, other than the
	 * folder that holds the database itself.
	 */
	protected List<CloudStorageProvider> getBoxInfo(File itemStatusDb) {
		List<CloudStorageProvider> providers = new ArrayList<CloudStorageProvider>();
		File dbFolder = itemStatusDb.getAbsoluteFile().getParentFile();
		for (File dir = dbFolder.getParentFile(); dir != null; dir = dir.getParentFile()) {
			File syncFolder = new File(dir, "Box Sync");
			if (syncFolder.isDirectory() && !syncFolder.equals(dbFolder)) {
				providers.add(new CloudStorageProvider("Box", syncFolder.getPath()));
				break;
			}
		}
		return providers;
	}

	private static void addIfDirectory(List<CloudStorageProvider> providers, String name, String path) {
		if (new File(path).isDirectory()) {
			providers.add(new CloudStorageProvider(name, path));
		} else {
			log.info("{} folder does not exist: {}", name, path);
		}
	}
}
