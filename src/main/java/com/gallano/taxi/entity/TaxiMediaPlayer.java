/*
 * Announces taxi orders one after another from the app's shared order list, using either a
 * recorded clip on disk or the text-to-speech engine. playByOrder picks the next order that has
 * not been announced and starts its output. The player's completion callback then speaks the
 * order's numbers, and the TTS completion callback moves on to the following index. The chain ends
 * when the index passes the list end. CurrentOrderId and CurrentState record progress, and every
 * change is broadcast as "update_ui_action" so the UI can refresh.
 */
package com.gallano.taxi.entity;

import android.app.Application;
import android.content.Context;
import android.media.MediaPlayer;

import com.gallano.taxi.R;
import com.gallano.taxi.app.MainApp;
import com.iflytek.tts.TtsService.Tts;
import com.iflytek.tts.TtsService.TtsEngine;
import com.iflytek.tts.TtsService.TtsEngineCallbackListener;

import java.io.File;
import java.io.IOException;

public class TaxiMediaPlayer implements
		TtsEngineCallbackListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	
	/**
	 * playLastest releases this player and replaces it, so later calls act on whichever instance
	 * is current.
	 */
	private MediaPlayer mediaPlayer = new MediaPlayer();
	private Context mContext;
	/**
	 * Index into the order list of the order being announced, or -1 when none; both completion
	 * callbacks read it to choose what to speak or which order comes next.
	 */
	private int CurrentOrderId;
	private PlayerState CurrentState;
	private MainApp mMainApp;
	
	public enum PlayerState
	{
		Playing, Stopped
	}
	
    public TaxiMediaPlayer(Application application)
    {
    	mMainApp = (MainApp)application;
    	mContext = application.getApplicationContext();
    	CurrentOrderId = -1;
    	CurrentState = PlayerState.Stopped;
    }
    
    /**
     * Plays one item without touching the queue state. For PUSH_ORDER, a file from the app audio
     * folder starts once prepared, and with no completion listener nothing follows it. For
     * WEIXIN_ORDER, the text is spoken and the engine is only stopped at the end. Other types do
     * nothing.
     */
    public void play(String audioName, OrderInfo.OrderType orderType){
    	
    	switch (orderType) {
		case PUSH_ORDER:
		{
			try 
			{
				mediaPlayer.reset();
				mediaPlayer.setDataSource(FileUtils.AppAudioFilePath+File.separator+audioName);
				mediaPlayer.setOnPreparedListener(this);
				mediaPlayer.setOnCompletionListener(null);
				mediaPlayer.setOnErrorListener(null);
				mediaPlayer.prepareAsync();
			}
			catch (IllegalArgumentException e) {
				
			}
			catch (IllegalStateException e) {
				
			}
			catch (IOException e) {
				
			}
			break;
		}
		case WEIXIN_ORDER:
		{
			TtsEngine.getInstance().Play(audioName, new TtsEngineCallbackListener(){
				@Override
				public void onCompletion() {
					TtsEngine.getInstance().Stop();
				}});
			break;
		}
		default:
			break;
		}
    }
    
    public PlayerState getState(){
    	return this.CurrentState;
    }
    
    public int getId(){
    	return this.CurrentOrderId;
    }
    
    public void playByOrder(int id)
    {
    	// An id equal to the list size is how the chain ends: the else branch returns to stopped
    	// with id -1.
    	if (mMainApp.getAppData().mOrderList.size() > id && id >= 0)
    	{
    		OrderInfo order = mMainApp.getAppData().mOrderList.get(id);
    		// An already announced order is skipped by recursing to id + 1, so a run of played
    		// orders is passed over until an unplayed one or the end is reached.
    		if (order.isReferencedAudioPlayed)
    		{
    			playByOrder(id + 1);
    			return;
    		}
	    	// Both outputs are silenced first so the previous announcement does not run on under
	    	// the new one.
	    	TtsEngine.getInstance().Stop();
	    	mediaPlayer.stop();
	        mediaPlayer.reset();
	        
	        CurrentOrderId = id;
	        if(order.order_type == OrderInfo.OrderType.PUSH_ORDER){
	        	String wavPath = FileUtils.AppTempFilePath+File.separator+order.audio_name;
	        	// With no clip on disk, the details are spoken at once. Distance is in metres and
	        	// is shown in km to one decimal, e.g. 1500 gives 1.5. A nonzero price_plus puts
	        	// the added price first.
	        	if(order.audio_name.length() == 0 || !FileUtils.isFileExists(wavPath))
	        	{
	        		if (order.price_plus != 0)
	        			TtsEngine.getInstance().Play(String.format("加价%d元，愿等%d分钟，距离%.1f公里", order.price_plus, order.time_plus, order.user_distance/1000.0), this);
	        		else
	        			TtsEngine.getInstance().Play(String.format("愿等%d分钟，距离%.1f公里", order.time_plus, order.user_distance/1000.0), this);
	        	} 
	        	else {
	        		// With a clip, the file plays first, and its completion,
	        		// onCompletion(MediaPlayer), then speaks the details.
	        		try 
					{
		        		mediaPlayer.setDataSource(wavPath);
		    			mediaPlayer.prepareAsync();
		    			mediaPlayer.setOnPreparedListener(this);
		    			mediaPlayer.setOnCompletionListener(this);
		    			mediaPlayer.setOnErrorListener(this);
					}
		    		// A file the player cannot open is passed over as if it had ended: the numbers
		    		// are spoken and the queue goes on.
		    		catch (IllegalArgumentException e) 
		    		{
		    			onCompletion(mediaPlayer);
		    		}
					catch (IllegalStateException e) 
					{
						onCompletion(mediaPlayer);
					}
					catch (IOException e) 
					{
						onCompletion(mediaPlayer);
					}
				}
	        } else if(order.order_type == OrderInfo.OrderType.WEIXIN_ORDER)
	        {
	        	String content = String.format("%s，距离%.1f公里", order.user_msg, order.user_distance/1000.0);
	        	TtsEngine.getInstance().Play(content, this);
	        } else if(order.order_type == OrderInfo.OrderType.PUSH_GIFT)
	        {
	        	TtsEngine.getInstance().Play("抢红包啦", this);
	        }
	        
	        // The engine's onCompletion later sets this back to Stopped and moves on to id + 1.
	        CurrentState = PlayerState.Playing;
	        AppUtils.sendBroadcast(mContext, "update_ui_action");
	        // Marks each order from 0 through id as played, e.g. id 2 marks 0, 1 and 2.
	        for (int i = 0; i != id + 1; ++i)
	        {
	        	mMainApp.getAppData().mOrderList.get(i).isReferencedAudioPlayed = true;
	        }
    	}
    	else
    	{
    		CurrentOrderId = -1;
    		CurrentState = PlayerState.Stopped;
    		AppUtils.sendBroadcast(mContext, "update_ui_action");
    	}
    }
    
    public void playLastest(){
    	// Does nothing while an announcement is playing.
    	if (CurrentState == PlayerState.Stopped) {
    		mediaPlayer.release();
    		// Plays the bundled new-order sound; when it ends, the last order in the list is
    		// announced.
    		mediaPlayer = MediaPlayer.create(mContext, R.raw.anyi_new_order);
    		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) 
				{
					playByOrder(mMainApp.getAppData().mOrderList.size()-1);
				}
			});
			mediaPlayer.start();
			CurrentState = PlayerState.Playing;
    	}
    }
    
    /**
     * Halts both outputs and clears the current order, so no completion callback continues the
     * chain from a stale index.
     */
    public void stop(){
		mediaPlayer.stop();
        mediaPlayer.reset();
        TtsEngine.getInstance().Stop();
		CurrentOrderId = -1;
		CurrentState = PlayerState.Stopped;
		AppUtils.sendBroadcast(mContext, "update_ui_action");
    }

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) 
	{
		// Puts the player back to idle so a later setDataSource is accepted.
		mp.reset();
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Also called directly when a clip cannot be opened. The reset lets the player take a new
		// source. Passing this as the TTS listener makes the queue advance once speaking ends.
		mp.reset();
		
		if (mMainApp.getAppData().mOrderList.size() > CurrentOrderId && CurrentOrderId >= 0)
		{
			int time_plus = mMainApp.getAppData().mOrderList.get(CurrentOrderId).time_plus;
			int price_plus = mMainApp.getAppData().mOrderList.get(CurrentOrderId).price_plus;
			double user_distance = mMainApp.getAppData().mOrderList.get(CurrentOrderId).user_distance;
			
			if (price_plus != 0)
			{
				TtsEngine.getInstance().Play(String.format("加价%d元，愿等%d分钟，距离%.1f公里", price_plus, time_plus, user_distance/1000.0), this);
			}
			else
			{
				TtsEngine.getInstance().Play(String.format("愿等%d分钟，距离%.1f公里", time_plus, user_distance/1000.0), this);
			}
		}
		else
		{
			// No valid current order, so speech is halted and the state returns to stopped.
			Tts.JniStop();
			CurrentOrderId = -1;
			CurrentState = PlayerState.Stopped;
			AppUtils.sendBroadcast(mContext, "update_ui_action");
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
	}

	@Override
	public void onCompletion() {
		Tts.JniStop();
		CurrentState = PlayerState.Stopped;
		AppUtils.sendBroadcast(mContext, "update_ui_action");
		
		playByOrder(CurrentOrderId + 1);
	}
}
