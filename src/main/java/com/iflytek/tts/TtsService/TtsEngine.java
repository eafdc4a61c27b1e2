package com.iflytek.tts.TtsService;

public class TtsEngine {
	private static final TtsEngine sInstance  = new TtsEngine();
	
	public static TtsEngine getInstance(){ return sInstance; }
	
	private final String TtsPath = "/data/data/com.gallano.taxi/files/resource.irf";
	
	private volatile boolean isPlaying = false;
	// the thread of the latest Play(); Stop() clears it, so an older or stopped one neither speaks
	// nor reports completion
	private Thread worker;
	
	private String ttsContent;
	private TtsEngineCallbackListener listener;
	
	private SuspendType type = SuspendType.Naturally;
	
	public TtsEngine(){
		Tts.JniCreate(TtsPath);                   
		Tts.JniSetParam(1, 1);
	}
	
	public synchronized void Play(String str, TtsEngineCallbackListener listener){
		// Stopping first blocks until any running JniSpeak returns, then releases audio before it
		// is prepared again.
		Stop();
		
		AudioData.Prepare();
		
		ttsContent = str;
		this.listener = listener;
		type = SuspendType.Naturally;
		
		(worker = new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) { e.printStackTrace(); }
				
				synchronized (TtsEngine.this) {
					if (worker != Thread.currentThread()) return;
					isPlaying = true;
				}
				Tts.JniSpeak(ttsContent);
				isPlaying = false;
				// Stop() sets type to Forced, so a stopped utterance skips onCompletion; only a
				// run that ends without Stop() or a later Play() reports completion.
				TtsEngineCallbackListener completed = null;
				synchronized (TtsEngine.this) {
					if(type == SuspendType.Naturally && worker == Thread.currentThread()) completed = TtsEngine.this.listener;
				}
				if(completed != null) completed.onCompletion();
			}
		})).start();
	}
	
	public synchronized void Stop(){
		type = SuspendType.Forced;
		worker = null;
		Tts.JniStop();
		
		// Waits for the speaking thread to clear isPlaying after JniSpeak returns.
		while(isPlaying){
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) { e.printStackTrace(); }
		}
		
		AudioData.Release();
	}
	
	enum SuspendType{
		Naturally,
		Forced
	}
}
