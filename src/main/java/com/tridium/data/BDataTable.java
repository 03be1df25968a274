/*
 * Holds a table in memory as one typed array per column, filled row by row and read back through
 * reusable row views. Building follows a fixed order: add columns, call startRows, then for each
 * row call startRow, one set per column in column order, and endRow, and finish with endRows;
 * colIndex and rowCount carry the position between these calls. Column arrays start at the
 * requested buffer size and double when full. Reading goes through get, a DataTableCursor, or
 * sort, which copies the rows into a new table ordered by one column.
 */
package com.tridium.data;

import javax.baja.collection.BIRandomAccessTable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.data.BIDataTable;
import javax.baja.data.BIDataValue;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.SortUtil;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFloat;
import javax.baja.sys.BIObject;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLong;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDataTable is an in-memory implementation of BIDataTable.
 */
@NiagaraType
public final class BDataTable
  extends BObject
  implements BIDataTable<BDataRow>, BIRandomAccessTable<BDataRow>
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDataTable.class);

////////////////////////////////////////////////////////////////
// Sorting
////////////////////////////////////////////////////////////////
  public BDataTable sort(Column col, boolean ascending)
  {
    // Builds a new table rather than reordering this one; col must come from this table's column
    // list because its values are read through the DataColumn cast.
    int rowCount = size();
    int colCount = columnList.size();

    // Each entry is a safeCopy, so every row keeps its own index while SortUtil reorders the array
    // alongside the key values.
    BDataRow[] sortedRows = list();
    BIObject[] columnValues = new BIObject[rowCount];
    for (int i = 0; i < rowCount; i++)
    {
      columnValues[i] = ((DataColumn) col).get(i);
    }

    // use sort utility to sort row objects based on column values
    SortUtil.sort(columnValues, sortedRows, ascending);

    // create new data table
    BDataTable sortedTable = new BDataTable();

    // The copy keeps the table facets and each column's name, display name, type, flags and
    // facets, in the same order.
    sortedTable.setTableFacets(getTableFacets());
    for (int i = 0; i < colCount; i++)
    {
      Column c = columnList.get(i);
      sortedTable.addColumn(c.getName(), c.getDisplayName(null), c.getType(), c.getFlags(), c.getFacets());
    }

    sortedTable.startRows(rowCount);
    for (int i = 0; i < rowCount; i++)
    {
      sortedTable.startRow();

      for (int j = 0; j < colCount; j++)
      {
        Column c = columnList.get(j);
        // Cells come back boxed as BIDataValue, and set unwraps them into the target column's
        // array, so each value lands in the column of the same type.
        BIDataValue value = (BIDataValue) sortedRows[i].cell(c);
        BFacets facets = sortedRows[i].getCellFacets(c);        

        sortedTable.set(value, facets);
      }

      sortedTable.endRow();
    }

    sortedTable.endRows();

    return sortedTable;
  }

////////////////////////////////////////////////////////////////
// Rows
////////////////////////////////////////////////////////////////

  public BDataRow get(int row)
  {
    // One row object is shared by all get calls, so a returned row changes when get is next
    // called; list and sort take safeCopy for that reason.
    if (rowObject == null)
      rowObject = new BDataRow(this, row);
    else
      rowObject.setRow(row);
    return rowObject;
  }

  private BDataRow[] list()
  {
    int rowCount = size();
    BDataRow[] rows = new BDataRow[rowCount];
    for (int i = 0; i < rowCount; i++)
      rows[i] = get(i).safeCopy();
    return rows;
  }

  public int size()
  {
    return rowCount;
  }

  public TableCursor<BDataRow> cursor()
  {
    return new DataTableCursor(this);
  }

