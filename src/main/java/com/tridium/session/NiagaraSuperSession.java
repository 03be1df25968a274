package com.tridium.session;

import com.tridium.authn.LoginFailureCause;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.baja.session.CsrfException;
import javax.baja.session.INiagaraSuperSession;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.user.BAutoLogoffSettings;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.security.auth.Subject;

/**
 * Class used to model a group of one or more NiagaraSession objects.  This class is used for accessing basic
 * session information, including authentication data.
 */
public class NiagaraSuperSession implements INiagaraSuperSession
{
  /**
   * CSRF token bit length.
   */
  public static final int CSRF_TOKEN_BIT_LEN = 192;

  /**
   * Constructor.
   */
  protected NiagaraSuperSession(String sessionId, String remoteHost)
  {
    // The id has to be reserved in the SessionManager before the super session is constructed.
    if (!SessionManager.idReserved(sessionId))
    {
      throw new IllegalArgumentException(
        "Cannot create new NiagaraSuperSession: requested sessionId has not been reserved.");
    }

    this.sessionId = sessionId;
    this.remoteHost = remoteHost;
    this.creationTime = System.currentTimeMillis();
    sessions = new HashSet<>();
  }

  /**
   * Adds a child NiagaraSession to this super session.  All of the session IDs associated with these NiagaraSessions
   * map to a single session ID supplied on creation of this object.
   *
   * @param session the session to be added as a child of this object.
   */
  public void addSession(NiagaraSession session)
  {
    if (!sessionId.equals(session.getSuperId()))
    {
      throw new IllegalArgumentException(
        "Cannot add NiagaraSession to NiagaraSuperSession: session IDs do not match.");
    }

    if (!sessions.contains(session))
    {
      // The first session added becomes the master session, and removing the master session
      // invalidates the whole group.
      if (sessions.isEmpty())
      {
        masterSession = session;
      }
      sessions.add(session);
    }
  }

  /**
   * Removes a child NiagaraSession from this super session.
   *
   * @param session the session to be removed as a child of this object.
   * @return {@code true} if the specified session was removed, or {@code false}
   *         if the session was not removed (the session was not a child
   *         of this super session).
   */
  protected boolean removeSession(NiagaraSession session)
  {
    if (!sessionId.equals(session.getSuperId()))
    {
      throw new IllegalArgumentException("Cannot remove NiagaraSession from " +
        "NiagaraSuperSession: session IDs do not match.");
    }

    boolean removed = sessions.remove(session);
    // The group is invalidated even when the session was not in the set, as long as it equals the
    // master session or the set is empty.
    if (sessions.isEmpty() || session.equals(masterSession))
    {
      invalidate();
    }
    return removed;
  }

  /**
   * Invalidates the super session, and all it's child sessions.
   */
  protected void invalidate()
  {
    invalidate(null);
  }

  /**
   * Invalidates the super session and all its child sessions, passing the cause to each.
   */
  protected void invalidate(LoginFailureCause cause)
  {
    // Each child's invalidate may call back into this method; this flag stops that recursion and
    // also makes isValid return false.
    if (invalidating)
    {
      return;
    }

    invalidating = true;
    // A copy of the set is iterated because a child's invalidate may remove it from the sessions
    // set while the loop runs.
    Object[] sessArray = sessions.toArray();
    for (Object session : sessArray)
    {
      ((NiagaraSession) session).invalidate(cause);
    }

    SessionManager.removeSession(this);

    if (subscriber != null)
    {
      subscriber.unsubscribeAll();
    }
  }

  /**
   * @return {@code true} if the super session is valid for use.
   */
  protected boolean isValid()
  {
    return !invalidating;
  }

  /**
   * Gets the name of the host associated with this client.
   *
   * @return the remote host name, or {@code null} if unknown.
   */
  public String getRemoteHost()
  {
    return remoteHost;
  }

  /**
   * Gets the session creation time
   *
   * @return the time that this session was created, or a value <= 0 if unknown.
   */
  public long getCreationTime()
  {
    return creationTime;
  }

  /**
   * Gets the super session ID.
   *
   * @return the unique session identifier, or {@code null} if none.
   */
  public String getId()
  {
    return sessionId;
  }

