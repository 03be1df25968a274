package com.tridium.session;

import com.tridium.authn.LoginFailureCause;
import com.tridium.nre.security.NiagaraBasicPermission;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.baja.nre.util.TextUtil;
import javax.baja.user.BUser;
import javax.security.auth.Subject;

/**
 * This class is responsible for maintaining of all the active sessions currently allowed on the system.
 */
public final class SessionManager 
{
  /**
   * Default length of session Ids
   */
  public static final int DEFAULT_SESS_ID_LEN = 25;

  /**
   * Creates a new super session with a new session identifier. 
   * The instance created provides the newly created session with an identifier from {@link NiagaraSuperSession#getId() getId()} 
   * and a host it originated from from {@link NiagaraSuperSession#getRemoteHost() getRemoteHost()}.
   * The intent is a superSession is created and then sub-sessions begin sharing it's identifier.
   * 
   * @param remoteHost Host identifier that the session is originating from.
   * @return A new, uniquely identified super session originating from the remoteHost
   * @see NiagaraSuperSession
   * @see #generateSuperSessionId(int)
   */
  public static synchronized NiagaraSuperSession createSession(String remoteHost)
  {
    // This reserves the id by mapping it to null, and the next line replaces that null with the
    // real super session.
    String sessionId = generateSuperSessionId(DEFAULT_SESS_ID_LEN);
    NiagaraSuperSession superSession = new NiagaraSuperSession(sessionId, remoteHost);
    sessions.put(superSession.getId(), superSession);
    return superSession;
  }
  
  /**
   * Adds an existing session to the session manager.
   * If the super session ID of the argument <code>session</code> (or the one reserved for its session ID) is not
   * known to the session manager, an exception will be thrown. If no super session exists for it yet, a new one
   * is created for the session's remote host.
   * 
   * @param session - the sub-session to add to the super session
   * @see NiagaraSuperSession
   * @see #createSession(String)
   */
  /*
   * This method will:
   * 1. add a new 'session' to the session manager (which internally is a hashset of NiagaraSuperSessions and will not create redundant NiagaraSuperSessions)
   * 2. add the session mapped to its sessionId
   */
  public static synchronized void addSession(NiagaraSession session) 
  {
    // A null super id means the caller did not choose one. In that case the id recorded for this
    // sub-session by generateSessionId or an earlier add is used, if there is one.
    String superId = session.getSuperId();
    
    //NOTE: superId can be null!
    //if provided, this id must be somewhere here
    if(superId == null)
    {
      Map<String,String>ids = sessionIds.get(session.getClass().getName());
      if(ids != null)
        superId = ids.get(session.getId());
    }
    
    // A super id that is neither reserved nor in use is rejected, and the sub-session id for this
    // class is dropped so it cannot be retried. The remove assumes a map already exists for the
    // class.
    if(superId != null && !idInUse(superId))
    {
      sessionIds.get(session.getClass().getName()).remove(session.getId());
      throw new IllegalArgumentException("Cannot create new NiagaraSuperSession: requested sessionId is not valid.");
    }
    
    NiagaraSuperSession superSession;
    //something has been previously defined with these id's, that can be used.
    if(superId != null && sessions.containsKey(superId) && sessions.get(superId) != null)
    {
      superSession = sessions.get(superId);
    }
    else //this session is going to implicitly create a superSession w/ a new ID!
    {
      // When no usable super session exists, a fresh id is made, so a reserved-but-empty id given
      // by the caller is left behind as a reservation.
      superId = generateSuperSessionId(DEFAULT_SESS_ID_LEN);
      superSession = new NiagaraSuperSession(superId, session.getRemoteHost());
      sessions.put(superId, superSession);
    }
    
    // Set the Super Session Id on the specified session.
    final String privSuperId = superId;
    // setSuperId is assumed to need privileges. It runs privileged so that callers without those
    // privileges can still be registered.
    AccessController.doPrivileged ( ( PrivilegedAction<? extends Object>)()-> {
      session.setSuperId(privSuperId);
      return null;
    } );
    
    if(isSessionValid(session, superSession))  
    {
      superSession.addSession(session);
      
      // This assumes generateSessionId was called for this class before, since that is the only
      // place that creates the per-class map; otherwise this throws NullPointerException.
      Map<String, String> ids = sessionIds.get(session.getClass().getName());
      ids.put(session.getId(), superSession.getId());
    }
    else 
    {
      throw new SecurityException("Could not add NiagaraSession to SessionManager");
    }
  }
  
