/*
 * Runs the match simulation on its own thread: run calls tick every 80 ms while not paused and
 * then has the screen redraw, and keyDown, keyUp and continueMatch change the same state under the
 * same lock as tick. Each tick advances the clock and any referee event or restart, then moves the
 * user's player, the computer players and the ball, judges slides, pickups and the lines, moves
 * the officials and reorders drawing by depth. Possession is shared through ballOwner and
 * receiver, and stopped play through eventTimer, decisionTimer and refereeDecision. The screen
 * field must be set before run starts, since run and the half-time message use it; the constructor
 * has already performed the first kick-off.
 */
import java.util.Random;

/**
 * The match: players, ball, officials, rules and clock. Its thread ticks every 80 ms and refreshes
 * the screen. World units: x 0..5000 across, y 0..15625 down; distances are taken in x units (a y
 * unit is 3/5 of one on screen). Entities 0..10 are home (0 the keeper), 11..21 away (11 the
 * keeper), 22 the ball. Home attacks the top goal. Sides: 1 home, 0 away.
 */
public class MatchState implements Runnable {
    /**
     * CENTRE_Y is LENGTH / 2 rounded down. A ball leaving 0..WIDTH or 0..LENGTH is what lines()
     * treats as crossing a touchline or a goal line.
     */
    static final int WIDTH = 5000, LENGTH = 15625, CENTRE_X = 2500, CENTRE_Y = 7812;
    /**
     * The goal mouth is the 600 units between the posts, and BAR caps ballHeight for a goal or a
     * post hit. REACH is how close an outfield player must be to take a loose ball, and
     * KEEPER_REACH is the same for a keeper's catch or dive; both are distances as distance()
     * measures them.
     */
    static final int POST_LEFT = 2200, POST_RIGHT = 2800, BAR = 450, REACH = 110, KEEPER_REACH = 200;
    // Entity actions: a slide runs 1..11, lying down 30..60, a keeper's dive 70..82; -100 is a
    // keeper holding the ball up before a drop kick.
    static final int SLIDE = 1, LIE = 30, DIVE = 70, DROP_KICK = -100;

    // 32 vectors of length 100, 0 up, turning clockwise.
    static int[][] directionVectors = new int[32][2];

    static {
        // Rounding with floor(v + 0.5) keeps the table symmetric: i = 0 gives (0, -100), i = 8
        // gives (100, 0) and i = 4 gives (71, -71). The y component is negative upward because
        // world y grows downward.
        for (int i = 0; i < 32; i++) {
            directionVectors[i][0] = (int) Math.floor(Math.sin(i * Math.PI / 16) * 100 + 0.5);
            directionVectors[i][1] = (int) Math.floor(-Math.cos(i * Math.PI / 16) * 100 + 0.5);
        }
    }

    // Keeper hold animations, 0 a catch and 1 a dive: for each step, [0] the index into
    // holdOffsets and [1] the layer frame.
    static int[][][] holdFrames = {{{0, 0, 1, 2, 3, 3}, {0, 0, 1, 2, 3, 3}}, {{0, 4, 4, 1, 2, 3}, {0, 4, 5, 6, 7, 3}}};
    // Ball offsets in px from the keeper's point.
    static int[][] holdOffsets = {{4, -6}, {5, -9}, {3, -11}, {0, -12}, {7, -3}};
    // The home side's 4-4-2 in its own half, keeper first; the away side's is the half turn.
    static int[][] formation = {{2500, 15400}, {800, 13000}, {1900, 13300}, {3100, 13300}, {4200, 13000}, {800, 10500}, {1900, 10800}, {3100, 10800}, {4200, 10500}, {1900, 8300}, {3100, 8300}};
    // The 32-direction of each digit key: 1 up-left, 2 up, 3 up-right, 4 left, 6 right, 7 down-left,
    // 8 down, 9 down-right.
    static final int[] keyDirections = {-1, 28, 0, 4, 24, -1, 8, 20, 16, 12};

    Football midlet;
    MatchScreen screen;
    Random random;
    Settings settings;
    /**
     * Entity 22 is the ball, also reachable as ball; the officials sit in their own arrays, so
     * loops over 0..21 cover exactly the players.
     */
    Entity[] entities = new Entity[23];
    Entity[] referees = new Entity[3];
    Entity[] linesmen = new Entity[2];
    /**
     * A permutation of 0..22 that starts as the identity and is re-sorted by posY at the end of
     * each tick.
     */
    int[] drawOrder = new int[23];
    Entity ball;
    Entity cameraTarget;
    /**
     * An index into Football.paletyVlasy for each player, picked once in the constructor.
     */
    int[] hairColors = new int[22];
    boolean palettesDirty = true;
    int homeTeam, awayTeam;
    boolean playingHome;
    int homeScore, awayScore;
    /**
     * ballOwner and receiver are entity indexes, or -1 for none; ballHeight is the ball's height
     * above the ground and is 0 while the ball is owned or rolling.
     */
    int activePlayer, ballOwner = -1, ballHeight, receiver = -1;
    /**
     * aimDirection is one of the 32 directions while the user aims and -1 otherwise; kickPower
     * runs 1..10 and sets the kick speed 30 + 12 * kickPower.
     */
    int aimDirection = -1, aimTimer, aimStrength, kickPower = 1;
    boolean aimLocked, showTargetLine, showOptionIcon;
    /**
     * targetX and targetY hold the end of the aim line computed in moveUser; starFrame cycles 0..2
     * on every tick, and starMode is chosen at the end of tick.
     */
    int targetX, targetY, starFrame, starMode;
    // {code, side that restarts, 1 while an event shows during play}
    int[] refereeDecision = new int[3];
    /**
     * eventTimer counts up from 1 while a foul, an offside or a post hit is shown; decisionTimer
     * counts up from 1 while a restart is under way. Zero means neither is running.
     */
    int eventTimer, decisionTimer;
    int pendingSound, soundPlayed;
    /**
     * seconds steps by 2 per tick, so a match minute is 30 ticks (2.4 s at 80 ms). fadeStep
     * freezes play for six ticks after a kick-off. endScreenStep counts up from 1 at full time,
     * and from 52 on keyDown exits.
     */
    int minutes, seconds, extraTime, fadeStep, endScreenStep;

