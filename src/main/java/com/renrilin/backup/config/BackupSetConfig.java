/*
 * Holds the settings of one backup set as a map entry keyed by a Long id. The settings are its
 * name, priority, source paths and destinations keyed by guid, plus run window, compression,
 * deduplication, encryption, scanning, retention and visibility options, each wrapped in a config
 * item with its default. The owning map creates sets through the package-level constructor. It
 * reads their priorities and destinations when it orders sets or matches a destination to a set.
 * Copies go through Serializer. Equality covers the id plus every item, so two sets with identical
 * settings but different ids are not equal.
 */
package com.renrilin.backup.config;

import com.renrilin.backup.Compression;
import com.renrilin.backup.DataDeDuplication;
import com.renrilin.config.AConfigItemModifiedEvent;
import com.renrilin.config.AConfigMapComponent;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.ConfigProperties;
import com.renrilin.config.ConfigXmlTransformer;
import com.renrilin.config.annotation.ConfigCollectionId;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.annotation.LockIndependently;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.Serializer;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Utf8;
import com.renrilin.utils.Weekday;
import com.renrilin.xml.XmlTool;
import com.renrilin.xml.annotation.XmlTransformer;

import java.io.ByteArrayOutputStream;
import java.util.Comparator;

/**
 * Entries are keyed by getId, which returns the plain id field rather than a config item.
 */
public final class BackupSetConfig extends AConfigMapComponent<Long> {

	private static final long serialVersionUID = 9975059073885788L;

	private static final Logger log = LoggerFactory.getLogger(BackupSetConfig.class);

	/**
	 * isDefault reports the set with this id as the default, and the owning map creates it when it
	 * starts empty.
	 */
	public static final long DEFAULT_ID = 1;
	/**
	 * Only the starting value of a new item; the owning map overwrites it with the set's position
	 * when the set is added.
	 */
	public static final int DEFAULT_PRIORITY = 1;

	private Long id;

	public BackupSetConfig() {
	}

	/**
	 * Used by the owning map to create a set with a chosen id; priority keeps its default until
	 * the map assigns one.
	 */
	BackupSetConfig(Long id, String name) {
		this.id = id;
		this.name.setValue(name);
	}

	@ConfigId("name")
	public ConfigItem<String> name = new ConfigItem<String>();

	@ConfigId("priority")
	public ConfigItem<Integer> priority = new ConfigItem<Integer>(DEFAULT_PRIORITY);

	@ConfigId("backupPaths")
	public BackupPathsConfig backupPaths = new BackupPathsConfig();

	@ConfigCollectionId(id = "destinations", childId = "destination")
	@LockIndependently
	public DestinationsConfigMap destinations = new DestinationsConfigMap();

	@ConfigId("backupRunWindow")
	@XmlTransformer(RunWindowXmlTransformer.class)
	public RunWindowConfigItem backupRunWindow = new RunWindowConfigItem(true, "01:00", "06:00", Weekday.ALL);

	@ConfigId("backupOpenFiles")
	public ConfigItem<Boolean> backupOpenFiles = new ConfigItem<Boolean>(true);

	/**
	 * Kept as the Compression constant's name; CompressionConfigItem.get turns it back into the
	 * enum.
	 */
	@ConfigId("compression")
	public CompressionConfigItem<String> compression = new CompressionConfigItem<String>(Compression.ON);

	@ConfigId("dataDeDupAutoMaxFileSize")
	public ConfigItem<Long> dataDeDupAutoMaxFileSize = new ConfigItem<Long>(1000000000L);
	
	@ConfigId("dataDeDupAutoMaxFileSizeForWan")
	public ConfigItem<Long> dataDeDupAutoMaxFileSizeForWan = new ConfigItem<Long>(1000000000L);

	@ConfigId("dataDeDuplication")
	public DataDeDuplicationConfigItem<String> dataDeDuplication = new DataDeDuplicationConfigItem<String>(
			DataDeDuplication.AUTOMATIC);

