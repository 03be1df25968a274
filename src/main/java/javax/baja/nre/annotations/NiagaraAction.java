package javax.baja.nre.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Declares an action slot of the annotated type.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface NiagaraAction
{
  /** The slot name. */
  String name();
  /** The slot flags. */
  int flags() default 0;
}
