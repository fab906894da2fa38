/*
 * Converts OData values between in-memory data values and Atom XML element trees, in both
 * directions. On the write side, formatDocument, entryDocument, feedDocument, formatCall and
 * formatLink build a root element with namespaces chosen from the context's version code, and
 * fromDataValue dispatches on the value's type code to the entity, complex, list and scalar
 * writers, which call each other recursively. expandChildren adds navigation links and inline
 * entries. On the read side, toDataValue dispatches on the expected type code, while toEntityValue
 * and toEntityList resolve actual types from category, type and context attributes and push and
 * pop the context's expected entity set around nested entries. All behaviour depends on the
 * DataContext passed in: its version code, bind-option bits, metadata and expected-item stack; the
 * class keeps no state of its own beyond constants.
 */
package com.sap.xscript.atom;

import com.sap.xscript.core.Base64Binary;
import com.sap.xscript.core.CharBuffer;
import com.sap.xscript.core.DebugConsole;
import com.sap.xscript.core.DoubleConstant;
import com.sap.xscript.core.FloatConstant;
import com.sap.xscript.core.Ignore;
import com.sap.xscript.core.IntFunction;
import com.sap.xscript.core.LongFunction;
import com.sap.xscript.core.NullableLong;
import com.sap.xscript.core.NullableObject;
import com.sap.xscript.core.NullableString;
import com.sap.xscript.core.ObjectFunction;
import com.sap.xscript.core.SchemaFormat;
import com.sap.xscript.core.StringFunction;
import com.sap.xscript.core.StringOperator;
import com.sap.xscript.core.UndefinedException;
import com.sap.xscript.core.UsageException;
import com.sap.xscript.data.BasicType;
import com.sap.xscript.data.BinaryValue;
import com.sap.xscript.data.BooleanValue;
import com.sap.xscript.data.ByteValue;
import com.sap.xscript.data.ChangedLink;
import com.sap.xscript.data.ChangedLinkList;
import com.sap.xscript.data.CharValue;
import com.sap.xscript.data.ComplexType;
import com.sap.xscript.data.ComplexValue;
import com.sap.xscript.data.ComplexValueList;
import com.sap.xscript.data.CustomPath;
import com.sap.xscript.data.CustomPathList;
import com.sap.xscript.data.DataContext;
import com.sap.xscript.data.DataEquality;
import com.sap.xscript.data.DataInternal2;
import com.sap.xscript.data.DataMethodCall;
import com.sap.xscript.data.DataType;
import com.sap.xscript.data.DataValue;
import com.sap.xscript.data.DataValueList;
import com.sap.xscript.data.DataValueMap;
import com.sap.xscript.data.DataValueMap_Entry;
import com.sap.xscript.data.DataValueMap_EntryList;
import com.sap.xscript.data.DataVersion;
import com.sap.xscript.data.DayTimeDuration;
import com.sap.xscript.data.DecimalValue;
import com.sap.xscript.data.DoubleValue;
import com.sap.xscript.data.EntitySet;
import com.sap.xscript.data.EntityType;
import com.sap.xscript.data.EntityValue;
import com.sap.xscript.data.EntityValueList;
import com.sap.xscript.data.EnumType;
import com.sap.xscript.data.EnumValue;
import com.sap.xscript.data.ErrorResponse;
import com.sap.xscript.data.ErrorResponseList;
import com.sap.xscript.data.ExpectedItem;
import com.sap.xscript.data.FloatValue;
import com.sap.xscript.data.GlobalDateTime;
import com.sap.xscript.data.GuidValue;
import com.sap.xscript.data.IntValue;
import com.sap.xscript.data.IntegerValue;
import com.sap.xscript.data.LocalDate;
import com.sap.xscript.data.LocalDateTime;
import com.sap.xscript.data.LocalTime;
import com.sap.xscript.data.LongValue;
import com.sap.xscript.data.Parameter;
import com.sap.xscript.data.ParameterList;
import com.sap.xscript.data.PropertyInfo;
import com.sap.xscript.data.PropertyInfoList;
import com.sap.xscript.data.QueryFormatter;
import com.sap.xscript.data.QueryParser;
import com.sap.xscript.data.ShortValue;
import com.sap.xscript.data.StreamLink;
import com.sap.xscript.data.StringList;
import com.sap.xscript.data.StringValue;
import com.sap.xscript.data.StructureType;
import com.sap.xscript.data.UnsignedByte;
import com.sap.xscript.data.UnsignedShort;
import com.sap.xscript.data.YearMonthDuration;
import com.sap.xscript.http.HttpAddress;
import com.sap.xscript.xml.XmlAttributeList;
import com.sap.xscript.xml.XmlDocument;
import com.sap.xscript.xml.XmlDuration;
import com.sap.xscript.xml.XmlElement;
import com.sap.xscript.xml.XmlElementList;
import com.sap.xscript.xml.XmlNode;
import com.sap.xscript.xml.XmlNodeList;

/**
 * AtomValue provides utility functions to read and write OData data in Atom XML.
 */
public abstract class AtomValue {
    /**
     * Written as the type attribute of navigation links: ATOM_ENTRY for single-valued or
     * individually bound entities, and ATOM_FEED for a collection link that carries an inline
     * feed.
     */
    static final String ATOM_ENTRY = "application/atom+xml;type=entry";

    static final String ATOM_FEED = "application/atom+xml;type=feed";

    static final String AUTHOR = "author";

    static final String CONTENT = "content";

    static final String CONTEXT = "context";

    static final String COUNT = "count";

    static final String DELETED_ENTRY = "deleted-entry";

    static final String DELETED_LINK = "deleted-link";

    static final String DELTA = "delta";

    static final String EDIT = "edit";

    static final String EDIT_MEDIA = "edit-media";

    static final String ENTRY = "entry";

    static final String ETAG = "etag";

    static final String FEED = "feed";

    static final String HREF = "href";

    static final String ID = "id";

    static final String INLINE = "inline";

    static final String LINK = "link";

    /**
     * The m: prefixed names are used only when writing and rely on the xmlns:m declaration added
     * by rootElement, formatCall or formatLink on the document root.
     */
    static final String M_CONTEXT = "m:context";

    static final String M_COUNT = "m:count";

    static final String M_DELETED_LINK = "m:deleted-link";

    static final String M_ELEMENT = "m:element";

    static final String M_ETAG = "m:etag";

    static final String M_INLINE = "m:inline";

    static final String M_LINK = "m:link";

    static final String M_NULL = "m:null";

    static final String M_TYPE = "m:type";

    static final String NAME = "name";

    static final String NEXT = "next";

    /**
     * Used as the href of an inline navigation link when the parent entity has no key or no entity
     * set, because then no canonical URL can be built for the parent.
     */
    static final String NO_KEY_HREF = "https://tools.ietf.org/html/rfc4287#section-4.2.7.1";

    /**
     * Rel value of a feed's delta link at version 400 and above; below that the plain DELTA word
     * is written instead.
     */
    static final String NS_DELTA = "http://docs.oasis-open.org/odata/ns/delta";

    static final String PROPERTIES = "properties";

    static final String REASON = "reason";

    static final String REF = "ref";

    static final String REL = "rel";

    static final String RELATIONSHIP = "relationship";

    static final String SCHEME = "scheme";

    static final String SELF = "self";

    static final String SOURCE = "source";

    static final String SRC = "src";

    static final String SUMMARY = "summary";

    static final String TARGET = "target";

    static final String TERM = "term";

    static final String TITLE = "title";

    static final String TYPE = "type";

    static final String T_DELETED_ENTRY = "t:deleted-entry";

    static final String UPDATED = "updated";

    /**
     * The V3_ and V4_ prefixes below are picked by version code; a stream or navigation rel is the
     * prefix followed by the percent-encoded property name, and readers strip the prefix and
     * percent-decode the rest to find the property.
     */
    static final String V3_EDIT_MEDIA = "http://schemas.microsoft.com/ado/2007/08/dataservices/edit-media/";

    static final String V3_MEDIARESOURCE = "http://schemas.microsoft.com/ado/2007/08/dataservices/mediaresource/";

    static final String V3_RELATED = "http://schemas.microsoft.com/ado/2007/08/dataservices/related/";

    static final String V3_SCHEME = "http://schemas.microsoft.com/ado/2007/08/dataservices/scheme";

    static final String V4_EDIT_MEDIA = "http://docs.oasis-open.org/odata/ns/edit-media/";

    static final String V4_MEDIARESOURCE = "http://docs.oasis-open.org/odata/ns/mediaresource/";

    static final String V4_RELATED = "http://docs.oasis-open.org/odata/ns/related/";

    /**
     * A category element is only accepted as the type source on read when its scheme attribute
     * equals the scheme for the context's version.
     */
    static final String V4_SCHEME = "http://docs.oasis-open.org/odata/ns/scheme";


    // ----- Helpers -----

    private static ComplexType actualComplexType(XmlElement element, ComplexType formalType, DataContext context) {

        // The type attribute may be absent, in which case the formal type is returned unchanged;
        // any text up to and including '#' is dropped by actualTypeName.
        String typeName = AtomValue.actualTypeName(element, AtomValue.TYPE);

        ComplexType complexType;
        if (typeName != null) {
            // With metadata the name must resolve exactly; any lookup failure is rethrown wrapped
            // in an AtomException so callers see a single exception type for malformed Atom input.
            if (context.hasMetadata()) {
                try {
                    complexType = context.getComplexType(typeName);
                } catch (RuntimeException error) {
                    throw AtomException.withCause(error);
                }
            } else {
                // Without metadata the search is limited to what DataContext can find starting
                // from the formal type.
                ComplexType actualType = DataContext.findActualComplex(formalType, typeName);

                // findActualComplex might not find the exact type; if we don't have the
                // metadata we just have to trust the formal type
                complexType = actualType != null ? (ComplexType) NullableObject.getValue(actualType) : formalType;
            }
        } else
            complexType = formalType;

        return complexType;
    }

    private static EntityType actualEntityType(XmlElement category, EntityType formalType, DataContext context) {

        // Entity types are named by the category element's term attribute instead of a type
        // attribute; resolution otherwise follows the same metadata and fallback rules as
        // actualComplexType.
        String typeName = AtomValue.actualTypeName(category, TERM);

        EntityType entityType;
        if (typeName != null) {
            if (context.hasMetadata()) {
                try {
                    entityType = context.getEntityType(typeName);
                } catch (RuntimeException error) {
                    throw AtomException.withCause(error);
                }
            } else {
                EntityType actualType = DataContext.findActualEntity(formalType, typeName);

                // findActualEntity might not find the exact type; if we don't have the
                // metadata we just have to trust the formal type
                entityType = actualType != null ? (EntityType) NullableObject.getValue(actualType) : formalType;
            }
        } else
            entityType = formalType;

        return entityType;
    }

    /**
     * Returns the attribute text after its first '#', or the whole text when there is no '#', and
     * null when the attribute is absent. Example: a term of "#NS.Order" yields "NS.Order".
     */
    private static String actualTypeName(XmlElement element, String attName) {

        String typeName = element.getAttribute(attName);
        if (typeName != null) {
            int hashPos = StringFunction.indexOf(typeName, "#");
            if (hashPos != -1)
                typeName = StringFunction.substring(typeName, hashPos + 1);
        } else
            typeName = null;

        return typeName;
    }


    // ----- Everything else -----

