package com.mivilin.ignition.android.rc;

import com.mivilin.ignition.android.nativeif.NativeInterface;
import com.mivilin.ignition.android.rc.util.MemoryManager;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.android.util.Util;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * The Class RADib.
 */
public class RADib {

    /** The logger. */
    private static final FileLogger.Logger logger = FileLogger.getLogger(RADib.class.getSimpleName());

    /** The Constant BI_RGB. */
    private static final int BI_RGB = 0; // uncompressed format

    /** The Constant BI_BITFIELDS. */
    private static final int BI_BITFIELDS = 3; // uncompressed format using
                                               // bitmasks

    /** The Constant RGBQUAD_SIZE. */
    private static final int RGBQUAD_SIZE = 4; // Size of one RGBQUAD entry in
                                               // palette

    /** The Constant BITMAPINFOHEADER_SIZE. */
    private static final int BITMAPINFOHEADER_SIZE = 40; // Size of bitmapinfoheader structure in bytes
    
    /** The _ instance. */
    private static RADib _Instance = null;
    
    /** The m_ready. */
    private boolean m_bReady;

    /** The m_bibisize. */
    private int m_dwBiSize; // size of BITMAPINFOHEADER structure in bytes

    /** The m_biwidth. */
    private int m_nBiWidth; // width of bitmap in pixels

    /** The m_biheight. */
    private int m_nBiHeight; // height of bitmap in pixels

    /** The m_bibitcount. */
    private int m_wBiBitCount; // bits per pixel

    /** The m_bicompression. */
    private int m_dwBiCompression; // one of BI_RGB or BI_BITFIELDS

    /** The m_bibitclr used. */
    private int m_dwBiClrUsed; // number of colors used in the palette if the
                               // image is < 24bpp

    /** The m_width in bytes. */
    private int m_nLineWidth; // width of dib scanline, in bytes

    /** The m_palette size. */
    private int m_dwPaletteSize; // size of palette in bytes

    
    /** The block size. */
    private int blockSize;
    
    /** The buffer. */
    private MemoryManager buffer = null;

    private ByteBuffer header = null;
    
    /**
     * Gets the single instance of RADib.
     * 
     * @return single instance of RADib
     */
    public static RADib getInstance() {
        // One shared instance, created on the first call and then reused for every later call.
        if (_Instance == null) {
            _Instance = new RADib();
        }
        return _Instance;
    }

    /**
     * Instantiates a new rA dib.
     */
    private RADib() {
        reset();
    }

