package javax.baja.ui;

/**
 * Stands in for the UI toolkit's empty widget: one that shows nothing.
 */
public class BNullWidget
  extends BWidget
{
}