    /**
     * Clearing running ends the thread loop; Football.exit is what clears it. While paused is set,
     * tick is skipped but the loop keeps sleeping.
     */
    boolean running = true, paused, halfTime, secondHalf;
    /**
     * Bit d is set while digit key d is held and no aim is running.
     */
    int keys;
    /**
     * lastTouch is the side that last had the ball. kicker and kickTimer keep the player who just
     * kicked from taking the ball back for six ticks. possessionTicks counts the ticks the current
     * holder has had the ball.
     */
    int lastTouch, kicker = -1, kickTimer, possessionTicks;
    /**
     * taker, restartX and restartY describe the pending restart. cardCode is 0 for no card, 12 to
     * book the offender and 13 to send him off. firstKickOff is the side that kicks off the first
     * half.
     */
    int taker = -1, restartX, restartY, offender = -1, cardCode, firstKickOff;

    /**
     * Every entity and official is built before kickOff, which reads and places them all.
     * extraTime adds 1..4 minutes to the 90, and the side that kicks off first is random.
     */
    public MatchState(Football midlet, Random random, int homeTeam, int awayTeam, boolean playingHome) {
        this.midlet = midlet;
        this.random = random;
        this.settings = midlet.settings;
        this.homeTeam = homeTeam;
        this.awayTeam = awayTeam;
        this.playingHome = playingHome;
        for (int i = 0; i < 23; i++) {
            entities[i] = new Entity();
            drawOrder[i] = i;
        }
        for (int i = 0; i < 3; i++) {
            referees[i] = new Entity();
        }
        linesmen[0] = new Entity();
        linesmen[1] = new Entity();
        for (int i = 0; i < 22; i++) {
            hairColors[i] = random.nextInt(Football.paletyVlasy.length);
        }
        ball = entities[22];
        cameraTarget = ball;
        extraTime = 1 + random.nextInt(4);
        firstKickOff = random.nextInt(2);
        kickOff(firstKickOff);
    }

    /**
     * Each loop ticks and redraws, then sleeps 80 ms, so a loop takes 80 ms plus the work. While
     * paused it only sleeps, so the match clock stops too.
     */
    public void run() {
        while (running) {
            if (!paused) {
                tick();
                screen.refresh(null);
            }
            try {
                Thread.sleep(80);
            } catch (InterruptedException e) {
            }
        }
    }

    public void onHide() {
        paused = true;
    }

    /**
     * Resumes ticking and marks the palettes to be set again.
     */
    public void onShow() {
        paused = false;
        palettesDirty = true;
    }

    /**
     * Acts only during half-time. The second half opens with a kick-off by the side that did not
     * kick off the first, and the minutes carry on from 45.
     */
    public synchronized void continueMatch() {
        if (halfTime) {
            halfTime = false;
            secondHalf = true;
            kickOff(1 - firstKickOff);
        }
    }

    /**
     * A code above 100 is the arrow form of a digit. Before an aim starts, both forms set the
     * held-key bit for that digit. During an aim, a digit sets the aim outright and an arrow turns
     * it. Once the end screen has run 52 ticks, any key exits.
     */
    public synchronized void keyDown(int key) {
        if (endScreenStep >= 52) {
            midlet.exit();
            return;
        }
        int digit = key > 100 ? key - 100 : key;
        if (digit == 5) {
            fire();
        } else if (digit >= 1 && digit <= 9) {
            if (aimDirection < 0) {
                keys |= 1 << digit;
            } else if (key < 100) {
                aimDirection = keyDirections[digit];
            } else {
                // An arrow turns the aim one step towards its own direction.
                int turn = (keyDirections[digit] - aimDirection + 32) % 32;
                // turn is the clockwise gap from the aim to the arrow's direction, in steps 0..31.
                // Example: aim 0 and right arrow (digit 6, direction 8) give turn 8, so the aim
                // becomes 1; left arrow (24) gives turn 24, so the aim becomes 31.
                if (turn != 0) {
                    aimDirection = (aimDirection + (turn < 16 ? 1 : 31)) % 32;
                }
            }
        }
    }

    /**
     * Releasing 5 kicks only if an aim is running and the user still owns the ball: power 1 gives
     * speed 42 and lift 1, power 10 gives speed 150 and lift 100. The aim is cleared in either
     * case.
     */
    public synchronized void keyUp(int key) {
        if (key == 5) {
            if (aimDirection >= 0 && ballOwner == activePlayer) {
                kick(aimDirection, 30 + 12 * kickPower, kickPower * kickPower);
            }
            clearAim();
        }
        keys &= ~(1 << key);
    }

    /**
     * Pressing 5 does nothing during the kick-off freeze, the end screen or stopped play. An owner
     * who is not a holding keeper starts an aim along his facing; facing f maps to direction f *
     * 16 / 3, so facing 3 gives 16, straight down. A player without the ball slides that way
     * instead, unless a restart is on or he is already acting.
     */
    private void fire() {
        Entity p = entities[activePlayer];
        if (fadeStep > 0 || endScreenStep > 0 || stopped()) {
            return;
        }
        if (ballOwner == activePlayer && p.carry[0] == 0) {
            clearAim();
            aimDirection = p.direction * 16 / 3;
            kickPower = 1;
        } else if (decisionTimer == 0 && p.action == 0) {
            startSlide(activePlayer, p.direction * 16 / 3);
        }
    }

