package javax.baja.sys;

/**
 * NotRunningException is thrown by BComponent methods 
 * which require the component to be running.
 */
public class NotRunningException extends BajaRuntimeException
{
    /**
     * Message-only form for methods that need the component to be running.
     */
    public NotRunningException(String msg) { super(msg); }
    
    /**
     * Leaves the message null.
     */
    public NotRunningException() {}
    
    ////////////////////////////////////////////////////////////////
    // Serialization
    ////////////////////////////////////////////////////////////////
    
    private static final long serialVersionUID = -4389542909623698217L;
}
