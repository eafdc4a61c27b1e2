// Stand-in for the iFlytek native speech engine (com.iflytek.tts.TtsService): the JNI calls of
// the engine. No sound is made: JniSpeak keeps the text in sLastSpoken and returns after the
// time the speech would take (MS_PER_CHAR a character), or at once when JniStop ends it.
package com.iflytek.tts.TtsService;

import java.io.File;

public class Tts {
	public static final long MS_PER_CHAR = 20;

	// the text of the latest JniSpeak, and how many speeches began
	public static volatile String sLastSpoken;
	public static volatile int sSpeechCount = 0;
	// the resource file handed to JniCreate
	public static volatile String sResource;

	private static final Object sLock = new Object();

	// 0 when the resource file exists, -1 otherwise.
	public static int JniCreate(String resFilename) {
		sResource = resFilename;
		return new File(resFilename).exists() ? 0 : -1;
	}

	// Parameters only shape the voice, which is not produced here.
	public static int JniSetParam(int paramId, int value) {
		return 0;
	}

	// Blocks the calling thread while speaking.
	public static int JniSpeak(String text) {
		synchronized (sLock) {
			sSpeechCount++;
			sLastSpoken = text;
			try {
				sLock.wait(Math.max(1, (text == null ? 0 : text.length()) * MS_PER_CHAR));
			} catch (InterruptedException e) {
				// an interrupt ends the speech like JniStop
			}
		}
		return 0;
	}

	public static int JniStop() {
		synchronized (sLock) {
			sLock.notifyAll();
		}
		return 0;
	}
}
