/*
 * Creates and runs one group of projectiles fired by a unit. The five-argument constructor records
 * the owner and the hero's position. configure() then picks a bullet count and spawn layout from
 * the owner's mode and fills bullets through spawnPattern, spawnDirectional or spawnAimed, all of
 * which pass each bullet through initBullet. Each update() call moves every live bullet by its
 * movement mode, takes one life from it, and tests it against other units when the wave mode is 0
 * or against the hero otherwise, applying status effects and damage. draw() renders live bullets,
 * and once the count of spent bullets reaches the array length the wave marks itself finished and
 * releases their sprites.
 */
import javax.microedition.lcdui.Graphics;

public final class EnemyWave
{

  /**
   * Projectiles of this wave; update sets every entry to null once the wave finishes.
   */
  public Bullet bullets[];
  /**
   * Wave mode: 0 makes update test bullets against the units after index 0, and any other value
   * tests them against the hero.
   */
  private byte mode;
  /**
   * While true, a bullet's life drops to 0 on its first hit; configure clears it for graphic modes
   * 1, 3, 4 and 7.
   */
  private boolean solid = true;
  /**
   * Direction codes 1 to 16 handed to spawnPattern in order, one per bullet in the 16-bullet
   * layout of kinds 20 and 21.
   */
  private byte patternIds[] = 
  {
    1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 
    11, 12, 13, 14, 15, 16
  };
  /**
   * Cosine of 15-degree steps scaled by 1000, 24 entries covering one turn; callers multiply by a
   * radius and divide by 1000.
   */
  private static int cosTable[] = 
  {
    1000, 966, 866, 707, 500, 256, 0, -256, -500, -707, 
    -866, -966, -1000, -966, -866, -707, -500, -256, 0, 256, 
    500, 707, 866, 966
  };
  /**
   * Sine with the same indexing, so index i pairs with cosTable[i] for a point on a circle; e.g.
   * frame 30 gives index 6 and offset (0, 40) at radius 40.
   */
  private static int sinTable[] = 
  {
    0, 256, 500, 707, 866, 966, 1000, 966, 866, 707, 
    500, 256, 0, -256, -500, -707, -866, -966, -1000, -966, 
    -866, -707, -500, -256
  };
  /**
   * Set by update once all bullets are spent; after that, update, draw and drawShell return at
   * once.
   */
  boolean finished;
  private static Unit owner;
  /**
   * Used to remove a unit whose hp falls to 0 or below after a hit.
   */
  private Game stage;
  /**
   * Counts update calls and picks the angle for orbiting bullets in mode 1.
   */
  private int frame;
  /**
   * Owner's command as copied in configure; used as the direction for single-bullet kinds.
   */
  private static byte ownerDir;
  /**
   * Owner's mode at construction; it selects the layout in configure and initBullet copies it onto
   * every bullet.
   */
  private static byte kind;
  /**
   * Bullet count for kinds 15, 20 and 21.
   */
  private int count = 1;
  /**
   * Point that homing bullets (mode 9) move toward; it starts at the hero's position and retarget
   * can change it.
   */
  private int targetX;
  private int targetY;

  /**
   * Builds one bullet with a random position and velocity, each component from -4 to 4, and 5
   * ticks of life; type is not read and no owner is set.
   */
  public EnemyWave(int type)
  {
    bullets = new Bullet[1];
    int angle = Math.abs(GameCanvas.random.nextInt() % cosTable.length);
    for (int i = 0; i < 1; i++)
    {
      bullets[0] = new Bullet();
      bullets[0].x = 5 * cosTable[angle] / 1000;
      bullets[0].y = 5 * sinTable[angle] / 1000;
      bullets[0].x = GameCanvas.random.nextInt() % 5;
      bullets[0].y = GameCanvas.random.nextInt() % 5;
      bullets[0].dx = (byte)(GameCanvas.random.nextInt() % 5);
      bullets[0].dy = (byte)(GameCanvas.random.nextInt() % 5);
      bullets[0].life = 5;
    }
  }

