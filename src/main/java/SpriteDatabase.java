/*
 * Parses a sprite description from a byte array by reading fields in a fixed sequence with
 * DataInputStream. The sequence is: groups of rectangles, then frames made of pieces with an
 * optional attack box and a body box, then an origin point, then frame sets of short values.
 * Nothing in the stream is tagged, so every read must keep this exact order and width, or all
 * later fields shift. Any exception is printed, and the object keeps whatever was filled in before
 * it.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class SpriteDatabase {
   int frameCount;
   int frameSetCount;
   int originX;
   int originY;
   int groupCount;
   int[] groupSizes;
   Rect[][] groups;
   AnimationFrames[] frames;
   SizedIntArray[] frameSets;

   /**
    * Leaves every field at its default: null arrays and zero counts.
    */
   public SpriteDatabase() {
   }

   public SpriteDatabase(byte[] data) {
      try {
         ByteArrayInputStream bais = new ByteArrayInputStream(data);
         DataInputStream dis = new DataInputStream(bais);
         // Group, piece and frame-set counts come from signed readByte calls, so they are
         // meaningful only from 0 to 127.
         this.groupCount = dis.readByte();
         this.groupSizes = new int[this.groupCount];
         this.groups = new Rect[this.groupCount][];

         int j;
         int k;
         for(int i = 0; i < this.groupCount; ++i) {
            this.groupSizes[i] = dis.readShort();
            this.groups[i] = new Rect[this.groupSizes[i]];

            for(j = 0; j < this.groupSizes[i]; ++j) {
               this.groups[i][j] = new Rect();
               // Rectangle coordinates are signed 16-bit values, while width and height are signed
               // single bytes.
               this.groups[i][j].x = dis.readShort();
               this.groups[i][j].y = dis.readShort();
               this.groups[i][j].width = dis.readByte();
               this.groups[i][j].height = dis.readByte();
            }
         }

         this.frameCount = dis.readShort();
         this.frames = new AnimationFrames[this.frameCount];

         for(j = 0; j < this.frameCount; ++j) {
            k = dis.readByte();
            // AnimationFrames allocates all its per-piece arrays from this count, so the loop
            // below can fill them by index.
            this.frames[j] = new AnimationFrames(k);
            AnimationFrames anim = this.frames[j];

            for(int i = 0; i < anim.pieceCount; ++i) {
               anim.groupIds[i] = dis.readByte();
               anim.rectIds[i] = dis.readShort();
               anim.flags[i] = dis.readByte();
               anim.pieceX[i] = dis.readByte();
               anim.pieceY[i] = dis.readByte();
            }

            // The attack box bytes appear in the stream only when this flag is set.
            anim.hasAttackBox = dis.readBoolean();
            if (anim.hasAttackBox) {
               anim.attackBox.x = dis.readByte();
               anim.attackBox.y = dis.readByte();
               anim.attackBox.width = dis.readByte();
               anim.attackBox.height = dis.readByte();
            }

            // The body box is always present in the stream and overwrites the default set by
            // AnimationFrames.
            anim.bodyBox.x = dis.readByte();
            anim.bodyBox.y = dis.readByte();
            anim.bodyBox.width = dis.readByte();
            anim.bodyBox.height = dis.readByte();
         }

         this.originX = dis.readByte();
         this.originY = dis.readByte();
         this.frameSetCount = dis.readShort();
         this.frameSets = new SizedIntArray[this.frameSetCount];

         for(j = 0; j < this.frameSetCount; ++j) {
            k = dis.readByte();
            this.frameSets[j] = new SizedIntArray(k);
            SizedIntArray item = this.frameSets[j];

            for(int i = 0; i < item.size; ++i) {
               item.data[i] = dis.readShort();
            }

            // Each frame set ends with a byte and a boolean that are read only to advance the
            // stream to the next set.
            dis.readByte();
            dis.readBoolean();
         }

         dis.close();
         bais.close();
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }
}
