package javax.baja.sys;

/**
 * TypeException is thrown when a type cannot be loaded.
 *
 */
public class TypeException extends BajaRuntimeException
{
    /**
     * Base for type loading failures; catching it also catches TypeNotFoundException.
     */
    public TypeException(String msg) { super(msg); }
    /**
     * Keeps the cause that stopped the type from loading.
     */
    public TypeException(String msg, Throwable nested) { super(msg, nested); }
    
    ////////////////////////////////////////////////////////////////
    // Serialization
    ////////////////////////////////////////////////////////////////
    
    private static final long serialVersionUID = 5569515009709227568L;
}
