package com.tridium.sys.transfer;

import java.util.logging.Logger;

import javax.baja.file.BDirectory;
import javax.baja.file.BIDeployable;
import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.util.Lexicon;

/**
 * DeployToComp {@link com.tridium.sys.transfer.TransferStrategy TransferStrategy} to 
 * handle deploy operations.  The mark is an {@link javax.baja.file.BIDeployable BIDeployable} 
 * file which tells the transfer how to deploy the data.  This strategy gets the steps 
 * from the deployable, then performs those steps.
 *
 *@see         com.tridium.sys.transfer.FileToComp
 */
public class DeployToComp
  extends TransferStrategy
{
////////////////////////////////////////////////////////////////
// Strategy support methods
////////////////////////////////////////////////////////////////

/**
 * Return whether or not this strategy can handle this transfer with
 * this type of mark and target.
 */
public boolean getSteps(Object owner)
{
  // do some early exit checks
  if (!(target.isComponent())) return false;
  
  // cast mark to an Deployable file
  deployable = (BIDeployable)mark.getValue(0);

  // If the deployable is an NTPL, we need to add params
  if (deployable.getFileName().endsWith(".ntpl")) {
    // An ntpl deployable always gets "exact" set to true, whether or not the caller supplied
    // params or already had the slot.
    if (params == null) {
      params = new BComponent();
      params.add("exact", BBoolean.TRUE);
    }
    else {
      // Existing params are updated in place, so a caller-supplied "exact" value is overwritten
      // rather than kept.
      BValue exact = params.get("exact");
      if (exact == null) params.add("exact", BBoolean.TRUE);
      else params.set("exact", BBoolean.TRUE);
    }
  }
  
  // check if Deployable
  if (!deployable.isDeployable(target.asComponent())) return false;

  // get steps, store for later retrieval
  try {
    // Only the first mark name is passed to the deployable; any further names reuse these same
    // steps in transfer().
    BIDeployable.Step[] steps = deployable.getSteps(owner, target.asComponent(), mark.getNames()[0]);
    // Null or empty steps count as "cannot handle", and so does any Throwable thrown by the
    // deployable.
    if (steps == null || steps.length == 0) return false;
    this.steps = steps;
  }
  catch(Throwable err) { return false; }

  // success
  return true;
}

/**
 * Perform the transfer.
 */
public TransferResult transfer()
  throws Exception
{
  // get the steps from the deployable
  if (steps == null) getSteps(null);
  // A failed getSteps leaves steps null, and the transfer then returns null instead of throwing.
  if (steps == null) return null;

  // create an array to hold all the results.  this array will
  // contain mark name as the first dimension and every
  // deployment transfer required to place the deployable
  // mark in the target component as the second dimension
  String[] names = mark.getNames();
  // Only row 0 is fully filled; rows for later names fill just column 0, because only the first
  // name runs every step.
  TransferResult[][] results = new TransferResult[names.length][steps.length];

  // transfer from deployable mark to target
  int totalTransfers = (names.length + steps.length) - 1;
  // Status numbering is 1-based; for example 2 names and 3 steps give (2+3)-1 = 4, the number of
  // copyTo calls the loops make.
  int transferCount = 1;
  for (int j = 0; j<names.length; ++j)
  {
    // For every name after the first, only step 0 is run again.
    final int maxSteps = j==0?steps.length:1;
    for (int i=0; i<maxSteps; ++i)
    {
      // update status
      updateStatus(lex.getText("deploy.transfer", transferCount++, totalTransfers, steps[i].mark.getName(0)));

      // determine actual target based on 
      // "destination" in deploy step
      BObject tgt = getTarget(steps[i].destination,target);
      long ticks = Clock.ticks();
      results[j][i] = steps[i].mark.copyTo(tgt, params,context);
      long elapsed = Clock.ticks() - ticks;
      deployLog.fine("Deploy " + steps[i].mark.getName(0) + " took (ms) " + elapsed);
    }
  }


  // store the name for later use
  for (int i = 0; i<names.length; ++i) names[i] = results[i][0].getInsertNames()[0];

  // make return result
  TransferResult transferResult = makeResult((BComponent)target, names);

  // Post deploy all use this to do any last update
  deployable.postDeploy(new TransferResult[] { transferResult }, this,context);

  return transferResult;
}

/** Define the class used to access results */
public TransferResult makeResult(BComponent target, 
                                 String[] insertNames)
{ 
  // The anonymous subclass has the same undo behaviour as DeployTransferResult, so a deploy is
  // never undoable.
  return new DeployTransferResult(target, insertNames) 
  {
    public void undo() 
    { 
      throw new UnsupportedOperationException();
    }
  };
}

/** Class used to return results of deploying a component */
public class DeployTransferResult
  extends TransferResult
{
  public DeployTransferResult(BComponent target, String[] insertNames)
  {
    super(insertNames);
    this.target  = target;
    this.insertNames = insertNames;
  }

  public void undo()
  {
    throw new UnsupportedOperationException();
  }

  public BComponent target;
  public String[] insertNames;
}

private BObject getTarget(BOrd ord, BObject target) throws Exception {
  BObject obj=null;
  try {
    obj = ord.resolve(target).get(); 
  }
  catch(UnresolvedException e) {
    // If the destination does not resolve, every FilePath query in the ord is created under the
    // root directory of the target's file space and then resolved again; a second failure
    // propagates.
    OrdQuery[] oqs = ord.parse();
    for (int i=0; i<oqs.length; i++) {
      if (oqs[i] instanceof FilePath) {
        FilePath fp = (FilePath)oqs[i];
        BDirectory rootDir = (BDirectory)BOrd.make("file:^").resolve(target).get();
        rootDir.getFileSpace().makeDir(fp);
      }
    }
    obj = ord.resolve(target).get();
  }
  return obj;
}

public void setContext(Context cx)
{
  context = cx;
}

/**
 * Handy context obj to turn PostConfigEdit transactions off.
 */
public static Context NoPostConfigEdit = new BasicContext();

/**
 * Handy context obj to turn PostLink transactions off.
 */
public static Context NoPostLink = new BasicContext();

/**
 * The deploy lexicon.
 */
private static Lexicon lex = Lexicon.make("template");

Logger deployLog = Logger.getLogger("template.deploy");
BIDeployable deployable;
BIDeployable.Step[] steps;
}
