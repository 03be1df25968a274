package javax.baja.util;

import javax.baja.nre.util.IFilter;
import javax.baja.sys.Context;

/**
 * IContextFilter is a filter that also takes the context of the request.
 */
public interface IContextFilter
  extends IFilter
{
  /** True if the object passes the filter in the context. */
  public boolean accept(Object obj, Context cx);
}