    /**
     * The order matters. The clock runs only after the freezes, so it stops at half-time, at full
     * time and for the six fade ticks. Its result is checked again because clock itself can start
     * half-time or the end. A restart after a goal returns before anything moves; other restarts
     * let play go on around the taker.
     */
    synchronized void tick() {
        starFrame = (starFrame + 1) % 3;
        if (endScreenStep > 0) {
            endScreenStep++;
            return;
        }
        if (halfTime) {
            return;
        }
        if (fadeStep > 0) {
            // kickOff sets fadeStep to 1; it reaches 7 on the sixth tick and is cleared then, so
            // six ticks are frozen.
            if (++fadeStep > 6) {
                fadeStep = 0;
            }
            return;
        }
        clock();
        if (halfTime || endScreenStep > 0) {
            return;
        }
        // A post hit (code 14) does not stop play: it is shown for 20 ticks while the game goes
        // on, then its board flag is cleared.
        if (eventTimer > 0) {
            eventTimer++;
            if (stopped()) {
                // A foul or an offside stops play until the free kick.
                if (eventTimer > 20) {
                    freeKick();
                }
                return;
            }
            if (eventTimer > 20) {
                eventTimer = 0;
                refereeDecision[2] = 0;
            }
        }
        if (decisionTimer > 0 && restartTick()) {
            return;
        }
        control();
        moveUser();
        movePlayers();
        moveBall();
        // The loop condition is read again on each pass, so once one slide causes a foul, no later
        // slider is judged that tick.
        for (int i = 0; i < 22 && decisionTimer == 0 && !stopped(); i++) {
            if (entities[i].action >= SLIDE && entities[i].action < LIE) {
                tackle(i);
            }
        }
        pickUp();
        if (decisionTimer == 0 && !stopped()) {
            lines();
        }
        moveOfficials();
        // starMode is 1 while the user's player has the ball, 2 while a pass the user locked onto
        // a receiver is still loose, and 0 otherwise.
        starMode = ballOwner >= 0 && ballOwner == activePlayer ? 1 : (aimLocked && ballOwner < 0 && receiver >= 0 ? 2 : 0);
        // Back to front: insertion sort of the draw order by depth.
        for (int i = 1; i < 23; i++) {
            int e = drawOrder[i];
            int j = i - 1;
            // The strict > keeps players with equal posY in their previous order. Positions change
            // little per tick, so the previous order is nearly sorted and the sort runs close to
            // linear.
            while (j >= 0 && entities[drawOrder[j]].posY > entities[e].posY) {
                drawOrder[j + 1] = drawOrder[j];
                j--;
            }
            drawOrder[j + 1] = e;
        }
    }

    /**
     * Half-time and full time each fire on the tick the minute counter reaches 45 in the first
     * half or 90 + extraTime. Minutes are never reset, so the second half runs on from 45.
     * Half-time shows its message for 3 s, and only continueMatch clears it.
     */
    private void clock() {
        seconds += 2;
        if (seconds < 60) {
            return;
        }
        seconds = 0;
        minutes++;
        if (minutes == 45 && !secondHalf) {
            sound(5);
            halfTime = true;
            clearAim();
            keys = 0;
            screen.showMessage(3000, screen.localize("halfTime"));
        } else if (minutes == 90 + extraTime) {
            sound(5);
            clearAim();
            endScreenStep = 1;
        }
    }

    // Kick-off places, the ball on the centre spot at the feet of the side's player nearest it.
    void kickOff(int side) {
        // Every player goes back to his formation place with no action, hold or highlight. Home
        // faces up (0) and away faces down (3), each towards the goal it attacks.
        for (int i = 0; i < 22; i++) {
            Entity e = entities[i];
            e.posX = placeX(i);
            e.posY = placeY(i);
            e.direction = i < 11 ? 0 : 3;
            e.frame = e.action = e.offsetX = e.offsetY = e.carry[0] = e.carry[1] = e.carry[2] = 0;
            e.highlighted = false;
        }
        // The chosen kicker stands 150 units on his own side of the spot, below it for home and
        // above it for away; moveBall then puts the ball at his feet.
        int k = nearest(side, CENTRE_X, CENTRE_Y, false);
        entities[k].posX = CENTRE_X;
        entities[k].posY = CENTRE_Y + (side == 1 ? 150 : -150);
        stopBall();
        ballOwner = k;
        lastTouch = side;
        possessionTicks = 0;
        moveBall();
        for (int n = 0; n < 3; n++) {
            referees[n].posX = n == 0 ? CENTRE_X + 700 : (n == 1 ? -120 : WIDTH + 120);
            referees[n].posY = CENTRE_Y + (n == 0 ? 600 : 0);
        }
        // Clears any event and restart, picks the user's player and starts the six-tick freeze.
        eventTimer = refereeDecision[2] = 0;
        endRestart();
        clearAim();
        control();
        moveOfficials();
        fadeStep = 1;
    }

    /**
     * The choice goes in this order: the user's restart taker, then the user's outfield owner,
     * else the user side's outfield player nearest the ball. The current player is kept only while
     * he slides (action 1..29). If no player is able, the previous choice stays.
     */
    private void control() {
        if (decisionTimer > 0 && taker >= 0 && isUser(taker)) {
            activePlayer = taker;
        } else if (ballOwner >= 0 && isUser(ballOwner) && ballOwner % 11 != 0) {
            activePlayer = ballOwner;
        } else if (entities[activePlayer].status == 2 || entities[activePlayer].action < SLIDE || entities[activePlayer].action >= LIE) {
            int p = nearest(playingHome ? 1 : 0, ball.posX, ball.posY, false);
            if (p >= 0) {
                activePlayer = p;
            }
        }
        // An aim is dropped once the active player no longer owns the ball.
        if (aimDirection >= 0 && ballOwner != activePlayer) {
            clearAim();
        }
    }

