/*
 * Declares a function import as a parsed element: its name, its return type both as raw text and
 * as RETURNTYPE_ENUM, HTTP method, collection, entity set and parameters. getExecutionUrl takes a
 * string map of parameters, and parameter names are also offered split into input and output
 * lists.
 */
package com.sap.mobile.lib.parser;

import java.util.List;
import java.util.Map;

/**
 * A function import of an entity container.
 */
@Deprecated
public interface IODataFunctionImport extends IParserDocument {

    /** The kind of value a function import returns. */
    enum RETURNTYPE_ENUM {
        RETURNTYPE_FEED, RETURNTYPE_ENTRY, RETURNTYPE_SIMPLE, RETURNTYPE_SIMPLE_COLLECTION, RETURNTYPE_COMPLEX, RETURNTYPE_COMPLEX_COLLECTION
    }

    String getName();

    String getReturnType();

    String getHTTPMethod();

    String getCollectionId();

    String getActionFor();

    String getExecutionUrl(Map<String, String> parameters);

    List<IODataParameter> getParameters();

    List<String> getInputParameterNames();

    List<String> getOutputParameterNames();

    String getEntitySet();

    RETURNTYPE_ENUM getReturnTypeEnum();
}
