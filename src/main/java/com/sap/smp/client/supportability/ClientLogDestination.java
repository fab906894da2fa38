package com.sap.smp.client.supportability;

/**
 * Where a logger's messages go: the Android log, a file in the app's files folder, or both.
 */
public enum ClientLogDestination {
	CONSOLE,
	FILESYSTEM
}