  /**
   * Builds a wave for the owner's current mode; configure() must run last because it reads kind and
   * owner, which are set here.
   */
  public EnemyWave(byte mode, Unit ownerUnit, Game stage, int offsetX, int offsetY)
  {
    this.mode = mode;
    owner = ownerUnit;
    this.stage = stage;
    finished = false;
    // kind and owner are static, so creating a new wave changes them for every existing wave and
    // for initBullet.
    kind = owner.mode;
    // The hero's position at creation is the first homing target.
    targetX = Game.hero.posX;
    targetY = Game.hero.posY;
    configure();
  }


  /**
   * Gives the bullet a new sprite and copies kind and owner into it. For kinds inside
   * Game.kindLevels, bitField 6 of the kind picks an effect on the owner: 1 adds bitField 3 to
   * hitTimer, and 2 adds it to shakeTimer and seeds shakeSeed with the owner's mode.
   */
  private static void initBullet(Bullet bullet)
  {
    bullet.sprite = new Unit(162, 0, 0);
    bullet.sprite.mode = kind;
    bullet.kind = kind;
    bullet.owner = owner;
    // Kinds at or past Game.kindLevels.length get no owner effect.
    if (kind < Game.kindLevels.length)
    {
      int type = Game.bitField(kind, 6);
      int duration = Game.bitField(kind, 3);
      switch (type)
      {
      case 1: 
        bullet.owner.hitTimer += duration;
        break;

      case 2: 
        bullet.owner.shakeTimer += duration;
        bullet.owner.shakeSeed = bullet.owner.mode;
        break;
      }
    }
  }

  /**
   * Spawns a bullet near the owner that rises 2 units per tick for 20 ticks; the direction argument
   * is not read.
   */
  private Bullet spawnAimed(int direction)
  {
    Bullet bullet = new Bullet();
    initBullet(bullet);
    bullet.x = owner.posX + Game.randRange(-10, 10);
    bullet.y = owner.posY;
    bullet.dx = 0;
    bullet.dy = -2;
    bullet.life = 20;
    return bullet;
  }

  /**
   * Moves only the first bullet by its velocity and takes one life from it; neither argument is
   * read.
   */
  public final void advance(int dex, int liveCount)
  {
  bullets[0].life--;
  bullets[0].x += bullets[0].dx;
  bullets[0].y += bullets[0].dy;
  }

  /**
   * Draws a sprite chosen by Game.randRange(0, 4) at the first bullet, then a ring whose diameter
   * grows 40 per tick and restarts every 20 ticks.
   */
  public final void drawShell(Graphics g, int dx, int dy)
  {
    if (bullets == null || finished)
    {
      return;
    }
    g.drawImage(Game.sprites[Game.randRange(0, 4)], bullets[0].x + dx, bullets[0].y + dy, 0);
    // Example: tick 45 gives pulse 5, diameter 200, and color 0xebaaff + 200.
    int pulse = Game.tick % 20;
    int radius = pulse * 40;
    g.setColor(radius + 0xebaaff);
    // With device code 08, only the sprite is drawn.
    if (GameCanvas.deviceCode.equals("08"))
    {
      return;
    }
    // Shifting x and y back by half the diameter centers the circle on (dx, dy) itself, not on the
    // bullet.
    g.drawArc(dx - (radius >> 1), dy - (radius >> 1), radius, radius, 0, 360);
  }

