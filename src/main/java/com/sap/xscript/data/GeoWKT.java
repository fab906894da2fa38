/*
 * Converts geography and geometry values to and from well-known text. Writing starts in shape,
 * which picks the shape name and body, then goes through coordinatesOf and coordinates down to
 * point and number. Reading starts in parse, which handles the optional SRID prefix, then goes to
 * readShape, which recurses for collections and uses points and lines for coordinate lists. Every
 * reading helper advances the pos cursor of one shared Reader, so calls must follow the order of
 * the text. Each parsed value, including every item of a collection, gets the single SRID that
 * parse read or defaulted.
 */
package com.sap.xscript.data;

import com.sap.xscript.core.CastException;
import com.sap.xscript.core.CharBuffer;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Well-known text of geography and geometry values, in the form of OData literals:
 * [SRID=n;]Point(x y), LineString(x y,x y), Polygon((x y,...),...), MultiPoint((x y),...),
 * MultiLineString((x y,...),...), MultiPolygon(((x y,...)),...) and Collection(shape,...). Shape
 * names are read in any case; GeometryCollection and GeographyCollection stand for Collection.
 */
abstract class GeoWKT {
	/**
	 * The order matters both ways: shape indexes this array by type code, and readShape uses the
	 * index of the matched name as its switch case, so 0 is Point and 6 is Collection.
	 */
	private static final String[] SHAPES = {"Point", "MultiPoint", "LineString", "MultiLineString", "Polygon", "MultiPolygon", "Collection"};

	/**
	 * The text of a geography or geometry value, with its SRID first when withSRID is set.
	 */
	static String format(DataValue value, boolean withSRID, int srsCode) {
		String body = GeoWKT.shape(value);
		// With withSRID and SRID 4326, a point at 1, 2 gives SRID=4326;Point(1 2); without
		// withSRID only the body is returned.
		return withSRID ? CharBuffer.join4("SRID=", Integer.toString(srsCode), ";", body) : body;
	}

	private static String shape(DataValue value) {
		// The type code's remainder by ten, minus two, indexes SHAPES, so the shape type codes
		// must end in the digits 2 to 8 in SHAPES order.
		int kind = value.getTypeCode() % 10;
		String name = GeoWKT.SHAPES[kind - 2];
		String body;
		if (value instanceof GeographyPoint) {
			body = GeoWKT.point(((GeographyPoint)value).getX(), ((GeographyPoint)value).getY());
		} else if (value instanceof GeometryPoint) {
			body = GeoWKT.point(((GeometryPoint)value).getX(), ((GeometryPoint)value).getY());
		} else if (value instanceof GeographyCollection || value instanceof GeometryCollection) {
			ListBase items = (value instanceof GeographyCollection) ? ((GeographyCollection)value).getGeographies() : ((GeometryCollection)value).getGeometries();
			CharBuffer out = new CharBuffer();
			for (int i = 0; i < items.length(); i++) {
				out.append((i == 0) ? "" : ",");
				// Each item is written with its own shape name but no SRID, and items are joined
				// by commas, as in Collection(Point(1 2),LineString(0 0,1 1)).
				out.append(GeoWKT.shape((DataValue)items.getUntypedList().get(i)));
			}
			body = out.toString();
		} else {
			body = GeoWKT.coordinates(GeoWKT.coordinatesOf(value));
		}
		return CharBuffer.join4(name, "(", body, ")");
	}

	/**
	 * The last branch casts without a test, so only the ten coordinate-based classes listed here
	 * may be passed in.
	 */
	private static Object coordinatesOf(DataValue value) {
		if (value instanceof GeographyMultiPoint) {
			return ((GeographyMultiPoint)value).getCoordinates();
		} else if (value instanceof GeometryMultiPoint) {
			return ((GeometryMultiPoint)value).getCoordinates();
		} else if (value instanceof GeographyLineString) {
			return ((GeographyLineString)value).getCoordinates();
		} else if (value instanceof GeometryLineString) {
			return ((GeometryLineString)value).getCoordinates();
		} else if (value instanceof GeographyMultiLineString) {
			return ((GeographyMultiLineString)value).getCoordinates();
		} else if (value instanceof GeometryMultiLineString) {
			return ((GeometryMultiLineString)value).getCoordinates();
		} else if (value instanceof GeographyPolygon) {
			return ((GeographyPolygon)value).getCoordinates();
		} else if (value instanceof GeometryPolygon) {
			return ((GeometryPolygon)value).getCoordinates();
		} else if (value instanceof GeographyMultiPolygon) {
			return ((GeographyMultiPolygon)value).getCoordinates();
		}
		return ((GeometryMultiPolygon)value).getCoordinates();
	}

