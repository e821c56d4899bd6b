/*
 * Holds one large byte area as an array of equally sized ByteBuffer blocks and addresses it by a
 * single linear offset, split into a block index (offset / blockSize) and an in-block offset
 * (offset % blockSize). allocateDirect must succeed before any put, fill or copy call, since those
 * index blocks without null checks; release drops all blocks. calculateBlockSize makes each block
 * a power-of-two number of whole lines, so rows starting at multiples of lineSize never straddle
 * two blocks.
 */
package com.mivilin.ignition.android.rc.util;

import com.mivilin.ignition.android.nativeif.NativeInterface;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.android.util.Util;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * implements allocation of 2D ByteBuffer (screen DIB) as a set of linear ByteBuffers
 *
 */
public class MemoryManager {
  private static final FileLogger.Logger logger = FileLogger.getLogger(MemoryManager.class.getSimpleName()); 
  ByteBuffer[] blocks=null;
  private static final int MAX_BLOCKSIZE = 1024*1024;
  /**
   * Capacity requested for each block; kept after release() so the next allocateDirect can tell
   * whether the block size changed.
   */
  private int blockSize; //[byte]

  public MemoryManager() {
  }
  
  public ByteBuffer[] buffer() {
    return blocks;
  }
  
  public int getBlockSize() {
    return blockSize;
  }

  /**
   * AlBlockSize = 2^n bytes
   * BlockSize = AlBlockSize * lineSize bytes
   * BlockSize <= MAX_BLOCKSIZE
   * @param lineSize [byte]
   */
  private void calculateBlockSize(int lineSize) {
    // n = log_2 (MAX_BLOCKSIZE / lineSize); 
    int n = (int) (Math.log(MAX_BLOCKSIZE / lineSize) / Math.log(2)); 
    // Integer division runs first: for lineSize 3200, 1048576 / 3200 = 327 and log2(327) ≈ 8.35
    // truncates to n = 8, so blockSize = 256 * 3200 = 819200. A lineSize of 0 throws
    // ArithmeticException, which allocateDirect catches and reports as false.
    blockSize = ((1 << n) * lineSize);
    if (FileLogger.FULL_LOG_ENABLED) {
      logger.i("suggested blockSize: " + blockSize + " for lineSize: " + lineSize);
    }
  }

  /**
   * @param sz [byte]
   * @param lineSize [byte]
   * @return successful memory allocation
   */
  public boolean allocateDirect( int sz, int lineSize) {
    boolean ret = false;
    try {
      int oldBlockSize = blockSize;
      calculateBlockSize(lineSize);

      // Old blocks no longer match the new addressing when the block size changes, so all are
      // freed; with an equal size the existing blocks can be reused.
      if ( blockSize != oldBlockSize ) {
        release();
      }

      // Ceiling division: sz 2000000 with blockSize 819200 gives (819200 + 1999999) / 819200 = 3
      // blocks.
      int nBlocks = (blockSize+sz-1) / blockSize;
      if ( blocks != null && blocks.length == nBlocks) {
        ret = true; //already allocated the same number of blocks
      }
      
      if( !ret ) { //block count differs from the allocated one
        int nAllocatedBlocks = 0;
        int nAllocatedBytes = 0;

        ByteBuffer[] newBlocks = new ByteBuffer[nBlocks];
        if ( blocks != null) { 
          // Blocks are kept from the front, so contents at low offsets survive a grow or shrink.
          nAllocatedBlocks = Math.min(blocks.length, nBlocks);
          for (int i=0; i < nAllocatedBlocks; i++) {
            ByteBuffer block = blocks[i];
            newBlocks[i] = block;
            nAllocatedBytes += block.capacity();
          }
          // The first nAllocatedBlocks blocks are now shared with newBlocks; only the surplus old
          // blocks past that index are freed.
          release(nAllocatedBlocks);
        }
        
        for (int i = nAllocatedBlocks ; i < nBlocks; i++) {
          ByteBuffer block = Util.allocateByteBuffer(blockSize);
          // A null from the allocator stops growth; the shortfall is caught by the size check
          // below.
          if ( block == null ) {
            break;
          }
          newBlocks[i] = block;
          nAllocatedBytes += block.capacity();
        }

        blocks  = newBlocks;
        // Success only when the total capacity covers sz; otherwise everything, including the
        // reused blocks, is freed and blocks becomes null.
        ret = (sz <= nAllocatedBytes);
        if ( !ret ) {
          release();
        }
      }
    } catch (OutOfMemoryError e) {
      if (FileLogger.FULL_LOG_ENABLED) {
        logger.e("Out of memory exception in MemoryManager! " + e.toString());
      }
      // Only the out-of-memory case frees all blocks; other exceptions are logged and leave blocks
      // as they were at the throw.
      release();
    } catch (Exception e) {
      if (FileLogger.FULL_LOG_ENABLED) {
        logger.e("Unknown exception in MemoryManager! " + e.toString());
      }
    }
    return ret;
  }

