/*
 * ActiveAndroid table of images attached to questionnaire questions. Each image has the same
 * description, tags, body location and flag columns as the file records, plus a GPS location
 * string and a creation time. Three constructors cover an empty record, a fully specified one and
 * a question-bound one with default values. Static queries return the images of one question
 * filtered by the valid flag, those of a questionnaire, or all of them.
 */
package com.ralbelor.db.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "Images")
public class Image extends Model {
    @Column(name = "questionnaire_id")
    public int questionnaireId;
    @Column(name = "question_id")
    public int questionId;
    @Column(name = "file_valid")
    public boolean fileValid;
    @Column(name = "description")
    public String description;
    @Column(name = "extension")
    public String extension;
    @Column(name = "body_location")
    public String bodyLocation;
    @Column(name = "body_location_x")
    public float bodyLocationX;
    @Column(name = "body_location_y")
    public float bodyLocationY;
    @Column(name = "tags")
    public String tags;
    @Column(name = "is_shrink")
    public boolean isShrink;
    /**
     * Neither this nor createdAt is set by any constructor; both stay null until assigned.
     */
    @Column(name = "gps_location")
    public String gpsLocation;
    /**
     * Boxed Long, so the column can hold null when no time is known.
     */
    @Column(name = "created_at")
    public Long createdAt;

    /**
     * Defaults: not valid, empty description, body location and tags, coordinates -1, shrink on.
     */
    public Image() {
        this.fileValid = false;
        this.description = "";
        this.bodyLocation = "";
        this.bodyLocationX = -1;
        this.bodyLocationY = -1;
        this.tags = "";
        this.isShrink = true;
    }

    /**
     * Every value comes from the caller with no defaults, so null strings are stored as given.
     */
    public Image(int questionId, int questionnaireId, boolean fileValid,
                 String description, String bodyLocation, float bodyLocationX,
                 float bodyLocationY, String tags, boolean isShrink) {
        this.questionId = questionId;
        this.questionnaireId = questionnaireId;
        this.fileValid = fileValid;
        this.description = description;
        this.bodyLocation = bodyLocation;
        this.bodyLocationX = bodyLocationX;
        this.bodyLocationY = bodyLocationY;
        this.tags = tags;
        this.isShrink = isShrink;
    }

    /**
     * Same defaults as the empty constructor, except tags come from the caller and may be null.
     */
    public Image(int questionId, int questionnaireId, String tags) {
        this.fileValid = false;
        this.description = "";
        this.bodyLocation = "";
        this.bodyLocationX = -1;
        this.bodyLocationY = -1;
        this.isShrink = true;
        this.questionId = questionId;
        this.questionnaireId = questionnaireId;
        this.tags = tags;
    }

    /**
     * Removes every image row.
     */
    public static void deleteAll() {
        new Delete().from(Image.class).execute();
    }

    /**
     * Returns only images whose file_valid matches valid, so valid and pending images are fetched
     * separately.
     */
    public static List<Image> getByQuestion(int questionId, int questionnaireId, boolean valid) {
        return new Select()
                .from(Image.class)
                .where("question_id = ? AND questionnaire_id = ? AND file_valid = ?", questionId, questionnaireId, valid)
                .execute();

    }

    /**
     * Every image of the questionnaire, regardless of question or validity.
     */
    public static List<Image> getByQuestionnaire(int questionnaireId) {
        return new Select()
                .from(Image.class)
                .where("questionnaire_id = ?", questionnaireId)
                .execute();

    }

    public static List<Image> getAll() {
        return new Select()
                .from(Image.class)
                .execute();

    }

}
