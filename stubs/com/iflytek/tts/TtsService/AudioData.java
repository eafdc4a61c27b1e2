// Stand-in for the iFlytek native speech engine (com.iflytek.tts.TtsService): the audio output
// the engine speaks into. No sound is made here; it only keeps whether the output is open.
package com.iflytek.tts.TtsService;

public class AudioData {
	public static volatile boolean sPrepared = false;

	public static void Prepare() {
		sPrepared = true;
	}

	public static void Release() {
		sPrepared = false;
	}
}
