/*
 * Plays two texts back to back on the TtsEngine singleton and expects only one utterance added to
 * Tts.sSpeechCount and only the second text's completion callback; then a Play followed at once by
 * Stop, on the engine and on a new XunfeiPlayer, must add neither a speech nor a callback.
 */
package com.iflytek.tts.TtsService;

import static org.junit.Assert.assertEquals;

import com.gallano.taxi.Jobs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The speech players that announce orders: a newer Play or a Stop ends an older utterance. */
@RunWith(RobolectricTestRunner.class)
public class TtsEngineTest {

	@Test
	public void aLaterPlayOrAStopCancelsTheUtteranceNotYetSpoken() throws Exception {
		List<String> completed = new CopyOnWriteArrayList<String>();
		// A baseline, since the counter is static and other tests also speak.
		int speeches = Tts.sSpeechCount;
		TtsEngine engine = TtsEngine.getInstance();
		engine.Play("first", () -> completed.add("first"));
		engine.Play("second", () -> completed.add("second"));
		Thread.sleep(800);
		assertEquals(speeches + 1, Tts.sSpeechCount);
		assertEquals(Arrays.asList("second"), completed);

		engine.Play("stopped", () -> completed.add("stopped"));
		engine.Stop();
		XunfeiPlayer player = new XunfeiPlayer(Jobs.app());
		player.Play("stopped too", () -> completed.add("stopped too"));
		player.Stop();
		Thread.sleep(500);
		assertEquals(speeches + 1, Tts.sSpeechCount);
		assertEquals(Arrays.asList("second"), completed);
	}
}
