/*
 * A cursor over no rows: the first advance reports false, and asking for a row throws
 * NoSuchElementException, so callers must stop once advancing fails.
 */
package com.tridium.collection;

import java.util.NoSuchElementException;

import javax.baja.collection.AbstractTableCursor;
import javax.baja.collection.BITable;
import javax.baja.collection.Row;
import javax.baja.sys.BIObject;

public final class EmptyTableCursor<T extends BIObject> extends AbstractTableCursor<T> 
{
	public EmptyTableCursor(BITable<T> table)
	{
		super(table);
	}
	
	public boolean advanceCursor()
	{
		return false;
	}
	
	public Row<T> row()
	{
		throw new NoSuchElementException("EmptyTable");
	}
}
