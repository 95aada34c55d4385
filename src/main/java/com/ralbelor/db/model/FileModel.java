/*
 * ActiveAndroid table of files attached to questionnaire questions. Each record carries a
 * description, tags, a body location given as a name plus x and y coordinates, and validity and
 * shrink flags. Both constructors start a record as not valid, with an empty description and body
 * location, -1 coordinates and shrink on. Static queries read the records for one question
 * filtered by the valid flag, for a whole questionnaire, or all of them. The is*File checks
 * classify a record by its extension.
 */
package com.ralbelor.db.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.ralbelor.util.IOUtil;

import java.util.Arrays;
import java.util.List;

@Table(name = "Files")
public class FileModel extends Model {
    @Column(name = "questionnaire_id")
    public int questionnaireId;
    @Column(name = "question_id")
    public int questionId;
    @Column(name = "extension")
    public String extension;
    @Column(name = "file_valid")
    public boolean fileValid;
    @Column(name = "description")
    public String description;
    @Column(name = "filename")
    public String filename;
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
     * Questionnaire, question and filename stay at their Java defaults until assigned.
     */
    public FileModel() {
        this.fileValid = false;
        this.description = "";
        this.bodyLocation = "";
        this.bodyLocationX = -1;
        this.bodyLocationY = -1;
        this.tags = "";
        this.isShrink = true;
    }

    /**
     * Takes the question, questionnaire, filename and tags from the caller; tags are not defaulted
     * here and may be null.
     */
    public FileModel(int questionId, int questionnaireId, String fileName, String tags) {
        this.fileValid = false;
        this.description = "";
        this.bodyLocation = "";
        this.bodyLocationX = -1;
        this.bodyLocationY = -1;
        this.isShrink = true;
        this.filename = fileName;
        this.questionId = questionId;
        this.questionnaireId = questionnaireId;
        this.tags = tags;
    }

    /**
     * Removes every file row.
     */
    public static void deleteAll() {
        new Delete().from(FileModel.class).execute();
    }

    /**
     * Only records whose file_valid equals valid are returned, so valid and not-yet-valid files
     * are queried separately.
     */
    public static List<FileModel> getByQuestion(int questionId, int questionnaireId, boolean valid) {
        return new Select()
                .from(FileModel.class)
                .where("question_id = ? AND questionnaire_id = ? AND file_valid = ?", questionId, questionnaireId, valid)
                .execute();

    }

    /**
     * Every file of the questionnaire, whatever its question or validity.
     */
    public static List<FileModel> getByQuestionnaire(int questionnaireId) {
        return new Select()
                .from(FileModel.class)
                .where("questionnaire_id = ?", questionnaireId)
                .execute();

    }

    public static List<FileModel> getAll() {
        return new Select()
                .from(FileModel.class)
                .execute();

    }

    /**
     * Case-insensitive match against IOUtil's image extensions; extension must be non-null, since
     * it is lowercased first.
     */
    public boolean isImageFile() {
        return Arrays.asList(IOUtil.IMAGE_EXTENSIONS).contains(extension.toLowerCase());
    }

    /**
     * Same check against IOUtil's audio extensions, with the same non-null requirement.
     */
    public boolean isAudioFile() {
        return Arrays.asList(IOUtil.AUDIO_EXTENSIONS).contains(extension.toLowerCase());
    }

    public boolean isPDFFile() {
        // Only the extension pdf, in any letter case, counts.
        return "pdf".equals(extension.toLowerCase());
    }
}
