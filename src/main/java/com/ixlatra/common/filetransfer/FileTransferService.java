package com.ixlatra.common.filetransfer;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.queue.BackgroundWorkQueue;
import com.renrilin.utils.PatternList;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.ThrottlerManager;
import com.renrilin.utils.UniqueId;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Level;

/**
 * <p>
 * Provides a simple service to initiate a simple file transfer between a client
 * and a peer. One would always initiate this transfer through the service and
 * all communication is handled via the {@link FileTransferAgent peer agent}.
 * </p>
 * <p>
 * Transfers are set up using named "Modules". A "Module" is a named directory. All communication
 * using this service must request data from the Module. The peer must also define the source
 * module name during the request.
 * </p>
 */
public class FileTransferService {
	/**
	 * Process-wide singleton: init replaces any earlier instance and does not stop the transfers
	 * it held.
	 */
	private static final Logger log = LoggerFactory.getLogger(FileTransferService.class);

	interface Property {

		String FILE_TRANSFER_WAN_BLOCK_SIZE = "b42.filetransfer.wanBlockSize";
		String FILE_TRANSFER_LAN_BLOCK_SIZE = "b42.filetransfer.lanBlockSize";
	}

	private static FileTransferService instance;

	private final FileTransferAgent peerAgent;
	/**
	 * Protocol version stamped on every FileTransfer this service creates.
	 */
	private final byte protocolVersion = 1;

	private final BackgroundWorkQueue workQueue;
	/**
	 * Both maps are guarded by synchronizing on the map itself.
	 */
	private final Map<String, Module> modules = new HashMap<String, FileTransferService.Module>();
	private final Map<Long, FileTransfer> transfers = new HashMap<Long, FileTransfer>();
	
	private final IFileTransferBlockingRequestorFactory requestorFactory;

	/**
	 * Initializes the FileTransferService to be used to send files to other
	 * clients. Automatically creates the {@link #getPeerAgent()} .
	 * 
	 * @param numWorkers 0 = no worker pool will be started, only 1 thread will process a full transfer.
	 * @param maxWorkers 0 = static pool (if numWorkers > 0).
	 */
	private FileTransferService(int numWorkers, int maxWorkers, IFileTransferBlockingRequestorFactory requestorFactory) {
		this.peerAgent = new FileTransferAgent(this);
		// With no workers the queue is null, and enqueueTransferWork must not be called.
		if (numWorkers > 0) {
			workQueue = new BackgroundWorkQueue("FileTransfer", numWorkers);
			if (maxWorkers > 0) {
				workQueue.setMaxWorkers(maxWorkers);
			}
		} else {
			workQueue = null;
		}
		this.requestorFactory = requestorFactory;
	}

	/**
	 * Initialize with "single-threaded" transfers
	 */
	public static void init() {
		init(0, 0);
	}

	/**
	 * Initializes the FileTransferService to be used to send files to other
	 * clients. Automatically creates the {@link #getPeerAgent()}.
	 * 
	 * @param numWorkers 0 = no worker pool will be started, only 1 thread will process a full transfer.
	 * @param growthMaxWorkers 0 = static pool (if numWorkers > 0).
	 */
	public static void init(int numWorkers, int growthMaxWorkers) {
		init(numWorkers, growthMaxWorkers, new FileTransferBlockingRequestorFactory());
	}

	/**
	 * Initializes the service with a custom requestor factory.
	 * @param numWorkers
	 * @param growthMaxWorkers
	 * @param requestorFactory
	 */
	static void init(int numWorkers, int growthMaxWorkers, IFileTransferBlockingRequestorFactory requestorFactory) {
		// Calling init again drops the previous instance; its transfers and work queue stay active
		// unless stop() was called first.
		instance = new FileTransferService(numWorkers, growthMaxWorkers, requestorFactory);
		log.info("FT:: initialized - numWorkers=" + numWorkers + ", growthMaxWorkers=" + growthMaxWorkers);
	}

	/**
	 * Obtain the loaded instance of our service.
	 * 
	 * @throws RuntimeException if the service has not been initialized
	 */
	public static FileTransferService getInstance() {
		if (instance == null) {
			throw new RuntimeException("FileTransfer has not been initialized!");
		}
		return instance;
	}

	/**
	 * Stops all current transfers.
	 */
	public static void stop() {
		if (instance != null) {
			instance._stop();
		}
	}

