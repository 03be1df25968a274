package javax.baja.nre.security;

/**
 * The purposes a certificate's key may be used for.
 */
public interface IKeyPurpose
{
}
