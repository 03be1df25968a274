package javax.baja.sys;

/**
 * BTopic is the value of a dynamic topic slot.
 */
public class BTopic
  extends BStruct
{
  /**
   * Get the type of the events fired, or null for any value.
   */
  public Type getEventType() { return null; }

  /**
   * Get the facets of the topic slot; the null facets defer to the slot's.
   */
  public BFacets getFacets() { return BFacets.NULL; }

  /**
   * Returns the TYPE of BTopic itself, loaded when the class initializes.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTopic.class);
}
