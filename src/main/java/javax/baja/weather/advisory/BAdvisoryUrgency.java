/*
 * Fixed five-value enumeration of advisory urgency from immediate (0) to unknown (4); BAdvisory
 * keeps one in its urgency property and uses unknown as the default of its hidden id, and both
 * BAdvisory.compareTo and getMostUrgent order advisories by this value first.
 */
package javax.baja.weather.advisory;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
/*
  Enumeration of the urgency of the weather alert.
 */
public final class BAdvisoryUrgency extends BFrozenEnum
{
  /**
   * Each int equals the ordinal of the instance of the same name below, so FUTURE and future are
   * both 2.
   */
  public static final int IMMEDIATE = 0;
  public static final int EXPECTED  = 1;
  public static final int FUTURE    = 2;
  public static final int PAST      = 3;
  public static final int UNKNOWN   = 4;

  public static final BAdvisoryUrgency immediate = new BAdvisoryUrgency(0);
  public static final BAdvisoryUrgency expected  = new BAdvisoryUrgency(1);
  public static final BAdvisoryUrgency future    = new BAdvisoryUrgency(2);
  public static final BAdvisoryUrgency past      = new BAdvisoryUrgency(3);
  public static final BAdvisoryUrgency unknown   = new BAdvisoryUrgency(4);

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////
  
  @Override 
  public Type getType() { return TYPE; }

  /**
   * This variable contains an instance of the type
   */
  public static final Type TYPE = Sys.loadType(BAdvisoryUrgency.class);
  
  public static BAdvisoryUrgency make(int ordinal)
  {
    return (BAdvisoryUrgency)immediate.getRange().get(ordinal, false);
  }
  
  public static BAdvisoryUrgency make(String tag)
  {
	  // Looks up by tag within the same shared range that make(int) uses.
	  return (BAdvisoryUrgency)immediate.getRange().get(tag);
  }

  /**
   * Private, so the five constants are the only instances.
   */
  private BAdvisoryUrgency(int ordinal)
  {
    super(ordinal);
  }   
  
  public static final BAdvisoryUrgency DEFAULT = immediate;
}
