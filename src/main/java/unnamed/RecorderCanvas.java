/*
 * A GameCanvas base that records key presses as a text script while recording is on, and draws a
 * small status label in the top-right corner on every paint or flush. Key events pass through
 * onKeyDown and onKeyUp. These either swallow them during replay, or log them through recordEvent
 * into eventLog and then hand them to the subclass hooks handleKeyDown and handleKeyUp. Shared
 * settings and the finished script are kept in static fields of RecordStorage. The static
 * accessors at the end let other classes in the package, such as the tasks and threads built here
 * with this canvas, read and change private state and run the private steps.
 */
package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public abstract class RecorderCanvas
  extends GameCanvas
{
  /**
   * The size is static and so shared by every instance. A value of 0 means unset, and getWidth and
   * getHeight then fall back to the GameCanvas size.
   */
  static int canvasWidth = 0;
  static int canvasHeight = 0;
  /**
   * A value of 1 to 4 selects one of the four labels in drawOverlay. Any other value, including
   * the initial 0, draws nothing.
   */
  private int overlayState = 0;
  private Font font = Font.getDefaultFont();
  /**
   * The label box is sized from this one string and reused for all four labels, each of which is
   * also four characters long.
   */
  private int textWidth = this.font.stringWidth("脚本运行");
  private int textHeight = this.font.getHeight();
  private boolean active = false;
  /**
   * Started when the settings key is pressed and interrupted when it is released.
   */
  private Thread longPressThread;
  /**
   * recordEvent uses these press and release timestamps to work out hold and gap times. A
   * lastKeyUpTime of 0 means no release has been seen since the last reset.
   */
  private long lastKeyDownTime = 0L;
  private long lastKeyUpTime = 0L;
  private int passCount;
  private Timer overlayTimer = null;
  /**
   * Holds the screen that was current when switchScreen opened the settings form.
   */
  static Displayable previousDisplay;
  private static Timer nextPassTimer = null;
  /**
   * Collects the script while recording, and is replaced by an empty buffer each time a script is
   * finished.
   */
  private StringBuffer eventLog = new StringBuffer();
  private static Timer autoStopTimer = null;
  
  protected RecorderCanvas()
  {
    super(false);
    initScreen();
  }
  
  protected RecorderCanvas(boolean suppressKeyEvents)
  {
    super(suppressKeyEvents);
    initScreen();
  }
  
  private void initScreen()
  {
    // Full-screen mode is set before the size is read, so the size recorded is taken after the
    // mode change.
    setFullScreenMode(true);
    setSize(super.getWidth(), super.getHeight());
  }
  
  protected void sizeChanged(int w, int h)
  {
    setSize(w, h);
  }
  
  /**
   * Width is always replaced, but height only grows. For example, 240x320 followed by
   * sizeChanged(240, 300) keeps a height of 320.
   */
  public void setSize(int w, int h)
  {
    canvasWidth = w;
    if (h > canvasHeight) {
      canvasHeight = h;
    }
  }
  
  /**
   * Content is drawn first, so the label ends up on top.
   */
  public void paint(Graphics g)
  {
    super.paint(g);
    paintContent(g);
    drawOverlay(g);
  }
  
  protected void paintContent(Graphics g) {}
  
  public void flushGraphics()
  {
    // The label is drawn into the off-screen buffer before each flush, so it shows even when a
    // subclass draws through getGraphics.
    drawOverlay(getGraphics());
    super.flushGraphics();
  }
  
  public void flushGraphics(int x, int y, int w, int h)
  {
    drawOverlay(getGraphics());
    super.flushGraphics(x, y, w, h);
  }
  
  private void drawOverlay(Graphics g)
  {
    // The box is right-aligned with 2 px of padding. With a width of 240 and a textWidth of 48,
    // the box spans x 188 to 240 and the text starts at 190.
    switch (this.overlayState)
    {
    case 1: 
      g.setColor(0, 0, 255);
      g.fillRect(canvasWidth - this.textWidth - 4, 0, this.textWidth + 4, this.textHeight + 4);
      g.setColor(255, 255, 255);
      g.drawString("脚本运行", canvasWidth - this.textWidth - 2, 2, Graphics.TOP | Graphics.LEFT);
      break;
    case 2: 
      g.setColor(0, 0, 255);
      g.fillRect(canvasWidth - this.textWidth - 4, 0, this.textWidth + 4, this.textHeight + 4);
      g.setColor(255, 255, 255);
      g.drawString("停止运行", canvasWidth - this.textWidth - 2, 2, Graphics.TOP | Graphics.LEFT);
      break;
    case 3: 
      g.setColor(0, 0, 255);
      g.fillRect(canvasWidth - this.textWidth - 4, 0, this.textWidth + 4, this.textHeight + 4);
      g.setColor(255, 255, 255);
      g.drawString("脚本录制", canvasWidth - this.textWidth - 2, 2, Graphics.TOP | Graphics.LEFT);
      break;
    case 4: 
      g.setColor(0, 0, 255);
      g.fillRect(canvasWidth - this.textWidth - 4, 0, this.textWidth + 4, this.textHeight + 4);
      g.setColor(255, 255, 255);
      g.drawString("停止录制", canvasWidth - this.textWidth - 2, 2, Graphics.TOP | Graphics.LEFT);
    }
  }
  
  public int getGameAction(int keyCode)
  {
    return super.getGameAction(keyCode);
  }
  
  public int getKeyCode(int gameAction)
  {
    return super.getKeyCode(gameAction);
  }
  
  public String getKeyName(int keyCode)
  {
    return super.getKeyName(keyCode);
  }
  
  public int getWidth()
  {
    return canvasWidth > 0 ? canvasWidth : super.getWidth();
  }
  
  public int getHeight()
  {
    return canvasHeight > 0 ? canvasHeight : super.getHeight();
  }
  
  protected void keyPressed(int keyCode)
  {
    onKeyDown(keyCode);
  }
  
  protected void keyReleased(int keyCode)
  {
    onKeyUp(keyCode);
  }
  
  protected void handleKeyDown(int keyCode) {}
  
  protected void handleKeyUp(int keyCode) {}
  
  /**
   * Each call makes a new Timer, and its CleanupTask runs once, 2 seconds later.
   */
  private void scheduleOverlayClear()
  {
    this.overlayTimer = new Timer();
    this.overlayTimer.schedule(new CleanupTask(this), 2000L);
  }
  
  private void onKeyDown(int keyCode)
  {
    // The key whose code equals settingsKeyText starts a DelayedStartThread on press and
    // interrupts it on release. It is never logged or passed on. settingsKeyText must parse as an
    // integer, or every key press throws.
    if (keyCode == Integer.parseInt(RecordStorage.settingsKeyText))
    {
      this.longPressThread = new DelayedStartThread(this);
      this.longPressThread.start();
      return;
    }
    // While active, keys are swallowed when replayOn and blockKeysOn are both set. With replayOn
    // clear, they are logged and still handled.
    if ((this.active) && (RecordStorage.replayOn) && (RecordStorage.blockKeysOn)) {
      return;
    }
    // The press time is stored before recordEvent so that the gap since the last release can be
    // worked out.
    if ((this.active) && (!RecordStorage.replayOn))
    {
      this.lastKeyDownTime = System.currentTimeMillis();
      recordEvent(keyCode, false, false);
    }
    handleKeyDown(keyCode);
  }
  
  private void onKeyUp(int keyCode)
  {
    // If no thread was ever started, a release of the settings key takes the normal path below.
    if ((keyCode == Integer.parseInt(RecordStorage.settingsKeyText)) && (this.longPressThread != null))
    {
      this.longPressThread.interrupt();
      return;
    }
    if ((this.active) && (RecordStorage.replayOn) && (RecordStorage.blockKeysOn)) {
      return;
    }
    if ((this.active) && (!RecordStorage.replayOn))
    {
      // The hold time logged is this release time minus the last press time.
      this.lastKeyUpTime = System.currentTimeMillis();
      recordEvent(keyCode, false, true);
    }
    handleKeyUp(keyCode);
  }
  
  private void switchScreen()
  {
    // If recording is on, the script is finished first, so RecordStorage.scriptText is set before
    // the settings form opens.
    if ((this.active) && (!RecordStorage.replayOn)) {
      recordEvent(0, true, true);
    }
    this.active = false;
    previousDisplay = RecordStorage.display.getCurrent();
    new ScriptSettingsForm();
  }
  
  private void startPass()
  {
    // A script counts as recorded only if it holds at least one "@", "|" and ",". Otherwise a
    // 2-second warning is shown, the label changes to state 2 and the canvas goes inactive.
    if ((RecordStorage.scriptText.indexOf("@") == -1) || (RecordStorage.scriptText.indexOf("|") == -1) || (RecordStorage.scriptText.indexOf(",") == -1))
    {
      Alert alert = new Alert("大锅", "你不录制脚本怎样运行啊！", null, AlertType.WARNING);
      alert.setTimeout(2000);
      RecordStorage.display.setCurrent(alert);
      this.overlayState = 2;
      this.active = false;
      return;
    }
    new ScriptRunner(this).start();
  }
  
  // log format: "key@holdMillis|" per release, "gapMillis," per press, "0" at the end
  private void recordEvent(int keyCode, boolean finished, boolean keyUp)
  {
    if (finished)
    {
      // The "0" ends the log. The text is then published to RecordStorage.scriptText, and the
      // buffer and lastKeyUpTime are reset for the next recording.
      this.eventLog.append("0");
      RecordStorage.scriptText = this.eventLog.toString();
      this.eventLog = new StringBuffer();
      this.lastKeyUpTime = 0L;
      System.gc();
    }
    else if (keyUp)
    {
      this.eventLog.append(keyCode);
      this.eventLog.append("@");
      // A press held from 1000 ms to 1200 ms with key 50 writes "50@200|".
      this.eventLog.append(this.lastKeyUpTime - this.lastKeyDownTime);
      this.eventLog.append("|");
    }
    else if (this.lastKeyDownTime - this.lastKeyUpTime != this.lastKeyDownTime)
    {
      this.eventLog.append(this.lastKeyDownTime - this.lastKeyUpTime);
      this.eventLog.append(",");
    }
  }
  
  /**
   * A bad number or an interrupt is printed, and the method returns without sleeping the full
   * time.
   */
  private void pauseMillis(String millis)
  {
    try
    {
      Thread.sleep(Integer.parseInt(millis));
    }
    catch (NumberFormatException e)
    {
      e.printStackTrace();
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
  }
  
  private void scheduleAutoStop()
  {
    // An empty loopLimitText sets no time limit, as it sets no count in ScriptRunner.
    if (RecordStorage.loopLimitText.length() == 0) {
      return;
    }
    autoStopTimer = new Timer();
    // loopLimitText is in seconds, so 30 schedules ResetTask after 30000 ms.
    autoStopTimer.schedule(new ResetTask(this), Integer.parseInt(RecordStorage.loopLimitText) * 1000);
  }
  
  /**
   * These static accessors act on the canvas passed in. The timer accessors at the end work on
   * static fields shared by all canvases.
   */
  static void setOverlayState(RecorderCanvas canvas, int state)
  {
    canvas.overlayState = state;
  }
  
  static Timer getOverlayTimer(RecorderCanvas canvas)
  {
    return canvas.overlayTimer;
  }
  
  static void setOverlayTimer(RecorderCanvas canvas, Timer timer)
  {
    canvas.overlayTimer = timer;
  }
  
  static boolean isActive(RecorderCanvas canvas)
  {
    return canvas.active;
  }
  
  static void setActive(RecorderCanvas canvas, boolean active)
  {
    canvas.active = active;
  }
  
  static void startPassFrom(RecorderCanvas canvas)
  {
    canvas.startPass();
  }
  
  static void scheduleAutoStopFrom(RecorderCanvas canvas)
  {
    canvas.scheduleAutoStop();
  }
  
  static void setPassCount(RecorderCanvas canvas, int count)
  {
    canvas.passCount = count;
  }
  
  static void scheduleOverlayClearFrom(RecorderCanvas canvas)
  {
    canvas.scheduleOverlayClear();
  }
  
  static void recordEventFrom(RecorderCanvas canvas, int keyCode, boolean finished, boolean keyUp)
  {
    canvas.recordEvent(keyCode, finished, keyUp);
  }
  
  static void switchScreenFrom(RecorderCanvas canvas)
  {
    canvas.switchScreen();
  }
  
  static void pauseMillisFrom(RecorderCanvas canvas, String millis)
  {
    canvas.pauseMillis(millis);
  }
  
  static int getPassCount(RecorderCanvas canvas)
  {
    return canvas.passCount;
  }
  
  static void setNextPassTimer(Timer timer)
  {
    nextPassTimer = timer;
  }
  
  static Timer getNextPassTimer()
  {
    return nextPassTimer;
  }
  
  static Timer getAutoStopTimer()
  {
    return autoStopTimer;
  }
  
  static void setAutoStopTimer(Timer timer)
  {
    autoStopTimer = timer;
  }
}
