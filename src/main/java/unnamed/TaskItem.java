package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * List entry filled from a packet by load, or copied from another item by copyFrom.
 */
public final class TaskItem extends Actor {
	public int kind;

	public int itemId;

	public static int selectedId;

	public boolean marked;

	public String subtitle;

	public String statusText;

	public byte badgeKind;

	public boolean hasAlert;

	public byte style;

	public byte mode;

	public boolean enabled;

	public boolean unknown;

	public Tag child;

	public int extraId;

	public int extraLevel;

	public String extraName;

	public int extraValue;

	public short extraScore;

	public static boolean highlighting;

	public byte layer;

	public TaskItem(byte type) {
		super(type);
		this.marked = false;
		this.subtitle = "";
		this.statusText = "";
		this.layer = 5;
	}

	public final void paintItem(Graphics g) {
		int h = GameScreen.lineHeight;

		if (state == 3) {
			if (animState >= action.length) {
				animState = animState;
			}
			frameId = action[animState][frameIndex][0];
		} else {
			if ((frameTable == null) || (frameTable.length <= 0))
				return;
			frameId = frameTable[frameIndex][0];
		}

		paintWithOffset(g, h);
	}

	public final void paintWithOffset(Graphics g, int h) {
		int fontHeight = 0;
		String desc = "";

		// Text sits above the sprite, centred on frame 0's width. A 40 px label on a 24 px sprite
		// starts 8 px left of posX minus marginX.
		textY = posY - GameState.marginY - sprite.getHeight(0);
		int labelW = GameScreen.defaultFont.stringWidth(label);
		textX = posX - GameState.marginX - ((labelW - sprite.getWidth(0)) >> 1);

		// Text is drawn only when needsRedraw is set. The badge, sprite and overlays are drawn on
		// every call.
		if (needsRedraw) {
			// In viewMode 1 only the selected item shows its text.
			if (GameState.viewMode != 1 || itemId == selectedId) {
				g.setFont(GameScreen.defaultFont);

				if (itemId == selectedId) {
					String lab = marked ? (label + "*") : label;
					GameState.drawTextLine(g, lab, textX, textY, 36, 255, textColor);
				} else {
					String lab = marked ? (label + "*") : label;
					GameState.drawTextLine(g, lab, textX, textY, 36, textColor);
				}

				// labelMode 0 shows the subtitle in angle brackets, labelMode 1 shows statusText,
				// and any other mode shows no second line.
				if (GameState.labelMode == 0) {
					if (!subtitle.equals("")) {
						desc = "<" + subtitle + ">";
					}
				} else if (GameState.labelMode == 1) {
					desc = statusText;
				}

				// Second line above the label
				if (!desc.trim().equals("")) {
					// Growing h keeps the overlay drawn later above both lines of text.
					h += GameScreen.lineHeight;
					textY -= GameScreen.lineHeight - 2;
					textX = posX - GameState.marginX
							- ((GameScreen.defaultFont.stringWidth(desc) - sprite.getWidth(0)) >> 1);

					GameState.drawTextLine(g, desc, textX, textY, 36, textColor);
				}
			}

			needsRedraw = false;
		}

		if (badgeKind == 1) {
			textY -= GameScreen.defaultFont.getHeight() + 6;

			// Bob the badge up and down
			textY = (int) (textY + (GameState.animClock / 3L % 2L) * 2L);

			// desc is empty when no text was drawn in this call, so the label width decides the
			// position.
			int w2 = GameScreen.defaultFont.stringWidth(desc);

			int w = labelW > w2 ? labelW : w2;
			GameScreen.drawSprite(g, (byte) 3, textX + ((w - 4) >> 1), textY);
		}

		if (state == 1) {
			sprite.setState(mode);
		}
		if (itemId == selectedId) {
			// Set only around super.paintItem, so the base drawing can tell the selected item
			// apart.
			highlighting = true;
		}

		if (state != 3) {
			shadowLevel = frameTable[frameIndex][2] > 0 ? (byte) 2 : (byte) 0;
		}

		super.paintItem(g);

		highlighting = false;

		if ((overlayId != -1) && (state == 1)) {
			int[] map = GameScreen.getMenuIds(overlayId);
			if (map != null) {
				// A three-entry map cycles through all three frames; otherwise only the first two
				// are used.
				if (map.length == 3) {
					GameState.cursorSprite.drawFrame(g,
							map[(int) (GameState.animClock / 3L % 3L)],
							posX - GameState.marginX + (sprite.getWidth(frameId) >> 1),
							posY - GameState.marginY - sprite.getHeight(frameId) - h, 33);
				} else {
					GameState.cursorSprite.drawFrame(g,
							map[(int) (GameState.animClock / 3L % 2L)],
							posX - GameState.marginX + (sprite.getWidth(frameId) >> 1),
							posY - GameState.marginY - sprite.getHeight(frameId) - h, 33);
				}
			}

		}

		if ((state == 1) && (hasAlert)) {
			GameState.badgeSprite.drawFrame(g, 8, posX - GameState.marginX - GameState.badgeSprite.getHeight(8),
					posY - GameState.marginY - sprite.getHeight(frameId), 20);
		}

	}

