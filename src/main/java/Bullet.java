/**
 * One shot of an EnemyWave: position, remaining life, step per tick, movement mode and attack
 * kind, the sprite that draws it and the unit that fired it.
 */
public final class Bullet {
   /**
    * Position in pixels; bullet life counts down per tick.
    */
   int x;
   int y;
   int life;
   /**
    * A byte, so each per-tick step lies within -128..127.
    */
   byte dx;
   byte dy;
   byte mode;
   byte kind;
   Unit sprite;
   Unit owner;
}
