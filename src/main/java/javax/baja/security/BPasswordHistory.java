package javax.baja.security;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;

import javax.baja.io.BIContextEncodable;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Immutable list of previous passwords, newest first at index 0. Each add returns a new instance;
 * the salt and iteration count are taken from the first PBKDF2 entry so new passwords hash the
 * same way and can be compared by encoded value.
 */
public final class BPasswordHistory
   extends BSimple
   implements BIContextEncodable {
////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////
   
   public static final BPasswordHistory DEFAULT = new BPasswordHistory();
   
   public @Override Type getType() { return TYPE; }
   
   public static final Type TYPE = Sys.loadType(BPasswordHistory.class);
   
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
   
   private String salt = null;
   private int iterationCount = 0;
   
////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////
   
   /** Construct an empty BPasswordHistory */
   public BPasswordHistory(){ passwords = new BPassword[0]; }
   
   /**   
    * Factory that returns a new BPasswordHistory that contains all previous passwords
    * plus the newly added password
    *
    * @param password new BPassword to add
    * @return updated BPasswordHistory
    * @throws BajaRuntimeException if the specified password has been used before
    */
   public BPasswordHistory add(String userName, BPassword password){ return add(userName, password, passwords.length + 1); }
   
   /**
    * Factory that returns a new BPasswordHistory that contains all previous passwords
    * plus the newly added password. Only the N most recently used passwords
    * are checked for re-use. The user should be prevented from reusing any of the most 
    * recent passwords.
    *
    * @param password new BPassword to add
    * @param maximumHistorySize maximum number of previous passwords to evaluate for
    * password reuse; the new history keeps at most this many passwords.
    * @return updated BPasswordHistory
    * @throws BajaRuntimeException if the specified password has been used before
    */
   public BPasswordHistory add(String userName, BPassword password, int maximumHistorySize){
      // Only reversible passwords are accepted, because the plain value is needed to build both
      // the old-style hash and the PBKDF2 form.
      if(!password.getPasswordEncoder().isReversible())
         throw new BajaRuntimeException("Cannot add " + password.getEncodingType() + " encoded passwords to BPasswordHistory.");
      if(maximumHistorySize < 0)
         throw new InvalidParameterException("History size must be zero or greater.");
      // A history size of zero keeps nothing, so the shared empty instance is returned and no
      // reuse check is done.
      if(maximumHistorySize == 0) return BPasswordHistory.DEFAULT;
      // Computed once and passed to contains so the PBKDF2 derivation is not repeated for every
      // stored entry.
      BPassword convertedPassword = getConvertedPassword(password);
      if(contains(userName, password, convertedPassword, maximumHistorySize))
         throw new BajaRuntimeException("Duplicate password.");
      BPasswordHistory newHistory = new BPasswordHistory();
      // New array length is capped at maximumHistorySize. For example, with 5 stored and a maximum
      // of 3 it holds 3: the new password plus the 2 newest old ones.
      newHistory.passwords = new BPassword[Math.min(maximumHistorySize, passwords.length + 1)];
      newHistory.passwords[0] = convertedPassword;
      if(passwords.length > 0)
         System.arraycopy(passwords, 0, newHistory.passwords, 1, Math.min(maximumHistorySize - 1, passwords.length));
      // The new instance starts with a null salt, so it reads salt and iteration count back from
      // the PBKDF2 entry just stored.
      newHistory.initSaltAndIterationCount();
      return newHistory;
   }

   /**
    * Builds the legacy comparison value: SHA-1 of the plain password, then SHA-1 again over that
    * hex digest followed by "H" and the user name. Entries stored this way are found only for the
    * same user name.
    */
   private String getOldPasswordHash(String userName, BPassword password){
      String value;
      try{
         value = AccessController.doPrivileged((PrivilegedExceptionAction<String>)password.getPasswordEncoder()::getValue);
      }
      catch(Exception e) { throw new SecurityException(); }
      try{
         MessageDigest md = MessageDigest.getInstance( "SHA-1" );
         md.update(value.getBytes());
         md.update(((TextUtil.bytesToHexString(md.digest()) + "H") + userName).getBytes());
         return TextUtil.bytesToHexString(md.digest());
      }
      catch(Exception e){
         // If the digest cannot be computed, the String hash code is used, so the value still
         // compares equal for equal input.
         return String.valueOf(value.hashCode());
      }
   }
   
   /**
    * Returns true if the specified password has been used before.
    *
    * @param password new BPassword to add
    * @return true if the specified password has been used before, otherwise false
    */
   public boolean contains(String userName, BPassword password){
      return contains(userName, password, passwords.length); 
   }
   
   /**
    * Returns true if the specified password is associated with any of the N most recently
    * used password in this BPasswordHistory.
    *
    * @param password new BPassword to add
    * @param historySize maximum number of previous passwords to evaluate for
    * password reuse
    * @return true if the specified password has been used before, otherwise false
    */
   public boolean contains(String userName, BPassword password, int historySize){
      return contains(userName, password, null, historySize); 
   }

   /**
    * Returns true if the specified password is associated with any of the N most recently
    * used passwords in this BPasswordHistory.
    *
    * @param password new BPassword to add
    * @param convertedPassword password hashed using PBKDF2-HmacSHA-256 (optional parameter)
    * @param historySize maximum number of previous passwords to evaluate for
    * password reuse
    * @return true if the specified password has been used before, otherwise false
    */
   public boolean contains(String userName, BPassword password, BPassword convertedPassword, int historySize){
      // Non-reversible input cannot be checked against stored values, so it is always reported as
      // already used.
      if(password.getPasswordEncoder().isReversible()){
      String encodedValue = null;
      if(convertedPassword != null)
         encodedValue = convertedPassword.getPasswordEncoder().getEncodedValue();

         // Only the first historySize entries are checked; they are the most recent because add
         // puts the newest at index 0.
         for(int i = 0; i < Math.min(passwords.length, historySize); i++){
            if(passwords[i].getPasswordEncoder().isReversible()){
               try{
                  if(AccessController.doPrivileged((PrivilegedExceptionAction<String>)passwords[i].getPasswordEncoder()::getValue).equals(getOldPasswordHash(userName, password)))
                     return true;
               }
               catch(Exception e){ throw new SecurityException(); }
            }
            else if(passwords[i].getEncodingType().equals(BPbkdf2HmacSha256PasswordEncoder.ENCODING_TYPE)){
               // The conversion is done lazily so that a history holding only legacy entries never
               // derives a PBKDF2 key.
               if(encodedValue == null)
                  encodedValue = getConvertedPassword(password).getPasswordEncoder().getEncodedValue();
               // The stored and new values match only if both used the same salt and iteration
               // count; initSaltAndIterationCount and getConvertedPassword keep that true within
               // one history.
               if(passwords[i].getPasswordEncoder().getEncodedValue().equals(encodedValue))
                  return true;
            }
         }
         // Stored entries that are neither reversible nor PBKDF2 are skipped and never count as a
         // match.
         return false;
      }
      else
         return true;
   }
   
   /** Get the size of the password history - basically the number of passwords this history contains. */
   public int getSize(){ return passwords.length; }
   
////////////////////////////////////////////////////////////////
// Serialization
////////////////////////////////////////////////////////////////
   
   public void encode(DataOutput encoder) throws IOException { encode(encoder, null); }
   public void encode(DataOutput encoder, Context context) throws IOException {
      // Count first so decode knows how many strings to read.
      encoder.writeInt(passwords.length);
      
      for(BPassword password : passwords)
         encoder.writeUTF(password.encodeToString(context));
   }
   
   public BObject decode(DataInput decoder) throws IOException { return decode(decoder, null); }
   public BObject decode(DataInput decoder, Context context) throws IOException {
      BPasswordHistory passwordHistory = new BPasswordHistory();
      // The array is sized from the stream's count, and exactly that many UTF strings must follow.
      passwordHistory.passwords = new BPassword[decoder.readInt()];

      for(int i=0; i < passwordHistory.passwords.length; i++)
         passwordHistory.passwords[i] = (BPassword)BPassword.DEFAULT.decodeFromString(decoder.readUTF());

      passwordHistory.initSaltAndIterationCount();
      return passwordHistory;
   }
   
   public String encodeToString() throws IOException { return encodeToString((Context)null); }
   public String encodeToString(Context context) throws IOException {
      StringBuilder buffer = new StringBuilder();
      
      // With no passwords the buffer stays empty, so the result is the Base64 of an empty string.
      if(passwords.length > 0){
         for(BPassword password : passwords)
            buffer.append(password.encodeToString(context)).append("|");
         // Remove the extra trailing delimiter before Base64 encoding
         buffer.deleteCharAt(buffer.length() - 1);
      }
      return Base64.getEncoder().encodeToString(buffer.toString().getBytes());
   }
   
   public BObject decodeFromString(String s) throws IOException { return decodeFromString(s, null); }
   public BObject decodeFromString(String s, Context context) throws IOException {
      BPasswordHistory passwordHistory = new BPasswordHistory();
      // Splitting on '|' relies on no encoded password containing '|'.
      String[] passwordStrs = TextUtil.split(new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8), '|');
      passwordHistory.passwords = new BPassword[passwordStrs.length];
      
      for(int i=0; i < passwordStrs.length; i++){
         // Strings that do not decode as encoded passwords are taken as plain text and made into a
         // new BPassword.
         try{ passwordHistory.passwords[i] = (BPassword)BPassword.DEFAULT.decodeFromString(passwordStrs[i]); }
         catch(IOException ioe){ passwordHistory.passwords[i] = BPassword.make(passwordStrs[i], context); }
      }
      
      passwordHistory.initSaltAndIterationCount();
      return passwordHistory;
   }

   /** Tests to see two BPasswordHistorys using the equals operator. */
   public boolean equals(Object obj){
      // Compares entries in order, so the same passwords in a different order are not equal.
      if(!(obj instanceof BPasswordHistory)) return false;
      BPasswordHistory passwordHistory =(BPasswordHistory)obj;
      if(passwordHistory.passwords.length != passwords.length) return false;
      if(passwordHistory.passwords.length != passwords.length) return false;
      for(int i=0; i < passwordHistory.passwords.length; i++)
         if(!passwordHistory.passwords[i].equals(passwords[i])) return false;
      return true;
   }
   
