package com.ralbelor.util;

import android.content.Context;

import com.ralbelor.db.model.Upload;
import com.ralbelor.encryption.PackedEncryptedOutput;
import com.ralbelor.procedure.ProcedureElement;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

/**
 * Packs a filled questionnaire for upload.
 */
public class CaseUtil {
    /** Zip entry of the answers JSON; every bundled file goes in under its bundled name. */
    public static final String ANSWERS_ENTRY = "answers.json";

    /**
     * Writes the upload package into the app file fileName (the Upload row's id): a zip of the answers
     * (entry answers.json; procedure_id added when missing) and the bundled files, signed with the
     * user's private key and encrypted for the server's public key (encryption/PackedEncryptedOutput).
     * Then the Upload row of that id, when there is one, gets the package size and becomes ready to
     * send. onPacked, when given, runs after that.
     *
     * @param signingId     who signs: name (username/userId) &lt;email&gt;
     * @param devicePubKey  the server's public key, PEM
     * @param signingKey    the user's private key, PEM (PKCS#8)
     */
    public static void encryptCase(Context context, String fileName, String signingId, String devicePubKey,
                                   String signingKey, String answers, int procedureId,
                                   ProcedureElement.BundledResource[] resources, Runnable onPacked) throws Exception {
        JSONObject answersJson = new JSONObject(answers);
        if (!answersJson.has("procedure_id")) {
            answersJson.put("procedure_id", procedureId);
        }
        try (OutputStream os = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            PackedEncryptedOutput out = PackedEncryptedOutput.createFromPems(os, signingId, devicePubKey, signingKey);
            out.putEntry(ANSWERS_ENTRY, answersJson.toString());
            if (resources != null) {
                for (ProcedureElement.BundledResource resource : resources) {
                    try (InputStream in = context.getContentResolver().openInputStream(resource.source)) {
                        out.putEntry(resource.bundledName, in);
                    }
                }
            }
            out.close();
        } catch (Exception e) {
            context.deleteFile(fileName);
            throw e;
        }

        File file = context.getFileStreamPath(fileName);
        Upload upload = Upload.load(Upload.class, Long.parseLong(fileName));
        if (upload != null) {
            upload.size = file.length();
            upload.status = Upload.Status.READY;
            upload.save();
        }
        if (onPacked != null) {
            onPacked.run();
        }
    }
}
