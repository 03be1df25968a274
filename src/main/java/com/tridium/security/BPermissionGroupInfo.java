/*
 * Holds one permission group's settings as struct properties and turns them into a permission XML
 * element. The constructor and setters fill five properties: group type, purpose, parameters,
 * required and policy type. generatePermissionGroupXElem reads them back, picks the element name
 * from the required flag, and adds name and purposeKey children. A parameters child is added only
 * when the parameters string holds something other than the "N/A" marker. The policy type is
 * stored but not written into the element.
 */
package com.tridium.security;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;

/**
 * BPermissionGroupInfo is a struct used to store permission group information
 * and to generate the matching permission XML element.
 */
@NiagaraType
@NiagaraProperties({@NiagaraProperty(name = "groupType", type = "String", defaultValue = "LOGGING"),
        @NiagaraProperty(name = "purpose", type = "String", defaultValue = "<Why this permission is required>"),
        @NiagaraProperty(name = "parameters", type = "String", defaultValue = "N/A"),
        @NiagaraProperty(name = "required", type = "boolean", defaultValue = "true"),
        @NiagaraProperty(name = "policyType", type = "String", defaultValue = "ALL")})
public class BPermissionGroupInfo
  extends BStruct
{
////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /*
   The type of permission group.  Example: LOGGING
  */
  public static final Property groupType = newProperty(0, "LOGGING", null); 
  public String getGroupType() { return getString(groupType); }
  public void setGroupType(String v) { setString(groupType, v, null); }
  
  /*
   Purpose given to the user if a permission is required.
  */  
  public static final Property purpose = newProperty(0, "<Why this permission is required>", null);
  public String getPurpose() { return getString(purpose); }
  public void setPurpose(String v) { setString(purpose, v, null); }
  
  /*
   parameter1=value1|parameter2=value2|...
  */  
  public static final Property parameters = newProperty(0, "N/A", null);   
  public String getParameters() { return getString(parameters); }
  public void setParameters(String v) { setString(parameters, v, null); }

  /*
   If true, then the permission is required.  If false,
   then the permission is optional.
  */
  public static final Property required = newProperty(0, true, null);
  public boolean getRequired() { return getBoolean(required); }
  public void setRequired(boolean v) { setBoolean(required, v, null); }
  
  /*
   Policy type.
  */
  public static final Property policyType = newProperty(0, "ALL", null);
  public String getPolicyType() { return getString(policyType); }
  public void setPolicyType(String v) { setString(policyType, v, null); }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }  

  /**
   * The type for the struct.
   */
  public static final Type TYPE = Sys.loadType(BPermissionGroupInfo.class);
  
  // Marker meaning no parameters; it equals the default of the parameters property, so a freshly
  // built struct produces no parameters element.
  public static final String NO_PARAMETERS = "N/A";
  
////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BPermissionGroupInfo()
  {
    
  }
    
  // Each argument goes through its setter, so the values land in the struct properties rather than
  // in separate fields.
  public BPermissionGroupInfo(String groupType, String purpose, String parameters, boolean required, String policyType)
  {
    setGroupType(groupType);
    setPurpose(purpose);
    setParameters(parameters);
    setRequired(required);
    setPolicyType(policyType);
  }
  
////////////////////////////////////////////////////////////////
// Public Methods
////////////////////////////////////////////////////////////////
  
  public XElem generatePermissionGroupXElem()
  {
    XElem permission = null;
    
    // Required groups become "req-permission" and optional ones "opt-permission"; the children
    // added below are the same for both.
    if (this.getRequired() == true)
    {
      permission = new XElem("req-permission");
    }
    else
    {
      permission = new XElem("opt-permission");
    }
    
    XElem nameElem = new XElem("name");
    nameElem.addText(this.getGroupType());
    permission.addContent(nameElem);
    
    // The purpose text is written unchanged as the element's purposeKey content.
    XElem purposeElem = new XElem("purposeKey");
    purposeElem.addText(this.getPurpose());
    permission.addContent(purposeElem);
    
    // Both the null check and the "N/A" comparison must pass; otherwise the element gets no
    // parameters child at all, not even an empty one.
    if ( (this.getParameters() != null) && (!this.getParameters().equals(BPermissionGroupInfo.NO_PARAMETERS)) )
    {
      XElem parametersElem = new XElem("parameters");
      
      // parameter|parameter|parameter
      String[] parameters = this.getParameters().split("\\|");
      
      // Splitting "a=1|b=2" on the pipe gives "a=1" and "b=2", which become two parameter children
      // with name a, value 1 and name b, value 2.
      for (String parameter : parameters)
      {
        // parameter1=value1
        String[] parameterPair = parameter.split("=");
        // Entries without a value are dropped: "flag" splits to one part, and "a=" also gives one
        // part because String.split discards trailing empty strings.
        if (parameterPair.length < 2) continue;
        XElem parameterElem = new XElem("parameter");
        // Only the first two parts are kept, so "a=b=c" gives name a and value b, and "=c" is
        // lost.
        parameterElem.addAttr("name", parameterPair[0]);
        parameterElem.addAttr("value", parameterPair[1]);
        parametersElem.addContent(parameterElem);    
      }
      
      permission.addContent(parametersElem);
    }
    
    return permission;    
  }
}