	/**
	 * Copies display state from other. With full set, position and motion are copied or reset too.
	 */
	public final void copyFrom(TaskItem other, boolean full) {
		this.needsRedraw = true;
		this.state = other.state;
		this.itemId = other.itemId;
		this.label = other.label;
		short lastId = this.imageId;
		this.imageId = other.imageId;

		// moved records whether the image id changed.
		if (lastId == this.imageId) {
			this.moved = false;
		} else {
			this.moved = true;
		}

		this.textColor = other.textColor;
		this.iconSprite = other.iconSprite;
		this.iconType = other.iconType;
		this.iconFrames = other.iconFrames;
		this.iconId = other.iconId;
		this.overlayId = other.overlayId;
		this.hasAlert = other.hasAlert;
		// This is other's mode. setMode applies it after the sprite is chosen, so the sprite state
		// follows the new mode.
		byte lastMode = other.mode;
		this.badgeKind = other.badgeKind;
		this.subtitle = other.subtitle;
		this.statusText = other.statusText;
		this.rarity = other.rarity;
		this.dirty = true;
		this.extraId = other.extraId;
		this.extraLevel = other.extraLevel;
		this.extraName = other.extraName;
		this.extraValue = other.extraValue;

		if (this.child == null) {
			if (other.extraId != 0) {
				this.child = new Tag(this, (byte) 4);
				this.child.levelId = other.extraId;
				this.child.rank = other.extraLevel;
				this.child.label = other.extraName;
				this.child.index = other.extraValue;
				this.child.score = other.extraScore;
				this.child.posX = other.posX;
				this.child.posY = other.posY;
			}
		} else if (other.extraId != 0) {
			// The child tag is rebuilt when the extra id or level changes. Otherwise only its
			// text, value, score and position are refreshed. An extra id of 0 removes it.
			if ((this.child.levelId != other.extraId)
					|| (this.child.rank != other.extraLevel)) {
				if ((this.child.levelId != other.extraId)
						|| (this.child.rank != other.extraLevel)) {
					this.child = null;
					this.child = new Tag(this, (byte) 4);
					this.child.levelId = other.extraId;
					this.child.rank = other.extraLevel;
					this.child.label = other.extraName;
					this.child.index = other.extraValue;
					this.child.score = other.extraScore;
					this.child.posX = other.posX;
					this.child.posY = other.posY;
				}
			} else {
				this.child.label = other.extraName;
				this.child.index = other.extraValue;
				this.child.score = other.extraScore;
				this.child.posX = other.posX;
				this.child.posY = other.posY;
			}
		} else {
			this.child = null;
		}

		if (other.iconId != 0) {
			this.iconFlagA = other.iconFlagA;
			this.iconFlagB = other.iconFlagB;
			this.iconId = other.iconId;
		} else {
			this.iconFlagA = 0;
			this.iconFlagB = 0;
			this.iconId = 0;
		}

		if ((other.offsetX == 0) && (other.offsetY == 0)) {
			this.offsetX = 0;
			this.offsetY = 0;
		} else {
			this.offsetX = other.offsetX;
			this.offsetY = other.offsetY;
		}

		this.layer = other.layer;

		if (this.state == 1) {
			// Mode -1 uses sprites[4]. Otherwise other's sprite is used, or a level sprite picked
			// by imageId, where ids outside 0 and 1 fall back to 0.
			if (lastMode == -1) {
				this.sprite = GameState.sprites[4];
			} else {
				this.sprite = other.sprite;
				if (this.sprite == null) {
					this.sprite = GameState.levelSprites[((this.imageId >= 0) && (this.imageId < 2) ? this.imageId
							: 0)];
				}
			}

			setAnimation((byte) 0, animState, true);
		} else if (this.sprite == null) {
			this.sprite = GameState.sprites[5];
			setAction(Actor.ACTION_IDLE);
		}

		setMode(lastMode);

		this.kind = other.kind;

		if (full) {
			this.sourceFlags = other.sourceFlags;
			this.posX = other.posX;
			this.posY = other.posY;

			// A non-zero worldState shifts posX by half the width. Zero parks the item at -1, -1.
			if (GameState.worldState != 0) {
				this.posX += getWidth() >> 1;
			} else {
				this.posX = -1;
				this.posY = -1;
			}

			this.animState = 3;

			this.pathCache = null;
		}
	}

