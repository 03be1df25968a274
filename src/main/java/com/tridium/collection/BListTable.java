package com.tridium.collection;

import java.util.List;

import javax.baja.collection.AbstractRow;
import javax.baja.collection.AbstractTableCursor;
import javax.baja.collection.BIRandomAccessTable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.collection.Row;
import javax.baja.collection.TableCursor;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIObject;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BListTable is an implementation of BIRandomAccessTable which is backed
 * by a List of T.  Because the list is not copied, it should
 * only be used in trusted code.  BListTable maintains no ColumnList, and
 * cell access on its rows throws an IllegalStateException.
 *
 */
public class BListTable<T extends BIObject>
  extends BObject
  implements BIRandomAccessTable<T>
{

/*Generated:881426b4a9a95b8c*/

  /**
   * @return Type for this class instance.
   */
  @Override
  public Type getType() { return TYPE; }

  /**
   * Type for this class.
   */
  public static final Type TYPE = Sys.loadType(BListTable.class);

/*End:881426b4a9a95b8c*/

  private static final ColumnList EMPTY = new EmptyColumnList();

  /**
   * Uses Context.NULL as the cursor context.
   */
  public BListTable(List<T> rowObjects) { this(rowObjects, Context.NULL); }

  public BListTable(List<T> rowObjects, Context cursorContext)
  {
    // The list is kept by reference, so later changes to it show up in rows and size.
    this.rowObjects   = rowObjects;
    this.cursorContext= cursorContext;
  }

  public Row<T> get(int row)
  {
    return
      new AbstractRow<T>(this, rowObjects.get(row))
      {
        public BIObject cell(Column column)
        {
          // This table has no columns, so cell access always fails.
          throw new IllegalStateException("list table has no columns");
        }

        public Row<T> safeCopy() { return this; }
      };
  }

  public int size() { return rowObjects.size(); }

  public TableCursor<T> cursor()
  {
    return new AbstractTableCursor<T>(this) 
    {
      protected boolean advanceCursor() 
      { 
        // The index stops at size, so calling advance again after the end stays false.
        if (i<BListTable.this.size()) i++; 
        return i<BListTable.this.size(); 
      }

      public Row<T> row() { return BListTable.this.get(i); }

      public Context getContext() { return cursorContext; }

      int i = -1;
    };
  }

  public final ColumnList getColumns() { return EMPTY; }

  public BFacets getTableFacets() { return BFacets.NULL; }

  private final List<T> rowObjects;
  private final Context cursorContext;
}
