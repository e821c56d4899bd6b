package com.mivilin.ignition.android.util;

import android.content.Context;

import com.mivilin.ignition.android.nativeif.NativeInterface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class Util {
    public static final String EOL_CRLF = "\r\n"; //carriage return + line feed
    public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static FileLogger.Logger logger = FileLogger.getLogger("Util");
    private static int mallocCount = 0;

    // reusable buffer for escapeFileName
    private static final StringBuilder fileNameBuilder = new StringBuilder(240);

    /** Replaces all occurrences of sTarget in sSrc with sReplacement */
    public static String Replace(String sSrc, String sTarget, String sReplacement) {
        StringBuffer sRet = new StringBuffer();
        int nIndex = -1, nTarLen = sTarget.length();

        // sTarget must not be empty. indexOf("") is always 0, so sSrc would never shrink.
        while ((nIndex = sSrc.indexOf(sTarget)) != -1) {
            sRet.append(sSrc.substring(0, nIndex));
            sRet.append(sReplacement);
            sSrc = sSrc.substring(nIndex + nTarLen);
        }

        sRet.append(sSrc);
        return sRet.toString();
    }

    public static String toStringZeroExt(int iValue, int iCount) {
        return toStringZeroExt(iValue, iCount, 10);
    }

    /**
     * Pads with '0' up to iCount chars; digits above 9 come out lowercase. Example: (10, 4, 16)
     * gives "000a".
     */
    public static String toStringZeroExt(int iValue, int iCount, int iRadix) {
        String tmpStr = Integer.toString(iValue, iRadix);
        while (tmpStr.length() < iCount) {
            tmpStr = "0" + tmpStr;
        }

        return tmpStr;
    }

    public static long getElapsedTime(Date dateStart, Date dateEnd) {
        long start = dateStart.getTime();
        long end = dateEnd.getTime();

        // return positive value
        return end >= start ? end - start : start - end;
    }

    /**
     * Integer division truncates, so 36 hours gives 1 day.
     */
    public static long getElapsedDays(Date dateStart, Date dateEnd) {
        // milliseconds per day
        return getElapsedTime(dateStart, dateEnd) / 86400000L;
    }

    /**
     * Builds a date pattern from the device's date format order, separator
     * and year, month and day specifiers.
     */
    private static String reconstructDatePattern(Context context, Date date) {
        DateFormat dateFormatOriginal = android.text.format.DateFormat.getDateFormat(context);
        // The cast requires the device formatter to be a SimpleDateFormat. The separator is taken
        // as the first non-digit of the date formatted with it; a formatted date with none throws.
        // Both failures are caught by dateToString.
        final String originalPattern = ((SimpleDateFormat) dateFormatOriginal).toPattern();
        // this will return something like "YYYY/MM/dd" or "MM-dd-YYYY"
        final char separator =
                dateFormatOriginal.format(date).replaceAll("[0-9]", "").charAt(0);
        // Each specifier keeps only its own letters. For example, "M/d/yyyy" gives "yyyy", "M" and
        // "d".
        final String yearSpecifier = originalPattern.replaceAll("[^y]", "");
        final String monthSpecifier = originalPattern.replaceAll("[^M]", "");
        final String daySpecifier = originalPattern.replaceAll("[^d]", "");
        StringBuilder dateFormatString = new StringBuilder();

        for (char element : android.text.format.DateFormat.getDateFormatOrder(context)) {
            if (dateFormatString.length() > 0) {
                dateFormatString.append(separator);
            }
            switch (element) {
                case 'd':
                    dateFormatString.append(daySpecifier);
                    break;
                case 'M':
                    dateFormatString.append(monthSpecifier);
                    break;
                case 'y':
                    dateFormatString.append(yearSpecifier);
                    break;
            }
        }

        return dateFormatString.toString();
    }

    /*
     * This method will re-use the Time and Date formats with respect to the devices locale
     */
    public static String dateToString(Date date, Context context) {
        if (context == null) {
            return "";
        }

        String sDate;
        try {
            // Any failure while building or using the device pattern falls back to the plain
            // device date format.
            sDate = new SimpleDateFormat(reconstructDatePattern(context, date))
                    .format(date);
        } catch (Exception e) {
            // fallback to date formatter
            DateFormat df = android.text.format.DateFormat.getDateFormat(context);
            sDate = df.format(date);
        }

        DateFormat tf = android.text.format.DateFormat.getTimeFormat(context);
        return sDate + " " + tf.format(date);
    }

    /** Convert date to string */
    public static String dateToString(long date) {
        return dateToString(new Date(date), DEFAULT_DATE_FORMAT);
    }

    /** Convert date to string */
    public static String dateToString(long date, String format) {
        return dateToString(new Date(date), format);
    }

    /** Convert date to string */
    public static String dateToString(Date date, String format) {
        Calendar tmpCal = Calendar.getInstance();
        tmpCal.setTime(date);

        // Get time items
        int iYear = tmpCal.get(Calendar.YEAR);
        // Calendar months are zero-based, hence the + 1 below.
        int iMonth = tmpCal.get(Calendar.MONTH);
        int iDay = tmpCal.get(Calendar.DATE);
        int iHour = tmpCal.get(Calendar.HOUR_OF_DAY);
        int iMin = tmpCal.get(Calendar.MINUTE);
        int iSec = tmpCal.get(Calendar.SECOND);

        // Create output
        String tmpStr = format;
        // Replacements are case-sensitive, so "MM" (month) and "mm" (minute) stay apart. "hh" is
        // the unpadded 12-hour hour and "pp" becomes AM or PM. Example: 13:05:09 with "hh:mm pp"
        // gives "1:05 PM".
        tmpStr = Replace(tmpStr, "yyyy", Integer.toString(iYear));
        tmpStr = Replace(tmpStr, "MM", toStringZeroExt(iMonth + 1, 2));
        tmpStr = Replace(tmpStr, "dd", toStringZeroExt(iDay, 2));
        tmpStr = Replace(tmpStr, "HH", toStringZeroExt(iHour, 2));
        tmpStr = Replace(tmpStr, "mm", toStringZeroExt(iMin, 2));
        tmpStr = Replace(tmpStr, "ss", toStringZeroExt(iSec, 2));

        int iAmpm = tmpCal.get(Calendar.AM_PM);
        int iShortHour = tmpCal.get(Calendar.HOUR);
        // Only PM maps hour 0 to 12, so midnight stays "0 AM".
        if ((iShortHour == 0) && (iAmpm != 0)) {
            iShortHour = 12;
        }

        tmpStr = Replace(tmpStr, "hh", Integer.toString(iShortHour));
        tmpStr = Replace(tmpStr, "pp", iAmpm == 0 ? "AM" : "PM");

        return tmpStr;
    }

    public static void memCheck() {
        // gc() is only a request, so the logged figure is approximate.
        Runtime.getRuntime().gc();

        if (FileLogger.FULL_LOG_ENABLED) {
            logger.d("Used RAM: " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime()
                    .freeMemory()));
        }
    }

    /** Convert uint8 array to integer */
    public static final int byteArrayToInt(byte[] b) {
        // Little-endian: {0x01, 0x02} gives 0x0201 = 513. Use at most 4 bytes, because Java masks
        // the shift distance to 5 bits.
        int res = 0;
        for (int i = 0; i < b.length; i++) {
            res += (b[i] & 0xff) << (i * 8);
        }
        return res;
    }

    /**
     * -Integer.MIN_VALUE overflows to itself, so that one input stays negative.
     */
    public static final int abs(int v) {
        if (v < 0)
            return -v;
        else
            return v;
    }

    /** Convert 4 (little endian) uint8array from a custom offset into an integer */
    public static final int byteArrayToInt(byte b[], int offset) {
        return (b[offset] & 0xff) | ((b[offset + 1] & 0xff) << 8)
                | ((b[offset + 2] & 0xff) << 16) | ((b[offset + 3] & 0xff) << 24);
    }

    /** Convert uint8 array to integer with given length */
    public static final int byteArrayToInt(byte[] b, int size, int offset) {
        // Reads size bytes little-endian from offset without sign extension. With size 2, FF FF
        // gives 65535.
        int res = 0;
        int j = size + offset - 1;
        for (int i = 0; i < size; i++) {
            res = res << 8;
            res |= b[j - i] & 0xff;
        }
        return res;
    }

    /** Convert 8 (little endian) uint8array from a custom offset into a long */
    public static final long byteArrayToLong(byte b[], int offset) {
        return (b[offset] & 0xffL) | ((b[offset + 1] & 0xffL) << 8)
                | ((b[offset + 2] & 0xffL) << 16) | ((b[offset + 3] & 0xffL) << 24)
                | ((b[offset + 4] & 0xffL) << 32) | ((b[offset + 5] & 0xffL) << 40)
                | ((b[offset + 6] & 0xffL) << 48) | ((b[offset + 7] & 0xffL) << 56);
    }

    /** Convert 8 (little endian) uint8array from a custom offset into a long */
    public static final long byteArrayToLong2(byte b[], int offset) {
        // Gives the same result as byteArrayToLong, built from the highest byte down.
        long res = 0;
        int j = offset + 7;
        for (int i = 0; i < 8; i++) {
            res = res << 8;
            res |= b[j - i] & 0xffL;
        }
        return res;
    }

    /** Convert 2 (little endian) uint8array from a custom offset into a short */
    public static final short byteArrayToShort(byte b[], int offset) {
        // The result is signed: FF FF gives -1, which byteArrayToUnicodeString turns into char
        // 0xFFFF.
        return (short) ((b[offset] & 0xff) | ((b[offset + 1] & 0xff) << 8));
    }

    /** Convert char converted uint8array from a custom offset into a char */
    public static final char byteArrayToChar(byte b[], int offset) {
        return (char) b[offset];
    }

    /** Convert unicode uint8array with the given length into a string */
    public static final String byteArrayToUnicodeString(byte b[], int offset, int length) {
        String res = "";
        if (length > 0) {
            char code;
            // length counts 2-byte characters. Decoding stops early at the first zero character.
            int j = offset + length * 2;
            for (int i = offset; i < j; i += 2) {
                code = (char) byteArrayToShort(b, i);
                if (code == 0) break;
                res += code;
            }
        }
        return res;
    }

    /** Convert ANSI uint8array with the given length into a string */
    public static final String byteArrayToAnsiString(byte b[], int offset, int length) {
        String res = "";
        if (length > 0) {
            char code;
            int j = offset + length;
            for (int i = offset; i < j; i++) {
                code = byteArrayToChar(b, i);
                if (code == 0) break;
                res += code;
            }
        }
        return res;
    }

    /** Convert unicode uint8array with the given length into a string */
    public static final String byteBufferToUnicodeString(ByteBuffer b, int offset, int length) {
        // clear() resets position and limit to the full capacity before the absolute reads. Values
        // follow the buffer's own byte order, not fixed little-endian.
        String res = "";
        ((Buffer) b).clear();
        if (length > 0) {
            char code;
            int j = offset + length * 2;
            for (int i = offset; i < j; i += 2) {
                code = (char) b.getShort(i);
                if (code == 0) break;
                res += code;
            }
        }
        return res;
    }

    /** Convert ANSI uint8array with the given length into a string */
    public static final String byteBufferToAnsiString(ByteBuffer b, int offset, int length) {
        // clear() resets position and limit so the absolute reads can reach any index within the
        // capacity.
        String res = "";
        ((Buffer) b).clear();
        if (length > 0) {
            char code;
            int j = offset + length;
            for (int i = offset; i < j; i++) {
                code = (char) b.get(i);
                if (code == 0) break;
                res += code;
            }
        }
        return res;
    }

    /** Create a buffer of integer values from an integer array */
    public static IntBuffer createIntBuffer(int[] values) {
        // allocate a direct buffer (member of the java.nio package)
        ByteBuffer vbb = ByteBuffer.allocateDirect(values.length * 4);
        // use the device hardware's native byte order
        vbb.order(ByteOrder.nativeOrder());
        // return a (int) view of the ByteBuffer
        IntBuffer ret = vbb.asIntBuffer();
        // store the data in ByteBuffer vbb via IntBuffer ret
        ret.put(values);
        // reset the current position in the buffers
        ((Buffer) ret).position(0);
        return ret;
    }

    /** Create a buffer of short values from a short array */
    public static ShortBuffer createShortBuffer(short[] values) {
        // allocate a direct buffer (member of the java.nio package)
        ByteBuffer vbb = ByteBuffer.allocateDirect(values.length * 2);
        // use the device hardware's native byte order

        vbb.order(ByteOrder.nativeOrder());
        // return a (short) view of the ByteBuffer
        ShortBuffer ret = vbb.asShortBuffer();

        // store the data in ByteBuffer vbb via ShortBuffer ret
        ret.put(values);
        // reset the current position in the buffers
        ((Buffer) ret).position(0);
        return ret;
    }

    /**
     * Inserts an Integer value (little endian) into a byte array at offset + 0, 1, 2, 3.			<br>
     * Parameters: 																					<br>
     * buffer - The byte array.																		<br>
     * offset - Offset from the beginning of buffer.												<br>
     * value - Value to write in 4 byte array.
     */
    public static final void setIntInArray(byte[] buffer, int offset, int value) {
        buffer[offset + 0] = (byte) (value & 0xFF);
        buffer[offset + 1] = (byte) ((0xff00 & value) >>> 8);
        buffer[offset + 2] = (byte) ((0xff0000 & value) >>> 16);
        buffer[offset + 3] = (byte) ((0xff000000 & value) >>> 24);
    }

    /**
     * Inserts an Integer value (little endian) into a byte array at a given size.					<br>
     * Parameters: 																					<br>
     * buffer - The byte array.																		<br>
     * size - Byte count of the destination.														<br>
     * offset - Offset from the beginning of buffer.												<br>
     * value - Value to write in size bytes.
     */
    public static final void setIntInArray(byte[] buffer, int size, int offset, int value) {
        int r_val;
        // value is shifted arithmetically, so for size above 4 a negative value fills the extra
        // bytes with 0xFF. Example: 0x1234 with size 3 writes 34 12 00.
        for (int i = 0; i < size; i++) {
            r_val = value & 0xFF;
            value = value >> 8;
            buffer[i + offset] = (byte) r_val;
        }
    }

    /**
     * Inserts an Long value (little endian) into a byte array at offset + 0, ..., 7.				<br>
     * Parameters: 																					<br>
     * buffer - The byte array.																		<br>
     * offset - Offset from the beginning of buffer.												<br>
     * value - Value to write in 8 byte array.
     */
    public static void setLongInArray(byte[] buffer, int offset, long value) {
        long r_val;
        for (int i = 0; i < 8; i++) {
            r_val = value & 0xFF;
            value = value >> 8;
            buffer[i + offset] = (byte) r_val;
        }
    }

    /**
     * Converts an Integer to a byte array.
     */
    public static final byte[] intToByteArray(int value) {
        return new byte[]{(byte) (value & 0xFF), (byte) ((0xff00 & value) >>> 8),
                (byte) ((0xff0000 & value) >>> 16), (byte) ((0xff000000 & value) >>> 24)};
    }

    /**
     * Uncompress a block of memory compressed with lzf algorithm.
     * The parameters are:</br>
     * - inData The compressed data</br>
     * - inOffset The offset inside the inData array from were the data has to be decompressed</br>
     * - inLen Input size</br>
     * - outData Where the decompressed data will be stored</br>
     * - outOffset The offset from where the data has to be put in outData</br>
     * - maxOutLen Maximum expected output size (the uncompressed data size)</br>
     * </br>
     * return the output index after the decompressed data, or 0 on error</br>
     */
    public static final int unlzf(
            byte[] inData,
            int inOffset,
            int inLen,
            byte[] outData,
            int outOffset,
            int maxOutLen) {
        // Decodes the LZF stream. A control byte below 32 starts a literal run of ctrl + 1 bytes.
        // Any other control byte is a back reference: its top three bits give the copy length, and
        // its low five bits plus the next byte give how far back to copy from. Returns 0 when the
        // output would pass maxOutLen or a reference points before index 0 of outData.
        int ip = inOffset;
        int op = outOffset;
        int inEnd = inLen + inOffset;
        int outEnd = maxOutLen + outOffset;

        do {
            // Input is checked right after each byte is consumed, so a control or length byte that
            // is the last input byte ends decoding with no output for it.
            int ctrl = inData[ip++] & 0xFF;
            if (ip >= inEnd) {
                break;
            }

            if (ctrl < (1 << 5)) { /* literal run */
                ctrl++;
                if (op + ctrl > outEnd)
                    return 0;

                if (ip + ctrl > inEnd) {
                    return 0;
                }
                do {
                    outData[op++] = inData[ip++];
                } while (--ctrl != 0 && ip < inEnd);

                if (ip >= inEnd) {
                    break;
                }
            } else { /* back reference */
                // Example: ctrl 0x45 gives len 2 and high offset bits 5. With a following byte of
                // 0x10, the copy starts at op - (5 * 256) - 1 - 16 = op - 1297 and writes len + 2
                // = 4 bytes.
                int len = ctrl >> 5;
                int ref = op - ((ctrl & 0x1f) << 8) - 1;
                // A length field of 7 is extended by the next byte, so 7 + 200 copies 209 bytes.
                if (len == 7) {
                    len += inData[ip++] & 0xFF;
                    if (ip >= inEnd) {
                        break;
                    }
                }

                ref -= inData[ip++] & 0xFF;
                if (ip > inEnd) {
                    break;
                }
                // The copy always writes len + 2 bytes: the two fixed copies plus the do-while
                // loop, which runs len times.
                if (op + len + 2 > outEnd) {
                    return 0;
                }

                // ref is an absolute index in outData, not relative to outOffset.
                if (ref < 0) {
                    return 0;
                }
                // Bytes are copied one at a time so that an overlapping reference repeats data.
                // With ref = op - 1, the last byte written is repeated len + 2 times.
                outData[op++] = outData[ref++];
                outData[op++] = outData[ref++];

                do {
                    outData[op++] = outData[ref++];
                } while (--len != 0);
            }
        } while ((op < outEnd) && (ip < inEnd));

        // On success this is the index just past the last byte written, that is, outOffset plus
        // the decoded length.
        return op;
    }

    /**
     * Uncompress a block of memory compressed with lzf algorithm.
     * The parameters are:</br>
     * - inData The compressed data</br>
     * - inLen Input size</br>
     * - outData Where the decompressed data will be stored</br>
     * - maxOutLen Maximum expected output size (the uncompressed data size)</br>
     * </br>
     * return the position of outData after decompression, or 0 on error</br>
     */

    public static final int unlzf(ByteBuffer inData, int inLen, ByteBuffer outData,
                                  int maxOutLen) {
        // Same format as the array version, but it reads and writes at the buffers' current
        // positions and advances them. inLen and maxOutLen count from those positions.
        int inEnd = inLen + inData.position();
        int outEnd = maxOutLen + outData.position();

        do {
            int ctrl = inData.get() & 0xFF;
            if (inData.position() >= inEnd) {
                break;
            }

            if (ctrl < (1 << 5)) { /* literal run */
                ctrl++;
                if (outData.position() + ctrl > outEnd)
                    return 0;

                // Unlike the array version, a literal run longer than the remaining input returns
                // the current output position instead of 0.
                if (inData.position() + ctrl > inEnd) {
                    return outData.position();
                }
                do {
                    outData.put(inData.get());
                } while (--ctrl != 0 && inData.position() < inEnd);

                if (inData.position() >= inEnd) {
                    break;
                }
            } else { /* back reference */
                int len = ctrl >> 5;
                // ref is an absolute index in outData, measured from index 0, not from the
                // starting position.
                int ref = outData.position() - ((ctrl & 0x1f) << 8) - 1;
                if (len == 7) {
                    len += inData.get() & 0xFF;
                    if (inData.position() >= inEnd) {
                        break;
                    }
                }

                ref -= inData.get() & 0xFF;
                if (inData.position() > inEnd) {
                    break;
                }
                if (outData.position() + len + 2 > outEnd) {
                    return 0;
                }

                if (ref < 0) {
                    return 0;
                }
                // Absolute get(ref) does not move the position while put appends at it, so the
                // same overlap rule as the array version applies.
                outData.put(outData.get(ref++));
                outData.put(outData.get(ref++));

                do {
                    outData.put(outData.get(ref++));
                } while (--len != 0);
            }
        } while ((outData.position() < outEnd) && (inData.position() < inEnd));

        return outData.position();
    }

    /**
     * Uncompress a block of memory compressed with lzf algorithm.
     * The parameters are:</br>
     * - inData The compressed data</br>
     * - offset The offset inside the inData array from were the data has to be decompressed</br>
     * - inLen Input size</br>
     * - outData Where the decompressed data will be stored</br>
     * - maxOutLen Maximum expected output size (the uncompressed data size)</br>
     */
    public static final int unlzf(byte[] inData,
                                  int offset,
                                  int inLen,
                                  byte[] outData,
                                  int maxOutLen) {

        return unlzf(inData, offset, inLen, outData, 0, maxOutLen);
    }

    /**
     * Decompresses a block of memory compressed with zlib and returns the
     * number of decompressed bytes.
     * The parameters are:</br>
     * <li>- inData The compressed data</br>
     * <li>- inOffset The offset inside the inData array from were the data has to be decompressed</br>
     * <li>- inLen Input size</br>
     * <li>- outData Where the decompressed data will be stored</br>
     * <li>- outLen Decompressed data length</br>
     */
    public static int unzip(byte[] inData, int inOffset, int inLen, byte outData[], int outLen) {
        int offset = 0;
        int toDecompress = outLen;
        // A default Inflater expects zlib-wrapped data, including its header.
        Inflater decompresser = new Inflater();
        try {
            decompresser.setInput(inData, inOffset, inLen);
            // inflate returning 0 means more input or a dictionary is needed, or the stream is
            // finished, so the loop stops there. The bytes produced so far are returned, also
            // after a DataFormatException.
            while (toDecompress > 0) {
                int decomp = decompresser.inflate(outData, offset, toDecompress);
                offset += decomp;
                toDecompress -= decomp;
                if (decomp == 0)
                    break;
            }
        } catch (DataFormatException e) {
            if (FileLogger.FULL_LOG_ENABLED) {
                logger.e("DataFormatException in Util.unzip! stack=\n" + e.toString());
            }
        } finally {
            decompresser.end();
        }
        return offset;
    }

    /** Converts an long to a byte array */
    public static byte[] longToByteArr(long value) {
        return new byte[]
                {
                        (byte) (0xFFL & value),
                        (byte) ((0xff00L & value) >>> 8),
                        (byte) ((0xff0000L & value) >>> 16),
                        (byte) ((0xff000000L & value) >>> 24),
                        (byte) ((0xff00000000L & value) >>> 32),
                        (byte) ((0xff0000000000L & value) >>> 40),
                        (byte) ((0xff000000000000L & value) >>> 48),
                        (byte) ((0xff00000000000000L & value) >>> 56)
                };
    }

    /**
     * Decodes an URLEncoded string as UTF-8. Returns null if the decoded
     * bytes are not valid UTF-8.
     */
    public static String decodeString(String s) {
        int len = s.length();
        byte[] b = new byte[len];
        int idx = 0;
        // Each "%hh" becomes one byte. Other chars are cast to byte, so only chars up to 0xFF
        // survive unchanged. Example: "a%C3%A9" gives 61 C3 A9, which decodes as "aé".
        for (int i = 0; i < len; i++) {
            char ch = s.charAt(i);
            if (ch == '%') {
                // A '%' with fewer than two chars after it, or followed by text that does not
                // parse as hex, is kept literally.
                if ((i + 2) < len) {
                    try {
                        b[idx] = (byte) Integer.parseInt(s.substring(i + 1, i + 3), 16);
                        i += 2;
                    } catch (Exception e) {
                        b[idx] = (byte) ch;
                    }
                } else {
                    b[idx] = (byte) ch;
                }
            } else {
                b[idx] = (byte) ch;
            }
            idx++;
        }
        String aRet = null;
        try {
            // Returns null when the collected bytes are not valid UTF-8.
            aRet = UTF8(b, 0, idx);
        } catch (UnsupportedEncodingException e) {
        }
        return aRet;
    }

    /**
     * Replaces the first occurrence of a string in a string
     */
    public static String replace(String inputStr, String replace, String with) {
        // Only the first match is replaced, unlike Replace. When there is a match, the loop body
        // always returns on its first pass.
        int pos;
        do {
            pos = inputStr.indexOf(replace);
            if (pos >= 0) {
                int endPos = pos + replace.length();
                String aF;
                if (pos == 0) {
                    aF = "";
                } else {
                    aF = inputStr.substring(0, pos);
                }
                String aPost;
                if (endPos < inputStr.length()) {
                    aPost = inputStr.substring(endPos, inputStr.length());
                } else {
                    aPost = "";
                }
                inputStr = aF + with + aPost;
                return inputStr;
            }
        } while (pos >= 0);
        return inputStr;
    }

    /**
     * Replaces numeric character references (decimal, or hexadecimal when
     * followed by 'x') that start with the given prefix and end with ';'
     */
    public static String replaceCharCode(String inputStr, String replace) {
        int pos;
        int endPos;
        do {
            pos = inputStr.indexOf(replace);
            endPos = inputStr.indexOf(';');
            // The prefix is taken to be two characters long, and the terminator is the first ';'
            // anywhere in the string. Example with prefix "&#": "&#65;" and "&#x41;" both become
            // "A".
            if ((pos >= 0) && (endPos > pos + 2)) {
                char chrCode;
                if (inputStr.charAt(pos + 2) == 'x') {
                    // hexa
                    chrCode = (char) Integer.parseInt(inputStr.substring(pos + 3, endPos), 16);
                } else {
                    chrCode = (char) Integer.parseInt(inputStr.substring(pos + 2, endPos), 10);
                }
                // replace() swaps only the first match, so the loop runs once per reference.
                inputStr =
                        replace
                                (
                                        inputStr,
                                        inputStr.substring(pos, endPos + 1),
                                        "" + chrCode
                                );
            }
        } while ((pos >= 0) && (endPos > pos + 2));
        return inputStr;
    }

    /**
     * Extracts the value assigned to a parameter, written as
     * name=value or name="value".
     *
     * @param params The string to search. Whitespace may appear before and
     *               after the =.
     * @param param  The parameter to find. If the parameter is not found ""
     *               is returned.
     * @param start  The index from which the parameter is searched.
     * @param web    If true, '&' is also treated as a delimiter.
     */
    public static String getParam(String params, String param, int start, boolean web) {
        // The parameter is matched as a plain substring from start, and an unquoted value ends at
        // the first delimiter. Example: getParam("name = joe&x=1", "name", 0, true) returns "joe".
        String DELIMITERS = (web ? "&" : "") + " \t\r\n";
        String value = "";
        char startCh;
        int length = params.length() - 1;

        // Find the requested parameter.
        int pos = params.indexOf(param, start);

        if (pos != -1) {
            // The parameter is in the string. Figure out its value
            pos += param.length();

            // Skip spaces
            for (; pos < length; ++pos) {
                if (DELIMITERS.indexOf(params.charAt(pos)) == -1)
                    break;
            }

            // Without '=' after the name, "" is returned.
            if (pos < params.length() && params.charAt(pos) == '=') {
                pos++;
                // Skip spaces
                for (; pos < length; ++pos) {
                    if (DELIMITERS.indexOf(params.charAt(pos)) == -1)
                        break;
                }

                startCh = pos < params.length() ? params.charAt(pos) : ' ';

                boolean bQuoted = startCh == '"';

                int end;

                if (bQuoted) {
                    // A value with an opening quote but no closing quote gives "".
                    if ((end = params.indexOf('"', pos + 1)) != -1) {
                        value = params.substring(pos + 1, end);
                    }
                } else {
                    // Find the end of the token
                    for (end = pos; end < params.length(); end++) {
                        if (DELIMITERS.indexOf(params.charAt(end)) != -1)
                            break;
                    }
                    value = params.substring(pos, end);
                }
            }
        }

        return value;
    }

    public static String flushToString(BufferedReader br) {
        StringBuilder result = new StringBuilder();
        String line;
        try {
            // Every line, including the last, gets "\n", so "\r\n" endings become "\n". On
            // IOException the text read so far is returned.
            while ((line = br.readLine()) != null) {
                result.append(line + "\n");
            }
        } catch (IOException e) {
            if (FileLogger.FULL_LOG_ENABLED) {
                logger.e(e.getMessage());
            }
        }
        return result.toString();
    }

    /**
     * Creates a new String from a byte array.
     * The bytes are decoded as UTF-8; if they are not valid UTF-8, the
     * platform's default charset is used instead.
     *
     * @param src    the source byte buffer
     * @param offset the offset point at the beginning of the string
     * @param len    the length the the string at the offset point
     * @return the newly created string
     */
    public static String getStringFromBytes(byte[] src, int offset, int len) {
        String tmp;

        try {
            // Falls back to the platform default charset whenever UTF8 throws.
            tmp = UTF8(src, offset, len);
        } catch (Exception e) {
            tmp = new String(src, offset, len);
        }
        return tmp;
    }

    /**
     * Converts characters to their UTF-8 byte representation.
     *
     * @param cbuf the char buffer with the source characters.
     * @param off  the offset (the begin of the source character buffer)
     * @param len  the field length inside the char buffer
     * @return A buffer with the encoded characters.
     */
    public static byte[] getUTF8bytes(char[] cbuf, int off, int len) {
        // The result starts at cbuf.length bytes, not len, and is never trimmed, so it can end
        // with unused zero bytes. Callers must learn the encoded length some other way.
        byte[] res = new byte[cbuf.length];
        int writePos = 0;
        int maxlen = res.length;
        byte[] tempUtf = new byte[3];
        int utf8Len;
        for (int pos = 0; pos < len; pos++) {
            char c = cbuf[off + pos];
            // Each char is encoded on its own, so a surrogate pair becomes two 3-byte sequences.
            // Example: 'é' (0xE9) becomes C3 A9.
            if (c < 0x80) {
                // one byte utf-8
                utf8Len = 1;
                tempUtf[0] = (byte) c;
            } else if (c < 0x800) {
                // two byte utf-8
                utf8Len = 2;
                tempUtf[0] = (byte) (0xc0 | ((c >> 6) & 0x1F));
                tempUtf[1] = (byte) (0x80 | (c & 0x3F));
            } else
            // three byte utf-8
            {
                utf8Len = 3;
                tempUtf[0] = (byte) (0xe0 | ((c >> 12) & 0xF));
                tempUtf[1] = (byte) (0x80 | ((c >> 6) & 0x3F));
                tempUtf[2] = (byte) (0x80 | (c & 0x3F));
            }
            // When the next sequence would reach the end, the array grows by exactly that
            // sequence's size.
            if (writePos < (maxlen - utf8Len)) {
                System.arraycopy(tempUtf, 0, res, writePos, utf8Len);
                writePos += utf8Len;
            } else {
                byte[] newByte = new byte[maxlen + utf8Len];
                System.arraycopy(res, 0, newByte, 0, maxlen);
                System.arraycopy(tempUtf, 0, newByte, writePos, utf8Len);
                writePos += utf8Len;
                maxlen = newByte.length;
                res = newByte;

            }
        }
        return res;
    }

    /**
     * Decodes count bytes of UTF-8 (1 to 3 byte sequences) starting at offset.
     * An incomplete sequence at the end is dropped.
     */
    public static String UTF8(byte[] bytes, int offset, int count)
            throws UnsupportedEncodingException {

        // A zero count or a range past the array end yields "" rather than an exception.
        if (count == 0 || offset + count > bytes.length)
            return "";

        String res = "";
        int end = offset + count;

        int i = 0;

        // -2 marks an empty look-ahead slot. Slots 1 and 2 hold the continuation bytes of the
        // current character and are cleared after each character.
        int readAhead[] = {-2, -2, -2};
        int b;
        boolean neverRead = true;

        // i counts decoded characters, not bytes. The loop ends when the input bytes run out and b
        // becomes -2.
        while (i < count) {

            int j, bytes2do, ch;

            // grab the next 1, 2 or 3 bytes

            if (readAhead[0] != -2) {
                b = readAhead[0];
            } else if (neverRead || offset < end) {
                readAhead[0] = bytes[offset++] & 0xff;
                neverRead = false;
                b = readAhead[0];
            } else {
                b = -2;
            }

            if (b < 0) {
                if (b == -1 && i == 0) {
                    return "";
                }
                break;
            }
            // Example: bytes C3 A9 take case 12, giving ch = 3, then (3 << 6) + 0x29 = 0xE9, which
            // is 'é'.
            switch (b >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    // 0xxxxxxx
                    bytes2do = 0;
                    ch = b;
                    break;
                case 12:
                case 13:
                    // 110x xxxx 10xx xxxx
                    bytes2do = 1;
                    ch = (b & 0x1f);
                    break;
                case 14:
                    // 1110 xxxx 10xx xxxx 10xx xxxx
                    bytes2do = 2;
                    ch = (b & 0xf);
                    break;
                // A continuation byte (0x80 to 0xBF) in lead position and any four-byte lead (0xF0
                // and above) throw, so characters beyond 16 bits cannot be decoded here.
                default:
                    throw new UnsupportedEncodingException("invalid first byte "
                            + Integer.toBinaryString(b));
            }
            for (j = 1; j <= bytes2do; j++) {
                if (readAhead[j] != -2) {
                    b = readAhead[j];
                } else if (neverRead || offset < end) {
                    readAhead[j] = bytes[offset++] & 0xff;
                    neverRead = false;
                    b = readAhead[j];
                } else {
                    b = -2;
                }

                // A sequence cut off by the end of the range stops decoding and returns the
                // characters decoded so far.
                if (b == -2) {
                    // not enough...
                    return res;
                }
                if (b == -1)
                    throw new UnsupportedEncodingException("partial character");
                else if ((b & 0xc0) == 0x80) {
                    ch = (ch << 6) + (b & 0x3f);
                } else {
                    throw new UnsupportedEncodingException("invalid byte "
                            + Integer.toBinaryString(b));
                }
            }
            res += ((char) ch);
            i++;
            readAhead[0] = readAhead[1] = readAhead[2] = -2;
        }

        return res;

    }

    /**
     * Allocates a direct byte buffer with the given size
     *
     * @param size
     * @return A direct byte buffer or null in case of any failure
     */
    public static ByteBuffer allocateByteBuffer(int size) {
        ByteBuffer buf = null;
        try {
            // mallocCount counts only successful allocations. Each buffer must be released with
            // freeByteBuffer to keep getMallocCount balanced. An OutOfMemoryError makes this
            // return null.
            buf = NativeInterface.allocateDirect(size);
            buf.order(ByteOrder.nativeOrder());
            buf.position(0);
            mallocCount++;
        } catch (OutOfMemoryError e) {
            if (FileLogger.FULL_LOG_ENABLED) {
                logger.e("Out of memory error occured, cannot allocate direct buffer! - " +
                        e.toString());
            }
            buf = null;
        }
        return buf;
    }

    /**
     * Frees a direct byte buffer
     */
    public static void freeByteBuffer(ByteBuffer buf) {
        NativeInterface.freeDirect(buf);
        mallocCount--;
    }

    /**
     * @return the number of allocated memory blocks
     */
    public static int getMallocCount() {
        return mallocCount;
    }

    /**
     * Logs an EGLConfig
     */
    public static void logConfig(EGL10 mEgl, EGLDisplay mEglDisplay, EGLConfig mEglCfg) {
        // mValue is reused for every query. Only attributes whose query succeeds are appended.
        int[] mValue = new int[1];
        StringBuffer sb = new StringBuffer();

        if (mEgl.eglGetConfigAttrib(mEglDisplay, mEglCfg, EGL10.EGL_CONFIG_ID,
                mValue)) {
            sb.append(" ConfigID:" + mValue[0]);
        }

        if (mEgl.eglGetConfigAttrib(mEglDisplay, mEglCfg, EGL10.EGL_RED_SIZE,
                mValue)) {
            sb.append(" R:" + mValue[0]);
        }
        if (mEgl.eglGetConfigAttrib(mEglDisplay, mEglCfg, EGL10.EGL_GREEN_SIZE,
                mValue)) {
            sb.append(" G:" + mValue[0]);
        }
        if (mEgl.eglGetConfigAttrib(mEglDisplay, mEglCfg, EGL10.EGL_BLUE_SIZE,
                mValue)) {
            sb.append(" B:" + mValue[0]);
        }
        if (mEgl.eglGetConfigAttrib(mEglDisplay, mEglCfg, EGL10.EGL_ALPHA_SIZE,
                mValue)) {
            sb.append(" A:" + mValue[0]);
        }
        if (mEgl.eglGetConfigAttrib(mEglDisplay, mEglCfg, EGL10.EGL_DEPTH_SIZE,
                mValue)) {
            sb.append(" Depth:" + mValue[0]);
        }
        if (mEgl.eglGetConfigAttrib(mEglDisplay, mEglCfg, EGL10.EGL_STENCIL_SIZE,
                mValue)) {
            sb.append(" Stencil:" + mValue[0]);
        }
        if (mEgl.eglGetConfigAttrib(mEglDisplay, mEglCfg,
                EGL10.EGL_SURFACE_TYPE, mValue)) {
            sb.append(" Supported surfaces: " +
                    (((mValue[0] & EGL10.EGL_WINDOW_BIT) != 0) ? "WINDOW " : "") +
                    (((mValue[0] & EGL10.EGL_PBUFFER_BIT) != 0) ? "PBUFFER " : "") +
                    (((mValue[0] & EGL10.EGL_PIXMAP_BIT) != 0) ? "PIXMAP " : "") +
                    "(" + mValue[0] + ")"
            );
        }
        if (mEgl.eglGetConfigAttrib(mEglDisplay, mEglCfg,
                EGL10.EGL_CONFIG_CAVEAT, mValue)) {
            sb.append(" Caveats: " +
                    ((mValue[0] == EGL10.EGL_NONE) ? "NONE" :
                            ((mValue[0] == EGL10.EGL_SLOW_CONFIG) ? "SLOW_CONFIG" :
                                    ((mValue[0] == EGL10.EGL_NON_CONFORMANT_CONFIG) ? "NON_CONFORMANT" : "?"))) + " (" + mValue[0] + ")"
            );
        }
        if (mEgl.eglGetConfigAttrib(mEglDisplay, mEglCfg, EGL10.EGL_BUFFER_SIZE,
                mValue)) {
            sb.append(" bit depth:" + mValue[0]);
        }
        logger.d(sb.toString());
    }

    public static boolean isSpace(char c) {
        // Codes 9 to 13 are tab, line feed, vertical tab, form feed and carriage return.
        if (((c >= 9) && (c <= 13)) ||
                (c == ' ')) {
            return true;
        }
        return false;
    }

    public static byte[] Str2Hex(String hexString) {
        byte[] aRet = null;
        if (hexString instanceof String) {
            hexString = hexString.trim();
            int i, j, size;
            // An odd final character is ignored. Parsing stops at the first pair containing a
            // non-hex digit, leaving the rest of the array zero. Example: "0a1B" gives {0x0A,
            // 0x1B}. A null string or one shorter than 2 chars gives null.
            size = hexString.length() >> 1;
            if (size != 0) {
                aRet = new byte[size];
                int digit1, digit2;
                for (i = 0, j = 0; i < size; i++, j += 2) {
                    digit1 = Character.digit(hexString.charAt(j), 16);
                    digit2 = Character.digit(hexString.charAt(j + 1), 16);
                    if (digit1 >= 0 && digit2 >= 0) {
                        aRet[i] = (byte) ((digit1 << 4) |
                                digit2);
                    } else {
                        break;
                    }
                }
            }
        }
        return aRet;
    }

    public static boolean isHexDigit(char digit) {
        char lcDigit = Character.toLowerCase(digit);
        // Character.isDigit also accepts non-ASCII digits.
        return (Character.isDigit(lcDigit)
                || ((lcDigit >= 'a') && (lcDigit <= 'f'))
        );
    }

    /**
     * Escapes reserved characters of a file name: each reserved char is
     * replaced with '&' followed by its hexadecimal code, e.g. ':' becomes
     * &3A, '&' becomes &26 and '/' becomes &2F.
     *
     * @param filename user supplied file name
     * @return safe filename without reserved chars
     */
    public static synchronized String escapeFileName(final String filename) {
        // kept in ascending order for binarySearch
        final char[] RESERVED_CHARS = {
                ' ', '\"', '%', '&', '*', '/', ':', '<', '>', '?',
                '\\', '|'
        };
        // The builder is shared across calls, which is why the method is synchronized. It is
        // emptied before each use.
        fileNameBuilder.delete(0, fileNameBuilder.length());
        for (int i = 0; i < filename.length(); i++) {
            // binarySearch needs RESERVED_CHARS in ascending order, so any new char must be
            // inserted in order.
            if (Arrays.binarySearch(RESERVED_CHARS, filename.charAt(i)) >= 0) {
                // All reserved chars are below 0x80, so the byte cast keeps them positive and %X
                // prints two digits.
                fileNameBuilder.append(String.format("%C%X", '&', (byte) filename.charAt(i)));
            } else {
                fileNameBuilder.append(filename.charAt(i));
            }
        }
        return fileNameBuilder.toString();
    }
}
