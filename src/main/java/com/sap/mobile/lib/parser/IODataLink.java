/*
 * Declares a link as a parsed element: href, rel, title, semantics, inline entries and, for action
 * links, parameters and a URL built from a string map. Its target collection id and schema are the
 * only members that can be set.
 */
package com.sap.mobile.lib.parser;

import java.util.List;
import java.util.Map;

/**
 * A link: its target, relation and, for actions, parameters.
 */
@Deprecated
public interface IODataLink extends IParserDocument {

    String getHref();

    String getRel();

    String getTitle();

    String getTargetCollectionId();

    IODataSchema getSchema();

    void setTargetCollectionId(String targetCollectionId);

    void setSchema(IODataSchema schema);

    String getSemantics();

    List<IODataEntry> getInlineEntries();

    String getUrl();

    List<IODataParameter> getParameters();

    List<String> getInputParameterNames();

    List<String> getOutputParameterNames();

    String getUrlWithParameters(Map<String, String> parameters);
}