	/**
	 * Multipoint points are each wrapped in parentheses, as (1 2),(3 4), while line string points
	 * stay bare, as 1 2,3 4.
	 */
	private static String coordinates(Object c) {
		if (c instanceof MultiPointCoordinates) {
			double[][] points = ((MultiPointCoordinates)c).getPoints();
			CharBuffer out = new CharBuffer();
			for (int i = 0; i < points.length; i++) {
				out.append(CharBuffer.join4((i == 0) ? "" : ",", "(", GeoWKT.point(points[i][0], points[i][1]), ")"));
			}
			return out.toString();
		} else if (c instanceof LineStringCoordinates) {
			double[][] points = ((LineStringCoordinates)c).getPoints();
			CharBuffer out = new CharBuffer();
			for (int i = 0; i < points.length; i++) {
				out.append(CharBuffer.join2((i == 0) ? "" : ",", GeoWKT.point(points[i][0], points[i][1])));
			}
			return out.toString();
		}
		// Lines, rings or polygons are split out, and any object that is none of the earlier kinds
		// is cast as MultiPolygonCoordinates.
		Object[] parts = (c instanceof MultiLineStringCoordinates) ? ((MultiLineStringCoordinates)c).getLines()
			: ((c instanceof PolygonCoordinates) ? ((PolygonCoordinates)c).getRings() : ((MultiPolygonCoordinates)c).getPolygons());
		CharBuffer out = new CharBuffer();
		for (int i = 0; i < parts.length; i++) {
			// A ring 0 0, 1 0, 0 0 becomes (0 0,1 0,0 0), which shape wraps as Polygon((0 0,1 0,0
			// 0)); a multipolygon adds one more pair of parentheses.
			out.append(CharBuffer.join4((i == 0) ? "" : ",", "(", GeoWKT.coordinates(parts[i]), ")"));
		}
		return out.toString();
	}

	private static String point(double x, double y) {
		return CharBuffer.join3(GeoWKT.number(x), " ", GeoWKT.number(y));
	}

	/**
	 * 3.0 gives 3, -0.0 gives 0 and 2.5 gives 2.5. NaN fails the equality test and infinities fail
	 * the 1e15 bound, so both go to Double.toString.
	 */
	private static String number(double d) {
		return (d == Math.rint(d) && Math.abs(d) < 1e15) ? Long.toString((long)d) : Double.toString(d);
	}

	/**
	 * Reads a value of either family; with withSRID an SRID=n; prefix may come first, else the
	 * default SRID applies (4326 for geography, 0 for geometry). Bad text is a CastException.
	 */
	static DataValue parse(String text, boolean withSRID, boolean geography) {
		GeoWKT.Reader in = new GeoWKT.Reader(text);
		int srid = geography ? 4326 : 0;
		// The prefix is matched case-insensitively and only at the very start; without withSRID it
		// fails later, because SRID is not a shape name.
		if (withSRID && text.regionMatches(true, 0, "SRID=", 0, 5)) {
			int semi = text.indexOf(';');
			if (semi == -1) {
				throw in.error();
			}
			try {
				// The text between SRID= and the first semicolon is trimmed, so SRID= 10 ;Point(1
				// 2) gives 10; anything that is not an integer is an error.
				srid = Integer.parseInt(text.substring(5, semi).trim());
			} catch (NumberFormatException e) {
				throw in.error();
			}
			in.pos = semi + 1;
		}
		DataValue value = GeoWKT.readShape(in, geography, srid);
		// Trailing spaces are allowed, but any other text after the shape, as in Point(1 2)x, is
		// an error.
		in.skipSpace();
		if (in.pos != text.length()) {
			throw in.error();
		}
		return value;
	}

