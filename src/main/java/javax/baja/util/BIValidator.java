package javax.baja.util;

import javax.baja.sys.BInterface;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIValidator provides the ability to validate a value.
 *
 */
public interface BIValidator
  extends BInterface
{

  /**
   * The 'validator' key can be used to declare a
   * BIValidator type to configure the Property
   * with extra validation.
   */
  public static final String VALIDATOR_FACET = "validator";

////////////////////////////////////////////////////////////////
//Validate
////////////////////////////////////////////////////////////////

   public void validate(BObject value, Context cx)
     throws CannotValidateException;

////////////////////////////////////////////////////////////////
//Attributes
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BIValidator.class);
}