  private static boolean isSessionValid(NiagaraSession session, NiagaraSuperSession superSession) 
  {
    // every session is currently accepted
    return true;
  }

  /**
   * Removes an existing sub-session w/ an associated super session from the session manager, together with
   * the ntokens of the sub-session.
   * 
   * @param  session sub-session to remove from the manager
   * @return <code>true</code> if the session was removed, <code>false</code> otherwise.
   */
  public static synchronized boolean removeSession(NiagaraSession session)
  {
    // The lookup below needs the per-class map to exist, so a class that never had an id generated
    // will throw rather than return false.
    if(session == null)
      return false;
    
    final String superId = session.getSuperId();
    Map<String, String> ids = sessionIds.get(session.getClass().getName());
    final String sessionId = session.getId();
    
    // The mapping and the ntokens go away even if the super session is a null reservation, in
    // which case the call on the next lines would throw.
    if(sessions.containsKey(superId) && ids.containsKey(sessionId))
    {
      //remove the mapping from the list of session Ids
      ids.remove(session.getId());
      removeNtokens(session.getId());
      
      NiagaraSuperSession superSession = sessions.get(superId);
      //remove the session from the super session
      return superSession.removeSession(session);
    }
    else
    {
      return false;
    }
  }
  
  /**
   * Removes an existing super session from the session manager.  
   * 
   * @param superSession Super session to remove from the manager
   */  
  /*
   * This method will:
   * 1. Remove the superSession from the sessions hashMap
   */
  protected static synchronized void removeSession(NiagaraSuperSession superSession) 
  {
    // The byUser entry is cleared first, so that a later login of the same user is not treated as
    // concurrent with this closed super session.
    String sessionId = superSession.getId();
    
    Subject sub = superSession.getAuthenticatedSubject();
    if(sub != null)
    {
      BUser user = BUser.getUserFromSubject(sub);
      if(user != null)    
        byUser.remove(user, superSession);
    }
    
    sessions.remove(sessionId);
  }

  /**
   * Generates a new session identifier.  The method ensures the session identifier is unique among the active sessions currently
   * and reserves it.  The method uses a <code>SecureRandom</code> to generate the ID.
   * 
   * @param numBytes - the number of bytes the identifier should have prior to encoding in hex (so at least half the 'desired' session length)
   * @return the byte identifier that doesn't collide with any currently allocated session identifier
   * @see NiagaraSuperSession
   * @see #createSession(String)
   */ 
  protected static synchronized String generateSuperSessionId(int numBytes)
  {
    String sessionId;
    do
    {
      // Each byte becomes two hex characters, so the default of 25 bytes gives a 50-character id.
      byte[] sessionBytes = new byte[numBytes];
      rand.nextBytes(sessionBytes);
      sessionId = TextUtil.bytesToHexString(sessionBytes);
    }
    while(sessions.containsKey(sessionId));
    
    // A null value marks the id as reserved. idReserved and idInUse both depend on this entry
    // being present.
    sessions.put(sessionId, null);
    return sessionId;
  }
  
