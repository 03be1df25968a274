package com.tridium.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.UnaryOperator;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.baja.naming.SlotPath;
import javax.baja.security.BAbstractAes256PasswordEncoder;
import javax.baja.security.BAbstractPasswordEncoder;
import javax.baja.security.BAliasedAes256PasswordEncoder;
import javax.baja.security.BIDeferOwnership;
import javax.baja.security.BPassword;
import javax.baja.security.BReversiblePasswordEncoder;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;

/**
 * Utility class for handling passwords, specifically BPassword instances.
 */
public class PasswordUtil
{
  /**
   * This just allows the caller to check if a returned password is set to this dummy password.
   */
  public final static BPassword SUBSTITUTE_PASSWORD = BPassword.make("\u0000", "plain.1");

  /**
   * Key of the facet that marks slots whose sensitive values are not encoded.
   */
  public final static String SKIP_ENCODING_SENSITIVE_KEY = "skipEncodingSensitive";

  private final static ThreadLocal<Boolean> allowSubstitutePasswordPersistence = new ThreadLocal<>();
  private static volatile boolean checkForSubstitutePasswords = false;

  /**
   * Replaces every password under the given root that is encoded with a
   * {@link BReversiblePasswordEncoder} by the default password. The first exception
   * raised while updating is rethrown.
   *
   * @return a list of slots where password properties were updated.
   */
  public static List<SlotPath> forceClearReversiblePasswords(BComponent root)
  {
    final ReplaceWithDefaultPasswordPropertyUpdate function = new ReplaceWithDefaultPasswordPropertyUpdate();
    updatePasswords(root, function);

    final Optional<RuntimeException> exception = function.exceptions().findFirst();

    if (exception.isPresent()) {
      throw exception.get();
    }

    return function.updatedSlots();
  }

  public static void updatePasswords(BComponent root, PasswordPropertyUpdate updater)
  {
    updatePasswords(root, root.getSlotPath(), updater);
  }

  /**
   * Recursively invokes the given password property updater on all BPassword properties,
   * descending into BComplex properties.
   *
   * @param c                     the complex to inspect
   * @param cPath                 the path of the complex
   * @param updater               the password property updater
   */
  public static void updatePasswords(BComplex c, SlotPath cPath, PasswordPropertyUpdate updater)
  {
    for (final Property p : c.getProperties())
    {
      if (p.getType().is(BComplex.TYPE))
      {
        updatePasswords((BComplex) c.get(p), cPath.merge(new SlotPath(p.getName())), updater);
      }
      else if (p.getType().is(BPassword.TYPE))
      {
        c.set(p, updater.apply((BPassword) c.get(p), cPath.merge(new SlotPath(p.getName()))));
      }
      else if (BComplex.TYPE.is(p.getType()) || BPassword.TYPE.is(p.getType()))
      {
        final BValue propertyValue = c.get(p);
        if (propertyValue instanceof BComplex)
        {
          updatePasswords((BComplex) propertyValue, cPath.merge(new SlotPath(p.getName())), updater);
        }
        else if (propertyValue instanceof BPassword)
        {
          c.set(p, updater.apply((BPassword) propertyValue, cPath.merge(new SlotPath(p.getName()))));
        }
      }
    }
  }

  public interface PasswordPropertyUpdate extends UnaryOperator<BPassword> {
    default BPassword apply(final BPassword password, final SlotPath slotPath) {
      try
      {
        return this.apply(password);
      }
      catch (RuntimeException e)
      {
        exceptions.add(e);
        return exceptionalValue();
      }
    }

    default BPassword exceptionalValue() {
      return BPassword.DEFAULT;
    }

    /**
     * A stream of the exceptions that was thrown by calling the {@link #apply(BPassword, SlotPath)} method.
     *
     * @return a stream of all exceptions that was thrown by calling {@link #apply(BPassword, SlotPath)}.
     */
    default Stream<RuntimeException> exceptions() {
      return exceptions.stream();
    }

