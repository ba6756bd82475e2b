package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class PlayerCharacter extends CharacterStats {
    // gathering and crafting points
    public short[] lifeSkillPoints = new short[2];
    public Vector items;
    public Vector equipment2;
    public Vector shopItems;
    public Vector tasks;
    public Hashtable stringTable;
    public String nickname = "";
    public String title = "";
    public byte job2;
    public int reputation;
    public int currentIndex = -1;
    public byte faction = (byte)-1;
    public int vitality;
    public boolean mapChanged = false;
    public int experience2;
    public Vector pets;
    public long money2;
    public Item2 equippedItem;
    public static final String[] guildRoleNames;
    public int[] extraStats = new int[5];
    public Walker owner;
    public static final String[] attributeNames;
    public static String lastText;
    public static final short[] levelThresholds;
    public int rebirthCount;
    public Vector changedItems;
    public short level2;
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
     * Parses a full character record in one fixed field order. Every read, including the skipped
     * ones, must match the sender's layout, or all later fields shift. The six 38-slot stat arrays
     * are reset first. owner must already be set. Any exception is only printed, so fields read
     * before the failure keep their new values and the rest keep their old ones.
     */
    public final void loadFromBytes(String name, byte[] data, boolean flag) {
        this.values = new int[38];
        flatBonuses = new int[38];
        percentBonuses = new int[38];
        conditionalFlat = new int[38];
        conditionalPercent = new int[38];
        overrides = new int[38];
        this.name = name;
        this.owner.name = name;
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
        DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
        try
        {
            this.job = datainputstream.readByte();
            if(this.job == 1 && !flag)
                this.owner.sprite = GameWorld.appearances[1];
            datainputstream.readShort();
            datainputstream.readByte();
            this.level = datainputstream.readShort();
            this.gold = datainputstream.readInt();
            this.money = datainputstream.readInt();
            this.money2 = datainputstream.readLong();
            this.experience2 = datainputstream.readInt();
            this.values[0] = this.level;
            // The stream carries these in the order 1, 3, 2, 4, 5, not in index order.
            this.values[1] = datainputstream.readShort();
            this.values[3] = datainputstream.readShort();
            this.values[2] = datainputstream.readShort();
            this.values[4] = datainputstream.readShort();
            this.values[5] = datainputstream.readShort();
            datainputstream.readLong();
            int k = datainputstream.readInt();
            int l = datainputstream.readInt();
            this.values[23] = k;
            this.values[24] = l;
            this.level2 = datainputstream.readShort();
            this.extraFlags = datainputstream.readShort();
            this.classIndex = datainputstream.readByte();
            // A classIndex outside any of the three base tables leaves those base stats unchanged.
            // setFaction below still runs with it.
            if(this.classIndex >= 0 && this.classIndex < classBaseStr.length && this.classIndex < classBaseVit.length && this.classIndex < classBaseAgi.length)
            {
                this.values[16] = classBaseStr[this.classIndex];
                this.values[17] = classBaseVit[this.classIndex];
                this.values[15] = classBaseAgi[this.classIndex];
            }
            setFaction(this.classIndex);
            read(datainputstream);
            for(int i1 = 0; i1 < this.lifeSkillPoints.length; i1++)
                this.lifeSkillPoints[i1] = datainputstream.readShort();

            // Templates are cleared and rebuilt before any bag entry is read, because readItem
            // type 0 looks each entry up in Item2.templates. Entries from an earlier load must not
            // survive.
            Item2.templates.clear();
            // Counts are signed bytes, so a count byte above 127 reads as negative and the loop
            // reads nothing.
            int newTemplateCount = datainputstream.readByte();
            for(int i = 0; i < newTemplateCount; i++)
            {
                ActionTable t = new ActionTable();
                t.kind = datainputstream.readByte();
                t.label = datainputstream.readUTF();
                t.price = datainputstream.readInt();
                t.reqLevel = (short) (datainputstream.readByte() & 0xff);
                int newTemplateEffectCount = datainputstream.readByte();
                for(int e = 0; e < newTemplateEffectCount; e++)
                {
                    int entryType = datainputstream.readByte();
                    // For type 1, attribute 23 goes to hp and every other attribute overwrites mp,
                    // so the last one read wins. Only types 1 and 9 carry a payload here; any
                    // other type reads nothing more.
                    if(entryType == 1)
                    {
                        int attr = datainputstream.readByte();
                        int val = datainputstream.readInt();

                        if(attr == 23)
                        {
                            t.hp = val;
                            continue;
                        }

                        t.mp = val;
                    }else if(entryType == 9)
                    {
                        t.addEntry(datainputstream.readInt(), datainputstream.readShort(), datainputstream.readByte(), datainputstream.readByte(), datainputstream.readInt(), datainputstream.readByte(), datainputstream.readByte(), datainputstream.readByte());
                    }
                }
                // Keyed by kind, so a repeated kind replaces the earlier template.
                Item2.templates.put(new Byte(t.kind), t);
            }

            int j1 = datainputstream.readShort();
            for(int i = 0; i < j1; i++)
            {
                Item2 item = readItem(datainputstream, (byte)3);
                // Entries that fail to parse or name a slot outside the equipment array are
                // dropped.
                if(item != null && item.slot >= 0 && item.slot < this.equipment.length)
                    this.equipment[item.slot] = item;
            }

            // After this loop no equipment slot is null. findItemInScope walks every slot and
            // dereferences it without a null check.
            for(int j = 0; j < this.equipment.length; j++)
            {
                if(this.equipment[j] == null)
                    this.equipment[j] = Item2.createWithSlot((byte)j);
            }

            // These lists are recreated before the four section readers run, because
            // applyItemChange appends to them and removes from changedItems.
            this.items = new Vector();
            this.equipment2 = new Vector();
            this.pets = new Vector();
            this.changedItems = new Vector();
            this.shopItems = new Vector();
            // Passing 1 keeps loaded entries out of changedItems, which only records when the mode
            // is 2. The returned vectors are dropped: entries reach the lists through
            // applyItemChange.
            readBagItems(datainputstream, false, 1);
            readSkillEntries(datainputstream, false, 1);
            readBuffEntries(datainputstream, false, 1);
            readPetEntries(datainputstream, false, 1);
            int newNoticeCount = datainputstream.readByte();
            for(int i = 0; i < newNoticeCount; i++)
            {
                int type = datainputstream.readInt();
                String id = datainputstream.readUTF();
                short msg = datainputstream.readShort();
                GameWorld.registerEntry("" + type, msg, id);
            }

            int messageCount = datainputstream.readByte();
            for(int i = 0; i < messageCount; i++)
            {
                int sender = datainputstream.readInt();
                String messageText = datainputstream.readUTF();
                GameWorld.registerName("" + sender, messageText);
            }

            // The array lengths of slotValues, flags and pairKeys fix how many values are read.
            // Resizing them changes the record layout.
            for(int i1 = 0; i1 < GameWorld.slotValues.length; i1++)
                GameWorld.slotValues[i1] = datainputstream.readShort();

            // Must run before the loop, which reads GameWorld.flagCount and writes GameWorld.flags.
            GameWorld.prepareFlags();
            for(int i = 0; i < GameWorld.flagCount; i++)
                GameWorld.flags[i] = datainputstream.readByte();

            snapshotAttributes();
            // 16 bytes holding 8 interleaved key/value pairs
            byte[] pairBytes = new byte[16];
            datainputstream.readFully(pairBytes);
            // With 16 bytes, at most 8 keys fit. A longer pairKeys array would index past the
            // buffer.
            for(int k1 = 0; k1 < GameWorld.pairKeys.length; k1++)
            {
                GameWorld.pairKeys[k1] = pairBytes[k1 * 2];
                GameWorld.pairValues[k1] = pairBytes[k1 * 2 + 1];
            }

            datainputstream.readUTF();
            this.nickname = datainputstream.readUTF();
            this.job2 = datainputstream.readByte();
            // Cleared before the optional title read. A failure there is swallowed and the title
            // keeps its previous value; the reads below still run.
            GameWorld.waitingForData = false;
            try
            {
                this.title = datainputstream.readUTF();
            }
            catch(Exception _ex) { }
            this.reputation = datainputstream.readInt();
            datainputstream.readByte();
            for(int k1 = 0; k1 < 5; k1++)
                this.extraStats[k1] = datainputstream.readInt();

            // Derived stats are rebuilt only after every section has been read.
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
                datainputstream.close();
            }
            catch(Exception _ex) { }
        }
    }
    static
    {
        String[] skillLabels = new String[2];
        skillLabels[0] = "采集";
        skillLabels[1] = "打造";
        skillLabels[0] = skillLabels[0].intern();
        skillLabels[1] = skillLabels[1].intern();

        // Must stay ascending, since levelForExp returns at the first threshold that is large
        // enough.
        levelThresholds = new short[] {
            40, 75, 110, 140, 170, 195, 220, 240, 260, 275, 
            285
        };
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
     * Maps itemId to name over lists 0 to 4. Lists 0 and 2 are both items, so it is walked twice.
     * A later list overwrites a name for the same id. Every list must be non-null.
     */
    public final void buildStringTable()
    {
        this.stringTable = new Hashtable();
        Vector v = getItemList(0);
        int i = v.size();
        for(int j = 0; j < i; j++)
        {
            Item2 temp = (Item2)v.elementAt(j);
            this.stringTable.put(new Integer(temp.itemId), temp.name);
        }

        Vector v2 = getItemList(1);
        int i2 = v2.size();
        for(int j2 = 0; j2 < i2; j2++)
        {
            Item2 temp2 = (Item2)v2.elementAt(j2);
            this.stringTable.put(new Integer(temp2.itemId), temp2.name);
        }

        Vector v3 = getItemList(2);
        int i3 = v3.size();
        for(int j3 = 0; j3 < i3; j3++)
        {
            Item2 temp3 = (Item2)v3.elementAt(j3);
            this.stringTable.put(new Integer(temp3.itemId), temp3.name);
        }

        Vector v4 = getItemList(3);
        int i4 = v4.size();
        for(int j4 = 0; j4 < i4; j4++)
        {
            Item2 temp4 = (Item2)v4.elementAt(j4);
            this.stringTable.put(new Integer(temp4.itemId), temp4.name);
        }

        Vector v5 = getItemList(4);
        int i5 = v5.size();
        for(int j5 = 0; j5 < i5; j5++)
        {
            Item2 temp5 = (Item2)v5.elementAt(j5);
            this.stringTable.put(new Integer(temp5.itemId), temp5.name);
        }
    }

    /**
     * Returns the 1-based position of the first threshold at or above i. For example, 100 gives 3,
     * since 110 is the first one at or above it, and 40 gives 1. -1 and anything above 285 give 0.
     */
    public static final int levelForExp(int i)
    {
        if(i == -1)
            return 0;

        for(int j = 0; j < levelThresholds.length; j++)
        {
            if(levelThresholds[j] >= i)
                return j + 1;
        }

        return 0;
    }

    /**
     * Only writes owner.palette. The faction field is set by event 42.
     */
    public final void setFaction(byte byte0)
    {
        this.owner.palette = byte0;
    }

    public static final Item2 readItem(DataInputStream datainputstream, byte byte0)
    {
        Item2 item = null;
        try
        {
            switch(byte0)
            {
            case 3: // '\003'
                item = new Item2((byte)3);
                item.itemId = datainputstream.readInt();
                item.subId = datainputstream.readInt();
                item.name = datainputstream.readUTF();
                datainputstream.readByte();
                item.reqLevel = (short)(datainputstream.readByte() & 255);
                item.quality = (short)(datainputstream.readByte() & 255);
                item.slot = datainputstream.readByte();
                item.maxDurability = datainputstream.readShort();
                item.status = datainputstream.readShort();
                item.amount = datainputstream.readInt();
                // The low two bits give the bind type and bit 7 the bound flag. Bits 2 to 6 are
                // not used here.
                byte byte2 = datainputstream.readByte();
                item.bindType = (byte)(byte2 & 3);
                item.bound = (byte2 & 128) != 0;
                datainputstream.readByte();
                short aword[][] = new short[datainputstream.readByte()][2];
                for(int l = 0; l < aword.length; l++)
                {
                    aword[l][0] = (short)datainputstream.readByte();
                    aword[l][1] = datainputstream.readShort();
                }

                item.setAttributes(aword);
                item.nameColor = datainputstream.readInt();
                item.setName = datainputstream.readUTF();
                item.remainDays = datainputstream.readByte();
                break;

            case 1: // '\001'
                item = new Item2((byte)1);
                item.itemId = datainputstream.readInt();
                item.name = datainputstream.readUTF();
                item.remainDays = datainputstream.readByte();
                item.count = datainputstream.readShort();
                item.quality = 1;
                break;

            case 2: // '\002'
                item = new Item2((byte)2);
                item.itemId = datainputstream.readInt();
                item.amount = datainputstream.readInt();
                item.name = datainputstream.readUTF();
                // Bit 0 marks equipped, bits 1 to 6 give flags (0 to 63), and bit 7 marks bound.
                byte byte3 = datainputstream.readByte();
                item.equipped = (byte3 & 1) != 0;
                item.useFlags = (byte)((byte3 & 126) >> 1);
                item.bound = (byte3 & 128) != 0;
                item.quality = datainputstream.readByte();
                item.remainDays = datainputstream.readByte();
                item.count = datainputstream.readShort();
                break;

            case 0: // '\0'
                item = new Item2((byte)0);
                byte byte4;
                if((byte4 = datainputstream.readByte()) > 0)
                {
                    item.extraData = new byte[byte4];
                    item.data = new byte[byte4];
                    datainputstream.read(item.extraData);
                    datainputstream.read(item.data);
                }
                item.useFlags = datainputstream.readByte();
                item.itemId = datainputstream.readByte() & 255;
                item.remainDays = datainputstream.readByte();
                item.count = datainputstream.readShort();
                // The id was masked to 0..255 on the line above, and the cast back to byte
                // restores the key used when the template was stored. For example, id 200 looks up
                // (byte)-56, which matches a template whose kind byte was -56. If no template is
                // registered, the next line throws NullPointerException, which this method does
                // not catch.
                item.template = (ActionTable) Item2.templates.get(new Byte((byte)item.itemId));
                item.amount = item.template.price;
                item.reqLevel = item.template.reqLevel;
                item.name = item.template.label;
                item.quality = 1;
                break;
            }
        }
        catch(IOException _ex)
        {
            _ex.printStackTrace();
            item = null;
        }
        // Null for an unknown type or an IOException.
        return item;
    }

    /**
     * flag selects a one-byte count instead of a short. Only entries with a non-zero count are
     * returned. The bag is re-sorted by itemId afterwards.
     */
    public final Vector readBagItems(DataInputStream datainputstream, boolean flag, int i)
        throws IOException
    {
        short word0;
        if(flag)
            word0 = datainputstream.readByte();
        else
            word0 = datainputstream.readShort();
        Vector vector = new Vector(word0);
        for(int j = 0; j < word0; j++)
        {
            Item2 item = readItem(datainputstream, (byte)0);
            applyItemChange(item, i, false);
            if(item.count != 0)
                vector.addElement(item);
        }

        sortBag();
        return vector;
    }

    public final Vector readSkillEntries(DataInputStream datainputstream, boolean flag, int i)
        throws IOException
    {
        short word0;
        if(flag)
            word0 = datainputstream.readByte();
        else
            word0 = datainputstream.readShort();
        Vector vector = new Vector(word0);
        for(int j = 0; j < word0; j++)
        {
            Item2 item = readItem(datainputstream, (byte)2);
            applyItemChange(item, i, false);
            if(item.count != 0)
                vector.addElement(item);
        }

        return vector;
    }

    public final Vector readBuffEntries(DataInputStream datainputstream, boolean flag, int i)
        throws IOException
    {
        short word0;
        if(flag)
            word0 = datainputstream.readByte();
        else
            word0 = datainputstream.readShort();
        Vector vector = new Vector(word0);
        for(int j = 0; j < word0; j++)
        {
            Item2 item = readItem(datainputstream, (byte)1);
            applyItemChange(item, i, false);
            if(item.count != 0)
                vector.addElement(item);
        }

        return vector;
    }

    public final Vector readPetEntries(DataInputStream datainputstream, boolean flag, int i)
        throws IOException
    {
        short word0;
        if(flag)
            word0 = datainputstream.readByte();
        else
            word0 = datainputstream.readShort();
        Vector vector = new Vector(word0);
        for(int j = 0; j < word0; j++)
        {
            // Unlike the other section readers, entries are returned whatever their count.
            Item2 item = readItem(datainputstream, (byte)3);
            applyItemChange(item, i, false);
            vector.addElement(item);
        }

        return vector;
    }

    /**
     * Merges one entry into its list. Non-pet entries match by itemId and have the count added,
     * and an entry left at zero or below is removed. A type 3 entry with a negative count removes
     * the match by id and subId. Other type 3 entries are appended as the same object. A new
     * non-pet entry is added as a copy only when its count is positive, and one with a count of
     * zero or less and no match is ignored. flag routes everything to list 4, and mode 2 also
     * records the change.
     */
    public final void applyItemChange(Item2 item, int i, boolean flag)
    {
        Item2 item1 = null;
        if(item.type != 3)
            item1 = findItemMatching(item, false, flag);
        if(item1 != null && item.type != 3)
        {
            item1.count += item.count;
            if(item1.count <= 0)
            {
                if(flag)
                    getItemList(4).removeElement(item1);
                else
                    getItemList(item.type).removeElement(item1);
                this.changedItems.removeElement(item1);
            }
        } else
        if(item.type == 3 && item.count < 0)
        {
            if((item1 = findItemMatching(item, false, flag)) != null)
            {
                if(flag)
                    getItemList(4).removeElement(item1);
                else
                    getItemList(item.type).removeElement(item1);
                this.changedItems.removeElement(item1);
            }
        } else
        if(item.type == 3)
        {
            if(flag)
                getItemList(4).addElement(item);
            else
                getItemList(item.type).addElement(item);
            if(i == 2)
                this.changedItems.addElement(item);
        } else
        if(item.count > 0)
        {
            Item2 item2 = new Item2(item.type);
            item2.itemId = item.itemId;
            item2.amount = item.amount;
            item2.name = item.name;
            item2.equipped = item.equipped;
            item2.useFlags = item.useFlags;
            item2.bound = item.bound;
            item2.count = item.count;
            item2.quality = item.quality;
            item2.remainDays = item.remainDays;
            item2.reqLevel = item.reqLevel;
            item2.data = item.data;
            item2.extraData = item.extraData;
            if(item.type == 0)
                item2.template = item.template;
            if(flag)
                getItemList(4).addElement(item2);
            else
                getItemList(item2.type).addElement(item2);
            if(i == 2)
                this.changedItems.addElement(item2);
        }
        GameWorld.inventoryChanged = true;
        String s;
        // The table is only topped up once it has been built and is non-empty, and never
        // overwrites an existing non-empty name.
        if(item != null && item.name != null && item.name.length() > 0 && this.stringTable != null && this.stringTable.size() > 0 && ((s = (String)this.stringTable.get(new Integer(item.itemId))) == null || s.length() <= 0))
            this.stringTable.put(new Integer(item.itemId), item.name);
    }

    public final Item2 findItem(Item2 item2)
    {
        return findItemMatching(item2, true, false);
    }

    public final Item2 findItemMatching(Item2 item2, boolean flag, boolean flag1)
    {
        return findItemInScope(item2, flag, true, flag1);
    }

    public final Item2 findItemInScope(Item2 item, boolean checkCount, boolean checkSubId, boolean shopFlag)
    {
        if(item == null)
            return null;
        // If shopItems is null, the search falls back to the list for the entry's type. subId is
        // only compared for type 3.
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
                targetList = equipment2;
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
                targetList = pets;
            for(int i = 0; targetList != null && i < targetList.size(); i++)
            {
                Item2 candidate;
                if((candidate = (Item2)targetList.elementAt(i)).itemId != item.itemId)
                    continue;
                if(checkSubId && candidate.subId != item.subId)
                    continue;
                return candidate;
            }

            // Outside shop mode, type 3 also searches equipped slots, skipping any whose type is
            // -1.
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

    public final void snapshotAttributes()
    {
        // System.arraycopy copies row references, so each savedRanges row is the same array as the
        // matching ranges row. In-place raises in addAttributePair show through both. Rows
        // appended later replace the ranges array and do not.
        this.savedRanges = new short[this.ranges.length][4];
        System.arraycopy(this.ranges, 0, this.savedRanges, 0, this.ranges.length);
    }

    /**
     * Types 0 and 2 share the items list, and any other type gives null.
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
            return this.equipment2;

        case 3: // '\003'
            return this.pets;

        case 4: // '\004'
            return this.shopItems;
        }
        return null;
    }

    /**
     * Any code not listed, including 0, maps to the first name.
     */
    public static final String getGuildRole(int i)
    {
        int j = 0;
        switch(i)
        {
        case -1: 
            j = 0;
            break;

        case 1: // '\001'
            j = 1;
            break;

        case 2: // '\002'
            j = 2;
            break;

        case 99: // 'c'
            j = 3;
            break;

        case 100: // 'd'
            j = 4;
            break;

        case -2: 
            j = 5;
            break;
        }
        return guildRoleNames[j];
    }

    /**
     * Sorts items ascending by itemId, in place.
     */
    public final void sortBag()
    {
        for(int i = 0; i < this.items.size(); i++)
        {
            for(int j = i; j < this.items.size(); j++)
            {
                Item2 item = (Item2)this.items.elementAt(i);
                Item2 item2 = (Item2)this.items.elementAt(j);
                if(item.itemId > item2.itemId)
                {
                    this.items.setElementAt(item2, i);
                    this.items.setElementAt(item, j);
                }
            }
        }
    }

    /**
     * Type 2 is skipped because it is the same list as type 0, and counting it would double the
     * total. shopItems is not counted.
     */
    public final int countItems()
    {
        int i = 0;
        for(int j = 0; j < 4; j++)
        {
            if(j == 2)
                continue;
            Vector v = getItemList(j);
            if(v != null)
                i += v.size();
        }

        return i;
    }

    public final ExtendedRecord findTask(int i, int j)
    {
        for(int i2 = 0; i2 < this.tasks.size(); i2++)
        {
            ExtendedRecord task = (ExtendedRecord)this.tasks.elementAt(i2);
            if(task.experience == i && task.levelCount == j)
                return task;
        }

        return null;
    }

    /**
     * Replaces any task with the same experience and levelCount pair and appends the new one at
     * the end. A task with flags 2 also replaces the owner's pet.
     */
    public final void setTask(ExtendedRecord t)
    {
        for(int i2 = 0; i2 < this.tasks.size(); i2++)
        {
            ExtendedRecord task = (ExtendedRecord)this.tasks.elementAt(i2);
            if(t.experience == task.experience && t.levelCount == task.levelCount)
                this.tasks.removeElement(task);
        }

        this.tasks.addElement(t);
        if(t.flags == 2)
        {
            Tag tag = new Tag(this.owner, (byte)4);
            this.owner.pet = tag;
            tag.data = t;
            tag.loadFromData();
        }
    }

    public final void loadTasks(byte[] data)
        throws IOException
    {
        if(this.tasks == null)
            this.tasks = new Vector();
        else
            this.tasks.removeAllElements();
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
        DataInputStream datainputstream;
        // The count is a signed short. A task whose load throws is still added, with whatever
        // fields it read.
        short word0 = (datainputstream = new DataInputStream(bytearrayinputstream)).readShort();
        for(int i = 0; i < word0; i++)
        {
            ExtendedRecord task = new ExtendedRecord();
            try
            {
                task.load(datainputstream);
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            this.tasks.addElement(task);
            if(task.flags == 2)
            {
                Tag tag = new Tag(this.owner, (byte)4);
                this.owner.pet = tag;
                tag.data = task;
                tag.loadFromData();
            }
        }

    }

    /**
     * Each event is a type byte and an int. Types 13 and 6 also carry a UTF string. The returned
     * vector holds int[2] of {type, value or delta} for the reported types, plus a String for a
     * title change. Cases 33 to 41 write through owner.pet, which must be set for them.
     */
    public final Vector readEvents(DataInputStream datainputstream)
        throws IOException
    {
        byte byte0 = datainputstream.readByte();
        Vector vector = new Vector();
        boolean flag = false;
        boolean flag1 = false;
        boolean flag2 = false;
        for(int i = 0; i < byte0; i++)
        {
            byte byte1 = datainputstream.readByte();
            int j = datainputstream.readInt();
            int ai[];
            (ai = new int[2])[0] = byte1;
            switch(byte1)
            {
            case 5: // '\005'
                if(GameWorld.player.imageId < 2);
                break;

            case 10: // '\n'
                this.values[4] = (short)j;
                flag = true;
                break;

            case 38: // '&'
                ai[1] = j - this.owner.pet.data.extraFlags;
                this.owner.pet.data.extraFlags = (short)j;
                break;

            case 1: // '\001'
                this.job = (byte)j;
                refreshAvatar();
                break;

            case 3: // '\003'
                this.classIndex = (byte)j;
                setFaction(this.classIndex);
                refreshAvatar();
                break;

            case 41: // ')'
                ai[1] = j;
                this.owner.pet.data.level = (short)j;
                this.owner.pet.data.refreshStats();
                vector.addElement(ai);
                break;

            case 15: // '\017'
                // Reports the level difference. For example, going from 20 to 23 gives 3. The
                // stored world map setting is dropped only when the level rises.
                ai[1] = j - this.level;
                if(j > this.level)
                    Settings.remove("worldMap");
                this.mapChanged = true;
                this.level = (short)j;
                vector.addElement(ai);
                break;

            case 42: // '*'
                this.faction = (byte)j;
                break;

            case 32: // ' '
                ai[1] = j;
                if(this.owner.pet != null)
                    this.owner.pet.data.gold = j;
                break;

            case 12: // '\f'
                this.money = j;
                break;

            case 31: // '\037'
                ai[1] = j;
                if(this.owner.pet != null)
                    this.owner.pet.data.money = j;
                break;

            case 40: // '('
                ai[1] = j;
                this.owner.pet.data.values[24] += j;
                break;

            case 39: // '\''
                ai[1] = j;
                this.owner.pet.data.values[23] += j;
                break;

            case 4: // '\004'
                // The int packs the attribute key in its high 16 bits and the value in its low 16.
                // For example, 0x00030010 gives key 3 and value 16.
                addAttributePair((short)(j >> 16), (short)(j & 65535));
                break;

            case 16: // '\020'
                ai[1] = j;
                this.money2 += j;
                vector.addElement(ai);
                break;

            case 21: // '\025'
                this.reputation += j;
                ai[1] = j;
                vector.addElement(ai);
                break;

            case 30: // '\036'
                ai[1] = j;
                vector.addElement(ai);
                break;

            case 2: // '\002'
                this.gold = j;
                break;

            case 13: // '\r'
                this.owner.name = datainputstream.readUTF();
                this.name = this.owner.name;
                break;

            case 6: // '\006'
                this.title = datainputstream.readUTF();
                GameWorld.titleNotice = 1;
                vector.addElement("称号:" + this.title);
                break;

            case 29: // '\035'
                ai[1] = j;
                this.vitality += j;
                vector.addElement(ai);
                break;

            case 20: // '\024'
                ai[1] = j;
                this.level2 = (short)j;
                vector.addElement(ai);
                break;

            case 26: // '\032'
                ai[1] = 0;
                String s;
                if(j != -1 && this.stringTable != null && this.stringTable.size() > 0 && (s = (String)this.stringTable.get(new Integer(j))) != null)
                    lastText = s;
                vector.addElement(ai);
                break;

            case 17: // '\021'
                // While the current screen has type 18, these events are ignored entirely.
                if(GameWorld.currentScreen != null && GameWorld.currentScreen.screenType == 18)
                    break;
                ai[1] = j;
                this.values[13] = computeAttackPower();
                adjustHp(j);
                break;

            case 18: // '\022'
                if(GameWorld.currentScreen != null && GameWorld.currentScreen.screenType == 18)
                    break;
                ai[1] = j;
                this.values[14] = computeDefense();
                adjustMp(j);
                break;

            case 35: // '#'
                ai[1] = j;
                this.owner.pet.data.values[3] = j;
                this.owner.pet.data.refreshStats();
                flag2 = true;
                break;

            case 23: // '\027'
                ai[1] = j - this.lifeSkillPoints[0];
                this.lifeSkillPoints[0] = (short)j;
                vector.addElement(ai);
                break;

            case 24: // '\030'
                ai[1] = j - this.lifeSkillPoints[1];
                this.lifeSkillPoints[1] = (short)j;
                vector.addElement(ai);
                break;

            case 25: // '\031'
                ai[1] = j;
                vector.addElement(ai);
                break;

            case 43: // '+'
                ai[1] = j;
                vector.addElement(ai);
                break;

            case 27: // '\033'
                ai[1] = j - this.extraFlags;
                this.extraFlags = (short)j;
                vector.addElement(ai);
                break;

            case 33: // '!'
                ai[1] = j;
                this.owner.pet.data.values[1] = j;
                this.owner.pet.data.refreshStats();
                flag2 = true;
                break;

            case 34: // '"'
                ai[1] = j;
                this.owner.pet.data.values[2] = j;
                this.owner.pet.data.refreshStats();
                flag2 = true;
                break;

            case 36: // '$'
                ai[1] = j;
                this.owner.pet.data.values[4] = j;
                this.owner.pet.data.refreshStats();
                flag2 = true;
                break;

            case 37: // '%'
                ai[1] = j;
                this.owner.pet.data.values[5] = j;
                this.owner.pet.data.refreshStats();
                flag2 = true;
                break;

            case 9: // '\t'
                this.values[2] = (short)j;
                flag = true;
                break;

            case 22: // '\026'
                this.experience2 += j;
                ai[1] = j;
                vector.addElement(ai);
                break;

            case 11: // '\013'
                this.values[5] = (short)j;
                flag = true;
                break;

            case 8: // '\b'
                this.values[1] = (short)j;
                flag = true;
                break;

            case 7: // '\007'
                this.values[3] = (short)j;
                flag = true;
                break;

            case 19: // '\023'
                ai[1] = j;
                vector.addElement(ai);
                break;
            }
        }

        // Stats are recalculated once after all events rather than once per event.
        if(flag)
            recalculate(false);
        if(flag2)
            this.owner.pet.data.recalculate(true);
        return vector;
    }

    /**
     * An unknown key is appended by growing ranges by one row. A known key only ever rises: pairs
     * (3,10) then (3,5) leave 10.
     */
    public final void addAttributePair(short word0, short word1)
    {
        int i;
        if((i = indexOfAttribute(word0)) == -1)
        {
            short aword0[][] = new short[this.ranges.length + 1][2];
            System.arraycopy(this.ranges, 0, aword0, 0, this.ranges.length);
            aword0[aword0.length - 1][0] = word0;
            aword0[aword0.length - 1][1] = word1;
            this.ranges = aword0;
        } else
        if(this.ranges[i][1] < word1)
            this.ranges[i][1] = word1;
    }

    public final int indexOfAttribute(short word0)
    {
        for(int i = 0; i < this.ranges.length; i++)
        {
            if(this.ranges[i][0] == word0)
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
        if(this.owner.imageId > 2)
        {
            PipSprite sprite;
            if((sprite = GameWorld.findSprite((short)6, this.owner.imageId)) != null)
            {
                this.owner.sprite = sprite;
                this.owner.palette = 0;
            } else
            {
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
     * Ascending by compareTo, whereas sortItems below orders descending.
     */
    public final void sortVector(Vector vector)
    {
        for(int i = 0; i < vector.size(); i++)
        {
            for(int j = i; j < vector.size(); j++)
            {
                Item2 item = (Item2)vector.elementAt(i);
                Item2 item2 = (Item2)vector.elementAt(j);
                if(item.compareTo(item2) > 0)
                {
                    vector.setElementAt(item, j);
                    vector.setElementAt(item2, i);
                }
            }
        }
    }

    /**
     * The mode picks the bonus array. Entries under any other mode are still consumed from the
     * stream but not stored.
     */
    public final void readCounters(DataInputStream datainputstream, int i)
        throws IOException
    {
        byte byte0 = datainputstream.readByte();
        for(int i2 = 0; i2 < byte0; i2++)
        {
            byte byte1 = datainputstream.readByte();
            int j = datainputstream.readInt();
            if(i == 0)
                addCounter(this.flatBonuses, byte1, j);
            else
            if(i == 1)
                addCounter(this.percentBonuses, byte1, j);
            else
            if(i == 2)
                addCounter(this.conditionalFlat, byte1, j);
            else
            if(i == 3)
                addCounter(this.conditionalPercent, byte1, j);
            else
            if(i == 4)
                addCounter(this.overrides, byte1, j);
        }

    }

    /**
     * Out-of-range indices and a null array are ignored, so a bad index cannot throw.
     */
    private static void addCounter(int[] counters, int index, int amount)
    {
        if(counters != null && index >= 0 && index < counters.length)
            counters[index] += amount;
    }

    /**
     * Searches the pets list by slot. flag selects a level match instead of the class and level
     * equip check. The result is sorted descending.
     */
    public final Item2[] getItemsByType(byte byte0, boolean flag, int i)
    {
        Vector vector = new Vector();
        for(int i2 = 0; i2 < this.pets.size(); i2++)
        {
            Item2 item = (Item2)this.pets.elementAt(i2);
            if(flag)
            {
                if(item.slot == byte0 && TextUtil.canEquipAtLevel(i, item))
                    vector.addElement(item);
                continue;
            }
            if(item.slot == byte0 && TextUtil.canEquip(this.classIndex, this.level, item))
                vector.addElement(item);
        }

        Item2 aitem[] = new Item2[vector.size()];
        vector.copyInto(aitem);
        sortItems(aitem);
        return aitem;
    }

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
     * Returns the count of the first match, searching equipment2, then items, then pets. It does
     * not add counts across lists, and gives 0 when nothing matches.
     */
    public final int getItemValue(int n)
    {
        for(int i2 = 0; i2 < this.equipment2.size(); i2++)
        {
            Item2 item;
            if((item = (Item2)this.equipment2.elementAt(i2)).itemId == n)
                return item.count;
        }

        for(int i2 = 0; i2 < this.items.size(); i2++)
        {
            Item2 item;
            if((item = (Item2)this.items.elementAt(i2)).itemId == n)
                return item.count;
        }

        for(int i2 = 0; i2 < this.pets.size(); i2++)
        {
            Item2 item;
            if((item = (Item2)this.pets.elementAt(i2)).itemId == n)
                return item.count;
        }

        return 0;
    }

    // splits a packed int into its high 16 bits, bits 8-15, bits 1-6 and bit 0
    public final int[] decodeFlags(int i)
    {
        int[] ai = new int[4];
        // Cast to short, so a set bit 31 gives a negative value. For example, 0x00050A07 gives {5,
        // 10, 3, 1}. Bit 7 falls in no field.
        ai[0] = (short)(i >> 16 & 65535);
        ai[1] = i >> 8 & 255;
        ai[2] = i >> 1 & 63;
        ai[3] = i & 1;
        return ai;
    }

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
            return String.valueOf(this.money2);

        case 3: // '\003'
        default:
            return "";
        }
    }

    public final int getStat(int index)
    {
        // Indices below 38, including negative ones, and index 60 go to the base class. Unlisted
        // indices give 0.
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
            return this.gold;

        case 47: // '/'
            return this.experience;

        case 48: // '0'
            return this.extraFlags;

        case 39: // '\''
            return this.money;

        case 57: // '9'
            // Capped to fit the display. For example, 150000000 reads as 99999999.
            if(this.money2 > 99999999L)
                return 99999999;
            else
                return (int)this.money2;

        case 58: // ':'
            return GameWorld.globalStat;

        case 65: // 'A'
            return this.faction;

        case 45: // '-'
            return GameWorld.sharedStat;

        case 66: // 'B'
            return this.vitality;

        case 41: // ')'
            return this.rebirthCount;

        case 46: // '.'
            return this.job;

        case 42: // '*'
            return this.classIndex;

        case 43: // '+'
            return this.job2;

        case 40: // '('
            return this.experience2;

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
            return this.level2;

        case 51: // '3'
            return this.reputation;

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
