/*
 * Reads and writes Carbon File Manager catalog records for a java.io.File by calling
 * FSGetCatalogInfo and FSSetCatalogInfo through JNIWrapper, using the library and FSRef lookup
 * inherited from AMacFileUtility. The nested Structure classes mirror the native FSCatalogInfo
 * record member by member with one-byte alignment, so the order of each init array is the memory
 * layout the native call reads and writes. A caller gets a filled record from getCatalogInfo,
 * edits it through its setters and embedded structures, and hands the same object back to
 * setCatalogInfo; setLocked(File, boolean) performs that whole round trip for the lock bit. One
 * eagerly built instance is exposed through getInstance.
 */
package com.renrilin.os.mac.io;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.SystemProperties;
import com.jniwrapper.DataBuffer;
import com.jniwrapper.Function;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.PrimitiveArray;
import com.jniwrapper.ShortInt;
import com.jniwrapper.Structure;
import com.jniwrapper.UInt16;
import com.jniwrapper.UInt32;
import com.jniwrapper.UInt64;
import com.jniwrapper.UInt8;
import com.jniwrapper.macosx.cocoa.mactypes.SInt16;
import com.jniwrapper.macosx.cocoa.mactypes.SInt32;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

/**
 * Access to the Carbon File Manager catalog information (FSGetCatalogInfo / FSSetCatalogInfo).
 * 
 * FSGetCatalogInfo:: kFSCatInfoGettableInfo=262143, kFSCatInfoSettableInfo=8163
 */
public class FileManager extends AMacFileUtility
{
    static private final Logger log = LoggerFactory.getLogger(FileManager.class);
    
    /**
     * Built when the class loads; the constructor is private, so getInstance is the only access,
     * and the inner record classes need this outer instance to be created.
     */
    static private final FileManager instance = new FileManager();
    /**
     * Passed to every Structure.init in this class so members are packed with nothing inserted
     * between them; the explicit byte arrays in FSCatalogInfo and FSPermissionInfo are the only
     * padding, and their sizes depend on SystemProperties.isArch64bit().
     */
    static private final short BYTE_ALIGNMENT = 1;
	
	static final short kFSInvalidVolumeRefNum = 0;
	
	/**
	 * Worked total: the bits 0x01 through 0x8000 OR to 0xFFFF, and kFSCatInfoSharingFlags 0x10000
	 * plus kFSCatInfoUserPrivs 0x20000 raise it to 0x3FFFF, the same as kFSCatInfoGettableInfo;
	 * kFSCatInfoUserAccess and kFSCatInfoSetOwnership are left out.
	 */
	static final int GET_CATALOG_INFO = 
		  CatalogInfoBitmaps.kFSCatInfoTextEncoding
		| CatalogInfoBitmaps.kFSCatInfoNodeFlags
		| CatalogInfoBitmaps.kFSCatInfoVolume
		| CatalogInfoBitmaps.kFSCatInfoParentDirID
		| CatalogInfoBitmaps.kFSCatInfoNodeID
		| CatalogInfoBitmaps.kFSCatInfoSharingFlags
		| CatalogInfoBitmaps.kFSCatInfoUserPrivs
		| CatalogInfoBitmaps.kFSCatInfoCreateDate
		| CatalogInfoBitmaps.kFSCatInfoContentMod
		| CatalogInfoBitmaps.kFSCatInfoAttrMod
		| CatalogInfoBitmaps.kFSCatInfoAccessDate
		| CatalogInfoBitmaps.kFSCatInfoBackupDate
		| CatalogInfoBitmaps.kFSCatInfoPermissions
		| CatalogInfoBitmaps.kFSCatInfoFinderInfo
		| CatalogInfoBitmaps.kFSCatInfoFinderXInfo
		| CatalogInfoBitmaps.kFSCatInfoValence
		| CatalogInfoBitmaps.kFSCatInfoDataSizes
		| CatalogInfoBitmaps.kFSCatInfoRsrcSizes
	; // 262143