	/**
	 * Leaves the cursor just after this shape's closing parenthesis; collection items call it
	 * again with the same family and SRID.
	 */
	private static DataValue readShape(GeoWKT.Reader in, boolean geography, int srid) {
		String name = in.name().toLowerCase(Locale.ROOT);
		if (name.equals("geometrycollection") || name.equals("geographycollection")) {
			name = "collection";
		}
		int kind = -1;
		for (int i = 0; i < GeoWKT.SHAPES.length; i++) {
			if (GeoWKT.SHAPES[i].toLowerCase(Locale.ROOT).equals(name)) {
				kind = i;
			}
		}
		if (kind == -1) {
			throw in.error();
		}
		// accept skips spaces first, so Point (1 2) is read as well.
		in.expect('(');
		DataValue value;
		switch (kind) {
			case 0: {
				// An empty body such as Point() fails in number, because an empty string does not
				// parse.
				double[] p = in.point();
				value = geography ? (DataValue)GeographyPoint.withXY(p[0], p[1]) : GeometryPoint.withXY(p[0], p[1]);
				break;
			}
			case 1: {
				// Each item may be bare or parenthesized, so MultiPoint((1 2),3 4) is accepted.
				MultiPointCoordinates c = new MultiPointCoordinates(GeoWKT.points(in, true));
				if (geography) {
					GeographyMultiPoint g = new GeographyMultiPoint();
					g.setCoordinates(c);
					value = g;
				} else {
					GeometryMultiPoint g = new GeometryMultiPoint();
					g.setCoordinates(c);
					value = g;
				}
				break;
			}
			case 2: {
				LineStringCoordinates c = new LineStringCoordinates(GeoWKT.points(in, false));
				if (geography) {
					GeographyLineString g = new GeographyLineString();
					g.setCoordinates(c);
					value = g;
				} else {
					GeometryLineString g = new GeometryLineString();
					g.setCoordinates(c);
					value = g;
				}
				break;
			}
			// Both kinds read parenthesized point lists; kind 3 wraps them as lines and kind 4 as
			// rings.
			case 3:
			case 4: {
				LineStringCoordinates[] lines = GeoWKT.lines(in);
				if (kind == 3) {
					MultiLineStringCoordinates c = new MultiLineStringCoordinates(lines);
					if (geography) {
						GeographyMultiLineString g = new GeographyMultiLineString();
						g.setCoordinates(c);
						value = g;
					} else {
						GeometryMultiLineString g = new GeometryMultiLineString();
						g.setCoordinates(c);
						value = g;
					}
				} else {
					PolygonCoordinates c = new PolygonCoordinates(lines);
					if (geography) {
						GeographyPolygon g = new GeographyPolygon();
						g.setCoordinates(c);
						value = g;
					} else {
						GeometryPolygon g = new GeometryPolygon();
						g.setCoordinates(c);
						value = g;
					}
				}
				break;
			}
			case 5: {
				// Each polygon is its own parenthesized list of rings, as in MultiPolygon(((0 0,1
				// 0,0 0))); an empty body gives no polygons.
				ArrayList<PolygonCoordinates> polygons = new ArrayList<PolygonCoordinates>();
				if (!in.peek(')')) {
					do {
						in.expect('(');
						polygons.add(new PolygonCoordinates(GeoWKT.lines(in)));
						in.expect(')');
					} while (in.accept(','));
				}
				MultiPolygonCoordinates c = new MultiPolygonCoordinates(polygons.toArray(new PolygonCoordinates[polygons.size()]));
				if (geography) {
					GeographyMultiPolygon g = new GeographyMultiPolygon();
					g.setCoordinates(c);
					value = g;
				} else {
					GeometryMultiPolygon g = new GeometryMultiPolygon();
					g.setCoordinates(c);
					value = g;
				}
				break;
			}
			default: {
				GeographyValueList geographies = new GeographyValueList();
				GeometryValueList geometries = new GeometryValueList();
				if (!in.peek(')')) {
					do {
						DataValue item = GeoWKT.readShape(in, geography, srid);
						if (geography) {
							geographies.add((GeographyValue)item);
						} else {
							geometries.add((GeometryValue)item);
						}
					} while (in.accept(','));
				}
				if (geography) {
					GeographyCollection g = new GeographyCollection();
					g.setGeographies(geographies);
					value = g;
				} else {
					GeometryCollection g = new GeometryCollection();
					g.setGeometries(geometries);
					value = g;
				}
				break;
			}
		}
		// Every value, including each collection item through the recursion, gets the SRID only
		// after its closing parenthesis is read.
		in.expect(')');
		if (geography) {
			((GeographyValue)value).setSrsCode(srid);
		} else {
			((GeometryValue)value).setSrsCode(srid);
		}
		return value;
	}

