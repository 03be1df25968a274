package javax.baja.gx;

/**
 * Stands in for the UI toolkit's graphics insets: the space at the top,
 * right, bottom and left of a box.
 */
public final class BInsets
{
  /**
   * Make insets of the given sizes.
   */
  public static BInsets make(double top, double right, double bottom, double left)
  {
    return new BInsets(top, right, bottom, left);
  }

  private BInsets(double top, double right, double bottom, double left)
  {
    this.top = top;
    this.right = right;
    this.bottom = bottom;
    this.left = left;
  }

  public String toString() { return top + " " + right + " " + bottom + " " + left; }

  public final double top;
  public final double right;
  public final double bottom;
  public final double left;
}
