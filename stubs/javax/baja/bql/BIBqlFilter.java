package javax.baja.bql;

import javax.baja.sys.BInterface;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Stands in for the query module's filter: a test on one value that can
 * also be written as a query predicate.
 */
public interface BIBqlFilter
  extends BInterface
{
  /**
   * Does the value pass?
   */
  public boolean accept(BObject value);

  /**
   * The query predicate on the property name, or "" when all pass.
   */
  public String getPredicate(String name);

  public static final Type TYPE = Sys.loadType(BIBqlFilter.class);
}
