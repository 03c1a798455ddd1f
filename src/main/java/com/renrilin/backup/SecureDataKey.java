/*
 * Wraps a data key under a password so it can be stored as text and recovered later. create
 * zero-pads the key to 56 bytes and encrypts it with Blowfish448 keyed by the password's UTF-8
 * bytes. It packs a 4-byte length, the ciphertext and a salted hash of the password into one
 * buffer, then holds that buffer's Base64 text as UTF-8 bytes. getDataKey reverses this, checking
 * the password against the stored hash before it decrypts. toProperty and fromProperty move the
 * Base64 text in and out of string form.
 */
package com.renrilin.backup;

import com.renrilin.crypto.Blowfish448;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.StringHasher;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Base64;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Utf8;
import com.twmacinta.util.MD5;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class SecureDataKey extends ByteArray implements Serializable {
    private static final long serialVersionUID = -2723823873703379858L;
    
    private static final Logger log = LoggerFactory.getLogger(SecureDataKey.class);
    
    public SecureDataKey(byte[] keyBytes){
	super(keyBytes);
    }
    
    /**
     * Passes true, so the returned DataKey is built with the 448-bit requirement.
     */
    public DataKey getDataKey(String password){
	return getDataKey(password, true);
    }
    
    /**
     * Returns null for an empty password or one whose hash does not match. Any decode, parse or
     * decrypt failure is rethrown as DebugRuntimeException with the cause attached.
     */
    public DataKey getDataKey(String password, boolean reqire448Bits){
	if ( !LangUtils.hasValue(password) ){
	    return null;
	} //if
	
	try {
	    
	    byte[] decodedBytes = Base64.decode(Utf8.newString(this.array()));
	    
	    ByteBuffer buf = ByteBuffer.wrap(decodedBytes);
	    // The leading int is big-endian, ByteBuffer's default, and gives the ciphertext length. A
	    // value outside 1..255 means the text is not in the layout create writes.
	    int size = buf.getInt();
	    if ( size < 1 || size > 255 ) {
		throw new RuntimeException("Invalid security key, bad size - " + size);
	    } //if
	    
	    byte[] encryptedKeyBytes = new byte[size];
	    buf.get(encryptedKeyBytes, 0, size);
	    
	    // Everything after the ciphertext is the stored hash string. It also carries the salt that
	    // getSalt extracts, so the candidate password is hashed the same way.
	    byte[] hashBytes = new byte[buf.remaining()];
	    buf.get(hashBytes);
	    String correctHashSalt = Utf8.newString(hashBytes);
	    
	    byte[] salt = StringHasher.C42.getSalt(correctHashSalt);
	    String hash = StringHasher.C42.hash(password, salt);
	    if ( !correctHashSalt.equals(hash)){
		return null;
	    }
	    
	    Blowfish448 decrypter = new Blowfish448(Utf8.getBytes(password), 448);		      
	    byte[] keyBytes = decrypter.decrypt(encryptedKeyBytes);
	    return new DataKey(keyBytes, reqire448Bits); 

	} catch (Throwable e) {
	    throw new DebugRuntimeException("Unable to decrypt private security key, " + e.getMessage(), e);
	} //try
	
    }
    
    public static SecureDataKey create(DataKey privateKey, String password){
	if ( privateKey == null ){
	    return null;
	}
	
	byte[] bytes = privateKey.array();
	
	try {
    
	    String hash = StringHasher.C42.hash(password);
	    byte[] hashBytes = Utf8.getBytes(hash);

	    // Keys under 56 bytes are zero-padded on the right, so a 32-byte key gains 24 trailing
	    // zeros. Longer keys are encrypted as they are.
	    if ( bytes.length < 56 ){
		byte[] newKey = new byte[56];
		System.arraycopy(bytes, 0, newKey, 0, bytes.length);
		log.info("Extend key to 56 bytes (448 bit)");
		bytes = newKey;
	    }
	    
	    Blowfish448 encrypter = new Blowfish448(Utf8.getBytes(password), 448);		      
	    byte[] keyBytes = encrypter.encrypt(bytes);
	    
	    // The layout is length int, ciphertext, hash. For example, a 64-byte ciphertext and a
	    // 40-byte hash fill 4 + 64 + 40 = 108 bytes.
	    ByteBuffer buf = ByteBuffer.allocate(4 + keyBytes.length + hashBytes.length);    
	    buf.putInt(keyBytes.length);	 
	    buf.put(keyBytes);
	    buf.put(hashBytes);
    
	    String b64Encoded = Base64.encodeWithoutWhitespace(buf.array());		    		    
	    keyBytes = Utf8.getBytes(b64Encoded);
		    
	    return new SecureDataKey(keyBytes); 

	} catch (Throwable e) {
	    throw new DebugRuntimeException("Unable to generate private encryption security key, " + e.getMessage(), e);
	} //try
	
    }
    
    public static SecureDataKey generateKey(String password){
	DataKey privateKey = new DataKey();
	return create(privateKey, password);
    }

    public static SecureDataKey fromProperty(String prop){
	byte[] bytes = Utf8.getBytes(prop);
	return new SecureDataKey(bytes);
    }

    public String toProperty(){
	return Utf8.newString(this.array());
    }
    
    /**
     * Reports the MD5 checksum and the bit length of the stored Base64 text, not of the decrypted
     * key. For example, 100 bytes of text show as size=800.
     */
    public String toString(){
	StringBuffer buffer = new StringBuffer();
	buffer.append(getClass().getSimpleName());
	buffer.append("@").append(hashCode()).append("[ ");
	if ( length() > 0 ){
	    buffer.append("checksum=").append(getChecksum().asHex());
	    buffer.append(", size=").append(length()*8);
	}else{
	    buffer.append("EMPTY");
	}
	buffer.append(" ]");
	return buffer.toString();        

    }
    
    public MD5Value getChecksum (){
	return MD5Value.newMD5Value(MD5.generateChecksum(this.array()));
    }
    
    public static void main(String[] args){
	String password = "V8me6ZJMzoH70H05";
        DataKey dataKey = new DataKey("fhmLxd0vK74x81MTyXdC3n9pN1euljMUterBMlRRERgaDLk47aGaEXi86nfC9IrJv4R+yJ+PRMw=");
	SecureDataKey secureDataKey = create(dataKey, "V8me6ZJMzoH70H05");
	System.out.println("dataKey="+dataKey.encode());
	System.out.println("secureDataKey=" + secureDataKey.toProperty());
	System.out.println("pajgiiny=H0co5BRNpsT03S14");
    }

}