	/**
	 * The work queue is closed first, then each transfer is stopped from a copy of the map.
	 * Stopping happens outside the lock, so a transfer removing itself from the map cannot
	 * deadlock or break iteration.
	 */
	private void _stop() {
		if (workQueue != null) {
			workQueue.close();
		}
		final Map<Long, FileTransfer> copy;
		synchronized (transfers) {
			copy = new HashMap<Long, FileTransfer>(transfers);
		}
		for (FileTransfer ft : copy.values()) {
			ft.stop();
		}
	}

	/**
	 * Stop an active transfer
	 * @param id transfer ID
	 */
	public void stop(Long id) {
		FileTransfer t;
		synchronized (transfers) {
			t = transfers.get(id);
		}
		// Unknown or finished ids are ignored.
		if (t != null) {
			t.stop();
		}
	}

	/**
	 * @return the peerAgent
	 */
	public FileTransferAgent getPeerAgent() {
		return peerAgent;
	}

	/**
	 * Add a named module that points to a base directory. All local requests
	 * will be based off this module's directory.
	 * 
	 * @param moduleName
	 * @param directory
	 * @throws FileNotFoundException
	 * @throws RuntimeException if requested module name already exists
	 * @return added module
	 */
	public Module addModule(String moduleName, File directory) throws FileNotFoundException {
		return addModule(moduleName, directory, true);
	}

	/**
	 * Add a named module that points to a base directory. All local requests
	 * will be based off this module's directory.
	 * 
	 * @param moduleName
	 * @param directory
	 * @param failIfPresent
	 * @throws FileNotFoundException
	 * @return added module or existing module
	 */
	public Module addModule(String moduleName, File directory, boolean failIfPresent) throws FileNotFoundException {
		// The directory is checked before the name, so a bad directory wins over a duplicate name.
		if (!directory.exists() || !directory.isDirectory()) {
			throw new FileNotFoundException("Module directory does not exist or is not a directory! moduleName=" + moduleName + ", directory="
					+ directory);
		}

		// The name check and the insert each hold the lock only briefly, with a gap between them.
		// Two concurrent adds of one name can both pass, and the later put wins.
		Module m = getModule(moduleName);
		if (m != null) {
			if (failIfPresent) {
				throw new RuntimeException("Module name already exists! " + m);
			} else {
				return m;
			}
		}

		synchronized (modules) {
			m = new Module(moduleName, directory);
			modules.put(moduleName, m);
		}

		log.info("FT:: Added module. " + moduleName + " -> " + directory);
		return m;
	}

	public void setModuleLogLevel(String moduleName, Level level) {
		synchronized (modules) {
			Module m = modules.get(moduleName);
			if (m != null) {
				m.setLevel(level);
			}
		}
	}

	/**
	 * Find a module by the name provided.
	 * 
	 * @param moduleName
	 * @return the module, or null if none
	 */
	Module getModule(String moduleName) {
		synchronized (modules) {
			return modules.get(moduleName);
		}
	}

	/**
	 * Get the version we built this service to work with.
	 */
	public byte getProtocolVersion() {
		return protocolVersion;
	}

	/**
	 * Initialize a new file requestor. The file requested will be from
	 * <code>peer</code> and stored in the directory <code>dstPath</code>.
	 * The name used to find the module used on the remote <code>peer</code>
	 * end will be <code>moduleName</code>.
	 * 
	 * Sending a <code>peer</code> of null will cause the transfer to occur
	 * locally.
	 * 
	 * @param peer remote peer for transfer
	 * @param moduleName module to pull from
	 * @param srcPath physical path to source
	 * @param dstPath physical path to target
	 * @param dataWaitTime ms for blocking calls ({@link FileTransferAgent#handleData(RemotePeer, FileTransferData)}): 0=infinite
	 * @param level logging level
	 * @param options 
	 * @return transferId
	 * @throws FileTransferException 
	 * @throws UnsupportedOperationException
	 */
	public long create(RemotePeer peer, String moduleName, String srcPath, String dstPath, long dataWaitTime, Level level,
	        FileTransferOption... options) throws FileTransferException {
		return create(peer, moduleName, srcPath, dstPath, dataWaitTime, level, null, options);
	}

