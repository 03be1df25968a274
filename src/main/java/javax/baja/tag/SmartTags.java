package javax.baja.tag;

/**
 * A tagging API entity may have smart tags which can be provided by inference from a context.
 * This interface extends Tags and characterizes the ability of a particular entity to receive tags
 * implied by context.
 *
 */
public interface SmartTags extends Tags {
  
  /**
   * Node for smart tag logic, access to all implied tags.
   */
  public Tags getImpliedTags();

  /**
   * Access to the tags which have been directly assigned to this implied tag
   * container without any verification.
   */
  public Tags getDirectTags();

}
