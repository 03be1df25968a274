package javax.baja.rpc;

/**
 * Without a retention annotation this is kept only in class files, so runtime reflection cannot
 * read it.
 */
public @interface Protected
{
  /**
   *  ord is a location on a component which must be protected and can be easily accessed either from a BIRpcSecure method endpoint or on incoming arguments
   */
  String ord();
  /**
   * Permissions to use to check the incoming or out going ord. If renaming is requiring Permissons permissions = "fw" would be a good example of a set of permissions to use here.
   */
  String permissions();

}
