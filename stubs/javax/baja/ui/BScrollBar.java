package javax.baja.ui;

/**
 * Stands in for the UI toolkit's scroll bar: a widget whose preferred width
 * (vertical) or height (horizontal) is its thickness.
 */
public class BScrollBar
  extends BWidget
{
  /**
   * A scroll bar of the given thickness.
   */
  public BScrollBar(double thickness)
  {
    setPreferredSize(thickness, thickness);
  }
}
