package com.garlarex.location.mwmapplib.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 
 * Utility class for filtering out the stack trace information
 */
public class ExceptionUtils {

	/**
	 * This method will give detail stack trace in string format.
	 * 
	 * @param throwable
	 *            Throwable
	 * @return String
	 */
	public static String stackTraceToString(Throwable throwable) {
		// A null throwable yields an empty string rather than an exception.
		if (throwable == null) {
			return "";
		}

		int count = 0;
		StringWriter sw = new StringWriter();

		// Walks the cause chain. Only the first throwable has no "Caused By:" prefix.
		while (throwable != null) {
			count++;
			if (count != 1) {
				sw.write("\nCaused By: ");
			}
			sw.write("Exception: \nmessage( " + throwable.getMessage() + " )\n");
			sw.write("Stack Trace:\n");
			throwable.printStackTrace(new PrintWriter(sw));
			sw.write("\n");
			throwable = throwable.getCause();

		}
		return sw.toString();
	}

	/**
	 * This method will give detail stack trace in string format.
	 * 
	 * @param throwable
	 *            Throwable for finding stack trace
	 * @return String Actual message or stack trace in string format
	 */
	public static String messageOrStackTrace(Throwable throwable) {
		String message = "";
		if (throwable == null) {
			message = "";
		} else {
			// The full trace is used only when the message is null. An empty message "" is
			// returned as is.
			message = throwable.getMessage();
			if (message == null) {
				message = stackTraceToString(throwable);
			}
		}

		return message;
	}
}
