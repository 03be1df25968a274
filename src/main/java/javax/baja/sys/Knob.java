package javax.baja.sys;

import javax.baja.naming.BOrd;

/**
 * A Knob is the source end of a link: it sits on the source
 * component and carries values to the link's target.
 */
public interface Knob
{
  /**
   * Get the link of a local knob, or null.
   */
  public BLink getLink();

  /**
   * The source end is the component this knob sits on; the target end is the component its link
   * feeds.
   */
  public BOrd getSourceOrd();

  public BComponent getSourceComponent();

  public String getSourceSlotName();

  public Slot getSourceSlot();

  public BOrd getTargetOrd();

  public BComponent getTargetComponent();

  public String getTargetSlotName();

  public Slot getTargetSlot();
}