  /**
   * Generates the next non-colliding session identifier with the provided length.
   * Used by clients to generate/reserve session IDs before a session has been created.
   * 
   * @param cls a Class object that identifies the type associated with the sessionId
   * @param numBytes - the length of the session identifier (in bytes) - the actual size will be 2x that to account for the HEX conversion
   * @return generated session ID
   */
  public static synchronized <T extends NiagaraSession> String generateSessionId(final Class<T> cls, int numBytes)
  {
    String sessionId;
    // Ids are only unique per session class, and the same id string may exist under two classes.
    Map<String, String> ids = sessionIds.get(cls.getName());
    if(ids == null)
    {
      ids = new HashMap<>();
      byte[] sessionBytes = new byte[numBytes];
      rand.nextBytes(sessionBytes);
      sessionId = TextUtil.bytesToHexString(sessionBytes);
      sessionIds.put(cls.getName(), ids);
    }
    else
    {
      do
      {
        byte[] sessionBytes = new byte[numBytes];
        rand.nextBytes(sessionBytes);
        sessionId = TextUtil.bytesToHexString(sessionBytes);
      }
      while(ids.containsKey(sessionId));
    }
    
    //'reserve' this ID
    ids.put(sessionId, null);
    return sessionId;
  }
  
  /**
   * Tests to see if an id has been reserved without a (super) session assigned yet
   * @param sessionId id to verify
   * @return <code>true</code> if the id has been assigned by calling generateSuperSessionId but does not have an object assigned
   */ 
  public static synchronized boolean idReserved(String sessionId)
  {
    return sessions.containsKey(sessionId) && sessions.get(sessionId) == null; 
  }
  
  /**
   * Tests to see which ID's are in use
   * @return <code>true</code> if the session id is registered with the session manager
   */
  public static synchronized boolean idInUse(String sessionId)
  {
    return sessions.containsKey(sessionId);
  }
  
  /**
   * Releases the specified session ID from being used for other sessions
   * @param cls a Class object that identifies the type associated with the sessionId
   * @param sessionId session Id to release
   * @return <code>true</code> if the id was successfully released and available to use again, <code>false</code> if call had no effect
   */
  public static synchronized <T extends NiagaraSession> boolean releaseSessionId(final Class<T> cls, String sessionId)
  {
    Map<String, String> ids = sessionIds.get(cls.getName());
    // Only reservations can be released here. An id already bound to a super session is left alone
    // and false is returned.
    if(ids.containsKey(sessionId) && ids.get(sessionId) == null)
    {
      ids.remove(sessionId);
      return true;
    }
    return false;
  }
  
  /**
   * Moves the provided session to the super session with the given id, which must already be in use.
   * This may cause errors upon authentication because the authentication used a different id
   * @param session session to have its super session id changed
   * @param superSessionId new superSessionId to assign to the session
   */
  public static synchronized void changeSuperSessionId(NiagaraSession session, String superSessionId)
  {
    // The target must already be in sessions, but it may be a null reservation, and in that case
    // addSession creates a new super session under a new id.
    if(!idInUse(superSessionId))
      throw new IllegalArgumentException("Requested session ID MUST already be in use.");
    
    NiagaraSuperSession superSession = sessions.get(superSessionId); 
    if(isSessionValid(session, superSession))
    {
      // The session is removed before setSuperId so that removal still finds the old super
      // session. Its ntokens are dropped and its sub-session id is removed, and addSession then
      // looks up no recorded id.
      removeSession(session);
      final String privSuperId = superSessionId;
      AccessController.doPrivileged ( ( PrivilegedAction< ? extends Object > ) ( ) -> {
        session.setSuperId(privSuperId);
        return null;
      } );
      addSession(session);
    }
    else
    {
      throw new SecurityException("Could not change session ID - mismatched hosts");
    }
  }
  
  private static synchronized void checkConcurrentSession(NiagaraSuperSession session)
  {
    // A subject that does not resolve to a user has no concurrent-session setting to apply.
    BUser user = BUser.getUserFromSubject(session.getAuthenticatedSubject());
    
    // If concurrent logins are allowed on this user, return immediately
    if (user == null || user.getAllowConcurrentSessions()) return;
    
    NiagaraSuperSession concurrent = byUser.get(user);
    if (concurrent != null)
    {
      if (concurrent == session) return; // Trying to set for same session
      // When concurrent sessions are not allowed, the newest authenticated super session wins and
      // the previous one for the same user is invalidated.
      concurrent.invalidate(LoginFailureCause.CONCURRENT_SESSION);
    }
    byUser.put(user, session);
  }
  