////////////////////////////////////////////////////////////////
// Password Conversion Helper
////////////////////////////////////////////////////////////////
   
   private void initSaltAndIterationCount(){
      // The salt is set only once; the first PBKDF2 entry found, which is the newest, wins.
      if(salt == null)
         for(BPassword password : passwords)
            if(password.getEncodingType().equals(BPbkdf2HmacSha256PasswordEncoder.ENCODING_TYPE)){
               BPbkdf2HmacSha256PasswordEncoder encoder = (BPbkdf2HmacSha256PasswordEncoder)password.getPasswordEncoder();
               salt = encoder.getSalt();
               iterationCount = encoder.getIterationCount();
               break;
            }
   }
   
   private BPassword getConvertedPassword(BPassword password){
      try{
         // Reuses the history's salt and count so the result equals a stored PBKDF2 entry for the
         // same password. Otherwise a fresh encoding is made, which gives the later entries their
         // salt.
         if(salt != null && iterationCount != 0){
            BPbkdf2HmacSha256PasswordEncoder encoder = new BPbkdf2HmacSha256PasswordEncoder();
            encoder.encode(AccessController.doPrivileged((PrivilegedExceptionAction<String>)password.getPasswordEncoder()::getValue), salt, iterationCount);
            return BPassword.make(encoder);
         }
         else return BPassword.make(AccessController.doPrivileged((PrivilegedExceptionAction<String>)password.getPasswordEncoder()::getValue), BPbkdf2HmacSha256PasswordEncoder.ENCODING_TYPE);
      }
      catch(Exception e){ throw new SecurityException(); }
   }
   
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
   
   private BPassword[] passwords;
   
}
