package javax.baja.nre.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Declares the range of a frozen enum type.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface NiagaraEnum
{
  /** The tags and ordinals. */
  Range[] range();
}