  /**
   * Retrieves a NiagaraSession instance associated with this super session of the specified type.  If no NiagaraSession
   * of the specified type exists, {@code null} is returned.
   *
   * @param t the child session type
   * @param <T> the child session type used as a generic type for casting.
   * @return a NiagaraSession of the specified type, or {@code null} if none exists.
   */
  public <T extends NiagaraSession> T getSession(Class<T> t)
  {
    if (sessions != null && !sessions.isEmpty())
    {
      for (NiagaraSession session : sessions)
      {
        if (t.isInstance(session))
        {
          return t.cast(session);
        }
      }
      return null;
    }

    return null;
  }

  /**
   * Retrieves all child sessions under this super session, including the session used to create this super session.
   *
   * @return the set of child sessions including the masterSession.
   */
  public Set<NiagaraSession> getSessions()
  {
    return sessions;
  }

  /**
   * Associates new authentication information to be used with all sessions of a given super session ID.
   *
   * @param subject    the new authentication data.
   */
  void setAuthentication(Subject subject)
  {
    if (subject == null || BUser.getUserFromSubject(subject) == null)
    {
      authnInfo.authenticated = false;
    }
    else
    {
      authnInfo.authenticated = true;
      BUser user = BUser.getUserFromSubject(subject);
      // Every time a user authenticates, a new subscriber is created and the previous one is not
      // unsubscribed. Changes to the user or the UserService recompute the timeout.
      subscriber = Subscriber.make(event -> updateSessionTimeout());
      subscriber.subscribe(user);
      try
      {
        BUserService service = (BUserService) Sys.getService(BUserService.TYPE);
        subscriber.subscribe(service);
      }
      catch (ServiceNotFoundException ignored)
      {
        // UserService may not be present.
      }
    }

    authnInfo.subject = subject;
    // The logoff period is set before the timeout is scheduled; scheduleTimeout does nothing while
    // the period is -1.
    logoffPeriod = getLogoffPeriod();
    resetSessionTimeout();
    scheduleTimeout();
  }

  /**
   * @return {@code true} if authentication has occurred for any sessions.
   */
  boolean isAuthenticated()
  {
    return authnInfo.authenticated && authnInfo.subject != null;
  }

  /**
   * @return the Subject associated with this super session if it has been authenticated, or {@code null} if there is no
   *         associated Subject.
   */
  Subject getAuthenticatedSubject()
  {
    if (authnInfo.authenticated)
    {
      return authnInfo.subject;
    }
    else
    {
      return null;
    }
  }

  /**
   * Inner class which stores authentication information.
   */
  private class AuthenticationInfo
  {
    private Subject subject = null;
    private boolean authenticated = false;
  }

  @Override
  public String getCsrfToken()
  {
    synchronized (this)
    {
      if (csrfToken == null)
      {
        // 192 bits divided by 8 gives 24 bytes, which Base64 encodes to 32 characters with no
        // padding.
        byte[] bytes = new byte[CSRF_TOKEN_BIT_LEN / Byte.SIZE];
        rand.nextBytes(bytes);
        csrfToken = Base64.getEncoder().encodeToString(bytes);
      }

      return csrfToken;
    }
  }

  @Override
  public void verifyCsrfToken(String srcCsrfToken) throws CsrfException
  {
    // A token has to be issued first through getCsrfToken; until then, every check fails.
    if (Objects.isNull(srcCsrfToken) || Objects.isNull(csrfToken))
    {
      throw new CsrfException("csrf token missing");
    }

    if (!csrfToken.equals(srcCsrfToken))
    {
      throw new CsrfException("invalid csrf token");
    }
  }

  long getSessionTimeRemaining()
  {
    if (!pauseSet.isEmpty())
    {
      // While any pause token is held, the full period is reported, and the timeout task
      // reschedules itself instead of expiring.
      return logoffPeriod; // Full length timeout period
    }

    if (logoffPeriod == -1)
    {
      return -1;
    }

    // lastActivity starts at Long.MIN_VALUE, so this subtraction overflows if it runs before
    // resetSessionTimeout; setAuthentication resets first.
    return Math.max(logoffPeriod - Clock.ticks() + lastActivity, 0L);  // if timeout, return 0.
  }

  void resetSessionTimeout()
  {
    resetSessionTimeout(0);
  }

  void resetSessionTimeout(long offset)
  {
    // A negative offset is treated as 0, and lastActivity never moves backwards.
    lastActivity = Math.max(Clock.ticks() - Math.max(offset, 0), lastActivity);
  }

  Object pauseSessionTimeout()
  {
    Object token = new Object();
    pauseSet.add(token);

    return token;
  }

