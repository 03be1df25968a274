package javax.baja.data;

import javax.baja.io.BIEncodable;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIDataValue is implemented by the simples that are data types: those
 * with a data type symbol (see DataTypes), usable as facet, tag and table
 * cell values.
 */
public interface BIDataValue
  extends BIEncodable
{
  /**
   * The Niagara type of this interface, loaded once when the interface initializes.
   */
  public static final Type TYPE = Sys.loadType(BIDataValue.class);
}