    private void moveUser() {
        Entity p = entities[activePlayer];
        // While aiming, the user's player does not move; only the aim grows. kickPower = min(10, 1
        // + aimTimer / 3) reaches 10 after 27 ticks, and aimStrength stops at 15.
        if (aimDirection >= 0) {
            aimTimer++;
            if (aimStrength < 15) {
                aimStrength++;
            }
            kickPower = Math.min(10, 1 + aimTimer / 3);
            // The aim locks on the nearest teammate within a step of its line.
            receiver = -1;
            int best = 3000;
            for (int j = 0; j < 22; j++) {
                if (j != activePlayer && side(j) == side(activePlayer) && able(j)) {
                    int d = distance(entities[j], ball.posX, ball.posY);
                    // The bearing to each teammate scales y by 3/5, as distance() does. off is its
                    // clockwise gap from the aim, so 31, 0 and 1 count as within one step. Keepers
                    // can be locked onto as well.
                    int off = (dirTo(entities[j].posX - ball.posX, (entities[j].posY - ball.posY) * 3 / 5) - aimDirection + 32) % 32;
                    if ((off <= 1 || off >= 31) && d < best) {
                        best = d;
                        receiver = j;
                    }
                }
            }
            aimLocked = receiver >= 0;
            // Without a lock, the line ends at the kick's range, 16 times the kick speed, for
            // example 672 units at power 1. The y part divides by 60, not 100, because a y unit is
            // 3/5 of an x unit, as in step().
            int range = (30 + 12 * kickPower) * 16;
            targetX = aimLocked ? entities[receiver].posX : ball.posX + directionVectors[aimDirection][0] * range / 100;
            targetY = aimLocked ? entities[receiver].posY : ball.posY + directionVectors[aimDirection][1] * range / 60;
            showTargetLine = true;
            return;
        }
        // The player does not walk while acting, while a keeper holds the ball, or while the
        // user's taker waits at a restart.
        if (p.action != 0 || p.carry[0] > 0 || (decisionTimer > 0 && activePlayer == taker)) {
            return;
        }
        int dx = 0;
        int dy = 0;
        // Held keys add up: 2 and 6 give (100, -100), which is direction 4. Opposite keys cancel,
        // and the player stands with frame 0.
        for (int d = 1; d <= 9; d++) {
            if ((keys & (1 << d)) != 0 && keyDirections[d] >= 0) {
                dx += directionVectors[keyDirections[d]][0];
                dy += directionVectors[keyDirections[d]][1];
            }
        }
        if (dx == 0 && dy == 0) {
            p.frame = 0;
        } else {
            step(p, dirTo(dx, dy), 50);
        }
    }

    private void movePlayers() {
        // Each side's player nearest the ball chases it unless his side has it; a pass's receiver
        // goes to meet it.
        int[] chasers = {-1, -1};
        // Chasing is off during a restart, so then everyone except the taker heads for his shifted
        // place.
        for (int s = 0; s < 2 && decisionTimer == 0; s++) {
            if (ballOwner < 0 && receiver >= 0 && side(receiver) == s) {
                chasers[s] = receiver;
            } else if (ballOwner < 0 || side(ballOwner) != s) {
                chasers[s] = nearest(s, ball.posX, ball.posY, false);
            }
        }
        for (int i = 0; i < 22; i++) {
            Entity p = entities[i];
            // Skipped: sent-off players, the user's player unless a slide, lie or dive is running,
            // and the restart taker, whom restartTick moves.
            if (p.status == 2 || (i == activePlayer && p.action <= 0) || (decisionTimer > 0 && i == taker)) {
                continue;
            }
            // Keepers always go through keeper(), even while diving or holding the ball.
            if (i % 11 == 0) {
                keeper(i);
            } else if (p.action > 0) {
                act(i);
            } else if (i == ballOwner) {
                computerOwner(i);
            } else if (i == chasers[side(i)]) {
                moveTo(p, ball.posX, ball.posY, 45);
            } else {
                // Other players keep their formation place, shifted by a third of the ball's x
                // offset and a quarter of its y offset from the centre, and held 300 inside the
                // goal lines. Example: with the ball at (4000, 3000), home player 5 from (800,
                // 10500) heads for (1300, 9297).
                moveTo(p, placeX(i) + (ball.posX - CENTRE_X) / 3, Math.max(300, Math.min(LENGTH - 300, placeY(i) + (ball.posY - CENTRE_Y) / 4)), 35);
            }
            // Computer defenders near the user's owner tackle.
            if (p.action == 0 && i % 11 != 0 && !isUser(i) && ballOwner % 11 > 0 && isUser(ballOwner) && decisionTimer == 0 && distance(p, ball.posX, ball.posY) < 350 && random.nextInt(20) == 0) {
                // ballOwner % 11 > 0 rules out both a loose ball (-1) and a keeper. The 1-in-20
                // draw gives about one tackle per 1.6 s of pressure.
                startSlide(i, dirTo(ball.posX - p.posX, (ball.posY - p.posY) * 3 / 5));
            }
        }
    }

    // A computer owner runs at the other goal, passes when an opponent closes in, shoots when near.
    private void computerOwner(int i) {
        Entity p = entities[i];
        int goalY = side(i) == 1 ? 0 : LENGTH;
        possessionTicks++;
        int o = nearest(1 - side(i), p.posX, p.posY, true);
        // He shoots once he is within 2000 of the goal centre and has had the ball for 3 ticks, at
        // a random point between the posts with 80 to spare on each side. receiver is -1, so
        // kick() makes no offside check.
        if (distance(p, CENTRE_X, goalY) < 2000 && possessionTicks > 3) {
            receiver = -1;
            int x = POST_LEFT + 80 + random.nextInt(POST_RIGHT - POST_LEFT - 160);
            kick(dirTo(x - ball.posX, (goalY - ball.posY) * 3 / 5), 140, random.nextInt(50));
        } else if (o >= 0 && distance(entities[o], p.posX, p.posY) < 400 && possessionTicks > 8) {
            int mate = -1;
            int best = LENGTH;
            for (int j = 0; j < 22; j++) {
                int ahead = Math.abs(entities[j].posY - goalY);
                if (j != i && j % 11 != 0 && side(j) == side(i) && able(j) && ahead < best && distance(entities[j], p.posX, p.posY) < 3000) {
                    best = ahead;
                    mate = j;
                }
            }
            if (mate >= 0) {
                pass(mate);
            }
        } else {
            moveTo(p, CENTRE_X + (p.posX - CENTRE_X) / 2, goalY, 38);
        }
    }

