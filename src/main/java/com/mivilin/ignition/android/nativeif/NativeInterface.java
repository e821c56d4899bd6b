/*
 * Declares the Java side of a native library: module setup and cleanup, copying and filling of
 * ByteBuffers, decoding and converting image data into block buffers, and native memory
 * allocation. allocateDirect and freeDirect wrap the private malloc and free, and a buffer whose
 * limit is zero counts as already freed. The native code calls back into nativeCrashed, which logs
 * the crash and reports it.
 */
package com.mivilin.ignition.android.nativeif;

import com.mivilin.ignition.android.guardian.GuardianInterface;
import com.mivilin.ignition.android.util.CertIterator;
import com.mivilin.ignition.android.util.FileLogger;

import java.nio.ByteBuffer;

public final class NativeInterface {
    public static class NativeException extends Exception{
    }

    static private FileLogger.Logger logger = FileLogger.getLogger("NativeInterface");

    // module initialization
    public static native boolean LMIInit(int versionMajor, int versionMinor, int zero, int versionBuild, CertIterator iter);

    public static native boolean LMIInitWithCertDBPath(int versionMajor, int versionMinor, int zero, int versionBuild, String certDBPath);
    public static native void LMICleanup();


    // buffer manipulations
    public static native void setDibHeader(ByteBuffer buffer);
    public static native int unJpeg2dib(ByteBuffer header, ByteBuffer[] blocks, int blockSize, int imageSize, boolean upsideDown,  ByteBuffer jpegData,  int squareCount, int availableBytes );
    public static native boolean convertRect(ByteBuffer header, ByteBuffer[] blocks, int blockSize, int imageSize, ByteBuffer texture, int x, int y, int width, int height, int gridSize, int offset);
    public static native boolean copyarray2buffer(byte[] src, int offset2copy, ByteBuffer dst, int offset, int size2copy);
    public static native boolean copybuffer2array(ByteBuffer src, int offset2copy, byte[] dst, int offset, int size2copy);
    public static native boolean copy(ByteBuffer src, int offset2copy, ByteBuffer dst, int offset, int size2copy);
    public static native boolean fillByteBufferWithByte(ByteBuffer buf, int offset, int length, int value);
    public static native boolean fillByteBufferWithInt(ByteBuffer buf, int byteOffset, int intCount, int value);
    public static native int newPartialDeltaUncompress(byte[] pQueue, ByteBuffer pData, int from, int to, int bFirst, int bPartFirst, int bEndOfPicture, int extra1, int extra2, int extra3);
    public static native String getAbi();
    static private native void free(ByteBuffer buffer);
    static private native ByteBuffer malloc(int size);


    /**
     * allocates a direct ByteBuffer in the given size.
     *
     * @param capacity size of the desired ByteBuffer.
     * @return the ByteBuffer allocated by the native code.
     */
    public static ByteBuffer allocateDirect( int capacity ) {
        // The buffer comes from native code, so each one should be passed to freeDirect exactly
        // once, which releases it through the native free.
        return malloc(capacity);
    }

    /**
     * little convenience method for freeing a native ByteBuffer
     *
     * @param buffer ByteBuffer to free
     */
    public static void freeDirect(ByteBuffer buffer){
        if (buffer != null){
            // Locking on the buffer and then setting its limit to 0 makes repeated calls harmless:
            // a second call, even from another thread, sees limit 0 and skips free. A buffer whose
            // limit is already 0 for any other reason is also never freed.
            synchronized (buffer) {
                if (buffer.limit() != 0){
                    NativeInterface.free(buffer);
                    buffer.limit(0);
                }
            }
        }
    }

    // Called from native code when it crashed; reports the crash.
    static private void nativeCrashed() {
        // The exception is thrown and caught locally so the crash is logged first and then handed
        // to GuardianInterface.handleException like any other exception.
        NativeException e = new NativeException();
        try {
            logger.e("nativeCrashed");
            throw e;
        } catch (NativeException ex) {
            GuardianInterface.handleException(ex);
        }
    }

    private static void log(String message){
        // Messages are written only when FileLogger logging is enabled, and always at error level.
        if (FileLogger.LOG_ENABLED) {
            logger.e(message);
        }
    }

}
