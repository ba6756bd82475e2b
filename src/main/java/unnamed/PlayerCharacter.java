/*
 * Holds the local player's character state and fills it from server byte payloads. loadFromBytes
 * reads the whole login record in one fixed field order: stats, action templates into
 * Item2.templates, worn equipment, four item lists, notices, messages, GameWorld slots and flags,
 * and trailing profile fields, then rebuilds derived stats. Item entries pass through readItem and
 * then applyItemChange, which merges counts into the vector that getItemList picks; types 0 and 2
 * share the items vector. readEvents applies later stat, currency and pet updates, and loadPets
 * and setPet keep the pets vector and the owner's pet tag in step. Static tables supply guild role
 * labels, attribute labels and experience thresholds.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Adds inventory, pet, guild and profile state to the inherited stat arrays. The owner Walker must
 * be set before loadFromBytes, setPalette, refreshAvatar or the pet methods run, because they all
 * write through it.
 */
public final class PlayerCharacter extends CharacterStats {
    // gathering and crafting points
    public short[] lifeSkillPoints = new short[2];
    /**
     * Shared by type 0 and type 2 entries, since getItemList returns this vector for both; it is
     * created in loadFromBytes.
     */
    public Vector items;
    /**
     * Type 1 entries, reached through getItemList(1).
     */
    public Vector namedItems;
    /**
     * List 4, which applyItemChange and findItemInScope use whenever shopFlag is true, whatever
     * the entry's own type.
     */
    public Vector shopItems;
    /**
     * Null until loadPets first runs, so findPet and setPet depend on loadPets having been called.
     */
    public Vector pets;
    /**
     * Item id to name map. buildItemNames fills it, and applyItemChange only adds names once it
     * already holds entries.
     */
    public Hashtable itemNames;
    public String nickname = "";
    public String title = "";
    public byte job2;
    /**
     * Set from the login record and raised by each event 21 delta.
     */
    public int vitalEnergy;
    public int currentIndex = -1;
    /**
     * -1 until event 42 sets it; getStat 65 returns it.
     */
    public byte faction = -1;
    /**
     * Not part of the login record; it only grows through event 29 deltas.
     */
    public int sectContribution;
    /**
     * Set by event 15 and not cleared anywhere in this class.
     */
    public boolean levelChanged = false;
    public int prestige;
    /**
     * Type 3 entries in the bag, as opposed to the worn equipment array.
     */
    public Vector bagEquipment;
    /**
     * Kept as a long; getStat 57 caps the int it returns at 99999999.
     */
    public long money;
    public Item2 equippedItem;
    /**
     * Indexed by getGuildRole, which maps rank codes to positions 0 to 5.
     */
    public static final String[] guildRoleNames;
    /**
     * Five ints read at the end of the login record and returned by getStat 52 to 56.
     */
    public int[] extraStats = new int[5];
    public Walker owner;
    /**
     * 44 labels; positions 0 and 42 are empty strings.
     */
    public static final String[] attributeNames;
    /**
     * Name of the last item that event 26 found in itemNames; a failed lookup leaves the previous
     * value.
     */
    public static String lastText;
    /**
     * Ascending order is required, since levelForExp returns the first entry at or above its
     * argument.
     */
    public static final short[] levelThresholds;
    public int rebirthCount;
    /**
     * Entries added while mode is 2. Merges that drop an entry to zero also remove it from here.
     */
    public Vector changedItems;
    public short bagSlots;
    // Guild name and rank code (the codes getGuildRole names; -1 is no guild), set by packets 130
    // and 132. Rank 2 and above may invite.
    public String guildName = "";
    public int guildRank = -1;
    // The role id, byte flag and int that login packet 8 sends after the role data.
    public int roleId;
    public byte flags;
    public int credits;
    // How long the battle loading error stays up, in ms.
    public int errorTimer;
    // The HP handed to adjustHp after batch record 11 adds equipment.
    public int hpValue;

