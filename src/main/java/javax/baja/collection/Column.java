package javax.baja.collection;

import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Type;

/**
 * A column models a coherent set of data represented in a table.  Columns may be
 * associated with a typed value of data which can be rendered or edited.
 */
public interface Column
{
  /**
   * Convenience constant for cases where a column list is provided but unneeded
   */
  public static final Column[] NO_COLUMNS = new Column[0];

  /**
   * Return the name of this column.  The name must be unique within a ColumnList
   */
  public String getName();

  /**
   * Return a display name of this column given the specified context.  The
   * display name should be used when labeling a column within a user interface.
   */
  public String getDisplayName(Context cx);

  /**
   * Return the type of data represented in this column
   */
  public Type getType();

  /**
   * Return the Column flags
   */
  public int getFlags();

  /**
   * Return the Column facets
   */
  public BFacets getFacets();
}
