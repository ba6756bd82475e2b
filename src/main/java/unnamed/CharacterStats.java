/*
 * Turns a character's level, class, equipment and skill records into stat values. Each of the 38
 * stat slots has a base value plus flat, percent, conditional and override layers. recalculate
 * clears those layers and rebuilds them from the class tables, equipment attributes and kind-2
 * skill effects, then refreshStats recomputes max HP and MP and clamps the current values. read
 * fills skillsById and skillEffects, which applySkillEffects needs before any skill bonus can
 * apply.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class CharacterStats {
	
	/**
	 * Per-class tables with three entries each, indexed by classIndex, so resetBaseStats needs
	 * classIndex to be 0, 1 or 2.
	 */
	public static int[] classBaseDodge;
	public static int[] classBaseCrit;
	public static int[] classBaseHit;
	public static int[] classBasePhysicalAttack;
	public static int[] classBaseArmor;
	public static int[] classBaseSpellAttack;
	public static int[] classBaseSpellDefense;
	/**
	 * Set by read from the optional record header and shared by all instances.
	 */
	public static int dataVersion;
	/**
	 * Base value per stat id; slot 23 is current HP capped by slot 13, slot 24 current MP capped
	 * by 14, and 27 and 28 are the maximum physical and spell attack.
	 */
	public int[] values;
	public int[] flatBonuses;
	public int[] percentBonuses;
	public int[] conditionalFlat;
	public int[] conditionalPercent;
	/**
	 * Any nonzero override replaces the whole computed value of its stat.
	 */
	public int[] overrides;
	public short level;
	public String name;
	public int experience;
	public byte job;
	public byte formulaType;
	public byte classIndex;
	public int currentExp;
	public int levelUpExp;
	public short[][] ranges;
	// The copy of ranges that snapshotAttributes takes after the role data is read.
	public short[][] savedRanges;
	// The title chosen for the player or the pet; scripts and batch records 20 and 24 set it.
	public short titleId;
	public short[][] bonusTable;
	public Item2[] equipment;
	/**
	 * One row per distinct skill id from read: id, learned level, then the second and third bytes
	 * of that entry.
	 */
	public short[][] skillEffects;
	public Hashtable skillsById;
	public short attributePoints;
	/**
	 * Labels indexed by stat id; it has 39 entries, one more than the stat arrays.
	 */
	public static final String[] statLabels;
	
	public CharacterStats() {
		this.values = new int[38];
		this.flatBonuses = new int[38];
		this.percentBonuses = new int[38];
		this.conditionalFlat = new int[38];
		this.conditionalPercent = new int[38];
		this.overrides = new int[38];
		this.equipment = new Item2[12];
		this.skillsById = new Hashtable();
	}
	
	/**
	 * Stat 0 answers with the level and 60 with the class index; ids 1 to 37 go through
	 * computeStat, and larger ids yield 0.
	 */
	public int getStat(final int stat) {
		if (stat == 0) {
			return this.level;
		}
		if (stat == 60) {
			return this.classIndex;
		}
		if (stat < this.overrides.length) {
			return this.computeStat(stat, 0);
		}
		switch (stat) {
			case 48: {
				return 0;
			}
			default: {}
		}
		return 0;
	}
	
	/**
	 * Base 20 with flat 10 and percent 50 gives 30 * 150 / 100 = 45; integer division drops any
	 * remainder.
	 */
	public final int computeStat(int stat, final int delta) {
		if (this.overrides[stat] != 0) {
			return this.overrides[stat] + delta;
		}
		final int base = this.values[stat] + delta;
		// Maximum attack values share the bonuses of the base attack values
		if (stat == 27) {
			stat = 6;
		}
		if (stat == 28) {
			stat = 7;
		}
		return ((base + this.flatBonuses[stat]) * (100 + this.percentBonuses[stat])) / 100;
	}
	
	/**
	 * When current HP exceeds max, a base is solved back from max: max 200, no percent bonus and
	 * flat 10 gives base 190, so getStat(23) returns 200. Passing 0 only clamps.
	 */
	public final void adjustHp(final int amount) {
		this.values[23] += amount;
		if (this.getStat(23) > this.getStat(13)) {
			final int capped = this.getStat(13) * (100 - this.percentBonuses[23]) / 100
					- this.flatBonuses[23];
			this.values[23] = capped;
		}
	}
	
	public final void adjustMp(final int amount) {
		this.values[24] += amount;
		if (this.getStat(24) > this.getStat(14)) {
			final int capped = this.getStat(14) * (100 - this.percentBonuses[24]) / 100
					- this.flatBonuses[24];
			this.values[24] = capped;
		}
	}
	
	public final int computeMaxHp() {
		int result = 0;
		if (this.formulaType == 1) {
			result = (20 + this.level * 5) * this.level / 9 + this.getStat(2) * 7 - 11;
		} else {
			result = TextUtil.calcMaxHp(this.classIndex, this.getStat(2), this.getStat(3), this.getStat(1), this
					.getStat(4), this.getStat(5), this.level);
		}
		return result;
	}
	
	public final int computeMaxMp() {
		return TextUtil.calcMaxMp(this.classIndex, this.getStat(2), this.getStat(3), this.getStat(1),
				this.getStat(4), this.getStat(5), this.level);
	}
	
	/**
	 * The reset must come first because max HP and MP are computed from the rebuilt bonuses;
	 * levelOnly switches the equipment check to canEquipAtLevel.
	 */
	public final void recalculate(final boolean levelOnly) {
		this.resetBaseStats(levelOnly);
		this.refreshStats();
	}
	
	public final void resetBaseStats(final boolean levelOnly) {
		// Slot 0 is skipped because getStat answers it from level; zeroing every layer keeps
		// repeated calls from stacking bonuses.
		for (byte stat = 1; stat < 38; ++stat) {
			this.flatBonuses[stat] = (this.percentBonuses[stat] = (this.conditionalFlat[stat] = (
					this.conditionalPercent[stat] = (this.overrides[stat] = 0))));
		}
		// Minimum and maximum attack start from the same class value; refreshStats later spreads
		// them.
		this.values[6] = CharacterStats.classBasePhysicalAttack[this.classIndex];
		this.values[27] = CharacterStats.classBasePhysicalAttack[this.classIndex];
		this.values[7] = CharacterStats.classBaseSpellAttack[this.classIndex];
		this.values[28] = CharacterStats.classBaseSpellAttack[this.classIndex];
		this.values[10] = CharacterStats.classBaseArmor[this.classIndex];
		this.values[11] = CharacterStats.classBaseSpellDefense[this.classIndex];
		for (int i = 0; i < this.equipment.length; ++i) {
			final Item2 item = this.equipment[i];
			final boolean usable = !levelOnly ? TextUtil.canEquip(this.classIndex, this.level, item)
					: TextUtil.canEquipAtLevel(this.level, item);
			if (!usable) {
				continue;
			}
			for (byte stat = 1; stat < 38; ++stat) {
				this.flatBonuses[stat] += item.getAttribute(stat);
			}
			this.flatBonuses[10] += item.getAttribute((byte) 120);
			// Only a slot-7 item adds to the base attack pairs, using separate attributes for
			// minimum and maximum.
			if (item.slot != 7) {
				continue;
			}
			this.values[6] += item.getAttribute((byte) 122);
			this.values[27] += item.getAttribute((byte) 121);
			this.values[7] += item.getAttribute((byte) 126);
			this.values[28] += item.getAttribute((byte) 125);
		}
		// Group -1 applies effects of every group.
		this.applySkillEffects(-1);
	}
	
	/**
	 * For each known record of kind 2 whose flags[3] matches group, it reads the effect ids for
	 * the learned level (level 1 is row 0). Each id whose pair starts with 0 calls applyEffect
	 * with the skill id and level in levelStats, when that row's second value is 2, once per such
	 * id.
	 */
	public final void applySkillEffects(final int group) {
		if (this.skillEffects == null) {
			return;
		}
		for (int i = 0; i < this.skillEffects.length; ++i) {
			final LeveledRecord leveledRecord;
			if ((leveledRecord = this.findSkill(this.skillEffects[i][0])) != null && leveledRecord
					.kind == 2 && (group == -1 || group == leveledRecord.flags[3])) {
				final short[] effectIds = leveledRecord.levelEffects[this.skillEffects[i][1] - 1];
				for (int j = 0; j < effectIds.length; ++j) {
					final short[] levelStats;
					if (((short[]) LeveledRecord.pairs.elementAt(effectIds[j]))[0] == 0
							&& (levelStats = leveledRecord.levelStats[this.skillEffects[i][1] - 1])[1] == 2) {
						this.applyEffect(levelStats[2], levelStats[3], 1);
					}
				}
			}
		}
	}
	
	/**
	 * Tuples are type, stat, amount, mode, conditional; only type 0 changes stats, and an unknown
	 * skill does nothing. Modes 0 and 1 add amount times multiplier to the flat or percent layer;
	 * mode 2 stores amount unscaled as an override.
	 */
	public final void applyEffect(final int skillId, final int skillLevel, final int multiplier) {
		final LeveledRecord leveledRecord;
		if ((leveledRecord = this.findSkill(skillId)) == null) {
			return;
		}
		final short[][] extraTuples = LeveledRecord.getExtraTuples(leveledRecord, skillLevel);
		for (int i = 0; i < extraTuples.length; ++i) {
			switch (extraTuples[i][0]) {
				case 0: {
					final short amount = extraTuples[i][2];
					final short mode = extraTuples[i][3];
					final short stat = extraTuples[i][1];
					final short conditional = extraTuples[i][4];
					switch (mode) {
						case 0: {
							if (conditional == 0) {
								this.flatBonuses[stat] += amount * multiplier;
								// A drop in the flat HP bonus is offset in the base: a change of
								// -30 raises the base by 30, so current HP keeps its value and is
								// only clamped.
								if (stat == 23 && amount * multiplier < 0) {
									this.adjustHp(-amount * multiplier);
									continue;
								}
								if (stat == 24 && amount * multiplier < 0) {
									this.adjustMp(-amount * multiplier);
									continue;
								}
								// A lower max HP clamps current HP only when it now exceeds the
								// max.
								if (stat == 13 && amount * multiplier < 0) {
									if (this.getStat(23) > this.getStat(13)) {
										this.adjustHp(0);
									}
									continue;
								}
								if (stat == 14 && amount * multiplier < 0) {
									if (this.getStat(24) > this.getStat(14)) {
										this.adjustMp(0);
									}
								}
								continue;
							} else {
								// Conditional layers only accumulate here; computeStat does not
								// read them.
								this.conditionalFlat[stat] += amount * multiplier;
							}
							break;
						}
						case 1: {
							if (conditional == 0) {
								this.percentBonuses[stat] += amount * multiplier;
								if (stat == 13 && amount * multiplier < 0) {
									if (this.getStat(23) > this.getStat(13)) {
										this.adjustHp(0);
									}
									continue;
								}
								if (stat == 14 && amount * multiplier < 0) {
									if (this.getStat(24) > this.getStat(14)) {
										this.adjustMp(0);
									}
								}
								continue;
							} else {
								this.conditionalPercent[stat] += amount * multiplier;
							}
							break;
						}
						case 2: {
							this.overrides[stat] = amount;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Layout: a flag, then, if set, a skipped byte, dataVersion and a length-prefixed skill record
	 * block; then range pairs under a short count, then skill entries under a byte count.
	 */
	public final void read(final DataInputStream stream) throws IOException {
		if (stream.readBoolean()) {
			stream.readByte();
			CharacterStats.dataVersion = stream.readInt();
			final byte[] recordBytes = readBlock(stream, stream.readInt());
			LeveledRecord.loadRecords(recordBytes, this.skillsById);
		}
		this.ranges = new short[stream.readShort()][2];
		for (int i = 0; i < this.ranges.length; ++i) {
			this.ranges[i][0] = stream.readShort();
			this.ranges[i][1] = stream.readShort();
		}
		final byte count;
		final short[] skillIds = new short[count = stream.readByte()];
		final byte[] skillLevels = new byte[count];
		final byte[] thirdValues = new byte[count];
		final byte[] secondValues = new byte[count];
		final Vector seenIds = new Vector();
		final Vector firstIndices = new Vector();
		for (int j = 0; j < count; ++j) {
			skillIds[j] = stream.readShort();
			skillLevels[j] = stream.readByte();
			secondValues[j] = stream.readByte();
			thirdValues[j] = stream.readByte();
			// Only the first entry per skill id is kept; later duplicates are read to advance the
			// stream, then dropped.
			if (!seenIds.contains(new Integer(skillIds[j]))) {
				seenIds.addElement(new Integer(skillIds[j]));
				firstIndices.addElement(new Integer(j));
			}
		}
		this.skillEffects = new short[firstIndices.size()][4];
		for (int k = 0; k < firstIndices.size(); ++k) {
			final int index = ((Integer) firstIndices.elementAt(k)).intValue();
			this.skillEffects[k][0] = skillIds[index];
			this.skillEffects[k][1] = skillLevels[index];
			this.skillEffects[k][2] = secondValues[index];
			this.skillEffects[k][3] = thirdValues[index];
		}
	}
	
	/**
	 * Reads exactly length bytes in chunks of at most 8192, so 20000 bytes take at least three
	 * reads of 8192, 8192 and 3616. A short read just loops again, and end of stream throws
	 * EOFException.
	 */
	private static byte[] readBlock(final DataInputStream in, final int length) throws IOException {
		if (length < 0) {
			throw new IOException("Invalid record length");
		}
		final byte[] buffer = new byte[Math.min(length, 8192)];
		final ByteArrayOutputStream out = new ByteArrayOutputStream(buffer.length);
		int remaining = length;
		while (remaining > 0) {
			final int n = in.read(buffer, 0, Math.min(remaining, buffer.length));
			if (n < 0) {
				throw new EOFException();
			}
			out.write(buffer, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
	
	/**
	 * Slot 0 stays 0, slot 1 becomes 1 when value is below the skill's level parameter 5, and
	 * slots 2 and 3 hold codes chosen by source. Other sources below 1000 return all zeros; values
	 * from 1000 up are skill ids.
	 */
	public final int[] getEffectInfo(final int value, final int source, final int level) {
		final int[] info;
		(info = new int[4])[0] = 0;
		info[1] = 0;
		if (source == 1) {
			info[2] = 4;
			return info;
		}
		if (source == 3) {
			info[2] = 7;
			return info;
		}
		if (source == 4) {
			if (GameWorld.player.profile.equippedItem.template.entries.size() == 0) {
				info[2] = 1;
				return info;
			}
			final int[] action;
			// Action code 4 or 1 goes to slot 2; any other goes to slot 3 with 7 in slot 2.
			if ((action = (int[]) GameWorld.player.profile.equippedItem.template
					.entries.elementAt(0))[7] == 4 || action[7] == 1) {
				info[2] = action[7];
				return info;
			}
			info[2] = 7;
			info[3] = action[7];
			return info;
		} else {
			if (source < 1000) {
				return info;
			}
			final LeveledRecord skill;
			final short[] params = (skill = this.findSkill(source)).levelParams[level - 1];
			info[2] = 7;
			info[3] = 7;
			if (value < params[5]) {
				info[1] = 1;
				return info;
			}
			if (skill.hashBytes == null) {
				return info;
			}
			// Read unsigned: codes 1, 3 and 4 replace slot 2, codes 0, 2, 5 and 6 replace slot 3,
			// others leave 7 in both.
			switch (skill.hashBytes[1] & 0xFF) {
				case 1: case 3: case 4: {
					info[2] = (skill.hashBytes[1] & 0xFF);
					return info;
				}
				case 0: case 2: case 5: case 6: {
					info[3] = (skill.hashBytes[1] & 0xFF);
					return info;
				}
				default: {}
			}
			return info;
		}
	}
	
	public final LeveledRecord findSkill(final int id) {
		return (LeveledRecord) this.skillsById.get(new Integer(id));
	}
	
	/**
	 * Equal minimum and maximum physical attack are split by a twentieth: 20 becomes 19 and 21,
	 * while values below 20 split by 0 and stay equal.
	 */
	public final void refreshStats() {
		this.values[13] = this.computeMaxHp();
		this.values[14] = this.computeMaxMp();
		this.adjustHp(0);
		this.adjustMp(0);
		if (this.values[6] == this.values[27]) {
			final int spread = this.values[6] / 20;
			this.values[6] -= spread;
			this.values[27] += spread;
		}
	}
	
	static {
		CharacterStats.classBaseDodge = new int[] { 5, 10, 8 };
		CharacterStats.classBaseCrit = new int[] { 10, 15, 10 };
		CharacterStats.classBaseHit = new int[] { 97, 100, 103 };
		CharacterStats.classBasePhysicalAttack = new int[] { 20, 30, 26 };
		CharacterStats.classBaseArmor = new int[] { 15, 10, 5 };
		CharacterStats.classBaseSpellAttack = new int[] { 0, 0, 20 };
		CharacterStats.classBaseSpellDefense = new int[] { 5, 8, 15 };
		statLabels = new String[] { "级别", "力", "耐", "敏", "智", "精", "物理攻击", "法攻", "伤害", "法伤",
				"护甲", "法防", "治疗效果", "体力上限", "内力上限", "命中", "回避", "暴击", "预留1", "预留2",
				"预留3", "预留4", "预留5", "体力", "内力", "法命", "法闪", "物理攻击最大", "法术攻击最大",
				"行动力", "仇恨值", "失误次数", "体力变化依据体力上限", "物理减免", "法术减免", "反射",
				"加血减免", "吸血", "免爆" };
	}
}