    private static void addCountAndLinks(XmlElement element, final Long totalCount, final String readLink,
            final String nextLink) {

        // Each of the three parts is optional and written only when non-null, always in the order
        // m:count, self link, next link, as children of the given element.
        if (totalCount != null) {
            long totalCountValue = NullableLong.getValue(totalCount);
            XmlElement count = XmlElement.withName(AtomValue.M_COUNT).addText(LongFunction.toString(totalCountValue));
            element.addElement(count);
        }

        if (readLink != null) {
            XmlElement link = XmlElement.withName(AtomValue.LINK).addAttribute(AtomValue.REL, AtomValue.SELF)
                    .addAttribute(AtomValue.HREF, readLink);

            element.addElement(link);
        }

        if (nextLink != null) {
            XmlElement nextLinkElement = XmlElement.withName(AtomValue.LINK).addAttribute(AtomValue.REL, AtomValue.NEXT)
                    .addAttribute(AtomValue.HREF, nextLink);

            element.addElement(nextLinkElement);
        }
    }

    /**
     * Deep-insert mode: entities that are new or locally created are written inline, others become
     * plain links carrying their entity ID; no binding warnings are raised in this mode.
     */
    private static void deepInsert(XmlElement entry, PropertyInfo property, DataValue dv, DataContext context,
            EntityValue parent) {

        AtomValue.expandChildren(entry, property, dv, context, parent, true, false);
    }

    /**
     * Deep-update mode: like deep insert, but an existing entity that is not a reference, or is a
     * deleted reference, is skipped with a console warning instead of being linked.
     */
    private static void deepUpdate(XmlElement entry, PropertyInfo property, DataValue dv, DataContext context,
            EntityValue parent) {

        AtomValue.expandChildren(entry, property, dv, context, parent, false, true);
    }

    /**
     * The root gets the Atom default namespace plus the d:, m: and g: prefixes from rootElement
     * before fromEntityValue fills in the entry's children.
     */
    public static XmlDocument entryDocument(EntityValue entity, DataContext context) {

        XmlDocument doc = AtomValue.newDocument(AtomValue.rootElement(AtomValue.ENTRY, context));

        fromEntityValue(doc.getRootElement(), entity, context);

        return doc;
    }

    /**
     * Unknown member names throw an AtomException naming both the enum type and the member, so
     * toDataValue never receives null from here.
     */
    private static EnumValue enumValue(EnumType type, String name) {

        EnumValue member = type.findMember(name);
        if (member == null)
            throw AtomException.withMessage(CharBuffer.join4("Undefined enum member: ", type.getName(), ", ", name));

        return member;
    }

    /**
     * Missing code and message default to empty strings, while a missing language or target stays
     * null; each detail child is parsed by this same method recursively, and an innererror child
     * is kept only as its string form.
     */
    public static ErrorResponse errorResponse(XmlElement element, DataContext context) {

        ErrorResponse response = new ErrorResponse();

        XmlElement codeElement = element.getElement("code");
        XmlElement messageElement = element.getElement("message");
        XmlElement targetElement = element.getElement("target");
        XmlElement detailsElement = element.getElement("details");

        response.setCode(codeElement == null ? "" : ((XmlElement) NullableObject.getValue(codeElement)).getText());
        response.setMessage(messageElement == null ? ""
                : ((XmlElement) NullableObject.getValue(messageElement)).getText());
        // The language is taken from the message element's lang attribute, so it is null whenever
        // there is no message element.
        response.setLanguage(messageElement == null ? null
                : ((XmlElement) NullableObject.getValue(messageElement)).getAttribute("lang"));
        response.setTarget(targetElement != null ? ((XmlElement) NullableObject.getValue(targetElement)).getText()
                : null);

        // Details stay unset when there is no details element; an empty details element gives an
        // empty list instead.
        if (detailsElement != null) {
            response.setDetails(new ErrorResponseList());
            XmlElementList detailElement_list = detailsElement.elementsNamed("detail");
            int detailElement_count = detailElement_list.length();
            for (int detailElement_index = 0; detailElement_index < detailElement_count; detailElement_index++) {
                XmlElement detailElement = detailElement_list.get(detailElement_index);
                response.getDetails().add(AtomValue.errorResponse(detailElement, context));
            }
        }

        XmlElement innererror = element.getElement("innererror");
        if (innererror != null)
            response.setInnerDetails(ObjectFunction.toString(innererror));

        return response;
    }

    /**
     * The overload without flags means expand-only: every entity of the navigation value is
     * written inline regardless of its state.
     */
    private static void expandChildren(XmlElement entry, PropertyInfo property, DataValue dv, DataContext context,
            EntityValue parent) {

        AtomValue.expandChildren(entry, property, dv, context, parent, false, false);
    }

    private static void expandChildren(XmlElement entry, PropertyInfo property, DataValue dv, DataContext context,
            EntityValue parent, boolean deepInsert) {

        AtomValue.expandChildren(entry, property, dv, context, parent, deepInsert, false);
    }

    /**
     * Writes one navigation property of parent into entry. With neither flag (expandOnly) every
     * entity goes inline. Otherwise only entities that are new or both local and created go inline
     * inside one link, and each remaining entity gets its own link whose href is its entity ID.
     */
    private static void expandChildren(XmlElement entry, PropertyInfo property, DataValue dv, DataContext context,
            EntityValue parent, boolean deepInsert, boolean deepUpdate) {

        final boolean expandOnly = !deepInsert && !deepUpdate;

        Ignore.valueOf_any(parent);
        int version = context.getVersionCode();

        // A null navigation value produces no link element at all.
        if (dv != null) {
            if (property.getType().isList()) {
                EntityValueList evList = Any_as_data_EntityValueList.cast(dv);

                // A first pass only decides whether a feed link is needed, so no empty inline feed
                // is written when every entity will be linked by ID instead.
                boolean anyInline = false;

                int ev_count = evList.length();
                for (int ev_index = 0; ev_index < ev_count; ev_index++) {
                    EntityValue ev = evList.get(ev_index);
                    if (ev.isNew() || ev.isLocal() && ev.isCreated() || expandOnly) {
                        anyInline = true;
                        break;
                    }
                }

                // Href is the parent's canonical URL plus "/" plus the encoded property name, e.g.
                // "<parent URL>/Orders", or NO_KEY_HREF when the parent has no key or entity set.
                if (anyInline || expandOnly) {
                    String href;
                    if (parent.hasKey() && parent.getEntitySet() != EntitySet.undefined) {
                        href = CharBuffer.join3(QueryFormatter.formatCanonicalURL(parent, context), "/",
                                StringFunction.percentEncode(property.getName()));
                    } else
                        href = AtomValue.NO_KEY_HREF;

                    // The rel is the version's related prefix joined with the percent-encoded
                    // property name; readers match the same prefix to find the property again.
                    String relVersion = version >= 400 ? AtomValue.V4_RELATED : AtomValue.V3_RELATED;
                    XmlElement a_link = XmlElement.withName(AtomValue.LINK)
                            .addAttribute(AtomValue.REL, CharBuffer.join2(relVersion,
                                    StringFunction.percentEncode(property.getName())))
                            .addAttribute(AtomValue.TYPE, AtomValue.ATOM_FEED)
                            .addAttribute(AtomValue.TITLE, property.getType().getItemType().getName())
                            .addAttribute(AtomValue.HREF, href);

                    XmlElement m_inline = XmlElement.withName(AtomValue.M_INLINE);
                    XmlElement a_feed = XmlElement.withName(AtomValue.FEED);
                    // This loop uses the same condition as the first pass, so exactly the entities
                    // that triggered the link are placed into the inline feed.
                    int feedEntryCount = evList.length();
                    for (int feedEntryIndex = 0; feedEntryIndex < feedEntryCount; feedEntryIndex++) {
                        EntityValue feedEntity = evList.get(feedEntryIndex);
                        if (feedEntity.isNew() || feedEntity.isLocal() && feedEntity.isCreated() || expandOnly) {
                            XmlElement a_entry = XmlElement.withName(AtomValue.ENTRY);
                            Object saveQuery = AtomValue.hideQuery(context);
                            fromEntityValue(a_entry, feedEntity, context);
                            AtomValue.restoreQuery(context, saveQuery);
                            a_feed.addElement(a_entry);
                        }
                    }
                    m_inline.addElement(a_feed);
                    a_link.addElement(m_inline);
                    entry.addElement(a_link);
                }

                // Second pass with the negated condition, so no entity is both inlined and linked;
                // in expand-only mode this pass writes nothing.
                int linkEntityCount = evList.length();
                for (int linkEntityIndex = 0; linkEntityIndex < linkEntityCount; linkEntityIndex++) {
                    EntityValue linkEntity = evList.get(linkEntityIndex);
                    if (!linkEntity.isNew() && (!linkEntity.isLocal() || !linkEntity.isCreated()) && !expandOnly) {
                        // The deleted check is reached only for references, because non-references
                        // are already rejected by the first branch in deep-update mode.
                        if (deepUpdate && !linkEntity.isReference())
                            DebugConsole.warn(CharBuffer.join7("AtomValue: cannot bind entity (", linkEntity
                                    .getEntityType().getName(), ") to collection-valued navigation property (",
                                    property.getQualifiedName(), ") with OData ", DataVersion.asText(version), "."));
                        else if (deepUpdate && linkEntity.isDeleted())
                            DebugConsole.warn(CharBuffer.join7("AtomValue: cannot unbind entity (", linkEntity
                                    .getEntityType().getName(), ") from collection-valued navigation property (",
                                    property.getQualifiedName(), ") with OData ", DataVersion.asText(version), "."));
                        else {
                            // Each bound entity gets its own link typed as an entry, with the
                            // list's item type name as title.
                            String relVersion = version >= 400 ? AtomValue.V4_RELATED : AtomValue.V3_RELATED;
                            XmlElement linkElement = XmlElement.withName(AtomValue.LINK)
                                    .addAttribute(AtomValue.REL, CharBuffer.join2(relVersion,
                                            StringFunction.percentEncode(property.getName())))
                                    .addAttribute(AtomValue.HREF, QueryFormatter.formatEntityID(linkEntity, context))
                                    .addAttribute(AtomValue.TYPE, AtomValue.ATOM_ENTRY)
                                    .addAttribute(AtomValue.TITLE, property.getType().getItemType().getName());

                            entry.addElement(linkElement);
                        }
                    }
                }
            } else {
                // A default entity is treated like an absent value and writes no link.
                EntityValue singleEntity = Any_as_data_EntityValue.cast(dv);
                if (!singleEntity.isDefault()) {
                    String relVersion = version >= 400 ? AtomValue.V4_RELATED : AtomValue.V3_RELATED;
                    XmlElement singleLink = XmlElement.withName(AtomValue.LINK).addAttribute(AtomValue.REL,
                            CharBuffer.join2(relVersion, StringFunction.percentEncode(property.getName())));

                    // An existing entity that is neither new nor locally created is bound by its
                    // entity ID; the warnings return from the whole method, leaving this property
                    // without any link.
                    if (!singleEntity.isNew() && (!singleEntity.isLocal() || !singleEntity.isCreated()) && !expandOnly) {
                        if (deepUpdate && !singleEntity.isReference()) {
                            DebugConsole.warn(CharBuffer.join7("AtomValue: cannot bind entity (", singleEntity
                                    .getEntityType().getName(), ") to single-valued navigation property (", property
                                    .getQualifiedName(), ") with OData ", DataVersion.asText(version), "."));
                            return;
                        } else if (deepUpdate && singleEntity.isDeleted()) {
                            DebugConsole.warn(CharBuffer.join7("AtomValue: cannot unbind entity (", singleEntity
                                    .getEntityType().getName(), ") from single-valued navigation property (", property
                                    .getQualifiedName(), ") with OData ", DataVersion.asText(version), "."));
                            return;
                        }
                        singleLink.addAttribute(AtomValue.HREF, QueryFormatter.formatEntityID(singleEntity, context));
                    } else {
                        // New or locally created entities, and every entity in expand-only mode,
                        // are written as an inline entry under m:inline, using the parent-based
                        // href or NO_KEY_HREF.
                        singleLink.addAttribute(AtomValue.HREF,
                                parent.hasKey() && parent.getEntitySet() != EntitySet.undefined ? CharBuffer.join3(
                                        QueryFormatter.formatCanonicalURL(parent, context), "/",
                                        StringFunction.percentEncode(property.getName())) : AtomValue.NO_KEY_HREF);

                        XmlElement singleInline = XmlElement.withName(AtomValue.M_INLINE);
                        XmlElement singleEntry = XmlElement.withName(AtomValue.ENTRY);
                        Object singleSaveQuery = AtomValue.hideQuery(context);
                        fromEntityValue(singleEntry, singleEntity, context);
                        AtomValue.restoreQuery(context, singleSaveQuery);
                        singleInline.addElement(singleEntry);
                        singleLink.addElement(singleInline);
                    }

                    // Type and title are added last for both branches; for single values the title
                    // is the property's own type name, whereas collection links use the item type
                    // name.
                    singleLink.addAttribute(AtomValue.TYPE, AtomValue.ATOM_ENTRY).addAttribute(AtomValue.TITLE,
                            property.getType().getName());
                    entry.addElement(singleLink);
                }
            }
        }
    }

