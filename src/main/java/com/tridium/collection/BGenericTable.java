/*
 * Exposes an array of components of one class as a random-access table: each row is a component,
 * and each cell is that component's property value looked up by column name. The column list is
 * either supplied or built from the first component's properties. Rows are made on demand as
 * GenericRow wrappers, and the cursor reads the same array directly. sort() returns a new table
 * over the sorted components that shares this table's column list.
 */
package com.tridium.collection;

import com.tridium.util.ClassUtil;

import java.util.Comparator;

import javax.baja.collection.AbstractRow;
import javax.baja.collection.BIRandomAccessTable;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.collection.Row;
import javax.baja.collection.TableCursor;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.Array;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIObject;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BGenericTable is an implementation of the BITable interface which is backed
 * by an array of BComponents.  The column set for this table is defined by
 * the properties on those components.
 *
 */
@NiagaraType
public class BGenericTable<T extends BComponent>
  extends BObject
  implements BIRandomAccessTable<T>
{

/*Generated:4666988a3b70a1a6*/

  /**
   * @return Type for this class instance.
   */
  @Override
  public Type getType() { return TYPE; }

  /**
   * Type for this class.
   */
  public static final Type TYPE = Sys.loadType(BGenericTable.class);

/*End:4666988a3b70a1a6*/

  // Static
  private static final BComponent[]  NO_COMPONENTS = new BComponent[0];
  /**
   * Gives the no-argument constructor an empty column list.
   */
  private static final GenericColumn[] NO_COLUMNS  = new GenericColumn[0];

  // Instance
  BComponent[] comps; // package-private so generic cursor can access
  /**
   * Either supplied or derived from the components, and shared with any table produced by sort().
   */
  private final GenericColumnList columns;

  public BGenericTable(BComponent[] components, GenericColumnList columns)
  {
    // The components must all be of the same class (an empty array passes); supplied columns are
    // not checked against them.
    if (components.length>0 && !ClassUtil.sameClass(components)) throw new IllegalArgumentException();

    this.comps = components;
    this.columns = columns;
  }

  public BGenericTable(BComponent[] components)
  {
    if (components.length>0 && !ClassUtil.sameClass(components)) throw new IllegalArgumentException();

    this.comps = components;
    // Derives one column per property of the first component.
    this.columns = new GenericColumnList(components);
  }

  public BGenericTable()
  {
    this.comps = NO_COMPONENTS;
    // No components and no columns, so size() is 0 and every cursor ends at once.
    this.columns = new GenericColumnList(NO_COLUMNS);
  }

  /**
   * Cursor
   */
  public TableCursor<T> cursor() { return new GenericCursor<>(this); }

  /**
   * Get the BComponent array used to back the table.
   */
  public BComponent[] getComponents() { return this.comps; }

  /**
   * Get ColumnList
   */
  public ColumnList getColumns() { return this.columns; }

  /**
   * Get TableFacets
   */
  public BFacets getTableFacets() { return BFacets.NULL; }

  /**
   * Get a row
   */
  @SuppressWarnings("unchecked")
  public Row<T> get(int row)
  {
    // The index is not checked here, so any value outside 0 to size()-1 fails with
    // ArrayIndexOutOfBoundsException from the array.
    return new GenericRow<>(this, (T) comps[row]);
  }

  /**
   * Size
   */
  public int size() { return comps.length; }

////////////////////////////////////////////////////////////////
// GenericRow Inner Class
////////////////////////////////////////////////////////////////

  /**
   * GenericRow
   */
  static class GenericRow<T extends BComponent>
    extends AbstractRow<T>
  {

    GenericRow(BITable<T> table, T rowObject)
    {
      super(table, rowObject);
    }

    /**
     * Return the cell
     */
    @Override
    public BIObject cell(Column column)
    {
      // The value is found by property name alone, so any column whose name matches a property on
      // the component works, whatever its position.
      return ((BComponent) rowObject()).get(column.getName());
    }

    /**
     * Create a safe copy
     */
    @Override
    public Row<T> safeCopy()
    {
      // The copy points at the same table and component; nothing is cloned.
      return new GenericRow<>(getTable(), rowObject());
    }
  }

  @Override
  @SuppressWarnings(value = "unchecked") // Array.sort is inherently unsafe
  public BIRandomAccessTable<T> sort(Column col, boolean ascending)
  {
    // An empty table is returned as is, with no new table built.
    if (comps.length == 0)
    {
      return this;
    }

    // The components are sorted by the comparator, and the result becomes a new table that reuses
    // this column list.
    return new BGenericTable<>((BComponent[]) new Array(comps).sort(new GenericTableComparator<>(col, ascending)).trim(), columns);
  }

  private static class GenericTableComparator<T> implements Comparator<T>
  {
    private final Column col;
    private final boolean ascending;

    private GenericTableComparator(Column col, boolean ascending) {
      this.col = col;
      this.ascending = ascending;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int compare(T o1, T o2) {
      // Values are read by column name. Comparable values use compareTo, anything else compares by
      // toString, and descending negates the result; for example values 3 and 5 give a negative
      // result ascending (3 first) and a positive one descending (5 first).
      BComponent c1 = (BComponent)o1;
      BComponent c2 = (BComponent)o2;
      BObject v1 = c1.get(col.getName());
      BObject v2 = c2.get(col.getName());
      if (v1 instanceof Comparable)
      {
        Comparable<BObject> compV1 = (Comparable<BObject>)v1;
        return ascending ? compV1.compareTo(v2) : -compV1.compareTo(v2);
      } else
      {
        return ascending ? v1.toString().compareTo(v2.toString()) : -v1.toString().compareTo(v2.toString());
      }
    }
  }
}
