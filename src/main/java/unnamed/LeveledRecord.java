/*
 * Parses a binary table of leveled records, each with a shared header and a tail chosen by its
 * kind byte, and files them both in the caller's table and in the static recordsById registry.
 * Small arrays repeated across records are interned into three static pools (pairs, tuples and
 * extraTuples), and records keep only short indices into them. The lookup helpers turn those
 * indices back into the pooled arrays. A separate five-slot ring cache holds text per key and
 * category. On a miss, requestText sends one server request at a time and records its id in
 * pendingRequests until takePending removes it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class LeveledRecord
{
    /**
     * Holds every record loaded by any loadRecords call, keyed by Integer id. A later record with
     * the same id replaces the earlier one, and nothing here ever clears it.
     */
    public static Hashtable recordsById = new Hashtable();
    /**
     * Interning pools shared by all records. Entries are only appended, so an index handed out by
     * addPair, addTuple or addExtraTuple stays valid for the life of the class.
     */
    public static Vector pairs = new Vector();
    public static Vector tuples = new Vector();
    public static Vector extraTuples = new Vector();
    public int recordId;
    public String name;
    public static String statusText = null;
    public static int cacheSize = 5;
    /**
     * Both cache arrays are sized from cacheSize when the class initialises, and the loops in
     * findCachedText and cacheText are bounded by cacheSize. So cacheSize must keep its initial
     * value.
     */
    public static int[][] cacheKeys = new int[cacheSize][2];
    public static String[] cacheValues = new String[cacheSize];
    /**
     * Slot of the most recent hit or write; cacheText advances it before writing.
     */
    public static int cacheIndex;
    public byte levelCount;
    public byte maxLevel;
    public byte category;
    public byte kind;
    public short[][] levelParams;
    public short[][] levelTuples;
    public byte[] valueBytes;
    public byte[] keyBytes;
    public byte[] hashBytes;
    public short[][] levelStats;
    public short[][] levelEffects;
    public byte[] flags;
    public short[][] levelLinks;
    public byte[] slotValues;
    public int[] slotAmounts;
    public int[] slotCounts;
    public byte[][] slotData;
    public byte[][] slotInfo;
    // The two header strings; readHeader fills them.
    public String description;
    public String effect;
    // Shown by the script's record view; no field of the record data carries them.
    public int cost;
    public int cooldown;
    public Object icon;
    public static boolean requestPending = false;
    /**
     * Maps a request id returned by GameWorld.sendRequest to the packed value (key << 8) +
     * category.
     */
    public static Hashtable pendingRequests = new Hashtable();

    // returns the index of the pair, appending it if not yet present
    public static final short addPair(short a, short b)
    {
        // Linear search over the pool, so an equal pair returns its existing index. Example on an
        // empty pool: addPair(3, 10) gives 0, the same call again gives 0, and addPair(4, 10)
        // gives 1.
        boolean found = false;
        short i = 0;
        for (short j = 0; j < pairs.size(); j++)
        {
            short[] entry = (short[])pairs.elementAt(j);
            if (entry[0] == a && entry[1] == b)
            {
                i = j;
                found = true;
                break;
            }
        }
        if (!found)
        {
            // The index is cast to short, so the pool can be addressed only up to 32767 entries.
            i = (short) pairs.size();
            pairs.addElement(new short[]{a, b});
        }
        return i;
    }

    /**
     * Interns five shorts into tuples the same way addPair interns pairs. An exact match on all
     * five values returns the existing index; otherwise the tuple is appended and its new index
     * returned.
     */
    public static final short addTuple(short a, short b, short c, short d, short e)
    {
        boolean found = false;
        short i = 0;
        for (short j = 0; j < tuples.size(); j++)
        {
            short[] entry = (short[])tuples.elementAt(j);
            if (entry[0] == a && entry[1] == b && entry[2] == c && entry[3] == d && entry[4] == e)
            {
                i = j;
                found = true;
                break;
            }
        }
        if (!found)
        {
            i = (short) tuples.size();
            tuples.addElement(new short[]{a, b, c, d, e});
        }
        return i;
    }

    /**
     * Same interning as addTuple, but over the separate extraTuples pool, so equal five-value
     * entries get independent indices in the two pools.
     */
    public static final short addExtraTuple(short a, short b, short c, short d, short e)
    {
        boolean found = false;
        short i = 0;
        for (short j = 0; j < extraTuples.size(); j++)
        {
            short[] entry = (short[])extraTuples.elementAt(j);
            if (entry[0] == a && entry[1] == b && entry[2] == c && entry[3] == d && entry[4] == e)
            {
                i = j;
                found = true;
                break;
            }
        }
        if (!found)
        {
            i = (short) extraTuples.size();
            extraTuples.addElement(new short[]{a, b, c, d, e});
        }
        return i;
    }

    /**
     * Stream layout is a short record count, then for each record an ignored short, an int id, the
     * header and the kind-specific tail. Kinds 0, 1, 2 and 5 have tails; any other kind ends after
     * the header.
     */
    public static final void loadRecords(byte[] data, Hashtable target)
    {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        try
        {
            short count = dis.readShort();
            // Cleared only after the count is read, so a stream too short for it leaves target
            // unchanged.
            target.clear();
            for (int i = 0; i < count; i++)
            {
                dis.readShort();
                int id = dis.readInt();
                LeveledRecord rec = new LeveledRecord();
                rec.readHeader(dis, id);
                switch (rec.kind)
                {
                    case 0:
                        rec.readHashes(dis);
                        break;
                    case 1:
                    case 2:
                        rec.readLevelStats(dis);
                        break;
                    case 5:
                        rec.readLevelEffects(dis);
                        break;
                }
                target.put(new Integer(id), rec);
                recordsById.put(new Integer(id), rec);
            }
        }
        catch (IOException e)
        {
        }
        finally
        {
            try
            {
                dis.close();
            }
            catch (IOException ex)
            {
            }
            // Runs whether parsing finished or stopped on an IOException. Records parsed before a
            // failure stay in both tables.
            GameWorld.finishLoad();
        }
    }

    /**
     * level is 1-based: level 1 reads levelLinks[0]. levelLinks exists only on kind-5 records.
     * Each result element is the pooled array itself, so writing into it changes that entry for
     * every record sharing the index.
     */
    public static final short[][] getExtraTuples(LeveledRecord rec, int level)
    {
        short[] indices = rec.levelLinks[level - 1];
        short[][] result = new short[indices.length][];
        for (int i = 0; i < indices.length; i++)
            result[i] = (short[])LeveledRecord.extraTuples.elementAt(indices[i]);
        return result;
    }

    public static final Object[] getLevelObjects(int recordId, int level)
    {
        // The id must already be loaded: getRecord returns null for an unknown id, and the next
        // line dereferences the result.
        LeveledRecord rec = getRecord(recordId);
        short[] indices = rec.levelLinks[level - 1];
        Object[] result = new Object[indices.length];
        for (int i = 0; i < indices.length; i++)
            result[i] = (short[])LeveledRecord.extraTuples.elementAt(indices[i]);
        return result;
    }

    public static final Vector getTuplesByType(LeveledRecord rec, int level, int type)
    {
        Vector result = new Vector();
        // Walks this level's interned tuple indices (level is 1-based) and keeps pooled tuples
        // whose element 3 equals type; a type of -1 keeps all. Example: with tuples {1,2,3,4,5}
        // and {1,2,3,7,5} at the level, type 7 yields only the second.
        short[] indices = rec.levelTuples[level - 1];
        for (int i = 0; i < indices.length; i++)
        {
            short[] tuple = (short[])LeveledRecord.tuples.elementAt(indices[i]);
            if (tuple[3] == type || type == -1)
                result.addElement(tuple);
        }
        return result;
    }

    public static final LeveledRecord getRecord(int id)
    {
        return (LeveledRecord)recordsById.get(new Integer(id));
    }

    public static final boolean isCostAtMost(int maxCost, int categoryMask, int hash)
    {
        // True when the count GameWorld.countBagItems returns for the mask and hash is at most
        // maxCost, bound included.
        int cost = GameWorld.countBagItems(categoryMask, hash);
        return cost <= maxCost;
    }

    public static final int takePending(int reqId)
    {
        // Removes the entry, so each request id can be taken once, and the id must still be
        // pending for intValue to have an Integer.
        return ((Integer)pendingRequests.remove(new Integer(reqId))).intValue();
    }

    /**
     * An expectedId of -1 means the id is read from the stream. The two strings after name and
     * kind are the description and the effect text.
     */
    public final void readHeader(DataInputStream dis, int expectedId) throws IOException
    {
        if (expectedId == -1)
            recordId = dis.readInt();
        else
            recordId = expectedId;
        name = dis.readUTF();
        description = dis.readUTF();
        levelCount = dis.readByte();
        maxLevel = dis.readByte();
        category = dis.readByte();
        kind = dis.readByte();
        effect = dis.readUTF();
        // Fields must be read in this fixed order: optional id, name, description, level count,
        // max level, category, kind, effect, then per-level parameters, per-level tuples and four
        // slots. Reading out of order shifts every later field.
        byte paramCount = dis.readByte();
        // levelParams is levelCount rows of paramCount shorts, read row by row. Both counts are
        // single signed bytes.
        levelParams = new short[levelCount][paramCount];
        for (int i = 0; i < levelCount; i++)
            for (int j = 0; j < paramCount; j++)
                levelParams[i][j] = dis.readShort();
        levelTuples = new short[levelCount][];
        for (int i = 0; i < levelCount; i++)
        {
            byte tupleCount = dis.readByte();
            short[] entries = new short[tupleCount];
            for (int j = 0; j < tupleCount; j++)
                entries[j] = addTuple(dis.readShort(), dis.readShort(), dis.readShort(), dis.readShort(), dis.readShort());
            levelTuples[i] = entries;
        }
        slotValues = new byte[4];
        slotAmounts = new int[4];
        slotCounts = new int[4];
        slotData = new byte[4][];
        slotInfo = new byte[4][];
        // Exactly four slot entries follow, and each names its own slot index, so they may arrive
        // in any order; the index must be 0 to 3. A slot whose flag byte is 0 gets null data and
        // keeps zero value, amount and count, with null info.
        for (int i = 0; i < 4; i++)
        {
            byte idx = dis.readByte();
            byte hasData = dis.readByte();
            if (hasData == 0)
            {
                slotData[idx] = null;
            }
            else
            {
                slotValues[idx] = dis.readByte();
                // The amount is a signed byte widened to int, so it ranges from -128 to 127.
                slotAmounts[idx] = dis.readByte();
                byte len = dis.readByte();
                byte[] data = new byte[len];
                dis.readFully(data);
                slotData[idx] = data;
                slotCounts[idx] = dis.readByte();
                byte infoLen = dis.readByte();
                byte[] info = new byte[infoLen];
                dis.readFully(info);
                slotInfo[idx] = info;
            }
        }
    }

    public final void readHashes(DataInputStream dis) throws IOException
    {
        // Kind 0 tail: eight fixed bytes, then a length byte and two arrays of that length. With a
        // length of 0 or less, keyBytes and valueBytes stay null.
        hashBytes = new byte[8];
        dis.readFully(hashBytes);
        byte len = dis.readByte();
        if (len > 0)
        {
            keyBytes = new byte[len];
            valueBytes = new byte[len];
            dis.read(keyBytes);
            dis.read(valueBytes);
        }
    }

    public final void readLevelStats(DataInputStream dis) throws IOException
    {
        // Kind 1 and 2 tail: for each level, five stat shorts, then a count and that many (byte,
        // short) pairs interned in the shared pairs pool. levelEffects keeps the pair indices, not
        // the values.
        levelStats = new short[levelCount][5];
        levelEffects = new short[levelCount][];
        for (int i = 0; i < levelCount; i++)
        {
            for (int j = 0; j < 5; j++)
                levelStats[i][j] = dis.readShort();
            byte pairCount = dis.readByte();
            short[] pairsList = new short[pairCount];
            for (int j = 0; j < pairCount; j++)
                pairsList[j] = addPair(dis.readByte(), dis.readShort());
            levelEffects[i] = pairsList;
        }
    }

    public final void readLevelEffects(DataInputStream dis) throws IOException
    {
        // Kind 5 tail: five flag bytes, then an int read and discarded so the stream stays
        // aligned. After that, each level has a count and that many five-short entries interned
        // into extraTuples, and levelLinks holds their indices.
        flags = new byte[5];
        dis.readFully(flags);
        dis.readInt();
        levelLinks = new short[levelCount][];
        for (int i = 0; i < levelCount; i++)
        {
            byte linkCount = dis.readByte();
            short[] links = new short[linkCount];
            for (int j = 0; j < linkCount; j++)
                links[j] = addExtraTuple(dis.readShort(), dis.readShort(), dis.readShort(), dis.readShort(), dis.readShort());
            levelLinks[i] = links;
        }
    }

    public static final String findCachedText(int key, int category)
    {
        // The slot hit last is checked first, so repeated lookups of the same key and category
        // skip the scan. Untouched slots hold key 0, category 0 and a null value, so looking up
        // that pair returns null, just like a miss.
        if (key == cacheKeys[cacheIndex][0] && category == cacheKeys[cacheIndex][1])
            return cacheValues[cacheIndex];
        String result = null;
        for (int i = 0; i < cacheSize; i++)
        {
            if (key != cacheKeys[i][0] || category != cacheKeys[i][1])
                continue;
            result = cacheValues[i];
            // A hit moves cacheIndex to the found slot, so the next cacheText writes into the slot
            // after it rather than the least recently written one.
            cacheIndex = i;
            break;
        }
        return result;
    }
    public static final void cacheText(int key, int category, String text)
    {
        // Advances, then writes, wrapping at cacheSize: with cacheIndex 4, the next text goes into
        // slot 0 and overwrites it.
        cacheIndex++;
        if (cacheIndex == cacheSize)
            cacheIndex = 0;
        cacheKeys[cacheIndex][0] = key;
        cacheKeys[cacheIndex][1] = category;
        cacheValues[cacheIndex] = text;
    }
    public static final String getOrRequestText(int key, int category)
    {
        String result;
        // On a miss this returns statusText, not the requested text. statusText is null until some
        // request has been sent, and the fixed message afterwards. The requested text appears only
        // after cacheText stores it.
        if ((result = findCachedText(key, category)) == null)
        {
            requestText(key, category);
            result = statusText;
        }
        return result;
    }
    public static final void requestText(int key, int category)
    {
        // Only one request is ever in flight. Nothing in this class clears requestPending.
        if (requestPending)
            return;
        // Cleared on each attempt that passes the pending check, before sending.
        GameWorld.loadingFlag = false;
        int reqId;
        // A return of -1 means nothing was sent: statusText, pendingRequests and requestPending
        // stay unchanged, so a later call tries again.
        if ((reqId = GameWorld.sendRequest((short)101, new Object[]{new Byte((byte)6), new Integer(key), new Integer(category), new Byte((byte)2)}, false, false)) != -1)
        {
            statusText = "\u6b63\u5728\u8bfb\u53d6\u6280\u80fd\u4fe1\u606f...";
            // Packs key above the low eight bits: key 3 with category 2 gives (3 << 8) + 2 = 770.
            // The category fits the low byte only for values 0 to 255.
            pendingRequests.put(new Integer(reqId), new Integer((key << 8) + category));
            requestPending = true;
        }
        return;
    }
}
