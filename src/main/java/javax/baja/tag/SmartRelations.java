package javax.baja.tag;

/**
 * A tagging API entity may have tags expressed as data elements and relations to other 
 * entities. This interface extends Relations and characterizes the ability of a particular
 * entity to receive relations implied by context.
 *
 */
public interface SmartRelations extends Relations
{
  
  /**
   * Node for smart relations logic, access to all implied relations.
   */
  public Relations getImpliedRelations();

  /**
   * Access to the relations which have been directly assigned to this implied relation
   * container without any verification.
   */
  public Relations getDirectRelations();

}