    /**
     * The feed root also receives id, title, updated and author children from rootElement before
     * fromEntityList appends count, links and entries.
     */
    public static XmlDocument feedDocument(EntityValueList list, DataContext context) {

        XmlDocument doc = AtomValue.newDocument(AtomValue.rootElement(AtomValue.FEED, context));

        AtomValue.fromEntityList(doc.getRootElement(), list, context);

        return doc;
    }

    /**
     * The parameters root always declares the same d: and m: namespaces that rootElement uses at
     * version 400 and above, whatever the context version; each parameter becomes a child element
     * named after it, filled by fromDataValue.
     */
    public static XmlDocument formatCall(DataMethodCall call, DataContext context) {
        XmlElement root = XmlElement.withName("parameters").addAttribute("xmlns:d",
                "http://docs.oasis-open.org/odata/ns/data").addAttribute("xmlns:m",
                "http://docs.oasis-open.org/odata/ns/metadata");

        ParameterList param_list = call.getParameters();
        int param_count = param_list.length();
        for (int param_index = 0; param_index < param_count; param_index++) {
            Parameter param = param_list.get(param_index);
            XmlElement child = XmlElement.withName(param.getName());
            fromDataValue(child, param.getValue(), context);
            root.addElement(child);
        }

        XmlDocument body = AtomValue.newDocument(root);
        return body;
    }

    /**
     * Chooses the document shape from the runtime class of value: an entity list becomes a feed,
     * an entity becomes an entry, and anything else becomes an m:value element holding the
     * formatted value.
     */
    public static XmlDocument formatDocument(DataValue value, DataContext context) {

        XmlDocument document;

        int version = context.getVersionCode();

        if (value instanceof EntityValueList) {
            EntityValueList listValue = (EntityValueList) value;
            document = AtomValue.feedDocument(listValue, context);
            XmlElement feed = document.getRootElement();

            // The m:context attribute is written only at version 400 and above and only when the
            // expected entity set is known, e.g. resource path "People" gives "$metadata#People",
            // or "$metadata#People/$delta" for a delta list.
            EntitySet entitySet = context.topExpected().getEntitySet();
            if (entitySet != EntitySet.undefined && version >= 400) {
                String contextURL = CharBuffer.join2("$metadata#", StringFunction.percentEncode(entitySet
                        .getResourcePath()));
                if (listValue.isDelta())
                    contextURL = CharBuffer.join2(contextURL, "/$delta");

                feed.addAttribute(AtomValue.M_CONTEXT, contextURL);
            }
        } else if (value instanceof EntityValue) {
            EntityValue entityValue = (EntityValue) value;
            document = AtomValue.entryDocument(entityValue, context);
            XmlElement entry = document.getRootElement();

            EntitySet entitySet = context.topExpected().getEntitySet();
            if (entitySet != EntitySet.undefined && version >= 400) {
                // For a single entity the context URL ends in "/$entity", e.g.
                // "$metadata#People/$entity".
                String contextURL = CharBuffer.join3("$metadata#", StringFunction.percentEncode(entitySet
                        .getResourcePath()), "/$entity");

                entry.addAttribute(AtomValue.M_CONTEXT, contextURL);
            }
        } else {
            // Value documents pass atomNS false, so the root carries the OData prefixes but no
            // Atom default namespace.
            XmlElement root = AtomValue.rootElement("m:value", context, false);

            // Names without a dot are taken as primitive and get the "Edm." prefix, e.g. "Int32"
            // becomes "Edm.Int32" and the context URL becomes "$metadata#Edm.Int32".
            String typeName = AtomValue.odataName(value.getDataType(), context);
            if (!StringFunction.includes(typeName, "."))
                typeName = CharBuffer.join2("Edm.", typeName);

            if (version >= 400) {
                String contextURL = CharBuffer.join2("$metadata#", StringFunction.percentEncode(typeName));
                root.addAttribute(AtomValue.M_CONTEXT, contextURL);
            }

            AtomValue.fromDataValue(root, value, context);

            XmlDocument valueDocument = AtomValue.newDocument(root);

            document = valueDocument;
        }

        return document;
    }

    public static XmlDocument formatLink(EntityValue entity, DataContext context) {
        // The entity ID is computed once and used as an attribute at version 400 and above, or as
        // element text below that.
        String id = QueryFormatter.formatEntityID(entity, context);
        XmlElement entityRef;

        if (context.getVersionCode() >= 400) {
            entityRef = XmlElement.withName("m:ref").addAttribute("xmlns:m",
                    "http://docs.oasis-open.org/odata/ns/metadata").addAttribute(AtomValue.M_CONTEXT,
                    "http://odata.host/service/$metadata#$ref").addAttribute(AtomValue.ID, id);
        } else
            entityRef = XmlElement.withName("d:uri").addAttribute("xmlns:d",
                    "http://schemas.microsoft.com/ado/2007/08/dataservices").addText(id);

        return AtomValue.newDocument((XmlElement) NullableObject.getValue(entityRef));
    }

    /**
     * Count and links come first, then an m:type of "Collection(<item type name>)", then one
     * m:element child per item; null items get m:null through fromDataValue.
     */
    public static void fromBasicList(XmlElement element, DataValueList list, DataContext context) {
        AtomValue.addCountAndLinks(element, list.getTotalCount(), list.getReadLink(), list.getNextLink());

        element.addAttribute(AtomValue.M_TYPE, CharBuffer.join3("Collection(", AtomValue.odataName(list.getDataType()
                .getItemType(), context), ")"));

        int n = list.length();
        for (int i = 0; i < n; i += 1) {
            DataValue item = list.getNullable(i);
            XmlElement child = XmlElement.withName(AtomValue.M_ELEMENT);

            fromDataValue(child, item, context);

            element.addElement(child);
        }
    }

    public static void fromComplexList(XmlElement element, ComplexValueList list, DataContext context) {
        AtomValue.addCountAndLinks(element, list.getTotalCount(), list.getReadLink(), list.getNextLink());

        // The item type is cast to ComplexType, so the list's declared item type is taken to be
        // complex.
        DataType itemType = list.getDataType().getItemType();

        int version = context.getVersionCode();
        ComplexType complexItem = Any_as_data_ComplexType.cast(itemType);
        // At version 400 and above the collection type is prefixed with '#', e.g.
        // "#Collection(NS.Address)", while lower versions write "Collection(NS.Address)".
        element.addAttribute(AtomValue.M_TYPE,
                CharBuffer.join4(version >= 400 ? "#" : "", "Collection(", complexItem.getQualifiedName(), ")"));

        int n = list.length();
        for (int i = 0; i < n; i += 1) {
            ComplexValue item = list.getNullable(i);
            XmlElement child = XmlElement.withName(AtomValue.M_ELEMENT);

            fromComplexValue(child, item, context);

            element.addElement(child);
        }
    }

    /**
     * A null complex value becomes m:null. Otherwise only properties that have a value set are
     * written, and in patch mode with old values, only those that differ from the old ones.
     */
    public static void fromComplexValue(XmlElement element, ComplexValue complex, DataContext context) {

        if (complex == null)
            AtomValue.setNull(element);
        else {
            ComplexValue old = complex.getOldComplex();

            ComplexType type = complex.getComplexType();

            int options = context.getBindOptions();
            // Patch mode is on when bind option bit 2 or bit 4 is set; unlike fromEntityValue, a
            // missing old value here just turns off the diff and every set property is written.
            boolean isPatch = (options & 2) != 0 || (options & 4) != 0;

            int version = context.getVersionCode();

            // The type name carries a leading '#' at version 400 and above, e.g. "#NS.Address",
            // and no prefix below that.
            element.addAttribute(AtomValue.M_TYPE, CharBuffer.join2(version >= 400 ? "#" : "", type.getQualifiedName()));

            PropertyInfoList property_list = type.getStructuralProperties();
            int property_count = property_list.length();
            for (int property_index = 0; property_index < property_count; property_index++) {
                PropertyInfo property = property_list.get(property_index);
                // Stream properties never appear in the XML, and properties without a set value
                // are skipped rather than written as null.
                if (!property.isStream()) {
                    if (complex.hasDataValue(property)) {
                        DataValue dv = complex.getDataValue(property);

                        // prepareToFormat runs before the comparison so that the value compared
                        // and written is the one the context has prepared.
                        context.prepareToFormat(dv);

                        boolean mustInclude = true;
                        if (isPatch && old != null) {
                            mustInclude = false;
                            DataValue o = property.getOptionalValue(old);
                            // prepareToPatch is given the new and old value only for properties
                            // that actually changed and will be written.
                            if (!DataEquality.singleton.equal(dv, o)) {
                                mustInclude = true;
                                context.prepareToPatch(dv, o);
                            }
                        }

                        if (mustInclude) {
                            XmlElement childElement = XmlElement
                                    .withName(CharBuffer.join2("d:", property.getName()));
                            AtomValue.fromDataValue(childElement, dv, context);
                            // A null value keeps its m:type so the receiver knows the declared
                            // type of the null; type code 1 is left out because fromDataValue
                            // writes that code without an m:type.
                            if (dv == null && property.getType().getCode() != 1)
                                childElement.addAttribute(AtomValue.M_TYPE, AtomValue.odataName(property.getType(),
                                        context));
                            element.addElement(childElement);
                        }
                    }
                }
            }

            if (type.isOpenType()) {
                DataValueMap dynamic = complex.getDynamicProperties();
                // Dynamic properties that existed in the old value but are gone now are put into
                // the current map as nulls, so they are sent as explicit nulls; this changes the
                // value's own dynamic property map.
                if (isPatch && old != null) {
                    StringList name_list = old.getDynamicProperties().keys();
                    int name_count = name_list.length();
                    for (int name_index = 0; name_index < name_count; name_index++) {
                        String name = name_list.get(name_index);
                        if (!dynamic.has(name))
                            dynamic.set(name, null);
                    }
                }

                DataValueMap_EntryList name_value_list = dynamic.entries();
                int name_value_count = name_value_list.length();
                for (int name_value_index = 0; name_value_index < name_value_count; name_value_index++) {
                    DataValueMap_Entry name_value = name_value_list.get(name_value_index);
                    String name = name_value.getKey();
                    DataValue value = name_value.getValue();
                    // In patch mode with old values, unchanged dynamic properties are skipped and
                    // changed ones are prepared for patching.
                    if (isPatch && old != null) {
                        DataValue oldValue = old.getDynamicProperties().get(name);
                        if (DataEquality.singleton.equal(value, oldValue))
                            continue; // no changes
                        context.prepareToPatch(value, oldValue);
                    }
                    if (!isPatch && value == null)
                        continue; // don't send null

                    XmlElement childElement = XmlElement.withName(CharBuffer.join2("d:", name));
                    AtomValue.fromDataValue(childElement, value, context);
                    element.addElement(childElement);
                }
            }
        }
    }

