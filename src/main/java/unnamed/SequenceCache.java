/*
 * Keeps a most-recently-used list of up to slotCount entries keyed by packageId << 16 | spriteId.
 * Each entry carries a record id from TaskCache, and the first capacity positions also hold their
 * payload in memory, in one of four arrays chosen by cacheName. The constructor rebuilds the list
 * from the index bytes stored under indexStore and preloads the front payloads. put writes a
 * record, inserts the entry at the front and rewrites the index. Each getter scans the keys and
 * either returns the in-memory payload or rereads the record and moves the entry to the front;
 * enqueue and drainPending let callers queue puts and apply them one at a time.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Vector;

public final class SequenceCache {
   /**
    * Payload arrays, one per cache kind. Only the one matching cacheName is allocated, with length
    * capacity, and position i holds the payload of keys[i].
    */
   private PipSprite[] frames;
   private byte[][] seqCacheData;
   private byte[][] sequenceCacheData;
   private byte[][] lightFrameData;
   /**
    * keys and recordIds are parallel arrays of length slotCount, most recent first. Key 0 marks an
    * empty slot, so packageId 0 with spriteId 0 can never be stored.
    */
   private int[] keys;
   private int[] recordIds;
   /**
    * Queued put arguments as Object[]{Integer packageId, Integer spriteId, byte[] data, PipSprite
    * or null}, consumed by drainPending.
    */
   public Vector pendingWrites;
   private String cacheName;

   private String indexStore;
   private int capacity;
   private int slotCount;
   /**
    * Cleared for good once a single record write takes over 1500 ms. After that put inserts with
    * record id -1 and skips the index rewrite.
    */
   private boolean persistEnabled;

   public SequenceCache(String cacheName, String indexStore, int capacity, int slots) {
      this.cacheName = cacheName;
      this.indexStore = indexStore;
      this.capacity = capacity;
      this.slotCount = slots;

      // Only one payload array exists per instance, so every later branch on the cache name must
      // pick the same kind or it would reach a null array.
      if(this.isSeqCache()) {
         this.seqCacheData = new byte[capacity][];
      } else if(this.isSequenceCache()) {
         this.sequenceCacheData = new byte[capacity][];
      } else if(this.isLightFrameCache()) {
         this.lightFrameData = new byte[capacity][];
      } else {
         this.frames = new PipSprite[capacity];
      }

      this.keys = new int[slots];
      this.recordIds = new int[slots];
      this.pendingWrites = new Vector();
      this.persistEnabled = true;
      // Must run after the arrays are allocated because it fills them.
      this.loadIndex();
   }

   private boolean isSeqCache() {
      if(this.cacheName.equals("fly_Seq_cache")) {
         return true;
      } else {
         return false;
      }
   }

   private boolean isSequenceCache() {
      if(this.cacheName.equals("fly_Sequence_cache")) {
         return true;
      } else {
         return false;
      }
   }

   private boolean isLightFrameCache() {
      if(this.cacheName.equals("fly_light_frame_cache")) {
         return true;
      } else {
         return false;
      }
   }

   private void loadIndex() {
      byte[] data = GameWorld.loadRecord(this.indexStore);
      // The index is slotCount pairs of 4-byte ints as read by TextUtil.readInt, key then record
      // id, 8 bytes per slot; e.g. 4 slots need exactly 32 bytes, and any other length leaves the
      // cache empty.
      if(data != null && data.length == this.slotCount * 8) {
         int offset = 0;

         for(int i = 0; i < this.slotCount; ++i) {
            this.keys[i] = TextUtil.readInt(data, offset);
            offset += 4;
            this.recordIds[i] = TextUtil.readInt(data, offset);
            offset += 4;
         }

         // Preloads payloads for the front positions only, stopping at the first empty key because
         // entries are kept packed from position 0.
         for(int i = 0; i < this.capacity; ++i) {
            if(this.keys[i] == 0) {
               break;
            }

            byte[] recordData = TaskCache.readRecord(this.cacheName, this.recordIds[i]);
            if(this.isSeqCache()) {
               this.seqCacheData[i] = recordData;
            } else if(this.isSequenceCache()) {
               this.sequenceCacheData[i] = recordData;
            } else if(this.isLightFrameCache()) {
               this.lightFrameData[i] = recordData;
            } else {
               // A record that fails to decode leaves the frame null, and getFrame then rereads it
               // on demand.
               try {
                  this.frames[i] = new PipSprite(new ByteArrayInputStream(recordData));
               } catch (Exception e) {
                  //
               }
            }
         }
      }

   }

   /**
    * Can be called from any thread, since Vector.addElement is synchronized and drainPending locks
    * the same vector when removing.
    */
   public final void enqueue(Object[] item) {
      this.pendingWrites.addElement(item);
   }

   public final synchronized void put(int packageId, int spriteId, byte[] data, PipSprite sprite) {
      // Example: packageId 3, spriteId 5 gives 3 * 65536 + 5 = 196613. spriteId is not masked, so
      // a value above 65535 sets packageId bits.
      int cacheKey = packageId << 16 | spriteId;
      if(cacheKey == 0) {
         return;
      }

      if(this.slotCount <= 0) {
         return;
      }

      int recordId = -1;
      long startTime = System.currentTimeMillis();
      // When the list is full, the last slot is about to be dropped, so its record id is passed to
      // writeRecord along with slotCount; otherwise -1 is passed.
      if(this.persistEnabled) {
         if(this.keys[this.slotCount - 1] != 0) {
            recordId = TaskCache.writeRecord(this.cacheName, this.slotCount, this.recordIds[this.slotCount - 1], data);
         } else {
            recordId = TaskCache.writeRecord(this.cacheName, this.slotCount, -1, data);
         }
      }

      // Also measured when no write happened, in which case the elapsed time is near zero.
      if(System.currentTimeMillis() - startTime > 1500L) {
         this.persistEnabled = false;
      }
      // The insert shifts every slot down by one and drops the last, so the entry just written
      // becomes the most recent.
      if(this.isSeqCache()) {
         this.insertSeqData(cacheKey, recordId, data);
      } else if(this.isSequenceCache()) {
         this.insertSequenceData(cacheKey, recordId, data);
      } else if(this.isLightFrameCache()) {
         this.insertLightFrameData(cacheKey, recordId, data);
      } else {
         this.insertFrame(cacheKey, recordId, sprite);
      }

      // The index is rewritten only after a record was actually written.
      if(recordId != -1) {
         byte[] indexData = new byte[this.slotCount * 8];
         int offset = 0;

         for(int i = 0; i < this.slotCount; ++i) {
            // Slots whose record id is not positive, such as entries inserted with -1, are saved
            // as a zero pair. On reload they count as empty and stop the preload loop.
            if(this.recordIds[i] > 0) {
               TextUtil.writeInt(indexData, offset, this.keys[i]);
               offset += 4;
               TextUtil.writeInt(indexData, offset, this.recordIds[i]);
               offset += 4;
            } else {
               TextUtil.writeInt(indexData, offset, 0);
               offset += 4;
               TextUtil.writeInt(indexData, offset, 0);
               offset += 4;
            }
         }
         GameWorld.saveRecord(this.indexStore, indexData);
      }

   }

   /**
    * Shifts slots 0..slotCount-2 down by one, starting from the end so nothing is overwritten
    * before it is copied. The payload array is shorter, so the guard stops it at capacity-1: a
    * payload pushed past the front capacity positions is released while its key and record id
    * stay.
    */
   private void insertFrame(int cacheKey, int recordId, PipSprite frame) {
      for(int i = this.slotCount - 2; i >= 0; --i) {
         this.keys[i + 1] = this.keys[i];
         if(i < this.capacity - 1) {
            this.frames[i + 1] = this.frames[i];
         }

         this.recordIds[i + 1] = this.recordIds[i];
      }

      this.keys[0] = cacheKey;
      this.frames[0] = frame;
      this.recordIds[0] = recordId;
   }

   /**
    * Same shift and front insert as insertFrame, applied to seqCacheData.
    */
   private void insertSeqData(int cacheKey, int recordId, byte[] data) {
      for(int i = this.slotCount - 2; i >= 0; --i) {
         this.keys[i + 1] = this.keys[i];
         if(i < this.capacity - 1) {
            this.seqCacheData[i + 1] = this.seqCacheData[i];
         }

         this.recordIds[i + 1] = this.recordIds[i];
      }

      this.keys[0] = cacheKey;
      this.seqCacheData[0] = data;
      this.recordIds[0] = recordId;
   }

   /**
    * Same shift and front insert as insertFrame, applied to sequenceCacheData.
    */
   private void insertSequenceData(int cacheKey, int recordId, byte[] data) {
      for(int i = this.slotCount - 2; i >= 0; --i) {
         this.keys[i + 1] = this.keys[i];
         if(i < this.capacity - 1) {
            this.sequenceCacheData[i + 1] = this.sequenceCacheData[i];
         }

         this.recordIds[i + 1] = this.recordIds[i];
      }

      this.keys[0] = cacheKey;
      this.sequenceCacheData[0] = data;
      this.recordIds[0] = recordId;
   }

   /**
    * Same shift and front insert as insertFrame, applied to lightFrameData.
    */
   private void insertLightFrameData(int cacheKey, int recordId, byte[] data) {
      for(int i = this.slotCount - 2; i >= 0; --i) {
         this.keys[i + 1] = this.keys[i];
         if(i < this.capacity - 1) {
            this.lightFrameData[i + 1] = this.lightFrameData[i];
         }

         this.recordIds[i + 1] = this.recordIds[i];
      }

      this.keys[0] = cacheKey;
      this.lightFrameData[0] = data;
      this.recordIds[0] = recordId;
   }

   /**
    * Returns null when the key is absent or its record fails to decode. A front hit with a loaded
    * sprite is returned without reordering. Otherwise the record is reread and the entry moves to
    * position 0; e.g. a hit at position 5 shifts positions 0-4 down one.
    */
   public final synchronized PipSprite getFrame(int packageId, int spriteId) {
      int cacheKey = packageId << 16 | spriteId;
      if(cacheKey == 0) {
         return null;
      }

      PipSprite result = null;

      for(int i = 0; i < this.slotCount; ++i) {
         if(this.keys[i] == cacheKey) {
            if(i < this.capacity && this.frames[i] != null) {
               result = this.frames[i];
            } else {
               byte[] recordData = TaskCache.readRecord(this.cacheName, this.recordIds[i]);
               try {
                  result = new PipSprite(new ByteArrayInputStream(recordData));
               } catch (Exception e) {
                  //  
               }

               if(i >= 0) {
                  int recordId = this.recordIds[i];

                  // Shifting only the positions above the hit closes the gap it leaves, so no
                  // other entry is lost.
                  for(int j = i - 1; j >= 0; --j) {
                     this.keys[j + 1] = this.keys[j];
                     if(j < this.capacity - 1) {
                        this.frames[j + 1] = this.frames[j];
                     }

                     this.recordIds[j + 1] = this.recordIds[j];
                  }

                  this.keys[0] = cacheKey;
                  // With capacity 0 the frames array is empty, so only the key and record id move.
                  if(this.capacity > 0) {
                     this.frames[0] = result;
                  }

                  this.recordIds[0] = recordId;
               }
            }
            break;
         }
      }
      return result;
   }

   /**
    * Unlike getFrame, a hit within the front capacity positions returns whatever is stored there,
    * even null, without touching the record. A deeper hit is reread and moved to position 0.
    */
   public final synchronized byte[] getSeqData(int packageId, int spriteId) {
      int cacheKey = packageId << 16 | spriteId;
      if(cacheKey == 0) {
         return null;
      }

      byte[] result = null;

      for(int i = 0; i < this.slotCount; ++i) {
         if(this.keys[i] == cacheKey) {
            if(i < this.capacity) {
               result = this.seqCacheData[i];
            } else {
               result = TaskCache.readRecord(this.cacheName, this.recordIds[i]);
               if(i > 0) {
                  int recordId = this.recordIds[i];

                  for(int j = i - 1; j >= 0; --j) {
                     this.keys[j + 1] = this.keys[j];
                     if(j < this.capacity - 1) {
                        this.seqCacheData[j + 1] = this.seqCacheData[j];
                     }

                     this.recordIds[j + 1] = this.recordIds[j];
                  }

                  this.keys[0] = cacheKey;
                  if(this.capacity > 0) {
                     this.seqCacheData[0] = result;
                  }

                  this.recordIds[0] = recordId;
               }
            }
            break;
         }
      }
      return result;
   }

   /**
    * Same lookup and move-to-front as getSeqData, over sequenceCacheData.
    */
   public final synchronized byte[] getSequenceData(int packageId, int spriteId) {
      int cacheKey = packageId << 16 | spriteId;
      if(cacheKey == 0) {
         return null;
      }

      byte[] result = null;

      for(int i = 0; i < this.slotCount; ++i) {
         if(this.keys[i] == cacheKey) {
            if(i < this.capacity) {
               result = this.sequenceCacheData[i];
            } else {
               result = TaskCache.readRecord(this.cacheName, this.recordIds[i]);
               if(i > 0) {
                  int recordId = this.recordIds[i];

                  for(int j = i - 1; j >= 0; --j) {
                     this.keys[j + 1] = this.keys[j];
                     if(j < this.capacity - 1) {
                        this.sequenceCacheData[j + 1] = this.sequenceCacheData[j];
                     }

                     this.recordIds[j + 1] = this.recordIds[j];
                  }

                  this.keys[0] = cacheKey;
                  if(this.capacity > 0) {
                     this.sequenceCacheData[0] = result;
                  }

                  this.recordIds[0] = recordId;
               }
            }
            break;
         }
      }
      return result;
   }

   /**
    * Same lookup and move-to-front as getSeqData, over lightFrameData.
    */
   public final synchronized byte[] getLightFrameData(int packageId, int spriteId) {
      int cacheKey = packageId << 16 | spriteId;
      if(cacheKey == 0) {
         return null;
      }

      byte[] result = null;

      for(int i = 0; i < this.slotCount; ++i) {
         if(this.keys[i] == cacheKey) {
            if(i < this.capacity) {
               result = this.lightFrameData[i];
            } else {
               result = TaskCache.readRecord(this.cacheName, this.recordIds[i]);
               if(i > 0) {
                  int recordId = this.recordIds[i];

                  for(int j = i - 1; j >= 0; --j) {
                     this.keys[j + 1] = this.keys[j];
                     if(j < this.capacity - 1) {
                        this.lightFrameData[j + 1] = this.lightFrameData[j];
                     }

                     this.recordIds[j + 1] = this.recordIds[j];
                  }

                  this.keys[0] = cacheKey;
                  if(this.capacity > 0) {
                     this.lightFrameData[0] = result;
                  }

                  this.recordIds[0] = recordId;
               }
            }
            break;
         }
      }
      return result;
   }

   /**
    * Applies at most one queued put per call. The vector lock is held only while taking the head
    * item, so put then runs under this object's own lock.
    */
   public final void drainPending() {
      Object[] item = null;
      synchronized(this.pendingWrites) {
         if(this.pendingWrites.size() > 0) {
            item = (Object[])this.pendingWrites.elementAt(0);
            this.pendingWrites.removeElementAt(0);
         }
      }

      if(item != null) {
         // item[3] is null for the byte-payload kinds. For the sprite kind a null leaves frames[0]
         // null, and getFrame later rereads the record.
         if(item[3] == null) {
            this.put(((Integer)item[0]).intValue(), ((Integer)item[1]).intValue(), (byte[])item[2], null);
         } else {
            this.put(((Integer)item[0]).intValue(), ((Integer)item[1]).intValue(), (byte[])item[2], (PipSprite)item[3]);
         }
      }

   }
}
