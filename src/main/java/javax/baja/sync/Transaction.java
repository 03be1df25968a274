package javax.baja.sync;

import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.user.BUser;

/**
 * Transaction encapsulates a SyncBuffer with an associated base Context.
 *
 */
public abstract class Transaction extends SyncBuffer implements Context
{

  /**
   * Returns a new transaction from the component's space, or the
   * context provided if the component has no space.
   */
  static public Context start(BComponent c, Context baseContext)
  {
    BComponentSpace space = c.getComponentSpace();
    // Without a space, the base context is returned unchanged, and end() will then not commit
    // anything.
    if (space != null) return space.newTransaction(baseContext);
    else return baseContext;
  }

  /**
   * This method will commit only if the context is a transaction.
   */
  static public void end(BComponent c, Context context)
          throws Exception
  {
    if (context instanceof Transaction)
    {
      Transaction tx = (Transaction)context;
      // The commit runs under the base context, not the transaction itself.
      tx.commit(tx.baseContext);
    }
  }

  /**
   * Constructs a transaction with the specify baseContext.
   */
  protected Transaction(BComponentSpace space, Context baseContext)
  {
    this(space, baseContext, BFacets.NULL);
  }

  /**
   * Creates a new transaction that has the facets specified in additionalFacets
   * combined as the context's facets.
   */
  protected Transaction (BComponentSpace space, Context baseContext, BFacets additionalFacets )
  {
    // Sets are not coalesced, so each set keeps its own value in order.
    super(space,false);
    // nested transactions are not supported
    if (baseContext instanceof Transaction)
      throw new IllegalStateException("Nested transactions not supported");

    // prevent null
    if (baseContext == null) this.baseContext = new BasicContext();
    else this.baseContext = baseContext;

    // A null additionalFacets uses the base facets unchanged. Otherwise they are merged into the
    // base facets. The two-argument constructor passes BFacets.NULL, which takes the merge path.
    this.facets  = additionalFacets == null?this.baseContext.getFacets(): BFacets.make(this.baseContext.getFacets(), additionalFacets);
  }

  /**
   * Returns the transaction's base Context
   */
  public Context getBase()
  {
    return baseContext;
  }


  /**
   * Returns the transaction's user.
   */
  public BUser getUser()
  {
    return baseContext.getUser();
  }

  /**
   * Returns the transaction's facet map.
   */
  public BFacets getFacets()
  {
    return facets;
  }

  /**
   * Returns the facet with the specified name.
   */
  public BObject getFacet(String ord)
  {
    return facets.getFacet(ord);
  }

  /**
   * Returns the transaction's language.
   */
  public String getLanguage()
  {
    return baseContext.getLanguage();
  }

  private final Context baseContext;
  private final BFacets facets;

}