    /**
     * A list of SlotPaths of properties that were updated by calling the {@link #apply(BPassword, SlotPath)} method.
     *
     * @return a list of SlotPaths of all properties that were updated by calling {@link #apply(BPassword, SlotPath)}.
     */
    default List<SlotPath> updatedSlots() {
      return Collections.unmodifiableList(updatedSlots);
    }

    /**
     * Registers that a slot has been updated.
     */
    default void slotUpdated(final SlotPath slotPath) {
      updatedSlots.add(slotPath);
    }

    List<RuntimeException> exceptions = new ArrayList<>();
    List<SlotPath> updatedSlots = new ArrayList<>();
  }

  /**
   * An implementation of the {@linkplain PasswordPropertyUpdate interface}
   * which overwrites passwords encoded with a {@link BReversiblePasswordEncoder}
   * with a default password.
   */
  public static class ReplaceWithDefaultPasswordPropertyUpdate implements PasswordPropertyUpdate
  {
    private final List<RuntimeException> exceptions = new ArrayList<>();
    private final List<SlotPath> updatedSlots = new ArrayList<>();

    @Override
    public Stream<RuntimeException> exceptions()
    {
      return exceptions.stream();
    }

    @Override
    public List<SlotPath> updatedSlots()
    {
      return Collections.unmodifiableList(updatedSlots);
    }

    @Override
    public void slotUpdated(final SlotPath slotPath)
    {
      updatedSlots.add(slotPath);
    }

    @Override
    public BPassword apply(final BPassword password, final SlotPath slotPath)
    {
      try {
        if (password.getPasswordEncoder() instanceof BReversiblePasswordEncoder)
        {
          slotUpdated(slotPath);
          return BPassword.DEFAULT;
        }
        else
        {
          return password;
        }
      }
      catch (RuntimeException e)
      {
        exceptions.add(e);
        return exceptionalValue();
      }
    }

    /**
     * @see PasswordUtil.ReplaceWithDefaultPasswordPropertyUpdate#apply(BPassword, SlotPath)
     */
    @Override
    public BPassword apply(final BPassword bPassword)
    {
      return bPassword.getPasswordEncoder() instanceof BReversiblePasswordEncoder ? BPassword.DEFAULT : bPassword;
    }

  }

  /**
   * Allows or disallows passwords to exist in a substituted form on the calling thread.
   * This has an effect only in a station.
   *
   * The setting is held per thread; threads spawned from the calling thread
   * do not inherit it.
   *
   * @param existAsSubstitute True is passwords are allowed to exist in a substituted form
   *                          on calling thread, false to disable use of substitute passwords.
   */
  public static void setAllowSubstitutePasswordValuesOnThread(final boolean existAsSubstitute)
  {
    // Nothing to do if not dealing with a station
    if (Sys.isStation())
    {
      checkForSubstitutePasswords = true;

      if (existAsSubstitute)
      {
        allowSubstitutePasswordPersistence.set(Boolean.TRUE);
      }
      else
      {
        allowSubstitutePasswordPersistence.remove();
      }
    }
  }

  /**
   * A boolean letting the caller know whether the substitute password, internally
   * used as a placeholder for invalid passwords, is considered valid
   * when persisted.
   *
   * Outside a station this always returns true. In a station it returns false unless
   * {@link PasswordUtil#setAllowSubstitutePasswordValuesOnThread(boolean)}
   * allowed it on the calling thread.
   *
   * @see PasswordUtil#SUBSTITUTE_PASSWORD
   */
  public static boolean isSubstitutePasswordValueAllowedOnThread()
  {
    return !Sys.isStation()
        || (checkForSubstitutePasswords && (allowSubstitutePasswordPersistence.get() == Boolean.TRUE));
  }

  /**
   * Returns {@code BPassword} instance that is suitable for persisting. If
   * {@code password} isn't suitable for persisting, the {@code defaultPassword} will be returned
   * instead.
   *
   * @param password BPassword that could be a substitute
   * @param defaultPassword the password to return if the {@code password} isn't acceptable
   * @return the parameter {@code password} if it is considered acceptable, or the parameter {@code defaultPassword}
   *  if it is not.
   */
  public static BPassword toAcceptableForm(final BPassword password, final BPassword defaultPassword)
  {
    BPassword value = password;
    if (!isSubstitutePasswordValueAllowedOnThread() && PasswordUtil.SUBSTITUTE_PASSWORD.validate(password))
    {
      value = defaultPassword;
    }

    return value;
  }

