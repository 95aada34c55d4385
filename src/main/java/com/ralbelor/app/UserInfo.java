/*
 * Keeps the login session and per-user settings as static state over persisted preferences.
 * Username, password and display name go through ContextUtil under their own preference names,
 * while the other settings go through a SharedPreferenceUtils wrapper over the "user_info" store.
 * The logged-in User and the language are also cached in static fields, the user loaded lazily
 * from the database by the stored username. Whether someone is logged in is judged only by a
 * non-empty stored password, which logout clears while keeping the username.
 */
package com.ralbelor.app;

import android.text.TextUtils;

import com.ralbelor.ClickApplication;
import com.ralbelor.R;
import com.ralbelor.db.model.Notification;
import com.ralbelor.db.model.User;
import com.ralbelor.sync.QuestionnaireSyncHelper;
import com.ralbelor.util.ContextUtil;
import com.ralbelor.util.ResourceUtil;
import com.ralbelor.util.SharedPreferenceUtils;

import org.json.JSONObject;

/**
 * Stores the login info and user info.
 */
public class UserInfo {
  /**
   * Keys in the user_info store; renaming one leaves values saved under the old key unread.
   */
  private static final String ENABLE_BIOMETRIC_AUTHENTICATION = "enable_biometric_authentication";
  private static final String ENCRYPTED_PASSWORD = "encrypted_password";
  private static final String ENCRYPTED_IV = "encrypted_iv";
  private static final String LANGUAGE = "language";
  private static final String IS_REMEMBER = "remember";
  private static final String REMEMBER_PASSWORD = "remember_password";
  private static final String PROFILE_QUESTIONNAIRE_ID = "profile_id";
  private static final String IS_OPENED_APP = "is_opened_app";
  private static final String LAST_UPDATED_QUESTIONNAIRE = "last_updated_questionnaire";
  private static final String ORG_ID = "org_id";
  private static final String BADGE_COUNT = "badge_count";

  /**
   * Null until set or first lazily loaded, and reset by logout.
   */
  private static User userLoggedIn;
  private static String currentLanguage;

  public static void setIsRemember(boolean isRemember) {
    getSharedPreference().put(IS_REMEMBER, isRemember);
    // Turning remember off wipes the saved copy; turning it on stores nothing until setPassword
    // runs again.
    if (!isRemember)  setRememberPassword("");
  }

  public static void setUserLoggedIn(User user) {
    userLoggedIn = user;
  }

  public static User getUserLoggedIn() {
    if (userLoggedIn == null) {
      // Can still be null when no stored user matches the saved username, for example after
      // clearUser.
      userLoggedIn = User.getByUsernameOrEmail(UserInfo.getUsername());
    }
    return userLoggedIn;
  }

  public static void updateUserLoggedIn() {
    User user = User.getByUsernameOrEmail(UserInfo.getUsername());
    // A missing row leaves the cached user as it was instead of clearing it.
    if (user != null) {
      userLoggedIn = user;
      ClickApplication.resetDateFormat();
    }
  }

  public static String getAccessToken() {
    // Skips the lazy load, so this is null until getUserLoggedIn or setUserLoggedIn fills the
    // cache, even when a user row exists.
    return userLoggedIn != null ? userLoggedIn.accessToken : null;
  }
  
  public static boolean isRemember() {
    return getSharedPreference().get(IS_REMEMBER, false);
  }

  public static void setRememberPassword(String password) {
    getSharedPreference().put(REMEMBER_PASSWORD, password);
  }

  public static String getRememberPassword() {
    return getSharedPreference().get(REMEMBER_PASSWORD, "");
  }

  public static void setEnableBiometricAuthentication(boolean isEnable) {
    getSharedPreference().put(ENABLE_BIOMETRIC_AUTHENTICATION, isEnable);
  }

  public static boolean isEnableBiometricAuthentication() {
    return getSharedPreference().get(ENABLE_BIOMETRIC_AUTHENTICATION, false);
  }

  public static void setEncryptedPassword(String encryptedPassword) {
    getSharedPreference().put(ENCRYPTED_PASSWORD, encryptedPassword);
  }

  public static String getEncryptedPassword() {
    return getSharedPreference().get(ENCRYPTED_PASSWORD, null);
  }

  public static void setEncryptedIV(String encryptedIV) {
    getSharedPreference().put(ENCRYPTED_IV, encryptedIV);
  }

  public static String getEncryptedIV() {
    return getSharedPreference().get(ENCRYPTED_IV, null);
  }
  
  public static String getUsername() {
    ClickApplication app = ClickApplication.getInstance();
    return ContextUtil.getPrefsString(app,
        "ralbelor.Preferences.username", "prefs_username", "");
  }

  public static void setUsername(String username) {
    ClickApplication app = ClickApplication.getInstance();
    ContextUtil.setPrefsString(app,
        "ralbelor.Preferences.username", "prefs_username", username);
  }

