package com.tridium.bql.filter;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Stands in for the query module's filter set: a component whose
 * BFilterEntry properties filter objects, in code and as a query.
 */
public abstract class BFilterSet
  extends BComponent
{
  /**
   * Does the object pass the active entries?
   */
  public abstract boolean accept(BComplex obj);

  /**
   * The query text of the active entries.
   */
  public abstract String getPredicate();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFilterSet.class);
}
