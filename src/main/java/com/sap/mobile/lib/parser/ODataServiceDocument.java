package com.sap.mobile.lib.parser;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The JSON form of a service document: the names of its entity sets, each as a collection.
 */
@Deprecated
public class ODataServiceDocument implements IODataServiceDocument {

    private final List<ODataCollection> collections = new ArrayList<ODataCollection>();

    /** Takes the "EntitySets" array of the "d" object. */
    public ODataServiceDocument(JsonObject d) {
        JsonArray entitySets = d.getAsJsonArray("EntitySets");
        for (int i = 0; i < entitySets.size(); i++) {
            collections.add(new ODataCollection(entitySets.get(i).getAsString()));
        }
    }

    /** The JSON form names no base URL. */
    @Override
    public String getBaseUrl() {
        return null;
    }

    public List<ODataCollection> getCollections() {
        return collections;
    }
}
