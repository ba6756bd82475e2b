/*
 * Models a character that moves on the map either by held direction keys or along a queue of
 * waypoints, and draws it with labels. update runs each tick: it stores the previous position and
 * advances the frame row. It then steps with collision probing in state 1 (moveStep) or walks the
 * path in state 5 (processPath, then followPath). handleInput turns held keys into direction and
 * state, and moveTo builds the waypoint Vector of packed x<<16|y values. The static stateFlag is
 * shared by every Walker: update, moveStep, followPath and moveTo write it, and drawWithLabel
 * reads it to show the walking icon.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Walker extends Actor {
	/**
	 * Shared by all instances, so it holds whatever the last walker to run set. It is 1 after
	 * update or moveStep, 2 inside followPath, and 0 when moveTo starts a path; drawWithLabel
	 * shows the animated icon only at 2.
	 */
	public static byte stateFlag=0;
	public int teamId;
	/**
	 * Ticks that followPath skips. It is set to 1 on reaching an intermediate waypoint, so the
	 * walker pauses one tick there.
	 */
	public int waitTicks;
	public PlayerCharacter profile;
	public int counter;
	/**
	 * When set, the walker is forced to state 0 once its path runs out or is already gone.
	 */
	public boolean pendingIdle;
	/**
	 * Position captured at the start of update, before any move; getBounds with a non-zero type
	 * reports the box here.
	 */
	public int prevX, prevY;
	/**
	 * Attached on each update and kept in step with this walker's direction and action.
	 */
	public Tag pet;
	/**
	 * Cast to byte and passed to sprite.setState before each paint.
	 */
	public int palette;
	public int hitCount;	
	public int lifeTicks;	
	/**
	 * Counts 0 to 2, advancing every third frameCount while stateFlag is 2; the icon frame itself
	 * is picked from frameCount.
	 */
	public int animFrame;	
	/** Row of frames shown, advanced once per update. */
	public int frameCounter;
	/** The player's role id (login packets 8 and 10). */
	public int roleId;
	/** Set while a team invitation waits for an answer. */
	public boolean busy;
	public int clanRank;
	public int clanContribution;
	
    public Walker(byte type) {
        super(type);
        waitTicks = 0;
        visible = true;
        // drawWithLabel places the name over the body each frame; Actor.paint draws it while set.
        highlighted = true;
    }
    /**
     * Rank in the high half and contribution in the low 16 bits, as in update packet 26:
     * 0x00030064 gives rank 3 and contribution 100.
     */
    public final void setClan(int clan) {
        clanRank = clan >> 16;
        clanContribution = clan & 0xFFFF;
    }
    public final void drawAt(Graphics g, short x1, short y1)
    {
    	drawWithLabel(g, x1, y1, false);
    }
    /**
     * Computes screen positions from the actor's x, y and the camera. It then draws the nickname
     * (nameMode 0, in angle brackets) or the title (nameMode 1) in a box above the name, and the
     * animated icon while stateFlag is 2. Last come the body via Actor.paint and, when showStatus
     * is on, a bobbing marker.
     */
    public final void drawWithLabel(Graphics g, short x1, short y1, boolean showName)
    {
		g.setFont(GameScreen.defaultFont);
		// Top of frame 0 on screen; every label below is measured up from here.
		textY = y
				- GameWorld.cameraY
				- sprite.getHeight(0);
		int textWidth = GameScreen.defaultFont
				.stringWidth(name);
		// This centers the caption on the sprite's width. For example, textWidth 40 and width 16
		// shift the label 12 px left of x - cameraX.
		textX = x
				- GameWorld.cameraX
				- (textWidth - sprite
						.getWidth(0)) / 2;

		// Any other nameMode leaves this empty, so no box is drawn.
		String nick = "";
		if (GameWorld.nameMode == 0) {
			if (profile.nickname != null
					&& !profile.nickname.equals("")) {
				// Nickname abc becomes <abc>; a null or empty nickname draws nothing.
				nick = new StringBuffer().append(
						"<").append(
						profile.nickname)
						.append(">")
						.toString();
			}
		} else if (GameWorld.nameMode == 1) {
			nick = profile.title;
		}
		// 显示头顶名称或称号

		if (nick != null && nick.trim() != null
				&& nick.trim().length() > 0) {
			// The box's bottom edge sits lineHeight + 2 px above textY, and the box is centred on
			// the sprite the same way as the name.
			int ylabel = textY
					- GameScreen.lineHeight - 2;
			int xlabel = x
					- GameWorld.cameraX
					- (GameScreen.defaultFont
							.stringWidth(nick) - sprite
							.getWidth(0)) / 2;
			GameWorld.drawTextBox(g, nick,
					xlabel, ylabel, Graphics.BOTTOM | Graphics.LEFT, 0xfeee);

		}

		// Reads the shared flag, so it reflects the last walker updated, not necessarily this one.
		if (stateFlag == 2) {
			int ylabel = textY
					- GameScreen.lineHeight - 2;
			int xlabel = x
					- GameWorld.cameraX;
			int iconFrames[] = { 8, 7, 6 };
			// frameCount / 3 % 3 steps through 0, 1 and 2, each held for three frames, selecting
			// frames 8, 7 and 6. For example, frameCount 7 gives index 2, which is frame 6.
			GameWorld.iconSprite
					.drawFrame(
							g,
							iconFrames[(int) (GameWorld.frameCount / 3 % 3)],
							xlabel + 10,
							ylabel - 20, Graphics.BOTTOM | Graphics.HCENTER);

			if (GameWorld.frameCount % 3 == 0) {
				animFrame++;
			}
			if (animFrame >= 3) {
				animFrame = 0;
			}
		}

		sprite.setState((byte)palette);
		
		// poseOffset becomes 2 when the third column of the current frame row is positive, else 0;
		// an out-of-range frameIndex keeps the previous value.
		if (frameIndex < frames.length) {
			poseOffset = 0;
			if (frames[frameIndex][2] > 0) {
				poseOffset=2;
			}
		}
		super.paint(g);

		if (GameWorld.showStatus) {
			// Raises the marker above the name by the font height plus 6 px; the next line adds 0
			// or 2 px, toggling every three frames.
			textY-=GameScreen.defaultFont.getHeight()+6;
			textY+=GameWorld.frameCount / 3 % 2 * 2; 
			// 动画效果
			int markerWidth = GameScreen.defaultFont.stringWidth(name);
			if (textWidth > markerWidth){
				markerWidth = textWidth;					
			}
			// Centred over the name: with width 40 the marker is drawn 18 px right of textX.
			GameScreen.drawSprite(g, (byte) 3, textX + (markerWidth-4)/2, textY);			
		}
	}
	
    /**
     * Order matters. The previous position is saved before moving so getBounds(1) sees it, and
     * stateFlag is reset to 1 before the state handlers may set it to 2. States other than 1 and 5
     * do not move.
     */
    public final void update(long time, GameWorld world) {
        super.update();
        prevX=x;
        prevY=y;
        frameCounter++;
        // With four rows the counter goes from 3 back to 0.
        if (frameCounter >= frames.length) {
            frameCounter = 0;
        }
        applyFrame(frameCounter);
        stateFlag=1;
        switch (state) {
            case 1:
                moveStep(world);               
                break;
            case 5:
                processPath();               
                break;
            default:
                break;
        }
        if ( pet != null) {
        	attachChild(pet);
        }

        if (pendingText != null) {
            // 超过10秒清除待处理目标
            if (System.currentTimeMillis() - lastUpdateTime > 10000) {
                pendingText = null;
                lastUpdateTime = 0;
            }
        }
    }
    
    /**
     * Shows the first column of the given row as the current frame.
     */
    public final void setFrame(byte row) {
        this.currentFrame = frames[row][0];
    }
	/**
	 * Not forced, so it is ignored while the walker follows a path (state 5).
	 */
	public final void setState(byte newState) {
		  setMode(newState, false);
	    }
    /**
     * Only a forced call can leave state 5; the animation is restarted only when the new state is
     * 0.
     */
    public final void setMode(byte newState, boolean force) {
        if(this.state==5 && !force)
        {
        	return;        
        }
        this.state = newState;        
        if (this.state == 0) {
        	setAnimation(newState, this.direction, false);
        }
    }
	/**
	 * Directions are tested 0 to 3, and the first held one wins. From state 0 a new direction only
	 * turns the walker; it starts walking (state 1) on a later tick while that same key is still
	 * held. A held key also cancels path following, and releasing all keys idles the walker unless
	 * a path is active.
	 */
	public final void handleInput()
    {
		int keyDir=-1;
        if(GameWorld.isDirectionHeld(0,false))
        {
        	keyDir=0;
        }
        else if(GameWorld.isDirectionHeld(1,false))
        {
        	keyDir=1;        	
        }
        else if(GameWorld.isDirectionHeld(2,false))
        {
        	keyDir=2;        	
        }
        else if(GameWorld.isDirectionHeld(3,false))
        {
        	keyDir=3;        	
        }
        if (keyDir!=-1)
        {
            if (direction != keyDir) {
            	GameScreen.closestTargetDistSq =999999;
            }
            GameWorld.targetValue = 0;

            // A key press during path following forces GameWorld.player into state 1 and drops
            // this walker's path.
            if (state == 5) {
            	GameWorld.player.setMode((byte) 1, true);
            	if (this.pet!=null)
            		this.pet.applyAction(this.state,(byte)keyDir);            	
            	this.path = null;               
            }
            if (state == 1) {
                if (direction != keyDir) {
                } 
            }
            else if (state == 0) {
                // The walker starts moving only when the key matches its facing; a different key
                // is handled by the turn below.
                if (direction == keyDir) {
                    state = 1;
                	setAnimation(state, direction,true);
                	if (this.pet!=null)
                		this.pet.applyAction(this.state,(byte)keyDir);  
                }
            }
 
            if(direction!=keyDir)
            {
            	setAnimation(state, (byte)keyDir,false);

            }

            direction = (byte) keyDir;
            if (this.pet!=null)
            	this.pet.direction=(byte)keyDir;
        }
        else
        {	
        	// With no key held, path following keeps running; otherwise the walker idles on frame
        	// row 0.
        	if (state != 5) {
        		state = 0;
            	setAnimation(state, direction,false);
            	setFrame((byte) 0);
        	}
        }
    }
    /**
     * Waypoints are packed as x << 16 | y, so (100, 50) is 0x00640032. y must be 0..65535 and x
     * below 32768, because a negative y fills the high half and followPath reads bit 31 as a
     * marker. The first call seeds the path with the current position and index 1, so walking
     * heads to the first point added.
     */
    public final void moveTo(short pointX,short pointY) {

    	Vector vpath;
        if ((vpath = this.path)==null) {
        	vpath = new Vector();

            vpath.addElement(new Integer((x << 16) | (y)));
            pathIndex = 1;
            pathStep = 1;
            // Only idle or walking walkers switch to path state 5; other states keep their value
            // while the path is stored.
            if (state == 0 || state == 1) {
            	state = 5;
            }
            Walker.stateFlag=0;
        }
        
        vpath.addElement(new Integer((pointX << 16) | (pointY)));
        this.path=vpath;
        
    }
	public final short getTileX() {
        // Uses the horizontal centre: x 100, width 16 and tileShiftX 4 give 108 >> 4, tile 6.
        return (short)((this.x + (this.getWidth() / 2)) >> GameWorld.tileShiftX);
    }

    public final short getTileY() {
        // Uses y, the bottom edge, not the centre.
        return (short)(this.y >> GameWorld.tileShiftY);
    }

    /**
     * Returns {left, top, width, height} with y as the bottom edge, so top is y - spriteHeight.
     * Type 0 uses the current position; any other value uses prevX and prevY.
     */
    public final int[] getBounds(int type)
    {
    	int left,top;
    	if (type==0)
    	{
	    	left=x;
	    	top=y-GameWorld.spriteHeight;
    	}
    	else
    	{
    		left=prevX;
    		top=prevY-GameWorld.spriteHeight;    		
    	}
    	return new int[]{left,top,this.getWidth(),GameWorld.spriteHeight};    	
    }
	public final int getCenterX() {
		return (x + (this.getWidth() / 2));
	}
	public final int getY()
	{
		return y;
	}
	/**
	 * Moves coord by twice the speed: up and left subtract, down and right add. Speed 3 and dir 2
	 * give coord - 6; other dir values return coord unchanged.
	 */
	public final int offsetCoord(int coord,int dir)
		{
			if (dir ==2) // left
				return coord - speed*2;
			else if (dir ==3) // right
				return coord + speed*2 ;
			else if (dir ==0) // up
				return coord - speed*2;
			else if (dir ==1) // down
				return coord + speed*2;
			return coord;				
		}
		
		// find side direction
	public final int findOpenSide(int dir,int size,GameWorld world) {
		int dirX = 0;
		int dirY = 0;
		switch (direction) {
		case 0:
			dirX = 0;
			dirY = -speed;
			break;
		case 1:
			dirX = 0;
			dirY = speed;
			break;
		case 2:

			dirX = -speed;
			dirY = 0;

			break;
		case 3:
			dirX = speed;
			dirY = 0;
			break;
		}
		// The ahead point follows the direction field while dir picks the axis; moveStep passes
		// this.direction for both.
		int aheadX=x + dirX;
		int aheadY=y + dirY;
		if (dir==0)
		{
			// With speed 2 the four left offsets are 4, 8, 12 and 16 px from aheadX, and the right
			// ones mirror them.
			int leftX1= offsetCoord(aheadX,2);
			int leftX2= offsetCoord(leftX1,2);
			int leftX3= offsetCoord(leftX2,2);
			int leftX4= offsetCoord(leftX3,2);
			int rightX1= offsetCoord(aheadX,3);
			int rightX2= offsetCoord(rightX1,3);
			int rightX3= offsetCoord(rightX2,3);
			int rightX4= offsetCoord(rightX3,3);
			
			int allowedLeft1 =world.probe( leftX1,aheadY-GameWorld.spriteHeight, getWidth(), GameWorld.spriteHeight,dir, size,x,y- GameWorld.spriteHeight);
			int allowedLeft2 = world.probe(leftX2,aheadY-GameWorld.spriteHeight, getWidth(), GameWorld.spriteHeight,dir, size,x,y-GameWorld.spriteHeight);
			int allowedLeft3 = world.probe(leftX3,aheadY-GameWorld.spriteHeight, getWidth(), GameWorld.spriteHeight,dir, size,x,y-GameWorld.spriteHeight);
			int allowedLeft4 = world.probe(leftX4,aheadY-GameWorld.spriteHeight, getWidth(), GameWorld.spriteHeight,dir, size,x,y-GameWorld.spriteHeight);
			int allowedRight1 = world.probe(rightX1,aheadY-GameWorld.spriteHeight, getWidth(), GameWorld.spriteHeight,dir, size,x,y-GameWorld.spriteHeight);
			int allowedRight2 = world.probe(rightX2,aheadY-GameWorld.spriteHeight, getWidth(), GameWorld.spriteHeight,dir, size,x,y-GameWorld.spriteHeight);
			int allowedRight3 = world.probe(rightX3,aheadY-GameWorld.spriteHeight, getWidth(), GameWorld.spriteHeight,dir, size,x,y-GameWorld.spriteHeight);
			int allowedRight4= world.probe(rightX4,aheadY-GameWorld.spriteHeight, getWidth(), GameWorld.spriteHeight,dir, size,x,y-GameWorld.spriteHeight);
			int allowedAhead = world.probe(aheadX,aheadY-GameWorld.spriteHeight, getWidth(), GameWorld.spriteHeight,dir, size,x,y-GameWorld.spriteHeight);			
			if (allowedAhead == allowedLeft1 && allowedLeft1 ==allowedLeft2 && allowedLeft2 == allowedLeft3 && allowedLeft3==allowedRight1 && allowedRight1==allowedRight2 && allowedRight2==allowedRight3 && allowedRight3 == allowedRight4 && allowedLeft3==allowedLeft4)
			{
				return 0;
			}
			else if (allowedLeft1>0)
				return 3;
			else if (allowedRight1>0) 
					return 4;
			else if (allowedLeft2 > 0) 
				return 3;
			else if (allowedRight2 > 0)
					return 4;
			else if (allowedLeft3 > 0) 
				return 3;
			else if (allowedRight3 > 0)
				return 4;
			else if (allowedLeft4 > 0) 
				return 3;
			else if (allowedRight4 > 0)
				return 4;
		}
		
		// Same horizontal search as dir 0; only the probe's dir argument differs.
		if (dir==1)
		{
			int leftX1= offsetCoord(aheadX,2);
			int leftX2= offsetCoord(leftX1,2);
			int leftX3= offsetCoord(leftX2,2);
			int leftX4= offsetCoord(leftX3,2);
			int rightX1= offsetCoord(aheadX,3);
			int rightX2= offsetCoord(rightX1,3);
			int rightX3= offsetCoord(rightX2,3);
			int rightX4= offsetCoord(rightX3,3);
			
			int allowedLeft1 =world.probe( leftX1,aheadY-GameWorld.spriteHeight, getWidth(), GameWorld.spriteHeight,dir, size,x,y- GameWorld.spriteHeight);
			int allowedLeft2 = world.probe(leftX2,aheadY-GameWorld.spriteHeight, getWidth(), GameWorld.spriteHeight,dir, size,x,y-GameWorld.spriteHeight);
			int allowedLeft3 = world.probe(leftX3,aheadY-GameWorld.spriteHeight, getWidth(), GameWorld.spriteHeight,dir, size,x,y-GameWorld.spriteHeight);
			int allowedLeft4 = world.probe(leftX4,aheadY-GameWorld.spriteHeight, getWidth(), GameWorld.spriteHeight,dir, size,x,y-GameWorld.spriteHeight);
			int allowedRight1 = world.probe(rightX1,aheadY-GameWorld.spriteHeight, getWidth(), GameWorld.spriteHeight,dir, size,x,y-GameWorld.spriteHeight);
			int allowedRight2 = world.probe(rightX2,aheadY-GameWorld.spriteHeight, getWidth(), GameWorld.spriteHeight,dir, size,x,y-GameWorld.spriteHeight);
			int allowedRight3 = world.probe(rightX3,aheadY-GameWorld.spriteHeight, getWidth(), GameWorld.spriteHeight,dir, size,x,y-GameWorld.spriteHeight);
			int allowedRight4= world.probe(rightX4,aheadY-GameWorld.spriteHeight, getWidth(), GameWorld.spriteHeight,dir, size,x,y-GameWorld.spriteHeight);
			int allowedAhead = world.probe(aheadX,aheadY-GameWorld.spriteHeight, getWidth(), GameWorld.spriteHeight,dir, size,x,y-GameWorld.spriteHeight);			
			if (allowedAhead == allowedLeft1 && allowedLeft1 ==allowedLeft2 && allowedLeft2 == allowedLeft3 && allowedLeft3==allowedRight1 && allowedRight1==allowedRight2 && allowedRight2==allowedRight3 && allowedRight3 == allowedRight4 && allowedLeft3==allowedLeft4)
			{
				return 0;
			}
			else if (allowedLeft1>0)
				return 3;
			else if (allowedRight1>0) 
					return 4;
			else if (allowedLeft2 > 0) 
				return 3;
			else if (allowedRight2 > 0)
					return 4;
			else if (allowedLeft3 > 0) 
				return 3;
			else if (allowedRight3 > 0)
				return 4;
			else if (allowedLeft4 > 0) 
				return 3;
			else if (allowedRight4 > 0)
				return 4;
		}
		if (dir==2)
		{
		// Vertical offsets for a sideways heading, spaced like the horizontal ones.
		int	upY1= offsetCoord(aheadY,0);
		int	upY2= offsetCoord(upY1,0);
		int	upY3= offsetCoord(upY2,0);
		int	upY4= offsetCoord(upY3,0);
		int	downY1= offsetCoord(aheadY,1);
		int	downY2= offsetCoord(downY1,1);
		int	downY3= offsetCoord(downY2,1);
		int	downY4= offsetCoord(downY3,1);
		
		int allowedUp1 =world.probe( aheadX,upY1-GameWorld.spriteHeight, getWidth(), GameWorld.spriteHeight,dir, size,x,y- GameWorld.spriteHeight);
		int allowedUp2 =world.probe( aheadX,upY2-GameWorld.spriteHeight, getWidth(), GameWorld.spriteHeight,dir, size,x,y- GameWorld.spriteHeight);
		int allowedUp3 =world.probe( aheadX,upY3-GameWorld.spriteHeight, getWidth(), GameWorld.spriteHeight,dir, size,x,y- GameWorld.spriteHeight);
		int allowedUp4 =world.probe( aheadX,upY4-GameWorld.spriteHeight, getWidth(), GameWorld.spriteHeight,dir, size,x,y- GameWorld.spriteHeight);
		int allowedDown1 =world.probe( aheadX,downY1-GameWorld.spriteHeight, getWidth(), GameWorld.spriteHeight,dir, size,x,y- GameWorld.spriteHeight);
		int allowedDown2 =world.probe( aheadX,downY2-GameWorld.spriteHeight, getWidth(), GameWorld.spriteHeight,dir, size,x,y- GameWorld.spriteHeight);
		int allowedDown3 =world.probe( aheadX,downY3-GameWorld.spriteHeight, getWidth(), GameWorld.spriteHeight,dir, size,x,y- GameWorld.spriteHeight);
		int allowedDown4 =world.probe( aheadX,downY4-GameWorld.spriteHeight, getWidth(), GameWorld.spriteHeight,dir, size,x,y- GameWorld.spriteHeight);
		int allowedAhead =world.probe( aheadX,aheadY-GameWorld.spriteHeight, getWidth(), GameWorld.spriteHeight,dir, size,x,y- GameWorld.spriteHeight);
		if (allowedAhead == allowedUp1 && allowedUp1 ==allowedUp2 && allowedUp2 == allowedUp3 && allowedUp3==allowedUp4 && allowedUp4==allowedDown1 && allowedDown1==allowedDown2 && allowedDown2 == allowedDown3 && allowedDown3==allowedDown4 && allowedDown4 == allowedAhead && allowedUp3==allowedDown3)
				{
					
					return 0;
				}
			else if (allowedUp1>0)
				return 1;
			else if (allowedDown1>0) 
					return 2;
			else if (allowedUp2 > 0) 
				return 1;
			else if (allowedDown2 > 0)
					return 2;
			else if (allowedUp3 > 0) 
				return 1;
			else if (allowedDown3 > 0)
				return 2;
			else if (allowedUp4 > 0) 
				return 1;
			else if (allowedDown4 > 0)
				return 2;
		}
		// Same vertical search as dir 2.
		if (dir==3)
		{
			int upY1 = offsetCoord(aheadY,0);
			int upY2= offsetCoord(upY1,0);
			int upY3= offsetCoord(upY2,0);
			int upY4= offsetCoord(upY3,0);
			int downY1= offsetCoord(aheadY,1);
			int downY2= offsetCoord(downY1,1);
			int downY3= offsetCoord(downY2,1);
			int downY4= offsetCoord(downY3,1);
			int allowedUp1 =world.probe( aheadX,upY1-GameWorld.spriteHeight, getWidth(), GameWorld.spriteHeight,dir, size,x,y- GameWorld.spriteHeight);
			int allowedUp2 =world.probe( aheadX,upY2-GameWorld.spriteHeight, getWidth(), GameWorld.spriteHeight,dir, size,x,y- GameWorld.spriteHeight);
			int allowedUp3 =world.probe( aheadX,upY3-GameWorld.spriteHeight, getWidth(), GameWorld.spriteHeight,dir, size,x,y- GameWorld.spriteHeight);
			int allowedUp4 =world.probe( aheadX,upY4-GameWorld.spriteHeight, getWidth(), GameWorld.spriteHeight,dir, size,x,y- GameWorld.spriteHeight);
			int allowedDown1 =world.probe( aheadX,downY1-GameWorld.spriteHeight, getWidth(), GameWorld.spriteHeight,dir, size,x,y- GameWorld.spriteHeight);
			int allowedDown2 =world.probe( aheadX,downY2-GameWorld.spriteHeight, getWidth(), GameWorld.spriteHeight,dir, size,x,y- GameWorld.spriteHeight);
			int allowedDown3 =world.probe( aheadX,downY3-GameWorld.spriteHeight, getWidth(), GameWorld.spriteHeight,dir, size,x,y- GameWorld.spriteHeight);
			int allowedDown4 =world.probe( aheadX,downY4-GameWorld.spriteHeight, getWidth(), GameWorld.spriteHeight,dir, size,x,y- GameWorld.spriteHeight);
			int allowedAhead =world.probe( aheadX,aheadY-GameWorld.spriteHeight, getWidth(), GameWorld.spriteHeight,dir, size,x,y- GameWorld.spriteHeight);
			
				if (allowedAhead == allowedUp1 && allowedUp1 ==allowedUp2 && allowedUp2 == allowedUp3 && allowedUp3==allowedUp4 && allowedUp4==allowedDown1 && allowedDown1==allowedDown2 && allowedDown2 == allowedDown3 && allowedDown3==allowedDown4 && allowedDown4 == allowedAhead && allowedUp3==allowedDown3)
				{
					return 0;
				}
				
				else if (allowedUp1 > 0 )
					return 1;
				else if(allowedDown1>0)
					return 2;
				else if (allowedUp2 > 0 )
							return 1;
				else if(allowedDown2>0)
							return 2;
				else if (allowedUp3 > 0 )
							return 1;
				else if(allowedDown3>0)
							return 2;
				else if (allowedUp4 > 0 )
							return 1;
				else if(allowedDown4>0)
							return 2;
		}
		return 0;
			
	}
	 /**
	  * Keeps the walker in a walking animation and its pet in the walk row, then moves one step
	  * along the path. With no path, a pending idle request forces state 0.
	  */
	 public final void processPath()
	    {		
	    	if (this.path != null)
	    	{
	    		if (this.action != ACTION_WALK && this.action != ACTION_RUN && this.action != ACTION_IDLE)
	    		{
	    			resetMotion();
	    			this.setAnimation(this.state, this.direction,true);
	    		}
	    		if (this.pet!=null)  
	    		{
	    			if (pet.frames != ACTION_WALK[direction])
	    			{	    			
	    				pet.applyAction((byte) 1,this.direction);
	    			}
	    		}

	    		// An index outside the path leaves everything as is, so the walker waits in state
	    		// 5.
	    		if (pathIndex<0 || pathIndex >=this.path.size())
	    			{	    				    			
	    				return;
	    			}   		
	    		this.followPath();
	    	}
	    	else
	    	{
	    		if (this.pendingIdle)
	    		{
	    			this.setMode((byte) 0,true);
	    			this.pendingIdle=false;
	    		}
	    	
	    	}
	    }
	 /**
	  * Returns stateFlag, or the state after a marker waypoint. Same-team walkers hold still while
	  * GameWorld.targetId is not -1. Both centre values add getWidth() / 2, so arrival means x and
	  * y exactly equal the waypoint, and each intermediate point reached costs one waiting tick.
	  */
	 private byte followPath() {
		 stateFlag=2;
			if (teamId==GameWorld.player.teamId && GameWorld.targetId!=-1)
	    	{
	    		return stateFlag;
	    	}			
	    	if (waitTicks>0)
	    	{
	    		waitTicks--;
	    		return stateFlag;
	    	}
	    	int centerX, centerY;
			// 中心点
			centerX = x + getWidth() / 2;
			centerY = y ;
			// 站在坐标点上?
			int nextPoint=((Integer)path.elementAt(pathIndex)).intValue();
			int pathX = nextPoint>>16;
			int pathY = nextPoint&0xffff;
			pathX+= getWidth() / 2;

			int dirDX = pathX - centerX;
			int dirDY = pathY - centerY;
			// 移动到下一个目的点
			if (dirDX==0 && dirDY==0) {  // 移动到目的地				
				// moveTo sets pathStep to 1, so points are visited in order.
				this.pathIndex+=this.pathStep;
				// Last point reached: the path is dropped, the selection reset and the walker
				// shown idle; same-team walkers also switch to state 0.
				if (pathIndex == path.size() ) {
							path=null;
							stateFlag = 1;
							GameWorld.resetSelection();
							this.setAnimation((byte) 0, direction,true);
							if (this.pendingIdle) {
								this.setMode((byte) 0, true);
								this.pendingIdle=false;
								if (this.pet!=null)  {
									pet.applyAction((byte) 0,this.direction);
								}
							}
								if (teamId==GameWorld.player.teamId)
								{
						    		this.state=0;
						    		if (this.pet!=null)
						    			this.pet.applyAction(this.state,this.direction);						    		
								}					

				} else {
					nextPoint=((Integer)path.elementAt(pathIndex)).intValue();
					// For same-team walkers, bit 31 marks a command point instead of a position.
					if (((teamId==GameWorld.player.teamId)) && (nextPoint&(1<<31))!=0)
					{// 高位标记的特殊路径点
						// This value sends packet 258 with the current position. beginRequest runs
						// before the packet is built and finish runs before it is sent; an
						// IOException is only printed.
						if(nextPoint==0xC0000000) 
						{
				        	try {
				        		GameWorld.beginRequest(); 
				        		Packet packet=new Packet((short) 258);
				        		packet.writeInt(0x40000000);
				        		packet.writeShort((short)x);
				        		packet.writeShort((short)y);
				        		packet.finish();
			        			GameScreen.sendPacket(packet);
							} catch (IOException e) {
								e.printStackTrace();
							}					        		
						}
						else
						{
							// Any other marker stores its low 31 bits, so 0x80000005 gives 5, and
							// the path ends.
							GameWorld.targetValue=(nextPoint&0x7fffffff);
							this.path=null;
							this.setAnimation((byte) 0, direction,true);
							if (pet != null) {
								pet.applyAction(state,direction);
							}
						}
						return this.state;
					}
					else waitTicks=1 ;
				}
			} else {	
				// With autoWalk, a successful step removes element 0, which shifts every later
				// waypoint down one index while pathIndex stays the same.
				if (GameWorld.autoWalk)
				{
					if(tryMoveTo(pathX,pathY)) // 移动成功
						this.path.removeElementAt(0);
				}
				else
					tryMoveTo(pathX,pathY);
			}
			return stateFlag;
		}
	 /**
	  * Moves one tick in the facing direction by the distance the probe returns. When blocked,
	  * findOpenSide may slide the walker by speed to one side. A second probe of both sides at 3 *
	  * speed then overrides that with a step of at most speed / 2 toward the more open side.
	  * Nothing moves in movementMode 1 unless showStatus is set.
	  */
	 private void moveStep(GameWorld world) {
		 stateFlag = 1;
		if (GameWorld.movementMode == 1 && !GameWorld.showStatus) {
			return;
		}
		int speedx = 0;
		int speedy =0;
			switch (direction) {
			case 0:
				speedx = 0;
				speedy = -speed;
				break;
			case 1:
				speedx = 0;
				speedy = speed;
				break;
			case 2:
				speedx = -speed;
				speedy = 0;
				break;
			case 3:
				speedx = speed;
				speedy =0;

				break;

			}
			// The probe result is used as the distance allowed; 0 means blocked.
			short allowed = (short)world.probe( x + speedx, y + speedy - GameWorld.spriteHeight, getWidth(), GameWorld.spriteHeight,direction, speed,x,y- GameWorld.spriteHeight);
			// 当主方向为0时
			if (allowed == 0) {
				speedx=0;
				speedy=0;
				// 拓展路，找侧方							
				int side = findOpenSide(this.direction,speed*3,world);
				if (side>0)
				{
					switch (side)
					{
					case 1: // 小方向向上
						{ speedx=0;
						int allowedSide = world.probe(x, y-speed - GameWorld.spriteHeight,getWidth(), GameWorld.spriteHeight,0, speed,x,y- GameWorld.spriteHeight);
						if (allowedSide !=0)
						{
							speedy = -speed;
						}
						break;
						}
					case 2: // 小方向向下
						{speedx=0;
						int allowedSide = world.probe(x, y+speed - GameWorld.spriteHeight,getWidth(), GameWorld.spriteHeight,1, speed,x,y- GameWorld.spriteHeight);
						if (allowedSide >0)
						{
							speedy = speed;
						}
						break;
						}
					case 3: // 小方向向左
						{int allowedSide = world.probe(x-speed , y - GameWorld.spriteHeight,getWidth(), GameWorld.spriteHeight,2, speed,x,y- GameWorld.spriteHeight);
						if (allowedSide >0)
						{
							speedx = -speed;
						}
						speedy = 0;
						break;
						}
					case 4: // 小方向向右
						{int allowedSide = world.probe(x+speed , y - GameWorld.spriteHeight,getWidth(), GameWorld.spriteHeight,3, speed,x,y- GameWorld.spriteHeight);
						if (allowedSide >0)
						{
							speedx = speed;
						}
						speedy = 0;
						break;
						}
					}
						
				}
				// 试左/右两个方向探测
				int leftOrUp = this.direction;
				int rightOrDown = this.direction;
				int sideDx = 0;
				int sideDy = 0;
				short allowedLeftOrUp=0;
				short allowedRightOrDown=0;
				switch (this.direction) {
				case 0:
					leftOrUp = 2;

					break;
				case 1:
					leftOrUp = 2;
					break;
				case 2:
					leftOrUp = 0;
					break;
				case 3:
					leftOrUp = 0;
					break;
				}
				switch (leftOrUp) {
				case 0:
					sideDx = 0;
					sideDy = -speed*(3);

					break;
				case 1:
					sideDx = 0;
					sideDy = speed*(3);
					break;
				case 2:
					sideDx = -speed*(3);
					sideDy = 0;
					break;
				case 3:
					sideDx = speed*(3);
					sideDy = 0;
					break;
				}
				allowedLeftOrUp = (short)world.probe( x + sideDx, y + sideDy - GameWorld.spriteHeight,getWidth(), GameWorld.spriteHeight,leftOrUp, speed*3,x,y- GameWorld.spriteHeight);
				switch (this.direction) {
				case 0:
					rightOrDown = 3;
					break;
				case 1:
					rightOrDown = 3;
					break;
				case 2:
					rightOrDown = 1;
					break;
				case 3:
					rightOrDown = 1;
					break;
				}
				switch (rightOrDown) {
				case 0:
					sideDx = 0;
					sideDy = -speed*(3);
					break;
				case 1:
					sideDx = 0;
					sideDy = speed*(3);
					break;
				case 2:
					sideDx = -speed*(3);
					sideDy = 0;
					break;
				case 3:
					sideDx = speed*(3);
					sideDy = 0;
					break;
				}

				allowedRightOrDown = (short)world.probe( x + sideDx, y + sideDy - GameWorld.spriteHeight,getWidth(), GameWorld.spriteHeight,rightOrDown, speed*3,x,y- GameWorld.spriteHeight);
				// Equal results keep the findOpenSide slide; unequal ones step toward the larger.
				// With speed 4, left 12 and right 0 give a 2 px step left, and speed 1 caps the
				// step at 0.
				if (allowedLeftOrUp != allowedRightOrDown){								

					if (allowedLeftOrUp > allowedRightOrDown) {
						allowedLeftOrUp=(short)Math.min(allowedLeftOrUp,speed/2);
						switch (leftOrUp) {
						case 0: // up
							
							sideDy = -allowedLeftOrUp;
							sideDx = 0;
							break;
						case 1: // down
							sideDy = allowedLeftOrUp;
							sideDx = 0;
							break;
						case 2: // left
							sideDx = -allowedLeftOrUp;
							sideDy = 0;									
							break;
						case 3: // right
							sideDx = allowedLeftOrUp;
							sideDy = 0;
							break;
						}
					}
					else {
						allowedRightOrDown=(short)Math.min(allowedRightOrDown,speed/2);
						switch (rightOrDown) {
						case 0: // up
							sideDy = -allowedRightOrDown;
							sideDx = 0;
							break;
						case 1: // down
							sideDy = allowedRightOrDown;
							sideDx = 0;
							break;
						case 2: // left
							sideDx = -allowedRightOrDown;
							sideDy = 0;
							break;
						case 3: // right
							sideDx = allowedRightOrDown;
							sideDy = 0;
							break;
						}
					}

					speedx = sideDx;
					speedy = sideDy;
				}
					
			} else {
				// Unblocked: the walker moves by the probed distance rather than by speed.
				switch (direction) {
				case 0:
					speedx = 0;
					speedy = -allowed;
					break;
				case 1:
					speedx = 0;
					speedy = allowed;
					break;
				case 2:
					speedx = -allowed;
					speedy = 0;
					break;
				case 3:
					speedx = allowed;
					speedy = 0;
					break;
				}
			}
			x += speedx;

			y += speedy;			
	}
}
