/*
 * Stand-in for the offline OData engine (a native embedded database with sync, which cannot be had
 * here): a plain Java engine in stubs/, see Store.
 */
package com.sap.smp.client.odata.offline.lodata;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/** Reads an OData V2 metadata document (CSDL in EDMX) into an Edm. */
final class CsdlReader {
    private final Edm edm = new Edm();
    private final Map<String, String> aliases = new HashMap<String, String>();
    /** Association ends "qualified association/role" to {entity type, multiplicity}. */
    private final Map<String, String[]> ends = new HashMap<String, String[]>();
    /** Referential constraints "qualified association" to {principal role, dependent role, refs...}. */
    private final Map<String, Element> constraints = new HashMap<String, Element>();

    private CsdlReader() {
    }

    static Edm read(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Element root = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
        return new CsdlReader().readSchemas(root);
    }

    private Edm readSchemas(Element root) {
        List<Element> schemas = descendants(root, "Schema");
        for (Element s : schemas) {
            if (s.hasAttribute("Alias")) {
                aliases.put(s.getAttribute("Alias"), s.getAttribute("Namespace"));
            }
        }
        for (Element s : schemas) {
            String ns = s.getAttribute("Namespace");
            for (Element c : children(s, "ComplexType")) {
                ComplexType t = new ComplexType(ns, c.getAttribute("Name"));
                edm.complexTypes.put(t.getQualifiedName(), t);
                readProperties(c, t);
            }
            for (Element e : children(s, "EntityType")) {
                EntityType t = new EntityType(ns, e.getAttribute("Name"));
                t.hasStream = "true".equals(e.getAttributeNS("http://schemas.microsoft.com/ado/2007/08/dataservices/metadata", "HasStream"));
                edm.entityTypes.put(t.getQualifiedName(), t);
                readProperties(e, t);
                for (Element k : children(e, "Key")) {
                    for (Element r : children(k, "PropertyRef")) {
                        Property p = t.getProperty(r.getAttribute("Name"));
                        if (p != null) {
                            p.key = true;
                            t.keyProperties.add(p);
                        }
                    }
                }
                for (Element n : children(e, "NavigationProperty")) {
                    t.navigationProperties.add(new NavigationProperty(n.getAttribute("Name"),
                            qualify(n.getAttribute("Relationship")), n.getAttribute("FromRole"), n.getAttribute("ToRole")));
                }
            }
            for (Element a : children(s, "Association")) {
                String name = ns + "." + a.getAttribute("Name");
                for (Element end : children(a, "End")) {
                    ends.put(name + "/" + end.getAttribute("Role"),
                            new String[] {qualify(end.getAttribute("Type")), end.getAttribute("Multiplicity")});
                }
                for (Element rc : children(a, "ReferentialConstraint")) {
                    constraints.put(name, rc);
                }
            }
        }
        for (ComplexType t : edm.complexTypes.values()) {
            linkComplex(t);
        }
        for (EntityType t : edm.entityTypes.values()) {
            linkComplex(t);
            for (NavigationProperty n : t.navigationProperties) {
                linkNavigation(n);
            }
        }
        for (Element s : schemas) {
            for (Element c : children(s, "EntityContainer")) {
                readContainer(c);
            }
        }
        return edm;
    }

    private void readContainer(Element c) {
        EntityContainer container = new EntityContainer(c.getAttribute("Name"));
        edm.containers.add(container);
        if (edm.defaultContainer == null
                || "true".equals(c.getAttributeNS("http://schemas.microsoft.com/ado/2007/08/dataservices/metadata", "IsDefaultEntityContainer"))) {
            edm.defaultContainer = container;
        }
        for (Element s : children(c, "EntitySet")) {
            EntityType type = edm.entityTypes.get(qualify(s.getAttribute("EntityType")));
            if (type != null) {
                container.entitySets.add(new EntitySet(s.getAttribute("Name"), type));
            }
        }
        for (Element a : children(c, "AssociationSet")) {
            List<Element> setEnds = children(a, "End");
            if (setEnds.size() == 2) {
                String association = qualify(a.getAttribute("Association"));
                for (int i = 0; i < 2; i++) {
                    Element from = setEnds.get(i);
                    Element to = setEnds.get(1 - i);
                    container.associationEnds.put(association + "/" + from.getAttribute("Role") + "/"
                            + from.getAttribute("EntitySet") + "/" + to.getAttribute("Role"), to.getAttribute("EntitySet"));
                }
            }
        }
    }

    private void readProperties(Element e, StructuralType t) {
        for (Element p : children(e, "Property")) {
            String type = p.getAttribute("Type");
            boolean nullable = !"false".equals(p.getAttribute("Nullable"));
            if (type.startsWith("Edm.")) {
                t.properties.add(new Property(p.getAttribute("Name"), EdmType.fromName(type), nullable));
            } else {
                t.complexTypeProperties.add(new ComplexTypeProperty(p.getAttribute("Name"), qualify(type), nullable));
            }
        }
    }

    private void linkComplex(StructuralType t) {
        for (ComplexTypeProperty p : t.complexTypeProperties) {
            p.complexType = edm.complexTypes.get(p.typeName);
        }
    }

    private void linkNavigation(NavigationProperty n) {
        String[] to = ends.get(n.relationship + "/" + n.toRole);
        if (to != null) {
            n.targetType = edm.entityTypes.get(to[0]);
            n.collection = "*".equals(to[1]);
        }
        Element rc = constraints.get(n.relationship);
        if (rc != null) {
            Element principal = children(rc, "Principal").get(0);
            Element dependent = children(rc, "Dependent").get(0);
            boolean fromPrincipal = n.fromRole.equals(principal.getAttribute("Role"));
            n.ownRefs = refs(fromPrincipal ? principal : dependent);
            n.targetRefs = refs(fromPrincipal ? dependent : principal);
        }
    }

    private static String[] refs(Element end) {
        List<Element> refs = children(end, "PropertyRef");
        String[] names = new String[refs.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = refs.get(i).getAttribute("Name");
        }
        return names;
    }

    private String qualify(String name) {
        int dot = name.lastIndexOf('.');
        if (dot > 0 && aliases.containsKey(name.substring(0, dot))) {
            return aliases.get(name.substring(0, dot)) + name.substring(dot);
        }
        return name;
    }

    private static List<Element> children(Element parent, String localName) {
        List<Element> result = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName())) {
                result.add((Element) n);
            }
        }
        return result;
    }

    private static List<Element> descendants(Element root, String localName) {
        List<Element> result = new ArrayList<Element>();
        NodeList all = root.getElementsByTagNameNS("*", localName);
        for (int i = 0; i < all.getLength(); i++) {
            result.add((Element) all.item(i));
        }
        return result;
    }
}
