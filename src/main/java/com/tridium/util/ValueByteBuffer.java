package com.tridium.util;

import com.tridium.sys.schema.ComponentSlotMap;
import com.tridium.sys.schema.Fw;

import java.io.IOException;

import javax.baja.category.BCategoryMask;
import javax.baja.io.BIContextEncodable;
import javax.baja.nre.util.ByteBuffer;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BEnum;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIPropertyContainer;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.TypeNotFoundException;
import javax.baja.util.BTypeSpec;
import javax.baja.virtual.BVirtualComponentSpace;

/**
 * <p>
 * ValueByteBuffer encodes and decodes BObject values, including their
 * slots, into a compact binary form backed by a byte array buffer.
 * </p>
 */
public class ValueByteBuffer
        extends ByteBuffer {

    /**
     * decode rejects any stream whose first byte differs from this value.
     */
    static final int VERSION = 1;

    /**
     * Slot kind codes are written after the slot-present boolean. parseSlot throws on any other
     * value.
     */
    protected static final int PROPERTY_SLOT  = 1;
    protected static final int ACTION_SLOT    = 2;
    protected static final int TOPIC_SLOT     = 3;

    /**
     * Create an encoder/decoder backed by the specified byte array.
     *
     * @param buf The backing byte array
     * @param len The length of the byte array
     *
     * @return The encoder/decoder
     */
    public static ValueByteBuffer make(byte[] buf, int len)
    {
        return new ValueByteBuffer(buf, len);
    }

    /**
     * Create an encoder/decoder backed by the specified byte array.
     *
     * @param buf The backing byte array
     *
     * @return The encoder/decoder
     */
    public static ValueByteBuffer make(byte[] buf)
    {
        return new ValueByteBuffer(buf);
    }

    /**
     * Create an encoder/decoder with the specified initial byte capacity.
     *
     * @param initialCapacity The initial capcity of the encoder/decoder
     *
     * @return The encoder/decoder
     */
    public static ValueByteBuffer make(int initialCapacity)
    {
        return new ValueByteBuffer(initialCapacity);
    }

    /**
     * Create an encoder/decoder.
     *
     * @return The encoder/decoder
     */
    public static ValueByteBuffer make()
    {
        return new ValueByteBuffer();
    }

    /**
     * Convienience method for marshalling the specified object into
     * a byte array.
     *
     * @param value The object to marshal
     *
     * @return A byte array
     */
    public static byte[] marshal(BObject value)
            throws IOException
    {
        ValueByteBuffer encoder = new ValueByteBuffer();
        encoder.encode(value);
        return encoder.toByteArray();
    }

    /**
     * Convienience method for unmarshalling the specified byte array
     * into an object.
     *
     * @param bytes The byte array to unmarshal
     *
     * @return The unmarshalled object
     *
     * @exception Exception There was an error unmarshalling
     */
    public static BObject unmarshal(byte [] bytes)
            throws Exception
    {
        ValueByteBuffer decoder = new ValueByteBuffer(bytes);
        return decoder.decode();
    }

    /**
     * Constructor.
     */
    protected ValueByteBuffer(byte[] buf, int len)
    {
        super(buf, len);
    }

    /**
     * Constructor.
     */
    protected ValueByteBuffer(byte[] buf)
    {
        super(buf);
    }

    /**
     * Constructor.
     */
    protected ValueByteBuffer(int initialCapacity)
    {
        super(initialCapacity);
    }

    /**
     * Constructor.
     */
    protected ValueByteBuffer()
    {
        // The default initial capacity is 64 bytes.
        this(64);
    }

    public boolean isEncodeTransients()
    {
        return encodeTransients;
    }

    /**
     * Returns the previous setting so the caller can restore it.
     */
    public boolean setEncodeTransients(boolean encodeTransients)
    {
        boolean old = this.encodeTransients;
        this.encodeTransients = encodeTransients;
        return old;
    }

    public void setEncodeContext(Context context)
    {
        this.encodeContext = context;
    }

    /**
     * Encode the specified object.
     *
     * @param value The object to encode
     */
    public void encode(BObject value) throws IOException
    {
        // Integer.MAX_VALUE means no depth limit. Each nested slot level lowers depth by one.
        encode(null, value, Integer.MAX_VALUE);
    }

    public void encode(String name, BObject value, int depth) throws IOException
    {
        // Format byte checked by decode against VERSION. It must stay equal to it.
        writeByte(1);
        // The root record uses the same layout as encodeSlot, so decode can read it with
        // parseSlot(null).
        writeBoolean(true);     // slot
        writeByte(PROPERTY_SLOT);   // slot type
        wname(name);
        wflags(-1); // all flags
        wfacets(null);  // none
        wtype(value);
        if (value.isComponent())
        {
            BComponent comp = (BComponent)value;
            Object handle = comp.getHandle();
            whandle(handle);
            BCategoryMask cats = comp.getCategoryMask();
            wcategories(cats);
            // Not a stub, so the decoded root component is marked as having its broker properties
            // loaded.
            writeBoolean(false);  // not a stub
        }
        encodeValue(value, depth);
    }

    /**
     * Decode an object instance from this byte buffer.
     *
     * @return The decoded object instance
     *
     * @exception Exception There was an error decoding the instance
     */
    public BObject decode()
            throws Exception
    {
        int ver = readByte();
        if (ver != VERSION)
            throw new IllegalStateException("Version mismatch " + ver + " != " + VERSION);

        // The root has no parent, so its name and flags are read but not applied. A null result
        // means the first slot boolean was false or no instance could be made.
        BObject value = parseSlot(null);
        if (value == null)
            throw new IllegalStateException("Error parsing value");

        return value;
    }

//////////////////////////////////////////////////////////////////
// Protected Methods
//////////////////////////////////////////////////////////////////

    /**
     * Hook for subclasses to encode extra data for a value before
     * its normal encoding.  Does nothing by default.
     *
     * @param value the value being encoded
     */
    protected void encodeValueSpecial(BObject value) throws IOException
    {
    }

    /**
     * Hook for subclasses to decode extra data for a value before
     * its normal decoding.  Does nothing by default.
     *
     * @param value the empty object being decoded
     */
    protected void decodeValueSpecial(BObject value) throws Exception
    {
    }

//////////////////////////////////////////////////////////////////
// Private Methods
//////////////////////////////////////////////////////////////////

    /**
     * Encode a single slot of the parent: slot kind, name and flags, and
     * for properties also facets, type, component info and value.
     */
    private void encodeSlot(BObject parent, Slot slot, boolean forceType, int depth)
            throws IOException
    {
        // Inside a slot list a skipped slot costs two booleans: the true sub-slot marker from
        // encodeValue, then this false. parseSlot returns null for it and parseSlots carries on.
        if (slot == null)
        {
            writeBoolean(false);
            return;
        }
        
        // get flags and value
        int flags = getSlotFlags(parent, slot);
        boolean isProp = slot.isProperty();
        Property prop = isProp ? (Property)slot : null;
        BValue value = isProp ? getPropertyValue(parent, prop) : null;
        boolean flagsOnly = false;

        // check if this is a transient slot (transient flag is 2)
        if (!encodeTransients && (flags & 2) != 0)
        {
            if (value != null && slot.isFrozen() && value.isComponent())
            {
                // frozen component values are still encoded
            }
            else if (isProp && slot.isFrozen() && (flags != slot.getDefaultFlags()))
            {
                // fixup tweaks to a frozen component property
                flagsOnly = true;
            }
            else
            {
                // skip transient slot unless encode transients enable flag was set
                writeBoolean(false);
                return;
            }
        }

        // check if we should skip encoding the value
        boolean skipValue = false;
        if (isProp)
        {
            if (flagsOnly)
            {
                // we will write the value flags, but skip the value itself
                skipValue = true;
            }
            else if (slot.isFrozen())
            {
                // as an optimization for frozen slot values, we don't encode a
                // simple property value if it is equivalent to the default
                if (!value.isComponent() &&
                    prop.isEquivalentToDefaultValue(value))
                  skipValue = true;
            }
        }
        else
        {
            // actions/topics never write a value
            skipValue = true;
        }

        // check if this slot is a frozen slot at is default value and flags,
        // in which case don't encode it at all
        if (flags == slot.getDefaultFlags() && skipValue)
        {
            writeBoolean(false);
            return;
        }

        writeBoolean(true); // slot
        
        boolean actionOrTopic = false;

        if (slot.isProperty())
        {
            writeByte(PROPERTY_SLOT);
        }
        else
        {
            if (slot.isAction())
            {
                actionOrTopic = true;
                writeByte(ACTION_SLOT);
            }
            else if (slot.isTopic())
            {
                actionOrTopic = true;
                writeByte(TOPIC_SLOT);
            }
            else
            {
                throw new IllegalStateException("Slot is not a property, action, or topic");
            }
        }

        wname(slot.getName());
        wflags(flags);

        // actions and topics carry only name and flags
        if (actionOrTopic) 
            return;

        // write property facets and slot type
        BFacets facets = slot.getFacets();
        wfacets(facets);
        wtype(value);

        if (value instanceof BComponent)
        {
            BComponent comp = (BComponent)value;
            Object handle = comp.getHandle();
            whandle(handle);
            BCategoryMask cats = comp.getCategoryMask();
            wcategories(cats);
            // The stub flag is true when the depth budget is used up, or when a component in a
            // virtual space has not loaded its broker properties. A false flag makes parseSlot
            // mark the decoded component as loaded.
            writeBoolean(depth == 0 ||
                         (comp.getComponentSpace() instanceof BVirtualComponentSpace &&
                         !((ComponentSlotMap)comp.fw(Fw.SLOT_MAP)).isBrokerPropsLoaded()));
        }
        
        // write out the value
        if (prop != null && skipValue == false)
        {
            encodeValue(value, depth - 1);
        } 
        else
        {
            // The decoder reads this false as "no simple or status value" and returns without
            // setting anything. For a component it reads it as an empty slot list.
            writeBoolean(false);
        }
    }

    private void encodeValue(BObject value, int depth) throws IOException
    {
        // This hook runs before anything else for the value. decodeValueSpecial runs at the
        // matching point in parseSlot, so a subclass must read back exactly what it writes here.
        encodeValueSpecial(value);

        if (value.isSimple())
        {
            writeBoolean(true);
            wvalue((BSimple)value);
        }
        else if (!value.getType().is(BStatusValue.TYPE) ||
                 !encodeStatusValue(value))  // try to serialize value/status
        {
            // a composite which might have sub-slots
            if ((value.isComponent() && (depth >= 0))  ||
                ((value.isComplex() || value instanceof BIPropertyContainer) && !value.isComponent()))
            {
                SlotCursor<Slot> c = value.isComplex() ?
                        ((BComplex)value).getSlots() :
                        ((BIPropertyContainer)value).getSlots();
                while(c.next())
                {
                    // Each sub-slot is preceded by true, and the list ends with false.
                    writeBoolean(true); // sub-slot
                    encodeSlot(value, c.slot(), false, depth);
                }
                
                writeBoolean(false);
            }
            else
            {
                writeBoolean(false); // end of slots
            }
        }
    }

    /**
     * Take the flags of a slot in a simple manner.
     *
     * @param parent The parent object that owns the slot
     * @param slot The slot whose flags will be determined
     *
     * @return The flags mask for the slot
     */
    private int getSlotFlags(BObject parent, Slot slot)
    {
        // A parent that is both a container and a complex uses the container's flags. Any other
        // parent yields -1, meaning every bit is set.
        if (parent instanceof BIPropertyContainer)
            return ((BIPropertyContainer)parent).getFlags(slot);

        if (parent instanceof BComplex)
            return ((BComplex)parent).getFlags(slot);

        return -1;
    }

    /**
     * Fetch the value of a property from its parent.
     *
     * @param parent The object with the property
     * @param prop The property to fetch
     *
     * @return The value of the property
     */
    private BValue getPropertyValue(BObject parent, Property prop)
    {
        if (parent instanceof BIPropertyContainer)
            return ((BIPropertyContainer)parent).get(prop);

        if (parent instanceof BComplex)
            return ((BComplex)parent).get(prop);

        return null;
    }

    void parseSlots(BObject parent)
            throws Exception
    {
        while(readBoolean()) // sub-slot
            parseSlot(parent);
    }

    BObject parseSlot(BObject parent)
            throws Exception
    {
        if(!readBoolean()) // slot
            return null;   // END OF SLOT

        // read the element name and validate
        int ename = readByte();
        if (ename != PROPERTY_SLOT &&
                ename != ACTION_SLOT &&
                ename != TOPIC_SLOT)
            throw new IllegalStateException("Unknown element <" + ename + ">");

        // read the general fields
        String name = rname();
        int flags = rflags();

        // attempt to read property information
        BFacets facets = null;
        BTypeSpec type = null;
        Object handle = null;
        BCategoryMask cats = null;
        boolean stub = false;
        if (ename == PROPERTY_SLOT)
        {
            facets = rfacets();
            type = rtype();

            // Component info is read only when the type resolves to BComponent. This must stay in
            // step with the isComponent and instanceof tests used when writing.
            if ((type != null) && type.getResolvedType().is(BComponent.TYPE))
            {
                handle = rhandle();
                cats = rcategories();
                stub = readBoolean();
            }
        }

        // get the slot from the parent
        Slot slot = null;
        if (parent != null)
        {
            if (name == null)
                throw new IllegalStateException("Missing name attribute");

            // A parent that is not a complex is cast to BIPropertyContainer.
            slot = parent.isComplex() ?
                    ((BComplex)parent).getSlot(name) :
                    ((BIPropertyContainer)parent).getSlot(name);
        }

        // if the slot already exists, then check overrides
        if (slot != null)
        {
            // apply the encoded flags
            if (flags >= 0)
            {
                try
                {
                    if (parent.isComplex())
                    {
                        ((BComplex)parent).setFlags(slot, flags,
                                Context.decoding);
                    }
                    else
                    {
                        ((BIPropertyContainer)parent).setFlags(slot, flags,
                                Context.decoding);
                    }
                }
                catch(UnsupportedOperationException e)
                {
                }
            }

            // Actions and topics only get their flags applied, and they return no object.
            if (!slot.isProperty())
            {
                return null;   // Skip actions/topics
            }
        }
        else
        {
            if (ename == ACTION_SLOT)
            {
                System.out.println("Missing frozen action: " + parent.getType() + " " + name);
                return null;
            }
            else if (ename == TOPIC_SLOT)
            {
                System.out.println("Missing frozen topic: " + name);
                return null;
            }
        }

        // create the instance
        Property prop = (Property)slot;

        // new instance
        BObject object = newInstance(name, prop, type);
        if (object == null)
            return null;

        decodeValueSpecial(object);

        // read the simple value, status (if any)
        boolean isStatusValue = false;
        if (object.isSimple())
        {
            // A false here means the encoder left out the value, either as a frozen default or for
            // flags only. The existing property keeps its value and nothing is added to the
            // parent.
            if (!readBoolean()) return null;
            // rvalue returns the decoded value, which replaces the template instance.
            object = rvalue((BSimple)object);
        }
        else
        {
            // This is an exact type match, so subclasses of these status types are decoded as slot
            // lists, matching the path encodeValue takes for them.
            if ((object.getType() == BStatusNumeric.TYPE) ||
                (object.getType() == BStatusBoolean.TYPE) ||
                (object.getType() == BStatusEnum.TYPE)    ||
                (object.getType() == BStatusString.TYPE))
            {
                isStatusValue = true;
                if (!readBoolean()) return null;
                object = decodeStatusValue(object);
            }
        }

        // initialize handle, and broker/loaded flags
        if (object.isComponent())
        {
            ((ComponentSlotMap)object.fw(Fw.SLOT_MAP)).setHandle(handle);

            // a stub component which has never loaded its broker/properties
            if (!stub)
                ((ComponentSlotMap)object.fw(Fw.SLOT_MAP)).setBrokerPropsLoaded(true);

            // cats is null only when no component info was read. Otherwise rcategories gives at
            // least BCategoryMask.NULL.
            if (cats != null)
                ((BComponent)object).setCategoryMask(cats, Context.decoding);
        }

        // add instance to parent
        if (parent != null)
        {
            if (prop != null)
            {
                // add a frozen property value
                if (prop.isFrozen())
                {
                    try
                    {
                        if (parent.isComplex())
                        {
                            ((BComplex)parent).set(prop, (BValue)object,
                                    Context.decoding);
                        }
                        else
                        {
                            ((BIPropertyContainer)parent).set(prop, (BValue)object,
                                    Context.decoding);
                        }
                    }
                    catch(Exception e)
                    {
                        System.out.println("Cannot set property " + parent.getType().getTypeName() +
                                "." + name + ": " + e);
                    }
                }
                else
                {
                    // A non-frozen slot that already exists on the parent is a dynamic slot seen
                    // twice, which is rejected.
                    throw new IllegalStateException("Duplicate slot " +
                            parent.getType().getTypeName() + "." + name);
                }
            }
            else
            {
                // add a dynamic property or tag
                if (parent instanceof BIPropertyContainer)
                {
                    ((BIPropertyContainer)parent).add(name, (BValue)object, flags, facets,
                            Context.decoding);
                }
                else
                {
                    System.out.println("Missing slot " + parent.getType().getTypeName() +
                            "." + name);
                }
            }
        }

        // recurse into child slots
        if (((object.isComplex() || object instanceof BIPropertyContainer) && !isStatusValue))
            parseSlots(object);

        // return it for recursion
        return object;
    }

    private BObject newInstance(String name, Property prop, BTypeSpec typeSpec)
    {
        if ((typeSpec == null) || typeSpec.isNull())
        {
            // When no type was written, the property's default value is used as the instance.
            // Without a property there is nothing to build.
            if (prop != null)
            {
                return prop.getDefaultValue();
            }
            else
            {
                System.out.println("Missing frozen property: " + name);
                return null;
            }
        }

        try
        {
            return typeSpec.getInstance();
        }
        catch(TypeNotFoundException e)
        {
            // An unknown type is logged and the slot yields null. Any other instantiation failure
            // aborts the decode.
            System.out.println("Type \"" + e.getMessage() + "\" not found: " + name);
            return null;
        }
        catch(Throwable e)
        {
            throw new IllegalStateException("Cannot instantiate type '" + typeSpec + "'");
        }
    }


    private boolean encodeStatusValue(BObject value) throws IOException
    {
        BStatus status = null;

        // Numeric Value
        if (value.getType() == BStatusNumeric.TYPE)
        {
            writeBoolean(true);
            BStatusNumeric x = (BStatusNumeric)value;
            writeDouble(x.getValue());
            status = x.getStatus();
        }
        else
        // Boolean Value
        if (value.getType() == BStatusBoolean.TYPE)
        {
            writeBoolean(true);
            BStatusBoolean x = (BStatusBoolean)value;
            writeBoolean(x.getValue());
            status = x.getStatus();
        }
        else
        // Enum value
        if (value.getType() == BStatusEnum.TYPE)
        {
            writeBoolean(true);
            BStatusEnum x = (BStatusEnum)value;
            // The enum's type spec is written first because the decoder needs an instance of that
            // type to decode the enum.
            wtype(x.getValue());
            x.getValue().encode(this);
            status = x.getStatus();
        }
        else
        // String value
        if (value.getType() == BStatusString.TYPE)
        {
            writeBoolean(true);
            BStatusString x = (BStatusString)value;
            writeUTF(x.getValue());
            status = x.getStatus();
        }
        else
        {
            return false; // this isn't a status value
        }

        // we have a value -- now check status
        boolean writeStatus = !status.equals(BStatus.DEFAULT);
        writeBoolean(writeStatus);
        if (writeStatus) status.encode(this);
        return true;
    }


    private BObject decodeStatusValue(BObject value) throws IOException
    {
        // Numeric Value
        if (value.getType() == BStatusNumeric.TYPE)
        {
            ((BStatusNumeric)value).setValue(readDouble());
        }
        else
        // Boolean Value
        if (value.getType() == BStatusBoolean.TYPE)
        {
            ((BStatusBoolean)value).setValue(readBoolean());
        }
        else
        // Enum value
        if (value.getType() == BStatusEnum.TYPE)
        {
            BTypeSpec t = rtype();
            // The instance here serves only as a decoder, and its decode result becomes the value.
            BSimple s = (BSimple)t.getInstance();
            ((BStatusEnum)value).setValue((BEnum) s.decode(this));
        }
        else
        // String value
        if (value.getType() == BStatusString.TYPE)
        {
            ((BStatusString)value).setValue(readUTF());
        }
        else
        {
            // Nothing is read for any other type. parseSlot only calls this for the four types
            // above.
            return value;
        }

        // we have a value -- now check status
        if (readBoolean()) ((BStatusValue)value).setStatus(
          (BStatus)BStatus.DEFAULT.decode(this));

        return value;
    }



////////////////////////////////////////////////////////////////////////
// Implementation Utils
///////////////////////////////////////////////////////////////////////

    private ValueByteBuffer wname(String name)
            throws IOException
    {
        // A null name is allowed here, as for the root, but parseSlot rejects it when there is a
        // parent.
        writeBoolean(name != null); // name
        if (name != null)
            writeUTF(name);

        return this;
    }

    private String rname()
            throws IOException
    {
        if (readBoolean()) // name
            return readUTF();
        else
            return null;
    }

    private ValueByteBuffer wtype(BObject object)
            throws IOException
    {
        // A null value writes only false. The decoder then falls back to the property's default
        // value.
        boolean valid = (object != null);
        writeBoolean(valid);
        if (valid)
            object.getType().getTypeSpec().encode(this);

        return this;
    }

    private BTypeSpec rtype()
            throws IOException
    {
        if (readBoolean())
            return (BTypeSpec)BTypeSpec.DEFAULT.decode(this);
        else
            return null;
    }

    private ValueByteBuffer wflags(int flags)
            throws IOException
    {
        writeInt(flags);

        return this;
    }

    private int rflags()
            throws IOException
    {
        return readInt();
    }

    private ValueByteBuffer whandle(Object handle)
            throws IOException
    {
        boolean valid = (handle != null);
        writeBoolean(valid); // handle
        if (valid)
            writeUTF(String.valueOf(handle));

        return this;
    }

    private Object rhandle()
            throws IOException
    {
        // A handle is always decoded as a String.
        if (readBoolean()) // handle
            return readUTF();
        else
            return null;
    }

    private ValueByteBuffer wcategories(BCategoryMask cats)
            throws IOException
    {
        boolean valid = (cats != null) && !cats.isNull();
        writeBoolean(valid); // categories
        if (valid)
            cats.encode(this);

        return this;
    }

    private BCategoryMask rcategories()
            throws IOException
    {
        // An absent mask decodes as BCategoryMask.NULL, never null.
        if (readBoolean()) // categories
            return (BCategoryMask)BCategoryMask.DEFAULT.decode(this);
        else
            return BCategoryMask.NULL;
    }

    private ValueByteBuffer wfacets(BFacets facets)
            throws IOException
    {
        boolean valid = (facets != null) && !facets.isNull();
        writeBoolean(valid); // facets
        if (valid)
            facets.encode(this);

        return this;
    }

    private BFacets rfacets()
            throws IOException
    {
        if (readBoolean()) // facets
            return (BFacets)BFacets.DEFAULT.decode(this);
        else
            return BFacets.NULL;
    }

    private ValueByteBuffer wvalue(BSimple simple)
            throws IOException
    {
        if (simple instanceof BIContextEncodable)
            ((BIContextEncodable)simple).encode(this, encodeContext);
        else
            simple.encode(this);

        return this;
    }

    private BSimple rvalue(BSimple simple)
            throws IOException
    {
        // Decoding also uses encodeContext, so set the same context on both sides.
        if (simple instanceof BIContextEncodable)
            return (BSimple)((BIContextEncodable)simple).decode(this, encodeContext);
        else
            return (BSimple)simple.decode(this);
    }


    private boolean encodeTransients;
    private Context encodeContext = null;
}
