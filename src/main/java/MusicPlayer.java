/*
 * Plays one piece of music through a single static Player that every instance and static call
 * share. The constructor builds and realizes that player from a stream opened through
 * Game.resources. playLoop then starts it looping, and stopPlayback halts and rewinds it. Creating
 * a new instance replaces the shared player without stopping the previous one.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MusicPlayer {
   static Player player;
   String resourcePath;

   public MusicPlayer(String resourcePath, String contentType) {
      this.resourcePath = resourcePath;
      player = createPlayer(resourcePath, contentType);
   }

   private static Player createPlayer(String resourcePath, String contentType) {
      Player created = null;

      try {
         InputStream stream = Game.resources.openStream(resourcePath);
         created = Manager.createPlayer(stream, contentType);
         created.realize();
         stream.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Stays null when loading fails, and both playback methods return early on null.
      return created;
   }

   public static void playLoop() {
      // A zero in the first sound setting skips playback entirely.
      if (Game.soundSettings[0] == 0) {
         return;
      }
      if (player == null) {
         return;
      }
      try {
         // A loop count of -1 makes the player repeat until it is stopped.
         player.setLoopCount(-1);
         player.start();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public static void stopPlayback() {
      if (player == null) {
         return;
      }
      try {
         player.stop();
         // Rewinding to zero makes the next playLoop start from the beginning.
         player.setMediaTime(0L);
         if (GameCanvas.deviceCode.equals("0i")) {
            player.deallocate();
         }
      } catch (MediaException e) {
         e.printStackTrace();
      }
   }
}
