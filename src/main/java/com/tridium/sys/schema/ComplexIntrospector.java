/*
 * Reflects over a BComplex subclass to build its runtime type. introspect first maps each public
 * static final Property, Action and Topic field, merged across the class chain down to BObject,
 * into NSlot objects. Each slot is checked against the getter/setter, fire, or action/do methods
 * found through the cached MethodMap. It then compiles and loads a slot map class from those slots
 * and wraps the results in a ComplexType. The slot arrays and slotMap are package fields read by
 * ComplexType, so mapSlots must run before generateSlotMapClass, and both before makeType.
 */
package com.tridium.sys.schema;

import com.tridium.asm.Buffer;
import com.tridium.sys.module.AutoClassLoader;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.baja.nre.util.TextUtil;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLong;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

/**
 * ComplexIntrospector introspects BComplex classes, mapping their
 * property, action and topic slots and generating their slot map.
 */
public class ComplexIntrospector
  extends Introspector
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public ComplexIntrospector(int numId, Class<?> type)
  {
    super(numId, type);
    // Every lookup of getters, setters, fire, action and do methods goes through this table, built
    // once over the introspected class.
    this.methods = new MethodMap(type);
    // Decides whether properties may have potential-component types and which slot map superclass
    // is generated.
    this.isComponent = BComponent.class.isAssignableFrom(type);
  }

////////////////////////////////////////////////////////////////
// Introspect
////////////////////////////////////////////////////////////////

  /**
   * @override
   */
  Type introspect()
    throws Exception
  {
    // Order matters: the slot map compiler is given the slots array that mapSlots fills, and
    // ComplexType takes both the arrays and slotMap.
    mapSlots();
    generateSlotMapClass();
    return makeType();
  }

  /**
   * Make the Type instance for this instrospection.
   */
  protected Type makeType()
  {
    // Subclasses can override this to return a different Type built from the same introspected
    // state.
    return new ComplexType(this);
  }

////////////////////////////////////////////////////////////////
// Slot Mapping
////////////////////////////////////////////////////////////////

  protected void mapSlots()
    throws Exception
  {
    List<Slot> slotList = new ArrayList<>();
    List<Property> propertyList = new ArrayList<>();
    List<Action> actionList = new ArrayList<>();
    List<Topic> topicList = new ArrayList<>();

    // Fields come back with the root-most class first and overridden slot fields already replaced,
    // so slot indexes follow declaration order from the root down.
    Field[] fields = resolveFields();

    for(int i=0; i<fields.length; ++i)
    {
      Field field = fields[i];
      if (field == null) continue;
      Class type = field.getType();
      NSlot slot = null;
      try
      {
        // Types are compared by identity, so only fields declared exactly as the property, action
        // or topic class produce a slot; anything else leaves slot null and gets no index.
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
        // The failing field is passed to err, but the original exception is what propagates.
        err(""+field);
        throw e;
      }

      if (slot != null)
      {
        // Index is the position among all slots, e.g. a property, an action and another property
        // get 0, 1 and 2, while properties holds just the two properties.
        slot.index = slotList.size();
        slotList.add(slot);
      }
    }

    this.slots       = slotList    .toArray(new NSlot[slotList    .size()]);
    this.properties  = propertyList.toArray(new NProperty[propertyList.size()]);
    this.actions     = actionList  .toArray(new NAction[actionList  .size()]);
    this.topics      = topicList   .toArray(new NTopic[topicList   .size()]);
    // Runs only after slots is assigned, because fixSuperSlots searches that array by name.
    if (superSlotsToFix != null) fixSuperSlots();
  }

  /**
   * Resolve the fields of the type.  This method is used to resolve
   * the set of fields to use for introspection.
   */
  protected Field[] resolveFields()
  {
    // first build up inheritance list starting
    // at most derived extension of BObject
    List<Class<?>> classes = new ArrayList<>();
    // The walk stops before BObject, or at null for a class outside that chain, so BObject's own
    // fields are never scanned.
    Class<?> c = cls;
    while(c != BObject.class && c != null)
    {
      classes.add(c);
      c = c.getSuperclass();
    }

    // iterate base classes to top building merged
    // list of property/action/topic fields
    List<Field> fields = new ArrayList<>();
    Map<String, Integer> table = new HashMap<>();
    // Counting down visits the root-most class first. Example: base declares a and b, subclass
    // redeclares b and adds c; the result is [a, subclass b, c], with b keeping its base position.
    for(int i = classes.size()-1; i>=0; --i)
    {
      Field[] declared = classes.get(i).getDeclaredFields();
      for(int j=0; j<declared.length; ++j)
      {
        Field f = declared[j];

        // check valid
        Class<?> t = f.getType();
        // Only public static final fields whose type is exactly one of the three slot classes
        // qualify.
        if (!isPublicStaticFinal(f)) continue;
        if (t != propertyClass && t != actionClass && t != topicClass) continue;

        // if we have overloaded a slot
        Integer dup = table.get(f.getName());
        if (dup != null)
        {
          int index = dup.intValue();
          // Before the subclass field takes its place, the base field's slot object is checked,
          // since getSlotField may never reach it.
          checkSuperSlotInitialized(fields.get(index));
          fields.set(index, f);
        }
        else
        {
          // The table maps each field name to its position in fields, so a later redeclaration can
          // overwrite that position.
          table.put(f.getName(), new Integer(fields.size()));
          fields.add(f);
        }
      }
    }

    return fields.toArray(new Field[fields.size()]);
  }

  protected Slot getSlotField(Field field)
    throws Exception
  {
    NSlot slot = null;
    try
    {
      // A null receiver reads the static field's value.
      slot = (NSlot)field.get(null);
    }
    catch (Exception e)
    {
      throw err("Cannot access slot field \"" + field + "\": " + e);
    }

    // A null value means the class's static initializer has not yet assigned this field when
    // introspection runs.
    if (slot == null)
      throw err("Slot field is null (insure loadType is last)", field.getName());
    // The slot's name is taken from the field name, and its display name is derived from that name
    // by TextUtil.toFriendly.
    slot.name = field.getName();
    slot.displayName = TextUtil.toFriendly(slot.name);
    return slot;
  }

