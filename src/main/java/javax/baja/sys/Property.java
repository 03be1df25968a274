package javax.baja.sys;

/**
 * A Property is used to type (and give BFacets) to a property slot.
 *
 */
public interface Property
    extends Slot
{
    /**
     * Get the default type for a property value.
     */
    public Type getType();

    /**
     * Get the default value for a property value.
     */
    public BValue getDefaultValue();
    
    /**
     * Return if the value for property matches the
     * default in terms of displayability (not necessarily ==)
     */
    public boolean isEquivalentToDefaultValue(BValue value);

    /**
     * Get the default type access for a property value.
     */
    public int getTypeAccess();
    
    /**
     * Get if the default type is final for a property value.
     */
    public boolean isTypeFinal();
    
}
