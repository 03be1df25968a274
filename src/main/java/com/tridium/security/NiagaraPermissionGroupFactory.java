/*
 * Turns the permission-group block of a module's XML into NiagaraPermissionGroup instances. init
 * must run first: it hands every type's DUMMY prototype to BasePermissionGroup, and
 * createNiagaraPermissionGroup refuses any type that
 * NiagaraPermissionGroup.getPermissionGroupForType does not know. doParseElement reads each
 * req-permission or opt-permission child, builds its purpose key, flags and parameters, creates
 * the group through the type switch, and checks module signing. The static parse entry points
 * delegate to the single INSTANCE.
 */
package com.tridium.security;

import com.tridium.nre.security.policy.ICodeSourceInfo;
import com.tridium.nre.security.policy.NiagaraPermissionGroup;
import com.tridium.nre.security.policy.NiagaraPolicy;
import com.tridium.nre.security.policy.ParsingException;
import com.tridium.nre.security.policy.XmlPolicyParser;
import com.tridium.sys.module.NModule;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;

import javax.baja.xml.XElem;

public final class NiagaraPermissionGroupFactory extends XmlPolicyParser<NiagaraPermissionGroup>
{
  private NiagaraPermissionGroupFactory()
  {
  }

  /**
   * Maps each group's TYPE string to its DUMMY; a new group type needs an entry here and a case in
   * createNiagaraPermissionGroup.
   */
  public static void init()
  {
    Map<String, NiagaraPermissionGroup> groupTypeMap = new HashMap<>();
    groupTypeMap.put(NetworkCommunicationPermissionGroup.TYPE, NetworkCommunicationPermissionGroup.DUMMY);
    groupTypeMap.put(LoggingPermissionGroup.TYPE, LoggingPermissionGroup.DUMMY);
    groupTypeMap.put(SystemPropertyPermissionGroup.TYPE, SystemPropertyPermissionGroup.DUMMY);
    groupTypeMap.put(LoadLibraryPermissionGroup.TYPE, LoadLibraryPermissionGroup.DUMMY);
    groupTypeMap.put(UIPermissionGroup.TYPE, UIPermissionGroup.DUMMY);
    groupTypeMap.put(ShutdownHookPermissionGroup.TYPE, ShutdownHookPermissionGroup.DUMMY);
    groupTypeMap.put(EnvironmentVariablePermissionGroup.TYPE, EnvironmentVariablePermissionGroup.DUMMY);
    groupTypeMap.put(AuthenticationPermissionGroup.TYPE, AuthenticationPermissionGroup.DUMMY);
    groupTypeMap.put(UnauthenticatedAccessPermissionGroup.TYPE, UnauthenticatedAccessPermissionGroup.DUMMY);
    groupTypeMap.put(SetSystemTimePermissionGroup.TYPE, SetSystemTimePermissionGroup.DUMMY);
    groupTypeMap.put(SetIOPermissionGroup.TYPE, SetIOPermissionGroup.DUMMY);
    groupTypeMap.put(DiagnosticsPermissionGroup.TYPE, DiagnosticsPermissionGroup.DUMMY);
    groupTypeMap.put(ManageExecutionPermissionGroup.TYPE, ManageExecutionPermissionGroup.DUMMY);
    groupTypeMap.put(BackupsPermissionGroup.TYPE, BackupsPermissionGroup.DUMMY);
    groupTypeMap.put(RuntimeExecPermissionGroup.TYPE, RuntimeExecPermissionGroup.DUMMY);
    groupTypeMap.put(ReflectionPermissionGroup.TYPE, ReflectionPermissionGroup.DUMMY);
    groupTypeMap.put(RenameAndRestartStationPermissionGroup.TYPE, RenameAndRestartStationPermissionGroup.DUMMY);
    groupTypeMap.put(HsmSigningPermissionGroup.TYPE, HsmSigningPermissionGroup.DUMMY);
    groupTypeMap.put(TrustAnchorProviderPermissionGroup.TYPE, TrustAnchorProviderPermissionGroup.DUMMY);
    BasePermissionGroup.initNiagaraPermissionGroupMap(groupTypeMap);
  }

