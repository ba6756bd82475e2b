/*
 * getStageValue finds a key's variant. loadStageData finds an entry by key and variant, moves it
 * to slot 0 and reads its bytes. saveStageData puts a new entry in the first empty slot, or pushes
 * the others back and reuses the last slot's data record. writeStageCache serialises the index,
 * and the readers require its 36-byte layout.
 */
package unnamed;

// Keeps a three-slot stage cache, most recently used first, in two records.
// The index record holds key, data record id and variant per slot; the data record holds the raw stage bytes.
public final class StageCache {

    /**
     * Returns the variant of the first slot with the key, or -1.
     */
    public static final int getStageValue(short key) {
        int variant;
        int off;
        byte[] cacheData = GameWorld.loadRecord("_stage_cache");
        // 36 bytes is three slots of 12: key, data record id and variant.
        if (cacheData == null || cacheData.length != 36) {
            return -1;
        }
        off = 0;
        for (int slot = 0; slot < 3; slot++) {
            int k = TextUtil.readInt(cacheData, off);
            off += 4;
            // The data record id is skipped here.
            off += 4;
            variant = TextUtil.readInt(cacheData, off);
            off += 4;
            if (k == key) {
                return variant;
            }
        }
        return -1;
    }

    public static final byte[] loadStageData(short key, byte variant) {
        int off;
        byte[] cacheData;
        byte[] data = null;
        if ((cacheData = GameWorld.loadRecord("_stage_cache")) != null && cacheData.length == 36) {
            off = 0;
            int foundOffset = -1;
            int foundSlot = -1;
            int[] keys = new int[3];
            int[] offsets = new int[3];
            int[] variants = new int[3];
            for (int slot = 0; slot < 3; slot++) {
                keys[slot] = TextUtil.readInt(cacheData, off);
                off += 4;
                offsets[slot] = TextUtil.readInt(cacheData, off);
                off += 4;
                variants[slot] = TextUtil.readInt(cacheData, off);
                off += 4;
                // The variant is compared by its low byte, and the first slot that matches wins.
                if (keys[slot] == key && variant == ((byte) variants[slot]) && foundOffset == -1) {
                    foundOffset = offsets[slot];
                    foundSlot = slot;
                }
            }
            if (foundSlot != -1) {
                // Slots before the hit move back one, so a hit in slot 2 turns [A, B, C] into [C,
                // A, B]; the index is written again only when the order changed.
                if (foundSlot > 0) {
                    int tmpOffset = offsets[foundSlot];
                    int tmpVariant = variants[foundSlot];
                    int tmpKey = keys[foundSlot];
                    for (int j = foundSlot - 1; j >= 0; j--) {
                        offsets[j + 1] = offsets[j];
                        variants[j + 1] = variants[j];
                        keys[j + 1] = keys[j];
                    }
                    offsets[0] = tmpOffset;
                    variants[0] = tmpVariant;
                    keys[0] = tmpKey;
                    writeStageCache("_stage_cache", keys, offsets, variants);
                }
                // Stays null when no slot matched.
                data = TaskCache.readRecord("_stage_cache_data", foundOffset);
            }
            return data;
        }
        return null;
    }

    public static final void saveStageData(int key, byte[] data, byte variant) {
        byte[] cacheData = GameWorld.loadRecord("_stage_cache");
        int[] keys = new int[3];
        int[] offsets = new int[3];
        int[] variants = new int[3];
        int free = -1;
        int off = 0;
        if (cacheData != null) {
            for (int i = 0; i < 3; i++) {
                keys[i] = TextUtil.readInt(cacheData, off);
                // A zero key marks an empty slot, and the scan stops at the first one.
                if (keys[i] == 0) {
                    free = i;
                    break;
                }
                off += 4;
                offsets[i] = TextUtil.readInt(cacheData, off);
                off += 4;
                variants[i] = TextUtil.readInt(cacheData, off);
                off += 4;
            }
        } else {
            // With no index record yet, the entry goes in slot 0.
            free = 0;
        }
        if (free >= 0) {
            keys[free] = key;
            // A new entry takes the first empty slot, not the front; the slot stores the record id
            // that TaskCache.writeRecord returns.
            offsets[free] = TaskCache.writeRecord("_stage_cache_data", 3, -1, data);
            variants[free] = variant;
        } else {
            // all slots used: drop the last one and reuse its data record
            int prevOffset = offsets[2];
            // [A, B, C] becomes [new, A, B], and C's data record is overwritten with the new
            // bytes.
            for (int j = 1; j >= 0; j--) {
                keys[j + 1] = keys[j];
                offsets[j + 1] = offsets[j];
                variants[j + 1] = variants[j];
            }
            keys[0] = key;
            variants[0] = variant;
            offsets[0] = TaskCache.writeRecord("_stage_cache_data", 3, prevOffset, data);
        }
        writeStageCache("_stage_cache", keys, offsets, variants);
    }

    public static final void writeStageCache(String recordName, int[] keys, int[] offsets, int[] variants) {
        int len = keys.length;
        // 12 bytes per entry; three entries give the 36 bytes the readers check for.
        byte[] buf = new byte[len * 12];
        int off = 0;
        for (int i = 0; i < len; i++) {
            TextUtil.writeInt(buf, off, keys[i]);
            off += 4;
            TextUtil.writeInt(buf, off, offsets[i]);
            off += 4;
            TextUtil.writeInt(buf, off, variants[i]);
            off += 4;
        }
        GameWorld.saveRecord(recordName, buf);
    }
}
