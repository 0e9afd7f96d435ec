/*
 * Runs one screen of arena combat. The constructor loads the archives, unit records, names,
 * attack-kind data and images. It places the hero, an NPC and two enemies, starts the music, and
 * only then starts the tick thread. Each tick, under the canvas's lock, run updates units and
 * waves only in state 11 with no forum open, then renders into the back buffer that paint merely
 * copies. Key handlers take the same lock and only set flags, the state or the attack slot, which
 * the next tick reads; all of this is shared through static fields.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * The game canvas and its loop: one screen of arena with the hero, the enemies and an NPC. The
 * tick thread updates and draws into the back buffer; paint shows the buffer. States: 11 play,
 * 39 and 38 paused (set by Main), 13 game over.
 */
public class Game extends GameCanvas implements Runnable
{

  static boolean useBuffer = true;
  /**
   * Changed by the constructor, gameOver, Main's pause and keyPressed; run only updates while it
   * is 11.
   */
  static int state;
  /**
   * Restored by the first key pressed during a pause.
   */
  static int previousState;
  /**
   * Counts updated ticks only, so it stands still while paused, after game over or with the forum
   * open.
   */
  static int tick;
  static PackedResources primaryResources;
  static PackedResources secondaryResources;
  static PackedResources resources;
  static byte unitData[];
  /**
   * Big-endian 16-bit value taken from the first two bytes of unitData.
   */
  static int recordSize;
  static String typeNames[];
  static String imageNames[];
  static String animNames[];
  /**
   * Level of each attack slot; a slot at level zero is skipped by keys 1 and 3, and a forum claim
   * raises a level by one.
   */
  static int kindLevels[];
  static int kindFields[];
  static byte selectedSlot;
  static Unit hero;
  static Vector units;
  static Vector actions;
  /**
   * Set on press and cleared on release; update reads them every tick.
   */
  static boolean keyUp;
  static boolean keyDown;
  static boolean keyLeft;
  static boolean keyRight;
  static int lockState;
  static boolean showHalo;
  static int offsetX;
  static int offsetY;
  static int originX;
  static int originY;
  // One tick lasts this many ms; bubble durations are in ms.
  static int bubbleStep = 50;
  static boolean pendingRefresh;
  static int round;
  static String userName;
  static int forumId;
  // Index 0 switches music, index 1 sound effects.
  static byte soundSettings[] = {1, 1};
  static Font font;
  static Image numberIcon;
  static Image sprites[];
  /**
   * Rows of {badge, id} in the order the lines appear in names.txt, so row i is not necessarily
   * type id i.
   */
  static int badgeTable[][];
  static Image badgeImages[];
  // Damage numbers on show: x, y, amount, ticks left.
  static Vector damageTexts = new Vector();
  static String statusTexts[] = {"", "定身", "无敌", "减速", "疾行", "击退", "中毒", "封印"};
  /**
   * Consumed by the next update, which starts a new spark at hitX, hitY.
   */
  boolean hitPending;
  int hitX;
  int hitY;
  EnemyWave spark;
  /**
   * Non-null while the forum is open; update is skipped and keys go to it.
   */
  BbsPageView forum;

  public Game()
  {
    primaryResources = new PackedResources("/data.pak", true);
    secondaryResources = new PackedResources("/more.pak", true);
    resources = primaryResources;
    unitData = primaryResources.getBytes("/units.dat");
    // Example: bytes 0x01 and 0x20 give 288; masking with 255 stops the signed bytes from
    // spreading their sign.
    recordSize = (unitData[0] & 255) << 8 | unitData[1] & 255;
    loadNames(primaryResources.getString("/names.txt"));
    // Attack kinds: 32 ints of bit fields, then a starting level for each of the 25 slots.
    DataInputStream kinds = new DataInputStream(primaryResources.openStream("/kinds.dat"));
    kindFields = new int[32];
    kindLevels = new int[25];
    // On a read error the rest of both arrays stays zero and construction goes on.
    try
    {
      for (int i = 0; i < kindFields.length; i++)
      {
        kindFields[i] = kinds.readInt();
      }
      for (int i = 0; i < kindLevels.length; i++)
      {
        kindLevels[i] = kinds.readByte();
      }
    } catch (IOException e)
    {
      e.printStackTrace();
    }
    font = smallFont;
    numberIcon = loadImage(primaryResources, "/num.png");
    sprites = new Image[5];
    for (int i = 0; i < sprites.length; i++)
    {
      sprites[i] = loadImage(primaryResources, "/spark" + i + ".png");
    }
    badgeImages = new Image[6];
    for (int i = 0; i < badgeImages.length; i++)
    {
      badgeImages[i] = loadImage(primaryResources, "/badge" + i + ".png");
    }
    userName = Main.instance.getAppProperty("user-name");
    Unit.userId = Main.instance.getAppProperty("user-id");
    // A missing key gives 0 here rather than failing.
    forumId = getSetting("bbs-fid");
    units = new Vector();
    actions = new Vector();
    hero = new Unit(0, 0, 1);
    hero.team = 1;
    place(hero, screenWidth / 2, screenHeight * 3 / 4);
    units.addElement(hero);
    Unit npc = new Unit(3, 0, 0);
    place(npc, screenWidth / 5, screenHeight / 2);
    units.addElement(npc);
    // Adds the first two enemies and makes this round 1.
    refresh();
    musicPlayer = new MusicPlayer("/bgm.mid", "audio/midi");
    // Set before the thread starts, so its first tick already updates.
    state = 11;
    MusicPlayer.playLoop();
    new Thread(this).start();
  }

