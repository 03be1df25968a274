package javax.baja.collection;

import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;

/**
 * SlotCursorIterator turns a slot cursor into a stream of its slots.
 */
public final class SlotCursorIterator
{
  private SlotCursorIterator() {}

  /** The slots of the cursor that are of the class, in order. */
  public static <S extends Slot> Stream<S> stream(SlotCursor<? extends Slot> cursor, Class<S> cls)
  {
    // A sequential stream. Slots not of the class are dropped and the rest are cast, so the stream
    // is typed S.
    return StreamSupport.stream(cursor.spliterator(), false).filter(cls::isInstance).map(cls::cast);
  }
}
