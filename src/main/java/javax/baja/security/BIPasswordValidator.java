package javax.baja.security;

import com.tridium.nre.security.PBEValidator;
import com.tridium.nre.security.SecretChars;

import javax.baja.io.BIContextEncodable;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Interface for a password that is neither known nor accessible in plaintext.
 * Only validation against the hidden password (i.e. "validate()") is allowed.
 *
 */
@NiagaraType
public interface BIPasswordValidator
  extends BIContextEncodable
{
  Type TYPE = Sys.loadType(BIPasswordValidator.class);

  /**
   * Validate a password using the secrets stored by this object. Using this
   * form will result in the password being stored un-encrypted in memory for at least until
   * the garbage collector runs. Hence, the overloaded form using SecretChars is preferred.
   */
  default boolean validate(String password)
  {
    // try-with-resources closes the SecretChars copy even if validate throws, but the caller's
    // String is not cleared.
    try(SecretChars chs = SecretChars.fromString(password))
    {
      return validate(chs);
    }
  }

  /**
   * Validate a password using the secrets stored by this object.
   */
  boolean validate(SecretChars password);

  /**
   * Adapts a PBEValidator by building a BPassword from it.
   */
  static BIPasswordValidator fromPBEValidator(PBEValidator v)
  {
    return BPassword.make(v);
  }
}