    // Keepers keep to their goal line at the ball's x, dive for shots out of reach, and hold,
    // then throw or drop-kick the ball they win.
    private void keeper(int i) {
        Entity k = entities[i];
        // Each keeper's line is 225 in from his own goal line; home's keeper (0) guards the bottom
        // goal.
        int lineY = i == 0 ? LENGTH - 225 : 225;
        if (k.action >= DIVE) {
            act(i);
        } else if (i == ballOwner) {
            possessionTicks++;
            // carry[0] steps 1..5 through the hold animation. After 30 ticks on the ball he lets
            // go: he passes to the nearest able outfield teammate within 2500, or else switches to
            // the drop kick.
            if (k.carry[0] > 0) {
                if (k.carry[0] < 5) {
                    k.carry[0]++;
                }
                k.frame = holdFrames[k.carry[1]][1][k.carry[0]];
                if (possessionTicks > 30) {
                    k.carry[0] = k.carry[1] = k.frame = ball.carry[1] = 0;
                    int mate = nearest(side(i), k.posX, k.posY, false);
                    if (mate >= 0 && distance(entities[mate], k.posX, k.posY) < 2500) {
                        pass(mate);
                    } else {
                        k.action = DROP_KICK;
                    }
                }
            } else if (k.action == DROP_KICK && possessionTicks > 40) {
                k.action = 0;
                receiver = -1;
                kick(((i == 0 ? 0 : 16) + 30 + random.nextInt(5)) % 32, 150, 90);
            }
        } else {
            if (ballOwner < 0 && decisionTimer == 0 && (i == 0 ? ball.speedY > 0 : ball.speedY < 0) && Math.abs(ball.posY - lineY) < 1500) {
                // This predicts where the ball crosses his line. The ball moves speedY * 5 / 3 in
                // y per tick, so ticks = |dy| * 3 / (5 * |speedY|). Example: 1000 away at speedY
                // 60 gives 10 ticks and atX = posX + 10 * speedX. He dives only for a point near
                // the goal and more than 180 from where he stands.
                int ticks = Math.abs(lineY - ball.posY) * 3 / Math.max(1, 5 * Math.abs(ball.speedY));
                int atX = ball.posX + ball.speedX * ticks;
                if (atX > POST_LEFT - 200 && atX < POST_RIGHT + 200 && Math.abs(atX - k.posX) > KEEPER_REACH - 20) {
                    k.action = DIVE;
                    k.carry[2] = atX > k.posX ? 1 : -1;
                    return;
                }
            }
            // Otherwise he tracks the ball's x, kept 50 inside each post.
            moveTo(k, Math.max(POST_LEFT + 50, Math.min(POST_RIGHT - 50, ball.posX)), lineY, 30);
        }
    }

    // One tick of a timed action: a slide, lying down or a dive.
    private void act(int i) {
        Entity p = entities[i];
        // action is advanced first, so a slide that starts at 1 moves 11 times (2..12), and a lie
        // lasts 30 ticks.
        p.action++;
        if (p.action < LIE) {
            p.posX += p.speedX;
            p.posY += p.speedY * 5 / 3;
            p.frame = 100 + Math.min(4, (p.action - SLIDE) / 2);
            if (p.action > SLIDE + 10) {
                p.action = p.frame = 0;
            }
        } else if (p.action < DIVE) {
            if (p.action >= LIE + 30) {
                p.action = p.frame = 0;
            }
        } else {
            // A dive lasts 12 ticks. offsetX grows 2 px a tick towards carry[2], and reachX turns
            // it into world x at WIDTH / 320 per px; after 6 ticks, 12 px is 187 units. Reaching a
            // low loose ball ends the dive with the keeper moved there, holding it.
            p.frame = 201 + (p.action - DIVE) / 3;
            p.offsetX = p.carry[2] * (p.action - DIVE) * 2;
            int reachX = p.posX + p.offsetX * WIDTH / 320;
            if (ballOwner < 0 && ballHeight < 500 && distance(ball, reachX, p.posY) < KEEPER_REACH) {
                p.posX = reachX;
                p.action = p.offsetX = 0;
                hold(i, 1);
            } else if (p.action >= DIVE + 12) {
                p.action = p.frame = p.offsetX = 0;
            }
        }
    }

    private void startSlide(int i, int dir) {
        Entity p = entities[i];
        p.action = SLIDE;
        p.direction = facing(dir);
        // Slide speed is 70 in x units per tick; act() multiplies the y part by 5/3, as step()
        // does.
        p.speedX = directionVectors[dir][0] * 70 / 100;
        p.speedY = directionVectors[dir][1] * 70 / 100;
    }

    // A slide that reaches the ball wins it; one that reaches the man first is a foul.
    private void tackle(int i) {
        Entity p = entities[i];
        if (ballOwner >= 0 && side(ballOwner) == side(i)) {
            return;
        }
        // The ball is tried first, so a slide that reaches both the ball and the man wins the
        // ball. A keeper on the ball can be neither robbed nor fouled.
        if (ballHeight < 150 && distance(p, ball.posX, ball.posY) < 90 && ballOwner % 11 != 0) {
            gain(i);
        } else if (ballOwner >= 0 && ballOwner % 11 != 0 && distance(p, entities[ballOwner].posX, entities[ballOwner].posY) < 70) {
            foul(i, ballOwner);
        }
    }

    private void foul(int by, int victim) {
        Entity v = entities[victim];
        // The victim lies down for 30 ticks. With r = 0..9, 7 in 10 give no card, 2 in 10 a
        // booking (12) and 1 in 10 a sending-off (13); a booked player who draws a booking is sent
        // off instead. The free kick goes to the victim's side where he fell.
        v.frame = 55;
        v.action = LIE;
        offender = by;
        entities[by].highlighted = true;
        entities[by].action = entities[by].frame = 0;
        int r = random.nextInt(10);
        cardCode = r >= 3 ? 0 : (r == 0 || entities[by].status == 1 ? 13 : 12);
        sound(7);
        event(4, side(victim), v.posX, v.posY);
    }

    // An event stops play: the board shows it while eventTimer counts, then the free kick.
    private void event(int code, int side, int x, int y) {
        refereeDecision[0] = code;
        refereeDecision[1] = side;
        refereeDecision[2] = 1;
        eventTimer = 1;
        // The spot is clamped onto the pitch; the ball itself stays where it is until restart()
        // moves it.
        restartX = Math.max(0, Math.min(WIDTH, x));
        restartY = Math.max(0, Math.min(LENGTH, y));
        stopBall();
        ballOwner = -1;
        clearAim();
    }

