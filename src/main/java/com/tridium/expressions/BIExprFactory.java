/*
 * Declares the Baja interface type through which callers parse expression text into an
 * IExpression, get an engine bound to a date-time source, and build an ord query.
 */
package com.tridium.expressions;

import javax.baja.naming.OrdQuery;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIExprFactory extends BInterface
{
    /**  Type information for the interface. */
    public static final Type TYPE = Sys.loadType(BIExprFactory.class);

    public IExpression parse(String expr);
    public IExprEngine getExprEngine(IDateTimeSource src);
    public OrdQuery getExprOrdQuery(String query, String params);
}
