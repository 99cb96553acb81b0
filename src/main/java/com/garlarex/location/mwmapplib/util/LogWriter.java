/*
 * Drains log lines from a queue on one background thread and appends them to the file chosen by
 * the Logger it is given. Callers add each line with enqueue, which prefixes a timestamp and
 * thread info. run polls the queue and hands each line to writeToFile. writeToFile checks for a
 * date rollover, reopens the writers when the file changed or a header is pending, writes device
 * and system info after a file change, then writes the line. The Logger holds the shared state:
 * current file, current date, and the changed and pending flags.
 */
package com.garlarex.location.mwmapplib.util;

import android.util.Log;

import com.garlarex.location.mwmapplib.prefs.AppPreferences;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

public class LogWriter implements Runnable{

	private final static String TAG = "LoggerAssist ";
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
	private static SimpleDateFormat timestampFormat = new SimpleDateFormat("MM/dd/yyyy_HH-mm-ss", Locale.ENGLISH);
	private static SimpleDateFormat dayFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
	private BlockingDeque<String> queue;
	private FileWriter fileWriter;
	private BufferedWriter bufferedWriter;
	private final static long POLL_TIMEOUT_MS = 60000L;
	private Logger logger;
	/**
	 * volatile so that stop, called from another thread, is seen by the loop in run, which exits
	 * once its current poll returns.
	 */
	private volatile boolean stopped = false;
	public LogWriter(Logger logger) {
		// Created without a capacity, so offerLast in enqueue fails only when Integer.MAX_VALUE
		// lines are waiting.
		queue = new LinkedBlockingDeque<String>();
		
		this.logger = logger;
	}
	
	private void writeToFile(String id, String msg){
		Log.e(TAG, "Wrting with thread id: "+ AppHelper.getThreadInfo());
		try{
			this.checkRollover();
			//ensure that the most recent current log file is used
			File logFile = logger.getCurrentLogFile();
			// The writers are reopened in append mode, so any existing content of a reused file is
			// kept.
			if(logger.isFileChanged() || logger.isHeaderPending()){
				this.closeWriters();
				fileWriter = new FileWriter(logFile, true);
				bufferedWriter = new BufferedWriter(fileWriter);
				logger.setHeaderPending(false);
			}
			
			// Check that card is mounted
			if(logger.getStorageRoot().canWrite() && 
					fileWriter != null && bufferedWriter != null){
				
				// Only fileChanged brings the device and system header; a pending header alone
				// just reopens the writers, since only headerPending is cleared above.
				if( logger.isFileChanged()  ){
					String deviceInfo = AppHelper.buildDeviceInfo(AppPreferences.getInstance().getContext());
					String sysInfo = AppHelper.getSystemStateWithProcesses(AppPreferences.getInstance().getContext());
					String str = this.getTimestamp() +" " + id + " " + deviceInfo  + "\n";
					bufferedWriter.append(str);
					str = this.getTimestamp() +" " + id + " " + sysInfo  + "\n";
					bufferedWriter.append(str);
					logger.setFileChanged(false);
				}
				
				String msgString = msg  + "\n";
				bufferedWriter.append(msgString);
				// Flushing after each line puts the message on disk now rather than when the
				// buffer fills.
				bufferedWriter.flush();
			}
			
		}catch(Exception e){
			Log.e(TAG, "Could not write file " + e.getMessage());
		}
	}

	/**
	 * Points the logger at a new log file for today's date.
	 */
	private void rotateFile(){
		String timeStamp = this.getDateString();
		// Removes the slashes, so MM/dd/yyyy becomes MMddyyyy.
		String dateString = timeStamp.replaceAll("/","");
		
		// The name joins the prefix, user key, account key and date with underscores, e.g.
		// MWMApp_Log_default_default_ followed by the date digits and .txt.
		File newFileName = new File(logger.getLogDir(), logger.LOG_FILE_PREFIX + Logger.UNDERSCORE + logger.getUserKey() + Logger.UNDERSCORE + logger.getAccountKey() +  Logger.UNDERSCORE  + dateString + ".txt");
		logger.setCurrentLogFile(newFileName);
		logger.setFileChanged(true);
	}

	/**
	 * If the current log file does not exist or the date has changed
	 * then rotate the log.
	 */
	private void checkRollover(){
		String todayDateString = this.dayFormat.format(new Date()).replaceAll("/","");
		File f = logger.getCurrentLogFile();
		if( f == null  || !f.exists() ){
			rotateFile();
			logger.setCurrentDate(todayDateString);
		} else {
			//If we are still on the same day, then we do not need to rotate
			if( logger.getCurrentDate() == null || logger.getCurrentDate().equalsIgnoreCase( todayDateString ) ){
				return;
			} else {
				rotateFile();
				logger.setCurrentDate(todayDateString);
			}
		}
	}
	
	/**
	 * Each reference is nulled only if its close succeeded.
	 */
	private void closeWriters(){
		if  ( bufferedWriter != null ){
			try{
				bufferedWriter.close();
				bufferedWriter = null;
			}catch(IOException e){
				Log.e(TAG, "Error closing outstream. Cause: " + e.getMessage());
			}
		}
		if ( fileWriter != null ){
			try{
				fileWriter.close();
				fileWriter = null;
			}catch( IOException e){
				Log.e(TAG, "Error closing filewriter. Cause: " + e.getMessage());
			}
		}
	}
	
	public void stop() {
		stopped = true;
		this.closeWriters();
	}

	public void enqueue(String msg) {
		
		String ts = this.getTimestamp();
		String threadInfo = AppHelper.getThreadInfo();
		// Stored line format: timestamp, space, thread info, space, message.
		if(queue.offerLast(ts+ " " + threadInfo + " " + msg) ){
			Log.i(TAG, "Added log message to queue");
		} else {
			Log.e(TAG, "Log queue full.");
		}
		
	}
	/**
	 * Formats the current date and time as a timestamp. Callers on any thread share the one
	 * formatter, so it is used by one at a time.
	 * 
	 * @return String timestamp the timestamp
	 */
	public String getTimestamp() {
		synchronized (timestampFormat) {
			return timestampFormat.format(new Date());
		}
	}            
	
	public String getDateString() {
		return dateFormat.format(new Date());
	}            

	@Override
	public void run() {
		while(!stopped) {
			try {
				// The timed wait rechecks stopped at least once a minute while the queue is empty.
				String value = queue.poll(POLL_TIMEOUT_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
				if(value != null) {
					this.writeToFile(Logger.TAG_PREFIX,value);
				}
			} catch (Throwable e) {
				Log.e(TAG, "Error writing log file. Cause: " + ExceptionUtils.messageOrStackTrace(e));
			}
		}
		// Lines still queued at stop are dropped, not written.
		if(queue != null) {
			queue.clear();
		}
	}
}