    private void freeKick() {
        eventTimer = 0;
        // The card takes effect only now, after the board: status 1 books the player and status 2
        // sends him off. A card code goes to restart in place of the event code.
        if (cardCode != 0) {
            entities[offender].status = cardCode == 13 ? 2 : 1;
        }
        restart(cardCode != 0 ? cardCode : refereeDecision[0], refereeDecision[1], restartX, restartY);
        cardCode = 0;
    }

    // Play stops for a restart: whistle, board, the taker goes to the spot.
    private void restart(int code, int side, int x, int y) {
        refereeDecision[0] = code;
        refereeDecision[1] = side;
        refereeDecision[2] = 0;
        decisionTimer = 1;
        sound(5);
        stopBall();
        ball.posX = restartX = x;
        ball.posY = restartY = y;
        ballOwner = -1;
        // Goal kicks (code 5) are taken by the side's keeper, all other restarts by its nearest
        // able outfield player. For a goal (code 0), restartTick only waits 40 ticks and then
        // calls kickOff for the side that conceded.
        taker = code == 5 ? (side == 1 ? 0 : 11) : nearest(side, x, y, false);
        clearAim();
    }

    // One tick of a stopped play; true while nobody may move (after a goal).
    private boolean restartTick() {
        decisionTimer++;
        if (refereeDecision[0] == 0) {
            if (decisionTimer > 40) {
                kickOff(refereeDecision[1]);
            }
            return true;
        }
        Entity t = entities[taker];
        // The taker walks to the spot at 50 per tick. moveTo returns false when he arrives; he
        // then takes the ball, facing down the pitch in the top half and up in the bottom half.
        // For a throw-in (code 2), ball.carry[1] keeps the ball at his point.
        if (ballOwner != taker && !moveTo(t, restartX, restartY, 50)) {
            ballOwner = taker;
            lastTouch = side(taker);
            possessionTicks = 0;
            t.direction = (restartY < CENTRE_Y) ? 3 : 0;
            ball.carry[1] = refereeDecision[0] == 2 ? 1 : 0;
        }
        if (ballOwner == taker) {
            if (refereeDecision[0] == 2) {
                t.frame = 56 + decisionTimer % 17;
            }
            // A user taker waits for the user's kick. A computer taker waits 25 ticks, then passes
            // to the mate nearest a point a third of the way to the centre spot; if that is
            // himself or nobody, he kicks long, straight at the goal he attacks.
            if (isUser(taker)) {
                showOptionIcon = true;
            } else if (++possessionTicks > 25) {
                int mate = nearest(side(taker), t.posX + (CENTRE_X - t.posX) / 3, t.posY + (CENTRE_Y - t.posY) / 3, false);
                if (mate == taker || mate < 0) {
                    receiver = -1;
                    kick(side(taker) == 1 ? 0 : 16, 150, 80);
                } else {
                    pass(mate);
                }
            }
        }
        // Play goes on around the restart: the other players keep moving, but nobody chases while
        // decisionTimer is set.
        return false;
    }

    private void endRestart() {
        // Clears all restart state, sets the linesmen's frames to 1 and -1 and clears their
        // highlight, undoing signal().
        decisionTimer = 0;
        showOptionIcon = false;
        if (taker >= 0) {
            entities[taker].frame = 0;
        }
        taker = -1;
        ball.carry[1] = 0;
        for (int i = 0; i < 22; i++) {
            entities[i].highlighted = false;
        }
        linesmen[0].frame = 1;
        linesmen[1].frame = -1;
        linesmen[0].highlighted = linesmen[1].highlighted = false;
    }

    private void pass(int mate) {
        receiver = mate;
        Entity m = entities[mate];
        // Pass speed grows with distance, 20 + d / 15 capped at 150, with lift 40 only beyond
        // 2500. Example: 1500 away gives 120 along the ground, and 3000 gives 150 with lift 40.
        // receiver is set first, so kick() checks offside.
        int d = distance(m, ball.posX, ball.posY);
        kick(dirTo(m.posX - ball.posX, (m.posY - ball.posY) * 3 / 5), Math.min(150, 20 + d / 15), d > 2500 ? 40 : 0);
    }

    // The owner kicks the ball along a direction; a pass beyond the second-last defender is offside.
    private void kick(int dir, int speed, int lift) {
        kicker = ballOwner;
        // The kickTimer guard matters because the ball still lies within REACH of the kicker;
        // without it, pickUp would hand the ball straight back to him.
        kickTimer = 6;
        lastTouch = side(kicker);
        ballOwner = -1;
        ball.speedX = directionVectors[dir][0] * speed / 100;
        ball.speedY = directionVectors[dir][1] * speed / 100;
        ball.speedZ = lift;
        // kickPower is recomputed by inverting 30 + 12 * power and clamping to 1..10: speed 150
        // gives 10, and 42 gives 1.
        kickPower = Math.max(1, Math.min(10, (speed - 30) / 12));
        sound(4);
        // A kick ends any restart. Only kicks in open play that have a receiver are judged for
        // offside.
        if (decisionTimer > 0) {
            endRestart();
        } else if (receiver >= 0) {
            int goalY = side(receiver) == 1 ? 0 : LENGTH;
            int first = LENGTH;
            int second = LENGTH;
            // first and second are the smallest and second-smallest distances to the attacked goal
            // line among the receiver's opponents still on the pitch, keeper included. Example:
            // with the keeper at 225 and a defender at 2000, second is 2000, so a receiver at 1800
            // who is ahead of the ball and in the opponent half is offside.
            for (int d = 0; d < 22; d++) {
                if (side(d) != side(receiver) && entities[d].status < 2) {
                    int g = Math.abs(entities[d].posY - goalY);
                    if (g < first) {
                        second = first;
                        first = g;
                    } else if (g < second) {
                        second = g;
                    }
                }
            }
            Entity r = entities[receiver];
            int rg = Math.abs(r.posY - goalY);
            if (rg < second && rg < Math.abs(ball.posY - goalY) && rg < CENTRE_Y) {
                r.highlighted = true;
                signal(r.posX);
                // The free kick goes to the defending side at the receiver's spot.
                event(6, 1 - side(receiver), r.posX, r.posY);
            }
        }
    }