  /**
   * @param sessionId session ID to add the authentication subject to
   * @param sub authentication subject to use
   */
  static synchronized void setAuthenticated(String sessionId, Subject sub)
  {
    NiagaraSuperSession session = sessions.get(sessionId);
    if(session == null)
    {
      throw new IllegalArgumentException("Requested session ID is not in use.");
    }
   
    // Authentication is stored before the concurrency check, so the session counts as
    // authenticated even if the check throws.
    session.setAuthentication(sub);
    checkConcurrentSession(session);
  }
  
  /**
   * 
   * @param sessionId session id to check authentication on
   * @return whether or not the session has been (successfully) authenticated
   */
  public static synchronized boolean isAuthenticated(String sessionId)
  {
    NiagaraSuperSession session = sessions.get(sessionId);
    if(session == null)
    {
      return false;
    }
    return session.isAuthenticated();
  }
  
  /**
   * For a given sessionId this function returns the authenticated user it is associated with.
   * 
   * @param sessionId
   * @return Null if session not authenticated. Otherwise the authenticated Niagara user.
   */
  public static synchronized BUser getAuthenticatedUserFromSession(String sessionId) 
  {
    Subject sub = getAuthenticatedSubjectFromSession(sessionId);
    if(sub != null)
    {
      return BUser.getUserFromSubject(sub);
    }
    return null;
  }
  
  /**
   * For a given sessionID this function returns the authenticated subject it is associated with.
   * 
   * @param sessionId
   * @return Null if session is not authenticated. Otherwise the authenticated subject.
   */
  public static synchronized Subject getAuthenticatedSubjectFromSession(String sessionId)
  {
    // When a security manager is present, every call needs the GET_AUTHENTICATED_USER permission,
    // including internal calls such as printSessions.
    NiagaraBasicPermission authnPermission = new NiagaraBasicPermission("GET_AUTHENTICATED_USER");
    SecurityManager sm = System.getSecurityManager();
    if (sm != null) sm.checkPermission(authnPermission);
    
    NiagaraSuperSession session = sessions.get(sessionId);
    if(session != null && session.isAuthenticated())
    {
      return session.getAuthenticatedSubject();
    }
    return null;
  }
        
  
  public static synchronized Collection<NiagaraSuperSession> getSessions()
  {
    // Reserved ids map to null and are skipped. The result is a copy, so callers can iterate it
    // without holding this lock.
    Collection<NiagaraSuperSession> nonNullSuperSessions = new HashSet<>();
    if(sessions != null)
    {
      Collection<NiagaraSuperSession> superSessions = sessions.values();
      
      for(NiagaraSuperSession session : superSessions)
      {
        if(session != null)
        {
          nonNullSuperSessions.add(session);
        }
      }
    }
    
    return nonNullSuperSessions;
  }
  
  /**
   * Retrieves the sub-session object based on the sub-session sessionId.
   * @param sessionId sub-session identifier
   * @param t type of the session to retreive
   * @return The <code>NiagaraSession</code> instance if a class with that name is known to the session manager, and 
   * the superSession had a sub-session of the provided class, <code>null</code> otherwise
   */
  public static synchronized <T extends NiagaraSession> T getNiagaraSession(String sessionId, Class<T> t)
  {
    // This method reads the shared maps under the class lock. A missing
    // sub-session id gives a null super id, which HashMap handles as an ordinary missing key.
    Map<String,String> ids = sessionIds.get(t.getName());
    if(ids != null)
    {
      String superId = ids.get(sessionId);      
      NiagaraSuperSession superSession = sessions.get(superId);
      if(superSession != null)
      {
        return superSession.getSession(t);
      }
    }
    return null;
  }
  
  /**
   * @param session the session whose super session is looked up
   * @return the <code>NiagaraSuperSession</code> that is associated with the given session object
   */
  public static synchronized NiagaraSuperSession getNiagaraSuperSession(NiagaraSession session)
  {
    return sessions.get(session.getSuperId());
  }