	/*  Options for use with FSSetCatalogInfo.*/
	static final int SET_CATALOG_INFO = 
		  CatalogInfoBitmaps.kFSCatInfoTextEncoding
		| CatalogInfoBitmaps.kFSCatInfoNodeFlags
		| CatalogInfoBitmaps.kFSCatInfoCreateDate
		| CatalogInfoBitmaps.kFSCatInfoContentMod 
		| CatalogInfoBitmaps.kFSCatInfoAttrMod
		| CatalogInfoBitmaps.kFSCatInfoAccessDate
		| CatalogInfoBitmaps.kFSCatInfoBackupDate
		| CatalogInfoBitmaps.kFSCatInfoPermissions
		| CatalogInfoBitmaps.kFSCatInfoFinderInfo
		| CatalogInfoBitmaps.kFSCatInfoFinderXInfo
	 ; // 8163; 
	
	
	/*----------------------------------------------*/
	
	private static interface CatalogInfoBitmaps
	{
	/*  Catalog Information Bitmap Options
	    All are used in FSGetCatalogInfo, some are ignored in FSSetCatalogInfo
	*/
	  int kFSCatInfoNone             = 0x00;
	  /**
	   * Each constant is one bit of the FSCatalogInfoBitmap sent as whichInfo; the bits select
	   * which record fields the native call fills or applies and are ORed together in
	   * GET_CATALOG_INFO, SET_CATALOG_INFO and the ownership mask.
	   */
	  int kFSCatInfoTextEncoding     = 0x01;
	  int kFSCatInfoNodeFlags        = 0x02;
	  int kFSCatInfoVolume           = 0x04;
	  int kFSCatInfoParentDirID      = 0x08;
	  int kFSCatInfoNodeID           = 0x10;
	  int kFSCatInfoCreateDate       = 0x20; 	/* UTC*/
	  int kFSCatInfoContentMod       = 0x40; 	/* UTC*/
	  int kFSCatInfoAttrMod          = 0x80; 	/* UTC*/
	  int kFSCatInfoAccessDate       = 0x100; 	/* UTC*/
	  int kFSCatInfoBackupDate       = 0x200; 	/* UTC*/
	  int kFSCatInfoPermissions      = 0x400;
	  int kFSCatInfoFinderInfo       = 0x800;
	  int kFSCatInfoFinderXInfo      = 0x01000;
	  int kFSCatInfoValence          = 0x02000;
	  int kFSCatInfoDataSizes        = 0x04000;
	  int kFSCatInfoRsrcSizes        = 0x08000;

	  /* File system variable 32-bit data*/
	  int kFSCatInfoSharingFlags     = 0x010000;
	  int kFSCatInfoUserPrivs        = 0x020000;

	  /* File system variable 64-bit data*/
	  int kFSCatInfoUserAccess       = 0x080000; /* Effective Access*/
	 
	  /* File system miscellaneous information*/
	  int kFSCatInfoSetOwnership   = 0x0100000;

	  int kFSCatInfoReserved        = 0xFFFC0000;

	  /**
	   * 0x3E0 is the OR of the five date bits 0x20, 0x40, 0x80, 0x100 and 0x200.
	   */
	  int kFSCatInfoAllDates         = 0x000003E0;
	  /**
	   * Equals GET_CATALOG_INFO, and the next constant equals SET_CATALOG_INFO: 0x01 + 0x02 + the
	   * date bits 0x3E0 + 0x400 + 0x800 + 0x1000 gives 0x1FE3, which is 8163.
	   */
	  int kFSCatInfoGettableInfo     = 0x0003FFFF;
	  int kFSCatInfoSettableInfo     = 0x00001FE3;
	}
	  
	/**
	 * Bits of the record's nodeFlags field; only the lock bit is defined, and it is used by
	 * FSCatalogInfo.isLocked and setLocked.
	 */
	private static interface NodeFlags
	{
	    int kFSNodeLockedMask       = 0x01;
	}
	
	private FileManager() {}
    public static FileManager getInstance() { return instance; }

	

	/**
	 * Use for FSGetCatalogInfo and FSSetCatalogInfo - gets and sets all properties. 
	 */
    public FSCatalogInfo newCatalogInfo() { return new FSCatalogInfo(); }
	
