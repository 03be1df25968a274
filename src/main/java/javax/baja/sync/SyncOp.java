package javax.baja.sync;

import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;

/**
 * A SyncOp is one operation in the Synchronization update
 *
 */

public abstract class SyncOp
{

  /**
   * Operation ID constant for every type of SyncOp
   */
  static final public int LOAD                 = 'l';
  /**
   * Each id is also the one-character element name in the sync file; for example, SET is encoded
   * as element "s". Values must stay distinct because make dispatches on them.
   */
  static final public int SET                  = 's';
  static final public int ADD                  = 'a';
  static final public int REMOVE               = 'v';
  static final public int RENAME               = 'r';
  static final public int REORDER              = 'o';
  static final public int SET_FLAGS            = 'f';
  static final public int SET_FACETS           = 'x';
  static final public int ADD_KNOB             = 'k';
  static final public int REMOVE_KNOB          = 'j';
  static final public int ADD_RELATION_KNOB    = 'm';
  static final public int REMOVE_RELATION_KNOB = 'n';
  static final public int FIRE_TOPIC           = 't';
  static final public int SET_CATEGORY_MASK    = 'c';

  /**
   * Factory method to make a SyncOp instance based on the
   * operation ID.
   */
  static public SyncOp make(int id)
  {
    switch(id)
    {
      case LOAD:                 return new LoadOp();
      case SET:                  return new SetOp();
      case ADD:                  return new AddOp();
      case REMOVE:               return new RemoveOp();
      case RENAME:               return new RenameOp();
      case REORDER:              return new ReorderOp();
      case SET_FLAGS:            return new SetFlagsOp();
      case SET_FACETS:           return new SetFacetsOp();
      case ADD_KNOB:             return new AddKnobOp();
      case REMOVE_KNOB:          return new RemoveKnobOp();
      case ADD_RELATION_KNOB:    return new AddRelationKnobOp();
      case REMOVE_RELATION_KNOB: return new RemoveRelationKnobOp();
      case FIRE_TOPIC:           return new FireTopicOp();
      case SET_CATEGORY_MASK:    return new SetCategoryMaskOp();
      // Unknown ids are reported by their numeric value.
      default:                   throw new IllegalArgumentException(String.valueOf(id));
    }
  }

  protected SyncOp(BComponent c)
  {
    this.component = c;
    // The handle is captured as a string at construction. A null component leaves it null.
    if (component != null) this.handle  = String.valueOf(component.getHandle());
  }

  protected SyncOp()
  {
  }

  /**
   * Get the ID constant for this instance.
   */
  abstract public int getId();


  /**
   * Return component operated on by this instance
   */
  public BComponent getComponent() { return component; }


  /**
   * Commit this operation.
   */
  abstract void commit(SyncBuffer buffer, BComponentSpace space, Context cx) throws Exception;

  /**
   * Encode implementation.
   */
  void encode(SyncEncoder out)
        throws Exception
  {
    // The handle is refreshed from the component on every encode. "?" is written when there is no
    // component.
    handle  = "?";
    if (component != null) handle  = String.valueOf(component.getHandle());
    out.start(String.valueOf((char)getId())).attr("h", handle);
    out.encodingSyncOp(this);
  }

  /**
   * Decode implementation.
   */
  void decode(SyncBuffer buffer, BComponentSpace space, SyncDecoder in)
        throws Exception
  {
    handle  = in.elem().get("h");

    // Lookup goes through the buffer when one is given, so subclass overrides of findByHandle
    // apply. The component may stay null here; SyncBuffer.commitOp retries the lookup.
    if (buffer != null)
      component = buffer.findByHandle(handle, false);
    else
      component = space.findByHandle(handle, false);
  }

  /**
   * Return human readable string of this instance.
   */
  abstract public String toString();

  /**
   * Safely handled null component.
   */
  String componentToString()
  {
    return (component != null) ? component.toPathString() : "null";
  }

  /**
   * Internal exception for SyncOps. Typically caused by encoding a
   * SyncOp for a component the user does not have read access.
   */
  static class SyncOpSecurityException extends SecurityException
  {
    SyncOpSecurityException()
    {
      super();
    }

    SyncOpSecurityException(String arg)
    {
      super(arg);
    }

    private static final long serialVersionUID = -2304824362190786993L;
  }

  BComponent component;
  SyncBuffer buffer;
  SyncOp prev;
  SyncOp next;
  String handle;
  /**
   * Set by SyncBuffer.commitOp before the op is applied.
   */
  boolean committed;
}