////////////////////////////////////////////////////////////////
// Columns
////////////////////////////////////////////////////////////////

  public ColumnList getColumns()
  {
    return columnList;
  }

  public BFacets getTableFacets()
  {
    return tableFacets;
  }

  public void setTableFacets(BFacets tableFacets)
  {
    this.tableFacets  = tableFacets;
  }

  public void addColumn(String name, Type type, int flags, BFacets facets)
  {
    addColumn(name, name, type, flags, facets);
  }

  public void addColumn(String name, String displayName, Type type, int flags, BFacets facets)
  {
    // The column list is created lazily, so at least one addColumn call must come before
    // startRows, which reads its size.
    if (columnList == null) columnList = new DataColumnList();
    columnList.addColumn(new DataColumn(name, displayName, type, flags, facets));
  }

////////////////////////////////////////////////////////////////
// Rows
////////////////////////////////////////////////////////////////

  public void startRows()
  {
    startRows(32);
  }

  public void startRows(int initBufferSize)
  {
    // Resets rowCount to zero and gives every column a fresh array, so calling it again drops any
    // rows already written.
    bufferSize=initBufferSize;
    int colCount = columnList.size();
    for(int i=0; i<colCount; i++)
      ((DataColumn)columnList.get(i)).init(bufferSize);
    rowCount = 0;
  }

  public void startRow()
  {
    // The check is skipped for the first row; after that a new row may start only once the last
    // row has had every column set.
    if (rowCount != 0 && colIndex < columnList.size()) throw new IllegalStateException("Cannot start a new row until the previous row is complete.");
    colIndex = 0;
    // Doubles every column array when the next row index reaches its length, copying the rowCount
    // rows already held; with the default of 32, starting the 33rd row grows each column to 64.
    if (rowCount == bufferSize)
    {
      int newSize = bufferSize*2;
      int colCount = columnList.size();
      for(int i=0; i<colCount; i++)
        ((DataColumn)columnList.get(i)).grow(newSize, rowCount);
      bufferSize=newSize;
    }
  }

  public void endRow()
  {
    // The row is counted only here, so rowCount holds the number of completed rows and is also the
    // index the set calls write into.
    if (colIndex != columnList.size()) throw new IllegalStateException("Cannot end a row until all columns have been set.");
    rowCount++;
  }

  public void endRows()
  {
    // Passes for a table with no rows and nothing set, or when the last row has every column set.
    if ( (rowCount != 0 || colIndex != 0) && colIndex != columnList.size()) throw new IllegalStateException("Cannot end rows until the last column is complete.");
  }

  /**
   * Each set writes at row rowCount of the column at colIndex and then advances colIndex; the
   * column's array type must match the value, else the array cast fails.
   */
  public void set(double d,  BFacets facets) { ((DataColumn)columnList.get(colIndex++)).set(rowCount, d, facets); }
  public void set(float f,  BFacets facets)  { ((DataColumn)columnList.get(colIndex++)).set(rowCount, f, facets); }
  public void set(boolean b,  BFacets facets)  { ((DataColumn)columnList.get(colIndex++)).set(rowCount, b, facets); }
  public void set(String s,  BFacets facets)  { ((DataColumn)columnList.get(colIndex++)).set(rowCount, s, facets); }
  public void set(int i,  BFacets facets)  { ((DataColumn)columnList.get(colIndex++)).set(rowCount, i, facets); }
  public void set(long l,  BFacets facets)  { ((DataColumn)columnList.get(colIndex++)).set(rowCount, l, facets); }
  public void set(BIDataValue v,  BFacets facets)  { ((DataColumn)columnList.get(colIndex++)).set(rowCount, v, facets); }

