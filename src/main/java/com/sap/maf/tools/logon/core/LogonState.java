package com.sap.maf.tools.logon.core;

/**
 * State of the logon: not registered, registered with the secure store not open, or registered
 * with the secure store open.
 */
public enum LogonState {
	notRegistered, registered, storeOpen
}
