/*
 * Holds the registry's metadata for one type and encodes it to and from the registry database's
 * binary stream. Type references in the stream are short ids that index `db.types`, so that array
 * must already hold an instance for every id a record mentions before `read` runs; -1 stands for a
 * null reference. `is` lists the types this one is assignable to; `is(...)` checks membership in
 * it, and `getAgents` walks it to collect agents. The agent info, lexicon and friendly name are
 * computed on first use and cached in fields.
 */
package com.tridium.sys.registry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Modifier;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.agent.BIAgent;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.nre.util.TextUtil;
import javax.baja.registry.RegistryException;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;

/**
 * Implementation of TypeInfo.
 */
public class NTypeInfo
  implements TypeInfo
{

  public NTypeInfo(int id,
                   BTypeSpec typeSpec,
                   RuntimeProfile profile)
  {
    this.id       = id;
    this.typeSpec = typeSpec;
    this.profile = profile;
  }

//////////////////////////////////////////////////////////////////////////
// TypeInfo Interface
//////////////////////////////////////////////////////////////////////////

  public final RuntimeProfile getRuntimeProfile() { return profile; }

  public final String getModuleName()          { return typeSpec.getModuleName(); }
  public final String getTypeName()            { return typeSpec.getTypeName();   }
  public final BTypeSpec getTypeSpec()         { return typeSpec; }

  public final BObject getInstance()           { return typeSpec.getInstance(); }

  public final TypeInfo getSuperType()         { return superType; }
  /**
   * Returns a clone, so callers can reorder or overwrite the returned array without touching the
   * stored interfaces.
   */
  public final TypeInfo[] getInterfaces()      { return (TypeInfo[])interfaces.clone(); }

  public final boolean isAbstract()            { return Modifier.isAbstract(modifiers);  }
  public final boolean isFinal()               { return Modifier.isFinal(modifiers); }
  public final boolean isInterface()           { return Modifier.isInterface(modifiers); }
  public final boolean isTransient()           { return isTransientType; }

  public final String getTypeClassName()       { return className; }

  public final AgentInfo getAgentInfo()
  {
    // Agent info is built on the first call and cached. A type outside `BIAgent` gets a
    // RegistryException instead, and nothing is cached for it.
    if (agentInfo == null)
    {
      if (!is(BIAgent.TYPE)) throw new RegistryException("Type \"" + this + "\" is not baja:Agent");
      agentInfo = new NAgentInfo(this);
    }
    return agentInfo;
  }

  public final AgentList getAgents()
  {
    NAgentList list = new NAgentList();
    // Walks `is` from the last entry back to the first. For each type it adds the agent info of
    // every agent declared on it, so agents follow the reverse order of `is`.
    for (int i=is.length-1; i>=0; --i)
    {
      NTypeInfo x = is[i];
      for (NAgentOnInfo xa : x.agents)
      {
        list.add(xa.on.getAgentInfo());
      }
    }
    return list;
  }

//////////////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////////////

  public final boolean is(TypeInfo typeInfo)
  {
    for (TypeInfo isInfo : is)
    {
      // Matching goes through `equals`, so two infos with the same type spec count as the same
      // type.
      if (isInfo.equals(typeInfo)) return true;
    }
    return false;
  }

  public final boolean is(Type type)
  {
    return is(type.getTypeInfo());
  }

//////////////////////////////////////////////////////////////////////////
// Object
//////////////////////////////////////////////////////////////////////////

  public final int hashCode()
  {
    // Hashes the spec's string form, while `equals` compares the spec objects themselves.
    return toString().hashCode();
  }

  public final boolean equals(Object obj)
  {
    return (obj instanceof NTypeInfo) && typeSpec.equals(((NTypeInfo)obj).typeSpec);
  }

  public final String toString()
  {
    return typeSpec.toString(null);
  }

//////////////////////////////////////////////////////////////////////////
// NTypeInfo
//////////////////////////////////////////////////////////////////////////

  public Lexicon getLexicon(Context cx)
  {
    // With no context, one lexicon is cached and rebuilt only when the system language changes. A
    // non-null context builds a fresh lexicon on every call and never touches the cache.
    if (cx == null)
    {
      if (lexicon == null || !lexicon.language.equals(Sys.getLanguage()))
      {
        lexicon = Lexicon.make(getModuleName());
      }
      return lexicon;
    }
    else
    {
      return Lexicon.make(getModuleName(), cx);
    }
  }

  public String getDisplayName(Context cx)
  {
    // For a type named Foo this looks up the key "Foo.displayName". If the key is missing, a
    // friendly form of the type name is computed once and cached.
    String n = getLexicon(cx).get(getTypeName() + ".displayName");
    if (n != null) return n;
    if (friendlyTypeName == null) friendlyTypeName = TextUtil.toFriendly(getTypeName());
    return friendlyTypeName;
  }

  public BIcon getIcon(Context cx)
  {
    // Looks up "<typeName>.icon" first and recurses up the superclass chain when the key is
    // missing. It returns null when no ancestor defines an icon either.
    String ordList = getLexicon(cx).get(getTypeName() + ".icon");
    if (ordList != null) return BIcon.make(ordList);
    TypeInfo superType = getSuperType();
    if (superType != null) return superType.getIcon(cx);
    return null;
  }

//////////////////////////////////////////////////////////////////////////
// Encoding
//////////////////////////////////////////////////////////////////////////

  /**
   * Read off disk.
   */
  void read(RegistryDatabase db, DataInputStream in)
    throws Exception
  {
    // Fields are read in exactly the order `write` emits them; changing one method without the
    // other misaligns every later field.
    typeSpec        = BTypeSpec.make(in.readUTF());
    modifiers       = in.readUnsignedShort();
    className       = in.readUTF();
    superType       = readType(db, in);
    interfaces      = readTypes(db, in);
    agents      = readAgentTypes(db, in);
    is              = readTypes(db, in);
    // A boolean flag tells whether serialized agent info follows. It is true only when `write`
    // found `agentInfo` set.
    if (in.readBoolean())
    {
      agentInfo = new NAgentInfo(this);
      agentInfo.read(db, in);
    }
    // The profile is stored as the enum constant's name, so `valueOf` fails on a name that is not
    // a `RuntimeProfile` constant.
    profile = RuntimeProfile.valueOf(in.readUTF());
  }

  /**
   * Write to disk.
   */
  void write(RegistryDatabase db, DataOutputStream out)
    throws Exception
  {
    out.writeUTF(typeSpec.encodeToString());
    out.writeShort(modifiers);
    out.writeUTF(className);
    writeType(db, out, superType);
    writeTypes(db, out, interfaces);
    writeAgentTypes(db, out, agents);
    writeTypes(db, out, is);
    if (agentInfo == null)
    {
      out.writeBoolean(false);
    }
    else
    {
      out.writeBoolean(true);
      agentInfo.write(db, out);
    }
    out.writeUTF(profile.name());
  }

  /**
   * Read a type reference.
   */
  static NTypeInfo readType(RegistryDatabase db, DataInputStream in)
    throws Exception
  {
    // A negative id means the reference was null when written.
    int id = in.readShort();
    if (id < 0) return null;
    return db.types[id];
  }

  /**
   * Write a type reference.
   */
  static void writeType(RegistryDatabase db, DataOutputStream out, NTypeInfo type)
    throws Exception
  {
    if (type == null)
      out.writeShort(-1);
    else
      out.writeShort(type.id);
  }

  /**
   * Read an array of type references.
   */
  static NTypeInfo[] readTypes(RegistryDatabase db, DataInputStream in)
    throws Exception
  {
    int len = in.readUnsignedShort();
    // An empty list comes back as the shared `noTypes` array rather than a new one.
    if (len == 0) return noTypes;
    NTypeInfo[] types = new NTypeInfo[len];
    for (int i=0; i<len; ++i)
      types[i] = db.types[in.readShort()];
    return types;
  }

  /**
   * Write an array of type references.
   */
  static void writeTypes(RegistryDatabase db, DataOutputStream out, NTypeInfo[] types)
    throws Exception
  {
    int len = types.length;
    out.writeShort(len);
    for (NTypeInfo type : types)
    {
      // Each entry is written as the referenced type's `id`, the same index `readTypes` uses into
      // `db.types`.
      out.writeShort(type.id);
    }
  }

  /**
   * Read array of agent types.
   */
  static NAgentOnInfo[] readAgentTypes(RegistryDatabase db, DataInputStream in)
    throws Exception
  {
    int len = in.readUnsignedShort();
    if (len == 0) return noAgents;
    NAgentOnInfo[] types = new NAgentOnInfo[len];
    for (int i=0; i<len; ++i)
    {
      types[i] = new NAgentOnInfo();
      types[i].on = db.types[in.readShort()];
      // The match string follows only when its flag is true. Because `hasMatch` treats empty like
      // null, an empty match is written as absent and reads back as null.
      if (in.readBoolean())
      {
        types[i].match = in.readUTF();
      }
    }
    return types;
  }

  /**
   * Write an array of agent types.
   */
  static void writeAgentTypes(RegistryDatabase db, DataOutputStream out, NAgentOnInfo[] types)
    throws Exception
  {
    int len = types.length;
    out.writeShort(len);
    for (NAgentOnInfo type : types)
    {
      out.writeShort(type.on.id);
      out.writeBoolean(type.hasMatch());
      if (type.hasMatch())
      {
        out.writeUTF(type.match);
      }
    }
  }

//////////////////////////////////////////////////////////////////////////
// Inner Class
//////////////////////////////////////////////////////////////////////////

  /**
   * Structure for information about an agent declared on a type
   */
  static class NAgentOnInfo
  {
    /**
     * Default constructor.
     */
    public NAgentOnInfo() {}

    /**
     * Constructor.
     */
    public NAgentOnInfo(NTypeInfo on, String match)
    {
      this.on = on;
      this.match = match;
    }

    /**
     * Does this instance have a defined match string.
     *
     * @return true if the match string is defined, otherwise false.
     */
    public boolean hasMatch()
    {
      return (match != null) && !match.isEmpty();
    }

    /**
     * The agent type declared on the owning type.
     */
    NTypeInfo on;
    /**
     * Optional match string; null or empty means none.
     */
    String match;
  }

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  static final NTypeInfo[] noTypes = new NTypeInfo[0];
  static final NAgentOnInfo[] noAgents = new NAgentOnInfo[0];

  /**
   * Index of this type in `db.types`; the stream uses it to refer to this type.
   */
  int              id;
  BTypeSpec        typeSpec;
  int              modifiers        = 0;
  String           className        = null;
  /**
   * Set by the constructor's callers for synthesized types; it is not part of the binary encoding.
   */
  boolean          isTransientType  = false;
  NAgentInfo       agentInfo        = null;
  NTypeInfo        superType        = null;
  NTypeInfo[]      interfaces       = noTypes;
  NAgentOnInfo[]   agents           = noAgents;
  NTypeInfo[]      is               = noTypes;
  /**
   * Not read or written by the encoding methods here. `NRegistry.rebuild` checks it to warn about
   * types that declare agents without implementing `BIAgent`.
   */
  NTypeInfo[]      agentOn          = noTypes;
  Lexicon          lexicon          = null;
  String           friendlyTypeName = null;
  RuntimeProfile profile;
}
