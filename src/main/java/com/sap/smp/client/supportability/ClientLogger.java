/*
 * Filters messages by level, keeps each accepted one in memory, and sends it to the Android log,
 * to a timestamped line appended to a file, or to both. getEntries parses that file back into
 * entries, so the line format that toLine writes and the pattern that getEntries reads must change
 * together. Every method that touches the destinations, the file or the entry list is synchronized
 * on the logger.
 */
package com.sap.smp.client.supportability;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.util.Log;

/**
 * A named logger. Each message whose level the logger's level lets through is kept as an entry and
 * goes to the logger's destinations: the Android log under the logger's id (CONSOLE, the default)
 * and a line appended to the logger's file (FILESYSTEM).
 */
public class ClientLogger {

	/**
	 * Has no spaces, so a line's timestamp is its first \S+ run. A format is built per call
	 * because SimpleDateFormat is not thread-safe and toLine is not synchronized.
	 */
	private static final String LINE_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

	private final String id_;
	/**
	 * Only ERROR messages pass until setLogLevel lowers the level.
	 */
	private ClientLogLevel logLevel_ = ClientLogLevel.ERROR;
	private EnumSet<ClientLogDestination> destinations_ = EnumSet.of(ClientLogDestination.CONSOLE);
	/**
	 * Null until setLogDestination. Without a file, FILESYSTEM is neither written nor read, and
	 * getEntries falls back to entries_.
	 */
	private File file_;
	private final List<ClientLogEntry> entries_ = new ArrayList<ClientLogEntry>();

	ClientLogger(String id) {
		this.id_ = id;
	}

	public ClientLogLevel getLogLevel() {
		return logLevel_;
	}

	void setLogLevel(ClientLogLevel level) {
		this.logLevel_ = level;
	}

	synchronized void setLogDestination(EnumSet<ClientLogDestination> destinations, File file) {
		// Copied so the caller's set can't change the routing later; an empty set leaves messages
		// only in memory.
		this.destinations_ = EnumSet.copyOf(destinations);
		this.file_ = file;
	}

	synchronized boolean hasLogDestination(ClientLogDestination destination) {
		return destinations_.contains(destination);
	}

	/**
	 * The entries kept: with the FILESYSTEM destination those of the log file, the entries of
	 * earlier runs included, else those logged in this run.
	 */
	synchronized List<ClientLogEntry> getEntries() {
		if (!destinations_.contains(ClientLogDestination.FILESYSTEM) || file_ == null) {
			return new ArrayList<ClientLogEntry>(entries_);
		}
		List<ClientLogEntry> entries = new ArrayList<ClientLogEntry>();
		Pattern head = Pattern.compile("(\\S+) (ALL|DEBUG|INFO|WARNING|ERROR) " + Pattern.quote(id_) + ": (.*)");
		SimpleDateFormat format = new SimpleDateFormat(LINE_DATE_FORMAT, Locale.US);
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file_), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				Matcher m = head.matcher(line);
				// parse with a ParsePosition returns null rather than throwing, so a bad timestamp
				// just makes the line a continuation. For example, a stack-trace line starting
				// with a tab fails the match and joins the previous entry, while lines before the
				// first entry are dropped.
				Date date = m.matches() ? format.parse(m.group(1), new ParsePosition(0)) : null;
				if (date != null) {
					// valueOf cannot fail, as the pattern admits only the five level names.
					entries.add(new ClientLogEntry(ClientLogLevel.valueOf(m.group(2)), m.group(3), date));
				} else if (!entries.isEmpty()) {
					// a further line of a message of several lines
					ClientLogEntry last = entries.remove(entries.size() - 1);
					entries.add(new ClientLogEntry(last.getLogLevel(), last.getMessage() + "\n" + line, last.getDate()));
				}
			}
		} catch (FileNotFoundException e) {
			// nothing logged yet
		} catch (IOException e) {
			// On a read error, the entries parsed so far are still returned.
			Log.e(id_, "Cannot read the log file " + file_, e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					Log.e(id_, "Cannot close the log file " + file_, e);
				}
			}
		}
		return entries;
	}

	synchronized void wipe() {
		entries_.clear();
		if (file_ != null) {
			file_.delete();
		}
	}

	/** One line of the log file or upload: time, level, logger id and message. */
	String toLine(ClientLogEntry entry) {
		SimpleDateFormat format = new SimpleDateFormat(LINE_DATE_FORMAT, Locale.US);
		// A message of several lines spans several file lines, and getEntries re-joins them.
		return format.format(entry.getDate()) + " " + entry.getLogLevel() + " " + id_ + ": " + entry.getMessage() + "\n";
	}

	public void logDebug(String message) {
		log(ClientLogLevel.DEBUG, message, null);
	}

	public void logDebug(String message, Throwable t) {
		log(ClientLogLevel.DEBUG, message, t);
	}

	public void logInfo(String message) {
		log(ClientLogLevel.INFO, message, null);
	}

	public void logInfo(String message, Throwable t) {
		log(ClientLogLevel.INFO, message, t);
	}

	public void logWarning(String message) {
		log(ClientLogLevel.WARNING, message, null);
	}

	public void logWarning(String message, Throwable t) {
		log(ClientLogLevel.WARNING, message, t);
	}

	public void logError(String message) {
		log(ClientLogLevel.ERROR, message, null);
	}

	public void logError(String message, Throwable t) {
		log(ClientLogLevel.ERROR, message, t);
	}

	public void log(ClientLogLevel level, String message) {
		log(level, message, null);
	}

	private synchronized void log(ClientLogLevel level, String message, Throwable t) {
		// A null level is ignored. Otherwise the message passes when its ordinal is at least the
		// logger's: WARNING (3) passes a logger at INFO (2), but DEBUG (1) does not.
		if (level == null || !level.isEnabled(logLevel_)) {
			return;
		}
		String text = (t == null) ? message : message + "\n" + Log.getStackTraceString(t);
		ClientLogEntry entry = new ClientLogEntry(level, text, new Date());
		entries_.add(entry);
		if (destinations_.contains(ClientLogDestination.CONSOLE)) {
			Log.println(priorityOf(level), id_, text == null ? "null" : text);
		}
		if (destinations_.contains(ClientLogDestination.FILESYSTEM) && file_ != null) {
			writeLine(toLine(entry));
		}
	}

	private void writeLine(String line) {
		FileWriter writer = null;
		try {
			// true appends after the lines of earlier runs. The writer is opened and closed for
			// each line, so no handle stays open between messages.
			writer = new FileWriter(file_, true);
			writer.write(line);
		} catch (IOException e) {
			Log.e(id_, "Cannot write the log file " + file_, e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					Log.e(id_, "Cannot close the log file " + file_, e);
				}
			}
		}
	}

	private static int priorityOf(ClientLogLevel level) {
		switch (level) {
		case ERROR:
			return Log.ERROR;
		case WARNING:
			return Log.WARN;
		case INFO:
			return Log.INFO;
		case DEBUG:
			return Log.DEBUG;
		default:
			// Only ALL reaches here, since log drops a null level first.
			return Log.VERBOSE;
		}
	}
}