  /**
   * This method attempts to create a new permission group instance associated with the given type.
   *
   * @param type The type of the permission group to be instantiated.
   * @param purposeKey The purpose key associated with the permission group.
   * @param parameters The map of parameters associated with the permission group.
   * @param flags The flags to be associated with the permission group.
   * @return The instantiated Niagara permission group.
   * @throws ParsingException Thrown if the requested permission group type is not <i>null</i> but cannot be found in
   * the list of types registered with this factory class.
   */
  protected static NiagaraPermissionGroup createNiagaraPermissionGroup(String type,
                                                                      String purposeKey,
                                                                      Map<String,String> parameters,
                                                                      EnumSet<NiagaraPermissionGroup.Flags> flags)
    throws ParsingException
  {
    // The English locale keeps upper-casing independent of the default locale, so "logging" always
    // becomes "LOGGING".
    if (NiagaraPermissionGroup.getPermissionGroupForType(type.toUpperCase(Locale.ENGLISH)) == null)
    {
      throw new ParsingException("Unregistered Niagara permission group type <" + type + ">");
    }

    // Each case calls the constructor for that type; only some types take the parameters map, and
    // the others ignore any parameters given.
    switch (type.toUpperCase(Locale.ENGLISH))
    {
      case NetworkCommunicationPermissionGroup.TYPE:
        return new NetworkCommunicationPermissionGroup(purposeKey, flags, parameters);
      case LoggingPermissionGroup.TYPE:
        return new LoggingPermissionGroup(purposeKey, flags);
      case SystemPropertyPermissionGroup.TYPE:
        return new SystemPropertyPermissionGroup(purposeKey, flags, parameters);
      case LoadLibraryPermissionGroup.TYPE:
        return new LoadLibraryPermissionGroup(purposeKey, flags, parameters);
      case UIPermissionGroup.TYPE:
        return new UIPermissionGroup(purposeKey, flags);
      case ShutdownHookPermissionGroup.TYPE:
        return new ShutdownHookPermissionGroup(purposeKey, flags);
      case EnvironmentVariablePermissionGroup.TYPE:
        return new EnvironmentVariablePermissionGroup(purposeKey, flags, parameters);
      case AuthenticationPermissionGroup.TYPE:
        return new AuthenticationPermissionGroup(purposeKey, flags);
      case UnauthenticatedAccessPermissionGroup.TYPE:
        return new UnauthenticatedAccessPermissionGroup(purposeKey, flags);
      case SetSystemTimePermissionGroup.TYPE:
        return new SetSystemTimePermissionGroup(purposeKey, flags);
      case SetIOPermissionGroup.TYPE:
        return new SetIOPermissionGroup(purposeKey, flags);
      case DiagnosticsPermissionGroup.TYPE:
        return new DiagnosticsPermissionGroup(purposeKey, flags);
      case ManageExecutionPermissionGroup.TYPE:
        return new ManageExecutionPermissionGroup(purposeKey, flags);
      case BackupsPermissionGroup.TYPE:
        return new BackupsPermissionGroup(purposeKey, flags, parameters);
      case RuntimeExecPermissionGroup.TYPE:
        return new RuntimeExecPermissionGroup(purposeKey, flags, parameters);
      case ReflectionPermissionGroup.TYPE:
        return new ReflectionPermissionGroup(purposeKey, flags);
      case RenameAndRestartStationPermissionGroup.TYPE:
        return new RenameAndRestartStationPermissionGroup(purposeKey, flags);
      case HsmSigningPermissionGroup.TYPE:
        return new HsmSigningPermissionGroup(purposeKey, flags, parameters);
      case TrustAnchorProviderPermissionGroup.TYPE:
        return new TrustAnchorProviderPermissionGroup(purposeKey, flags);
      default:
        // Reached only when a type is registered but has no case here.
        throw new ParsingException("Unknown Niagara permission group type <" + type + ">");
    }

  }

  public static Set<NiagaraPermissionGroup> parse(NModule module, XElem permissionsBlock, NiagaraPolicy.PolicyType type)
    throws ParsingException
  {
    // Delegates to the base XmlPolicyParser, with INSTANCE supplying doParseElement and the group
    // element name.
    return INSTANCE.doParse(module, permissionsBlock, type);
  }

  public static Set<NiagaraPermissionGroup> parsePermissionGroupXml(ICodeSourceInfo codeSource, XElem elem)
    throws ParsingException
  {
    return INSTANCE.doParseElement(codeSource, elem);
  }

  @Override
  protected String getPermissionsGroupName()
  {
    return GROUP_ELEM;
  }