  /**
   * Builds one bullet for a graphic mode. Modes 3 and 7 are placed at owner plus offset with 20
   * life. Modes 0 and 8 to 11 fly in a direction from a point shifted by the owner's command.
   * Modes 5 and 6 rise from the owner, mode 4 climbs from below the screen, mode 1 sits on the
   * owner, and mode 2 falls from above. Any other mode flies in the given direction.
   */
  private Bullet spawnPattern(int direction, int offsetX, int offsetY, int mode)
  {
    Bullet bullet = new Bullet();
    switch (mode)
    {

      case 7: // '\007'
      case 3: // '\003'
        int xx = owner.posX + offsetX;
        int py = owner.posY + offsetY;
        bullet = new Bullet();
        bullet.x = xx;
        bullet.y = py;
        bullet.life = 20;
        initBullet(bullet);
      break;

      case 0: // '\0'
      case 8: // '\b'
      case 9: // '\t'
      case 10: // '\n'
      case 11: // '\013'
      int extraX = 0;
      int extraY = 0;
      // Shifts the spawn point 15 units according to the owner's command before the directional
      // bullet is built.
      switch (owner.command)
      {
      case 1: // '\001'
        extraY = 15;
        break;

      case 4: // '\004'
        extraX = -15;
        break;

      case 3: // '\003'
        extraX = 15;
        break;

      case 2: // '\002'
        extraY = -15;
        break;

      }
      // spawnDirectional subtracts the offsets from the owner position, so command 1 gives extraY
      // 15 and a start at owner.posY - 15.
      bullet = spawnDirectional(direction, offsetX + extraX, offsetY + extraY);
      break;

      case 6: // '\006'
      bullet = spawnAimed(2);
      break;

      case 5: // '\005'
      bullet = spawnAimed(2);
      break;

      case 4: // '\004'
      int bx = offsetX;
      bullet = new Bullet();
      bullet.x = owner.posX + bx;
      // Starts a screen height plus up to 200 below the owner, then moves up 15 per tick for up to
      // 170 ticks.
      bullet.y = owner.posY + GameCanvas.screenHeight + Game.randRange(0, 200);
      bullet.dy = -15;
      bullet.dx = 0;
      bullet.life = 170;
      initBullet(bullet);
      break;

      case 1: // '\001'
      bullet = new Bullet();
      bullet.x = owner.posX;
      bullet.y = owner.posY;
      bullet.dx = 0;
      bullet.dy = 0;
      bullet.life = 20;
      initBullet(bullet);
      break;

      case 2: // '\002'
      bullet = new Bullet();
      // Starts 18 plus 20 per level left of the owner and 150 to 349 above it, then falls 20 per
      // tick; e.g. level 2 gives posX - 58.
      bullet.x = owner.posX - 18 - Game.kindLevels[kind] * 20;
      bullet.y = (owner.posY - 150) - Math.abs(GameCanvas.random.nextInt() % 200);
      bullet.dy = 20;
      // Sideways drift is twice the level plus a random -2 to 2; e.g. level 2 drifts 2 to 6 per
      // tick.
      bullet.dx = (byte)(GameCanvas.random.nextInt() % 3 + Game.kindLevels[kind] + Game.kindLevels[kind]);
      bullet.life = 30;
      initBullet(bullet);
      break;

      default:
      bullet = spawnDirectional(direction, offsetX, offsetY);
      break;
    }
    // update switches on this value, so it decides how the bullet moves from then on.
    bullet.mode = (byte)mode;
    return bullet;
  }

  /**
   * Creates a bullet at the owner minus the offset, with 25 ticks of life and a velocity chosen by
   * a direction code. Codes 1 to 4 go straight up, down, left and right at twice the speed. Codes
   * 5 to 8 are diagonals at 7/5 of it. Codes 9 to 16 are slants using 4/5 and 9/5. Any other code
   * leaves the velocity at 0.
   */
  private Bullet spawnDirectional(int direction, int offsetX, int offsetY)
  {
  int dy = 0;
  int dx = 0;
  Bullet bullet = new Bullet();
  int speed = 3;
  // Example: speed 8 gives 16 on straight lines and 11 on diagonals, since 56/5 truncates to 11.
  if (owner.typeId == 0)
  {
    speed = 8;
  }
  switch (direction)
  {
  case 1: 
    dx = 0;
    dy = -(speed << 1);
    break;

  case 2: 
    dx = 0;
    dy = speed << 1;
    break;

  case 3: 
    dx = -(speed << 1);
    dy = 0;
    break;

  case 4: 
    dx = speed << 1;
    dy = 0;
    break;

  case 5: 
    dx = (-speed * 7) / 5;
    dy = (-speed * 7) / 5;
    break;

  case 6: 
    dx = (speed * 7) / 5;
    dy = (-speed * 7) / 5;
    break;

  case 7: 
    dx = (-speed * 7) / 5;
    dy = (speed * 7) / 5;
    break;

  case 8: 
    dx = (speed * 7) / 5;
    dy = (speed * 7) / 5;
    break;

  case 9: 
    dx = (-speed << 2) / 5;
    dy = (speed * 9) / 5;
    break;

  case 10: 
    dx = (-speed * 9) / 5;
    dy = (-speed << 2) / 5;
    break;

  case 11: 
    dx = (speed << 2) / 5;
    dy = (-speed * 9) / 5;
    break;

  case 12: 
    dx = (speed * 9) / 5;
    dy = (speed << 2) / 5;
    break;

  case 13: 
    dx = (-speed * 9) / 5;
    dy = (speed << 2) / 5;
    break;

  case 14: 
    dx = (-speed << 2) / 5;
    dy = (-speed * 9) / 5;
    break;

  case 15: 
    dx = (speed * 9) / 5;
    dy = (-speed << 2) / 5;
    break;

  case 16: 
    dx = (speed << 2) / 5;
    dy = (speed * 9) / 5;
    break;
  }
  bullet.x = owner.posX - offsetX;
  bullet.y = owner.posY - offsetY;
  // Velocities are stored as bytes; the largest magnitude here is 16, which fits.
  bullet.dx = (byte)dx;
  bullet.dy = (byte)dy;
  bullet.life = 25;
  initBullet(bullet);
  return bullet;
  }

