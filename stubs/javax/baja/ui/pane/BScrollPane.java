package javax.baja.ui.pane;

import javax.baja.ui.BScrollBar;
import javax.baja.ui.BWidget;

/**
 * Stands in for the UI toolkit's scroll pane: a pane that holds one widget
 * with a horizontal and a vertical scroll bar.
 */
public class BScrollPane
  extends BWidget
{
  public BScrollPane(BWidget content, double scrollBarThickness)
  {
    content.setParentWidget(this);
    hsb = new BScrollBar(scrollBarThickness);
    vsb = new BScrollBar(scrollBarThickness);
  }

  public BScrollBar getHscrollBar() { return hsb; }

  public BScrollBar getVscrollBar() { return vsb; }

  private final BScrollBar hsb;
  private final BScrollBar vsb;
}
