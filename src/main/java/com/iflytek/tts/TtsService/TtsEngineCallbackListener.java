/*
 * One-method callback that TtsEngine calls when speech ends without being stopped.
 */
package com.iflytek.tts.TtsService;

public interface TtsEngineCallbackListener {
	void onCompletion();
}
