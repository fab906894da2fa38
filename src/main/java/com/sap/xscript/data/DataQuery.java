/*
 * Mutable description of one data request, built by chaining calls that each set a field and
 * return the same instance. The request names its target as an entity set with an optional key, a
 * method call, or a raw request path plus query string, and adds options such as filter, select,
 * expand, sort, paging, counting, streaming and delta tracking. The select, expand and sort
 * helpers create their lists on the first item and silently drop items whose property is marked
 * removed. check validates the target combination, and toString hands the whole query to
 * QueryFormatter. The name-collecting methods read the lists back, but selectedProperties also
 * appends select items as it runs.
 */
package com.sap.xscript.data;

import com.sap.xscript.core.CharBuffer;
import com.sap.xscript.core.NullableObject;
import com.sap.xscript.core.NullableString;
import com.sap.xscript.core.StringDefault;
import com.sap.xscript.core.StringFunction;
import com.sap.xscript.core.UndefinedException;
import com.sap.xscript.core.UsageException;

/**
 * There is no explicit constructor, so every reference field starts null and every flag starts
 * false or zero; each optional part of the query stays absent until a builder or setter supplies
 * it.
 */
public class DataQuery
{
  // Fields
  private DataValueMap aliasValues_;
  /**
   * When true, hasSelectProperty treats every property as selected, and selectedProperties turns
   * this flag into explicit select items for each structural property of the entity set's type.
   */
  private boolean allSelected_ = false;
  /**
   * When true, selectedProperties adds the entity type's key properties to the select list when
   * they are not already named there.
   */
  private boolean keySelected_ = false;
  private boolean countOnly_ = false;
  private boolean countInline_ = false;
  private boolean streamResponse_ = false;
  private boolean deltaResponse_ = false;
  private boolean expectSingle_ = false;
  private boolean trackChanges_ = false;
  private StringMap customOptions_;
  private EntitySet entitySet_;
  private EntityType entityType_;
  private EntityKey entityKey_;
  private DataMethodCall methodCall_;
  private QueryFilter queryFilter_;
  private String searchText_;
  private SelectItemList selectItems_;
  private ExpandItemList expandItems_;
  private SortItemList sortItems_;
  private Integer skipCount_;
  private Integer topCount_;
  private Integer pageSize_;
  private Integer dataFormat_;
  private String requestPath_;
  private String queryString_;
  private DataPath propertyPath_;
  private String deltaToken_;
  private GlobalDateTime deltaTime_;
  private StructureType derivedType_;
  /**
   * Bitmask that holds the package FLAG_FIX bits and the private FLAG_IN bits together.
   * setSystemFlags replaces every bit at once, so the per-flag setters must read, modify and write
   * back the whole value.
   */
  private int systemFlags_ = 0;
  private String skipToken_;
  private Object internalData_;

  /*package*/ static final int FLAG_FIX_MISSING_NULL_VALUES = 0x0001;
  /*package*/ static final int FLAG_FIX_MISSING_EMPTY_LISTS = 0x0002;

  /**
   * These bits sit above the FLAG_FIX bits, so toggling them leaves those bits unchanged. For
   * example, flags of 0x0001 with IN_DOWNLOAD set become 0x0801.
   */
  private static final int FLAG_IN_UPLOAD      = 0x0400;
  private static final int FLAG_IN_DOWNLOAD    = 0x0800;
  private static final int FLAG_IN_SYNCTRAN    = 0x1000;

  /**
   * An item whose toProperty is null, such as a path that resolves to no single property, is still
   * kept. The list is created on the first add, so getExpandItems stays null until something is
   * expanded.
   */
  private void addExpandItem(ExpandItem item)
  {
    PropertyInfo property = item.toProperty();
    if (property == null || !property.isRemoved())
    {
      ExpandItemList expandItems = getExpandItems();
      if (expandItems == null)
      {
        setExpandItems(new ExpandItemList().addThis(item));
      }
      else
      {
        expandItems.add(item);
      }      
    }
  }

