package com.tridium.session;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.baja.sys.BRelTime;

/**
 * Represents a non-standard session token (numeric token).
 * <p>
 * A session token can only be used to retrieve page content up to a maximum number of times while
 * in addition a maximum amount of time has elapsed since it was created.
 */
public final class Ntoken
{
  /**
   * Maximum duration an Ntoken is valid in milliseconds.
   */
  private static final long NTOKEN_TIME;
  
  /**
   * Default duration an Ntoken is valid in milliseconds.
   */
  private static final long DEFAULT_NTOKEN_TIME = BRelTime.makeMinutes(10).getMillis();
  
  /**
   * Non-standard session token expiration time maximum value
   * <p>
   * Set to twice as long as the default expiration time.
   */
  private static final long MAX_NTOKEN_TIME = DEFAULT_NTOKEN_TIME * 2;
  
  /**
   * Minimum non-standard session token expiration time value
   * <p>
   * The default value for minimum session timeout is 1 minute
   */
  private static final long MIN_NTOKEN_TIME = BRelTime.makeMinutes(1).getMillis();
  
  /**
   * The property value is raised to at least one minute here and capped at twice the default
   * below, so with defaults of 10 minutes any setting ends up between 1 and 20 minutes. For
   * example, 300000 stays 300000 and 3600000 becomes 1200000.
   */
  static
  {
    // The lookup runs privileged so that reading the system property does not depend on the
    // permissions of whatever code first loads this class.
    final long _nTokenTime = Math.max(AccessController.doPrivileged(
    ( PrivilegedAction<Long> ) () -> Long.getLong("niagara.ntoken.time", DEFAULT_NTOKEN_TIME)),
           MIN_NTOKEN_TIME);
    
    // This block has to stay below the constant declarations above, because static initializers
    // run in text order and would otherwise read zero.
    NTOKEN_TIME = _nTokenTime > MAX_NTOKEN_TIME ? MAX_NTOKEN_TIME : _nTokenTime;
  }
  
  /**
   * Default ntoken usage count
   */
  private static final int DEFAULT_NTOKEN_USAGE = 22;
  
  /**
   * Max ntoken usage count
   */
  private static final int MAX_NTOKEN_USAGE = 32;
  
  /**
   * Min ntoken usage count
   */
  private static final int MIN_NTOKEN_USAGE = 18;
  
  /**
   * Maximum number of times an Ntoken can be used.
   */
  private static final int NTOKEN_USAGE;
  
  /**
   * The usage property is clamped to the range 18 to 32. Values below 18, including negatives,
   * become 18, and values above 32 become 32.
   */
  static
  {
    final int _nTokenUsage = Math.max(
    AccessController.doPrivileged(( PrivilegedAction<Integer> ) () -> Integer.getInteger("niagara.ntoken.usage",
        DEFAULT_NTOKEN_USAGE)), MIN_NTOKEN_USAGE);
    
    NTOKEN_USAGE = _nTokenUsage > MAX_NTOKEN_USAGE ? MAX_NTOKEN_USAGE : _nTokenUsage;
  }
  
  /**
   * URIs for valid numeric tokens. At least one of these expressions must match, otherwise
   * the Ntoken is invalidated.
   */
  private static final List<Pattern> validUris;
  
  // validUris assignment
  static
  {
    // The patterns are checked with find() and are anchored with ^, so only the start of the URI
    // matters. "/ord" must be followed by a slash or a query mark, which means "/ordx" does not
    // match.
    validUris = new ArrayList<>();
    validUris.add(Pattern.compile("^/wb/"));
    validUris.add(Pattern.compile("^/ord([/]|[?])"));
    validUris.add(Pattern.compile("^/module/"));
  }
  
  /**
   * Create an <code>Ntoken</code> for the given session.
   * 
   * @param sessionId the session id to associate the number with
   * @throws NullPointerException if sessionId is null
   */
  public Ntoken(String sessionId)
  {
    // A null id is rejected here because SessionManager calls getSessionId().equals(...) on every
    // token and would fail later, away from where the null came from.
    Objects.requireNonNull(sessionId);
    
    this.sessionID = sessionId;
  }
  
  /**
   * Invalidation is one-way: nothing sets valid back to true, so an invalidated token stays
   * unusable.
   */
  public void invalidate()
  {
    valid = false;
    if(log.isLoggable(Level.FINE))
      log.fine("Ntoken invalidated");
  }
  
  /**
   * Expiry is only checked when this method is called, not on a timer. A token older than
   * NTOKEN_TIME still reports valid until the next call.
   */
  public boolean isValid()
  {
    // Do lazy evaluation of valid flag to see if ntoken has expired via time
    if(valid && (System.currentTimeMillis() - created) > NTOKEN_TIME)
    {
      if(log.isLoggable(Level.FINE))
        log.fine("Ntoken time expired");
      invalidate();
    }
    return valid;
  }
  
  /**
   * Get the session id this ntoken relates to.
   * 
   * @return the session id this relates to
   */
  public String getSessionId()
  {
    return sessionID;
  }
  
  /**
   * This method should be called whenever the Ntoken is used. Each time this method is called,
   * the usage count is incremented. If the usage count reaches the max usage count or if the
   * URI does not match one of the valid URI patterns, then this Ntoken will be invalid.
   * 
   * @param uri the URI for the web page being retrieved
   */
  public void use(String uri)
  {
    // The increment on a volatile field is not atomic. Callers in SessionManager serialise access
    // by holding the ntokens lock.
    used++;
    if(log.isLoggable(Level.FINE))
      log.fine(String.format("Ntoken use (%d) -> %s", used, uri));
    // Because the count is incremented before the comparison, with NTOKEN_USAGE at 22 the 22nd use
    // already invalidates the token. That call still goes through, and only later lookups see the
    // token as invalid.
    if(used >= NTOKEN_USAGE)
    {
      if(log.isLoggable(Level.FINE))
        log.fine("Ntoken exceeded usage count");
      invalidate();
    }
    else if(!validUris.stream().filter(pattern -> pattern.matcher(uri).find()).findFirst().isPresent())
    {
      // check to see if any of the ntoken URIs are ok
      if(log.isLoggable(Level.FINE))
        log.fine("Ntoken URL mismatch");
      invalidate();
    }
  }
  
  // whether this Ntoken may still be used
  private volatile boolean valid = true;
  
  // the timestamp of when this Ntoken was created
  private final long created = System.currentTimeMillis();
  
  // the session id this numeric token relates to
  private String sessionID;
  
  // keeps track of the number of times this token has been used
  private volatile int used;
  
  /**
   * The logger name doubles as the prefix of the system properties read above.
   */
  private static final Logger log = Logger.getLogger("niagara.ntoken");
}
