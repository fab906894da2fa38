/*
 * Acts like an association, but it is created under the name "AssociationSet". It inherits the End
 * lookup and also reads the Association attribute, which names the association the set refers to.
 */
package com.sap.mobile.lib.parser;

/**
 * An implementation of {@link IODataAssociationSet} interface.
 */
@Deprecated
public class ODataAssociationSet extends ODataAssociation implements IODataAssociationSet
{
  public ODataAssociationSet()
  {
    super("AssociationSet");
  }

  protected ODataAssociationSet(int[] routes, String[] values)
  {
    super(routes, values);
  }

  public ODataAssociationSet(ParserDocument document)
  {
    super(document);
  }

  public String getAssociation()
  {
    return getAttribute("Association");
  }
}