    private void moveBall() {
        // An owned ball follows its owner. It sits at his point while a keeper holds it, during a
        // drop kick or at a throw-in. Otherwise it lies 60 x units ahead along his facing (100 y
        // units, also 60 on screen) and rolls only while he walks.
        if (ballOwner >= 0) {
            Entity o = entities[ballOwner];
            if (o.carry[0] > 0 || o.action == DROP_KICK || ball.carry[1] != 0) {
                ball.posX = o.posX;
                ball.posY = o.posY;
            } else {
                int dir = o.direction * 16 / 3;
                ball.posX = o.posX + directionVectors[dir][0] * 3 / 5;
                ball.posY = o.posY + directionVectors[dir][1];
                if (o.frame != 0) {
                    ball.frame = (ball.frame + 1) % 3;
                }
            }
            ballHeight = ball.airState[0] = 0;
            return;
        }
        ball.posX += ball.speedX;
        ball.posY += ball.speedY * 5 / 3;
        // In the air, gravity takes 8 from speedZ each tick. A landing faster than 30 bounces at
        // half speed (-50 becomes 25), and a slower landing ends the bounce. Horizontal speed
        // decays only on the ground, by 15/16 a tick, and truncation brings small speeds to 0 (1 *
        // 15 / 16 = 0).
        if (ballHeight > 0 || ball.speedZ > 0) {
            ballHeight += ball.speedZ;
            ball.speedZ -= 8;
            if (ballHeight <= 0) {
                ballHeight = 0;
                if (ball.speedZ < -30) {
                    ball.speedZ = -ball.speedZ / 2;
                    sound(1);
                } else {
                    ball.speedZ = 0;
                }
            }
        } else {
            ball.speedX = ball.speedX * 15 / 16;
            ball.speedY = ball.speedY * 15 / 16;
            if (ball.speedX != 0 || ball.speedY != 0) {
                ball.frame = (ball.frame + 1) % 3;
            }
        }
        ball.airState[0] = ballHeight > 0 ? 1 : 0;
    }

    // A low loose ball goes to the nearest playing player within reach, a locked receiver first;
    // a keeper catches a ball from the other side, higher and further.
    private void pickUp() {
        // kickTimer counts down here even while the ball is owned.
        if (kickTimer > 0) {
            kickTimer--;
        }
        if (ballOwner >= 0 || decisionTimer > 0) {
            return;
        }
        // A locked receiver gets the ball first, even if another player is nearer.
        if (aimLocked && receiver >= 0 && ballHeight < 150 && distance(entities[receiver], ball.posX, ball.posY) < REACH) {
            gain(receiver);
            return;
        }
        int best = -1;
        int bestDistance = KEEPER_REACH;
        for (int i = 0; i < 22; i++) {
            int d = distance(entities[i], ball.posX, ball.posY);
            // A keeper cannot take a ball his own side touched last; for the other side's ball he
            // reaches up to height 500 and within KEEPER_REACH. Outfield players need a height
            // under 150 and a distance within REACH. The nearest qualifying player wins, and ties
            // go to the lower index.
            boolean keeper = i % 11 == 0 && lastTouch != side(i);
            if (able(i) && !(i == kicker && kickTimer > 0) && (keeper || i % 11 != 0) && d < bestDistance && ballHeight < (keeper ? 500 : 150) && (keeper || d < REACH)) {
                best = i;
                bestDistance = d;
            }
        }
        if (best >= 0) {
            if (best % 11 == 0) {
                hold(best, 0);
            } else {
                gain(best);
            }
        }
    }

    private void gain(int i) {
        // Taking the ball ends any pass lock and stops the ball.
        ballOwner = i;
        lastTouch = side(i);
        possessionTicks = 0;
        receiver = -1;
        aimLocked = false;
        stopBall();
    }

    private void hold(int i, int type) {
        Entity k = entities[i];
        // A hold is a gain plus the keeper's carry state: step 1, type 0 for a catch or 1 for a
        // dive, and the side of the ball. ball.carry[1] = 1 makes moveBall keep the ball at his
        // point.
        gain(i);
        k.carry[0] = 1;
        k.carry[1] = type;
        k.carry[2] = ball.posX >= k.posX ? 1 : -1;
        k.frame = holdFrames[type][1][1];
        ball.carry[1] = 1;
    }

    // Over a goal line: a goal, the post, a corner or a goal kick; over a touchline: a throw-in.
    private void lines() {
        int x = ball.posX;
        // Home attacks the top goal, so a ball over the top line is at away's goal (defenders 0),
        // and a ball over the bottom line is at home's goal.
        if (ball.posY < 0 || ball.posY > LENGTH) {
            boolean top = ball.posY < 0;
            int defenders = top ? 0 : 1;
            int lineY = top ? 0 : LENGTH;
            // The post test comes first: within 40 of a post (2160..2240 or 2760..2840) and below
            // the bar is a post hit, even inside the goal mouth. The ball comes back in with half
            // its y speed, and play goes on.
            if (ballHeight < BAR && (Math.abs(x - POST_LEFT) < 40 || Math.abs(x - POST_RIGHT) < 40)) {
                refereeDecision[0] = 14;
                refereeDecision[2] = 1;
                eventTimer = 1;
                sound(6);
                ballOwner = -1;
                ball.posY = top ? 1 : LENGTH - 1;
                ball.speedY = -ball.speedY / 2;
            } else if (ballHeight < BAR && x > POST_LEFT && x < POST_RIGHT) {
                if (defenders == 0) {
                    homeScore++;
                } else {
                    awayScore++;
                }
                // A goal restarts with code 0 for the side that conceded. Sound 2 plays if the
                // user's side scored, 3 otherwise.
                restart(0, defenders, x, lineY);
                sound(isUser(defenders == 0 ? 1 : 11) ? 2 : 3);
                if (kicker >= 0 && side(kicker) != defenders) {
                    entities[kicker].frame = 54;
                }
            } else {
                signal(x);
                // A ball wide or over gives a corner (3) to the attackers, at the corner nearer
                // where it crossed, if the defenders touched it last; otherwise it gives a goal
                // kick (5), taken 700 out from the line.
                if (lastTouch == defenders) {
                    restart(3, 1 - defenders, x < CENTRE_X ? 0 : WIDTH, lineY);
                } else {
                    restart(5, defenders, CENTRE_X, top ? 700 : LENGTH - 700);
                }
            }
        } else if (x < 0 || x > WIDTH) {
            signal(x);
            // A throw-in (2) goes to the side that did not touch the ball last, on the touchline
            // level with where it crossed.
            restart(2, 1 - lastTouch, x < 0 ? 0 : WIDTH, ball.posY);
        }
    }