  /**
   * Assigns the owning module to the given password when the resolved owner is non-null.
   * This does not take action on a different password encoder other than {@link BAbstractAes256PasswordEncoder}
   * or subclasses.
   *
   * @param password a BPassword just being attached to the given owner.
   * @param owner the BComplex just being attached as a property of the given parent.
   * @param ownerSlot the property in the parent of the owner component.
   * @return an equivalent BPassword but with an encoder that possesses the associated alias, if possible.
   */
  public static BPassword assignPasswordOwner(BPassword password, BComplex owner, Property ownerSlot)
  {
    // walk up past owners that defer ownership to their parent
    while (owner instanceof BIDeferOwnership)
    {
      ownerSlot = owner.getPropertyInParent();
      owner = owner.getParent();
    }

    BAbstractPasswordEncoder encoder = password.getPasswordEncoder();
    if ((owner != null) &&
        (encoder instanceof BAbstractAes256PasswordEncoder))
    {
      BAbstractAes256PasswordEncoder aesEncoder = (BAbstractAes256PasswordEncoder) encoder;
      String oldKeyAlias = aesEncoder.getKeyAlias();
      final String oldAlternateOwner = (encoder instanceof BAliasedAes256PasswordEncoder) ?
        ((BAliasedAes256PasswordEncoder) encoder).getAlternateOwner() :
        null;

      String newKeyAlias = owner.getType().getModule().getModuleName();
      final String declaringModuleName = (ownerSlot == null) ? null : ownerSlot.getDeclaringType().getModule().getModuleName();
      // specifying the same declaring module as the encoder's key is redundant
      final String newAlternateOwner = (declaringModuleName == newKeyAlias) ? null : declaringModuleName;

      if (!oldKeyAlias.equals(newKeyAlias) ||
          !Objects.equals(oldAlternateOwner, newAlternateOwner))
      {
        if (!oldKeyAlias.equals(newKeyAlias) &&
            !oldKeyAlias.equals("javax.baja.security.BAes256PasswordEncoder.key"))
        {
          // only allow taking ownership of a password from a different module if it's really uninitialized
          throw new SecurityException("Cannot set password that is owned by another module.");
        }
        try
        {
          BAliasedAes256PasswordEncoder replacement = new BAliasedAes256PasswordEncoder(newKeyAlias);

          replacement.encode(encoder.getSecretChars());
          replacement.setAlternateOwner(newAlternateOwner);

          password = BPassword.make(replacement);
        }
        catch (Exception e)
        {
          log.warning("Failed to own password: " + e.getMessage());
        }
      }
      //else assume these are both the same type with the same config
    }//else - password must be default or not reversibly encoded

    return password;
  }

  /**
   * Assigns the owning module to all BPassword subproperties of the given property owner.
   *
   * @param toProcess a BIDeferOwnership whose subproperties need to be processed.
   * @param owner the BComponent whose owner is owning this encoder, which could be us, our parent, our grandparent...
   */
  public static void assignChildPasswordOwner(BIDeferOwnership toProcess, BComplex owner)
  {
    // walk up past owners that defer ownership to their parent
    Property ownerSlot = ((BComplex) toProcess).getPropertyInParent();
    while (owner instanceof BIDeferOwnership)
    {
      ownerSlot = owner.getPropertyInParent();
      owner = owner.getParent();
    }

    if (owner != null && toProcess instanceof BComplex)
    {
      for (Property p : ((BComplex) toProcess).getProperties())
      {
        BValue v = ((BComplex) toProcess).get(p);
        if (v instanceof BPassword)
        {
          ((BComplex) toProcess).set(p, PasswordUtil.assignPasswordOwner((BPassword) v, owner, ownerSlot));
        }
        else if (v instanceof BIDeferOwnership)
        {
          assignChildPasswordOwner((BIDeferOwnership) v, owner);
        }
      }
    }
  }

  final static Logger log = Logger.getLogger("baja");
}
