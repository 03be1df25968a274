package javax.baja.sys;

/**
 * ModuleIncompatibleException is thrown when a module's
 * dependencies cannot be satisfied.
 *
 */
public class ModuleIncompatibleException extends ModuleException
{
    /**
     * A subtype of ModuleException, so handlers catching ModuleException also see dependency
     * failures.
     */
    public ModuleIncompatibleException(String msg) { super(msg); }
    
    /**
     * Leaves the message null; callers reading getMessage must allow for that.
     */
    public ModuleIncompatibleException() {}   
    
    ////////////////////////////////////////////////////////////////
    // Serialization
    ////////////////////////////////////////////////////////////////
    
    private static final long serialVersionUID = 8541617668875038425L;
}