  /**
   * Accessor to the {@link NiagaraSuperSession} associated with the current Subject context.
   * @return the NiagaraSuperSession associated with the current context, or {@code null} if one
   *         has not been associated with the context.
   */
  public static NiagaraSuperSession getCurrentNiagaraSuperSession() 
  {
    // Search over SuperSessionPrincipal objects in the subject to find the session
    Subject subject = Subject.getSubject(AccessController.getContext()); 
    if(subject != null)
    {
      // Only the first non-null principal is returned. If there are several, which one comes first
      // depends on the set's iteration order.
      Set<SuperSessionPrincipal> set = subject.getPrincipals(SuperSessionPrincipal.class);
      if(!set.isEmpty())
      {
        for(SuperSessionPrincipal principal : set)
        {
          if(principal != null) 
          {
            return principal.getSuperSession();
          }
        }
      }
    }
    
    return null;
  }
  
  /**
   * Get all NiagaraSessions contained in each current NiagaraSuperSession for the
   * specified Class.
   * @param clazz the session Class
   * @param <T> the Session type
   * @return the NiagaraSessions
   */
  public synchronized static <T extends NiagaraSession> Set<T> getNiagaraSessions(final Class<T> clazz)
  {
    final Set<T> niagaraSessions = new HashSet<>();
    
    for(NiagaraSuperSession superSession : sessions.values())
    {
      if(superSession == null) continue;
      
      final T niagaraSession = superSession.getSession(clazz);
      
      if(niagaraSession != null) niagaraSessions.add(niagaraSession);
    }
    
    return niagaraSessions;
  }
  
  /**
   * The stream is lazy. It is built over a copy of the super sessions taken under the lock, so
   * later changes to the map do not affect it.
   */
  public synchronized static <T extends NiagaraSession> Stream<T> streamNiagaraSessions(final Class<T> clazz)
  {
    return new ArrayList<>(sessions.values()).stream()
        .filter(Objects::nonNull)
        .map(s -> s.getSession(clazz))
        .filter(Objects::nonNull);
  }
  
  /**
   * Cache sub-session ID/subject pair information in memory for all authenticated sessions of the given type,
   * so that the authentication can later be restored with {@link #restoreSessionAuthentication}.
   */
  public synchronized static <T extends NiagaraSession> void cacheSessionAuthenticationInfo(Class<T> t)
  {
    Set<T> activeSessions = getNiagaraSessions(t);
    
    Set<SessionAuthenticationInfo> authenticationInfoSet = new HashSet<SessionAuthenticationInfo>();
    for(NiagaraSession session : activeSessions)
    {
      // Only sessions whose super session is authenticated are cached. The subject is taken by
      // super id, but the entry is keyed by sub-session id for the restore step.
      if(isAuthenticated(session.getSuperId()))
      {
        authenticationInfoSet.add(new SessionAuthenticationInfo(session.getId(), 
            getAuthenticatedSubjectFromSession(session.getSuperId())));
      }
    }
    
    // Each call replaces any earlier cache for the same class.
    cachedAuthenticationInfo.put(t.getName(), authenticationInfoSet);
  }
  
  /**
   * Re-authenticates the existing sessions of the given type with the cached authentication info
   * from {@link #cacheSessionAuthenticationInfo} that is still valid, then drops the cache.
   */
  public synchronized static <T extends NiagaraSession> void restoreSessionAuthentication(final Class<T> t)
  {
    // This throws NullPointerException if cacheSessionAuthenticationInfo was not called for this
    // class first.
    Set<SessionAuthenticationInfo> authenticationInfoSet = cachedAuthenticationInfo.get(t.getName());
    
    for(SessionAuthenticationInfo authenticationInfo : authenticationInfoSet)
    {
      if(authenticationInfo.isValid())
      {
        final T session = getNiagaraSession(authenticationInfo.sessionId, t);
        
        // only restore if the sub-session still exists
        if(session != null)
          AccessController.doPrivileged ( ( PrivilegedAction< Void > ) ( ) -> {
              // Each restore goes through setAuthenticated, which reruns the concurrent-session
              // check and may invalidate another session of the same user.
              setAuthenticated(session.getSuperId(), authenticationInfo.authenticatedSubject);
              return null;
          } );
      }
    }
    
    // The cache is dropped even for entries that were skipped, so one restore consumes it.
    cachedAuthenticationInfo.remove(t.getName());
  }
  
