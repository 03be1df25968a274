/*
 * Holds details of one session (connection time, user name, two host names and whether the session
 * runs in FIPS mode) and turns them into display text and icons. Each message method looks up a
 * key in the shared "baja" lexicon, filling in a stored value where the text takes one. Each icon
 * method builds a BIcon from the text stored under an icon key. The values are set by the
 * constructor or make, and no method here changes them afterward.
 */
package com.tridium.util;

import java.net.Socket;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/** 
 * SessionInfo is a data structure for information about a session.
 *
 */
public class BSessionInfo
  extends BComponent
{
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSessionInfo.class);

////////////////////////////////////////////////////////////
//  Constructors
////////////////////////////////////////////////////////////

  public static BSessionInfo make(
    String hostname,
    BAbsTime connected,
    Socket socket,
    String username,
    String hostName,
    boolean isFips)
  {
    // The first name argument goes into the name field, which getHostname and
    // getSessionEncryptedMessage read; hostName goes into hostname, which getHostnameMessage
    // reads.
    return new BSessionInfo(hostname, connected, username, hostName, isFips);
  }

  /**
   * With this constructor, connected stays BAbsTime.NULL and the string fields stay null, so the
   * message methods fill in those defaults.
   */
  public BSessionInfo()
  {
    super();
  }
  
  public BSessionInfo(
    String name,
    BAbsTime connected,
    String username,
    String hostname,
    boolean isFips)
  {
    this.name = name;
    this.connected = connected;
    this.username = username;
    this.hostname = hostname;
    this.isFips = isFips;
  }
  
////////////////////////////////////////////////////////////
//  Access
////////////////////////////////////////////////////////////
  
  public String getHostname() { return name; }
  
  public String getUsername() { return username; }
      
  public String getConnectedAsMessage(final String userName)
  {
    return lex.getText("session.info.connectedAs", userName);
  }
  
  public BIcon getLastConnectedIcon()
  {
    return BIcon.make(lex.getText("session.info.lastConnected.icon"));
  }
  
  public String getLastConnectedMessage()
  {
    // The connection time is formatted with BAbsTime.toString before it is inserted into the
    // lexicon text.
    return lex.getText("session.info.lastConnected", connected.toString());
  }

  public BIcon getIdentityVerifiedIcon()
  {
    return BIcon.make(lex.getText("session.info.identityVerified.icon"));
  }

  public String getIdentityVerifiedMessage()
  {
    return lex.getText("session.info.identityVerified");
  }
  
  public BIcon getHostnameIcon() 
  {
     return BIcon.make(lex.getText("session.info.hostname.icon"));
  }
  
  public String getHostnameMessage()
  {
    return lex.getText("session.info.hostname", hostname);
  }

  public BIcon getSessionEncryptedIcon()
  {
    return BIcon.make(lex.getText("session.info.sessionEncrypted.icon"));
  }
  
  public String getSessionEncryptedMessage()
  {
    return lex.getText("session.info.sessionEncrypted", name);
  }
  
  public boolean isFips()
  {
    return isFips;
  }

  public BIcon getFipsIcon()
  {
    // The FIPS flag picks between the fips and notFips lexicon keys, so each state has its own
    // icon path.
    if (isFips)
      return BIcon.make(lex.getText("session.info.fips.icon"));
    else
      return BIcon.make(lex.getText("session.info.notFips.icon"));
  }
   
  public String getFipsMessage()
  {
    if (isFips)
      return lex.getText("session.info.fips");
    else
      return lex.getText("session.info.notFips");
  }

////////////////////////////////////////////////////////////
//  Attributes
////////////////////////////////////////////////////////////

  private static Lexicon lex = Lexicon.make("baja");
  
  /**
   * These are plain Java fields, not property slots, so they are not part of the component's slot
   * tree.
   */
  protected BAbsTime  connected = BAbsTime.NULL;
  protected String    name = null;
  protected String    username = null;
  protected String    hostname = null;
  
  protected boolean   isFips = false; 
}
