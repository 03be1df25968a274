package javax.baja.ui.pane;

import javax.baja.gx.BInsets;
import javax.baja.ui.BWidget;

/**
 * Stands in for the UI toolkit's border pane: a pane that holds one widget
 * inside a border.
 */
public class BBorderPane
  extends BWidget
{
  public BBorderPane(BWidget content, BInsets border)
  {
    this.border = border;
    content.setParentWidget(this);
  }

  /**
   * The border around the content.
   */
  public BInsets getAccumulatedBorder()
  {
    return border;
  }

  private final BInsets border;
}
