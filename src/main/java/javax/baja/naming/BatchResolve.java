package javax.baja.naming;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;

/**
 * BatchResolve resolves a list of ORDs against one base, keeping the
 * target of each ORD that resolves and the error of each that does not.
 */
public class BatchResolve
{
  public BatchResolve(BOrd[] ords)
  {
    // The array is cloned so that changes to the caller's array cannot shift which ORD an index
    // refers to.
    this.ords = ords.clone();
    this.targets = new OrdTarget[ords.length];
    this.errors = new Throwable[ords.length];
  }

  /**
   * Resolve every ORD relative to base.
   */
  public void resolve(BObject base, Context cx)
  {
    for (int i = 0; i < ords.length; i++)
    {
      try
      {
        targets[i] = ords[i].resolve(base, cx);
        // The entry is reset on each pass, so calling resolve again leaves no error from an
        // earlier run.
        errors[i] = null;
      }
      catch (Exception e)
      {
        // Errors are caught per ORD so one failure does not stop the rest. Errors that are not
        // Exceptions still propagate.
        targets[i] = null;
        errors[i] = e;
      }
    }
  }

  public int size() { return ords.length; }

  public boolean isResolved(int index) { return targets[index] != null; }

  /**
   * Get the object the ORD at index resolved to.
   */
  public BObject get(int index)
  {
    // Before resolve() has run, every entry is unresolved and the cause is null.
    if (targets[index] == null) throw new UnresolvedException(String.valueOf(ords[index]), errors[index]);
    return targets[index].get();
  }

  private final BOrd[] ords;
  private final OrdTarget[] targets;
  private final Throwable[] errors;
}
