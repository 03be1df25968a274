/*
 * Signals that a service could not be found; each of its three constructors passes an optional
 * message and cause straight through to BajaRuntimeException.
 */
package javax.baja.sys;

/**
 * ServiceNotFoundException is thrown when a service cannot
 * be found.
 *
 */
public class ServiceNotFoundException extends BajaRuntimeException
{
    /**
     * Use this form to keep the underlying failure attached as the cause.
     */
    public ServiceNotFoundException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
    
    public ServiceNotFoundException(String msg)
    {
        super(msg);
    }
    
    /**
     * Runs the superclass's no-argument constructor implicitly, so no message or cause is set
     * here.
     */
    public ServiceNotFoundException()
    {
    }
    
    ////////////////////////////////////////////////////////////////
    // Serialization
    ////////////////////////////////////////////////////////////////
    
    private static final long serialVersionUID = 9083586097717496241L;
}
