/*
 * Stores a BRelation's tags as entries in its relation-tag BFacets. Each key is the tag Id's
 * qualified name escaped with SlotPath. Every change builds a new BFacets from the current one
 * with BFacets.make or makeRemove and writes it back through setRelationTags. Each key holds
 * exactly one value, so isMulti is always false and the multi-value calls report no change.
 */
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
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelation;
import javax.baja.sys.Property;
import javax.baja.tag.Id;
import javax.baja.tag.Tag;
import javax.baja.tag.Tags;

/**
 * Implementation of sparse tags for BRelation.
 * <p>
 * BRelation tags are stored as BFacets.
 */
public class RelationTags implements Tags {
  public RelationTags(BRelation owner) {
    Objects.requireNonNull(owner);
    this.owner = owner;
  }
  
  /**
   * @return the value held at id's facet key, if and only if that value
   * is an instance of BIDataValue. Returns empty in all other cases.
   */
  @Override
  public Optional<BIDataValue> get(Id id) {
    // The key is the escaped qualified name. A missing key gives null, which fails the instanceof
    // check, so it returns empty, as does a value that does not implement BIDataValue.
    BObject v = owner.getRelationTags().get(idToFacetKeyName(id));
    if (v instanceof BIDataValue) {
      return Optional.of((BIDataValue) v);
    }
    else {
      return Optional.empty();
    }
  }
  
  @Override 
  public boolean isMulti(Id id) {
    // Relation tags are plain single-valued facet entries, so no id is ever reported as
    // multi-value.
    return false;
  }
  
  @Override
  public boolean set(Tag tag) {
    Objects.requireNonNull(tag);
    Id id = tag.getId();
    BIDataValue newValue = tag.getValue().as(BIDataValue.class);
    
    String key = idToFacetKeyName(id);
    
    BFacets relationTags = owner.getRelationTags();
    // When the key is absent, a copy of the facets with the new entry replaces the old facets, and
    // true reports the change.
    if (relationTags.get(key) == null) {
      owner.setRelationTags(BFacets.make(relationTags, idToFacetKeyName(id), newValue));
      return true;
    }
    
    BObject currentValue = relationTags.get(key);
    // An equal value skips the write and returns false, so callers can tell whether the relation's
    // tags actually changed.
    if (newValue.equals(currentValue)) {
      return false;
    }
    owner.setRelationTags(BFacets.make(relationTags, key, newValue));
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
    // Returns false for every input without touching the facets, so setMulti and addMulti never
    // change a relation's tags.
    return false;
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
    BFacets relationTags = owner.getRelationTags();
    String key = idToFacetKeyName(id);
    
    // Removal needs both the key and an equal value. A different value stored under the key leaves
    // the facets unchanged and returns false.
    if (relationTags.get(key) != null && relationTags.get(key).equals(value)) {
      owner.setRelationTags(BFacets.makeRemove(relationTags, key));
      return true;
    }
    return false;
  }
  
  @Override
  public Collection<Tag> filter(Predicate<Tag> f) {
    List<Tag> tags = new ArrayList<>();
    Consumer<Tag> applyFilter = t -> {
      if (f.test(t)) {
        tags.add(t);
      }
    };
    
    BFacets relationTags = owner.getRelationTags();
    
    // Each facet key becomes one Tag, its value cast to BIDataValue. The predicate decides whether
    // the tag is kept, and results follow the order of list().
    String[] keys = relationTags.list();
    for (int i = 0; i < keys.length; i++) {
      Id id = facetKeyToId(keys[i]);
      applyFilter.accept(new Tag(id, relationTags.get(keys[i]).as(BIDataValue.class)));
    }
    return tags;
  }

  /**
   * This escape and facetKeyToId's unescape must stay inverse, so keys written by set map back to
   * the same Id in filter.
   */
  private static String idToFacetKeyName(Id id) {
    return SlotPath.escape(id.getQName());
  }

  private static Id facetKeyToId(String key) {
    return Id.newId(SlotPath.unescape(key));
  }

  private BRelation owner;
  private static final String ESCAPED_COLON = SlotPath.escape(":");
} // RelationTags
