/*
 * Builds the slot tables for a synthetic complex type. mapSlots collects properties, actions and
 * topics in one of two ways: it copies the arrays of a synthetic supertype, or it reflects over
 * the class's slot fields. It then reads the owning module's META-INF/module.xml and applies the
 * property declarations found under this type's element, replacing a property of the same name in
 * place or appending a new one. The finished lists become the slots, properties, actions and
 * topics arrays. makeType wraps them in a SyntheticComplexType, and generateSlotMapClass chooses
 * the per-instance slot map by whether the class is a component.
 */
package com.tridium.sys.schema;

import com.tridium.sys.Nre;
import com.tridium.sys.module.ModuleManager;
import com.tridium.sys.module.NModule;
import com.tridium.util.jar.ModuleEntry;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.baja.io.BIEncodable;
import javax.baja.io.ValueDocDecoder;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.ModuleException;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

public class SyntheticComplexIntrospector
  extends ComplexIntrospector
{
  public SyntheticComplexIntrospector(int typeId, Class cls)
  {
    super(typeId, cls);
  }

  protected void mapSlots()
    throws Exception
  {

    // The module manager is fetched inside doPrivileged, so the lookup runs with this code's own
    // permissions rather than its callers'. The module that owns cls is then taken from it.
    final NModule nmodule = AccessController.doPrivileged(
            new PrivilegedAction<ModuleManager>(){
                                            public ModuleManager run() {
                                                return Nre.getModuleManager();
                                            }
                                          }
      )
    .getModuleForClass(cls);


    // Slots are gathered in lists because the module.xml pass may replace or append entries. They
    // are turned into arrays only at the end of this method.
    List<Slot>     slotList     = new ArrayList<Slot>();
    List<Property> propertyList = new ArrayList<Property>();
    List<Action>   actionList   = new ArrayList<Action>();
    List<Topic>    topicList    = new ArrayList<Topic>();

    //  If the supertype is a synthetic type, then just inherit the slots from the super

    ComplexType superType = (ComplexType)cls.getSuperclass().getField("TYPE").get(null);
    // A synthetic supertype's arrays are copied whole, and this class's own fields are not
    // reflected. Every inherited slot keeps the index it had in the supertype.
    if (superType instanceof SyntheticComplexType)
    {
      SyntheticComplexType superSynthType = (SyntheticComplexType)superType;
      slotList.addAll(Arrays.asList(superSynthType.slots));
      propertyList.addAll(Arrays.asList(superSynthType.properties));
      actionList.addAll(Arrays.asList(superSynthType.actions));
      topicList.addAll(Arrays.asList(superSynthType.topics));
    }
    else
    {
      Field[] fields = resolveFields();
      for (int i=0; i<fields.length; ++i)
      {
        Field field = fields[i];
        // Null entries from resolveFields are skipped and take no slot index.
        if (field != null)
        {
          Class type = field.getType();
          NSlot slot = null;
          try
          {
            // The field's declared type is compared by identity with the slot classes. A field of
            // any other type produces no slot.
            if (type == propertyClass)
            {
              NProperty prop = mapProperty((NProperty)getSlotField(field));
              propertyList.add(prop);
              slot = prop;
            }
            else if (type == actionClass)
            {
              NAction action = mapAction((NAction)getSlotField(field));
              actionList.add(action);
              slot = action;
            }
            else if (type == topicClass)
            {
              NTopic topic = mapTopic((NTopic)getSlotField(field));
              topicList.add(topic);
              slot = topic;
            }
          }
          catch (Exception e)
          {
            // The offending field is logged before rethrowing, so any mapping failure aborts the
            // whole introspection.
            err("" + field);
            throw e;
          }
          if (slot != null)
          {
            // The index is the slot's position in slotList. Only mapped slots receive one, so
            // indexes stay dense, e.g. property, ignored field, action gives indexes 0 and 1.
            slot.index = slotList.size();
            slotList.add(slot);
          }
        }
      }
    }


    // Without a module file the reflected or inherited slots are used unchanged.
    if ( nmodule.moduleFile != null )
    {
      // Override properties via module.xml..
      ModuleEntry entry = nmodule.moduleFile.getJarEntry("META-INF/module.xml");
      // The upper-case path is tried first, then the lower-case one. If neither entry exists, a
      // ModuleException is thrown.
      if ( entry == null )
      {
        entry = nmodule.moduleFile.getJarEntry("meta-inf/module.xml");
      }
      if ( entry == null )
      {
        throw new ModuleException("Module missing META-INF/module.xml: " +
                                  nmodule.moduleFile.getFile());
      }

      XElem manifest = XParser.make(new BufferedInputStream(entry.getInputStream())).parse();
      if (manifest.elem("types") != null)
      {
        // For each type in this module
        XElem[] types = manifest.elem("types").elems("type");
        // The test i - types.length < 0 behaves as i < types.length for these non-negative counts.
        for (int i=0; i-types.length<0; ++i)
        {
          // match on the type name
          if (types[i].get("name").equals(typeName))
          {
            // Search for overriden properties
            XElem slotsElem = types[i].elem("slots");
            // The break below sits inside this check. A matching type element with no slots
            // element therefore lets the search continue with later type elements.
            if (slotsElem != null)
            {
              XElem[] propertiesXElem = slotsElem.elems("property");
              for (int j=0; j-propertiesXElem.length<0; ++j)
              {

                try
                {

                  // Create an NProperty using the values from the XML..
                  String name  = propertiesXElem[j].get("name");
                  // Flags default to 0 when the attribute is absent.
                  int flags = propertiesXElem[j].geti("flags", 0);
                  BTypeSpec type = BTypeSpec.make(propertiesXElem[j].get("type"));
                  BValue defaultValue;

                  // Encodable types decode the value attribute from its string form through a
                  // prototype instance. Other values are unmarshalled as a value document.
                  if (type.getResolvedType().is(BIEncodable.TYPE))
                  {
                    defaultValue = (BValue)((BIEncodable)type.getInstance()).decodeFromString(propertiesXElem[j].get("value"));
                  }
                  else
                  {
                    defaultValue = ValueDocDecoder.unmarshal(propertiesXElem[j].get("value"));
                  }

                  BFacets facets = (BFacets)BFacets.DEFAULT.decodeFromString(propertiesXElem[j].get("facets", ""));

                  NProperty prop = new NProperty(name, flags, defaultValue, facets, true);

                  // If this property was already declared (in which case propertyList will contain a property
                  // with the same name) the old NProperty instance is replaced in the
                  // slots and properties lists
                  boolean isOverridden = false;
                  // A property of the same name is replaced at its position in propertyList. For
                  // example, an inherited "a" at propertyList 0 and slotList 2 becomes the XML
                  // version while keeping slot index 2.
                  for (int k=0; k<propertyList.size(); ++k)
                  {
                    NProperty propIter = (NProperty)propertyList.get(k);
                    if (propIter.name.equals(prop.name))
                    {
                      propertyList.set(k, prop);
                      isOverridden = true;
                      break;
                    }
                  }

                  // If isOverridden then replace the old slot with the new one
                  if (isOverridden)
                  {
                    for (int k=0; k<slotList.size(); ++k)
                    {
                      NSlot propIter = (NSlot)slotList.get(k);
                      if (propIter.name.equals(prop.name))
                      {
                        prop.index = k;
                        slotList.set(k, prop);
                        break;
                      }
                    }
                  }
                  else
                  {
                    // This isn't an overridden property (and shouldn't be in the slot map either
                    // so add it to the regular slot map

                    prop.index = slotList.size();
                    // A new property is appended to both lists. Its index was set to the slot
                    // count before the append, so it matches its position.
                    propertyList.add(prop);
                    slotList.add(prop);
                  }

                }
                catch (IOException ioe)
                {
                  // Only an IOException from decoding is swallowed. That property is skipped and
                  // the remaining ones are still processed, while other exceptions propagate.
                  ioe.printStackTrace();
                }

              }

              // we found our type element, don't look any more..
              break;
            }
          }
        }
      }
    }

    // The arrays are published from the lists. fixSuperSlots runs only when superSlotsToFix is
    // non-null.
    slots = slotList.toArray(new NSlot[slotList.size()]);
    properties = propertyList.toArray(new NProperty[propertyList.size()]);
    actions = actionList.toArray(new NAction[actionList.size()]);
    topics = topicList.toArray(new NTopic[topicList.size()]);
    if (superSlotsToFix!=null)  fixSuperSlots();


  }

  protected Type makeType()
  {
    return new SyntheticComplexType(this, cls);
  }

  protected void generateSlotMapClass()
    throws Exception
  {
    // The component test must come first because a component class also passes the BComplex test.
    if (BComponent.class.isAssignableFrom(cls))
    {
      slotMap = new SyntheticComponentSlotMap();
    }
    else if (BComplex.class.isAssignableFrom(cls))
    {
      slotMap = new SyntheticComplexSlotMap();
    }
    else
    {
      // A class that is neither a component nor a complex cannot get a slot map.
      throw new IllegalStateException();
    }
  }

}