  /**
   * Sets ownerDir from the owner's command and reads the graphic mode from bitField 7 of kind. It
   * then sizes bullets and spawns them according to kind. Afterwards, mode 8 freezes the first
   * bullet's sprite, modes 1, 3, 4 and 7 clear solid, and the command is written back to the
   * owner.
   */
  private void configure()
  {
    byte cmd = owner.command;
    switch (cmd)
    {
    case 1: // '\001'
      cmd = 1;
      break;
    case 2: // '\002'
      cmd = 2;
      break;
    case 3: // '\003'
      cmd = 3;
      break;
    case 4: // '\004'
      cmd = 4;
      break;
    }
    ownerDir = cmd;

    // Stays 0 for kinds past the end of Game.kindLevels.
    int gfxMode = 0;
    if (kind < Game.kindLevels.length)
    {
      gfxMode = Game.bitField(kind, 7);
    }
    switch (kind)
    {
    case 20: // '\024'
    case 21: // '\025'
      switch (Game.kindLevels[kind])
      {
        case 1: // '\001'
        case 2: // '\002'
          count = 4;
          break;

        case 3: // '\003'
        case 4: // '\004'
          count = 8;
          break;

        case 5: // '\005'
        case 6: // '\006'
        case 7: // '\007'
          count = 16;
          break;
      }
      count = 16;
      bullets = new Bullet[count];
      // Passes direction codes 1 to 16 in turn, one per bullet.
      for (int i = 0; i < bullets.length; i++)
      bullets[i] = spawnPattern(patternIds[i], 0, 0, gfxMode);
      break;

    case 15: // '\017'
      count = 10;
      bullets = new Bullet[count];
      // Ten bullets spread across the screen width; e.g. width 240 gives x offsets -110, -86, and
      // so on up to 106.
      for (int i = 0; i < bullets.length; i++)
      bullets[i] = spawnPattern(0, -(GameCanvas.screenWidth / 2) + i * (GameCanvas.screenWidth / count) + 10, 0, gfxMode);
      break;

    case 0: // '\0'
    case 1: // '\001'
    case 11: // '\013'
    case 17: // '\021'
    case 23: // '\027'
      bullets = new Bullet[1];
      bullets[0] = spawnPattern(ownerDir, 0, 0, gfxMode);
      // Life comes from bitField 3 of the kind instead of the spawn default.
      bullets[0].life = Game.bitField(kind, 3);
      break;

    case 16: // '\020'
    case 19: // '\023'
      bullets = new Bullet[1];
      bullets[0] = spawnPattern(ownerDir, 0, 15, gfxMode);
      bullets[0].life = 30;
      break;

    case 2: // '\002'
    case 3: // '\003'
    case 9: // '\t'
    case 13: // '\r'
      bullets = new Bullet[1];
      bullets[0] = spawnPattern(ownerDir, 0, 15, gfxMode);
      bullets[0].life = 10;
      break;

    case 5: // '\005'
    case 6: // '\006'
      // Count is 4L - 3(L - 1), which equals L + 3; e.g. level 2 gives 5 bullets.
      int num = (Game.kindLevels[kind] << 2) - (Game.kindLevels[kind] - 1) * 3;
      bullets = new Bullet[num];
      for (int i = 0; i < bullets.length; i++)
      bullets[i] = spawnPattern(0, 0, 0, gfxMode);

      break;

    case 4: // '\004'
    case 7: // '\007'
    case 8: // '\b'
    case 10: // '\n'
    case 12: // '\f'
    case 14: // '\016'
    default:
      bullets = new Bullet[1];
      bullets[0] = spawnPattern(ownerDir, 0, 0, gfxMode);
      // Life is 20 plus ten per level of the bullet owner's mode; e.g. level 3 gives 50.
      bullets[0].life = 20 + Game.kindLevels[bullets[0].owner.mode] * 10;
      break;

    case 29: // '\035'
    case 30: // '\036'
    case 31: // '\037'
      bullets = new Bullet[1];
      // Kinds 29 to 31 always use graphic mode 7 and keep that spawn's life of 20.
      bullets[0] = spawnPattern(ownerDir, 0, -15, 7);
      break;
    }
    if (gfxMode == 8)
    {
      // Only the first bullet is frozen, which makes update hold it still and then home it.
      bullets[0].sprite.frozen = true;
    }
    // these patterns pass through what they hit
    if (gfxMode == 1 || gfxMode == 7 || gfxMode == 3 || gfxMode == 4)
    {
      solid = false;
    }
    owner.command = cmd;
  }