    /**
     * OSStatus FSGetCatalogInfo(FSRef * ref, FSCatalogInfoBitmap whichInfo, 
     *   FSCatalogInfo * catalogInfo, HFSUniStr255 * outName, FSSpec * fsSpec, FSRef * parentRef)
     * 
     * @param file
     * @return the catalog info, or null if no FSRef could be obtained for the file or the call failed
     */
	public FSCatalogInfo getCatalogInfo(File file)
	{
		Function f = library.getFunction( "FSGetCatalogInfo" );
		// Receives the OSErr as the invoke's return slot rather than as an argument; its value
		// decides whether the record is returned.
		SInt16 osErr = new SInt16();	// OSErr 	Specific error
		// When the inherited lookup yields no FSRef, null is returned before any native call is
		// made.
		FSRef fsRef = super.getFSRef(file);
		if (fsRef == null) { return null; }
		
		// Requests every gettable field (0x3FFFF), so the record is fully populated and can be
		// passed back unchanged to a later set.
		UInt32 whichInfo = new UInt32(GET_CATALOG_INFO); // FSCatalogInfoBitmap
		// A fresh record on each call; the native side writes directly into its memory through the
		// Pointer passed below.
		FSCatalogInfo fsCatalogInfo = newCatalogInfo();
		
		// Name, FSSpec and parent FSRef outputs are passed as null pointers so they are not
		// requested; only the catalog info struct is filled. The OSErr lands in osErr, and a
		// non-zero value makes this method return null.
		f.invoke( osErr, new Parameter[]{ 
				  new Pointer(fsRef)
				, whichInfo
				, new Pointer(fsCatalogInfo)
				, new Pointer(null, true)
				, new Pointer(null, true)
				, new Pointer(null, true)
		} );
	
		// Runs before the status check, so failed calls are logged as well.
		log.trace("FSGetCatalogInfo:: osErr={}, arch={}, finderInfo={}", osErr, SystemProperties.isArch64bit(), fsCatalogInfo.getFinderInfo());
		// Any non-zero OSErr yields null, the same result as a missing FSRef.
		if (osErr.getValue() != 0) { return null; }
		
		return fsCatalogInfo;
	}
	
	/**
	 * OSErr FSSetCatalogInfo(const FSRef * ref, FSCatalogInfoBitmap whichInfo, 
	 *   const FSCatalogInfo * catalogInfo)
	 * 
	 * @param file
	 * @param fsCatalogInfo
	 * @return 0 if successful; otherwise an error
	 */
	public long setCatalogInfo(File file, FSCatalogInfo fsCatalogInfo) { return setCatalogInfo(file, fsCatalogInfo, false); }

	/**
	 * set ..kFSCatInfoSetOwnership for catalog info.
	 * 
	 * @param file
	 * @param fsCatalogInfo
	 * @return 0 if successful; otherwise an error
	 */
	public long setCatalogInfoOwnership(File file, FSCatalogInfo fsCatalogInfo) { return setCatalogInfo(file, fsCatalogInfo, true); }
	
	/**
	 * Shared body of both public setters. Returns -1 when no FSRef is found, otherwise the OSErr
	 * widened to long, so 0 means success. In normal mode whichInfo is SET_CATALOG_INFO (0x1FE3):
	 * the text encoding hint, node flags, all five dates, permissions and both Finder info blocks
	 * are sent from the record, while volume, IDs, sizes and valence are not requested.
	 */
	private long setCatalogInfo(File file, FSCatalogInfo fsCatalogInfo, boolean ownership)
	{
		Function f = library.getFunction( "FSSetCatalogInfo" );
		SInt16 osErr = new SInt16();	// OSErr 	Specific error
		FSRef fsRef = super.getFSRef(file);
		if (fsRef == null) { return -1; }
		
		// Ownership mode sends only kFSCatInfoSetOwnership with kFSCatInfoPermissions and none of the
		// other SET_CATALOG_INFO bits, so in that call no dates, flags or Finder info are written.
		UInt32 whichInfo = new UInt32(ownership ? (CatalogInfoBitmaps.kFSCatInfoSetOwnership | CatalogInfoBitmaps.kFSCatInfoPermissions) : SET_CATALOG_INFO); // FSCatalogInfoBitmap
	
		// The record is passed by pointer and declared const on the native side; every field
		// selected above is sent as it currently stands, so a record read by getCatalogInfo and
		// left untouched is written back with the same values.
		f.invoke( osErr, new Parameter[]{ 
				  new Pointer(fsRef)
				, whichInfo
				, new Pointer(fsCatalogInfo)
		} );
	
		log.trace("osErr="+osErr);
		
		return osErr.getValue();
	}
	
