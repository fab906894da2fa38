/*
 * Converts geography and geometry values to and from GML elements by way of their well-known text.
 * Formatting splits the value's WKT by shape name into nested g: elements and adds the SRID as
 * srsName. Parsing walks the GML back into WKT, prefixes "SRID=n;" when srsName is present, and
 * hands the text to the geography or geometry parser. Both directions must agree on element names
 * and on the nesting of members, rings and positions.
 */
package com.sap.xscript.atom;

import com.sap.xscript.core.CharBuffer;
import com.sap.xscript.core.StringFunction;
import com.sap.xscript.data.DataType;
import com.sap.xscript.data.DataValue;
import com.sap.xscript.data.GeographyValue;
import com.sap.xscript.data.GeometryValue;
import com.sap.xscript.xml.XmlElement;
import com.sap.xscript.xml.XmlElementList;

import java.util.ArrayList;

/**
 * Geography and geometry values in Atom as GML (prefix g, declared on the document root). The
 * shape goes through its well-known text: Point, LineString, Polygon (exterior and interior
 * rings), MultiPoint, MultiCurve, MultiSurface and MultiGeometry, each position a g:pos "x y".
 * The SRID travels in the srsName attribute of the shape element.
 */
abstract class GeoAtom {
    /**
     * Joined with the SRS code to form srsName, so code 1234 gives ".../EPSG/0/1234"; parse keeps
     * only the text after the last slash, so this prefix is not checked when reading.
     */
    private static final String SRS_PREFIX = "http://www.opengis.net/def/crs/EPSG/0/";

    /**
     * Adds the GML shape of the value to the element.
     */
    public static void format(XmlElement element, DataValue value) {
        // Any value that is not a GeographyValue is cast to GeometryValue, so only these two
        // families may be passed.
        String wkt;
        int srid;
        if (value instanceof GeographyValue) {
            wkt = ((GeographyValue)value).formatWKT(false);
            srid = ((GeographyValue)value).getSrsCode();
        } else {
            wkt = ((GeometryValue)value).formatWKT(false);
            srid = ((GeometryValue)value).getSrsCode();
        }
        XmlElement shape = GeoAtom.shape(wkt);
        // An SRS code of 0 writes no srsName, and parse then reads the WKT without an SRID.
        if (srid != 0) {
            shape.addAttribute("g:srsName", CharBuffer.join2(GeoAtom.SRS_PREFIX, Integer.toString(srid)));
        }
        element.addElement(shape);
    }

    /**
     * The value of the GML shape in the element, or null if it is no shape of the type.
     */
    public static DataValue parse(XmlElement element, DataType type) {
        // Codes below 40 select the geography parser; 40 and above select the geometry parser.
        int code = type.getCode();
        XmlElementList shapes = element.getElements();
        // The shape must be the element's only child element; none or several yield null rather
        // than an error.
        if (shapes.length() != 1) {
            return null;
        }
        XmlElement shape = shapes.get(0);
        DataValue value;
        // Any RuntimeException, whether from rebuilding the WKT (unknown shape, missing pos or
        // LinearRing) or from the WKT parsers, becomes a null result.
        try {
            String wkt = GeoAtom.wkt(shape);
            String srsName = shape.getAttribute("srsName");
            boolean withSRID = srsName != null;
            // For srsName ".../EPSG/0/1234" and Point text "Point(1 2)", wkt becomes
            // "SRID=1234;Point(1 2)".
            if (withSRID) {
                wkt = CharBuffer.join4("SRID=", StringFunction.afterLast(srsName, "/"), ";", wkt);
            }
            if (code < 40) {
                value = GeographyValue.parseAnyWKT(wkt, withSRID);
            } else {
                value = GeometryValue.parseAnyWKT(wkt, withSRID);
            }
        } catch (RuntimeException e) {
            return null;
        }
        // Codes 31 and 41 take any shape of their family.
        if (code % 10 != 1 && value.getTypeCode() != code) {
            return null;
        }
        return value;
    }

    /**
     * The name is the text before the first '(' and the body lies between it and the last
     * character, so "Point(1 2)" gives name "Point" and body "1 2". The body's top-level items are
     * LineString points, Polygon rings or multi-shape members.
     */
    private static XmlElement shape(String wkt) {
        int open = wkt.indexOf('(');
        String name = wkt.substring(0, open);
        String body = wkt.substring(open + 1, wkt.length() - 1);
        ArrayList<String> items = StringFunction.splitTopLevel(body);
        XmlElement element;
        if (name.equals("Point")) {
            element = XmlElement.withName("g:Point").addElement(GeoAtom.pos(body));
        } else if (name.equals("LineString")) {
            element = GeoAtom.positions(XmlElement.withName("g:LineString"), items);
        } else if (name.equals("Polygon")) {
            element = GeoAtom.polygon(items);
        } else {
            // Collection members are whole WKT shapes and recurse; every other member is
            // parenthesised text that inner strips first. Any name besides MultiPoint,
            // MultiLineString and Collection, MultiPolygon included, takes the polygon branch.
            String[] names = GeoAtom.multiNames(name);
            element = XmlElement.withName(names[0]);
            XmlElement members = XmlElement.withName(names[1]);
            for (int i = 0; i < items.size(); i++) {
                String item = items.get(i);
                if (name.equals("Collection")) {
                    members.addElement(GeoAtom.shape(item));
                } else if (name.equals("MultiPoint")) {
                    members.addElement(XmlElement.withName("g:Point").addElement(GeoAtom.pos(GeoAtom.inner(item))));
                } else if (name.equals("MultiLineString")) {
                    members.addElement(GeoAtom.positions(XmlElement.withName("g:LineString"), StringFunction.splitTopLevel(GeoAtom.inner(item))));
                } else {
                    members.addElement(GeoAtom.polygon(StringFunction.splitTopLevel(GeoAtom.inner(item))));
                }
            }
            element.addElement(members);
        }
        return element;
    }

