/*
 * Starts the MIDlet and checks the opening scene: state 11, the hero first in Game.units on team
 * 1, and every unit's layer, layers, frame sets and image loaded. It also checks for at least one
 * kind-1 enemy after index 0 and exactly one kind-0 unit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
  @Test
  public void startsIntoPlayWithHeroEnemiesAndNpcLoaded() throws Exception
  {
    MidletRunner.start();
    assertEquals(11, Game.state);
    assertSame(Game.hero, Game.units.elementAt(0));
    assertEquals(1, Game.hero.team);
    int enemies = 0;
    int npcs = 0;
    for (int i = 0; i < Game.units.size(); i++)
    {
      Unit u = (Unit) Game.units.elementAt(i);
      MidletRunner.waitFor(() -> u.layer != null);
      assertNotNull(u.layers);
      assertNotNull(u.frameSets);
      assertNotNull(MidletRunner.field(u, "image"));
      if (i > 0 && u.kind == 1)
      {
        enemies++;
      } else if (u.kind == 0)
      {
        npcs++;
      }
    }
    assertTrue(enemies >= 1);
    assertEquals(1, npcs);
  }
}
