/*
 * Manual probe of Cocoa file APIs through JNIWrapper: it dumps system properties, registers the
 * test library path, then queries one fixed path first with NSFileManager and then with
 * NSFileWrapper. For each API it prints the file size, creator code and POSIX permissions, then
 * every key name in the attribute dictionary. main is the class's only entry point.
 */
package com.renrilin.os.mac.io;

import com.renrilin.test.TestLibPath;
import com.renrilin.utils.SystemProperties;
import com.jniwrapper.Bool;
import com.jniwrapper.Pointer;
import com.jniwrapper.macosx.cocoa.Id;
import com.jniwrapper.macosx.cocoa.nsdictionary.NSDictionary;
import com.jniwrapper.macosx.cocoa.nsenumerator.NSEnumerator;
import com.jniwrapper.macosx.cocoa.nsfilemanager.NSFileManager;
import com.jniwrapper.macosx.cocoa.nsfilewrapper.NSFileWrapper;
import com.jniwrapper.macosx.cocoa.nsstring.NSString;

public class NSFileManagerUtil extends AMacFileUtility
{
	public static void main(String [] args) throws Exception
	{
		SystemProperties.dumpProperties();
		
		// adds the test library path for the jniwrapper library
		TestLibPath.addTestDir();
		
		test();
	}
	
	private static void test()
	{
		// Fixed absolute path used by every query below.
		String filename = "/FileManager-test/test.pdf";
		NSFileManager f = new NSFileManager();
		Bool fileExistsAtPath = f.fileExistsAtPath(filename);
		System.out.println("fileExistsAtPath: " + fileExistsAtPath);
		
		Pointer.Void ptr = f.fileSystemAttributesAtPath(filename);
		NSDictionary fsAttr = new NSDictionary(ptr);
		System.out.println("fsAttr.count(): " + fsAttr.count());
		
		// false means a symbolic link at the path is described itself rather than its target.
		ptr = f.fileAttributesAtPath_traverseLink(filename, false);
		NSDictionary attr = new NSDictionary(ptr);
		System.out.println("attr.count: " + attr.count());
		System.out.println("attr.fileSize: " + attr.fileSize());
		System.out.println("attr.fileHFSCreatorCode: " + attr.fileHFSCreatorCode());
		System.out.println("attr.filePosixPermissions: " + attr.filePosixPermissions());
		
		ptr = attr.keyEnumerator();
		NSEnumerator keys = new NSEnumerator(ptr);
		
		Id id = null;
		// Ends on either a Java null or an Id wrapping a null pointer; each key is wrapped as an
		// NSString and printed as UTF-8.
		while ((id = keys.nextObject()) != null && !id.isNull())
		{
			NSString s = new NSString(id);
			System.out.println("s: " + s.UTF8String());
		}
		
		System.out.println("---------------------- NSFileWrapper -------------------------");
		// Created empty and then initialised from the path in a separate step, following the Cocoa
		// alloc-then-init pattern.
		NSFileWrapper w = new NSFileWrapper();
		w.initWithPath(filename);
		System.out.println("regularFile: " + w.isRegularFile());
		System.out.println("directory: " + w.isDirectory());
		
		// Repeats the attribute printing and key walk for the attributes the wrapper reports.
		ptr = w.fileAttributes();
		attr = new NSDictionary(ptr);
		System.out.println("attr.count: " + attr.count());
		System.out.println("attr.fileSize: " + attr.fileSize());
		System.out.println("attr.fileHFSCreatorCode: " + attr.fileHFSCreatorCode());
		System.out.println("attr.filePosixPermissions: " + attr.filePosixPermissions());
		ptr = attr.keyEnumerator();
		keys = new NSEnumerator(ptr);
		
		id = null;
		while ((id = keys.nextObject()) != null && !id.isNull())
		{
			NSString s = new NSString(id);
			System.out.println("s: " + s.UTF8String());
		}
	}
}
