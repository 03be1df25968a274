package javax.baja.nre.annotations;

import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Declares a property slot of the annotated type.
 */
@Retention(RetentionPolicy.SOURCE)
@Repeatable(NiagaraProperties.class)
public @interface NiagaraProperty
{
  /** The slot name. */
  String name();
  /** The value type. */
  String type();
  /** The default value as a source expression. */
  String defaultValue();
  /** The slot flags. */
  int flags() default 0;
  /** The slot facets. */
  Facet[] facets() default {};
  /** True if this overrides the default of an inherited property. */
  boolean override() default false;
}
