package javax.baja.nre.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Declares the slots of the annotated type in one place.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface NiagaraSlots
{
  /** The properties. */
  NiagaraProperty[] properties() default {};
}