  /**
   * Reads "id,name,image,anim,badge" lines; badge 3 is none.
   */
  private static void loadNames(String text)
  {
    // Ids must lie in 0 to 162, or the store below throws ArrayIndexOutOfBoundsException.
    typeNames = new String[163];
    imageNames = new String[163];
    animNames = new String[163];
    Vector badges = new Vector();
    int start = 0;
    int end;
    // Only lines ended by a newline are read; text after the last newline is ignored.
    while ((end = text.indexOf('\n', start)) >= 0)
    {
      String f[] = new String[5];
      int from = start;
      for (int i = 0; i < 5; i++)
      {
        // The first four fields end at the next comma and the fifth at the newline; a line with
        // too few commas gets -1 from indexOf, and substring throws.
        int to = i < 4 ? text.indexOf(',', from) : end;
        f[i] = text.substring(from, to);
        from = to + 1;
      }
      int id = Integer.parseInt(f[0]);
      typeNames[id] = f[1];
      imageNames[id] = f[2];
      animNames[id] = f[3];
      // Example: the line "7,a,b,c,3" becomes the pair {3, 7}, appended in file order.
      badges.addElement(new int[] {Integer.parseInt(f[4]), id});
      start = end + 1;
    }
    badgeTable = new int[badges.size()][];
    badges.copyInto(badgeTable);
  }

  private static void place(Unit u, int x, int y)
  {
    u.posX = u.pushX = x;
    u.posY = u.pushY = y;
  }

  static SpriteDatabase readModel(PackedResources res, String path)
  {
    return new SpriteDatabase(res.getBytes(path));
  }

  static Image loadImage(PackedResources res, String path)
  {
    return res.getImage(path);
  }

  static int getSetting(String key)
  {
    String value = Main.instance.getAppProperty(key);
    // Surrounding spaces are allowed; any other non-number throws NumberFormatException.
    return value == null ? 0 : Integer.parseInt(value.trim());
  }

  /**
   * Eight 4-bit fields per attack kind: 3 duration or life, 4 status effect, 6 owner effect,
   * 7 movement pattern.
   */
  static int bitField(int kind, int field)
  {
    // field << 2 is field × 4 bits. Example: 0x4321 with field 1 shifts by 4 to 0x432, and & 15
    // leaves 2; the mask also drops the sign bits that >> copies in for field 7.
    return kindFields[kind] >> (field << 2) & 15;
  }

  static int badgeLookup(int i, int field)
  {
    return badgeTable[i][field];
  }

  static int badgeOf(int i)
  {
    return badgeLookup(i, 0);
  }

  /** lo inclusive, hi exclusive. */
  static int randomRange(int lo, int hi)
  {
    // An empty or reversed range gives lo instead of dividing by zero.
    if (hi <= lo)
    {
      return lo;
    }
    // The remainder lies strictly between -(hi - lo) and hi - lo, and abs folds it to 0 through hi
    // - lo - 1. Example: (20, 100) gives 20 to 99.
    return lo + Math.abs(random.nextInt() % (hi - lo));
  }

  static int randRange(int lo, int hi)
  {
    return randomRange(lo, hi);
  }

  static int seededRandom(int seed, int n)
  {
    // Gives 0 to n - 1 for a positive n; an n of 0 throws ArithmeticException.
    return Math.abs((random.nextInt() ^ seed) % n);
  }

