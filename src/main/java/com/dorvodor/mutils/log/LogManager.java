/*
 * Wraps the supportability client log manager in static helpers. initialize sets up a file logger
 * and a console logger, the writeLog methods record messages, getFileLogs reads file-logger
 * entries back as OfflineError items, and UploadFileLogs and deleteLogs upload or wipe the stored
 * logs. All state sits in static fields that initialize fills, so it must run first; before that,
 * the writers only trace and the read, upload and wipe methods return empty or throw. The upload
 * address comes from the current logon context.
 */
package com.dorvodor.mutils.log;

import android.content.Context;
import android.text.format.DateFormat;

import com.dorvodor.mutils.common.OfflineError;
import com.dorvodor.mutils.common.Operation;
import com.dorvodor.mutils.common.UIListener;
import com.sap.maf.tools.logon.core.LogonCore;
import com.sap.maf.tools.logon.core.LogonCoreContext;
import com.sap.maf.tools.logon.core.LogonCoreException;
import com.sap.maf.tools.logon.logonui.api.LogonUIFacade;
import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.httpc.IHttpConversation;
import com.sap.smp.client.httpc.IManagerConfigurator;
import com.sap.smp.client.httpc.SupportabilityUploaderImpl;
import com.sap.smp.client.httpc.events.IReceiveEvent;
import com.sap.smp.client.httpc.utils.SAPLoggerUtils;
import com.sap.smp.client.supportability.ClientLogDestination;
import com.sap.smp.client.supportability.ClientLogEntry;
import com.sap.smp.client.supportability.ClientLogLevel;
import com.sap.smp.client.supportability.ClientLogManager;
import com.sap.smp.client.supportability.ClientLogger;
import com.sap.smp.client.supportability.Supportability;
import com.sap.smp.client.supportability.WipeLogListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

public class LogManager {

	 /**
	  * Path segment that getUploadURL appends to the logon server address to form the upload URL.
	  */
	 private static final String FILE_UPLOAD_PATH="clientlogs";
	/**
	 * initialize binds the file id to the filesystem destination and the console id to the
	 * console, and getFileLogs reads entries back by the file id.
	 */
	private static  final String FILE_LOGGER_ID = "LoggerFile";
	private static final String CONSOLE_LOGGER_ID = "LoggerConsole";
	/**
	 * Shared static state, null until initialize runs.
	 */
	private static ClientLogManager logMan;
	private static Context ctx;
    private static ClientLogger fileLogger;
    private static ClientLogger consoleLogger;

	/**
	 * Must be called before any other method, and calling it again replaces the context and
	 * loggers. Level ALL makes entries of every level get recorded.
	 */
	public static void initialize(Context context){
		ctx=context;
		logMan = Supportability.getInstance().getClientLogManager(ctx);
		logMan.setLogLevel(ClientLogLevel.ALL);
		fileLogger = logMan.getLogger(FILE_LOGGER_ID);
		consoleLogger = logMan.getLogger(CONSOLE_LOGGER_ID);
		logMan.setLogDestination(EnumSet.of(ClientLogDestination.FILESYSTEM), FILE_LOGGER_ID);
		logMan.setLogDestination(EnumSet.of(ClientLogDestination.CONSOLE), CONSOLE_LOGGER_ID);
	}

	/**
	 * Writes only to the file logger, though both loggers must exist; before initialize the
	 * message is dropped and only a debug trace is made.
	 */
	public static void writeLogError(String msg,Exception ex){
			if (fileLogger!=null&&consoleLogger != null) {
				fileLogger.logError(msg, ex);
			} else {
				TraceLog.d("writeLogInfo::ClientLoggers are not intialized");
			}
	}
	public static void writeLogError(String msg){
			if (fileLogger!=null&&consoleLogger != null) {
				fileLogger.logError(msg);
			} else {
				TraceLog.d("writeLogInfo::ClientLoggers are not intialized");
			}
	}

