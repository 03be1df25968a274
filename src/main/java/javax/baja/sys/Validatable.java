package javax.baja.sys;

import java.util.HashMap;

public final class Validatable 
{                                     
  /**
   * Constructor.
   */              
  public Validatable(BComplex existing, Property[] modifiedProperties, BValue[] modifiedValues) 
  {                               
    this.existing = existing;
    
    this.modifiedProperties = modifiedProperties;
    this.modifiedValues = modifiedValues;
    
    // modifiedValues must be at least as long as modifiedProperties, or this loop throws; a
    // repeated property keeps its last value.
    this.proposed = new HashMap<>(modifiedProperties.length); 
    for (int i = 0; i < modifiedProperties.length; i++) {
      proposed.put(modifiedProperties[i], modifiedValues[i]);
    }
  }
    
  public BValue getProposedValue(Property property) {
    // A null proposed value is treated as absent and falls through to the existing value.
    BValue val = proposed.get(property);
    if (val != null) {
      return val;
    } else {
      return getExistingValue(property);
    }
  }
  
  /**
   * Get a proposed value for a specified property.  If the value is specified
   * in the set operation then the proposed value will be the value from that
   * operation.  Otherwise it will be the existing value.  The property
   * is searched for from the complex in which the operation was invoked on
   * and is matched by name.
   */
  public BValue getProposedValue(String propertyName) {
    // Returns null when the complex has no property of that name, rather than throwing.
    Property prop = existing.getProperty(propertyName);
    if (prop != null) {
      return getProposedValue(prop);
    } else {
      return null;
    }
  }

  public BValue getExistingValue(Property property) {
    return existing.get(property);
  }

  /**
   * Get an existing value for a specified property. The property is searched for
   * from the complex in which the operation was invoked on and is matched by name.
   */
  public BValue getExistingValue(String propertyName) {
    return existing.get(propertyName);
  }

  public BComplex getExistingComplex() {
    return existing; 
  }
  
  public Property[] getModifiedProperties() {
    return modifiedProperties;
  }
  
  /**
   * Get an array of the values being modified.
   */
  public BValue[] getModifiedValues() {
    return modifiedValues; 
  }
  
  /**
   * Is this validation operation occurring at the time the complex is running? Returns
   * true if the complex's parent component is running, false otherwise.
   */
  public boolean isRunning() {
    // With no parent component this is always false, even if the complex itself exists.
    BComponent comp = existing.getParentComponent();
    if (comp != null) {
      return comp.isRunning();
    } else {
      return false;
    }
  }
  
  private BComplex existing;     // The existing Complex being modified
  private Property[] modifiedProperties;
  private BValue[] modifiedValues;
  private HashMap<Property, BValue> proposed;
}