    /**
     * Reads the login record strictly in order, so every read must match the server layout; adding
     * or dropping one read shifts every later field. Any exception is printed and ends parsing,
     * keeping whatever was read so far, and the stream is closed in the finally block. reconnect
     * only keeps the current sprite when job is 1.
     */
    public final void loadFromBytes(String name, byte[] data, boolean reconnect) {
        // Reallocates the stat array and all five bonus arrays at 38 entries, discarding earlier
        // bonuses before readCounters can add to them again.
        this.values = new int[38];
        flatBonuses = new int[38];
        percentBonuses = new int[38];
        conditionalFlat = new int[38];
        conditionalPercent = new int[38];
        overrides = new int[38];
        this.name = name;
        // owner must be non-null here; the name is mirrored onto it.
        this.owner.name = name;
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        try
        {
            this.job = stream.readByte();
            if(this.job == 1 && !reconnect)
                this.owner.sprite = GameWorld.appearances[1];
            // A short and a byte that are read and discarded.
            stream.readShort();
            stream.readByte();
            this.level = stream.readShort();
            this.currentExp = stream.readInt();
            this.levelUpExp = stream.readInt();
            this.money = stream.readLong();
            this.prestige = stream.readInt();
            // values[0] mirrors level. The wire order fills index 1, then 3, then 2, then 4 and 5,
            // which is why 3 comes before 2.
            this.values[0] = this.level;
            this.values[1] = stream.readShort();
            this.values[3] = stream.readShort();
            this.values[2] = stream.readShort();
            this.values[4] = stream.readShort();
            this.values[5] = stream.readShort();
            // Eight bytes skipped.
            stream.readLong();
            int hp = stream.readInt();
            int mp = stream.readInt();
            // Current hp and mp are kept in stat slots 23 and 24.
            this.values[23] = hp;
            this.values[24] = mp;
            this.bagSlots = stream.readShort();
            this.attributePoints = stream.readShort();
            this.classIndex = stream.readByte();
            // A classIndex outside any of the three base tables leaves those base stats unchanged.
            // setPalette below still runs with it.
            if(this.classIndex >= 0 && this.classIndex < classBaseDodge.length && this.classIndex < classBaseCrit.length && this.classIndex < classBaseHit.length)
            {
                this.values[16] = classBaseDodge[this.classIndex];
                this.values[17] = classBaseCrit[this.classIndex];
                this.values[15] = classBaseHit[this.classIndex];
            }
            // Runs even when classIndex fell outside the base tables above.
            setPalette(this.classIndex);
            // The inherited read consumes its own section of the same stream, so it must come
            // before the two life skill shorts.
            read(stream);
            for(int i = 0; i < this.lifeSkillPoints.length; i++)
                this.lifeSkillPoints[i] = stream.readShort();

            // Cleared before new templates are read; type 0 items parsed later look up their
            // template by kind, so this block must precede readBagItems.
            Item2.templates.clear();
            // Counts here are signed bytes, so a value of 128 or more reads as negative and the
            // loop reads nothing.
            int newTemplateCount = stream.readByte();
            for(int i = 0; i < newTemplateCount; i++)
            {
                ActionTable template = new ActionTable();
                template.kind = stream.readByte();
                template.label = stream.readUTF();
                template.price = stream.readInt();
                // Masked so the level requirement lands in 0 to 255.
                template.reqLevel = (short) (stream.readByte() & 0xff);
                int newTemplateEffectCount = stream.readByte();
                for(int e = 0; e < newTemplateEffectCount; e++)
                {
                    int entryType = stream.readByte();
                    // For type 1, attribute 23 goes to hp and every other attribute overwrites mp,
                    // so the last one read wins. Only types 1 and 9 carry a payload here; any
                    // other type reads nothing more.
                    if(entryType == 1)
                    {
                        int attr = stream.readByte();
                        int val = stream.readInt();

                        if(attr == 23)
                        {
                            template.hp = val;
                            continue;
                        }

                        template.mp = val;
                    }else if(entryType == 9)
                    {
                        // Java evaluates arguments left to right, so the fields are read as int,
                        // short, byte, byte, int, byte, byte, byte.
                        template.addEntry(stream.readInt(), stream.readShort(), stream.readByte(), stream.readByte(), stream.readInt(), stream.readByte(), stream.readByte(), stream.readByte());
                    }
                }
                // Keyed by kind; a repeated kind replaces the earlier template.
                Item2.templates.put(new Byte(template.kind), template);
            }

            // Worn items use the type 3 layout. A slot outside the equipment array drops the item,
            // and a second item for the same slot overwrites the first.
            int wornCount = stream.readShort();
            for(int i = 0; i < wornCount; i++)
            {
                Item2 item = readItem(stream, (byte)3);
                if(item != null && item.slot >= 0 && item.slot < this.equipment.length)
                    this.equipment[item.slot] = item;
            }

            // Every empty slot gets a placeholder from createWithSlot, so no equipment entry is
            // null; findItemInScope reads itemId from each slot without a null check.
            for(int j = 0; j < this.equipment.length; j++)
            {
                if(this.equipment[j] == null)
                    this.equipment[j] = Item2.createWithSlot((byte)j);
            }

            // All five vectors must exist before the readers below, since applyItemChange appends
            // to them and removes from changedItems.
            this.items = new Vector();
            this.namedItems = new Vector();
            this.bagEquipment = new Vector();
            this.changedItems = new Vector();
            this.shopItems = new Vector();
            // Mode 1 keeps these entries out of changedItems. readBagItems sorts items, but the
            // prop entries added next by readPropItems land after it without a sort.
            readBagItems(stream, false, 1);
            readPropItems(stream, false, 1);
            readNamedItems(stream, false, 1);
            readBagEquipment(stream, false, 1);
            int newNoticeCount = stream.readByte();
            for(int i = 0; i < newNoticeCount; i++)
            {
                // The int type becomes the string key passed to registerEntry.
                int type = stream.readInt();
                String id = stream.readUTF();
                short msg = stream.readShort();
                GameWorld.registerEntry("" + type, msg, id);
            }

            int messageCount = stream.readByte();
            for(int i = 0; i < messageCount; i++)
            {
                int sender = stream.readInt();
                String messageText = stream.readUTF();
                GameWorld.registerMessage("" + sender, messageText);
            }

            // The number of shorts read is set by the length of slotValues.
            for(int i = 0; i < GameWorld.slotValues.length; i++)
                GameWorld.slotValues[i] = stream.readShort();

            // Must run before the loop, which reads GameWorld.flagCount and writes GameWorld.flags.
            GameWorld.prepareFlags();
            // Reads one byte per flag, so flagCount decides how far the stream advances.
            for(int i = 0; i < GameWorld.flagCount; i++)
                GameWorld.flags[i] = stream.readByte();

            // Copies ranges as they stand after the inherited read.
            snapshotAttributes();
            // 16 bytes holding 8 interleaved key/value pairs
            byte[] pairBytes = new byte[16];
            // readFully throws if fewer than 16 bytes remain, which ends parsing through the outer
            // catch.
            stream.readFully(pairBytes);
            // Pair i comes from bytes 2i and 2i+1, for example pair 3 from bytes 6 and 7, so
            // pairKeys may hold at most 8 entries.
            for(int i = 0; i < GameWorld.pairKeys.length; i++)
            {
                GameWorld.pairKeys[i] = pairBytes[i * 2];
                GameWorld.pairValues[i] = pairBytes[i * 2 + 1];
            }

            // A UTF string that is read and discarded.
            stream.readUTF();
            this.nickname = stream.readUTF();
            this.job2 = stream.readByte();
            // Cleared after nickname and job2 are read and before the optional title.
            GameWorld.waitingForData = false;
            // If the title read fails, the old title is kept and the reads below still run; on an
            // exhausted stream they then throw to the outer catch.
            try
            {
                this.title = stream.readUTF();
            }
            catch(Exception ignored) { }
            this.vitalEnergy = stream.readInt();
            // One byte skipped between vitalEnergy and the extra stats.
            stream.readByte();
            for(int i = 0; i < 5; i++)
                this.extraStats[i] = stream.readInt();

            // Derived stats are rebuilt only after every raw field and bonus above is in place.
            resetBaseStats(false);
            refreshStats();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        finally
        {
            try
            {
                stream.close();
            }
            catch(Exception ignored) { }
        }
    }
    /**
     * Fills the three static tables; each label is interned right after it is stored.
     */
    static
    {
        String[] skillLabels = new String[2];
        skillLabels[0] = "采集";
        skillLabels[1] = "打造";
        skillLabels[0] = skillLabels[0].intern();
        skillLabels[1] = skillLabels[1].intern();

        // Eleven ascending thresholds from 40 to 285, which give levelForExp results from 1 to 11.
        levelThresholds = new short[] {
            40, 75, 110, 140, 170, 195, 220, 240, 260, 275, 
            285
        };
        // Position order matches getGuildRole: 0 for rank -1, 1 and 2 for ranks 1 and 2, 3 for 99,
        // 4 for 100 and 5 for -2.
        String[] roles = new String[6];
        roles[0] = "没有帮派";
        roles[1] = "帮众";
        roles[2] = "长老";
        roles[3] = "副帮主";
        roles[4] = "帮主";
        roles[5] = "禁闭中";
        roles[0] = roles[0].intern();
        roles[1] = roles[1].intern();
        roles[2] = roles[2].intern();
        roles[3] = roles[3].intern();
        roles[4] = roles[4].intern();
        roles[5] = roles[5].intern();
        guildRoleNames = roles;

        // Positions 7 to 11 share one label.
        String[] names = new String[44];
        names[0] = "";
        names[1] = "性别";
        names[2] = "当前经验";
        names[3] = "职业";
        names[4] = "新学技能";
        names[5] = "形象";
        names[6] = "头衔";
        names[7] = "属性";
        names[8] = "属性";
        names[9] = "属性";
        names[10] = "属性";
        names[11] = "属性";
        names[12] = "升级所需经验";
        names[13] = "角色名";
        names[14] = "仓库已满";
        names[15] = "等级";
        names[16] = "钱";
        names[17] = "体力";
        names[18] = "内力";
        names[19] = "经验";
        names[20] = "包格";
        names[21] = "元气值";
        names[22] = "声望";
        names[23] = "采集点";
        names[24] = "打造点";
        names[25] = "技能点";
        names[26] = "背包已满";
        names[27] = "属性点";
        names[28] = "邪恶值";
        names[29] = "门贡";
        names[30] = "宠物经验";
        names[31] = "宠物所需升级经验";
        names[32] = "宠物当前经验";
        names[33] = "宠物力量";
        names[34] = "宠物耐力";
        names[35] = "宠物敏捷";
        names[36] = "宠物智力";
        names[37] = "宠物精神";
        names[38] = "宠物剩余点数";
        names[39] = "宠物当前血";
        names[40] = "宠物当前蓝";
        names[41] = "宠物当前等级";
        names[42] = "";
        names[43] = "获得金券";
        names[0] = names[0].intern();
        names[1] = names[1].intern();
        names[2] = names[2].intern();
        names[3] = names[3].intern();
        names[4] = names[4].intern();
        names[5] = names[5].intern();
        names[6] = names[6].intern();
        names[7] = names[7].intern();
        names[8] = names[8].intern();
        names[9] = names[9].intern();
        names[10] = names[10].intern();
        names[11] = names[11].intern();
        names[12] = names[12].intern();
        names[13] = names[13].intern();
        names[14] = names[14].intern();
        names[15] = names[15].intern();
        names[16] = names[16].intern();
        names[17] = names[17].intern();
        names[18] = names[18].intern();
        names[19] = names[19].intern();
        names[20] = names[20].intern();
        names[21] = names[21].intern();
        names[22] = names[22].intern();
        names[23] = names[23].intern();
        names[24] = names[24].intern();
        names[25] = names[25].intern();
        names[26] = names[26].intern();
        names[27] = names[27].intern();
        names[28] = names[28].intern();
        names[29] = names[29].intern();
        names[30] = names[30].intern();
        names[31] = names[31].intern();
        names[32] = names[32].intern();
        names[33] = names[33].intern();
        names[34] = names[34].intern();
        names[35] = names[35].intern();
        names[36] = names[36].intern();
        names[37] = names[37].intern();
        names[38] = names[38].intern();
        names[39] = names[39].intern();
        names[40] = names[40].intern();
        names[41] = names[41].intern();
        names[42] = names[42].intern();
        names[43] = names[43].intern();
        attributeNames = names;
    }

    /**
     * Rebuilds the id to name map from lists 0 to 4. Lists 0 and 2 both return items, so that
     * vector is walked twice. For a duplicate id the later list wins, so a shop name replaces a
     * bag name. All five vectors must be non-null, which loadFromBytes ensures.
     */
    public final void buildItemNames()
    {
        this.itemNames = new Hashtable();
        Vector basicList = getItemList(0);
        int basicCount = basicList.size();
        for(int j = 0; j < basicCount; j++)
        {
            Item2 item = (Item2)basicList.elementAt(j);
            this.itemNames.put(new Integer(item.itemId), item.name);
        }

        Vector namedList = getItemList(1);
        int namedCount = namedList.size();
        for(int j = 0; j < namedCount; j++)
        {
            Item2 item = (Item2)namedList.elementAt(j);
            this.itemNames.put(new Integer(item.itemId), item.name);
        }

        Vector propList = getItemList(2);
        int propCount = propList.size();
        for(int j = 0; j < propCount; j++)
        {
            Item2 item = (Item2)propList.elementAt(j);
            this.itemNames.put(new Integer(item.itemId), item.name);
        }

        Vector gearList = getItemList(3);
        int gearCount = gearList.size();
        for(int j = 0; j < gearCount; j++)
        {
            Item2 item = (Item2)gearList.elementAt(j);
            this.itemNames.put(new Integer(item.itemId), item.name);
        }

        Vector shopList = getItemList(4);
        int shopCount = shopList.size();
        for(int j = 0; j < shopCount; j++)
        {
            Item2 item = (Item2)shopList.elementAt(j);
            this.itemNames.put(new Integer(item.itemId), item.name);
        }
    }

    /**
     * Returns the 1-based position of the first threshold at or above exp. For example, 100 gives
     * 3, as 110 is the first one at or above it, and 40 gives 1. -1 and anything above 285 give 0.
     */
    public static final int levelForExp(int exp)
    {
        // -1 is checked first so it returns 0 instead of 1, the result every other value up to 40
        // gets.
        if(exp == -1)
            return 0;

        for(int j = 0; j < levelThresholds.length; j++)
        {
            if(levelThresholds[j] >= exp)
                return j + 1;
        }

        return 0;
    }

    /**
     * Only writes owner.palette. The faction field is set by event 42.
     */
    public final void setPalette(byte palette)
    {
        // palette is a byte, so classIndex values pass straight through.
        this.owner.palette = palette;
    }

    /**
     * Parses one entry using the layout for its type. On an IOException it prints the trace and
     * returns null, and a type outside 0 to 3 also gives null.
     */
    public static final Item2 readItem(DataInputStream stream, byte type)
    {
        Item2 item = null;
        try
        {
            switch(type)
            {
            case 3: // '\003'
                // Equipment layout; one byte after the name and one after the bind bits are
                // skipped.
                item = new Item2((byte)3);
                item.itemId = stream.readInt();
                item.subId = stream.readInt();
                item.name = stream.readUTF();
                stream.readByte();
                // Level and quality are masked to 0 to 255.
                item.reqLevel = (short)(stream.readByte() & 255);
                item.quality = (short)(stream.readByte() & 255);
                item.slot = stream.readByte();
                item.maxDurability = stream.readShort();
                item.durability = stream.readShort();
                item.amount = stream.readInt();
                byte bindBits = stream.readByte();
                // The low two bits give bindType and bit 7 gives bound; for example 0x82 gives
                // bindType 2 and bound true.
                item.bindType = (byte)(bindBits & 3);
                item.bound = (bindBits & 128) != 0;
                stream.readByte();
                // The attribute count is a signed byte, and each pair is a byte id followed by a
                // short value.
                short attributes[][] = new short[stream.readByte()][2];
                for(int i = 0; i < attributes.length; i++)
                {
                    attributes[i][0] = stream.readByte();
                    attributes[i][1] = stream.readShort();
                }

                item.setAttributes(attributes);
                item.nameColor = stream.readInt();
                item.setName = stream.readUTF();
                item.remainDays = stream.readByte();
                break;

            case 1: // '\001'
                // Named item layout; quality is always 1.
                item = new Item2((byte)1);
                item.itemId = stream.readInt();
                item.name = stream.readUTF();
                item.remainDays = stream.readByte();
                item.count = stream.readShort();
                item.quality = 1;
                break;

            case 2: // '\002'
                item = new Item2((byte)2);
                item.itemId = stream.readInt();
                item.amount = stream.readInt();
                item.name = stream.readUTF();
                // Bit 0 is equipped, bits 1 to 6 are useFlags and bit 7 is bound. For example 0x85
                // gives equipped true, useFlags 2 and bound true.
                byte stateBits = stream.readByte();
                item.equipped = (stateBits & 1) != 0;
                item.useFlags = (byte)((stateBits & 126) >> 1);
                item.bound = (stateBits & 128) != 0;
                // Quality is a signed byte here, unlike the masked value in the type 3 layout.
                item.quality = stream.readByte();
                item.remainDays = stream.readByte();
                item.count = stream.readShort();
                break;

            case 0: // '\0'
                item = new Item2((byte)0);
                byte dataLength;
                // Two arrays of the same length are read back to back when the length byte is
                // positive; a zero or negative length leaves both null.
                if((dataLength = stream.readByte()) > 0)
                {
                    item.extraData = new byte[dataLength];
                    item.data = new byte[dataLength];
                    stream.read(item.extraData);
                    stream.read(item.data);
                }
                item.useFlags = stream.readByte();
                // The id is masked to 0 to 255 and used as the kind key into Item2.templates,
                // which supplies price, level and name, so templates must be loaded before any
                // type 0 entry is read.
                item.itemId = stream.readByte() & 255;
                item.remainDays = stream.readByte();
                item.count = stream.readShort();
                item.template = (ActionTable) Item2.templates.get(new Byte((byte)item.itemId));
                item.amount = item.template.price;
                item.reqLevel = item.template.reqLevel;
                item.name = item.template.label;
                item.quality = 1;
                break;
            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
            item = null;
        }
        return item;
    }

    /**
     * byteCount selects a one-byte count instead of a short. Only entries with a non-zero count are
     * returned. The bag is re-sorted by itemId afterwards.
     */
    public final Vector readBagItems(DataInputStream stream, boolean byteCount, int mode)
        throws IOException
    {
        // The count may come from one signed byte or from a short.
        short count;
        if(byteCount)
            count = stream.readByte();
        else
            count = stream.readShort();
        // A negative count makes the Vector constructor throw IllegalArgumentException.
        Vector entries = new Vector(count);
        for(int j = 0; j < count; j++)
        {
            // Each parsed entry is merged into the bag first and then kept in the returned vector
            // only if its own count is non-zero. The vector holds the parsed objects, not the
            // merged list entries.
            Item2 item = readItem(stream, (byte)0);
            applyItemChange(item, mode, false);
            if(item.count != 0)
                entries.addElement(item);
        }

        // Sorts the whole items vector, prop entries included, because types 0 and 2 share it.
        sortBag();
        return entries;
    }

    /**
     * Same pattern as readBagItems for type 2 entries, which merge into items without a sort.
     */
    public final Vector readPropItems(DataInputStream stream, boolean byteCount, int mode)
        throws IOException
    {
        short count;
        if(byteCount)
            count = stream.readByte();
        else
            count = stream.readShort();
        Vector entries = new Vector(count);
        for(int j = 0; j < count; j++)
        {
            Item2 item = readItem(stream, (byte)2);
            applyItemChange(item, mode, false);
            if(item.count != 0)
                entries.addElement(item);
        }

        return entries;
    }

    /**
     * Same pattern for type 1 entries, which merge into namedItems.
     */
    public final Vector readNamedItems(DataInputStream stream, boolean byteCount, int mode)
        throws IOException
    {
        short count;
        if(byteCount)
            count = stream.readByte();
        else
            count = stream.readShort();
        Vector entries = new Vector(count);
        for(int j = 0; j < count; j++)
        {
            Item2 item = readItem(stream, (byte)1);
            applyItemChange(item, mode, false);
            if(item.count != 0)
                entries.addElement(item);
        }

        return entries;
    }

    /**
     * Same pattern for type 3 entries. Every entry is returned whatever its count, because a
     * negative count on equipment means removal instead of a delta.
     */
    public final Vector readBagEquipment(DataInputStream stream, boolean byteCount, int mode)
        throws IOException
    {
        short count;
        if(byteCount)
            count = stream.readByte();
        else
            count = stream.readShort();
        Vector entries = new Vector(count);
        for(int j = 0; j < count; j++)
        {
            Item2 item = readItem(stream, (byte)3);
            applyItemChange(item, mode, false);
            entries.addElement(item);
        }

        return entries;
    }

    /**
     * Merges one entry into its list. Non-equipment entries match by itemId and have the count
     * added, and an entry left at zero or below is removed. A type 3 entry with a negative count
     * removes the match by id and subId. Other type 3 entries are appended as the same object. A
     * new non-equipment entry is added as a copy only when its count is positive, and one with a
     * count of zero or less and no match is ignored. shopFlag routes everything to list 4, and mode
     * 2 also records the change.
     */
    public final void applyItemChange(Item2 item, int mode, boolean shopFlag)
    {
        // Equipment skips the count merge lookup, so a type 3 entry is never merged by count.
        Item2 match = null;
        if(item.type != 3)
            match = findItemMatching(item, false, shopFlag);
        if(match != null && item.type != 3)
        {
            // For example, a stored count of 5 with an incoming -5 leaves 0, so the entry is
            // removed from its list and from changedItems.
            match.count += item.count;
            if(match.count <= 0)
            {
                if(shopFlag)
                    getItemList(4).removeElement(match);
                else
                    getItemList(item.type).removeElement(match);
                this.changedItems.removeElement(match);
            }
        } else
        if(item.type == 3 && item.count < 0)
        {
            // Matches by itemId and subId. Without shopFlag the match can come from the worn
            // equipment array; removeElement on bagEquipment then leaves that worn item in place.
            if((match = findItemMatching(item, false, shopFlag)) != null)
            {
                if(shopFlag)
                    getItemList(4).removeElement(match);
                else
                    getItemList(item.type).removeElement(match);
                this.changedItems.removeElement(match);
            }
        } else
        if(item.type == 3)
        {
            // The parsed equipment object itself goes into the list, so later changes to it show
            // there.
            if(shopFlag)
                getItemList(4).addElement(item);
            else
                getItemList(item.type).addElement(item);
            if(mode == 2)
                this.changedItems.addElement(item);
        } else
        if(item.count > 0)
        {
            // A new object is stored so the list entry's count is separate from the parsed entry.
            // The two byte arrays are shared by reference.
            Item2 copy = new Item2(item.type);
            copy.itemId = item.itemId;
            copy.amount = item.amount;
            copy.name = item.name;
            copy.equipped = item.equipped;
            copy.useFlags = item.useFlags;
            copy.bound = item.bound;
            copy.count = item.count;
            copy.quality = item.quality;
            copy.remainDays = item.remainDays;
            copy.reqLevel = item.reqLevel;
            copy.data = item.data;
            copy.extraData = item.extraData;
            if(item.type == 0)
                copy.template = item.template;
            if(shopFlag)
                getItemList(4).addElement(copy);
            else
                getItemList(copy.type).addElement(copy);
            if(mode == 2)
                this.changedItems.addElement(copy);
        }
        // Set on every call, including calls that change nothing.
        GameWorld.inventoryChanged = true;
        String known;
        // A name is learned only when the map already has entries and has no non-empty name for
        // this id.
        if(item != null && item.name != null && item.name.length() > 0 && this.itemNames != null && this.itemNames.size() > 0 && ((known = (String)this.itemNames.get(new Integer(item.itemId))) == null || known.length() <= 0))
            this.itemNames.put(new Integer(item.itemId), item.name);
    }

    /**
     * Requires a candidate whose count is at least the requested count; for equipment it matches
     * subId instead.
     */
    public final Item2 findItem(Item2 item)
    {
        return findItemMatching(item, true, false);
    }

    /**
     * Ignores count unless checkCount is set and always matches equipment by subId.
     */
    public final Item2 findItemMatching(Item2 item, boolean checkCount, boolean shopFlag)
    {
        return findItemInScope(item, checkCount, true, shopFlag);
    }

    /**
     * With shopFlag, every type searches shopItems; without it the type picks the list, and types
     * 0 and 2 both search items. checkCount applies only to types 0 to 2, and checkSubId only to
     * type 3. Null input and unknown types return null.
     */
    public final Item2 findItemInScope(Item2 item, boolean checkCount, boolean checkSubId, boolean shopFlag)
    {
        if(item == null)
            return null;
        Vector targetList = shopFlag ? shopItems : null;

        switch(item.type)
        {
        case 0: // '\0'
            if(targetList == null)
                targetList = items;
            for(int i = 0; i < targetList.size(); i++)
            {
                Item2 candidate;
                if((candidate = (Item2)targetList.elementAt(i)).itemId != item.itemId)
                    continue;
                if(checkCount && candidate.count < item.count)
                    continue;
                return candidate;
            }

            break;

        case 1: // '\001'
            if(targetList == null)
                targetList = namedItems;
            for(int i = 0; i < targetList.size(); i++)
            {
                Item2 candidate;
                if((candidate = (Item2)targetList.elementAt(i)).itemId != item.itemId)
                    continue;
                if(checkCount && candidate.count < item.count)
                    continue;
                return candidate;
            }

            break;

        case 2: // '\002'
            if(targetList == null)
                targetList = items;
            for(int i = 0; i < targetList.size(); i++)
            {
                Item2 candidate;
                if((candidate = (Item2)targetList.elementAt(i)).itemId != item.itemId)
                    continue;
                if(checkCount && candidate.count < item.count)
                    continue;
                return candidate;
            }

            break;

        case 3: // '\003'
            if(targetList == null)
                targetList = bagEquipment;
            // Only this case guards against a null list.
            for(int i = 0; targetList != null && i < targetList.size(); i++)
            {
                Item2 candidate;
                if((candidate = (Item2)targetList.elementAt(i)).itemId != item.itemId)
                    continue;
                if(checkSubId && candidate.subId != item.subId)
                    continue;
                return candidate;
            }

            // Without shopFlag, equipment not found in the bag is looked for in the worn slots. A
            // slot whose entry has type -1 never matches.
            if(!shopFlag)
            {
                for(int i = 0; i < this.equipment.length; i++)
                {
                    Item2 candidate;
                    if((candidate = this.equipment[i]).itemId != item.itemId)
                        continue;
                    if(checkSubId && candidate.subId != item.subId)
                        continue;
                    if(candidate.type != -1)
                        return candidate;
                }

            }
            break;
        }
        return null;
    }

    /**
     * arraycopy copies row references, so savedRanges ends up sharing its rows with ranges and the
     * 4-wide rows allocated first are replaced. An in-place raise by addAttributePair shows
     * through the snapshot, while a row appended to a grown ranges array does not.
     */
    public final void snapshotAttributes()
    {
        this.savedRanges = new short[this.ranges.length][4];
        System.arraycopy(this.ranges, 0, this.savedRanges, 0, this.ranges.length);
    }

    /**
     * Types 0 and 2 return the same vector; any value other than 0 to 4 gives null.
     */
    public final Vector getItemList(int type)
    {
        switch(type)
        {
        case 0: // '\0'
            return this.items;

        case 2: // '\002'
            return this.items;

        case 1: // '\001'
            return this.namedItems;

        case 3: // '\003'
            return this.bagEquipment;

        case 4: // '\004'
            return this.shopItems;
        }
        return null;
    }

    /**
     * For example, rank 99 selects position 3. Any rank not listed, such as 3, leaves index 0 and
     * gets the same label as -1.
     */
    public static final String getGuildRole(int rank)
    {
        int index = 0;
        switch(rank)
        {
        case -1: 
            index = 0;
            break;

        case 1: // '\001'
            index = 1;
            break;

        case 2: // '\002'
            index = 2;
            break;

        case 99: // 'c'
            index = 3;
            break;

        case 100: // 'd'
            index = 4;
            break;

        case -2: 
            index = 5;
            break;
        }
        return guildRoleNames[index];
    }

    /**
     * Sorts ascending by itemId with repeated swaps, O(n squared). Both elements are fetched again
     * for each j, so a swap takes effect at once; for example ids 5, 2, 7 become 2, 5, 7 after the
     * first swap.
     */
    public final void sortBag()
    {
        for(int i = 0; i < this.items.size(); i++)
        {
            for(int j = i; j < this.items.size(); j++)
            {
                Item2 item = (Item2)this.items.elementAt(i);
                Item2 other = (Item2)this.items.elementAt(j);
                if(item.itemId > other.itemId)
                {
                    this.items.setElementAt(other, i);
                    this.items.setElementAt(item, j);
                }
            }
        }
    }

    /**
     * Counts lists 0, 1 and 3. Type 2 is skipped because it returns the same vector as type 0,
     * which would count items twice. shopItems is not counted.
     */
    public final int countItems()
    {
        int total = 0;
        for(int type = 0; type < 4; type++)
        {
            if(type == 2)
                continue;
            Vector list = getItemList(type);
            if(list != null)
                total += list.size();
        }

        return total;
    }

    /**
     * Matches on the experience and levelCount pair and returns the first match, or null.
     */
    public final ExtendedRecord findPet(int i, int j)
    {
        for(int i2 = 0; i2 < this.pets.size(); i2++)
        {
            ExtendedRecord pet = (ExtendedRecord)this.pets.elementAt(i2);
            if(pet.experience == i && pet.levelCount == j)
                return pet;
        }

        return null;
    }

    /**
     * Replaces any pet with the same experience and levelCount pair and appends the new one at
     * the end. A pet with flags 2 also replaces the owner's pet.
     */
    public final void setPet(ExtendedRecord t)
    {
        // Matching uses the same experience and levelCount pair as findPet.
        for(int i = 0; i < this.pets.size(); i++)
        {
            ExtendedRecord pet = (ExtendedRecord)this.pets.elementAt(i);
            if(t.experience == pet.experience && t.levelCount == pet.levelCount)
                this.pets.removeElement(pet);
        }

        this.pets.addElement(t);
        // A pet with flags 2 gets a new kind 4 Tag, which replaces owner.pet and loads from that
        // record.
        if(t.flags == 2)
        {
            Tag tag = new Tag(this.owner, (byte)4);
            this.owner.pet = tag;
            tag.data = t;
            tag.loadFromData();
        }
    }

    /**
     * Reuses the existing vector when there is one, so references held elsewhere see the new
     * contents.
     */
    public final void loadPets(byte[] data)
        throws IOException
    {
        if(this.pets == null)
            this.pets = new Vector();
        else
            this.pets.removeAllElements();
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        // The count is a signed short. A pet whose load throws is still added, with whatever
        // fields it read.
        short count = stream.readShort();
        // A negative count leaves the vector empty.
        for(int i = 0; i < count; i++)
        {
            ExtendedRecord pet = new ExtendedRecord();
            try
            {
                pet.load(stream);
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            this.pets.addElement(pet);
            // When several pets have flags 2, the last one read becomes owner.pet.
            if(pet.flags == 2)
            {
                Tag tag = new Tag(this.owner, (byte)4);
                this.owner.pet = tag;
                tag.data = pet;
                tag.loadFromData();
            }
        }

    }

    /**
     * Each event is a type byte and an int. Types 13 and 6 also carry a UTF string. The returned
     * vector holds int[2] of {type, value or delta} for the reported types, plus a String for a
     * title change. Cases 33 to 41 write through owner.pet, which must be set for them.
     */
    public final Vector readEvents(DataInputStream stream)
        throws IOException
    {
        // The count is a signed byte. Events are applied in order, so a later event of the same
        // type overwrites an earlier one.
        byte count = stream.readByte();
        Vector reported = new Vector();
        boolean statsChanged = false;
        boolean petStatsChanged = false;
        for(int i = 0; i < count; i++)
        {
            byte type = stream.readByte();
            int value = stream.readInt();
            int entry[];
            (entry = new int[2])[0] = type;
            switch(type)
            {
            case 5: // '\005'
                if(GameWorld.player.imageId < 2);
                break;

            case 10: // '\n'
                // Own stat events set one values slot and defer work to a single recalculate after
                // the loop.
                this.values[4] = (short)value;
                statsChanged = true;
                break;

            case 38: // '&'
                // Reports the change, not the new value; for example 3 points raised to 7 gives 4.
                entry[1] = value - this.owner.pet.data.attributePoints;
                this.owner.pet.data.attributePoints = (short)value;
                break;

            case 1: // '\001'
                this.job = (byte)value;
                refreshAvatar();
                break;

            case 3: // '\003'
                // The palette is set before refreshAvatar, which reads classIndex again.
                this.classIndex = (byte)value;
                setPalette(this.classIndex);
                refreshAvatar();
                break;

            case 41: // ')'
                entry[1] = value;
                this.owner.pet.data.level = (short)value;
                this.owner.pet.data.refreshStats();
                reported.addElement(entry);
                break;

            case 15: // '\017'
                // For example, level 20 raised to 22 reports 2. The settings entry is removed only
                // when the level rises.
                entry[1] = value - this.level;
                if(value > this.level)
                    Settings.remove("worldMap");
                this.levelChanged = true;
                this.level = (short)value;
                reported.addElement(entry);
                break;

            case 42: // '*'
                // The only place faction is written.
                this.faction = (byte)value;
                break;

            case 32: // ' '
                entry[1] = value;
                // Only these two pet cases check owner.pet; the other pet cases use it without a
                // check.
                if(this.owner.pet != null)
                    this.owner.pet.data.currentExp = value;
                break;

            case 12: // '\f'
                this.levelUpExp = value;
                break;

            case 31: // '\037'
                entry[1] = value;
                if(this.owner.pet != null)
                    this.owner.pet.data.levelUpExp = value;
                break;

            case 40: // '('
                entry[1] = value;
                // Pet mp and hp are deltas added to slots 24 and 23.
                this.owner.pet.data.values[24] += value;
                break;

            case 39: // '\''
                entry[1] = value;
                this.owner.pet.data.values[23] += value;
                break;

            case 4: // '\004'
                // The high 16 bits give the key and the low 16 the value; for example 0x00050064
                // gives key 5 and value 100.
                addAttributePair((short)(value >> 16), (short)(value & 65535));
                break;

            case 16: // '\020'
                entry[1] = value;
                // money is a delta here, and the entry reports the same delta.
                this.money += value;
                reported.addElement(entry);
                break;

            case 21: // '\025'
                this.vitalEnergy += value;
                entry[1] = value;
                reported.addElement(entry);
                break;

            case 30: // '\036'
                entry[1] = value;
                reported.addElement(entry);
                break;

            case 2: // '\002'
                this.currentExp = value;
                break;

            case 13: // '\r'
                // The new name is read from the stream and copied to both owner and this record.
                this.owner.name = stream.readUTF();
                this.name = this.owner.name;
                break;

            case 6: // '\006'
                this.title = stream.readUTF();
                GameWorld.titleNotice = 1;
                // Reports a String instead of an int[2], so callers must check each element's
                // type.
                reported.addElement("称号:" + this.title);
                break;

            case 29: // '\035'
                entry[1] = value;
                this.sectContribution += value;
                reported.addElement(entry);
                break;

            case 20: // '\024'
                entry[1] = value;
                this.bagSlots = (short)value;
                reported.addElement(entry);
                break;

            case 26: // '\032'
                // Always reports 0. lastText changes only when the id is found in a non-empty
                // itemNames.
                entry[1] = 0;
                String text;
                if(value != -1 && this.itemNames != null && this.itemNames.size() > 0 && (text = (String)this.itemNames.get(new Integer(value))) != null)
                    lastText = text;
                reported.addElement(entry);
                break;

            case 17: // '\021'
                // The whole event is skipped while the current screen has type 18.
                if(GameWorld.currentScreen != null && GameWorld.currentScreen.screenType == 18)
                    break;
                entry[1] = value;
                // The max is recomputed before adjustHp runs. entry[1] is filled but not added to
                // reported.
                this.values[13] = computeMaxHp();
                adjustHp(value);
                break;

            case 18: // '\022'
                if(GameWorld.currentScreen != null && GameWorld.currentScreen.screenType == 18)
                    break;
                entry[1] = value;
                this.values[14] = computeMaxMp();
                adjustMp(value);
                break;

            case 35: // '#'
                entry[1] = value;
                this.owner.pet.data.values[3] = value;
                this.owner.pet.data.refreshStats();
                petStatsChanged = true;
                break;

            case 23: // '\027'
                // The change is reported as a delta from the stored points, which are then
                // replaced.
                entry[1] = value - this.lifeSkillPoints[0];
                this.lifeSkillPoints[0] = (short)value;
                reported.addElement(entry);
                break;

            case 24: // '\030'
                entry[1] = value - this.lifeSkillPoints[1];
                this.lifeSkillPoints[1] = (short)value;
                reported.addElement(entry);
                break;

            case 25: // '\031'
                entry[1] = value;
                reported.addElement(entry);
                break;

            case 43: // '+'
                entry[1] = value;
                reported.addElement(entry);
                break;

            case 27: // '\033'
                // Reported as a delta from the stored attribute points before they are replaced.
                entry[1] = value - this.attributePoints;
                this.attributePoints = (short)value;
                reported.addElement(entry);
                break;

            case 33: // '!'
                entry[1] = value;
                // Pet stat events set a pet values slot, refresh the pet's stats at once, and also
                // mark it for the final recalculate.
                this.owner.pet.data.values[1] = value;
                this.owner.pet.data.refreshStats();
                petStatsChanged = true;
                break;

            case 34: // '"'
                entry[1] = value;
                this.owner.pet.data.values[2] = value;
                this.owner.pet.data.refreshStats();
                petStatsChanged = true;
                break;

            case 36: // '$'
                entry[1] = value;
                this.owner.pet.data.values[4] = value;
                this.owner.pet.data.refreshStats();
                petStatsChanged = true;
                break;

            case 37: // '%'
                entry[1] = value;
                this.owner.pet.data.values[5] = value;
                this.owner.pet.data.refreshStats();
                petStatsChanged = true;
                break;

            case 9: // '\t'
                this.values[2] = (short)value;
                statsChanged = true;
                break;

            case 22: // '\026'
                this.prestige += value;
                entry[1] = value;
                reported.addElement(entry);
                break;

            case 11: // '\013'
                this.values[5] = (short)value;
                statsChanged = true;
                break;

            case 8: // '\b'
                this.values[1] = (short)value;
                statsChanged = true;
                break;

            case 7: // '\007'
                this.values[3] = (short)value;
                statsChanged = true;
                break;

            case 19: // '\023'
                entry[1] = value;
                reported.addElement(entry);
                break;
            }
        }

        // Recalculates at most once per call, however many stat events arrived.
        if(statsChanged)
            recalculate(false);
        // Requires owner.pet, which any of the pet stat events already needed.
        if(petStatsChanged)
            this.owner.pet.data.recalculate(true);
        return reported;
    }

    /**
     * An unknown key adds a new two-column row at the end; a known key keeps the larger value. For
     * example, a stored 80 raised with 100 becomes 100, while 60 leaves 80.
     */
    public final void addAttributePair(short key, short value)
    {
        int index;
        if((index = indexOfAttribute(key)) == -1)
        {
            short grown[][] = new short[this.ranges.length + 1][2];
            System.arraycopy(this.ranges, 0, grown, 0, this.ranges.length);
            grown[grown.length - 1][0] = key;
            grown[grown.length - 1][1] = value;
            this.ranges = grown;
        } else
        if(this.ranges[index][1] < value)
            this.ranges[index][1] = value;
    }

    /**
     * Linear search that returns the first row with the key, or -1.
     */
    public final int indexOfAttribute(short key)
    {
        for(int i = 0; i < this.ranges.length; i++)
        {
            if(this.ranges[i][0] == key)
                return i;
        }

        return -1;
    }

    /**
     * An imageId above 2 uses the morph sprite when one exists. Otherwise job indexes appearances
     * and must be within its range.
     */
    public final void refreshAvatar()
    {
        // owner.palette is 0 only when the morph sprite is found.
        if(this.owner.imageId > 2)
        {
            PipSprite sprite;
            if((sprite = GameWorld.findSprite((short)6, this.owner.imageId)) != null)
            {
                this.owner.sprite = sprite;
                this.owner.palette = 0;
            } else
            {
                // Falls back to the same job and classIndex look as the imageId 2 or lower branch.
                this.owner.sprite = GameWorld.appearances[this.job];
                this.owner.palette = this.classIndex;
            }
        } else
        {
            this.owner.sprite = GameWorld.appearances[this.job];
            this.owner.palette = this.classIndex;
        }
    }

    /**
     * Orders the vector ascending by compareTo, using the same repeated swap scheme as sortBag.
     */
    public final void sortVector(Vector vector)
    {
        for(int i = 0; i < vector.size(); i++)
        {
            for(int j = i; j < vector.size(); j++)
            {
                Item2 item = (Item2)vector.elementAt(i);
                Item2 other = (Item2)vector.elementAt(j);
                if(item.compareTo(other) > 0)
                {
                    vector.setElementAt(item, j);
                    vector.setElementAt(other, i);
                }
            }
        }
    }

    /**
     * mode picks which bonus array receives each pair; any other mode reads the pairs and discards
     * them. The count is a signed byte.
     */
    public final void readCounters(DataInputStream stream, int mode)
        throws IOException
    {
        byte count = stream.readByte();
        for(int i = 0; i < count; i++)
        {
            byte index = stream.readByte();
            int amount = stream.readInt();
            if(mode == 0)
                addCounter(this.flatBonuses, index, amount);
            else
            if(mode == 1)
                addCounter(this.percentBonuses, index, amount);
            else
            if(mode == 2)
                addCounter(this.conditionalFlat, index, amount);
            else
            if(mode == 3)
                addCounter(this.conditionalPercent, index, amount);
            else
            if(mode == 4)
                addCounter(this.overrides, index, amount);
        }

    }

    /**
     * A null array or an index outside its bounds drops the amount.
     */
    private static void addCounter(int[] counters, int index, int amount)
    {
        if(counters != null && index >= 0 && index < counters.length)
            counters[index] += amount;
    }

    /**
     * Searches the bagEquipment list by slot. levelOnly selects a level match instead of the class
     * and level equip check. The result is sorted descending.
     */
    public final Item2[] getEquipmentForSlot(byte slot, boolean levelOnly, int atLevel)
    {
        // Only bagEquipment is searched, not the worn equipment array.
        Vector matches = new Vector();
        for(int i = 0; i < this.bagEquipment.size(); i++)
        {
            Item2 item = (Item2)this.bagEquipment.elementAt(i);
            if(levelOnly)
            {
                if(item.slot == slot && TextUtil.canEquipAtLevel(atLevel, item))
                    matches.addElement(item);
                continue;
            }
            if(item.slot == slot && TextUtil.canEquip(this.classIndex, this.level, item))
                matches.addElement(item);
        }

        Item2 result[] = new Item2[matches.size()];
        matches.copyInto(result);
        sortItems(result);
        return result;
    }

    /**
     * Puts the greatest element by compareTo first, giving descending order, by swapping whenever
     * a later element compares higher.
     */
    public static final void sortItems(Item2[] itemArray)
    {
        for(int i = 0; i < itemArray.length; i++)
        {
            for(int j = i + 1; j < itemArray.length; j++)
            {
                if(itemArray[j].compareTo(itemArray[i]) > 0)
                {
                    Item2 item = itemArray[i];
                    itemArray[i] = itemArray[j];
                    itemArray[j] = item;
                }
            }
        }
    }

    /**
     * Returns the count of the first match, searching namedItems, then items, then bagEquipment. It
     * does not add counts across lists, and gives 0 when nothing matches.
     */
    public final int getItemValue(int itemId)
    {
        // namedItems is searched first, so its count wins over an item with the same id in another
        // list.
        for(int i = 0; i < this.namedItems.size(); i++)
        {
            Item2 item;
            if((item = (Item2)this.namedItems.elementAt(i)).itemId == itemId)
                return item.count;
        }

        for(int i = 0; i < this.items.size(); i++)
        {
            Item2 item;
            if((item = (Item2)this.items.elementAt(i)).itemId == itemId)
                return item.count;
        }

        for(int i = 0; i < this.bagEquipment.size(); i++)
        {
            Item2 item;
            if((item = (Item2)this.bagEquipment.elementAt(i)).itemId == itemId)
                return item.count;
        }

        return 0;
    }

    // splits a packed int into its high 16 bits, bits 8-15, bits 1-6 and bit 0
    public final int[] decodeFlags(int packed)
    {
        // For example, 0x00030A05 gives 3, 10, 2 and 1. Bit 7 is dropped, and the short cast makes
        // a high half of 0x8000 or more negative.
        int[] fields = new int[4];
        fields[0] = (short)(packed >> 16 & 65535);
        fields[1] = packed >> 8 & 255;
        fields[2] = packed >> 1 & 63;
        fields[3] = packed & 1;
        return fields;
    }

    /**
     * Field 3 and any unknown field give an empty string; field 4 gives money as decimal text.
     */
    public final String getStringField(int field)
    {
        switch(field)
        {
        case 0: // '\0'
            return this.name;

        case 1: // '\001'
            return this.title;

        case 2: // '\002'
            return this.nickname;

        case 4: // '\004'
            return String.valueOf(this.money);

        case 3: // '\003'
        default:
            return "";
        }
    }

    /**
     * Indices below 38 and index 60 go to the superclass, and the others listed here come from
     * this class, its owner or GameWorld. An unlisted index gives 0.
     */
    public final int getStat(int index)
    {
        if(index < 38 || index == 60)
        {
            return super.getStat(index);
        }
        switch(index)
        {
        case 63: // '?'
            return this.owner.imageId;

        case 64: // '@'
            return this.owner.stateFlag;

        case 38: // '&'
            return this.currentExp;

        case 47: // '/'
            return this.experience;

        case 48: // '0'
            return this.attributePoints;

        case 39: // '\''
            return this.levelUpExp;

        case 57: // '9'
            // For example, money of 150000000 returns 99999999.
            if(this.money > 99999999L)
                return 99999999;
            else
                return (int)this.money;

        case 58: // ':'
            return GameWorld.globalStat;

        case 65: // 'A'
            return this.faction;

        case 45: // '-'
            return GameWorld.sharedStat;

        case 66: // 'B'
            return this.sectContribution;

        case 41: // ')'
            return this.rebirthCount;

        case 46: // '.'
            return this.job;

        case 42: // '*'
            return this.classIndex;

        case 43: // '+'
            return this.job2;

        case 40: // '('
            return this.prestige;

        case 52: // '4'
            return this.extraStats[0];

        case 53: // '5'
            return this.extraStats[1];

        case 54: // '6'
            return this.extraStats[2];

        case 55: // '7'
            return this.extraStats[3];

        case 56: // '8'
            return this.extraStats[4];

        case 44: // ','
            return this.bagSlots;

        case 51: // '3'
            return this.vitalEnergy;

        case 62: // '>'
            return this.owner.palette;

        case 49: // '1'
            return this.owner.getTileX();

        case 50: // '2'
            return this.owner.getTileY();

        case 60: // '<'
            return this.owner.palette;
        }
        return 0;
    }

}
