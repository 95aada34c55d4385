package com.ralbelor.db.model;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A user of this device, as the login reply describes it (QuestionnaireSyncHelper.saveUser).
 * userId is the server's id; getId() is the local row id that UserFacility, UserGroup and UserRole
 * refer to.
 */
@Table(name = "User")
public class User extends Model {
    @Column(name = "user_id", index = true)
    public int userId;

    @Column(name = "username")
    public String userName;

    /**
     * BCrypt hash of the password, checked locally at offline login.
     */
    @Column(name = "password")
    public String passWord;

    @Column(name = "email")
    public String email;

    /**
     * Base64 AES-CBC ciphertext of the user's private key, and its IV.
     */
    @Column(name = "private_key")
    public String privateKey;

    @Column(name = "private_key_iv")
    public String privateKeyIv;

    @Column(name = "name")
    public String name;

    @Column(name = "org_identifier")
    public String orgIdentifier;

    /**
     * JSON text: an object (nav_items, role_alias, menu_color, logo, dashboard_url, color_map,
     * auto_select_facility, task_form_id, ...) or a bare array of nav items.
     */
    @Column(name = "org_config")
    public String orgConfig;

    @Column(name = "need_update_profile")
    public boolean needUpdateProfile;

    /**
     * JSON object text.
     */
    @Column(name = "patient_fields")
    public String patientFields;

    @Column(name = "access_token")
    public String accessToken;

    @Column(name = "google_id")
    public String googleId;

    @Column(name = "temporary_password")
    public String temporaryPassword;

    public User() {
    }

    /**
     * The org_config object, or null when the config is missing or is a bare array.
     */
    private JSONObject orgConfigObject() {
        if (TextUtils.isEmpty(orgConfig)) {
            return null;
        }
        try {
            return new JSONObject(orgConfig);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A top-level value of org_config as text; null when absent or JSON null.
     */
    public String getOrgConfigField(String field) {
        JSONObject config = orgConfigObject();
        if (config == null || config.isNull(field)) {
            return null;
        }
        return config.optString(field);
    }

    public boolean isAutoSelectFacility() {
        JSONObject config = orgConfigObject();
        return config != null && config.optBoolean("auto_select_facility");
    }

    /**
     * The questionnaire opened to create a task (org_config "task_form_id"), or null.
     */
    public String getTaskFormId() {
        return getOrgConfigField("task_form_id");
    }

    /**
     * Patient status to colour name (org_config "color_map"), in the config's order. Never null.
     */
    public Map<String, String> getColorMap() {
        Map<String, String> map = new LinkedHashMap<>();
        JSONObject config = orgConfigObject();
        JSONObject colors = config != null ? config.optJSONObject("color_map") : null;
        if (colors != null) {
            Iterator<String> keys = colors.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, colors.optString(key));
            }
        }
        return map;
    }

    public static User getById(int userId) {
        return new Select().from(User.class).where("user_id = ?", userId).executeSingle();
    }

    public static User getByUsernameOrEmail(String usernameOrEmail) {
        return new Select().from(User.class)
                .where("username = ? OR email = ?", usernameOrEmail, usernameOrEmail)
                .executeSingle();
    }

    public static User getByGoogleId(String googleId) {
        return new Select().from(User.class).where("google_id = ?", googleId).executeSingle();
    }

    /**
     * The user's links to groups, facilities and roles go with it (ON DELETE CASCADE).
     */
    public static void deleteByUsernameOrEmail(String usernameOrEmail) {
        new Delete().from(User.class)
                .where("username = ? OR email = ?", usernameOrEmail, usernameOrEmail)
                .execute();
    }
}
