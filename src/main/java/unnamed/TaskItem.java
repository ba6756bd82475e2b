/*
 * Represents an entity on the world map as an Actor with a name label, an optional second text
 * row, a bobbing badge, an overlay marker and an alert icon. load fills it from a Packet, reading
 * full details only when the packet flags them and otherwise falling back to defaults for ids
 * GameWorld doesn't know. copyFrom transfers another instance's state and rebuilds the attached
 * Tag only when its id or level changes. paint draws text only while needsRedraw is set, then
 * clears it. update requests sprite data while a placeholder sprite is shown and walks points
 * queued by moveTo.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TaskItem extends Actor {
	public int kind;

	public int itemId;

	/**
	 * The item whose label gets the extra 255 argument to drawText and whose sprite is drawn with
	 * highlighting set; in view mode 1 only this item shows text.
	 */
	public static int selectedId;

	public boolean marked;

	public String subtitle;

	public String statusText;

	/**
	 * A value of 1 draws the bobbing badge sprite above the text.
	 */
	public byte badgeKind;

	public boolean hasAlert;

	public byte style;

	/**
	 * In state 1, -1 selects placeholder sprite 4, which update then requests from the server.
	 */
	public byte mode;

	public boolean enabled;

	/**
	 * Set by load both when it reads full details and when no actor with this id is found; it
	 * stays false when one is found.
	 */
	public boolean unknown;

	/**
	 * Built by copyFrom from the extra fields; update attaches it unless it is the player's pet.
	 */
	public Tag child;

	/**
	 * A value of 0 means there is no child Tag.
	 */
	public int extraId;

	public int extraLevel;

	public String extraName;

	public int extraValue;

	public short extraScore;

	/**
	 * True only while super.paint runs for the selected item.
	 */
	public static boolean highlighting;

	/**
	 * 5 by default and -1 after resetFields.
	 */
	public byte layer;

	/** The text is drawn on the next paint while set. */
	public boolean needsRedraw;

	public boolean dirty;

	/** Whether copyFrom changed imageId. */
	public boolean imageChanged;

	/** Passed to GameScreen.getMenuIds for the marker above the item; -1 none. */
	public byte overlayId;

	public byte rarity;

	/** Low 16 bits of the source word; negative means no overlay and mode bytes. */
	public short sourceFlags;

	public int offsetX;

	public int offsetY;

	/** Map of a team member. */
	public int mapId;

	/** 2 leader, 1 member. */
	public int teamRank;

	public TaskItem(byte type) {
		super(type);
		this.marked = false;
		this.subtitle = "";
		this.statusText = "";
		this.layer = 5;
	}

	public final void paint(Graphics g) {
		int h = GameScreen.lineHeight;

		// State 3 takes its frame from the action table by direction, clamping an out-of-range
		// direction to the last row. Other states need a non-empty frames table, or nothing is
		// drawn.
		if (state == 3) {
			if (direction >= action.length) {
				direction = (byte) (action.length - 1);
			}
			currentFrame = action[direction][frameIndex][0];
		} else {
			if ((frames == null) || (frames.length <= 0))
				return;
			currentFrame = frames[frameIndex][0];
		}

		// h starts at one line height; paintWithOffset adds another line when a second text row is
		// drawn, which lifts the overlay marker.
		paintWithOffset(g, h);
	}

	/**
	 * Draws in a fixed order (text, badge, sprite with highlighting, overlay marker, then alert
	 * icon) so later parts sit on top. h is how far above the sprite top the marker goes.
	 */
	public final void paintWithOffset(Graphics g, int h) {
		String desc = "";

		// Text sits above the sprite, centred on frame 0's width. A 40 px label on a 24 px sprite
		// starts 8 px left of x minus cameraX.
		textY = y - GameWorld.cameraY - sprite.getHeight(0);
		int labelW = GameScreen.defaultFont.stringWidth(name);
		textX = x - GameWorld.cameraX - ((labelW - sprite.getWidth(0)) >> 1);

		if (needsRedraw) {
			// In view mode 1 only the selected item's text is drawn; needsRedraw is cleared either
			// way.
			if (GameWorld.viewMode != 1 || itemId == selectedId) {
				g.setFont(GameScreen.defaultFont);

				if (itemId == selectedId) {
					String label = marked ? (name + "*") : name;
					GameWorld.drawText(g, label, textX, textY, Graphics.BOTTOM | Graphics.LEFT, 255, textColor);
				} else {
					String label = marked ? (name + "*") : name;
					GameWorld.drawText(g, label, textX, textY, Graphics.BOTTOM | Graphics.LEFT, textColor);
				}

				// nameMode 0 shows the subtitle in angle brackets, nameMode 1 shows statusText,
				// and any other mode shows no second line.
				if (GameWorld.nameMode == 0) {
					if (!subtitle.equals("")) {
						desc = "<" + subtitle + ">";
					}
				} else if (GameWorld.nameMode == 1) {
					desc = statusText;
				}

				// Second line above the label
				if (!desc.trim().equals("")) {
					// The second row sits lineHeight - 2 above the label. With lineHeight 12 it is
					// raised 10 px, and h becomes 24.
					h += GameScreen.lineHeight;
					textY -= GameScreen.lineHeight - 2;
					textX = x - GameWorld.cameraX
							- ((GameScreen.defaultFont.stringWidth(desc) - sprite.getWidth(0)) >> 1);

					GameWorld.drawText(g, desc, textX, textY, Graphics.BOTTOM | Graphics.LEFT, textColor);
				}
			}

			needsRedraw = false;
		}

		if (badgeKind == 1) {
			// The badge goes a font height plus 6 px above the text, then drops 0 or 2 px,
			// switching every three frames: frameCount 4 gives 4/3 = 1, which is odd, so 2 px.
			// desc stays empty unless text was drawn on this paint, in which case the badge
			// centres on the label width alone.
			textY -= GameScreen.defaultFont.getHeight() + 6;

			// Bob the badge up and down
			textY = (int) (textY + (GameWorld.frameCount / 3L % 2L) * 2L);

			int descWidth = GameScreen.defaultFont.stringWidth(desc);

			int w = labelW > descWidth ? labelW : descWidth;
			// (w - 4) >> 1 centres the badge on the wider of the two text rows.
			GameScreen.drawSprite(g, (byte) 3, textX + ((w - 4) >> 1), textY);
		}

		if (state == 1) {
			sprite.setState(mode);
		}
		if (itemId == selectedId) {
			highlighting = true;
		}

		if (state != 3) {
			// A positive third entry in the current frame gives a 2 px pose offset.
			poseOffset = frames[frameIndex][2] > 0 ? 2 : 0;
		}

		super.paint(g);

		// Cleared right after drawing, so no other item is drawn highlighted.
		highlighting = false;

		if ((overlayId != -1) && (state == 1)) {
			// A null result skips the marker. With three frames the index is frameCount / 3 % 3,
			// so frameCount 7 shows frame 2. The marker is centred on the sprite and sits h above
			// its top.
			int[] overlayFrames = GameScreen.getMenuIds(overlayId);
			if (overlayFrames != null) {
				// A three-entry array cycles through all three frames; otherwise only the first two
				// are used.
				if (overlayFrames.length == 3) {
					GameWorld.cursorSprite.drawFrame(g,
							overlayFrames[(int) (GameWorld.frameCount / 3L % 3L)],
							x - GameWorld.cameraX + (sprite.getWidth(currentFrame) >> 1),
							y - GameWorld.cameraY - sprite.getHeight(currentFrame) - h, Graphics.BOTTOM | Graphics.HCENTER);
				} else {
					GameWorld.cursorSprite.drawFrame(g,
							overlayFrames[(int) (GameWorld.frameCount / 3L % 2L)],
							x - GameWorld.cameraX + (sprite.getWidth(currentFrame) >> 1),
							y - GameWorld.cameraY - sprite.getHeight(currentFrame) - h, Graphics.BOTTOM | Graphics.HCENTER);
				}
			}

		}

		if ((state == 1) && (hasAlert)) {
			// The icon sits left of the sprite by the icon's height, level with the sprite top.
			GameWorld.badgeSprite.drawFrame(g, 8, x - GameWorld.cameraX - GameWorld.badgeSprite.getHeight(8),
					y - GameWorld.cameraY - sprite.getHeight(currentFrame), Graphics.TOP | Graphics.LEFT);
		}

	}

	/**
	 * Copies displayed state from other. With full set, it also copies position and sourceFlags,
	 * faces direction 3 and clears the path. The new mode is applied last through setMode, after
	 * the sprite is chosen, so the new sprite receives that state.
	 */
	public final void copyFrom(TaskItem other, boolean full) {
		this.needsRedraw = true;
		this.state = other.state;
		this.itemId = other.itemId;
		this.name = other.name;
		short oldImageId = this.imageId;
		this.imageId = other.imageId;

		if (oldImageId == this.imageId) {
			this.imageChanged = false;
		} else {
			this.imageChanged = true;
		}

		this.textColor = other.textColor;
		this.titleIcon = other.titleIcon;
		this.titleId = other.titleId;
		this.clanIcon = other.clanIcon;
		this.clanId = other.clanId;
		this.overlayId = other.overlayId;
		this.hasAlert = other.hasAlert;
		byte newMode = other.mode;
		this.badgeKind = other.badgeKind;
		this.subtitle = other.subtitle;
		this.statusText = other.statusText;
		this.rarity = other.rarity;
		this.dirty = true;
		this.extraId = other.extraId;
		this.extraLevel = other.extraLevel;
		this.extraName = other.extraName;
		this.extraValue = other.extraValue;

		// The child Tag is created when other has extra data and rebuilt when its level id or rank
		// differs. Otherwise only its name, sprite index, score and position are refreshed, and it
		// is dropped when other has no extra data.
		if (this.child == null) {
			if (other.extraId != 0) {
				this.child = new Tag(this, (byte) 4);
				this.child.levelId = other.extraId;
				this.child.rank = other.extraLevel;
				this.child.name = other.extraName;
				this.child.spriteIndex = other.extraValue;
				this.child.score = other.extraScore;
				this.child.x = other.x;
				this.child.y = other.y;
			}
		} else if (other.extraId != 0) {
			if ((this.child.levelId != other.extraId)
					|| (this.child.rank != other.extraLevel)) {
				if ((this.child.levelId != other.extraId)
						|| (this.child.rank != other.extraLevel)) {
					this.child = null;
					this.child = new Tag(this, (byte) 4);
					this.child.levelId = other.extraId;
					this.child.rank = other.extraLevel;
					this.child.name = other.extraName;
					this.child.spriteIndex = other.extraValue;
					this.child.score = other.extraScore;
					this.child.x = other.x;
					this.child.y = other.y;
				}
			} else {
				this.child.name = other.extraName;
				this.child.spriteIndex = other.extraValue;
				this.child.score = other.extraScore;
				this.child.x = other.x;
				this.child.y = other.y;
			}
		} else {
			this.child = null;
		}

		// Leader, founder and clan id are zeroed when other has no clan.
		if (other.clanId != 0) {
			this.clanLeader = other.clanLeader;
			this.clanFounder = other.clanFounder;
			this.clanId = other.clanId;
		} else {
			this.clanLeader = 0;
			this.clanFounder = 0;
			this.clanId = 0;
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
			// Same choice as load: mode -1 uses placeholder sprite 4, otherwise other's sprite is
			// used. A missing sprite becomes a level sprite for image id 0 or 1, and level sprite
			// 0 for any other id.
			if (newMode == -1) {
				this.sprite = GameWorld.sprites[4];
			} else {
				this.sprite = other.sprite;
				if (this.sprite == null) {
					this.sprite = GameWorld.levelSprites[((this.imageId >= 0) && (this.imageId < 2) ? this.imageId
							: 0)];
				}
			}

			setAnimation((byte) 0, direction, true);
		} else if (this.sprite == null) {
			this.sprite = GameWorld.sprites[5];
			setAction(Actor.ACTION_IDLE);
		}

		setMode(newMode);

		this.kind = other.kind;

		if (full) {
			this.sourceFlags = other.sourceFlags;
			this.x = other.x;
			this.y = other.y;

			// A non-zero worldState shifts x by half the width. Zero parks the item at -1, -1.
			if (GameWorld.worldState != 0) {
				this.x += getWidth() >> 1;
			} else {
				this.x = -1;
				this.y = -1;
			}

			this.direction = 3;

			this.path = null;
		}
	}

	/**
	 * Queues (x, y) as the next point to walk to; update walks the path while it is set.
	 */
	public final void moveTo(short x, short y) {
		if (this.path == null) {
			this.path = new Vector();
			this.pathIndex = 0;
		}
		// x goes in the high 16 bits and y in the low 16; (3, 5) is stored as 0x00030005.
		this.path.addElement(new Integer((x << 16) | y));
	}

	/**
	 * Pushes a changed mode into the sprite, using state 0 for -1. For image ids above 2, a sprite
	 * found by findSprite(6, imageId) replaces the current one and sets mode to 0, even when value
	 * is unchanged.
	 */
	public final void setMode(byte value) {
		if (value != this.mode) {
			this.mode = value;
			if (this.sprite != null) {
				this.sprite.setState(this.mode == -1 ? 0 : this.mode);
			}
		}

		if (this.imageId > 2) {
			PipSprite sprite = GameWorld.findSprite((short) 6, this.imageId);
			if (sprite != null) {
				this.sprite = sprite;
				this.mode = 0;
			}
		}
	}

	/**
	 * Reads the item id, state byte, source word, position word and alert flag in order. Overlay
	 * id and mode bytes follow only when sourceFlags is non-negative. The extra fields and text
	 * colour are reset first, so they end up default unless full details carry them.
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
		this.titleId = 0;
		// The high half is a sort field whose non-zero value signals full details; 0x00010002
		// gives sourceFlags 2 and sort field 1.
		int sourceWord = packet.readInt();
		this.sourceFlags = (short) (sourceWord & 0xFFFF);
		sourceWord >>= 16;
		int sortField = sourceWord & 0xFFFF;
		int position = packet.readInt();
		// 0x00640032 gives x 100 and y 50.
		this.x = position >> 16 & 0xFFFF;
		this.y = position & 0xFFFF;
		this.hasAlert = packet.readBoolean();

		if (this.sourceFlags >= 0) {
			this.overlayId = packet.readByte();
			this.mode = packet.readByte();
		}

		if ((sortField != 0) && (this.sourceFlags >= 0)) {
			this.unknown = true;
			this.name = packet.readString();
			this.imageId = (short) (packet.readByte() & 0xFF);
			this.kind = packet.readShort();
			this.badgeKind = packet.readByte();
			this.subtitle = packet.readString();
			this.rarity = packet.readByte();
			this.direction = 3;
			this.dirty = true;
			this.path = null;
			// Skipped byte
			packet.readByte();
			// A read failure past here is ignored: the remaining fields keep their values and the
			// x adjustment below is skipped.
			try {
				this.statusText = packet.readString();
				this.textColor = packet.readInt();
				// Only state 1 carries image, title, extra Tag data, clan word, action and layer;
				// other states have these reset.
				if (this.state == 1) {
					short imgId = packet.readShort();
					// Image ids of 2 or less keep the byte read above.
					if (imgId > 2) {
						this.imageId = imgId;
					}

					this.titleId = packet.readShort();
					packet.readInt();

					// Title ids other than 0 and 1 leave titleIcon unchanged.
					if (this.titleId == 0) {
						this.titleIcon = null;
					} else if (this.titleId == 1) {
						this.titleIcon = GameWorld.sprites[7];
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

					// Bit 16 is the leader flag, bit 24 the founder flag and the low bits the clan
					// id, so 0x01010005 gives leader 1, founder 1 and clan 5. A non-positive word
					// means no clan.
					int clanWord = packet.readInt();
					if (clanWord > 0) {
						this.clanLeader = (byte) (clanWord >> 16 & 0x1);
						this.clanFounder = (byte) (clanWord >> 24 & 0x1);
						this.clanId = (short) (clanWord & 0xFFFFFF);
						this.clanIcon = null;
					} else {
						this.clanLeader = 0;
						this.clanFounder = 0;
						this.clanId = 0;
						this.clanIcon = null;
					}

					setAction(packet.readInt());
					this.layer = packet.readByte();
				} else {
					resetFields();
				}

				if (this.state == 1) {
					if (this.mode == -1) {
						this.sprite = GameWorld.sprites[4];
					} else {
						this.sprite = GameWorld.levelSprites[(this.imageId >= 0)
								&& (this.imageId < 2) ? this.imageId : 0];
					}

					setAnimation((byte) 0, direction, true);
				} else if (this.sprite == null) {
					this.sprite = GameWorld.sprites[5];
					setAction(Actor.ACTION_IDLE);
				}

				if (GameWorld.worldState != 0) {
					this.x += getWidth() >> 1;
				} else {
					this.x = -1;
					this.y = -1;
				}
			} catch (Exception ex) {
			}
			return;
		}

		// Without full details only the basic fields are set. If GameWorld has no actor with this
		// id, defaults are filled in: level sprite 0, kind 1, the hidden action and direction 3.
		TaskItem cached = GameWorld.findActor(itemId);
		if (cached == null) {
			this.unknown = true;
			this.name = "未知";
			this.imageId = 0;
			this.sprite = GameWorld.levelSprites[0];
			this.kind = 1;
			setAction(Actor.ACTION_HIDDEN);
			if (GameWorld.worldState != 0) {
				this.x += getWidth() >> 1;
			} else {
				this.x = -1;
				this.y = -1;
			}
			this.badgeKind = 0;
			this.subtitle = "";
			this.rarity = 0;
			this.direction = 3;
			this.dirty = true;
			this.path = null;
		}
	}

	/**
	 * Clears the fields that only state 1 carries; layer -1 differs from the constructor's 5.
	 */
	private void resetFields() {
		this.titleId = 0;
		this.titleIcon = null;
		this.extraId = 0;
		this.clanLeader = 0;
		this.clanFounder = 0;
		this.clanId = 0;
		this.clanIcon = null;
		setAction(0);
		this.layer = -1;
	}

	/**
	 * Runs the Actor update first. With mode -1, placeholder sprite 4 sends request 11 for imageId
	 * on every call while it remains. Placeholder sprite 5 with a non-zero image id applies frames
	 * already at hand, or requests them when the found sprite is still the placeholder or there is
	 * no frame table.
	 */
	public final void update(long tick, GameWorld world) {
		super.update();

		if (this.mode == -1) {
			if (this.sprite.equals(GameWorld.sprites[4])) {
				GameWorld.sendRequest((short) 11,
						new Object[] { GameScreen.getDeviceModel(),
								new Short((short) -1), new Short((short) 8),
								new Short(this.imageId), new Byte((byte) 1) },
						true, TaskQueue.packKey((short) 11, (short) 5,
								this.imageId), false);
			} else if (this.sprite.equals(GameWorld.sprites[5])
					&& (this.imageId != 0)) {
				PipSprite imageSprite = GameWorld.findSprite((short) 5,
						this.imageId);
				byte[][][] frameData = GameWorld.getFrameTable(this.imageId);
				if ((imageSprite.equals(GameWorld.sprites[5]))
						|| (frameData == null)) {
					GameWorld.sendRequest((short) 11,
							new Object[] { GameScreen.getDeviceModel(),
									new Short((short) -1), new Short((short) 9),
									new Short(this.imageId),
									new Byte((byte) 3) }, true, TaskQueue
									.packKey((short) 11, (short) 9,
											this.imageId), false);
				} else {
					GameWorld.applyFrames(this.imageId, imageSprite, frameData);
				}
			}

		}

		// While a path is queued, motion is reset unless the item is walking, running or
		// attacking. Outside state 1 the placeholder sprite 5 plays the dead action, and state 1
		// starts walk animation 1. The child then copies the direction.
		if (this.path != null) {
			if ((this.action != Actor.ACTION_WALK)
					&& (this.action != Actor.ACTION_RUN)
					&& (this.action != Actor.ACTION_ATTACK))
				resetMotion();

			if (this.state != 1) {
				if ((this.sprite == GameWorld.sprites[5])
						&& (this.action != Actor.ACTION_DEAD))
					setAction(Actor.ACTION_DEAD);
			} else if ((this.action != Actor.ACTION_WALK)
					&& (this.action != Actor.ACTION_RUN)
					&& (this.action != Actor.ACTION_ATTACK))
				setAnimation((byte) 1, this.direction, true);

			stepAlongPath();

			if (this.child != null) {
				this.child.direction = this.direction;
				this.child.applyAction((byte) 1, this.direction);
			}

		}

		// The child is attached unless it is the player's own pet.
		if ((this.child != null) && (this.child != GameWorld.player.pet))
			attachChild(this.child);
	}
}
