package javax.baja.collection;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.baja.sys.BComplex;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;

/**
 * ValueCollection is a read-only view of the property values of a complex.
 */
public class ValueCollection
  extends AbstractCollection<BValue>
{
  public ValueCollection(BComplex obj)
  {
    this.obj = obj;
  }

  /** Iterate over a snapshot of the values. */
  public Iterator<BValue> iterator()
  {
    // Values are copied into a list at call time. Later changes to the complex do not affect this
    // iteration, and remove on the iterator touches only the copy.
    List<BValue> values = new ArrayList<>();
    for (Property p : obj.getPropertiesArray()) values.add(obj.get(p));
    return values.iterator();
  }

  /**
   * Counted live, so it may differ from an iterator taken earlier.
   */
  public int size() { return obj.getPropertyCount(); }

  private final BComplex obj;
}
