package com.tridium.file;

import javax.baja.naming.BOrd;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconText;

/**
 * Stand-in for the file module's BogSpace: the component space of a
 * component tree read from a .bog file. Sets on components in such a
 * space are always validated (ComplexSlotMap.setRequiresValidation
 * looks this type up as "file:BogSpace").
 */
public class BBogSpace
  extends BComponentSpace
{
  public BBogSpace(String name, LexiconText lexText, BOrd ordInSession)
  {
    super(name, lexText, ordInSession);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBogSpace.class);
}
