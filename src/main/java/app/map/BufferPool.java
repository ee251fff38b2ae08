/*
 * Hands out reusable scratch buffers from a shared, lazily created pool. acquire scans the list
 * under one lock for a buffer not marked in use, then marks and returns it. If none is free, it
 * creates, marks and appends a new one, so the pool only grows. A buffer becomes available again
 * only when its holder calls setInUse(false).
 */
package app.map;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class BufferPool {
   private static BufferPool instance;
   private final Object lock = new Object();
   private ArrayList<BufferPool.Buffer2> buffers = new ArrayList<>();

   private BufferPool() {
   }

   public static synchronized BufferPool getInstance() {
      if (instance == null) {
         instance = new BufferPool();
      }

      return instance;
   }

   public BufferPool.Buffer2 acquire() {
      synchronized (this.lock) {
         for (int i = 0; i < this.buffers.size(); i++) {
            BufferPool.Buffer2 buffer = this.buffers.get(i);
            if (!buffer.isInUse()) {
               buffer.setInUse(true);
               return buffer;
            }
         }

         BufferPool.Buffer2 newBuffer = new BufferPool.Buffer2();
         newBuffer.setInUse(true);
         this.buffers.add(newBuffer);
         return newBuffer;
      }
   }

   public class Buffer2 {
      public ByteBuffer buffer;
      public ByteBuffer littleEndianBuffer;
      public int[] histogram;
      boolean inUse;

      public Buffer2() {
         // Each buffer holds 262144 bytes (256 KiB). The second one reads and writes multi-byte
         // values in little-endian order, while the first keeps ByteBuffer's default big-endian
         // order.
         this.buffer = ByteBuffer.allocate(262144);
         this.littleEndianBuffer = ByteBuffer.allocate(262144);
         this.littleEndianBuffer.order(ByteOrder.LITTLE_ENDIAN);
         this.histogram = new int[256];
         this.inUse = false;
      }

      public boolean isInUse() {
         return this.inUse;
      }

      public void setInUse(boolean value) {
         this.inUse = value;
      }
   }
}
