package com.sap.mobile.lib.persistence.dao.model;

/**
 * Marks the model of a row in one of the local database's tables.
 */
@Deprecated
public interface IDbSchema {
}