    /**
     * Inits the from dib.
     * 
     * @param headerIn the header in
     */
    public synchronized void loadDib(ByteBuffer headerIn) {
        // A null buffer, or one too short to hold the size field, is ignored and the current state
        // is kept.
        if (headerIn != null) {
            int dibSize = headerIn.limit();
            if (dibSize >= 4) { // ensures that at least the header size can be read
                ((Buffer) headerIn).position(0);
                // Absolute read, so the header size comes from the first four bytes in the
                // buffer's byte order.
                int headerLength = headerIn.getInt(0);
                // Headers shorter than the 40-byte structure, or longer than the buffer, are
                // ignored without resetting.
                if (headerLength >= BITMAPINFOHEADER_SIZE && dibSize >= headerLength) {
                    // Frees the previous pixel buffer and header first, so a load that fails below
                    // leaves the object not ready.
                    reset();

                    m_dwBiSize = headerLength; // size of header info
                    // header conforms to the BITMAPINFOHEADER structure so it
                    // needs at least 40 bytes
                    // DWORD - offset 0 is size of this struct
                    // LONG - offset 4 is bitmap width
                    // LONG - offset 8 is bitmap height
                    // WORD - offset 12 is planes count (is ignored)
                    // WORD - offset 14 is bits per pixel: 1, 4, 8, 16, 24, or
                    // 32
                    // DWORD - offset16 is compression: BI_RGB or BI_BITFIELDS
                    // (other values are ignored)
                    // offset 20 is image size - it is ignored
                    // LONG - offset 24 is pixels per meter horizontally (is
                    // ignored)
                    // LONG - offset 28 is pixels per meter vertically (is
                    // ignored)
                    // DWORD - offset 32 is number of colors used in the
                    // palette; even if bpp is bigger
                    // DWORD - offset 36 is number of important colors (is
                    // ignored)
                    // offset 40...
                    m_nBiWidth = headerIn.getInt(4);
                    m_nBiHeight = headerIn.getInt(8);
                    m_wBiBitCount = headerIn.getShort(14);
                    m_dwBiCompression = headerIn.getInt(16);
                    m_dwBiClrUsed = headerIn.getInt(32);

                    // Scanlines are padded to a multiple of 4 bytes. For example, 24 bpp at width
                    // 100 gives 300 bytes and width 101 gives 304. This int product can overflow
                    // for huge widths, and checkBitmap rejects any mismatch with its long result.
                    m_nLineWidth = (m_wBiBitCount * m_nBiWidth + 31) / 32 * 4;

                    // If the header contains a palette size (m_dwBiClrUsed),
                    // then use it, otherwise derive it from the bits per pixel.
                    m_dwPaletteSize = m_dwBiClrUsed;
                    int nPaletteColors = 0;

                    // no palette needed for 24 BPP RGB
                    switch (m_wBiBitCount) {
                    // Default entry counts when the header gives no color count; other depths get
                    // no palette.
                    case 8:
                        nPaletteColors = 256;
                        break;
                    case 4:
                        nPaletteColors = 16;
                        break;
                    case 1:
                        nPaletteColors = 2;
                        break;
                    default:
                        break;
                    }

                    // A non-zero color count from the header takes precedence over the depth
                    // default.
                    if (m_dwPaletteSize == 0) {
                        m_dwPaletteSize = nPaletteColors;
                    }

                    // BI_BITFIELDS adds three color masks
                    m_dwPaletteSize += m_dwBiCompression == BI_BITFIELDS ? 3 : 0;
                    // Converts entries to bytes. For example, 8 bpp BI_RGB with no color count
                    // gives 256 * 4 = 1024, and 16 bpp BI_BITFIELDS gives 3 * 4 = 12.
                    m_dwPaletteSize *= RGBQUAD_SIZE;

                    NativeInterface.setDibHeader(headerIn);

                    // Not packed: only header and palette must fit in the buffer, because pixel
                    // data lives in the separately allocated buffer.
                    if (checkBitmap(dibSize, false)) {
                        if (buffer == null) {
                            buffer = new MemoryManager();
                        }
                        // Ready only if the pixel buffer could be allocated; it is organised in
                        // scanlines of m_nLineWidth bytes.
                        m_bReady = buffer.allocateDirect(imageDataSize(), this.m_nLineWidth);
                        this.blockSize = buffer.getBlockSize();
                        // An existing header copy is reused when it is large enough. After put,
                        // headerIn's position is at its limit.
                        if (m_bReady && (header == null || (header.capacity() < headerIn.limit()))) {
                        	if (header != null) {
                        		Util.freeByteBuffer(header);
                        	}
                        	header = Util.allocateByteBuffer(headerIn.limit());
                        	((Buffer) headerIn).position(0);
                			header.put(headerIn);
	                   	}
                    } else {
                        if (FileLogger.FULL_LOG_ENABLED) {
                            logger.e("Invalid bitmap format in initRemoteScreen!");
                        }
                    }
                    // Any failure returns to the zeroed state, so isReady() is false and the size
                    // accessors return 0.
                    if (!m_bReady) {
                        reset();
                    }
                }
            }
        }
    }

    /**
     * Reset.
     */
    public void reset() {
        m_dwBiSize = 0;
        m_nBiWidth = 0;
        m_nBiHeight = 0;
        m_wBiBitCount = 0;
        m_dwBiCompression = 0;
        m_dwBiClrUsed = 0;
        m_nLineWidth = 0;
        m_dwPaletteSize = 0;
        m_bReady = false;
        
        if (FileLogger.FULL_LOG_ENABLED) {
        	logger.d("reset() - freeing header");
        }
        if (buffer != null) {
            buffer.release();
            buffer = null;
        }
        Util.freeByteBuffer(header);
        header = null;
    }

    /**
     * Put.
     * 
     * @param offset the offset
     * @param value the value
     */
    public synchronized void put(int offset, byte value) {
        // Offsets are relative to the whole DIB (header, palette, pixels). For example, a 40-byte
        // header with a 1024-byte palette puts offset 1064 at pixel index 0. Requires isReady(),
        // since buffer is null otherwise.
        buffer.put(offset - imageDataBegins(), value);
    }

