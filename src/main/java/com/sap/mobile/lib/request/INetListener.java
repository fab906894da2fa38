package com.sap.mobile.lib.request;

/**
 * Listener that a request carries for the code that sends it; no callbacks are defined here.
 */
@Deprecated
public interface INetListener {
}
