/*
 * Holds named int codes as compile-time constants in bands grouped by hundreds (1 to 32, 101 to
 * 118, 201 to 206 and so on up to 1300 to 1304), plus a separate band at 9900; the class has no
 * behavior. Every value is distinct except SKIP_INTERN, which reuses GET_COMPONENT's 116, so code
 * comparing these ints cannot tell those two apart. Each field is a static final int with a
 * constant initializer, so the compiler copies the number into every caller, and renumbering one
 * needs every user recompiled.
 */
package com.tridium.sys.schema;

/**
 * Framework integers constants.
 *
 */
public final class Fw
{

////////////////////////////////////////////////////////////////
// Functional Interfaces
////////////////////////////////////////////////////////////////

  public static final int  SLOT_MAP        = 1;
  public static final int  CHANGED         = 2;
  public static final int  ADDED           = 3;
  public static final int  REMOVED         = 4;
  public static final int  RENAMED         = 5;
  public static final int  REORDERED       = 6;
  public static final int  PARENTED        = 7;
  public static final int  UNPARENTED      = 8;
  public static final int  INVOKED         = 9;
  public static final int  FIRED           = 10;
  public static final int  STARTED         = 11;
  public static final int  STOPPED         = 12;
  public static final int  DESCENDANTS_STARTED         = 13;
  public static final int  DESCENDANTS_STOPPED         = 14;
  public static final int  SERVICE_STARTED               = 15;
  public static final int  SERVICE_STOPPED              = 16;
  public static final int  SUBSCRIBED      = 17;
  public static final int  UNSUBSCRIBED    = 18;
  public static final int  GET_OVERRIDE    = 19;
  public static final int  AT_STEADY_STATE = 20;
  public static final int  RR              = 21;
  public static final int  TOTAL_EXECUTE_TIME = 22;
  public static final int  STATION_STARTED = 23;
  public static final int  SELF_GOVERNED_NAME         = 24;
  public static final int  SELF_GOVERNED_DISPLAY_NAME = 25;

  /**
   * The low band skips 26 through 29 and resumes at 30, so a code added in that gap still stays
   * unique.
   */
  public static final int  BATCH_CHANGED              = 30;

  public static final int  TOTAL_EXECUTE_COUNT        = 31;
  public static final int  RESET_EXECUTE_STATS        = 32;

  /**
   * The second band starts at 101, leaving the low band room to grow below 100 without colliding.
   */
  public static final int  MOUNT             = 101;
  public static final int  UNMOUNT           = 102;
  public static final int  GENERATE_HANDLES  = 103;
  public static final int  ENSURE_LOADED     = 104;
  public static final int  HOLD_MIX_IN_UPDATES   = 105;
  public static final int  DELETE_PROPS          = 106;
  public static final int  UNDELETE_PROPS        = 107;
  public static final int  SET_SPACE             = 108;

  /**
   * Still declared though deprecated, so 109 remains taken; giving 109 to another code would make
   * it equal to RPC in any caller that still uses it.
   */
  @Deprecated
  public static final int  RPC = 109;
  public static final int  TOUCH = 110;

  public static final int  GENERATE_UNIQUE_NAME = 111;
  public static final int  MAKE_DELETE_OP = 112;
  public static final int  MAKE_INTRA_MOVE = 113;
  public static final int  MAKE_COMP_TRANSFER = 114;
  public static final int  MAKE_FILE_COMP_TRANSFER = 115;

  public static final int  GET_COMPONENT   = 116;

  /**
   * An alias rather than a new code: it equals GET_COMPONENT (116), so a switch over these values
   * cannot carry case labels for both.
   */
  public static final int SKIP_INTERN = GET_COMPONENT;

  /**
   * Numbering resumes at 117 after the alias, keeping this band contiguous through 118.
   */
  public static final int  VIRTUAL_SUBSCRIBED = 117;
  public static final int  VIRTUAL_UNSUBSCRIBED = 118;

  public static final int  GET_AWT         = 201;
  public static final int  SET_AWT         = 202;
  public static final int  GET_IMAGE       = 203;
  public static final int  SET_IMAGE       = 204;
  public static final int  SET_BASE_ORD    = 205;
  public static final int  GET_PEER        = 206;

  public static final int  IS_WIDGET           = 301;
  public static final int  GET_BINDER          = 302;
  public static final int  UPDATE_BINDING      = 303;
  public static final int  PX_EDITOR           = 304;
  public static final int  SHOW_ACCELERATORS   = 305;
  public static final int  UPDATE_COLORS       = 306;
  public static final int  PX_INCLUDE          = 307;
  public static final int  RELOAD_REQUIRED     = 308;

  public static final int  ACTIVATED           = 401;
  public static final int  DEACTIVATED         = 402;
  public static final int  MAKE_BINDER         = 403;
  public static final int  GET_REMOTE_VERSION  = 404;
  public static final int  GET_MODULES         = 405;
  public static final int  RESET_WIDGET        = 406;

  public static final int  CHECK_LICENSE_LIMIT    = 501;
  public static final int  GET_ALARM_SUPPORT      = 502;
  public static final int  GET_LICENSE_COUNT      = 503;

  public static final int  GET_ALARM_QUEUE      = 601;
  public static final int  GET_ALARM_STORE      = 602;

  public static final int  ORION_TABLE_DEF          = 701;
  public static final int  ORION_INIT_ORIG          = 702;
  public static final int  ORION_GET_ORIG_VALUE     = 703;

  public static final int FOX_SESSION          = 801;
  public static final int STATION_FOX_SESSION  = 802;
  public static final int FOX_SESSION_TYPE     = 803;
  public static final int FOX_UNAUTHENTICATED_MSG    = 804;

  /**
   * These continue the 800 band at 805 and 806 instead of opening a new band.
   */
  public static final int FOXS_SESSION          = 805;
  public static final int STATION_FOXS_SESSION  = 806;

  public static final int ADD_UNRESTRICTED_FILE_PATH = 901;
  public static final int REMOVE_UNRESTRICTED_FILE_PATH = 902;

  public static final int INITIALIZE_PLATFORM         = 1001;
  public static final int INIT_DATA_RECOVERY_RESTORE  = 1002;

  public static final int RETRIEVE_TIMEZONE_ERA                     = 1101;
  public static final int CREATE_TIMEZONE_FROM_HISTORICAL           = 1102;
  public static final int CREATE_RULE_FROM_HISTORICAL               = 1103;
  public static final int CREATE_RULE_FROM_JAVA_TIME_ZONE           = 1104;

  /**
   * This band starts at the round number 1200 itself, unlike the bands above that start at x01.
   */
  public static final int GET_TABLE_HANDLE  = 1200;

  /**
   * The 1300 band also starts at its round number and runs through 1304 with no gaps.
   */
  public static final int LEVELELEM_IS_CACHED = 1300;
  public static final int LEVELELEM_ADD_CACHED_CHILD = 1301;
  public static final int LEVELELEM_GET_CACHED_CHILDREN = 1302;
  public static final int LEVELELEM_GET_LEVELDEF = 1303;
  public static final int HIERARCHY_SET_CACHED_ROOT = 1304;

////////////////////////////////////////////////////////////////
// User Defined
////////////////////////////////////////////////////////////////

  public static final int USER_DEFINED_0 = 9900;
  public static final int USER_DEFINED_1 = 9901;
  public static final int USER_DEFINED_2 = 9902;
  public static final int USER_DEFINED_3 = 9903;
  public static final int USER_DEFINED_4 = 9904;

////////////////////////////////////////////////////////////////
// Private
////////////////////////////////////////////////////////////////

  private Fw()
  {
  }
}
