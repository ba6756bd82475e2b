/*
 * Shows a full-screen splash. The constructor sizes the canvas and makes it current. Each paint
 * then builds an off-screen image with a black fill, a centred logo decoded from a bundled
 * resource, and a caption drawn twice in black and white.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SplashCanvas extends Canvas {
	private int screenWidth;
	private int screenHeight;

	/**
	 * Width and height are read after full-screen mode is set, so they cover the whole display;
	 * buildSplashImage draws with these cached values.
	 */
	public SplashCanvas(MIDlet midlet) {
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		Display.getDisplay(midlet).setCurrent(this);
	}

	/**
	 * Reverses a chained XOR in place: going backwards means d[i-1] still holds its stored byte
	 * when it is used. With key 0x05, {0x10, 0x13} becomes {0x15, 0x03}. An empty array is left as
	 * is.
	 */
	private void xorDecode(byte[] d, byte key) {
		for (int i = d.length - 1; i > 0; i--) // 从后向前遍历
			d[i] = (byte)(d[i] ^ d[i - 1]);
		if (d.length > 0)
			d[0] = (byte)(d[0] ^ key);
	}

	/**
	 * Reads the whole resource through the buffer, then decodes it and builds the image. A read
	 * error is only printed, and whatever bytes were read are still decoded.
	 */
	private Image loadLogoImage() {
		InputStream is = this.getClass().getResourceAsStream("/wap_3xpp.com");
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buff = new byte[10479];
		int len = -1;
		try {
			while ((len = is.read(buff)) != -1) {
				bo.write(buff, 0, len);
			}
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		final byte[] r = bo.toByteArray();
		// A 300-byte resource gives key 44.
		xorDecode(r, (byte)(r.length & 0xFF)); // 用文件长度低8位作为初始解密钥匙
		return Image.createImage(r, 0, r.length);
	}

	private Image buildSplashImage() {
		Image bg = Image.createImage(screenWidth, screenHeight);
		Graphics g = bg.getGraphics();
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// Centred horizontally, with the logo's vertical midpoint on the screen's midpoint.
		g.drawImage(loadLogoImage(), screenWidth / 2, screenHeight / 2 - loadLogoImage().getHeight() / 2,
				Graphics.HCENTER | Graphics.TOP);
		g.setColor(0x000000);
		g.drawString("http://game.example", screenWidth / 2, 20, Graphics.HCENTER | Graphics.TOP);
		// The white copy goes on top, one pixel right and up from the black one.
		g.setColor(0xFFFFFF);
		g.drawString("http://game.example", screenWidth / 2 + 1, 19, Graphics.HCENTER
				| Graphics.TOP);
		return bg;
	}

	protected void paint(Graphics g) {
		g.drawImage(buildSplashImage(), 0, 0, Graphics.LEFT | Graphics.TOP);
	}
}
