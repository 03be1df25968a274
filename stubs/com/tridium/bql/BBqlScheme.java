package com.tridium.bql;

import javax.baja.bql.BqlQuery;
import javax.baja.bql.Queryable;
import javax.baja.naming.BOrdScheme;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Stands in for the query module's "bql:" ord scheme: the query is
 * answered by the object of the base, which must be Queryable.
 */
@NiagaraType(
  ordScheme = "bql"
)
public final class BBqlScheme
  extends BOrdScheme
{
  public static final BBqlScheme INSTANCE = new BBqlScheme();

  private BBqlScheme()
  {
    super("bql");
  }

  public OrdQuery parse(String body)
  {
    return BqlQuery.make(body);
  }

  public OrdTarget resolve(OrdTarget base, OrdQuery query)
  {
    BObject obj = base.get();
    if (!(obj instanceof Queryable)) throw new UnresolvedException("Cannot query " + obj + ": " + query);
    return new OrdTarget(base, ((Queryable)obj).bqlQuery(base, query));
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBqlScheme.class);
}