  static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
  {
    // The comparisons are strict, so boxes that only share an edge (x 0 width 10 against x 10) do
    // not overlap.
    return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
  }

  static boolean collides(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
  {
    return overlaps(x1, y1, w1, h1, x2, y2, w2, h2);
  }

  static boolean onScreen(int x, int y)
  {
    // Converts to screen space with the origin; points on the screen's far edge still count.
    return x + originX >= 0 && x + originX <= screenWidth && y + originY >= 0 && y + originY <= screenHeight;
  }

  static boolean isActive(Unit u)
  {
    return u.visible && u.hp > 0;
  }

  /**
   * The attacker's power (maxWidth) over the target's guard (maxY), less the target's armor
   * percent, plus strength; a crit roll doubles it.
   */
  static int computeDamage(Unit attacker, Unit target)
  {
    // Integer arithmetic truncates at each step. Example: power 500, guard 100, armor 20 and
    // strength 3 give 400 × 80 / 1000 = 32, plus 3, which is 35.
    int damage = (attacker.maxWidth - target.maxY) * (100 - target.armor) / 1000 + attacker.strength;
    // randomRange yields 0 to 99, so critChance acts as a percent: 0 never doubles the damage and
    // 100 always does.
    if (randomRange(0, 100) < attacker.critChance)
    {
      damage <<= 1;
    }
    return damage < 1 ? 1 : damage;
  }

  /** Shows the damage as a number rising from the unit for 10 ticks. */
  static void applyDamage(Unit u, int n)
  {
    // Starts 30 px above the unit; render lifts it 2 px per tick and drops it when the count
    // reaches 0.
    damageTexts.addElement(new int[] {u.posX, u.posY - 30, n, 10});
  }

  static void onHeroHit()
  {
    gameOver();
  }

  static void gameOver()
  {
    // Only leaves play: a living hero, or a state other than 11, changes nothing, and once the
    // state is 13, run stops updating.
    if (hero.hp <= 0 && state == 11)
    {
      state = 13;
    }
  }

  static void onPause()
  {
    MusicPlayer.stopPlayback();
  }

  static void playSound(int id, int n)
  {
    if (soundSettings[1] == 0)
    {
      return;
    }
    try
    {
      // MIDI note 60 + 4·id, n × 40 ms, volume 60. Example: id 2 and n 5 play note 68 for 200 ms;
      // a tone failure is only printed.
      Manager.playTone(60 + id * 4, n * 40, 60);
    } catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  void removeUnit(Unit u, int row)
  {
    units.removeElement(u);
    // Starts at 1 to skip index 0, which holds the hero from the constructor; any enemy of kind 1
    // that is left ends the check.
    for (int i = 1; i < units.size(); i++)
    {
      if (((Unit) units.elementAt(i)).kind == 1)
      {
        return;
      }
    }
    // The last enemy fell: the hero holds pose 16, and Unit.update calls refresh after it.
    hero.setHold(true, 16);
    pendingRefresh = true;
  }

  /** Brings the next round: two enemies along the top, the second from the other archive. */
  static void refresh()
  {
    round++;
    for (int i = 0; i < 2; i++)
    {
      Unit enemy = new Unit(1 + i, i, 1);
      // Example: on a 240-wide screen the two stand at x 80 and 160, a quarter of the way down.
      place(enemy, screenWidth * (i + 1) / 3, screenHeight / 4);
      units.addElement(enemy);
    }
  }

  /**
   * A "6#" claim: the code names an attack kind, whose level rises by one.
   */
  void openLink(String code)
  {
    // A non-number throws NumberFormatException, and a kind outside 0 to 24 runs off kindLevels.
    int kind = Integer.parseInt(code);
    kindLevels[kind]++;
    hero.showBubble("技能" + kind + " Lv" + kindLevels[kind], 3000);
  }

  static String[] wrapText(String text, int width)
  {
    Vector lines = new Vector();
    int start = 0;
    for (int i = 0; i < text.length(); i++)
    {
      // Measures from start through i; when that exceeds the width, the line ends before i. The
      // test i > start keeps at least one character per line, even when that character alone is
      // too wide.
      if (i > start && smallFont.substringWidth(text, start, i + 1 - start) > width)
      {
        lines.addElement(text.substring(start, i));
        start = i;
      }
    }
    // The tail always becomes a line, so empty text gives one empty string.
    lines.addElement(text.substring(start));
    String out[] = new String[lines.size()];
    lines.copyInto(out);
    return out;
  }

  static void drawText(Graphics g, String text, int x, int y, int anchor, int color)
  {
    g.setColor(color);
    drawText(g, smallFont, text, x, y, anchor);
  }

  static void drawText(Graphics g, Font f, String text, int x, int y, int anchor)
  {
    g.setFont(f);
    g.drawString(text, x, y, anchor);
  }

  static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int flags, int x, int y)
  {
    g.drawRegion(img, sx, sy, w, h, flags, x, y, Graphics.TOP | Graphics.LEFT);
  }

  public void run()
  {
    while (Main.instance != null)
    {
      long start = System.currentTimeMillis();
      // Uses the same lock as the key handlers, so keys never change state in the middle of an
      // update or a render.
      synchronized (this)
      {
        if (state == 11 && forum == null)
        {
          update();
        }
        render(bufferGraphics);
      }
      repaint();
      serviceRepaints();
      // Example: a tick that took 12 ms sleeps 38 ms; an overrun still sleeps 1 ms.
      long rest = bubbleStep - (System.currentTimeMillis() - start);
      try
      {
        Thread.sleep(rest > 0 ? rest : 1);
      } catch (InterruptedException e)
      {
      }
    }
  }

  private void update()
  {
    tick++;
    for (int i = 0; i < units.size(); i++)
    {
      Unit u = (Unit) units.elementAt(i);
      if (u == hero)
      {
        // Only one direction per tick, taken in the order up, down, left, right when several keys
        // are held.
        if (keyUp)
        {
          walk(u, 2);
        } else if (keyDown)
        {
          walk(u, 1);
        } else if (keyLeft)
        {
          walk(u, 4);
        } else if (keyRight)
        {
          walk(u, 3);
        }
      } else if (u.kind == 1)
      {
        closeIn(u);
      }
      u.update();
    }
    for (int i = 0; i < actions.size(); i++)
    {
      ((EnemyWave) actions.elementAt(i)).update();
    }
    if (hitPending)
    {
      hitPending = false;
      spark = new EnemyWave(0);
    }
  }

  /**
   * Moves by moveBy's direction (1 down, 2 up, 3 right, 4 left) and faces that way.
   */
  private static void walk(Unit u, int direction)
  {
    // The bounds passed are the screen less 16 px at the right and 4 px at the bottom.
    u.moveBy(direction, 0, 0, screenWidth - 16, screenHeight - 4);
    u.setDirectionMirror(direction);
  }

  /**
   * An enemy turns to the hero and walks up to it; when its cooldown runs out with the hero in
   * range it strikes, close by (2) or from afar (3).
   */
  private static void closeIn(Unit u)
  {
    // States 2 and 3 are the strikes set below; while one lasts, the enemy neither turns, walks
    // nor counts down.
    if (u.animState > 1)
    {
      return;
    }
    int dx = hero.posX - u.posX;
    int dy = hero.posY - u.posY;
    int distance = Math.abs(dx) + Math.abs(dy);
    // The longer axis picks the direction, and ties go vertical. Example: dx -30 and dy 10 give 4,
    // left.
    int direction = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 3 : 4) : (dy > 0 ? 1 : 2);
    u.animState = 0;
    // Beyond 16 px of Manhattan distance it walks (state 1); closer in, it only faces the hero.
    if (distance > 16)
    {
      u.animState = 1;
      walk(u, direction);
    } else
    {
      u.setDirectionMirror(direction);
    }
    // The cooldown drops every tick and may go below zero, so a strike comes as soon as the hero
    // is in range.
    if (--u.cooldown <= 0 && distance <= u.range)
    {
      // Within 28 px it strikes close, otherwise from afar; the next strike waits 20 to 99 ticks.
      u.animState = (byte) (distance <= 28 ? 2 : 3);
      u.cooldown = randomRange(20, 100);
    }
  }

