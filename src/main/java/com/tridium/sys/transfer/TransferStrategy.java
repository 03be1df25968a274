package com.tridium.sys.transfer;

import com.tridium.space.BGateway;
import com.tridium.sys.schema.Fw;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSpace;
import javax.baja.file.BIDeployable;
import javax.baja.file.BIFile;
import javax.baja.file.BIScopedFileSpace;
import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.registry.TypeInfo;
import javax.baja.space.BComponentSpace;
import javax.baja.space.BISpaceNode;
import javax.baja.space.BSpace;
import javax.baja.space.Mark;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.util.BTypeSpec;
import javax.baja.virtual.BVirtualGateway;

/**
 TransferStrategy defines an implementation of copy/paste/clone.
 */
public abstract class TransferStrategy
{

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  /**
   * Make the transfer strategy that handles the specified 
   * action, mark, context, and target.  Return null if no 
   * strategy is available to handle this transfer.
   */
  public static TransferStrategy make(int action, 
                                      Mark mark,
                                      BObject target,
                                      BComponent params,
                                      Context context)
  {
    if (isDebugOn())
    {
      debug("====== TransferStrategy.make ======");
      debug(" action  = " + action);
      debug(" mark    = " + mark);
      debug(" target  = " + target);
      debug(" params  = " + params);
      debug(" context = " + context);
    }
    
    // map to actual target (comp or file tree root)
    target = toActualTarget(target);
    
    // special case for a single mark on a component space,
    // which is mapped to the space's root component
    if (mark.getValues().length == 1)
    {
      // Only the single value case is remapped; a mark holding several values keeps any component
      // space entries unchanged.
      String name = mark.getNames()[0];
      BObject value = mark.getValues()[0];
      if (value instanceof BComponentSpace)
      {
        // A lone component space mark is replaced by its root component under the same name, so
        // the rest of the code treats it as a component mark.
        BComponent comp = ((BComponentSpace)value).getRootComponent();
        mark = new Mark(comp, name);
      }
    }


    // first attempt to make strategy implementation
    TransferStrategy strategy = makeImpl(action, mark, target, context);
    // A null from makeImpl means no strategy handles this transfer, so the standard fields are
    // never set and the caller gets null.
    if (strategy == null) return null;

    if (isDebugOn()) debug(" class   = " + strategy.getClass().getName());

    // set standard fields
    strategy.action   = action;
    // The mark stored here is the one after the single component space mark was swapped for its
    // root component, so subclasses never see the space itself.
    strategy.mark     = mark;
    // The target stored here is the actual target from toActualTarget, not the object the caller
    // passed in.
    strategy.target   = target;
    strategy.params   = params;
    strategy.context  = context;
    return strategy;
  }

  /**
   * Map a target such as a BGateway or BOG file, 
   * to the actual component/file space root.
   */
  public static BObject toActualTarget(BObject target)
  {
    // BGateway -> root
    if (target instanceof BGateway)
    {
      target = ((BGateway)target).getGatewaySpace();
    }

    // if ComponentSpace -> root
    if (target instanceof BComponentSpace)
    {
      return (BObject)((BComponentSpace)target).getRootComponent();
    }
    else if (target.getType().getTypeName().equals("FoxLibraryFileSpace")) {
      // The library file space is resolved at the empty path, while the plain file space below
      // uses "^".
      return (BObject)(((BFileSpace)target).resolveFile(new FilePath("")));
    }
    else if (target.getType().getTypeName().equals("FoxFileSpace")) {
      return (BObject)(((BFileSpace)target).resolveFile(new FilePath("^")));
    }
    
    
    // Any failure to resolve the BogFile type is swallowed, so the field stays null and the BOG
    // check is skipped. The lookup runs again on each call until it succeeds.
    try {
      // lazy compute the BogFile type info
      if( BOG_FILE_TYPE_INFO == null )
        BOG_FILE_TYPE_INFO = BTypeSpec.make( "file", "BogFile" ).getTypeInfo();
    }
    catch( Throwable t ) {
      // nothing
    }
    
    if( BOG_FILE_TYPE_INFO != null && target.getType().is( BOG_FILE_TYPE_INFO ) ) {
      // A BOG file target is resolved through a "bog:|slot:/" ord to the root inside the file.
      return BOrd.make( "bog:|slot:/" ).get(target);
    }
    
    // If the virtual space or its root is null, the gateway itself is returned unchanged.
    if (target instanceof BVirtualGateway)
    {
      BComponentSpace vSpace = ((BVirtualGateway)target).getVirtualSpace();
      if (vSpace != null) {
        BComponent root = vSpace.getRootComponent();
        if (root != null) {
          // Slots are loaded before the virtual root is returned, so later steps see its children.
          root.loadSlots();
          return root;
        }
      }
      
    }

    // otherwise return target as is
    return target;
  }


////////////////////////////////////////////////////////////////
// Maps
////////////////////////////////////////////////////////////////

