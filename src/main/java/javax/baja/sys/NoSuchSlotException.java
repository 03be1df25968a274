package javax.baja.sys;

/**
 * NoSuchSlotException is thrown when attempting to access an
 * unrecognized Slot.
 *
 */
public class NoSuchSlotException extends BajaRuntimeException
{          
    public NoSuchSlotException(String msg) { super(msg); }
    
    /**
     * Builds a message such as "type.slotName" from the type's toString; slot must not be null, or
     * getName throws NullPointerException.
     */
    public NoSuchSlotException(Type type, Slot slot) { super(type + "." + slot.getName()); }
    
    ////////////////////////////////////////////////////////////////
    // Serialization
    ////////////////////////////////////////////////////////////////
    
    private static final long serialVersionUID = -5134514290569556803L;
}
