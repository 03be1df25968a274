/*
 * Fixed five-value enumeration of how certain an advisory is, from observed (0) to unknown (4);
 * BAdvisory keeps one in its certainty property, starting at unknown, and the make methods return
 * the shared instances by ordinal or tag.
 */
package javax.baja.weather.advisory;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
/*
  Enumeration of how certain in the occurance of the event.
 */
public final class BAdvisoryCertainty extends BFrozenEnum
{
  /**
   * Each int constant equals the ordinal passed to the instance of the same name below, so
   * OBSERVED and observed both stand for 0.
   */
  public static final int OBSERVED    = 0;
  public static final int LIKELY      = 1;
  public static final int POSSIBLE    = 2;
  public static final int UNLIKELY    = 3;
  public static final int UNKNOWN     = 4;

  public static final BAdvisoryCertainty observed    = new BAdvisoryCertainty(0);
  public static final BAdvisoryCertainty likely      = new BAdvisoryCertainty(1);
  public static final BAdvisoryCertainty possible    = new BAdvisoryCertainty(2);
  public static final BAdvisoryCertainty unlikely    = new BAdvisoryCertainty(3);
  public static final BAdvisoryCertainty unknown     = new BAdvisoryCertainty(4);

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////
  
  @Override 
  public Type getType() { return TYPE; }

  /**
   * This variable contains an instance of the type
   */
  public static final Type TYPE = Sys.loadType(BAdvisoryCertainty.class);
  
  public static BAdvisoryCertainty make(int ordinal)
  {
	  // Every instance of this type reaches the same range, so make(1) returns the very likely
	  // instance declared above.
	  return (BAdvisoryCertainty)observed.getRange().get(ordinal, false);
  }
  
  public static BAdvisoryCertainty make(String tag)
  {
    return (BAdvisoryCertainty)observed.getRange().get(tag);
  }

  /**
   * Private, so the five constants are the only instances.
   */
  private BAdvisoryCertainty(int ordinal)
  {
    super(ordinal);
  }   
  
  public static final BAdvisoryCertainty DEFAULT = observed;
}
