/*
 * Holds one on-screen menu or prompt whose type picks its behaviour: types 1, 2 and 6 are item
 * lists drawn by GameWorld.drawMenu, types 3 and 4 are two-choice text prompts, and type 5 hands
 * input and drawing to a UiTask dialog. update turns pressed keys into a new selected index or a
 * confirm or cancel, and paint draws the current state. Each confirm or cancel goes through
 * setConfirmed, which raises changed and passes the outcome to an attached ScriptVm listener.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuItem {
   public String text;
   public Object[] items;
   public int[] itemIds;
   public int posX;
   public int posY;
   public byte kind;
   public byte style;
   public int type;
   public boolean wrap;
   public int width;
   public int height;
   public int selected;
   public ScriptVm listener;
   public boolean changed;
   public boolean confirmed;
   private Font font = GameScreen.smallFont;
   private UiTask dialog;

   public MenuItem(String text, Object[] items, int[] itemIds, int posX, int posY, int selected, byte kind, byte style, int type, boolean wrap, int width, int height) {
      this.text = text;
      this.items = items;
      this.itemIds = itemIds;
      this.posX = posX;
      this.posY = posY;
      this.kind = kind;
      this.style = style;
      this.type = type;
      this.wrap = wrap;
      this.width = width;
      this.selected = selected;
      this.height = height;
      // Creating any menu resets the scroll state shared through GameWorld.
      GameWorld.menuScroll = 0;
      GameWorld.menuScrollStep = 0;
      String dialogText;
      int i;
      // For type 5 the prompt and every item are joined by newlines, so text "Pick" with items A
      // and B becomes "Pick", "A", "B" on three lines, and the dialog is told how many options
      // follow.
      if(type == 5) {
         dialogText = text;

         for(i = 0; i < items.length; ++i) {
            dialogText = new StringBuffer().append(dialogText).append("\n").toString();
            dialogText = new StringBuffer().append(dialogText).append(items[i]).toString();
         }

         this.dialog = UiTask.createDialog(dialogText, items.length, null);
      } else if(type == 6) {
         // Type 6 always starts unwrapped with zero width, whatever was passed; width is also the
         // amount subtracted in the direct-pick keys of update.
         this.wrap = false;
         this.width = 0;
      }

   }

   public final void update() {
      int index;
      if(this.type == 5) {
         // A type 5 menu only reads the dialog result, -1 meaning no choice yet, and returns
         // before clearKeys.
         if((index = this.dialog.pollSelection()) != -1) {
            this.selected = index;
            this.setConfirmed(true);
         }
         return;
      } else if(GameWorld.anyKeyPressed()) {
         // Keys 2 and 3 jump four entries and stop at the ends, keys 0 and 1 move one entry and
         // wrap; with 10 items, key 3 from 8 stops at 9, key 1 from 9 goes to 0 and key 2 from 2
         // stops at 0.
         if(GameWorld.isKeyPressed(2, true)) {
            this.selected -= 4;
            if(this.selected < 0) {
               this.selected = 0;
            }
         } else if(GameWorld.isKeyPressed(0, true)) {
            --this.selected;
            if(this.selected < 0) {
               this.selected = this.items.length - 1;
            }
         } else if(GameWorld.isKeyPressed(3, true)) {
            this.selected += 4;
            if(this.selected >= this.items.length) {
               this.selected = this.items.length - 1;
            }
         } else if(GameWorld.isKeyPressed(1, true)) {
            ++this.selected;
            if(this.selected >= this.items.length) {
               this.selected = 0;
            }
         } else if(!GameWorld.isKeyPressed(4, true) && !GameWorld.isKeyPressed(9, true)) {
            if(GameWorld.isKeyPressed(10, true) && (this.type == 1 || this.type == 2 || this.type == 6)) {
               this.setConfirmed(false);
            }
         } else if(this.type == 1 || this.type == 2 || this.type == 3 || this.type == 6) {
            this.setConfirmed(true);
         }

         if(this.type == 4) {
            if(GameWorld.isKeyPressed(18, true)) {
               this.selected = 0;
               this.setConfirmed(true);
            } else if(GameWorld.isKeyPressed(20, true)) {
               this.selected = 1;
               this.setConfirmed(true);
            }
         } else {
            // Keys 11..20 pick an entry directly; key 11 stands for the tenth slot.
            for(index = 11; index <= 20; ++index) {
               if(GameWorld.isKeyPressed(index, true)) {
                  int target;
                  if(index == 11) {
                     // With menuScroll 5 and width 0, key 14 gives 5 + 14 - 0 - 12 = 7 and key 11
                     // gives 5 + 11 - 12 + 10 = 14.
                     target = GameWorld.menuScroll + index - this.width - 12 + 10;
                  } else {
                     target = GameWorld.menuScroll + index - this.width - 12;
                  }

                  // A target outside the list is skipped, and the loop goes on to higher keys.
                  if(target >= 0 && target < this.items.length) {
                     this.selected = target;
                     this.setConfirmed(true);
                     break;
                  }
               }
            }
         }
      }

      // Reached on every update of types other than 5, whether or not a key was pressed.
      GameWorld.clearKeys();
   }

   public final void paint(Graphics g) {
      // Types 3 and 4 use the first two items as the choice labels, and type 4 passes -1 so no
      // choice is highlighted; types outside 1 to 6 draw nothing.
      if(this.type == 1 || this.type == 2 || this.type == 6) {
         GameWorld.drawMenu(g, this.items, this.itemIds, this.posX, this.posY, this.selected, 1, this.kind, this.style, this.type, this.text, this.wrap, this.width, this.height);
      } else if(this.type != 3 && this.type != 4) {
         if(this.type == 5) {
            this.dialog.draw(g);
         }
      } else {
         int wrapWidth = GameWorld.screenWidth - 50;
         TextUtil.drawChoice(g, TextUtil.wrapText(this.text, wrapWidth, this.font), null, wrapWidth, this.type == 4?-1:this.selected, (String)this.items[0], (String)this.items[1]);
      }

   }

   /**
    * Every call sets changed. The waiting script receives 1 or 0, and the owner's pendingIndex is
    * updated only on confirm.
    */
   private void setConfirmed(boolean confirmed) {
      this.changed = true;
      this.confirmed = confirmed;
      if(this.listener != null) {
         this.listener.setResumeValue(confirmed?1:0);
      }

      if(confirmed && this.listener != null) {
         this.listener.owner.pendingIndex = this.selected;
      }

   }
}