  private static class SessionAuthenticationInfo
  {
    SessionAuthenticationInfo(String sessionId, Subject authenticatedSubject)
    {
      this.sessionId = sessionId;
      this.authenticatedSubject = authenticatedSubject;
      this.timestamp = System.nanoTime();
    }
    
    // cached info stays valid for 300000 milliseconds
    private boolean isValid()
    {
      // nanoTime is used because it is monotonic and not affected by wall-clock changes. For
      // example, 300000 ms is five minutes.
      return (System.nanoTime() - this.timestamp) / 1000000L < 300000;
    }
    
    private Subject authenticatedSubject;
    private long timestamp;
    private String sessionId;
  }
      
  
  /**
   * Prints out a dump of all the active sessions to the standard error stream
   */
  public static synchronized void printSessions()
  {
    if(sessions == null)
    {
      return;
    }
    
    StringBuffer sessionInfo = new StringBuffer();
    sessionInfo.append("\n***** CURRENT SESSIONS *****\n");
    Collection<NiagaraSuperSession> superSessions = sessions.values();
    for(NiagaraSuperSession superSession : superSessions)
    {
      if(superSession == null)
      {
        continue;
      }
      
      sessionInfo.append("SuperSession ID: " + superSession.getId() + "\n");
      sessionInfo.append("\tCreation Time: " + superSession.getCreationTime() + "\n");
      sessionInfo.append("\tRemote Host: " + superSession.getRemoteHost() + "\n");
      BUser user = getAuthenticatedUserFromSession(superSession.getId());
      sessionInfo.append("\tUser Id: " + ((user == null) ? "" : user.getUsername()) + "\n");
      sessionInfo.append("\tUser Full Name: " + ((user == null) ? "": user.getFullName()) + "\n");
      
      sessionInfo.append("\tSub-sessions:\n");
      Set<NiagaraSession> niagaraSessions = superSession.getSessions();
      for(NiagaraSession session : niagaraSessions)
      {
        sessionInfo.append("\t\t" + session.getClass().getName() + "\n");
        sessionInfo.append("\t\t\tCreation Time: " + session.getCreationTime() + "\n");
        sessionInfo.append("\t\t\tSession ID: " + session.getId() + "\n");
        sessionInfo.append("\t\t\tSuper Session ID: " + session.getSuperId() + "\n");
      }
      sessionInfo.append("\n");
    }
    sessionInfo.append("Reserved IDs:\n");
    for(String sessionId : sessions.keySet())
    {
      if(sessions.get(sessionId) == null)
        sessionInfo.append("\t" + sessionId + ": " + sessions.get(sessionId) + "\n");
    }
    
    sessionInfo.append("\n");
    sessionInfo.append("\n");
    sessionInfo.append("IDs in use (NiagaraSuperSessions):\n");
    for(String sessionId : sessions.keySet())
    {
      sessionInfo.append("\t" + sessionId + "\n");
    }
    sessionInfo.append("\n");
    
    for(String className : sessionIds.keySet())
    {
      sessionInfo.append("IDs in use (" + className + "):\n");
      Map<String, String> ids = sessionIds.get(className);
      for(String sessionId : ids.keySet())
      {
        sessionInfo.append("\t" + sessionId + "\n");
      }
    }
    
    
    sessionInfo.append("****************************\n");
    // This ends up calling getAuthenticatedSubjectFromSession, so it needs the same permission
    // when a security manager is installed.
    System.err.println(sessionInfo);
  }
  