    /**
     * A null value becomes m:null; otherwise output depends on the value's type code. Most codes
     * write an m:type attribute plus text, structured codes delegate to the matching writer, and
     * any code not listed throws a UsageException.
     */
    public static void fromDataValue(XmlElement element, DataValue value, DataContext context) {

        if (value == null)
            AtomValue.setNull(element);
        else {
            DataType dt = value.getDataType();

            int tc = dt.getCode();

            switch (tc) {
                // Code 1 writes plain text with no m:type attribute.
                case 1: {
                    element.addText(value.toString());
                    break;
                }

                case 2: {
                    // Binary data is written as Base64 text, and the last argument passes whether
                    // the context is at version 400 or above.
                    boolean v4 = context.getVersionCode() >= 400;
                    element.addAttribute(AtomValue.M_TYPE, AtomValue.odataName(dt, context));
                    element.addText(Base64Binary.formatPadSafe(BinaryValue.unwrap(value), true, v4));
                    break;
                }

                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 13:
                case 14:
                case 17:
                case 18:
                case 22:
                case 24:
                case 25:
                case 26:
                case 27: {
                    // These codes share one form: an m:type attribute followed by the value's
                    // toString text.
                    element.addAttribute(AtomValue.M_TYPE, AtomValue.odataName(dt, context));
                    element.addText(value.toString());
                    break;
                }

                case 11: {
                    // Codes 11 and 12 use toString3 of the float or double value instead of
                    // toString.
                    element.addAttribute(AtomValue.M_TYPE, AtomValue.odataName(dt, context));
                    element.addText(Any_as_data_FloatValue.cast(value).toString3());
                    break;
                }

                case 12: {
                    element.addAttribute(AtomValue.M_TYPE, AtomValue.odataName(dt, context));
                    element.addText(Any_as_data_DoubleValue.cast(value).toString3());
                    break;
                }

                case 23: {
                    element.addAttribute(AtomValue.M_TYPE, AtomValue.odataName(dt, context));
                    int version = context.getVersionCode();
                    if (version < 400) {
                        // OData v3 represents a time of day as a duration
                        LocalTime time = Any_as_data_LocalTime.cast(value);
                        DayTimeDuration duration = DayTimeDuration.of(1, 0, time.getHour(), time.getMinute(), time
                                .getSecond(), time.getNano());
                        element.addText(duration.toString());
                    } else
                        element.addText(value.toString());
                    break;
                }

                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                case 47:
                case 48: {
                    // Spatial values get their m:type here, and GeoAtom writes the child content.
                    element.addAttribute(AtomValue.M_TYPE, AtomValue.odataName(dt, context));
                    GeoAtom.format(element, value);
                    break;
                }

                case 51: {
                    // Complex and entity values add their own attributes and children, so no
                    // m:type is set at this level.
                    AtomValue.fromComplexValue(element, Any_as_data_ComplexValue.cast(value), context);
                    break;
                }

                case 52: {
                    AtomValue.fromEntityValue(element, Any_as_data_EntityValue.cast(value), context);
                    break;
                }

                case 61: {
                    AtomValue.fromBasicList(element, Any_as_data_DataValueList.cast(value), context);
                    break;
                }

                case 62: {
                    AtomValue.fromComplexList(element, Any_as_data_ComplexValueList.cast(value), context);
                    break;
                }

                case 63: {
                    AtomValue.fromEntityList(element, Any_as_data_EntityValueList.cast(value), context);
                    break;
                }

                case 80:
                case 81:
                case 82:
                case 83:
                case 84:
                case 87: {
                    // These codes are written as bare text with no m:type attribute.
                    element.addText(value.toString());
                    break;
                }

                default:
                    throw UsageException.withMessage(CharBuffer.join2("unexpected type code: ", IntFunction
                            .toString(tc)));
            }
        }
    }

    /**
     * Writes, in order, count and self/next links, an optional delta link, one entry per item, and
     * for delta lists the changed links. Deleted entities in a delta list become tombstones
     * instead of entries.
     */
    public static void fromEntityList(XmlElement feed, EntityValueList list, DataContext context) {

        int version = context.getVersionCode();

        AtomValue.addCountAndLinks(feed, list.getTotalCount(), list.getReadLink(), list.getNextLink());

        String deltaLink = list.getDeltaLink();

        if (deltaLink != null) {
            // The delta link's rel is NS_DELTA at version 400 and above, and the plain "delta"
            // word below that.
            XmlElement link = XmlElement.withName(AtomValue.LINK).addAttribute(AtomValue.REL,
                    version >= 400 ? AtomValue.NS_DELTA : AtomValue.DELTA).addAttribute(AtomValue.HREF, deltaLink);

            feed.addElement(link);
        }

        int n = list.length();
        for (int i = 0; i < n; i += 1) {
            // A null list item still produces an entry element, marked m:null by fromEntityValue.
            EntityValue entity = list.getNullable(i);
            XmlElement entry = XmlElement.withName(AtomValue.ENTRY);

            fromEntityValue(entry, entity, context);

            if (list.isDelta() && (entity != null)) {
                // A deleted entity in a delta list replaces the entry already built with a
                // t:deleted-entry element carrying context "#<set path>/$deleted-entry", a ref of
                // the entity ID, a when time (delta time or now), and reason "changed" when
                // isUpdated is true, otherwise "deleted". The t: prefix relies on rootElement
                // adding it under bind option 0x400.
                if (entity.isDeleted()) {
                    String contextURL = CharBuffer.join3("#", StringFunction.percentEncode(entity.getEntitySet()
                            .getResourcePath()), "/$deleted-entry");

                    entry = XmlElement.withName(AtomValue.T_DELETED_ENTRY).addAttribute(AtomValue.M_CONTEXT, contextURL)
                            .addAttribute(AtomValue.REF, QueryFormatter.formatEntityID(entity, context)).addAttribute(
                                    "when",
                                    entity.getDeltaTime() != null ? NullableObject
                                            .toString(entity.getDeltaTime()) : GlobalDateTime.now().toString())
                            .addAttribute(AtomValue.REASON,
                                    entity.isUpdated() ? "changed" : "deleted");
                } else {
                    // Live entities in a delta feed are tagged with "#<set path>/$entity" so each
                    // entry names its own entity set.
                    String contextURL = CharBuffer.join3("#", StringFunction.percentEncode(entity.getEntitySet()
                            .getResourcePath()), "/$entity");

                    entry.addAttribute(AtomValue.M_CONTEXT, contextURL);
                }
            }

            feed.addElement(entry);
        }

        if (list.isDelta()) {
            ChangedLinkList changedLink_list = list.getChangedLinks();
            int changedLink_count = changedLink_list.length();
            for (int changedLink_index = 0; changedLink_index < changedLink_count; changedLink_index++) {
                ChangedLink changedLink = changedLink_list.get(changedLink_index);
                EntityValue source = changedLink.getSource();
                EntityValue target = changedLink.getTarget();

                // Each changed link names its source entity ID and the source navigation property;
                // the element and context suffix switch between "$link" and "$deleted-link" by
                // isDeleted.
                XmlElement link = XmlElement.withName(
                        changedLink.isDeleted() ? AtomValue.M_DELETED_LINK : AtomValue.M_LINK).addAttribute(
                        AtomValue.M_CONTEXT,
                        CharBuffer.join3("$metadata#", source.getEntitySet().getResourcePath(), changedLink
                                .isDeleted() ? "/$deleted-link" : "/$link")).addAttribute(AtomValue.SOURCE,
                        QueryFormatter.formatEntityID(source, context)).addAttribute(AtomValue.RELATIONSHIP,
                        changedLink.getSourceProperty().getName());

                // The target ID is written only when the target has a defined type and a key,
                // since otherwise formatEntityID has nothing to identify.
                if (target.getEntityType() != EntityType.undefined && target.hasKey())
                    link.addAttribute(AtomValue.TARGET, QueryFormatter.formatEntityID(target, context));

                feed.addElement(link);
            }
        }
    }

