/*
 * Stores questionnaire groups in the QuestionnaireGroup table through ActiveAndroid and returns
 * them by group id, by a list of user groups, or all at once. getName gives a localized name from
 * the languages JSON for UserInfo.getLanguage() and falls back to name.
 */
package com.ralbelor.db.model;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.ralbelor.app.UserInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Table(name = "QuestionnaireGroup")
public class QuestionnaireGroup extends Model {

    @Column(name = "group_id")
    public int groupId;

    @Column(name = "icon")
    public String icon;

    @Column(name = "name")
    public String name;

    /**
     * JSON array of objects with field, lang and text keys; getName reads the entries whose field
     * is name.
     */
    @Column(name = "languages")
    public String languages;

    @Column(name = "code")
    public String code;


    /**
     * No ordering, so if several rows share a group_id, SQLite decides which one comes back; null
     * when none match.
     */
    public static QuestionnaireGroup getById(int groupId) {
        From selection = new Select().from(QuestionnaireGroup.class)
                .where("group_id = ?", groupId);

        return selection.executeSingle();
    }

    public static List<QuestionnaireGroup> getAll() {
        From selection = new Select().from(QuestionnaireGroup.class);
        return selection.execute();
    }

    /**
     * Returns null for a null or empty list. Otherwise the ids are joined into a literal list,
     * e.g. groups 2 and 9 give (2, 9), and the rows come back unsorted.
     */
    public static List<QuestionnaireGroup> getByGroups(List<Group> groups) {
        if (groups != null && !groups.isEmpty()) {
            String result = "(" + groups.get(0).groupId;

            for (int i = 1; i < groups.size(); ++i) {
                result = result + ", " + groups.get(i).groupId;
            }

            result = result + ")";
            From selection = (new Select()).from(QuestionnaireGroup.class).where("group_id IN " + result);
            return selection.execute();
        } else {
            return null;
        }
    }

    /**
     * The first entry whose field is name and whose lang matches the current language ignoring
     * case wins. No match, an empty value or a parse error returns name.
     */
    public String getName() {
        if (!TextUtils.isEmpty(languages)) {
            try {
                JSONArray jsonArray = new JSONArray(languages);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    if (jsonObject != null && "name".equals(jsonObject.optString("field"))) {
                        if (UserInfo.getLanguage().equalsIgnoreCase(jsonObject.optString("lang"))) {
                            return jsonObject.optString("text");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return name;
    }

    public static void deleteAll() {
        new Delete().from(QuestionnaireGroup.class).execute();
    }
}
