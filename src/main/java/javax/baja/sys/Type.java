package javax.baja.sys;

import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.registry.TypeInfo;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Version;

/**
 * Type manages the reflection of class, basic data types, and BObjects.
 *
 */
public interface Type
{
    /**
     * Get the super type of this Type.
     */
    public Type getSuperType();

    /**
     * Get an array of the interfaces this type implements.
     */
    public Type[] getInterfaces();
    
    /**
     * Get the vendor version for this type's
     * module and runtime profile.
     * @see BModule#getVendorVersion
     */
    public default Version getVendorVersion()
    {
      // Resolved through the module for this type's own runtime profile, so two types in one
      // module with different profiles may report different versions.
      return getModule().getVendorVersion(getRuntimeProfile());
    }
    
    /**
     * Get the vendor string for this type's
     * module and runtime profile.
     */
    public default String getVendor()
    {
      // Uses the same module and profile lookup as getVendorVersion; getModule must not return
      // null.
      return getModule().getVendor(getRuntimeProfile());
    }
    
    /**
     * Get the integer identifier for this Type.
     */
    public int getId();

    /**
     * Get the module for this type.
     */
    public BModule getModule();
    
    /**
     * Get the runtime profile for this type's module.
     * @see RuntimeProfile
     */
    public RuntimeProfile getRuntimeProfile();
    
    /**
     * Return the class which this type is bound to.
     */
    public Class<?> getTypeClass();

    /**
     * Return the type name.
     */
    public String getTypeName();

    /**
     * Return the display name for this type.
     */
    public String getDisplayName(Context cx);

    /**
     * Get if this type is abstract.
     */
    public boolean isAbstract();

    /**
     * Get if this type is an interface.
     */
    public boolean isInterface();

    /**
     * Get if this type is a data type.
     */
    public boolean isDataType();

    /**
     * Get if this type is transient.
     */
    public boolean isTransient();

    /**
     * Return the symbol used to represent the data type.
     */
    public char getDataTypeSymbol();

    /**
     * Get an instance of this type.
     */
    public BObject getInstance();
    
    /**
     * Get the {@link TypeInfo} instance for this type. 
     */
    public TypeInfo getTypeInfo();
    
    /**
     * Is this type assignable to the specified type.
     */
    public boolean is(TypeInfo type);
    
    /**
     * Is this type assignable to the specified type.
     */
    public boolean is(Type type);

    /**
     * Get the {@link BTypeSpec} for this type. 
     */
    public BTypeSpec getTypeSpec();

    /**
     * Declared here so implementations make their text usable in messages, for example
     * NoSuchSlotException builds "type.slot" from it.
     */
    public String toString();

}