  void resumeSessionTimeout(Object token)
  {
    pauseSet.remove(token);

    if (pauseSet.isEmpty())
    {
      // The clock restarts from the moment the last pause ends, so the time spent paused does not
      // count toward the timeout.
      resetSessionTimeout(); // Need this to restart correctly after resume
    }
  }

  long getLastActivity() {
    return lastActivity;
  }

  private long getLogoffPeriod()
  {
    for (NiagaraSession session : sessions)
    {
      // If any session in this super session disables auto-logoff, then do not subject it to auto-logoff.
      if (session.getAutoLogoffDisabled())
      {
        return -1;
      }
    }

    BUser user = BUser.getUserFromSubject(getAuthenticatedSubject());
    if (user == null)
    {
      return -1;
    }

    BAutoLogoffSettings settings = user.getAutoLogoffSettings();
    if (!settings.getAutoLogoffEnabled())
    {
      return -1;
    }

    BRelTime logoffPeriod;
    if (settings.getUseDefaultAutoLogoffPeriod())
    {
      try
      {
        BUserService service = (BUserService) Sys.getService(BUserService.TYPE);
        logoffPeriod = service.getDefaultAutoLogoffPeriod();
      }
      catch (ServiceNotFoundException e)
      {
        logoffPeriod = settings.getAutoLogoffPeriod();
      }
    }
    else
    {
      logoffPeriod = settings.getAutoLogoffPeriod();
    }

    // This is converted to milliseconds. For example, a 15-minute period gives 900000.
    return logoffPeriod.getMillis();
  }

  private void updateSessionTimeout()
  {
    long lastLogoffPeriod = logoffPeriod;
    logoffPeriod = getLogoffPeriod();
    resetSessionTimeout();
    // A reschedule happens only when the period gets shorter or auto-logoff becomes enabled. For a
    // longer period, the task that is already pending sees time left when it runs and reschedules itself.
    if (logoffPeriod > -1 && (lastLogoffPeriod == -1 || logoffPeriod < lastLogoffPeriod))
    {
      if (timeoutScheduledFuture != null)
      {
        timeoutScheduledFuture.cancel(false);
      }

      scheduleTimeout();
    }
  }

  private void scheduleTimeout()
  {
    long timeout = getSessionTimeRemaining();
    if (timeout > 0)
    {
      SessionTimeoutRunnable runnable = new SessionTimeoutRunnable();
      timeoutScheduledFuture = executor.schedule(runnable, timeout, TimeUnit.MILLISECONDS);
    }
  }

  private class SessionTimeoutRunnable implements Runnable
  {
    @Override
    public void run()
    {
      if (!isValid())
      {
        return;
      }

      // Exactly 0 means expired, because getSessionTimeRemaining clamps at zero. Any other value,
      // including -1, takes the else branch, where scheduleTimeout schedules nothing unless the
      // value is positive.
      if (getSessionTimeRemaining() == 0)
      {
        invalidate(LoginFailureCause.SESSION_TIMEOUT);
      }
      else
      {
        scheduleTimeout();
      }
    }
  }

  private static final SecureRandom rand = new SecureRandom();

  private boolean invalidating = false;
  private String sessionId;
  private String csrfToken = null;
  private final String remoteHost;
  private final long creationTime;
  private Set<NiagaraSession> sessions = null;
  private NiagaraSession masterSession = null;
  private AuthenticationInfo authnInfo = new AuthenticationInfo();
  private Subscriber subscriber;
  private ScheduledFuture<?> timeoutScheduledFuture;
  /**
   * -1 means auto-logoff is off. The field is volatile because it is read on the shared timeout
   * thread.
   */
  private volatile long logoffPeriod = -1;
  long lastActivity = Long.MIN_VALUE;
  private final Set<Object> pauseSet = Collections.synchronizedSet(new HashSet<>());
  private static final ThreadFactory daemonThreadFactory = new ThreadFactory()
  {
    @Override
    public Thread newThread(Runnable r)
    {
      Thread t = Executors.defaultThreadFactory().newThread(r);
      t.setDaemon(true);
      t.setName("SessionTimeout");
      return t;
    }
  };
  /**
   * A single daemon thread runs the timeouts for all super sessions, so a slow invalidate delays
   * the others, and this thread does not keep the JVM alive.
   */
  private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(daemonThreadFactory);
}