	public final void setMode(byte value) {
		if (value != this.mode) {
			this.mode = value;
			if (this.sprite != null) {
				this.sprite.setState(this.mode == -1 ? 0 : this.mode);
			}
		}

		// An imageId above 2 swaps in the sprite found in group 6 and resets mode to 0. This runs
		// even when the mode is unchanged.
		if (this.imageId > 2) {
			PipSprite sprite = GameState.findSprite((short) 6, this.imageId);
			if (sprite != null) {
				this.sprite = sprite;
				this.mode = 0;
			}
		}
	}

	/**
	 * Fields must be read in the order the sender writes them.
	 */
	public final void load(Packet packet) {
		this.unknown = false;
		this.textColor = -1;
		this.extraId = 0;
		this.extraLevel = 0;
		this.extraName = null;
		this.extraValue = 0;

		this.itemId = packet.readInt();
		this.state = packet.readByte();
		this.imageId = 0;
		this.iconType = 0;
		int sourceWord = packet.readInt();
		// The low 16 bits are flags and the high 16 bits a sort field. For 0x00018000, sortField
		// is 1 and the flags are -32768.
		this.sourceFlags = (short) (sourceWord & 0xFFFF);
		sourceWord >>= 16;
		int sortField = sourceWord & 0xFFFF;
		int position = packet.readInt();
		// x is in the high half and y in the low half. For 0x00640032, posX is 100 and posY is 50.
		this.posX = position >> 16 & 0xFFFF;
		this.posY = position & 0xFFFF;
		this.hasAlert = packet.readBoolean();

		// Negative flags mean the overlay and mode bytes are absent.
		if (this.sourceFlags >= 0) {
			this.overlayId = packet.readByte();
			this.mode = packet.readByte();
		}

		// Full details follow only with a non-zero sort field and non-negative flags. Otherwise
		// the item is looked up among known items.
		if ((sortField != 0) && (this.sourceFlags >= 0)) {
			this.unknown = true;
			this.label = packet.readString();
			this.imageId = (short) (packet.readByte() & 0xFF);
			this.kind = packet.readShort();
			this.badgeKind = packet.readByte();
			this.subtitle = packet.readString();
			this.rarity = packet.readByte();
			this.animState = 3;
			this.dirty = true;
			this.pathCache = null;
			// Skipped byte
			packet.readByte();
			// A packet that ends early keeps the fields read so far and still returns.
			try {
				this.statusText = packet.readString();
				this.textColor = packet.readInt();
				if (this.state == 1) {
					short imgId = packet.readShort();
					if (imgId > 2) {
						this.imageId = imgId;
					}

					this.iconType = packet.readShort();
					packet.readInt();

					if (this.iconType == 0) {
						this.iconSprite = null;
					} else if (this.iconType == 1) {
						this.iconSprite = GameState.sprites[7];
					}

					boolean hasExtra = packet.readBoolean();
					if (hasExtra) {
						this.extraId = packet.readInt();
						this.extraLevel = packet.readInt();
						this.extraName = packet.readString();
						this.extraValue = packet.readInt();
						this.extraScore = packet.readShort();
					} else {
						this.extraId = 0;
					}

					int another = packet.readInt();
					if (another > 0) {
						// Bit 16 is flag A, bit 24 is flag B, and the cast keeps the low 16 bits
						// as the id. For 0x01010005 both flags are 1 and the id is 5.
						this.iconFlagA = (byte) (another >> 16 & 0x1);
						this.iconFlagB = (byte) (another >> 24 & 0x1);
						this.iconId = (short) (another & 0xFFFFFF);
						this.iconFrames = null;
					} else {
						this.iconFlagA = 0;
						this.iconFlagB = 0;
						this.iconId = 0;
						this.iconFrames = null;
					}

					setAction(packet.readInt());
					this.layer = packet.readByte();
				} else {
					resetFields();
				}

				if (this.state == 1) {
					if (this.mode == -1) {
						this.sprite = GameState.sprites[4];
					} else {
						this.sprite = GameState.levelSprites[(this.imageId >= 0)
								&& (this.imageId < 2) ? this.imageId : 0];
					}

					setAnimation((byte) 0, animState, true);
				} else if (this.sprite == null) {
					this.sprite = GameState.sprites[5];
					setAction(Actor.ACTION_IDLE);
				}

				if (GameState.worldState != 0) {
					this.posX += getWidth() >> 1;
				} else {
					this.posX = -1;
					this.posY = -1;
				}
			} catch (Exception ex) {
			}
			return;
		}

		TaskItem cached = GameState.findItem(itemId);
		// An item that is not known gets a placeholder label, level sprite 0 and a hidden action.
		if (cached == null) {
			this.unknown = true;
			this.label = "未知";
			this.imageId = 0;
			this.sprite = GameState.levelSprites[0];
			this.kind = 1;
			setAction(Actor.ACTION_HIDDEN);
			if (GameState.worldState == 0) {
				this.posX += getWidth() >> 1;
			} else {
				this.posX = -1;
				this.posY = -1;
			}
			this.badgeKind = 0;
			this.subtitle = "";
			this.rarity = 0;
			this.animState = 3;
			this.dirty = true;
			this.pathCache = null;
		}
	}

