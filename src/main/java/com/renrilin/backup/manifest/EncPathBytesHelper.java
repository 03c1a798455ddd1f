package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupCiphers.CipherCode;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.nio.ByteBuffer;

/**
 * Prefixes encrypted path bytes with a magic number, version and cipher code, so stored bytes
 * record which cipher produced them.
 */
class EncPathBytesHelper {
  private static final Logger log = LoggerFactory.getLogger(EncPathBytesHelper.class);

  // Magic number and version data to sanity check the contents of the byte array
  private static final int MAGIC_NUM = -420042000;
  private static final byte VERSION = (byte) 0x01;

  /**
   * This is how the byte array is structured
   *
   * <table border="1" cellpadding="3" cellspacing="0" summary="">
   * <tr align="center">
   * <td width="25%">magic no. X {@value #MAGIC_NUM}</td>
   * <td width="25%">byte version X {@value #VERSION}</td>
   * <td width="25%">encPathType</td>
   * <td width="25%">encPathBytes</td>
   * </tr>
   * <tr align="center">
   * <td>first entry is 4 bytes</td>
   * <td>second entry is 1 byte</td>
   * <td>third entry is 1 byte</td>
   * <td>fourth entry is the byte array</td>
   * </tr>
   * </table>
   */

  /** Holds the cipher code and encrypted path bytes read from the structure. */
  static class EncPathStructureElements {
    final CipherCode encPathType;
    final byte[] encPathBytes;

    public EncPathStructureElements(CipherCode encPathType, byte[] encPathBytes) {
      this.encPathType = encPathType;
      this.encPathBytes = encPathBytes;
    }
  }

  /**
   * A valid structure must be longer than this, because at least one path byte has to follow the
   * 6-byte header.
   */
  final static int STRUCT_FIXED_LEN = 6; // magic num (4) + version (1) + cipher type (1)

  /**
   * Build the byte object for storage.
   *
   * @param encPathType
   * @param encPathBytes
   * @return
   */
  public static final byte[] build(CipherCode encPathType, byte[] encPathBytes) {
    // A null encPathBytes throws here. An empty array yields just the 6-byte header, which extract
    // will not recognise as structured.
    final ByteBuffer buf = ByteBuffer.allocate(STRUCT_FIXED_LEN + encPathBytes.length);
    buf.putInt(MAGIC_NUM);

    buf.put(VERSION);
    buf.put(encPathType.getCode());

    buf.put(encPathBytes);
    // The backing array is returned whole. allocate sizes it exactly, so flip has no effect on the
    // result.
    buf.flip();
    return buf.array();
  }

  /**
   * Read the byte object and extract its contents; takes into account the scenario where the byte
   * object might not be structured. If that is the case, the old encryption (blowfish 128) is
   * returned with the given bytes.
   *
   * @param encPathBytesStructure
   * @return
   */
  public static final EncPathStructureElements extract(byte[] encPathBytesStructure) {
    final EncPathStructureElements structure = extractStructure(encPathBytesStructure);
    if (structure != null) {
      return structure;
    }
    // if for any reason we have a problem reading the structure, we return an instance
    // of the old CipherTypeCode no matter what you passed in.
    return new EncPathStructureElements(CipherCode.BLOWFISH_128, encPathBytesStructure);
  }

  /**
   * Content unpacks the cipher code bytes from the file path enc bytes.
   *
   * @param encPathBytesStructure
   * @return
   */
  private static final EncPathStructureElements extractStructure(byte[] encPathBytesStructure) {
    // sanity check the length of byte array
    if (encPathBytesStructure.length > STRUCT_FIXED_LEN) {
      final ByteBuffer buf = ByteBuffer.wrap(encPathBytesStructure);

      // sanity check the magic number
      final int magicNumber = buf.getInt();
      // sanity check the version byte
      final byte version = buf.get();
      // get the encryption type
      final byte encType = buf.get();

      // All three checks must pass (magic, version, known cipher code); otherwise the whole input
      // is treated as unstructured bytes.
      if (magicNumber == MAGIC_NUM && version == VERSION) {
        final CipherCode cipherCode = getCipherCode(encType);
        if (cipherCode != null) {
          final byte[] encPathBytes = new byte[buf.remaining()];
          buf.get(encPathBytes);
          return new EncPathStructureElements(cipherCode, encPathBytes);
        }
      }
    }
    return null;
  }

  /**
   * Turn the encryption byte into a cipher code.
   *
   * @param encPathType
   * @return
   */
  private static final CipherCode getCipherCode(byte encPathType) {
    // Unknown codes are logged and mapped to null, which makes extract fall back to the
    // unstructured case instead of failing.
    try {
      return CipherCode.fromCode(encPathType);
    } catch (Exception e) {
      // if any exception occurs, log it and return null
      log.warn("Invalid CipherCode: {}", e.getMessage());
    }
    return null;
  }

}