  static TransferStrategy makeImpl(int action, 
                                    Mark mark,
                                    BObject target,
                                    Context cx)
  {
    // Order matters here: a component target is checked before the file cases.
    if (target instanceof BComponent) return toComp(action, mark, (BComponent)target, cx);
    if (target instanceof BIFile) return toFile(action, mark, (BIFile)target, cx);
    // A scoped file space target is resolved to the file at the empty path before the file
    // strategies are chosen.
    if (target instanceof BIScopedFileSpace) return toFile(action, mark, ((BIScopedFileSpace)target).findFile(new FilePath("")), cx);
    return null;
  }

  static TransferStrategy toComp(int action, 
                                  Mark mark,
                                  BComponent target,
                                  Context cx)
  {
    BSpace sourceSpace = toSpace(mark);
    BSpace targetSpace = (BSpace)target.getComponentSpace();

    // if direct deployment
    if ((mark.getValues()[0] instanceof BIDeployable) &&
        (action == ACTION_MOVE || action == ACTION_COPY))
    {
      return new DeployToComp();
    }
    
    // if source and dest are the same space
    if (sourceSpace == targetSpace)
    {                           
      if (targetSpace instanceof RemoteTransferSpace)
        return new RemoteIntraSpace();

      // if move, ask the space for its intra-space move strategy
      if (action == ACTION_MOVE)
        return (TransferStrategy)sourceSpace.fw(Fw.MAKE_INTRA_MOVE);
    }
    
    // otherwise return generic strategy depending on component/file
    TransferStrategy strategy = null;
    // Mark values that are not space nodes give a null source space and are handled as component
    // to component.
    if (sourceSpace == null)
    {
      strategy = new CompToComp(); 
    }
    else if (sourceSpace instanceof BComponentSpace)
    { 
      // The source space may supply its own strategy; CompToComp is the fallback when it returns
      // null.
      strategy = (TransferStrategy)sourceSpace.fw(Fw.MAKE_COMP_TRANSFER); 
      if (strategy == null) strategy = new CompToComp(); 
    }
    else if (sourceSpace instanceof BFileSpace)
    { 
      strategy = (TransferStrategy)sourceSpace.fw(Fw.MAKE_FILE_COMP_TRANSFER);
      if (strategy == null) strategy = new FileToComp(); 
    }
    // A source space that is neither a component space nor a file space leaves this null.
    return strategy;
  }

  /**
   * Only the first mark value's space decides between file and component handling; anything else
   * returns null.
   */
  static TransferStrategy toFile(int action, 
                                  Mark mark,
                                  BIFile target,
                                  Context cx)
  {
    BSpace srcSpace = toSpace(mark);
    if (srcSpace instanceof BFileSpace)
      return fileToFile(action, mark, target, cx);
    if (srcSpace instanceof BComponentSpace)
      return componentToFile(action, mark, target, cx);
    return null;
  }

  static TransferStrategy fileToFile(int action, 
                                      Mark mark,
                                      BIFile target,
                                      Context cx)
  {
    BFileSpace sourceSpace = (BFileSpace)toSpace(mark);
    BFileSpace targetSpace = target.getFileSpace();

    // if source and dest are the same space
    if (sourceSpace == targetSpace)
    {
      if (targetSpace instanceof RemoteTransferSpace)
        return new RemoteIntraSpace();

      boolean directory = false;

      BObject[] values = mark.getValues();
      // One directory anywhere in the mark rules out the intra-space move.
      for(int i=0; i < values.length && !directory; i++)
      {
        if( (values[i] instanceof BIFile) &&  
            ((BIFile)values[i]).isDirectory() )
          directory = true;
      }
        
      // The intra-space move is used only when moving files within one space and no marked value
      // is a directory.
      if (action == ACTION_MOVE && ! directory )
        return new IntraFileSpaceMove();
    }

    // otherwise return generic strategy
    return new FileToFile();
  }

  static TransferStrategy componentToFile(int action,
                                          Mark mark,
                                          BIFile target,
                                          Context cx)
  {
    // components can only be pasted into a directory target
    if (target instanceof BDirectory) return new CompToBog();
    // A component pasted onto a non-directory file target gets no strategy.
    return null;
  }


////////////////////////////////////////////////////////////////
// Action
////////////////////////////////////////////////////////////////

  /** What this strategy is expected to do. */
  public int getAction() { return action; }

  /** Is this strategy expected to copy. */
  public boolean isCopy() { return action == ACTION_COPY; }

  /** Is this strategy expected to move. */
  public boolean isMove() { return action == ACTION_MOVE; }


////////////////////////////////////////////////////////////////
// Transfer
////////////////////////////////////////////////////////////////

  /** Mark being copied or pasted. */
  public Mark getMark()
  { 
    return mark;
  }
  
  /** Target being pasted into. */
  public BObject getTarget()
  { 
    return target;
  }
  
  /** The context by which the target component 
      was mounted under (if applicable). */
  public Context getContext()
  { 
    return context;
  }

  /** 
   * Execute the copy/paste operation.
   * Return a TransferResult object containing detailed information
   * of the copy/paste operation's successes and failures
   * @throws Exception if there is a fatal error that should abort the whole operation
   */
  public abstract TransferResult transfer()
    throws Exception;

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /**
   * Return the actions specific param component which specify
   * implementation details or null if no parameters.
   * Use property values to access specific parameters.
   */
  public BComponent getParameters()
  {
    return params;
  }

