package javax.baja.sys;

/**
 * ModuleNotFoundException is thrown when a module cannot
 * be found.
 *
 */
public class ModuleNotFoundException extends ModuleException
{          
    /**
     * Create an exception with the module name.
     * 
     * @param moduleName the module name
     * @param cause the nested exception cause
     */
    public ModuleNotFoundException(String moduleName, Throwable cause)
    {
        // The module name is stored as the exception message, which getModuleName reads back, so
        // never pass a longer descriptive text here.
        super(moduleName, cause);
    }
    
    /**
     * Create an exception with the module name.
     * 
     * @param moduleName the module name
     */
    public ModuleNotFoundException(String moduleName)
    {
        super(moduleName);
    }
    
    /**
     * Get the module name.
     */
    public String getModuleName()
    {
        // Returns exactly the name given to the constructor, because the message is not decorated
        // with any other text.
        return getMessage();
    }
    
    ////////////////////////////////////////////////////////////////
    // Serialization
    ////////////////////////////////////////////////////////////////
    
    private static final long serialVersionUID = 2758628404173641577L;
}
