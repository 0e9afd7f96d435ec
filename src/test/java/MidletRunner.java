import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless host, with the JAD's settings, and waits for
 * the first drawn tick. One start per test class: each class runs in a JVM of its own.
 */
final class MidletRunner
{
  interface Condition
  {
    boolean holds() throws Exception;
  }

  static void start() throws Exception
  {
    start("game.jad");
  }

  static void start(String jad) throws Exception
  {
    Thread host = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad, "Main"}));
    // A daemon thread, so the host never keeps the test JVM alive.
    host.setDaemon(true);
    host.start();
    // Waits for the play state and for the hero's layer, which the game's start sets up.
    waitFor(() -> Main.display != null && Main.display.getCurrent() == Main.game && Game.state == 11 && Game.hero.layer != null);
  }

  static void waitFor(Condition condition) throws Exception
  {
    // Polls every 10 ms for up to 20 s, then fails.
    long end = System.currentTimeMillis() + 20000;
    while (!holds(condition))
    {
      if (System.currentTimeMillis() > end)
      {
        throw new AssertionError("timed out");
      }
      Thread.sleep(10);
    }
  }

  /** Checks between ticks, under the game's lock, so a tick is never seen half done. */
  private static boolean holds(Condition condition) throws Exception
  {
    // Before the game exists the class object is the lock, so checks still run one at a time.
    Object lock = Main.game == null ? MidletRunner.class : Main.game;
    synchronized (lock)
    {
      return condition.holds();
    }
  }

  static java.lang.reflect.Field member(Object owner, String name) throws Exception
  {
    java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
    // Lets tests read and set private fields.
    f.setAccessible(true);
    return f;
  }

  static Object field(Object owner, String name) throws Exception
  {
    return member(owner, name).get(owner);
  }
}