  /** 
   * Get the named parameter, or the default if it is not set.
   */
  public BObject getParameter(String paramName, BObject defaultValue)
  {
    
    if (params == null)
      return defaultValue;
  
    BObject r = params.get(paramName);
    if (r != null)
      return r;

    return defaultValue;
  }

  /** 
   * Get the named boolean parameter, or the default if it is not set.
   */
  public boolean getParameter(String paramName, boolean defaultValue)
  {
    if (params == null)
      return defaultValue;
  
    // A parameter of another type throws ClassCastException here; it is not treated as missing.
    BBoolean r = (BBoolean)params.get(paramName);
    if (r != null)
      return r.getBoolean();
    
    return defaultValue;
  }

  /** 
   * Get the named int parameter, or the default if it is not set.
   */
  public int getParameter(String paramName, int defaultValue)
  {
    if (params == null)
      return defaultValue;
  
    // As with the boolean form, a value that is not a BInteger throws instead of returning the
    // default.
    BInteger r = (BInteger)params.get(paramName);
    if (r != null)
      return r.getInt();
    
    return defaultValue;
  }

  /**
   * Get the named string parameter, or the default if there are no parameters or it is not set.
   */
  public String getParameter(String paramName, String defaultValue)
  {
    if (params == null)
      return defaultValue;
  
    // A value that is not a BString throws instead of returning the default.
    BString r = (BString)params.get(paramName);
    if (r != null)
      return r.getString();
    
    return defaultValue;
  }

  public TransferListener getListener() {
    return listener;
  }

  public void setListener(TransferListener listener) {
    this.listener = listener;
  }
  
  public void updateStatus(String str)
  {
    // Listener failures are printed and swallowed so a status update never aborts the transfer.
    try {
      if( listener != null ) {
        listener.updateStatus( str );
      }
    }
    catch( Exception e ) {
      e.printStackTrace();
    }
  }
  
   
////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////


  public static String toString(BObject object)
  {
    try
    {
      if (object instanceof BComponent)
      {
        BComponent c = (BComponent)object;
        if( c.isMounted() )
          return c.toPathString();
      }
      // Components that are not mounted have no path, so their type is shown instead.
      return object.getType().toString();
    }
    catch(Exception e)
    {
      // Any failure while describing the object yields the fixed text "error" instead of throwing.
      return "error";
    }
  }


  /** 
   * Get the first mark value as a BSpace.
   */
  public static BSpace toSpace(Mark mark)
  {
    // Assumes the mark has at least one value; an empty mark throws
    // ArrayIndexOutOfBoundsException.
    return toSpace(mark.getValues()[0]);
  }
  
  /** 
   * If the value implements ISpaceNode, then get its BSpace.
   */
  public static BSpace toSpace(BObject object)
  {
    // Returns null for values that are not space nodes.
    if (object instanceof BISpaceNode)
    {
      return ((BISpaceNode)object).getSpace();
    }
    return null;
  }
  
////////////////////////////////////////////////////////////////
// Debug
////////////////////////////////////////////////////////////////

  public static boolean isDebugOn()  { return log.isLoggable(Level.FINE); }
  
  
  /**
   * The debug output goes to standard out, not to the log; only the on/off check uses the log
   * level.
   */
  public static void debug(String s) { System.out.print("> "); System.out.println(s); }
  
  public void dump()
  {
    debug("Transfer: " + getClass().getName());
    // Any action other than move is shown as "copy".
    debug("  o action:   " + (isMove() ? "move" : "copy"));
    debug("  o target:   " + target);
    debug("  o mark:     " + mark);
    debug("  o context:  " + context);
    dumpExtra();
    if (params == null)
    {
      debug("  o params: null");
    }
    else
    {
      debug("  o params:");
      Property[] props = params.getPropertiesArray();
      for(int i=0; i<props.length; ++i)
        debug("      " + props[i].getName() + " = " + params.get(props[i]));
    }
  }
  
  /**
   * Hook for subclasses to add their own lines to dump; the default writes nothing.
   */
  protected void dumpExtra() { }


////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  public final static Logger log = Logger.getLogger("sys.transfer");

  /**
   * Copy and move are distinct single bit values, 16 and 32.
   */
  public final static int ACTION_COPY     = 16;
  public final static int ACTION_MOVE     = 32;

  public final static String PARAM_EXACT     = "exact";
  public final static String PARAM_EXACT_CONFIG     = "exactConfig";
  public final static String PARAM_ORIGIN    = "origin";
  public final static String PARAM_COPY_SOURCE = "copySource";
  public final static String PARAM_KEEP_ALL_LINKS     = "keepAllLinks";
  public final static String PARAM_KEEP_ALL_RELATIONS = "keepAllRelations";

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  int action;
  BObject target;
  Mark mark;
  Context context;
  BComponent params;
  TransferListener listener;
  
  /**
   * Filled in lazily by toActualTarget and stays null while the BogFile type cannot be resolved.
   */
  static TypeInfo BOG_FILE_TYPE_INFO;
}
