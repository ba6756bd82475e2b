/*
 * Reads a palette-indexed sprite format holding several palettes and frames and turns it into
 * ready-made MIDP images. readData parses palettes and frames, then buildImages renders every
 * palette against every frame and drops the index data. Drawing picks the image by the sprite's
 * state, which serves as the palette index, and anchors it using the frame's packed width and
 * height. Each state of 20 or above triggers a single server request, tracked in the static
 * instances table. Static helpers clamp and recolour ARGB values for the palette transforms.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PipSprite
{
    /**
     * Only the lengths of these signature arrays are used: readData and readPalette skip that many
     * bytes. readFrame reads a DATA_KEY-length signature whose second byte selects inflation.
     */
    private static final byte[] PIMG_KEY = {80, 73, 80};
    private static final byte[] PPLT_KEY = {80, 76, 84, 69};
    private static final byte[] DATA_KEY = {68, 65, 84, 65};
    private static final byte[] ZZUN_KEY = {68, 85, 78, 90};
    private static final int[] ROTATION_FLAGS = {0, 16384, 8192, 24576, 8462, 90, 270, 8282};
    /**
     * One int array per palette, indexed by the unsigned pixel byte.
     */
    private int[][] palettes;
    private Hashtable remap = new Hashtable();
	/**
	 * One packed size word per frame, written by readFrame. Width and height each take 10 bits, so
	 * each is at most 1023 pixels.
	 */
	private int[] frameSizes;
	/**
	 * Index data per frame, needed only while buildImages runs and set to null afterwards.
	 */
	private byte[][] pixels;
    public int[] frameTags;
    /**
     * All images in palette-major order: the image for palette p and frame f sits at p *
     * frameCount + f.
     */
    private Object[] images;
    private byte transformMode;
    private int transformArg;
    private int transformArg2;
    /**
     * Shared by all sprites. It maps a state byte to the sprite that requested it, so each state's
     * request goes out once until releaseInstance removes it.
     */
    public static Hashtable instances = new Hashtable();
    public byte currentState = 0x00;
    public byte previousState = 0x00;
	public byte[] rawData = null;
	

	public PipSprite(InputStream inStream) throws IOException
	{
		// A DataInputStream is used as given rather than wrapped again; readData closes it either
		// way.
		if (inStream instanceof DataInputStream)
			readData((DataInputStream)inStream);
		else{
			readData(new DataInputStream(inStream));
		}
		buildImages();
	}
	public PipSprite(String fileName) throws IOException
	{
		// Normalises the name to an absolute resource path with the extension: "hero" becomes
		// "/hero.pip".
		if (!fileName.startsWith("/"))
			fileName = "/" + fileName;
		if (!fileName.endsWith(".pip"))
			fileName = fileName + ".pip";
		// The resource is opened twice, once to keep its bytes in rawData and once to parse, since
		// parsing consumes and closes its stream.
		rawData = GameWorld.readFully(getClass().getResourceAsStream(fileName));
		readData(new DataInputStream(getClass().getResourceAsStream(fileName)));
		buildImages();
	}
    private void buildImages()
    {
        // Renders every palette against every frame: 2 palettes and 3 frames give 6 images.
        images = new Object[palettes.length * pixels.length];
        for (int i = 0; i < palettes.length; i++)
            for (int j = 0; j < pixels.length; j++)
                images[i * pixels.length + j] = createImage(i, j);
        // Once the index data is dropped, createImage cannot run after construction.
        pixels = null;
    }

    private void readData(DataInputStream dataStream) throws IOException
	{
		dataStream.skip((long)PIMG_KEY.length);
		// Counts are read as unsigned bytes, so a file holds up to 255 palettes and up to 255
		// frames.
		int count = dataStream.readByte() & 0xff;
		palettes = new int[count][];
		for (int j = 0; j < count; j++)
			palettes[j] = readPalette(dataStream);
		count = dataStream.readByte() & 0xff;
        frameSizes = new int[count];
		pixels = new byte[count][];
        frameTags = new int[count];
		for (int j = 0; j < count; j++)
			readFrame(dataStream, j);
		dataStream.close();
	}
	private int[] readPalette(DataInputStream dataStream) throws IOException
	{
		// Layout: an int entry count, a signature that is skipped unchecked, then that many ARGB
		// ints.
		int[] pal = new int[dataStream.readInt()];
		dataStream.skip((long)PPLT_KEY.length);
		for (int j = 0; j < pal.length; j++)
			pal[j] = dataStream.readInt();
		return (pal);
	}
	private void readFrame(DataInputStream dataStream, int frame) throws IOException
	{
		// The length field covers the two header bytes plus width and height (six bytes in all)
		// and the pixel block, so subtracting 6 leaves the pixel length. The signature and the
		// optional tag lie outside it.
		int length = dataStream.readInt() - 6;
		byte[] sig = new byte[DATA_KEY.length];
		dataStream.readFully(sig);
		byte header0 = dataStream.readByte();
		byte header1 = dataStream.readByte();
		short width = dataStream.readShort();
		short height = dataStream.readShort();
        int tag = 0;
        // A flag byte of 1 means a four-byte tag follows; otherwise the tag is 0.
        if (dataStream.readByte() == 1)
            tag = dataStream.readInt();
		byte[] pix = new byte[length];
		dataStream.readFully(pix);
		// When the second signature byte is 65 the block is inflated by GzipInflater; otherwise it
		// is used as is. Either way it must end up with width * height bytes for createImage.
		if (sig[1] == 65)
			pix = GzipInflater.inflate(pix);
		pixels[frame] = pix;
		// two header bytes in the top bits, width in bits 10-19, height in bits 0-9
		frameSizes[frame] = (header0 & 7) << 28 | (header1 & 255) << 20 | (width & 1023) << 10 | (height & 1023);
        frameTags[frame] = tag;
	}

	public final int getWidth(int frame)
	{
        // Only getWidth clamps a negative frame to 0; getHeight and the other accessors index
        // directly.
        if (frame < 0) frame = 0;
		return ((frameSizes[frame] >> 10) & 1023);
	}
	public final int getHeight(int frame)
	{
		return ((frameSizes[frame] & 1023));
	}
	public final short[] getFrameBytes(int frame)
	{
		// Splits the tag into four bytes, most significant first: tag 0x01020304 gives {1, 2, 3,
		// 4}.
		int tag = frameTags[frame];
		short[] res = new short[4];
		res[0] = (short)((tag >> 24) & 0xff);
		res[1] = (short)((tag >> 16) & 0xff);
		res[2] = (short)((tag >> 8) & 0xff);
		res[3] = (short)(tag & 0xff);
		return res;
	}
	public final int getFrameCount()
	{
		return frameSizes.length;
	}

    public final void setState(byte state)
    {
        // States below 20 are stored directly and leave previousState alone.
        if (state < 20)
        {
            currentState = state;
            return;
        }
        // A state of 20 or above keeps the old state, so getState can fall back to it while no
        // remap entry exists.
        previousState = currentState;
        currentState = state;

        Byte key = new Byte(currentState);
        // Skips the request when a remap entry exists or any sprite has already asked for this
        // state.
        if (remap.containsKey(key) || instances.containsKey(key))
            return;
        GameWorld.sendRequest((short) 11, new Object[]{GameScreen.getDeviceModel(), new Short((short)-1), new Short((short)7), new Short((short)currentState)}, true, TaskQueue.packKey((short)11, (short)7, (short)currentState), false);
        instances.put(key, this);
    }
    public final int getState()
    {
        // The result is the palette index used by drawFrameTransformed, so it must be below the
        // palette count. For states of 20 or above, a remap entry wins, then previousState if
        // below 20, else 0.
        if (currentState < 20)
            return currentState;
        Byte key = new Byte(currentState);
        if (remap.containsKey(key))
            return ((Integer)remap.get(key)).intValue();
        if (previousState < 20)
            return previousState;
        return 0;
    }
    public final void releaseInstance(byte state, int[] flags)
    {
        Byte key = new Byte(state);
        // Only the state key is used. Removing it lets the next setState for that state send a
        // request again.
        instances.remove(key);
    }

    public final void drawFrame(Graphics graphics, int frame, int x, int y, int anchor)
    {
        drawFrameTransformed(graphics, frame, x, y, anchor, 0);
    }
    public final void drawFrameTransformed(Graphics graphics, int frame, int x, int y, int anchor, int rotation)
    {
        try
        {
            Object image = getCachedImage(getState(), frame);
            int idx = frame % frameSizes.length;
            int width = ((frameSizes[idx] >> 10) & 0x3ff);
            int height = (frameSizes[idx] & 0x3ff);
            // MIDP Sprite transforms 4 to 7 turn the image a quarter turn, so for them width and
            // height swap when the anchor is converted to a top-left point. Example: a 40 by 20
            // frame drawn with HCENTER | VCENTER at (100, 50) and transform 0 lands at (80, 40).
            if (rotation < 4)
            {
                if ((anchor & Graphics.HCENTER) > 0)
                    x -= width >> 1;
                else if ((anchor & Graphics.RIGHT) > 0)
                    x -= width;
                if ((anchor & Graphics.VCENTER) > 0)
                    y -= height >> 1;
                else if ((anchor & Graphics.BOTTOM) > 0)
                    y -= height;
            }
            else
            {
                if ((anchor & Graphics.HCENTER) > 0)
                    x -= height >> 1;
                else if ((anchor & Graphics.RIGHT) > 0)
                    x -= height;
                if ((anchor & Graphics.VCENTER) > 0)
                    y -= width >> 1;
                else if ((anchor & Graphics.BOTTOM) > 0)
                    y -= width;
            }
            // Transform 0 draws the whole image directly; any other value draws the full frame
            // region through drawRegion with that transform.
            if (rotation == 0)
                graphics.drawImage((Image)image, x, y, Graphics.LEFT | Graphics.TOP);
            else
                graphics.drawRegion((Image)image, 0, 0, width, height, rotation, x, y, Graphics.LEFT | Graphics.TOP);
        }
        catch (Exception ex)
        {
            // Any exception, including a bad frame or palette index, is printed and nothing is
            // drawn.
            ex.printStackTrace();
        }
    }
    private Object getCachedImage(int paletteIndex, int frame)
    {
        // Relies on the palette-major layout from buildImages, so paletteIndex must be below the
        // palette count.
        return images[paletteIndex * frameSizes.length + frame];
    }

	private Object createImage(int paletteIndex, int frame)
    {
        int width = ((frameSizes[frame] >> 10) & 0x3ff);
        int height = (frameSizes[frame] & 0x3ff);
        int[] argb = new int[width * height];
        int[] palette = palettes[paletteIndex];
        byte[] pix = pixels[frame];
        // A pending transform is applied to a copy, leaving the stored palette untouched.
        if (transformMode != 0)
            palette = applyTransform(palette);
        // i walks the pixels row by row, one index byte per pixel, read unsigned so indices run
        // from 0 to 255.
        for (int y = 0, i = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                argb[i] = palette[pix[i++] & 255];
        // Passing true keeps the alpha bytes, so palette entries with zero alpha stay transparent.
        return (Image.createRGBImage(argb, width, height, true));
    }

    private static final int argb(int alpha, int red, int green, int blue)
    {
        // Clamps each channel to 0 to 255 before packing, so brighten and darken saturate instead
        // of spilling into neighbouring channels.
        return (((alpha = alpha > 255 ? 255 : alpha) < 0 ? 0 : alpha) << 24)
                | (((red = red > 255 ? 255 : red) < 0 ? 0 : red) << 16)
                | (((green = green > 255 ? 255 : green) < 0 ? 0 : green) << 8)
                | ((blue = blue > 255 ? 255 : blue) < 0 ? 0 : blue);
    }
    private static final int[] unpackArgb(int color)
    {
        // Masking after each shift makes alpha come out 0 to 255 even when the sign bit is set.
        return new int[]{
            color >> 24 & 0xff,
            color >> 16 & 0xff,
            color >> 8 & 0xff,
            color & 0xff
        };
    }

    public static final int brighten(int color, int amount)
    {
        int[] c = unpackArgb(color);
        // Each colour channel moves by three times amount while alpha stays unchanged.
        // brighten(0xFF808080, 50) adds 150 to 128, which clamps to 255, giving 0xFFFFFFFF.
        c[1] += amount * 3;
        c[2] += amount * 3;
        c[3] += amount * 3;
        return argb(c[0], c[1], c[2], c[3]);
    }
    public static final int darken(int color, int amount)
    {
        int[] c = unpackArgb(color);
        c[1] -= amount * 3;
        c[2] -= amount * 3;
        c[3] -= amount * 3;
        return argb(c[0], c[1], c[2], c[3]);
    }
    public static final int grayscale(int color)
    {
        int[] c = unpackArgb(color);
        // Weights are per thousand, and each term is truncated on its own: red 200, green 100 and
        // blue 50 give 59 + 58 + 5 = 122 for all three channels.
        int lum = (299 * c[1] / 1000) + (587 * c[2] / 1000) + (114 * c[3] / 1000);
        c[1] = lum;
        c[2] = lum;
        c[3] = lum;
        return argb(c[0], c[1], c[2], c[3]);
    }

    // setters for transform modes
    public final void setBrightness(int amount)
    {
        // Each setter only records a mode and its arguments; nothing changes until the next
        // createImage call applies it.
        transformMode = 1;
        transformArg = amount;
    }
    public final void setDarkness(int amount)
    {
        transformMode = 2;
        transformArg = amount;
    }
    public final void setOrTint(int tint)
    {
        transformMode = 3;
        transformArg = tint;
    }
    public final void replaceColor(int color, int replacement)
    {
        transformMode = 4;
        transformArg = color;
        transformArg2 = replacement;
    }
    public final void setGrayscale()
    {
        transformMode = 5;
    }

    // applies the active transform mode to a palette
    private int[] applyTransform(int[] palette)
    {
        int[] out = new int[palette.length];
        for (int i = 0; i < out.length; i++)
            switch (transformMode)
            {
                case 1: // brightness
                    out[i] = brighten(palette[i], transformArg);
                    break;
                case 2: // darkness
                    out[i] = darken(palette[i], transformArg);
                    break;
                case 3: // or tint
                    // Mode 3 ORs the tint into the alpha bits as well as the colour bits.
                    out[i] = palette[i] | transformArg;
                    break;
                case 4: // replace color
                    // Only the low 24 bits are compared, so alpha is ignored in the match. The
                    // original alpha is kept and the replacement's bits are ORed on top.
                    if ((palette[i] & 0xffffff) == transformArg)
                        out[i] = transformArg2 | (palette[i] & 0xff000000);
                    else
                        out[i] = palette[i];
                    break;
                case 5: // grayscale
                    out[i] = grayscale(palette[i]);
                    break;
            }
        // Clears the mode, so a transform affects only the palette converted by this call.
        transformMode = 0;
        return out;
    }
}