    /**
     * A null entity becomes m:null. Otherwise the entry gets an id, structural properties in
     * m:properties (filtered by key-only or patch rules), custom-path Atom elements,
     * title/author/updated, navigation links, category, edit and self links, content, and
     * optionally stream links.
     */
    public static void fromEntityValue(XmlElement entry, EntityValue entity, DataContext context) {

        if (entity == null)
            AtomValue.setNull(entry);
        else {
            final int version = context.getVersionCode();

            final int options = context.getBindOptions();
            // Bind option bits: 1 means key-only output, 2 or 4 means patch, and 4 also keeps key
            // properties in a patch; key-only output always includes keys.
            final boolean keyOnly = (options & 1) != 0;
            final boolean isPatch = (options & 2) != 0 || (options & 4) != 0;
            final boolean includeKey = keyOnly || (options & 4) != 0;

            EntityType type = entity.getEntityType();

            CustomPathList customPaths = type.getCustomPaths();

            XmlElement atomID = XmlElement.withName(AtomValue.ID);
            // A relative entity ID is joined to the service root, e.g. "People(1)" becomes
            // "<service root>People(1)"; absolute IDs and "odata:" IDs are kept as they are, keyed
            // entities without an ID get "odata:entry:" plus their canonical URL, and the rest get
            // "odata:new".
            String entityID = entity.getEntityID();
            if (entityID != null) {
                if (!HttpAddress.isAbsolute(entityID) && !StringFunction.startsWith(entityID, "odata:"))
                    atomID.addText(CharBuffer.join2(context.getServiceRoot(), entityID));
                else
                    atomID.addText(entityID);
            } else if (entity.hasKey()) {
                atomID.addText(CharBuffer.join2("odata:entry:", QueryFormatter.formatCanonicalURL(entity, context)));
            } else
                atomID.addText("odata:new");

            entry.addElement(atomID);

            XmlElement content = XmlElement.withName(AtomValue.CONTENT);

            // Media entities with a known media type declare it on content; all others use
            // "application/xml".
            content.addAttribute(
                    AtomValue.TYPE,
                    type.isMedia() && entity.getMediaStream().getMediaType() != null ? NullableString
                            .getValue(entity.getMediaStream().getMediaType()) : "application/xml");
            XmlElement props = XmlElement.withName("m:properties");

            EntityValue old = entity.getOldEntity();

            // The same property list is walked twice: here for structural properties, and later
            // for navigation properties once the Atom header elements exist.
            PropertyInfoList includedProperties = type.getPropertyList();

            // Bit 8 of the bind options turns on the named stream links written at the end of this
            // method.
            boolean sendToClient = (options & 8) != 0;

            int property_count = includedProperties.length();
            for (int property_index = 0; property_index < property_count; property_index++) {
                PropertyInfo property = includedProperties.get(property_index);
                if (property.isStructural()) {
                    if (!property.isStream()) {
                        if (entity.hasDataValue(property)) {
                            DataValue dv = entity.getDataValue(property);
                            // Null values are written only for nullable properties; a null in a
                            // non-nullable property is skipped silently.
                            if (dv != null || property.isNullable()) {
                                context.prepareToFormat(dv);

                                boolean mustInclude = true;

                                if (keyOnly)
                                    mustInclude = property.isKey();
                                else if (isPatch) {
                                    // In a patch, keys are left out unless bit 4 asked for them;
                                    // every other property needs old values, so a patch without an
                                    // old entity throws on the first such property.
                                    if (property.isKey() && !includeKey) {
                                        mustInclude = false;
                                    } else {
                                        if (old == null)
                                            throw UsageException
                                                    .withMessage("Attempted to update (patch) an entity without 'old' values.");

                                        // don't compare keys
                                        if (!property.isKey()) {
                                            mustInclude = false;
                                            DataValue o = property.getOptionalValue(old);
                                            if (!DataEquality.singleton.equal(dv, o)) {
                                                mustInclude = true;
                                                context.prepareToPatch(dv, o);
                                            }
                                        }
                                    }
                                }

                                if (mustInclude) {

                                    CustomPath customPath = property.getCustomPath();

                                    // A property with a custom path is also mapped to an Atom
                                    // element. A LocalDateTime is first converted with toGlobal(0)
                                    // before it is written there.
                                    if (customPath != null) {
                                        DataValue localDT = dv;
                                        if (localDT instanceof LocalDateTime) {
                                            LocalDateTime localDateTime = (LocalDateTime) localDT;
                                            dv = localDateTime.toGlobal(0);
                                        }

                                        XmlElement cpValue;
                                        String atomChild = customPath.getAtomChild();
                                        // With a child name, the Atom element is looked up on the
                                        // entry first, so several custom paths with the same
                                        // element and different child names share one parent
                                        // element that is added only once.
                                        if (atomChild != null) {
                                            XmlElement parent = entry.getElement(customPath.getAtomElement());
                                            boolean isNewParent = parent == null;
                                            if (parent == null)
                                                parent = XmlElement.withName(customPath.getAtomElement());

                                            XmlElement parentElement = (XmlElement) NullableObject.getValue(parent);

                                            XmlElement child = XmlElement.withName(atomChild);
                                            fromDataValue(child, dv, context);

                                            parentElement.addElement(child);
                                            if (isNewParent)
                                                entry.addElement(parentElement);

                                            cpValue = child;
                                        } else {
                                            // Without a child name, the value becomes its own
                                            // top-level Atom element on the entry.
                                            XmlElement header = XmlElement.withName(customPath.getAtomElement());
                                            AtomValue.fromDataValue(header, dv, context);

                                            entry.addElement(header);

                                            cpValue = header;
                                        }

                                        XmlElement cpElement = (XmlElement) NullableObject.getValue(cpValue);
                                        // Attributes such as m:type or m:null added by
                                        // fromDataValue are removed, so the mapped Atom element
                                        // carries only its text or children.
                                        if (cpElement.getAttributes().length() != 0)
                                            cpElement.setAttributes(new XmlAttributeList());

                                        if (!customPath.getKeepInContent())
                                            continue; // do not export this property into the content
                                    }

                                    XmlElement childElement = XmlElement.withName(CharBuffer.join2("d:",
                                            property.getName()));
                                    AtomValue.fromDataValue(childElement, dv, context);
                                    // Same null typing as in fromComplexValue: a null keeps its
                                    // declared m:type except for type code 1.
                                    if (dv == null && property.getType().getCode() != 1)
                                        childElement.addAttribute(AtomValue.M_TYPE, AtomValue.odataName(property
                                                .getType(), context));
                                    props.addElement(childElement);
                                }
                            }
                        }
                    }
                }
            }

            if (type.isOpenType()) {
                DataValueMap dynamic = entity.getDynamicProperties();
                // Dynamic properties follow the same rules as in fromComplexValue: removed names
                // are added to the entity's own map as nulls in patch mode, unchanged ones are
                // skipped, and nulls are dropped outside patch mode.
                if (isPatch && old != null) {
                    StringList name_list = old.getDynamicProperties().keys();
                    int name_count = name_list.length();
                    for (int name_index = 0; name_index < name_count; name_index++) {
                        String name = name_list.get(name_index);
                        if (!dynamic.has(name))
                            dynamic.set(name, null);
                    }
                }

                DataValueMap_EntryList name_value_list = dynamic.entries();
                int name_value_count = name_value_list.length();
                for (int name_value_index = 0; name_value_index < name_value_count; name_value_index++) {
                    DataValueMap_Entry name_value = name_value_list.get(name_value_index);
                    String name = name_value.getKey();
                    DataValue value = name_value.getValue();
                    if (isPatch && old != null) {
                        DataValue oldValue = old.getDynamicProperties().get(name);
                        if (DataEquality.singleton.equal(value, oldValue))
                            continue; // no changes
                        context.prepareToPatch(value, oldValue);
                    }
                    if (!isPatch && value == null)
                        continue; // don't send null

                    XmlElement childElement = XmlElement.withName(CharBuffer.join2("d:", name));
                    AtomValue.fromDataValue(childElement, value, context);
                    props.addElement(childElement);
                }
            }

            // Title, author and updated are added unless a custom path already produced an element
            // of that name; updated is always the current time, and the title text is the type's
            // local name.
            if (customPaths == null || entry.getElement(AtomValue.TITLE) == null)
                entry.addElement(XmlElement.withName(AtomValue.TITLE).addAttribute(AtomValue.TYPE,
                        "text").addText(type.getLocalName()));

            if (customPaths == null || entry.getElement(AtomValue.AUTHOR) == null)
                entry.addElement(XmlElement.withName(AtomValue.AUTHOR).addElement(XmlElement.withName(AtomValue.NAME)));

            if (customPaths == null || entry.getElement(AtomValue.UPDATED) == null)
                entry.addElement(XmlElement.withName(AtomValue.UPDATED).addText(GlobalDateTime.now().toString()));

            // Navigation properties are written only for new or locally created entities (deep
            // insert) or for patches whose entity has changed bindings (deep update); any other
            // entity gets no navigation links, and null navigation values are skipped.
            int navigationCount = includedProperties.length();
            for (int navigationIndex = 0; navigationIndex < navigationCount; navigationIndex++) {
                PropertyInfo navigationProperty = includedProperties.get(navigationIndex);
                if (navigationProperty.isNavigation() && entity.hasDataValue(navigationProperty)) {
                    if (entity.isNew() || entity.isLocal() && entity.isCreated()) {
                        DataValue navigationValue = entity.getDataValue(navigationProperty);
                        if (navigationValue != null)
                            deepInsert(entry, navigationProperty, navigationValue, context, entity);
                    } else if (isPatch && entity.hasChangedBindings()) {
                        DataValue navigationValue = entity.getDataValue(navigationProperty);
                        if (navigationValue != null)
                            deepUpdate(entry, navigationProperty, navigationValue, context, entity);
                    }
                }
            }

            // The category term is the qualified type name, prefixed with '#' at version 400 and
            // above; the scheme text matches V4_SCHEME or V3_SCHEME so toEntityValue accepts the
            // category when reading it back.
            if (version >= 400) {
                XmlElement category = XmlElement.withName("category").addAttribute(AtomValue.SCHEME,
                        AtomValue.V4_SCHEME).addAttribute(AtomValue.TERM,
                        CharBuffer.join2("#", type.getQualifiedName()));
                entry.addElement(category);
            } else {
                XmlElement category = XmlElement.withName("category").addAttribute(AtomValue.SCHEME,
                        "http://schemas.microsoft.com/ado/2007/08/dataservices/scheme").addAttribute(AtomValue.TERM,
                        type.getQualifiedName());
                entry.addElement(category);
            }

            String editLink = entity.getEditLink();
            if (editLink != null) {
                XmlElement link = XmlElement.withName(AtomValue.LINK).addAttribute(AtomValue.REL, AtomValue.EDIT)
                        .addAttribute(AtomValue.HREF, editLink);
                entry.addElement(link);
            }

            String readLink = entity.getReadLink();
            if (readLink != null) {
                XmlElement link = XmlElement.withName(AtomValue.LINK).addAttribute(AtomValue.REL, AtomValue.SELF)
                        .addAttribute(AtomValue.HREF, readLink);
                entry.addElement(link);
            }

            // A media entity's properties sit beside an empty content element whose src is the
            // read link. The read link falls back first to the edit-media link and then to the
            // canonical URL plus "/$value".
            if (type.isMedia()) {

                String editMedia = entity.getMediaStream().getEditLink();
                if (editMedia != null) {
                    XmlElement mediaLink = XmlElement.withName(AtomValue.LINK).addAttribute(AtomValue.REL,
                            AtomValue.EDIT_MEDIA).addAttribute(AtomValue.HREF, editMedia);

                    String mediaTag = entity.getMediaStream().getEntityTag();
                    // The media entity tag goes on the edit-media link as m:etag, and only when
                    // one is set.
                    if (mediaTag != null)
                        mediaLink.addAttribute(AtomValue.M_ETAG, mediaTag);

                    entry.addElement(mediaLink);
                }

                String readMedia = entity.getMediaStream().getReadLink();
                if (readMedia == null) {
                    readMedia = editMedia;
                    if (readMedia == null)
                        readMedia = CharBuffer.join2(QueryFormatter.formatCanonicalURL(entity, context), "/$value");
                }

                content.addAttribute(AtomValue.SRC, NullableString.getValue(readMedia));

                entry.addElement(content);

                // toEntityValue relies on this layout: for media types it looks for properties on
                // the entry, and for other types inside content.
                entry.addElement(props);
            } else {
                entry.addElement(content);
                content.addElement(props);
            }

            // Each stream property gets a read link (mediaresource rel) and an edit link
            // (edit-media rel, with m:etag if known). The edit href defaults to "<canonical
            // URL>/<encoded name>", e.g. ".../Photo", and the read href defaults to the edit href.
            if (sendToClient) {
                String relEditMedia = version >= 400 ? AtomValue.V4_EDIT_MEDIA : AtomValue.V3_EDIT_MEDIA;

                String s = version >= 400 ? AtomValue.V4_MEDIARESOURCE : AtomValue.V3_MEDIARESOURCE;

                PropertyInfoList streamProperties = type.getStreamProperties();

                int streamCount = streamProperties.length();
                for (int streamIndex = 0; streamIndex < streamCount; streamIndex++) {
                    PropertyInfo streamProperty = streamProperties.get(streamIndex);
                    String encodedProperty = StringFunction.percentEncode(streamProperty.getName());

                    StreamLink streamLink = entity.getStreamLink(streamProperty);

                    String streamEditLink = streamLink.getEditLink();
                    if (streamEditLink == null)
                        streamEditLink = CharBuffer.join3(QueryFormatter.formatCanonicalURL(entity, context), "/",
                                encodedProperty);
                    String streamEditHref = NullableString.getValue(streamEditLink);

                    String streamReadLink = streamLink.getReadLink();
                    if (streamReadLink == null)
                        streamReadLink = streamEditHref;
                    String streamReadHref = NullableString.getValue(streamReadLink);

                    XmlElement linkToRead = XmlElement.withName(AtomValue.LINK).addAttribute(AtomValue.REL,
                            CharBuffer.join2(s, encodedProperty)).addAttribute(AtomValue.TITLE,
                            streamProperty.getName()).addAttribute(AtomValue.HREF, streamReadHref);
                    entry.addElement(linkToRead);

                    XmlElement linkToEdit = XmlElement.withName(AtomValue.LINK).addAttribute(AtomValue.REL,
                            CharBuffer.join2(relEditMedia, encodedProperty)).addAttribute(AtomValue.TITLE,
                            streamProperty.getName()).addAttribute(AtomValue.HREF, streamEditHref);
                    String streamEntityTag = streamLink.getEntityTag();
                    if (streamEntityTag != null)
                        linkToEdit.addAttribute(AtomValue.M_ETAG, streamEntityTag);
                    entry.addElement(linkToEdit);
                }
            }
        }
    }

