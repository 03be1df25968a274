package javax.baja.sys;

/**
 * ModuleException indicates an error 
 * occurred while loading a module.
 */
public class ModuleException extends BajaRuntimeException
{
    /**
     * Create an exception with the 
     * specified message and nested exception.
     * 
     * @param msg the exception message
     * @param nested the exception nested inside this exception
     */
    public ModuleException(String msg, Throwable nested)
    {
        // The nested throwable becomes the cause, so stack traces of the loading failure are kept
        // for callers that catch ModuleException.
        super(msg, nested);    
    }
    
    /**
     * Create an exception with the 
     * specified message.
     * 
     * @param msg the exception message
     */
    public ModuleException(String msg)
    {
        // No cause is attached here; use the two-argument form when wrapping another failure.
        super(msg);    
    }
    
    /**
     * Create an exception.
     */
    public ModuleException()
    {
    }
    
    ////////////////////////////////////////////////////////////////
    // Serialization
    ////////////////////////////////////////////////////////////////
    
    private static final long serialVersionUID = -4733361315433186637L;
}
