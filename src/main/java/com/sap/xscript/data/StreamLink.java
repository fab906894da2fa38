/*
 * A mutable data value whose type is always STREAM. It holds a stream's read link, edit link,
 * entity tag and media type, each set and read on its own with no checks. It also records the
 * stream property and the owning structure type it belongs to.
 */
package com.sap.xscript.data;

/**
 * The links of a stream property (or of a media entity's stream): read and edit links, entity
 * tag and media type.
 */
public class StreamLink extends DataValue {
	private PropertyInfo streamProperty_;
	private StructureType owningType_;
	private String readLink_;
	private String editLink_;
	private String entityTag_;
	private String mediaType_;
	public StreamLink() {
	}
	@Override
	public DataType getDataType() {
		// Every instance reports this same type, whatever its links hold.
		return BasicType.STREAM;
	}
	public String getEditLink() {
		return this.editLink_;
	}
	public String getEntityTag() {
		return this.entityTag_;
	}
	public String getMediaType() {
		return this.mediaType_;
	}
	public String getReadLink() {
		return this.readLink_;
	}
	public void setEditLink(String value) {
		this.editLink_ = value;
	}
	public void setEntityTag(String value) {
		this.entityTag_ = value;
	}
	public void setMediaType(String value) {
		this.mediaType_ = value;
	}
	public void setOwningType(StructureType value) {
		this.owningType_ = value;
	}
	public void setReadLink(String value) {
		this.readLink_ = value;
	}
	public void setStreamProperty(PropertyInfo value) {
		this.streamProperty_ = value;
	}
}
