package javax.baja.file;

import com.tridium.sys.transfer.TransferResult;
import com.tridium.sys.transfer.TransferStrategy;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.space.Mark;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIDeployable is a file that deploys itself into a component by a
 * series of steps, each copying a mark to a destination.
 */
@NiagaraType
public interface BIDeployable
  extends BIFile
{
  /**
   * Can this file be deployed into the target?
   */
  public boolean isDeployable(BComponent target);

  /**
   * Get the steps that deploy this file into the target under the given name.
   */
  public Step[] getSteps(Object owner, BComponent target, String name)
    throws Exception;

  /**
   * Called once all steps ran, with the results of the deployment.
   */
  public void postDeploy(TransferResult[] results, TransferStrategy strategy, Context cx)
    throws Exception;

  /**
   * The type registered for this interface; a file is deployed by running the steps from getSteps
   * and then calling postDeploy with their results.
   */
  public static final Type TYPE = Sys.loadType(BIDeployable.class);

  /**
   * One step of a deployment: copy the mark to the destination, an
   * ord resolved against the deployment target.
   */
  public static class Step
  {
    /**
     * Both values are stored as given, with no null check.
     */
    public Step(Mark mark, BOrd destination)
    {
      this.mark = mark;
      this.destination = destination;
    }

    /**
     * The fields are final, so a step cannot be retargeted after getSteps has returned it.
     */
    public final Mark mark;
    public final BOrd destination;
  }
}