    /**
     * Gives the GML container and its members wrapper for a WKT multi name; any other name,
     * Collection included, maps to MultiGeometry.
     */
    private static String[] multiNames(String name) {
        if (name.equals("MultiPoint")) {
            return new String[] {"g:MultiPoint", "g:pointMembers"};
        } else if (name.equals("MultiLineString")) {
            return new String[] {"g:MultiCurve", "g:curveMembers"};
        } else if (name.equals("MultiPolygon")) {
            return new String[] {"g:MultiSurface", "g:surfaceMembers"};
        }
        return new String[] {"g:MultiGeometry", "g:geometryMembers"};
    }

    /**
     * Each ring arrives as "(x y,...)"; the first becomes g:exterior and each later one
     * g:interior, in the order rings reads them back.
     */
    private static XmlElement polygon(ArrayList<String> rings) {
        XmlElement polygon = XmlElement.withName("g:Polygon");
        for (int i = 0; i < rings.size(); i++) {
            XmlElement ring = GeoAtom.positions(XmlElement.withName("g:LinearRing"), StringFunction.splitTopLevel(GeoAtom.inner(rings.get(i))));
            polygon.addElement(XmlElement.withName((i == 0) ? "g:exterior" : "g:interior").addElement(ring));
        }
        return polygon;
    }

    private static XmlElement positions(XmlElement element, ArrayList<String> points) {
        for (int i = 0; i < points.size(); i++) {
            element.addElement(GeoAtom.pos(points.get(i)));
        }
        return element;
    }

    private static XmlElement pos(String point) {
        return XmlElement.withName("g:pos").addText(point.trim());
    }

    /**
     * Trims and drops the first and last character, the enclosing parentheses, so " (1 2)" gives
     * "1 2".
     */
    private static String inner(String item) {
        String text = item.trim();
        return text.substring(1, text.length() - 1);
    }

    /**
     * Matches on local name only, so the g prefix is not checked. For a multi shape every child of
     * every member group is read, and count runs across groups so commas separate all members; two
     * points give "MultiPoint((1 2),(3 4))".
     */
    private static String wkt(XmlElement shape) {
        String name = shape.getLocalName();
        if (name.equals("Point")) {
            return CharBuffer.join3("Point(", GeoAtom.posText(shape), ")");
        } else if (name.equals("LineString")) {
            return CharBuffer.join3("LineString(", GeoAtom.posList(shape), ")");
        } else if (name.equals("Polygon")) {
            return CharBuffer.join3("Polygon(", GeoAtom.rings(shape), ")");
        }
        String wktName;
        if (name.equals("MultiPoint")) {
            wktName = "MultiPoint";
        } else if (name.equals("MultiCurve")) {
            wktName = "MultiLineString";
        } else if (name.equals("MultiSurface")) {
            wktName = "MultiPolygon";
        } else if (name.equals("MultiGeometry")) {
            wktName = "Collection";
        } else {
            throw AtomException.withMessage(CharBuffer.join2("Unknown GML shape: ", name));
        }
        CharBuffer out = new CharBuffer();
        XmlElementList groups = shape.getElements();
        int count = 0;
        for (int g = 0; g < groups.length(); g++) {
            XmlElementList members = groups.get(g).getElements();
            for (int i = 0; i < members.length(); i++) {
                XmlElement member = members.get(i);
                out.append((count++ == 0) ? "" : ",");
                if (wktName.equals("MultiPoint")) {
                    out.append(CharBuffer.join3("(", GeoAtom.posText(member), ")"));
                } else if (wktName.equals("MultiLineString")) {
                    out.append(CharBuffer.join3("(", GeoAtom.posList(member), ")"));
                } else if (wktName.equals("MultiPolygon")) {
                    out.append(CharBuffer.join3("(", GeoAtom.rings(member), ")"));
                } else {
                    out.append(GeoAtom.wkt(member));
                }
            }
        }
        return CharBuffer.join4(wktName, "(", out.toString(), ")");
    }

    private static String posText(XmlElement point) {
        // A point without a pos child is an AtomException, which parse turns into null.
        XmlElement pos = point.getElement("pos");
        if (pos == null) {
            throw AtomException.withMessage("GML point missing pos element");
        }
        return pos.getText().trim();
    }

    /**
     * Joins the text of every pos child with commas; an element with none gives an empty string.
     */
    private static String posList(XmlElement element) {
        CharBuffer out = new CharBuffer();
        XmlElementList positions = element.elementsNamed("pos");
        for (int i = 0; i < positions.length(); i++) {
            out.append((i == 0) ? "" : ",");
            out.append(positions.get(i).getText().trim());
        }
        return out.toString();
    }

    /**
     * Each child of the polygon (exterior or interior) must hold a LinearRing, whose positions
     * become one parenthesised ring; pos "0 0", "1 0", "0 0" gives "(0 0,1 0,0 0)".
     */
    private static String rings(XmlElement polygon) {
        CharBuffer out = new CharBuffer();
        XmlElementList boundaries = polygon.getElements();
        for (int i = 0; i < boundaries.length(); i++) {
            XmlElement ring = boundaries.get(i).getElement("LinearRing");
            if (ring == null) {
                throw AtomException.withMessage("GML polygon boundary missing LinearRing element");
            }
            out.append(CharBuffer.join4((i == 0) ? "" : ",", "(", GeoAtom.posList(ring), ")"));
        }
        return out.toString();
    }
}
