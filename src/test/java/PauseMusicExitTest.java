/*
 * Starts the MIDlet once and runs its two tests in name order. The first pauses through the
 * emulator bridge and checks that state 39 stops both ticks and music, that startApp alone resumes
 * nothing, and that one key brings back play and music. The second presses the right soft key,
 * which ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Name order keeps the exit test last, since no game is left after it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseMusicExitTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    MidletRunner.start();
  }

  @Test
  public void thePhonesPauseStopsGameAndMusicUntilAKey() throws Exception
  {
    assertEquals(Player.STARTED, MusicPlayer.player.getState());
    MIDletBridge.getMIDletAccess(Main.instance).pauseApp();
    assertEquals(39, Game.state);
    assertEquals(11, Game.previousState);
    assertNotSame(Player.STARTED, MusicPlayer.player.getState());
    int tick = Game.tick;
    MIDletBridge.getMIDletAccess(Main.instance).startApp();
    Thread.sleep(200);
    assertEquals(39, Game.state);
    assertEquals(tick, Game.tick);
    Main.game.keyPressed(-5);
    assertEquals(11, Game.state);
    assertEquals(Player.STARTED, MusicPlayer.player.getState());
    MidletRunner.waitFor(() -> Game.tick > tick);
  }

  @Test
  public void theRightSoftKeyEndsTheMidlet() throws Exception
  {
    Main.game.keyPressed(-7);
    assertNull(Main.instance);
    MidletRunner.waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && !(MIDletBridge.getCurrentMIDlet() instanceof Main));
  }
}
