package com.sap.smp.client.odata.impl;

import com.sap.smp.client.odata.ODataEntity;
import com.sap.smp.client.odata.ODataEntitySet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A feed: its count, delta link and deleted entity ids are fixed when it is made; the entities
 * and links are set afterwards. The lists and sets returned are the stored ones.
 */
public class ODataEntitySetDefaultImpl implements ODataEntitySet {

	private static final long serialVersionUID = 1L;

	private final int count;
	private final String deltaPath;
	private final Set<String> deletedEntities;
	private List<ODataEntity> entities = new ArrayList<ODataEntity>();
	private String resourcePath;
	private String nextResourcePath;

	public ODataEntitySetDefaultImpl(final int count, final String deltaPath, final Set<String> deletedEntities) {
		this.count = count;
		this.deltaPath = deltaPath;
		this.deletedEntities = deletedEntities;
	}

	@Override
	public List<ODataEntity> getEntities() {
		return entities;
	}

	public void setEntities(final List<ODataEntity> entities) {
		this.entities = entities;
	}

	@Override
	public Set<String> getDeletedEntities() {
		return deletedEntities;
	}

	@Override
	public String getDeltaPath() {
		return deltaPath;
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public String getResourcePath() {
		return resourcePath;
	}

	public void setResourcePath(final String resourcePath) {
		this.resourcePath = resourcePath;
	}

	@Override
	public String getNextResourcePath() {
		return nextResourcePath;
	}

	public void setNextResourcePath(final String nextResourcePath) {
		this.nextResourcePath = nextResourcePath;
	}
}
