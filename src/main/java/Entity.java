/**
 * A player, an official or the ball: what the screen draws and the speeds the state moves it by.
 */
public class Entity {
    int posX, posY, direction, frame, status, action, counter, offsetX, offsetY;
    boolean highlighted;
    int[] airState = new int[1];
    int[] carry = new int[3];
    /**
     * Per-tick speeds in x units; MatchState scales moves along y by 5/3.
     */
    int speedX, speedY, speedZ;
}
