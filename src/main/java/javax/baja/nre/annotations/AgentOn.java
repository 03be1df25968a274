package javax.baja.nre.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Declares the types an agent type is an agent on.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface AgentOn
{
  /** The type specs, such as "baja:Password". */
  String[] types();
}
