package javax.baja.nre.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * One tag of an enum range and its ordinal.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface Range
{
  /** The tag. */
  String value();
  /** The ordinal. */
  int ordinal();
}
