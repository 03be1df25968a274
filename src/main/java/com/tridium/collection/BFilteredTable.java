/*
 * Presents a view of another table that yields only the rows whose row objects pass a filter, and
 * takes its columns and facets unchanged from the inner table. Each cursor opens its own cursor on
 * the inner table and skips forward until the filter accepts a row. The current row and the
 * context come straight from that inner cursor. No rows are stored, so each pass sees whatever the
 * inner table returns at that time.
 */
package com.tridium.collection;

import javax.baja.collection.AbstractTableCursor;
import javax.baja.collection.BITable;
import javax.baja.collection.ColumnList;
import javax.baja.collection.Row;
import javax.baja.collection.TableCursor;
import javax.baja.nre.util.IFilter;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIObject;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IContextFilter;

/**
 * Filters a table based on an IFilter.
 */
public class BFilteredTable<T extends BIObject>
  extends BObject
  implements BITable<T>
{

/*Generated:767f18b8e6da3597*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * Returns BFilteredTable.TYPE
   */
  public Type getType()
  {
    return TYPE;
  }

  /**
   * Type
   */
  public static final Type TYPE = Sys.loadType(BFilteredTable.class);

/*End:767f18b8e6da3597*/

////////////////////////////////////////////////////////////////
// Instance Methods
////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   */
  public BFilteredTable(BITable<T> inner, IFilter filter)
  {
    // The filter is required, but inner is not checked, so a null inner table fails only when a
    // cursor, the columns or the facets are requested.
    if(filter == null) throw new NullPointerException("filter");
    this.inner = inner;
    this.filter = filter;
  }

  /**
   * Get filter
   */
  public IFilter getFilter()
  {
    return filter;
  }

  /**
   * Returns a TableCursor.
   */
  public TableCursor<T> cursor()
  {
    return new AbstractTableCursor<T>(inner)
    {
      @Override
      protected boolean advanceCursor()
      {
        while(innerCursor.next())
        {
          // A context filter also receives the inner cursor's context with each row object, while
          // a plain filter sees only the object.
          if(filter instanceof IContextFilter)
          {
            if(((IContextFilter)filter).accept(innerCursor.get(), getContext()))
            {
              return true;
            }
          }
          else
          {
            if(filter.accept(innerCursor.get()))
            {
              return true;
            }
          }
        }
        // Running out of inner rows ends this cursor too.
        return false;
      }

      @Override
      public Row<T> row()
      {
        return this.innerCursor.row();
      }

      @Override
      public Context getContext()
      {
        return this.innerCursor.getContext();
      }

      @Override
      protected void closeCursor()
      {
        // This cursor owns its inner cursor, so closing one closes the other.
        innerCursor.close();
      }

      // Opened when the filtered cursor is built, so each filtered cursor drives its own pass over
      // the inner table.
      private final TableCursor<T> innerCursor = inner.cursor();
    };
  }

  /**
   * Delegates to the inner table.
   */
  public ColumnList getColumns()
  {
    return inner.getColumns();
  }

  /**
   * Delegates to the inner table.
   */
  public BFacets getTableFacets()
  {
    return inner.getTableFacets();
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private final BITable<T> inner;
  private final IFilter filter;
}
