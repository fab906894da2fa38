package com.sap.xscript.data;

/**
 * A value of an entity type, optionally in an entity set.
 */
public class EntityValue extends StructureBase {
	private EntityType type_;
	private EntitySet entitySet_ = EntitySet.undefined;
	private boolean default_ = false;
	private boolean reference_ = false;
	private String entityID_;
	private String entityTag_;
	private String readLink_;
	private String editLink_;
	private StreamLink mediaStream_;
	private EntityValue oldEntity_;
	private String canon_;
	private int systemFlags_ = EntityValue.FLAG_NEW;
	private GlobalDateTime deltaTime_;
	/**
	 * System flag bits: not yet read from or saved to the service, made in a local store,
	 * created, updated or deleted there (or reported so by a delta response).
	 */
	public static final int FLAG_NEW = 1;
	public static final int FLAG_LOCAL = 2;
	public static final int FLAG_CREATED = 4;
	public static final int FLAG_UPDATED = 8;
	public static final int FLAG_DELETED = 16;
	private EntityValue() {
	}
	/**
	 * The canonical URL stored on the entity, or null (then it is made from the set and key).
	 */
	public String get_canon() {
		return this.canon_;
	}
	/**
	 * The time of the change that a delta response reported, or null.
	 */
	public GlobalDateTime getDeltaTime() {
		return this.deltaTime_;
	}
	public String getEditLink() {
		return this.editLink_;
	}
	/**
	 * The key of the entity: each key property and its value. A key property without a value is
	 * an UndefinedException (see hasKey).
	 */
	public EntityKey getEntityKey() {
		EntityKey key = new EntityKey();
		PropertyInfoList keys = this.type_.getKeyProperties();
		for (int i = 0; i < keys.length(); i++) {
			PropertyInfo property = keys.get(i);
			if (!this.hasDataValue(property)) {
				throw com.sap.xscript.core.UndefinedException.withMessage(com.sap.xscript.core.CharBuffer.join5("Key property '", property.getName(), "' of entity type '", this.type_.getQualifiedName(), "' has no value."));
			}
			key.withProperty(property, this.getDataValue(property));
		}
		return key;
	}
	/**
	 * The entity id (an absolute URL, or one relative to the service root), or null.
	 */
	public String getEntityID() {
		return this.entityID_;
	}
	public String getEntityTag() {
		return this.entityTag_;
	}
	/**
	 * The stream of a media entity, made on first use.
	 */
	public StreamLink getMediaStream() {
		if (this.mediaStream_ == null) {
			this.mediaStream_ = new StreamLink();
			this.mediaStream_.setOwningType(this.type_);
		}
		return this.mediaStream_;
	}
	public String getMediaType() {
		return this.getMediaStream().getMediaType();
	}
	/**
	 * The copy that rememberOld kept, or null.
	 */
	public EntityValue getOldEntity() {
		return this.oldEntity_;
	}
	public String getReadLink() {
		return this.readLink_;
	}
	/**
	 * True if a navigation property's value differs from the one that rememberOld kept.
	 */
	public boolean hasChangedBindings() {
		EntityValue old = this.oldEntity_;
		if (old == null) {
			return false;
		}
		PropertyInfoList navigation = this.type_.getNavigationProperties();
		for (int i = 0; i < navigation.length(); i++) {
			PropertyInfo property = navigation.get(i);
			if (this.hasDataValue(property) && (!old.hasDataValue(property) || !DataEquality.singleton.equal(this.getDataValue(property), old.getDataValue(property)))) {
				return true;
			}
		}
		return false;
	}
	/**
	 * True if every key property has a value.
	 */
	public boolean hasKey() {
		PropertyInfoList keys = this.type_.getKeyProperties();
		for (int i = 0; i < keys.length(); i++) {
			if (!this.hasDataValue(keys.get(i))) {
				return false;
			}
		}
		return keys.length() != 0;
	}
	/**
	 * True for a value that only refers to an entity (a link), not one with its properties.
	 */
	public boolean isReference() {
		return this.reference_;
	}
	public boolean isCreated() {
		return (this.systemFlags_ & EntityValue.FLAG_CREATED) != 0;
	}
	public boolean isDeleted() {
		return (this.systemFlags_ & EntityValue.FLAG_DELETED) != 0;
	}
	public boolean isLocal() {
		return (this.systemFlags_ & EntityValue.FLAG_LOCAL) != 0;
	}
	/**
	 * True for an entity made by ofType and not (yet) read from a payload; a reference names an
	 * existing entity, so it is never new.
	 */
	public boolean isNew() {
		return (this.systemFlags_ & EntityValue.FLAG_NEW) != 0 && !this.reference_;
	}
	public boolean isUpdated() {
		return (this.systemFlags_ & EntityValue.FLAG_UPDATED) != 0;
	}
	/**
	 * Keeps a copy of the current values, so that changes can later be found against it.
	 */
	public void rememberOld() {
		this.oldEntity_ = (EntityValue)DataValue.cloneMutable(this);
		PropertyInfoList properties = this.type_.getStructuralProperties();
		for (int i = 0; i < properties.length(); i++) {
			DataValue value = this.hasDataValue(properties.get(i)) ? this.getDataValue(properties.get(i)) : null;
			if (value instanceof ComplexValue) {
				((ComplexValue)value).rememberOld();
			}
		}
	}
	public void setDeltaTime(GlobalDateTime value) {
		this.deltaTime_ = value;
	}
	public void setSystemFlags(int value) {
		this.systemFlags_ = value;
	}
	public void setEditLink(String value) {
		this.editLink_ = value;
	}
	public void setEntityID(String value) {
		this.entityID_ = value;
	}
	public void setEntityTag(String value) {
		this.entityTag_ = value;
	}
	public void setMediaEditLink(String value) {
		this.getMediaStream().setEditLink(value);
	}
	public void setMediaReadLink(String value) {
		this.getMediaStream().setReadLink(value);
	}
	public void setMediaType(String value) {
		this.getMediaStream().setMediaType(value);
	}
	public void setReadLink(String value) {
		this.readLink_ = value;
	}
	public void setReference(boolean value) {
		this.reference_ = value;
	}
	/**
	 * Sets the key properties from the key; returns this.
	 */
	public EntityValue withKey(EntityKey key) {
		DataValueMap_EntryList entries = key.getMap().entries();
		for (int i = 0; i < entries.length(); i++) {
			this.setDataValue(this.type_.getProperty(entries.get(i).getKey()), entries.get(i).getValue());
		}
		return this;
	}
	@Override
	public DataType getDataType() {
		return this.type_;
	}
	/**
	 * The entity set given by inSet, else EntitySet.undefined.
	 */
	public EntitySet getEntitySet() {
		return this.entitySet_;
	}
	public EntityType getEntityType() {
		return this.type_;
	}
	/**
	 * Returns this, placed in the entity set.
	 */
	public EntityValue inSet(EntitySet set) {
		this.entitySet_ = set;
		return this;
	}
	/**
	 * True for a default value made for a property: its own defaults are set when it is first
	 * read.
	 */
	public boolean isDefault() {
		return this.default_;
	}
	/**
	 * A value of the type with every property unset.
	 */
	public static EntityValue ofType(EntityType type) {
		EntityValue value = new EntityValue();
		value.type_ = type;
		value.dataInit();
		return value;
	}
	public void setDefault(boolean value) {
		this.default_ = value;
	}
}
