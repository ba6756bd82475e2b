/*
 * Holds one inventory entry of a game client. What identifies the entry depends on type: a
 * template-backed basic item, a name-keyed item, a prop, a piece of equipment with an attribute
 * table, money, or an empty slot. Entries are decoded by fromBytes, compared by equals and
 * compareTo, and written back by toPacket. They are rendered either as a name line by draw or, for
 * drawTooltip, as colour-tagged multi-line text by buildDescription and appendDetails.
 * Descriptions are fetched lazily: requestInfo parks the item in the static pendingItems table
 * under the request ID so takePending can hand it back when the reply arrives. Colours and
 * usability checks read the shared GameWorld.player profile.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// 游戏物品类：表示游戏中的物品（基本物品、道具、装备、金钱等）的数据、显示文本与相关操作
public final class Item2 {
	public int subId; // 物品子ID：当物品类型为装备(type==3)时，与itemId一起区分不同装备
	public String description; // 物品描述文本，从服务端获取的物品说明
	public static final String[] weaponTypeNames = { "剑", "刀", "匕首", "杖" }; // 武器类型名称数组：剑、刀、匕首、杖
	public boolean equipped; // 是否已装备到角色
	public short count; // 物品数量或强化值
	public byte type; // 物品类型：-1空位，0基本物品，1按名称标识的物品，2道具，3装备，99金钱
	public byte useFlags; // 使用标志：第1位表示可使用

	public boolean bound; // 是否已绑定
	public short[][] attributes; // 装备属性列表：二维数组[属性ID][属性值]，如攻防体命等加成
	public static final String[] slotNames = { "头部", "上身", "腿部", "披肩", "护腕", "护手", "副手", "主手", "鞋",
			"披风", "饰品", "法宝" }; // 装备槽位名称数组：头部、上身、腿部等部位
	public byte remainDays; // 剩余天数：限时物品的剩余有效天数(0不限时，-1已过期)
	public String name; // 物品名称（非基本物品）
	public byte[] data; // 字节数据
	public byte[] extraData; // 另一组字节数据
	public static final String[] armorTypeNames = { "布甲", "软皮", "硬皮" }; // 护具类型名称数组：布甲、软皮、硬皮
	public int amount; // 物品价格/金额(当type==99时表示金钱数量)
	public ActionTable template; // 物品模板：基本物品的名称与使用效果
	public short quality; // 物品品质：qualityColors的索引

	static {
		String[] qualityNames = { "劣质", "一般", "优良", "珍稀", "绝世", "传说" };
	}

	public Item2(byte type) {
		this.type = type;
	}

	/**
	 * Orders by type first, then equipment by slot and then quality, and every other type by
	 * itemId. For example, comparing an equipment piece in slot 7 against one in slot 2 gives 5,
	 * which places the slot 2 piece first.
	 */
	public final int compareTo(Item2 other) {
		if (other.type != this.type) {
			return this.type - other.type;
		} else if (other.type == 3 && this.type == 3) {
			return other.slot != this.slot ? this.slot - other.slot
					: this.quality - other.quality;
		} else {
			return other.type == this.type ? this.itemId - other.itemId : 0;
		}
	}

	public short durability; // 耐久度：装备的当前耐久度值
	public short maxDurability; // 最大耐久度
	private boolean infoRequested = false; // 是否已请求物品信息标志：避免重复请求

	/**
	 * Sends request 101 carrying the item ID. When the request is accepted (ID other than -1), it
	 * shows a loading placeholder, stores the item in pendingItems under that ID and sets
	 * infoRequested so later calls send nothing. A rejected request leaves the flag clear, so the
	 * next call tries again.
	 */
	public final void requestInfo() {
		if (!this.infoRequested) {
			int requestId;
			if ((requestId = GameWorld.sendRequest((short) 101,
					new Object[] {
							new Byte((byte) 3),
							new Integer(this.itemId),
							new Integer(0),
							new Byte((byte) 2)
					}, false, false)) != -1) {
				this.description = "正在读取物品信息...";
				pendingItems.put(new Integer(requestId), this);
				this.infoRequested = true;
			}
		}
	}

	public final boolean hasExpiry() {
		return this.remainDays != 0;
	}

	public final String getDescription() {
		// Basic items look up their template lazily, keyed by itemId narrowed to a byte, so only
		// the low eight bits of the ID take part in the lookup.
		if (this.type == 0 && this.template == null) {
			this.template = (ActionTable) templates.get(new Byte((byte) this.itemId));
		}

		// Only basic items and props carry a fetched description. If the request is rejected,
		// description stays null and null is returned.
		if (this.type != 0 && this.type != 2) {
			return "";
		} else {
			if (this.description == null) {
				this.requestInfo();
			}

			return this.description;
		}
	}

	/**
	 * Basic items take their label from the template, or a generic label plus the ID until the
	 * template is loaded. Empty slots and money return early, skipping both the count suffix and
	 * the width fitting.
	 */
	public final String getDisplayName(boolean withCount, int maxWidth) {
		String text;
		if (this.type == 0) {
			if (this.template == null) {
				text = "基本物品" + this.itemId;
			} else {
				text = this.template.label;
			}
		} else {
			if (this.type == -1) {
				return "无";
			}

			if (this.type == 99) {
				return "金钱:$ " + this.amount;
			}

			text = this.name;
		}

		// With counts, equipment gets no suffix. A positive count is shown as " + n", so 5 gives
		// "name + 5", while zero or a negative count is appended bare, so -2 gives "name-2".
		if (withCount) {
			if (this.type == 3) {
				text = text + "";
			} else if (this.count > 0) {
				text = text + " + " + this.count;
			} else {
				text = text + this.count;
			}
		}

		// A maxWidth of -1 skips fitting, as buildDescription and the script form of draw use.
		if (maxWidth != -1) {
			text = TextUtil.fitText(text, maxWidth);
		}

		return text;
	}

	public static final int[] qualityColors = new int[] { 12632256, 16777215,
			47872, 39423, 13058047, 16754688 }; // 物品品质颜色数组：灰色、白色、绿色、蓝色、紫色、橙色
	public static Hashtable templates = new Hashtable(); // 物品模板Hashtable：存储物品ID到模板ActionTable的映射

	/**
	 * highlighted overrides everything. Equipment the player cannot equip, but whose subId matches
	 * what sits in its slot, gets the same colour appendDetails uses for 失效. Everything else is
	 * coloured by quality, which must stay within 0..5 to index qualityColors.
	 */
	public final int getNameColor(boolean highlighted) {
		int color;
		if (highlighted) {
			color = 6383191;
		} else if (this.type == 3) {
			if (!TextUtil.canEquip(GameWorld.player.profile.classIndex,
					GameWorld.player.profile.level, this)
					&& GameWorld.player.profile.equipment[this.slot].subId == this.subId) {
				color = 16711680;
			} else {
				color = qualityColors[this.quality];
			}
		} else {
			color = qualityColors[this.quality];
		}

		return color;
	}

	public final void draw(Graphics graphics, int x, int y, boolean withCount,
			boolean showSlot, int width, boolean wrap, int bindMode) {
		graphics.setFont(GameScreen.smallFont);
		int color = this.getNameColor(false);
		// With showSlot the line becomes icon, five-pixel gap, "[", name, "]". width shrinks by
		// the icon, both gaps, both brackets and the one-pixel pad so the fitted name stays
		// between the brackets.
		if (showSlot) {
			x += 5;
			getEquipSheet().drawFrame(graphics, this.slot, x, y + 1, Graphics.LEFT | Graphics.TOP);
			x += getEquipSheet().getFrameWidth(this.slot) + 5;
			graphics.setColor(16777215);
			graphics.drawString("[", x, y, Graphics.LEFT | Graphics.TOP);
			x += GameScreen.smallFont.stringWidth("[") + 1;
			if (width != -1) {
				width -=
						getEquipSheet().getFrameWidth(this.slot) + 10
								+ GameScreen.smallFont.stringWidth("[")
								+ GameScreen.smallFont.stringWidth("]")
								+ 1;
			}
		}

		String text = this.getDisplayName(withCount, width);
		// Bind tags are added after getDisplayName has fitted the text, so they can run past
		// width. Mode 1 marks unbound bind-on-equip items; mode 2 marks any bind-on-pickup item.
		if (bindMode == 1 && !this.bound && this.bindType == 1) {
			text = text + "[装绑]";
		}

		if (bindMode == 2 && this.bindType == 2) {
			text = text + "[拾绑]";
		}

		if (wrap) {
			TextUtil.drawWrapped(graphics, text, x, y, width,
					GameScreen.lineHeight, true, false, color, true);
		} else {
			// The single-line path clips to the name box and then restores a full-screen clip, so
			// any clip the caller had set is not kept.
			graphics.setClip(x, y, width, GameScreen.lineHeight);
			GameWorld.drawText(graphics, text, x, y, Graphics.LEFT | Graphics.TOP, color);
			graphics.setClip(0, 0, GameWorld.screenWidth, GameWorld.screenHeight);
		}

		if (showSlot) {
			// The closing bracket follows the measured text width, bind tags included.
			x += GameScreen.smallFont.stringWidth(text) + 2;
			graphics.setColor(16777215);
			graphics.drawString("]", x, y, Graphics.LEFT | Graphics.TOP);
		}

	}

	/**
	 * Builds text in the inline markup used here, where "<c" plus a hex colour opens a coloured
	 * run and "</c>" closes it; every branch must close each run it opens.
	 */
	private String buildDescription(boolean withPrice) {
		StringBuffer buffer = new StringBuffer();
		switch (this.type) {
			case 0:
			case 1:
			case 2:
				buffer.append(
						"<c" + Integer.toHexString(this.getNameColor(false)) + ">");
				buffer.append(this.getDisplayName(false, -1));
				buffer.append("</c>");
				if (this.type == 2) {
					buffer.append(this.bound ? "\n已绑定" : "\n未绑定");
				}

				// Name-keyed items are skipped because getDescription returns an empty string for
				// them, which would add only a blank line.
				if (this.type != 1) {
					buffer.append("\n" + this.getDescription());
				}

				if (this.type == 2) {
					if (withPrice) {
						buffer.append("\n售价:" + TextUtil.formatMoney(this.amount));
					}

					if (this.note != null && !this.note.equals("")) {
						buffer.append(
								"\n<c" + Integer.toHexString(16729156) + ">");
						buffer.append(this.note);
						buffer.append("</c>");
					}
				}

				// Expiry text uses the colour of quality index 2 while days remain and the warning
				// colour once expired; for example, remainDays 3 gives 剩余时间：3天.
				if (this.hasExpiry()) {
					if (this.remainDays > 0) {
						buffer.append(
								"\n<c" + Integer.toHexString(47872) + ">");
					} else {
						buffer.append(
								"\n<c" + Integer.toHexString(16711680) + ">");
					}

					buffer.append(this.getExpiryText());
					buffer.append("</c>");
				}
				break;
			case 3:
				this.appendDetails(buffer, withPrice);
				break;
			case 99:
				buffer.append("金钱:" + TextUtil.formatMoney(this.amount));
				break;
			// Empty slots and unknown types yield an empty string.
			default:
				break;
		}

		return buffer.toString();
	}

	public final void drawTooltip(Graphics graphics, int x, int y,
			boolean focused, boolean withPrice, boolean defaultPosition) {
		String text = this.buildDescription(withPrice);
		String[] lines;
		// Wraps at nine tenths of the screen width (216 pixels on a 240-pixel screen). The lines
		// are copied into an Object array because drawBox takes one.
		Object[] lineArray =
				new Object[(lines = TextUtil.wrapText(text, GameWorld.screenWidth
						* 9 / 10, GameScreen.smallFont)).length];

		System.arraycopy(lines, 0, lineArray, 0, lines.length);
		// defaultPosition replaces the coordinates with -1, leaving placement to drawBox.
		if (defaultPosition) {
			x = -1;
			y = -1;
		}

		TextUtil.drawBox(graphics, x, y, lineArray, null, null, 0);
	}

	/**
	 * Keeps the given array itself and reorders it in place into ascending attribute ID by
	 * comparing every row with every other. For example, IDs 5, 2, 9 end as 2, 5, 9.
	 */
	public final void setAttributes(short[][] attributes) {
		this.attributes = attributes;

		for (int i = 0; i < this.attributes.length; ++i) {
			for (int j = 0; j < this.attributes.length; ++j) {
				if (this.attributes[j][0] > this.attributes[i][0]) {
					short[] swap = this.attributes[j];
					this.attributes[j] = this.attributes[i];
					this.attributes[i] = swap;
				}
			}
		}

	}

	/**
	 * Linear scan; a missing ID and a stored zero both return 0.
	 */
	public final short getAttribute(byte attributeId) {
		if (this.attributes == null) {
			return 0;
		} else {
			for (int i = 0; i < this.attributes.length; ++i) {
				if (this.attributes[i][0] == attributeId) {
					return this.attributes[i][1];
				}
			}

			return 0;
		}
	}

	/**
	 * An existing ID accumulates, and the short sum wraps on overflow (32767 plus 1 gives -32768).
	 * A new ID is appended as the last row and is not re-sorted. For example, [[120,5]] plus
	 * (120,3) and then (121,2) gives [[120,8],[121,2]].
	 */
	public final void addAttribute(byte attributeId, int value) {
		if (this.attributes == null) {
			this.attributes = new short[1][2];
			this.attributes[0][0] = attributeId;
			this.attributes[0][1] = (short) value;
			return;
		}

		for (int i = 0; i < this.attributes.length; ++i) {
			if (this.attributes[i][0] == attributeId) {
				this.attributes[i][1] += value;
				return;
			}
		}

		// Rows are moved by reference into an array one longer.
		short[][] grown = new short[this.attributes.length + 1][2];

		for (int i = 0; i < this.attributes.length; ++i) {
			grown[i] = this.attributes[i];
		}

		grown[this.attributes.length][0] = attributeId;
		grown[this.attributes.length][1] = (short) value;
		this.attributes = grown;
	}

	/**
	 * Builds an empty-slot placeholder (type -1) that still remembers its slot, so slot-based
	 * drawing keeps working; it displays as 无.
	 */
	public static final Item2 createWithSlot(byte slot) {
		Item2 item;
		(item = new Item2((byte) -1)).slot = slot;
		return item;
	}

	/**
	 * Identity depends on type: itemId for basic items and props, name for name-keyed items (so
	 * other.name must be non-null), and itemId plus subId for equipment. Empty slots and money
	 * never compare equal, not even to themselves.
	 */
	public final boolean equals(Object o) {
		if (o != null && o instanceof Item2) {
			Item2 other;
			if ((other = (Item2) o).type != this.type) {
				return false;
			} else {
				switch (other.type) {
					case 0:
						if (other.itemId == this.itemId) {
							return true;
						}

						return false;
					case 1:
						return other.name.equals(this.name);
					case 2:
						if (other.itemId == this.itemId) {
							return true;
						}

						return false;
					case 3:
						if (other.itemId == this.itemId
								&& other.subId == this.subId) {
							return true;
						}

						return false;
					default:
						return false;
				}
			}
		} else {
			return false;
		}
	}

	public static SpriteSheet equipSheet; // 装备素材资源引用：槽位图标素材

	/**
	 * Loads the shared slot icon sheet on first use and caches it in equipSheet.
	 */
	public static final SpriteSheet getEquipSheet() {
		if (equipSheet == null) {
			equipSheet = GameWorld.loadSheet("equips", false);
		}

		return equipSheet;
	}

	public byte bindType; // 绑定类型：1装备绑定，2拾取绑定
	public short reqLevel; // 需要等级
	public byte slot; // 装备槽位编号：对应slotNames数组索引，标识装备部位
	public int itemId; // 物品ID
	public int nameColor = 0; // 套装名称的显示颜色
	public String setName = ""; // 套装名称：用于统计已装备的同套装件数
	public String note; // 物品备注：额外说明信息

	/**
	 * Builds packet 33 from the action byte, the type tag, then the identity. Quantity follows for
	 * types 0 to 2. Equipment sends subId instead and ignores quantity, and empty slots or money
	 * send only the action byte.
	 */
	public final Packet toPacket(byte action, int quantity) throws IOException {
		Packet packet;
		(packet = new Packet((short) 33)).writeByte(action);
		switch (this.type) {
			case 0:
				packet.writeByte((byte) 0);
				packet.writeInt(this.itemId);
				packet.writeInt(quantity);
				break;
			case 1:
				packet.writeByte((byte) 1);
				packet.writeString(this.name);
				packet.writeInt(quantity);
				break;
			case 2:
				packet.writeByte((byte) 2);
				packet.writeInt(this.itemId);
				packet.writeInt(quantity);
				break;
			case 3:
				packet.writeByte((byte) 3);
				packet.writeInt(this.itemId);
				packet.writeInt(this.subId);
				break;
			default:
				break;
		}

		return packet;
	}

	/**
	 * The first byte picks the kind and the second is skipped. Kind 1 skips one more byte and
	 * reads a money amount; kinds 2 to 5 pass readItem the kind minus two; unknown kinds give
	 * null.
	 */
	public static final Item2 fromBytes(byte[] bytes) {
		DataInputStream input =
				new DataInputStream(new ByteArrayInputStream(bytes));
		Item2 item = null;

		// Any read error ends decoding and returns the item built so far, or null if none was
		// created.
		try {
			byte kind = input.readByte();
			input.readByte();
			switch (kind) {
				case 1:
					input.readByte();
					item = new Item2((byte) 99);
					item.amount = input.readInt();
					break;
				case 2:
					item = PlayerCharacter.readItem(input, (byte) 0);

					// The trailing description is optional: a missing one leaves whatever readItem
					// set, and an empty one is replaced by a fixed placeholder text.
					try {
						item.description = input.readUTF();
						if (item.description.equals("")) {
							item.description = "暂无说明信息";
						}
					} catch (Exception ignored) {
					}
					break;
				case 3:
					item = PlayerCharacter.readItem(input, (byte) 1);

					try {
						item.description = input.readUTF();
						if (item.description.equals("")) {
							item.description = "暂无说明信息";
						}
					} catch (Exception ignored) {
					}
					break;
				case 4:
					item = PlayerCharacter.readItem(input, (byte) 2);

					try {
						item.description = input.readUTF();
						if (item.description.equals("")) {
							item.description = "暂无说明信息";
						}
					} catch (Exception ignored) {
					}
					break;
				case 5:
					// Kind 5 reads no trailing description.
					item = PlayerCharacter.readItem(input, (byte) 3);
					break;
				default:
					break;
			}
		} catch (Exception ignored) {
		} finally {
			try {
				input.close();
			} catch (Exception ignored) {
			}
		}
		return item;
	}

	/**
	 * buildDescription and appendDetails call this only after hasExpiry. A value of 0, or any
	 * negative value other than -1, returns null.
	 */
	public final String getExpiryText() {
		if (this.remainDays > 0) {
			return "剩余时间：" + this.remainDays + "天";
		} else {
			return this.remainDays == -1 ? "已经过期" : null;
		}
	}

	/**
	 * An item is usable when it is equipped with bit 0 of useFlags set. A basic item is also
	 * usable when it meets its level requirement, has bit 0 set and already has its template.
	 * Within this class the template is filled only by getDescription, so a basic item reads as
	 * unusable until its description has been asked for.
	 */
	public final boolean isUsable() {
		return this.equipped && (this.useFlags & 1) != 0
				|| this.type == 0
						&& GameWorld.player.profile.level >= this.reqLevel
						&& this.template != null
						&& (this.useFlags & 1) != 0;
	}

	/**
	 * Only basic items act here, and their template must already be loaded.
	 */
	public final void use() {
		if (this.type == 0) {
			if (this.template.hp != 0) {
				int hp = this.template.hp;
				// With stat 36 above zero, the HP gain is first scaled by that percentage, then
				// reduced by whatever computeStat adds on top of the scaled value. For example, hp
				// 200 with stat 150 scales to 300; if computeStat returned 330, the gain would be
				// 270.
				if (GameWorld.player.profile.getStat(36) > 0) {
					int scaled = hp * GameWorld.player.profile.getStat(36) / 100;
					hp = scaled - (GameWorld.player.profile.computeStat(36, scaled) - scaled);
				}

				GameWorld.player.profile.adjustHp(hp);
			}

			if (this.template.mp != 0) {
				GameWorld.player.profile.adjustMp(this.template.mp);
			}

			// One use consumes one unit. At zero or below, the item leaves both its type's list
			// and changedItems, matched through equals.
			--this.count;
			if (this.count <= 0) {
				GameWorld.player.profile.getItemList(this.type)
						.removeElement(this);
				GameWorld.player.profile.changedItems.removeElement(this);
			}

		}
	}

	// 等待服务端返回物品信息的物品：请求ID -> 物品
	public static Hashtable pendingItems = new Hashtable();

	// 按请求ID取出并移除等待中的物品
	public static final Item2 takePending(int requestId) {
		// Removing the entry means a second reply with the same ID gets null.
		return (Item2) pendingItems.remove(new Integer(requestId));
	}

	public final void appendDetails(StringBuffer buffer, boolean withPrice) {
		// Same condition as the warning case in getNameColor.
		boolean unusable = !TextUtil.canEquip(
				GameWorld.player.profile.classIndex,
				GameWorld.player.profile.level, this)
				&& GameWorld.player.profile.equipment[this.slot].subId == this.subId;
		if (unusable) {
			buffer.append(
					"<c" + Integer.toHexString(16711680) + ">");
		} else {
			buffer.append(
					"<c" + Integer.toHexString(this.getNameColor(false)) + ">");
		}

		buffer.append(this.getDisplayName(true, -1));
		buffer.append("</c>");
		// slot must be within slotNames (0..11) and must index a valid entry of the profile's
		// equipment array.
		buffer.append("\n" + slotNames[this.slot]);
		buffer.append(this.bound ? "     已绑定" : "     未绑定");
		String typeLine;
		// Slot 7 is treated as the weapon slot, where attribute 127 indexes the weapon names
		// (0..3). Other slots use attribute 124 for armour names (0..2). An absent attribute gives
		// 0, the first name.
		if (this.slot != 7) {
			typeLine = "护具类型   " + armorTypeNames[this.getAttribute((byte) 124)];
		} else {
			typeLine = "武器类型   " + weaponTypeNames[this.getAttribute((byte) 127)];
		}

		if (unusable) {
			buffer.append(
					"\n<c" + Integer.toHexString(16711680) + ">");
		} else {
			buffer.append("\n");
		}

		buffer.append(typeLine);
		if (unusable) {
			buffer.append("</c>");
		}

		// Durability is shown only when a maximum exists, and in the warning colour once it
		// reaches zero.
		if (this.maxDurability > 0) {
			if (this.durability <= 0) {
				buffer.append(
						"\n<c" + Integer.toHexString(16711680) + ">");
			} else {
				buffer.append("\n");
			}

			buffer.append(
					"耐久:" + this.durability + "/" + this.maxDurability);
			if (this.durability <= 0) {
				buffer.append("</c>");
			}
		}

		// Weapons show a physical range (122 to 121) and a magic range (126 to 125), each only
		// when its first value is positive; other slots show defence from 120. IDs of 120 and up
		// are left out of the bonus list below.
		if (this.slot == 7) {
			if (this.getAttribute((byte) 122) > 0) {
				buffer.append(
						"\n物攻:" + this.getAttribute((byte) 122) + "-"
								+ this.getAttribute((byte) 121));
			}

			if (this.getAttribute((byte) 126) > 0) {
				buffer.append(
						"\n法攻:" + this.getAttribute((byte) 126) + "-"
								+ this.getAttribute((byte) 125));
			}
		} else if (this.getAttribute((byte) 120) > 0) {
			buffer.append("\n防御:" + this.getAttribute((byte) 120));
		}

		if (this.attributes != null) {
			// Bonuses with IDs under 120 are laid out two per line inside one colour run. An even
			// position opens the line and the run, an odd one closes it, and an odd total closes
			// the last open run. For example, three bonuses give "A+1  B+2</c>" and then "C+3
			// </c>".
			int shown = 0;

			for (int i = 0; i < this.attributes.length; ++i) {
				if (this.attributes[i][0] < 120) {
					if (shown % 2 == 0) {
						buffer.append(
								"\n<c" + Integer.toHexString(47872) + ">");
					} else {
						buffer.append(" ");
					}

					// The attribute ID indexes statLabels directly. Non-negative values get a plus
					// sign; negatives print their own minus.
					buffer.append(PlayerCharacter.statLabels[this.attributes[i][0]]);
					if (this.attributes[i][1] >= 0) {
						buffer.append("+" + this.attributes[i][1]);
					} else if (this.attributes[i][1] < 0) {
						buffer.append(String.valueOf(this.attributes[i][1]));
					}

					if (shown % 2 == 0) {
						buffer.append(" ");
					} else {
						buffer.append("</c>");
					}

					++shown;
				}
			}

			if (shown % 2 != 0) {
				buffer.append("</c>");
			}
		}

		if (this.reqLevel > GameWorld.player.profile.level) {
			buffer.append(
					"\n<c" + Integer.toHexString(16711680) + ">");
		} else {
			buffer.append("\n");
		}

		buffer.append("需要等级:" + this.reqLevel);
		if (this.reqLevel > GameWorld.player.profile.level) {
			buffer.append("</c>");
		}

		// Counts worn pieces with the same set name and inserts that count after the last "(". For
		// example, set "X(5)" with two worn pieces becomes X(2/5); without a "(" the name is shown
		// as is.
		if (this.setName.length() > 0) {
			Item2[] equipment = GameWorld.player.profile.equipment;
			int setCount = 0;

			for (int i = 0; i < equipment.length; ++i) {
				if (equipment[i].setName.equals(this.setName)) {
					++setCount;
				}
			}

			String setLine = this.setName;
			int bracket = this.setName.lastIndexOf('(');
			if (bracket > -1) {
				setLine =
						this.setName.substring(0, bracket + 1) + setCount + "/"
								+ this.setName.substring(bracket + 1);
			}

			buffer.append("\n<c" + Integer.toHexString(this.nameColor) + ">" + setLine + "</c>");
		}

		if (this.hasExpiry()) {
			if (this.remainDays > 0) {
				buffer.append(
						"\n<c" + Integer.toHexString(47872) + ">");
			} else {
				buffer.append(
						"\n<c" + Integer.toHexString(16711680) + ">");
			}

			buffer.append(this.getExpiryText());
			buffer.append("</c>");
		}

		if (withPrice) {
			buffer.append("\n售价:" + TextUtil.formatMoney(this.amount));
		}

		// An item the player cannot equip that already sits in its slot reads 失效 and returns;
		// otherwise 条件不足 is added.
		if (!TextUtil.canEquip(GameWorld.player.profile.classIndex,
				GameWorld.player.profile.level, this)) {
			if (GameWorld.player.profile.equipment[this.slot].subId == this.subId) {
				buffer.append(
						"\n<c" + Integer.toHexString(16711680) + ">失效</c>");
				return;
			}

			buffer.append(
					"\n<c" + Integer.toHexString(16711680) + ">条件不足</c>");
		}

	}

	public byte grade; // 物品等级：脚本读取的物品信息字段
	public short level; // 物品级别：脚本读取的物品信息字段

	/**
	 * The price is amount, the value shown after "售价:". The script op passes false; no use of
	 * true is known, so the flag changes nothing.
	 */
	public final int getPrice(boolean total) {
		return this.amount;
	}

	/**
	 * Script form of draw: the whole name with no width cut, no wrap and no bind tag.
	 * highlighted picks the highlight colour of getNameColor, which no other draw path passes.
	 */
	public final void draw(Graphics graphics, int x, int y, boolean withCount,
			boolean showSlot, boolean highlighted) {
		graphics.setFont(GameScreen.smallFont);
		if (showSlot) {
			x += 5;
			getEquipSheet().drawFrame(graphics, this.slot, x, y + 1, Graphics.LEFT | Graphics.TOP);
			x += getEquipSheet().getFrameWidth(this.slot) + 5;
			graphics.setColor(16777215);
			graphics.drawString("[", x, y, Graphics.LEFT | Graphics.TOP);
			x += GameScreen.smallFont.stringWidth("[") + 1;
		}

		// Passing -1 keeps the full name. The slot prefix and closing bracket are placed exactly
		// as in the other draw.
		String text = this.getDisplayName(withCount, -1);
		GameWorld.drawText(graphics, text, x, y, Graphics.LEFT | Graphics.TOP, this.getNameColor(highlighted));
		if (showSlot) {
			x += GameScreen.smallFont.stringWidth(text) + 2;
			graphics.setColor(16777215);
			graphics.drawString("]", x, y, Graphics.LEFT | Graphics.TOP);
		}
	}

}
