package com.sap.mobile.lib.parser;

import com.sap.mobile.lib.persistence.PersistenceException;

import java.io.BufferedReader;
import java.io.BufferedWriter;

/**
 * The metadata of a service: its entity types and complex types.
 */
@Deprecated
public interface IODataSchema {

    IODataComplexType getComplexType(String complexTypeName);

    IODataEntityType getEntityTypeForCollection(String collectionId);

    IODataServiceDocument getServiceDocument();

    void write(BufferedWriter writer) throws PersistenceException;

    void read(BufferedReader reader) throws PersistenceException;
}