    /**
     * Put.
     * 
     * @param src the src
     * @param offset the offset
     * @param length the length
     * @param fromCurrentPosition the from current position
     */
    public synchronized void put(ByteBuffer src, int offset, int length, boolean fromCurrentPosition) {
    	// src is consumed from its current position. The limit is restored afterwards, and the
    	// position advances by length only when fromCurrentPosition is set.
    	int dataBegins = imageDataBegins();
    	
        int srcStart = src.position();
        int srcEnd = src.limit();

        buffer.put(src, srcStart, offset - dataBegins, length);
        
        ((Buffer) src).limit(srcEnd);
        ((Buffer) src).position(srcStart + (fromCurrentPosition ? length : 0));
    }

    /**
     * Fill.
     * 
     * @param offset the offset
     * @param length the length
     * @param byteValue the byte value
     */
    public synchronized void fill(int offset, int length, byte byteValue) {
    	buffer.fill(offset - imageDataBegins(), length, byteValue);
    }

    /**
     * Fill byte buffer with int.
     * 
     * @param offset the offset
     * @param length the length
     * @param intValue the int value
     */
    public synchronized void fillByteBufferWithInt(int offset, int length, int intValue) {
        buffer.fillByteBufferWithInt(offset - imageDataBegins(), length, intValue);
    }

    /**
     * Fill with zeros.
     */
    public synchronized void fillWithZeros() {
        // Clears the whole pixel buffer; no DIB offset is involved.
        buffer.fill((byte) 0);
    }

    /**
     * Copy.
     * 
     * @param src the src
     * @param dst the dst
     * @param length the length
     */
    public synchronized void copy(int src, int dst, int length) {
    	int dataBegins = imageDataBegins();
        // Both offsets are DIB-relative, like those of put and fill.
        buffer.copy(src - dataBegins, dst - dataBegins, length);
    }

    /**
     * Convert rect.
     * 
     * @param colors the colors
     * @param nX its x-coordinate on the screen
     * @param nY its y-coordinate on the screen
     * @param nWidth the width of the rect square
     * @param nHeight the height of the rect square
     * @param bufWidth the stride of the contents
     * @param offset the offset
     */
    public synchronized void convertRect(ByteBuffer colors, int nX, int nY, int nWidth, int nHeight, int bufWidth, int offset) {
        // Does nothing except log when not ready or when there are no colors.
        if (isReady() && colors.limit() > 0) {
            
            NativeInterface.convertRect(header, buffer.buffer(), this.blockSize, imageDataSize(), colors, nX, nY, nWidth, nHeight, bufWidth, offset);
        } else if (FileLogger.FULL_LOG_ENABLED) {
            logger.e("Calling convertRect when RADib is not ready. Maybe there were previous messagea about unsuccessful memory allocation.");
        }
    }

    /**
     * Un jpeg2dib.
     * 
     * @param jpgData the merged jpeg data
     * @param bUpsideDown whether the image is upside down
     * @param squareCount the number of squares
     * @param offset the offset (not used)
     * @param bytesAvailable the number of available bytes
     * @return the native result, or 0 if the dib is not ready
     */
    public synchronized int unJpeg2dib(ByteBuffer jpgData, boolean bUpsideDown, int squareCount, int offset, int bytesAvailable) {
        if (isReady() && jpgData.remaining() > 0) {

            // slice() hands over the bytes from jpgData's current position onward.
            return NativeInterface.unJpeg2dib(header, buffer.buffer(), this.blockSize, imageDataSize(), bUpsideDown, jpgData.slice(), squareCount, bytesAvailable); 
        } else {
            if (FileLogger.FULL_LOG_ENABLED) {
                logger.e("Calling convertRectJpeg when RADib is not ready. Maybe there were previous messagea about unsuccessful memory allocation.");
            }
        }
        return 0;
    }
    
    /**
     * Pixel width.
     * 
     * @return the int
     */
    public int pixelWidth() {
        return m_nBiWidth;
    }

    /**
     * Pixel height.
     * 
     * @return the int
     */
    public int pixelHeight() {
        return m_nBiHeight;
    }

