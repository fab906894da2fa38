package com.sap.smp.client.odata;

import java.util.List;
import java.util.Set;

/**
 * A feed of entities with the ids of deleted entities, its delta and next links.
 */
public interface ODataEntitySet extends ODataPayload {

	List<ODataEntity> getEntities();

	Set<String> getDeletedEntities();

	String getDeltaPath();

	int getCount();

	String getResourcePath();

	String getNextResourcePath();
}
