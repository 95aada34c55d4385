/*
 * Stores the options of a series search as rows keyed by search id, idx and parent id. Callers can
 * store an option once and later list one idx and parent's options sorted by title. saveIfNotExist
 * looks the option up first, so repeated saves reuse the stored row.
 */
package com.ralbelor.db.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "SeriesOption")
public class SeriesOption extends Model {

    @Column(name = "search_id")
    public int searchId;

    @Column(name = "title")
    public String title;

    @Column(name = "idx")
    public int index;

    @Column(name = "parent_id")
    public long parentId;

    public SeriesOption() {
    }

    public SeriesOption(int searchId, String title, int index, long parentId) {
        this.searchId = searchId;
        this.title = title;
        this.index = index;
        this.parentId = parentId;
    }

    /**
     * Title is matched with LIKE, so ASCII case differences still match and % or _ in title act as
     * wildcards.
     */
    public static SeriesOption get(int searchId, String title, int index, long parentId) {
        From selection = new Select().from(SeriesOption.class)
                .where("search_id = ? AND idx = ? AND parent_id = ? AND title LIKE ?", searchId, index, parentId, title);
        return selection.executeSingle();
    }

    public static List<SeriesOption> getOptions(int searchId, int index, long parentId) {
        From selection = new Select().from(SeriesOption.class)
                .where("search_id = ? AND idx = ? AND parent_id = ?", searchId, index, parentId)
                .orderBy("title ASC");
        return selection.execute();
    }

    /**
     * Returns the stored row when one already matches all four keys, else saves this instance and
     * returns it. Callers should keep the returned object, since on a match this instance stays
     * unsaved.
     */
    public SeriesOption saveIfNotExist() {
        SeriesOption existingObj = get(searchId, title, index, parentId);

        if (existingObj == null) {
            this.save();

            return this;
        } else {
            return existingObj;
        }
    }

    public static void deleteBySearchId(int searchId) {
        new Delete().from(SeriesOption.class).where("search_id = ?", searchId).execute();
    }
}