	@ConfigId("encryptionEnabled")
	public ConfigItem<Boolean> encryptionEnabled = new ConfigItem<Boolean>(true);

	/**
	 * 1440 * 60 * 1000 = 86,400,000 milliseconds, one day; the L on the last factor makes the
	 * result a long.
	 */
	@ConfigId("scanInterval")
	public ConfigItem<Long> scanInterval = new ConfigItem<Long>(1440 * 60 * 1000L);

	@ConfigId("scanTime")
	public ConfigItem<String> scanTime = new ConfigItem<String>("03:00");

	@ConfigId("watchFiles")
	public ConfigItem<Boolean> watchFiles = new ConfigItem<Boolean>(true);

	// Retention policy
	@ConfigId("retentionPolicy")
	public RetentionPolicyConfig retentionPolicy = new RetentionPolicyConfig();

	@ConfigId("visible")
	public ConfigItem<Boolean> visible = new ConfigItem<Boolean>(true);

	/**
	 * Event types with no members of their own, named for the items whose changes they report.
	 */
	public interface Events {

		class ScanTimeModifiedEvent extends AConfigItemModifiedEvent {}

		class BackupRunWindowModifiedEvent extends AConfigItemModifiedEvent {}

		class WatchFilesModifiedEvent extends AConfigItemModifiedEvent {}

		class DestinationsModifiedEvent extends AConfigItemModifiedEvent {}
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public Long getId() {
		return id;
	}

	public String getName() {
		return name.getValue();
	}

	public boolean isDefault() {
		// Unboxes id for the comparison, so id must be set before this is called.
		return id == DEFAULT_ID;
	}

	public boolean isVisible() {
		// Unboxes the item's value, so visible must hold a value.
		return visible.getValue();
	}

	/**
	 * This method returns true if both destinations and paths are there.
	 */
	public boolean isReadyForBackup() {
		return !destinations.isEmpty() && !backupPaths.pathSet.isEmpty();
	}

	public boolean isDestination(Long guid) {
		return destinations.containsKey(guid);
	}

	public BackupSetConfig getCopy() {
		try {
			// Copies by serialization; any failure is rethrown unchecked, so callers need no
			// checked exception handling.
			return (BackupSetConfig) Serializer.copy(this);
		} catch (Exception e) {
			throw new DebugRuntimeException("Exception copying backup set! " + e, e);
		}
	}

	/**
	 * Puts the larger priority value first: priorities 5 and 2 compare as -1, so the set with 5
	 * sorts ahead. Both values are unboxed and must be present.
	 */
	public static final class PriorityComparator implements Comparator<BackupSetConfig> {

		@Override
		public int compare(BackupSetConfig o1, BackupSetConfig o2) {
			int val1 = o1.priority.getValue();
			int val2 = o2.priority.getValue();
			return (val1 > val2) ? -1 : ((val1 == val2) ? 0 : 1);
		}
	}

