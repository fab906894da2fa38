package com.sap.mobile.lib.parser;

/**
 * An association set of an entity container.
 */
@Deprecated
public interface IODataAssociationSet extends IODataAssociation {
}
