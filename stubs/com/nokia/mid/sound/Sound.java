package com.nokia.mid.sound;

/**
 * Stand-in for the phone's tone player of the Nokia UI API, which no registry serves. It keeps the
 * tone data it is given; play and stop do nothing, as there is no tone hardware in the host.
 */
public class Sound {
    public static final int FORMAT_TONE = 1;

    private final byte[] data;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    /**
     * loops is ignored here, while the Nokia Sound plays the tone that many times.
     */
    public void play(int loops) {
    }

    public void stop() {
    }
}
