/*
 * Provides one process-wide logger that writes to Android's Log and to a log file in a "metrics"
 * directory under the app's external files directory, or under internal storage when that is
 * unavailable. The first getTitoLogger call creates the instance and must pass a Context, because
 * the constructor uses it to find storage, roll an oversized file and open the writer. tpLog
 * filters each message by level, timestamps it and hands the line to TitoWriteLogAsyncTask.
 * logEXCEPTION also updates an exception counter kept on the TitoDroid instance, and
 * getLogCurrentDump reads back the tail of the file.
 */
package com.hp.metrics.tito;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TitoLogger {

	public final String TITOTAG = "TITO";

	/**
	 * Created lazily by the synchronized getters, so only one instance is ever built; it is never
	 * reset.
	 */
	private static TitoLogger singleLogger = null;
	
	private Context myContext = null;
	private FileWriter m_logfile = null;
	/**
	 * A value of 0 lets every message through; otherwise a message passes when its level number is
	 * at most this value (1 ERR, 2 INFO, 3 DEBUG), so 2 logs ERR and INFO but not DEBUG.
	 */
	protected int m_logLevel = 0;
	private String logDirName = "/metrics";
	private String logFileName = "titodroid.log";
	/**
	 * Stays null when storage is not mounted or the directory cannot be made; getLogCurrentDump
	 * then fails inside its try and returns its default text.
	 */
	protected File m_privateLogFile = null;
	
	/**
	 * Size in bytes, checked only once, when the logger opens the file.
	 */
	private int ROLL_LOG_FILE_SIZE = 50000;
	
	// protect against an accidental call to clone()
	@Override
	protected Object clone() throws CloneNotSupportedException
	{
		throw new CloneNotSupportedException();
	}
	
	/**
	 * A failure to open the file is only reported to Android's Log; the logger is still created
	 * and returned.
	 */
	private TitoLogger(Context c){
		myContext = c;
		boolean success = openRollOrCreateLogFile();
		if( success == false ) {
			// complain to log
			Log.i("TITO", "TitoLogger could not open the titolog file.  No file logging possible");
		} 
	}
	
	protected synchronized static TitoLogger getTitoLogger() {
		return TitoLogger.getTitoLogger(null);
    }

	/**
	 * Only the first call uses c; later calls return the existing instance and ignore their
	 * argument.
	 */
	protected synchronized static TitoLogger getTitoLogger(Context c) {
    	if( singleLogger == null  ) {
	    		singleLogger = new TitoLogger(c);
    	} 
    	return singleLogger;
    }
    
    protected void setLogLevel(int newLogLevel) {
    	m_logLevel = newLogLevel;
    }
	
    protected int getLogLevel() {
    	return m_logLevel;
    }

    protected FileWriter getLogFileWriter() {
    	return m_logfile;
    }
    
    /**
     * Skips forward in 500-char chunks, then reads up to maxCharCount-1 chars. With logsize 10000
     * and maxCharCount 2000, skipping runs while i < 7950, stops at i = 8000 after 16 reads, and
     * the tail read starts there. Any exception is swallowed, leaving the default contents.
     */
    protected String getLogCurrentDump(int maxCharCount) {
        String fileInfo = "";
    	String contents = "Nothing in file at this time.";
    	try {
          char buf[] = new char[maxCharCount];
          char dump[] = new char[500];
          FileReader logFile = new FileReader(m_privateLogFile);
	      int logsize = (int) m_privateLogFile.length();
          fileInfo = "Log File found at: " + m_privateLogFile.getAbsolutePath();
          fileInfo = fileInfo + "\nShowing last " + maxCharCount + " bytes from " + logsize + " total bytes.";
          int charReadCnt;
          int i = 0;
          // skip ahead so that only the tail of the file is read
      	  while( i < (logsize-maxCharCount-50)) {
              charReadCnt = logFile.read(dump);
              // A read that returns nothing or end of stream forces the loop to end, so a file
              // shorter than its reported length cannot loop forever.
              if( charReadCnt <= 0) {
            	  i=logsize; // force exit
              } else {
            	  i = i + charReadCnt;
              }
      	  }
          logFile.read(buf,0,(maxCharCount-1));
          contents = new String(buf);
          logFile.close();
    	} catch (Exception e) {
    	}
		return fileInfo + "\n\n" + contents;
    }
    
    protected void logDEBUG(String msg) {
    	tpLog(3, msg);
    }
    
    protected void logINFO(String msg) {
    	tpLog(2, msg);
    }
    
    protected void logERR(String msg) {
    	tpLog(1, msg);
    }
    
    // log Exception and count up occurances 
	@TargetApi(Build.VERSION_CODES.FROYO)
	protected void logEXCEPTION(String msg, Exception e) {
    	TitoDroid td =  null;
    	try {
    		// If TitoDroid cannot be obtained, the counter update is skipped and the message is
    		// still logged.
    		td = TitoDroid.getInstance();
    	} catch( Exception ex ) {
    		; // it's a log file, ignore any exception, there's not much we can do
    	}
    	if( td != null ) {
     		// once the count has gone negative, keep counting away from zero
    		if( td.ts._caughtExceptionCount >= 0) {
    			td.ts._caughtExceptionCount++;	
    		} else {
    			td.ts._caughtExceptionCount--;
    		}
	    	// The counter is saved to shared preferences after every change, so it persists across
	    	// runs.
	    	td.ts.setIntSharedPreference("hp.metrics.exceptionsCount", td.ts._caughtExceptionCount );
    	}
    	// always put these in the log regardless of log level
    	String emsg = "";
    	if( e != null ) {
    		emsg = " ---Exception msg: "+ e.getMessage()+" ";
    		if( e.toString() != null)
    			emsg += " " + e.toString();
    		
    		if( e.getCause() != null ) {
    			String throwmsg = e.getCause().getMessage();
    			emsg += " cause: " + throwmsg;
    		}
    	}
    	
    	// Only msg reaches the file; the exception details in emsg go only to Android's Log
    	// through Log.wtf.
    	tpLog(1,  msg );
    	Log.wtf(TITOTAG,emsg,e);
    }
	
	@SuppressLint("SimpleDateFormat")
	protected void tpLog(int msgLogLevel, String msg) {
		// Level 0 bypasses the comparison entirely, so every message is logged.
		if( (msgLogLevel <= m_logLevel) || (m_logLevel == 0)  ) {
			
			String level;
			switch (msgLogLevel) {
				case 1:
					Log.e(TITOTAG,msg);
					level = "ERR  ";
					break;
				case 2:
					Log.i(TITOTAG,msg);
					level = "INFO  ";
					break;
				case 3:
					Log.d(TITOTAG,msg);
					level = "DBUG  ";
					break;
				default:
					Log.v(TITOTAG,msg);
					level = "MISC  ";
					break;
			}
			Calendar cal = Calendar.getInstance();
			// The timestamp has no year and uses the US locale, so digits do not vary with the
			// device language.
			SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
			String timeStamp = sdf.format(cal.getTime());
			String s = timeStamp + " | "  +level + "| "+ msg +'\n';
			
			TitoWriteLogAsyncTask _titoLogWrite = new TitoWriteLogAsyncTask();
			// A new task is created for each line, because an AsyncTask instance can be executed
			// only once.
			_titoLogWrite.execute(s);
	      
		} // check the log levels
	}
	
	
	/**
	 * Returns true whenever the media is mounted and a directory is available, even if opening the
	 * writer then threw an IOException; it returns false for read-only or other media states and
	 * when the directory cannot be created.
	 */
	private boolean openRollOrCreateLogFile() {
		String state = Environment.getExternalStorageState();
		
		boolean result = false;
		
		if (Environment.MEDIA_MOUNTED.equals(state)) { // we can read and write the media
	        // Load another directory, probably local to the application (rather than shared)
			File privateLogDir = null;
			File privateBaseDir;
			// The app's external files directory is preferred; internal files storage is the
			// fallback.
			if(  myContext.getExternalFilesDir(null) == null ) {
				if( myContext.getFilesDir() == null ) {
					Log.e(TITOTAG, "Internal Storage Log directory not available.  No logging possible. Tried .getFilesDir() " 
		            		);
				} else {
					privateBaseDir = myContext.getFilesDir();
			        privateLogDir = new File(privateBaseDir.getAbsolutePath()+logDirName);
			        // mkdirs also returns false when the directory already exists, so isDirectory
			        // decides whether this is a real failure.
			        if (!privateLogDir.mkdirs()) {
						if( !privateLogDir.isDirectory() ) {
				            Log.e(TITOTAG, "Log directory not created.  No logging possible.  Tried " + privateLogDir.getAbsolutePath() );
				            return false;
				        }
			        }
					m_privateLogFile = new File(privateLogDir, logFileName );
				}
			} else {
				privateBaseDir = myContext.getExternalFilesDir(null);
		        privateLogDir = new File(privateBaseDir.getAbsolutePath()+logDirName);
		        if (!privateLogDir.mkdirs()) {
					if( privateLogDir.isDirectory() ) {
				    } else {
					    Log.e(TITOTAG, "Log directory not created.  No logging possible.  Tried " + privateLogDir.getAbsolutePath() );
				        return false;
				    }
		        }
				m_privateLogFile = new File(privateLogDir, logFileName );
			}
			
			m_logfile = null;
		    try {
			    long curLogSize = m_privateLogFile.length();
			    int factor = 1;
    			String msg;
			    // With factor 1 the limit is 50000 bytes, so a 60000-byte file is rolled and a
			    // 40000-byte file is appended to.
			    if( curLogSize > (ROLL_LOG_FILE_SIZE / factor) ) {
			    	// rename the file.  we'll just keep 1 previous
			        msg = "Renamed log file as " + curLogSize  + " bytes is big enough.";
			        String prevLogFileName = "titodroid.previous.log"; 
        			File prevLogFile = new File(privateLogDir, prevLogFileName );
        			// Any older previous log is removed, so only one earlier generation is kept.
        			prevLogFile.delete();   // delete if it already exists
        			m_privateLogFile.renameTo(prevLogFile); // previous is old and current is new
        			m_privateLogFile = new File (privateLogDir, logFileName );
        			m_logfile = new FileWriter(m_privateLogFile, false);  // false:  a blank file
			    } else {
			    	msg = "Keeping current log file as " + curLogSize+ " bytes is still small.";
			    	m_logfile = new FileWriter(m_privateLogFile, true);   // true: append to file
			    }
			    Date todaysDate;
			    Calendar cal;
			    todaysDate = new Date();
			    cal = Calendar.getInstance();			
				String dtStamp = (String) DateFormat.format("yyyy-MM-dd HH:mm:ss", todaysDate);
				// The header line marks where each logger instance started writing in the file.
				m_logfile.append("------ New TitoDroid instance at: " + dtStamp + " ------\n");
				m_logfile.append(msg + "\n");
				m_logfile.flush();
	    } catch (IOException ex) {
	    	 Log.e(TITOTAG, "openRollOrCreateLogFile : Cannot seem to prepare the log file.", ex);
	    }
		result = true;
	    
	} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		// we can only read the media 
	    result = false;
	    
	} else {
		// something else is wrong. It may be one of many other states, but all we need
		//  to know is we can neither read nor write
		result = false;
	}
	return result;
			
}
	
}