	/**
	 * Builds a debug dump: the class name and id on the first line, then the XML written into a
	 * byte buffer and decoded with Utf8. Any failure is logged and a fixed message is returned
	 * instead of an exception.
	 */
	public String toXmlString() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			XmlTool.toXml(out, this, new ConfigXmlTransformer(new ConfigProperties()), true);
			return BackupSetConfig.class.getSimpleName() + " id=" + getId() + "\n" + Utf8.newString(out);
		} catch (Exception e) {
			log.warn("Unable to convert to Xml, {}. {}", toString(), e.getMessage(), e);
			return "Unable to convert to Xml.";
		}

	}

	@Override
	public boolean equals(Object obj) {

		if (obj instanceof BackupSetConfig) {
			BackupSetConfig other = (BackupSetConfig) obj;
			// Compares the id through LangUtils.equals and then every config item, so sets with
			// equal settings but different ids differ.
			return (LangUtils.equals(getId(), other.getId()) && name.equals(other.name) && priority.equals(other.priority)
					&& backupPaths.equals(other.backupPaths) && destinations.equals(other.destinations)
					&& backupRunWindow.equals(other.backupRunWindow) && backupOpenFiles.equals(other.backupOpenFiles)
					&& compression.equals(other.compression) && dataDeDupAutoMaxFileSize.equals(other.dataDeDupAutoMaxFileSize)
					&& dataDeDupAutoMaxFileSizeForWan.equals(other.dataDeDupAutoMaxFileSizeForWan)
					&& dataDeDuplication.equals(other.dataDeDuplication) && encryptionEnabled.equals(other.encryptionEnabled)
					&& scanInterval.equals(other.scanInterval) && scanTime.equals(other.scanTime)
					&& watchFiles.equals(other.watchFiles) && retentionPolicy.equals(other.retentionPolicy)
					&& visible.equals(other.visible));

		} else {
			// Objects of other types fall back to the superclass comparison.
			return super.equals(obj);
		}
	}

	@Override
	public int hashCode() {
		// Leaves the id out; since equals also requires every item to match, equal sets still get
		// equal hashes.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((backupOpenFiles == null) ? 0 : backupOpenFiles.hashCode());
		result = prime * result + ((backupPaths == null) ? 0 : backupPaths.hashCode());
		result = prime * result + ((backupRunWindow == null) ? 0 : backupRunWindow.hashCode());
		result = prime * result + ((compression == null) ? 0 : compression.hashCode());
		result = prime * result + ((dataDeDupAutoMaxFileSize == null) ? 0 : dataDeDupAutoMaxFileSize.hashCode());
		result = prime * result + ((dataDeDupAutoMaxFileSizeForWan == null) ? 0 : dataDeDupAutoMaxFileSizeForWan.hashCode());
		result = prime * result + ((dataDeDuplication == null) ? 0 : dataDeDuplication.hashCode());
		result = prime * result + ((destinations == null) ? 0 : destinations.hashCode());
		result = prime * result + ((encryptionEnabled == null) ? 0 : encryptionEnabled.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((priority == null) ? 0 : priority.hashCode());
		result = prime * result + ((retentionPolicy == null) ? 0 : retentionPolicy.hashCode());
		result = prime * result + ((scanInterval == null) ? 0 : scanInterval.hashCode());
		result = prime * result + ((scanTime == null) ? 0 : scanTime.hashCode());
		result = prime * result + ((visible == null) ? 0 : visible.hashCode());
		result = prime * result + ((watchFiles == null) ? 0 : watchFiles.hashCode());
		return result;
	}

	@Override
	public String toString() {
		// Appends the superclass text, then each item in turn, ending with a closing bracket.
		StringBuffer buffer = new StringBuffer();
		buffer.append(super.toString());
		buffer.append(", name=").append(name);
		buffer.append(", pty=").append(priority);
		buffer.append(", backupOpenFiles=").append(backupOpenFiles);
		buffer.append(", backupPaths=").append(backupPaths);
		buffer.append(", backupRunWindow=").append(backupRunWindow);
		buffer.append(", compression=").append(compression);
		buffer.append(", dataDeDupAutoMaxFileSize=").append(dataDeDupAutoMaxFileSize);
		buffer.append(", dataDeDupAutoMaxFileSizeForWan=").append(dataDeDupAutoMaxFileSizeForWan);
		buffer.append(", dataDeDuplication=").append(dataDeDuplication);
		buffer.append(", destinations=").append(destinations);
		buffer.append(", encryptionEnabled=").append(encryptionEnabled);
		buffer.append(", retentionPolicy=").append(retentionPolicy);
		buffer.append(", scanInterval=").append(scanInterval);
		buffer.append(", scanTime=").append(scanTime);
		buffer.append(", watchFiles=").append(watchFiles);
		buffer.append(", visible=").append(visible);
		buffer.append(" ]");
		return buffer.toString();
	}
}
