package com.tridium.sys.tag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.baja.data.BIDataValue;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Type;
import javax.baja.tag.Id;
import javax.baja.tag.Tag;
import javax.baja.tag.Tags;
import javax.baja.util.BDataSet;

/**
 * Implementation of sparse tags for BComponent.
 * <p>
 * BComponent tags are stored as property metadata.
 */
public class ComponentTags implements Tags {
  public ComponentTags(BComponent owner) {
    Objects.requireNonNull(owner);
    this.owner = owner;
  }
  
  @Override
  public boolean isMulti(Id id) {
    return owner.get(idToSlotName(id)) instanceof BDataSet;
  }
  
  /**
   * @return the value held at id's metadata slot, if and only if id maps to a property
   * that stores an instance of BIDataValue. Returns empty in all other cases.
   */
  @Override
  public Optional<BIDataValue> get(Id id) {
    BValue v = owner.get(idToSlotName(id));
    if (v instanceof BIDataValue) {
      return Optional.of((BIDataValue) v);
    }
    else {
      return Optional.empty();
    }
  }
  
  @Override
  public boolean set(Tag tag) {
    Objects.requireNonNull(tag);
    Id id = tag.getId();
    BValue newValue = tag.getValue().as(BValue.class);
    
    Optional<Property> maybeProp = idToTaggableProperty(id);
    if (!maybeProp.isPresent()) {
      // The flag value 16384 is passed as the slot flags for every new tag property; updateMulti
      // uses the same value, so tags created either way carry identical flags.
      owner.add(idToSlotName(id), newValue, 16384);
      return true;
    }
    
    // Property exists. Make sure new tag is compatible with existing tag.
    Property p = maybeProp.get();
    if (isDataSet(p)) {
      throwExistingPropertyException("Cannot call set on a multi-value tag", p, id);
    }
    
    // If value is the same, we have nothing to do.
    BValue currentValue = owner.get(p);
    if (newValue.equals(currentValue)) {
      return false;
    }
    
    // If it's a new value but not compatible, throw
    if (!currentValue.getClass().isAssignableFrom(newValue.getClass())) {
      throwExistingPropertyException(
          String.format(
              "Incompatible types: Existing tag value has type %s, but new value has type %s",
              currentValue.getType(),
              newValue.getType()),
          p,
          id);
    }
    
    owner.set(p, newValue);
    return true;
  }

  @Override
  public boolean setMulti(Id id, Collection<? extends BIDataValue> values) {
    return updateMulti(id, values, true);
  }
  
  @Override
  public boolean addMulti(Id id, Collection<? extends BIDataValue> values) {
    return updateMulti(id, values, false);
  }
  
  /**
   * @param overwrite whether to overwrite an existing multi-value property
   * @return whether underlying property state changed
   */
  private boolean updateMulti(Id id, Collection<? extends BIDataValue> values, boolean overwrite) {
    Objects.requireNonNull(id);
    Objects.requireNonNull(values);
    // An empty collection clears the tag under setMulti and is a no-op under addMulti, so no
    // property is ever created holding an empty BDataSet.
    if (values.isEmpty()) {
      if (overwrite) {
        return removeAll(id);
      } else {
        return false;
      }
    }
    
    Optional<Property> maybeProp = idToTaggableProperty(id);
    if (!maybeProp.isPresent()) {
      owner.add(idToSlotName(id), BDataSet.make(values), 16384);
      return true;
    }
    Property p = maybeProp.get();
    
    if (!isDataSet(p)) {
      throwExistingPropertyException("Cannot add multiple values to an existing property that is not a BDataSet", p, id);
    }
    
    BValue currentValue = owner.get(p);
    BDataSet currentData = currentValue.as(BDataSet.class);
    BDataSet newData = BDataSet.make(values);
    
    if (currentData.equals(newData)) {
      return false;
    }
    else {
      // In add mode the existing set is merged with the new values; the equality check above
      // compares against the new values alone, so adding a subset of existing values still
      // rewrites the property.
      owner.set(p, overwrite ? newData : owner.get(p).as(BDataSet.class).add(newData));
      return true;
    }
  }
  
  private static void throwExistingPropertyException(String cause, Property p, Id id) {
    throw new IllegalArgumentException(
        String.format(
            "%s maps to existing property %s that cannot be updated. %s",
            id,
            p,
            cause));
  }
  
