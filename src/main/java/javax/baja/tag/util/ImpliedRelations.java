package javax.baja.tag.util;

import javax.baja.tag.Relation;
import javax.baja.tag.Relations;

/**
 * ImpliedRelations holds the direction test of relation filters.
 */
public class ImpliedRelations
{
  /** True if the relation goes in a direction (Relations.INBOUND, OUTBOUND or ANY) given. */
  public static boolean isMatchingDirection(Relation relation, int direction)
  {
    // E.g. for an inbound relation: OUTBOUND (2) & 1 is 0, so false; ANY (3) & 1 passes; direction
    // 0 matches nothing.
    return (direction & (relation.isInbound() ? Relations.INBOUND : Relations.OUTBOUND)) != 0;
  }
}
