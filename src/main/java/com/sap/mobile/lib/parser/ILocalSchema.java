package com.sap.mobile.lib.parser;

/**
 * A schema built on the client, not read from a service.
 */
@Deprecated
public interface ILocalSchema {
}
