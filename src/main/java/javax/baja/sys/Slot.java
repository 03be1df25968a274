package javax.baja.sys;

/**
 * Slot manages a property, action or topic slot.
 *
 */
public interface Slot
{
    /**
     * Get the declaring type for the slot.
     */
    public Type getDeclaringType();

    /**
     * Get the slot name.  Slot names are internal identifiers and
     * should never be displayed to a user.
     */
    public String getName();

    /**
     * Return the default display name for this slot.
     */
    public String getDefaultDisplayName(Context cx);

    /**
     * Get if this slot is frozen.
     */
    public boolean isFrozen();
    
    /**
     * Get if this slot is dynamic.
     */
    public boolean isDynamic();

    /**
     * Get if this slot is a property.
     */
    public boolean isProperty();

    /**
     * Get if this slot is a action.
     */
    public boolean isAction();

    /**
     * Get if this slot is a topic.
     */
    public boolean isTopic();

    /**
     * Get this slot as a property.
     */
    public Property asProperty();

    /**
     * Get this slot as a action.
     */
    public Action asAction();
    
    /**
     * Get this slot as a topic.
     */
    public Topic asTopic();
    
    /**
     * Get the metadata facets for the slot.
     */
    public BFacets getFacets();
    
    /**
     * Equality is by slot identity.
     */
    public boolean equals(Object obj);
    
    /**
     * Get the default flags for property slot.
     */
    public int getDefaultFlags();
    
    /**
     * Type codes for slot values; 1 is not assigned to any constant, so never treat these codes as
     * a contiguous range.
     */
    public static final int BOOLEAN_TYPE = 0;
    
    public static final int INT_TYPE = 2;
    
    public static final int LONG_TYPE = 3;

    public static final int FLOAT_TYPE = 4;
    
    public static final int DOUBLE_TYPE = 5;
    
    public static final int STRING_TYPE = 6;
    
    /**
     * Any value that is not one of the primitive or String kinds above falls under this code.
     */
    public static final int BOBJECT_TYPE = 7;
    
}
