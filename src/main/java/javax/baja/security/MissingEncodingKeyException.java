package javax.baja.security;

import javax.baja.sys.LocalizableRuntimeException;

/**
 * MissingEncodingKeyException is thrown when a password encoder expects
 * an external encryption key, but fails to receive one.
 */
public class MissingEncodingKeyException
  extends LocalizableRuntimeException
{
  private static final long serialVersionUID = -1925172253661581450L;

  /**
   * Constructor.
   */
  public MissingEncodingKeyException()
  {
    // The message comes from the "baja" lexicon key missingEncodingKey, with no arguments.
    super("baja", "missingEncodingKey");
  }
}
