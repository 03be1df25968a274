package javax.baja.nre.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Holds the repeated NiagaraProperty declarations of a type.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface NiagaraProperties
{
  /** The properties. */
  NiagaraProperty[] value();
}