	/**
	 * @param peer remote peer for transfer
	 * @param moduleName module to pull from
	 * @param srcPath physical path to source
	 * @param dstPath physical path to target
	 * @param dataWaitTime ms for blocking calls ({@link FileTransferAgent#handleData(RemotePeer, FileTransferData)}): 0=infinite
	 * @param level logging level
	 * @param usageLimit disk usage limit, can be null
	 * @param options 
	 * @return transferId
	 * @throws FileTransferException
	 */
	public long create(RemotePeer peer, String moduleName, String srcPath, String dstPath, long dataWaitTime, Level level,
	        DiskUsageLimit usageLimit, FileTransferOption... options) throws FileTransferException {
		if (peer != null) {
			// Direct peers are rejected before the paths are validated.
			if (peer.isDirect()) {
				throw new UnsupportedOperationException("DIRECT File transfer is NOT supported! " + peer + ", moduleName=" + moduleName + ", srcPath="
						+ srcPath);
			}
		}

		// Separators are made uniform before validation, because the trailing "/" checks depend on
		// them.
		srcPath = FileUtility.fixSeparators(srcPath);
		dstPath = FileUtility.fixSeparators(dstPath);
		final File dstFile = validatePaths(srcPath, dstPath);

		// The id is the map key; the transfer stays registered until transfer(id) runs and removes
		// it.
		final long transferId = UniqueId.generateId();
		FileTransfer t = new FileTransfer(protocolVersion, transferId, peer, moduleName, srcPath, dstFile, dataWaitTime, level, requestorFactory, usageLimit,
		        options);
		synchronized (transfers) {
			transfers.put(transferId, t);
		}

		return transferId;
	}

	/**
	 * Initialize a new file requestor. The file requested will be from
	 * <code>peer</code> and stored in the directory <code>dstPath</code>.
	 * The name used to find the module used on the remote <code>peer</code>
	 * end will be <code>moduleName</code>.
	 * 
	 * Sending a <code>peer</code> of null will cause the transfer to occur
	 * locally.
	 * 
	 * @param peer remote peer for transfer
	 * @param moduleName module to pull from
	 * @param srcPath physical path to source
	 * @param dstPath physical path to target
	 * @param dataWaitTime ms for blocking calls ({@link FileTransferAgent#handleData(RemotePeer, FileTransferData)}): 0=infinite
	 * @param level logging level
	 * @param options
	 * @return result info or partial result (if error)
	 * @throws FileTransferException
	 */
	public FileTransferResult transfer(RemotePeer peer, String moduleName, String srcPath, String dstPath, long dataWaitTime, Level level,
	        FileTransferOption... options) throws FileTransferException {
		final long id = create(peer, moduleName, srcPath, dstPath, dataWaitTime, level, options);
		return transfer(id);
	}

	/**
	 * @param id a transfer ID previously created via {@link #create(RemotePeer, String, String, String, long, Level, FileTransferOption...)} 
	 * @return result info or partial result (if error)
	 * @throws FileTransferException
	 */
	public FileTransferResult transfer(long id) throws FileTransferException {
		FileTransfer t;
		synchronized (transfers) {
			t = transfers.get(id);
		}
		if (t == null) {
			throw new DebugRuntimeException("No transfer found for id=" + id);
		}
		// The entry is removed even when execute throws, so an id can be transferred only once.
		try {
			return t.execute();
		} finally {
			synchronized (transfers) {
				transfers.remove(id);
			}
		}
	}

	// ///////////////////////////////////////////////////////////
	// Internals
	// ///////////////////////////////////////////////////////////

	private File validatePaths(final String srcPath, String dstPath) throws FileTransferException {
		// A trailing "/" on dstPath requires an existing directory. Without one, a source ending
		// in "/" (a directory) needs an existing directory as the destination. For example, src
		// "a/" with dst "out.bin" gives SRC_MUST_BE_A_FILE.
		final File dstFile = new File(dstPath);
		if (dstPath.endsWith("/") && !dstFile.isDirectory()) {
			throw new FileTransferException(srcPath, FileTransferErrorCode.DST_DIR_NOT_FOUND);
		}
		if (!dstFile.isDirectory() && srcPath.endsWith("/")) {
			throw new FileTransferException(srcPath, FileTransferErrorCode.SRC_MUST_BE_A_FILE);
		}
		return dstFile;
	}

	void enqueueTransferWork(AFileTransferWork work) {
		// Asserts are usually off, so with no worker pool this fails with NullPointerException
		// instead.
		assert (workQueue != null);
		workQueue.enqueue(work);
	}

