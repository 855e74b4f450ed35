/**
 * Keeps whether sound is on, on at first; toggleSound flips it.
 */
public class Settings {
    private boolean soundEnabled = true;

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public void toggleSound() {
        soundEnabled = !soundEnabled;
    }
}