    /**
     * Bit count.
     * 
     * @return the int
     */
    public int bitCount() {
        return m_wBiBitCount;
    }

    /**
     * Line width.
     * 
     * @return the int
     */
    public int lineWidth() {
        return m_nLineWidth;
    }

    /**
     * Bytes per pixel.
     * 
     * @return the int
     */
    public int bytesPerPixel() {
        // Integer division: 15 bpp gives 1 and 4 bpp gives 0.
        return m_wBiBitCount / 8;
    }

    /**
     * Header size.
     * 
     * @return the int
     */
    public int headerSize() {
        return m_dwBiSize;
    }

    /**
     * Palette size.
     * 
     * @return the int
     */
    public int paletteSize() {
        return m_dwPaletteSize;
    }

    /**
     * Image data begins.
     * 
     * @return the int
     */
    public int imageDataBegins() {
    	// Example: a 40-byte header with a 12-byte BI_BITFIELDS mask block puts image data at
    	// offset 52.
    	return headerSize() + paletteSize();
    }

    /**
     * Image data size.
     * 
     * @return the int
     */
    public int imageDataSize() {
        // For a successfully loaded header, checkBitmap has already ensured this product fits in
        // an int.
        return lineWidth() * pixelHeight();
    }

    /**
     * Total bytes needed.
     * 
     * @return the int
     */
    public int totalBytesNeeded() {
        return imageDataBegins() + imageDataSize();
    }

    /**
     * Checks if is ready.
     * 
     * @return true, if is ready
     */
    public boolean isReady() {
        return m_bReady;
    }

    /**
     * Check if the loaded header describes a supported bitmap that fits into dwLength bytes. If bPacked is set to true, then
     * it also checks if the length is enough to hold the image data.
     * 
     * @param dwLength The number of bytes available.
     * @param bPacked true means packed dib.
     * @return true The header describes a valid bitmap.
     * @return false The header does not describe a valid bitmap
     */
    private synchronized boolean checkBitmap(int dwLength, boolean bPacked) {
        boolean ret = false;

        // Only these depth/compression pairs are accepted. 1 bpp is rejected even though loadDib
        // computes a palette for it.
        if ((this.m_dwBiCompression == BI_RGB && (this.m_wBiBitCount == 4 || this.m_wBiBitCount == 8 || this.m_wBiBitCount == 16 || this.m_wBiBitCount == 24 || this.m_wBiBitCount == 32))
                || (this.m_dwBiCompression == BI_BITFIELDS && (this.m_wBiBitCount == 15 || this.m_wBiBitCount == 16 || this.m_wBiBitCount == 32))) {

            // we could shift left to multiply, but the palette size may be
            // huge
            int dwColors = this.m_dwBiClrUsed;
            // Without a color count, BI_BITFIELDS needs 3 mask entries, 4 and 8 bpp need full
            // palettes, and other depths need none.
            if (dwColors == 0) {
                if (this.m_dwBiCompression == BI_BITFIELDS) {
                    dwColors = 3;
                } else if (this.m_wBiBitCount == 4) {
                    dwColors = 16;
                } else if (this.m_wBiBitCount == 8) {
                    dwColors = 256;
                }
            }
            // Negative values are rejected, including a negative height.
            if (dwColors < 0 || this.m_nBiWidth < 0 || this.m_nBiHeight < 0) {
                return false;
            }

            // the dimensions come from the header, so the derived sizes must fit into an int
            long lLineWidth = ((long) this.m_wBiBitCount * this.m_nBiWidth + 31) / 32 * 4;
            long lImageSize = lLineWidth * this.m_nBiHeight;
            if (lLineWidth != this.m_nLineWidth || lImageSize > Integer.MAX_VALUE) {
                return false;
            }

            // Long arithmetic, because a header's color count can be large enough to overflow an
            // int when multiplied by 4.
            long dwReqLen = (long) this.m_dwBiSize + (long) dwColors * RGBQUAD_SIZE;
            if (this.m_dwBiClrUsed != 0 && this.m_dwBiCompression == BI_BITFIELDS) {
                dwReqLen += 3 * RGBQUAD_SIZE;
            }
            if (bPacked) {
                dwReqLen += lImageSize;
            }

            if (dwReqLen <= dwLength) {
                ret = true;
            } else {
                ret = false;
            }
        }

        return ret;
    }

}