  @Override
  protected Set<NiagaraPermissionGroup> doParseElement(ICodeSourceInfo codeSource, XElem element)
    throws ParsingException
  {
    // A null element fails at once here rather than later inside the loop.
    Objects.requireNonNull(element);

    if(!element.name().equals(GROUP_ELEM))
    {
      throw new ParsingException("NiagaraPermissionGroup can only parse the <" + GROUP_ELEM + "> element");
    }

    Set<NiagaraPermissionGroup> parsedPermissionGroups = new HashSet<>();

    // Each child is handled on its own, so one bad request does not stop the others.
    for(XElem permissionElem : element.elems())
    {
      String elemName = permissionElem.name();
      if(!elemName.equals(REQ_ELEM) && !elemName.equals(OPT_ELEM))
      {
        logger.warning("Unrecognized element <" + elemName + "> in <" + GROUP_ELEM + ">. Ignoring.");
        // Unknown children are logged and skipped rather than failing the block.
        continue;
      }

      // Every failure inside this block, including a missing name, an unknown type or bad group
      // parameters, is caught below and only that request is dropped.
      try
      {
        // Get the name of the permission group
        XElem nameElem = permissionElem.elem(NAME_ELEM);
        if(nameElem == null)
        {
          throw new ParsingException("Missing element <" + NAME_ELEM + "> for permission group request in module <" +
            codeSource.getUrl() + ">");
        }
        String name = nameElem.string();

        //Determine the purpose key
        XElem purposeElem = permissionElem.elem(PURPOSE_KEY_ELEM);
        if(purposeElem == null)
        {
          throw new ParsingException("Missing element <" + PURPOSE_KEY_ELEM + "> for permission group <" + name +
            "> request in module <" + codeSource.getName() + ">");
        }
        // The module's name is put in front of the purpose key, so purposeKey "net" in module "m"
        // becomes "m:net".
        String purposeKey = codeSource.getName() + ":" + purposeElem.string();

        EnumSet<NiagaraPermissionGroup.Flags> flags = EnumSet.noneOf(NiagaraPermissionGroup.Flags.class);
        // Only req-permission sets REQUIRED; opt-permission requests get no flags.
        boolean required = elemName.equals(REQ_ELEM);
        if(required)
        {
          flags.add(NiagaraPermissionGroup.Flags.REQUIRED);
        }

        XElem parametersElem = permissionElem.elem(PARAMS_ELEM);
        Map<String, String> paramList = new HashMap<>();
        if(parametersElem != null)
        {
          XElem[] params = parametersElem.elems(PARAM_ELEM);
          for(XElem param : params)
          {
            // putIfAbsent returns the earlier value, so a second parameter with the same name is
            // rejected as a duplicate.
            String value = paramList.putIfAbsent(param.get("name"), param.get("value"));
            if(value != null)
            {
              throw new ParsingException("Duplicate parameter <" + param.get("name") +
                "> found for permission group <" + name + "> request in module <" + codeSource.getUrl() + ">");
            }
          }
        }

        NiagaraPermissionGroup group = createNiagaraPermissionGroup(name, purposeKey, paramList, flags);
        // A group that needs a signature is refused for an unsigned code source; the plain
        // Exception here is caught by the handler below.
        if(group.requiresSignature() && !codeSource.isSigned())
        {
          throw new Exception(String.format("Permission group (%s) requires signature but the module (%s) is not " +
                    "signed", group.getType(), codeSource.getName()));
        }
        parsedPermissionGroups.add(group);
      }
      catch (Throwable t)
      {
        logger.warning("Error parsing Niagara permission group XML. Cause is: " + t.getLocalizedMessage() +
          ". Skipping element.");
      }
    }

    // Empty when the block has no valid requests.
    return parsedPermissionGroups;
  }

  /**
   * Single instance behind the static parse and parsePermissionGroupXml entry points.
   */
  private static final NiagaraPermissionGroupFactory INSTANCE = new NiagaraPermissionGroupFactory();

  // XML convenience constants
  public static final String GROUP_ELEM = "niagara-permission-groups";
  /**
   * req-permission and opt-permission differ only in whether the REQUIRED flag is set.
   */
  public static final String REQ_ELEM = "req-permission";
  public static final String OPT_ELEM = "opt-permission";
  public static final String NAME_ELEM = "name";
  public static final String PURPOSE_KEY_ELEM = "purposeKey";
  public static final String PARAMS_ELEM = "parameters";
  public static final String PARAM_ELEM = "parameter";

  private static Logger logger = Logger.getLogger("security.niagaraPolicy.permissions");
}
