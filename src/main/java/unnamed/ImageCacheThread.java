/*
 * Persists and serves image data by kind and id on a background thread. submitImage routes most
 * kinds to their own SequenceCache queue and puts the rest on pendingRequests. run drains each
 * queue and stores pending requests one at a time in a 20-slot cache, newest first. Slots 0 to 2
 * keep decoded sprites and slots 0 to 9 keep bytes, while every slot keeps a record id in the
 * "image_cache" store, with keys and ids saved as an index record. getImage routes by the same
 * kinds and otherwise searches that cache.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class ImageCacheThread extends Thread {
	
	/**
	 * Set once loadIndex has run, so the saved index is read at most once.
	 */
	private boolean initialized = false;
	private PipSprite[] cachedImages;
	private byte[][] cachedData;
	/**
	 * Slot arrays share one newest-first order; a key is kind << 16 | id and 0 marks an empty
	 * slot.
	 */
	private int[] cacheKeys;
	private int[] recordIds;
	private Vector pendingRequests;
	
	private SequenceCache pImageCache;
	private SequenceCache sImageCache;
	private SequenceCache petImageCache;
	private SequenceCache flyImageCache;
	private SequenceCache flySeqCache;
	private SequenceCache flySequenceCache;
	private SequenceCache flyLightCache;
	private SequenceCache flyLightFrameCache;
	
	/**
	 * Once false it stays false; new entries get record id -1 and can then be found only while in
	 * slots 0 to 9.
	 */
	private boolean useRecordStore;
	
	public ImageCacheThread() {
		this.initialized = false;
		this.cacheKeys = new int[20];
		this.cachedImages = new PipSprite[3];
		this.cachedData = new byte[10][];
		this.recordIds = new int[20];
		this.pendingRequests = new Vector();
		this.pImageCache = new SequenceCache("p_image_cache", "p_image_cache_index", 10, 20);
		this.sImageCache = new SequenceCache("s_image_cache", "s_image_cache_index", 10, 20);
		this.petImageCache = new SequenceCache("pet_image_cache", "pet_image_cache_index", 10, 20);
		this.flyImageCache = new SequenceCache("fly_image_cache", "fly_image_cache_index", 10, 20);
		this.flySeqCache = new SequenceCache("fly_Seq_cache", "fly_Seq_cache_index", 10, 20);
		this.flySequenceCache = new SequenceCache("fly_Sequence_cache", "fly_Sequence_cache_index", 10, 20);
		this.flyLightCache = new SequenceCache("fly_light_cache", "fly_light_cache_index", 10, 20);
		this.flyLightFrameCache = new SequenceCache("fly_light_frame_cache", "fly_light_frame_cache_index", 10, 20);
		this.useRecordStore = true;
	}
	
	/**
	 * Only enqueues, so callers on other threads never wait for storage; a request is kind, id,
	 * bytes and sprite.
	 */
	public final void submitImage(final int kind, final int id, final byte[] data,
			final PipSprite pipSprite) {
		final Object[] request = { new Integer(kind), new Integer(id), data, pipSprite };
		if (kind == 5 || kind == 6) {
			this.pImageCache.enqueue(request);
		} else if (kind == 7) {
			this.sImageCache.enqueue(request);
		} else if (kind == 8) {
			this.petImageCache.enqueue(request);
		} else if (kind == 9) {
			this.flyImageCache.enqueue(request);
		} else if (kind == 19) {
			this.flySeqCache.enqueue(request);
		} else if (kind == 21) {
			this.flyLightCache.enqueue(request);
		} else if (kind == 22) {
			this.flyLightFrameCache.enqueue(request);
		} else if (kind == 23) {
			this.flySequenceCache.enqueue(request);
		} else {
			this.pendingRequests.addElement(request);
		}
	}
	
	private synchronized void storeImage(final int kind, final int id, final byte[] data,
			final PipSprite pipSprite) {
		this.loadIndex();
		final int cacheKey;
		// Kind 3 with id 5 gives 196613; key 0 is refused because it would read as an empty slot.
		if ((cacheKey = (kind << 16 | id)) == 0) {
			return;
		}
		// A key already present is neither stored again nor moved forward.
		for (int i = 0; i < 20; ++i) {
			if (this.cacheKeys[i] == cacheKey) {
				return;
			}
		}
		final long writeStart = System.currentTimeMillis();
		final int recordId;
		if (this.useRecordStore) {
			// The record id of slot 19, which the shift below drops, is passed to the store, or -1
			// when that slot has none.
			if (this.recordIds[19] != 0) {
				recordId = TaskCache.writeRecord("image_cache", 20, this.recordIds[19], data);
			} else {
				recordId = TaskCache.writeRecord("image_cache", 20, -1, data);
			}
		} else {
			recordId = -1;
		}
		// Stop using the record store once a write proves too slow
		if (System.currentTimeMillis() - writeStart > 1500L) {
			this.useRecordStore = false;
		}
		// Each array moves back one slot, and its last entry is overwritten.
		for (int j = 18; j >= 0; --j) {
			this.cacheKeys[j + 1] = this.cacheKeys[j];
			if (j < 2) {
				this.cachedImages[j + 1] = this.cachedImages[j];
			}
			if (j < 9) {
				this.cachedData[j + 1] = this.cachedData[j];
			}
			this.recordIds[j + 1] = this.recordIds[j];
		}
		this.cacheKeys[0] = cacheKey;
		this.cachedImages[0] = pipSprite;
		this.cachedData[0] = data;
		this.recordIds[0] = recordId;
		// Without a record id, the saved index stays as it was.
		if (recordId == -1) {
			return;
		}
		// 20 slots of 8 bytes, key then record id; a slot with no positive id is written as zeros,
		// so it loads as empty.
		final byte[] indexBytes = new byte[160];
		int offset = 0;
		for (int k = 0; k < 20; ++k) {
			if (this.recordIds[k] > 0) {
				TextUtil.writeInt(indexBytes, offset, this.cacheKeys[k]);
				offset += 4;
				TextUtil.writeInt(indexBytes, offset, this.recordIds[k]);
				offset += 4;
			} else {
				TextUtil.writeInt(indexBytes, offset, 0);
				offset += 4;
				TextUtil.writeInt(indexBytes, offset, 0);
				offset += 4;
			}
		}
		GameWorld.saveRecord("image_cache_index", indexBytes);
	}
	
	/**
	 * getImage does not route kinds 19, 22 and 23; their data is read through this getter,
	 * getFrameBytes and getSequenceBytes.
	 */
	public final synchronized byte[] getImageBytes(final int kind, final int id) {
		return this.flySeqCache.getSeqData(kind, id);
	}
	
	public final synchronized byte[] getFrameBytes(final int kind, final int id) {
		return this.flyLightFrameCache.getLightFrameData(kind, id);
	}
	
	public final synchronized byte[] getSequenceBytes(final int kind, final int id) {
		return this.flySequenceCache.getSequenceData(kind, id);
	}
	
	public final synchronized PipSprite getImage(final int kind, final int id) {
		if (kind == 5 || kind == 6) {
			return this.pImageCache.getFrame(kind, id);
		}
		if (kind == 7) {
			return this.sImageCache.getFrame(kind, id);
		}
		if (kind == 8) {
			return this.petImageCache.getFrame(kind, id);
		}
		if (kind == 9) {
			return this.flyImageCache.getFrame(kind, id);
		}
		if (kind == 21) {
			return this.flyLightCache.getFrame(kind, id);
		}
		return this.findImage(kind, id);
	}
	
	/**
	 * Slots 0 to 9 use bytes in memory, later ones read their record, and a later slot without a
	 * positive record id ends the search as a miss. Slots 0 to 2 reuse their decoded sprite;
	 * others are decoded again, and a decode error returns null.
	 */
	private PipSprite findImage(final int kind, final int id) {
		PipSprite pipSprite = null;
		this.loadIndex();
		final int cacheKey;
		if ((cacheKey = (kind << 16 | id)) == 0) {
			return null;
		}
		for (int i = 0; i < 20; ++i) {
			if (this.cacheKeys[i] == cacheKey) {
				byte[] data = null;
				if (i < 10) {
					data = this.cachedData[i];
				} else {
					if (this.recordIds[i] <= 0) {
						break;
					}
					data = TaskCache.readRecord("image_cache", this.recordIds[i]);
				}
				if (data != null) {
					if (i < 3) {
						pipSprite = this.cachedImages[i];
					} else {
						try {
							pipSprite = new PipSprite(new ByteArrayInputStream(data));
						} catch (Exception ex) {
							return pipSprite;
						}
					}
				}
				if (i >= 0) {
					// Move the hit to the front of the cache
					final int recordId = this.recordIds[i];
					for (int j = i - 1; j >= 0; --j) {
						this.cacheKeys[j + 1] = this.cacheKeys[j];
						if (j < 2) {
							this.cachedImages[j + 1] = this.cachedImages[j];
						}
						if (j < 9) {
							this.cachedData[j + 1] = this.cachedData[j];
						}
						this.recordIds[j + 1] = this.recordIds[j];
					}
					this.cacheKeys[0] = cacheKey;
					this.cachedImages[0] = pipSprite;
					this.cachedData[0] = data;
					this.recordIds[0] = recordId;
					break;
				}
				break;
			}
		}
		// On a miss, kind 0 falls back to a bundled resource: id 12 looks for "/n12.pip", opening
		// the stream only to test that it exists.
		if (pipSprite == null && kind == 0) {
			try {
				final String path = new StringBuffer().append("/n").append(id)
						.append(".pip")
						.toString();
				final InputStream resourceStream;
				if ((resourceStream = this.getClass().getResourceAsStream(path)) != null) {
					pipSprite = new PipSprite(path);
					resourceStream.close();
				}
			} catch (IOException ex) {
				pipSprite = null;
			}
		}
		return pipSprite;
	}
	
	private void loadIndex() {
		if (this.initialized) {
			return;
		}
		final byte[] indexBytes;
		// An index of any other length is ignored, and the slots stay empty.
		if ((indexBytes = GameWorld.loadRecord("image_cache_index")) != null && indexBytes.length == 160) {
			int offset = 0;
			for (int i = 0; i < 20; ++i) {
				this.cacheKeys[i] = TextUtil.readInt(indexBytes, offset);
				offset += 4;
				this.recordIds[i] = TextUtil.readInt(indexBytes, offset);
				offset += 4;
			}
		}
		// Preloads bytes for the first 10 slots and sprites for the first 3, stopping at the first
		// empty key; a sprite that fails to decode stays null.
		for (int i = 0; i < 10; ++i) {
			if (this.cacheKeys[i] == 0) {
				break;
			}
			this.cachedData[i] = TaskCache.readRecord("image_cache", this.recordIds[i]);
		}
		for (int j = 0; j < 3; ++j) {
			if (this.cacheKeys[j] == 0) {
				break;
			}
			try {
				this.cachedImages[j] = new PipSprite(new ByteArrayInputStream(this.cachedData[j]));
			} catch (Exception ex) {}
		}
		this.initialized = true;
	}
	
	/**
	 * Never returns; each drain has its own catch, so one failing cache does not stop the rest.
	 * After handling a pending request it loops at once, and it sleeps 100 ms only when none was
	 * waiting.
	 */
	@Override
	public final void run() {
		while (true) {
			try {
				this.pImageCache.drainPending();
			} catch (Exception ex) {}
			try {
				this.sImageCache.drainPending();
			} catch (Exception ex) {}
			try {
				this.petImageCache.drainPending();
			} catch (Exception ex) {}
			try {
				this.flyImageCache.drainPending();
			} catch (Exception ex) {}
			try {
				this.flySeqCache.drainPending();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				this.flyLightCache.drainPending();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				this.flySequenceCache.drainPending();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				this.flyLightFrameCache.drainPending();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				Object[] request = null;
				// The head is read and removed under the vector's lock as one step, while
				// submitImage may add from other threads.
				synchronized (this.pendingRequests) {
					if (this.pendingRequests.size() > 0) {
						request = (Object[]) this.pendingRequests.elementAt(0);
						this.pendingRequests.removeElementAt(0);
					}
				}
				if (request != null) {
					if (request[3] == null) {
						this.storeImage(((Integer) request[0]).intValue(), ((Integer) request[1])
								.intValue(), (byte[]) request[2], null);
					} else {
						this.storeImage(((Integer) request[0]).intValue(), ((Integer) request[1])
								.intValue(), (byte[]) request[2], (PipSprite) request[3]);
					}
					continue;
				}
			} catch (Exception ex) {}
			try {
				Thread.sleep(100L);
			} catch (Exception ex) {}
		}
	}
}
