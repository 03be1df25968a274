package javax.baja.sys;

/**
 * BComponentEvent describes a change to a component, delivered to its
 * subscribers and to the type subscribers of its space.
 */
public final class BComponentEvent
  extends BObject
{

  /**
   * Each id is the bit position BComponentEventMask tests, so ids must stay within 0 to 31.
   * SELF_EVENTS covers 0 through COMPONENT_STOPPED only.
   */
  public static final int PROPERTY_CHANGED     = 0;
  public static final int PROPERTY_ADDED       = 1;
  public static final int PROPERTY_REMOVED     = 2;
  public static final int PROPERTY_RENAMED     = 3;
  public static final int PROPERTIES_REORDERED = 4;
  public static final int ACTION_INVOKED       = 5;
  public static final int TOPIC_FIRED          = 6;
  public static final int FLAGS_CHANGED        = 7;
  public static final int FACETS_CHANGED       = 8;
  public static final int RECATEGORIZED        = 9;
  public static final int COMPONENT_STARTED    = 10;
  public static final int COMPONENT_STOPPED    = 11;

  /**
   * Make an event: value is the new, removed, argument or fired value.
   */
  public BComponentEvent(int id, BComponent source, Slot slot, BValue value, Context cx)
  {
    // The constructor checks no argument and holds the references as given.
    this.id = id;
    this.source = source;
    this.slot = slot;
    this.value = value;
    this.cx = cx;
  }

  public int getId() { return id; }

  public BComponent getSourceComponent() { return source; }

  public Context getContext() { return cx; }

  public String toString(Context c)
  {
    // A null slot prints the path alone. The source must not be null here.
    return "ComponentEvent " + id + " " + source.toPathString() + (slot == null ? "" : "." + slot.getName());
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BComponentEvent.class);

  private final int id;
  private final BComponent source;
  private final Slot slot;
  private final BValue value;
  private final Context cx;
}
