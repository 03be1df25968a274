package javax.baja.bql;

import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;

/**
 * Stands in for the query module's RemoteQueryable: an object that has
 * a whole query ord answered by the station it stands for.
 */
public interface RemoteQueryable
{
  /**
   * Answer the query ord remotely.
   */
  public BObject bqlQuery(BOrd ord);
}
