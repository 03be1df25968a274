package com.tridium.ui.util;

import com.tridium.ui.ShellManager;

import javax.baja.gx.BInsets;
import javax.baja.ui.BScrollBar;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.pane.BResponsivePane;
import javax.baja.ui.pane.BScrollPane;

/**
 * Utility methods for updating Self-Scaling widgets.
 *
 */
public class LayoutUtil
{
  private LayoutUtil()
  {
  }

  /**
   * Return the total Insets for the current widget and its parent BBorderPane(s)
   * as well as any insets for BFlowPane containers (BResponsivePane).
   */
  public static BInsets getAccumulatedInsets(BWidget widget)
  {
    // The walk starts at the widget's parent, so the widget's own border is never counted; it
    // stops after processing the offset parent, or at the top of the tree.
    BWidget currWidget = widget;
    BWidget offsetParent = getOffsetParent(widget);
    if(offsetParent == widget) return BInsets.make(0.0, 0.0, 0.0, 0.0);
    boolean inResponsivePane = false;

    double top = 0, right = 0, bottom = 0, left = 0;

    // The do/while body runs at least once, so a widget with no parent gets a null currWidget; the
    // instanceof tests are false for null and the loop then ends.
    do
    {
      currWidget = currWidget.getParentWidget();

      if(currWidget instanceof BBorderPane)
      {
        BInsets insets = ((BBorderPane)currWidget).getAccumulatedBorder();
        top = top + insets.top;
        right = right + insets.right;
        bottom = bottom + insets.bottom;
        left = left + insets.left;
      }
      else if(currWidget instanceof BResponsivePane)
      {
        // Scroll pane insets count only once a responsive pane has been passed below them; scroll
        // panes nearer the widget are skipped.
        inResponsivePane = true;
        BResponsivePane responsivePane = (BResponsivePane) currWidget;
        // This cast assumes a responsive pane always sits directly in a flow pane; any other
        // parent throws ClassCastException.
        BFlowPane parent = (BFlowPane)responsivePane.getParentWidget();
        double objectWidth = parent.getPreferredWidth(responsivePane);
        // The unused width of the flow pane is added as left inset, e.g. a 400 wide flow pane with
        // a 250 preferred child adds 150 to left.
        double freeSpace = parent.getWidth() - objectWidth;
        left = left + freeSpace;
      }
      else if(currWidget instanceof BScrollPane)
      {
        if(inResponsivePane)
        {
          BInsets insets = getScrollPaneInsets((BScrollPane)currWidget);
          top = top + insets.top;
          right = right + insets.right;
          bottom = bottom + insets.bottom;
          left = left + insets.left;
        }
      }

    }
    while(currWidget != null && currWidget != offsetParent);

    return BInsets.make(top, right, bottom, left);
  }

  /**
   * Return the outermost ancestor in the unbroken chain of {@link BBorderPane},
   * {@link BScrollPane}, {@link BFlowPane} and {@link BResponsivePane} parents of the
   * provided widget (or the widget itself if its parent is none of these), or null if
   * that chain reaches the top of the widget tree.
   */
  public static BWidget getOffsetParent(BWidget widget)
  {
    BWidget currWidget = widget;
    BWidget prevWidget = widget;

    // The chain is unbroken: the first ancestor of any other type, or null at the top of the tree,
    // ends the walk.
    while((currWidget = currWidget.getParentWidget()) instanceof BBorderPane ||
      currWidget instanceof BScrollPane ||
      currWidget instanceof BFlowPane ||
      currWidget instanceof BResponsivePane)
    {
      prevWidget = currWidget;
    }

    // Null means the chain ran off the top, so getAccumulatedInsets then walks to the root.
    return currWidget == null ? null : prevWidget;
  }

  /**
   * Whether or not the shell manager has enabled the self scaling transform framework.
   * If the widget has no shell manager, this returns true.
   * 
   * @return true if scaling transforms are allowed, else false
   */
  public static boolean isSelfScalingEnabled(BWidget widget)
  {
    ShellManager shellManager = widget.getShellManager();
    return shellManager == null || shellManager.allowScalingTransforms();
  }

  /**
   * Return the parent scroll pane for the provided widget or null if not present
   */
  public static BScrollPane getParentScrollPane(BWidget widget)
  {
    // ditch if the widget is null
    if(widget == null) return null;

    // check immediate parent, check if it is in fact a scrollpane
    widget = widget.getParentWidget();
    // Only border panes are looked through; any other parent type ends the search with null.
    if(widget instanceof BScrollPane) return (BScrollPane)widget;

    // if the parent widget is a border pane, then lets call again with it
    if(widget instanceof BBorderPane) return getParentScrollPane(widget);

    // no parent scroll pane found to return
    return null;
  }

  /**
   * Return the total border insets and scrollpane size (if applicable) for the current
   * widgets BBorderPane(s) parent container.
   */
  public static BInsets getAccumulatedBorderAndScrollSize(BWidget widget)
  {
    BWidget currWidget = widget;

    double top = 0, right = 0, bottom = 0, left = 0;

    // Only consecutive border pane ancestors are summed; the first ancestor of another type ends
    // the loop and is then tested for a scroll pane.
    do
    {
      currWidget = currWidget.getParentWidget();

      if(currWidget instanceof BBorderPane)
      {
        BInsets insets = ((BBorderPane)currWidget).getAccumulatedBorder();
        top = top + insets.top;
        right = right + insets.right;
        bottom = bottom + insets.bottom;
        left = left + insets.left;
      }

    }
    while(currWidget instanceof BBorderPane);

    // The scroll pane counts only when it directly follows the border pane chain, or is the
    // immediate parent.
    if(currWidget instanceof BScrollPane)
    {
      BInsets insets = getScrollPaneInsets((BScrollPane)currWidget);
      top = top + insets.top;
      right = right + insets.right;
      bottom = bottom + insets.bottom;
      left = left + insets.left;
    }

    return BInsets.make(top, right, bottom, left);
  }

  /**
   * Calculate the preferred scrollbar sizes for the given {@link BScrollPane} consumer.
   *
   */
  public static BInsets getScrollPaneInsets(BScrollPane scrollPane)
  {
    BScrollBar hsb = scrollPane.getHscrollBar();
    BScrollBar vsb = scrollPane.getVscrollBar();

    // The vertical bar's width is always reserved on the right, whether or not the bar is showing.
    double scrollW = vsb.getPreferredWidth();
    double scrollH = hsb.getPreferredHeight();
    // if the h-bar has no width it is not displayed, so ignore its preferred size.
    if(hsb.getWidth() == 0)
    {
      scrollH = 0.0;
    }
    // Scroll bars occupy only the right and bottom edges, so top and left stay zero.
    return BInsets.make(0.0, scrollW, scrollH, 0.0);
  }
}
