package com.ralbelor.db.model;

/**
 * What an upload needs besides the answers, kept as Gson text in Questionnaire.uploadInfo: the
 * submitter, the form title, and the keys the package is signed and encrypted with.
 */
public class UploadInfo {
    public String realName;
    public String procedureTitle;
    public String username;
    public String signingId;
    /**
     * PEM of the server's public key (login reply "public_key").
     */
    public String devicePubKey;
    /**
     * PEM of the user's private key.
     */
    public String signingKey;
    /**
     * Row id of the Case.
     */
    public long localCaseId;
    /**
     * The table question the child form was filled in.
     */
    public int questionId;
}
