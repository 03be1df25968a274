package com.tridium.alarm;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

/**
 * Specifies a manipulation that can be performed on an alarm text message.
 */
public class BTextCustomizer
  extends BComponent
{

////////////////////////////////////////////////////////////////
// Property "op"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code op} property.
   * @see #getOp
   * @see #setOp
   */
  public static final Property op = newProperty(0, BTextOp.useExisting, null);

  /**
   * Get the {@code op} property.
   * @see #op
   */
  public BTextOp getOp() { return (BTextOp)get(op); }

  /**
   * Set the {@code op} property.
   * @see #op
   */
  public void setOp(BTextOp v) { set(op, v, null); }

////////////////////////////////////////////////////////////////
// Property "text"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code text} property.
   * @see #getText
   * @see #setText
   */
  public static final Property text = newProperty(0, BFormat.make(""), null);

  /**
   * Get the {@code text} property.
   * @see #text
   */
  public BFormat getText() { return (BFormat)get(text); }

  /**
   * Set the {@code text} property.
   * @see #text
   */
  public void setText(BFormat v) { set(text, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * @return the component's type.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTextCustomizer.class);

  public BTextCustomizer()
  {
  }

  public BTextCustomizer(BTextOp op, BFormat text)
  {
    setOp(op);
    setText(text);
  }

  public String customize(String text)
  {
    // The format is evaluated with this customizer as its context on each call. For example,
    // APPEND with text "X" on "Alarm" gives "AlarmX", and PREPEND gives "XAlarm".
    switch(getOp().getOrdinal())
    {
    case BTextOp.APPEND:
      return text + getText().format(this);
    case BTextOp.PREPEND:
      return getText().format(this) + text;
    case BTextOp.REPLACE:
      return getText().format(this);
    default:
      // USE_EXISTING and any unknown ordinal return the input unchanged.
      return text;
    }
  }

}