  /**
   * Walks the filter expression tree recursively and collects property names. A property adds its
   * name. A data path adds its decoded text and then recurses into its parent path, so each
   * ancestor is added too. A wrapped filter is unwrapped, and function and operator calls recurse
   * into each argument. Any other kind of value contributes nothing, and a null value ends that
   * branch.
   */
  private void addFiltered(StringSet result, DataValue value)
  {
    if (value != null)
    {
      if (value instanceof PropertyInfo)
      {
        PropertyInfo propertyValue = (PropertyInfo) value;
        result.add(propertyValue.getName());
      }
      else if (value instanceof DataPath)
      {
        DataPath pathValue = (DataPath) value;
        // The text is percent-decoded so that it compares equal to plain names in filtersProperty.
        result.add(StringFunction.percentDecode(pathValue.toString()));
        addFiltered(result, pathValue.getParentPath());
      }
      else if (value instanceof QueryFilter)
      {
        QueryFilter filterValue = (QueryFilter) value;
        addFiltered(result, filterValue.getValue());
      }
      else if (value instanceof QueryFunctionCall)
      {
        QueryFunctionCall functionCall = (QueryFunctionCall) value;
        DataValueList argList = functionCall.getCallArguments();
        int argCount = argList.length();
        for (int argIndex = 0; argIndex < argCount; argIndex++)
        {
          DataValue arg = argList.get(argIndex);
          addFiltered(result, arg);
        }
      }
      else if (value instanceof QueryOperatorCall)
      {
        QueryOperatorCall operatorCall = (QueryOperatorCall) value;
        DataValueList argList = operatorCall.getCallArguments();
        int argCount = argList.length();
        for (int argIndex = 0; argIndex < argCount; argIndex++)
        {
          DataValue arg = argList.get(argIndex);
          addFiltered(result, arg);
        }
      }
    }
  }

  /**
   * Uses the same rule as addExpandItem: removed properties are dropped, and the list is created
   * lazily.
   */
  private void addSelectItem(SelectItem item)
  {
    PropertyInfo property = item.toProperty();
    if (property == null || !property.isRemoved())
    {
      SelectItemList selectItems = getSelectItems();
      if (selectItems == null)
      {
        setSelectItems(new SelectItemList().addThis(item));
      }
      else
      {
        selectItems.add(item);
      }
    }
  }

  /**
   * Uses the same rule as addExpandItem. Items are appended, so the list order is the sort
   * precedence.
   */
  private void addSortItem(SortItem item)
  {
    PropertyInfo property = item.toProperty();
    if (property == null || !property.isRemoved())
    {
      SortItemList sortItems = getSortItems();
      if (sortItems == null)
      {
        setSortItems(new SortItemList().addThis(item));
      }
      else
      {
        sortItems.add(item);
      }
    }
  }

  /**
   * Only entity values are accepted; they go to load with no property path. Any other value,
   * including null, throws UsageException.
   */
  public DataQuery bind(DataValue value)
  {
    if (value instanceof EntityValue)
    {
      EntityValue entityValue = (EntityValue)value;
      return load(entityValue);
    }
    else
    {
      throw UsageException.withMessage("Binding of non-entity values is not currently supported.");
    }
  }

  /**
   * The checks run in a fixed order: a removed entity set, then a removed method, then a missing
   * target, then a key without a set. A request path or query string on its own satisfies the
   * target rule.
   */
  public void check()
  {
    EntitySet entitySet = getEntitySet();
    if ((entitySet != null) && entitySet.isRemoved())
    {
      throw DataQueryException.withMessage("The query specifies an entity set that has been removed from the latest service metadata!");
    }

    EntityKey entityKey = getEntityKey();
    DataMethodCall methodCall = getMethodCall();
    if (methodCall != null)
    {
      // Assumes that every method call stored on the query carries a method.
      DataMethod dataMethod = methodCall.getMethod();
      if (dataMethod.isRemoved())
      {
        throw DataQueryException.withMessage("The query specifies a data method that has been removed from the latest service metadata!");
      }
    }
    if (entitySet == null && methodCall == null &&
        getRequestPath() == null && getQueryString() == null)
    {
      throw DataQueryException.withMessage("The query specifies neither entitySet nor methodCall. One of them must be non-null (or the url must be non-null).");
    }
    if ((entityKey != null) && entitySet == null)
    {
      throw DataQueryException.withMessage("The query specifies an entityKey without specifying an entitySet.");
    }
  }