    /**
     * The get* methods below are public aliases that forward directly to the matching to* reader
     * with the same arguments.
     */
    public static ComplexValue getComplex(XmlElement element, ComplexType type, DataContext context) {
        return AtomValue.toComplexValue(element, type, context);
    }

    public static ComplexValueList getComplexList(XmlElement element, DataType type, DataContext context) {
        return AtomValue.toComplexList(element, type, context);
    }

    public static EntityValue getEntity(XmlElement entry, EntityType type, DataContext context) {
        return AtomValue.toEntityValue(entry, type, context);
    }

    public static EntityValueList getEntityList(XmlElement feed, DataType type, DataContext context) {
        return AtomValue.toEntityList(feed, type, context);
    }

    static String getOptionalAttribute(XmlElement element, String name) {
        return element.getAttribute(name);
    }

    /**
     * Unlike getOptionalAttribute, a missing attribute raises an AtomException naming both the
     * attribute and the element.
     */
    static String getRequiredAttribute(XmlElement element, String name) {
        String value = element.getAttribute(name);
        if (value == null)
            throw AtomException.withMessage(CharBuffer.join5("Missing required attribute '", name,
                    "' in element '", element.getName(), "'"));
        return value;
    }

    public static DataValue getValue(XmlElement element, DataType type, DataContext context) {
        return AtomValue.toDataValue(element, type, context);
    }

    public static DataValueList getValueList(XmlElement element, DataType type, DataContext context) {
        return AtomValue.toBasicList(element, type, context);
    }

    private static Object hideQuery(DataContext context) {
        Ignore.valueOf_any(context);
        return null;
    }

    private static boolean isNull(XmlElement element) {
        // A missing element counts as null; otherwise only a "null" attribute equal to "true"
        // means null, and any other value or no attribute means not null.
        return element == null ? true : NullableString.hasValue(element.getAttribute("null"), "true");
    }

    private static String odataName(DataType type, DataContext context) {
        // Type names are produced by DataInternal2, which is told whether the context is below
        // version 400.
        return DataInternal2.odataTypeName(type, context, context.getVersionCode() < 400, false);
    }

    public static DataValue parseDocument(XmlElement element, DataType type, DataContext context) {

        // A missing element yields null instead of throwing, while any present element goes
        // through toDataValue, which does throw on unparsable content.
        return element == null ? null : toDataValue(element, type, context);
    }

    public static EntityValue parseLink(XmlElement element, EntityType type, DataContext context) {
        final int version = context.getVersionCode();

        final EntitySet entitySet = context.topExpected().getEntitySet();
        final String uri;

        // Below version 400 the link is the trimmed text of the element; from version 400 it must
        // be in the id attribute, which is required.
        if (version < 400)
            uri = StringFunction.trim(element.getText());
        else
            uri = AtomValue.getRequiredAttribute(element, AtomValue.ID);

        // URIs starting with "$", such as "$1", are rejected with an AtomException.
        if (StringFunction.startsWith(uri, "$"))
            throw AtomException.withMessage(CharBuffer.join3("Invalid Content-ID reference in link: ", uri, "."));

        EntityValue canon = QueryParser.parseCanonicalURL(uri, context);

        // A URI that parses as a canonical URL yields that entity with its read link rebuilt in
        // canonical form; otherwise a keyless entity of the given type in the expected set is
        // created with the URI as its read link. Either result is marked as a reference.
        if (canon != null) {
            canon.setReadLink(QueryFormatter.formatCanonicalURL(canon, context));
            canon.setReference(true);
        } else {
            EntityValue entity = EntityValue.ofType(type).inSet(entitySet);
            entity.setReadLink(context.maybeRelative(uri));
            entity.setReference(true);
            canon = entity;
        }

        return canon;
    }

    public static EntityValueList parseLinks(XmlElement element, EntityType type, DataContext context) {
        EntityValueList list = (new EntityValueList()).withItemType(type);

        // Each uri (below version 400) or ref child is parsed as one link; a count child is the
        // total count.
        XmlElementList child_list = element.elementsNamed(context.getVersionCode() < 400 ? "uri" : AtomValue.REF);
        int child_count = child_list.length();
        for (int child_index = 0; child_index < child_count; child_index++) {
            XmlElement child = child_list.get(child_index);
            list.add(AtomValue.parseLink(child, type, context));
        }

        XmlElement count = element.getElement(AtomValue.COUNT);
        // The total count is read through SchemaFormat.toInt and widened to long.
        if (count != null)
            list.setTotalCount((long) SchemaFormat.toInt(count.getText()));

        return list;
    }

    private static LocalDateTime parseLocalDT(String text) {
        LocalDateTime time;
        // Text that ends in "Z", or has a '+' or '-' at or after index 10, is taken as carrying an
        // offset; starting at 10 skips the hyphens of the leading "yyyy-MM-dd" part. Offset text
        // is parsed as a global time, normalized and made local, and a parse failure gives null,
        // which toDataValue reports.
        if (StringFunction.endsWith(text, "Z") || StringFunction.indexOf(text, "+", 10) != -1
                || StringFunction.indexOf(text, "-", 10) != -1) {
            GlobalDateTime gdt = GlobalDateTime.parse(text);
            time = gdt != null ? gdt.normalize().toLocal() : null;
        } else
            time = LocalDateTime.parse(text);
        return time;
    }

    private static LocalTime parseTimeV3(String text) {
        // Version 3 sends a time of day as an XML duration, which is parsed and then converted to
        // a time; an unparsable duration yields null.
        XmlDuration duration = XmlDuration.parse(text);
        return duration != null ? duration.toTime() : null;
    }

    private static DataType resolveOpenType(String type, DataContext context) {
        DataType dt;

        // A missing type attribute means string. "Collection(X)" recurses on X via slice(11, -1),
        // e.g. "Collection(Edm.Int32)" gives a list of the type for "Edm.Int32". A leading '#' is
        // stripped and the rest is resolved again.
        if (type == null)
            dt = BasicType.STRING;
        else if (StringFunction.startsWith(type, "Collection(") && StringFunction.endsWith(type, ")")) {
            String item = StringFunction.slice(type, 11, -1);
            dt = DataType.listOf(resolveOpenType(item, context));
        } else {
            if (StringFunction.startsWith(type, "#")) {
                String suffix = StringFunction.substring(type, 1);
                dt = resolveOpenType(suffix, context);
            } else if (StringFunction.startsWith(type, "Edm.")) {
                dt = context.resolveAnyType(type);
            } else if (StringFunction.includes(type, ".")) {
                dt = context.resolveAnyType(type);
            } else
                dt = context.resolveAnyType(CharBuffer.join2("Edm.", type));

            // Only this branch checks the result; collection and '#' names throw here during the
            // recursive call when their inner name is unknown.
            if (dt == null)
                throw AtomException.withMessage(CharBuffer.join2("Unknown data type: ", type));
        }

        return dt;
    }

    private static void restoreQuery(DataContext context, Object query) {
        Ignore.valueOf_any(context);
        Ignore.valueOf_any(query);
    }

    private static XmlElement rootElement(String name, DataContext context) {
        return AtomValue.rootElement(name, context, true);
    }

    /**
     * Always declares d:, m: and g:, with d: and m: chosen by version; atomNS adds the Atom
     * default namespace, and bind option 0x400 adds the t: prefix needed for deleted-entry
     * tombstones.
     */
    private static XmlElement rootElement(String name, DataContext context, boolean atomNS) {
        int version = context.getVersionCode();

        XmlElement root = XmlElement.withName(name);

        if (atomNS)
            root.addAttribute("xmlns", "http://www.w3.org/2005/Atom");

        // OData v4 uses the OASIS namespaces instead of the legacy ones
        if (version < 400) {
            root.addAttribute("xmlns:d", "http://schemas.microsoft.com/ado/2007/08/dataservices");
            root.addAttribute("xmlns:m", "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata");
        } else {
            root.addAttribute("xmlns:d", "http://docs.oasis-open.org/odata/ns/data");
            root.addAttribute("xmlns:m", "http://docs.oasis-open.org/odata/ns/metadata");
        }
        root.addAttribute("xmlns:g", "http://www.opengis.net/gml");

        if ((context.getBindOptions() & 0x400) != 0)
            root.addAttribute("xmlns:t", "http://purl.org/atompub/tombstones/1.0");

        // Feed roots also get an id of "odata:feed:" plus the encoded resource path of the
        // expected entity set, a title with the set's name, the current time as updated, and an
        // author with an empty name.
        if (StringOperator.equal(name, AtomValue.FEED)) {
            EntitySet entitySet = context.topExpected().getEntitySet();
            String atomID = CharBuffer.join2("odata:feed:", StringFunction.percentEncode(entitySet.getResourcePath()));
            root.addElement(XmlElement.withName(AtomValue.ID).addText(atomID));
            root.addElement(XmlElement.withName(AtomValue.TITLE).addAttribute(AtomValue.TYPE, "text")
                    .addText(entitySet.getName()));
            root.addElement(XmlElement.withName(AtomValue.UPDATED).addText(GlobalDateTime.now().toString()));
            root.addElement(XmlElement.withName(AtomValue.AUTHOR).addElement(XmlElement.withName(AtomValue.NAME)));
        }

        return root;
    }

    private static void setNull(XmlElement element) {
        // Adds m:null only when no null attribute is present yet, so calling it twice does not
        // duplicate the attribute.
        if (element.getAttribute("null") == null)
            element.addAttribute(AtomValue.M_NULL, "true");
    }

    /**
     * A missing or m:null element yields an empty list, never null. Items are read from children
     * named "element", and null items are kept in place by addNullable.
     */
    public static DataValueList toBasicList(XmlElement element, DataType type, DataContext context) {
        DataValueList list;

        if ((element == null) || AtomValue.isNull(element))
            list = (new DataValueList(0)).withType(type);
        else {
            // The child node count is only a capacity hint for the list; the loop adds one item
            // per matching element child.
            list = (new DataValueList(element.getChildNodes().length())).withType(type);

            DataType itemType = type.getItemType();
            XmlElementList childElement_list = element.elementsNamed("element");
            int childElement_count = childElement_list.length();
            for (int childElement_index = 0; childElement_index < childElement_count; childElement_index++) {
                XmlElement childElement = childElement_list.get(childElement_index);
                list.addNullable(toDataValue(childElement, itemType, context));
            }
        }

        return list;
    }

    public static ComplexValueList toComplexList(XmlElement element, DataType type, DataContext context) {
        // The type check runs before the null check, so a wrong type throws even when the element
        // is missing.
        if (!type.isComplexList())
            throw AtomException.withMessage(CharBuffer.join2("expected complex list type (parameter), found ",
                    ObjectFunction.toString(type)));

        ComplexValueList list;

        if ((element == null) || AtomValue.isNull(element))
            list = (new ComplexValueList(0)).withType(type);
        else {
            list = (new ComplexValueList(element.getChildNodes().length())).withType(type);

            DataType itemType = type.getItemType();
            XmlElementList childElement_list = element.elementsNamed("element");
            int childElement_count = childElement_list.length();
            for (int childElement_index = 0; childElement_index < childElement_count; childElement_index++) {
                XmlElement childElement = childElement_list.get(childElement_index);
                list.addNullable(AtomValue.toComplexValue(childElement, Any_as_data_ComplexType.cast(itemType),
                        context));
            }
        }

        return list;
    }

