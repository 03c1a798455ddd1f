/*
 * Reads and writes a file's extended access control list as text through native calls on the
 * library. getACLAsText gets an acl_t handle for the path with acl_get_file, renders it with
 * acl_to_text, and releases both the text and the handle with acl_free. setACLFromText parses the
 * text with acl_from_text, applies the handle with acl_set_file, then frees it. The main method
 * and its helpers run this on fixed paths: they save one file's ACL text and apply it to a copy
 * and to another file.
 */
package com.renrilin.os.mac.acl;

import com.renrilin.io.FileUtility;
import com.renrilin.os.mac.io.AMacFileUtility;
import com.renrilin.test.TestLibPath;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Utf8;
import com.jniwrapper.AnsiString;
import com.jniwrapper.ExternalStringPointer;
import com.jniwrapper.Function;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.UInt32;

import java.io.File;

public class ACLUtil extends AMacFileUtility {

    private static final ACLUtil instance = new ACLUtil();

    private static final int ACL_TYPE_EXTENDED = 0x100;

    private ACLUtil() {

    }

    public static ACLUtil getInstance() {
        return instance;
    }

    public String getACLAsText(File file) {
        // The handle is freed in finally, so it is released even if converting it to text throws.
        ACLRef ref = getACLRef(file);
        try {
            return getACLAsText(ref);
        } finally {
            free(ref);
        }
    }

    private ACLRef getACLRef(File file) {
        //acl_t acl_get_file (const char *path_p, acl_type_t type);
        Function f = library.getFunction("acl_get_file");
        ACLRef aclRef = new ACLRef();
        // The path goes as an ANSI string and the type as the extended constant. The returned
        // acl_t lands in aclRef, which is null when acl_get_file fails.
        f.invoke(aclRef, new Parameter[] {//
            new AnsiString(file.getAbsolutePath()), //
                new UInt32(ACL_TYPE_EXTENDED) //
        });
        return aclRef;
    }

    private String getACLAsText(ACLRef aclRef) {
        // A null handle, such as one from a failed acl_get_file, yields null without a native
        // call.
        if (aclRef.isNull()) {
            return null;
        }
        //char *acl_to_text (acl_t acl, ssize_t *len_p);
        Function f = library.getFunction("acl_to_text");
        ExternalStringPointer utf8 = new ExternalStringPointer(false);
        f.invoke(utf8, new Parameter[] {//
            aclRef //
        });

        String str = null;
        // The acl_to_text result is native memory. It is copied into a Java string before acl_free
        // releases it, and both steps are skipped when the call returned null.
        if (!utf8.isNull()) {
            str = utf8.readString();
            free(utf8);
        }
        return str;
    }

    public void setACLFromText(File file, String aclText) {
        // Null text means there is nothing to apply, so the file is left unchanged.
        if (aclText == null) {
            return;
        }
        ACLRef ref = getACLFromText(aclText);
        setACL(file, ref);
        free(ref);
    }

    private ACLRef getACLFromText(String aclText) {
        //acl_t acl_from_text(const char *buf_p);
        Function f = library.getFunction("acl_from_text");
        ACLRef aclRef = new ACLRef();
        f.invoke(aclRef, new Parameter[] {//
            new AnsiString(Utf8.getBytes(aclText)) //
        });
        return aclRef;
    }

    private void setACL(File file, ACLRef aclRef) {
        // A null handle, which comes from text acl_from_text could not parse, leaves the file
        // unchanged.
        if (aclRef.isNull()) {
            return;
        }
        //int acl_set_file (const char *path_p, acl_type_t type, acl_t acl);
        Function f = library.getFunction("acl_set_file");
        UInt32 ret = new UInt32();
        f.invoke(ret, new Parameter[] {//
            new AnsiString(file.getAbsolutePath()), //
                new UInt32(ACL_TYPE_EXTENDED), //
                aclRef //
        });
    }

    private void free(Parameter ptr) {
        //int acl_free(void *obj_p);
        Function f = library.getFunction("acl_free");
        UInt32 ret = new UInt32();
        f.invoke(ret, new Parameter[] {//
            ptr //
        });
    }

    public static class ACLRef extends Pointer.Void {
    }

    public static void main(String[] args) throws Exception {
        System.out.println("arch64bit=" + SystemProperties.isArch64bit());

        TestLibPath.addTestDir();

        ACLUtil aclUtil = ACLUtil.getInstance();
        test(aclUtil);

        setAcl(aclUtil);

    }

    static void test(ACLUtil aclUtil) throws Exception {
        File file = new File("/testacls/file1");
        String aclText = aclUtil.getACLAsText(file);
        System.out.println("aclText: " + aclText);
        FileUtility.writeBytes("/testacls/aclAsText", Utf8.getBytes(aclText));

        // The copy is deleted first so each run starts from a fresh copy. Its ACL is printed
        // before and after applying file1's text, so the two can be compared.
        File copy = new File(file.getAbsolutePath() + ".copy");
        copy.delete();
        FileUtility.copyFile(file, copy);
        String copyAclText = aclUtil.getACLAsText(copy);
        System.out.println("copy BEFORE: copyAclText: " + copyAclText);

        aclUtil.setACLFromText(copy, aclText);

        copyAclText = aclUtil.getACLAsText(copy);
        System.out.println("copy AFTER: copyAclText: " + copyAclText);
    }

    static void setAcl(ACLUtil aclUtil) throws Exception {
        // Reads back the text that test saved, so test must have run first.
        byte[] bytes = FileUtility.readBytes("/testacls/aclAsText");
        String aclText = Utf8.newString(bytes);
        File file = new File("/Volumes/NO NAME/testacls/file1");
        System.out.println("Setting ACL text-\nfile: " + file + "\naclText: " + aclText);
        aclUtil.setACLFromText(file, aclText);

    }

}
