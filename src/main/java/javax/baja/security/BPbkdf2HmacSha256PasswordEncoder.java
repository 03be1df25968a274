/*
 * Derives and checks PBKDF2 password keys, keeping a hex salt, an iteration count and a hex key. A
 * password is stored through one of the encode methods, either with a fresh random salt or with a
 * salt the caller supplies. getValue turns the three fields into one string and parse reads such a
 * string back, both leaving the string layout to ALGORITHM_BUNDLE with the elements in the order
 * salt, count, key. validate re-runs the derivation with the stored salt and count and compares
 * the resulting hex key with the stored one, while makeFake builds an encoder whose key is random.
 */
package javax.baja.security;

import com.tridium.nre.auth.NiagaraStationAlgorithmBundle;
import com.tridium.nre.auth.Pbkdf2;
import com.tridium.nre.security.KeyDerivationAlgorithmBundle;
import com.tridium.nre.security.SecretChars;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.baja.agent.BIAgent;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.ByteArrayUtil;
import javax.baja.nre.util.SecurityUtil;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Password encoder for use with Niagara stations.
 * 
 */
@NiagaraType(agent = @AgentOn(types = { "baja:Password" }))
public final class BPbkdf2HmacSha256PasswordEncoder
   extends BAbstractPasswordEncoder
   implements BIAgent
{

   @Override
   public Type getType()
   {
      return TYPE;
   }

   public static final Type TYPE = Sys.loadType(BPbkdf2HmacSha256PasswordEncoder.class);
   
   ////////////////////////////////////////////////////////////////
   // BPbkdf2HmacSha256PasswordEncoder
   ////////////////////////////////////////////////////////////////   

   public void encode(SecretChars password)
         throws Exception
   {
      // A fresh 16-byte random salt on each call means two encodings of the same password give
      // different keys; the three-argument encode takes the salt instead, which lets a caller
      // reproduce a key.
      byte[] salt = new byte[16];
      new SecureRandom().nextBytes(salt);
      this.salt = ByteArrayUtil.toHexString(salt);
      iterationCount = ITERATION_COUNT;
      byte[] key = Pbkdf2.deriveKey(salt, ITERATION_COUNT, password.get(), ALGORITHM_BUNDLE);
      this.key = TextUtil.bytesToHexString(key);
   }

   @Override
   public void parse(String key)
         throws IllegalArgumentException
   {
      // The bundle splits the stored string into elements in the fixed order salt, iteration
      // count, key; a non-numeric count makes Integer.parseInt throw NumberFormatException, which
      // is an IllegalArgumentException.
      String[] data = ALGORITHM_BUNDLE.decode(key);
      this.salt = data[0];
      this.iterationCount = Integer.parseInt(data[1]);
      this.key = data[2];
   }
   
   @Override
   public String getValue()
   {
      // The element order must match parse, so passing this output back to parse restores the same
      // salt, count and key.
      String[] data = new String[ALGORITHM_BUNDLE.getDataElementCount()];
      data[0] = this.salt;
      data[1] = String.valueOf(this.iterationCount);
      data[2] = this.key;
      return ALGORITHM_BUNDLE.encode(data);
   }

   @Override
   public String getEncodingType()
   {
      return ENCODING_TYPE;

   }

   @Override
   public boolean isReversible()
   {
      // The plain password cannot be recovered from the stored key; it can only be checked with
      // validate.
      return false;
   }

   @Override
   public boolean validate(SecretChars password)
   {
      try
      {
         // The stored hex salt is converted back to bytes so the derivation gets the same input
         // that produced the stored key.
         byte[] key = Pbkdf2.deriveKey(ByteArrayUtil.hexStringToBytes(this.salt), this.iterationCount, password.get(), ALGORITHM_BUNDLE);
         String tkey = TextUtil.bytesToHexString(key);
         return SecurityUtil.equals(tkey, this.key);
      }
      catch (Exception e)
      {
         // Any failure during derivation is printed and ends in a false result instead of an
         // exception.
         e.printStackTrace();
      }
      return false;
   }

   @Override
   public String getEncodedValue()
   {
      return getValue();
   }

   /**
    * Encode the password using the given salt and iteration count.
    */
   public void encode(String password, String salt, int iterationCount)
      throws Exception
   {
      this.salt = salt;
      this.iterationCount = iterationCount;
      // The salt must be a hex string, the form getSalt returns, so another encoder's salt and
      // count can be reused here to produce a key that is directly comparable.
      byte[] hexSalt = ByteArrayUtil.hexStringToBytes(salt);
      byte[] key = Pbkdf2.deriveKey(hexSalt, iterationCount, password, ALGORITHM_BUNDLE);
      this.key = TextUtil.bytesToHexString(key);
   }

   /**
    * Return the password salt as a Hex string.
    */
   public String getSalt()
   {
      return this.salt;
   }
   
   /**
    * Return the number of iterations used to create the password key.
    */
   public int getIterationCount()
   {
      return this.iterationCount;
   }
   
   /**
    * Return the derived password key.
    */
   public byte[] getKey()
   {
      return ByteArrayUtil.hexStringToBytes(this.key);
   }
   
   /**
    * Creates a fake encoder for the given user name.
    */
   public static BPbkdf2HmacSha256PasswordEncoder makeFake(String userName)
   {
      // Random byte array for the key
      byte[] key = new byte[ALGORITHM_BUNDLE.getKeyLength()];
      new SecureRandom().nextBytes(key);
      
      // Make the fake
      BPbkdf2HmacSha256PasswordEncoder fake = new BPbkdf2HmacSha256PasswordEncoder();
      fake.key = TextUtil.bytesToHexString(key);
      try
      {
         // Get the MessageDigest Instance for SHA-256 and create the salt
         // using the username hash 
         MessageDigest md = MessageDigest.getInstance("Sha-256");
         // The salt is the SHA-256 digest of the user name bytes, so the same name always yields
         // the same salt, while the key is random on every call.
         byte[] salt = md.digest(userName.getBytes());
         fake.salt = TextUtil.bytesToHexString(salt);
         fake.iterationCount = ITERATION_COUNT;
      }
      catch (NoSuchAlgorithmException e)
      {
         throw new UnsupportedOperationException(e.getLocalizedMessage());
      }
      
      return fake;
   }

   ////////////////////////////////////////////////////////////////
   // Attributes
   ////////////////////////////////////////////////////////////////   

   private String salt;
   private String key;
   private int iterationCount;

   public static final KeyDerivationAlgorithmBundle ALGORITHM_BUNDLE = NiagaraStationAlgorithmBundle.getInstance();
   public static final String ENCODING_TYPE = ALGORITHM_BUNDLE.getAlgorithmName();

   // Applied by the random-salt encode and by makeFake; the three-argument encode and parse keep
   // whatever count they are given.
   private static final int ITERATION_COUNT = 600000;
}
