/*
 * Drives the running MIDlet through its key handlers and checks that the hero, the enemies and the
 * round react as play goes on. Each test first calls calm() to reset the shared scene, because the
 * units vector, the hero and the Game statics carry over between tests. It then sends
 * keyPressed/keyReleased and polls MidletRunner.waitFor until the effect appears. Scene edits are
 * made while holding the lock on Main.game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    MidletRunner.start();
  }

  /**
   * Index 0 is the hero and index 1 is the NPC used below, so enemy i sits at units index i + 2;
   * for example, enemy(0) is element 2.
   */
  private static Unit enemy(int i)
  {
    return (Unit) Game.units.elementAt(1 + i + 1);
  }

  /** Holds the enemies still and harmless, the NPC out of the way, the hero in the middle. */
  private static void calm()
  {
    // Locks Main.game so the whole reset lands together for any thread that synchronizes on the
    // game.
    synchronized (Main.game)
    {
      // Starts at 1 to skip the hero, which is placed separately below.
      for (int i = 1; i < Game.units.size(); i++)
      {
        Unit u = (Unit) Game.units.elementAt(i);
        u.speed = 0;
        // Speed 0 keeps units still, and the huge cooldown keeps them from attacking.
        u.cooldown = 1000000;
        // Position and push are set together so no leftover push moves a unit; units line up 20
        // apart at y 30, so unit 1 is at x 30 and unit 2 at x 50.
        u.posX = u.pushX = 10 + i * 20;
        u.posY = u.pushY = 30;
      }
      Game.hero.posX = Game.hero.pushX = 80;
      Game.hero.posY = Game.hero.pushY = 100;
      Game.hero.hp = Game.hero.maxHp;
      Game.hero.step = 0;
      Game.selectedSlot = Game.hero.mode = 0;
      // Clears slot 0's timer so that a fire with slot 0 is not refused as cooling.
      Unit.cooldownTimers[0] = 0;
    }
  }

  @Test
  public void arrowKeysWalkAndTurnTheHero() throws Exception
  {
    calm();
    int x = Game.hero.posX;
    Main.game.keyPressed(-4);
    // Waits for at least three speed steps to the right while animState is 1.
    MidletRunner.waitFor(() -> Game.hero.posX >= x + 3 * Game.hero.speed && Game.hero.animState == 1);
    Main.game.keyReleased(-4);
    // After release the hero keeps command 4 from this key; the second key below leaves command 1.
    assertEquals(4, Game.hero.command);
    int y = Game.hero.posY;
    Main.game.keyPressed(-1);
    MidletRunner.waitFor(() -> Game.hero.posY < y);
    Main.game.keyReleased(-1);
    assertEquals(1, Game.hero.command);
    MidletRunner.waitFor(() -> Game.hero.animState == 0);
  }

  @Test
  public void fireHitsTheEnemyInFrontAndSparksOnTheNpc() throws Exception
  {
    calm();
    Unit target = enemy(0);
    Unit npc = (Unit) Game.units.elementAt(1);
    synchronized (Main.game)
    {
      // The target is 40 below the hero, where a command-2 shot lands, and the NPC is 40 above.
      Game.hero.command = 2;
      target.posX = target.pushX = Game.hero.posX;
      target.posY = target.pushY = Game.hero.posY + 40;
      npc.posX = npc.pushX = Game.hero.posX;
      npc.posY = npc.pushY = Game.hero.posY - 40;
    }
    Main.game.keyPressed(-5);
    MidletRunner.waitFor(() -> target.hp < target.maxHp);
    synchronized (Main.game)
    {
      Game.hero.command = 1;
      // Clearing the current mode's timer lets the second fire, now with command 1 toward the NPC,
      // go out at once.
      Unit.cooldownTimers[Game.hero.mode] = 0;
    }
    Main.game.keyPressed(-5);
    MidletRunner.waitFor(() -> Main.game.spark != null);
  }

  @Test
  public void slotKeysChooseKindsWithALevelAndACoolingSlotSaysSo() throws Exception
  {
    calm();
    // Key 51 (the '3' key) selects slot 5 and sets the hero's mode to match; key 49 ('1') returns
    // to slot 0.
    Main.game.keyPressed(51);
    assertEquals(5, Game.selectedSlot);
    assertEquals(5, Game.hero.mode);
    Main.game.keyPressed(49);
    assertEquals(0, Game.selectedSlot);
    // A non-zero timer on slot 0 makes fire show the cooling text in the hero's bubbleText, which
    // is read through MidletRunner.field; the timer is reset afterwards for later tests.
    Unit.cooldownTimers[0] = 1000;
    Main.game.keyPressed(-5);
    MidletRunner.waitFor(() -> "冷却中".equals(MidletRunner.field(Game.hero, "bubbleText")));
    Unit.cooldownTimers[0] = 0;
  }

  @Test
  public void anEnemyCloseByStrikesTheHeroAndHpZeroEndsTheGame() throws Exception
  {
    calm();
    Unit attacker = enemy(0);
    synchronized (Main.game)
    {
      // Puts the attacker 18 right of the hero and lowers its cooldown from calm's huge value so
      // it can strike.
      attacker.posX = attacker.pushX = Game.hero.posX + 18;
      attacker.posY = attacker.pushY = Game.hero.posY;
      attacker.cooldown = 1;
    }
    MidletRunner.waitFor(() -> Game.hero.hp < Game.hero.maxHp);
    assertEquals(11, Game.state);
    synchronized (Main.game)
    {
      // With 1 hp the next hit moves state to 13, and hp is asserted to stop at 0, not go below.
      Game.hero.hp = 1;
      attacker.cooldown = 1;
    }
    MidletRunner.waitFor(() -> Game.state == 13);
    assertEquals(0, Game.hero.hp);
    // Restores hp and state 11 so that later tests in the same run still play.
    calm();
    Game.state = 11;
  }

  @Test
  public void theLastEnemyDownBringsTheNextRound() throws Exception
  {
    calm();
    int round = Game.round;
    synchronized (Main.game)
    {
      for (int i = 0; i < 2; i++)
      {
        enemy(i).hp = 1;
        // Both enemies have 1 hp and sit 20 either side of the hero's x, so one slot-15 attack can
        // finish both.
        enemy(i).posX = enemy(i).pushX = Game.hero.posX - 20 + 40 * i;
      }
    }
    // Two presses of key 51 from slot 0 end at slot 15, not 5.
    Main.game.keyPressed(51);
    Main.game.keyPressed(51);
    assertEquals(15, Game.selectedSlot);
    Main.game.keyPressed(-5);
    // Downing the last enemy first sets pendingRefresh and holds the hero; the round then advances
    // and both flags clear, leaving four units.
    MidletRunner.waitFor(() -> Game.pendingRefresh && Game.hero.held);
    MidletRunner.waitFor(() -> Game.round == round + 1 && !Game.pendingRefresh);
    assertEquals(4, Game.units.size());
    assertTrue(!Game.hero.held);
  }
}