    /**
     * Returns null for a missing or m:null element. Otherwise it builds a value of the actual
     * type, fills declared properties by local name, and stores unknown children as dynamic
     * properties only for open types; other unknown children are ignored.
     */
    public static ComplexValue toComplexValue(XmlElement element, ComplexType type, DataContext context) {
        ComplexValue complex;

        if ((element == null) || AtomValue.isNull(element))
            complex = null;
        else {
            ComplexType complexType = actualComplexType(element, type, context);
            complex = ComplexValue.ofType(complexType);

            XmlElementList childElement_list = element.getElements();
            int childElement_count = childElement_list.length();
            for (int childElement_index = 0; childElement_index < childElement_count; childElement_index++) {
                XmlElement childElement = childElement_list.get(childElement_index);

                // the local name ignores any namespace prefix
                String name = childElement.getLocalName();

                PropertyInfo property = complexType.getPropertyMap().get(name);
                if (property != null) {
                    DataValue value = AtomValue.toDataValue(childElement, property.getType(), context);
                    complex.setDataValue(property, value);
                } else if (complexType.isOpenType()) {
                    // An open property's type comes from its type attribute through
                    // resolveOpenType, so a child without one is read as a string.
                    String typeName = childElement.getAttribute(AtomValue.TYPE);
                    DataType openType = AtomValue.resolveOpenType(typeName, context);
                    DataValue openValue = AtomValue.toDataValue(childElement, openType, context);
                    complex.getDynamicProperties().set(name, openValue);
                }
            }
        }

        return complex;
    }

    /**
     * Dispatches on the expected type's code, not on any m:type in the XML. Every branch that
     * produces null, whether from a parse failure or an unknown code, ends in
     * AtomException.cannotParse, so a non-null element always yields a non-null value or throws.
     */
    public static DataValue toDataValue(XmlElement element, DataType type, DataContext context) {
        DataValue dv;

        if ((element == null) || AtomValue.isNull(element))
            dv = null;
        else {
            int tc = type.getCode();

            switch (tc) {
                case 1: {
                    dv = StringValue.of(element.getText());
                    break;
                }

                case 2: {
                    dv = BinaryValue.ofNullable(Base64Binary.parse(StringFunction.trim(element.getText())));
                    break;
                }

                case 3: {
                    dv = BooleanValue.ofNullable(SchemaFormat.parseBoolean(element.getText()));
                    break;
                }

                case 4: {
                    dv = CharValue.of(StringFunction.toChar(element.getText()));
                    break;
                }

                case 5: {
                    dv = ByteValue.ofNullable(SchemaFormat.parseByte(element.getText()));
                    break;
                }

                case 6: {
                    dv = ShortValue.ofNullable(SchemaFormat.parseShort(element.getText()));
                    break;
                }

                case 7: {
                    dv = IntValue.ofNullable(SchemaFormat.parseInt(element.getText()));
                    break;
                }

                case 8: {
                    dv = LongValue.ofNullable(SchemaFormat.parseLong(element.getText()));
                    break;
                }

                case 9: {
                    dv = IntegerValue.ofNullable(SchemaFormat.parseInteger(element.getText()));
                    break;
                }

                case 10: {
                    dv = DecimalValue.ofNullable(SchemaFormat.parseDecimal(element.getText()));
                    break;
                }

                case 11: {
                    String text = element.getText();
                    // The special literals NaN, INF and -INF must match exactly and are checked
                    // before the general float parse.
                    switch (text) {
                        case "NaN":
                            dv = FloatValue.of(FloatConstant.nan());
                            break;
                        case "INF":
                            dv = FloatValue.of(FloatConstant.positiveInfinity());
                            break;
                        case "-INF":
                            dv = FloatValue.of(FloatConstant.negativeInfinity());
                            break;
                        default:
                            dv = FloatValue.ofNullable(SchemaFormat.parseFloat(text));
                            break;
                    }
                    break;
                }

                case 12: {
                    String text = element.getText();
                    switch (text) {
                        case "NaN":
                            dv = DoubleValue.of(DoubleConstant.nan());
                            break;
                        case "INF":
                            dv = DoubleValue.of(DoubleConstant.positiveInfinity());
                            break;
                        case "-INF":
                            dv = DoubleValue.of(DoubleConstant.negativeInfinity());
                            break;
                        default:
                            dv = DoubleValue.ofNullable(SchemaFormat.parseDouble(text));
                            break;
                    }
                    break;
                }

                case 13: {
                    dv = UnsignedByte.ofNullable(SchemaFormat.parseUnsignedByte(element.getText()));
                    break;
                }

                case 14: {
                    dv = UnsignedShort.ofNullable(SchemaFormat.parseUnsignedShort(element.getText()));
                    break;
                }

                case 17: {
                    dv = enumValue(Any_as_data_EnumType.cast(type), element.getText());
                    break;
                }

                case 18: {
                    dv = GuidValue.parse(element.getText());
                    break;
                }

                case 22: {
                    dv = LocalDate.parse(element.getText());
                    break;
                }

                case 23: {
                    // Below version 400 a time of day arrives as a duration, matching the way
                    // fromDataValue writes code 23.
                    if (context.getVersionCode() < 400)
                        dv = AtomValue.parseTimeV3(element.getText());
                    else
                        dv = LocalTime.parse(element.getText());
                    break;
                }

                case 24: {
                    // The local date-time text may carry an offset; parseLocalDT then converts it
                    // to local time.
                    dv = AtomValue.parseLocalDT(element.getText());
                    break;
                }

                case 25: {
                    dv = GlobalDateTime.parse(element.getText());
                    break;
                }

                case 26: {
                    dv = DayTimeDuration.parse(element.getText());
                    break;
                }

                case 27: {
                    dv = YearMonthDuration.parse(element.getText());
                    break;
                }

                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                case 47:
                case 48:
                    // Spatial codes are read by GeoAtom from the element's children.
                    dv = GeoAtom.parse(element, type);
                    break;

                case 51: {
                    dv = AtomValue.toComplexValue(element, Any_as_data_ComplexType.cast(type), context);
                    break;
                }

                case 52: {
                    dv = AtomValue.toEntityValue(element, Any_as_data_EntityType.cast(type), context);
                    break;
                }

                case 61: {
                    // List readers return an empty list for empty input, so the null check after
                    // the switch does not fire for them.
                    dv = AtomValue.toBasicList(element, type, context);
                    break;
                }

                case 62: {
                    dv = AtomValue.toComplexList(element, type, context);
                    break;
                }

                case 63: {
                    dv = AtomValue.toEntityList(element, type, context);
                    break;
                }

                default: {
                    dv = null;
                    break;
                }
            }

            if (dv == null)
                throw AtomException.cannotParse(element.getText(), type.getName());
        }

        return dv;
    }

    /**
     * Reads every child of the feed through AtomDeltaStream.parseItem, routing links to the delta,
     * next or self link, changed links into the changed-link list, and entities into the list; the
     * type check runs first and a missing feed gives an empty list.
     */
    public static EntityValueList toEntityList(XmlElement feed, DataType type, DataContext context) {
        if (!type.isEntityList())
            throw AtomException.withMessage(CharBuffer.join2("expected entity list type (parameter), found ",
                    ObjectFunction.toString(type)));

        EntityValueList list;

        if (feed == null)
            list = (new EntityValueList(0)).withType(type);
        else {
            int version = context.getVersionCode();
            list = (new EntityValueList()).withType(type);

            XmlElement nextFeed = feed;

            while (nextFeed != null) {
                final XmlElement thisFeed = (XmlElement) NullableObject.getValue(nextFeed);

                // At version 400 and above the feed's context attribute may identify the entity
                // set; when it does, the list's item type is switched to that set's entity type.
                if (version >= 400) {
                    String contextURL = thisFeed.getAttribute(AtomValue.CONTEXT);
                    if (context.inferEntitySet(contextURL)) {
                        EntitySet top = context.topExpected().getEntitySet();
                        list.withItemType(top.getEntityType());
                    }
                }

                // nextFeed is cleared before the scan, so the loop body processes just the one
                // feed element.
                nextFeed = null;

                XmlElementList xmlElement_list = thisFeed.getElements();
                int xmlElement_count = xmlElement_list.length();
                for (int xmlElement_index = 0; xmlElement_index < xmlElement_count; xmlElement_index++) {
                    XmlElement xmlElement = xmlElement_list.get(xmlElement_index);
                    Object deltaItem = AtomDeltaStream.parseItem(xmlElement, context, Any_as_data_EntityType.cast(type
                            .getItemType()));

                    // Children that parseItem returns null for are skipped without error.
                    if (deltaItem != null) {

                        if (deltaItem instanceof AtomLink) {
                            AtomLink atomLink = (AtomLink) deltaItem;

                            // link types: 1 = delta, 2 = next, 3 = self
                            switch (atomLink.getType()) {

                                case 1:
                                    list.setDeltaLink(context.maybeRelative(atomLink.getUrl()));
                                    break;
                                case 2:
                                    list.setNextLink(context.maybeRelative(atomLink.getUrl()));
                                    break;
                                case 3:
                                    list.setReadLink(context.maybeRelative(atomLink.getUrl()));
                                    break;
                                default:
                                    throw new UndefinedException();
                            }

                        } else if (deltaItem instanceof ChangedLink) {
                            ChangedLink changedLink = (ChangedLink) deltaItem;

                            // The list may hold the shared empty ChangedLinkList; a fresh list
                            // replaces it before the first add, so the shared instance is never
                            // modified.
                            if (list.getChangedLinks() == ChangedLinkList.empty)
                                list.setChangedLinks(new ChangedLinkList());

                            list.getChangedLinks().add(changedLink);

                        } else if (deltaItem instanceof EntityValue) {
                            EntityValue entityItem = (EntityValue) deltaItem;

                            list.add(entityItem);

                        } else {
                            throw new UndefinedException();
                        }
                    }
                }

                XmlElement count = thisFeed.getElement(AtomValue.COUNT);
                if (count != null)
                    list.setTotalCount((long) SchemaFormat.toInt(count.getText()));
            }
        }
        return list;
    }


