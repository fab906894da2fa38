/*
 * Wraps a "ComplexType" schema document and exposes its Name attribute and its child "Property"
 * documents. JSONParser casts the complex type returned by a schema to this class when it builds a
 * function-import return schema.
 */
package com.sap.mobile.lib.parser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An implementation of {@link IODataComplexType} interface.
 */
@Deprecated
public class ODataComplexType extends ParserDocument implements IODataComplexType
{
  private static final long serialVersionUID = 6120751455918878762L;

  public ODataComplexType()
  {
    super("ComplexType");
  }

  protected ODataComplexType(int[] routes, String[] values)
  {
    super(routes, values);
  }

  public ODataComplexType(ParserDocument document)
  {
    super(document);
  }

  public String getName()
  {
    return getAttribute("Name");
  }

  /**
   * Builds a new list on every call, with one ODataProperty per "Property" child. Each child must
   * be a ParserDocument, or the cast throws ClassCastException.
   */
  public List<IODataProperty> getProperties()
  {
    List<IParserDocument> properties = getDocuments("Property");

    List<IODataProperty> resultList = new ArrayList<IODataProperty>();

    for (Iterator<IParserDocument> iterator = properties.iterator(); iterator.hasNext();)
    {
      ParserDocument parserDocument = (ParserDocument) iterator.next();

      resultList.add(new ODataProperty(parserDocument));
    }
    return resultList;
  }
}
