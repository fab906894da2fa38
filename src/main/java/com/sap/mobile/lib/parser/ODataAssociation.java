/*
 * Wraps a parser document that holds an association and reads its Name attribute and its child
 * "End" documents. getAssociationEnds builds a new list of end wrappers on every call.
 * getAssociationEnd searches that list for a role.
 */
package com.sap.mobile.lib.parser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An implementation of {@link IODataAssociation} interface.
 */
@Deprecated
public class ODataAssociation extends ParserDocument implements IODataAssociation
{
  public ODataAssociation()
  {
    super("Association");
  }

  protected ODataAssociation(int[] routes, String[] values)
  {
    super(routes, values);
  }

  public ODataAssociation(ParserDocument document)
  {
    super(document);
  }

  protected ODataAssociation(String qName)
  {
    super(qName);
  }

  public String getName()
  {
    return getAttribute("Name");
  }

  /**
   * A null role is rejected before the search. The role is compared case-sensitively and the first
   * matching end wins. The result is null when no end matches, including an end with no Role
   * attribute.
   */
  public IODataAssociationEnd getAssociationEnd(String role)
  {
    if (role == null)
    {
      throw new IllegalArgumentException("Argument 'role' must not be null.");
    }

    List<IODataAssociationEnd> ends = getAssociationEnds();

    for (Iterator<IODataAssociationEnd> iterator = ends.iterator(); iterator.hasNext();)
    {
      IODataAssociationEnd end = iterator.next();

      if (role.equals(end.getRole()))
        return end;
    }

    return null;
  }

  public List<IODataAssociationEnd> getAssociationEnds()
  {
    List<IParserDocument> documents = getDocuments("End");

    List<IODataAssociationEnd> resultList = new ArrayList<IODataAssociationEnd>();

    for (Iterator<IParserDocument> iterator = documents.iterator(); iterator.hasNext();)
    {
      // Each child document must be a ParserDocument, or this cast throws ClassCastException.
      ParserDocument document = (ParserDocument) iterator.next();

      resultList.add(new ODataAssociationEnd(document));
    }

    return resultList;
  }

  /**
   * Reads the attributes of one "End" child. getCollectionId returns the EntitySet attribute, so
   * both getters give the same value.
   */
  public static class ODataAssociationEnd extends ParserDocument implements IODataAssociationEnd
  {
    public ODataAssociationEnd()
    {
      super("End");
    }

    protected ODataAssociationEnd(int[] routes, String[] values)
    {
      super(routes, values);
    }

    public ODataAssociationEnd(ParserDocument document)
    {
      super(document);
    }

    public String getRole()
    {
      return getAttribute("Role");
    }

    public String getType()
    {
      return getAttribute("Type");
    }

    public String getCollectionId()
    {
      return getEntitySet();
    }

    public String getEntitySet()
    {
      return getAttribute("EntitySet");
    }

    public String getMultiplicity()
    {
      return getAttribute("Multiplicity");
    }
  }
}