  private void render(Graphics g)
  {
    g.setClip(0, 0, screenWidth, screenHeight);
    // Nothing is cleared here, so the last frame stays visible around the banner.
    if (state == 39 || state == 38 || state == 13)
    {
      g.setColor(0);
      g.fillRect(0, screenHeight / 2 - 12, screenWidth, 24);
      drawText(g, state == 13 ? "游戏结束" : "暂停", screenWidth / 2, screenHeight / 2 - fontHeight / 2, Graphics.TOP | Graphics.HCENTER, 0xffffff);
      return;
    }
    g.setColor(0x7a6a3a);
    g.fillRect(0, 0, screenWidth, screenHeight);
    for (int i = 0; i < units.size(); i++)
    {
      ((Unit) units.elementAt(i)).draw(g, originX, originY);
    }
    for (int i = 0; i < actions.size(); i++)
    {
      EnemyWave wave = (EnemyWave) actions.elementAt(i);
      wave.draw(g, originX, originY);
      if (wave.finished)
      {
        actions.removeElementAt(i--);
      }
    }
    if (spark != null)
    {
      // Advanced while drawing, so the spark keeps playing while the forum is open.
      spark.advance(0, 0);
      spark.drawShell(g, hitX + originX, hitY + originY);
      if (spark.bullets[0].life <= 0)
      {
        spark = null;
      }
    }
    for (int i = 0; i < damageTexts.size(); i++)
    {
      int d[] = (int[]) damageTexts.elementAt(i);
      // Rises 2 px per elapsed tick: with 10 ticks left it draws at its start, with 1 left it is
      // 18 px higher. Anchor 0 counts as TOP | LEFT in MIDP.
      drawText(g, "-" + d[2], d[0] + originX, d[1] + originY - (10 - d[3]) * 2, 0, 0xff4040);
      if (--d[3] <= 0)
      {
        damageTexts.removeElementAt(i--);
      }
    }
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, fontHeight + 2);
    drawText(g, "HP " + hero.hp + "/" + hero.maxHp + "  技能" + selectedSlot + " Lv" + kindLevels[selectedSlot], 2, 1, 0, 0xffffff);
    if (forum != null)
    {
      forum.drawPage(g);
      g.setClip(0, 0, screenWidth, screenHeight);
    }
    for (int i = 0; i < units.size(); i++)
    {
      ((Unit) units.elementAt(i)).drawLabel(g);
    }
  }

  public void paint(Graphics g)
  {
    g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Arrows walk, fire attacks, 1 and 3 choose the attack kind, the left soft key opens the forum,
   * the right soft key exits; any key ends a pause.
   */
  protected synchronized void keyPressed(int keyCode)
  {
    int code = mapKeyCode(keyCode);
    lastKeyCode = code;
    // Exit works from any state, even paused or with the forum open.
    if (code == 7)
    {
      Main.exitApp();
      return;
    }
    // During a pause every other key only resumes play and restarts the music; the key is not
    // passed on.
    if (state == 39 || state == 38)
    {
      state = previousState;
      MusicPlayer.playLoop();
      return;
    }
    if (forum != null)
    {
      if (code == 1)
      {
        forum.selectPrevious();
      } else if (code == 2)
      {
        forum.selectNext();
      } else if (code == 5)
      {
        forum.onSelect();
        // loadState 4 closes the forum and lets updates run again.
        if (forum.loadState == 4)
        {
          forum = null;
        }
      }
      return;
    }
    if (state != 11)
    {
      return;
    }
    switch (code)
    {
    case 1:
      keyUp = true;
      break;

    case 2:
      keyDown = true;
      break;

    case 3:
      keyLeft = true;
      break;

    case 4:
      keyRight = true;
      break;

    case 5:
      hero.animState = 3;
      break;

    case 49:
    case 51:
      // Steps to the previous or next kind that has a level.
      int slot = selectedSlot;
      do
      {
        // Adding length - 1 steps back modulo 25. Example: slot 0 with key 49 goes to 24. At least
        // one level must be nonzero, and a full turn comes back to the current slot.
        slot = (slot + (code == 49 ? kindLevels.length - 1 : 1)) % kindLevels.length;
      } while (kindLevels[slot] == 0);
      selectedSlot = (byte) slot;
      hero.mode = selectedSlot;
      break;

    case 6:
      // Placed below the status bar with an 8 px margin on each side.
      forum = new BbsPageView(smallFont, 8, fontHeight + 8, screenWidth - 16, screenHeight - fontHeight - 16, userName, 0);
      forum.loadUrl("index");
      break;
    }
  }

  protected synchronized void keyReleased(int keyCode)
  {
    // Only the arrows are tracked; a release clears its flag in any state, so no direction stays
    // held after a pause.
    switch (mapKeyCode(keyCode))
    {
    case 1:
      keyUp = false;
      break;

    case 2:
      keyDown = false;
      break;

    case 3:
      keyLeft = false;
      break;

    case 4:
      keyRight = false;
      break;
    }
  }
}
