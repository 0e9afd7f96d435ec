/*
 * Builds GameCanvas, Unit and EnemyWave objects directly and asserts on their fields for chosen
 * inputs. It relies on the MIDlet started once in start() for Main.game, Game.hero, the units
 * vector and the loaded Game.unitData. Tests that change statics such as platformType, deviceCode,
 * unitData, kindLevels or state set them back to fixed values before returning.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/** Rules of GameCanvas, Unit and EnemyWave, in the running MIDlet with its game held paused. */
public class RulesTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    MidletRunner.start();
    synchronized (Main.game)
    {
      // Only the wave-hit test switches state to 11, inside its own lock, and it puts 39 back
      // before releasing that lock.
      Game.state = 39;
    }
  }

  @Test
  public void screenHeightsNormaliseAndSomeSelectPlatformTwo()
  {
    J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
    // Each row is {display width, display height, expected screenHeight, expected platformType};
    // 176x144 gives 208 and platform 0, while 128x144 gives 149 and platform 2, so width matters
    // as well as height.
    int[][] cases = {{176, 144, 208, 0}, {128, 144, 149, 2}, {176, 179, 205, 2}, {176, 200, 204, 2},
        {176, 127, 128, 0}, {176, 100, 116, 2}, {176, 220, 220, 0}};
    Game.useBuffer = false;
    for (int[] c : cases)
    {
      display.setDisplayRectangle(new Rectangle(0, 0, c[0], c[1]));
      // Reset before each construction so that a 2 left by an earlier row cannot carry into a row
      // that expects 0.
      GameCanvas.platformType = 0;
      new GameCanvas();
      assertEquals(c[2], GameCanvas.screenHeight);
      assertEquals(c[3], GameCanvas.platformType);
    }
  }

  @Test
  public void keyCodesMapByPlatformAndDevice()
  {
    // Platform 2 maps -1, -6, -2 and -5 to 1 through 4, while platform 0 maps -2 to 2 instead.
    GameCanvas.platformType = 2;
    assertEquals(1, GameCanvas.mapKeyCode(-1));
    assertEquals(2, GameCanvas.mapKeyCode(-6));
    assertEquals(3, GameCanvas.mapKeyCode(-2));
    assertEquals(4, GameCanvas.mapKeyCode(-5));
    GameCanvas.platformType = 0;
    assertEquals(2, GameCanvas.mapKeyCode(-2));
    // Platform 0 also maps some positive codes: 20 to 5, both 11 and 21 to 7, and 22 to 6.
    assertEquals(5, GameCanvas.mapKeyCode(20));
    assertEquals(7, GameCanvas.mapKeyCode(11));
    assertEquals(7, GameCanvas.mapKeyCode(21));
    assertEquals(6, GameCanvas.mapKeyCode(22));
    // Device code E2 changes the mapping, sending 21 to 6 and -22 to 7.
    GameCanvas.deviceCode = "E2";
    assertEquals(6, GameCanvas.mapKeyCode(21));
    assertEquals(7, GameCanvas.mapKeyCode(-22));
    GameCanvas.deviceCode = "E0";
  }

  @Test
  public void unitStatsComeFromTheRecordAndTypes43To46AreOverridden()
  {
    byte[] data = Game.unitData;
    byte[] patched = data.clone();
    // recordSize + 4 is four bytes into the second record, which new Unit(1, 0, 1) reads; the
    // seven patched bytes yield the stats asserted below, such as hp 1400 and maxRange 360.
    int at = Game.recordSize + 4;
    System.arraycopy(new byte[] {5, 0, 2, 6, 3, 1, 4}, 0, patched, at, 7);
    Game.unitData = patched;
    Unit u = new Unit(1, 0, 1);
    // The table is restored before the assertions, so a failing assertion cannot leave the patch
    // in place.
    Game.unitData = data;
    assertEquals(0, u.kind);
    assertEquals(4, u.frameDelay);
    assertEquals(1400, u.hp);
    assertEquals(1400, u.maxHp);
    assertEquals(200, u.maxY);
    assertEquals(400, u.maxWidth);
    assertEquals(360, u.maxRange);
    assertEquals(2, u.critChance);
    assertEquals(71, u.maxSpeed);
    assertEquals(30, u.ammo);
    assertEquals(2, u.slowTimers[6]);
    assertEquals(105, u.range);
    assertTrue(u.armor >= 3 && u.armor < 8);
    // Types 43 to 46 get hp 1, 2000, 2000 and 20000 whatever their record holds, and all get
    // maxWidth 100, maxRange 1 and ammo 1.
    int[] hp = {1, 2000, 2000, 20000};
    for (int type = 43; type <= 46; type++)
    {
      Game.imageNames[type] = "bandit";
      Unit special = new Unit(type, 0, 1);
      assertEquals(hp[type - 43], special.hp);
      assertEquals(hp[type - 43], special.maxHp);
      assertEquals(100, special.maxWidth);
      assertEquals(1, special.maxRange);
      assertEquals(1, special.ammo);
    }
  }

  @Test
  public void aStatusEffectHoldsThenExpiresAndSpeedLevelsWaitForIt() throws Exception
  {
    Unit u = new Unit(1, 0, 1);
    // Levels 2, 0 and -1 give speeds 3, 0 and 2.
    u.setSpeedLevel(2);
    assertEquals(3, u.speed);
    u.setSpeedLevel(0);
    assertEquals(0, u.speed);
    u.setSpeedLevel(-1);
    assertEquals(2, u.speed);
    u.setStatus(1, 10);
    assertEquals(Game.statusTexts[1], MidletRunner.field(u, "bubbleText"));
    // While status 1 holds, update() keeps speed at 0 despite the level-2 request.
    u.setSpeedLevel(2);
    u.update();
    assertEquals(0, u.speed);
    // After 130 updates the status is still 1; the 131st clears it and leaves speed 2 and stance
    // 2, not the 3 that level 2 gave earlier.
    for (int i = 0; i < 129; i++)
    {
      u.update();
    }
    assertEquals(1, u.statusEffect);
    u.update();
    assertEquals(0, u.statusEffect);
    assertEquals(2, u.speed);
    assertEquals(2, u.stance);
  }

  @Test
  public void movesStopAtTheirBoundsAndHitsIncludeTheEdges()
  {
    Unit u = new Unit(1, 0, 1);
    u.speed = 4;
    u.pushY = 8;
    // With speed 4 and bounds (0, 0, 10, 10), pushes that start at 8 stop at 12, and positions
    // stop at 4.
    u.moveBy(1, 0, 0, 10, 10);
    u.moveBy(1, 0, 0, 10, 10);
    assertEquals(12, u.pushY);
    assertEquals(4, u.posY);
    u.pushY = 0;
    u.moveBy(2, 0, 0, 10, 10);
    assertEquals(4, u.posY);
    u.pushX = 8;
    u.moveBy(3, 0, 0, 10, 10);
    u.moveBy(3, 0, 0, 10, 10);
    assertEquals(12, u.pushX);
    u.pushX = 0;
    u.moveBy(4, 0, 0, 10, 10);
    assertEquals(4, u.posX);
    // moveCount 5 changes the step to 2 instead of speed 4, so pushY goes from 0 to 2 and posY
    // from 4 to 6.
    u.moveCount = 5;
    u.pushY = 0;
    u.moveBy(1, 0, 0, 10, 10);
    assertEquals(2, u.pushY);
    assertEquals(6, u.posY);
    u.pushX = 0;
    u.moveBy(3, 0, 0, 10, 10);
    assertEquals(8, u.posX);

    u.posX = 10;
    u.posY = 20;
    // With the unit at (10, 20) the box starts at y 24 and takes in both edges up to hitW and
    // hitH; y 23 and x one past hitW miss, and clearing hittable turns an inside point into a
    // miss.
    assertTrue(u.contains(10, 24));
    assertTrue(u.contains(10 + u.hitW, 24 + u.hitH));
    assertFalse(u.contains(11 + u.hitW, 24));
    assertFalse(u.contains(10, 23));
    u.hittable = false;
    assertFalse(u.contains(12, 30));
  }

  private static EnemyWave wave(Unit owner, int kind)
  {
    // The kind reaches the wave through owner.mode, which is reset to 0 afterwards; the first
    // argument is 0 for a team-1 owner and 1 otherwise.
    owner.mode = (byte) kind;
    EnemyWave wave = new EnemyWave((byte) (owner.team == 1 ? 0 : 1), owner, Main.game, 0, 0);
    owner.mode = 0;
    return wave;
  }

  @Test
  public void wavesSizeAndTimeTheirBulletsByKind()
  {
    Unit hero = Game.hero;
    assertEquals(16, wave(hero, 20).bullets.length);
    EnemyWave row = wave(hero, 15);
    assertEquals(10, row.bullets.length);
    assertEquals(170, row.bullets[9].life);
    assertEquals(-15, row.bullets[9].dy);
    EnemyWave one = wave(hero, 0);
    assertEquals(1, one.bullets.length);
    assertEquals(Game.bitField(0, 3), one.bullets[0].life);
    assertEquals(10, wave(hero, 2).bullets[0].life);
    assertEquals(30, wave(hero, 16).bullets[0].life);
    // kindLevels feed into waves: level 3 of kind 5 gives 6 bullets and level 2 of kind 4 gives
    // life 40, and both are set back to 1 and 0.
    Game.kindLevels[5] = 3;
    assertEquals(6, wave(hero, 5).bullets.length);
    Game.kindLevels[5] = 1;
    Game.kindLevels[4] = 2;
    assertEquals(40, wave(hero, 4).bullets[0].life);
    Game.kindLevels[4] = 0;
    assertEquals(7, wave(hero, 30).bullets[0].mode);
    assertTrue(wave(hero, 8).bullets[0].sprite.frozen);
  }

  @Test
  public void directionalShotsTakeTheirSpeedAndOffsetFromTheFacing()
  {
    Unit hero = Game.hero;
    // Facing command 4, the hero's kind-20 shots start 15 right of posX; shot 4 moves at (-11,
    // -11) and shot 8 at (-6, 14) with life 25.
    hero.command = 4;
    Bullet[] shots = wave(hero, 20).bullets;
    assertEquals(hero.posX + 15, shots[0].x);
    assertEquals(hero.posY, shots[0].y);
    assertEquals(-16, shots[0].dy);
    assertEquals(16, shots[3].dx);
    assertEquals(-11, shots[4].dx);
    assertEquals(-11, shots[4].dy);
    assertEquals(-6, shots[8].dx);
    assertEquals(14, shots[8].dy);
    assertEquals(25, shots[8].life);
    Unit enemy = (Unit) Game.units.elementAt(2);
    enemy.command = 1;
    // The enemy at units index 2 with command 1 starts its shots 15 above itself and fires slower,
    // with dy -6 against the hero's -16.
    Bullet[] slow = wave(enemy, 20).bullets;
    assertEquals(enemy.posY - 15, slow[0].y);
    assertEquals(-6, slow[0].dy);
    assertEquals(-4, slow[4].dx);
  }

  @Test
  public void solidShotsEndOnAHitWhilePassThroughOnesGoOn()
  {
    Unit enemy = (Unit) Game.units.elementAt(2);
    int[] lives = new int[2];
    int[] kinds = {0, 15};
    synchronized (Main.game)
    {
      Game.state = 11;
      for (int k = 0; k < 2; k++)
      {
        EnemyWave wave = wave(Game.hero, kinds[k]);
        Bullet shot = wave.bullets[0];
        // The first bullet's sprite is updated once, then the bullet is parked 4 inside the enemy
        // with no motion and mode 3, so only the hit decides its life after wave.update().
        shot.sprite.update();
        shot.x = enemy.posX + 4;
        shot.y = enemy.posY + 4;
        shot.dx = shot.dy = 0;
        shot.mode = 3;
        wave.update();
        lives[k] = shot.life;
      }
      Game.state = 39;
    }
    // Kind 0's shot ends at life 0, while kind 15's keeps a positive life.
    assertEquals(0, lives[0]);
    assertTrue(lives[1] > 0);
  }
}
