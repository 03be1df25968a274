package javax.baja.ui.pane;

import javax.baja.ui.BWidget;

/**
 * Stands in for the UI toolkit's flow pane: a pane that lays its children
 * out in rows at their preferred sizes.
 */
public class BFlowPane
  extends BWidget
{
  /**
   * Add a child widget.
   */
  public void add(BWidget child)
  {
    child.setParentWidget(this);
  }

  /**
   * The width the child is given in a row: its preferred width, at most this pane's width.
   */
  public double getPreferredWidth(BWidget child)
  {
    return Math.min(child.getPreferredWidth(), getWidth());
  }
}