	public static void writeLogInfo(String msg){
			if (fileLogger!=null&&consoleLogger != null) {
				fileLogger.logInfo(msg);
			} else {
				TraceLog.d("writeLogDebug::ClientLoggers are not intialized");
			}
	}

	public static void writeLogDebug(String msg){
			if (fileLogger!=null&&consoleLogger != null) {
				fileLogger.logDebug(msg);
			} else {
				TraceLog.d("writeLogDebug::ClientLoggers are not intialized");
			}
	}

	/**
	 * A received HTTP event is logged in full to both the file and the console logger. An
	 * exception thrown while logging is caught and traced, so the caller does not see it.
	 */
	public static void writeLogEvent(IReceiveEvent event){
		try{
				if (fileLogger!=null&&consoleLogger != null) {
					SAPLoggerUtils.logResponseDetails(event, fileLogger, ClientLogLevel.ALL, true, true);
					SAPLoggerUtils.logResponseDetails(event, consoleLogger, ClientLogLevel.ALL, true, true);
				} else {
					TraceLog.d("writeLogEvent::ClientLoggers are not intialized");
				}
		}catch (Exception e){
			TraceLog.e("writeLogEvent",e);
		}
	}


	/** The file log entries of the given day ("dd/MM/yyyy"), as getFileLogs(ClientLogLevel.ALL) gives them. */
	 public static List<OfflineError> getFileLogs(String date)throws LogException{
		 List<OfflineError> dayList = new ArrayList<OfflineError>();
		 for (OfflineError offlineError : getFileLogs(ClientLogLevel.ALL)) {
			 if (DateFormat.format("dd/MM/yyyy", offlineError.getDateVal()).toString().equals(date)) {
				 dayList.add(offlineError);
			 }
		 }
		 return dayList;
	 }

	/**
	 * Each entry becomes an OfflineError whose message has the entry's time in front, e.g. message
	 * "x" becomes "dd/MM/yyyy, HH:mm:ss : x" filled from its date. With ALL every entry is kept;
	 * with any other level only entries of exactly that level are kept.
	 */
	public static List<OfflineError> getFileLogs(ClientLogLevel logLevel) throws LogException{
			ArrayList<OfflineError> errorList=new ArrayList<OfflineError>();
			 TraceLog.d("getFileLogs");
			  try {
				  int index = 0;
				  // This exception is caught below, so before initialize the method prints a stack
				  // trace and returns an empty list instead of throwing.
				  if(logMan==null){
					  throw new LogException("ClientLogManager is not initialized");
				  }
				  List<ClientLogEntry> logs = logMan.getLogEntriesForLogger(FILE_LOGGER_ID, logLevel);
				  for (ClientLogEntry entry : logs) {
					  if (logLevel == ClientLogLevel.ALL) {
						  OfflineError offlineError = new OfflineError(entry.getMessage());
						  String currentDateTimeString = (String) DateFormat.format("dd/MM/yyyy, HH:mm:ss", entry.getDate());
						  offlineError.setMessage(currentDateTimeString + " : " + entry.getMessage());
						  offlineError.setDateVal(entry.getDate());
						  errorList.add(offlineError);
					  } else if (logs.get(index).getLogLevel() == logLevel) {
						  OfflineError offlineError = new OfflineError(entry.getMessage());
						  String currentDateTimeString = (String) DateFormat.format("dd/MM/yyyy, HH:mm:ss", entry.getDate());
						  offlineError.setMessage(currentDateTimeString + " : " + entry.getMessage());
						  offlineError.setDateVal(entry.getDate());
						  errorList.add(offlineError);
					  }
					  index++;
				  }
				  if (errorList != null) {
					  Collections.sort(errorList);
				  }
			  }catch (LogException e){
					e.printStackTrace();
			  }
		return errorList;
	}

