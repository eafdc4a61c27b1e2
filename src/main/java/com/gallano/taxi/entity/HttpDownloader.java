/*
 * Downloads a URL on a background thread, either writing the bytes to a file through FileUtils or
 * decoding them into a Bitmap, and reports the outcome through two optional listeners. Both
 * download methods share the same listener pair, so one completion handler receives null after a
 * file download and a Bitmap after an image download. The listeners are read when the worker
 * thread finishes, not when the download starts, and every callback runs on that worker thread
 * rather than on the caller's.
 */
package com.gallano.taxi.entity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class HttpDownloader
{
	private OnCompletionListener completionListener;
	private OnErrorListener errorListener;
	private final String Tag="HttpDownloader";
	public boolean downloadFile(String FileUrl,String tarFilePath,String tarFileName)
	{
		// The existence check resolves tarFilePath alone against FileUtils.AppTempFilePath; if
		// that file exists, no thread is started and false is returned.
		File tmpfile=new File(FileUtils.AppTempFilePath,tarFilePath);
		if(tmpfile.exists()) return false;
		Log.e(Tag,FileUrl);
		Log.e(Tag,tarFilePath);
		Log.e(Tag,tarFileName);
		new Thread(new Runnable() 
		{			
			@Override
			public void run() 
			{
				try
				{
					URL url=new URL(FileUrl);
					HttpURLConnection connection=(HttpURLConnection)url.openConnection();
					InputStream in=connection.getInputStream();
					FileUtils.writeFileFromStream(tarFilePath, tarFileName, in);
					if(completionListener!=null)
					{
						// The result is null because the data went to disk rather than into
						// memory.
						completionListener.onCompletion(null);
					}					
				}
				catch (IOException e)
				{
					if(errorListener!=null)
					{
						errorListener.onError();
					}
				}				
			}
		}).start();
		// True only means the worker thread was started; success or failure arrives later through
		// the listeners.
		return true;		
	}
	
	public void getBitmapFromUrl(String ImgUrl)
	{
		new Thread(new Runnable() 
		{						
			@Override
			public void run() 
			{
				try
				{
					URL url=new URL(ImgUrl);
					URLConnection connection=url.openConnection();
					InputStream is =connection.getInputStream();
					BufferedInputStream bis=new BufferedInputStream(is);
					// BitmapFactory returns null when the bytes cannot be decoded, and that null
					// still goes to onCompletion rather than onError.
					Bitmap bitmap=BitmapFactory.decodeStream(bis);
					bis.close();					
					if(completionListener!=null)
					{
						completionListener.onCompletion(bitmap);
					}		
				}
				catch (MalformedURLException e)
				{
					// MalformedURLException is a subclass of IOException, so both branches report
					// the same onError.
					if(errorListener!=null)
					{
						errorListener.onError();
					}		
				}
				catch (IOException e)
				{
					if(errorListener!=null)
					{
						errorListener.onError();
					}
				}								
			}
		}).start();
	}
	public void setOnCompletionListener(OnCompletionListener listener)
	{
		this.completionListener=listener;
	}
	public void setOnErrorListener(OnErrorListener listener)
	{
		this.errorListener=listener;
	}
	public static interface OnCompletionListener
	{
		/**
		 * The result's type depends on the caller: null from downloadFile, or a Bitmap (possibly
		 * null) from getBitmapFromUrl.
		 */
		public void onCompletion(Object result);
	}
	public static interface OnErrorListener
	{
		public void onError();
	}
}
