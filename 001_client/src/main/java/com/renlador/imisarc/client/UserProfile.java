package com.renlador.imisarc.client;

import com.renlador.annotation.NotNull;
import com.renlador.annotation.Nullable;
import com.renlador.imisarc.client.G1XmlTraffic.ChangePassword;
import com.renlador.imisarc.client.G1XmlTraffic.ReadDirectoryEntity;
import com.renlador.imisarc.client.G1XmlTraffic.WriteDirectoryEntity;
import com.renlador.util.BitVector64;

import java.io.IOException;

/**
 * The UserProfile object represents user profile data of an IMIS-ARC system.
 */
public class UserProfile {
  // Static ----------------------------------------------------------------------------------------------------------

  /** The id of the flag "firstname is editable". */
  private static long mMaskEditableFirstName= BitVector64.createMask(2L);
  /** The id of the flag "lastname is editable". */
  private static long mMaskEditableLastName= BitVector64.createMask(mMaskEditableFirstName);
  /** The id of the flag "description is editable". */
  private static long mMaskEditableDescription= BitVector64.createMask(mMaskEditableLastName);
  /** The id of the flag "email is editable". */
  private static long mMaskEditableEmail= BitVector64.createMask(mMaskEditableDescription);
  /** The id of the flag "icon is editable". */
  private static long mMaskEditableIcon= BitVector64.createMask(mMaskEditableEmail);
  /** The id of the flag "hasicon". */
  private static long mMaskHasIcon= BitVector64.createMask(mMaskEditableIcon);

  // Members ---------------------------------------------------------------------------------------------------------

  /** The object guard synchronizing the access. */
  private final Object mGuard= new Object();

  /** The channel to the server. */
  private IAServerChannel mOwner;
  /** The profile data. */
  private ReadDirectoryEntity mData;
  /** The profile modification data. */
  private WriteDirectoryEntity mWritableData;
  /** The password change data. */
  private ChangePassword mChangePasswordData;
  //# The profile flags.
  private BitVector64 mFlags;

  // Construction ----------------------------------------------------------------------------------------------------

  /**
   * The constructor.
   * @param owner The profile owner; must not be <code>null</code>.
   * @param data The entity data; must not be <code>null</code>.
   */
  UserProfile(@NotNull IAServerChannel owner, @NotNull DirectoryEntity data) {
    // Write data, password data and flags start null; the flags are built on first use.
    mOwner= owner;
    mData= data.getData();
    mWritableData= null;
    mChangePasswordData= null;
    mFlags= null;
  } // ctor

  // Methods ---------------------------------------------------------------------------------------------------------

  /**
   * Sets the profile data.
   * @param data The profile data; may be <code>null</code>.
   */
  void setData(@Nullable ReadDirectoryEntity data) {
    synchronized (mGuard) {
      // A null argument keeps the current data, but pending edits, the pending password change and
      // the cached flags are still discarded.
      if (null != data) {
        mData= data;
      }
      mWritableData= null;
      mChangePasswordData= null;
      // Clearing the cache makes the next flag query read the new data's flags.
      mFlags= null;
    }
  } // setData()

  /**
   * Gets the profile write data.
   * @return The profile write data; may be <code>null</code>.
   */
  @Nullable
  WriteDirectoryEntity getWritableData() {
    synchronized (mGuard) {
      return mWritableData;
    }
  } // getWritableData()

  /**
   * Gets the password change data.
   * @return The operation data; may be <code>null</code>.
   */
  @Nullable
  ChangePassword getChangePasswordData() {
    synchronized (mGuard) {
      return mChangePasswordData;
    }
  } // getChangePasswordData()

  /**
   * Gets the flags.
   * @return The flags.
   */
  @NotNull
  private BitVector64 getFlags() {
    // Lazy cache, reset by setData(). Callers hold mGuard, so it is built only once per data.
    if (null == mFlags) {
      mFlags= new BitVector64(mData.getFlags());
    }
    return mFlags;
  } // getFlags()

  /**
   * Gets the subject.
   * @return The subject.
   */
  @NotNull
  public String getSubject() {
    synchronized (mGuard) {
      return mData.getSubject();
    }
  } // getSubject()

  /**
   * Gets the first name.
   * @return The first name.
   */
  public String getFirstName() {
    synchronized (mGuard) {
      // Once any setter has run, every getter reads mWritableData. edit() creates it from the
      // subject alone, so fields not set since then come from it, not from mData.
      return (null == mWritableData) ? mData.getFirstName() : mWritableData.getFirstName();
    }
  } // getFirstName()

  /**
   * Sets the first name.
   * @param value The first name.
   */
  public void setFirstName(String value) {
    synchronized (mGuard) {
      // None of the editable flags is checked here.
      edit();
      mWritableData.setFirstName(value);
    }
  } // setFirstName()

  /**
   * Gets the last name.
   * @return The last name.
   */
  public String getLastName() {
    synchronized (mGuard) {
      return (null == mWritableData) ? mData.getLastName() : mWritableData.getLastName();
    }
  } // getLastName()