   /**
    * A port that does not parse as an integer falls back to 8080. A malformed URL is rethrown as
    * an unchecked RuntimeException.
    */
   private static URL getUploadURL(String filename) {
	   LogonCoreContext lgCtx = LogonCore.getInstance().getLogonContext();
	   String host = lgCtx.getHost();
	   int port = 8080;
	   try {
		   port = Integer.valueOf(lgCtx.getPort());
	   } catch (NumberFormatException e) {
		   TraceLog.e("getUploadURL: Invalid port value, default (8080) is being used.");
	   }

	   String protocol = (lgCtx.isHttps()) ? "https" : "http";
	   String relayUrlSuffix = lgCtx.getResourcePath();
	   try {
		   URL url;
		   // An empty or absent resource path gives a direct URL; otherwise the relay form is used,
		   // e.g. resource path "relay" and farm "f1" give "/relay/f1/clientlogs".
		   if (relayUrlSuffix == null || relayUrlSuffix.equalsIgnoreCase("")) {
			   url = new URL(protocol, host, port, "/" + filename);
		   } else {
			   String farmId = lgCtx.getFarmId();
			   // relay path: /<resourcePath>[/<farmId>]/<filename>; as in the registration URL, a
			   // farm id that is empty, "/" or "0" is left out
			   boolean noFarm = farmId == null || farmId.length() == 0 || farmId.equals("/") || farmId.equals("0");
			   String fullPath = "/" + relayUrlSuffix + "/" + (noFarm ? "" : farmId + "/")
					   + filename;

			   url = new URL(protocol, host, port, fullPath);
		   }
		   return url;
	   } catch (MalformedURLException e) {
		   String msg = "Failed to create upload URL";
		   TraceLog.e(msg, e);
		   throw new RuntimeException(msg, e);
	   }
   }

    /**
     * Throws LogException if initialize has not run or if the connection id can't be read. Without
     * a connection id from registration nothing is uploaded and only an error trace is written.
     */
    public static void UploadFileLogs(final UIListener uiListener) throws LogException{
		 TraceLog.d("UploadFileLogs");
		  if(ctx==null){
			  throw new LogException("Context is not initialized");
		  }
		  if(logMan==null){
			  throw new LogException("ClientLogger is not initialized");
		  }
        LogonCoreContext lgCtx = LogonCore.getInstance().getLogonContext();
        String connId;
        try {
            connId = lgCtx.getConnId();
        } catch (LogonCoreException e) {
            TraceLog.e("uploadLogs: Failed to get LogonCoreContext", e);
			throw new LogException(e);
        }

        if (connId != null) {
            URL logURL = getUploadURL(FILE_UPLOAD_PATH);
            TraceLog.d("uploadLogs: Starting Log Upload using URL: " + logURL);

			// The conversation is set up by the logon configurator, so the upload uses the logon
			// connection settings and targets the URL built above.
			IManagerConfigurator configurator = LogonUIFacade.getInstance()
                    .getLogonConfigurator(ctx);
			HttpConversationManager manager = new HttpConversationManager(ctx);
			configurator.configure(manager);
			IHttpConversation conv = manager.create(logURL);
			
            SupportabilityUploaderImpl uploader = new SupportabilityUploaderImpl(
                    conv, ctx);
			// The outcome goes to a LogUploadListener built from the UploadFileLogs operation code
			// and the caller's listener.
			logMan.uploadClientLogs(uploader,
					new LogUploadListener(Operation.UploadFileLogs.getValue(),uiListener));
        } else {
            TraceLog.e("uploadLogs: Log Upload is not initiated: no APPCID from registration");
        }
    }

	/**
	 * Has the same preconditions as the upload, then asks the log manager to wipe the stored
	 * client logs.
	 */
	public static void deleteLogs(final UIListener uiListener) throws LogException {
		TraceLog.d("Delete Logs");
		if(ctx==null){
			throw new LogException("Context is not initialized");
		}
		if(logMan==null){
			throw new LogException("ClientLogger is not initialized");
		}
		WipeLogListener logListener=new WipeLogListener() {
			@Override
			public void onFinished() {

			}
		};
		logMan.wipeClientLogs(logListener);
	}
}
