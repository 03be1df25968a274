package com.tridium.sys.tag;

import com.tridium.sys.engine.NRelationKnob;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.BRelation;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.RelationKnob;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.tag.BasicRelation;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;
import javax.baja.tag.Relation;
import javax.baja.tag.Relations;
import javax.baja.tag.util.ImpliedRelations;

public class ComponentRelations
  implements Relations
{
  public ComponentRelations(BComponent owner)
  {
    Objects.requireNonNull(owner);
    this.owner = owner;
  }

  /**
   * Return a relation with ID {@code id}.
   */
  @Override
  public Optional<Relation> get(Id id)
  {
    SlotCursor<Property> cursor = owner.getProperties();
    while (cursor.next())
    {
      Property p = cursor.property();
      if (!isRelationSlot(p)) continue;
      BRelation bRelation = (BRelation)owner.get(p);

      // Stored relation slots take precedence over relation knobs with the same id.
      if (bRelation.getId().equals(id))
        return Optional.of(bRelation);
    }

    // Check for Relation Knobs
    RelationKnob relationKnob = owner.getRelationKnob(id);
    if(relationKnob != null)
    {
      BRelation relation = relationKnob.getRelation();
      if (relation != null)
      {
        // Invert the returned relation to point back to the owner
        return Optional.of(new BasicRelation(relation.getId(), relation.getRelationComponent(), relation.tags(), !relation.isInbound()));
      }
    }

    return Optional.empty();
  }

  @Override
  public Collection<Relation> set(Id id, Collection<? extends Entity> endpoints) { return null; }

  @Override
  public Collection<Relation> set(Id id, Collection<? extends Entity> endpoints, boolean isInbound) { return null; }

  /**
   * Add {@code endpoint} relation with ID {@code id}.
   */
  @Override
  public Relation add(Id id, Entity endpoint, boolean isInbound)
  {
    return add(new BRelation(id, (BComponent)endpoint, isInbound));
  }

  /**
   * Add {@code relation} and return the added relation, or null if it
   * could not be added.
   */
  @Override
  public Relation add(Relation relation)
  {
    if (!(relation instanceof BRelation))
    {
      throw new IllegalArgumentException(String.format("%s is not a BRelation type, cannot be added.", relation));
    }

    BRelation bRelation = (BRelation)relation;

    // An outbound relation is stored on the owner. An inbound one is stored as an outbound
    // relation on the endpoint component that points back to the owner.
    if (relation.isOutbound())
    {
      // The "r?" name gives the slot a unique generated name, so several relations with the same
      // id can live side by side.
      Property p = owner.add("r?", bRelation);
      if(p==null)
        return null;

      return (Relation)owner.get(p);

    }
    else  // Set a reverse relation on the component on the other side
    {
      Entity endpoint = relation.getEndpoint();
      if (endpoint instanceof BComponent)
      {
        BComponent otherComp = (BComponent)endpoint;
        BRelation revRelation = new BRelation(bRelation.getId(), owner);
        Property p = otherComp.add("r?", revRelation);
        return (Relation)otherComp.get(p);
      }
    }
    // An inbound relation whose endpoint is not a BComponent cannot be stored, so null is
    // returned.
    return null;
  }

  /**
   * Return {@code true} if {@code endpoint} relation with ID {@code id} was removed.
   */
  @Override
  public boolean remove(Id id, Entity endpoint)
  {
    return remove(new BRelation(id, (BComponent)endpoint));
  }

  /**
   * Return {@code true} if {@code relation} was removed.
   */
  @Override
  public boolean remove(Relation relation)
  {
    Optional<Property> maybeProp = relationToProperty(relation);
    if(!maybeProp.isPresent()) return false;
    Property p = maybeProp.get();
    // Frozen relation slots are part of the type and cannot be removed, so false is returned.
    if(p.isFrozen()) return false;
    owner.remove(p);
    return true;
  }

  /**
   * Return a collection of relations that match {@code condition} and direction {@code direction}.
   * The relations passed to {@code condition} are basic relations.
   */
  @Override
  public Collection<Relation> filter(Predicate<Relation> condition, int direction)
  {
    List<Relation> relations = new ArrayList<>();
    Consumer<Relation> applyFilter = candidate ->
    {
      if(condition.test(candidate) && ImpliedRelations.isMatchingDirection(candidate, direction)) relations.add(candidate);
    };

    try(SlotCursor<Property> cursor = owner.getProperties())
    {
      while(cursor.next())
      {
        Property p = cursor.property();
        if (!isRelationSlot(p)) continue;
        Id id = ((Relation)owner.get(p)).getId();

        BRelation relation = (BRelation)owner.get(p);
        // Relations with no direct endpoint and a null endpoint ord are skipped as unresolved.
        if(relation.isDirect() || !relation.getEndpointOrd().equals(BOrd.NULL))
          applyFilter.accept(new BasicRelation(id, relation.getEndpoint(), relation.tags(), false));
      }
    }

    // Check for Relation Knobs
    for(RelationKnob knob: owner.getRelationKnobs())
    {
      BRelation relation = null;
      // A proxy knob's relation is found on the component its ord resolves to, by matching the
      // id's qualified name; if none matches, the knob is skipped.
      if(((NRelationKnob)knob).isProxy())  // Find a relation thru proxy.
      {
        BComponent relationParent = (BComponent)knob.getRelationOrd().resolve(owner.getComponentSpace()).get();
        for (BRelation r : relationParent.getComponentRelations())
        {
          if (r.getId().getQName().equals(knob.getRelationId()))
          {
            relation = r;
            break;
          }
        }
        if(relation == null) continue;
      }
      else // direct relation
        relation = knob.getRelation();

      // Knob relations point at the owner from elsewhere, so they are reported as inbound.
      boolean inbound = true;
      if (relation != null && relation.getEndpoint() != null)
        applyFilter.accept(new BasicRelation(relation.getId(), relation.getRelationComponent(),relation.tags(), inbound));
    }

    return relations;
  }

  /**
   * Convert the given relation to the entity property that contains it.
   */
  private Optional<Property> relationToProperty(Relation value)
  {
    if (!(value instanceof BRelation))
    {
      throw new IllegalArgumentException(String.format("%s isn't a BRelation type, cannot be mapped to property.", value));
    }

    SlotCursor<Property> cursor = owner.getProperties();
    while (cursor.next())
    {
      BValue bValue = cursor.get();
      if (!(bValue instanceof BRelation)) continue;

      BRelation relation = (BRelation)bValue;
      // Matching uses the relation id and the endpoint, so the first stored relation with both
      // is chosen.
      if (relation.getRelationId().equals(((BRelation)value).getRelationId())
          && Objects.equals(relation.getEndpoint(), value.getEndpoint()))
        return Optional.of(cursor.property());
    }
    return Optional.empty();
  }

  /**
   * Return if slot is a relation property.
   */
  private boolean isRelationSlot(Slot slot)
  {
    // Transient properties and links are left out; links are excluded even though their type also
    // passes the BRelation check.
    boolean valid = slot != null && slot.isProperty()
            && !Flags.isTransient(owner, slot)
            && slot.asProperty().getType().is(BRelation.TYPE)
            && !slot.asProperty().getType().is(BLink.TYPE);
    return valid;
  }

  /** Component whose relations are managed. */
  private final BComponent owner;

}
