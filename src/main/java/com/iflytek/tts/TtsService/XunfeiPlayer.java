package com.iflytek.tts.TtsService;

import android.content.Context;

import java.io.File;

public class XunfeiPlayer {
	private volatile boolean isPlaying = false;
	// the thread of the latest Play(); Stop() clears it, so an older or stopped one neither speaks
	// nor reports completion
	private Thread worker;
	private XunfeiPlayerCallbackListener listener;
	
	public XunfeiPlayer(Context context){
		String resourcePath = context.getFilesDir() + File.separator + "resource.irf";
		Tts.JniCreate(resourcePath);                   
		Tts.JniSetParam(1, 1);
	}
	
	public synchronized void Play(final String ttsContent, final XunfeiPlayerCallbackListener listener){
		Stop();
		
		this.listener = listener;
		
		(worker = new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) { e.printStackTrace(); }
				
				synchronized (XunfeiPlayer.this) {
					if (worker != Thread.currentThread()) return;
					isPlaying = true;
				}
				Tts.JniSpeak(ttsContent);
				isPlaying = false;
				// read the field, which Stop() clears to suppress the callback
				XunfeiPlayerCallbackListener completed = null;
				synchronized (XunfeiPlayer.this) {
					if(worker == Thread.currentThread()) completed = XunfeiPlayer.this.listener;
				}
				if(completed != null) completed.onCompletion();
			}
		})).start();	
	}
	
	public synchronized void Stop(){
		// Clearing the listener and the worker suppresses onCompletion for the utterance being
		// stopped; Play sets them again afterwards.
		listener = null;
		worker = null;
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
