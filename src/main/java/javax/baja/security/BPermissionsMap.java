package javax.baja.security;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.category.BCategory;
import javax.baja.category.BCategoryMask;
import javax.baja.category.BCategoryMode;
import javax.baja.category.BCategoryService;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BIUnlinkable;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.NotRunningException;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPermissionsMap is a set of BPermissions where each element
 * maps to a {@link javax.baja.category.BCategory}. Each element of
 * the map has a simple integer index mapping to BCategory's ordinal.
 * <p/>
 * Index 0 is reserved and has no mapping.  Therefore any index value passed
 * to {@link #getCategoryPermissions(javax.baja.category.BCategoryMask)} or
 * {@link #getPermissions(int)} must be 1 or higher.
 * <p/>
 * The default/empty permission map may be defined using {@link #DEFAULT}.  to be used as
 * necessary to connote a completely empty set of permissions.
 * <p/>
 * This class currently allows for specific {@link BCategory} mode values.
 * A category may be marked as the {@link BCategoryMode#intersect} mode.
 * <br>The {@link BPermissionsMap} must use a different summary calculation
 * method for categories in this case to more accurately reflect this.
 * <p>
 * <pre>
 * The mode based calculation for all Categories applied
 * 1. Take the OR value for any {@link BCategoryMode#union}
 * category permissions
 *
 * 2.  Take the AND for any {@link BCategoryMode#intersect}
 * category permissions
 *
 * 3. Take the AND of 1,2, if only one category mode was used
 * use 1 or 2 as appropriate
 *
 * </pre>
 * <p>
 * If any {@link BCategoryMode#intersect} permission does
 * not exist in the evaluated permisions, then the
 * resulting mask is nil. {@link BPermissions#none}.
 *
 * @see BCategoryMask
 * @see #getCategoryPermissions(javax.baja.category.BCategoryMask)
 */
public final class BPermissionsMap extends BSimple implements BIUnlinkable
{

  ////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /**
   * Get permissions instance for array index mappings.  If the
   * array has at most one element, then the default
   * constant {@link #DEFAULT} is returned.
   */
  public static BPermissionsMap make(BPermissions[] perms)
  {
    // Index 0 is reserved, so an array of zero or one elements holds no mapping and is treated as
    // the empty map.
    if (perms.length <= 1) return DEFAULT;

    // The array is cloned so that later writes to the caller's array cannot alter an interned
    // instance.
    BPermissions[] cpyPerms = perms.clone();
    return (BPermissionsMap)new BPermissionsMap(cpyPerms, null).intern();
  }

  /**
   * Combine these category permissions with another to form
   * a new union (or) of the two.  If either parameter is super user,
   * the result is {@link #SUPER_USER}.
   */
  public BPermissionsMap or(BPermissionsMap that)
  {
    // A super user on either side grants everything, so the union is the super user itself.
    if (this.isSuperUser() || that.isSuperUser()) return SUPER_USER;

    // The result spans the longer map. Indexes past the end of the shorter map count as none, and
    // so do null entries.
    BPermissions[] newPerms = new BPermissions[Math.max(permissions.length, that.permissions.length)];

    for(int i=0; i < newPerms.length; i++)
    {
      BPermissions p1 = i < permissions.length ? permissions[i] : BPermissions.none;
      BPermissions p2 = i < that.permissions.length ? that.permissions[i] : BPermissions.none;
      if (p1 == null) p1 = BPermissions.none;
      if (p2 == null) p2 = BPermissions.none;

      newPerms[i] = p1.or(p2);
    }

    return make(newPerms);
  }

  /**
   * Combine these category permissions with another to form
   * a new intersect (and) of the two.  Like the singular Permissions object,
   * the result is valid only if both parameters valid.
   */
  public BPermissionsMap and(BPermissionsMap that)
  {
    // Only two super users give a super user. With one super user the loop below yields a copy of
    // the other side, because SUPER_USER has an empty array and every index becomes all on its
    // side.
    if (this.isSuperUser() && that.isSuperUser()) return SUPER_USER;

    BPermissions[] newPerms = new BPermissions[Math.max(permissions.length, that.permissions.length)];


    for(int i=0; i < newPerms.length; i++) {
      BPermissions p1 = i < permissions.length ? permissions[i] : BPermissions.none;
      BPermissions p2 = i < that.permissions.length ? that.permissions[i] : BPermissions.none;

      // a super user side grants all permissions for every index
      if (isSuperUser()) p1 = BPermissions.all;
      if (that.isSuperUser()) p2 = BPermissions.all;

      // The null fallback runs after the super user substitution, so a super user side stays all
      // even at indexes the other map leaves null.
      if (p1 == null) p1 = BPermissions.none;
      if (p2 == null) p2 = BPermissions.none;

      newPerms[i] = p1.and(p2);
    }

    return make(newPerms);
  }

  ////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  private BPermissionsMap(BPermissions[] permissions, String superUser)
  {
    this.permissions = permissions;
    this.string      = superUser;
  }


  /**
   * Return if this object is the superuser object.
   * If it is superuser, then permissions are granted
   * without question.
   */
  public boolean isSuperUser()
  {
    // This is identity, not equality. decodeFromString("super") returns this same constant, so an
    // encode/decode round trip keeps a super user.
    return this == SUPER_USER;
  }

  /**
   * Return the index just past the last non-empty mapping.
   */
  public int size()
  {
    // The value is computed lazily and cached, with -1 meaning not yet computed. The loop stops at
    // x > 0, so size is at least 1 unless the array is empty. Example: [null, r, none, null] gives
    // 2. All-empty entries give 1. SUPER_USER and DEFAULT give 0.
    if (size < 0)
    {
      int x;

      //-- find the last index with a non-empty mask
      for(x = permissions.length-1; x > 0; x--)
      {
        BPermissions p = permissions[x];
        if (p == null) continue;
        if (p.getMask() != 0) break;
      }

      size = x + 1;
    }

    return size;
  }

  /**
   * Lookup permissions for ordinal.
   *
   * @return the Permissions for a mapped category ordinal.
   *         If no exact match found, then return {@link BPermissions#none}
   */
  public BPermissions getPermissions(int catIndex)
  {
    // Index 0 is reserved. This check runs before the super user test, so super users also reject
    // 0.
    if (catIndex < 1) throw new IllegalArgumentException("Category index < 1");

    // Checked before the bounds test because SUPER_USER has an empty array.
    if (this == SUPER_USER) return BPermissions.all;

    if (catIndex >= permissions.length) {
      return BPermissions.none;
    }

    BPermissions p = permissions[catIndex];

    if (p == null) return BPermissions.none;
    return p;
  }

  /**
   * Get Summary of permissions for the
   * bit wise {@link BCategoryMask}.  Union categories are ORed
   * together and intersect categories are ANDed together.
   * <p>
   * This method is tolerant to the modes of the
   * categories in the {@link BCategoryMask} so long at the {@link BCategoryService}
   * available at the time of call.
   */
  public BPermissions getCategoryPermissions(BCategoryMask catMask)
  {
    if (this == SUPER_USER) return BPermissions.all;

    // If the service is missing or not running, cs stays null and every category is treated as
    // union.
    BCategoryService cs = null;
    try {
      cs = (BCategoryService)Sys.getService(BCategoryService.TYPE);
    } catch (ServiceNotFoundException e) {
    }
      catch (NotRunningException e) {
    }

    int orMask = 0;
    // All bits start set, so the first intersect mask is kept as is.
    int andMask = 0xffffffff;
    boolean withOr = false;    // signal if any category had an "or" or category mode
    boolean withAnd = false;   // signal if any category had an "and" or category mode

    // The loop covers both every mapped index and every bit of the mask. Ordinal 0 is skipped.
    for (int ordinal = 1, len = Math.max(permissions.length, catMask.size() + 1); ordinal < len; ++ordinal)
    {
      if (catMask.get(ordinal))
      {
        BCategoryMode mode = null;
        if (cs != null)
        {
          BCategory cat = null;
          try {
            // A NotRunningException leaves cat null, which falls back to union.
            cat = cs.getCategory(ordinal);
          } catch (NotRunningException e) {
          }
          if (cat != null) mode = cat.getMode();
        }


        // An ordinal past the end of the array counts the same as an unmapped one.
        BPermissions per = ordinal < permissions.length ? permissions[ordinal] : null;

        // when mode is intersect then this is an "and" mode
        if (mode != null && mode != BCategoryMode.union)
        {
            // If PermissionsMap does not explicitly have a mapping
            // for the given intersect portion of catMask, then
            // nil permissions are returned.
          if (per == null)
            return BPermissions.none;

          withAnd = true;
          andMask = andMask & per.getMask();
        }
        else  // otherwise if null then treat as union by default.
        {
          // A union category with no mapping adds nothing.
          if (per != null) {
            withOr = true;
            orMask = orMask | per.getMask();
          }
        }
      }
    }

    // If both "and" and "or" ops were present then combine into the final result
    if (withAnd) {
      if(withOr) {
        // Example: union masks 0b011 | 0b100 = 0b111, intersect mask 0b101, result 0b101.
        return BPermissions.make(orMask & andMask);
      } else {
        return BPermissions.make(andMask);
      }
    } else {
      // This also covers a mask that matched no category, which gives BPermissions.make(0).
      return BPermissions.make(orMask);
    }
  }

  ////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  /**
   * Generate a hashcode we can use to quickly evaluate equality.
   */
  public int hashCode()
  {
    try
    {
      // The hash comes from the encoded string and is cached. A real hash of -1 is recomputed on
      // each call.
      if (hashCode == -1)
        hashCode = encodeToString().hashCode();
      return hashCode;
    }
    catch(Exception e) {
      return System.identityHashCode(this);
    }
  }

  /**
   * Return equality on indexed permissions.
   */
  public boolean equals(Object obj)
  {
    if (obj instanceof BPermissionsMap)
    {
      BPermissionsMap x = (BPermissionsMap)obj;
      // A super user equals only a super user, whatever the other map holds.
      if (isSuperUser()) return x.isSuperUser();
      if (x.isSuperUser()) return isSuperUser();

      int max = Math.max(this.permissions.length, x.permissions.length);
      // Starts at 1 because getPermissions rejects 0. Comparing through getPermissions makes null,
      // missing and none entries equal.
      for(int i=1; i<max; i++)
        if (!this.getPermissions(i).equals(x.getPermissions(i)))
          return false;

      return true;
    }
    else return false;
  }

  public void encode(DataOutput out) throws IOException
  {
    out.writeUTF(encodeToString());
  }

  public BObject decode(DataInput in) throws IOException
  {
    return decodeFromString(in.readUTF());
  }

  /**
   * Encode the permissions map to a String representation.
   * See {@link BObject#encodeToString}.
   */
  public String encodeToString()
  {
    // The result is cached. The constants come with preset strings ("super" and ""). Null and
    // zero-mask entries are skipped. Example: entries at 1 and 3 encode as "1=<p1>;3=<p3>".
    if (string == null)
    {
      StringBuffer s = new StringBuffer();
      for(int i=1; i<permissions.length; i++)
      {
        BPermissions p = permissions[i];
        if (p == null) continue;
        if (p.getMask() == 0) continue;

        if (s.length() > 0) s.append(';');
        s.append(i).append('=').append(p.encodeToString());
      }
      string = s.toString();
    }

    return string;
  }

  /**
   * Decode a permissions map from a String which had been previously
   * encoded by {@link BPermissionsMap#encodeToString}.
   */
  public BObject decodeFromString(String s) throws IOException
  {
    // The singleton is returned so that the isSuperUser identity test holds after decoding.
    if (s.equals("super")) return SUPER_USER;
    if (s.equals("")) return DEFAULT;

    // The array starts with 8 slots and grows as higher indexes appear.
    BPermissions[] perms = new BPermissions[8];

    // split into tokens
    String[] tokens = TextUtil.split(s, ';');
    for(int i=0; i<tokens.length; i++)
    {
      // <catIndex>=<perms>
      String tok = tokens[i];

      int eq = tok.indexOf('=');
      // A token without '=' or with a non-integer index throws an unchecked exception.
      int index = Integer.parseInt(tok.substring(0, eq));
      BPermissions p = BPermissions.make(tok.substring(eq+1));

      if (index >= perms.length)
      {
        // Example: length 8 and index 20 grow to max(24, 16) = 24. Index 9 grows to max(13, 16) =
        // 16.
        BPermissions[] temp = new BPermissions[Math.max(index+4, perms.length*2)];
        System.arraycopy(perms, 0, temp, 0, perms.length);
        perms = temp;
      }

      // With a duplicate index, the later token wins.
      perms[index] = p;
    }

    // The input text is kept as the cached encoding, so encodeToString returns s exactly as given.
    return ((BPermissionsMap)new BPermissionsMap(perms, s).intern());
  }

  /**
   * A special object indicating a superuser is logged in.
   */
  public static final BPermissionsMap SUPER_USER = new BPermissionsMap(new BPermissions[0], "super");

  /**
   * An empty permission map.
   */
  public static final BPermissionsMap DEFAULT = new BPermissionsMap(new BPermissions[0],"");

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPermissionsMap.class);

  private BPermissions[] permissions;
  /**
   * -1 means size() has not computed the value yet.
   */
  private int size = -1;
  private String string;
  private int hashCode = -1;

}
