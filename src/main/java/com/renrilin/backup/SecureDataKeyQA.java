/*
 * Protects a data key with a security question and stores the question in readable form. The
 * normalized answer is the Blowfish448 key for the data key and is also stored as a salted hash.
 * create writes four Base64 fields (version, encrypted key, answer hash, question) joined by '|'
 * in Part order. Readers go through parseKeyParts, which checks for exactly four fields and the
 * matching version before any field is indexed. processAnswer is applied on both the create and
 * read paths, so hash and cipher key line up.
 */
package com.renrilin.backup;

import com.renrilin.crypto.Blowfish448;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.StringHasher;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Base64;
import com.renrilin.utils.Base64DecodingException;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Utf8;
import com.twmacinta.util.MD5;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class SecureDataKeyQA extends ByteArray implements Serializable {

    private static final long serialVersionUID = 4510152428104492874L;

    private static final Logger log = LoggerFactory.getLogger(SecureDataKeyQA.class);

    /**
     * Each ordinal is the field's position in the joined string, so this order must match the list
     * built in create.
     */
    private enum Part {
        VERSION,
        DATA_KEY,
        ANSWER_HASH,
        QUESTION;
        public int index(){
            return ordinal();
        }
    }
    
    /**
     * That is four fields, and parseKeyParts rejects any other count.
     */
    private static final int NUM_OF_PARTS = Part.values().length;//NOTE: make sure to increment version if adding parts
    private static final String DELIMITER = "|";
    public final static int VERSION = 1;
    
    /**
     * The length is counted in Java chars, that is UTF-16 units.
     */
    public final static int QUESTION_MAX_LENGTH = 128;
    
    public SecureDataKeyQA(byte[] keyBytes){
	super(keyBytes);
    }
    
    public SecureDataKeyQA(String keyString){
        super(keyString);
    }
    
    public static SecureDataKeyQA create(DataKey privateKey, String question, String answer){
	// The assert runs only when assertions are enabled. Otherwise a null key fails inside buildKey
	// and surfaces as DebugRuntimeException.
	assert(privateKey != null);
	if ( !LangUtils.hasValue(question) ){
	    throw new IllegalArgumentException("'question' must have a value");
	}
	
	if ( question.length() > QUESTION_MAX_LENGTH ){
	    throw new IllegalArgumentException(String.format("'question' length cannot exceed %s characters", QUESTION_MAX_LENGTH));
	}
	
	// An answer made only of spaces and punctuation, such as "?! ", normalizes to an empty string
	// and is rejected.
	String processedAnswer = processAnswer(answer);
	if ( !LangUtils.hasValue(processedAnswer) ){
	    throw new IllegalArgumentException("'answer' must have a value");
	}
	
	try {
	    
	    String encodedVersion           = Base64.encodeWithoutWhitespace(ByteBuffer.allocate(4).putInt(VERSION).array());
	    String encryptedKeyEncoded      = buildKey(privateKey, processedAnswer);
	    String answerHashEncoded        = buildHash(processedAnswer);
	    // Encoding the question keeps a '|' typed in it from adding an extra field when the text
	    // is split.
	    String questionEncoded          = Base64.encodeWithoutWhitespace(Utf8.getBytes(question));

	    Collection<String> parts = Arrays.asList(encodedVersion, encryptedKeyEncoded, answerHashEncoded, questionEncoded);
	    String secureDataKey = LangUtils.join(parts, DELIMITER);
	    return new SecureDataKeyQA(secureDataKey); 
	}catch(Exception e){
	    throw new DebugRuntimeException("Unable to generate private encryption security key", e);
	}
    }
    
    /**
     * Drops whitespace and ASCII punctuation and lowercases with a fixed locale. So "New York!"
     * and "new york" both become "newyork", and null stays null.
     */
    public static String processAnswer(String answer){
        if(answer == null){
            return null;
        }
        return answer.replaceAll("[\\s\\p{Punct}]", "").toLowerCase(Locale.ENGLISH);
    }
    
    /**
     * Returns null for an empty or wrong answer. A key with the wrong field count or version
     * throws RuntimeException, and bad Base64 throws Base64DecodingException.
     */
    public DataKey getDataKey(String answer) throws Base64DecodingException{
	if ( !LangUtils.hasValue(answer) ){
	    return null;
	} //if
	
    String processedAnswer = processAnswer(answer);
	List<String> parts          = parseKeyParts();
	byte[] encryptedDataKey     = Base64.decode(parts.get(Part.DATA_KEY.index()));
	String answerHash           = Utf8.newString(Base64.decode(parts.get(Part.ANSWER_HASH.index())));
	return getDataKey(processedAnswer, answerHash, encryptedDataKey);
    }
    
    private DataKey getDataKey(String key, String hash, byte[] encryptedDataKey){
        try {
            // A wrong answer is caught by the hash check and returns null, so decryption is never
            // attempted with it.
            if ( !verifyHash(key, hash) ){
                return null;
            }   
            Blowfish448 decrypter = new Blowfish448(Utf8.getBytes(key), 448);		      
            byte[] keyBytes = decrypter.decrypt(encryptedDataKey);
            return new DataKey(keyBytes); 
        } catch (Exception e) {
            throw new DebugRuntimeException("Unable to decrypt private security key: " + e.getMessage(), e);
        } //try
    }
    
    public String getAnswerHash() throws Base64DecodingException{
	List<String> parts = parseKeyParts();
	return Utf8.newString(Base64.decode(parts.get(Part.ANSWER_HASH.index())));
    }
    
    public String getQuestion() throws Base64DecodingException{
        List<String> parts = parseKeyParts();
        byte[] decoded = Base64.decode(parts.get(Part.QUESTION.index()));
	    return Utf8.newString(decoded);
    }
    
    private List<String> parseKeyParts() throws Base64DecodingException{
        String partsString = Utf8.newString(array());
        List<String> parts = Arrays.asList(LangUtils.split(partsString, DELIMITER));
        if(parts.size() != NUM_OF_PARTS){
            throw new RuntimeException("Invalid number of tokens, expected: " + NUM_OF_PARTS + ", actual: " + parts.size());
        }
        
        // The version field is a 4-byte big-endian int, the same form create writes with putInt.
        byte[] versionBytes = Base64.decode(parts.get(Part.VERSION.index()));
        ByteBuffer versionByte = ByteBuffer.wrap(versionBytes);
        int version = versionByte.getInt();
        
        if ( version != VERSION ) {
            throw new RuntimeException("Invalid security key, incorrect version: " + version + ", expecting: " + VERSION);
        } //if
    
        return parts;
    }
    
    private boolean verifyHash(String key, String correctHashSalt){
	// The salt is read back out of the stored hash. Rehashing the candidate with it reproduces the
	// stored string only when the answer matches.
	byte[] salt = StringHasher.C42.getSalt(correctHashSalt);
	String hash = StringHasher.C42.hash(key, salt);
	if ( correctHashSalt.equals(hash)){
	    return true;
	}
	return false;
    }
    
    private static String buildKey(DataKey dataKey, String encryptionKey) throws CryptoException{
	byte[] bytes = dataKey.array();

	// Keys under 56 bytes are zero-filled to 448 bits before encryption, and longer keys pass
	// through unchanged.
	if ( bytes.length < 56 ) {
	    byte[] newKey = new byte[56];
	    System.arraycopy(bytes, 0, newKey, 0, bytes.length);
	    log.info("Extend key to 56 bytes (448 bit)");
	    bytes = newKey;
	}

	Blowfish448 encrypter = new Blowfish448(Utf8.getBytes(encryptionKey), 448);		      
	byte[] keyBytes = encrypter.encrypt(bytes);
	return Base64.encodeWithoutWhitespace(keyBytes);
    }
    
    /**
     * The hash result carries its own salt, which verifyHash later extracts.
     */
    private static String buildHash(String secret){
	String hash = StringHasher.C42.hash(secret);
	byte[] hashBytes = Utf8.getBytes(hash);
	return Base64.encodeWithoutWhitespace(hashBytes);
    }
    
    /**
     * Returns the class constant, not the stored field, though parseKeyParts rejects any key whose
     * stored version differs.
     */
    public int getVersion() {
        return VERSION;
    }
    
    public String toProperty(){
	return Utf8.newString(this.array());
    }
    
    public static SecureDataKeyQA fromProperty(String property){
        return new SecureDataKeyQA(property);
    }
    
    public MD5Value getChecksum (){
	return MD5Value.newMD5Value(MD5.generateChecksum(this.array()));
    }
    
    /**
     * Shows the checksum and bit length of the stored text rather than its content.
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
}
