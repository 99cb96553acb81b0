package com.garlarex.location.mwmapplib.util;

import android.os.Environment;
import android.util.Log;

import com.garlarex.location.mwmapplib.prefs.AppPreferences;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide file logger. Every level method always writes to logcat, but it queues the message
 * for the log file only when logLevel is at or below that call's level.
 */
public class Logger {

	/**
	 *  The log tag under which the log statements are written to logcat.
	 */
	public static String TAG_PREFIX = "MWM ";



	/* Define the Log levels. */
	public static int VERBOSE = 1, DEBUG = 2, INFO = 3, WARN = 4, ERROR = 5;

	private static volatile Logger INSTANCE;

	private static SimpleDateFormat nameDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
	
	public static final char BRACE_OPEN = '{';
	public static final char BRACE_CLOSE = '}';
	
	/**
	 * Until setLogLevel lowers it, only warn and error calls reach the file. Lower numbers let
	 * more through.
	 */
	private static int logLevel = WARN;

	public final static char UNDERSCORE = '_';

	/** 
	 * prefix String in the log file name. 
	 */
	public final static String LOG_FILE_PREFIX = "MWMApp_Log";

	/** 
	 * The storage root directory.
	 */
	private File storageRoot;

	/** 
	 * The <code>log</code>'s root directory.
	 */
	private File logDir;


	/**
	 * The <code>log</code>'s file for the current instance of the application.
	 */
	private File currentLogFile;

	/**
	 * The slashes are stripped so the value can sit in a file name ("MM/dd/yyyy" becomes
	 * "MMddyyyy"). LogWriter compares it with today's value to decide when to rotate.
	 */
	private String currentDate = nameDateFormat.format(new Date()).replaceAll("/", "");

	/** 
	 * The user part of the log directory and log file name.
	 */
	private String userKey = "default";

	private String accountKey = "default";


	/**
	 * Indicator that the log file is new or rotated.  If <code>fileChanged</code>, the
	 * headers are required.
	 */
	private boolean fileChanged;

	/**
	 * Set when an existing file is picked up again. LogWriter then reopens its writers and clears
	 * the flag.
	 */
	private boolean headerPending;

	private LogWriter writer;

	private ExecutorService executor;

	/**
	 * The log file must be resolved before the writer starts, because its first write reads
	 * currentLogFile. A single worker thread keeps file writes in queue order.
	 */
	private Logger() {
		this.initLogFile();
		writer =new LogWriter(this);
		executor = Executors.newFixedThreadPool(1);
		executor.execute(writer);

		writer.enqueue("Initializing logs on app restart...");
		writer.enqueue(AppHelper.buildDeviceInfo(AppPreferences.getInstance().getContext()));
		writer.enqueue(AppHelper.getSystemStateWithProcesses(AppPreferences.getInstance().getContext()));
		// Runs after the startup messages are queued. Only the two most recently modified entries
		// in logDir survive.
		this.deleteOldLogs();
	}


	/**
	 * Re-resolves the directory and file name, so changed user or account keys take effect for
	 * later writes.
	 */
	public static void reinitialize() {
		Logger.getInstance().initLogFile();
		Logger.getInstance().deleteOldLogs();
	}
	public static void setLogLevel(int lvl) {
		logLevel = lvl;
	}

	public static void error(String msg) {
		Log.e(TAG_PREFIX, msg);
		if(logLevel <= ERROR)
			Logger.getInstance().writer.enqueue(msg);
	}
	public static void error(String msg, String ...inserts) {
		msg = formatMessage(msg,inserts);
		Log.e(TAG_PREFIX, msg);
		if(logLevel <= ERROR)
			Logger.getInstance().writer.enqueue(msg);
	}

	public static void purgeOldLogs() {
		Logger.getInstance().deleteOldLogs();
	}

	public static void warn(String msg) {
		Log.w(TAG_PREFIX, msg);
		if(logLevel <= WARN)
			Logger.getInstance().writer.enqueue(msg);
	}
	public static void warn(String msg, String ...inserts) {
		msg = formatMessage(msg,inserts);
		Log.w(TAG_PREFIX, msg);
		if(logLevel <= WARN)
			Logger.getInstance().writer.enqueue(msg);
	}

	public static void markHeaderPending() {
		Logger.getInstance();
		Logger.getInstance().setHeaderPending(true);
	}

	public static void info(String msg) {
		Log.i(TAG_PREFIX, msg);
		if(logLevel <= INFO)
			Logger.getInstance().writer.enqueue(msg);
	}
	public static void info(String msg, String ...inserts) {
		msg = formatMessage(msg,inserts);
		Log.i(TAG_PREFIX, msg);
		if(logLevel <= INFO)
			Logger.getInstance().writer.enqueue(msg);
	}

	/**
	 * Stops the writer loop and interrupts its pending poll. Any failure here is ignored. Messages
	 * still queued are dropped when the loop exits.
	 */
	public static void shutdown() {
		if(Logger.getInstance().executor != null) {
			try {
				Logger.getInstance().writer.stop();
				Logger.getInstance().executor.shutdownNow();
			} catch(Exception e) {
			}
		}
	}

