/*
 * Renders an HTML spy page that lists, for each installed module declaring Niagara permissions,
 * the permission groups the policy grants to that module's code source. Creating the page demands
 * the VIEW_NIAGARA_POLICY permission whenever a security manager is installed. write emits a
 * stylesheet and then a two-column table with one block of rows per module. Each group cell is
 * filled by writeGroupDescription, which calls getIcon to pick a colored marker for the risk
 * level. Localized labels come from the bajaLex field, which write creates before any helper reads
 * it.
 */
package com.tridium.security;

import com.tridium.nre.security.NiagaraBasicPermission;
import com.tridium.nre.security.policy.NiagaraPermissionGroup;
import com.tridium.nre.security.policy.NiagaraPolicyUtil;
import com.tridium.sys.module.DefaultModulesFileManager;
import com.tridium.sys.module.ManagedModuleFile;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Set;

import javax.baja.spy.Spy;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Sys;
import javax.baja.util.Lexicon;

public final class PolicySpy
  extends Spy
{

  public PolicySpy()
  {
    // The check runs in the constructor, so without the permission the spy cannot be built at all
    // and the constructor throws SecurityException.
    SecurityManager sm = System.getSecurityManager();
    if (sm != null) sm.checkPermission(new NiagaraBasicPermission("VIEW_NIAGARA_POLICY"));
  }

  public String getTitle() { return "Policy Information"; }

  public void write(SpyWriter out)
    throws Exception
  {
    // The lexicon is made on the first write and then reused; writeGroupDescription reads bajaLex,
    // so it must only be called after this line.
    if (bajaLex == null) bajaLex = Lexicon.make("baja");
    DefaultModulesFileManager.ModuleFileSet modules = ((DefaultModulesFileManager) DefaultModulesFileManager.get().get()).init(false);

    out.w("<style type=\"text/css\">");
    out.w(".table {border-collapse: collapse; border-bottom: 1px solid #adb2b8;}");
    out.w(".table, .th, .tdMod, .td {text-align:left; padding:3px 8px;}");
    out.w(".th, .tdMod {background-color:#848b95; color:white; white-space: nowrap;}");
    out.w(".tdMod {vertical-align:top;}");
    out.w(".topRow {color: #3b3f44; border-top:1px solid #adb2b8;}");
    out.w(".innerRow {color: #3b3f44; border-top:1px solid #e4e5e7;}");
    out.w(".td:hover {background-color: #f1f2f3;}");

    // The moreInfoText rules build a hover tooltip: the inner span stays hidden until its outer
    // span is hovered, then shows as an absolutely positioned 450px box.
    out.w(".moreInfo { display:inline; text-decoration: underline;}");
    out.w(".moreInfoText span { display:none; color: #535960;}");
    out.w(".moreInfoText:hover span { z-index: 1; display:block;" +
      " position:absolute; width:450px; margin:0px; padding:10px;" +
      " color:white; font-weight:normal;"+
      " background:#848b95; text-align:left; border:1px solid #6b727b;}");

    out.w(".innerTableHeader { vertical-align: top; text-align: right;" +
        " padding: 0px 10px 0px 0px;  white-space: nowrap;}");
    out.w(".innerTableData { vertical-align: top;}");
    out.w("</style>");

    out.w("<table class=\"table\">");
    out.w("<tr class=\"tr\">");
    out.w("<th class=\"th\">").safe(bajaLex.get("permissions.policySpy.moduleColumnName")).w("</th>");
    out.w("<th class=\"th\">").safe(bajaLex.get("permissions.policySpy.permissionColumn")).w("</th>");
    out.w("</tr>");

    for (ManagedModuleFile module : modules)
    {
      // Modules that declare no Niagara permissions get no row at all.
      if (module.hasNiagaraPermissions())
      {
        Sys.loadModule(module.getModuleName());
        String moduleUrl;
        // The canonicalized code source path is the key used to look up the module's groups; a
        // module whose path cannot be canonicalized is skipped without a row.
        try { moduleUrl = NiagaraPolicyUtil.canonicalizeCodeSource(module.getFile().getPath()); }
        catch (IOException e) { continue; }

        // doPrivileged runs the lookup with this class's own permissions, so callers further up
        // the stack do not need the policy-reading rights.
        Set<NiagaraPermissionGroup> groups = AccessController.doPrivileged((PrivilegedAction<Set<NiagaraPermissionGroup>>) () -> NiagaraPolicyUtil.getAllPermissionGroups(moduleUrl));
        if (!groups.isEmpty())
        {
          boolean firstRow = true;

          out.w("<tr class=\"topRow\">");
          // rowspan makes the module cell span every group row; with 3 groups, this row holds the
          // module cell and the first group, and the loop opens two more rows.
          out.w("<td class=\"tdMod\" rowspan=\"" + groups.size() + "\">" + module.getModulePartName() + "</td>");


          for (NiagaraPermissionGroup group : groups)
          {
            // The first group reuses the topRow opened above; each later group opens its own
            // innerRow so that only module boundaries get the darker top border.
            if (!firstRow) out.w("<tr class=\"innerRow\">");
            firstRow = false;
            out.w("<td class=\"td\">");
            writeGroupDescription(out, group);
            out.w("</td>");
            out.w("</tr>");
          }
        }
      }
    }
    out.w("</table>");
    out.flush();
  }

  private void writeGroupDescription(SpyWriter out, NiagaraPermissionGroup group)
  {
    out.w("<table style=\"padding:0; border-spacing:0;\">");
    out.w("<tr><td class=\"innerTableHeader\">").safe(bajaLex.get("permissions.type")).w("</td>");
    out.w("<td class=\"innerTableData\">").safe(group.getType()).w("</td></tr>");
    out.w("<tr><td class=\"innerTableHeader\">").safe(bajaLex.get("permissions.purpose")).w("</td>");
    out.w("<td class=\"innerTableData\">").safe(group.getPurpose()).w("</td></tr>");
    out.w("<tr><td class=\"innerTableHeader\">").safe(bajaLex.get("permissions.params")).w("</td>");
    out.w("<td class=\"innerTableData\">").safe(group.getParameters()).w("</td></tr>");
    out.w("<tr><td class=\"innerTableHeader\">").safe(bajaLex.get("permissions.riskLevel")).w("</td>");
    // The risk level cell shows the icon, then the localized level, then a "more info" link whose
    // hover text is the group's risk description.
    out.w("<td class=\"innerTableData\">").w(getIcon(group.getRiskLevel())).safe(" "+group.getLocalizedRiskLevel());
    out.w(" (<div class=\"moreInfo\">");
    out.w("<span class=\"moreInfoText\">" + bajaLex.get("permissions.policySpy.moreInfo") + "<span>").safe(group.getRiskDescription());
    out.w("</span></span>");
    out.w("</div>)");
    out.w("</td></tr>");

    out.w("</table>");
  }

  /**
   * MILD, MODERATE and SEVERE map to green, gold and red icons; any other value falls back to the
   * gold moderate icon.
   */
  private String getIcon(NiagaraPermissionGroup.RiskLevel riskLevel)
  {
    switch (riskLevel)
    {
      case MILD:
        return mildIcon;
      case MODERATE:
        return moderateIcon;
      case SEVERE:
        return severeIcon;
    }
    return moderateIcon;
  }

  /**
   * Package-private and null until the first write call.
   */
  Lexicon bajaLex;


  static final String mildIcon="<img height=\"13px\" width=\"13px\" src=\"module://icons/x16/shapes/circleGreen.png\"/>";
  static final String moderateIcon="<img height=\"13px\" width=\"13px\" src=\"module://icons/x16/shapes/circleGold.png\"/>";
  static final String severeIcon="<img height=\"13px\" width=\"13px\" src=\"module://icons/x16/shapes/circleRed.png\"/>";

}