	/**
	 * Stops before the closing parenthesis, which the caller consumes; an immediate ) gives an
	 * empty array.
	 */
	private static double[][] points(GeoWKT.Reader in, boolean parenthesized) {
		ArrayList<double[]> points = new ArrayList<double[]>();
		if (!in.peek(')')) {
			do {
				// The && keeps line strings from consuming a (, so there a ( leads to an error in
				// number.
				boolean open = parenthesized && in.accept('(');
				points.add(in.point());
				if (open) {
					in.expect(')');
				}
			} while (in.accept(','));
		}
		return points.toArray(new double[points.size()][]);
	}

	private static LineStringCoordinates[] lines(GeoWKT.Reader in) {
		ArrayList<LineStringCoordinates> lines = new ArrayList<LineStringCoordinates>();
		if (!in.peek(')')) {
			do {
				in.expect('(');
				lines.add(new LineStringCoordinates(GeoWKT.points(in, false)));
				in.expect(')');
			} while (in.accept(','));
		}
		return lines.toArray(new LineStringCoordinates[lines.size()]);
	}

	private static class Reader {
		private String text;
		private int pos = 0;
		Reader(String text) {
			this.text = text;
		}
		boolean accept(char c) {
			this.skipSpace();
			if (this.pos < this.text.length() && this.text.charAt(this.pos) == c) {
				this.pos++;
				return true;
			}
			return false;
		}
		/**
		 * Builds the exception without throwing it, so callers write throw in.error(); the message
		 * shows the whole text.
		 */
		CastException error() {
			return CastException.withMessage(CharBuffer.join3("Invalid well-known text: '", this.text, "'."));
		}
		void expect(char c) {
			if (!this.accept(c)) {
				throw this.error();
			}
		}
		/**
		 * An empty run of letters matches no shape name, so the caller turns it into an error.
		 */
		String name() {
			this.skipSpace();
			int start = this.pos;
			while (this.pos < this.text.length() && Character.isLetter(this.text.charAt(this.pos))) {
				this.pos++;
			}
			return this.text.substring(start, this.pos);
		}
		/**
		 * Reads the longest run of signs, dots, e, E and digits, so a run such as 1-2 or an empty
		 * run is an error.
		 */
		double number() {
			this.skipSpace();
			int start = this.pos;
			while (this.pos < this.text.length() && "+-.eE0123456789".indexOf(this.text.charAt(this.pos)) != -1) {
				this.pos++;
			}
			try {
				return Double.parseDouble(this.text.substring(start, this.pos));
			} catch (NumberFormatException e) {
				throw this.error();
			}
		}
		boolean peek(char c) {
			this.skipSpace();
			return this.pos < this.text.length() && this.text.charAt(this.pos) == c;
		}
		double[] point() {
			double x = this.number();
			double y = this.number();
			return new double[] {x, y};
		}
		/**
		 * Only the space character is skipped; a tab or line break leads to an error at the next
		 * token.
		 */
		void skipSpace() {
			while (this.pos < this.text.length() && this.text.charAt(this.pos) == ' ') {
				this.pos++;
			}
		}
	}
}