	/**
	 * Inner non-static class, so instances come from newCatalogInfo on the FileManager instance;
	 * its members mirror the native FSCatalogInfo record in declaration order.
	 */
	public class FSCatalogInfo extends Structure
	{
		/**
		 * Bit 0 is the lock flag (NodeFlags.kFSNodeLockedMask); the whole 16-bit value goes back
		 * on a normal set because kFSCatInfoNodeFlags is in SET_CATALOG_INFO.
		 */
		private final UInt16 nodeFlags 				= new UInt16();			// 16 -- OptionBits 		Catalog node flags
		private final SInt16 volume 				= new SInt16();			// 16 -- VolumeRefNum 		Volume's file system ID
		private final UInt32 parentDirID 			= new UInt32();			// 32 -- UInt32 			Parent's directory ID (files only)
		private final UInt32 nodeID 				= new UInt32();			// 32 -- UInt32 			Catalog node ID
		private final UInt8 sharingFlags 			= new UInt8();			//  8 -- UInt8 				Directory sharing control flags
		private final UInt8 userPrivileges 			= new UInt8();			//  8 -- UInt8 				User access privileges (directories only)
		/**
		 * Placeholders that keep the following members at their native offsets; they have no
		 * accessors.
		 */
		private final UInt8 reserved1 				= new UInt8();			//  8 -- Not used
		private final UInt8 reserved2 				= new UInt8();			//  8 -- Not used

	    /**
	     * Each date is a 64-bit UTC value, converted to and from java.util.Date by
	     * getDateFromUTCDateTime and getUTCDateTimeFromDate in the accessors below.
	     */
	    private final UTCDateTime createDate 		= new UTCDateTime();	// 64
	    private final UTCDateTime contentModDate 	= new UTCDateTime();	// 64
	    private final UTCDateTime attributeModDate 	= new UTCDateTime();	// 64
	    private final UTCDateTime accessDate 		= new UTCDateTime();	// 64
	    private final UTCDateTime backupDate 		= new UTCDateTime();	// 64
	    
	    /**
	     * Embedded inline as a nested structure; getPermissions returns this same object, so edits
	     * to it go out with the record on setCatalogInfo.
	     */
	    private final FSPermissionInfo permissions 	= new FSPermissionInfo();

	    /**
	     * Also embedded inline and returned by reference from getFinderInfo, so edits to the
	     * returned object change this record directly.
	     */
	    private final FileInfo finderInfo 			= new FileInfo();	// 128
	    private final ExtendedFileInfo extFinderInfo = new ExtendedFileInfo();// 128
	    /**
	     * Filled by get only: none of the size bits are in SET_CATALOG_INFO, and these four fields
	     * have no accessors.
	     */
	    private final UInt64 dataLogicalSize 		= new UInt64();		// 64
	    private final UInt64 dataPhysicalSize 		= new UInt64();		// 64
	    private final UInt64 rsrcLogicalSize 		= new UInt64();		// 64
	    private final UInt64 rsrcPhysicalSize 		= new UInt64();		// 64
	    /**
	     * Requested by GET_CATALOG_INFO through kFSCatInfoValence but exposed by no accessor.
	     */
	    private final UInt32 valence 				= new UInt32();		// 32 -- valid on directories
	    private final UInt32 textEncodingHint 		= new UInt32();		// 32 -- TextEncoding 	Hint for the text encoding to use for Unicode<->non-Unicode conversions
	    // trailing padding, only present on 64-bit
	    private final Parameter buf = new PrimitiveArray(new byte[SystemProperties.isArch64bit() ? 4 : 0]);
	    
	    
		public FSCatalogInfo()
		{
			super();
			
			// The order of this array is the record's byte layout; with BYTE_ALIGNMENT of 1
			// nothing is inserted between members, so adding, removing or reordering a member
			// shifts every later offset the native call uses. The final buf entry is 4 bytes on
			// 64-bit and empty otherwise.
			super.init(new Parameter[]{ 
				  nodeFlags 
				, volume 
				, parentDirID 
				, nodeID 
				, sharingFlags 
				, userPrivileges 
				, reserved1 
				, reserved2 
	
				, createDate 
				, contentModDate 
				,attributeModDate 
				, accessDate 
				, backupDate 
	
				, permissions 
	
				, finderInfo 
				, extFinderInfo 
				, dataLogicalSize 
				, dataPhysicalSize 
				, rsrcLogicalSize 
				, rsrcPhysicalSize 
				, valence 
				, textEncodingHint 
			
				, buf	// padding for 64
				}
			, BYTE_ALIGNMENT
			);
		}
		