  /**
   * free blocks from #from to the end
   * @param from
   */
  private void release( int from ) {
    if (FileLogger.FULL_LOG_ENABLED) {
      logger.d("release() - freeing dib");
    }
    if ( blocks != null) {
      // A negative from is clamped to 0; freeing walks from the last block down and nulls each
      // slot.
      int to = Math.max(from,0);
      for (int i = blocks.length-1; i>=to; --i) {
        Util.freeByteBuffer(blocks[i]);
        blocks[i]=null;
        System.gc();
      }
    }
  }
  
  public void release() {
    release(0);
    blocks = null;
  }
  
  public void put(int dst, byte b) {
    // No bounds or null check, so dst must lie inside the allocated area.
    blocks[dst/blockSize].put(dst%blockSize, b);
  }
  
  public void put(ByteBuffer src, int srcOff, int dst, int len) {
    // Copies len bytes of src from srcOff into the linear area at dst, splitting at block
    // boundaries: with blockSize 819200, dst 819000 and len 500, 200 bytes go to the end of block
    // 0 and 300 to the start of block 1. Both buffers are left with changed position and limit.
    int iblock = dst/blockSize;
    int dstOff = dst%blockSize;
    while (len >0) {
      ByteBuffer block = blocks[iblock++];
      int n = Math.min(len, block.capacity()-dstOff);
      ((Buffer) src).clear();
      ((Buffer) src).position(srcOff);
      ((Buffer) src).limit(srcOff + n);
      ((Buffer) block).clear();
      ((Buffer) block).position(dstOff);
      ((Buffer) block).limit(dstOff + n);
      block.put(src);
      // Every block after the first is written from offset 0.
      dstOff = 0;
      srcOff+=n;
      len-=n;
    }
  }
  
  public void fill(byte b) {
    // Fills each block over its whole capacity, not just the sz passed to allocateDirect.
    for ( int i= blocks.length -1; i >=0 ; --i) {
      ByteBuffer block = blocks[i];
      NativeInterface.fillByteBufferWithByte(block, 0, block.capacity(), b);
    }
  }
  
  public void fill(int dst, int len, byte b) {
    int iblock = dst/blockSize;
    int dstOff = dst%blockSize;

    while (len >0) {
      ByteBuffer block = blocks[iblock++];
      int n = Math.min(len, block.capacity()-dstOff);
      // Same block splitting as put, handing n bytes per block to the native fill.
      NativeInterface.fillByteBufferWithByte(block, dstOff, n, b);
      dstOff = 0;
      len-=n;
    }
  }

  public void fillByteBufferWithInt(int dst, int len, int value) {
    int iblock = dst/blockSize;
    int dstOff = dst%blockSize;

    while (len >0) {
      ByteBuffer block = blocks[iblock++];
      // len counts 4-byte values while dst and dstOff are byte offsets, so each block takes at
      // most its remaining bytes divided by 4.
      int n = Math.min(len, (block.capacity()-dstOff)/4);
      NativeInterface.fillByteBufferWithInt(block, dstOff, n, value);
      dstOff = 0;
      len-=n;
    }
  }

  public void copy(int srcOff, int dstOff, int len) {
    try {
      if (dstOff > srcOff && dstOff < srcOff + len) {
        // An overlapping copy to a higher offset runs from the end, so every source byte is read
        // before it can be overwritten.
        while (len >0) {
          // Ends are recomputed from len on each pass; n reaches back only to the start of
          // whichever block, source or destination, begins later, so no chunk crosses a block
          // start. With blockSize 100, srcOff 50, dstOff 60 and len 80: 30 bytes (100..129 to
          // 110..139), then 10 (90..99 to 100..109), then 40 (50..89 to 60..99).
          int srcEnd = srcOff + len - 1;
          int dstEnd = dstOff + len - 1;
          ByteBuffer srcBlock = blocks[srcEnd/blockSize];
          ByteBuffer dstBlock = blocks[dstEnd/blockSize];
          int n = Math.min(srcEnd%blockSize, dstEnd%blockSize) + 1;
          n = Math.min(len, n);
          NativeInterface.copy(srcBlock, srcEnd%blockSize + 1 - n, dstBlock, dstEnd%blockSize + 1 - n, n);
          len -= n;
        }
        return;
      }
      while (len >0) {
        ByteBuffer srcBlock = blocks[srcOff/blockSize];
        ByteBuffer dstBlock = blocks[dstOff/blockSize];
        int srcBlockOff = srcOff%blockSize;
        int dstBlockOff = dstOff%blockSize;
        // Forward case: each chunk ends where the source or destination block runs out first.
        int n = Math.min(srcBlock.capacity()-srcBlockOff, dstBlock.capacity()-dstBlockOff);
        n = Math.min(len, n);
        NativeInterface.copy(srcBlock, srcBlockOff, dstBlock, dstBlockOff, n);
        srcOff +=n;
        dstOff +=n;
        len -= n;
      }
    }
    catch(Exception ex) {
      // Any exception, such as an index past the allocated blocks, is logged and swallowed, so a
      // failed copy may have moved only part of the bytes.
      logger.e(ex.toString());
    }
  }
  
}
