package javax.baja.util;

import com.tridium.sys.schema.ComponentSlotMap;
import com.tridium.sys.schema.Fw;

import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;

/**
 * Invocation is an action invocation to run later on a Queue. Equal
 * invocations (same component, action and argument) coalesce: the later
 * one takes the earlier one's place.
 */
public class Invocation
  implements Runnable, ICoalesceable
{
  public Invocation(BComponent instance, Action action, BValue argument, Context cx)
  {
    this.instance = instance;
    this.action = action;
    this.argument = argument;
    this.cx = cx;
    // The hash uses only the identities of the component and the action, which equals compares
    // with ==. The argument is left out because it is compared with equivalent(), so equal
    // invocations still get equal hashes.
    this.hashCode = System.identityHashCode(instance) ^ System.identityHashCode(action);
  }

  /** Invoke the action directly, not posting it again. */
  public void run()
  {
    ((ComponentSlotMap)instance.fw(Fw.SLOT_MAP)).invoke(action, argument, cx, true);
  }

  public ICoalesceable coalesce(ICoalesceable c)
  {
    // The later invocation replaces the queued one, so its argument and context are the ones used.
    return c;
  }

  public int hashCode() { return hashCode; }

  public boolean equals(Object o)
  {
    // Classes must match exactly, so an instance of a subclass never equals a plain Invocation.
    if (!(o instanceof Invocation) || o.getClass() != getClass()) return false;
    Invocation i = (Invocation)o;
    return i.instance == instance && i.action == action &&
      (argument == null ? i.argument == null : argument.equivalent(i.argument));
  }

  public String toString() { return "Invocation " + instance.getName() + "." + action.getName(); }

  protected BComponent instance;
  protected Action action;
  protected BValue argument;
  protected Context cx;
  protected int hashCode;
}
