package com.tridium.data;

import javax.baja.collection.AbstractRow;
import javax.baja.collection.AbstractTableCursor;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.collection.Row;
import javax.baja.collection.TableCursor;
import javax.baja.data.BIDataTable;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIObject;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BToDataTable converts or translates an arbitrary BITable to
 * a BIDataTable.  Any column types that are not data types are
 * translated into the type of their data value, or into a string
 * column for abstract, interface or non-BValue types; the original
 * type spec is kept in the "origType" column facet.  Also reactive
 * caching is not supported - it uses a single cursor implementation
 * on top of the native table - thus all row() and cell() calls
 * should be considered transient.
 */
public class BToDataTable<T extends BIObject>
  extends BObject
  implements BIDataTable<T>
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BToDataTable.class);

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Create a BIDataTable using a BITable as its underlying
   * data model.  If the table is already a BIDataTable it
   * is returned as is.
   */
  public static <R extends BIObject> BIDataTable<R> toDataTable(BITable<R> table)
  {
    // An existing data table is not wrapped. It keeps its own columns, facets and cursor.
    if (table instanceof BIDataTable)
      return (BIDataTable)table;

    return new BToDataTable<R>(table);
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BToDataTable(BITable<T> inner)
  {
    this.innerTable = inner;

    ColumnList innerColumns = this.innerTable.getColumns();
    int colCount = innerColumns.size();
    // Inner columns are wrapped one to one, in the same order and with the same names, so lookup
    // by name and by index both still work.
    this.columns = new DataColumnList();
    for (int i=0; i<colCount; i++)
    {
      this.columns.addColumn(new TranslatedColumn(innerColumns.get(i)));
    }
  }

////////////////////////////////////////////////////////////////
// BIDataTable
////////////////////////////////////////////////////////////////

  public TableCursor<T> cursor()
  {
    // Each cursor wraps a new inner cursor. Closing the outer cursor closes the inner one.
    return new ToDataCursor<T>(this, this.innerTable.cursor());
  }

  public BFacets getTableFacets()
  {
    return this.innerTable.getTableFacets();
  }

  public ColumnList getColumns()
  {
    return this.columns;
  }

////////////////////////////////////////////////////////////////
// TranslatedColumn
////////////////////////////////////////////////////////////////

  static class TranslatedColumn implements Column
  {
    final Column innerColumn;
    final Type translatedType;
    final BFacets facets;

    public TranslatedColumn(Column innerColumn)
    {
      this.innerColumn = innerColumn;

      Type innerType = innerColumn.getType();
      if (innerType.isDataType())
      {
        // Data types pass through unchanged, together with their facets.
        this.translatedType = innerType;
        this.facets = this.innerColumn.getFacets();  // just pass along any facets
      }
      else
      {
        // don't support abstracts and interfaces
        if (innerType.isAbstract() || innerType.isInterface() || !innerType.is(BValue.TYPE))
        {
          // These types are declared as strings. The cell values themselves are not converted
          // here.
          translatedType = BString.TYPE;
        }
        else
        {
          // The column type is taken from the data value of the type's default instance.
          translatedType = innerType.getInstance().toDataValue().getType();
        }

        // origType is added only when the type really changed. It holds the inner type spec as a
        // string.
        if (!innerType.equals(translatedType))
        {
          BString innerSpec = BString.make(innerType.getTypeSpec().toString());
          this.facets = BFacets.make(innerColumn.getFacets(), "origType", innerSpec);
        }
        else
          this.facets = this.innerColumn.getFacets();
      }
    }

    public String getName() { return this.innerColumn.getName(); }

    public String getDisplayName(Context cx) { return this.innerColumn.getDisplayName(cx); }

    public Type getType() { return this.translatedType; }

    public int getFlags() { return this.innerColumn.getFlags(); }

    public BFacets getFacets() { return this.facets; }
  }
  
////////////////////////////////////////////////////////////////
// ToDataCursor
////////////////////////////////////////////////////////////////

  static class ToDataCursor<R extends BIObject>
    extends AbstractTableCursor<R>
  {
    public ToDataCursor(BITable<R> table, TableCursor<R> innerCursor)
    {
      super(table);
      this.innerCursor = innerCursor;
    }

    public Context getContext()
    {
      return this.innerCursor.getContext();
    }

    public boolean advanceCursor()
    {
      return this.innerCursor.next();
    }

    public void closeCursor()
    {
      this.innerCursor.close();
    }

    public Row<R> row()
    {
      // This row reads through innerCursor whenever it is called, so it always shows the row the
      // cursor is on now. safeCopy() returns the same object and does not pin a row.
      return new AbstractRow<R>(getTable(), this.innerCursor.get())
      {
        public BIObject cell(Column column) 
        {
          // The column must be a TranslatedColumn. The inner cell is returned without conversion,
          // so a string-typed column can still return a non-string object.
          return innerCursor.cell(((TranslatedColumn)column).innerColumn);
        }
        
        public int getCellFlags(Column column) 
        {          
          return innerCursor.row().getCellFlags(((TranslatedColumn)column).innerColumn);
        }
        
        public BFacets getCellFacets(Column column) 
        {
          return innerCursor.row().getCellFacets(((TranslatedColumn)column).innerColumn);
        }
        
        public Row<R> safeCopy() { return this; }
      };
    }

    final TableCursor<R> innerCursor;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private final BITable<T> innerTable;
  private final DataColumnList columns;
}
