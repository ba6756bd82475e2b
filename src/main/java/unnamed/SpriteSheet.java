/*
 * Holds an image split into frames and draws any frame by number. Frames come from a uniform grid,
 * a single whole image, or an atlas paired with a metadata stream in format 1, 2 or 3. Resource
 * data that does not start with the checked four-byte signature goes to a PipSprite reader
 * instead, which handles sizes and drawing itself. Each frame rectangle is packed into one long.
 * drawFrame takes a transform from the frame's flag byte, formats 1 and 3 map the frame to a grid
 * tile, and drawFrameAnchored turns the anchor into a top-left point before drawing the region.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
  /**
   * When this is non-null, every size and drawing call is handed to it.
   */
  public PipSprite reader;
  public Image image;
  public int frameCount;
  public long[] frameRects;
  public byte format;
  /**
   * Used only by formats 1 and 3, where it maps a frame number to a grid tile number.
   */
  public byte[] frameTiles;
  /**
   * The low three bits give the draw transform and bit 0x80 is tested by isFrameFlagged. In
   * formats 1 and 3, bits 3 to 6 also index PALETTE.
   */
  public byte[] frameFlags;
  /**
   * Set only for format 2, and left at 0 for frames without custom bounds.
   */
  public long[] frameBounds;
  /**
   * In format 3, frameGroups[i] lists the frames j >= i whose group id is i, or is null when there
   * are none.
   */
  public byte[][] frameGroups;
  public int[] frameColors;
  /**
   * There are sixteen entries, indexed by a four-bit field of a frame's flags.
   */
  public static int[] PALETTE = {
    0, 
    8421504, 
    12632256, 
    16777215, 
    16711680, 
    16776960, 
    65280, 
    65535, 
    7322617, 
    16711935, 
    16777088, 
    65408, 
    8454143, 
    8421631, 
    16711808, 
    16744512 };
  
  public SpriteSheet() {}
  
  public SpriteSheet(String resName, int rows, int cols)
  {
    byte[] data = GameWorld.readResource(resName, false);
    Image img = Image.createImage(data, 0, data.length);
    // Tile size comes from integer division, so leftover pixels are ignored. An image 100 px wide
    // with 3 columns gives 33-px tiles.
    int tileW = img.getWidth() / cols;
    initFrames(img, tileW, img.getHeight() / rows, rows, cols);
  }
  
  // each frame rect is packed as x, y, width, height in 16-bit slots
  private void initFrames(Image img, int tileW, int tileH, int rows, int cols)
  {
    this.image = img;
    this.frameCount = (rows * cols);
    this.frameRects = new long[this.frameCount];
    long w = tileW;
    long h = tileH;
    for (int i = 0; i < this.frameCount; i++)
    {
      // Frames are numbered row by row. With 4 columns and 16x16 tiles, frame 6 is at x=32, y=16.
      long x = i % cols * w;
      long y = i / cols * h;
      this.frameRects[i] = (x << 48 | y << 32 | w << 16 | h);
    }
  }
  
  public SpriteSheet(String assetName)
  {
    try
    {
      byte[] data = GameWorld.readResource(assetName, false);
      // Data with the checked signature is decoded as a single-frame image. Any other data is read
      // by PipSprite. On an exception the error is printed and the sheet is left with neither an
      // image nor a reader.
      if ((data[0] == -119) && (data[1] == 80) && (data[2] == 78) && (data[3] == 71))
      {
        Image png = Image.createImage(data, 0, data.length);
        initFrames(png, png.getWidth(), png.getHeight(), 1, 1);
      }
      else
      {
        this.reader = new PipSprite(new ByteArrayInputStream(data));
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public SpriteSheet(byte[] pngData, boolean dummy)
  {
    try
    {
      if ((pngData[0] == -119) && (pngData[1] == 80) && (pngData[2] == 78) && (pngData[3] == 71))
      {
        Image img = Image.createImage(pngData, 0, pngData.length);
        initFrames(img, img.getWidth(), img.getHeight(), 1, 1);
      }
      else
      {
        this.reader = new PipSprite(new ByteArrayInputStream(pngData));
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Reads baseName + ".p" as the atlas image and baseName + ".s" as the metadata. Any exception is
   * printed and null is returned.
   */
  public static final SpriteSheet load(String baseName)
  {
    try
    {
      String atlasName = baseName + ".p";
      String metaName = baseName + ".s";
      byte[] pngBytes = GameWorld.readResource(atlasName, false);
      byte[] metaBytes = GameWorld.readResource(metaName, false);
      Image atlas = Image.createImage(pngBytes, 0, pngBytes.length);
      DataInputStream meta = new DataInputStream(new ByteArrayInputStream(metaBytes));
      return parse(atlas, meta);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }
  
  /**
   * The first byte is the format and the second is an unsigned frame count from 0 to 255. With
   * null metadata, the whole atlas is one frame. A format other than 1, 2 or 3 returns a sheet
   * with only the image and format set, and no frame rectangles.
   */
  public static final SpriteSheet parse(Image atlas, DataInputStream meta)
  {
    try
    {
      SpriteSheet target = new SpriteSheet();
      target.image = atlas;
      if (meta == null)
      {
        target.initFrames(atlas, atlas.getWidth(), atlas.getHeight(), 1, 1);
        return target;
      }
      target.format = meta.readByte();
      int frameCount = meta.readByte() & 0xFF;
      if (target.format == 1)
      {
        target.frameTiles = new byte[frameCount];
        target.frameFlags = new byte[frameCount];
        target.frameColors = new int[frameCount];
        byte fw = meta.readByte();
        byte fh = meta.readByte();
        // The grid layout comes from the atlas size divided by the tile size in the metadata.
        int cols = atlas.getWidth() / fw;
        int rows = atlas.getHeight() / fh;
        target.initFrames(atlas, fw, fh, rows, cols);
        for (int i = 0; i < frameCount; i++)
        {
          target.frameTiles[i] = meta.readByte();
          target.frameFlags[i] = meta.readByte();
          // Flags of 0x1A give palette index (0x1A >> 3) & 0xF = 3 and transform 2.
          target.frameColors[i] = PALETTE[(target.frameFlags[i] >> 3 & 0xF)];
        }
      }
      else if (target.format == 2)
      {
        // Format 2 gives explicit rects with unsigned byte fields, each 0-255. The empty, non-null
        // frameTiles makes drawing use the frame number directly.
        target.frameTiles = new byte[0];
        target.frameFlags = new byte[frameCount];
        target.frameBounds = new long[frameCount];
        target.frameCount = frameCount;
        target.frameRects = new long[frameCount];
        for (int i = 0; i < frameCount; i++)
        {
          long x = meta.readByte() & 0xFF;
          long y = meta.readByte() & 0xFF;
          long fw = meta.readByte() & 0xFF;
          long fh = meta.readByte() & 0xFF;
          target.frameRects[i] = (x << 48 | y << 32 | fw << 16 | fh);
          target.frameFlags[i] = meta.readByte();
          byte hasCustomBounds = meta.readByte();
          if (hasCustomBounds == 1)
          {
            long bx = meta.readByte() & 0xFF;
            long by = meta.readByte() & 0xFF;
            long bw = meta.readByte() & 0xFF;
            long bh = meta.readByte() & 0xFF;
            target.frameBounds[i] = (bx << 48 | by << 32 | bw << 16 | bh);
          }
        }
      }
      else if (target.format == 3)
      {
        target.frameTiles = new byte[frameCount];
        target.frameFlags = new byte[frameCount];
        target.frameColors = new int[frameCount];
        byte[] groupIds = new byte[frameCount];
        target.frameGroups = new byte[frameCount][];
        byte fw = meta.readByte();
        byte fh = meta.readByte();
        int cols = atlas.getWidth() / fw;
        int rows = atlas.getHeight() / fh;
        target.initFrames(atlas, fw, fh, rows, cols);
        for (int i = 0; i < frameCount; i++)
        {
          target.frameTiles[i] = meta.readByte();
          target.frameFlags[i] = meta.readByte();
          target.frameColors[i] = PALETTE[(target.frameFlags[i] >> 3 & 0xF)];
          groupIds[i] = meta.readByte();
        }
        // Each group is counted first and then filled, looking only at frames from i onward. Group
        // ids {0, 0, 1} give groups[0] = {0, 1}, groups[1] = {2} and groups[2] = null.
        for (int i = 0; i < frameCount; i++)
        {
          int size = 0;
          for (int j = i; j < frameCount; j++) {
            if (groupIds[j] == i) {
              size++;
            }
          }
          if (size > 0)
          {
            target.frameGroups[i] = new byte[size];
            int idx = 0;
            for (int j = i; j < frameCount; j++) {
              if (groupIds[j] == i) {
                target.frameGroups[i][(idx++)] = ((byte)(j & 0xFF));
              }
            }
          }
          else
          {
            target.frameGroups[i] = null;
          }
        }
      }
      if (meta != null) {
        meta.close();
      }
      return target;
    }
    catch (Throwable thrown)
    {
      // Any exception, such as an EOFException from short metadata, is rethrown unchecked, so
      // parse declares nothing. load catches it and returns null.
      throw sneakyThrow(thrown);
    }
  }
  
  public final int getFrameHeight(int frameIndex)
  {
    if (this.reader != null) {
      return this.reader.getHeight(frameIndex);
    }
    return (int)(this.frameRects[frameIndex] & 0xFFFF);
  }
  
  public final int getFrameWidth(int frameIndex)
  {
    if (this.reader != null) {
      return this.reader.getWidth(frameIndex);
    }
    return (int)(this.frameRects[frameIndex] >> 16 & 0xFFFF);
  }
  
  public final int getFrameColor(int index)
  {
    // An out-of-range index, or a sheet without colours (format 2, a grid or a plain image), gives
    // colour 0 instead of throwing.
    if ((this.frameColors == null) || (index < 0) || (index > this.frameColors.length - 1)) {
      return 0;
    }
    if (this.format == 2) {
      return 0;
    }
    return this.frameColors[index];
  }
  
  public final boolean isFrameFlagged(int frameIndex)
  {
    // frameFlags must be non-null here, so this works only for sheets parsed from metadata.
    if ((this.frameFlags[frameIndex] & 0x80) != 0) {
      return true;
    }
    return false;
  }
  
  public final boolean hasGroups()
  {
    if (this.format != 3) {
      return false;
    }
    for (int i = 0; i < this.frameGroups.length; i++) {
      if (this.frameGroups[i] != null) {
        return true;
      }
    }
    return false;
  }
  
  public final void drawFrame(Graphics g, int frame, int x, int y, int anchor)
  {
    // A frame past the flags array draws nothing. A sheet without flags draws with transform 0.
    if ((this.frameFlags != null) && (frame >= this.frameFlags.length)) {
      return;
    }
    int transform = this.frameFlags == null ? 0 : this.frameFlags[frame];
    drawFrameTransformed(g, frame, x, y, anchor, transform);
  }
  
  public final void drawFrameTransformed(Graphics g, int frame, int x, int y, int anchor, int customTrans)
  {
    // Only the low three bits are kept, giving the MIDP Sprite transform range of 0 to 7.
    int trans = customTrans & 0x7;
    if (this.reader != null)
    {
      this.reader.drawFrameTransformed(g, frame, x, y, anchor, trans);
      return;
    }
    if (this.frameTiles == null)
    {
      drawFrameAnchored(g, frame, x, y, anchor, trans);
      return;
    }
    // Formats 1 and 3 map the frame number, clamped to frameTiles, to a tile number.
    if ((this.format == 1) || (this.format == 3))
    {
      if (frame < 0) {
        frame = 0;
      } else if (frame >= this.frameTiles.length) {
        frame = this.frameTiles.length - 1;
      }
      frame = this.frameTiles[frame] & 0xFF;
    }
    drawFrameAnchored(g, frame, x, y, anchor, trans);
  }
  
  private void drawFrameAnchored(Graphics g, int index, int x, int y, int anchor, int trans)
  {
    // Out-of-range indexes are clamped to the first or last frame rather than throwing.
    if (index < 0) {
      index = 0;
    } else if (index >= this.frameCount) {
      index = this.frameCount - 1;
    }
    int drawX = x;
    int drawY = y;
    long packed = this.frameRects[index];
    short sx = (short)(int)(packed >> 48);
    short sy = (short)(int)(packed >> 32);
    short sw = (short)(int)(packed >> 16);
    short sh = (short)(int)packed;
    // rotated transforms swap width and height for anchoring
    if (trans < 4)
    {
      // The anchor bits are turned into a top-left position. A 20-wide frame centred at x=50 is
      // drawn from x=40.
      if ((anchor & Graphics.HCENTER) > 0) {
        drawX -= (sw >> 1);
      } else if ((anchor & Graphics.RIGHT) > 0) {
        drawX -= sw;
      }
      if ((anchor & Graphics.VCENTER) > 0) {
        drawY -= (sh >> 1);
      } else if ((anchor & Graphics.BOTTOM) > 0) {
        drawY -= sh;
      }
    }
    else
    {
      // For a 20x10 frame drawn with a 90-degree transform and centred at x=50, half the height is
      // subtracted, so it is drawn from x=45.
      if ((anchor & Graphics.HCENTER) > 0) {
        drawX -= (sh >> 1);
      } else if ((anchor & Graphics.RIGHT) > 0) {
        drawX -= sh;
      }
      if ((anchor & Graphics.VCENTER) > 0) {
        drawY -= (sw >> 1);
      } else if ((anchor & Graphics.BOTTOM) > 0) {
        drawY -= sw;
      }
    }
    drawImageRegion(g, this.image, index, sx, sy, sw, sh, trans, drawX, drawY);
  }
  
  public final void drawImageRegion(Graphics g, Image img, int frame, int sx, int sy, int sw, int sh, int trans, int dx, int dy)
  {
    // Always TOP|LEFT, because the anchor is already applied.
    g.drawRegion(img, sx, sy, sw, sh, trans, dx, dy, Graphics.TOP | Graphics.LEFT);
  }
  
  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T)thrown;
  }
}
