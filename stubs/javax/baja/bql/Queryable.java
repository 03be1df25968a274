package javax.baja.bql;

import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BObject;

/**
 * Stands in for the query module's Queryable: an object that answers
 * the "bql:" queries resolved against it.
 */
public interface Queryable
{
  /**
   * Answer the query resolved against base (whose object is this).
   */
  public BObject bqlQuery(OrdTarget base, OrdQuery query);
}
