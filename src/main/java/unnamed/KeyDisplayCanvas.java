/*
 * Shows the numeric code of the last key pressed, as black text centred on a blue screen. This
 * lets the user find key values for scripts. Back returns to the settings form.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class KeyDisplayCanvas extends Canvas implements CommandListener {
    /**
     * Starts empty, so only the label is drawn until a key is pressed.
     */
    String lastKey;
    Font font;
    
    public KeyDisplayCanvas() {
        this.lastKey = "";
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        this.addCommand(new Command("返回", Command.BACK, 1));
        this.setCommandListener(this);
    }

    /** Back to the settings form, as ScriptEditor's 确定 goes. */
    public void commandAction(Command command, Displayable displayable) {
        RecordStorage.display.setCurrent(ScriptSettingsForm.previousScreen);
        // The stored screen is cleared once it has been shown again.
        ScriptSettingsForm.previousScreen = null;
    }
    
    protected void paint(final Graphics g) {
        g.setColor(0, 0, 255);
        // The fill uses RecorderCanvas's stored size, not this canvas's own getWidth or getHeight.
        g.fillRect(0, 0, RecorderCanvas.canvasWidth, RecorderCanvas.canvasHeight);
        g.setColor(0);
        // The text is centred horizontally with its top one font height above the vertical
        // middle.
        g.drawString(new StringBuffer().append("该键值为：").append(this.lastKey).toString(), RecorderCanvas.canvasWidth / 2, RecorderCanvas.canvasHeight / 2 - this.font.getHeight(), Graphics.TOP | Graphics.HCENTER);
    }
    
    protected void keyPressed(final int keyCode) {
        // The code is stored as decimal text, and the repaint shows it.
        this.lastKey = String.valueOf(keyCode);
        this.repaint();
    }
}
