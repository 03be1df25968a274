package javax.baja.sys;

/**
 * TypeNotFoundException is thrown when a type cannot be found.
 *
 */
public class TypeNotFoundException extends TypeException
{          
    public TypeNotFoundException(String msg)
    {
        // A TypeException, so handlers of load failures also receive not-found cases.
        super(msg);
    }
    
    ////////////////////////////////////////////////////////////////
    // Serialization
    ////////////////////////////////////////////////////////////////
    
    private static final long serialVersionUID = -4701865300078563220L;
}
