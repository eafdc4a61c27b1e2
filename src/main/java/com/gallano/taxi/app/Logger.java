/*
 * Sends app log text to the Android log as warnings under one fixed tag, gated by the outputLog
 * flag on a lazily created shared instance.
 */
package com.gallano.taxi.app;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

//////////////////////////////
//类名：Logger
//说明：
//1、封装日志
//2、是否输出至控制台屏幕
//////////////////////////////
public class Logger {
	// 全局变量
	private static final String LOG_TAG 		= "TEST"; //日志标签定义
	private static Logger		g_Log 			= null;

	// 属性
	public boolean outputLog 	= true; //是否输出日志

	// 获取单例
	public static final Logger getLog() {
		if (g_Log == null){
			g_Log = new Logger();
		}
		return g_Log;
	}
	
	public Logger(){
		
	}
	
	// 日志输出
	public static void Log(String data) {
		// The flag is read on every call, so setting outputLog to false on the getLog() instance
		// silences all later Log and LogException output.
		if(getLog().outputLog){
			Log.w(LOG_TAG, data);
		}
	}
	
    public static void LogException(String tagName, Exception e){
        try{
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            // The stack trace is printed into a string so it can pass through the same gated Log
            // call as the message line.
            e.printStackTrace(pw);
            Log(tagName + " ERROR:" + e.getMessage());
            Log("\r\n" + sw.toString() + "\r\n");
        }catch(Exception ex){
            Log(tagName + " bad getErrorInfoFromException");
        }
    }
	

}