  /**
   * Creates a non standard session token that is only valid a set number of requests to the
   * web server or a certain amount of time has elapsed.
   * 
   * @param sessionID the session ID to create the ntoken for
   */
  public static String makeNtoken(String sessionID)
  {
    String tokId;
    synchronized(ntokens)
    {
      do
      {
      // Token ids are made the same way as session ids, 25 random bytes giving 50 hex characters,
      // and are checked to be unique among live ntokens only.
      byte[] sessionBytes = new byte[DEFAULT_SESS_ID_LEN];
      rand.nextBytes(sessionBytes);
      tokId = TextUtil.bytesToHexString(sessionBytes);  
      }
      while(ntokens.containsKey(tokId));
      Ntoken ntoken = new Ntoken(sessionID);
      ntokens.put(tokId, ntoken);
    }
    return (tokId);
  }
  
  /**
   * Returns the session associated with the given ntoken and records a use of the ntoken for the URL.
   * If the ntoken is no longer valid, it is removed, its session invalidated and <code>null</code> returned.
   *
   * @param ntok the ntoken to retrieve the session from
   * @param url the URL to see if it matches up with one of the urls from the ntoken
   * @return session associated with the given ntoken
   */
  public static <T extends NiagaraSession> String getSessionFromNtoken(String ntok, Class<T> cls, String url)
  {
    // All ntoken state is guarded by the ntokens monitor rather than the class lock, so token use
    // does not contend with session changes.
    String session;
    synchronized(ntokens)
    {
      Ntoken token = ntokens.get(ntok);
      if (token == null) return null;
      session = token.getSessionId();        
      // A token that has expired or been used up invalidates its whole sub-session when it is next
      // presented, not just the token itself.
      if(token.isValid())
      {
        // use() may invalidate the token, but the session is still returned this time and the
        // failure only shows on the next lookup.
        token.use(url);
        return session;
      }
      ntokens.remove(ntok);
    }
    final NiagaraSession invalidSess = getNiagaraSession(session, cls);
    if(invalidSess != null) invalidSess.invalidate();
    return null;
  }

  /**
   * Invalidate non standard session tokens (ntokens) that are associated with the given session ID.
   *
   * @param sessId
   */
  public static void invalidateNtokens(String sessId)
  {
    synchronized(ntokens)
    {
      Set<Map.Entry<String, Ntoken>> entries = ntokens.entrySet();
      for(Map.Entry<String, Ntoken> entry : entries)
      {
        // Matching tokens are only marked invalid and stay in the map until they are next looked
        // up or removeNtokens runs.
        if (entry.getValue().getSessionId().equals(sessId))
          entry.getValue().invalidate();
      }
    }
  }

   /**
   * Remove non standard session tokens (ntokens) whose ID matches with the given session ID.
   *
   * @param sessId
   */
  public static void removeNtokens(String sessId)
  {
    synchronized(ntokens)
    {
      // Keys are collected first and removed afterwards, because removing from the HashMap while
      // iterating over it would throw ConcurrentModificationException.
      Collection<String> invalid = new ArrayList<>();

      Set<Map.Entry<String,Ntoken>> entries = ntokens.entrySet();
      for(Map.Entry<String, Ntoken> entry : entries)
      {
        if (entry.getValue().getSessionId().equals(sessId))
        {
          String key = entry.getKey();
          invalid.add(key);
        }          
      }
      for(String key : invalid)
      {
        ntokens.remove(key);
      }
    }
  }
  
  /**
   * Returns and removes the associated {@link LoginFailureCause} to the sessionId
   * 
   * @return the last cause of close
   */
  public static LoginFailureCause getCloseCause(String sessId)
  {
    synchronized(closeCause)
    {
      // Reading the cause also removes it, so a cause is reported once.
      return closeCause.remove(sessId);
    }
  }
  
  /**
   * Associate a session id with the given {@link LoginFailureCause}
   * @param sessId
   */
  public static void putCloseCause(String sessId, LoginFailureCause cause)
  {
    // The map is weak-keyed, so an entry can disappear once nothing else holds that id string.
    synchronized(closeCause)
    {
      closeCause.put(sessId, cause);
    }
  }
  