////////////////////////////////////////////////////////////////
// DataColumn
////////////////////////////////////////////////////////////////

  static class DataColumn implements Column
  {
    /**
     * Besides its metadata a column holds rowData, an array whose element type follows the type's
     * data type symbol; rowData stays null until startRows calls init.
     */
    public DataColumn(String name, String displayName, Type type, int flags, BFacets facets)
    {
      this.name        = name;
      this.displayName = displayName;
      this.type        = type;
      this.flags       = flags;
      this.facets      = facets;
      if (this.type == null) this.type = BString.TYPE;  // by default, use strings
    }

    public String getName() { return name; }

    public String getDisplayName(Context context) { return displayName; }

    public Type getType() { return type; }

    public int getFlags() { return flags; }

    public BFacets getFacets() { return facets; }

    public void init(int initialSize)
    {
      rowData=createBuffer(initialSize);
    }

    public void grow(int newSize, int rowCount)
    {
      Object newData=createBuffer(newSize);
      // Only the first rowCount entries are copied; later entries are unfilled in both arrays.
      System.arraycopy(rowData, 0, newData, 0, rowCount);
      rowData=newData;
    }

    private Object createBuffer(int size)
    {
      Object newData;
      // Symbols d, f, b, s, i and l get primitive or String arrays; any other data type is held as
      // an array of BIDataValue objects.
      int symbol=type.getDataTypeSymbol();
      switch(symbol)
      {
        case 'd': newData=new double[size]; break;
        case 'f': newData=new float[size]; break;
        case 'b': newData=new boolean[size]; break;
        case 's': newData=new String[size]; break;
        case 'i': newData=new int[size]; break;
        case 'l': newData=new long[size]; break;
        default: newData=new BIDataValue[size]; break;
      }
      return newData;
    }

    public BIDataValue get(int row)
    {
      int symbol=type.getDataTypeSymbol();
      switch(symbol)
      {
        // Primitive cells are boxed with the matching make call on each read, while the default
        // case returns the stored object itself.
        case 'd': return BDouble.make(getDouble(row));
        case 'f': return BFloat.make((getFloat(row)));
        case 'b': return BBoolean.make(getBoolean(row));
        case 's': return BString.make(getString(row));
        case 'i': return BInteger.make(getInt(row));
        case 'l': return BLong.make(getLong(row));
        default: return ((BIDataValue[])rowData)[row];
      }
    }

    public double getDouble(int row) { return ((double[])rowData)[row]; }
    public float getFloat(int row) { return ((float[])rowData)[row]; }
    public boolean getBoolean(int row) { return ((boolean[])rowData)[row]; }
    public int getInt(int row) { return ((int[])rowData)[row]; }
    public long getLong(int row) { return ((long[])rowData)[row]; }
    public String getString(int row) { return ((String[])rowData)[row]; }

    public void set(int row, double d, BFacets facets){try{((double[])rowData)[row]=d;}catch(Exception e){e.printStackTrace();}}
    public void set(int row, float f, BFacets facets) {try{((float[])rowData)[row]=f;}catch(Exception e){e.printStackTrace();}}
    public void set(int row, boolean b, BFacets facets) {((boolean[])rowData)[row]=b;}
    public void set(int row, String s, BFacets facets) {((String[])rowData)[row]=s;}
    public void set(int row, int i, BFacets facets) {((int[])rowData)[row]=i;}
    public void set(int row, long l, BFacets facets) {((long[])rowData)[row]=l;}

    public void set(int row, BIDataValue v, BFacets facets)
    {
      int symbol=type.getDataTypeSymbol();
      switch(symbol)
      {
        // Unwraps the value by casting to the box type for the column's symbol, so a value of
        // another type fails the cast; string columns take v.toString() instead.
        case 'd': set(row, ((BDouble)v).getDouble(), facets); break;
        case 'f': set(row, ((BFloat)v).getFloat(), facets); break;
        case 'b': set(row, ((BBoolean)v).getBoolean(), facets); break;
        case 's': set(row, v.toString(), facets); break;
        case 'i': set(row, ((BInteger)v).getInt(), facets); break;
        case 'l': set(row, ((BLong)v).getLong(), facets); break;
        default: ((BIDataValue[])rowData)[row]=v; break;
      }
    }

    public String name;
    public String displayName;
    public Type type;
    public int flags;
    public BFacets facets;
    /**
     * Created by createBuffer; its length is the table's bufferSize, not the row count.
     */
    public Object rowData;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private int rowCount;
  private BFacets tableFacets;
  private DataColumnList columnList;
  /**
   * Current length of every column array, kept equal across columns by startRows and startRow.
   */
  private int bufferSize;
  /**
   * Index of the next column to set in the row being built; equals the column count once a row is
   * full.
   */
  private int colIndex;
  private BDataRow rowObject;
}
