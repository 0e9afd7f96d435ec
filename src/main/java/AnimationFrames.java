/**
 * One animation frame and the pieces it is drawn from; each array index refers to one piece.
 */
public final class AnimationFrames {
   int pieceCount;
   int[] groupIds;
   int[] rectIds;
   int[] flags;
   int[] pieceX;
   int[] pieceY;
   public Rect attackBox;
   public Rect bodyBox;
   public boolean hasAttackBox;

   public AnimationFrames(int pieceCount) {
      this.pieceCount = pieceCount;
      this.groupIds = new int[pieceCount];
      this.rectIds = new int[pieceCount];
      this.flags = new int[pieceCount];
      this.pieceX = new int[pieceCount];
      this.pieceY = new int[pieceCount];
      // Default boxes; the loader always overwrites the body box, and the attack box only
      // when a flag is present.
      this.attackBox = new Rect(0, -20, 15, 15);
      this.bodyBox = new Rect(-3, -25, 20, 20);
      this.hasAttackBox = false;
   }
}
