package com.tridium.collection;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.collection.Tables;
import javax.baja.naming.BOrdScheme;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * Cell scheme creates a subspace from the contents of a Table.
 * This scheme resolves an "ord" of the following form:
 * <pre>
 * [ ord="cell:{column},{row}"]
 * </pre>
 * where column and row are a 0-based index referencing a column number and row number
 * in the specified table.  The column can also be specified by name. If the row is not
 * a number, all rows are searched and the cell of the last row is returned.  If the
 * column cannot be looked up, an exception is thrown.
 *
 */
public class BCellScheme extends BOrdScheme
{
////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  private static final String CELL_SCHEME = "cell";

///////////////////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////////////////

  public static final BCellScheme INSTANCE = new BCellScheme();

/*Generated:6c71e4f16ca74bf3*/

  /**
   * @return Type for this class instance.
   */
  @Override
  public Type getType() { return TYPE; }

  /**
   * Type for this class.
   */
  public static final Type TYPE = Sys.loadType(BCellScheme.class);

/*End:6c71e4f16ca74bf3*/

////////////////////////////////////////////////////////////////
// Static
////////////////////////////////////////////////////////////////

  public BCellScheme()
  {
    super(CELL_SCHEME);
  }

  /**
   * This implementation of BCellScheme.resolve returns the base's OrdTarget's get method if the
   * base's OrdTarget's get method does not return a BITable.  If the return value is a BITable,
   * then the method returns a OrdTarget with the base's OrdTarget and the BITable cell according
   * to this scheme.
   */
  @Override
  public OrdTarget resolve(OrdTarget base, OrdQuery query) throws SyntaxException,
                                                                 UnresolvedException
  {
    // When the base does not resolve to a BITable, the body is never parsed and the base object is
    // returned as the target.
    String body = query.getBody();
    BObject bObject = base.get();
    if (bObject instanceof BITable)
    {
      // The body must hold exactly one comma, as "column,row"; "2,5" selects column 2, row 5.
      String[] split = TextUtil.split(body, ',');
      if (split.length == 2)
      {
        BITable<? extends BObject> table = (BITable<BObject>)bObject;
        ColumnList columns = table.getColumns();
        Column col = null;
        int rowIndex = 0;

        try
        {
          // A numeric column is taken as a 0-based index; any other text is looked up as a column
          // name.
          int colIndex = Integer.parseInt(split[0]);
          col = columns.get(colIndex);
        }
        catch (NumberFormatException nfe)
        {
          col = columns.get(split[0]);
        }

        // A name that matches no column yields null and is reported as unresolved.
        if (null == col)
        {
          throw new UnresolvedException(lex.getText(KEY_UNDEFINED_COL, split[0]));
        }

        try
        {
          // A numeric row reads that single cell directly.
          rowIndex = Integer.parseInt(split[1]);
          bObject = Tables.get(table, rowIndex, col).as(BObject.class);
        }
        catch (NumberFormatException nfe)
        {
          // A non-numeric row scans every row and keeps the cell from the last one; an empty table
          // gives a null target object.
          TableCursor<BObject> cursor = (TableCursor<BObject>) table.cursor();

          //Search exhaustively to the last result.
          bObject = null;
          while (cursor.next())
          {
            bObject = cursor.cell(col).as(BObject.class);
          }
        }
      }
      else
      {
        // Any body without exactly two comma-separated parts is a syntax error.
        throw new SyntaxException(lex.getText(KEY_PARAM_EXCEPTION, body));
      }
    }

    return new OrdTarget(base, bObject);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /** lex */
  private static final Lexicon lex = Lexicon.make(BCellScheme.class);

  /** errors */
  private static final String
    KEY_PARAM_EXCEPTION = "cellscheme.incorrectparameters",
    KEY_UNDEFINED_COL = "cellscheme.undefinedcolumn";
}
