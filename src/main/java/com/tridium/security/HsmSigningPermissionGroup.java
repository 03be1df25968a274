/*
 * Grants a module the right to sign with one HSM key, named by the "id" parameter, at SEVERE risk,
 * and reports that the group requires a signature. The permission class is loaded by name at run
 * time. When it cannot be loaded or built, the group is created with no permissions instead of
 * failing.
 */
package com.tridium.security;

import com.tridium.nre.security.policy.NiagaraPermissionGroup;

import java.lang.reflect.Constructor;
import java.security.Permission;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HsmSigningPermissionGroup extends BasePermissionGroup
{
  private HsmSigningPermissionGroup()
  {
    super(NiagaraPermissionGroup.RiskLevel.SEVERE, EnumSet.noneOf(Flags.class), RISK_KEY);
  }
  
  protected HsmSigningPermissionGroup(String purposeKey, EnumSet<Flags> flags, Map<String, String> parameters)
  {
    super(NiagaraPermissionGroup.RiskLevel.SEVERE, flags, purposeKey, parameters, RISK_KEY);

    // A missing id reaches the reflective constructor as null, and any exception it throws only
    // leaves the set empty.
    String idString = parameters.get(ID_XML);
    Permission perm = createHsmSigningPermission(idString);
    if (perm!=null)
    {
      // The field initializer has already run at this point, so the set exists even though it is
      // filled in the constructor body.
      this.permissions.add(perm);
    }
  }
  
  @Override
  public List<ParameterInfo> getParameterInfo()
  {
    return parameterInfoList;
  }
  
  @Override
  public String getType()
  {
    return TYPE;
  }
  
  @Override
  public Set<Permission> getImpliedPermissions()
  {
    return this.permissions;
  }
  
  protected NiagaraPermissionGroup copy()
  {
    return new HsmSigningPermissionGroup(requestingModuleName + ":" + purposeKey, this.getFlags(), this.parameters);
  }
  
  @Override
  public boolean requiresSignature()
  {
    return true;
  }
  
  private Permission createHsmSigningPermission(String idString)
  {
    Permission hsmSigningPermission = null;

    try
    {
      Class<?> hsmSigningPermissionClass = Class.forName("com.tridium.hsm.provider.HsmSigningPermission");
      Constructor<?> constructor = hsmSigningPermissionClass.getConstructor(String.class);
      
      // Any exception, such as ClassNotFoundException or one thrown by the constructor, is
      // swallowed, and null is returned.
      hsmSigningPermission = (Permission)constructor.newInstance(idString);
    }
    catch (Exception ignored)
    {}

    return hsmSigningPermission;
  }
  
  protected static final HsmSigningPermissionGroup DUMMY = new HsmSigningPermissionGroup();
  
  public static final String TYPE = "HSM_SIGNING";
  
  private static final String RISK_KEY = "permissions.hsmSigning.riskDescription";
  private static final String ID_XML = "id";
  private static final String ID_KEY = "permissions.hsmSigning.id";
  
  private static final List<ParameterInfo> parameterInfoList = new ArrayList<>();
  private final Set<Permission> permissions = new HashSet<>();
  
  static
  {
    parameterInfoList.add(new ParameterInfo(ID_XML, ID_KEY, "Id"));
  }
}