	public static void verbose(String msg) {
		Log.v(TAG_PREFIX, msg);
		if(logLevel <= VERBOSE)
			Logger.getInstance().writer.enqueue(msg);
	}
	public static void verbose(String msg, String ...inserts) {
		msg = formatMessage(msg,inserts);
		Log.v(TAG_PREFIX, msg);
		if(logLevel <= VERBOSE)
			Logger.getInstance().writer.enqueue(msg);
	}

	public static void debug(String msg) {
		Log.d(TAG_PREFIX, msg);
		if(logLevel <= DEBUG)
			Logger.getInstance().writer.enqueue(msg);
	}
	public static void debug(String msg, String ...inserts) {
		msg = formatMessage(msg,inserts);
		Log.d(TAG_PREFIX, msg);
		if(logLevel <= DEBUG)
			Logger.getInstance().writer.enqueue(msg);
	}

	public static File getLogDirectory() {
		return Logger.getInstance().resolveLogDir();
	}

	/**
	 * Replaces each "{}" with the next insert, left to right. A backslash before "{" is removed,
	 * and the brace is kept without using an insert. Copying stops at the first "{" not followed
	 * by "}", or when the inserts run out; the rest is appended unchanged. For example, ("a {} b
	 * {}", "1") gives "a 1 b {}". A null msg returns null, and null or empty inserts return msg as
	 * is.
	 */
	public static String formatMessage(String msg, String ... inserts) {
		String formatString = null;
		if(msg == null) {
			return formatString;
		}
		int length = msg.length() ;
		int idx;
		char prevChar ='x', nextChar ='x';
		int startAt = 0;
		int currentidx = 0;

		idx = msg.indexOf(BRACE_OPEN);
		// create string buffer with extra(50) initial
		// capacity to avoid it being allocated again when append
		StringBuffer formatBuf = new StringBuffer(msg.length() + 50);
		if (inserts != null) {
			while(currentidx < inserts.length) {
				idx = msg.indexOf(BRACE_OPEN, startAt);
				// A "{" as the last character cannot start a placeholder, so it is handled like no
				// brace at all.
				if (idx == -1 || idx+1 == length) {
					if (startAt != 0) {
						formatBuf.append(msg.substring(startAt, msg.length()));
						msg = formatBuf.toString();
					}
					return msg;
				}
				nextChar = msg.charAt(idx+1);
				if (idx > 0) {
					prevChar =  msg.charAt(idx-1);
				}
				boolean escaped = prevChar == '\\';
				if (escaped) {
					// remove the \ and insert {
					// copy over any string before it
					currentidx--; // we need to process the same param in next iteration
					formatBuf.append(msg.substring(startAt, idx-1));
					formatBuf.append(BRACE_OPEN);
					startAt = idx+1;
				} else 
					if (nextChar == BRACE_CLOSE) {
						// copy over any string before it
						formatBuf.append(msg.substring(startAt, idx));
						formatBuf.append(inserts[currentidx]);
						startAt = idx+2;
					} else {
						formatString = formatBuf.append(msg.substring(startAt, msg.length())).toString();
						return formatString;
					}
				currentidx++;
			}
		}
		formatString = formatBuf.append(msg.substring(startAt, msg.length())).toString();
		return formatString;
	}


	/**
	 * The instance is created lazily on first use of any static method. Creating it also starts
	 * the writer thread and queues the startup messages.
	 */
	private static Logger getInstance() {
		if (INSTANCE == null) {
			synchronized (Logger.class) {
				if (INSTANCE == null) {
					INSTANCE = new Logger();
				}
			}
		}
		return INSTANCE;
	}


	/**
	 * Sets up or re-acquires the path to the logfile.
	 * 
	 * Uses the current instance storage root.
	 * Checks for an existing file; use that file if it was
	 * created on the current date.
	 */
	private void initLogFile() { 

		this.setStorageRoot(Environment.getExternalStorageDirectory());

		String timeString = this.getCurrentTimestamp();
		String dateString = timeString.replaceAll("/","");
		createLogDirectory();

		boolean newFile = true;
		// A fresh name for today is built only when the known file has since been deleted.
		// Otherwise, including on the first call when currentLogFile is null, the directory is
		// searched for a file dated today.
		if ( currentLogFile != null && !currentLogFile.exists()){
			currentLogFile = new File(logDir, LOG_FILE_PREFIX + UNDERSCORE + userKey + UNDERSCORE + this.accountKey + UNDERSCORE + dateString + ".txt");
		} else {

			File files[] = resolveLogDir().listFiles();

			boolean foundActiveLog = false;

			if ( files != null && files.length > 0  ){
				for ( File f: files  ){

					if (f.isFile()) {
						String name = f.getName();
						String[] tokens = name.split("_");						
						if (tokens.length > 0 && tokens[tokens.length-1].length() >= 4) {
							// The last "_" segment without its four-character ".txt" is taken as
							// the date. For example, "MWMApp_Log_default_default_MMddyyyy.txt"
							// yields "MMddyyyy".
							String acc = tokens[tokens.length-1].substring(0, tokens[tokens.length-1].length() - 4);
							if (acc != null)
							{
								if (acc.equalsIgnoreCase(dateString)) {
									currentLogFile = f;
									foundActiveLog = true;
									// Reusing a file needs the writer to reopen it in append mode.
									// Headers are not repeated, because newFile becomes false.
									setHeaderPending(true);
									break;
								}
							}
						}
					}
				}
			}

			if (!foundActiveLog) {
				currentLogFile = new File(logDir, LOG_FILE_PREFIX + UNDERSCORE + userKey + UNDERSCORE + this.accountKey + UNDERSCORE + dateString + ".txt");
			} else {
				newFile = false;
			}
		}
		// True makes the writer write the device and system headers before the next message.
		this.setFileChanged(newFile);
	}


