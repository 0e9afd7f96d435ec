/*
 * A game actor whose stats come from one fixed-size record in Game.unitData, picked by typeId; the
 * hero is the unit with typeId 0. The constructor derives hit points, ranges and speeds from the
 * tier, loads a sprite model (.crd) and an image (.png) from whichever packed resource holds them,
 * and then reset places it and applies per-type overrides. Each tick, update runs regeneration,
 * status effects, the animation state machine, frame stepping and contact damage against
 * Game.hero. draw renders the shadow, the rings, the sprite pieces, the badge and the health bar.
 * Attacks are queued as EnemyWave objects in Game.actions.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Unit {
    private PackedResources resourceSource;
    private SpriteDatabase model;
    AnimationFrames layer;
    /**
     * Frame set now playing: step indexes its data, and each entry is an index into layers.
     */
    private SizedIntArray frameSet;
    private Rect[][] groups;
    AnimationFrames[] layers;
    SizedIntArray[] frameSets;
    Rect rect = new Rect();
    private Image image;
    static String userId;
    String imagePath;
    private String bubbleText;
    private String pngPath;
    String animPath;
    int cooldown;
    int range;
    private int frameIndex;
    int frameCount;
    private byte frameTick = 0;
    byte frameDelay;
    byte defaultDelay;
    private byte stunTick;
    byte facing;
    byte level;
    byte tier;
    byte attackPower;
    byte attackRange;
    byte stance;
    byte strength;
    byte hitFrame;
    byte buffType;
    byte armor;
    byte baseArmor;
    byte kind;
    byte mode;
    byte savedMode;
    byte step;
    private byte lastStep;
    byte command;
    byte cycle;
    private byte pauseCounter = 0;
    byte animState = 0;
    byte nextState;
    byte bonus;
    byte speedStat;
    byte wait;
    byte tempo;
    /**
     * One entry per status effect, indexed by statusEffect - 1; update ends an effect once
     * statusTimer exceeds 130 minus the entry, so a larger value shortens it.
     */
    short[] slowTimers;
    /**
     * Shared by every unit and indexed by attack slot. Only the typeId 0 unit counts them down in
     * update and raises them in attack.
     */
    static int[] cooldownTimers = new int[25];
    static int[] cooldownCopy = new int[25];
    int baseMaxHp;
    int tierLevel;
    int ammo;
    int critChance;
    int hp;
    int maxHp;
    int hitTimer;
    int maxY;
    int homeY;
    int maxWidth;
    int homeWidth;
    int knockX;
    int maxRange;
    int homeRange;
    int knockY;
    int shakeSeed;
    int shakeTimer;
    int maxSpeed;
    private int baseSpeed;
    private int badgeType;
    int spawnX;
    int spawnY;
    int row;
    int typeId;
    int statusEffect;
    private int statusTimer;
    /**
     * pushX and pushY hold the displacement that moveBy checks against its limits, while posX and
     * posY are the drawing offsets; moveBy changes both pairs by the same step.
     */
    int pushX;
    int pushY;
    int posX;
    int posY;
    int bodyW;
    int bodyH;
    int speed;
    int defaultSpeed;
    int moveCount;
    private int boxOffX;
    private int boxOffY;
    private int boxW;
    private int boxH;
    private int badgeOffset;
    int idleSpeed;
    int bodyOffset;
    int hitW;
    int hitH;
    private int bubbleTimer;
    private int byteCursor;
    private int maxBodyW;
    private int maxBodyH;
    int team;
    private int bubbleDuration;
    int nextBlink;
    boolean visible;
    boolean hittable;
    private boolean bubbleShown;
    boolean doubleShot;
    boolean stunned;
    boolean invulnerable;
    boolean dashing;
    boolean held;
    boolean frozen;
    private int hitCounter;

    private int bubbleElapsed;

    private boolean barShown;

    private boolean badgeFlip;

    private int heldState;

    private byte barPeriod = 4;

    /**
     * update fires attack once for every true entry, every barPeriod ticks, with mode set to the
     * entry's index.
     */
    private boolean[] barFlags = new boolean[30];

    /**
     * Ring diameter shared by the halo and the status ring; each one that is drawn shrinks it by
     * 4.
     */
    private int circleSize = 40;
	/**
	 * When set, the next two draws each fire attackWithMode(30) before the flag clears.
	 */
	boolean flash = false;
	private int flashTicks = 0;

    public Unit(int itemId, int mapId, int typeIdx) {
        this.slowTimers = new short[]{0, 0, 0, 0, 0, 0, 0};
        this.kind = (byte) typeIdx;
        this.typeId = itemId;
        this.row = mapId;
        // Records are Game.recordSize bytes long, so the cursor starts 2 bytes into record typeId.
        this.byteCursor = (itemId * Game.recordSize) + 2;
        // two-byte record header, read but not used
        readByte();
        readByte();
        this.tierLevel = readByte();
        // The kind read from the record replaces the typeIdx given to the constructor.
        this.kind = readByte();
        this.strength = readByte();
        this.speed = readByte();
        this.armor = readByte();
        this.bonus = readByte();
        this.mode = readByte();
        this.speedStat = readByte();
        this.wait = readByte();
        this.tempo = readByte();

        // Integer math per tier. Tier 1 gives a = 0, so hp = 100 + 40 = 140, maxWidth = 80 + 120 =
        // 200, maxRange = 140 + 112 = 252 and critChance = 0. Tier 3 gives hp = 150 + 60 = 210,
        // maxWidth = 120 + 180 = 300 and maxRange = 170 + 136 = 306.
        int a = (this.tierLevel - 1);
        int b5 = 100 + (25 * a);
        int b6 = 100 + (25 * a);
        int b7 = 80 + (a * 20);
        int b8 = 140 + (a * 15);
        this.hp = b5 + ((40 * b5) / 100);
        this.maxY = b6;
        this.maxWidth = b7 + ((150 * b7) / 100);
        this.maxRange = b8 + ((80 * b8) / 100);
        this.critChance = ((this.tierLevel * 50) / 100);
        this.maxSpeed = (this.tierLevel / 5) + 70;
        if (this.typeId != 0) {
            // Every typeId except 0 multiplies hp by 1 + strength squared, so hp 140 with strength
            // 2 becomes 700. These units also get at least 1 crit chance and a slow-timer entry of
            // tier / 2 for every effect.
            this.hp += this.strength * this.strength * this.hp;
            this.ammo = this.tierLevel * 6;
            if (this.critChance == 0) {
                this.critChance = 1;
            }
            for (int lp = 0; lp < this.slowTimers.length; lp++) {
                this.slowTimers[lp] = (short) (this.tierLevel / 2);
            }
        }
        // The record's armor is only the low bound of the roll; baseArmor keeps the rolled value.
        this.armor = (byte) Game.randomRange(this.armor, this.armor + 5);
        // Starting values are copied here. update restores speed from defaultSpeed and maxSpeed
        // from baseSpeed when a status effect ends.
        this.maxHp = this.hp ;
        this.homeY = this.maxY;
        this.baseSpeed = this.maxSpeed;
        this.defaultSpeed = this.speed;
        this.homeWidth = this.maxWidth;
        this.homeRange = this.maxRange;
        this.baseArmor = this.armor;
        this.imagePath = Game.typeNames[this.typeId];
        this.pngPath = new StringBuffer().append("/").append(Game.imageNames[this.typeId]).append(".png").toString();
        this.animPath = new StringBuffer().append("/").append(Game.animNames[this.typeId]).append(".s").toString();
        // frameDelay is the number of ticks per animation step: kind 0 takes 4, kind 1 takes 2 and
        // kind 2 takes 1.
        switch (this.kind) {
            case 0:
                this.frameDelay = 4;
                break;
            case 1:
                this.frameDelay = 2;
                break;
            case 2:
                this.frameDelay = 1;
                break;
            default:
                break;
        }
        this.defaultDelay = this.frameDelay;
        this.bodyOffset = 4;
        this.idleSpeed = 0;
        this.cooldown = Game.randomRange(20, 100);
        this.range = 100 + this.tierLevel;
        // The pack that holds the .png is tried first. A pack that holds the matching .crd then
        // takes priority, and the image is read from that same pack.
        if (Game.primaryResources.indexOf(this.pngPath) >= 0) {
            this.resourceSource = Game.primaryResources;
        } else {
            this.resourceSource = Game.secondaryResources;
        }
        // The path is cut at the first dot and given a .crd suffix, so /x.png becomes /x.crd.
        String crdPath = new StringBuffer().append(this.pngPath.substring(0, this.pngPath.indexOf("."))).append(".crd").toString();
        if (Game.primaryResources.indexOf(crdPath) > 0) {
            this.resourceSource = Game.primaryResources;
        } else if (Game.secondaryResources.indexOf(crdPath) > 0) {
            this.resourceSource = Game.secondaryResources;
        }
        // A failed model read is printed and construction continues: the image still loads and
        // reset still runs.
        try {
            this.model = null;
            this.model = Game.readModel(this.resourceSource, crdPath);
            loadModel(this.model);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.image = Game.loadImage(this.resourceSource, this.pngPath);
        reset();
    }

    /**
     * After release the unit must not be updated or drawn, because rect, barFlags, layers and
     * frameSets are null.
     */
    public final void release() {
        this.model = null;
        this.layer = null;
        this.frameSet = null;
        this.groups = null;
        this.layers = null;
        this.frameSets = null;
        this.rect = null;
        this.pngPath = null;
        this.image = null;
        this.barFlags = null;
        this.imagePath = null;
        this.bubbleText = null;
        this.pngPath = null;
        this.animPath = null;
    }

    /**
     * Nothing changes while a status effect is active. Level 0 stops the unit, -1 restores
     * defaultSpeed, and any other level adds defaultSpeed / level: a default of 4 with level 2
     * gives 6, and with level -2 gives 2.
     */
    public final void setSpeedLevel(int speedLevel) {
        if (this.statusEffect > 0) {
            return;
        }
        if (speedLevel == 0) {
            this.speed = speedLevel;
        } else if (speedLevel == -1) {
            this.speed = this.defaultSpeed;
        } else {
            this.speed = this.defaultSpeed + (this.defaultSpeed / speedLevel);
        }
        switch (this.statusEffect) {
            case 1:
                this.speed = 1;
                return;
            case 2:
                this.speed = 0;
                return;
            default:
                return;
        }
    }

    public final void setSpeed(int speed) {
        this.speed = speed;
    }

    /**
     * Copies tables from the model and takes the body and hit boxes from layer 0. layers must hold
     * at least one entry. maxBodyW and maxBodyH become the largest attack box over all layers.
     */
    private void loadModel(SpriteDatabase model) {
        if (model != null) {
            this.groups = model.groups;
            this.layers = model.frames;
            this.frameSets = model.frameSets;
            // contains uses the model origin as the width and height of the clickable area.
            this.hitW = model.originX;
            this.hitH = model.originY;
            // Box values are copied as ints, so later changes to rect or the box fields do not
            // alter the model's layer 0.
            this.rect.x = this.layers[0].bodyBox.x;
            this.rect.y = this.layers[0].bodyBox.y;
            this.rect.width = this.layers[0].bodyBox.width;
            this.rect.height = this.layers[0].bodyBox.height;
            this.bodyW = this.layers[0].bodyBox.width;
            this.bodyH = this.layers[0].bodyBox.height;
            this.maxBodyW = this.layers[0].attackBox.width;
            this.maxBodyH = this.layers[0].attackBox.height;
            this.boxOffX = this.layers[0].bodyBox.x;
            this.boxOffY = this.layers[0].bodyBox.y;
            this.boxW = this.layers[0].bodyBox.width;
            this.boxH = this.layers[0].bodyBox.height;
            for (int i = 0; i < this.layers.length; i++) {
                if (this.maxBodyW < this.layers[i].attackBox.width) {
                    this.maxBodyW = this.layers[i].attackBox.width;
                }
                if (this.maxBodyH < this.layers[i].attackBox.height) {
                    this.maxBodyH = this.layers[i].attackBox.height;
                }
            }
        }
    }

    /**
     * Bytes are signed, so record values above 127 come back negative.
     */
    private byte readByte() {
        byte b = Game.unitData[this.byteCursor];
        byteCursor++;
        return b;
    }

    /**
     * Position and push offsets both go back to zero, and command 2 makes update use direction row
     * 1. nextBlink starts between -399 and -200.
     */
    public final void reset() {
        this.pushY = 0;
        this.pushX = 0;
        this.posY = 0;
        this.posX = 0;
        this.command = 2;
        this.hittable = true;
        this.visible = true;
        this.nextBlink = -200 - Math.abs(GameCanvas.random.nextInt() % 200);
        // Only kind 1 units other than the hero, above tier 2, can get a buff, on roughly a 3 in
        // 11 roll. It doubles ammo and adds 2 to speed, but not to defaultSpeed, so ending a
        // status effect drops that extra speed.
        if (this.tierLevel > 2 && Game.randomRange(0, 10) < 3 && this.typeId != 0 && this.kind == 1) {
            this.buffType = (byte) Game.randomRange(1, 8);
            this.ammo <<= 1;
            this.speed += 2;
        }
        // Types 43 to 46 get fixed hit points (1, 2000, 2000 and 20000), with maxWidth 100,
        // maxRange 1 and ammo 1 in place of the tier-derived values.
        if (this.typeId >= 43 && this.typeId <= 46) {
            if (this.typeId == 43) {
                this.maxHp = 1;
                this.hp = 1;
            }
            if (this.typeId == 44) {
                this.maxHp = 2000;
                this.hp = 2000;
            }
            if (this.typeId == 45) {
                this.maxHp = 2000;
                this.hp = 2000;
            }
            if (this.typeId == 46) {
                this.maxHp = 20000;
                this.hp = 20000;
            }
            this.maxWidth = 100;
            this.maxRange = 1;
            this.ammo = 1;
        }
    }

    /**
     * The health bar appears and bubbleTimer restarts, so the bar stays up for about 80 updates
     * after the latest hit.
     */
    public final void takeDamage(int n) {
        this.bubbleTimer = 0;
        this.barShown = true;
        Game.applyDamage(this, n);
    }

    /**
     * The text "n" is replaced by Game.userName followed by "?". The bubble lasts until draw has
     * added Game.bubbleStep enough times to pass n2.
     */
    public final void showBubble(String text, int n2) {
        if (text.equals("n") ) {
           text = new StringBuffer().append(Game.userName).append("?").toString();
        }
        this.bubbleText = text;
        this.bubbleDuration = n2;
        this.bubbleShown = true;
    }

    /**
     * Invulnerable units never attack. A unit not on team 1 and not of kind 2 queues wave kind 1
     * at (0, 0) and moves mode 0 to 2 for good. Any other unit queues wave kind 0 at its own
     * position, with mode set to Game.selectedSlot only while the wave is built.
     */
    public final void attack() {
        if (this.invulnerable) {
            return;
        }
        if (this.team != 1 && this.kind != 2) {
            if (this.mode == 0) {
                this.mode = 2;
            }
            EnemyWave ew = new EnemyWave((byte) 1, this, Main.game, 0, 0);
            Game.actions.addElement(ew);
            return;
        }
        EnemyWave ew;
        this.savedMode = this.mode;
        this.mode = Game.selectedSlot;
        if (this.typeId == 0) {
            // The hero's cooldown for this slot grows by three times a seeded roll, and
            // cooldownCopy records the value it started from.
            Unit.cooldownTimers[this.mode] = Unit.cooldownTimers[this.mode] + (Game.seededRandom(this.mode, 9) * 3);
            Unit.cooldownCopy[this.mode] = Unit.cooldownTimers[this.mode];
        }
        ew = new EnemyWave((byte) 0, this, Main.game, this.posX, this.posY);
        Game.actions.addElement(ew);
        this.mode = this.savedMode;
    }

    /**
     * Same split as attack, but with the given mode and no invulnerability check, cooldown change
     * or mode promotion.
     */
    public final void attackWithMode(byte b) {
        byte b2 = this.mode;
        this.mode = b;
        if (this.team != 1 && this.kind != 2) {
            EnemyWave ew = new EnemyWave((byte) 1, this, Main.game, 0, 0);
            Game.actions.addElement(ew);
        } else {
            EnemyWave ew = new EnemyWave((byte) 0, this, Main.game, this.posX, this.posY);
            Game.actions.addElement(ew);
        }
        this.mode = b2;
    }

    /**
     * While held, update plays frameSets[heldState] in place of the normal animation.
     */
    public final void setHold(boolean b, int heldState) {
        this.held = b;
        this.heldState = heldState;
    }

    public final void update() {
        // Every 50th tick, kind 1 units other than the hero heal bonus + tierLevel, but only if
        // the heal stays below maxHp. With maxHp 200, bonus 2 and tier 3, the unit heals 5 while
        // hp is under 195.
        if (this.kind == 1 && this.typeId != 0 && Game.tick % 50 == 0 && this.hp < this.maxHp - (this.bonus + this.tierLevel)) {
            this.hp += this.bonus + this.tierLevel;
        }
        if (Game.tick % this.barPeriod == 0) {
            int b = 0;
            while (b < this.barFlags.length) {
                if (this.barFlags[b]) {
                    byte b2 = this.mode;
                    this.mode = (byte) b;
                    attack();
                    this.mode = b2;
                }
                b++;
            }
        }
        if (this.typeId == 0) {
            for (int n = 0; n < Unit.cooldownTimers.length; n++) {
                if (Unit.cooldownTimers[n] > 0) {
                    Unit.cooldownTimers[n]--;
                }
            }
        }
        // While hitTimer runs, hp also climbs by 1 each tick up to maxHp.
        if (this.hitTimer > 0) {
            this.hitTimer--;
            if (this.hp < this.maxHp) {
                this.hp++;
            }
        }
        if (this.shakeTimer > 0) {
            this.shakeTimer--;
            this.knockY = Game.seededRandom(this.shakeSeed, 3);
            if (this.shakeTimer == 0) {
                this.knockY = 0;
            }
        }
        // statusEffect must stay within 1..7, the size of slowTimers. At tier 10 the entry is 5,
        // so the effect lasts until statusTimer reaches 126.
        if (this.statusEffect > 0) {
            short n4 = this.slowTimers[this.statusEffect - 1];
            switch (this.statusEffect) {
                case 1:
                    this.speed = 0;
                    break;
                case 2:
                    this.invulnerable = true;
                    break;
                case 3:
                    this.speed = 1;
                    break;
                case 4:
                    this.dashing = true;
                    break;
                case 5:
                    // Division comes first, so maxWidth 200 gives -60, but maxWidth 150 gives only
                    // -30.
                    this.knockX = -(this.maxWidth / 100 * 30);
                    this.knockY = -(this.maxRange / 100 * 30);
                    break;
                case 6:
                    // Every 20 ticks, 1% of maxHp is taken off here and the same amount also goes
                    // through takeDamage.
                    if (this.hp > 0 && Game.tick % 20 == 0) {
                        this.hp -= this.maxHp / 100;
                        this.takeDamage(this.maxHp / 100);
                        break;
                    }
                    break;
                case 7:
                    this.maxSpeed = 0;
                    break;
            }
            this.statusTimer++;
            // All effects end together: every speed, knock and flag value is restored and stance
            // becomes 2.
            if (this.statusTimer > 130 - n4) {
                this.speed = this.defaultSpeed;
                this.knockX = 0;
                this.knockY = 0;
                this.maxSpeed = this.baseSpeed;
                this.invulnerable = false;
                this.dashing = false;
                this.stance = 2;
                this.statusEffect = 0;
                this.statusTimer = 0;
            }
        }
        ++this.nextBlink;
        if (this.nextBlink > 100) {
            // Wraps to a value between -399 and -100, depending on Game.tick.
            this.nextBlink = -100 - Game.tick % 300;
        }
        if (!this.stunned) {
            // Commands 1 to 4 become direction rows 0 to 3, and other commands pass through
            // unchanged. Rows are offset by 4 for walking, 8 for attacking and 12 for the
            // double-shot set.
            byte b5 = this.command;
            switch (this.command) {
                case 1:
                    b5 = 0;
                    break;
                case 2:
                    b5 = 1;
                    break;
                case 3:
                    b5 = 2;
                    break;
                case 4:
                    b5 = 3;
                    break;
            }
            if (this.held) {
                this.selectFrame(this.heldState);
            } else {
                // Team 1 steps every tick in animStates 2, 3, 5, 6, 7 and 8, and every other tick
                // otherwise. With no direction key it goes idle, unless it is in one of those
                // states. Any held key moves every state except 2 to walking.
                if (this.team == 1) {
                    int[] array2;
                    array2 = new int[]{2, 3, 5, 6, 7, 8};
                    this.frameDelay = 2;
                    int n5 = 0;
                    while (n5 < array2.length) {
                        if (this.animState == array2[n5]) {
                            this.frameDelay = 1;
                        }
                        n5++;
                    }
                    if (!Game.keyUp && !Game.keyDown && !Game.keyLeft && !Game.keyRight && this.frameDelay != 1) {
                        this.animState = 0;
                    } else if ((Game.keyUp || Game.keyDown || Game.keyLeft || Game.keyRight) && this.animState != 2) {
                        this.animState = 1;
                    }
                    if (Game.state == 62 && Game.lockState == 0) {
                        this.animState = 1;
                    }
                }
                switch (this.kind) {
                    case 0:
                        // Kind 0 with at least 8 sets uses rows 0 to 3 for idle and 4 to 7 for
                        // walking; with fewer sets it plays frameSets[cycle]. Any other animState
                        // keeps the previous set.
                        if (this.cycle >= this.frameSets.length) {
                            this.cycle = 0;
                        }
                        if (this.frameSets.length >= 8) {
                            switch (this.animState) {
                                case 0:
                                    this.frameSet = this.frameSets[b5];
                                    break;
                                case 1:
                                    this.frameSet = this.frameSets[b5 + 4];
                                    break;
                            }
                            break;
                        } else {
                            this.frameSet = this.frameSets[this.cycle];
                            break;
                        }
                    case 1:
                        switch (this.animState) {
                            case 0:
                                this.selectFrame(b5);
                                // With doubleShot, the hero's set is replaced by the direction row
                                // offset by 12. selectFrame turns a row outside the table into 0.
                                if (this.typeId == 0 && this.doubleShot) {
                                    this.selectFrame(b5 + 12);
                                }
                                break;
                            case 1:
                                this.selectFrame(b5 + 4);
                                if (this.typeId == 0 && this.doubleShot) {
                                    this.selectFrame(b5 + 12);
                                }
                                break;
                            case 2:
                            case 5:
                                this.frameDelay = 1;
                                if (this.animState == 5) {
                                    // State 5 uses set 12, which selectFrame turns into 8 when
                                    // there are fewer than 13 sets.
                                    this.selectFrame(12);
                                } else {
                                    this.selectFrame(b5 + 8);
                                }
                                if (this.typeId != 0) {
                                    // The attack box of the current layer, moved to screen space
                                    // by posX plus Game.originX, is tested against the hero's body
                                    // box moved by its push offsets. Requiring step != lastStep
                                    // limits each animation step to one hit; lastStep is cleared
                                    // when the set finishes.
                                    if (this.layer.hasAttackBox && Game.overlaps(this.posX + Game.originX + this.layer.attackBox.x, this.posY + Game.originY + this.layer.attackBox.y, this.layer.attackBox.width, this.layer.attackBox.height, Game.hero.layer.bodyBox.x + Game.hero.pushX, Game.hero.layer.bodyBox.y + Game.hero.pushY, Game.hero.layer.bodyBox.width, Game.hero.layer.bodyBox.height) && this.step != this.lastStep) {
                                        // A buffType of 1 to 7 passes that status to the hero on
                                        // roughly 2 rolls in 11.
                                        if (this.buffType > 0 && this.buffType <= 7 && Game.randomRange(0, 10) > 7) {
                                            Game.hero.setStatus(this.buffType, 2);
                                        }
                                        int n6 = Game.computeDamage(this, Game.hero);
                                        Game.hero.hp -= n6;
                                        if (Game.hero.hp < 0) {
                                            Game.hero.hp = 0;
                                        }
                                        Game.hero.flash = true;
                                        Game.applyDamage(Game.hero, n6);
                                        this.lastStep = this.step;
                                        // Game.onHeroHit is skipped when setting "gs" equals 1.
                                        if (Game.getSetting("gs") != 1) {
                                            Game.onHeroHit();
                                        }
                                    }
                                }
                                break;
                            case 3:
                                this.selectFrame(b5 + 8);
                                // The attack fires on the last entry of the set's data. The hero
                                // first needs a zero cooldown for the current slot, or it gets a
                                // 200-unit bubble instead; other units fire and switch to walking.
                                if (this.step == this.frameSet.data.length - 1) {
                                    if (this.typeId == 0) {
                                        if (Unit.cooldownTimers[this.mode] == 0) {
                                            this.attack();
                                        } else {
                                            this.showBubble("冷却中", 200);
                                        }
                                    } else {
                                        this.attack();
                                        this.animState = 1;
                                    }
                                }
                                break;
                            case 4:
                                // Trace from counter 0: it goes 1 (+2), 2 (-2), 3 (+2), then
                                // resets to 0, switches to nextState and moves -2, so the wobble
                                // nets zero. step does not advance in this state.
                                if (this.pauseCounter >= 3) {
                                    this.pauseCounter = 0;
                                    this.animState = this.nextState;
                                }else this.pauseCounter++;
                                if (this.pauseCounter % 2 == 0) {
                                    this.posX -= 2;
                                    break;
                                }else this.posX += 2;
                        }
                        break;
                    case 2:
                        this.selectFrame(this.mode);
                        break;
                }
            }
            // step maps through the set's data to a layer index. A step beyond the data keeps the
            // previous layer.
            if (this.step < this.frameSet.data.length) {
                this.frameIndex = this.frameSet.data[this.step];
                this.layer = this.layers[this.frameIndex];
                this.frameCount = this.frameSet.size;
            }
            // At the end of a set, the step wraps and the unit returns to idle at its default
            // delay. The hero held in state 16 or 17 is parked at the end, so this branch runs
            // again each tick. In state 16, the tenth such pass releases the hold and refreshes
            // the game.
            if (this.step >= this.frameSet.size) {
                this.step = 0;
                this.lastStep = 0;
                this.animState = 0;
                this.frameDelay = this.defaultDelay;
                if (this.typeId == 0 && this.heldState == 17 && this.held) {
                    this.step = (byte) this.frameSet.size;
                }
                if (this.typeId == 0 && this.heldState == 16 && this.held) {
                    this.step = (byte) this.frameSet.size;
                    this.hitCounter++;
                    if (this.hitCounter == 10) {
                        this.hitCounter = 0;
                        this.setHold(false, 16);
                        Game.pendingRefresh = false;
                        Game.refresh();
                    }
                }
            }
            ++this.frameTick;
            // step advances once every frameDelay ticks, and never in animState 4.
            if (this.frameTick % this.frameDelay == 0) {
                if (this.animState != 4 && !this.stunned) {
                    this.step++;
                    this.frameTick = 0;
                }
            }
        } else {
            // A stunned unit holds its frame for three updates, then advances one step and the
            // stun clears.
            this.stunTick++;
            if (this.stunTick > 2) {
                this.stunTick = 0;
                this.step++;
                this.stunned = false;
            }
        }
        ++this.bubbleTimer;
        // barShown turns off once 80 updates pass without takeDamage resetting the timer.
        if (this.bubbleTimer > 80) {
            this.bubbleTimer++;
            this.barShown = false;
        }

    }

    /**
     * The first badgeTable row whose column 1 matches typeId and whose badgeOf is not 3 sets
     * badgeType to badgeOf + 1. badgeOffset swings between -2 and 2, and n4 becomes 1 on the way
     * up and 0 on the way down. The image index is n4 for type 1, n4 + 2 for type 2 and n4 + 4 for
     * type 3, drawn 18 pixels above the bar.
     */
    private void drawBadge(Graphics g, int n, int n2) {
        int i = 0;
        int found = 0;
        this.badgeType = 0;
        int n4 = 0;
        while (i < Game.badgeTable.length) {
            if (this.typeId == Game.badgeLookup(i, 1) && (n4 = Game.badgeOf(i)) != 3) {
                this.badgeType = n4 + 1;
                found = 1;
                break;
            }
            ++i;
        }
        if (found == 0) {
            return;
        }
        if (this.badgeFlip) {
            this.badgeOffset++;
            n4 = 1;
            if (this.badgeOffset > 1) {
                this.badgeFlip = false;
            }
        } else {
            this.badgeOffset--;
            n4 = 0;
            if (this.badgeOffset < -1) {
                this.badgeFlip = true;
            }
        }
        switch (this.badgeType) {
            case 0:
                break;
            case 1:
                g.drawImage(Game.badgeImages[n4], n + 4, n2 - 18 - this.badgeOffset, 0);
                break;
            case 2:
                g.drawImage(Game.badgeImages[n4 + this.badgeType], n + 4, n2 - 18 - this.badgeOffset, 0);
                break;
            case 3:
                g.drawImage(Game.badgeImages[n4 + this.badgeType + 1], n + 4, n2 - 18 - this.badgeOffset, 0);
                break;
        }
    }

    public final void drawLabel(Graphics g) {
        if (this.bubbleShown) {
            // The text is centred 5 pixels right of the unit's screen x and raised above it by the
            // font height, the body box height and 5 pixels.
            int stringWidth = GameCanvas.smallFont.stringWidth(this.bubbleText);
            int n = GameCanvas.fontHeight + this.boxH + 5;
            g.setColor(16777215);
            Game.drawText(g, this.bubbleText, this.posX + Game.originX - stringWidth / 2 + 5, this.posY + Game.originY - n, 0, 16776960);
        }
    }

    public final void draw(Graphics g, int n, int n2) {
        if (this.bubbleShown) {
            // Bubble time advances per draw, not per update, so its length depends on how often
            // the screen is drawn.
            this.bubbleElapsed += Game.bubbleStep;
            if (this.bubbleElapsed > this.bubbleDuration) {
                this.bubbleShown = false;
                this.bubbleText = null;
                this.bubbleElapsed = 0;
            }
        }
        n += this.posX;
        n2 += this.posY;
        if (this.kind != 2) {
            g.setColor(0);
            g.fillArc(n - 2, n2 + 2, 15, 5, 0, 360);
        }
        // Centres a 20-pixel bar on the body box: boxOffX 2 with boxW 12 puts it 2 pixels left of
        // the unit's x.
        int barX = n + (this.boxOffX - (20 - this.boxW) / 2);
        int barY = n2 + this.boxOffY;
        int status = this.statusEffect;

        if (Game.showHalo && this.typeId == 0) {
            // The fill uses whatever colour is already set, which is black after the shadow.
            // circleSize counts down from 40 in steps of 4 and restarts at 40 once it falls below
            // zero.
            g.fillArc(n - this.circleSize / 2 + 6, n2, this.circleSize, this.circleSize / 4, 0, 360);
            if (Game.tick % 2 == 0) {
                g.setColor(1048335);
            } else {
                g.setColor(4080);
            }

            g.drawArc(n - this.circleSize / 2 + 6, n2, this.circleSize, this.circleSize / 4, 0, 360);
            if (this.circleSize < 0) {
                this.circleSize = 40;
            }
            this.circleSize -= 4;
        }

        if (status != 0 || this.buffType != 0) {
            // Effects 1 to 5 each set a ring colour. Other effects, or a buff alone, keep the
            // current colour.
            switch (status) {
                case 1:
                    g.setColor(16242275);
                    break;
                case 2:
                    g.setColor(7076111);
                    break;
                case 3:
                    g.setColor(16242275);
                    break;
                case 4:
                    g.setColor(7063039);
                    break;
                case 5:
                    g.setColor(50687);
                    break;
            }
            // When the halo is drawn too, the ring shrinks by 8 in that frame.
            g.fillArc(n - this.circleSize / 2 + 6, n2, this.circleSize, this.circleSize / 4, 0, 360);
            if (Game.tick % 2 == 0) {
                g.setColor(1048335);
            } else {
                g.setColor(4080);
            }

            g.drawArc(n - this.circleSize / 2 + 6, n2, this.circleSize, this.circleSize / 4, 0, 360);
            if (this.circleSize < 0) {
                this.circleSize = 40;
            }
            this.circleSize -= 4;
        }
        try {
            if (this.layer != null && this.image != null) {
                // Each piece clips to its source rectangle from groups[groupId][rectId] and is
                // drawn with its own transform flags at its offset from the unit.
                for (int i = 0; i < this.layer.pieceCount; i++) {
                    int n6 = this.layer.groupIds[i];
                    int n7 = this.layer.rectIds[i];
                    Rect rect = this.groups[n6][n7];
                    g.setClip(n + this.layer.pieceX[i], n2 + this.layer.pieceY[i], rect.width, rect.height);
                    Game.drawRegion(g, this.image, rect.x, rect.y, rect.width, rect.height, this.layer.flags[i], n + this.layer.pieceX[i], n2 + this.layer.pieceY[i]);
                }
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("crdFileErr!!=").append(this.mode).toString());
        }
        // The badge and the health bar are drawn outside the pieces' clip.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        drawBadge(g, barX, barY);
        if (this.barShown) {
            // The bar colour reflects the gap to the hero's tier: more than 3 below, more than 3
            // above, or in between.
            if (this.tierLevel + 3 < Game.hero.tierLevel) {
                g.setColor(13487528);
            } else if (this.tierLevel - 3 > Game.hero.tierLevel) {
                g.setColor(16729927);
            } else {
                g.setColor(1453311);
            }
            // Width is proportional to hp: hp 70 of 140 fills 10 of 20 pixels.
            g.fillRect(barX, barY, this.hp * 20 / this.maxHp, 2);
            g.setColor(6118749);
            g.drawRect(barX - 1, barY, 21, 2);
            String str = new StringBuffer().append(this.tierLevel).append("").toString();
            // Each digit after the first shifts the tier icon and text 3 pixels left, so tier 12
            // shifts by 3.
            int n9 = (str.length() - 1) * 3;
            g.drawImage(Game.numberIcon, barX + 2 - n9, barY - 8, 0);
            Game.drawText(g, Game.font, new StringBuffer().append(this.tierLevel).append("").toString(), barX + 15 - n9, barY - 8, 0);
        }
		if (this.flash) {
            // Counts 1 and then 2, so two draws fire the attack before the flag clears.
            this.flashTicks++;
            attackWithMode((byte) 30);
            if (this.flashTicks > 1) {
                this.flashTicks = 0;
                this.flash = false;
            }
        }
    }

    /**
     * The bubble text is shown only for effects from 1 to statusTexts.length - 1. update derives
     * the duration from slowTimers.
     */
    public final void setStatus(int statusEffect, int statusTimer) {
        if (statusEffect >= 1 && statusEffect < Game.statusTexts.length) {
            this.showBubble(Game.statusTexts[statusEffect], 1000);
        }
        this.statusEffect = statusEffect;
    }

    /**
     * A null table is ignored. Index 12 falls back to 8 when there are fewer than 13 sets, and any
     * other out-of-range index falls back to 0.
     */
    private void selectFrame(int n) {
        if (this.frameSets == null) {
            return;
        }
        if (n == 12 && n >= this.frameSets.length) {
            n = 8;
        }
        if (n < 0 || n >= this.frameSets.length) {
            n = 0;
        }
        this.frameSet = this.frameSets[n];
    }

    /**
     * Moves within bounds: Y between 0 and limitMax, X between 0 and limitX, with the
     * unit's own speed. The check happens before the move, so a push can overshoot the bound by
     * one step. Vertical steps are halved after more than four moves; horizontal steps are not.
     */
    public final void moveBy(int direction, int n2, int n3, int limitX, int limitMax) {
        int speed_ = this.speed;
        if (this.moveCount > 4) {
            speed_ /= 2;
        }
        // Direction 1 raises Y, 2 lowers Y, 3 raises X and 4 lowers X. Any other direction does
        // nothing.
        switch (direction) {
            case 1:
                if (this.pushY < limitMax) {
                    this.pushY += speed_;
                    // moveStep applies the same step to posX and posY, so they move together with
                    // the push offsets.
                    moveStep(direction);
                    return;
                }
                return;
            case 2:
                if (this.pushY > 0) {
                    this.pushY -= speed_;
                    moveStep(direction);
                    return;
                }
                return;
            case 3:
                if (this.pushX < limitX) {
                    this.pushX += this.speed;
                    moveStep(direction);
                    return;
                }
                return;
            case 4:
                if (this.pushX > 0) {
                    this.pushX -= this.speed;
                    moveStep(direction);
                    return;
                }
                return;
            default:
        }
    }

    /**
     * Uses the same halving rule as moveBy so both offsets stay equal. moveCount is not changed
     * here.
     */
    public final void moveStep(int n) {
        int speed = this.speed;
        if (this.moveCount > 4) {
            speed /= 2;
        }
        switch (n) {
            case 1:
                this.posY += speed;
                return;
            case 2:
                this.posY -= speed;
                return;
            case 3:
                this.posX += this.speed;
                return;
            case 4:
                this.posX -= this.speed;
                return;
            default:
        }
    }

    /**
     * An inclusive box starting at (posX, posY + bodyOffset) with width hitW and height hitH. A
     * unit that is not hittable never contains a point.
     */
    public final boolean contains(int n, int n2) {
        return this.hittable && n >= this.posX && n2 >= this.posY + this.bodyOffset && n <= this.posX + this.hitW && n2 <= this.posY + this.bodyOffset + this.hitH;
    }

    /**
     * Ignored during animState 4, so the wobble keeps its direction. Values outside 1..8 leave
     * command unchanged.
     */
    public final void setDirection(int direction) {
        if (this.animState == 4) {
            return;
        }
        switch (direction) {
            case 1:
                this.command = 1;
                if (this.team != 1) {
                    return;
                }
                break;
            case 2:
                this.command = 2;
                if (this.team != 1) {
                    return;
                }
                break;
            case 3:
                this.command = 3;
                if (this.team != 1) {
                    return;
                }
                break;
            case 4:
                this.command = 4;
                if (this.team != 1) {
                    return;
                }
                break;
            case 5:
                this.command = 5;
                return;
            case 6:
                this.command = 6;
                return;
            case 7:
                this.command = 7;
                return;
            case 8:
                this.command = 8;
                return;
            default:
                return;
        }
    }

    /**
     * Swaps 1 with 2 and 3 with 4; any other value is ignored.
     */
    public final void setDirectionMirror(int n) {
        switch (n) {
            case 1:
                setDirection(2);
                break;
            case 2:
                setDirection(1);
                break;
            case 3:
                setDirection(4);
                break;
            case 4:
                setDirection(3);
                break;
        }
    }
}
