import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: holds the palettes, loads the sprite banks and starts a match.
 */
public class Football extends MIDlet {

    // ARGB4444 palettes, index 0 transparent.
    static short[] hvezdy = pal("0000 FFF0 FFFF FF80");
    static short[] fot = pal("0000 FF00 FFF0");
    static short[] paletaRozhodci = pal("0000 F000 F111 FFCA F222 F111 F111 FEB9 FFFF F000 F222 F222 F000 F000 F222 F222");
    static short[] vlaj = pal("0000 FFFF FF00 F00F");
    static short[] paletaH = pal("0000 F050 FFFF");
    static short[] paletaBr1 = pal("0000 F888 FC44 F44C");
    static short[] paletaBr2 = pal("0000 F00C FFFF");
    static short[] trib = pal("0000 F666 F999");
    static short[] rozh = pal("0000 FFFF F000");
    static short[] ball = pal("0000 FFFF F000");

    // Skin tones: 0 light, 1 dark, 2 a third tone. Slots 2, 5, 6 hair; 4, 10, 12..15 kit.
    static short[][] paletyBASIC = {
        pal("0000 F000 F111 FFCA F888 F111 F111 FEB9 FFFF F000 F888 F888 F888 F888 F888 F888"),
        pal("0000 F000 F111 F742 F888 F111 F111 F631 FFFF F000 F888 F888 F888 F888 F888 F888"),
        pal("0000 F000 F111 FEB8 F888 F111 F111 FDA7 FFFF F000 F888 F888 F888 F888 F888 F888")};
    static short[][] paletyVlasy = {pal("F111 F222 F000"), pal("F631 F520 F410"), pal("FEC5 FDB4 FCA3"), pal("FB41 FA30 F920")};

    // Kits: banks 0..7 a team each (shade 0 first kit, shade 1 second), bank 8 the spare kit, bank 9
    // the keepers. Entry 0 is the colour class (0 light, 1 blue, 2 red), 1..6 the colours of
    // palette slots 4, 10, 12, 13, 14, 15.
    static short[][][] paletyBASIC_Prebarveni = {
        {kit(0, 0xFFE0, 0xF00B), kit(1, 0xF00B, 0xFFFF)},
        {kit(2, 0xFE11, 0xFFFF), kit(0, 0xFFFF, 0xFE11)},
        {kit(1, 0xF12A, 0xFFFF), kit(0, 0xFFFF, 0xF12A)},
        {kit(0, 0xFFFF, 0xF111), kit(2, 0xFC11, 0xF111)},
        {kit(1, 0xF36F, 0xFFFF), kit(0, 0xFFFF, 0xF36F)},
        {kit(1, 0xF118, 0xFFFF), kit(0, 0xFFFF, 0xF118)},
        {kit(0, 0xF0A3, 0xFC11), kit(2, 0xFC11, 0xF0A3)},
        {kit(0, 0xFFFF, 0xF126), kit(2, 0xFC11, 0xFFFF)},
        {kit(0, 0xFCCC, 0xF111)},
        {kit(0, 0xF3B3, 0xF111), kit(0, 0xF999, 0xF111), kit(2, 0xFF80, 0xF111), kit(1, 0xF84C, 0xF111)}};

    // Sprite banks: width, height, count; their palettes below.
    static final int[][] banks = {{16, 20, 73}, {11, 11, 12}, {20, 10, 12}, {16, 20, 30}, {18, 20, 28}, {16, 20, 2}, {37, 54, 1}, {66, 20, 1}, {66, 27, 1}, {39, 80, 1}, {40, 40, 1}, {13, 9, 8}};
    static final short[][] bankPalettes = {paletyBASIC[0], ball, hvezdy, paletyBASIC[0], paletyBASIC[0], fot, paletaH, paletaBr1, paletaBr2, trib, rozh, vlaj};

    Strings strings;
    Settings settings;
    MatchState state;
    MatchScreen screen;

    protected void startApp() {
        // startApp runs again after a pause, so the match is built only once.
        if (state != null) {
            return;
        }
        strings = new Strings();
        settings = new Settings();
        for (int i = 0; i < banks.length; i++) {
            // Bank i comes from /bank<i>.bin with size and count from banks[i] and
            // bankPalettes[i], so both tables keep the same length and order.
            MatchScreen.loadSprites(getClass().getResourceAsStream("/bank" + i + ".bin"), i, banks[i][0], banks[i][1], banks[i][2], bankPalettes[i]);
        }
        Random random = new Random();
        int homeTeam = random.nextInt(8);
        // Adding 1..7 modulo 8 never lands back on homeTeam; home 7 with a draw of 0 gives away 0.
        int awayTeam = (homeTeam + 1 + random.nextInt(7)) % 8;
        state = new MatchState(this, random, homeTeam, awayTeam, random.nextInt(2) == 0);
        screen = new MatchScreen(this, state);
        state.screen = screen;
        Display.getDisplay(this).setCurrent(screen);
        new Thread(state).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void exit() {
        // Ends the match thread's loop before the MIDlet goes.
        state.running = false;
        notifyDestroyed();
    }

    // A palette from 4-digit ARGB4444 hex groups, one a space apart; the rest of the 16 stay 0.
    static short[] pal(String hex) {
        short[] p = new short[16];
        // Each group takes 5 characters, 4 digits and a space, so n groups are 5n - 1 long: "0000
        // FF00 FFF0" is 14 and i runs 0..2. More than 16 groups overflow p.
        for (int i = 0; i * 5 < hex.length(); i++) {
            // The cast keeps the 16 bits, so values above 7FFF turn negative.
            p[i] = (short) Integer.parseInt(hex.substring(i * 5, i * 5 + 4), 16);
        }
        return p;
    }

    /**
     * Shirt goes to slots 4, 10, 14 and 15, shorts to slots 12 and 13.
     */
    static short[] kit(int colourClass, int shirt, int shorts) {
        return new short[]{(short) colourClass, (short) shirt, (short) shirt, (short) shorts, (short) shorts, (short) shirt, (short) shirt};
    }
}
