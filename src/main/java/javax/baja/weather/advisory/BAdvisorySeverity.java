/*
 * Fixed five-value enumeration of advisory severity from extreme (0) to unknown (4); BAdvisory
 * keeps one in its severity property, starting at unknown, and the container's getMostSevere sorts
 * advisories by this value.
 */
package javax.baja.weather.advisory;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
/*
  Enumeration of the severity of the weather alert.
 */
public final class BAdvisorySeverity extends BFrozenEnum
{
  /**
   * Each int matches the ordinal of the instance of the same name below, ending with UNKNOWN at 4.
   */
  public static final int EXTREME  = 0;
  public static final int SEVERE   = 1;
  public static final int MODERATE = 2;
  public static final int MINOR    = 3;
  public static final int UNKNOWN  = 4;

  public static final BAdvisorySeverity extreme  = new BAdvisorySeverity(0);
  public static final BAdvisorySeverity severe   = new BAdvisorySeverity(1);
  public static final BAdvisorySeverity moderate = new BAdvisorySeverity(2);
  public static final BAdvisorySeverity minor    = new BAdvisorySeverity(3);
  public static final BAdvisorySeverity unknown  = new BAdvisorySeverity(4);

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////
  
  @Override 
  public Type getType() { return TYPE; }

  /**
   * This variable contains an instance of the type
   */
  public static final Type TYPE = Sys.loadType(BAdvisorySeverity.class);
  
  public static BAdvisorySeverity make(int ordinal)
  {
    // Lookup goes through the type's shared range, so make(2) returns the same moderate instance
    // as the constant.
    return (BAdvisorySeverity)extreme.getRange().get(ordinal, false);
  }

  public static BAdvisorySeverity make(String tag)
  {
    return (BAdvisorySeverity)extreme.getRange().get(tag);
  }

  private BAdvisorySeverity(int ordinal)
  {
    super(ordinal);
  }   
  
  /**
   * DEFAULT is extreme, while BAdvisory uses unknown as its severity property default.
   */
  public static final BAdvisorySeverity DEFAULT = extreme;
}
