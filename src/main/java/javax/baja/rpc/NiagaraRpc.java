package javax.baja.rpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The NiagaraRpc annotation can be used to enable the use of an annotation
 * based RPC mechanism that reflects on annotations present to allow WebRPC,
 * FoxRPC, and/or BoxRPC calls to get made.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NiagaraRpc
{

  /**
   * The possible transports this RPC call will be allowed over.
   */
  Transport[] transports();

  /**
   * The minimum security permissions required to invoke this method.
   */
  String permissions() default "I";

  /**
   * A list of slots that are required to have specific permissions to be read if a returned value
   * holds an entire object or to be overwritten for that object if passed in on an overwrite.
   *
   * e.g.
   * This method returns a BOrd however I only want to return the toString of that BOrd if the action
   * side of the BOrd is not readable by the caller.
   *
   * @NiagaraRpc (
   *
   *   protectedTargets =
   *   {
   *     @Protected (
   *       ord         = "ord"
   *       permissions = "fa"
   *     )
   *   }
   * )
   *
   */
  Protected[] protectedTargets() default {};
  
  /**
   * When true the method is treated as secure; false unless set.
   */
  boolean isSecure() default false;
}
