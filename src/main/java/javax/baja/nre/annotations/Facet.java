package javax.baja.nre.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A facet of a declared slot: a name and a value expression.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface Facet
{
  /** The facet name. */
  String name();
  /** The value as a source expression. */
  String value();
}
