/*
 * Checks how passwords are stored and read back. With a null context a password is hashed with
 * PBKDF2: it round-trips through its text form, validates only the right secret and uses at least
 * 600000 iterations. The AES-256 form can be read back in clear, and encoding it twice gives
 * different text. The AX legacy form is decoded and carried through bog marshalling of a user. A
 * user's password history must hold earlier passwords and refuse to add one again.
 */
package javax.baja.security;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.authn.AuthenticationServiceTest;
import com.tridium.nre.security.SecretChars;
import com.tridium.nre.util.LegacyStorageUtil;
import com.tridium.security.AxPasswordUtil;

import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;

import org.junit.jupiter.api.Test;

/**
 * J22: passwords hashed one way and validated, encrypted and read back,
 * carried in the AX form, and kept in a user's password history.
 */
public class PasswordTest
{
  @Test
  public void pbkdf2HashValidates() throws Exception
  {
    // A null context yields the PBKDF2 encoding, as the "[type]=" prefix asserted below shows.
    BPassword p = BPassword.make("Right#Pass1", (Context)null);
    String text = p.encodeToString();
    assertTrue(text.startsWith("[" + BPbkdf2HmacSha256PasswordEncoder.ENCODING_TYPE + "]="), text);
    assertFalse(text.contains("Right#Pass1"));

    // Equality and validate both work on the decoded hash; the plaintext never appears in the
    // text.
    BPassword back = (BPassword)BPassword.DEFAULT.decodeFromString(text);
    assertEquals(p, back);
    assertTrue(back.validate(SecretChars.fromString("Right#Pass1")));
    assertFalse(back.validate(SecretChars.fromString("Right#Pass2")));
    assertTrue(((BPbkdf2HmacSha256PasswordEncoder)back.getPasswordEncoder()).getIterationCount() >= 600000);
  }

  @Test
  public void aes256ReadsBack() throws Exception
  {
    BPassword p = BPassword.make("Right#Pass1", BAes256PasswordEncoder.ENCODING_TYPE);
    String text = p.encodeToString();
    assertTrue(text.startsWith("[" + BAes256PasswordEncoder.ENCODING_TYPE + "]="), text);
    assertFalse(text.contains("Right#Pass1"));
    // Two encodings of one plaintext differ, so stored text can't be compared to tell whether
    // passwords match.
    assertNotEquals(text, BPassword.make("Right#Pass1", BAes256PasswordEncoder.ENCODING_TYPE).encodeToString());

    BPassword back = (BPassword)BPassword.DEFAULT.decodeFromString(text);
    // Unlike the hash, the AES-256 form gives back the plaintext.
    assertEquals("Right#Pass1", back.getValue());
    assertTrue(back.validate(SecretChars.fromString("Right#Pass1")));
  }

  @Test
  public void axForm() throws Exception
  {
    // A legacy-encoded plain/text password comes back as an AES-256 password with the same value.
    BPassword plain = AxPasswordUtil.decodeAxPassword(LegacyStorageUtil.encode("encoded[plain/text]=Right#Pass1", 0));
    assertEquals(BAes256PasswordEncoder.ENCODING_TYPE, plain.getEncodingType());
    assertEquals("Right#Pass1", plain.getValue());

    BUser user = new BUser();
    ((BPasswordAuthenticator)user.getAuthenticator()).setPassword(BPassword.make("Right#Pass1", (Context)null));
    String bog = AxPasswordUtil.marshalBog(user);
    // The marshalled bog holds the password in its AX-encoded form, and unmarshalling yields a
    // hash that still validates.
    assertTrue(bog.contains(AxPasswordUtil.encodeAxPassword(((BPasswordAuthenticator)user.getAuthenticator()).getPassword())), bog);
    BUser back = (BUser)AxPasswordUtil.unmarshalBog(bog);
    BPassword p = ((BPasswordAuthenticator)back.getAuthenticator()).getPassword();
    assertTrue(p.validate(SecretChars.fromString("Right#Pass1")));
    assertFalse(p.validate(SecretChars.fromString("Right#Pass2")));
  }

  @Test
  public void historyRefusesReuse() throws Exception
  {
    BUserService users = AuthenticationServiceTest.userService();
    BUser amy = AuthenticationServiceTest.addUser(users, "amy", "First#Pass1");
    BPasswordAuthenticator auth = (BPasswordAuthenticator)amy.getAuthenticator();
    // These passwords are given as AES-256, yet the stored current password is PBKDF2.
    auth.setPassword(BPassword.make("Second#Pass2", BAes256PasswordEncoder.ENCODING_TYPE));
    auth.setPassword(BPassword.make("Third#Pass3", BAes256PasswordEncoder.ENCODING_TYPE));
    assertEquals(BPbkdf2HmacSha256PasswordEncoder.ENCODING_TYPE, auth.getPassword().getEncodingType());
    assertTrue(auth.getPassword().validate(SecretChars.fromString("Third#Pass3")));

    BPasswordHistory history = auth.getPasswordConfig().getPasswordHistory();
    // After two changes the history holds two entries. contains matches Second#Pass2 even when it
    // is offered as an AES-256 password, and rejects a password never used.
    assertEquals(2, history.getSize());
    BPassword reused = BPassword.make("Second#Pass2", BAes256PasswordEncoder.ENCODING_TYPE);
    assertTrue(history.contains("amy", reused));
    assertFalse(history.contains("amy", BPassword.make("Fourth#Pass4", BAes256PasswordEncoder.ENCODING_TYPE)));
    // Adding a password already in the history throws, which refuses reuse.
    assertThrows(BajaRuntimeException.class, () -> history.add("amy", reused));
  }
}
