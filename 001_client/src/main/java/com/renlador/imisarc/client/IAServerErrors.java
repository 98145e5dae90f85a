package com.renlador.imisarc.client;

import com.renlador.util.Convert;

import java.text.MessageFormat;
import java.util.HashMap;

/**
 * Contains the IAS errors codes and their mapping to the IAS error names.
 */
class IAServerErrors {

  /**
   * The error code value used if we get an unknown error code.
   */
  private static final String UNKNOWN_ERROR_CODE = "ERR_IAS_UNKNOWN";

  /**
   * The locale specific resource bundle for the IAS errors.
   */
  private static final IACResourceBundle mResources = 
    IACResourceBundle.getInstance();

  /**
   * The various IAS error code to IAS error name mappings.
   */
  private static final HashMap<Integer, String> mErrors = 
    new HashMap<Integer, String>();
  
  static {
    // Code 0 maps to a success name, so it still resolves to a name and message. A repeated key
    // would overwrite the earlier name.
    mErrors.put(0, "ERR_IAS_OK");
    mErrors.put(-1, "ERR_IAS_ERROR");
    mErrors.put(-2, "ERR_IAS_INVOBJID");
    mErrors.put(-3, "ERR_IAS_INVOBJHND");
    mErrors.put(-4, "ERR_IAS_CREAT");
    mErrors.put(-5, "ERR_IAS_HDR");
    mErrors.put(-6, "ERR_IAS_DBERROR");
    mErrors.put(-7, "ERR_IAS_VOLERROR");
    mErrors.put(-8, "ERR_IAS_OPEN");
    mErrors.put(-9, "ERR_IAS_INVPROFID");
    mErrors.put(-10, "ERR_IAS_INVMIMEID");
    mErrors.put(-11, "ERR_IAS_REQUEST");
    mErrors.put(-12, "ERR_IAS_VOLMOUNT");
    mErrors.put(-13, "ERR_IAS_NOSPACE");
    mErrors.put(-14, "ERR_IAS_INVEXTID");
    mErrors.put(-15, "ERR_IAS_VOLNOTMNTD");
    mErrors.put(-16, "ERR_IAS_RETRY");
    // Object specific errors
    mErrors.put(1263882070, "ERR_IAS_OBJ_UNKNOWN");
    mErrors.put(1095651158, "ERR_IAS_OBJ_ACCESS");
    mErrors.put(1480937302, "ERR_IAS_OBJ_EXIST");
    mErrors.put(1447972694, "ERR_IAS_OBJ_INVALIDFILE");
    mErrors.put(1095257942, "ERR_IAS_OBJ_HANDLE_ALLOC");
    mErrors.put(1213157206, "ERR_IAS_OBJ_INVALID_HANDLE");
    mErrors.put(1380142934, "ERR_IAS_OBJ_CACHE_READ");
    mErrors.put(1464029014, "ERR_IAS_OBJ_CACHE_WRITE");
    mErrors.put(1179799382, "ERR_IAS_OBJ_RCACHE_FULL");
    mErrors.put(1180127062, "ERR_IAS_OBJ_WCACHE_FULL");
  }

  /**
   * Returns the error name for the specified IAS error code.
   *
   * @param aErrorCode the IAS error code
   *
   * @return the IAS error name
   */
  public static String getName(int aErrorCode) {
    if (mErrors.containsKey(aErrorCode) == true) {
      return mErrors.get(aErrorCode);
    }
    // Unknown codes yield "0x" plus the hex code, so this method never returns null.
    return "0x" + Convert.intToHex(aErrorCode);
  }

  /**
   * Returns the error message for the specified IAS error code.
   *
   * @param aErrorCode the IAS error code
   *
   * @return the IAS error message
   */
  public static String getMessage(int aErrorCode) {
    String lErrorMessage = null;

    if (mErrors.containsKey(aErrorCode) == true) {
      try {
        // Any failure of the bundle lookup is swallowed, and the bare error name becomes the
        // message. Known codes are returned unformatted.
        lErrorMessage = mResources.getString(mErrors.get(aErrorCode));
      } catch (Throwable lThrowable) {
        // Ignored
      }
      if (null == lErrorMessage) {
        lErrorMessage = mErrors.get(aErrorCode);
      }
    } else {
      // Not known, try the unknown error message w/ the replaceable error code
      try {
        lErrorMessage = mResources.getString(UNKNOWN_ERROR_CODE);
      } catch (Throwable lThrowable) {
        // Ignored
      }
      if (null == lErrorMessage) {
        // Fallback pattern, yielding "ERR_IAS_UNKNOWN (0x...)" with the hex code substituted.
        lErrorMessage = UNKNOWN_ERROR_CODE + " ({0})"; // default
      }
      // The resource text is parsed as a MessageFormat pattern, so {0} receives the hex code, and
      // single quotes or stray braces in the text change the output.
      lErrorMessage = MessageFormat.format(lErrorMessage, "0x" + Convert.intToHex(aErrorCode));
    }
    return lErrorMessage;
  }

}
