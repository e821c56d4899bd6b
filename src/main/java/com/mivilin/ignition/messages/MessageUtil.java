/*
 * Static helpers with no shared state: little-endian packing of ints and longs in byte arrays, an
 * LZF decompressor, Deflater and Inflater wrappers, and a reader for NUL-terminated UTF-8 strings.
 * Every unlzf overload ends in the six-argument array form. IGNAMessages uses the ByteBuffer form
 * and readUTFString to load its table.
 */
package com.mivilin.ignition.messages;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class MessageUtil
{

    /**
     * Reads little-endian. With b = {0x34, 0x12}, length 2 and off 0, the loop takes b[1] then
     * b[0] and returns 0x1234. For a length above 4, only the four lowest-addressed bytes survive
     * the shifts.
     */
    public static int to_int(byte[] b, int length, int off)
    {
        int r_val = 0;
        for (int i = 0; i < length; i++) {
            r_val <<= 8;
            r_val |= b[length -1 - i + off] & 0x000000FF;
        }
        return r_val;
    }

    /**
     * Writes the low byte first, so value 0x1234 with length 2 gives b[off] = 0x34 and b[off+1] =
     * 0x12. Because the shift is arithmetic, extra bytes for a negative value come out as 0xFF.
     */
    public static void set_int(byte[] b, int length, int off, int value)
    {
        int r_val;
        for (int i=0;i<length;i++) {
            r_val = value & 0x000000FF;
            value>>=8;
            b[i + off] = (byte) r_val;
        }
    }

    public static void set_long(byte[] b, int off, long value)
    {
        long r_val;
        for (int i=0;i<8;i++) {
            r_val = value & 0x00000000000000FF;
            value>>=8;
            b[i + off] = (byte) r_val;
        }
    }

    public static long to_long(byte[] b, int off)
    {
        long r_val = 0;
        for (int i = 0; i < 8; i++) {
            r_val <<= 8;
            r_val |= b[7 - i + off] & 0x000000FF;
        }
        return r_val;
    }

    /**
     * A control byte below 32 starts a literal run of ctrl+1 bytes; any other value is a
     * back-reference. The method returns the output position reached (out_offs included) on a
     * normal end. It returns 0 when a run would overrun either buffer or point before index 0.
     */
    public static int unlzf(byte[] in_data, int in_offs, int in_len, byte[] out_data, int out_offs, int out_len) {
        int ip = in_offs;
        int op = out_offs;

        int in_end = in_len + in_offs;
        int out_end = out_len + out_offs;
        int ctrl;
        int opNext, ipNext, refStart;

        do {
            ctrl = in_data[ip++] & 0xff;

            // A control byte that is the last input byte ends decoding without being used.
            if (ip >= in_end)
                return op;

            if (ctrl < (1 << 5)) {
                ctrl++;

                // we should never write behind our buffer
                if (op + ctrl > out_end)
                    return 0;

                // we should never read past our buffer
                if (ip + ctrl > in_end)
                    return 0;

                do {
                    opNext = op+1;
                    ipNext = ip+1;
                    out_data[op] = in_data[ip];
                    op = opNext;
                    ip = ipNext;
                } while ((--ctrl != 0) && (ip < in_end));
                if (ip >= in_end)
                    return op;
            } else {
                // The top three bits give the length, and 7 means an extra length byte follows.
                // The low five bits and the next byte give the distance. For ctrl 0x20 followed by
                // 0, len is 1 and refStart is op - 1, so the previous byte is repeated three times
                // (len + 2).
                int len = ctrl >> 5;
                refStart = op - ((ctrl & 0x1f) << 8) - 1;
                if (len == 7) {
                    ipNext = ip + 1;
                    len += in_data[ip] & 0xff;
                    ip = ipNext;
                    if (ip >= in_end)
                        return op;
                }

                ipNext = ip + 1;
                refStart -= in_data[ip] & 0xff;

                if (ipNext > in_end)
                    return op;

                // we should never write behind our buffer
                if (op + len + 2 > out_end)
                    return 0;

                // we should never read before our buffer starts
                if (refStart < 0)
                    return 0;

                ip = ipNext;

                opNext = op + 1;
                int refNext = refStart + 1;
                out_data[op] = out_data[refStart];
                op = opNext;
                refStart = refNext;

                opNext = op + 1;
                refNext = refStart + 1;
                out_data[op] = out_data[refStart];
                op = opNext;
                refStart = refNext;

                // The byte-by-byte copy lets the source overlap bytes just written, so a short
                // distance repeats a run.
                do {
                    opNext = op + 1;
                    refNext = refStart + 1;
                    out_data[op] = out_data[refStart];
                    op = opNext;
                    refStart = refNext;
                } while (--len != 0);
            }
        } while (op < out_end && ip < in_end);

        return op;
    }


    /**
     * Consumes all remaining input and always writes nUncompressedSize bytes to out, zero-filled
     * past the decoded part, so out needs that much room.
     */
    public static int unlzf(ByteBuffer in, ByteBuffer out, int nUncompressedSize) {
        byte[] in_data = new byte[in.remaining()];
        byte[] out_data = new byte[nUncompressedSize];
        in.get(in_data);
        int ret = MessageUtil.unlzf(in_data, 0, in_data.length, out_data, out_data.length);
        out.put(out_data);
        return ret;
    }


    public static int unlzf(byte[] in_data, int in_offs, int in_len, byte[] out_data, int out_len) {
        return MessageUtil.unlzf(in_data, in_offs, in_len, out_data, 0, out_len);
    }

    public static int unzip(byte [] b, int offset, int nValidBytesInBuffer, int nUncompressedSize, byte [] target) {
        return MessageUtil.unzip(b, offset, nValidBytesInBuffer, nUncompressedSize, target, 0);
    }

    /**
     * Inflates in chunks of at most 2048 bytes, and nUncompressedSize is compared with the
     * absolute position in target. With tOffset 100 and nUncompressedSize 500, writing stops at
     * index 500, and that position is returned rather than a count. With nValidBytesInBuffer 0 the
     * Inflater needs input at once, so tOffset comes back unchanged.
     */
    public static int unzip(byte [] b, int offset, int nValidBytesInBuffer, int nUncompressedSize, byte [] target, int tOffset) {
        Inflater inf = new Inflater();
        int processed = tOffset;
        try {
            inf.setInput(b, offset, nValidBytesInBuffer);
            while(
                    !inf.finished() &&
                            !inf.needsInput() &&
                            !inf.needsDictionary()
                    ){
                int toread = nUncompressedSize - processed;

                if( toread > 2048 ){
                    toread = 2048;
                }

                if(toread == 0){
                    return processed;
                }


                int read = inf.inflate(target, processed, toread);
                processed += read;
            }
        } catch (Exception e) {

        } finally {
            inf.end();
        }
        return processed;
    }

    public static byte[] zip(byte[] b, int offs, int len) {
        Deflater defl = new Deflater();

        try {
            // The output array is sized as b.length plus a quarter plus 128, and a single deflate
            // call fills it. A null return means no output or an exception.
            byte [] output = new byte[ b.length + b.length/4 + 128 ];
            defl.setInput(b, offs, len);
            defl.finish();
            int olen = defl.deflate(output);
            if( olen > 0 ) {
                byte [] bs = new byte[olen];
                System.arraycopy(output, 0, bs, 0, olen);
                return bs;
            } else {
                return null;
            }
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            defl.end();
        }
    }


    public static String readUTFString(ByteBuffer in)
    {
        String ret = "";
        ByteArrayOutputStream aTemp = new ByteArrayOutputStream();

        int nChar;
        // in.get returns a sign-extended byte, but write keeps only the low eight bits, so UTF-8
        // bytes above 0x7F pass through intact. The terminating 0 is consumed, and a buffer
        // without one ends in BufferUnderflowException.
        while ((nChar = in.get()) != 0)
            aTemp.write(nChar);
        try
        {
            ret = aTemp.toString("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        return ret;
    }
}
