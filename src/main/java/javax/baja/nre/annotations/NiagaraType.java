package javax.baja.nre.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a class or interface as a type of the object model.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface NiagaraType
{
  /** The agent declaration when the type is an agent. */
  AgentOn[] agent() default {};
  /** The ord scheme id when the type is an ord scheme. */
  String ordScheme() default "";
}
