/*
 * Runs Football headless on a 176 by 208 emulated device and checks play, drawing, pauses and soft
 * keys through its MatchState and MatchScreen. Each test calls start; most then stop the game's
 * own loop and advance the match tick by tick, sending keys to the screen directly. Helpers set up
 * kick-offs, fouls and balls over the goal line, and tests read state fields and display pixels.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

public class MatchTest {
    Football midlet;
    MatchState state;
    MatchScreen screen;
    int user;

    // Starts Football as the host does; with stopped set, the test ticks the match itself.
    void start(boolean stopped) throws Exception {
        Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "176", "208", "Football"});
        midlet = (Football) MIDletBridge.getCurrentMIDlet();
        // Polls up to 100 times at 20 ms, about 2 s, for the MIDlet to build its state.
        for (int i = 0; i < 100 && midlet.state == null; i++) {
            Thread.sleep(20);
        }
        state = midlet.state;
        screen = midlet.screen;
        // The user's side index; tests use 1 - user for the opponents.
        user = state.playingHome ? 1 : 0;
        if (stopped) {
            state.running = false;
            Thread.sleep(200);
        }
    }

    @After
    public void stop() {
        state.running = false;
    }

    /**
     * Advances the match n steps on the test's thread, without waiting.
     */
    void ticks(int n) {
        for (int i = 0; i < n; i++) {
            state.tick();
        }
    }

    // Kick-off by the given side after the fade, with the user's opponents back at the user's goal.
    void kickOff(int side) {
        state.kickOff(side);
        ticks(7);
        // Moves every non-user entity 20 units apart: entity 11 goes to 15300 - 220 = 15080 at
        // home, or 300 + 220 = 520 away.
        for (int i = 0; i < 22; i++) {
            if (!state.isUser(i)) {
                state.entities[i].posY = state.playingHome ? 15300 - 20 * i : 300 + 20 * i;
            }
        }
    }

    @Test
    public void kickOffShowsThePitchAndTheClockRuns() throws Exception {
        start(false);
        // 1.2 s on the live game lets the fade end and the clock run.
        Thread.sleep(1200);
        assertEquals(0, state.fadeStep);
        int clock = state.minutes * 60 + state.seconds;
        assertTrue(clock > 0);
        assertEquals(23, state.drawOrder.length);
        Image display = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int[] pixels = new int[176 * 208];
        display.getRGB(pixels, 0, 176, 0, 0, 176, 208);
        int pitch = 0;
        int white = 0;
        for (int i = 0; i < pixels.length; i++) {
            int rgb = pixels[i] & 0xFFFFFF;
            pitch += rgb == 0x7BBD39 || rgb == 0x52B542 ? 1 : 0;
            white += rgb == 0xFFFFFF ? 1 : 0;
        }
        // Over half of the 36608 screen pixels must show the two pitch colours, and over 100 be
        // pure white.
        assertTrue(pitch > 176 * 208 / 2);
        assertTrue(white > 100);
        Thread.sleep(500);
        assertTrue(state.minutes * 60 + state.seconds > clock);
    }

    @Test
    public void keysMoveThePlayerAndFireKicksTheBall() throws Exception {
        start(true);
        kickOff(user);
        int player = state.activePlayer;
        assertEquals(player, state.ballOwner);
        int x = state.entities[player].posX;
        // Holding 6 for five ticks must carry the player over 200 units along x with the ball.
        screen.keyPressed(Canvas.KEY_NUM6);
        ticks(5);
        screen.keyReleased(Canvas.KEY_NUM6);
        assertTrue(state.entities[player].posX > x + 200);
        assertEquals(player, state.ballOwner);
        assertEquals(1, state.starMode);
        // Holding 5 for 12 ticks charges kickPower to 5; 2 during the hold aims at direction 0 and
        // the release kicks.
        screen.keyPressed(Canvas.KEY_NUM5);
        ticks(12);
        assertTrue(state.aimDirection >= 0);
        assertEquals(5, state.kickPower);
        assertTrue(state.showTargetLine);
        screen.keyPressed(Canvas.KEY_NUM2);
        assertEquals(0, state.aimDirection);
        screen.keyReleased(Canvas.KEY_NUM5);
        assertEquals(-1, state.ballOwner);
        assertEquals(-1, state.aimDirection);
        assertEquals(4, state.pendingSound);
        int y = state.ball.posY;
        ticks(3);
        assertTrue(Math.abs(state.ball.posY - y) > 300);
        assertTrue(state.ballHeight > 0);
        // The ball in the air is drawn: its white 11 px sprite covers most of its box.
        screen.render();
        int[] box = new int[11 * 11];
        // The expected lift in pixels, with integer steps left to right: 5000 units from CENTRE_Y
        // at height 100 give 50*100*600/625000 = 4.
        int lift = Math.abs(((state.ball.posY - MatchState.CENTRE_Y) / 100) * state.ballHeight * 600 / 625000);
        // Maps the ball with 320 pixels across WIDTH and 600 down LENGTH, then centres the 11 by
        // 11 box.
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(box, 0, 11,
                screen.originX + state.ball.posX * 320 / MatchState.WIDTH - 5, screen.originY + state.ball.posY * 600 / MatchState.LENGTH - 5 - lift, 11, 11);
        int white = 0;
        for (int i = 0; i < box.length; i++) {
            white += (box[i] & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
        }
        assertTrue(white > 100);
    }

    @Test
    public void computerPlayersPassAndKeepersCatch() throws Exception {
        start(true);
        state.kickOff(1 - user);
        int owners = 0;
        int owner = state.ballOwner;
        boolean caught = false;
        // Stops early once a catch is seen and the owner has changed over twice; holding minutes
        // at 10 keeps the half from ending.
        for (int i = 0; i < 4000 && !(caught && owners > 2); i++) {
            state.minutes = 10;
            state.tick();
            // A loose ball, owner -1, is no change.
            if (state.ballOwner >= 0 && state.ballOwner != owner) {
                owner = state.ballOwner;
                owners++;
            }
            // A catch shows as non-zero carry[0] on entity 0 or 11.
            caught |= state.entities[0].carry[0] > 0 || state.entities[11].carry[0] > 0;
        }
        assertTrue(owners > 2);
        assertTrue(caught);
    }

    @Test
    public void aShotIntoTheGoalScoresThenKicksOff() throws Exception {
        start(true);
        kickOff(user);
        int player = state.activePlayer;
        // The shooter stands near the goal the user attacks; the opposing keeper moves aside to x
        // 300.
        state.entities[player].posX = MatchState.CENTRE_X;
        state.entities[player].posY = state.playingHome ? 1500 : 14125;
        state.entities[state.playingHome ? 11 : 0].posX = 300;
        screen.keyPressed(Canvas.KEY_NUM5);
        // Aims up at home and down away; 20 ticks of holding charge the shot.
        screen.keyPressed(state.playingHome ? Canvas.KEY_NUM2 : Canvas.KEY_NUM8);
        ticks(20);
        screen.keyReleased(Canvas.KEY_NUM5);
        for (int i = 0; i < 20 && state.decisionTimer == 0; i++) {
            state.tick();
        }
        assertEquals(1, state.playingHome ? state.homeScore : state.awayScore);
        assertEquals(0, state.refereeDecision[0]);
        assertEquals(1 - user, state.refereeDecision[1]);
        assertEquals(2, state.pendingSound);
        assertEquals(54, state.entities[player].frame);
        // 41 ticks later a fade must be under way, with an opponent holding the ball at centre x.
        ticks(41);
        assertTrue(state.fadeStep > 0);
        assertFalse(state.isUser(state.ballOwner));
        assertEquals(MatchState.CENTRE_X, state.ball.posX);
    }

    // The user's player slides into the back of an opponent running with the ball.
    int foulFromBehind() {
        int player = state.activePlayer;
        int victim = state.playingHome ? 20 : 9;
        int down = state.playingHome ? 1 : -1;
        state.ballOwner = victim;
        state.possessionTicks = 0;
        state.entities[victim].posX = state.entities[player].posX = MatchState.CENTRE_X;
        state.entities[victim].posY = 7000;
        state.entities[victim].direction = state.playingHome ? 3 : 0;
        // At home the player stands at 6800, the victim at 7000 and the ball at 7100, so the
        // player comes from behind.
        state.entities[player].posY = 7000 - down * 200;
        state.entities[player].direction = state.entities[victim].direction;
        state.ball.posX = MatchState.CENTRE_X;
        state.ball.posY = 7000 + down * 100;
        // A tap of 5 starts the slide; up to five ticks then run until eventTimer is set.
        screen.keyPressed(Canvas.KEY_NUM5);
        screen.keyReleased(Canvas.KEY_NUM5);
        for (int i = 0; i < 5 && state.eventTimer == 0; i++) {
            state.tick();
        }
        return victim;
    }

    @Test
    public void outOfPlayAndFoulsGiveRestarts() throws Exception {
        start(true);
        kickOff(user);
        state.ballOwner = -1;
        state.lastTouch = user;
        state.ball.posX = 150;
        state.ball.posY = 3000;
        // 150 units in, moving 200 left, one tick takes the ball out.
        state.ball.speedX = -200;
        state.tick();
        assertEquals(2, state.refereeDecision[0]);
        assertEquals(1 - user, state.refereeDecision[1]);
        assertEquals(5, state.pendingSound);
        // Waits up to 200 ticks for carry[1] on the ball to be set.
        for (int i = 0; i < 200 && state.ball.carry[1] == 0; i++) {
            state.tick();
        }
        int thrower = state.taker;
        assertEquals(thrower, state.ballOwner);
        assertTrue(state.entities[thrower].frame >= 56 && state.entities[thrower].frame <= 72);
        // When the decision timer runs out the ball must be loose again.
        for (int i = 0; i < 60 && state.decisionTimer > 0; i++) {
            state.tick();
        }
        assertEquals(-1, state.ballOwner);
        assertEquals(0, state.ball.carry[1]);
        assertEquals(4, state.pendingSound);

        kickOff(user);
        int victim = foulFromBehind();
        assertEquals(4, state.refereeDecision[0]);
        assertEquals(1, state.refereeDecision[2]);
        assertEquals(7, state.pendingSound);
        assertEquals(55, state.entities[victim].frame);
        assertTrue(state.entities[state.activePlayer].highlighted);
        ticks(20);
        assertEquals(1 - user, state.refereeDecision[1]);
        assertTrue(state.decisionTimer > 0);

        int sentOff = -1;
        // Repeats fouls, at most 100, until decision 13 comes, noting who fouled.
        for (int i = 0; i < 100 && sentOff < 0; i++) {
            kickOff(user);
            int player = state.activePlayer;
            foulFromBehind();
            ticks(20);
            if (state.refereeDecision[0] == 13) {
                sentOff = player;
            }
        }
        assertEquals(2, state.entities[sentOff].status);
        ticks(100);
        assertNotEquals(sentOff, state.activePlayer);
        assertNotEquals(sentOff, state.ballOwner);
    }

    // The loose ball crosses the opponents' goal line at x, last touched by the given side.
    void overTheGoalLine(int x, int lastTouch) {
        kickOff(user);
        state.ballOwner = -1;
        state.lastTouch = lastTouch;
        state.ball.posX = x;
        // 100 units inside the end the user attacks, moving 100 toward it, the ball crosses in one
        // tick.
        state.ball.posY = state.playingHome ? 100 : MatchState.LENGTH - 100;
        state.ball.speedY = state.playingHome ? -100 : 100;
        state.tick();
    }

    @Test
    public void goalLineAndOffsideDecisions() throws Exception {
        start(true);
        overTheGoalLine(1000, user);
        assertEquals(5, state.refereeDecision[0]);
        assertEquals(1 - user, state.refereeDecision[1]);
        assertEquals(state.playingHome ? 11 : 0, state.taker);
        // Put over by the opponents, the restart goes to the user with the ball at x 0.
        overTheGoalLine(1000, 1 - user);
        assertEquals(3, state.refereeDecision[0]);
        assertEquals(user, state.refereeDecision[1]);
        assertEquals(0, state.ball.posX);
        // At POST_LEFT no timer starts, and the next tick moves the ball back into the pitch.
        overTheGoalLine(MatchState.POST_LEFT, user);
        assertEquals(14, state.refereeDecision[0]);
        assertEquals(0, state.decisionTimer);
        assertEquals(6, state.pendingSound);
        int y = state.ball.posY;
        state.tick();
        assertTrue(state.playingHome ? state.ball.posY > y : state.ball.posY < y);

        kickOff(user);
        // Forward is the user's player 10 or 21, or the one before if that one is active.
        int forward = state.playingHome ? 10 : 21;
        if (forward == state.activePlayer) {
            forward--;
        }
        state.entities[forward].posX = state.ball.posX;
        state.entities[forward].posY = state.playingHome ? 5000 : 10625;
        screen.keyPressed(Canvas.KEY_NUM5);
        screen.keyPressed(state.playingHome ? Canvas.KEY_NUM2 : Canvas.KEY_NUM8);
        // One tick with 5 held and aimed must pick the forward as receiver.
        state.tick();
        assertEquals(forward, state.receiver);
        screen.keyReleased(Canvas.KEY_NUM5);
        assertEquals(6, state.refereeDecision[0]);
        assertTrue(state.entities[forward].highlighted);
        assertTrue(state.linesmen[0].highlighted || state.linesmen[1].highlighted);
        ticks(21);
        assertTrue(state.decisionTimer > 0);
        assertEquals(1 - user, state.refereeDecision[1]);
    }

    @Test
    public void halfTimeWaitsForTheMessageAndFullTimeEndsTheGame() throws Exception {
        start(true);
        ticks(7);
        state.minutes = 44;
        state.seconds = 58;
        state.tick();
        assertTrue(state.halfTime);
        assertEquals(5, state.pendingSound);
        // Keys during half-time are dropped.
        screen.keyPressed(Canvas.KEY_NUM6);
        assertEquals(0, state.keys);
        state.tick();
        assertEquals(45, state.minutes);
        // halfTime clears while the test only sleeps, so it waits up to 5 s.
        for (int i = 0; i < 100 && state.halfTime; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(500);
        assertFalse(state.halfTime);
        assertFalse(state.paused);
        assertEquals(1, state.fadeStep);
        // The side that did not kick off first must now hold the ball.
        assertEquals(1 - state.firstKickOff, MatchState.side(state.ballOwner));
        screen.keyPressed(Canvas.KEY_NUM6);
        assertTrue(state.keys != 0);

        state.minutes = 89 + state.extraTime;
        state.seconds = 58;
        ticks(7);
        assertEquals(1, state.endScreenStep);
        ticks(50);
        // running is set again so that key 1 can be seen to clear it, only after one more tick.
        state.running = true;
        screen.keyPressed(Canvas.KEY_NUM1);
        assertTrue(state.running);
        state.tick();
        screen.keyPressed(Canvas.KEY_NUM1);
        assertFalse(state.running);
    }

    @Test
    public void hidingTheScreenPausesTheMatch() throws Exception {
        start(false);
        Thread.sleep(300);
        // The clock is read 200 ms after hiding and must not move in the next 500 ms.
        screen.hideNotify();
        Thread.sleep(200);
        int clock = state.minutes * 60 + state.seconds;
        Thread.sleep(500);
        assertEquals(clock, state.minutes * 60 + state.seconds);
        screen.showNotify();
        assertTrue(state.palettesDirty);
        Thread.sleep(500);
        assertTrue(state.minutes * 60 + state.seconds > clock);
    }

    @Test
    public void softKeysTurnSoundOffAndOnAndQuit() throws Exception {
        start(true);
        Image image = Image.createImage(176, 208);
        screen.keyPressed(GameScreen.LEFT_SOFT_KEY);
        assertFalse(midlet.settings.isSoundEnabled());
        // Pending sound 5 is unplayed for each paint; only with sound back on is a Sound made.
        state.pendingSound = 5;
        state.soundPlayed = 0;
        screen.paint(image.getGraphics());
        assertNull(screen.sound);
        screen.keyPressed(GameScreen.LEFT_SOFT_KEY);
        state.pendingSound = 5;
        state.soundPlayed = 0;
        screen.paint(image.getGraphics());
        assertNotNull(screen.sound);
        state.running = true;
        screen.keyPressed(GameScreen.RIGHT_SOFT_KEY);
        assertFalse(state.running);
    }
}
