package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's Sound (the phone's speaker; there is no audio device here):
 * it keeps the data it was given and whether it plays.
 */
public class Sound {
    byte[] data;
    int type;
    boolean playing;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    /**
     * The loop count is ignored and nothing is heard, unlike the Nokia Sound, which plays it.
     */
    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    public void release() {
        playing = false;
        data = null;
    }
}
