package com.tridium.expressions;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;

public interface IExprEngine
{
    /**
     * Evaluate the specified expression, using the specified object to resolve property paths.
     */
    public BObject evaluate(IExpression expr, BObject obj, Context cx);
}
