package com.sap.xscript.atom;

import com.sap.xscript.core.NullableString;
import com.sap.xscript.core.StringOperator;
import com.sap.xscript.data.ChangedLink;
import com.sap.xscript.data.DataContext;
import com.sap.xscript.data.EntityType;
import com.sap.xscript.data.EntityValue;
import com.sap.xscript.data.GlobalDateTime;
import com.sap.xscript.data.QueryParser;
import com.sap.xscript.xml.XmlElement;

/**
 * Reads the children of an Atom feed, delta feeds included, one at a time.
 */
abstract class AtomDeltaStream {
    /**
     * The item of a feed child: an AtomLink for a delta, next or self link, a ChangedLink for an
     * added or deleted link, an EntityValue for an entry or a deleted entry (flagged deleted, or
     * updated when its reason is "changed"); null for any other child.
     */
    public static Object parseItem(XmlElement element, DataContext context, EntityType type) {
        String name = element.getLocalName();
        if (StringOperator.equal(name, AtomValue.ENTRY)) {
            return AtomValue.toEntityValue(element, type, context);
        } else if (StringOperator.equal(name, AtomValue.DELETED_ENTRY)) {
            String ref = AtomValue.getRequiredAttribute(element, AtomValue.REF);
            EntityValue entity = AtomDeltaStream.entity(ref, context, type);
            entity.setSystemFlags(NullableString.hasValue(element.getAttribute(AtomValue.REASON), "changed") ? EntityValue.FLAG_UPDATED : EntityValue.FLAG_DELETED);
            String when = element.getAttribute("when");
            if (when != null) {
                entity.setDeltaTime(GlobalDateTime.parse(when));
            }
            return entity;
        } else if (element.getAttribute(AtomValue.RELATIONSHIP) != null) {
            ChangedLink link = new ChangedLink();
            EntityValue source = AtomDeltaStream.entity(AtomValue.getRequiredAttribute(element, AtomValue.SOURCE), context, type);
            link.setSource(source);
            link.setSourceProperty(source.getEntityType().getProperty(element.getAttribute(AtomValue.RELATIONSHIP)));
            String target = element.getAttribute(AtomValue.TARGET);
            if (target != null) {
                link.setTarget(AtomDeltaStream.entity(target, context, link.getSourceProperty().getEntityType()));
            } else {
                link.setTarget(EntityValue.ofType(EntityType.undefined));
            }
            link.setDeleted(StringOperator.equal(name, AtomValue.DELETED_LINK));
            return link;
        } else if (StringOperator.equal(name, AtomValue.LINK)) {
            String rel = element.getAttribute(AtomValue.REL);
            String href = element.getAttribute(AtomValue.HREF);
            if (StringOperator.equal(rel, AtomValue.DELTA) || StringOperator.equal(rel, AtomValue.NS_DELTA)) {
                return new AtomLink(1, href);
            } else if (StringOperator.equal(rel, AtomValue.NEXT)) {
                return new AtomLink(2, href);
            } else if (StringOperator.equal(rel, AtomValue.SELF)) {
                return new AtomLink(3, href);
            }
        }
        return null;
    }

    /**
     * The keyed entity that the id names, or (for an id that is no canonical URL) an entity of
     * the type in the expected set that keeps the id.
     */
    private static EntityValue entity(String id, DataContext context, EntityType type) {
        EntityValue entity = QueryParser.parseEntityID(id, context);
        if (entity == null) {
            entity = EntityValue.ofType(type).inSet(context.topExpected().getEntitySet());
            entity.setEntityID(context.maybeRelative(id));
        }
        return entity;
    }
}
