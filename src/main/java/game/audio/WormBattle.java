/*
 * Runs one match of a turn-based game in which up to four teams of worms take turns to move, aim
 * and fire projectiles across a destructible map. startMatch builds the map over several calls and
 * starts a 100 ms timer. paint then advances a state machine kept in the byte field state while it
 * draws each frame, handleKey acts on single key presses, and handleInput keeps acting on the last
 * key recorded. A human turn runs from state 1 through aiming (2), firing (5, 6), flight (7) and
 * settling (8) to state 15, where animateDamage shows each hit before the next state 1; computer
 * turns use states 17 to 33, planned by chooseComputerMove and carried out by updateAiState. The
 * timer task and the frame code share static fields such as turnTime, waiting, waitTicks,
 * bannerText and the jump flags, and the timer moves the turn and match clocks on once every ten
 * ticks. checkMatchEnd and nextTeam decide when the match is over, which sends it to state 10 and
 * then to the result screen in state 11.
 */
package game.audio;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class WormBattle {

    /**
     * Supplies frameTime, the milliseconds that the charge, shotgun and 3000 ms limits add up. It
     * also takes nextScreen, pauseGame and resumeGame when the match is left or paused.
     */
    private GameApp host;
    /**
     * Holds the landscape, sound, random source, text drawing and record storage used throughout
     * the match.
     */
    private GameData screen;
    /**
     * Created and scheduled by startMatch and cancelled by stop. While it is null, nothing moves
     * the clocks, waits, banners or jump windows on.
     */
    private Timer timer;
    private TimerTask tickTask;
    /**
     * Milliseconds summed from host.frameTime. Besides the constructor, only handleInput state 5
     * and updateAiState state 29 reset it to 0, so the 3000 ms limits in states 7, 8, 31 and 32
     * share one budget counted from when the shot was committed.
     */
    public int elapsed;
    private static Font boldFont;
    private static Font plainFont;
    /**
     * Aim in degrees relative to the worm's facing, kept within -90..90, with 0 level and positive
     * values upward. getAimAngle turns it into the absolute angle used by launch, the trail and
     * the crosshair.
     */
    public static int aimAngle;
    /**
     * Counts 100 ms timer ticks from 1 to 10. On the tenth tick the timer resets it and runs the
     * one-second clocks.
     */
    private static int tickCounter;
    /**
     * Last key code and game action passed to handleKey, which handleInput keeps acting on.
     * resetKeys stores -99 and -666, and the state 16 check in handleInput treats that pair as no
     * input.
     */
    private static int lastKey;
    private static int lastAction;
    /**
     * Index into GameData.teams of the team whose turn it is. Nearly every per-turn read goes
     * through GameData.teams[currentTeam].
     */
    public static int currentTeam;
    /**
     * activeObject is what updateCamera follows and what several state checks look at. focusObject
     * is the last projectile fired, and states 7 and 31 return the camera to it after 3000 ms.
     */
    public static GameObject activeObject;
    public static GameObject focusObject;
    /**
     * Camera position in world pixels. It is rewritten from activeObject every frame unless
     * freeCamera is set, and moveCamera pans it within 0..768 × 0..512.
     */
    private static int cameraX;
    private static int cameraY;
    /**
     * Cursor in the 7 × 7 weapon menu, 0..48. handleKey state 3 moves it with wrap-around and
     * reads it as the weapon index on confirm.
     */
    private static byte selectedWeapon;
    /**
     * When true, updateCamera keeps the stored camera position instead of following activeObject,
     * and drawHud shows the camera icon.
     */
    private static boolean freeCamera;
    private static boolean skipLandscape;
    /**
     * Stays true until the first state 1 that finds everything settled. That turn goes to
     * currentTeam as startMatch left it instead of calling nextTeam.
     */
    private static boolean firstTurn;
    /**
     * waitTicks and waiting form a settle wait shared with the timer. While waiting is true, state
     * 1 does not start a turn and the end-of-shot checks in states 8 and 32 are held back.
     */
    public static int waitTicks;
    public static boolean waiting;
    /**
     * Shots taken in this turn, reset by nextTeam. Weapon 26 is given a second shot while the
     * count is below 2, and chooseAttack takes a different path when it is exactly 1.
     */
    private static byte shotsFired;
    /**
     * Step handed to objectManager.update, the background and the AI simulations. startMatch sets
     * it to 0, and nothing else in this class assigns it.
     */
    public int timeStep;
    /**
     * Seconds left in the turn, held as a byte with a value of 15..90 from getTurnTime. The timer
     * lowers it once a second only in states 2, 5, 8, 9 and 14, so it stands still in the menu, in
     * free camera, while charging and during flight.
     */
    private static byte turnTime;
    /**
     * Set by the timer when turnTime runs out. Every drawHud call then forces state 15 until
     * nextTeam clears it.
     */
    private static boolean turnEnded;
    /**
     * jumpHeld and jumpTimer open a short window after a '*' jump in which a second '*' launches
     * again. highJumpHeld and highJumpTimer do the same for '#', where the timer launches on its
     * own if no second press comes.
     */
    private static boolean jumpHeld;
    private static byte jumpTimer;
    private static boolean highJumpHeld;
    private static byte highJumpTimer;
    /**
     * Power built up while fire is held, 0..400. fireWeapon uses it as the launch speed, and
     * drawChargeTrail uses it as the length of the trail.
     */
    private static int chargePower;
    /**
     * Frame of the thinking animation, 0..3. startComputerTurn sets it to 0, the timer raises it
     * each tick in state 17 and holds it at 3, and paint moves to state 18 once it reads 3.
     */
    private static int phase;
    /**
     * True while a human team waits in state 16 for its first key. drawHud then shows "--" in
     * place of the turn clock.
     */
    private static boolean waitingForInput;
    /**
     * Text shown centred at the top in upper case, with bannerTime holding its remaining life in
     * 100 ms ticks. The timer clears both when the count reaches 0.
     */
    private static String bannerText;
    private static byte bannerTime;
    /**
     * Side an air strike comes from, chosen with '*' and '#' in the cursor state. It is read and
     * cleared when the strike is launched.
     */
    public static boolean strikeFromRight;
    /**
     * World position picked with the cursor for weapons 9 and 28. drawWorld marks it while
     * targetSet is true, simulateProjectile pulls shots flagged 0x40000 toward it, and state 15
     * clears targetSet before the next turn.
     */
    public static int targetX;
    public static int targetY;
    public static boolean targetSet;
    /**
     * Holds every object in play. startMatch creates it, drawWorld updates, prunes and paints it,
     * and states 1 and 15 ask it whether everything has come to rest.
     */
    public ObjectManager objectManager;
    /**
     * Current state of the match. paint, handleKey, handleInput and updateAiState each act on it,
     * and the timer thread reads it as well.
     */
    public byte state;
    /**
     * Outcome read in state 10. It is 0 while undecided and 1 when no team is left. It is 2 when
     * one team or side is left, or when the team on turn in an early mission holds weapon 48.
     */
    private byte turnResult;
    /**
     * Start of the current damage animation in ms, or 0 when none is running.
     */
    private long damageStartTime;
    /**
     * Fuse in ms given to thrown objects of types 14, 16 and 18. cycleFuse steps it through
     * 1000..5000, and the constructor and each turn start set it back to 3000.
     */
    private static int fuseTime;
    /**
     * Largest starting side total, which every health bar is drawn as a share of. It must be above
     * 0 before drawHud runs.
     */
    private static int maxHealth;
    /**
     * Milliseconds since the current shotgun shot began. The pellet leaves once the count passes
     * 1000, and it then starts again from 0.
     */
    private static int shotgunDelay;
    /**
     * Start time and length in ms of the current camera shake. A length of 0 means no shake is
     * running.
     */
    private static long shakeStart;
    private static int shakeDuration;
    /**
     * Seconds left on the match clock, set from getMatchSeconds and lowered once a second together
     * with turnTime. At 0 or below, state 15 starts sudden death.
     */
    public static int matchTimeLeft;
    /**
     * Set once the match clock has run out. From then on, state 15 also waits for the landscape to
     * settle before the next turn.
     */
    public static boolean suddenDeath;
    /**
     * Holds one row {remaining health, side} for each side that started with health, in side
     * order. startMatch builds it, applyDamage lowers it and drawHud draws it as bars.
     */
    public int sideHealth[][];

    /**
     * Resets static fields that a previous match may have left, since statics outlive this object.
     * matchTimeLeft 1800 and fuseTime 3000 are starting values, and startMatch later replaces
     * matchTimeLeft from the options. Terrain.loadProgress 0 makes the next startMatch load a map
     * from the beginning.
     */
    public WormBattle(GameApp host, GameData screen) {
        this.host = host;
        this.screen = screen;
        fuseTime = 3000;
        maxHealth = 0;
        currentTeam = 0;
        firstTurn = true;
        damageStartTime = 0L;
        elapsed = 0;
        shotgunDelay = 0;
        Terrain.loadProgress = 0;
        matchTimeLeft = 1800;
    }

    /**
     * Fills the two fonts that drawWorld selects each frame, so it belongs before the first paint.
     */
    public static void loadFonts() {
        boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Cancels the timer so no more ticks run. The turn and match clocks, settle waits and banners
     * freeze until startMatch creates a new timer.
     */
    public final void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (tickTask != null) {
            tickTask = null;
        }
    }

    /**
     * Draws the paused screen: the backdrop and landscape without objects, the whole screen
     * shaded, then the pause or quit prompt. objectManager is neither updated nor painted here, so
     * the match stands still behind the overlay.
     */
    private void drawPause(Graphics g) {
        System.out.println("error1");
        if (!screen.landscape.hasSky)
            drawBackdrop(g);

        System.out.println("error2");
        updateCamera();

        System.out.println("error3");
        if (!skipLandscape)
            if (screen.landscape.hasSky)
                screen.landscape.paintLayered(g);
            else
                screen.landscape.paint(g);

        System.out.println("error4");
        // Shade the whole screen with the overlay tile
        for (int x = 0; x < GameApp.width; x += 14)
            for (int y = 0; y < GameApp.height; y += 14)
                GameData.shadeTile.drawFrame(g, 0, x, y);

        System.out.println("error5");
        // quitPrompt is toggled by key -6 in handleKey while paused. It decides which centre text
        // and which pair of corner labels are drawn.
        if (!GameApp.quitPrompt) {
            screen.drawText(g, GameApp.width / 2, GameApp.height / 2, GameData.strings[75], 0xffffff, true);
            String resume = GameData.strings[76];
            screen.drawText(g, GameApp.width - GameData.textFont.stringWidth(resume) - 5, GameApp.height - 14, resume, 0xffffff, false);
            screen.drawText(g, 4, GameApp.height - 14, GameData.strings[7].toUpperCase(), 0xffffff, false);
        } else {
            screen.drawText(g, GameApp.width / 2, GameApp.height / 2, GameData.strings[80], 0xffffff, true);
            String yes = GameData.strings[4];
            screen.drawText(g, GameApp.width - GameData.textFont.stringWidth(yes) - 5, GameApp.height - 14, yes, 0xffffff, false);
            screen.drawText(g, 2, GameApp.height - 14, GameData.strings[5], 0xffffff, false);
        }
        System.out.println("error6");
    }

    /**
     * Draws one frame and advances the state machine. Several states also move time on here by
     * adding host.frameTime to elapsed, so the pace of those limits follows the frame times the
     * host reports.
     */
    public final void paint(Graphics g) {
        try {
            if (!GameApp.paused) {
                switch (state) {
                    case 1:
                        // A turn starts only when every object is at rest and no settle wait is
                        // running. If objects are still moving, a new 3 s wait starts, so the turn
                        // begins only once a wait has ended with everything still.
                        if (objectManager.isSettled() && !waiting) {
                            // The first turn keeps currentTeam as startMatch set it. Later turns
                            // pick the next team through nextTeam, which can also end the match.
                            if (firstTurn) {
                                if (GameData.teams[currentTeam].cpu) {
                                    startComputerTurn();
                                    firstTurn = false;
                                } else {
                                    waitingForInput = true;
                                    state = 16;
                                    firstTurn = false;
                                }
                            } else {
                                nextTeam();
                            }
                            // Announces the new team for 3 s. showBanner stores the text in upper
                            // case.
                            showBanner((new StringBuffer()).append(GameData.teams[currentTeam].name).append(" ").append(GameData.strings[64]).toString(), (byte) 3);
                            // The menu cursor starts on the team's last weapon when that weapon
                            // has a positive stock, otherwise on GameData.defaultWeapon. aimAngle
                            // and fuseTime are also reset for every turn.
                            if (GameData.teams[currentTeam].ammo[GameData.teams[currentTeam].weapon] > 0)
                                selectedWeapon = GameData.teams[currentTeam].weapon;
                            else
                                selectedWeapon = GameData.defaultWeapon;
                            aimAngle = 0;
                            // The camera follows the team's current worm, which nextTeam or
                            // startMatch chose through nextWorm.
                            activeObject = focusObject = GameData.teams[currentTeam].currentWorm;
                            fuseTime = 3000;
                        } else if (!waiting) {
                            waitTicks = 0;
                            waiting = true;
                        }
                        drawWorld(g);
                        drawHud(g, false);
                        break;

                    // Aiming and moving. handleInput turns the held key into aim changes or
                    // walking, and drawWorld moves to state 8 once the worm is hit or the match is
                    // over.
                    case 2:
                        drawWorld(g);
                        if (GameData.teams[currentTeam].currentWorm.animState == 0)
                            drawAimHint(g);
                        drawHud(g, true);
                        break;

                    // Weapon menu drawn over the map. handleKey moves the cursor and confirms the
                    // choice.
                    case 3:
                        drawWorld(g);
                        drawWeaponMenu(g);
                        break;

                    // States 4 (free camera), 5 and 6 (firing) only draw here, and handleInput
                    // does their work. drawChargeTrail below adds the trail in state 6.
                    case 4:
                        drawWorld(g);
                        drawHud(g, true);
                        break;

                    case 5:
                        drawWorld(g);
                        drawHud(g, true);
                        break;

                    case 6:
                        drawWorld(g);
                        drawHud(g, true);
                        break;

                    // Projectile in flight. The camera follows the projectile until it is marked
                    // with flag 8, when a settle wait starts. Once 3000 ms have passed since the
                    // shot was committed, the turn goes on to state 8 without a wait.
                    case 7:
                        drawWorld(g);
                        elapsed = (int) (elapsed + host.frameTime);
                        if (elapsed > 3000) {
                            resetKeys();
                            state = 8;
                            activeObject = focusObject;
                            break;
                        }
                        if ((activeObject.flags & 8) == 8) {
                            state = 8;
                            waitTicks = 0;
                            waiting = true;
                        }
                        drawHud(g, true);
                        break;

                    // After a shot. Nothing happens while the settle wait runs. After that the
                    // weapon decides how the turn ends, usually by spending one stock with
                    // useWeapon and moving to state 15.
                    case 8:
                        drawWorld(g);
                        if (!waiting) {
                            // A hit on the acting worm ends the turn at once, without spending the
                            // weapon stock.
                            if (isCurrentWormHit()) {
                                state = 15;
                            } else {
                                switch (GameData.teams[currentTeam].weapon) {
                                    // Weapon 0 stays in state 8. handleInput steers it and returns
                                    // to state 2 when it ends.
                                    case 0:
                                        break;

                                    // For these weapons the turn ends once elapsed passes 3000 ms,
                                    // counted from when the shot was committed. handleKey and
                                    // handleInput let most of them walk and jump in the meantime.
                                    case 7:
                                    case 9:
                                    case 15:
                                    case 17:
                                    case 18:
                                    case 21:
                                    case 39:
                                        elapsed = (int) (elapsed + host.frameTime);
                                        if (elapsed > 3000) {
                                            resetKeys();
                                            System.out.println("dec weapon stock?");
                                            GameData.teams[currentTeam].useWeapon();
                                            state = 15;
                                        }
                                        break;

                                    // Weapon 26 fires twice. After the first shot the worm waits
                                    // for any damage to finish animating, then state 9 lets the
                                    // player aim again. After the second shot the stock is spent.
                                    case 26:
                                        if (shotsFired < 2) {
                                            if (animateDamage(g)) {
                                                state = 9;
                                                activeObject = GameData.teams[currentTeam].currentWorm;
                                            }
                                            break;
                                        }
                                        GameData.teams[currentTeam].useWeapon();
                                        state = 15;
                                        break;

                                    // Weapon 40's stock was already spent in handleInput state 5,
                                    // so only the time limit applies here.
                                    case 40:
                                        elapsed = (int) (elapsed + host.frameTime);
                                        if (elapsed > 3000) {
                                            resetKeys();
                                            state = 15;
                                        }
                                        break;

                                    // Any other weapon, such as 2, 28, 43 and 45, spends its stock
                                    // and ends the turn as soon as the wait is over.
                                    default:
                                        resetKeys();
                                        GameData.teams[currentTeam].useWeapon();
                                        state = 15;
                                        break;
                                }
                            }
                            // Weapons 2, 43 and 45 do not stay selected after use, and the team
                            // falls back to defaultWeapon. The timer does the same when the turn
                            // clock runs out.
                            switch (GameData.teams[currentTeam].weapon) {
                                case 2:
                                case 43:
                                case 45:
                                    GameData.teams[currentTeam].weapon = GameData.defaultWeapon;
                                    break;

                                default:
                                    break;
                            }
                            // checkMatchEnd runs last and overrides the state chosen above when the
                            // match is over.
                            if (checkMatchEnd()) {
                                state = 10;
                            }
                        }
                        drawHud(g, true);
                        break;

                    case 9:
                        drawWorld(g);
                        if (GameData.teams[currentTeam].currentWorm.animState == 0)
                            drawAimHint(g);
                        drawHud(g, true);
                        break;

                    // Match over. turnResult 1 goes straight to the result screen. turnResult 2
                    // first gives every living worm animation 99 and flag 1. turnResult 0 stays in
                    // this state.
                    case 10:
                        switch (turnResult) {
                            case 1:
                                state = 11;
                                break;

                            case 2:
                                for (int i = 0; i < GameData.numTeams; i++)
                                    for (int w = 0; w < GameData.teams[i].worms.size(); w++)
                                        if ((GameData.teams[i].aliveMask & 1 << w) == 1 << w) {
                                            GameObject winner;
                                            activeObject = winner = (GameObject) GameData.teams[i].worms.elementAt(w);
                                            // In mission mode, only team 0's worms are posed, or
                                            // team 1's when team 0 has no active worms left.
                                            // Outside missions, every living worm is posed.
                                            if (GameData.missionMode) {
                                                if (i == 1 && GameData.teams[0].activeWorms <= 0) {
                                                    System.out.println("AI team");
                                                    winner.setAnim(99);
                                                    winner.flags |= 1;
                                                } else if (i == 0) {
                                                    System.out.println("P1 team");
                                                    winner.setAnim(99);
                                                    winner.flags |= 1;
                                                }
                                            } else {
                                                winner.setAnim(99);
                                                winner.flags |= 1;
                                            }
                                            // currentTeam and its current worm end up on the last
                                            // living worm found, and activeObject points to that
                                            // same worm, so the camera shows it.
                                            if (currentTeam != i) {
                                                currentTeam = i;
                                                GameData.teams[i].currentWorm = (GameObject) GameData.teams[i].worms.elementAt(w);
                                            }
                                        }

                                state = 11;
                                break;

                            default:
                                break;
                        }
                        // freeCamera is set after the draw, so from the next frame on the camera
                        // stops following and keeps its last position.
                        drawWorld(g);
                        freeCamera = true;
                        break;

                    // Result screen, which handleKey state 11 leaves.
                    case 11:
                        drawWorld(g);
                        drawRoundResult(g);
                        break;

                    // Cursor placement. The cursor object is not in objectManager, so this state
                    // positions, updates and paints it itself, converting its fixed-point body
                    // position to screen pixels against the scroll.
                    case 14:
                        drawWorld(g);
                        activeObject.screenX = MathUtil.toInt(activeObject.body.position.x) - activeObject.offsetX - Terrain.scrollX();
                        activeObject.screenY = MathUtil.toInt(activeObject.body.position.y) - activeObject.offsetY - Terrain.scrollY();
                        activeObject.update(null);
                        activeObject.paint(g, GameApp.width, GameApp.height);
                        drawHud(g, true);
                        break;

                    // End of turn. This state waits until everything is at rest, then lets
                    // animateDamage show each pending hit in turn, and starts the next turn in
                    // state 1 only when none are left.
                    case 15:
                        drawWorld(g);
                        drawHud(g, false);
                        if (objectManager.isSettled()) {
                            if (animateDamage(g)) {
                                // The first time the match clock is found at 0 or below, sudden
                                // death begins. Every living worm above 1 health gets a pending
                                // hit that leaves it at exactly 1, and the state stays at 15 so
                                // those hits are animated before the next turn.
                                if (!suddenDeath) {
                                    if (matchTimeLeft <= 0) {
                                        suddenDeath = true;
                                        for (int j = 0; j < GameData.numTeams; j++) {
                                            for (int w = 0; w < GameData.teams[j].worms.size(); w++) {
                                                GameObject worm;
                                                if ((GameData.teams[j].aliveMask & 1 << w) == 1 << w
                                                        && (worm = (GameObject) GameData.teams[j].worms.elementAt(w)).health > 1) {
                                                    // Health 80 gives pendingDamage -79. A worm already
                                                    // at 1 is left alone.
                                                    worm.pendingDamage = -(worm.health - 1);
                                                }
                                            }
                                        }
                                        if (GameData.soundOn) {
                                            screen.sound.stopAndPlay(12);
                                        }
                                        showBanner(GameData.strings[65], (byte) 5);
                                        break;
                                    }
                                    targetSet = false;
                                    state = 1;
                                    break;
                                }
                                // Once sudden death is on, the landscape must also report that it
                                // has settled before the next turn starts.
                                if (screen.landscape.isSettled()) {
                                    targetSet = false;
                                    state = 1;
                                }
                            }
                            break;
                        }
                        // While objects still move, the player can pan with the last key pressed,
                        // and a settle wait is kept running.
                        moveCamera();
                        if (!waiting) {
                            waitTicks = 0;
                            waiting = true;
                        }
                        break;

                    // A human turn waiting for its first key. handleInput moves to state 2 on any
                    // key.
                    case 16:
                        drawWorld(g);
                        drawHud(g, true);
                        break;

                    // The computer is thinking. The animation runs until the timer has brought
                    // phase to 3, then state 18 plans the move.
                    case 17:
                        drawWorld(g);
                        drawHud(g, false);
                        if (phase == 3) {
                            endThinking();
                        }
                        break;

                    case 18:
                        // chooseComputerMove runs once and always leaves state 18.
                        chooseComputerMove();
                        drawWorld(g);
                        drawHud(g, false);
                        break;

                    // States in which the computer aims, walks and fires. updateAiState moves them
                    // on, and drawWorld sends them to state 32 on a hit or at match end.
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                        drawWorld(g);
                        if (GameData.teams[currentTeam].currentWorm.animState == 0)
                            drawAimHint(g);
                        drawHud(g, true);
                        break;

                    // A computer projectile in flight. It works like state 7 but ends in state 32.
                    case 31:
                        drawWorld(g);
                        elapsed = (int) (elapsed + host.frameTime);
                        if (elapsed > 3000) {
                            resetKeys();
                            state = 32;
                            activeObject = focusObject;
                            break;
                        }
                        if ((activeObject.flags & 8) == 8) {
                            state = 32;
                            waitTicks = 0;
                            waiting = true;
                        }
                        drawHud(g, true);
                        break;

                    // After a computer shot. When the 3000 ms budget runs out the camera returns
                    // to the worm, but the state changes only after the settle wait.
                    case 32:
                        elapsed = (int) (elapsed + host.frameTime);
                        if (elapsed > 3000) {
                            resetKeys();
                            activeObject = GameData.teams[currentTeam].currentWorm;
                        }
                        drawWorld(g);
                        if (!waiting) {
                            if (isCurrentWormHit()) {
                                state = 15;
                            } else {
                                switch (GameData.teams[currentTeam].weapon) {
                                    // Weapon 26 gets a second computer shot through state 33,
                                    // which restarts the thinking. After that shot the stock is
                                    // spent.
                                    case 26:
                                        if (shotsFired < 2) {
                                            state = 33;
                                            break;
                                        }
                                        GameData.teams[currentTeam].useWeapon();
                                        state = 15;
                                        break;

                                    default:
                                        GameData.teams[currentTeam].useWeapon();
                                        state = 15;
                                        break;
                                }
                            }
                            switch (GameData.teams[currentTeam].weapon) {
                                case 2:
                                case 43:
                                case 45:
                                    GameData.teams[currentTeam].weapon = GameData.defaultWeapon;
                                    break;

                                default:
                                    break;
                            }
                            if (checkMatchEnd()) {
                                state = 10;
                            }
                        }
                        drawHud(g, true);
                        break;

                    // Waits for updateAiState to restart the computer's planning for its second
                    // shot.
                    case 33:
                        drawWorld(g);
                        if (GameData.teams[currentTeam].currentWorm.animState == 0)
                            drawAimHint(g);
                        drawHud(g, true);
                        break;

                    case 34:
                        drawWorld(g);
                        drawHud(g, true);
                        break;

                    default:
                        break;
                }
                // Drawn last so the trail sits above the world and the HUD.
                drawChargeTrail(g);
            } else {
                System.out.println("trying to draw pause overlay");
                drawPause(g);
                System.out.println("finsih drawing pause overlay");
            }
            return;
        } catch (Exception e) {
            System.out.println((new StringBuffer()).append("ERROR IN STATE: ").append(state).toString());
            return;
        }
    }

    // Draws the charging power trail while a shot is being charged
    private void drawChargeTrail(Graphics g) {
        if (state == 6) {
            int lowColor[] = {
                170, 0, 0
            };
            int highColor[] = {
                232, 191, 90
            };
            // Converts degrees to radians in 16.16 fixed point as deg / 360 * 2 * pi. For example,
            // 90 gives about 1.5708.
            int angle = MathUtil.mul(MathUtil.toFixed(getAimAngle()) / 360 * 2, GameData.fixedPi);
            // The trail starts at an offset of (10, 16) from the worm's screen position.
            int x = MathUtil.toFixed(GameData.teams[currentTeam].currentWorm.screenX + 10);
            int y = MathUtil.toFixed(GameData.teams[currentTeam].currentWorm.screenY + 16);
            // Draws one dot per 8 power units, starting from the tip. At power 400 the first dot
            // is about 80 px out (power/5) and 19 px wide (power/20). The sine is negated because
            // screen y grows downward.
            for (int power = chargePower - 1; power > 0; power -= 8) {
                int color[] = GameData.blendColor(lowColor, highColor, 400, power);
                g.setColor(color[0], color[1], color[2]);
                int dist = MathUtil.div(MathUtil.toFixed(power), MathUtil.toFixed(5));
                int cx = MathUtil.mul(dist, MathUtil.cos(angle));
                int cy = MathUtil.mul(dist, -MathUtil.sin(angle));
                g.fillArc(MathUtil.toInt(cx + x) - power / 40, MathUtil.toInt(cy + y) - power / 40, power / 20, power / 20, 0, 360);
            }
            return;
        }
        chargePower = 0;
    }

    private void drawBackdrop(Graphics g) {
        g.setColor(0x384261);
        g.fillRect(0, 0, GameApp.width, GameApp.height);
    }

    /**
     * Shows text at the top for the given number of seconds, counted as 10 timer ticks each, so 3
     * gives 30 ticks. The count is a byte, so seconds above 12 overflow it.
     */
    public static void showBanner(String text, byte seconds) {
        bannerText = text.toUpperCase();
        bannerTime = (byte) (seconds * 10);
    }

    /**
     * Draws the HUD over the world: the thinking animation, camera icon, banner, turn clock, wind
     * bar and one health bar per side. It ends by forcing state 15 once the turn clock has run
     * out, so the clock is enforced in every state that draws the HUD.
     */
    private void drawHud(Graphics g, boolean showClock) {
        if (state == 17 || state == 18) {
            // The thinking image is a strip of 24 px frames. Clipping to one 24 × 25 cell and
            // shifting the image left by phase * 24 shows frame phase above the worm.
            g.setClip(activeObject.screenX + 10, activeObject.screenY - 16, 24, 25);
            g.drawImage(GameData.thinkingImage, (activeObject.screenX + 10) - phase * 24, activeObject.screenY - 16, 0);
            g.setClip(0, 0, GameApp.width, GameApp.height);
        }
        if (freeCamera)
            g.drawImage(GameData.cameraIcon, 2, GameApp.height - 41, Graphics.TOP | Graphics.LEFT);
        if (bannerText != null)
            screen.drawText(g, GameApp.width / 2, 4, bannerText, 0xffffff, true);

        if (showClock)
            if (waitingForInput)
                screen.drawText(g, 3, GameApp.height - 13, "--", 0xffffff, false);
            else
                screen.drawText(g, 3, GameApp.height - 13, String.valueOf(turnTime), 0xffffff, false);
        drawWindBar(g, GameApp.width - 52, GameApp.height - 14, 40, 10);
        // Only sides with health left get a bar. Their rows are copied into totals, then moved
        // into sorted by swapping larger values in.
        int count = 0;
        for (int s = 0; s < sideHealth.length; s++)
            if (sideHealth[s][0] > 0)
                count++;

        int sorted[][] = new int[count][2];
        int totals[][] = new int[count][2];
        int n = 0;
        for (int s = 0; s < sideHealth.length; s++)
            if (sideHealth[s][0] > 0) {
                totals[n][0] = sideHealth[s][0];
                totals[n][1] = sideHealth[s][1];
                n++;
            }

        // Example: with totals {100,0} and {200,1}, the first pass puts 100 in sorted[0]. The
        // second pass swaps 200 in there and pushes 100 on to sorted[1], giving {{200,1},{100,0}}.
        int swap[] = new int[2];
        for (int a = 0; a < totals.length; a++) {
            for (int b = 0; b < totals.length; b++)
                if (totals[a][0] > sorted[b][0]) {
                    swap[0] = sorted[b][0];
                    swap[1] = sorted[b][1];
                    sorted[b][0] = totals[a][0];
                    sorted[b][1] = totals[a][1];
                    totals[a][0] = swap[0];
                    totals[a][1] = swap[1];
                    b = 0;
                }

        }

        // Bars stack upward from the bottom in 12 px rows, starting with the last sorted entry. In
        // the example, the 100 bar sits lowest and the 200 bar above it.
        int row = 1;
        for (int s = sorted.length - 1; s >= 0; s--) {
            drawHealthBar(g, (GameApp.width >> 1) - 25, GameApp.height - 12 * row, 50, GameData.sideColors[sorted[s][1]], sorted[s][0], maxHealth);
            row++;
        }

        if (turnEnded)
            state = 15;
    }

    /**
     * Draws the wind as a bar growing left or right from the centre line, half the box wide at
     * full strength. With w 40 the scale is (40<<8)/300 = 34. Wind 300 gives (34*300)>>8 = 39, a
     * fill of 19 px to the right.
     */
    private void drawWindBar(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xffffff);
        GameData.drawRect(g, x, y, w, h);
        g.setColor(0);
        g.fillRect(x + 1, y + 1, w - 1, h - 1);
        g.setColor(0x0fa3ff);
        // Wind is read in whole units from the fixed-point ObjectManager.wind.x, which nextTeam
        // sets between -300 and 300.
        int wind = MathUtil.toInt(ObjectManager.wind.x);
        int fill = ((w << 8) / 300 * wind) >> 8;
        // A negative wind rounds down in the shift. Wind -300 gives (34 * -300) >> 8 = -40, so the
        // bar is 20 px wide to the left of centre, one pixel more than at +300.
        if (wind < 0) {
            fill = -fill;
            g.fillRect((x + (w >> 1)) - (fill >> 1), y + 1, fill >> 1, h - 1);
        }
        if (wind > 0)
            g.fillRect(x + (w >> 1), y + 1, fill >> 1, h - 1);
        g.setColor(0xffffff);
        g.drawLine(x + (w >> 1), y + 1, x + (w >> 1), (y + h) - 1);
    }

    /**
     * Scales health against max to a width of w pixels in 16.16 fixed point. 150 of 300 at w 50
     * gives (3276800/300)*150>>16 = 24 px. max (maxHealth) must be above 0, or the division throws
     * and paint drops the frame.
     */
    private void drawHealthBar(Graphics g, int x, int y, int w, int color, int health, int max) {
        int fill = ((w << 16) / max * health) >> 16;
        g.setColor(color);
        g.fillRect(x + 2, y + 2, fill + 2, 7);
        g.setColor(0xffffff);
        GameData.drawRect(g, x, y, w + 4, 10);
        g.setColor(0);
        GameData.drawRect(g, x + 1, y + 1, w + 2, 8);
    }

    /**
     * True while the acting worm has a hit waiting to be animated. Any nonzero pendingDamage
     * counts, so the turn ends as soon as the worm is struck.
     */
    private boolean isCurrentWormHit() {
        if (GameData.teams[currentTeam].currentWorm.pendingDamage != 0)
            return true;
        return false;
    }

    /**
     * Removes dead worms from their teams and reports whether the match is over, setting
     * turnResult. drawWorld, handleKey, handleInput, updateAiState and states 8 and 32 all call
     * it, so it can run several times in one frame, and the 0x1000 mark keeps each worm from being
     * removed twice.
     */
    private boolean checkMatchEnd() {
        // With missionNumber 2 or below, the team on turn wins as soon as it holds any stock of
        // weapon 48. startMatch puts a type 6 object carrying 48 on those maps.
        if (GameData.missionMode && GameData.missionNumber - 1 < 2 && GameData.teams[currentTeam].ammo[48] > 0) {
            turnResult = 2;
            return true;
        }
        int living = 0;
        int oneSide = 1;
        int side = -1;
        for (int t = 0; t < GameData.numTeams; t++) {
            // A worm is removed when it has flag 0x800 or 8 set or has no health left. The 0x1000
            // mark makes later sweeps skip it.
            int removed = 0;
            for (int w = 0; w < GameData.teams[t].worms.size(); w++) {
                GameObject worm = (GameObject) GameData.teams[t].worms.elementAt(w);
                if (((worm.flags & 0x800) == 0x800 || (worm.flags & 8) == 8 || worm.health <= 0)
                        && (worm.flags & 0x1000) != 0x1000) {
                    System.out.println("setting flag here 1");
                    worm.flags |= 0x1000;
                    GameData.teams[t].removeWorm(w);
                    removed++;
                    // Removing the acting worm ends the turn at once in state 15 without deciding
                    // the match. Teams not yet swept are handled by the next call.
                    if (currentTeam == t && GameData.teams[currentTeam].wormIndex == w) {
                        GameData.teams[t].activeWorms -= removed;
                        state = 15;
                        return false;
                    }
                }
            }
            GameData.teams[t].activeWorms -= removed;
        }

        // living counts teams, not worms: the break stops at each team's first worm whose bit is
        // set in aliveMask.
        for (int t = 0; t < GameData.numTeams; t++) {
            for (int w = 0; w < GameData.teams[t].worms.size(); w++)
                if ((GameData.teams[t].aliveMask & 1 << w) == 1 << w) {
                    living++;
                    if (side == -1)
                        side = GameData.teams[t].side;
                    // oneSide drops to 0 once two living teams are on different sides. Teams of one
                    // side count together, so a single remaining side ends the match even when
                    // several of its teams are left.
                    if (GameData.teams[t].side != side)
                        oneSide = 0;
                    break;
                }

        }

        if (oneSide != 0) {
            turnResult = 2;
            return true;
        }
        if (living == 1) {
            turnResult = 2;
            return true;
        }
        if (living == 0) {
            turnResult = 1;
            return true;
        }
        return false;
    }

    /**
     * Draws the world and runs one physics step: camera, landscape, background, then objectManager
     * update, removal of dead objects and painting, and finally the target mark. Because the
     * update runs here, objects advance once per painted frame and not during the pause overlay.
     */
    private void drawWorld(Graphics g) {
        if (!screen.landscape.hasSky)
            drawBackdrop(g);
        updateCamera();
        int sx = Terrain.scrollX();
        int sy = Terrain.scrollY();
        if (!skipLandscape)
            if (screen.landscape.hasSky)
                screen.landscape.paintLayered(g);
            else
                screen.landscape.paint(g);
        screen.background.update(timeStep);
        screen.background.paint(g);
        objectManager.update(timeStep);
        objectManager.removeDead();
        objectManager.paint(g, Terrain.scrollX(), Terrain.scrollY());
        // The mark is centred on targetX, targetY in world pixels, shifted by the scroll.
        if (targetSet)
            GameData.targetSprite.drawFrame(g, 0, targetX - (GameData.targetSprite.width >> 1) - sx, targetY - (
                    GameData.targetSprite.height >> 1) - sy);
        // During a human turn, a hit on the acting worm or the end of the match moves play to
        // state 8 with a settle wait. Computer turns go to state 32 instead.
        switch (state) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
            case 14:
                if (isCurrentWormHit() || checkMatchEnd()) {
                    state = 8;
                    waitTicks = 0;
                    waiting = true;
                }
                break;

            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 33:
                if (isCurrentWormHit() || checkMatchEnd()) {
                    state = 32;
                    waitTicks = 0;
                    waiting = true;
                }
                break;

            default:
                break;
        }
        g.setFont(plainFont);
        g.setColor(255, 255, 255);
        // Leaves boldFont selected for any text drawn after this.
        g.setFont(boldFont);
    }

    /**
     * With freeCamera set, the camera stays where moveCamera left it; otherwise it follows
     * activeObject every frame. A shake then adds 2..8 px in a random direction on each axis until
     * shakeDuration ms have passed.
     */
    private void updateCamera() {
        if (activeObject == null)
            return;

        if (freeCamera) {
            screen.landscape.setCamera(cameraX, cameraY);
        } else {
            cameraX = MathUtil.toInt(activeObject.body.position.x);
            cameraY = MathUtil.toInt(activeObject.body.position.y);
        }
        if (shakeDuration != 0)
            if (System.currentTimeMillis() - shakeStart < shakeDuration) {
                if (screen.random(0, 1) == 1)
                    cameraX += screen.random(2, 8);
                else
                    cameraX -= screen.random(2, 8);
                if (screen.random(0, 1) == 1)
                    cameraY += screen.random(2, 8);
                else
                    cameraY -= screen.random(2, 8);
            } else
                shakeDuration = 0;
        screen.landscape.setCamera(cameraX, cameraY);
    }

    /**
     * Shows pending hits one worm at a time in team and worm order, and returns true only when no
     * living worm with a sprite has one left. Each hit spans several calls: the first applies it
     * to the side totals and the label, calls during the next 2000 ms draw the number rising, and
     * the first call after that subtracts it from health.
     */
    private boolean animateDamage(Graphics g) {
        for (int t = 0; t < GameData.numTeams; t++) {
            for (int w = 0; w < GameData.teams[t].worms.size(); w++) {
                GameObject worm;
                if ((GameData.teams[t].aliveMask & 1 << w) == 1 << w
                        && (worm = (GameObject) GameData.teams[t].worms.elementAt(w)).sprite != null
                        && worm.pendingDamage != 0) {
                    activeObject = worm;
                    freeCamera = false;
                    // damageStartTime marks the phase: 0 means no worm is in the middle of its
                    // animation.
                    if (damageStartTime == 0L) {
                        // The label is refreshed with the health after the hit, clamped at 0. The
                        // hit is then taken back out, so health keeps its old value while the
                        // number floats.
                        damageStartTime = System.currentTimeMillis();
                        applyDamage(worm, t);
                        worm.health += worm.pendingDamage;
                        if (worm.health < 0)
                            worm.health = 0;
                        worm.refreshLabel();
                        // When the hit exceeds the health, the clamp changes the result. Health 20
                        // with pending -30 goes to 0, then back to 30, and ends at 0 after the
                        // animation rather than at -10.
                        worm.health -= worm.pendingDamage;
                    } else if (System.currentTimeMillis() - damageStartTime <= 2000L) {
                        String text = String.valueOf(-worm.pendingDamage);
                        int width = GameData.labelFont.stringWidth(text);
                        // The number rises from 13 to 60 px above the worm over the 2000 ms and is
                        // centred over its sprite.
                        int y = GameData.interpolate(System.currentTimeMillis(), damageStartTime, 2000, worm.screenY - 13, worm.screenY - 60);
                        screen.drawText(g, (worm.screenX + (worm.sprite.width >> 1)) - (width >> 1) - 4, y, text, 0xffffff, false);
                    } else {
                        // Only now does health take the loss. A worm at 0 or below gets animation
                        // 4 but stays in its team until a sweep in checkMatchEnd or nextTeam marks
                        // it 0x1000.
                        worm.health += worm.pendingDamage;
                        if (worm.health <= 0) {
                            System.out.println("Im killing the worm");
                            worm.setAnim(4);
                        }
                        worm.pendingDamage = 0;
                        damageStartTime = 0L;
                    }
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Keeps the per-side totals in sideHealth in step with worm damage. team is the worm's team
     * index, and the row is found by that team's side. A blow larger than the remaining health
     * removes only what the worm had. Health 20 with pending -30 takes 20 off the side; health 40
     * with pending -15 takes 15.
     */
    public final void applyDamage(GameObject worm, int team) {
        for (int s = 0; s < sideHealth.length; s++) {
            if (sideHealth[s][1] == GameData.teams[team].side)
                if (worm.health + worm.pendingDamage <= 0) {
                    sideHealth[s][0] -= worm.health;
                    System.out.println((new StringBuffer()).append("SIDE ").append(s).append(" took ").append(worm.health).append(" damage1").toString());
                } else {
                    sideHealth[s][0] += worm.pendingDamage;
                    System.out.println((new StringBuffer()).append("SIDE ").append(s).append(" took ").append(-worm.pendingDamage).append(" damage2").toString());
                }
        }

    }

    /**
     * Scatters count objects of the given type over the map, each on an empty spot with solid
     * ground directly below. Each object gets at most 100 tries, and an object that finds no spot
     * is left out.
     */
    private void placeObjects(int count, int type) {
        for (int n = 0; n < count; n++) {
            boolean placed = false;
            for (int tries = 0; !placed && tries < 100;) {
                tries++;
                // Coordinates are rounded up to even values because the solid grid has one cell
                // per 2 × 2 px. For example, px 101 becomes 102, which is cell column 51, word 1,
                // bit 19.
                int px = screen.random(20, 748);
                int py = screen.random(20, 364);
                if (px % 2 == 1)
                    px++;
                if (py % 2 == 1)
                    py++;
                int row = py >> 1;
                int word = (px >> 1) / 32;
                int bit = (px >> 1) - 32 * word;
                if (!Terrain.inBounds(word, row, bit))
                    continue;
                if ((Terrain.solid[row][word] & 1 << bit) == 1 << bit)
                    continue;
                if ((Terrain.solid[row + 1][word] & 1 << bit) != 1 << bit)
                    continue;
                // The spot must be empty and have solid ground directly below. It also needs
                // headroom-1 empty cells above: 3, or 31 for type 21. Running off the top of the
                // map rejects the spot.
                int headroom = 4;
                if (type == 21)
                    headroom = 32;
                boolean clear = true;
                for (int up = 1; up < headroom; up++)
                    if (row - up >= 0) {
                        if ((Terrain.solid[row - up][word] & 1 << bit) == 1 << bit)
                            clear = false;
                    } else {
                        clear = false;
                    }

                // The spot must also pass objectManager.isFree for this type before the object is
                // created and added.
                if (clear && objectManager.isFree(px, py, type)) {
                    GameObject object = new GameObject(host, screen, type, px, py, 0, (byte) 0);
                    objectManager.add(object);
                    placed = true;
                }
            }

        }

    }

    /**
     * Builds the match over several calls and returns false until it is done, so the caller keeps
     * calling it. The first call creates objectManager and starts loading the map. Calls made
     * while Terrain.loadProgress is below 89 run the next generation stage, and the first call
     * after that creates the teams, health totals, pickups and timer and puts the match in state
     * 1.
     */
    public final boolean startMatch() {
        if (Terrain.loadProgress == 0) {
            objectManager = new ObjectManager(host, screen);
            // extrasUnlocked chooses the second argument to load, 1 or 0, while missions load
            // their own map.
            if (GameData.extrasUnlocked) {
                if (GameData.missionMode)
                    screen.landscape.loadMission();
                else
                    screen.landscape.load((byte) GameData.mapIndex, 1);
            } else if (GameData.missionMode)
                screen.landscape.loadMission();
            else
                screen.landscape.load((byte) GameData.mapIndex, 0);
        }
        // loadStage 0 runs generate (buildMission in missions) and loadStage 1 runs decorate.
        // Neither loadProgress nor loadStage is raised in this class.
        if (Terrain.loadProgress < 89) {
            if (screen.landscape.loadStage == 0) {
                if (GameData.missionMode)
                    screen.landscape.buildMission();
                else
                    screen.landscape.generate();
            } else if (screen.landscape.loadStage == 1)
                if (GameData.missionMode)
                    screen.landscape.buildMission();
                else
                    screen.landscape.decorate();
            return false;
        }
        if (Terrain.loadProgress > 88) {
            if (!GameData.missionMode)
                screen.landscape.finish();
            screen.landscape.loading = false;
            if (screen.landscape.hasSky)
                screen.landscape.prepareLayers();
            GameData.numTeams = 0;
            System.out.println("Attempting Worm Placement");
            // Slots with a teamTypes value below 9 are in play. Their teams are packed into
            // GameData.teams from index 0, so a gap in the slots leaves no gap in the array.
            for (int slot = 0; slot < 4; slot++)
                if (GameData.teamTypes[slot] < 9) {
                    GameData.teams[GameData.numTeams] = new Team(host, screen, screen.landscape, GameData.teamTypes[slot], GameData.teamColors[slot], GameData.teamSettings[slot]);
                    GameData.numTeams++;
                }

            if (GameData.teamColors[0] == GameData.teamColors[1]) {
                for (int slot = 0, p = 0; slot < 4; slot++)
                    if (GameData.teamTypes[slot] < 9)
                        GameData.teams[p++].played = false;
            }

            System.out.println((new StringBuffer()).append("m_res.num_teams: ").append(GameData.numTeams).toString());
            System.out.println("Worm Placement Successfull");
            // canPlay comes from each team's computeCanPlay, and nextTeam recomputes it every
            // turn.
            for (int t = 0; t < GameData.numTeams; t++)
                GameData.teams[t].canPlay = GameData.teams[t].computeCanPlay();

            int sideTotals[] = new int[4];
            for (int t = 0; t < GameData.numTeams; t++) {
                int total = 0;
                for (int w = 0; w < GameData.teams[t].worms.size(); w++) {
                    GameObject worm = (GameObject) GameData.teams[t].worms.elementAt(w);
                    objectManager.add(worm);
                    worm.index = w;
                    worm.teamIndex = t;
                    total += worm.health;
                }

                GameData.teams[t].totalHealth = total;
                // Sides are indexed 0..3, and sideTotals sums each side's starting health.
                sideTotals[GameData.teams[t].side] += total;
            }

            // maxHealth, the largest side total, is the full width of every health bar. sideHealth
            // rows hold {health, side} in side order. Sides 0 and 2 starting with 300 and 200 give
            // {{300,0},{200,2}} and maxHealth 300.
            int sides = 0;
            for (int s = 0; s < 4; s++) {
                int total;
                if ((total = sideTotals[s]) != 0)
                    sides++;
                if (total > maxHealth)
                    maxHealth = total;
            }

            sideHealth = new int[sides][2];
            int row = 0;
            for (int s = 0; s < 4; s++)
                if (sideTotals[s] != 0) {
                    sideHealth[row][0] = sideTotals[s];
                    sideHealth[row][1] = s;
                    row++;
                }

            System.out.println("Attempting Object Placement");
            // Outside missions, four objects of type 12 and four of type 21 are scattered, and
            // type 21 gets the taller clearance test in placeObjects.
            if (!GameData.missionMode)
                placeObjects(4, 12);
            if (!GameData.missionMode)
                placeObjects(4, 21);
            System.out.println("Object Placement Successfull");
            // With missionNumber 2 or below, a type 6 object carrying weapon 48 is placed at (704,
            // 150); checkMatchEnd treats holding that weapon as a win.
            if (GameData.missionMode && GameData.missionNumber - 1 < 2) {
                GameObject crate = new GameObject(host, screen, 6, 704, 150, 0, (byte) 48);
                objectManager.add(crate);
            }
            tickCounter = 0;
            // Runs every 100 ms on the timer's own thread while the game is not paused. It shares
            // the static fields and state with paint and the input handlers, reaching some of them
            // through the static accessors at the end of the class.
            tickTask = new TimerTask() {

                public final void run() {
                    if (!GameApp.paused) {
                        // decrementBannerTime counts down before the test, so a banner set for 3 s
                        // clears on the 30th tick.
                        if (getBanner() != null && decrementBannerTime() <= 0) {
                            setBanner(null);
                            setBannerTime((byte) 0);
                        }
                        // phase goes 1, 2, 3 on the first three ticks of state 17 and is held at 3
                        // after that.
                        if (state == 17 && nextPhase() > 3) {
                            setPhase(3);
                        }
                        // nextJumpTimer returns the count before adding one, so the window closes
                        // on the seventh tick after the jump, about 700 ms.
                        if (isJumpHeld() && nextJumpTimer() >= 6) {
                            setJumpHeld(false);
                        }
                        // If no second '#' comes within three ticks (about 300 ms), the worm is
                        // launched at power 120 and angle 50 when facing right, or 130 when facing
                        // left. The angle is in the same degrees getAimAngle passes to launch.
                        if (isHighJumpHeld() && nextHighJumpTimer() >= 2) {
                            GameData.teams[currentTeam].currentWorm.flags &= ~2;
                            GameData.teams[currentTeam].currentWorm.setAnim(2);
                            if ((GameData.teams[currentTeam].currentWorm.flags & 1) == 1)
                                GameData.teams[currentTeam].currentWorm.launch(MathUtil.toFixed(120), MathUtil.toFixed(130));
                            else
                                GameData.teams[currentTeam].currentWorm.launch(MathUtil.toFixed(120), MathUtil.toFixed(50));
                            setHighJumpHeld(false);
                        }
                        // Every tenth tick is one second for the turn and match clocks, but only
                        // in states 2, 5, 8, 9 and 14.
                        if (nextTickCounter() >= 10) {
                            setTickCounter(0);
                            switch (state) {
                                case 2:
                                case 5:
                                case 8:
                                case 9:
                                case 14:
                                    // decrementTurnTime lowers the value before returning it, so a
                                    // 45 s turn ends on the 45th second. The value is pinned at 0,
                                    // and turnEnded hands the end of the turn to drawHud.
                                    if (decrementTurnTime() <= 0) {
                                        setTurnTime((byte) 0);
                                        setTurnEnded(true);
                                        switch (GameData.teams[currentTeam].weapon) {
                                            case 2:
                                            case 43:
                                            case 45:
                                                GameData.teams[currentTeam].weapon = GameData.defaultWeapon;
                                                break;

                                            default:
                                                break;
                                        }
                                    }
                                    // The match clock runs in the same states as the turn clock,
                                    // so it pauses in the menu, during flights and during computer
                                    // turns.
                                    matchTimeLeft--;
                                    break;

                                default:
                                    break;
                            }
                        }
                        // waitTicks counts timer ticks, not frames, and a wait lasts 30 ticks
                        // (3 s). Code that sets waiting to true must also zero waitTicks, as
                        // every caller does.
                        if (waiting) {
                            if (++waitTicks >= 30) {
                                waitTicks = 0;
                                waiting = false;
                            }
                            // A crate can appear one second into a settle wait if the field is at
                            // rest and the weapon is not 26. spawnCrates then rolls its own
                            // chance.
                            if (waitTicks == 10 && objectManager.isSettled() && GameData.teams[currentTeam].weapon != 26) {
                                spawnCratesFor(WormBattle.this);
                            }
                        }
                    }
                }
            };
            timer = new Timer();
            // Ticks start at once and repeat every 100 ms. scheduleAtFixedRate runs late ticks in
            // a burst to catch up rather than dropping them.
            timer.scheduleAtFixedRate(tickTask, 0L, 100L);
            cameraX = 0;
            cameraY = 0;
            freeCamera = false;
            skipLandscape = false;
            aimAngle = 0;
            selectedWeapon = GameData.defaultWeapon;
            turnResult = 0;
            waitTicks = 0;
            waiting = false;
            // These static per-match fields would otherwise keep the previous match's values, so
            // they are reset here before play starts.
            turnTime = getTurnTime();
            turnEnded = false;
            strikeFromRight = false;
            shotsFired = 0;
            // lastKey -99 and lastAction -666 are the same pair that resetKeys stores.
            lastKey = -99;
            lastAction = -666;
            GameData.turnCount = 0;
            matchTimeLeft = getMatchSeconds();
            suddenDeath = false;
            GameData.jetpackUsed = false;
            ObjectManager.wind.x = MathUtil.toFixed(0);
            // When a match has already been played on this object, firstTurn is false and the
            // first turn goes to the team after the previous one.
            if (!firstTurn) {
                currentTeam++;
                if (currentTeam >= GameData.numTeams) {
                    currentTeam = 0;
                }
            }
            GameData.teams[currentTeam].played = true;
            GameData.teams[currentTeam].nextWorm();
            for (int t = 0; t < GameData.numTeams; t++) {
                GameData.sideTeamCount[GameData.teams[t].side]++;
            }

            System.gc();
            // timeStep starts at 0. The object updates and the AI simulations all take it as their
            // step.
            timeStep = MathUtil.toFixed(0);
            state = 1;
            // The camera starts on the worm that nextWorm selected for the first team.
            activeObject = (GameObject) GameData.teams[currentTeam].worms
                    .elementAt(GameData.teams[currentTeam].wormIndex);
            if (GameData.soundOn) {
                screen.sound.playSound(20);
            }
            GameData.playTime = 0L;

            // If the stored records fail to load, the error is printed and the match goes ahead.
            try {
                screen.loadRecords();
            } catch (Exception e) {
                System.out.println((new StringBuffer())
                        .append("ERROR: Can't create or load RMS file because: ")
                        .append(e).toString());
            }
        }
        return true;
    }

    /**
     * Maps matchTimeOption 0..4 to 5, 10, 15, 20 and 25 minutes in seconds. Any other value gives
     * 30 minutes, or 1800 s.
     */
    private int getMatchSeconds() {
        int seconds = 60 * 30;
        switch (GameData.matchTimeOption) {
            case 0:
                seconds = 60 * 5;
                break;

            case 1:
                seconds = 60 * 10;
                break;

            case 2:
                seconds = 60 * 15;
                break;

            case 3:
                seconds = 60 * 20;
                break;

            case 4:
                seconds = 60 * 25;
                break;

            default:
                seconds = 60 * 30;
                break;
        }
        return seconds;
    }

    /**
     * Maps turnTimeOption 0..5 to 15, 20, 30, 45, 60 and 90 s. Any other value gives 45. All of
     * these fit in the byte turnTime.
     */
    private byte getTurnTime() {
        byte time = 45;
        switch (GameData.turnTimeOption) {
            case 0:
                time = 15;
                break;

            case 1:
                time = 20;
                break;

            case 2:
                time = 30;
                break;

            case 3:
                time = 45;
                break;

            case 4:
                time = 60;
                break;

            case 5:
                time = 90;
                break;

            default:
                time = 45;
                break;
        }
        return time;
    }

    /**
     * Steps the fuse by 1 s and wraps after 5 s: 3000 → 4000 → 5000 → 1000 → 2000. The banner
     * shows whole seconds.
     */
    private void cycleFuse() {
        fuseTime += 1000;
        if (fuseTime > 5000)
            fuseTime = 1000;
        showBanner((new StringBuffer()).append(fuseTime / 1000).append(" ").append(GameData.strings[66]).toString(), (byte) 3);
    }

    /**
     * key is the key code, and action its Canvas game action. Every call records its input for
     * handleInput, which keeps acting on it until the next call or resetKeys.
     */
    public final void handleKey(int key, int action) {
        if (!GameApp.paused) {
            // Keys 7 and 9 work in every unpaused state. Key 7 cycles detailLevel through 0..3 and
            // key 9 flips debugView.
            if (key == Canvas.KEY_NUM7) {
                GameData.detailLevel++;
                if (GameData.detailLevel > 3)
                    GameData.detailLevel = 0;
            }
            if (key == Canvas.KEY_NUM9)
                GameData.debugView = !GameData.debugView;
            // Key -7 pauses, except in state 11, where it is handled below, and in states 17, 18,
            // 19, 22 to 30 and 32 to 34, where it is ignored.
            if (key == -7)
                switch (state) {
                    case 11:
                    case 17:
                    case 18:
                    case 19:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                    case 32:
                    case 33:
                    case 34:
                        break;

                    default:
                        host.pauseGame();
                        break;
                }
            switch (state) {
                case 2:
                    // Key -6 opens the weapon menu only while the worm has flag 2, and clears any
                    // target already set.
                    if (key == -6 && (GameData.teams[currentTeam].currentWorm.flags & 2) == 2) {
                        targetSet = false;
                        state = 3;
                    }
                    // Key 1 switches to free camera, and handleInput then pans with the last key.
                    if (key == Canvas.KEY_NUM1 && (GameData.teams[currentTeam].currentWorm.flags & 2) == 2) {
                        state = 4;
                        freeCamera = true;
                    }
                    // Key 3 cycles the fuse only for weapons 14, 15 and 17, whose fired types 14,
                    // 16 and 18 take fuseTime in handleInput state 6.
                    if (key == Canvas.KEY_NUM3)
                        switch (GameData.teams[currentTeam].weapon) {
                            case 14:
                            case 15:
                            case 17:
                                cycleFuse();
                                break;

                            default:
                                break;
                        }
                    // Firing needs flag 2 and a nonzero stock; a negative stock counts as
                    // available. Weapon 0 can be used once per turn because of jetpackUsed, which
                    // nextTeam clears.
                    if ((key == Canvas.KEY_NUM5 || action == Canvas.FIRE) && (GameData.teams[currentTeam].currentWorm.flags & 2) == 2
                            && GameData.teams[currentTeam].ammo[GameData.teams[currentTeam].weapon] != 0) {
                        if (GameData.teams[currentTeam].weapon == 0 && !GameData.jetpackUsed) {
                            GameData.jetpackUsed = true;
                            state = 5;
                            freeCamera = false;
                        } else if (GameData.teams[currentTeam].weapon != 0) {
                            state = 5;
                            freeCamera = false;
                        }
                    }
                    // '#' opens the high-jump window. A second '#' before the timer acts launches
                    // at power 90 and angle 110 when facing right, or 70 when facing left, in
                    // place of the timed launch.
                    if (key == Canvas.KEY_POUND && !GameData.teams[currentTeam].cpu && (GameData.teams[currentTeam].currentWorm.flags & 2) == 2) {
                        if (highJumpHeld) {
                            highJumpHeld = false;
                            GameData.teams[currentTeam].currentWorm.flags &= ~2;
                            GameData.teams[currentTeam].currentWorm.setAnim(2);
                            if ((GameData.teams[currentTeam].currentWorm.flags & 1) == 1)
                                GameData.teams[currentTeam].currentWorm.launch(MathUtil.toFixed(90), MathUtil.toFixed(70));
                            else
                                GameData.teams[currentTeam].currentWorm.launch(MathUtil.toFixed(90), MathUtil.toFixed(110));
                        } else {
                            highJumpHeld = true;
                            highJumpTimer = 0;
                            if (GameData.soundOn) {
                                screen.sound.stopAndPlay(8);
                            }
                        }
                    }
                    // '*' on the ground launches straight up at power 120 and opens the jump
                    // window. A second '*' in the air before the window closes launches again at
                    // power 100, angle 110 when facing right or 70 when facing left, with
                    // animation 14.
                    if (key == Canvas.KEY_STAR && !GameData.teams[currentTeam].cpu) {
                        if ((GameData.teams[currentTeam].currentWorm.flags & 2) == 2) {
                            GameData.teams[currentTeam].currentWorm.flags &= ~2;
                            GameData.teams[currentTeam].currentWorm.launch(MathUtil.toFixed(120), MathUtil.toFixed(90));
                            GameData.teams[currentTeam].currentWorm.setAnim(2);
                            jumpHeld = true;
                            jumpTimer = 0;
                            if (GameData.soundOn) {
                                screen.sound.stopAndPlay(8);
                            }
                        } else if (jumpHeld) {
                            jumpHeld = false;
                            if ((GameData.teams[currentTeam].currentWorm.flags & 1) == 1)
                                GameData.teams[currentTeam].currentWorm.launch(MathUtil.toFixed(100), MathUtil.toFixed(70));
                            else
                                GameData.teams[currentTeam].currentWorm.launch(MathUtil.toFixed(100), MathUtil.toFixed(110));
                            GameData.teams[currentTeam].currentWorm.setAnim(14);
                        }
                    }
                    break;

                // The 49 weapons sit in a 7 × 7 grid. Up and down move by a row and wrap, so 3 - 7
                // = -4 becomes 45 and 45 + 7 = 52 becomes 3. Left and right move by one and wrap
                // between 0 and 48.
                case 3:
                    if (key == Canvas.KEY_NUM2 || action == Canvas.UP) {
                        selectedWeapon -= 7;
                        if (selectedWeapon < 0)
                            selectedWeapon += 49;
                    }
                    if (key == Canvas.KEY_NUM8 || action == Canvas.DOWN) {
                        selectedWeapon += 7;
                        if (selectedWeapon > 48)
                            selectedWeapon -= 49;
                    }
                    if (key == Canvas.KEY_NUM4 || action == Canvas.LEFT) {
                        selectedWeapon--;
                        if (selectedWeapon < 0)
                            selectedWeapon = 48;
                    }
                    if (key == Canvas.KEY_NUM6 || action == Canvas.RIGHT) {
                        selectedWeapon++;
                        if (selectedWeapon > 48)
                            selectedWeapon = 0;
                    }
                    // Only key -6, key 5 or fire confirms a choice; any other key just moves the
                    // cursor.
                    if (key != -6 && key != Canvas.KEY_NUM5 && action != Canvas.FIRE) {
                        break;
                    }
                    System.out.println((new StringBuffer()).append("selected_weapon: ").append(selectedWeapon).toString());
                    if (GameData.teams[currentTeam].ammo[selectedWeapon] != 0) {
                        // A weapon unlocks at the round given in column 1 of its weaponData row,
                        // where a round is turnCount / numTeams. With 2 teams after 5 turns the
                        // round is 2, so a weapon needing round 3 is refused with sound 22.
                        // Missions ignore the lock.
                        if (GameData.turnCount / GameData.numTeams < GameData.weaponData[GameData.weaponIndex(selectedWeapon)][1] && !GameData.missionMode) {
                            if (GameData.soundOn) {
                                screen.sound.stopAndPlay(22);
                            }
                            break;
                        }
                        if (selectedWeapon == 0 && GameData.jetpackUsed) {
                            if (GameData.soundOn) {
                                screen.sound.stopAndPlay(22);
                            }
                            break;
                        }
                        GameData.teams[currentTeam].weapon = selectedWeapon;
                        // In missions the choice also becomes defaultWeapon, unless it is 2, 9, 28
                        // or 43.
                        if (GameData.missionMode && selectedWeapon != 2 && selectedWeapon != 9 && selectedWeapon != 28 && selectedWeapon != 43) {
                            GameData.defaultWeapon = selectedWeapon;
                        }
                    }
                    // A refused or empty choice leaves the team's weapon as it was, and this
                    // switch still acts on it. Weapons 2, 9 and 28 get a cursor of type 10 and
                    // weapons 43 and 45 one of type 5 at the worm, both in state 14; every other
                    // weapon returns to aiming.
                    switch (GameData.teams[currentTeam].weapon) {
                        case 2:
                        case 9:
                        case 28:
                            state = 14;
                            activeObject = new GameObject(host, screen, 10, MathUtil.toInt(GameData.teams[currentTeam].currentWorm.body.position.x), MathUtil.toInt(GameData.teams[currentTeam].currentWorm.body.position.y), 0, (byte) 0);
                            break;

                        case 43:
                        case 45:
                            state = 14;
                            activeObject = new GameObject(host, screen, 5, MathUtil.toInt(GameData.teams[currentTeam].currentWorm.body.position.x), MathUtil.toInt(GameData.teams[currentTeam].currentWorm.body.position.y), 0, (byte) 0);
                            break;

                        default:
                            state = 2;
                            break;
                    }
                    break;

                // Key 1 leaves free camera. It returns to state 9 when a shot has already been
                // taken this turn, otherwise to state 2.
                case 4:
                    if (key == Canvas.KEY_NUM1) {
                        if (shotsFired > 0) {
                            state = 9;
                        } else {
                            state = 2;
                        }
                        freeCamera = false;
                    }
                    break;

                // During flight the worm may still jump for these weapons unless it has been hit
                // or the match is over. The jump handling matches state 2 but also points the
                // camera back at the worm.
                case 7:
                    if (!isCurrentWormHit() && !checkMatchEnd())
                        switch (GameData.teams[currentTeam].weapon) {
                            case 7:
                            case 9:
                            case 14:
                            case 15:
                            case 17:
                            case 18:
                            case 39:
                            case 40:
                                if (key == Canvas.KEY_POUND && (GameData.teams[currentTeam].currentWorm.flags & 2) == 2) {
                                    activeObject = GameData.teams[currentTeam].currentWorm;
                                    if (highJumpHeld) {
                                        highJumpHeld = false;
                                        GameData.teams[currentTeam].currentWorm.flags &= ~2;
                                        GameData.teams[currentTeam].currentWorm.setAnim(2);
                                        if ((GameData.teams[currentTeam].currentWorm.flags & 1) == 1) {
                                            GameData.teams[currentTeam].currentWorm.launch(MathUtil.toFixed(90), MathUtil.toFixed(70));
                                        } else {
                                            GameData.teams[currentTeam].currentWorm.launch(MathUtil.toFixed(90), MathUtil.toFixed(110));
                                        }
                                    } else {
                                        highJumpHeld = true;
                                        highJumpTimer = 0;
                                        if (GameData.soundOn) {
                                            screen.sound.stopAndPlay(8);
                                        }
                                    }
                                }
                                if (key == Canvas.KEY_STAR) {
                                    if ((GameData.teams[currentTeam].currentWorm.flags & 2) == 2) {
                                        activeObject = GameData.teams[currentTeam].currentWorm;
                                        GameData.teams[currentTeam].currentWorm.flags &= ~2;
                                        GameData.teams[currentTeam].currentWorm.launch(MathUtil.toFixed(120), MathUtil.toFixed(90));
                                        GameData.teams[currentTeam].currentWorm.setAnim(2);
                                        jumpHeld = true;
                                        jumpTimer = 0;
                                        if (GameData.soundOn) {
                                            screen.sound.stopAndPlay(8);
                                        }
                                    } else if (jumpHeld) {
                                        jumpHeld = false;
                                        if ((GameData.teams[currentTeam].currentWorm.flags & 1) == 1) {
                                            GameData.teams[currentTeam].currentWorm.launch(MathUtil.toFixed(100), MathUtil.toFixed(70));
                                        } else {
                                            GameData.teams[currentTeam].currentWorm.launch(MathUtil.toFixed(100), MathUtil.toFixed(110));
                                        }
                                        GameData.teams[currentTeam].currentWorm.setAnim(14);
                                    }
                                }
                                break;

                            default:
                                break;
                        }
                    break;

                case 8:
                    if (!isCurrentWormHit() && !checkMatchEnd())
                        switch (GameData.teams[currentTeam].weapon) {
                            case 0:
                                // For weapon 0, fire, a negative fuel count or under 2 s left
                                // stops the flight. The worm gets animation 6 and play returns to
                                // state 2, where the turn clock keeps running.
                                if (action == Canvas.FIRE || key == Canvas.KEY_NUM5 || activeObject.fuel < 0 || turnTime < 2) {
                                    activeObject.setAnim(6);
                                    state = 2;
                                }
                                break;

                            case 7:
                            case 9:
                            case 14:
                            case 15:
                            case 17:
                            case 18:
                            case 26:
                            case 39:
                            case 40:
                            case 43:
                            case 45:
                                if (key == Canvas.KEY_POUND && (GameData.teams[currentTeam].currentWorm.flags & 2) == 2) {
                                    activeObject = GameData.teams[currentTeam].currentWorm;
                                    if (highJumpHeld) {
                                        highJumpHeld = false;
                                        GameData.teams[currentTeam].currentWorm.flags &= ~2;
                                        GameData.teams[currentTeam].currentWorm.setAnim(2);
                                        if ((GameData.teams[currentTeam].currentWorm.flags & 1) == 1) {
                                            GameData.teams[currentTeam].currentWorm.launch(MathUtil.toFixed(90), MathUtil.toFixed(70));
                                        } else {
                                            GameData.teams[currentTeam].currentWorm.launch(MathUtil.toFixed(90), MathUtil.toFixed(110));
                                        }
                                    } else {
                                        highJumpHeld = true;
                                        highJumpTimer = 0;
                                        if (GameData.soundOn) {
                                            screen.sound.stopAndPlay(8);
                                        }
                                    }
                                }
                                if (key == Canvas.KEY_STAR) {
                                    if ((GameData.teams[currentTeam].currentWorm.flags & 2) == 2) {
                                        activeObject = GameData.teams[currentTeam].currentWorm;
                                        GameData.teams[currentTeam].currentWorm.flags &= ~2;
                                        GameData.teams[currentTeam].currentWorm.launch(MathUtil.toFixed(120), MathUtil.toFixed(90));
                                        GameData.teams[currentTeam].currentWorm.setAnim(2);
                                        jumpHeld = true;
                                        jumpTimer = 0;
                                        if (GameData.soundOn) {
                                            screen.sound.stopAndPlay(8);
                                        }
                                    } else if (jumpHeld) {
                                        jumpHeld = false;
                                        if ((GameData.teams[currentTeam].currentWorm.flags & 1) == 1) {
                                            GameData.teams[currentTeam].currentWorm.launch(MathUtil.toFixed(100), MathUtil.toFixed(70));
                                        } else {
                                            GameData.teams[currentTeam].currentWorm.launch(MathUtil.toFixed(100), MathUtil.toFixed(110));
                                        }
                                        GameData.teams[currentTeam].currentWorm.setAnim(14);
                                    }
                                }
                                break;

                            default:
                                break;
                        }
                    break;

                // State 9 is the pause between the two shots of weapon 26. Key 1 gives free
                // camera, fire takes the second shot through state 5, and the jumps work as in
                // state 2.
                case 9:
                    if (key == Canvas.KEY_NUM1 && (GameData.teams[currentTeam].currentWorm.flags & 2) == 2) {
                        state = 4;
                        freeCamera = true;
                    }
                    if (action == Canvas.FIRE || key == Canvas.KEY_NUM5) {
                        activeObject = GameData.teams[currentTeam].currentWorm;
                        if ((GameData.teams[currentTeam].currentWorm.flags & 2) == 2) {
                            state = 5;
                            freeCamera = false;
                        }
                    }
                    if (key == Canvas.KEY_POUND) {
                        activeObject = GameData.teams[currentTeam].currentWorm;
                        if ((GameData.teams[currentTeam].currentWorm.flags & 2) == 2)
                            if (highJumpHeld) {
                                highJumpHeld = false;
                                GameData.teams[currentTeam].currentWorm.flags &= ~2;
                                GameData.teams[currentTeam].currentWorm.setAnim(2);
                                if ((GameData.teams[currentTeam].currentWorm.flags & 1) == 1)
                                    GameData.teams[currentTeam].currentWorm.launch(MathUtil.toFixed(90), MathUtil.toFixed(70));
                                else
                                    GameData.teams[currentTeam].currentWorm.launch(MathUtil.toFixed(90), MathUtil.toFixed(110));
                            } else {
                                highJumpHeld = true;
                                highJumpTimer = 0;
                                if (GameData.soundOn)
                                    screen.sound.stopAndPlay(8);
                            }
                    }
                    if (key == Canvas.KEY_STAR) {
                        activeObject = GameData.teams[currentTeam].currentWorm;
                        if ((GameData.teams[currentTeam].currentWorm.flags & 2) == 2) {
                            GameData.teams[currentTeam].currentWorm.flags &= ~2;
                            GameData.teams[currentTeam].currentWorm.launch(MathUtil.toFixed(120), MathUtil.toFixed(90));
                            GameData.teams[currentTeam].currentWorm.setAnim(2);
                            jumpHeld = true;
                            jumpTimer = 0;
                            if (GameData.soundOn)
                                screen.sound.stopAndPlay(8);
                        } else if (jumpHeld) {
                            jumpHeld = false;
                            if ((GameData.teams[currentTeam].currentWorm.flags & 1) == 1)
                                GameData.teams[currentTeam].currentWorm.launch(MathUtil.toFixed(100), MathUtil.toFixed(70));
                            else
                                GameData.teams[currentTeam].currentWorm.launch(MathUtil.toFixed(100), MathUtil.toFixed(110));
                            GameData.teams[currentTeam].currentWorm.setAnim(14);
                        }
                    }
                    break;

                // In missions only key -7 leaves, to screen 15. Otherwise -6 goes to screen 14,
                // and -7 goes to screen 11 with Terrain.loadProgress reset so the next startMatch
                // loads a new map. stop runs in each case.
                case 11:
                    if (GameData.missionMode) {
                        if (key == -7) {
                            host.nextScreen = 15;
                            stop();
                        }
                        break;
                    }
                    if (key == -6) {
                        host.nextScreen = 14;
                        stop();
                    }
                    if (key == -7) {
                        Terrain.loadProgress = 0;
                        host.nextScreen = 11;
                        stop();
                    }
                    break;

                // Fire acts on the cursor position for the chosen weapon. Afterwards, key -6
                // returns to the menu unless a placement or teleport has already moved play to
                // state 5.
                case 14:
                    switch (GameData.teams[currentTeam].weapon) {
                        case 2:
                            if (action == Canvas.FIRE || key == Canvas.KEY_NUM5) {
                                // Weapon 2 needs Terrain.canTeleport to accept the cursor
                                // position. The worm is given the cursor as destX, destY with
                                // animation 11, and handleInput state 6 waits for animation 13
                                // before going on.
                                if (Terrain.canTeleport((short) MathUtil.toInt(activeObject.body.position.x), (short) MathUtil.toInt(activeObject.body.position.y))) {
                                    GameObject effect = new GameObject(host, screen, 9, MathUtil.toInt(GameData.teams[currentTeam].currentWorm.body.position.x), MathUtil.toInt(GameData.teams[currentTeam].currentWorm.body.position.y), 0, (byte) 0);
                                    objectManager.add(effect);
                                    GameData.teams[currentTeam].currentWorm.setAnim(11);
                                    GameData.teams[currentTeam].currentWorm.destX = activeObject.body.position.x;
                                    GameData.teams[currentTeam].currentWorm.destY = activeObject.body.position.y;
                                    state = 5;
                                    if (GameData.soundOn)
                                        screen.sound.stopAndPlay(21);
                                } else if (GameData.soundOn)
                                    screen.sound.stopAndPlay(22);
                            }
                            break;

                        // Weapon 9 stores the target, plays sound 17 and returns to aiming, so the
                        // shot itself is fired from state 2 like any other.
                        case 9:
                            if (action == Canvas.FIRE || key == Canvas.KEY_NUM5) {
                                targetX = MathUtil.toInt(activeObject.body.position.x);
                                targetY = MathUtil.toInt(activeObject.body.position.y);
                                targetSet = true;
                                if (GameData.soundOn) {
                                    screen.sound.playSound(17);
                                }
                                activeObject = GameData.teams[currentTeam].currentWorm;
                                state = 2;
                            }
                            break;

                        case 28:
                            if (key == Canvas.KEY_STAR) {
                                activeObject.variant = 0;
                                strikeFromRight = false;
                            }
                            if (key == Canvas.KEY_POUND) {
                                activeObject.variant = 1;
                                strikeFromRight = true;
                            }
                            if (action == Canvas.FIRE || key == Canvas.KEY_NUM5) {
                                targetX = MathUtil.toInt(activeObject.body.position.x);
                                targetY = MathUtil.toInt(activeObject.body.position.y);
                                // The target is kept at least 40 px below the top. '*' and '#'
                                // choose the side of approach through strikeFromRight, which
                                // state 6 reads when it spawns the type 22 object at x -200 or
                                // 968.
                                if (targetY < 40)
                                    targetY = 40;
                                targetSet = true;
                                activeObject = GameData.teams[currentTeam].currentWorm;
                                state = 6;
                            }
                            break;

                        // The variant, 0..3, is stepped with '*' and '#' and wraps at both ends.
                        // The landscape receives it as variant + 8.
                        case 43:
                        case 45:
                            if (key == Canvas.KEY_STAR) {
                                activeObject.variant--;
                                if (activeObject.variant < 0)
                                    activeObject.variant = 3;
                            }
                            if (key == Canvas.KEY_POUND) {
                                activeObject.variant++;
                                if (activeObject.variant > 3)
                                    activeObject.variant = 0;
                            }
                            if (action == Canvas.FIRE || key == Canvas.KEY_NUM5) {
                                boolean canPlace = true;
                                // Placement must be within 100 px of the worm and pass
                                // canPlaceGirder, checked from the point 16 px up and left of the
                                // cursor. A refusal plays sound 22.
                                if (MathUtil.toInt(Vec2.distance(GameData.teams[currentTeam].currentWorm.body.position, activeObject.body.position)) > 100)
                                    canPlace = false;
                                if (canPlace)
                                    canPlace = screen.landscape.canPlaceGirder((short) (MathUtil.toInt(activeObject.body.position.x) - 16), (short) (MathUtil.toInt(activeObject.body.position.y) - 16), (byte) (activeObject.variant + 8));
                                if (canPlace) {
                                    screen.landscape.placeGirder((short) MathUtil.toInt(activeObject.body.position.x), (short) MathUtil.toInt(activeObject.body.position.y), (byte) (activeObject.variant + 8), true);
                                    GameObject effect = new GameObject(host, screen, 9, MathUtil.toInt(activeObject.body.position.x), MathUtil.toInt(activeObject.body.position.y) + 16, 0, (byte) 0);
                                    objectManager.add(effect);
                                    state = 5;
                                    if (GameData.soundOn)
                                        screen.sound.stopAndPlay(18);
                                } else if (GameData.soundOn)
                                    screen.sound.stopAndPlay(22);
                            }
                            break;

                        default:
                            break;
                    }
                    if (key == -6 && state != 5) {
                        state = 3;
                    }
                    break;

                default:
                    break;
            }
        } else {
            // While paused, key -6 first raises the quit prompt and a second -6 leaves to screen
            // 13. Key -7 with the prompt shown resumes and goes to screen 14; without the prompt
            // it resumes and goes to screen 13.
            if (key == -6) {
                if (GameApp.quitPrompt) {
                    host.nextScreen = 13;
                    GameApp.quitPrompt = false;
                } else {
                    GameApp.quitPrompt = true;
                }
            }
            if (key == -7) {
                if (GameApp.quitPrompt) {
                    host.resumeGame();
                    host.nextScreen = 14;
                    stop();
                } else {
                    host.nextScreen = 13;
                    host.resumeGame();
                }
            }
        }
        lastKey = key;
        lastAction = action;
    }

    /**
     * Starts a camera shake lasting duration ms from now. A new call replaces any shake still
     * running.
     */
    public static void startShake(int duration) {
        shakeDuration = duration;
        shakeStart = System.currentTimeMillis();
    }

    /**
     * Clears the held input and stops a walking worm (animation 1) by setting animation 0 and zero
     * horizontal speed. It is called when a shot's time is up, so a held direction does not keep
     * the worm walking.
     */
    public final void resetKeys() {
        lastKey = -99;
        lastAction = -666;
        switch (GameData.teams[currentTeam].currentWorm.animState) {
            case 1:
                GameData.teams[currentTeam].currentWorm.setAnim(0);
                GameData.teams[currentTeam].currentWorm.body.velocity.x = MathUtil.toFixed(0);
                break;

            default:
                break;
        }
    }

    /**
     * Acts on the last input recorded by handleKey, so a key keeps working on every call until
     * another key or resetKeys replaces it. It also drives the firing states 5 and 6, which change
     * state without any key.
     */
    public final void handleInput() {
        // Any recorded key starts a waiting human turn. The key itself is not acted on until the
        // next call.
        if (waitingForInput && state == 16 && lastKey != -99 && lastAction != -666) {
            waitingForInput = false;
            state = 2;
            return;
        }
        switch (state) {
            case 0:
            case 1:
                return;

            // Up and down aim in steps of 3 degrees within -90..90. Left and right turn and walk
            // the worm while it has flag 2.
            case 2:
                if (lastKey == Canvas.KEY_NUM2 || lastAction == Canvas.UP) {
                    aimAngle += 3;
                    if (aimAngle > 90) {
                        aimAngle = 90;
                    }
                }
                if (lastKey == Canvas.KEY_NUM8 || lastAction == Canvas.DOWN) {
                    aimAngle -= 3;
                    if (aimAngle < -90) {
                        aimAngle = -90;
                    }
                }
                if ((lastKey == Canvas.KEY_NUM4 || lastAction == Canvas.LEFT) && (GameData.teams[currentTeam].currentWorm.flags & 2) == 2) {
                    GameData.teams[currentTeam].currentWorm.flags |= 1;
                    GameData.teams[currentTeam].currentWorm.setAnim(1);
                    activeObject = GameData.teams[currentTeam].currentWorm;
                }
                if (lastKey == Canvas.KEY_NUM6 || lastAction == Canvas.RIGHT) {
                    if ((GameData.teams[currentTeam].currentWorm.flags & 2) == 2) {
                        GameData.teams[currentTeam].currentWorm.flags &= ~1;
                        GameData.teams[currentTeam].currentWorm.setAnim(1);
                        activeObject = GameData.teams[currentTeam].currentWorm;
                        return;
                    }
                }
                break;

            case 3:
                return;

            case 4:
                moveCamera();
                return;

            // Commits the shot. Most weapons go to state 6. Weapon 40 spends its stock now.
            // Weapons 43 and 45, already placed in state 14, go straight to the settle wait.
            // elapsed starts the 3000 ms budget here.
            case 5:
                switch (GameData.teams[currentTeam].weapon) {
                    case 0:
                        state = 6;
                        break;

                    case 2:
                    case 7:
                    case 9:
                    case 14:
                    case 15:
                    case 17:
                    case 18:
                    case 21:
                    case 26:
                    case 39:
                        state = 6;
                        break;

                    case 40:
                        state = 6;
                        GameData.teams[currentTeam].useWeapon();
                        break;

                    case 43:
                    case 45:
                        state = 8;
                        waitTicks = 0;
                        waiting = true;
                        shotsFired++;
                        break;

                    default:
                        break;
                }
                elapsed = 0;
                return;

            // Runs on each call until the weapon has left. Charging weapons stay here while fire
            // is held, and weapon 2 waits for animation 13.
            case 6:
                switch (GameData.teams[currentTeam].weapon) {
                    // Weapon 0 starts with 200 fuel and picks variant 45 when the worm's facing
                    // field is 1, otherwise 22. Its stock drops only when positive, so a negative
                    // stock is never lowered.
                    case 0:
                        GameData.teams[currentTeam].currentWorm.setAnim(16);
                        GameData.teams[currentTeam].currentWorm.fuel = 200;
                        GameData.teams[currentTeam].currentWorm.variant = 22;
                        if (GameData.teams[currentTeam].currentWorm.facing == 1)
                            GameData.teams[currentTeam].currentWorm.variant = 45;
                        if (GameData.teams[currentTeam].ammo[GameData.teams[currentTeam].weapon] > 0)
                            GameData.teams[currentTeam].ammo[GameData.teams[currentTeam].weapon]--;
                        state = 8;
                        break;

                    case 2:
                        if (GameData.teams[currentTeam].currentWorm.animState == 13) {
                            state = 8;
                            waitTicks = 0;
                            waiting = true;
                            shotsFired++;
                        }
                        break;

                    case 7:
                        fireWeapon(13);
                        break;

                    case 9:
                        fireWeapon(20);
                        break;

                    // Weapons 14, 15 and 17 take the fuse set with cycleFuse. The type test checks
                    // that fireWeapon actually launched, since it may still be charging and have
                    // left activeObject unchanged.
                    case 14:
                        fireWeapon(14);
                        if (activeObject.type == 14) {
                            activeObject.fuse = fuseTime;
                        }
                        break;

                    case 15:
                        fireWeapon(16);
                        if (activeObject.type == 16) {
                            activeObject.fuse = fuseTime;
                        }
                        break;

                    case 17:
                        fireWeapon(18);
                        if (activeObject.type == 18) {
                            activeObject.fuse = fuseTime;
                        }
                        break;

                    case 18:
                        fireWeapon(15);
                        break;

                    // Weapon 21 is an animation (15) on the worm itself and goes straight to state
                    // 8.
                    case 21:
                        GameData.teams[currentTeam].currentWorm.setAnim(15);
                        state = 8;
                        break;

                    // Weapon 26 waits 1000 ms of frame time before each pellet and plays sound 3
                    // once as the wait starts. The pellet leaves 10 px along the aim at power 200.
                    case 26:
                        if (shotgunDelay == 0 && GameData.soundOn) {
                            screen.sound.stopAndPlay(3);
                        }
                        shotgunDelay = (int) (shotgunDelay + host.frameTime);
                        if (shotgunDelay > 1000) {
                            shotgunDelay = 0;
                            GameObject pellet = new GameObject(host, screen, 1, MathUtil.toInt(GameData.teams[currentTeam].currentWorm.body.position.x), MathUtil.toInt(GameData.teams[currentTeam].currentWorm.body.position.y) - 12, 0, (byte) 0);
                            offsetByAim(pellet, 10);
                            pellet.launch(MathUtil.toFixed(200), MathUtil.toFixed(getAimAngle()));
                            objectManager.add(pellet);
                            activeObject = focusObject = objectManager.last();
                            state = 7;
                            shotsFired++;
                            if (GameData.soundOn) {
                                screen.sound.stopAndPlay(4);
                            }
                        }
                        break;

                    case 28: {
                        GameObject plane;
                        if (!strikeFromRight) {
                            // The type 22 object starts at x -200 moving right, or at x 968 moving
                            // left when strikeFromRight is set. strikeFromRight is then cleared.
                            plane = new GameObject(host, screen, 22, -200, 30, 0, (byte) 0);
                            plane.body.velocity.x = MathUtil.toFixed(300);
                        } else {
                            plane = new GameObject(host, screen, 22, 968, 30, 0, (byte) 0);
                            plane.body.velocity.x = MathUtil.toFixed(-300);
                        }
                        strikeFromRight = false;
                        objectManager.add(plane);
                        activeObject = focusObject = objectManager.last();
                        state = 7;
                        shotsFired++;
                        if (GameData.soundOn) {
                            screen.sound.stopAndPlay(11);
                        }
                    }
                    break;

                    case 39: {
                        GameObject dynamite = new GameObject(host, screen, 19, MathUtil.toInt(GameData.teams[currentTeam].currentWorm.body.position.x), MathUtil.toInt(GameData.teams[currentTeam].currentWorm.body.position.y) - 12, 0, (byte) 0);
                        offsetByAim(dynamite, 10);
                        objectManager.add(dynamite);
                        activeObject = focusObject = objectManager.last();
                        state = 7;
                        shotsFired++;
                    }
                    break;

                    case 40: {
                        GameObject mine = new GameObject(host, screen, 12, MathUtil.toInt(GameData.teams[currentTeam].currentWorm.body.position.x), MathUtil.toInt(GameData.teams[currentTeam].currentWorm.body.position.y) - 12, 0, (byte) 0);
                        offsetByAim(mine, 10);
                        objectManager.add(mine);
                        activeObject = focusObject = objectManager.last();
                        state = 8;
                        shotsFired++;
                    }
                    break;

                    default:
                        break;
                }
                return;

            // As in handleKey state 7, the worm may still turn and walk during flight for these
            // weapons, and other weapons ignore input.
            case 7:
                if (!isCurrentWormHit() && !checkMatchEnd()) {
                    switch (GameData.teams[currentTeam].weapon) {
                        case 7:
                        case 9:
                        case 14:
                        case 15:
                        case 17:
                        case 18:
                        case 26:
                        case 39:
                            if ((lastKey == Canvas.KEY_NUM4 || lastAction == Canvas.LEFT) && (GameData.teams[currentTeam].currentWorm.flags & 2) == 2) {
                                activeObject = GameData.teams[currentTeam].currentWorm;
                                GameData.teams[currentTeam].currentWorm.flags |= 1;
                                GameData.teams[currentTeam].currentWorm.setAnim(1);
                            }
                            if ((lastKey == Canvas.KEY_NUM6 || lastAction == Canvas.RIGHT) && (GameData.teams[currentTeam].currentWorm.flags & 2) == 2) {
                                activeObject = GameData.teams[currentTeam].currentWorm;
                                GameData.teams[currentTeam].currentWorm.flags &= ~1;
                                GameData.teams[currentTeam].currentWorm.setAnim(1);
                                return;
                            }
                            break;

                        default:
                            return;
                    }
                }
                break;

            case 8:
                if (!isCurrentWormHit() && !checkMatchEnd()) {
                    switch (GameData.teams[currentTeam].weapon) {
                        // Weapon 0 steers by thrust: up gives -350 on y, and left and right give
                        // ∓300 on x. Each direction costs one fuel, so up plus left costs 2 in one
                        // call. The thrust is zeroed at the start of each call, so only the
                        // directions in the last input apply.
                        case 0:
                            ObjectManager.thrust.x = 0;
                            ObjectManager.thrust.y = 0;
                            activeObject = GameData.teams[currentTeam].currentWorm;
                            activeObject.setAnim(16);
                            if (lastKey == Canvas.KEY_NUM2 || lastAction == Canvas.UP) {
                                ObjectManager.thrust.y = -MathUtil.toFixed(350);
                                activeObject.fuel--;
                                activeObject.setThrusting((byte) 1);
                            }
                            if (lastKey == Canvas.KEY_NUM4 || lastAction == Canvas.LEFT) {
                                ObjectManager.thrust.x = -MathUtil.toFixed(300);
                                activeObject.variant = 45;
                                activeObject.fuel--;
                                activeObject.setThrusting((byte) 1);
                            }
                            if (lastKey == Canvas.KEY_NUM6 || lastAction == Canvas.RIGHT) {
                                ObjectManager.thrust.x = MathUtil.toFixed(300);
                                activeObject.variant = 22;
                                activeObject.fuel--;
                                activeObject.setThrusting((byte) 1);
                            }
                            // Flight goes on while fuel is at least 0 and 2 s or more remain.
                            // Otherwise the worm gets animation 6 and play returns to state 2.
                            if (activeObject.fuel >= 0 && turnTime >= 2) {
                                break;
                            }
                            activeObject.setAnim(6);
                            state = 2;
                            return;

                        case 7:
                        case 9:
                        case 14:
                        case 15:
                        case 17:
                        case 18:
                        case 26:
                        case 39:
                        case 40:
                        case 43:
                        case 45:
                            if ((lastKey == Canvas.KEY_NUM4 || lastAction == Canvas.LEFT) && (GameData.teams[currentTeam].currentWorm.flags & 2) == 2) {
                                activeObject = GameData.teams[currentTeam].currentWorm;
                                GameData.teams[currentTeam].currentWorm.flags |= 1;
                                GameData.teams[currentTeam].currentWorm.setAnim(1);
                                if (GameData.soundOn) {
                                    screen.sound.playSound(9);
                                }
                            }
                            if ((lastKey == Canvas.KEY_NUM6 || lastAction == Canvas.RIGHT) && (GameData.teams[currentTeam].currentWorm.flags & 2) == 2) {
                                activeObject = GameData.teams[currentTeam].currentWorm;
                                GameData.teams[currentTeam].currentWorm.flags &= ~1;
                                GameData.teams[currentTeam].currentWorm.setAnim(1);
                                return;
                            }
                            break;

                        default:
                            return;
                    }
                }
                break;

            // Aim steps here are 2 degrees, against 3 in state 2.
            case 9:
                if (lastKey == Canvas.KEY_NUM2 || lastAction == Canvas.UP) {
                    activeObject = GameData.teams[currentTeam].currentWorm;
                    aimAngle += 2;
                    if (aimAngle > 90) {
                        aimAngle = 90;
                    }
                }
                if (lastKey == Canvas.KEY_NUM8 || lastAction == Canvas.DOWN) {
                    activeObject = GameData.teams[currentTeam].currentWorm;
                    aimAngle -= 2;
                    if (aimAngle < -90) {
                        aimAngle = -90;
                    }
                }
                if (lastKey == Canvas.KEY_NUM4 || lastAction == Canvas.LEFT) {
                    activeObject = GameData.teams[currentTeam].currentWorm;
                    if ((GameData.teams[currentTeam].currentWorm.flags & 2) == 2) {
                        GameData.teams[currentTeam].currentWorm.flags |= 1;
                        GameData.teams[currentTeam].currentWorm.setAnim(1);
                    }
                }
                if (lastKey == Canvas.KEY_NUM6 || lastAction == Canvas.RIGHT) {
                    activeObject = GameData.teams[currentTeam].currentWorm;
                    if ((GameData.teams[currentTeam].currentWorm.flags & 2) == 2) {
                        GameData.teams[currentTeam].currentWorm.flags &= ~1;
                        GameData.teams[currentTeam].currentWorm.setAnim(1);
                        if (GameData.soundOn) {
                            screen.sound.playSound(9);
                        }
                    }
                }
                return;

            case 10:
            case 11:
            case 12:
            case 13:
                return;

            // Moves the cursor 4 px per call, or 2 px for weapons 43 and 45, clamped to 0..768 ×
            // 0..512, the same bounds moveCamera uses.
            case 14: {
                int step = 4;
                if (GameData.teams[currentTeam].weapon == 43 || GameData.teams[currentTeam].weapon == 45) {
                    step = 2;
                }
                if (lastKey == Canvas.KEY_NUM2 || lastAction == Canvas.UP) {
                    activeObject.body.position.y = MathUtil.sub(activeObject.body.position.y, MathUtil.toFixed(step));
                    if (MathUtil.toInt(activeObject.body.position.y) < 0) {
                        activeObject.body.position.y = MathUtil.toFixed(0);
                    }
                }
                if (lastKey == Canvas.KEY_NUM8 || lastAction == Canvas.DOWN) {
                    activeObject.body.position.y = MathUtil.add(activeObject.body.position.y, MathUtil.toFixed(step));
                    if (MathUtil.toInt(activeObject.body.position.y) > 512) {
                        activeObject.body.position.y = MathUtil.toFixed(512);
                    }
                }
                if (lastKey == Canvas.KEY_NUM4 || lastAction == Canvas.LEFT) {
                    activeObject.body.position.x = MathUtil.sub(activeObject.body.position.x, MathUtil.toFixed(step));
                    if (MathUtil.toInt(activeObject.body.position.x) < 0) {
                        activeObject.body.position.x = MathUtil.toFixed(0);
                    }
                }
                if (lastKey == Canvas.KEY_NUM6 || lastAction == Canvas.RIGHT) {
                    activeObject.body.position.x = MathUtil.add(activeObject.body.position.x, MathUtil.toFixed(step));
                    if (MathUtil.toInt(activeObject.body.position.x) > 768) {
                        activeObject.body.position.x = MathUtil.toFixed(768);
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    private static void moveCamera() {
        // Pans 8 px per call in the last direction pressed, clamped to 0..768 × 0..512. Any pan
        // sets freeCamera, so updateCamera stops following activeObject until freeCamera is
        // cleared.
        if (lastKey == Canvas.KEY_NUM2 || lastAction == Canvas.UP) {
            cameraY -= 8;
            if (cameraY < 0)
                cameraY = 0;
            freeCamera = true;
        }
        if (lastKey == Canvas.KEY_NUM8 || lastAction == Canvas.DOWN) {
            cameraY += 8;
            if (cameraY > 512)
                cameraY = 512;
            freeCamera = true;
        }
        if (lastKey == Canvas.KEY_NUM4 || lastAction == Canvas.LEFT) {
            cameraX -= 8;
            if (cameraX < 0)
                cameraX = 0;
            freeCamera = true;
        }
        if (lastKey == Canvas.KEY_NUM6 || lastAction == Canvas.RIGHT) {
            cameraX += 8;
            if (cameraX > 768)
                cameraX = 768;
            freeCamera = true;
        }
    }

    /**
     * Drops a crate at a random open spot outside missions, returning early unless random(0, 1)
     * gives 0. Up to 100 spots are tried. On success a landing effect is added and the camera
     * moves to the crate.
     */
    private void spawnCrates() {
        if (GameData.missionMode)
            return;
        if (screen.random(0, 1) != 0)
            return;
        byte crateWeapons[] = {
            14, 7, 9, 26, 15, 17, 18, 28, 39, 40,
            21
        };
        byte utilities[] = {
            43, 2, 0
        };
        boolean found = false;
        int px = 0;
        int py = 0;
        for (int tries = 0; !found && tries < 100;) {
            tries++;
            px = screen.random(80, 688);
            py = screen.random(20, 364);
            if (px % 2 == 1)
                px++;
            if (py % 2 == 1)
                py++;
            // row is the half-resolution row of the chosen point, and crateRow the row 20 px higher
            // (10 cells), where the crate appears. Both must be empty, and the point must lie
            // more than 4 px above Terrain.waterLine.
            int row = py >> 1;
            int crateRow = (py - 20) >> 1;
            int word = (px >> 1) / 32;
            int bit = (px >> 1) - 32 * word;
            if (Terrain.inBounds(word, row, bit) && (Terrain.solid[row][word] & 1 << bit) != 1 << bit && Terrain.inBounds(word, crateRow, bit) && (Terrain.solid[crateRow][word] & 1 << bit) != 1 << bit && py < Terrain.waterLine - 4)
                found = true;
        }

        if (found) {
            byte pick;
            GameObject crate;
            GameObject effect;
            // A roll below 2 gives a utility crate, 2 to 8 a weapon crate, and anything higher a
            // health crate. A weighted pick of -1 gives no crate at all.
            if ((pick = (byte) screen.random(0, 9)) < 2) {
                pick = pickWeightedWeapon(utilities);
                System.out.println((new StringBuffer()).append("cWep(util): ").append(pick).toString());
                if (pick < 0)
                    return;
                System.out.println((new StringBuffer()).append("Spawning a UTIL crate with a: ").append(GameData.weaponNames[pick]).toString());
                crate = new GameObject(host, screen, 7, px, py - 20, 0, pick);
                effect = new GameObject(host, screen, 9, px, (py - 20) + 8, 0, (byte) 0);
                if (GameData.soundOn) {
                    screen.sound.stopAndPlay(19);
                }
            } else if (pick < 9) {
                pick = pickWeightedWeapon(crateWeapons);
                System.out.println((new StringBuffer()).append("cWep(crate): ").append(pick).toString());
                if (pick < 0)
                    return;
                // Without extras, drawing weapon 28 means no crate this time, matching the menu,
                // which zeroes that weapon's stock.
                if (!GameData.extrasUnlocked && pick == 28)
                    return;
                System.out.println((new StringBuffer()).append("Spawning a WEAPON crate with a: ").append(GameData.weaponNames[pick]).toString());
                crate = new GameObject(host, screen, 6, px, py - 20, 0, pick);
                effect = new GameObject(host, screen, 9, px, (py - 20) + 6, 0, (byte) 0);
                if (GameData.soundOn) {
                    screen.sound.stopAndPlay(19);
                }
            } else {
                System.out.println("Spawning a HEALTH crate");
                crate = new GameObject(host, screen, 8, px, py - 20, 0, (byte) 0);
                effect = new GameObject(host, screen, 9, px, (py - 20) + 8, 0, (byte) 0);
                if (GameData.soundOn) {
                    screen.sound.stopAndPlay(19);
                }
            }
            objectManager.add(crate);
            objectManager.add(effect);
            activeObject = crate;
        }
    }

    /**
     * Picks one entry at random, with chances set by column 2 of its weaponData row. It returns -1
     * when every weight is 0 or the roll falls outside all bands.
     */
    private byte pickWeightedWeapon(byte weapons[]) {
        int total = 0;
        for (int n = 0; n < weapons.length; n++)
            total += GameData.weaponData[GameData.weaponIndex(weapons[n])][2];

        if (total == 0)
            return -1;
        // Bands are open intervals of width weight*(1000/total). Weights 3, 5 and 2 give total 10,
        // unit 100 and bands (0,300), (300,800) and (800,1000); rolls of 0, 300, 800 or 1000 match
        // none. With a total of 7, unit is 142 and the bands end at 994, so rolls from 994 to 1000
        // also give -1.
        int unit = 1000 / total;
        int start = 0;
        byte picked = -1;
        int roll = screen.random(0, 1000);
        for (int n = 0; n < weapons.length; n++)
            if (roll > start && roll < start + GameData.weaponData[GameData.weaponIndex(weapons[n])][2] * unit) {
                picked = weapons[n];
                break;
            } else
                start += GameData.weaponData[GameData.weaponIndex(weapons[n])][2] * unit;

        return picked;
    }

    /**
     * Ends the turn. It resets the per-turn values and the wind, sweeps out dead worms, and ends
     * the match if one team or none has living worms. Otherwise it hands the turn to the next team
     * on another side that can play.
     */
    private void nextTeam() {
        int aliveTeams = 0;
        boolean found = false;
        int next = currentTeam;
        boolean turnsUsed = false;
        // walked, jetpackUsed, shotsFired, turnTime and turnEnded belong to one turn and are
        // cleared here, while turnCount drives the weapon unlock rounds.
        GameData.teams[currentTeam].walked = false;
        GameData.jetpackUsed = false;
        GameData.turnCount++;
        GameData.teams[currentTeam].weapon = GameData.defaultWeapon;
        // Mission 6 fixes the wind at +300 and mission 5 at 0. Otherwise the strength is random in
        // 0–300 with a random sign. drawWindBar and the projectile simulation both read it.
        if (GameData.missionMode) {
            if (GameData.missionNumber == 6)
                ObjectManager.wind.x = MathUtil.toFixed(300);
            else if (GameData.missionNumber == 5)
                ObjectManager.wind.x = 0;
            else {
                ObjectManager.wind.x = MathUtil.toFixed(screen.random(0, 300));
                if (screen.random(0, 1) == 0)
                    ObjectManager.wind.x = -ObjectManager.wind.x;
            }
        } else {
            ObjectManager.wind.x = MathUtil.toFixed(screen.random(0, 300));
            if (screen.random(0, 1) == 0) {
                ObjectManager.wind.x = -ObjectManager.wind.x;
            }
        }

        shotsFired = 0;
        turnTime = getTurnTime();
        turnEnded = false;
        // A worm still walking when its turn ends is stopped.
        if (GameData.teams[currentTeam].currentWorm.animState == 1) {
            GameData.teams[currentTeam].currentWorm.setAnim(0);
            GameData.teams[currentTeam].currentWorm.body.velocity.x = MathUtil.toFixed(0);
        }
        freeCamera = false;
        for (int t = 0; t < GameData.numTeams; t++) {
            System.out.println((new StringBuffer()).append("i: ").append(t).toString());
            int removed = 0;
            for (int w = 0; w < GameData.teams[t].worms.size(); w++) {
                System.out.println((new StringBuffer()).append("a: ").append(w).toString());
                GameObject worm = (GameObject) GameData.teams[t].worms.elementAt(w);
                // This is the same sweep as in checkMatchEnd. The 0x1000 guard keeps a worm already
                // removed there from being removed and counted again.
                if (((worm.flags & 0x800) == 0x800 || (worm.flags & 8) == 8 || worm.health <= 0)
                        && (worm.flags & 0x1000) != 0x1000) {
                    System.out.println((new StringBuffer()).append("setting flag here 2:").append(t).toString());
                    worm.flags |= 0x1000;
                    GameData.teams[t].removeWorm(w);
                    removed++;
                }
            }

            GameData.teams[t].activeWorms -= removed;
        }

        // canPlay is recomputed after the sweep, so it reflects the worms just removed.
        for (int t = 0; t < GameData.numTeams; t++)
            GameData.teams[t].canPlay = GameData.teams[t].computeCanPlay();

        for (int t = 0; t < GameData.numTeams; t++) {
            for (int w = 0; w < GameData.teams[t].worms.size(); w++)
                if ((GameData.teams[t].aliveMask & 1 << w) == 1 << w) {
                    aliveTeams++;
                    break;
                }

        }

        // One team left ends the match with turnResult 2, none left with turnResult 1. This counts
        // teams, whereas checkMatchEnd counts sides.
        if (aliveTeams == 1) {
            state = 10;
            turnResult = 2;
            return;
        }
        if (aliveTeams == 0) {
            state = 10;
            turnResult = 1;
            return;
        }
        // Walks the teams in order, starting from the one after currentTeam. A team is skipped
        // when it has played this round and cannot play, has no active worms, or is on the current
        // team's side. When every team has played, all played flags are cleared to start a new
        // round.
        while (!found) {
            next++;
            if (next == GameData.numTeams) {
                next = 0;
            }
            int played = 0;
            for (int t = 0; t < GameData.numTeams; t++) {
                if (GameData.teams[t].played) {
                    played++;
                }
            }

            if (played == GameData.numTeams) {
                for (int t = 0; t < GameData.numTeams; t++) {
                    GameData.teams[t].played = false;
                }
            }
            if (next == 0) {
                System.out.println("WE HAVE LOOPED TO TEAM 0 - ALWAYS THE PLAYER");
            }
            // Coming back round to the current team once clears the played flags and tries again.
            // Coming back a second time means no other side can take a turn, and the match ends
            // with turnResult 2.
            if (next == currentTeam) {
                if (turnsUsed) {
                    System.out.println("game over, we have a winner!");
                    state = 10;
                    turnResult = 2;
                    return;
                }
                turnsUsed = true;
                for (int t = 0; t < GameData.numTeams; t++) {
                    GameData.teams[t].played = false;
                }
            }
            if (GameData.teams[next].played && !GameData.teams[next].canPlay || GameData.teams[next].activeWorms <= 0 || GameData.teams[next].side == GameData.teams[currentTeam].side) {
                continue;
            }
            System.out.println((new StringBuffer()).append("NUM_ACTIVE_WORMS: ").append(GameData.teams[next].activeWorms).append(" AND COLOR IS: ").append(GameData.teams[next].side).toString());
            currentTeam = next;
            GameData.teams[currentTeam].played = true;
            GameData.teams[currentTeam].nextWorm();
            // The chosen team starts in state 17 when it is computer-run, or in state 16 waiting
            // for a key.
            if (GameData.teams[currentTeam].cpu) {
                startComputerTurn();
            } else {
                waitingForInput = true;
                state = 16;
            }
            found = true;
        }

        // endTurn runs for every team only when a team was found; the early returns that end the
        // match skip it.
        for (int t = 0; t < GameData.numTeams; t++) {
            GameData.teams[t].endTurn();
        }
    }

    /**
     * Draws the crosshair 40 px from the worm along the aim; the listed weapons have no crosshair.
     * Aim 90 puts it 40 px straight up, and aim 30 facing right puts it about 34 px right and 20
     * px up.
     */
    private void drawAimHint(Graphics g) {
        switch (GameData.teams[currentTeam].weapon) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 20:
            case 21:
            case 22:
            case 23:
            case 25:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 45:
            case 47:
                return;

            default:
                int angle = MathUtil.mul(MathUtil.toFixed(getAimAngle()) / 360 * 2, GameData.fixedPi);
                int dist = MathUtil.toFixed(40);
                int dx = MathUtil.mul(dist, MathUtil.cos(angle));
                int dy = MathUtil.mul(dist, -MathUtil.sin(angle));
                g.drawImage(screen.crosshair, GameData.teams[currentTeam].currentWorm.screenX + 4 + MathUtil.toInt(dx), GameData.teams[currentTeam].currentWorm.screenY + 4 + MathUtil.toInt(dy), Graphics.TOP | Graphics.LEFT);
                return;
        }
    }

    /**
     * Moves the object distance px along the aim. 10 px at aim 0 is +10 x facing right and -10
     * x facing left.
     */
    private void offsetByAim(GameObject object, int distance) {
        int angle = MathUtil.mul(MathUtil.toFixed(getAimAngle()) / 360 * 2, GameData.fixedPi);
        int dist = MathUtil.toFixed(distance);
        int dx = MathUtil.mul(dist, MathUtil.cos(angle));
        int dy = MathUtil.mul(dist, -MathUtil.sin(angle));
        object.body.position.x = MathUtil.add(object.body.position.x, dx);
        object.body.position.y = MathUtil.add(object.body.position.y, dy);
    }

    /**
     * Turns aimAngle into absolute degrees, with 0 to the right and angles growing upward on
     * screen. Facing right, -30 becomes 330. Facing left, 30 becomes 150 and -30 becomes 210.
     */
    private int getAimAngle() {
        int angle;
        if (aimAngle < 0)
            angle = 360 + aimAngle;
        else
            angle = aimAngle;
        if ((GameData.teams[currentTeam].currentWorm.flags & 1) == 1) {
            if (angle < 180)
                angle = 180 - angle;
            else {
                angle = 180 + (360 - angle);
            }
        }
        return angle;
    }

    /**
     * Turns an absolute angle back into an aim within -90..90 for either facing: 150 gives 30, 210
     * gives -30 and 330 gives -30. Values of 360 and above give 0, and negative values also give 0
     * because no branch matches.
     */
    private static int foldAngle(int angle) {
        int res = 0;
        if (angle >= 360)
            angle = 0;
        if (angle >= 0 && angle <= 90)
            res = angle;
        if (angle > 90 && angle <= 180)
            res = Math.abs(angle - 180);
        if (angle > 180 && angle <= 270)
            res = -(angle - 180);
        if (angle > 270 && angle <= 359)
            res = angle - 360;
        return res;
    }

    /**
     * While fire (KEY_NUM5 or FIRE) is still the last input, each call adds 10 to chargePower.
     * Letting go fires with the power reached, and reaching 400, after 40 calls, fires on its own.
     * drawChargeTrail clears chargePower on any frame outside state 6.
     */
    private void fireWeapon(int type) {
        if (lastKey != Canvas.KEY_NUM5 && lastAction != Canvas.FIRE) {
            if (GameData.soundOn) {
                screen.sound.stopAll();
                if (type != 13 && type != 20) {
                    screen.sound.playSound(14);
                } else {
                    screen.sound.playSound(1);
                }
            }
            // On release the shot starts 12 px above the worm at the power reached. Types 13 and
            // 20 also start 15 px further along the aim.
            GameObject shot = new GameObject(host, screen, type, MathUtil.toInt(GameData.teams[currentTeam].currentWorm.body.position.x), MathUtil.toInt(GameData.teams[currentTeam].currentWorm.body.position.y) - 12, 0, (byte) 0);
            focusObject = shot;
            activeObject = shot;
            if (type == 13 || type == 20) {
                System.out.println("doing as instructed");
                offsetByAim(shot, 15);
            }
            shot.launch(MathUtil.toFixed(chargePower), MathUtil.toFixed(getAimAngle()));
            objectManager.add(shot);
            state = 7;
            shotsFired++;
        } else {
            chargePower += 10;
            if (GameData.soundOn) {
                screen.sound.playSound(0);
            }
            if (chargePower >= 400) {
                if (GameData.soundOn) {
                    screen.sound.stopAll();
                    if (type != 13 && type != 20) {
                        screen.sound.playSound(14);
                    } else {
                        screen.sound.playSound(1);
                    }
                }
                chargePower = 400;
                GameObject shot = new GameObject(host, screen, type, MathUtil.toInt(GameData.teams[currentTeam].currentWorm.body.position.x), MathUtil.toInt(GameData.teams[currentTeam].currentWorm.body.position.y) - 12, 0, (byte) 0);
                focusObject = shot;
                activeObject = shot;
                // At full power, types 13 and 20 start 40 px along the aim rather than 15.
                if (type == 13 || type == 20) {
                    offsetByAim(shot, 40);
                }
                shot.launch(MathUtil.toFixed(chargePower), MathUtil.toFixed(getAimAngle()));
                objectManager.add(shot);
                state = 7;
                shotsFired++;
            }
        }
    }

    /**
     * Draws the end-of-match text. In missions the player has won when worm 0 of team 0 is still
     * alive (bit 0 of its aliveMask). The first frame that sees a win sets bit missionNumber in
     * unlockedMissions and saves, and the bit check keeps later frames from saving again.
     */
    private void drawRoundResult(Graphics g) {
        if (GameData.missionMode) {
            if ((GameData.teams[0].aliveMask & 1) == 1) {
                screen.drawText(g, 0, GameApp.height - 16, GameData.strings[67], 0xffff00, true);
                if ((GameData.unlockedMissions & 1 << GameData.missionNumber) != 1 << GameData.missionNumber) {
                    GameData.unlockedMissions |= 1 << GameData.missionNumber;
                    System.out.println((new StringBuffer()).append("Unlocked next mission no: ").append(GameData.missionNumber).toString());
                    try {
                        screen.saveRecords();
                    } catch (Exception e) {
                        System.out.println((new StringBuffer()).append("couldn't save RMS following mission success because: ").append(e).toString());
                    }
                }
            } else {
                screen.drawText(g, 0, GameApp.height - 16, GameData.strings[68], 0xff0000, true);
            }
            String next = GameData.strings[70];
            screen.drawText(g, GameApp.width - GameData.textFont.stringWidth(next) - 5, GameApp.height - 14, next, 0xffffff, false);
        } else {
            screen.drawText(g, 0, GameApp.height - 20, GameData.strings[69], 0xffffff, true);
            screen.drawText(g, 2, GameApp.height - 12, GameData.strings[5], 0xffffff, false);
            String yes = GameData.strings[4];
            screen.drawText(g, GameApp.width - GameData.textFont.stringWidth(yes) - 5, GameApp.height - 12, yes, 0xffffff, false);
        }
    }

    private void drawWeaponMenu(Graphics g) {
        // A slot sits at column slot%7 and row slot/7, 15 px apart from (36,46). Empty slots are
        // blacked out; locked slots and a used jetpack are shaded. ammo[28] is zeroed on every
        // draw while extras are locked.
        if (!GameData.extrasUnlocked) {
            GameData.teams[currentTeam].ammo[28] = 0;
        }
        g.drawImage(GameData.weaponMenuImage, 33, 43, 0);
        g.setColor(0);
        for (int slot = 0; slot < 49; slot++)
            if (GameData.teams[currentTeam].ammo[slot] == 0) {
                g.fillRect(36 + (slot - 7 * (slot / 7)) * 15, 46 + (slot / 7) * 15, 14, 14);
            } else {
                if (GameData.turnCount / GameData.numTeams < GameData.weaponData[GameData.weaponIndex(slot)][1] && !GameData.missionMode) {
                    GameData.shadeTile.drawFrame(g, 0, 36 + (slot - 7 * (slot / 7)) * 15, 46 + (slot / 7) * 15);
                }
                if (slot == 0 && GameData.jetpackUsed) {
                    GameData.shadeTile.drawFrame(g, 0, 36 + (slot - 7 * (slot / 7)) * 15, 46 + (slot / 7) * 15);
                }
            }

        // The cursor colour follows the parity of the current millisecond, so it changes
        // unpredictably from frame to frame.
        if (System.currentTimeMillis() % 2L == 1L) {
            g.setColor(0xffff00);
        } else {
            g.setColor(0xffffff);
        }
        g.drawRect(35 + (selectedWeapon - 7 * (selectedWeapon / 7)) * 15, 45 + (selectedWeapon / 7) * 15, 15, 15);
        // The name and count are shown only for a weapon in stock, and a negative stock is shown
        // as 99.
        if (GameData.teams[currentTeam].ammo[selectedWeapon] != 0) {
            String name = GameData.weaponNames[selectedWeapon];
            int width = GameData.labelFont.stringWidth(name);
            GameData.textFont.drawString(g, name, 143 - width - 2, 155);
            if (GameData.teams[currentTeam].ammo[selectedWeapon] < 0) {
                GameData.textFont.drawString(g, "99", 35, 155);
            } else {
                GameData.textFont.drawString(g, String.valueOf(GameData.teams[currentTeam].ammo[selectedWeapon]), 35, 155);
            }
        }
        // The match clock is shown as minutes:seconds, so 125 s gives "2:05". It is not drawn once
        // matchTimeLeft reaches 0.
        if (matchTimeLeft > 0) {
            byte minutes = (byte) (matchTimeLeft / 60);
            byte seconds = (byte) (matchTimeLeft - minutes * 60);
            String clock = String.valueOf(minutes);
            if (seconds < 10)
                clock = (new StringBuffer()).append(clock).append(":0").append(seconds).toString();
            else
                clock = (new StringBuffer()).append(clock).append(":").append(seconds).toString();
            screen.drawText(g, 1, 3, clock, 0xffffff, false);
        }
    }

    /**
     * Starts a computer turn. In missions the weapon is set to 47. Sound is switched off until
     * restoreSound, with soundWasOn recording whether it was on. phase 0 restarts the thinking
     * animation.
     */
    private void startComputerTurn() {
        if (GameData.missionMode) {
            GameData.teams[currentTeam].weapon = 47;
        }
        GameData.soundWasOn = false;
        if (GameData.soundOn) {
            GameData.soundWasOn = true;
            GameData.soundOn = false;
        }
        state = 17;
        phase = 0;
    }

    private void endThinking() {
        state = 18;
    }

    /**
     * Turns sound back on only if startComputerTurn turned it off and the game is not paused.
     */
    private void restoreSound() {
        if (GameData.soundWasOn && !GameApp.paused) {
            GameData.soundOn = true;
        }
    }

    /**
     * Plans one computer turn. With no target within 1000 px the turn ends, and in missions it
     * ends too. Otherwise a workable shot leads to state 29; failing that, the worm walks once per
     * turn, to state 20 for left or 21 for right. A walk, a failed walk or no plan all end in
     * state 15.
     */
    private void chooseComputerMove() {
        if (findNearestEnemy()) {
            if (GameData.missionMode) {
                state = 15;
                restoreSound();
                return;
            }
            if (chooseAttack()) {
                state = 29;
                restoreSound();
            } else if (!GameData.teams[currentTeam].walked) {
                GameData.teams[currentTeam].walked = true;
                GameObject worm = (GameObject) GameData.teams[currentTeam].worms.elementAt(GameData.teams[currentTeam].wormIndex);
                boolean left;
                // Both branches flip walkDirection the same way, so the first direction tried
                // depends only on its previous value. 0 tries left (left true) and stores 1; 1
                // tries right and stores 0. The target's position does not change the outcome.
                if (MathUtil.toInt(GameData.teams[currentTeam].target.body.position.x) < MathUtil.toInt(worm.body.position.x)) {
                    if (GameData.teams[currentTeam].walkDirection == 1) {
                        left = false;
                        GameData.teams[currentTeam].walkDirection = 0;
                    } else {
                        left = true;
                        GameData.teams[currentTeam].walkDirection = 1;
                    }
                } else if (GameData.teams[currentTeam].walkDirection == 0) {
                    left = true;
                    GameData.teams[currentTeam].walkDirection = 1;
                } else {
                    left = false;
                    GameData.teams[currentTeam].walkDirection = 0;
                }
                if (tryWalk(worm, left)) {
                    if (left) {
                        System.out.println("AI can walk left (first choice)");
                        state = 20;
                        restoreSound();
                    } else {
                        System.out.println("AI can walk right (first choice)");
                        state = 21;
                        restoreSound();
                    }
                } else if (tryWalk(worm, !left)) {
                    if (left) {
                        System.out.println("AI can walk left (second choice)");
                        state = 20;
                        restoreSound();
                    } else {
                        System.out.println("AI can walk right (second choice)");
                        state = 21;
                        restoreSound();
                    }
                } else {
                    System.out.println("AI can't walk");
                    state = 15;
                    restoreSound();
                }
            } else {
                state = 15;
                restoreSound();
            }
        } else {
            state = 15;
        }
        // restoreSound also runs here, so it is reached on every path.
        restoreSound();
    }

    /**
     * Chooses the closest worm on another side that has not been removed as the team's target, and
     * stores its distance in targetDistance. Only worms nearer than 1000 px count, and on a tie
     * the first one found is kept.
     */
    private boolean findNearestEnemy() {
        GameData.teams[currentTeam].targetDistance = 1000;
        boolean found = false;
        GameObject worm = (GameObject) GameData.teams[currentTeam].worms.elementAt(GameData.teams[currentTeam].wormIndex);
        for (int i = 0; i < GameData.numTeams; i++) {
            if (GameData.teams[i].side == GameData.teams[currentTeam].side) {
                continue;
            }
            for (int j = 0; j < GameData.teams[i].worms.size(); j++) {
                GameObject enemy = (GameObject) GameData.teams[i].worms.elementAt(j);
                if ((enemy.flags & 0x1000) == 0x1000) {
                    continue;
                }
                int distance;
                if ((distance = Math.abs(MathUtil.toInt(Vec2.distance(worm.body.position, enemy.body.position))))
                        >= GameData.teams[currentTeam].targetDistance) {
                    continue;
                }

                GameData.teams[currentTeam].targetDistance = distance;
                found = true;
                GameData.teams[currentTeam].target = enemy;
            }

        }

        return found;
    }

    // Simulates a ghost worm walking in the given direction to see whether it gets anywhere
    private boolean tryWalk(GameObject worm, boolean left) {
        // The ghost is a new object at the worm's position, built from objectTypes[0] with the
        // value 100 + 50 * difficulty, and it shares the worm's id. tryWalk also turns the real
        // worm to face the direction tried.
        GameObject ghost = new GameObject(host, screen, screen.objectTypes[0], 0, MathUtil.toInt(worm.body.position.x), MathUtil.toInt(worm.body.position.y), 100 + 50 * GameData.difficulty, (byte) 0);
        ghost.id = worm.id;

        if (left) {
            worm.flags |= 1;
            ghost.flags |= 1;
            ghost.setAnim(1);
            GameData.teams[currentTeam].walkTargetX = simulateMovement(ghost, timeStep);
        } else {
            worm.flags &= ~1;
            ghost.flags &= ~1;
            ghost.setAnim(1);
            GameData.teams[currentTeam].walkTargetX = simulateMovement(ghost, timeStep);
        }
        // A walk counts only if the simulated end x differs from the worm's x in whole pixels.
        // walkTargetX keeps the fixed-point value for updateAiState.
        if (MathUtil.toInt(GameData.teams[currentTeam].walkTargetX) != MathUtil.toInt(worm.body.position.x))
            return true;
        else
            return false;
    }

    /**
     * Walks the ghost at speed 30 in its facing direction, splitting each step into substeps,
     * until a stop condition marks it with flag 8. The next pass then sets 0x800 and returns its
     * fixed-point x.
     */
    private int simulateMovement(GameObject ghost, int dt) {
        int lastX = ghost.body.position.x;
        int repeats = 0;
        while ((ghost.flags & 0x800) != 0x800) {
            int step = dt;
            if ((ghost.flags & 1) == 1)
                ghost.body.velocity.x = -MathUtil.toFixed(30);
            else
                ghost.body.velocity.x = MathUtil.toFixed(30);
            if ((ghost.flags & 8) == 8) {
                ghost.flags |= 0x800;
                return ghost.body.position.x;
            }
            if ((ghost.flags & 0x80) != 0x80) {
                int substeps;
                // substeps is the step in tenths plus one, so a step of 0.25 gives 3 substeps of
                // about 0.083 each. A step of 0 gives 1 substep that does not move the ghost, so
                // 20 repeats stop it where it began and tryWalk reports no walk.
                if ((substeps = MathUtil.toInt(MathUtil.div(step, MathUtil.parse("0.1"))) + 1) != 0)
                    step = MathUtil.div(step, MathUtil.toFixed(substeps));
                for (int n = 0; n < substeps; n++) {
                    ghost.body.resetForces();
                    if ((ghost.flags & 0x40) != 0x40)
                        ghost.body.addForce(ObjectManager.gravity);
                    // repeats counts every substep in which x did not change, over the whole
                    // simulation rather than in a row.
                    if (ghost.body.position.x == lastX)
                        repeats++;
                    lastX = ghost.body.position.x;
                    int lastY = ghost.body.position.y;
                    System.out.println((new StringBuffer()).append("Ghost ").append(ghost.id).append(" x: ").append(MathUtil.format(ghost.body.position.x)).append(" / his old x is: ").append(MathUtil.format(lastX)).toString());
                    // After each substep the ghost stops, moved back to its last position, when
                    // flag 0x80 is set, when it falls faster than 80, when the wall flag 0x400000
                    // is set, or when it has stood still 20 times.
                    ghost.body.stepWalker(ghost, step);
                    if ((ghost.flags & 0x80) == 0x80) {
                        System.out.println("object killed, was out of bounds");
                        ghost.body.position.x = lastX;
                        ghost.body.position.y = lastY;
                        ghost.flags |= 8;
                        break;
                    }
                    if (MathUtil.toInt(ghost.body.velocity.y) > 80) {
                        System.out.println("object killed, was falling");
                        ghost.body.position.x = lastX;
                        ghost.body.position.y = lastY;
                        ghost.flags |= 8;
                        break;
                    }
                    if (MathUtil.toInt(ghost.body.position.x) == MathUtil.toInt(lastX) && MathUtil.toInt(ghost.body.position.y) == MathUtil.toInt(lastY) && (ghost.flags & 0x400000) == 0x400000) {
                        System.out.println("object killed, is stuck, no pos change & against wall flag is set");
                        ghost.body.position.x = lastX;
                        ghost.body.position.y = lastY;
                        ghost.flags |= 8;
                        break;
                    }
                    if ((ghost.flags & 0x400000) == 0x400000) {
                        System.out.println("object killed, is stuck, against wall flag is set");
                        ghost.body.position.x = lastX;
                        ghost.body.position.y = lastY;
                        ghost.flags |= 8;
                        break;
                    }
                    if (repeats >= 20) {
                        System.out.println("object killed, got 20 or more repeats");
                        ghost.body.position.x = lastX;
                        ghost.body.position.y = lastY;
                        ghost.flags |= 8;
                        break;
                    }
                }
            }
        }
        return 0;
    }

    // Tries each available weapon against the target and keeps the best scoring shot
    private boolean chooseAttack() {
        boolean found = false;
        int bestScore = -1;
        int score = 0;
        int bestDistance = 1000;
        GameObject worm = (GameObject) GameData.teams[currentTeam].worms.elementAt(GameData.teams[currentTeam].wormIndex);
        int power = 0;
        int angle = 0;

        // The full search runs unless exactly one shot has been taken this turn. After one shot,
        // only a direct second shot with weapon 26 is considered.
        if (shotsFired != 1) {
            for (byte weapon = 0; weapon < 49; weapon++) {
                // A weapon is tried when its stock is nonzero (negative included) and its unlock
                // round has come. Weapons are tried in index order, and a later one replaces the
                // plan only if its score is at least as high and it lands closer than any plan
                // kept so far.
                if ((GameData.teams[currentTeam].ammo[weapon] < 0 || GameData.teams[currentTeam].ammo[weapon] > 0)
                        && GameData.turnCount / GameData.numTeams >= GameData.weaponData[GameData.weaponIndex(weapon)][1]) {
                    switch (weapon) {
                        case 7: {
                            System.out.println("LOOKING AT BAZOOKA");
                            score = 25;
                            // Weapon 7 scores 25 and is skipped when a higher score is already
                            // kept or the target is within 40 px.
                            if (bestScore > 25 || GameData.teams[currentTeam].targetDistance <= 40) {
                                break;
                            }
                            // The worm first faces the target. The sweep then starts level, at 0
                            // facing right or 180 facing left, and turns upward by 5 degrees each
                            // time.
                            if (worm.body.position.x <= GameData.teams[currentTeam].target.body.position.x) {
                                worm.flags &= ~1;
                                angle = -5;
                            } else {
                                worm.flags |= 1;
                                angle = 185;
                            }
                            GameObject shell = new GameObject(host, screen, 13, MathUtil.toInt(worm.body.position.x), MathUtil.toInt(worm.body.position.y) - 12, 0, (byte) 0);
                            // 32 angles times 8 powers (400 down to 50) are simulated, so facing
                            // right covers 0..155 degrees. Each landing must be under 100 px from
                            // the target and over 100 px from the worm.
                            for (int counter = 0; counter < 32; counter++) {
                                if ((worm.flags & 1) == 1)
                                    angle -= 5;
                                else
                                    angle += 5;
                                // launch is called before the position is reset, and the flags the
                                // last run set are cleared, so one object serves every try.
                                for (power = 400; power > 0; power -= 50) {
                                    shell.launch(MathUtil.toFixed(power), MathUtil.toFixed(angle));
                                    shell.body.position.x = worm.body.position.x;
                                    shell.body.position.y = worm.body.position.y - MathUtil.toFixed(12);
                                    shell.flags &= ~4;
                                    shell.flags &= ~8;
                                    shell.flags &= ~0x80;
                                    shell.flags &= ~0x800;
                                    simulateProjectile(shell, timeStep);
                                    int miss;
                                    // Example: a first landing 60 px from the target is kept with
                                    // bestDistance 60. A later one at 45 replaces it, and one at
                                    // 30, within 32, ends the whole sweep.
                                    if ((miss = Math.abs(MathUtil.toInt(Vec2.distance(shell.body.position, GameData.teams[currentTeam].target.body.position)))) < bestDistance && miss < 100
                                            && Math.abs(MathUtil.toInt(Vec2.distance(shell.body.position, worm.body.position))) > 100 && 25 >= bestScore) {
                                        bestScore = 25;
                                        bestDistance = miss;
                                        GameData.teams[currentTeam].aiAngle = angle;
                                        GameData.teams[currentTeam].aiPower = power;
                                        GameData.teams[currentTeam].aiFuse = 3000;
                                        GameData.teams[currentTeam].weapon = weapon;
                                        System.out.println((new StringBuffer())
                                                .append("Got a decent bazooka: distance:").append(bestDistance)
                                                .append(" angle:").append(GameData.teams[currentTeam].aiAngle).append(" power:")
                                                .append(GameData.teams[currentTeam].aiPower).append(" timer:").append(GameData.teams[currentTeam].aiFuse).toString());
                                        found = true;
                                        // The worm is turned to match the angle kept: left for
                                        // angles over 90 up to 270, right otherwise.
                                        if (angle > 90 && angle <= 270) {
                                            worm.flags |= 1;
                                        } else {
                                            worm.flags &= ~1;
                                        }
                                        if (bestDistance <= 32) {
                                            power = 350;
                                            counter = 32;
                                            break;
                                        }
                                    }
                                }
                            }
                            break;
                        }

                        case 14:
                        case 15:
                        case 17:
                        case 18:
                        case 19: {
                            System.out.println("LOOKING AT GRENADE / CLUSTERBOMB / BANANABOMB / HOLYHANDGRENADE / SUPERBANANABOMB");
                            // Weapons 14, 15, 17, 18 and 19 all simulate a type 14 object over 16
                            // angles (0..75 facing right) and differ only in score. The simulated
                            // flight time becomes the fuse.
                            if (weapon == 14)
                                score = 30;
                            if (weapon == 15)
                                score = 20;
                            if (weapon == 17)
                                score = 35;
                            if (weapon == 18)
                                score = 32;
                            if (weapon == 19)
                                score = 35;
                            if (bestScore > score || GameData.teams[currentTeam].targetDistance <= 40) {
                                break;
                            }
                            if (worm.body.position.x <= GameData.teams[currentTeam].target.body.position.x) {
                                worm.flags &= ~1;
                                angle = -5;
                            } else {
                                worm.flags |= 1;
                                angle = 185;
                            }
                            GameObject grenade = new GameObject(host, screen, 14, MathUtil.toInt(worm.body.position.x), MathUtil.toInt(worm.body.position.y) - 12, 0, (byte) 0);
                            for (int counter = 0; counter < 16; counter++) {
                                if ((worm.flags & 1) == 1)
                                    angle -= 5;
                                else
                                    angle += 5;
                                for (power = 400; power > 0; power -= 50) {
                                    grenade.launch(MathUtil.toFixed(power), MathUtil.toFixed(angle));
                                    grenade.body.position.x = worm.body.position.x;
                                    grenade.body.position.y = worm.body.position.y - MathUtil.toFixed(12);
                                    grenade.flags &= ~4;
                                    grenade.flags &= ~8;
                                    grenade.flags &= ~0x80;
                                    grenade.flags &= ~0x800;
                                    // simulateProjectile returns whole seconds in ms, or 3000 when
                                    // the run gives up. A result of 0 is raised to 1000, and
                                    // anything above 5000 is lowered to 5000.
                                    int fuse = simulateProjectile(grenade, timeStep);
                                    int miss;
                                    if ((miss = Math.abs(MathUtil.toInt(Vec2.distance(grenade.body.position, GameData.teams[currentTeam].target.body.position)))) < bestDistance && miss < 100
                                            && Math.abs(MathUtil.toInt(Vec2.distance(grenade.body.position, worm.body.position))) > 80 && score >= bestScore) {
                                        bestScore = score;
                                        System.out.println((new StringBuffer())
                                                .append("grenade got ")
                                                .append(miss).append(" pixels away")
                                                .toString());
                                        bestDistance = miss;
                                        GameData.teams[currentTeam].aiAngle = angle;
                                        GameData.teams[currentTeam].aiPower = power;
                                        GameData.teams[currentTeam].aiFuse = fuse;
                                        if (GameData.teams[currentTeam].aiFuse <= 0)
                                            GameData.teams[currentTeam].aiFuse = 1000;
                                        if (GameData.teams[currentTeam].aiFuse > 5000)
                                            GameData.teams[currentTeam].aiFuse = 5000;
                                        GameData.teams[currentTeam].weapon = weapon;
                                        System.out.println((new StringBuffer()).append("Got a decent grenade throw: distance:").append(bestDistance).append(" angle:").append(GameData.teams[currentTeam].aiAngle).append(" power:").append(GameData.teams[currentTeam].aiPower).append(" timer:").append(GameData.teams[currentTeam].aiFuse).toString());
                                        found = true;
                                        if (bestDistance <= 32) {
                                            power = 350;
                                            counter = 16;
                                            break;
                                        }
                                    }
                                }
                            }
                            break;
                        }

                        case 21:
                            System.out.println("LOOKING AT DRAGONPUNCH");
                            score = 100;
                            // Weapon 21 scores 100, the highest score, but only when the target is
                            // within 20 px. The worm is turned toward the target and no simulation
                            // is needed.
                            if (bestScore > 100 || GameData.teams[currentTeam].targetDistance > 20)
                                break;
                            if (worm.body.position.x <= GameData.teams[currentTeam].target.body.position.x) {
                                worm.flags &= ~1;
                            } else {
                                worm.flags |= 1;
                            }
                            bestScore = 100;
                            GameData.teams[currentTeam].aiAngle = 0;
                            GameData.teams[currentTeam].aiPower = power;
                            GameData.teams[currentTeam].aiFuse = 3000;
                            GameData.teams[currentTeam].weapon = weapon;
                            found = true;
                            break;

                        case 26: {
                            System.out.println("LOOKING AT SHOTGUN");
                            score = 15;
                            if (bestScore > 15)
                                break;
                            GameObject pellet = new GameObject(host, screen, 1, MathUtil.toInt(worm.body.position.x), MathUtil.toInt(worm.body.position.y) - 12, 0, (byte) 0);
                            Vec2 aimPoint = new Vec2(GameData.teams[currentTeam].target.body.position.x, MathUtil.add(GameData.teams[currentTeam].target.body.position.y, MathUtil.toFixed(10)));
                            // Weapon 26 aims straight at a point 10 px below the target's position
                            // and simulates one pellet at power 200. The pellet is kept if it
                            // lands closer than the best so far and more than 40 px from the worm;
                            // there is no 100 px limit here.
                            angle = MathUtil.toInt(pellet.body.position.angleTo(aimPoint));
                            power = 200;
                            pellet.launch(MathUtil.toFixed(200), MathUtil.toFixed(angle));
                            simulateProjectile(pellet, timeStep);
                            int miss;
                            if ((miss = Math.abs(MathUtil.toInt(Vec2.distance(pellet.body.position, GameData.teams[currentTeam].target.body.position)))) < bestDistance
                                    && Math.abs(MathUtil.toInt(Vec2.distance(pellet.body.position, worm.body.position))) > 40 && 15 >= bestScore) {
                                bestScore = 15;
                                System.out.println((new StringBuffer())
                                        .append("shotgun got ").append(miss)
                                        .append(" pixels away").toString());
                                bestDistance = miss;
                                GameData.teams[currentTeam].aiAngle = angle;
                                GameData.teams[currentTeam].aiPower = 200;
                                GameData.teams[currentTeam].aiFuse = 0;
                                GameData.teams[currentTeam].weapon = weapon;
                                System.out.println((new StringBuffer()).append("Got a decent shotgun shot: distance:").append(bestDistance).append(
                                        " angle:").append(GameData.teams[currentTeam].aiAngle).append(
                                        " power:").append(GameData.teams[currentTeam].aiPower).append(
                                        " timer:").append(GameData.teams[currentTeam].aiFuse).toString());
                                found = true;
                                if (angle > 90 && angle <= 270)
                                    worm.flags |= 1;
                                else
                                    worm.flags &= ~1;
                            }
                            break;
                        }

                        case 38:
                        case 39:
                        case 40: {
                            System.out.println("LOOKING AT MINGVASE / DYNAMITE / MINE");
                            if (weapon == 38)
                                score = 40;
                            if (weapon == 39)
                                score = 34;
                            if (weapon == 40)
                                score = 18;
                            // Weapons 38, 39 and 40 score 40, 34 and 18. For each, a type 19
                            // object is dropped 12 px to the target's side and simulated; it must
                            // stop more than 80 px from the worm and closer than the best so far.
                            if (bestScore > score)
                                break;

                            GameObject charge;
                            if (worm.body.position.x <= GameData.teams[currentTeam].target.body.position.x) {
                                worm.flags &= ~1;
                                charge = new GameObject(host, screen, 19, MathUtil.toInt(worm.body.position.x) + 12, MathUtil.toInt(worm.body.position.y) - 12, 0, (byte) 0);
                            } else {
                                worm.flags |= 1;
                                charge = new GameObject(host, screen, 19, MathUtil.toInt(worm.body.position.x) - 12, MathUtil.toInt(worm.body.position.y) - 12, 0, (byte) 0);
                            }
                            simulateProjectile(charge, timeStep);
                            int miss;
                            if ((miss = Math.abs(MathUtil.toInt(Vec2.distance(charge.body.position, GameData.teams[currentTeam].target.body.position)))) < bestDistance
                                    && Math.abs(MathUtil.toInt(Vec2.distance(charge.body.position, worm.body.position))) > 80 && score >= bestScore) {
                                bestScore = score;
                                bestDistance = miss;
                                // aiAngle and aiPower take whatever angle and power the earlier
                                // cases left. State 30 places these charges without using those
                                // two values.
                                GameData.teams[currentTeam].aiAngle = angle;
                                GameData.teams[currentTeam].aiPower = power;
                                GameData.teams[currentTeam].aiFuse = 5000;
                                GameData.teams[currentTeam].weapon = weapon;
                                System.out.println((new StringBuffer())
                                        .append("Got a decent dynamite choice distance:").append(bestDistance)
                                        .append(" angle:").append(GameData.teams[currentTeam].aiAngle)
                                        .append(" power:").append(GameData.teams[currentTeam].aiPower)
                                        .append(" timer:").append(GameData.teams[currentTeam].aiFuse)
                                        .toString());
                                found = true;
                            }
                            break;
                        }

                        default:
                            break;
                    }
                }
            }

            return found;
        }

        // One shot has already been taken, so the second pellet for weapon 26 is aimed the same
        // way as above. found ends up true either way; when the pellet would land within 40 px of
        // the worm, the previous plan is left as it was.
        GameObject pellet = new GameObject(host, screen, 1, MathUtil.toInt(worm.body.position.x), MathUtil.toInt(worm.body.position.y) - 12, 0, (byte) 0);
        Vec2 aimPoint = new Vec2(GameData.teams[currentTeam].target.body.position.x, MathUtil.add(GameData.teams[currentTeam].target.body.position.y, MathUtil.toFixed(10)));
        angle = MathUtil.toInt(pellet.body.position.angleTo(aimPoint));
        pellet.launch(MathUtil.toFixed(200), MathUtil.toFixed(angle));
        simulateProjectile(pellet, timeStep);
        if (Math.abs(MathUtil.toInt(Vec2.distance(pellet.body.position, worm.body.position))) > 40) {
            GameData.teams[currentTeam].aiAngle = angle;
            GameData.teams[currentTeam].aiPower = 200;
            GameData.teams[currentTeam].aiFuse = 0;
            GameData.teams[currentTeam].weapon = 26;
            System.out.println((new StringBuffer()).append("Got a decent shotgun choice distance:").append(1000).append(" angle:").append(GameData.teams[currentTeam].aiAngle).append(" power:").append(GameData.teams[currentTeam].aiPower).append(" timer:").append(GameData.teams[currentTeam].aiFuse).toString());
            found = true;
            if (angle > 90 && angle <= 270)
                worm.flags |= 1;
            else
                worm.flags &= ~1;
        } else {
            found = true;
        }
        return found;
    }

    private static int afterShotDirection() {
        return 0;
    }

    private void restartComputerTurn() {
        startComputerTurn();
    }

    /**
     * Carries out a computer plan and moves the computer states on. It works from the team's
     * stored aiAngle, aiPower, aiFuse, walkTargetX and weapon.
     */
    public final void updateAiState() {
        switch (state) {
            case 19:
                return;

            // State 20 walks left until x is at or left of walkTargetX + 8, then snaps there with
            // zero speed and ends the turn. With walkTargetX 200 and the worm at 260, it walks
            // until x reaches 208. Touching a wall snaps to the same point at once, and while flag
            // 2 is clear it waits.
            case 20:
                if ((GameData.teams[currentTeam].currentWorm.flags & 0x400000) == 0x400000) {
                    GameData.teams[currentTeam].currentWorm.setAnim(0);
                    GameData.teams[currentTeam].currentWorm.body.position.x = MathUtil.add(GameData.teams[currentTeam].walkTargetX, MathUtil.toFixed(8));
                    GameData.teams[currentTeam].currentWorm.body.velocity.x = MathUtil.toFixed(0);
                    GameData.teams[currentTeam].currentWorm.body.velocity.y = MathUtil.toFixed(0);
                    state = 15;
                    return;
                }
                if (GameData.teams[currentTeam].currentWorm.body.position.x > MathUtil.add(GameData.teams[currentTeam].walkTargetX, MathUtil.toFixed(8))) {
                    if ((GameData.teams[currentTeam].currentWorm.flags & 2) == 2) {
                        GameData.teams[currentTeam].currentWorm.flags |= 1;
                        GameData.teams[currentTeam].currentWorm.setAnim(1);
                        return;
                    }
                    break;
                }
                GameData.teams[currentTeam].currentWorm.setAnim(0);
                GameData.teams[currentTeam].currentWorm.body.position.x = MathUtil.add(GameData.teams[currentTeam].walkTargetX, MathUtil.toFixed(8));
                GameData.teams[currentTeam].currentWorm.body.velocity.x = MathUtil.toFixed(0);
                GameData.teams[currentTeam].currentWorm.body.velocity.y = MathUtil.toFixed(0);
                state = 15;
                return;

            // State 21 mirrors state 20 and stops at walkTargetX - 8.
            case 21:
                if ((GameData.teams[currentTeam].currentWorm.flags & 0x400000) == 0x400000) {
                    GameData.teams[currentTeam].currentWorm.setAnim(0);
                    GameData.teams[currentTeam].currentWorm.body.position.x = MathUtil.sub(GameData.teams[currentTeam].walkTargetX, MathUtil.toFixed(8));
                    GameData.teams[currentTeam].currentWorm.body.velocity.x = MathUtil.toFixed(0);
                    GameData.teams[currentTeam].currentWorm.body.velocity.y = MathUtil.toFixed(0);
                    state = 15;
                    return;
                }
                if (GameData.teams[currentTeam].currentWorm.body.position.x < MathUtil.sub(GameData.teams[currentTeam].walkTargetX, MathUtil.toFixed(8))) {
                    if ((GameData.teams[currentTeam].currentWorm.flags & 2) == 2) {
                        GameData.teams[currentTeam].currentWorm.flags &= ~1;
                        GameData.teams[currentTeam].currentWorm.setAnim(1);
                        return;
                    }
                    break;
                }
                GameData.teams[currentTeam].currentWorm.setAnim(0);
                GameData.teams[currentTeam].currentWorm.body.position.x = MathUtil.sub(GameData.teams[currentTeam].walkTargetX, MathUtil.toFixed(8));
                GameData.teams[currentTeam].currentWorm.body.velocity.x = MathUtil.toFixed(0);
                GameData.teams[currentTeam].currentWorm.body.velocity.y = MathUtil.toFixed(0);
                state = 15;
                return;

            case 22:
            case 23:
            case 24:
            case 25:
                return;

            case 26:
                aimAngle += 3;
                if (aimAngle > 90) {
                    aimAngle = 90;
                    return;
                }
                break;

            case 27:
                aimAngle -= 3;
                if (aimAngle < -90) {
                    aimAngle = -90;
                    return;
                }
                break;

            case 28:
                return;

            case 29:
                // aimAngle is set from the planned angle for display. aiAngle 150 with the worm
                // facing left gives aimAngle 30, which getAimAngle turns back into 150, while the
                // shot itself uses aiAngle directly.
                aimAngle = foldAngle(GameData.teams[currentTeam].aiAngle);
                switch (GameData.teams[currentTeam].weapon) {
                    case 2:
                    case 7:
                    case 14:
                    case 15:
                    case 17:
                    case 18:
                    case 19:
                    case 21:
                    case 26:
                    case 38:
                    case 39:
                    case 40:
                        state = 30;
                        break;

                    default:
                        break;
                }
                elapsed = 0;
                return;

            // Fires the planned weapon with the same projectile types as handleInput state 6 (7 →
            // 13, 14 → 14, 15 → 16, 17 and 19 → 18, 18 → 15, 26 → 1), but with the stored power,
            // angle and fuse instead of a charge.
            case 30:
                switch (GameData.teams[currentTeam].weapon) {
                    case 2:
                        if (GameData.teams[currentTeam].currentWorm.animState == 13) {
                            state = 32;
                            waitTicks = 0;
                            waiting = true;
                            shotsFired++;
                        }
                        break;

                    case 7:
                        launchWeapon(13);
                        break;

                    case 14:
                        launchWeapon(14);
                        break;

                    case 15:
                        launchWeapon(16);
                        break;

                    case 17:
                    case 19:
                        launchWeapon(18);
                        break;

                    case 18:
                        launchWeapon(15);
                        break;

                    case 21:
                        fireDragonPunch();
                        break;

                    case 26:
                        launchWeapon(1);
                        break;

                    // Weapons 38 and 39 both place a type 19 object 12 px to the target's side,
                    // and weapon 40 places a type 12 object; the camera then follows it in state
                    // 31.
                    case 38: {
                        GameObject dynamite;
                        if (GameData.teams[currentTeam].currentWorm.body.position.x <= GameData.teams[currentTeam].target.body.position.x) {
                            dynamite = new GameObject(host, screen, 19, MathUtil.toInt(GameData.teams[currentTeam].currentWorm.body.position.x) + 12, MathUtil.toInt(GameData.teams[currentTeam].currentWorm.body.position.y) - 12, 0, (byte) 0);
                        } else {
                            dynamite = new GameObject(host, screen, 19, MathUtil.toInt(GameData.teams[currentTeam].currentWorm.body.position.x) - 12, MathUtil.toInt(GameData.teams[currentTeam].currentWorm.body.position.y) - 12, 0, (byte) 0);
                        }
                        objectManager.add(dynamite);
                        activeObject = focusObject = objectManager.last();
                        state = 31;
                        shotsFired++;
                    }
                    break;

                    case 39: {
                        GameObject dynamite;
                        if (GameData.teams[currentTeam].currentWorm.body.position.x <= GameData.teams[currentTeam].target.body.position.x) {
                            dynamite = new GameObject(host, screen, 19, MathUtil.toInt(GameData.teams[currentTeam].currentWorm.body.position.x) + 12, MathUtil.toInt(GameData.teams[currentTeam].currentWorm.body.position.y) - 12, 0, (byte) 0);
                        } else {
                            dynamite = new GameObject(host, screen, 19, MathUtil.toInt(GameData.teams[currentTeam].currentWorm.body.position.x) - 12, MathUtil.toInt(GameData.teams[currentTeam].currentWorm.body.position.y) - 12, 0, (byte) 0);
                        }
                        objectManager.add(dynamite);
                        activeObject = focusObject = objectManager.last();
                        state = 31;
                        shotsFired++;
                    }
                    break;

                    case 40: {
                        GameObject mine;
                        if (GameData.teams[currentTeam].currentWorm.body.position.x <= GameData.teams[currentTeam].target.body.position.x) {
                            mine = new GameObject(host, screen, 12, MathUtil.toInt(GameData.teams[currentTeam].currentWorm.body.position.x) + 12, MathUtil.toInt(GameData.teams[currentTeam].currentWorm.body.position.y) - 12, 0, (byte) 0);
                        } else {
                            mine = new GameObject(host, screen, 12, MathUtil.toInt(GameData.teams[currentTeam].currentWorm.body.position.x) - 12, MathUtil.toInt(GameData.teams[currentTeam].currentWorm.body.position.y) - 12, 0, (byte) 0);
                        }
                        objectManager.add(mine);
                        activeObject = focusObject = objectManager.last();
                        state = 31;
                        shotsFired++;
                    }
                    break;

                    default:
                        break;
                }
                return;

            case 31:
                if (!isCurrentWormHit() && !checkMatchEnd()) {
                    switch (GameData.teams[currentTeam].weapon) {
                        case 7:
                        case 14:
                        case 15:
                        case 17:
                        case 18:
                        case 19:
                        case 26:
                        case 38:
                        case 39:
                        case 40: {
                            int direction;
                            if ((direction = afterShotDirection()) == -1 && (GameData.teams[currentTeam].currentWorm.flags & 2) == 2) {
                                activeObject = GameData.teams[currentTeam].currentWorm;
                                GameData.teams[currentTeam].currentWorm.flags |= 1;
                                GameData.teams[currentTeam].currentWorm.setAnim(1);
                            }
                            if (direction == 1 && (GameData.teams[currentTeam].currentWorm.flags & 2) == 2) {
                                activeObject = GameData.teams[currentTeam].currentWorm;
                                GameData.teams[currentTeam].currentWorm.flags &= ~1;
                                GameData.teams[currentTeam].currentWorm.setAnim(1);
                            }
                            break;
                        }

                        default:
                            break;
                    }
                    return;
                }
                break;

            case 32:
                if (!isCurrentWormHit() && !checkMatchEnd()) {
                    switch (GameData.teams[currentTeam].weapon) {
                        case 7:
                        case 14:
                        case 15:
                        case 17:
                        case 18:
                        case 19:
                        case 26:
                        case 38:
                        case 39:
                        case 40: {
                            int direction;
                            if ((direction = afterShotDirection()) == -1 && (GameData.teams[currentTeam].currentWorm.flags & 2) == 2) {
                                activeObject = GameData.teams[currentTeam].currentWorm;
                                GameData.teams[currentTeam].currentWorm.flags |= 1;
                                GameData.teams[currentTeam].currentWorm.setAnim(1);
                            }
                            if (direction == 1 && (GameData.teams[currentTeam].currentWorm.flags & 2) == 2) {
                                activeObject = GameData.teams[currentTeam].currentWorm;
                                GameData.teams[currentTeam].currentWorm.flags &= ~1;
                                GameData.teams[currentTeam].currentWorm.setAnim(1);
                            }
                            break;
                        }

                        default:
                            break;
                    }
                    return;
                }
                break;

            // A second shot for weapon 26 goes back through thinking and planning. shotsFired is
            // now 1, so chooseAttack takes its single-shot path.
            case 33:
                restartComputerTurn();
                break;

            default:
                break;
        }
    }

    // Simulates a projectile flight; returns the flight time in milliseconds, or 3000 when it never lands
    private int simulateProjectile(GameObject shot, int dt) {
        int steps = 0;
        if (shot == null) {
            return 3000;
        }
        // Steps the shot until something marks it with flag 8, then returns the flight time on the
        // next pass. After more than 200 steps the run gives up with 3000.
        while ((shot.flags & 0x800) != 0x800) {
            int step = dt;
            if ((shot.flags & 8) == 8) {
                shot.flags |= 0x800;
                // steps counts whole steps. toInt is applied before scaling, so the returned flight
                // time is always a multiple of 1000 ms.
                return MathUtil.toInt(MathUtil.mul(dt, MathUtil.toFixed(steps))) * 1000;
            }
            if ((shot.flags & 0x80) != 0x80) {
                int substeps;
                if ((substeps = MathUtil.toInt(MathUtil.div(step, MathUtil.parse("0.1"))) + 1) != 0)
                    step = MathUtil.div(step, MathUtil.toFixed(substeps));
                for (int n = 0; n < substeps; n++) {
                    shot.body.resetForces();
                    // Forces for each substep are gravity unless flag 0x40 is set, wind unless
                    // flag 0x20 is set, and, for flag 0x40000, a pull of four times the offset to
                    // targetX, targetY.
                    if ((shot.flags & 0x40) != 0x40)
                        shot.body.addForce(ObjectManager.gravity);
                    if ((shot.flags & 0x20) != 0x20)
                        shot.body.addForce(ObjectManager.wind);
                    if ((shot.flags & 0x40000) == 0x40000) {
                        Vec2 pull = new Vec2();
                        pull.x = MathUtil.sub(MathUtil.toFixed(targetX), shot.body.position.x) << 2;
                        pull.y = MathUtil.sub(MathUtil.toFixed(targetY), shot.body.position.y) << 2;
                        shot.body.addForce(pull);
                    }
                    // Only types 1, 12, 13, 14, 16 and 19 are stepped. Any other type never moves
                    // or ends, so its run stops at the 200-step limit with 3000.
                    switch (shot.type) {
                        case 1:
                        case 12:
                        case 13:
                        case 14:
                        case 16:
                        case 19:
                            shot.body.stepProjectile(shot, step);
                            // After a step, flag 0x80 or 4 from stepProjectile ends the flight by
                            // setting 8, though the remaining substeps of this step still run.
                            if ((shot.flags & 0x80) != 0x80 && (shot.flags & 4) != 4) {
                                break;
                            }
                            shot.flags |= 8;
                            break;

                        default:
                            break;
                    }
                }
                if (++steps > 200) {
                    return 3000;
                }
            }
        }
        return 3000;
    }

    /**
     * Weapon 21 for the computer gives the worm animation 15 and goes straight to state 31.
     */
    private void fireDragonPunch() {
        GameData.teams[currentTeam].currentWorm.setAnim(15);
        state = 31;
        shotsFired++;
    }

    /**
     * Launches the planned shot 12 px above the worm, sets its fuse from aiFuse and makes the
     * camera follow it.
     */
    private void launchWeapon(int type) {
        GameObject shot = new GameObject(host, screen, type, MathUtil.toInt(GameData.teams[currentTeam].currentWorm.body.position.x), MathUtil.toInt(GameData.teams[currentTeam].currentWorm.body.position.y) - 12, 0, (byte) 0);
        focusObject = shot;
        activeObject = shot;
        shot.launch(MathUtil.toFixed(GameData.teams[currentTeam].aiPower), MathUtil.toFixed(GameData.teams[currentTeam].aiAngle));
        shot.fuse = GameData.teams[currentTeam].aiFuse;
        objectManager.add(shot);
        state = 31;
        shotsFired++;
    }

    public static String getBanner() {
        return bannerText;
    }

    /**
     * Lowers bannerTime before returning it, which is the count the timer task tests.
     */
    public static byte decrementBannerTime() {
        return --bannerTime;
    }

    public static String setBanner(String s) {
        bannerText = s;
        return s;
    }

    public static byte setBannerTime(byte nTimes) {
        bannerTime = nTimes;
        return nTimes;
    }

    /**
     * Pre-increment: returns the new phase, so the first tick of state 17 gives 1.
     */
    public static int nextPhase() {
        return ++phase;
    }

    public static int setPhase(int nPhase) {
        phase = nPhase;
        return nPhase;
    }

    public static boolean isJumpHeld() {
        return jumpHeld;
    }

    /**
     * Post-increment: returns the count before this tick, starting from 0.
     */
    public static byte nextJumpTimer() {
        return jumpTimer++;
    }

    public static boolean setJumpHeld(boolean held) {
        jumpHeld = held;
        return held;
    }

    public static boolean isHighJumpHeld() {
        return highJumpHeld;
    }

    /**
     * Post-increment like nextJumpTimer, so the third tick returns 2 and triggers the timed high
     * jump.
     */
    public static byte nextHighJumpTimer() {
        return highJumpTimer++;
    }

    public static boolean setHighJumpHeld(boolean held) {
        highJumpHeld = held;
        return held;
    }

    /**
     * Pre-increment: the tenth tick returns 10.
     */
    public static int nextTickCounter() {
        return ++tickCounter;
    }

    public static int setTickCounter(int nTick) {
        tickCounter = nTick;
        return nTick;
    }

    /**
     * Pre-decrement: returns the seconds left after this one.
     */
    public static byte decrementTurnTime() {
        return --turnTime;
    }

    public static byte setTurnTime(byte nTime) {
        turnTime = nTime;
        return nTime;
    }

    public static boolean setTurnEnded(boolean ended) {
        turnEnded = ended;
        return ended;
    }

    /**
     * Static entry that the timer task uses to run spawnCrates on the given match.
     */
    public static void spawnCratesFor(WormBattle wormBattle) {
        wormBattle.spawnCrates();
    }
}
