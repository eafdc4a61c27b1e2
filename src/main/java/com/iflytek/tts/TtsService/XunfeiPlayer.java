package com.iflytek.tts.TtsService;

import android.content.Context;

import java.io.File;

public class XunfeiPlayer {
	private boolean isPlaying = false;
	private XunfeiPlayerCallbackListener listener;
	
	public XunfeiPlayer(Context context){
		String f = context.getFilesDir() + File.separator + "resource.irf";
		Tts.JniCreate(f);                   
		Tts.JniSetParam(1, 1);
	}
	
	public void Play(final String ttsContent, final XunfeiPlayerCallbackListener listener){
		Stop();
		
		this.listener = listener;
		
		(new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) { e.printStackTrace(); }
				
				isPlaying = true;
				Tts.JniSpeak(ttsContent);
				isPlaying = false;
				// read the field, which Stop() clears to suppress the callback
				if(XunfeiPlayer.this.listener != null) XunfeiPlayer.this.listener.onCompletion();
			}
		})).start();	
	}
	
	public void Stop(){
		// Clearing the listener suppresses onCompletion for the utterance being stopped; Play sets
		// it again afterwards.
		listener = null;
		Tts.JniStop();
		
		while(isPlaying){
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) { e.printStackTrace(); }
		}
		
		AudioData.Release();
		
		// Play calls Stop instead of Prepare, so audio is prepared again here for the next
		// utterance.
		AudioData.Prepare();
	}
	
	public interface XunfeiPlayerCallbackListener{
		void onCompletion();
	}
}