////////////////////////////////////////////////////////////////
// Property Mapping
////////////////////////////////////////////////////////////////

/**
 * Map a property field to a reflected property.  Lookup
 * get/set methods and determine the access and introspect
 * the type.
 */
protected NProperty mapProperty(NProperty property)
{
  String name    = property.name;
  String capName = TextUtil.capitalize(name);
  boolean debug = name.equals("ruleCondition");
  // property type from getter
  Method g = methods.getMethod("get"+capName, MethodMap.noParams);
  // Falls back to an isX getter, accepted only when it returns primitive boolean; e.g. property
  // enabled may use isEnabled() only if it returns boolean.
  if (g == null)
  {
    g = methods.getMethod("is"+capName, MethodMap.noParams);
    if (g != null && g.getReturnType() != boolean.class)
      throw err("Only boolean properties may support 'is' getter", name);
  }
  if (g == null)
    throw err("No getter for property", name);
  if (g.getParameterTypes().length != 0)
    throw err("Parameters not allowed on getter", name);

  if (debug) System.out.println("### getter return type = " + g.getReturnType());
  if (debug) {
    Class retCls = g.getReturnType();
    Class[] classes = retCls.getClasses();
    for (int i=0; i<classes.length; i++)
      System.out.println(i + ": " + classes[i].getName());
  }

  // The getter's return class decides the property type; Utils.getTypeAccess supplies the access
  // code, and -1 marks an unsupported class.
  TypeSpec type = new TypeSpec(g.getReturnType());

  if (type.isError())
    throw err("Unsupported type for property", name);
  // Outside components, a property type is rejected if it could hold a component: any BComponent
  // subclass, or BObject, BValue or BComplex themselves.
  if (!isComponent && type.isPotentialComponent())
    throw err("Structs may not contain potential component types", name);
  if (type.isBWrapper())
    throw err("Use primitive, not BObject wrapper for " + name);

  // figure setter
  Method s = methods.getMethod("set"+capName, type.cls);
  // The setter must take exactly the getter's return class and return void.
  if (s == null)
    throw err("No setter for property", name);
  if (s.getReturnType() != void.class)
    throw err("Setter must have void return type", name);

  // map to typeClass and typeAccess
  property.typeClass  = type.cls;
  property.typeAccess = type.typeAccess;

  // map default value
  Class<?> desired = null;
  // Each access code fixes the class the default must be. Integer defaults are widened for the
  // long, float and double codes, e.g. a BInteger 5 default on a double property becomes
  // BDouble.make(5) before the check. Code 7 requires the property's own class, and any unlisted
  // code throws.
  switch(property.typeAccess)
  {
    case 0: desired = BBoolean.class; break;
    case 2: desired = BInteger.class; break;
    case 3: desired = BLong.class; if (property.value instanceof BInteger) property.value = BLong.make(((BInteger)property.value).getInt()); break;
    case 4: desired = BFloat.class; if (property.value instanceof BInteger) property.value = BFloat.make(((BInteger)property.value).getInt()); break;
    case 5: desired = BDouble.class; if (property.value instanceof BInteger) property.value = BDouble.make(((BInteger)property.value).getInt()); break;
    case 6: desired = BString.class; break;
    case 7: desired = property.typeClass; break;
    default: throw new IllegalStateException();
  }

  // property.value is dereferenced here, so the slot must carry a default; isAssignableFrom lets
  // subclasses of the desired class pass.
  Class<?> actual = property.value.getClass();

  if (!desired.isAssignableFrom(actual))
    throw err("Property default value is of wrong type "
      + actual.getName() + " != " + desired.getName(), name);

  property.init();

  return property;
}

  /**
   * Map a topic field to a reflected topic.  Lookup
   * the fire method and reflect its signature.
   */
  protected NTopic mapTopic(NTopic topic)
    throws Exception
  {
    String name = topic.name;
    String capName = TextUtil.capitalize(name);

    // lookup fire method
    Method method = methods.getMethod("fire"+capName, MethodMap.wildcard);
    // The fire method is matched by name with any parameter list. Its shape is then checked: a
    // void return and exactly one parameter, whose class becomes the event class.
    if (method == null)
      throw err("Missing fire method: fire" + capName, name);
    if (method.getReturnType() != void.class)
      throw err("Fire method must have void return type", name);

    // get event type from parameters
    Class<?>[] params = method.getParameterTypes();
    if (params.length != 1)
      throw err("Fire method must have exactly one parameter", name);
    topic.eventClass = params[0];
    return topic;
  }

  /**
   * Map an action field to a reflected action.  Lookup
   * the get and do methods.
   */
  protected NAction mapAction(NAction action)
    throws Exception
  {
    String name = action.name;
    String capName = TextUtil.capitalize(name);

    // help find action method
    Method method = methods.getMethod(name, MethodMap.noParams);
    // The no-argument form is preferred; only if it is absent is any overload with that name
    // taken.
    if (method == null) method = methods.getMethod(name, MethodMap.wildcard);

    // first get and verify the action method
    if (method == null)
      throw err("Missing action method", name);
    if (!isPublic(method))
      throw err("Action method must be public", name);
    if (isStatic(method))
      throw err("Action method must be not be static", name);

    // get return type
    Class<?> retType = method.getReturnType();
    // A void action records a null return class; otherwise the return type must be a BValue
    // subclass.
    if (retType == void.class)
      action.returnClass = null;
    else if (BValue.class.isAssignableFrom(retType))
      action.returnClass = retType;
    else
      throw err("Action return type must be BValue", name);

    // get parameter class
    Class<?>[] params = method.getParameterTypes();
    // Parameter and parameterDefault must agree. No parameter forbids a default; one parameter
    // requires a BValue type and a default whose class that type accepts.
    if (params.length > 1)
      throw err("Action must specify zero or one parameter", name);
    if (params.length == 0)
    {
      if (action.parameterDefault != null)
        throw err("Action has parameter default, but no parameter", name);
    }
    else
    {
      if (action.parameterDefault == null)
        throw err("Action has parameter, but no parameter default", name);
      if (!BValue.class.isAssignableFrom(params[0]))
        throw err("Action parameter type must be BValue", name);
      if (!params[0].isAssignableFrom(action.parameterDefault.getClass()))
        throw err("Action parameter default has invalid type", name);
      action.parameterClass = params[0];
    }

    // lookup do method... first try same signature as
    // the action, otherwise try with a Context parameter
    Method doMethod;
    // The do method mirrors the action's signature: for reset(P), doReset(P) is tried first, then
    // doReset(P, Context), and the second form sets doTakesContext.
    if (params.length == 0) doMethod = methods.getMethod("do" + capName, MethodMap.noParams);
    else
    {
      doMethod = methods.getMethod("do" + capName, params[0]);
    }
    if (doMethod == null)
    {
      if (params.length == 0) doMethod = methods.getMethod("do" + capName, new Class[] { Context.class });
      else doMethod = methods.getMethod("do" + capName, new Class[] { params[0], Context.class });
      if (doMethod == null)
        throw err("Missing action do method", "do" + capName);
      action.doTakesContext = true;
    }
    if (!isPublic(doMethod))
      throw err("Do action method must be public", capName);
    if (isStatic(doMethod))
      throw err("Do action method must be not be static", capName);
    // Return types are compared by identity, so the do method must return exactly the action
    // method's class.
    if (retType != doMethod.getReturnType())
      throw err("Action method and do method have mismatched signature", action.name);

    return action;
  }

  // Slots can be overloaded, in which case the super class slot may not
  // be initialized yet when the child class is introspected. Such slots
  // are recorded here and later copied from the mapped slot of the same name.
  protected void checkSuperSlotInitialized(Field f)
  {
    try
    {
      // A base slot that getSlotField has not visited still has a null name; such slots are
      // grouped under the field name for fixSuperSlots.
      NSlot slot = (NSlot)f.get(null);
      if (slot.name == null)
      {
        if (superSlotsToFix == null) superSlotsToFix = new HashMap<String, List<Slot>>();
        List<Slot> list = superSlotsToFix.get(f.getName());
        if (list == null)
        {
          list = new ArrayList<Slot>();
          superSlotsToFix.put(f.getName(), list);
        }
        list.add(slot);
      }
    }
    catch (Throwable e)
    {
      // Any failure reading the field is printed and otherwise ignored, so field resolution
      // continues.
      e.printStackTrace();
    }
  }

  protected void fixSuperSlots()
  {
    // For each recorded name, every pending base slot copies from the first mapped slot with that
    // name; a name with no match leaves its slots unchanged.
    Iterator<String> it = superSlotsToFix.keySet().iterator();
    while (it.hasNext())
    {
      String name = it.next();
      List<Slot> list = superSlotsToFix.get(name);
      for (int i=0; i<list.size(); i++)
      {
        NSlot slot = (NSlot)list.get(i);
        for (int j=0; j<this.slots.length; j++)
        {
          NSlot master = this.slots[j];
          if (master.name.equals(name))
          {
            slot.copyFrom(master);
            break;
          }
        }
      }
    }
  }

