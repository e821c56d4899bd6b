/*
 * Splits a run of ASN.1 encoded bytes into its top-level elements, grouped by tag. decode scans a
 * copy of the data view and matches each tag in a given list at the current position. It reads
 * each element's length with getBody and wraps the body in a new ASN1Object, which can be decoded
 * in turn. ByteArray views share one underlying array, so bodies are positions in the same bytes,
 * not copies.
 */
package com.mivilin.ignition.android.update;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ASN1Object {

  public static final byte ASN1_1_LENGTH_ID = (byte) 0x81;
  public static final byte ASN1_2_LENGTH_ID = (byte) 0x82;
  public static final byte ASN1_3_LENGTH_ID = (byte) 0x83;

  public static final byte[] ASN1_BOOLEAN_ID = {(byte) 0x01};
  public static final byte[] ASN1_INTEGER_ID = {(byte) 0x02};
  public static final byte[] ASN1_BIT_STR_ID = {(byte) 0x03};
  public static final byte[] ASN1_OCT_STR_ID = {(byte) 0x04};
  public static final byte[] ASN1_NULL_ID = {(byte) 0x05};
  public static final byte[] ASN1_OBJECT_ID = {(byte) 0x06};
  public static final byte[] ASN1_OBJ_DESC_ID = {(byte) 0x07};
  public static final byte[] ASN1_EXTERNAL_ID = {(byte) 0x08};
  public static final byte[] ASN1_REAL_ID = {(byte) 0x09};
  public static final byte[] ASN1_ENUM_ID = {(byte) 0x0a};
  public static final byte[] ASN1_EMBEDDED_ID = {(byte) 0x0b};
  public static final byte[] ASN1_UFT8_ID = {(byte) 0x0c};
  public static final byte[] ASN1_PRN_STR_ID = {(byte) 0x13};
  public static final byte[] ASN1_UTC_TIME_ID = {(byte) 0x17};
  public static final byte[] ASN1_SEQ_ID = {(byte) 0x30};
  public static final byte[] ASN1_SET_ID = {(byte) 0x31};
  public static final byte[] ASN1_STRUCT_ID = {(byte) 0xa0};

  /**
   * Encryption algorithm SHA-2 with RSA
   */
  public static final byte[] encAlgSHA256withRSA = { 0x2a, (byte) 0x86, 0x48,
      (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x0b };
  /**
   * Encryption algorithm MD5 with RSA
   */
  public static final byte[] encAlgMD5withRSA = { 0x2a, (byte) 0x86, 0x48,
      (byte) 0x86, (byte) 0xf7, 0x0d, 0x02, 0x05 };

  /**
   * Default tag order for decode(). decode uses these arrays themselves as map keys.
   */
  public static final byte[][] ASN1_ID_LIST = { ASN1_BOOLEAN_ID,
      ASN1_INTEGER_ID, ASN1_BIT_STR_ID, ASN1_OCT_STR_ID, ASN1_NULL_ID,
      ASN1_OBJECT_ID, ASN1_OBJ_DESC_ID, ASN1_EXTERNAL_ID, ASN1_REAL_ID,
      ASN1_ENUM_ID, ASN1_EMBEDDED_ID, ASN1_UFT8_ID, ASN1_PRN_STR_ID,
      ASN1_UTC_TIME_ID, ASN1_SEQ_ID, ASN1_SET_ID, ASN1_STRUCT_ID,
       };

  private ByteArray data;

  /**
   * @return the data
   */
  public ByteArray getData() {
    return data;
  }

  public ASN1Object(ByteArray data) {
    this.data = data;
  }

  public ASN1Object(byte[] data) {
    this.data = new ByteArray(data);
  }

  /**
   * @return the body following the length field, <code>null</code> if the
   *         length exceeds the available data
   */
  private ByteArray getBody(ByteArray body) {
    // If the first byte is 0x81, 0x82 or 0x83, the next one, two or three bytes hold the length.
    // Any other first byte is the length itself.
    int start, end;

    // get length data
    if (body.byteAt(0) == ASN1_3_LENGTH_ID) {
      start = 1;
      end = 4;
    } else if (body.byteAt(0) == ASN1_2_LENGTH_ID) {
      start = 1;
      end = 3;
    } else if (body.byteAt(0) == ASN1_1_LENGTH_ID) {
      start = 1;
      end = 2;
    } else {
      start = 0;
      end = 1;
    }
    // Example: 82 01 00 gives start 1, end 3 and len 256, so the body is bytes 3 to 258 when at
    // least 259 bytes are present.
    int len = 0;
    for (int i = start; i < end; i++) {
      len <<= 8;
      // Accumulates length bytes most significant first. The & 0xff keeps bytes of 0x80 and above
      // from sign-extending.
      len |= body.byteAt(i) & 0xff;
    }

    // sanity check length
    return (end + len <= body.length()) ? body.subArray(end, end + len) : null;
  }

  /**
   * Decode ASN1 encoded data
   * 
   * @return decoded content
   */
  public Map<byte[], List<ASN1Object>> decode() {
    return decode(ASN1_ID_LIST);
  }

  /**
   * Decode ASN1 encoded data
   * 
   * @param IDs ASN1 ID list
   * @return decoded content
   */
  public Map<byte[], List<ASN1Object>> decode(byte[][] IDs) {
    // Works on a copy, so moving its start leaves this object's data view unchanged.
    ByteArray input = new ByteArray(data);
    // byte[] keys are compared by reference, so callers must look results up with the same array
    // constants passed in IDs.
    Map<byte[], List<ASN1Object>> result = new HashMap<byte[], List<ASN1Object>>();
    // This sentinel lets the first pass run. The loop stops once a whole pass consumes nothing,
    // for instance on an unknown tag or a length longer than the data, and the rest stays
    // undecoded.
    int length = Integer.MAX_VALUE;

    while (input.length() > 0 && input.length() < length) {
      length = input.length();
      for (byte[] id : IDs) {
        // Tags are tried in list order within one pass, and each match advances input. So 02 01 05
        // 04 01 AA matches the INTEGER tag and then the OCTET STRING tag in the first pass.
        if (input.startsWith(id)) {
          // Here data is the element body, which shadows the field.
          ByteArray data = getBody(input.subArray(id.length));
          if (data != null) {
            if (result.containsKey(id)) {
              result.get(id).add(new ASN1Object(data));
            } else {
              List<ASN1Object> list = new ArrayList<ASN1Object>();
              list.add(new ASN1Object(data));
              result.put(id, list);
            }
            // getEnd is an index into the shared array, so using it as the new start skips the
            // tag, length and body just read.
            input.setStart(data.getEnd());
          }
        }
      }
    }
    return result;
  }
}
