package javax.baja.ui.pane;

import javax.baja.ui.BWidget;

/**
 * Stands in for the UI toolkit's responsive pane: a pane, placed in a flow
 * pane, that holds one widget.
 */
public class BResponsivePane
  extends BWidget
{
  public BResponsivePane(BWidget content)
  {
    content.setParentWidget(this);
  }
}