  /**
   * Invalidates all super sessions matching the given {@literal user}. No 
   * cause is associated with this invalidation.
   * @param user a user to match super sessions against
   */
  public static void invalidateSuperSessions(final BUser user)
  {
    invalidateSuperSessions(user, (Set<String>)null, (LoginFailureCause) null);
  }
  
  /**
   * Invalidates all super sessions matching the given {@literal user}. A
   * cause can be associated with the invalidation event.
   * @param user a user to match super sessions against
   * @param cause a cause (or {@code null})
   */
  public static void invalidateSuperSessions(final BUser user, final LoginFailureCause cause)
  {
    invalidateSuperSessions(user, (Set<String>)null, cause);
  }
  
  /**
   * Invalidates all super sessions matching the given {@literal user}, 
   * excluding those whose session id's appear in the {@literal excludedIds}
   * {@link Set set}. No cause is associated with this invalidation.
   * @param user a user to match super sessions against
   * @param excludedIds super session id's to exclude from the invalidation
   */
  public static void invalidateSuperSessions(final BUser user, final Set<String> excludedIds)
  {
    invalidateSuperSessions(user, excludedIds, (LoginFailureCause) null);
  }
  
  /**
   * Invalidates all super sessions matching the given {@literal user}, 
   * excluding those whose session id's appear in the {@literal excludedIds}
   * {@link Set set}. A cause can be associated with the invalidation.
   * @param user a user to match super sessions against
   * @param excludedIds super session id's to exclude from the invalidation
   * @param cause a cause (or {@code null})
   */
  public static void invalidateSuperSessions(final BUser user, final Set<String> excludedIds, final LoginFailureCause cause)
  {
    // The filter runs on a snapshot, and invalidate is called without the class lock held.
    getSessions().stream()
        .filter(p ->
        {
          boolean result = false;
          // isAuthenticated may be redundant with the user null check  
          if(p.isAuthenticated()) 
          {
            final BUser sessionUser = getAuthenticatedUserFromSession(p.getId());
            if(sessionUser != null && sessionUser.equals(user))
            {
              if(excludedIds == null || !excludedIds.contains(p.getId()))
              {
                result = true;
              }
            }
          }
          return result;
        })
        .forEach(superSession -> superSession.invalidate(cause));
  }
  

  /**
   * Constructor
   */
  private SessionManager()
  {
    super();
  }

  /**
   * Every map below is guarded by the SessionManager class lock, except ntokens and closeCause,
   * which are guarded by their own monitors.
   */
  public final static Logger logger = Logger.getLogger("security.sessionManager");
  
  /**
   * Manages all the actively in-use super sessions over the entire system. If the superSession is mapped to a null value, 
   * the super session id is reserved (but no super session is actually being used however)
   * 
   * @see #generateSuperSessionId(int)
   * @see #createSession(String)
   */
  private static Map<String, NiagaraSuperSession> sessions = new HashMap<>();
  
  private static SecureRandom rand = new SecureRandom();
  
  /**  
   * Keeps track of all unique identifiers used for sub-sessions.  The map is structured such that the key--> class name of the NiagaraSession
   * subclass and the value keys --> sessionId to the superSessionId;
  */
  private static Map<String, Map<String, String>> sessionIds = new HashMap<>();
  
  private static Map<BUser,NiagaraSuperSession> byUser = new HashMap<>();
  
  private static Map<String, Ntoken> ntokens = new HashMap<>();
  
  /**
   * Keeps track of the cause of a recently closed session and its session id counterpart
   */
  private static Map<String, LoginFailureCause> closeCause = new WeakHashMap<>();
  
  /**  
   * Authentication subjects that have been cached via a call to {@link #cacheSessionAuthenticationInfo}
  */
  private static Map<String, Set<SessionAuthenticationInfo>> cachedAuthenticationInfo = new HashMap<>();


}