////////////////////////////////////////////////////////////////
// TypeSpec
////////////////////////////////////////////////////////////////

  /**
   * TypeSpec is a small utility for reflecting on a
   * getter or setter method of a property slot.
   */
  static class TypeSpec
  {
    TypeSpec(Class<?> cls)
    {
      this.cls = cls;
      // The access code is computed once per spec and shared by isError and mapProperty.
      this.typeAccess = Utils.getTypeAccess(cls);
    }

    boolean isError()
    {
      return typeAccess == -1;
    }

    boolean isBWrapper()
    {
      String name = cls.getName();
      if (name.startsWith("javax.baja.sys.B"))
      {
        // The prefix javax.baja.sys. is 15 characters, so substring(15) leaves the simple name,
        // e.g. javax.baja.sys.BDouble becomes BDouble; only the six listed wrappers match.
        name = name.substring(15);
        return name.equals("BBoolean") ||
               name.equals("BInteger") ||
               name.equals("BLong") ||
               name.equals("BFloat") ||
               name.equals("BDouble") ||
               name.equals("BString");
      }
      return false;
    }

    boolean isPotentialComponent()
    {
      return BComponent.class.isAssignableFrom(cls) ||
             cls == BObject.class || cls == BValue.class || cls == BComplex.class;
    }

    public String toString()
    {
      return cls.getName();
    }

    final Class<?> cls;
    final int typeAccess;
  }

