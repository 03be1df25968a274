/*
 * Builds a component space that holds a module's palette. Each palette part file is decoded, and
 * its top-level values are copied into one unrestricted folder that serves as the root. make
 * caches one node per module name in a static map. While decoding, values whose type cannot be
 * instantiated are replaced rather than failing the file. The nav methods report a fixed name, the
 * module as parent, and the session ord for every ord.
 */
package com.tridium.sys.module;

import com.tridium.sys.engine.EngineUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.baja.file.BIFile;
import javax.baja.io.ValueDocDecoder;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.PasswordEncodingContext;
import javax.baja.space.BComponentSpace;
import javax.baja.space.Mark;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BModule;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BNameMap;
import javax.baja.util.BUnrestrictedFolder;

/**
 * BModulePaletteNode is used to store palette information of a module.
 * The component space holds the palette content decoded from the
 * module's palette part files.
 */
@NiagaraType
@NiagaraSlots
public class BModulePaletteNode
  extends BComponentSpace
{

  /*-
  class BModulePaletteNode
  {
    properties
    {
    }

  }
  -*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.sys.module.BModulePaletteNode(2979906276)1.0$ @*/

  //region Slots
  //endregion Slots


/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
//@formatter:on

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModulePaletteNode.class);

  /**
   * Palette nodes are cached, one per module name.
   */
  public static BModulePaletteNode make(BModule module, BIFile[] modulePartFiles, BOrd ordInSession)
  {
    // Keyed by module name only: a later call for the same module returns the first node and
    // ignores its own part files and ord.
    if (modulePaletteNodes.containsKey(module.getModuleName()))
      return modulePaletteNodes.get(module.getModuleName());

    BModulePaletteNode node =  new BModulePaletteNode(module, modulePartFiles,ordInSession);
    modulePaletteNodes.put(module.getModuleName(), node);
    return node;
  }

  private BModulePaletteNode(BModule module, BIFile[] modulePartFiles, BOrd ordInSession)
  {
    super("module.palette", null, ordInSession);
    this.module = module;
    BComponent palette;
    setRootComponent(palette = new BUnrestrictedFolder());
    BComponent params = new BComponent();
    // These copy parameters are created once and passed to every Mark.copyTo call below.
    params.add("exact", BBoolean.TRUE);

    for( BIFile partFile : modulePartFiles )
    {
      try(ValueDocDecoder decoder = new ValueDocDecoder(partFile))
      {
        // The previous resolver is captured so the wrapper can delegate module loading unchanged
        // and intercept only failures in instance creation.
        ValueDocDecoder.ITypeResolver oldResolver = decoder.getTypeResolver();
        decoder.setTypeResolver(new ValueDocDecoder.ITypeResolver()
        {
          @Override
          public BModule loadModule(ValueDocDecoder decoder, BComplex parent, String propName, String moduleName, String typeName)
          {
            return oldResolver.loadModule(decoder, parent, propName, moduleName, typeName);
          }

          @Override
          public BValue newInstance(ValueDocDecoder decoder, BComplex parent, String propName, Property currentKid, String kidTypeName)
          {
            try
            {
              return oldResolver.newInstance(decoder, parent, propName, currentKid, kidTypeName);
            }
            catch (Throwable t)
            {
              // A value whose type cannot be instantiated is replaced with
              // BString.DEFAULT so the rest of the palette can still be decoded.
              return BString.DEFAULT;
            }
          }
        });

        BValue document = decoder.decodeDocument();

        if (document instanceof BComponent)
        {
          BComponent root = (BComponent)document;
          // The decoded root is mounted in a temporary space with the ord "foo:" and its links are
          // activated before its properties are copied into the palette.
          BComponentSpace space = new BComponentSpace("foo", null, BOrd.make("foo:"));
          space.setRootComponent(root);
          EngineUtil.activateLinks(root);

          ArrayList<BObject> values = new ArrayList<>();
          ArrayList<String> names = new ArrayList<>();
          for(SlotCursor<Property> propsCursor = root.getProperties(); propsCursor.next();)
          {
            String propName = propsCursor.property().getName();
            BValue val = propsCursor.get();
            // A displayNames property that holds a BNameMap is skipped, so the part file's
            // display-name map is not copied into the palette.
            if( "displayNames".equals(propName) && val.getType().is(BNameMap.TYPE))
            {
              continue;
            }
            values.add(val);
            names.add(propName);
          }

          // A root with no remaining properties adds nothing; the Mark pairs values[i] with
          // names[i], so both lists must stay the same length and order.
          if( !values.isEmpty() )
          {
            Mark mark = new Mark(values.toArray(new BObject[values.size()]), names.toArray(new String[names.size()]));
            mark.copyTo(palette, params, null);
          }
        }
        else
        {
          // A decoded document that is not a component is added directly under the palette root,
          // with a null name argument.
          palette.add(null, document);
        }
      }
      catch (RuntimeException re)
      {
        // Runtime exceptions propagate unchanged, and checked exceptions from decoding or closing
        // are wrapped. Either way, one failing part file aborts construction of the whole node,
        // and nothing is put in the cache.
        throw re;
      }
      catch (Exception ex)
      {
        throw new BajaRuntimeException(ex);
      }
    }
  }

  @Override
  public String getNavName()
  {
    return "module.palette";
  }

  @Override
  public String getNavDisplayName(Context cx)
  {
    return getNavName();
  }

  @Override
  public String getNavDescription(Context cx)
  {
    return getNavName();
  }

  @Override
  public BINavNode getNavParent()
  {
    return module;
  }

  @Override
  public BOrd getNavOrd()
  {
    // The nav, host and absolute ords all return the session ord given at construction.
    return getOrdInSession();
  }

  @Override
  public BOrd getOrdInHost()
  {
    return getOrdInSession();
  }

  @Override
  public BOrd getAbsoluteOrd()
  {
    return getOrdInSession();
  }

  @Override
  public BIcon getNavIcon()
  {
    return getIcon();
  }
    
  @Override public Context getEncodingContext(Context base)
  {
    return PasswordEncodingContext.updateForNone(base);
  }  

  @Override
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("palette.png");

  private final BModule module;
  /**
   * One entry per module name, never removed; a plain HashMap with no synchronization.
   */
  private static Map<String, BModulePaletteNode> modulePaletteNodes=new HashMap<>();
}