    // The linesman on that side raises his flag.
    private void signal(int x) {
        // Linesman 0 takes the left half and linesman 1 the right; their frames 2 and -2 are
        // mirror images.
        int n = x < CENTRE_X ? 0 : 1;
        linesmen[n].frame = n == 0 ? 2 : -2;
        linesmen[n].highlighted = true;
    }

    // The referee follows play; the assistants walk the touchlines level with the ball.
    private void moveOfficials() {
        // The referee stays 700 from the ball's x, on the centre side, and 700 below it, capped at
        // LENGTH. The assistants stay 120 outside the touchlines, level with the ball, and the
        // linesmen take the positions of referees 1 and 2.
        moveTo(referees[0], ball.posX < CENTRE_X ? ball.posX + 700 : ball.posX - 700, Math.min(LENGTH, ball.posY + 700), 35);
        for (int n = 0; n < 2; n++) {
            moveTo(referees[n + 1], n == 0 ? -120 : WIDTH + 120, Math.max(0, Math.min(LENGTH, ball.posY)), 60);
            linesmen[n].posX = referees[n + 1].posX;
            linesmen[n].posY = referees[n + 1].posY;
        }
    }

    // Moves towards a point; false once there.
    private boolean moveTo(Entity e, int x, int y, int speed) {
        // dx and dy only set the direction. Arrival is judged by distance(), so a target within
        // one step is snapped to and the mover stands.
        int dx = x - e.posX;
        int dy = (y - e.posY) * 3 / 5;
        if (distance(e, x, y) <= speed) {
            e.posX = x;
            e.posY = y;
            e.frame = 0;
            return false;
        }
        step(e, dirTo(dx, dy), speed);
        return true;
    }

    // One step along a direction, facing it, the walk frame from the counter.
    private void step(Entity e, int dir, int speed) {
        // y moves at 5/3 of the x rate, which looks equal on screen since a y unit is 3/5 as long.
        // Walk frames 0..8 each last 2 ticks.
        e.posX += directionVectors[dir][0] * speed / 100;
        e.posY += directionVectors[dir][1] * speed / 60;
        e.direction = facing(dir);
        e.counter++;
        e.frame = e.counter / 2 % 9;
    }

    // A player's place in his side's shape; the away side's is the home side's half turn.
    static int placeX(int i) {
        // Example: home player 1 at (800, 13000) puts away player 12 at (4200, 2625), and the away
        // keeper 11 stands at (2500, 225).
        return i < 11 ? formation[i][0] : WIDTH - formation[i - 11][0];
    }

    static int placeY(int i) {
        return i < 11 ? formation[i][1] : LENGTH - formation[i - 11][1];
    }

    // The facing (0..5) nearest one of the 32 directions.
    static int facing(int dir) {
        // The +3 centres each of the 6 sectors of 32/6 directions: 0, 16 and 28 give 0, 3 and 5.
        return (dir + 3) % 32 * 6 / 32;
    }

    // The one of the 32 directions closest to a vector given in x units.
    static int dirTo(int dx, int dy) {
        // Picks the largest dot product, which is the smallest angle. Ties, and a zero vector,
        // give the lower index, so (0, 0) gives 0. The products are taken in long.
        int best = 0;
        long bestDot = Long.MIN_VALUE;
        for (int i = 0; i < 32; i++) {
            long dot = (long) dx * directionVectors[i][0] + (long) dy * directionVectors[i][1];
            if (dot > bestDot) {
                bestDot = dot;
                best = i;
            }
        }
        return best;
    }

    static int distance(Entity e, int x, int y) {
        int dx = e.posX - x;
        int dy = (e.posY - y) * 3 / 5;
        // The Euclidean length with y scaled by 3/5, truncated: a point (300, 500) away gives 424.
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }

    // The side's playing player nearest a point, free to act; -1 if none.
    private int nearest(int side, int x, int y, boolean withKeeper) {
        // Home is side 1 (entities 0..10) and away is side 0 (11..21). Keepers count only with
        // withKeeper, and ties keep the lower index.
        int best = -1;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = side == 1 ? 0 : 11; i < (side == 1 ? 11 : 22); i++) {
            int d = distance(entities[i], x, y);
            if ((withKeeper || i % 11 != 0) && able(i) && d < bestDistance) {
                best = i;
                bestDistance = d;
            }
        }
        return best;
    }

    private boolean able(int i) {
        // Able means not sent off; not sliding, lying, diving or drop-kicking; and not holding the
        // ball.
        return entities[i].status < 2 && entities[i].action == 0 && entities[i].carry[0] == 0;
    }

    static int side(int i) {
        return i < 11 ? 1 : 0;
    }

    boolean isUser(int i) {
        // True for every entity of the side the user plays, keepers included.
        return (i < 11) == playingHome;
    }

    // A foul or an offside stops play until the free kick; the post does not.
    private boolean stopped() {
        return eventTimer > 0 && refereeDecision[0] != 14;
    }

    private void stopBall() {
        // Also drops the pass lock, so any stop of the ball ends it.
        aimLocked = false;
        ball.speedX = ball.speedY = ball.speedZ = ballHeight = ball.airState[0] = 0;
    }

    private void clearAim() {
        aimDirection = -1;
        aimTimer = aimStrength = 0;
        showTargetLine = false;
    }

    private void sound(int type) {
        // Records only the latest request: a second call in the same tick replaces the first.
        pendingSound = type;
        soundPlayed = 0;
    }
}
