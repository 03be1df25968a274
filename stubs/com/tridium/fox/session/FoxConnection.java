// Stand-in for the fox protocol's connection: one socket between two stations on this machine
// carrying requests, responses and circuits of the channels on both ends.
package com.tridium.fox.session;

import com.tridium.authn.BAuthenticationService;
import com.tridium.authn.LoginFailureCause;
import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.sys.BFoxChannel;
import com.tridium.fox.sys.BFoxChannelRegistry;
import com.tridium.fox.sys.NiagaraNetwork;
import com.tridium.session.NiagaraSession;
import com.tridium.session.SessionManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.security.BIUserCredentials;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BStation;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * FoxConnection is a socket to a peer station.  The client sends a hello with its
 * credentials, the server logs the user in through its authentication service, the
 * server side being a session of the session manager, and answers with
 * its station name.  Then each side writes frames: a kind byte, an id and the body:
 * 'q' request (channel, command, sync flag, message), 'r' response (error text, message),
 * 'c' circuit opened (channel, command), 'd' circuit data, 'e' circuit ended.  Ids made
 * by the client are positive, those made by the server negative.
 */
public class FoxConnection
  implements NiagaraSession
{
  /**
   * A client connection to the port of the host, opened on first use.
   */
  public FoxConnection(String host, int port)
  {
    this.host = host;
    this.port = port;
    this.client = true;
    this.id = null;
  }

  private FoxConnection(Socket socket, NiagaraNetwork network)
  {
    this.host = null;
    this.port = 0;
    this.client = false;
    this.socket = socket;
    this.network = network;
    this.id = SessionManager.generateSessionId(FoxConnection.class, SessionManager.DEFAULT_SESS_ID_LEN);
  }

  /**
   * Serve a socket a client opened to this station: log in, then handle its frames.
   */
  public static FoxConnection accept(Socket socket, NiagaraNetwork network)
  {
    FoxConnection c = new FoxConnection(socket, network);
    EXEC.execute(c::serverHello);
    return c;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * The channels of this connection.
   */
  public BFoxChannelRegistry getChannels() { return channels; }

  /**
   * Set the credentials the client logs in with.
   */
  public void setCredentials(BIUserCredentials credentials) { this.credentials = credentials; }

  /**
   * The context of the user logged in on the server side, null on the client side.
   */
  public Context getSessionContext() { return context; }

  /**
   * The name of the peer station.
   */
  public String getRemoteStationName() { return remoteStation; }

  /**
   * On the server side, the station of the network that the peer station is.
   */
  public <T> Optional<T> getConnectionTarget(Class<T> cls)
  {
    return cls.isInstance(target) ? Optional.of(cls.cast(target)) : Optional.empty();
  }

  public boolean isOpen() { return out != null; }

////////////////////////////////////////////////////////////////
// Open / close
////////////////////////////////////////////////////////////////

  /**
   * Connect and log in, if not open yet.
   */
  public synchronized void open()
    throws IOException
  {
    if (isOpen()) return;
    if (!client) throw new IOException("Connection closed");
    Socket s = new Socket(host, port);
    try
    {
      DataOutputStream o = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
      DataInputStream i = new DataInputStream(new BufferedInputStream(s.getInputStream()));
      FoxMessage hello = new FoxMessage();
      hello.add("station", localStationName());
      if (credentials != null)
      {
        hello.add("username", credentials.getUsername());
        if (credentials instanceof BUsernameAndPassword)
          hello.add("password", ((BUsernameAndPassword)credentials).getPassword().getValue());
      }
      hello.write(o);
      o.flush();
      FoxMessage welcome = new FoxMessage();
      welcome.read(i);
      String error = welcome.getString("error", null);
      if (error != null) throw new IOException(error);
      remoteStation = welcome.getString("station");
      start(s, i, o);
    }
    catch (IOException | RuntimeException e)
    {
      s.close();
      throw e;
    }
  }

  private void serverHello()
  {
    try
    {
      DataOutputStream o = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
      DataInputStream i = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
      FoxMessage hello = new FoxMessage();
      hello.read(i);
      FoxMessage welcome = new FoxMessage();
      try
      {
        remoteStation = hello.getString("station");
        login(hello.getString("username", ""), hello.getString("password", ""));
        target = network == null ? null : network.getStation(remoteStation);
        welcome.add("station", localStationName());
      }
      catch (Exception e)
      {
        welcome.add("error", "Login failed: " + e);
      }
      welcome.write(o);
      o.flush();
      if (context == null) close();
      else start(socket, i, o);
    }
    catch (IOException e)
    {
      close();
    }
  }

  /**
   * Join the session manager and log the user in through the station's authentication
   * service with the user's password scheme, which sets the user of this session or refuses.
   */
  private void login(String username, String password)
    throws Exception
  {
    CallbackHandler handler = callbacks ->
    {
      for (Callback c : callbacks)
      {
        if (c instanceof NameCallback) ((NameCallback)c).setName(username);
        else if (c instanceof PasswordCallback) ((PasswordCallback)c).setPassword(password.toCharArray());
        else throw new UnsupportedCallbackException(c);
      }
    };
    SessionManager.addSession(this);
    BUser user = ((BUserService)Sys.getService(BUserService.TYPE)).getUser(username);
    ((BAuthenticationService)Sys.getService(BAuthenticationService.TYPE)).authenticate(this, user, handler, null);
  }

  private static String localStationName()
  {
    BStation station = Sys.getStation();
    return station == null ? "" : station.getStationName();
  }

  private void start(Socket s, DataInputStream i, DataOutputStream o)
  {
    socket = s;
    in = i;
    out = o;
    Thread t = new Thread(() -> read(i), "FoxConnection:" + remoteStation);
    t.setDaemon(true);
    t.start();
  }

  /**
   * Close the socket: pending requests fail, circuits end, the channels are stopped and
   * the server side leaves the session manager.
   */
  public synchronized void close()
  {
    try { if (socket != null) socket.close(); } catch (IOException e) { }
    out = null;
    pending.values().forEach(f -> f.completeExceptionally(new IOException("Connection closed")));
    pending.clear();
    circuits.values().forEach(c -> c.received(null));
    circuits.clear();
    for (BFoxChannel ch : channels.getChildren(BFoxChannel.class))
      try { ch.stopped(); } catch (Exception e) { log.log(Level.FINE, "stop " + ch.getName(), e); }
    if (!client) SessionManager.removeSession(this);
  }

////////////////////////////////////////////////////////////////
// Send
////////////////////////////////////////////////////////////////

  /**
   * Send the request and wait for its response.
   */
  public FoxResponse sendSync(FoxRequest req)
    throws Exception
  {
    open();
    int id = nextId();
    CompletableFuture<FoxResponse> f = new CompletableFuture<>();
    pending.put(id, f);
    try
    {
      frame('q', id, o -> { o.writeUTF(req.channel); o.writeUTF(req.command); o.writeBoolean(true); req.write(o); });
      return f.get(TIMEOUT, TimeUnit.SECONDS);
    }
    catch (ExecutionException e)
    {
      throw (Exception)e.getCause();
    }
    finally
    {
      pending.remove(id);
    }
  }

  /**
   * Send the request without waiting for a response.
   */
  public void sendAsync(FoxRequest req)
    throws Exception
  {
    open();
    frame('q', nextId(), o -> { o.writeUTF(req.channel); o.writeUTF(req.command); o.writeBoolean(false); req.write(o); });
  }

  /**
   * Open a circuit for the command of the peer's channel.
   */
  public FoxCircuit openCircuit(String channel, String command)
    throws Exception
  {
    open();
    int id = nextId();
    FoxCircuit c = new FoxCircuit(this, id, command);
    circuits.put(id, c);
    frame('c', id, o -> { o.writeUTF(channel); o.writeUTF(command); });
    return c;
  }

  void sendData(int id, byte[] b, int off, int len)
    throws IOException
  {
    frame('d', id, o -> { o.writeInt(len); o.write(b, off, len); });
  }

  void endCircuit(int id)
    throws IOException
  {
    if (circuits.remove(id) != null) frame('e', id, o -> { });
  }

  private interface Body { void write(DataOutputStream out) throws IOException; }

  private synchronized void frame(int kind, int id, Body body)
    throws IOException
  {
    DataOutputStream o = out;
    if (o == null) throw new IOException("Connection closed");
    o.writeByte(kind);
    o.writeInt(id);
    body.write(o);
    o.flush();
  }

  private int nextId()
  {
    int id = ids.incrementAndGet();
    return client ? id : -id;
  }

////////////////////////////////////////////////////////////////
// Receive
////////////////////////////////////////////////////////////////

  private void read(DataInputStream in)
  {
    try
    {
      while (true)
      {
        int kind = in.readByte();
        int id = in.readInt();
        resetSessionTimeout();
        if (kind == 'q')
        {
          FoxRequest req = new FoxRequest(in.readUTF(), in.readUTF());
          boolean sync = in.readBoolean();
          req.read(in);
          EXEC.execute(() -> serve(req, id, sync));
        }
        else if (kind == 'r')
        {
          String error = in.readUTF();
          FoxResponse resp = new FoxResponse(null);
          resp.read(in);
          CompletableFuture<FoxResponse> f = pending.get(id);
          if (f != null && error.isEmpty()) f.complete(resp);
          else if (f != null) f.completeExceptionally(new IOException(error));
        }
        else if (kind == 'c')
        {
          String channel = in.readUTF();
          FoxCircuit c = new FoxCircuit(this, id, in.readUTF());
          circuits.put(id, c);
          EXEC.execute(() -> serve(channel, c));
        }
        else if (kind == 'd')
        {
          byte[] b = new byte[in.readInt()];
          in.readFully(b);
          FoxCircuit c = circuits.get(id);
          if (c != null) c.received(b);
        }
        else if (kind == 'e')
        {
          FoxCircuit c = circuits.remove(id);
          if (c != null) c.received(null);
        }
        else throw new IOException("Invalid frame: " + kind);
      }
    }
    catch (IOException e)
    {
      log.log(Level.FINE, "Connection ended", e);
    }
    finally
    {
      if (this.in == in) close();
    }
  }

  /**
   * Answer a request with its channel; a sync request gets a response or the error.
   */
  private void serve(FoxRequest req, int id, boolean sync)
  {
    FoxResponse resp = null;
    String error = "";
    try
    {
      resp = channels.get(req.channel, null).process(req);
    }
    catch (Throwable e)
    {
      error = String.valueOf(e);
      log.log(sync ? Level.FINE : Level.WARNING, "Request " + req.channel + "." + req.command + " failed", e);
    }
    if (!sync) return;
    FoxResponse r = resp == null ? new FoxResponse(req) : resp;
    String err = error;
    try { frame('r', id, o -> { o.writeUTF(err); r.write(o); }); }
    catch (IOException e) { log.log(Level.FINE, "Response not sent", e); }
  }

  private void serve(String channel, FoxCircuit c)
  {
    try
    {
      channels.get(channel, null).circuitOpened(c);
    }
    catch (Throwable e)
    {
      log.log(Level.WARNING, "Circuit " + channel + "." + c.command + " failed", e);
      try { c.close(); } catch (IOException x) { }
    }
  }

////////////////////////////////////////////////////////////////
// NiagaraSession
////////////////////////////////////////////////////////////////

  public Map<String, String> getSessionInfo() { return Collections.emptyMap(); }

  /** The address of the peer. */
  public String getRemoteHost() { return client ? host : socket.getInetAddress().getHostAddress(); }

  public long getCreationTime() { return created; }

  /** The id the session manager gave the server side, null on the client side. */
  public String getId() { return id; }

  public String getSuperId() { return superId; }

  public void setSuperId(String superId) { this.superId = superId; }

  /** The logged-in user becomes the context of the requests this side serves. */
  public void doSetAuthenticated(BUser user) { context = user == null ? null : new BasicContext(user); }

  public void invalidate() { invalidate(null); }

  /**
   * End the session: the socket closes, and the reader closes the connection.
   */
  public void invalidate(LoginFailureCause cause)
  {
    try { if (socket != null) socket.close(); } catch (IOException e) { }
  }

  /** Log-ins are audited against the peer station. */
  public String getAuditTarget() { return "fox:" + remoteStation; }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static final long TIMEOUT = 60;
  private static final Logger log = Logger.getLogger("fox");
  private static final ExecutorService EXEC = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "FoxWorker");
    t.setDaemon(true);
    return t;
  });

  private final String host;
  private final int port;
  private final boolean client;
  private final long created = System.currentTimeMillis();
  private final String id;
  private volatile String superId;
  private final BFoxChannelRegistry channels = new BFoxChannelRegistry(this);
  private final Map<Integer, CompletableFuture<FoxResponse>> pending = new ConcurrentHashMap<>();
  private final Map<Integer, FoxCircuit> circuits = new ConcurrentHashMap<>();
  private final AtomicInteger ids = new AtomicInteger();
  private NiagaraNetwork network;
  private volatile BIUserCredentials credentials;
  private volatile Socket socket;
  private volatile DataInputStream in;
  private volatile DataOutputStream out;
  private volatile Context context;
  private volatile String remoteStation = "";
  private volatile Object target;
}
