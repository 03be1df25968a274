package javax.baja.virtual;

import javax.baja.naming.BOrd;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconText;

/**
 * BVirtualComponentSpace holds virtual components: components made on
 * demand by a gateway to stand for data that lives elsewhere, addressed by
 * VirtualPaths ("virtual:" ords) under the gateway.
 */
public class BVirtualComponentSpace
  extends BComponentSpace
{
  public BVirtualComponentSpace(String name, LexiconText lexText, BOrd ordInSession)
  {
    // Name, lexicon text and ord are passed unchanged to BComponentSpace.
    super(name, lexText, ordInSession);
  }

  /**
   * Subclasses that do not override getType report this type.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVirtualComponentSpace.class);
}
