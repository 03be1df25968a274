package com.tridium.expressions;

/**
 * IExpression represents a parsed expression.
 *
 */
public interface IExpression
{
}
