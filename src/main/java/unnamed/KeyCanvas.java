/*
 * Paints the game action of the last pressed key in white on black. For the star key, it starts a
 * LongPressThread on press and interrupts it on release, so only a hold past the thread's delay is
 * reported as a long press.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class KeyCanvas extends Canvas {

    /**
     * -10000 is what gets drawn until the first key press.
     */
    private int lastKeyAction = -10000;

    private Thread longPressThread;

    protected void paint(Graphics g) {

        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());

        g.setColor(0xffffff);
        g.drawString(String.valueOf(lastKeyAction), 10, 10, Graphics.LEFT|Graphics.TOP);
    }

    //keyCode每个按钮对应一个
    protected void keyPressed(int keyCode) {
        lastKeyAction = getGameAction(keyCode);
        repaint();

        if (keyCode == Canvas.KEY_STAR) {
            longPressThread = new LongPressThread(this);
            longPressThread.start();
        }
    }

    //这是键盘释放的事件，松开按钮调用，也是只会调用一次
    protected void keyReleased(int keyCode) {
        if (keyCode == Canvas.KEY_STAR) {
            if (longPressThread != null) {
                longPressThread.interrupt();
            }
        }
    }

}
