package javax.baja.registry;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * TypeInfo is the registry's view of an installed type, known
 * without loading its class.
 */
public interface TypeInfo
{
  /**
   * Get the runtime profile of the module part declaring the type.
   */
  public RuntimeProfile getRuntimeProfile();

  /**
   * Get the name of the module declaring the type.
   */
  public String getModuleName();

  /**
   * Get the type name within its module.
   */
  public String getTypeName();

  /**
   * Get the type spec "module:TypeName".
   */
  public BTypeSpec getTypeSpec();

  /**
   * Get an instance of the type (loads its class).
   */
  public BObject getInstance();

  /**
   * Get the super class type, or null.
   */
  public TypeInfo getSuperType();

  /**
   * Get the interface types the type directly implements.
   */
  public TypeInfo[] getInterfaces();

  /**
   * Is the type abstract.
   */
  public boolean isAbstract();

  /**
   * Is the type final.
   */
  public boolean isFinal();

  /**
   * Is the type an interface.
   */
  public boolean isInterface();

  /**
   * Is the type synthesized at run time.
   */
  public boolean isTransient();

  /**
   * Get the name of the Java class implementing the type.
   */
  public String getTypeClassName();

  /**
   * Get the agent info of this type; it must be an agent.
   */
  public AgentInfo getAgentInfo();

  /**
   * Get the agents registered on this type and its super types.
   */
  public AgentList getAgents();

  /**
   * Is this type the given type or does it extend it.
   */
  public boolean is(TypeInfo typeInfo);

  /**
   * Is this type the given type or does it extend it.
   */
  public boolean is(Type type);

  /**
   * Get the display name of the type.
   */
  public String getDisplayName(Context cx);

  /**
   * Get the icon of the type.
   */
  public BIcon getIcon(Context cx);
}