  public DataQuery count()
  {
    setCountOnly(true);
    return this;
  }

  /**
   * The options map is passed through Default_new_StringMap.ifNull before setThis, and the result
   * is stored back. A later call with the same name goes through setThis on that map again.
   */
  public DataQuery custom(String name, String value)
  {
    setCustomOptions(Default_new_StringMap.ifNull(getCustomOptions()).setThis(name, value));
    return this;
  }

  /**
   * The arguments are copied into a PropertyPathList and then added in the given order. Removed
   * properties are skipped. With no arguments, nothing changes, and an absent expand list stays
   * null.
   */
  public DataQuery expand(PropertyPath... items)
  {
    PropertyPathList pathList = new PropertyPathList(items.length);
    for (PropertyPath itemValue : items)
    {
      pathList.add(itemValue);
    }
    
    int itemCount = pathList.length();
    for (int itemIndex = 0; itemIndex < itemCount; itemIndex++)
    {
      PropertyPath item = pathList.get(itemIndex);
      addExpandItem(ExpandItem.of(item));
    }
    return this;
  }

  /**
   * The nested query travels only on this one expand item, and the removed-property rule still
   * applies.
   */
  public DataQuery expandWithQuery(PropertyPath item, DataQuery query)
  {
    addExpandItem(ExpandItem.of(item).withQuery(query));
    return this;
  }

  /**
   * Items without a resolvable property are left out. A fresh set is returned on each call, and it
   * is empty when nothing is expanded.
   */
  public StringSet expandedProperties()
  {
    StringSet result = new StringSet();
    ExpandItemList expandItems = getExpandItems();
    if (expandItems != null)
    {
      int itemCount = expandItems.length();
      for (int itemIndex = 0; itemIndex < itemCount; itemIndex++)
      {
        ExpandItem item = expandItems.get(itemIndex);
        PropertyInfo property = item.toProperty();
        if (property != null)
        {
          result.add(property.getName());
        }
      }
    }
    return result;
  }