	/**
	 * creates the log directory on the SDcard or the phone storage if one is not found.
	 */
	private void createLogDirectory() {
		File logdir = resolveLogDir();
		logdir.mkdirs();
	}	
	
	private void deleteOldLogs(){
		if(logDir != null){
			if( logDir.isDirectory() && logDir.exists()){
				File[] files = logDir.listFiles();
				if(files!=null && files.length>0){
					Arrays.sort(files, new Comparator<File>() {
						private int compareByModified(File f1, File f2) {
							long diff = f2.lastModified() - f1.lastModified();
							// The sign is derived from the long difference rather than cast to
							// int, so large gaps in modification time cannot overflow. The sort is
							// newest first.
							return diff > 0 ? 1 : diff < 0 ? -1 : 0;
						}
						public int compare(File o1, File o2) {
							return compareByModified(o1, o2);
						}
					});
					// keep only the two most recently modified files
					for(int i=0;i<files.length;i++){
						if(i>=2)
							files[i].delete();
					}
				}
			}
		}

	}


	// setters
	/**
	 * @param currentLogFile the currentLogFile to set
	 */
	public void setCurrentLogFile(File currentLogFile) {
		this.currentLogFile = currentLogFile;
	}

	public void setFileChanged(boolean fileChanged) {
		this.fileChanged = fileChanged;
	}

	/**
	 * @param logDir the logDir to set
	 */
	public void setLogDir(File logDir) {
		this.logDir = logDir;
	}

	/**
	 * @param headerWritten the headerPending flag to set
	 */
	public void setHeaderPending(boolean headerWritten) {
		this.headerPending = headerWritten;
	}

	/**
	 * @param storageRoot the storageRoot to set
	 */
	public void setStorageRoot(File storageRoot) {
		this.storageRoot = storageRoot;
	}

	/**
	 * Returns the level 0 log directory  for the application.
	 * Once registered, this directory is under the user's directory.
	 */
	public File resolveLogDir(){
		// Side effect: updates userKey and accountKey when registered. Unregistered, or on any
		// exception, the directory is the app directory root; registered, it is a subdirectory
		// named by the user id.
		try{
			AppPreferences appPrefs = AppPreferences.getInstance();
			if (!appPrefs.isRegistered())
			{
				this.logDir = new File(AppHelper.getAppDirectoryPath());
			}
			else
			{
				this.userKey = appPrefs.getUserId();
				this.accountKey = appPrefs.getEnterpriseId();
				this.logDir = new File( AppHelper.getAppDirectoryPath() + File.separatorChar + userKey  );
			}
		}catch(Exception e)
		{
			this.logDir = new File(AppHelper.getAppDirectoryPath());
		}
		return this.logDir;
	}

	public void setAccountKey(String key){
		this.accountKey = key;
	}

	/**
	 * Formats today's date as a timestamp.
	 * 
	 * @return String timestamp the timestamp
	 */
	public String getTimestamp() {
		return dateFormat.format(new Date());
	}            

	/**
	 * @param userKey the userKey to set
	 */
	public void setUserKey(String userKey) {
		this.userKey = userKey;
	}


	/**
	 * Formats a timestamp for use in file names
	 * 
	 * @return String timestamp the timestamp
	 */
	public String getCurrentTimestamp() {
		return dateFormat.format(new Date());
	}            

	/**
	 * @param currentDate the currentDate to set
	 */
	public void setCurrentDate(String currentDate) {
		this.currentDate = currentDate;
	}


	/**
	 * @return the currentLogFile
	 */
	public File getCurrentLogFile() {
		return currentLogFile;
	}


	/**
	 * @return the userKey
	 */
	public String getUserKey() {
		return userKey;
	}

	/**
	 * @return the accountKey
	 */
	public String getAccountKey() {
		return accountKey;
	}

	/**
	 * @return the logDir
	 */
	public File getLogDir() {
		return logDir;
	}

	/**
	 * @return the currentDate
	 */
	public String getCurrentDate() {
		return currentDate;
	}

	/**
	 * @return the storageRoot
	 */
	public File getStorageRoot() {
		return storageRoot;
	}


	/**
	 * @return the fileChanged
	 */
	public boolean isFileChanged() {
		return fileChanged;
	}


	/**
	 * @return the headerPending flag
	 */
	public boolean isHeaderPending() {
		return headerPending;
	}
}
