/*
 * Declares slot-based access to a container's state: find a slot by name or iterate all slots,
 * read a property's value, read and change slot flags, set property values, and add new named
 * properties with flags and facets, passing a Context where a change is made.
 */
package javax.baja.sys;

/**
 * BIPropertyContainer is an object whose state is reached through slots.
 */
public interface BIPropertyContainer
  extends BInterface
{
  public Slot getSlot(String name);

  public SlotCursor<Slot> getSlots();

  public BValue get(Property property);

  public int getFlags(Slot slot);

  public void setFlags(Slot slot, int flags, Context cx);

  public void set(Property property, BValue value, Context cx);

  public Property add(String name, BValue value, int flags, BFacets facets, Context cx);

  public static final Type TYPE = Sys.loadType(BIPropertyContainer.class);
}