  /**
   * Returns true at the first expand item whose property passes NullableObject.hasValue against
   * the argument, and false when the list is null or empty.
   */
  public boolean expandsProperty(PropertyInfo property)
  {
    ExpandItemList expandItems = getExpandItems();
    if (expandItems != null)
    {
      int itemCount = expandItems.length();
      for (int itemIndex = 0; itemIndex < itemCount; itemIndex++)
      {
        ExpandItem item = expandItems.get(itemIndex);
        PropertyInfo itemProperty = item.toProperty();
        if (NullableObject.hasValue(itemProperty, property))
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * The first call stores the test unchanged, and later calls join it with and. For example,
   * filter(a) followed by filter(b) leaves a.and(b).
   */
  public DataQuery filter(QueryFilter test)
  {
    QueryFilter thisFilter = getQueryFilter();
    if (thisFilter == null)
    {
      setQueryFilter(test);
    }
    else
    {
      setQueryFilter(thisFilter.and(test));
    }
    return this;
  }

  /**
   * A new set is built from the current filter each time, so later filter calls are reflected.
   */
  public StringSet filteredProperties()
  {
    StringSet result = new StringSet();
    addFiltered(result, getQueryFilter());
    return result;
  }

  /**
   * The match is by name string only. A nested path counts only if its whole decoded text equals
   * the name.
   */
  public boolean filtersProperty(PropertyInfo property)
  {
    return filteredProperties().has(property.getName());
  }

  /**
   * Replaces any entity set that is already there, including one that invoke or load filled in.
   */
  public DataQuery from(EntitySet entitySet)
  {
    setEntitySet(entitySet);
    return this;
  }

  /**
   * Fills the entity set only while none is set, so an earlier from, invoke or load takes
   * precedence.
   */
  public DataQuery fromDefault(EntitySet entitySet)
  {
    if (getEntitySet() == null)
    {
      setEntitySet(entitySet);
    }
    return this;
  }

  public DataValueMap getAliasValues()
  {
    return aliasValues_;
  }

  public boolean getAllSelected()
  {
    return allSelected_;
  }

  public boolean getCountInline()
  {
    return countInline_;
  }

  public boolean getCountOnly()
  {
    return countOnly_;
  }

  public StringMap getCustomOptions()
  {
    return customOptions_;
  }

  public Integer getDataFormat()
  {
    return dataFormat_;
  }

  public boolean getDeltaResponse()
  {
    return deltaResponse_;
  }

  public GlobalDateTime getDeltaTime()
  {
    return deltaTime_;
  }

  public String getDeltaToken()
  {
    return deltaToken_;
  }

  public StructureType getDerivedType()
  {
    return derivedType_;
  }

  public EntityKey getEntityKey()
  {
    return entityKey_;
  }

  public EntitySet getEntitySet()
  {
    return entitySet_;
  }

  public EntityType getEntityType()
  {
    return entityType_;
  }

  public ExpandItemList getExpandItems()
  {
    return expandItems_;
  }

  public boolean getExpectSingle()
  {
    return expectSingle_;
  }

  /**
   * Reads only the download bit from the shared flags word.
   */
  boolean getInDownload()
  {
    return (getSystemFlags() & FLAG_IN_DOWNLOAD) != 0;
  }

  boolean getInSyncTran()
  {
    return (getSystemFlags() & FLAG_IN_SYNCTRAN) != 0;
  }

  boolean getInUpload()
  {
    return (getSystemFlags() & FLAG_IN_UPLOAD) != 0;
  }

  public Object getInternalData()
  {
    return internalData_;
  }

  public boolean getKeySelected()
  {
    return keySelected_;
  }

  public DataMethodCall getMethodCall()
  {
    return methodCall_;
  }

  public Integer getPageSize()
  {
    return pageSize_;
  }

  public DataPath getPropertyPath()
  {
    return propertyPath_;
  }

  public QueryFilter getQueryFilter()
  {
    return queryFilter_;
  }

  public String getQueryString()
  {
    return queryString_;
  }

  public String getRequestPath()
  {
    return requestPath_;
  }

  /*package*/ EntityKey getRequiredEntityKey()
  {
    // Throws UndefinedException instead of returning null, so callers that need a key fail with a
    // message.
    EntityKey entityKey = getEntityKey();
    if (entityKey == null)
    {
      throw UndefinedException.withMessage("This query requires an entity key, but none has been provided.");
    }
    else
    {
      return entityKey;
    }
  }

  /*package*/ EntitySet getRequiredEntitySet()
  {
    // selectedProperties depends on this method, so selectAll or selectKey without an entity set
    // throws here.
    EntitySet entitySet = getEntitySet();
    if (entitySet == null)
    {
      throw UndefinedException.withMessage("This query requires an entity set, but none has been provided.");
    }
    else
    {
      return entitySet;
    }
  }

  public String getSearchText()
  {
    return searchText_;
  }

  public SelectItemList getSelectItems()
  {
    return selectItems_;
  }

  public Integer getSkipCount()
  {
    return skipCount_;
  }

  public String getSkipToken()
  {
    return skipToken_;
  }

  public SortItemList getSortItems()
  {
    return sortItems_;
  }

  public boolean getStreamResponse()
  {
    return streamResponse_;
  }

  public int getSystemFlags()
  {
    return systemFlags_;
  }

  public Integer getTopCount()
  {
    return topCount_;
  }

  public boolean getTrackChanges()
  {
    return trackChanges_;
  }

  /**
   * Rebuilds a relative URL from the stored parts. It returns null only when both parts are null.
   * One leading slash is removed from the path, and the query string is appended unchanged. For
   * example, a path of "/People" with a query string of "?x=1" gives "People?x=1".
   */
  public String getUrl()
  {
    String requestPath = getRequestPath();
    String queryString = getQueryString();
    String url;
    if (requestPath == null && queryString == null)
    {
      url = null;
    }
    else
    {
      url = StringDefault.emptyIfNull(requestPath);
      if (StringFunction.startsWith(url, "/"))
      {
        url = StringFunction.substring(url, 1);
      }
      if (queryString != null)
      {
        // queryString normally already begins with '?'
        url = CharBuffer.join2(url, queryString); 
      }
    }
    return url;
  }

  /*package*/ boolean hasExpandProperty(PropertyInfo property)
  {
    // Performs the same scan as expandsProperty, but is visible only within the package.
    ExpandItemList list = getExpandItems();
    if (list != null)
    {
      int itemCount = list.length();
      for (int itemIndex = 0; itemIndex < itemCount; itemIndex++)
      {
        ExpandItem item = list.get(itemIndex);
        PropertyInfo containedProperty = item.toProperty();
        if (NullableObject.hasValue(containedProperty, property))
        {
          return true;
        }
      }
    }
    return false;
  }

  /*package*/ boolean hasSelectProperty(PropertyInfo property)
  {
    // With allSelected set, every property counts as selected without looking at the list;
    // selectsProperty does not make this check.
    if (getAllSelected())
    {
      return true;
    }
    else
    {
      SelectItemList list = getSelectItems();
      if (list != null)
      {
        int itemCount = list.length();
        for (int itemIndex = 0; itemIndex < itemCount; itemIndex++)
        {
          SelectItem item = list.get(itemIndex);
          PropertyInfo containedProperty = item.toProperty();
          if (NullableObject.hasValue(containedProperty, property))
          {
            return true;
          }
        }
      }
      return false;
    }
  }

  public DataQuery inlineCount()
  {
    setCountInline(true);
    return this;
  }

  public DataQuery invoke(DataMethod method)
  {
    return invoke(method, ParameterList.empty);
  }

  /**
   * The entity set is taken from the method only when none is set. A from call made before invoke
   * wins, and one made after it overwrites the method's set.
   */
  public DataQuery invoke(DataMethod method, ParameterList parameters)
  {
    setMethodCall(createMethodCall(method, parameters));
    if (getEntitySet() == null)
    {
      setEntitySet(method.getEntitySet());
    }
    return this;
  }

  public DataQuery load(EntityValue entity)
  {
    return this.load(entity, null);
  }

  /**
   * Runs in one of two modes. An entity with a key sets the entity key. An entity without one sets
   * the URL from its read link, or failing that its edit link, and throws UsageException when it
   * has neither. In both modes the entity set is copied unless it is undefined, the entity type is
   * always copied, and a non-null path becomes the property path.
   */
  public DataQuery load(EntityValue entity, PropertyPath path)
  {
    if (!entity.hasKey())
    {
      String readLink = entity.getReadLink();
      if (readLink != null)
      {
        this.setUrl(readLink);
      }
      else
      {
        String editLink = entity.getEditLink();
        if (editLink != null)
        {
          this.setUrl(editLink);
        }
        else
        {
          throw UsageException.withMessage("The entity to be loaded must have a valid entityKey, readLink or editLink!");
        }
      }
      if (path != null)
      {
        // The URL was just set from a non-null link, so getUrl is not null here; its leading slash
        // has already been stripped.
        String url = NullableString.getValue(this.getUrl());
        DataPath dataPath = path.toPath();
        // The path is formatted by QueryFormatter and joined with a slash, then stored back
        // through setUrl, which splits it again at the first question mark.
        url += "/" + QueryFormatter.formatDataPath(dataPath, DataContext.forConversionToString());          
        this.setUrl(url);
      }
    }
    else
    {
      this.setEntityKey(entity.getEntityKey());
    }
    EntitySet entitySet = entity.getEntitySet();
    // EntitySet.undefined is compared by identity, and an entity carrying it leaves the existing
    // entity set untouched.
    if (entitySet != EntitySet.undefined)
    {
      this.setEntitySet(entitySet);  
    }
    this.setEntityType(entity.getEntityType());
    if (path != null)
    {
      this.setPropertyPath(path.toPath());      
    }
    return this;
  }

  /**
   * The order defaults to ascending, and the item is appended after any sort items already
   * present.
   */
  public DataQuery orderBy(QueryValue value)
  {
    return orderBy(value, SortOrder.ASCENDING);
  }

  public DataQuery orderBy(QueryValue value, SortOrder order)
  {
    addSortItem(createSortItem(value, order));    
    return this;
  }

  /**
   * Only the page size is stored here; paging itself happens wherever the query is executed.
   */
  public DataQuery page(int size)
  {
    setPageSize(size);
    return this;
  }

  public DataQuery path(DataPath target)
  {
    setPropertyPath(target);
    return this;
  }

  /**
   * Converts the property to a path, so this replaces any earlier path or property call.
   */
  public DataQuery property(PropertyInfo target)
  {
    setPropertyPath(target.toPath());
    return this;
  }

  public DataQuery search(String text)
  {
    setSearchText(text);
    return this;
  }

  /**
   * Follows the same steps as expand: the arguments are copied, each is wrapped as a SelectItem,
   * and removed properties are dropped.
   */
  public DataQuery select(PropertyPath... items)
  {
    PropertyPathList pathList = new PropertyPathList(items.length);
    for (PropertyPath itemValue : items)
    {
      pathList.add(itemValue);
    }

    int itemCount = pathList.length();
    for (int itemIndex = 0; itemIndex < itemCount; itemIndex++)
    {
      PropertyPath item = pathList.get(itemIndex);
      addSelectItem(SelectItem.of(item));
    }
    return this;
  }

  public DataQuery selectAll()
  {
    setAllSelected(true);
    return this;
  }

  public DataQuery selectKey()
  {
    setKeySelected(true);
    return this;
  }

  /**
   * First collects the names of explicit select items. If allSelected is set, it appends a select
   * item for each structural property not yet named. If keySelected is set, it does the same for
   * each key property. This changes the select list, and it throws when either flag is set without
   * an entity set. Within one call, the result set prevents adding the same name twice.
   */
  public StringSet selectedProperties()
  {
    StringSet result = new StringSet();
    SelectItemList selectItems= getSelectItems();
    if (selectItems != null)
    {
      int itemCount = selectItems.length();
      for (int itemIndex = 0; itemIndex < itemCount; itemIndex++)
      {
        SelectItem item = selectItems.get(itemIndex);
        PropertyInfo property = item.toProperty();
        if (property != null)
        {
          result.add(property.getName());
        }
      }
    }     
    if (getAllSelected())
    {
      // The type is read from the entity set, not from the entity type field that load sets.
      EntitySet entitySet = getRequiredEntitySet();
      EntityType entityType = entitySet.getEntityType();
      PropertyInfoList structuralProperties = entityType.getStructuralProperties();       
      int structuralCount = structuralProperties.length();
      for (int structuralIndex = 0; structuralIndex < structuralCount; structuralIndex++)
      {
        PropertyInfo structuralProperty = structuralProperties.get(structuralIndex);
        if (!result.has(structuralProperty.getName()))
        {
          // Adds a real select item, so later reads of the select list include the properties that
          // were filled in here.
          select(structuralProperty);
          result.add(structuralProperty.getName());
        }
      }
    }
    if (getKeySelected())
    {
      EntitySet entitySet = getRequiredEntitySet();
      EntityType entityType = entitySet.getEntityType();
      PropertyInfoList keyProperties = entityType.getKeyProperties();       
      int keyCount = keyProperties.length();
      for (int keyIndex = 0; keyIndex < keyCount; keyIndex++)
      {
        PropertyInfo keyProperty = keyProperties.get(keyIndex);
        if (!result.has(keyProperty.getName()))
        {
          select(keyProperty);
          result.add(keyProperty.getName());
        }
      }       
    }
    return result;
  }

  /**
   * Looks only at the explicit select list, so with allSelected set it can return false where
   * hasSelectProperty returns true.
   */
  public boolean selectsProperty(PropertyInfo property)
  {
    SelectItemList selectItems = getSelectItems();
    if (selectItems != null)
    {
      int itemCount = selectItems.length();
      for (int itemIndex = 0; itemIndex < itemCount; itemIndex++)
      {
        SelectItem item = selectItems.get(itemIndex);
        PropertyInfo itemProperty = item.toProperty();
        if (NullableObject.hasValue(itemProperty, property))
        {
          return true;
        }
      }
    }
    return false;
  }

  public void setAliasValues(DataValueMap value)
  {
    aliasValues_ = value;
  }

  public void setAllSelected(boolean value)
  {
    allSelected_ = value;
  }

  public void setCountInline(boolean value)
  {
    countInline_ = value;
  }

  public void setCountOnly(boolean value)
  {
    countOnly_ = value;
  }

  public void setCustomOptions(StringMap value)
  {
    customOptions_ = value;
  }

  public void setDataFormat(Integer value)
  {
    dataFormat_ = value;
  }

  public void setDeltaResponse(boolean value)
  {
    deltaResponse_ = value;
  }

  public void setDeltaTime(GlobalDateTime value)
  {
    deltaTime_ = value;
  }

  public void setDeltaToken(String value)
  {
    deltaToken_ = value;
  }

  public void setDerivedType(StructureType value)
  {
    derivedType_ = value;
  }

  public void setEntityKey(EntityKey value)
  {
    entityKey_ = value;
  }

  public void setEntitySet(EntitySet value)
  {
    entitySet_ = value;
  }

  public void setEntityType(EntityType value)
  {
    entityType_ = value;
  }

  public void setExpandItems(ExpandItemList value)
  {
    expandItems_ = value;
  }

  public void setExpectSingle(boolean value)
  {
    expectSingle_ = value;
  }

  /*package*/ void setInDownload(boolean value)
  {
    if (value)
    {
      setSystemFlags(getSystemFlags() | FLAG_IN_DOWNLOAD);
    }
    else
    {
      setSystemFlags(getSystemFlags() & ~FLAG_IN_DOWNLOAD);
    }
  }

  /*package*/ void setInSyncTran(boolean value)
  {
    if (value)
    {
      setSystemFlags(getSystemFlags() | FLAG_IN_SYNCTRAN);
    }
    else
    {
      setSystemFlags(getSystemFlags() & ~FLAG_IN_SYNCTRAN);
    }
  }

  /*package*/ void setInUpload(boolean value)
  {
    if (value)
    {
      setSystemFlags(getSystemFlags() | FLAG_IN_UPLOAD);
    }
    else
    {
      setSystemFlags(getSystemFlags() & ~FLAG_IN_UPLOAD);
    }
  }

  public void setInternalData(Object value)
  {
    internalData_ = value;
  }

  public void setKeySelected(boolean value)
  {
    keySelected_ = value;
  }

  public void setMethodCall(DataMethodCall value)
  {
    methodCall_ = value;
  }

  public void setPageSize(Integer value)
  {
    pageSize_ = value;
  }

  public void setPropertyPath(DataPath value)
  {
    propertyPath_ = value;
  }

  public void setQueryFilter(QueryFilter value)
  {
    queryFilter_ = value;
  }

  public void setQueryString(String value)
  {
    queryString_ = value;
  }

  public void setRequestPath(String value)
  {
    requestPath_ = value;
  }

  public void setSearchText(String value)
  {
    searchText_ = value;
  }

  public void setSelectItems(SelectItemList value)
  {
    selectItems_ = value;
  }

  public void setSkipCount(Integer value)
  {
    skipCount_ = value;
  }

  public void setSkipToken(String value)
  {
    skipToken_ = value;
  }

  public void setSortItems(SortItemList value)
  {
    sortItems_ = value;
  }

  public void setStreamResponse(boolean value)
  {
    streamResponse_ = value;
  }

  public void setSystemFlags(int value)
  {
    systemFlags_ = value;
  }

  public void setTopCount(Integer value)
  {
    topCount_ = value;
  }

  public void setTrackChanges(boolean value)
  {
    trackChanges_ = value;
  }

  /**
   * Splits the value at the first question mark, and the query string keeps the mark. For example,
   * "People?x=1" gives a path of "People" and a query string of "?x=1". A value without a mark
   * clears the query string, and null clears both parts.
   */
  public void setUrl(String value) {
    if (value != null)
    {
      int pos = StringFunction.indexOf(value, "?");
      if (pos != -1)
      {        
        this.setRequestPath(StringFunction.slice(value, 0, pos));
        this.setQueryString(StringFunction.slice(value, pos));
      }
      else
      {
        this.setRequestPath(value);  
        this.setQueryString(null);
      }
    }
    else
    {
      this.setRequestPath(null);        
      this.setQueryString(null);
    }
  }

  /**
   * Stores the count boxed as the skip count and replaces any earlier skip value.
   */
  public DataQuery skip(int count)
  {
    setSkipCount(count);
    return this;
  } 

  /**
   * Returns the names of sort items that resolve to a property, so expression-only sort items are
   * left out.
   */
  public StringSet sortedByProperties()
  {
    StringSet result = new StringSet();
    SortItemList sortItems = getSortItems();
    if (sortItems != null)
    {
      int itemCount = sortItems.length();
      for (int itemIndex = 0; itemIndex < itemCount; itemIndex++)
      {
        SortItem item = sortItems.get(itemIndex);
        PropertyInfo property = item.toProperty();
        if (property != null)
        {
          result.add(property.getName());
        }
      }
    }    
    return result;
  }

  public DataQuery stream()
  {
    setStreamResponse(true);
    return this;
  }

  /**
   * Behaves the same as orderBy, because items are appended in call order and each later item is a
   * lower-priority key.
   */
  public DataQuery thenBy(QueryValue value)
  {
    return thenBy(value, SortOrder.ASCENDING);
  }

  public DataQuery thenBy(QueryValue value, SortOrder order)
  {
    return orderBy(value, order);
  }

  /**
   * The text comes entirely from QueryFormatter, using a string conversion context.
   */
  @Override
  public String toString()
  {
    return QueryFormatter.format(this, DataContext.forConversionToString());
  }

  public DataQuery top(int count)
  {
    setTopCount(count);
    return this;
  }

  public DataQuery where(QueryFilter test)
  {
    return filter(test);
  }

  public DataQuery withChangeTracking()
  {
    return this.withChangeTracking(null);
  }

  /**
   * setUrl runs even when the link is null, so calling without a link clears any stored path and
   * query string. Change tracking is always switched on, but a delta response is flagged only when
   * a link is given.
   */
  public DataQuery withChangeTracking(String deltaLink)
  {
    this.setUrl(deltaLink);
    this.setTrackChanges(true);
    this.setDeltaResponse(deltaLink != null);
    return this;
  }

  public DataQuery withKey(EntityKey key)
  {
    setEntityKey(key);
    return this;
  }

  public DataQuery withType(StructureType type)
  {
    setDerivedType(type);
    return this;
  }

  public DataQuery withURL(String url)
  {
    setUrl(url);
    return this;
  }

  /**
   * Stores the parameter list as given; the no-argument invoke passes ParameterList.empty.
   */
  private static DataMethodCall createMethodCall(DataMethod method, ParameterList parameters)
  {
    DataMethodCall methodCall = new DataMethodCall();
    methodCall.setMethod(method);
    methodCall.setParameters(parameters);
    return methodCall;
  }

  /**
   * Builds the sort item from the value and order as given; addSortItem later drops it if its
   * property is marked removed.
   */
  private static SortItem createSortItem(QueryValue value, SortOrder order)
  {
    SortItem sortItem = new SortItem();
    sortItem.setValue(value);
    sortItem.setOrder(order);
    return sortItem;
  }
  
}
