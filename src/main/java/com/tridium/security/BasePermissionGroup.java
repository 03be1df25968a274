/*
 * Holds the state shared by the permission groups here: the requesting module, the purpose key,
 * the raw parameters and a risk-description key. It uses these to build localized text from
 * lexicons. Subclasses supply getParameterInfo, which drives how getParameters labels and formats
 * the parameter values.
 */
package com.tridium.security;

import com.tridium.nre.security.policy.NiagaraPermissionGroup;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import javax.baja.util.Lexicon;

public abstract class BasePermissionGroup extends NiagaraPermissionGroup
{
  protected BasePermissionGroup(RiskLevel riskLevel, EnumSet<Flags> flags, String riskDescriptionKey)
  {
    super(riskLevel, flags);
    requestingModuleName = "";
    purposeKey = "";
    parameters = null;
    this.riskDescriptionKey = riskDescriptionKey;
  }

  protected BasePermissionGroup(RiskLevel riskLevel,
                                EnumSet<Flags> flags, 
                                String purposeKey, 
                                Map<String, String> parameters, 
                                String riskDescriptionKey)
  {
    super(riskLevel, flags);

    // purposeKey must contain a colon and is split at the first one. "alarm:purpose.x" gives
    // module "alarm" and key "purpose.x". Without a colon, substring(0, -1) throws
    // StringIndexOutOfBoundsException.
    int index = purposeKey.indexOf(':');
    this.requestingModuleName = purposeKey.substring(0, index);
    this.purposeKey = purposeKey.substring(index + 1);
    this.parameters = parameters;
    this.riskDescriptionKey = riskDescriptionKey;
  }

  @Override
  public String getPurpose()
  {
    // Looks the key up in the requesting module's lexicon, falling back to the key text itself
    // when no entry exists.
    return Lexicon.make(requestingModuleName).get(purposeKey, purposeKey);
  }

  @Override
  public String getParameters()
  {
    // The baja lexicon is created on first use and then shared by every instance through the
    // static field.
    if(bajaLex == null)
    {
      bajaLex = Lexicon.make("baja");
    }

    final List<ParameterInfo> parameterInfoList = getParameterInfo();
    if(parameterInfoList == null) {
      // A null list, as DiagnosticsPermissionGroup returns, yields the localized "None".
      return bajaLex.get(NONE_KEY, "None");
    }

    StringJoiner parameterString = new StringJoiner(" | ", "[ ", " ]");

    int i = 0;
    for(ParameterInfo parameterInfo : parameterInfoList)
    {
      // Each entry becomes a label and its raw value, e.g. "[ Actions: read,write ]" for one
      // parameter; a parameter absent from the map prints as null.
      parameterString.add(bajaLex.get(parameterInfo.lexiconKey, parameterInfo.defaultText) + ": " + 
                              parameters.get(parameterInfo.xmlAttribute));
    }

    return parameterString.toString();
  }

  @Override
  public String getLocalizedRiskLevel()
  {
    if(bajaLex == null)
    {
      bajaLex = Lexicon.make("baja");
    }

    String levelString = getRiskLevel().toString();
    // The key is built from the enum name, e.g. "permissions.riskLevel.SEVERE", and the bare name
    // is the fallback.
    return bajaLex.get("permissions.riskLevel." + levelString, levelString);
  }

  @Override
  public String getRiskDescription()
  {
    if(bajaLex == null)
    {
      bajaLex = Lexicon.make("baja");
    }
    return bajaLex.get(riskDescriptionKey);
  }

  static void initNiagaraPermissionGroupMap(Map<String, NiagaraPermissionGroup> map)
  {
    NiagaraPermissionGroup.initPermissionGroupMap(map);
  }

  public abstract List<ParameterInfo> getParameterInfo();

  public static class ParameterInfo
  {
    public String xmlAttribute;
    public String lexiconKey;
    public String defaultText;

    protected ParameterInfo(String xmlAttribute, String lexiconKey, String defaultText)
    {
      this.xmlAttribute = xmlAttribute;
      this.lexiconKey = lexiconKey;
      this.defaultText = defaultText;
    }
  }

  private final String NONE_KEY = "permissions.params.none";

  protected final String requestingModuleName;
  protected final String purposeKey;
  protected final String riskDescriptionKey;
  protected final Map<String, String> parameters;

  private static Lexicon bajaLex = null;
}