		/**
		 * Debug dump to standard output: prints the record's offset and length within its
		 * DataBuffer, then reads that many bytes through the data buffer obtained from nodeFlags,
		 * the first member, and prints them.
		 */
		public void bufInfo()
		{
			int dataBufferOffset = super.getDataBufferOffset();
			System.out.println("buf: offset="+dataBufferOffset);
			int length = super.getLength();
			System.out.println("buf: length="+length);
			
			DataBuffer dataBuffer = nodeFlags.getDataBuffer();
			byte[] bytes = dataBuffer.readByteArray(dataBufferOffset, length);
			System.out.println("buf: bytes="+ Arrays.toString(bytes));
		}
		
		/**
		 * The cast to int is lossless because the field is unsigned 16-bit, range 0..65535.
		 */
		public int getNodeFlags() { return (int)this.nodeFlags.getValue(); } 
		public void setNodeFlags(long value) { this.nodeFlags.setValue(value);  } 
		
		/**
		 * Example: nodeFlags 0x03 gives true and 0x02 gives false.
		 */
		public boolean isLocked()
		{
		    return (getNodeFlags() & NodeFlags.kFSNodeLockedMask) != 0;
		}
		/**
		 * Changes only bit 0 and keeps the other node flags; for example, unlocking 0x03 gives
		 * 0x02 and locking 0x02 gives 0x03. The change stays in this record until it is passed to
		 * setCatalogInfo.
		 */
		public void setLocked(boolean locked)
		{
		    int nodeFlags = getNodeFlags();
			if (locked)
				nodeFlags |= NodeFlags.kFSNodeLockedMask;
			else
				nodeFlags &= ~NodeFlags.kFSNodeLockedMask;
			setNodeFlags(nodeFlags);
		}
		
		public long getParentDirID() { return this.parentDirID.getValue(); } 
		public long getNodeID() { return this.nodeID.getValue(); } 
		/**
		 * Returned as short, which holds the whole unsigned 8-bit range 0..255 without going
		 * negative.
		 */
		public short getSharingFlags() { return (short)this.sharingFlags.getValue(); } 
		public short getUserPrivileges() { return (short)this.userPrivileges.getValue(); } 

		public Date getCreateDate() { 
			return getDateFromUTCDateTime(createDate);
		} 
		/**
		 * Copies the converted 64-bit value into the existing field, because the final field
		 * object is the one registered in init and its memory is what the native call reads.
		 */
		public void setCreateDate(Date date) { this.createDate.set64BitValue(getUTCDateTimeFromDate(date).get64BitValue());  }

		public Date getContentModDate() {
			return getDateFromUTCDateTime(contentModDate);
		}
		public void setContentModDate(Date date) { this.contentModDate.set64BitValue(getUTCDateTimeFromDate(date).get64BitValue());  }

		public Date getAttributeModDate() {
			return getDateFromUTCDateTime(attributeModDate);
		} 
		public void setAttributeModDate(Date date){ this.attributeModDate.set64BitValue(getUTCDateTimeFromDate(date).get64BitValue());  }
		
		public Date getAccessDate() {
			return getDateFromUTCDateTime(accessDate);
		} 
		public void setAccessDate(Date date) { this.accessDate.set64BitValue(getUTCDateTimeFromDate(date).get64BitValue());  }

		public Date getBackupDate() {
			return getDateFromUTCDateTime(backupDate);
		} 
		public void setBackupDate(Date date) { this.backupDate.set64BitValue(getUTCDateTimeFromDate(date).get64BitValue());  }

		
		
		/**
		 * Returns the embedded structure itself, so its setters change this record directly.
		 */
		public FSPermissionInfo getPermissions() { return this.permissions; } 

		public FileInfo getFinderInfo() { return this.finderInfo; } 
		
		public ExtendedFileInfo getExtFinderInfo() { return this.extFinderInfo; } 
		
		
		
