/**
 * Per-animation frame tables; each array index refers to one frame.
 */
public final class AnimationFrames {
   int frameCount;
   int[] frameIds;
   int[] pixelOffsets;
   int[] flags;
   int[] durations;
   int[] extras;
   public Rect primaryRect;
   public Rect secondaryRect;
   public boolean hasPrimaryRect;

   public AnimationFrames(int frameCount) {
      this.frameCount = frameCount;
      this.frameIds = new int[frameCount];
      this.pixelOffsets = new int[frameCount];
      this.flags = new int[frameCount];
      this.durations = new int[frameCount];
      this.extras = new int[frameCount];
      // Default boxes; the loader always overwrites the secondary one, and the primary one only
      // when a flag is present.
      this.primaryRect = new Rect(0, -20, 15, 15);
      this.secondaryRect = new Rect(-3, -25, 20, 20);
      this.hasPrimaryRect = false;
   }
}
