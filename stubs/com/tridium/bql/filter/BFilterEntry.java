package com.tridium.bql.filter;

import javax.baja.bql.BIBqlFilter;
import javax.baja.query.BExpression;
import javax.baja.query.util.Exprs;
import javax.baja.query.util.Predicates;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Stands in for the query module's filter entry: one entry of a filter
 * set, named after the property it tests. When active, values must match
 * its pattern ("like": * any text, ? any character; empty passes all).
 */
public class BFilterEntry
  extends BStruct
  implements BIBqlFilter
{
  /** Is the entry used? */
  public static final Property active = newProperty(0, false, null);
  public boolean getActive() { return getBoolean(active); }
  public void setActive(boolean v) { setBoolean(active, v, null); }

  /** The pattern values must match. */
  public static final Property pattern = newProperty(0, "", null);
  public String getPattern() { return getString(pattern); }
  public void setPattern(String v) { setString(pattern, v, null); }

  /**
   * The filter of this entry: the entry itself.
   */
  public BIBqlFilter toFilter() { return this; }

  public boolean accept(BObject value)
  {
    return getPattern().isEmpty() || BBoolean.TRUE.equals(like(Exprs.literal(value)).eval(null));
  }

  public String getPredicate(String name)
  {
    return getPattern().isEmpty() ? "" : like(Exprs.path(name)).toString();
  }

  private BExpression like(BExpression value)
  {
    return Predicates.compare("like", value, Exprs.literal(BString.make(getPattern())));
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFilterEntry.class);
}