		/**
		 * Lists the decoded fields; volume, extended Finder info, the four sizes, valence and the
		 * text encoding hint are not included.
		 */
		@Override
		public String toString()
		{
			StringBuffer buffer = new StringBuffer();
			buffer.append("FSCatalogInfo[");
			buffer.append("nodeFlags = ").append(getNodeFlags());
			buffer.append(", parentDirID = ").append(getParentDirID());
			buffer.append(", nodeID = ").append(getNodeID());
			buffer.append(", sharingFlags = ").append(getSharingFlags());
			buffer.append(", userPrivileges = ").append(getUserPrivileges());
			buffer.append(", createDate = ").append(getCreateDate());
			buffer.append(", contentModDate = ").append(getContentModDate());
			buffer.append(", attributeModDate = ").append(getAttributeModDate());
			buffer.append(", accessDate = ").append(getAccessDate());
			buffer.append(", backupDate = ").append(getBackupDate());
			buffer.append(", permissions = ").append(getPermissions());
			buffer.append(", finderInfo = ").append(getFinderInfo());
			buffer.append("]");
			return buffer.toString();
		}
	}	

	/**
	 * Mirrors the permission block inside FSCatalogInfo. The fixed members take 4 + 4 + 1 + 1 + 2
	 * = 12 bytes, and reserved2 adds 8 bytes on 64-bit or 4 otherwise, for a total of 20 or 16
	 * bytes.
	 */
	public class FSPermissionInfo extends Structure
	{
		// struct FSPermissionInfo
		private final UInt32 userID = new UInt32();		// UInt32 		effective user ID for file or directory		
		private final UInt32 groupID = new UInt32();		// UInt32 		effective group ID for file or directory	

		private final UInt8 reserved1 = new UInt8();	// UInt8 		used for networks					
		private final UInt8 userAccess = new UInt8();	// UInt8 		user access privileges for sharing	

		/**
		 * Sent in both set modes, because the normal mask and the ownership mask each contain
		 * kFSCatInfoPermissions.
		 */
		private final UInt16 mode = new UInt16();		// UInt16 		permissions (for network security)	

		private final Parameter reserved2 = new PrimitiveArray(new byte[SystemProperties.isArch64bit() ? 8 : 4]);		// reserved, larger on 64-bit
		
		public FSPermissionInfo()
		{
			// Member order here is the byte layout, packed by BYTE_ALIGNMENT with no inserted
			// gaps.
			super.init(new Parameter[]{ 
				userID, 
				groupID, 
				reserved1, 
				userAccess, 
				mode, 
				reserved2 
					}, BYTE_ALIGNMENT);
		}
		
		
		public long getUserID() { return this.userID.getValue(); } 
		/**
		 * The user and group IDs travel with the permissions block in both set modes; only
		 * setCatalogInfoOwnership also sets kFSCatInfoSetOwnership in whichInfo.
		 */
		public void setUserId(long id) { this.userID.setValue(id); } 
		
		public long getGroupID() { return this.groupID.getValue(); } 
		public void setGroupId(long id) { this.groupID.setValue(id); } 
		
		public short getUserAccess() { return (short)this.userAccess.getValue(); } 
		public void setUserAccess(short value) { this.userAccess.setValue(value); } 
		
		/**
		 * Lossless, because mode is unsigned 16-bit with a range of 0..65535.
		 */
		public int getMode() { return (int)this.mode.getValue(); } 
		public void setMode(int mode) { this.mode.setValue(mode); } 
		
		
		@Override
		public String toString()
		{
			StringBuffer buffer = new StringBuffer();
			buffer.append("FSPermissionInfo[");
			buffer.append("userID = ").append(getUserID());
			buffer.append(", groupID = ").append(getGroupID());
			buffer.append(", userAccess = ").append(getUserAccess());
			buffer.append(", mode = ").append(getMode());
			buffer.append("]");
			return buffer.toString();
		}	
	}
	
	/**
	 * Mirrors the Finder info block: two 4-byte OSTypes, 2-byte flags, a Point of two 2-byte
	 * ShortInts and a 2-byte reserved field, packed in that order for 16 bytes.
	 */
	public class FileInfo extends Structure
	{
		/**
		 * OSType codes are held as unsigned 32-bit numbers; the accessors pass them as long, with
		 * no conversion to text.
		 */
		private final UInt32 fileType = new UInt32();			// OSType 	
		private final UInt32 fileCreator = new UInt32();		// OSType 	
		private final UInt16 finderFlags = new UInt16();
		/**
		 * Has no accessor, so the location is only carried in the record and shown by toString.
		 */
		private final Point location = new Point();
		private final UInt16 reservedField = new UInt16();
		
