package com.nokia.mid.sound;

/**
 * Stand-in for the phone's sound device, which no registry serves. It has only the members the
 * game calls and plays nothing: play prints which tone of how many bytes it would play.
 */
public class Sound {

	public static final int FORMAT_TONE = 1;

	private final byte[] data;

	public Sound(byte[] data, int type) {
		this.data = data;
	}

	public void play(int loop) {
		System.out.println("Sound: tone of " + data.length + " bytes, played " + loop + " time(s)");
	}
}