  public static String getPassword() {
    ClickApplication app = ClickApplication.getInstance();
    return ContextUtil.getPrefsString(app,
        "ralbelor.Preferences.password", "prefs_password", "");
  }

  public static void setPassword(String password) {
    ClickApplication app = ClickApplication.getInstance();
    ContextUtil.setPrefsString(app,
        "ralbelor.Preferences.password", "prefs_password", password);
    // The remembered copy follows only while remember is on, so setIsRemember must be called
    // before this for a new login to be remembered.
    if (isRemember()) setRememberPassword(password);
  }

  public static void clearPassword() {
    ClickApplication app = ClickApplication.getInstance();
    ContextUtil.setPrefsString(app,
            "ralbelor.Preferences.password", "prefs_password", "");
  }

  public static void setName(String name) {
    ClickApplication app = ClickApplication.getInstance();
    ContextUtil.setPrefsString(app,
        "ralbelor.Preferences.username", "prefs_name", name);
  }

  public static void setOrgId(String orgId) {
    getSharedPreference().put(ORG_ID, orgId);
  }

  public static String getOrgId() {
    String result = getSharedPreference().get(ORG_ID, "");
    // A stored literal "null" in any case, such as "NULL", is returned as an empty string.
    return !result.equalsIgnoreCase("null") ? result : "";
  }

  public static String getLanguage() {
    // An empty cached value counts as unset, so an empty language is read again from the store on
    // each call.
    if (TextUtils.isEmpty(currentLanguage)) {
      currentLanguage = getSharedPreference().get(LANGUAGE, ClickApplication.getInstance().getString(R.string.default_language));
    }
    return currentLanguage;
  }

  public static void setLanguage(String language) {
    currentLanguage = language;
    getSharedPreference().put(LANGUAGE, language);
  }

  public static void setBadgeCount(int count) {
    getSharedPreference().put(BADGE_COUNT, count);
  }

  public static int getBadgeCount() {
    return getSharedPreference().get(BADGE_COUNT, 0);
  }

  public static void setProfileId(long profileId) {
    getSharedPreference().put(PROFILE_QUESTIONNAIRE_ID, profileId);
  }

  public static long getProfileId() {
    // -1 means no profile questionnaire; logout writes -1 back to match this default.
    return getSharedPreference().get(PROFILE_QUESTIONNAIRE_ID, -1L);
  }

  public static void setOpenedApp(boolean isOpened) {
    getSharedPreference().put(IS_OPENED_APP, isOpened);
  }

  public static boolean isOpenedApp() {
    return getSharedPreference().get(IS_OPENED_APP, false);
  }

  public static void setLastUpdatedQuestionnaire(long lastUpdated) {
    getSharedPreference().put(LAST_UPDATED_QUESTIONNAIRE, lastUpdated);
  }

  public static long getLastUpdatedQuestionnaire() {
    return getSharedPreference().get(LAST_UPDATED_QUESTIONNAIRE, 0L);
  }

  private static SharedPreferenceUtils getSharedPreference() {
    // A new wrapper is created on each call.
    return new SharedPreferenceUtils(ClickApplication.getInstance(), "user_info");
  }

  public static void logout() {
    if (!UserInfo.isRemember()) {
      UserInfo.setRememberPassword("");
    }

    // Clearing the password makes isUserLoggedIn return false; username, encrypted password, IV,
    // biometric flag, language and org id stay stored.
    UserInfo.clearPassword();
    UserInfo.setBadgeCount(0);
    UserInfo.setProfileId(-1);
    Notification.deleteAll();
    // The next getUserLoggedIn reloads the user by the kept username.
    UserInfo.userLoggedIn = null;

    QuestionnaireSyncHelper.cancelAlarm(ClickApplication.getInstance());
    ResourceUtil.setPrimaryColor(null);
  }

  /**
   * Delete the stored user matching the saved username from the DB.
   */
  public static void clearUser() {
    // Only the database row goes; the saved username stays, so once the cache is empty
    // getUserLoggedIn finds no user.
    if (!TextUtils.isEmpty(getUsername())) {
      User user = User.getByUsernameOrEmail(getUsername());
      if (user != null) {
        user.delete();
      }
    }
  }

  public static boolean isUserLoggedIn() {
    return !TextUtils.isEmpty(UserInfo.getPassword());
  }

  public static String getPatientField(String fieldName) {
    try {
      // With no logged-in user this throws NullPointerException, which the catch turns into null
      // like a JSON parse error.
      String patientFields = UserInfo.getUserLoggedIn().patientFields;
      if (!TextUtils.isEmpty(patientFields)) {
        JSONObject fields = new JSONObject(patientFields);
        // A missing field gives null; non-string values come back in string form.
        return fields.optString(fieldName, null);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }
}