		public FileInfo()
		{
			super.init(new Parameter[]{
					  fileType
					, fileCreator
					, finderFlags
					, location
					, reservedField 
			}, BYTE_ALIGNMENT);
		}
		
		public long getFileType() { return this.fileType.getValue(); } 
		public void setFileType(long value) { this.fileType.setValue(value); } 
		
		public long getFileCreator() { return this.fileCreator.getValue(); } 
		public void setFileCreator(long value) { this.fileCreator.setValue(value); } 
		
		public int getFinderFlags() { return (int) finderFlags.getValue(); } 
		public void setFinderFlags(int value) { finderFlags.setValue(value); } 

		@Override
		public String toString()
		{
			StringBuffer buffer = new StringBuffer();
			buffer.append("FileInfo[");
			buffer.append("fileType = ").append(getFileType());
			buffer.append(", fileCreator = ").append(getFileCreator());
			buffer.append(", finderFlags = ").append(getFinderFlags());
			buffer.append(", location = ").append(location);
			buffer.append("]");
			return buffer.toString();
		}	
	}
	
	/**
	 * Vertical coordinate first, then horizontal, each a ShortInt, in that memory order.
	 */
	private class Point extends Structure
	{
	    private final ShortInt v = new ShortInt(); 
	    private final ShortInt h = new ShortInt(); 

		public Point()
		{
			super.init(new Parameter[]{
					v, h
			}, BYTE_ALIGNMENT);
		}
		
		@Override
		public String toString()
		{
			StringBuffer buffer = new StringBuffer();
			buffer.append("Point[ ");
			buffer.append("v=").append(v);
			buffer.append(", h=").append(h);
			buffer.append(" ]");
			return buffer.toString();
		}	
	}

	/**
	 * Mirrors the extended Finder info block: four SInt16 reserved values, the extended flags,
	 * another SInt16 and an SInt32; only the extended flags have accessors.
	 */
	public class ExtendedFileInfo extends Structure
	{
		private final PrimitiveArray reserved1 = new PrimitiveArray(new SInt16(), 4);	// SInt16[4] 	Used for AppleShare
		private final UInt16 extendedFinderFlags = new UInt16();	// UInt16 		Extended flags	
		private final SInt16 reserved2 = new SInt16();				// SInt16 	
		private final SInt32 putAwayFolderID = new SInt32();		// SInt32 		unused	

		public ExtendedFileInfo()
		{
			super.init(new Parameter[]{ 
				  reserved1 
				, extendedFinderFlags 
				, reserved2 
				, putAwayFolderID 
			}, BYTE_ALIGNMENT);
		}
		
		public int getExtendedFinderFlags() { return (int)this.extendedFinderFlags.getValue(); } 
		public void setExtendedFinderFlags(int value) { this.extendedFinderFlags.setValue(value); } 
		
		
		@Override
		public String toString()
		{
			StringBuffer buffer = new StringBuffer();
			buffer.append("ExtendedFileInfo[");
			buffer.append("reserved1 = ").append(reserved1);
			buffer.append(", extendedFinderFlags = ").append(extendedFinderFlags);
			buffer.append(", reserved2 = ").append(reserved2);
			buffer.append(", putAwayFolderID = ").append(putAwayFolderID);
			buffer.append("]");
			return buffer.toString();
		}	
	}
	
	/**
	 * Read-modify-write of the lock bit. Returns false when the record cannot be read or already
	 * has the requested state; otherwise it flips the bit, writes the whole record back with
	 * SET_CATALOG_INFO and returns true. The result reports that a write was issued, while the
	 * status setCatalogInfo returns is not part of it.
	 */
	public boolean setLocked(File file, boolean locked)
	{
		boolean changed = false;
		FSCatalogInfo info = getCatalogInfo(file);
		if (info != null && info.isLocked() != locked)
		{
			changed = true;
		    info.setLocked(locked);
			setCatalogInfo(file, info);
		}
		return changed;
	}	
}