  /**
   * Sets the last name.
   * @param value The last name.
   */
  public void setLastName(String value) {
    synchronized (mGuard) {
      edit();
      mWritableData.setLastName(value);
    }
  } // setLastName()

  /**
   * Gets the mail address.
   * @return The mail address.
   */
  public String getEmail() {
    synchronized (mGuard) {
      return (null == mWritableData) ? mData.getEmail() : mWritableData.getEmail();
    }
  } // getEmail()

  /**
   * Sets the mail address.
   * @param value The mail address.
   */
  public void setEmail(String value) {
    synchronized (mGuard) {
      edit();
      mWritableData.setEmail(value);
    }
  } // setEmail()

  /**
   * Gets the description.
   * @return The description.
   */
  public String getDescription() {
    synchronized (mGuard) {
      return (null == mWritableData) ? mData.getDescription() : mWritableData.getDescription();
    }
  } // getDescription()

  /**
   * Sets the description.
   * @param value The description.
   */
  public void setDescription(String value) {
    synchronized (mGuard) {
      edit();
      mWritableData.setDescription(value);
    }
  } // setDescription()

  /**
   * Gets the security class.
   * @return The security class.
   */
  public long getSecurityClass() {
    synchronized (mGuard) {
      // Always taken from the read data; there is no setter.
      return mData.getSecurityClass();
    }
  } // getSecurityClass()

  /**
   * Gets the user/profile icon.
   * @return The icon; may be <code>null</code>.
   */
  @Nullable
  public Icon getIcon() {
    synchronized (mGuard) {
      // Reads the write data once it exists, even if only another field was set.
      return (null == mWritableData) ? mData.getIcon() : mWritableData.getIcon();
    }
  } // getIcon()

  /**
   * Sets the user/profile icon.
   * @param data The icon data.
   */
  public void setIconData(@Nullable byte[] data) {
    synchronized (mGuard) {
      edit();
      // A null argument is accepted and passed on as is.
      mWritableData.setIconData(data);
    }
  } // setIconData()

  /**
   * Specifies whether the first name of the user can be changed.
   * @return <code>true</code> if the first name can be changed.
   */
  public boolean isFirstNameEditable() {
    synchronized (mGuard) {
      return getFlags().getBit(mMaskEditableFirstName);
    }
  } // isFirstNameEditable()

  /**
   * Specifies whether the last name of the user can be changed.
   * @return <code>true</code> if the last name can be changed.
   */
  public boolean isLastNameEditable() {
    synchronized (mGuard) {
      return getFlags().getBit(mMaskEditableLastName);
    }
  } // isLastNameEditable()

  /**
   * Specifies whether the email address of the user can be changed.
   * @return <code>true</code> if the email address can be changed.
   */
  public boolean isEmailEditable() {
    synchronized (mGuard) {
      return getFlags().getBit(mMaskEditableEmail);
    }
  } // isEmailEditable()

  /**
   * Specifies whether the description of the user can be changed.
   * @return <code>true</code> if the description can be changed.
   */
  public boolean isDescriptionEditable() {
    synchronized (mGuard) {
      return getFlags().getBit(mMaskEditableDescription);
    }
  } // isDescriptionEditable()

  /**
   * Specifies whether the icon of the user can be changed.
   * @return <code>true</code> if the icon can be changed.
   */
  public boolean isIconEditable() {
    synchronized (mGuard) {
      return getFlags().getBit(mMaskEditableIcon);
    }
  } // isIconEditable()

  /**
   * Specifies whether the user has an icon.
   * @return <code>true</code> if the user has an icon.
   */
  public boolean hasIcon() {
    synchronized (mGuard) {
      // Reads the read data's flags, so setIconData() does not change the result until setData()
      // runs.
      return getFlags().getBit(mMaskHasIcon);
    }
  } // hasIcon()

  /**
   * This method must be called before calling modifying methods in order to enable them.
   */
  private void edit() {
    // Called by the setters while they hold mGuard. It creates the write data only once, keyed by
    // the subject.
    if (null == mWritableData) {
      mWritableData= new WriteDirectoryEntity(mData.getSubject());
    }
  } // edit()

  /**
   * Prepares changing the password.
   * Calling {@link #commit()} applies the changed password.
   * @param oldPassword The current password.
   * @param newPassword The new password.
   */
  public void changePassword(@NotNull String oldPassword, @NotNull String newPassword) {
    synchronized (mGuard) {
      // Replaces any earlier pending change. The passwords stay in memory until setData() clears
      // them.
      mChangePasswordData= new ChangePassword(oldPassword, newPassword);
    }
  } // changePassword

  /**
   * Commits the changed entity to the server.
   * @throws IAClientException
   * @throws IOException
   */
  public void commit() throws IAClientException, IOException {
    synchronized (mGuard) {
      // Nothing pending means no server call.
      if ((null == mWritableData) && (null == mChangePasswordData)) {
        return;
      }
      // mGuard is held during the server round trip, so other calls on this profile wait for it to
      // finish.
      mOwner.directoryUserProfileCommit(this);
    }
  } // commit

} // UserProfile