	// /////////////////////////////////////////////////////////
	// Inner Classes
	// /////////////////////////////////////////////////////////

	public static class Module {
		private final String name;
		private final File directory;
		private ThrottlerManager.ThrottlerInstance throttler;
		private PatternList excludePatterns;

		private int wanBlockSize;
		private int lanBlockSize;

		private Level level;

		public Module(String name, File directory) {
			this.name = name;
			this.directory = directory;
		}

		public String getName() {
			return name;
		}

		public File getDirectory() {
			return directory;
		}

		public ThrottlerManager.ThrottlerInstance getThrottler() {
			return throttler;
		}

		public void setThrottler(ThrottlerManager.ThrottlerInstance throttler) {
			this.throttler = throttler;
		}

		/**
		 * With no patterns set, nothing is excluded.
		 */
		public boolean isExcluded(File path) {
			return (excludePatterns != null) ? excludePatterns.match(path) : false;
		}

		public void setExcludePatterns(String... excludePatterns) {
			// A null or empty list keeps any patterns already set; it does not clear them.
			if ((excludePatterns == null) || (excludePatterns.length == 0)) {
				return;
			}

			// A non-empty list replaces the old patterns completely.
			this.excludePatterns = new PatternList();
			for (String regex : excludePatterns) {
				this.excludePatterns.addPattern(regex);
			}
		}
		
		/**
		 * @param wanBlockSize the wanBlockSize to set
		 */
		public void setWanBlockSize(int wanBlockSize) {
			this.wanBlockSize = wanBlockSize;
		}

		/**
		 * @param lanBlockSize the lanBlockSize to set
		 */
		public void setLanBlockSize(int lanBlockSize) {
			this.lanBlockSize = lanBlockSize;
		}

		/**
		 * A size of zero or less on the module falls back to the system property default. For
		 * example, LAN with lanBlockSize 0 gives 1048576 unless the property is set.
		 */
		final int getBlockSize(boolean siteLocal) {
			int blockSize;
			if (siteLocal) {
				blockSize = lanBlockSize > 0 ? lanBlockSize : getLanBlockSize();
			} else {
				blockSize = wanBlockSize > 0 ? wanBlockSize : getWanBlockSize();
			}
			return blockSize;
		}

		/**
		 * @return the level
		 */
		public Level getLevel() {
			return level;
		}

		/**
		 * @param level
		 *            the level to set
		 */
		public void setLevel(Level level) {
			this.level = level;
		}
	}

	/** 
	 * SERVER setting only: default to 256k<br/>
	 * [client] side done via the setter method "Module.setWanBlockSize"
	 */
	final static int getWanBlockSize() {
		// The default is 262144 bytes, which is 256 KiB.
		return SystemProperties.getOptionalInt(Property.FILE_TRANSFER_WAN_BLOCK_SIZE, 262144);
	}

	/** 
	 * SERVER setting only: default to 1M<br/>
	 * [client] side done via the setter method "Module.setLanBlockSize"
	 */
	final static int getLanBlockSize() {
		// The default is 1048576 bytes, which is 1 MiB.
		return SystemProperties.getOptionalInt(Property.FILE_TRANSFER_LAN_BLOCK_SIZE, 1048576);
	}

	/**
	 * Fake file used for tests. When data is read from the file it is "fake"
	 * generated.
	 * 
	 * 
	 */
	final static class DevNullFile extends File {
		private static final long serialVersionUID = 501582334060868152L;
		private static final String PREFIX = "DevNullFile-";
		private final long length;

		public DevNullFile(String pathname) {
			super(pathname);
			String name = this.getName();
			// Everything after the prefix in the name must be a decimal length, otherwise
			// NumberFormatException. For example, "DevNullFile-4096" has a length of 4096.
			length = Long.valueOf(name.replace(PREFIX, ""));
		}

		@Override
		public long length() {
			return length;
		}

		@Override
		public boolean exists() {
			return true;
		}

		@Override
		public boolean isFile() {
			return true;
		}

		@Override
		public long lastModified() {
			// Returns the current time on every call, so the value never stays stable between
			// checks.
			return System.currentTimeMillis();
		}

		static boolean isDevNull(String name) {
			// Only active in a dev environment; elsewhere names containing the prefix are treated
			// as real files.
			return (SystemProperties.isDevEnv() && name.contains(PREFIX));
		}

	}
}