  /**
   * Mode 0 aims at the hero. Any other mode picks a random unit from index 1 onward and aims at it
   * only if it is active; otherwise the old target stays.
   */
  private void retarget(int mode)
  {
    if (mode == 0)
    {
      targetX = Game.hero.posX;
      targetY = Game.hero.posY;
      return;
    }
    Unit partner;
    if (Game.units.size() > 1 && Game.isActive(partner = (Unit)Game.units.elementAt(Game.randRange(1, Game.units.size()))))
    {
      targetX = partner.posX;
      targetY = partner.posY;
    }
  }

  /**
   * For each bullet that has a sprite layer: move it by its mode, take one life, then check for a
   * hit. frame counts calls for orbiting bullets.
   */
  public final void update()
  {
    if (finished)
    {
      return;
    }
    frame++;
    int deadCount = 0;
    if (bullets == null || bullets.length <= 0)
    {
      return;
    }
    for (int i = 0; i < bullets.length; i++)
    {
      // Bullets without a sprite layer are skipped and never counted as spent.
      if (bullets[i] == null || bullets[i].sprite.layer == null)
      {
        continue;
      }
      if (bullets[i].life > 0)
      {
        Bullet bullet = bullets[i];
        // frozen bullets hover first, then home in on a target
        if (bullet.sprite.frozen)
        {
          // Above 10 life, the bullet holds still while the target refreshes: an owner with typeId
          // 0 picks a random unit and others pick the hero. For its last 10 ticks it homes in.
          if (bullet.life > 10)
          {
            bullet.mode = 3;
            if (bullet.owner.typeId == 0)
            {
              retarget(1);
            } else
            {
              retarget(0);
            }
          } else
          {
            bullet.mode = 9;
          }
        }
        switch(bullet.mode)
        {
        
          case 4: // '\004'
          case 5: // '\005'
          bullet.y += bullet.dy;
          break;

          case 11: // '\013'
          bullet.x = bullet.owner.posX;
          bullet.y = bullet.owner.posY;
          break;

          case 0: // '\0'
          case 2: // '\002'
          bullet.x += bullet.dx;
          bullet.y += bullet.dy;
          break;

          case 3: // '\003'
          break;

          case 8: // '\b'
          bullet.x += bullet.dx;
          bullet.y += bullet.dy;
          // Moves by its velocity plus 6 toward the hero's screen position on each axis.
          if (bullet.x < Game.hero.posX + Game.offsetX)
          {
            bullet.x += 6;
          } else
          {
            bullet.x -= 6;
          }
          if (bullet.y < Game.hero.posY + Game.offsetY)
          {
            bullet.y += 6;
          } else
          {
            bullet.y -= 6;
          }
          break;

          case 10: // '\n'
          int xoffset = 5;
          int yoffset = 5;
          // Velocity plus random jitter of up to 5 on each axis.
          bullet.x += bullet.dx + Game.randRange(-xoffset, xoffset);
          bullet.y += bullet.dy + Game.randRange(-yoffset, yoffset);
          break;

          case 1: // '\001'
          // Orbits the owner at radius 40, one 15-degree step per update, completing a turn every
          // 24 updates.
          bullet.x = bullet.owner.posX + 40 * cosTable[frame % cosTable.length] / 1000;
          bullet.y = bullet.owner.posY + 40 * sinTable[frame % sinTable.length] / 1000;
          break;
            
          case 9: // '\t'
          // Homing step uses the speed magnitudes and borrows one axis for the other if it is
          // zero; e.g. dx 0 and dy -2 move 2 on both axes toward the target.
          int dx = Math.abs(bullet.dx);
          int dy = Math.abs(bullet.dy);
          if (dx == 0)
          {
            dx = dy;
          }
          if (dy == 0)
          {
            dy = dx;
          }
          if (bullet.x < targetX)
          {
            bullet.x += dx;
          }
          if (bullet.x > targetX)
          {
            bullet.x -= dx;
          }
          if (bullet.y < targetY)
          {
            bullet.y += dy;
          }
          if (bullet.y > targetY)
          {
            bullet.y -= dy;
          }
          break;

          case 7: // '\007'
          // Ends once the sprite's animation step reaches its frame count.
          if (bullet.sprite.step >= bullet.sprite.frameCount)
          {
            bullet.life = 0;
          }
          break;

          default:
          break;

        }
        bullets[i].life--;
        // Scans units from index 1 on; the break after the first hit ends the scan for this
        // bullet.
        if (mode == 0)
        {
          int j = 1;
          for (Unit u; j < Game.units.size(); j++)
          {
          if (!Game.isActive(u = (Unit)Game.units.elementAt(j)) || u.layer == null)
          {
          continue;
          }
          // Hits count only while Game.state is 11 and the bullet's layer has an attack box.
          if (Game.state != 11 || !Game.collides(bullets[i].x + Game.offsetX + bullets[i].sprite.layer.attackBox.x, bullets[i].y + Game.offsetY + bullets[i].sprite.layer.attackBox.y, bullets[i].sprite.layer.attackBox.width, bullets[i].sprite.layer.attackBox.height, u.posX + Game.offsetX + u.layer.bodyBox.x, u.posY + Game.offsetY + u.layer.bodyBox.y, u.layer.bodyBox.width, u.layer.bodyBox.height) || !bullets[i].sprite.layer.hasAttackBox)
          {
          continue;
          }
          // Units in stance 0, 1 or 7 switch to stance 2 and their hitFrame grows by 4.
          if (u.stance == 0 || u.stance == 7 || u.stance == 1)
          {
          u.stance = 2;
          u.hitFrame += 4;
          }
          u.flash = true;
          if (kind == 5)
          {
          Game.playSound(2, 2);
          } else
          if (kind == 6)
          {
          Game.playSound(4, 5);
          } else
          if (kind == 7)
          {
          Game.playSound(4, 3);
          }
          // Units of kind 1 take status effects and damage; other units only record the hit
          // position on Main.game.
          if (u.kind == 1)
          {
          int statusEffect = Game.bitField(bullets[i].kind, 4);
          int roll = 0;
          // A status of 1 to 7 from bitField 4 of the bullet kind lands for 10 when the roll beats
          // the unit's resistance, which is capped at 95; e.g. a resistance of 120 becomes 95, so
          // only a roll above 95 applies it.
          if (statusEffect >= 1 && statusEffect <= 7)
          {
          int effectResistance = u.slowTimers[statusEffect - 1];
          if (effectResistance > 95)
          {
          effectResistance = 95;
          }
          roll = Game.randRange(0, 100);
          if (roll > effectResistance)
          {
          u.setStatus(statusEffect, 10);
          }
          }
          u.stunned = true;
          u.nextState = u.animState;
          if (u.animState == 0 || u.animState == 1)
          {
          u.animState = 4;
          }
          // Damage is computed with the hero as the attacker.
          int damage = Game.computeDamage(Game.hero, u);
          if (damage > 0)
          {
          u.hp -= damage;
          }
          u.takeDamage(damage);
          } else
          {
          Main.game.hitPending = true;
          Main.game.hitX = u.posX;
          Main.game.hitY = u.posY;
          }
          if (solid)
          {
          bullets[i].life = 0;
          }
          // Every hit unit is checked here, and any at 0 hp or below is removed through stage.
          if (u.hp <= 0)
          {
          stage.removeUnit(u, u.row);
          }
          break;
          }

        } else
        if (Game.collides(bullets[i].x + Game.offsetX + bullets[i].sprite.layer.attackBox.x, bullets[i].y + Game.offsetY + bullets[i].sprite.layer.attackBox.y, bullets[i].sprite.layer.attackBox.width, bullets[i].sprite.layer.attackBox.height, Game.hero.posX + Game.offsetX + Game.hero.layer.bodyBox.x, Game.hero.posY + Game.offsetY + Game.hero.layer.bodyBox.y, Game.hero.layer.bodyBox.width, Game.hero.layer.bodyBox.height) && bullets[i].sprite.layer.hasAttackBox)
        {
          // Hero hit: the status is rolled as for units, or, when the bullet kind has no status,
          // the owner's buffType 1 to 7 is applied for 2. Damage comes from the bullet owner and
          // hp is floored at 0.
          if (solid)
          {

            bullets[i].life = 0;
          }
          int statusEffect = Game.bitField(bullets[i].kind, 4);
          int roll = 0;
          if (statusEffect >= 1 && statusEffect <= 7)
          {
            int effectResistance = Game.hero.slowTimers[statusEffect - 1];
            if (effectResistance > 95)
            {
              effectResistance = 95;
            }
            roll = Game.randRange(0, 100);
            if (roll > effectResistance)
            {
              Game.hero.setStatus(statusEffect, 10);
            }
          } else
          {
            if (bullets[i].owner.buffType > 0 && bullets[i].owner.buffType <= 7)
            {
              Game.hero.setStatus(bullets[i].owner.buffType, 2);
            }
          }
          int damage = Game.computeDamage(bullets[i].owner, Game.hero);
          Game.hero.hp -= damage;
          if (Game.hero.hp < 0)
          {
            Game.hero.hp = 0;
          }
          Game.hero.flash = true;
          Game.applyDamage(Game.hero, damage);
          // update returns after the first hero hit in either branch, so later bullets wait for
          // the next call; a gs setting other than 1 also calls Game.gameOver.
          if (Game.getSetting("gs") != 1)
          {
            Game.gameOver();
            return;
          }
          return;
        }
      } else
      {
        deadCount++;
      }
      // Checked after every bullet; only spent bullets raise the count, and when it equals the
      // length, each sprite is released and each entry cleared.
      if (deadCount >= bullets.length)
      {
        finished = true;
        for (int k = 0; k < bullets.length; k++)
        {
          Bullet sh = bullets[k];
          sh.life = 0;
          sh.sprite.release();
          sh.sprite = null;
          bullets[k] = null;
        }
      }
    }

    return;
  }

  /**
   * Advances each live bullet's sprite animation even off screen, and draws only those
   * Game.onScreen accepts, at the bullet position plus (dx, dy).
   */
  public final void draw(Graphics g, int dx, int dy)
  {
    if (bullets == null || finished)
    {
      return;
    }
    for (int i = 0; i < bullets.length; i++)
    {
      if (bullets[i] == null || bullets[i].sprite == null || bullets[i].life <= 0)
      {
        continue;
      }
      bullets[i].sprite.update();
      if (Game.onScreen(bullets[i].x, bullets[i].y))
      {
        bullets[i].sprite.draw(g, bullets[i].x + dx, bullets[i].y + dy);
      }
    }

  }
}