  @Override
  public boolean remove(Id id, BIDataValue value) {
    // If we can't find the tag, we're done
    Optional<Property> maybeProp = idToTaggableProperty(id);
    if (!maybeProp.isPresent()) { return false; }
    Property p = maybeProp.get();
    
    BValue currentValue = owner.get(p).asValue();
    if (isDataSet(p)) {
      BDataSet currentDataSet = currentValue.as(BDataSet.class);
      if (!currentDataSet.contains(value)) {
        return false;
      }
      
      // Remove value from set and save back on property, or
      // remove property entirely if we removed the last item
      // and the property isn't frozen.
      BDataSet newValue = currentDataSet.remove(value);
      // Frozen properties cannot be removed, so they keep an empty set instead.
      if (newValue.isEmpty() && !p.isFrozen()) {
        owner.remove(p);
      }
      else {
        owner.set(p, newValue);
      }
      return true;
    }
    
    // Not a multi-value tag
    if (!currentValue.equals(value)) {
      return false;
    }
    if (p.isFrozen()) {
      // We've already validated that this property can store arbitrary data implementing
      // BIDataValue. That means there's no way to do something similar to remove the dataSet
      // on a multi-value tag, because from our perspective every property slot implicitly
      // contains a dataSet with either zero or one items.
      // This is only possible if we delete the entire slot and declare it doesn't exist,
      // which is not feasible when the property is frozen and represents something more formal.
      return false;
    }
    owner.remove(p);
    return true;
  }
  
  @Override
  public Collection<Tag> filter(Predicate<Tag> f) {
    List<Tag> tags = new ArrayList<>();
    Consumer<Tag> applyFilter = t -> {
      if (f.test(t)) {
        tags.add(t);
      }
    };
    
    // The cursor is closed by try-with-resources even if the predicate throws.
    try (SlotCursor<Property> cursor = owner.getProperties()) {
      while (cursor.next()) {
        Property p = cursor.property();
        if (!isTaggableSlot(p)) {
          continue;
        }
        
        BValue bValue = owner.get(p);
        Type bValueType = bValue.getType();
        // Metadata properties of other types are converted to a data value so every emitted Tag
        // holds a BIDataValue.
        if (!bValueType.is(BIDataValue.TYPE) && !bValueType.is(BDataSet.TYPE)) {
          bValue = (BValue) bValue.toDataValue();
        }
        
        Id id = slotToId(p);
        if (isDataSet(p)) {
          bValue.as(BDataSet.class).asImmutableSet().stream()
            .map(v -> new Tag(id, v))
            .forEach(applyFilter);
        }
        else {
          applyFilter.accept(new Tag(id, bValue.as(BIDataValue.class)));
        }
      }
    }
    return tags;
  }
  
  private Optional<Slot> idToSlot(Id id) {
    String slotName = idToSlotName(id);
    return Optional.ofNullable(owner.getSlot(slotName));
  }
  
  /**
   * Returns empty only when no slot exists; a slot that exists but cannot hold a tag throws rather
   * than being silently overwritten by set or updateMulti.
   */
  private Optional<Property> idToTaggableProperty(Id id) {
    Optional<Slot> maybeSlot = idToSlot(id);
    if (!maybeSlot.isPresent()) {
      return Optional.empty();
    }
    Slot slot = maybeSlot.get();
    if (!slot.isProperty()) {
      throw new IllegalArgumentException(
          String.format(
              "%s maps to untaggable slot type %s. Only property slots can be tagged.",
              id,
              slot.getClass()));
    }
    if (Flags.isTransient(owner, slot)) {
      throw new IllegalArgumentException(String.format("Transient properties cannot be tagged. %s", id));
    }
    if (!slot.asProperty().getType().is(BIDataValue.TYPE) && !slot.asProperty().getType().is(BDataSet.TYPE)) {
      throw new IllegalArgumentException(
          String.format(
              "Only properties with type BIDataValue or BDataSet can be tagged. %s is a %s",
              id,
              slot.asProperty().getType()));
    }
    return Optional.of(slot.asProperty());
  }
  
  /**
   * Unlike idToTaggableProperty, this also requires the metadata flag and excludes components, so
   * filter only reports slots that were added as tags.
   */
  private boolean isTaggableSlot(Slot slot) {
    boolean valid = slot != null &&
        slot.isProperty() &&
        !Flags.isTransient(owner, slot) &&
        !slot.asProperty().getType().is(BComponent.TYPE) &&
        Flags.isMetadata(owner, slot);
    if (!valid) {
      return false;
    }
    
    // Tagged ID must be of form 'tag', or 'name:tag'. 'name:type:tag' is invalid.
    int colon = slot.getName().indexOf(ESCAPED_COLON);
    if (colon == -1) {
      return true;
    }
    return slot.getName().indexOf(ESCAPED_COLON, colon + 1) == -1;
  }
  
  // Convert Id to a slot name, escaping colons.
  private static String idToSlotName(Id id) {
    return SlotPath.escape(id.getQName());
  }
  
  private static Id slotToId(Slot s) {
    return Id.newId(SlotPath.unescape(s.getName()));
  }

  private static boolean isDataSet(Property p) {
    return p.getType().is(BDataSet.TYPE);
  }

  private final BComponent owner;
  private static final String ESCAPED_COLON = SlotPath.escape(":");
} // ComponentTags
