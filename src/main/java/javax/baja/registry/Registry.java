package javax.baja.registry;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.sys.BModule;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Version;

/**
 * Registry answers queries about the installed modules, types,
 * agents, definitions, file extensions, ord schemes and lexicons.
 */
public interface Registry
{
  /**
   * Get all installed module parts.
   */
  public ModuleInfo[] getModules();

  /**
   * Get the module with the given part name.
   */
  public ModuleInfo moduleForDependency(String modulePartName);

  /**
   * Get the module part of the name and profile.
   */
  public ModuleInfo getModule(String moduleName, RuntimeProfile profile);

  /**
   * Get the parts of the named module.
   */
  public ModuleInfo[] getModules(String moduleName);

  /**
   * Get all installed types.
   */
  public TypeInfo[] getTypes();

  /**
   * Get the types which extend the given type.
   */
  public TypeInfo[] getTypes(TypeInfo t);

  /**
   * Get the concrete types which extend the given type.
   */
  public TypeInfo[] getConcreteTypes(TypeInfo t);

  /**
   * Get a type by its type spec or throw TypeNotFoundException.
   */
  public TypeInfo getType(String typeSpec);

  /**
   * Get the names of all definitions.
   */
  public String[] getDefs();

  /**
   * Get the values of the definitions whose name starts with name.
   */
  public String[] getDefs(String name);

  /**
   * Get the value of a definition, or null.
   */
  public String getDef(String name);

  /**
   * Get the value of a definition, or the fallback.
   */
  public String getDef(String name, String fallback);

  /**
   * Get the agents of the type and its super types.
   */
  public AgentList getAgents(TypeInfo t);

  /**
   * Get the agents declared on the type itself.
   */
  public AgentList getSpecificAgents(TypeInfo t);

  /**
   * Is a an agent of t or of one of its super types.
   */
  public boolean isAgent(TypeInfo a, TypeInfo t);

  /**
   * Is a declared as an agent on t itself.
   */
  public boolean isSpecificAgent(TypeInfo a, TypeInfo t);

  /**
   * Get the adapter types converting from one type to another.
   */
  public TypeInfo[] getAdapters(TypeInfo from, TypeInfo to);

  /**
   * Get all registered file extensions.
   */
  public String[] getFileExtensions();

  /**
   * Get the extensions whose file type is the type or extends it.
   */
  public String[] getFileExtensions(TypeInfo t);

  /**
   * Get the file type of the extension, or null.
   */
  public TypeInfo getFileTypeForExtension(String ext);

  /**
   * Get the ids of the installed ord schemes.
   */
  public String[] getOrdSchemes();

  /**
   * Get the ord scheme type of the id or throw RegistryException.
   */
  public TypeInfo getOrdScheme(String schemeId);

  /**
   * Get the ord scheme type of the id, or null.
   */
  public TypeInfo findOrdScheme(String schemeId);

  /**
   * Is an ord scheme installed for the id.
   */
  public boolean isOrdScheme(String schemeId);

  /**
   * Get all installed lexicons.
   */
  public LexiconInfo[] getLexicons();

  /**
   * Get the lexicons of the module.
   */
  public LexiconInfo[] getLexicons(String moduleName);

  /**
   * Get the lexicons of the module in the language.
   */
  public LexiconInfo[] getLexicons(String moduleName, String language);

  /**
   * Get the lexicon of the module, language and container part, or null.
   */
  public LexiconInfo getLexicon(String moduleName, String language, String container, String containerProfile);

  /**
   * Synthesize a transient type.
   */
  public Type synthesizeType(BTypeSpec typeSpec, String className, TypeInfo superType,
                             TypeInfo[] interfaceTypes, AgentInfo[] agentOnTypes,
                             boolean isAbstract, boolean isFinal);

  /**
   * Synthesize a transient module for synthesized types.
   */
  public BModule synthesizeModule(String moduleName, Version bajaVersion, String vendor,
                                  Version vendorVersion, String description);
}
