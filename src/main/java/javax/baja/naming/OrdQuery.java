package javax.baja.naming;

/**
 * OrdQuery is one parsed "scheme:body" part of an ORD.
 */
public interface OrdQuery
{
  /**
   * Does this query select a host, so that every query before it can be dropped?
   */
  public boolean isHost();

  /**
   * Does this query select a session within a host?
   */
  public boolean isSession();

  /**
   * Normalize this query, found at index in the list, against the queries before it.
   * It may only remove or replace queries at or before index.
   */
  public void normalize(OrdQueryList list, int index);

  /**
   * Get the scheme id of this query.
   */
  public String getScheme();

  /**
   * Get the body of this query, the text after the colon.
   */
  public String getBody();

  /**
   * Get the "scheme:body" form of this query.
   */
  public String toString();
}
