/*
 * Plays a looping frame animation from four parallel per-frame byte tables (duration, x offset, y
 * offset, frame id) that share one frameIndex, which advance steps. load reads a five-byte header
 * into size, visibility, an optional trail built from resource images and a frame-set id. It then
 * calls loadFrameData, which fills the tables from the resource store or sends a request when the
 * set is absent. parseFrames decodes the same layout from bytes handed to it.
 */
package unnamed;

public final class AnimationFrames {
   public Trail trail;
   public int imageIndex;
   public byte frameSet;
   public int width = 13;
   public int height = 17;
   public boolean visible = true;
   /**
    * Entry i of each table describes frame i and frameIndex indexes all four, so the tables must
    * keep equal lengths; these defaults give four frames until a frame set is decoded.
    */
   private byte[] durations = new byte[]{4, 4, 5, 5};
   private byte[] xOffsets = new byte[]{0, 0, 0, 0};
   private byte[] yOffsets = new byte[]{0, 0, 1, 1};
   private byte[] frameIds = new byte[]{2, 0, 3, 0};
   private int frameIndex;
   private boolean alternate;
   public int count;

   public final byte getCurrentFrame() {
      return this.alternate ? this.frameIds[this.frameIndex] : this.yOffsets[this.frameIndex];
   }

   public final byte getXOffset() {
      return this.xOffsets[this.frameIndex];
   }

   public final byte getDuration() {
      return this.durations[this.frameIndex];
   }

   // Steps to the next frame every third tick and wraps around.
   public final void advance() {
      if(GameWorld.frameCount % 3L == 0L) {
         this.frameIndex++;
      }

      // The wrap test runs on every call, not only on stepping ticks, so a shorter table installed
      // later also pulls frameIndex back to 0 here.
      if(this.frameIndex >= this.frameIds.length) {
         this.frameIndex = 0;
      }

   }

   /**
    * Restarts at frame 0 only when the mode really changes; passing the current value keeps the
    * running frame.
    */
   public final void setAlternate(boolean alternate) {
      if(this.alternate != alternate) {
         this.frameIndex = 0;
      }

      this.alternate = alternate;
   }

   /**
    * Expects at least five bytes: width, height, a visibility byte where only 1 means visible, an
    * image id where 0 drops the trail, and the frame-set id.
    */
   public final void load(byte[] data) {
      this.width = data[0];
      this.height = data[1];
      if(data[2] == 1) {
         this.visible = true;
      } else {
         this.visible = false;
      }

      byte imageId;
      if((imageId = data[3]) != 0) {
         PipSprite sprite = GameWorld.resources.getImage(21, imageId);
         byte[] imageData = GameWorld.resources.getFrameBytes(22, imageId);
         if(sprite != null && imageData != null) {
            this.trail = GameWorld.createTrail(sprite, imageData);
         } else {
            // On a miss the image is requested and the previous trail is kept, but imageIndex is
            // still updated below.
            GameWorld.sendRequest((short)11, new Object[]{GameScreen.getDeviceModel(), new Short((short)-1), new Short((short)19), new Short((short)imageId), new Byte((byte)6)}, true, TaskQueue.packKey((short)11, (short)19, (short)imageId), false);
         }

         this.imageIndex = imageId;
      } else {
         this.trail = null;
         this.imageIndex = 0;
      }

      this.frameSet = data[4];
      this.loadFrameData();
   }

   public final void loadFrameData() {
      byte[] frameData;
      if((frameData = GameWorld.resources.getSequenceBytes(23, this.frameSet)) != null) {
         // The bytes hold four columns of frames entries each, in the order durations, x offsets,
         // y offsets, frame ids, and at least one trailing byte is not read; for example 17 bytes
         // give 4 frames, ids at bytes 12 to 15 and byte 16 unused, while fewer than 5 bytes give
         // empty tables.
         int frames = (frameData.length - 1) / 4;
         this.durations = new byte[frames];
         this.xOffsets = new byte[frames];
         this.yOffsets = new byte[frames];
         this.frameIds = new byte[frames];

         for(int i = 0; i < frames; ++i) {
            this.durations[i] = frameData[i];
            this.xOffsets[i] = frameData[i + frames];
            this.yOffsets[i] = frameData[i + frames * 2];
            this.frameIds[i] = frameData[i + frames * 3];
         }
      } else {
         // The tables are left unchanged when the set is not available.
         GameWorld.sendRequest((short)11, new Object[]{GameScreen.getDeviceModel(), new Short((short)-1), new Short((short)20), new Short((short)this.frameSet), new Byte((byte)7)}, true, TaskQueue.packKey((short)11, (short)20, (short)this.frameSet), false);
      }

   }

   /**
    * Same column layout as loadFrameData; frameIndex is not touched.
    */
   public final void parseFrames(byte[] frameData) {
      int frames = (frameData.length - 1) / 4;
      this.durations = new byte[frames];
      this.xOffsets = new byte[frames];
      this.yOffsets = new byte[frames];
      this.frameIds = new byte[frames];

      for(int i = 0; i < frames; ++i) {
         this.durations[i] = frameData[i];
         this.xOffsets[i] = frameData[i + frames];
         this.yOffsets[i] = frameData[i + frames * 2];
         this.frameIds[i] = frameData[i + frames * 3];
      }

   }
}