    /**
     * Returns null for a missing entry. Otherwise it needs id, content and properties elements.
     * The type is resolved from the expected item, the context attribute, the derived type and the
     * category, then properties, custom paths and links are read onto a new entity whose current
     * state is recorded last.
     */
    public static EntityValue toEntityValue(final XmlElement entry, final EntityType type, final DataContext context) {
        EntityValue entity;

        if (entry == null)
            entity = null;
        else {
            EntityType entityType = type;

            final int version = context.getVersionCode();

            ExpectedItem expectedItem = context.topExpected();

            EntitySet entitySet = expectedItem.getEntitySet();

            // The context attribute is consulted only when no entity set is expected; if it
            // identifies one, both the set and the entity type are taken from it.
            if ((entitySet == EntitySet.undefined)) {
                String contextURL = entry.getAttribute(AtomValue.CONTEXT);
                if (context.inferEntitySet(contextURL)) {
                    expectedItem = context.topExpected();
                    entitySet = expectedItem.getEntitySet();
                    entityType = entitySet.getEntityType();
                }
            }

            // A derived entity type on the expected item overrides the type chosen so far, and the
            // category can still refine it below.
            StructureType derivedType = expectedItem.getDerivedType();
            if (derivedType instanceof EntityType) {
                EntityType derivedEntityType = (EntityType) derivedType;
                entityType = derivedEntityType;
            }

            final String related = version >= 400 ? AtomValue.V4_RELATED : AtomValue.V3_RELATED;
            final String scheme = version >= 400 ? AtomValue.V4_SCHEME : AtomValue.V3_SCHEME;
            final String relEditMedia = version >= 400 ? AtomValue.V4_EDIT_MEDIA : AtomValue.V3_EDIT_MEDIA;
            final String relReadMedia = version >= 400 ? AtomValue.V4_MEDIARESOURCE : AtomValue.V3_MEDIARESOURCE;

            XmlElement category = null;
            XmlElement content = null;

            {
                // If several children match, the last category with the right scheme and the last
                // content element win; categories with another scheme are ignored.
                XmlNodeList childNode_list = entry.getChildNodes();
                int childNode_count = childNode_list.length();
                for (int childNode_index = 0; childNode_index < childNode_count; childNode_index++) {
                    XmlNode childNode = childNode_list.get(childNode_index);
                    if (childNode instanceof XmlElement) {
                        XmlElement childNodeElement = (XmlElement) childNode;
                        if (StringOperator.equal(childNodeElement.getLocalName(), "category")
                                && NullableString.hasValue(childNodeElement.getAttribute(SCHEME), scheme))
                            category = childNodeElement;
                        else if (StringOperator.equal(childNodeElement.getLocalName(), CONTENT))
                            content = childNodeElement;
                    }
                }
            }

            XmlElement id = entry.getElement(ID);
            if (id == null)
                throw AtomException.withMessage("atom entry missing id element");
            XmlElement idElement = (XmlElement) NullableObject.getValue(id);

            if (category != null)
                entityType = actualEntityType((XmlElement) NullableObject.getValue(category), entityType, context);

            if (content == null)
                throw AtomException.withMessage("atom entry missing content element");
            XmlElement contentElement = (XmlElement) NullableObject.getValue(content);

            // Media entities keep properties beside content, and others inside it, matching the
            // layout fromEntityValue writes.
            XmlElement propertiesInElement = entityType.isMedia() ? entry : contentElement;
            XmlElement properties = propertiesInElement.getElement(PROPERTIES);

            if (properties == null)
                throw AtomException.withMessage(CharBuffer.join2(propertiesInElement.getLocalName(),
                        " element missing properties element"));
            XmlElement propertiesElement = (XmlElement) NullableObject.getValue(properties);

            entity = EntityValue.ofType(entityType).inSet(entitySet);

            // The entry's etag attribute, if any, becomes the entity tag; a missing attribute
            // leaves it null.
            entity.setEntityID(context.maybeRelative(idElement.getText()));
            entity.setEntityTag(entry.getAttribute(AtomValue.ETAG));

            if (entityType.isMedia()) {
                // For media entities, content's type and src give the media type and read link.
                entity.getMediaStream().setMediaType(contentElement.getAttribute(AtomValue.TYPE));
                entity.getMediaStream().setReadLink(context.maybeRelative(contentElement.getAttribute(AtomValue.SRC)));
            }

            entity.setSystemFlags(0);

            XmlElementList childElement_list = propertiesElement.getElements();
            int childElement_count = childElement_list.length();
            for (int childElement_index = 0; childElement_index < childElement_count; childElement_index++) {
                XmlElement childElement = childElement_list.get(childElement_index);

                // the local name ignores any namespace prefix
                String name = childElement.getLocalName();

                PropertyInfo property = entityType.getPropertyMap().get(name);
                if (property != null) {
                    DataValue value = AtomValue.toDataValue(childElement, property.getType(), context);
                    entity.setDataValue(property, value);
                } else if (entityType.isOpenType()) {
                    String typeName = childElement.getAttribute(AtomValue.TYPE);
                    DataType openType = AtomValue.resolveOpenType(typeName, context);
                    DataValue openValue = AtomValue.toDataValue(childElement, openType, context);
                    entity.getDynamicProperties().set(name, openValue);
                }
            }

            // Properties mapped to Atom elements and not kept in content are read back from the
            // entry, through the child element when one is named; a missing element leaves the
            // property unset.
            CustomPathList customPaths = entityType.getCustomPaths();
            if (customPaths != null) {
                int customPath_count = customPaths.length();
                for (int customPath_index = 0; customPath_index < customPath_count; customPath_index++) {
                    CustomPath customPath = customPaths.get(customPath_index);
                    if (!customPath.getKeepInContent()) {
                        XmlElement customChild = entry.getElement(customPath.getAtomElement());
                        if (customChild != null) {
                            String atomChild = customPath.getAtomChild();
                            if (atomChild != null) {
                                customChild = ((XmlElement) NullableObject.getValue(customChild))
                                        .getElement(atomChild);
                            }
                        }

                        if (customChild != null) {
                            PropertyInfo customProperty = customPath.getMyProperty();
                            DataType childType = customProperty.getType();
                            DataValue customValue = AtomValue.toDataValue(customChild, childType, context);
                            entity.setDataValue(customProperty, customValue);
                        }
                    }
                }
            }

            // Exact rels (edit, edit-media, self) are tested before the prefix rels, and stream
            // rels before related ones; rels that match nothing are ignored.
            XmlElementList links = entry.elementsNamed(AtomValue.LINK);
            int link_count = links.length();
            for (int link_index = 0; link_index < link_count; link_index++) {
                XmlElement link = links.get(link_index);
                String rel = link.getAttribute(AtomValue.REL);
                if (rel != null) {
                    if (StringOperator.equal(rel, AtomValue.EDIT)) {
                        entity.setEditLink(context.maybeRelative(link.getAttribute(HREF)));
                    } else if (StringOperator.equal(rel, AtomValue.EDIT_MEDIA)) {
                        entity.getMediaStream().setEntityTag(link.getAttribute(AtomValue.ETAG));
                        entity.getMediaStream().setEditLink(context.maybeRelative(link.getAttribute(HREF)));
                    } else if (StringOperator.equal(rel, AtomValue.SELF)) {
                        entity.setReadLink(context.maybeRelative(link.getAttribute(HREF)));
                    } else if (StringFunction.startsWith(rel, relReadMedia)) {
                        // The stream name is the percent-decoded rest of the rel after the
                        // version's mediaresource prefix.
                        String streamName = StringFunction.percentDecode(StringFunction.substring(rel, relReadMedia
                                .length()));

                        PropertyInfo streamProp = entityType.getProperty(streamName);

                        StreamLink streamLink = entity.getStreamLink(streamProp);
                        String href = link.getAttribute(HREF);
                        streamLink.setReadLink(context.maybeRelative(href));
                    } else if (StringFunction.startsWith(rel, relEditMedia)) {
                        String streamName = StringFunction.percentDecode(StringFunction.substring(rel, relEditMedia
                                .length()));

                        PropertyInfo streamProp = entityType.getProperty(streamName);

                        StreamLink streamLink = entity.getStreamLink(streamProp);

                        String href = link.getAttribute(HREF);
                        String etag = link.getAttribute(ETAG);

                        streamLink.setEditLink(context.maybeRelative(href));
                        streamLink.setEntityTag(etag);
                    } else if (StringFunction.startsWith(rel, related)) {
                        String npName = StringFunction.percentDecode(StringFunction
                                .substring(rel, related.length()));

                        // Related links for names that are not properties of the entity type are
                        // ignored.
                        PropertyInfo relatedProperty = entityType.getPropertyMap().get(npName);
                        if (relatedProperty != null) {
                            // The child entity set comes from the parent set's path binding for
                            // this property, or is undefined. It is pushed so nested entries
                            // resolve against it and popped after both branches, keeping the
                            // context's expected stack balanced.
                            EntitySet childES = Default_undefined_EntitySet.ifNull(entitySet.getPathBindings().get(
                                    relatedProperty.getName()));
                            context.pushExpected(childES);
                            XmlElement m_inline = link.getElement(INLINE);
                            if (m_inline != null) {
                                String uri = context.maybeRelative(link.getAttribute(HREF));
                                // An inline collection becomes an entity list whose read link is
                                // the link's href; each inline entry is parsed recursively, and an
                                // m:inline without a feed gives an empty list.
                                if (relatedProperty.getType().isList()) {
                                    DataType itemType = relatedProperty.getType().getItemType();
                                    EntityValueList childList = new EntityValueList().withType(relatedProperty
                                            .getType());
                                    childList.setReadLink(uri);
                                    XmlElement inlineFeed = m_inline.getElement(FEED);
                                    if (inlineFeed != null) {
                                        XmlElementList feedEntries = inlineFeed.elementsNamed(ENTRY);
                                        int inlineEntry_count = feedEntries.length();
                                        for (int inlineEntry_index = 0; inlineEntry_index < inlineEntry_count; inlineEntry_index++) {
                                            XmlElement inlineEntry = feedEntries.get(inlineEntry_index);
                                            EntityValue child = toEntityValue(inlineEntry, Any_as_data_EntityType
                                                    .cast(itemType), context);
                                            childList.addNullable(child);
                                        }
                                    }
                                    relatedProperty.setEntityList(entity, childList);
                                } else {
                                    // An inline single entry is parsed recursively and given the
                                    // link's href as read link. An empty m:inline sets null for
                                    // nullable properties and leaves non-nullable ones unset.
                                    XmlElement singleInlineEntry = m_inline.getElement(ENTRY);
                                    if (singleInlineEntry != null) {
                                        EntityValue singleChild = (EntityValue) NullableObject.getValue(toEntityValue(
                                                singleInlineEntry, relatedProperty.getEntityType(), context));
                                        singleChild.setReadLink(uri);
                                        relatedProperty.setEntity(entity, singleChild);
                                    } else if (relatedProperty.isNullable())
                                        relatedProperty.setNullableEntity(entity, null);
                                }
                            } else {
                                // Without inline content the href is required. A collection
                                // becomes a reference list with that read link; a single value
                                // becomes the canonically parsed entity, or a reference of the
                                // property's entity type in the child set.
                                String linkUri = getRequiredAttribute(link, HREF);
                                if (relatedProperty.getType().isList()) {
                                    EntityValueList referenceList = new EntityValueList().withType(relatedProperty
                                            .getType());
                                    referenceList.setReference(true);
                                    referenceList.setReadLink(context.maybeRelative(linkUri));
                                    relatedProperty.setEntityList(entity, referenceList);
                                } else {
                                    EntityValue canon = QueryParser.parseCanonicalURL(linkUri, context);
                                    if (canon != null) {
                                        canon.setReference(true);
                                        canon.setReadLink(linkUri);
                                        relatedProperty.setEntity(entity, canon);
                                    } else {
                                        EntityValue referenceChild = EntityValue.ofType(relatedProperty
                                                .getEntityType()).inSet(childES);
                                        referenceChild.setReference(true);
                                        referenceChild.setReadLink(context.maybeRelative(linkUri));
                                        relatedProperty.setEntity(entity, referenceChild);
                                    }
                                }
                            }
                            context.popExpected();
                        }
                    }
                }
            }

            // Called only after all properties, custom paths and links are set, so what
            // rememberOld records reflects the fully parsed entity.
            entity.rememberOld();
        }

        return entity;
    }

    /**
     * Wraps a root element in a new XmlDocument; used by every method here that builds a whole
     * document.
     */
    private static XmlDocument newDocument(XmlElement root) {
        XmlDocument x = new XmlDocument();
        x.setRootElement(root);
        return x;
    }
}
