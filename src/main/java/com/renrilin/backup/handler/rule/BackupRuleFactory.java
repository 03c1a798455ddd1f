/*
 * Keeps a static registry that maps short rule ids to rule classes and their filename patterns,
 * and hands out a fresh rule instance for a backup file, a filename or a stored id. initialize
 * must run before any lookup to fill the registry. A filename lookup walks the entries in
 * registration order and takes the first whose patterns match the lower-cased name, so the
 * no-compression patterns are tried before the catch-all default. Every public method synchronizes
 * on the class, so a lookup never sees a registry that initialize is still rebuilding.
 */
package com.renrilin.backup.handler.rule;

import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.save.FileTodo;
import com.renrilin.utils.IPatternList;
import com.renrilin.utils.PatternList;

import java.util.LinkedHashMap;

@SuppressWarnings("deprecation")
public class BackupRuleFactory {

	/**
	 * Insertion order is lookup precedence: getRuleByFilename returns the first matching entry, so
	 * the order of registerRule calls in initialize decides which rule wins.
	 */
	private static final LinkedHashMap<Short, Entry> TYPE_BY_ID = new LinkedHashMap<Short, Entry>();

	public static synchronized void initialize() {
		initialize(null);
	}

	public static synchronized void initialize(IPatternList noCompressionPatterns) {
		// Clearing first lets initialize be called again with a different pattern list, rebuilding
		// every entry from scratch.
		TYPE_BY_ID.clear();
		registerRule(NoCompressionBackupRule.class,
				noCompressionPatterns != null ? noCompressionPatterns : new PatternList());
		// "(?s).*" matches any name, newlines included, so a file not caught by the no-compression
		// patterns gets the default rule; rules registered after this one are reached only through
		// getRuleById.
		registerRule(DefaultBackupRule.class, new PatternList("(?s).*"));
		registerRule(SymlinkBackupRule.class);
		registerRule(Default128BackupRule.class);
		registerRule(CompressFirst128BackupRule.class);
		registerRule(NoCompression128BackupRule.class);
		registerRule(Symlink128BackupRule.class);
	}

	private static void registerRule(Class<? extends IBackupRule> classType) {
		registerRule(classType, new PatternList());
	}

	private static void registerRule(Class<? extends IBackupRule> classType, IPatternList patternList) {
		// The id comes from instantiating the class, so every registered rule class needs an
		// accessible no-argument constructor.
		Short ruleId = getRuleId(classType);
		if (ruleId < 0) {
			throw new RuntimeException("Invalid ruleId=" + ruleId);
		}
		Entry entry = TYPE_BY_ID.get(ruleId);
		// Registering the same class twice under one id is accepted and keeps the first pattern
		// list; a different class claiming an id already taken fails.
		if (entry == null) {
			entry = new Entry(classType, patternList);
			TYPE_BY_ID.put(ruleId, entry);
		} else {
			String name = classType.getName();
			if (!name.equals(entry.classType.getName())) {
				throw new RuntimeException("Duplicate ruleId for different class names!! - ruleId=" + ruleId
						+ ", name=" + name + ", entry.classType=" + entry.classType);
			}
		}
	}

	private static Short getRuleId(Class<? extends IBackupRule> classType) {
		try {
			IBackupRule rule = classType.newInstance();
			return new Short(rule.getRuleId());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static synchronized IBackupRule getRuleByFileTodo(FileTodo fileTodo) {
		BackupFile backupFile = fileTodo.getBackupFile();
		String sourcePath = backupFile.getSourcePath();
		IBackupRule rule;
		// Entries that are neither regular nor resource files skip pattern matching: symlinks get
		// SymlinkBackupRule and everything else gets DefaultBackupRule.
		if (!backupFile.isFile() && !backupFile.isResourceFile()) {
			if (backupFile.isSymlink()) {
				rule = new SymlinkBackupRule();
			} else {
				rule = new DefaultBackupRule();
			}
		} else {
			rule = getRuleByFilename(sourcePath);
		}
		return rule;
	}

	public static synchronized IBackupRule getRuleByFilename(String filename) {
		try {
			for (Entry entry : TYPE_BY_ID.values()) {
				// The name is lower-cased before matching, so patterns must be written for
				// lower-case text.
				if (entry.patternList.match(filename.toLowerCase())) {
					return entry.classType.newInstance();
				}
			}
		} catch (Exception e) {
			throw new RuntimeException("Exception getting backup rule - filename=" + filename, e);
		}
		// Reached when no entry matches, for example when initialize has not run and the registry
		// is empty.
		throw new RuntimeException("No valid backup rules!! - filename=" + filename);
	}

	public static synchronized IBackupRule getRuleById(short ruleId) {
		try {
			Entry entry = TYPE_BY_ID.get(new Short(ruleId));
			if (entry == null) {
				// This exception is caught just below and wrapped again, so callers see it as the
				// cause.
				throw new RuntimeException("Backup Rule DOES NOT exist! - ruleId=" + ruleId);
			}
			return entry.classType.newInstance();
		} catch (Exception e) {
			throw new RuntimeException("Exception getting backup rule - ruleId=" + ruleId, e);
		}
	}

	private static class Entry {

		private final Class<? extends IBackupRule> classType;
		private final IPatternList patternList;

		public Entry(Class<? extends IBackupRule> type, IPatternList patternList) {
			this.classType = type;
			this.patternList = patternList;
		}
	}
}
