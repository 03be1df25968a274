package javax.baja.sys;

/**
 * A Topic is used to type (and give BFacets) to a topic slot.
 *
 */
public interface Topic
    extends Slot
{
    /**
     * Get the topic event type.
     */
    public Type getEventType(); 

}
