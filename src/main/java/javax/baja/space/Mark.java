package javax.baja.space;

import com.tridium.sys.transfer.TransferResult;
import com.tridium.sys.transfer.TransferStrategy;

import java.util.Arrays;

import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;

/**
 * Mark is a set of named objects marked for a transfer (copy, move, delete).
 */
public class Mark
{
  /**
   * Mark the values under the names; names[i] belongs to values[i].
   */
  public Mark(BObject[] values, String[] names)
  {
    // names[i] must belong to values[i], so the arrays must be the same length.
    if (values.length != names.length) throw new IllegalArgumentException("values.length != names.length");
    // The arrays are copied, so later changes to the caller's arrays do not change the mark. The
    // getters return copies too, but the values themselves are shared.
    this.values = values.clone();
    this.names = names.clone();
  }

  /**
   * Mark one value under the name.
   */
  public Mark(BObject value, String name)
  {
    this(new BObject[] { value }, new String[] { name });
  }

  public int size() { return values.length; }

  public BObject getValue(int index) { return values[index]; }

  public String getName(int index) { return names[index]; }

  public BObject[] getValues() { return values.clone(); }

  public String[] getNames() { return names.clone(); }

  /**
   * Copy the marked values into the target with the transfer strategy that fits them.
   */
  public TransferResult copyTo(BObject target, BComponent params, Context cx)
    throws Exception
  {
    TransferStrategy strategy = TransferStrategy.make(TransferStrategy.ACTION_COPY, this, target, params, cx);
    // No strategy fits this mark and target, so this throws rather than returning null.
    if (strategy == null) throw new IllegalStateException("Cannot copy " + this + " to " + target);
    return strategy.transfer();
  }

  public String toString()
  {
    return "Mark" + Arrays.toString(names);
  }

  private final BObject[] values;
  private final String[] names;
}
