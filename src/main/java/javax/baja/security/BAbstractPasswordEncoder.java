package javax.baja.security;

import com.tridium.nre.security.SecretChars;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentList;
import javax.baja.agent.BIAgent;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * Abstract superclass for {@link javax.baja.agent.BIAgent} agents
 * which implement password encoding.  Subclasses must implement the
 * actual encoding functionality.  After an agent has been given a password,
 * its encoded value may be obtained through the {@link #getValue()} method.
 * A string representing the encoded format plus that agent's encoded value
 * may be obtained through the {@link #getEncodedValue()} method.  Callers
 * should not attempt to parse this value; instead, they should use it as the
 * password value when encoding into a baja:Password.  The specific agent
 * classes that will be employed to encode are not fixed; they are looked up
 * as agents on baja:Password.
 * <p>
 * The basic operations are:
 * <ul><li>Encoding: A plain-text password can be encoded through the {@link #encode(String)} method.
 * After a password has been encoded, the encoded value may be obtained
 * through the {@link #getValue()} method.
 * <li>Validating: A plain-text password can be validated against this agent's encoded
 * value through the {@link #validate(String)} method.</ul>
 * <p>
 * In addition to these operations, this class provides a means through which
 * encoders can be obtained and their results used to encode baja:Passwords.
 * {@link #getDefaultEncodingType(boolean)} provides the default encoder format.
 * {@link #make(String)} provides a means through which
 * an encoder can be set up to produce data compatible with an existing
 * encoded value.
 *
 */

@NiagaraType
public abstract class BAbstractPasswordEncoder
  extends BObject
  implements BIAgent
{
/*-
class BAbstractPasswordEncoder
{
}
-*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $javax.baja.security.BAbstractPasswordEncoder(1209823038)1.0$ @*/

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BAbstractPasswordEncoder.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/


  /**
   * Encode the given plain-text password.
   *
   * @param password The password to encode.
   */
  public final void encode(String password) throws Exception
  {
    // The SecretChars wrapper is closed after encoding, even if encode throws.
    try(SecretChars chars = SecretChars.fromString(password))
    {
      encode(chars);
    }
  }

  /**
   * Encode the given password.
   *
   * @param passwordChars The secret character array to encode as a hash
   */
  public abstract void encode(SecretChars passwordChars)
    throws Exception;

  /**
   * Parse the specified encoded value and set the internal set/sequence of bytes.
   * This can be viewed as a way of putting the encoder in a state where it knows about
   * a value it didn't set, or as a deserialization method--either way, its main purpose
   * if to prepare the encoder so that it can perform 
   * {@link #validate(SecretChars) validate()} or {@link #encode(SecretChars) encode()} operations.
   *
   * @param encodedValue The encoded value to parse.
   */
  public abstract void parse(String encodedValue)
    throws Exception;

  /**
   * Get the encoded value.
   *
   * @return the encoded value as a string
   */
  public abstract String getValue()
    throws Exception;

  /**
   * Get the password as secret characters
   * @return The {@code SecretChars}
   */
  public SecretChars getSecretChars()
    throws Exception
  {
    return SecretChars.fromString(getValue());
  }

  /**
   * @return the encoding type for this encoder
   */
  public abstract String getEncodingType();

  /**
   * {@code true} if the encoder is reversible AND there is secret bytes present for this encoder
   * @return true, if requestPassword is allowed
   */
  public abstract boolean isReversible();

  public final boolean validate(String password)
      throws Exception
  {
    try(SecretChars chars = SecretChars.fromString(password))
    {
      return validate(chars);
    }
  }

  /**
   * Validate a given password against the encoded value.
   *
   * @param passwordChars the password to validate
   */
  public abstract boolean validate(SecretChars passwordChars)
    throws Exception;

  /**
   * Get the encoded value, prefixed with its encoding format.
   * Should not be used for re-creating the encoder.
   *
   * @return a value like "[SHA-256]7d:e2,11:3c"
   */
  public abstract String getEncodedValue();
  
  /**
   * Get the default encoding type.
   *
   * @return the default that will be used by {@link #makeDefaultInstance}
   */
  public static String getDefaultEncodingType(boolean isReversible)
  {
    // Reversible passwords default to AES-256 so they can be read back; others get the one-way
    // PBKDF2 hash.
    return isReversible ? BAes256PasswordEncoder.ENCODING_TYPE : BPbkdf2HmacSha256PasswordEncoder.ENCODING_TYPE;
  }

  /**
   * Get the default version of this agent.
   * Currently this returns the encoder for the default encoding type.
   * 
   * @return new PasswordEncoder instance of the default version.
   */
  public static BAbstractPasswordEncoder makeDefaultInstance(boolean isReversible) throws Exception
  {
    return make(getDefaultEncodingType(isReversible));
  }

  /**
   * Get an agent for the given encoding type.  This function will only
   * return a result if there is a match; otherwise it throws
   * IllegalArgumentException.
   *
   * @param encodingType the encoding type
   */
  public static BAbstractPasswordEncoder make(String encodingType) throws Exception
  {
    encodingType = stripBrackets(encodingType);
    // The map is built lazily on first use without locking, so concurrent first calls may each
    // build it.
    if(ENCODING_TYPES == null)
      ENCODING_TYPES = createEncodingMap();
    String className = ENCODING_TYPES.get(encodingType);
    if(className != null)
    {
      // Each call reflects a new instance through the public no-arg constructor, so every encoder
      // needs one.
      Class<?> c = Class.forName(className);
      Constructor<?> constructor = c.getConstructor();
      Object o = constructor.newInstance();
      return (BAbstractPasswordEncoder) o;
    }
    else
      throw new IllegalArgumentException("unrecognized encoding type: " + encodingType);
  }

  /**
   * Allows for old passwords with brackets to be compatible with the new system
   * that doesn't use brackets and vice versa
   * @param encodingType The encoding type to remove brackets from
   * @return NewEncodingType
   */
  private static String stripBrackets(String encodingType)
  {
    // Assumes a leading '[' is matched by a trailing ']'; "[SHA-256]" becomes "SHA-256". A null
    // type throws NullPointerException.
    if(encodingType.startsWith("["))
      return encodingType.substring(1, encodingType.length() - 1);
    return encodingType;
  }

  
  /**
   * Retrieves the password encoder types on the baja:Password type and builds a map
   * from ENCODING_TYPE to the full class name of the encoder agent.
   * @return an unmodifiable map of encoding type to encoder class name
   */
  private static Map<String, String> createEncodingMap() {
    HashMap<String, String> encodingMap = new HashMap<>();
    
    Lexicon lex = Lexicon.make(BAbstractPasswordEncoder.class);
    TypeInfo agentType = null;
    
    AgentList agents = Sys.getRegistry().getAgents(Sys.getRegistry().getType("baja:Password"));
    // Only agents of baja:Password that are encoders are mapped.
    agents = agents.filter(AgentFilter.is(TYPE));
    for (int i=0, n=agents.size(); i<n; i++)
    {
      try
      {
        agentType = agents.get(i).getAgentType();
        Class<?> c = Class.forName(agentType.getTypeClassName());
        // Each encoder class must have a static ENCODING_TYPE field; classes without it are logged
        // and skipped, and a later duplicate type replaces an earlier one.
        String encodingType = (String) c.getField("ENCODING_TYPE").get(null);
        encodingMap.put(encodingType, agentType.getTypeClassName());
      }
      catch (NoSuchFieldException ex)
      {
        LOG.severe(lex.getText("password.encoder.noTypeField", agentType.getTypeName()));
      }
      catch (Exception ex)
      {
        // agentType may still hold the previous agent if the lookup itself failed, so the logged
        // name can be stale.
        LOG.severe(lex.getText("password.encoder.genericFailure", agentType == null ? "unknown agent type" : agentType.getTypeName(), ex));
      }
    }
    
    return Collections.unmodifiableMap(encodingMap);
  }
  
  private static Map<String, String> ENCODING_TYPES = null;
  private static final Logger LOG = Logger.getLogger("baja");
}
