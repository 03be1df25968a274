/*
 * Expands each Px view in an agent list into extra agents for an editor, an hx export and a PDF
 * export. Their agent types are looked up in the registry once, when the class loads. A type that
 * cannot be resolved stays null, and its agent is then left out. Each agent wraps the view and a
 * sub id, and derives its id, display name and icon from them. It builds the real view object by
 * reflection, through a constructor that takes the view.
 */
package com.tridium.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.agent.BAbstractPxView;
import javax.baja.nre.util.TextUtil;
import javax.baja.registry.TypeInfo;
import javax.baja.security.BPermissions;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.util.Lexicon;

/**
 * PxUtil is a utility class for working with PxViews.
 *
 */
public class PxUtil
{

  /**
   * Explode the px views into their constituent agents such as
   * editor, hx, pdf.  If the px agent type infos
   * are not found in the registry for the editor, hx, pdf,
   * then those agents are skipped.
   */
  public static AgentList explode(AgentList list)
  {
    // The array is a snapshot taken before any insertion, so agents added below are never visited
    // again and the loop ends after the original entries.
    AgentInfo[] agents = list.list();
    // exportIndex counts hx agents already inserted at the front, so they keep view order: with
    // views A then B, the list starts with A's hx agent, then B's.
    for (int i = 0, exportIndex = 0; i < agents.length; ++i)
    {
      AgentInfo agent = agents[i];
      if (agent instanceof BAbstractPxView)
      {
        // Editor and PDF agents are appended at list.size(), so for each view the editor precedes
        // that view's PDF agent.
        BAbstractPxView view = (BAbstractPxView) agent;

        // editor is always at the end
        if (pxEditor != null)
          list.add(list.size(), new PxEditor(view));

        // we want hx exporters at start of list
        if (hxView != null)
        {
          AgentList al = view.getAgents();
          al = al.filter(AgentFilter.is(hxView));
          // The hx agent uses the default agent type among the view's own agents that are hx
          // views, rather than the generic hx type.
          TypeInfo hxExporter = al.getDefault().getAgentType();
          list.add(exportIndex++, new PxHx(view, hxExporter));
        }

        if (pdf != null) list.add(list.size(), new PxPdf(view));
      }
    }
    return list;
  }

  /**
   * Px agent abstract implementation.
   */
  public abstract static class PxAgent implements AgentInfo
  {
    /**
     * subId becomes the suffix of the agent id, the lexicon key and the exporter icon name.
     */
    public PxAgent(BAbstractPxView pxView, String subId, TypeInfo agentType)
    {
      this.pxView    = pxView;
      this.subId     = subId;
      this.agentType = agentType;
    }

    @Override
    public BObject getInstance()
    {
      try
      {
        // The agent type's class must declare a public constructor taking a BAbstractPxView;
        // getConstructor throws otherwise, and that lands in the generic catch below.
        Class<?> type = agentType.getTypeSpec().getResolvedType().getTypeClass();
        Constructor<?> constructor = type.getConstructor(BAbstractPxView.class);
        return (BObject) constructor.newInstance(new Object[] { pxView });
      }
      catch (InvocationTargetException e)
      {
        // A runtime exception thrown inside the constructor is rethrown unchanged; any other cause
        // is wrapped.
        Throwable ex = e.getTargetException();
        if (ex instanceof RuntimeException) throw (RuntimeException)ex;
        throw new BajaRuntimeException(ex);
      }
      catch (RuntimeException e)
      {
        // Without this clause the Exception catch below would print and wrap runtime exceptions
        // too.
        throw e;
      }
      catch (Exception e)
      {
        e.printStackTrace();
        throw new BajaRuntimeException(e);
      }
    }

    public final BAbstractPxView getPxView() { return pxView; }

    @Override
    public final String getAgentId() { return pxView.getName() + "/" + subId; }

    @Override
    public final TypeInfo getAgentType() { return agentType; }

    @Override
    public final String getAppName() { return null; }

    @Override
    public TypeInfo[] getAgentOn() { return emptyTypeInfo; }

    @Override
    public String getDisplayName(Context cx)
    {
      Object[] arg = { pxView.getDisplayName(cx) };
      // The key is px. plus the sub id, for example px.pdf, formatted with the view's display name
      // as its argument.
      return Lexicon.make("baja", cx).getText("px." + subId, arg);
    }

    @Override
    public String toString() { return pxView.getName() + " as " + TextUtil.getClassName(getClass()); }

// Attributes
    BAbstractPxView pxView;
    String subId;
    TypeInfo agentType;
  }

  public static class PxEditor extends PxAgent
  {
    PxEditor(BAbstractPxView pxView)
    {
      super(pxView, "editor", pxEditor);
    }

    @Override
    public BIcon getIcon(Context cx)
    {
      // The view's own icon gets the edit badge overlaid.
      return BIcon.make(pxView.getIcon(), editorBadge);
    }

    @Override
    public BPermissions getRequiredPermissions()
    {
      return BPermissions.adminWrite;
    }
  }

  public static class PxExporter extends PxAgent
  {
    PxExporter(BAbstractPxView pxView, String subId, TypeInfo agentType)
    {
      super(pxView, subId, agentType);
    }

    @Override
    public BIcon getIcon(Context cx)
    {
      // Sub id hx gives files/hx.png.
      return BIcon.std("files/" + subId + ".png");
    }

    @Override
    public BPermissions getRequiredPermissions()
    {
      return pxView.getRequiredPermissions();
    }
  }

  public static class PxHx extends PxExporter
  {
    public PxHx(BAbstractPxView pxView, TypeInfo hxView)
    {
      super(pxView, "hx", hxView);
    }

    public PxHx(BAbstractPxView pxView)
    {
      // Uses the registry's generic hx Px view type instead of one taken from the view's agents.
      super(pxView, "hx", hxPxView);
    }
  }

  public static class PxMobile extends PxExporter
  {
    public PxMobile(BAbstractPxView pxView, TypeInfo mobileView)
    {
      super(pxView, "mobile", mobileView);
    }
  }

  public static class PxPdf extends PxExporter
  {
    public PxPdf(BAbstractPxView pxView)
    {
      super(pxView, "pdf", pdf);
    }
  }

  static TypeInfo typeInfo(String typeSpec)
  {
    // A lookup failure yields null, which explode treats as a missing agent type.
    try { return Sys.getRegistry().getType(typeSpec); } catch(RuntimeException e) { return null; }
  }

  static final TypeInfo pxEditor = typeInfo("pxEditor:PxEditor");
  static final TypeInfo hxView   = typeInfo("hx:HxView");
  static final TypeInfo hxPxView = typeInfo("hx:HxPxView");
  static final TypeInfo pdf      = typeInfo("pdf:PxViewToPdf");

  static TypeInfo[] emptyTypeInfo = new TypeInfo[0];
  static final BIcon editorBadge = BIcon.std("badges/edit.png");
}
