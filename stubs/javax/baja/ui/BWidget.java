package javax.baja.ui;

import com.tridium.ui.ShellManager;

/**
 * Stands in for the UI toolkit's widget: a box of a laid out width and a
 * preferred size, in a tree of widgets hosted by a shell manager.
 */
public class BWidget
{
  /**
   * The widget holding this one, or null.
   */
  public BWidget getParentWidget()
  {
    return parent;
  }

  /**
   * Make this widget a child of the given parent (the panes call this for their content).
   */
  public void setParentWidget(BWidget parent)
  {
    this.parent = parent;
  }

  /**
   * The shell manager of this widget or of its nearest ancestor that has one, or null.
   */
  public ShellManager getShellManager()
  {
    if (shellManager != null || parent == null) return shellManager;
    return parent.getShellManager();
  }

  /** The laid out width. */
  public double getWidth() { return width; }

  /** Set the laid out size. */
  public void setSize(double width, double height)
  {
    this.width = width;
    this.height = height;
  }

  /** The width the widget asks for. */
  public double getPreferredWidth() { return preferredWidth; }

  /** The height the widget asks for. */
  public double getPreferredHeight() { return preferredHeight; }

  /** Set the size the widget asks for. */
  public void setPreferredSize(double width, double height)
  {
    this.preferredWidth = width;
    this.preferredHeight = height;
  }

  private BWidget parent;
  private ShellManager shellManager;
  private double width, height, preferredWidth, preferredHeight;
}