////////////////////////////////////////////////////////////////
// SlotMap
////////////////////////////////////////////////////////////////

  protected void generateSlotMapClass()
    throws Exception
  {
    // Class names are flattened into the auto package, e.g. x.y.BFoo gives dotName auto.x_y_BFoo
    // and internal name auto/x_y_BFoo, and the superclass is given in the same slash form.
    String baseName  = cls.getName().replace('.', '_');
    String dotName   = "auto."  + baseName;
    String className = "auto/" + baseName;
    String superClass = (isComponent)
      ? "com/tridium/sys/schema/ComponentSlotMap"
      : "com/tridium/sys/schema/ComplexSlotMap";
    // The bytecode buffer is built from the mapped slots and loaded through AutoClassLoader
    // against the introspected class. It is then instantiated through its no-argument constructor.
    Buffer buffer = new Compiler(superClass, className, cls, slots).compile();
    Class<?> slotMapClass = AutoClassLoader.load(cls, dotName, buffer);
    slotMap = (ComplexSlotMap)slotMapClass.newInstance();
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  MethodMap methods;            // cache method table
  NSlot[] slots;                // slots
  NProperty[] properties;       // properties
  NAction[] actions;            // actions
  NTopic[] topics;              // topics
  ComplexSlotMap slotMap;       // generated slot map
  boolean isComponent;          // is this BComponent
  /**
   * Stays null unless a base slot needing repair is found, which is what mapSlots tests before
   * calling fixSuperSlots.
   */
  Map<String, List<Slot>> superSlotsToFix;  // overloaded super slots not yet initialized during introspection
}