	private void resetFields() {
		this.iconType = 0;
		this.iconSprite = null;
		this.extraId = 0;
		this.iconFlagA = 0;
		this.iconFlagB = 0;
		this.iconId = 0;
		this.iconFrames = null;
		setAction(0);
		this.layer = -1;
	}

	public final void update(long tick, GameState state) {
		super.tick();

		// While mode is -1 and a placeholder sprite is shown, sprite data for imageId is
		// requested.
		if (this.mode == -1) {
			if (this.sprite.equals(GameState.sprites[4])) {
				GameState.postTask((short) 11,
						new Object[] { GameScreen.getDeviceModel(),
								new Short((short) -1), new Short((short) 8),
								new Short(this.imageId), new Byte((byte) 1) },
						true, TaskQueue.packKey((short) 11, (short) 5,
								this.imageId), false);
			} else if (this.sprite.equals(GameState.sprites[5])
					&& (this.imageId != 0)) {
				PipSprite imageSprite = GameState.findSprite((short) 5,
						this.imageId);
				byte[][][] frameData = GameState.getFrameTable(this.imageId);
				// The request is posted when the lookup returns the placeholder or no frame table
				// exists. Otherwise the frames are applied at once.
				if ((imageSprite.equals(GameState.sprites[5]))
						|| (frameData == null)) {
					GameState.postTask((short) 11,
							new Object[] { GameScreen.getDeviceModel(),
									new Short((short) -1), new Short((short) 9),
									new Short(this.imageId),
									new Byte((byte) 3) }, true, TaskQueue
									.packKey((short) 11, (short) 9,
											this.imageId), false);
				} else {
					GameState.applyFrames(this.imageId, imageSprite, frameData);
				}
			}

		}

		boolean inWorld = false;
		boolean leaving = false;
		boolean stuck = false;
		boolean battlePlay = false;

		if (this.pathCache != null) {
			// An item with a path keeps walk, run or attack. Any other action has its motion
			// reset.
			if ((this.action != Actor.ACTION_WALK)
					&& (this.action != Actor.ACTION_RUN)
					&& (this.action != Actor.ACTION_ATTACK))
				resetMotion();

			if (this.state != 1) {
				if ((this.sprite == GameState.sprites[5])
						&& (this.action != Actor.ACTION_DEAD))
					setAction(Actor.ACTION_DEAD);
			} else if ((this.action != Actor.ACTION_WALK)
					&& (this.action != Actor.ACTION_RUN)
					&& (this.action != Actor.ACTION_ATTACK))
				setAnimation((byte) 1, this.animState, true);

			refreshAnimation();

			if (this.child != null) {
				// The child follows the parent's animation state.
				this.child.animState = this.animState;
				this.child.applyAction((byte) 1, this.animState);
			}

		}

		// The child is attached unless it is the UI's focus tag.
		if ((this.child != null) && (this.child != GameState.ui.focusTag))
			attachChild(this.child);
	}
}
