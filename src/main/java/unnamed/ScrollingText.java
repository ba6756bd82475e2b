/*
 * A paged text box. The constructor wraps the text to 90% of the screen width and works out how
 * many lines fit on a page. update, called repeatedly, reads held keys to page up or down, applies
 * the timeouts and may finish the box. paint draws the current page through TextUtil.drawBox. The
 * idle, scroll and hold modes decide which keys close the box and which drawing style is used. On
 * finishing, the box reports 1 or 0 to an optional ScriptVm listener through setResumeValue.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollingText
{
  private Font font = GameScreen.smallFont;
  private String[] lines;
  private int boxX;
  private int boxY;
  private int lineWidth;
  private int lineHeight;
  private int linesPerPage;
  private int firstLine;
  private int lineCount;
  private static int MODE_IDLE = 0;
  private static int MODE_SCROLL = 1;
  private static int MODE_HOLD = 2;
  /**
   * When true, update clears all keys after every call, and an idle box closes itself after 65 s.
   */
  private boolean autoExit = true;
  /**
   * Once this is set, update does nothing further.
   */
  public boolean finished;
  private int mode;
  /**
   * A value of 0 means no timeout has been set.
   */
  private long timeoutAt;
  public ScriptVm listener;
  private long startTime;
  public boolean enabled = true;
  
  public ScrollingText(String text)
  {
    this.mode = MODE_IDLE;
    if (text == null) {
      text = "";
    }
    // On a 240-wide screen, lineWidth is 216 and text is wrapped at 208.
    this.lineWidth = GameWorld.screenWidth * 9 / 10;
    this.lineHeight = GameScreen.lineHeight;
    this.firstLine = 0;
    this.lines = TextUtil.wrapText(text, this.lineWidth - 8, this.font);
    this.lineCount = this.lines.length;
    if (this.lineCount == 1)
    {
      this.linesPerPage = 1;
    }
    else
    {
      // The page size is 80% of the screen height divided by the line height. A 320-high screen
      // with 16-px lines gives 2560 / 160 = 16 lines.
      int maxPage = GameWorld.screenHeight * 8 / (10 * this.lineHeight);
      if (this.lineCount < maxPage) {
        this.linesPerPage = this.lineCount;
      } else {
        this.linesPerPage = maxPage;
      }
    }
    // Both are passed unchanged to TextUtil.drawBox, and nothing here changes them.
    this.boxX = -1;
    this.boxY = -1;
    
    this.startTime = System.currentTimeMillis();
  }
  
  public final void update()
  {
    if (this.finished) {
      return;
    }
    try
    {
      if ((this.timeoutAt != 0L) && (System.currentTimeMillis() > this.timeoutAt))
      {
        finish(true);
        return;
      }
      // idle messages close themselves after 65 seconds
      if ((this.enabled) && (this.mode == MODE_IDLE) && (this.autoExit) && (System.currentTimeMillis() > this.startTime + 65000L))
      {
        finish(false);
        return;
      }
      if ((GameWorld.isKeyHeld(0, false)) || (GameWorld.isKeyHeld(2, false)))
      {
        if (this.firstLine >= this.linesPerPage) {
          this.firstLine -= this.linesPerPage;
        }
      }
      else if ((GameWorld.isKeyHeld(1, false)) || (GameWorld.isKeyHeld(3, false)))
      {
        if (this.firstLine < this.lineCount - this.linesPerPage) {
          this.firstLine += this.linesPerPage;
        }
      }
      else if (this.firstLine < this.lineCount - this.linesPerPage)
      {
        // With no paging key, keys 16, 9 or 4 also advance while more pages remain. Each flushes
        // input, so the same press does not also finish the text below.
        if ((GameWorld.isKeyHeld(16, false)) || (GameWorld.isKeyHeld(9, false)))
        {
          this.firstLine += this.linesPerPage;
          GameWorld.clearKeys();
        }
        else if (GameWorld.isKeyHeld(4, false))
        {
          this.firstLine += this.linesPerPage;
          GameWorld.clearKeys();
        }
      }
      // In scroll mode, keys 10, 9, 4 or 16 finish the box with 1. In hold mode, keys 9, 4 or 16
      // give 1 and key 10 gives 0.
      if (this.mode == MODE_SCROLL)
      {
        if ((GameWorld.isKeyHeld(10, false)) || (GameWorld.isKeyHeld(9, false)) || (GameWorld.isKeyHeld(4, false)) || (GameWorld.isKeyHeld(16, false)))
        {
          finish(true);
          return;
        }
      }
      else if (this.mode == MODE_HOLD) {
        if ((GameWorld.isKeyHeld(9, false)) || (GameWorld.isKeyHeld(4, false)) || (GameWorld.isKeyHeld(16, false)))
        {
          finish(true);
          return;
        }
      }
      if ((this.mode == MODE_HOLD) && (GameWorld.isKeyHeld(10, false))) {
        finish(false);
      }
    }
    finally
    {
      // This runs on the early returns too, so keys are also flushed after the box finishes.
      if (this.autoExit) {
        GameWorld.clearKeys();
      }
    }
  }
  
  public final void paint(Graphics g)
  {
    // Only the visible part is copied, and end is clamped so a short last page does not read past
    // the array.
    int start = this.firstLine;
    int end = this.firstLine + this.linesPerPage;
    if (end > this.lineCount) {
      end = this.lineCount;
    }
    String[] displayLines = new String[end - start];
    for (int i = start; i < end; i++) {
      displayLines[(i - start)] = this.lines[i];
    }
    int style = 0;
    if (this.mode == MODE_SCROLL) {
      style = 1;
    } else if (this.mode == MODE_HOLD) {
      style = 3;
    }
    TextUtil.drawBox(g, this.boxX, this.boxY, displayLines, null, null, style);
  }
  
  public final void setScrollMode()
  {
    this.mode = MODE_SCROLL;
  }
  
  public final void setHoldMode()
  {
    this.mode = MODE_HOLD;
  }
  
  /**
   * The timeout counts from the time of this call. When it passes, update finishes the box with 1.
   */
  public final void setTimeout(long timeoutMs)
  {
    this.timeoutAt = (System.currentTimeMillis() + timeoutMs);
  }
  
  public final void disableAutoExit()
  {
    this.autoExit = false;
  }
  
  /**
   * A confirmed finish reports 1 and any other finish reports 0. With no listener, the box is only
   * marked finished.
   */
  private void finish(boolean confirmed)
  {
    this.finished = true;
    if (this.listener != null) {
      this.listener.setResumeValue(confirmed ? 1 : 0);
    }
  }
}
