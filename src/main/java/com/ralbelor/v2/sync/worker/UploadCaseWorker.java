/*
 * Runs as a WorkManager job that pushes pending case uploads through a server handshake. Each
 * pending Upload is either announced with a JSON POST or resumed with a GET. The server then names
 * byte ranges of a local file to send, until it reports the upload finished or corrupt. start()
 * enqueues one network-bound request, doWork() runs an UploadTask synchronously, and the task
 * loops over pending uploads, queues child uploads, then checks for pending event updates. A
 * finished upload writes the server case id into local Case, Event and Questionnaire rows and
 * raises local broadcasts; onPostExecute reports completion or resets the alarm.
 */
package com.ralbelor.v2.sync.worker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ralbelor.ClickApplication;
import com.ralbelor.R;
import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.Case;
import com.ralbelor.db.model.Event;
import com.ralbelor.db.model.Facility;
import com.ralbelor.db.model.ProcedureModel;
import com.ralbelor.db.model.Questionnaire;
import com.ralbelor.db.model.Upload;
import com.ralbelor.db.model.UploadInfo;
import com.ralbelor.db.model.User;
import com.ralbelor.db.model.UserFacility;
import com.ralbelor.fragment.questionnaire.BaseQuestionnaireFragment;
import com.ralbelor.helper.UpdateEventHelper;
import com.ralbelor.procedure.ProcedureElement;
import com.ralbelor.upload.UploadReceiver;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.util.CaseUtil;
import com.ralbelor.util.NetworkUtil;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadCaseWorker extends Worker {
  /**
   * Unique work name; with ExistingWorkPolicy.KEEP, a start() while this work is queued or running
   * is ignored, so calls never stack.
   */
  static final String WORK_NAME = "UploadCaseWorker";

  /**
   * Requires a connected network; the request runs expedited while quota allows and as normal work
   * otherwise.
   */
  public static void start() {
    Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
    OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UploadCaseWorker.class).setConstraints(constraints)
        .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST).build();
    WorkManager.getInstance(ClickApplication.getInstance()).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.KEEP, request);
  }

  public UploadCaseWorker(@NonNull Context context, @NonNull WorkerParameters params) {
    super(context, params);
  }

  @NonNull
  @Override
  public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
    Context context = getApplicationContext();
    String id = context.getString(R.string.notification_app_id);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      String description = "Upload service";
      int importance = NotificationManager.IMPORTANCE_LOW;

      NotificationChannel channel = new NotificationChannel(id, description, importance);
      channel.setLightColor(Color.BLUE);
      channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
      NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      if (notificationManager != null) {
        notificationManager.createNotificationChannel(channel);
      }
    }
    Notification notification = new NotificationCompat.Builder(context, id).setOngoing(true).setSmallIcon(R.drawable.ic_noti)
        .setContentTitle(context.getString(R.string.uploading)).setPriority(NotificationCompat.PRIORITY_LOW)
        .setCategory(Notification.CATEGORY_SERVICE).build();
    final ForegroundInfo foregroundInfo = new ForegroundInfo(1, notification);
    return CallbackToFutureAdapter.getFuture(completer -> {
      completer.set(foregroundInfo);
      return foregroundInfo;
    });
  }

  @Override
  public Result doWork() {
    try {
      new UploadTask(getApplicationContext()).execute();
    } catch (Exception e) {
      e.printStackTrace();
      return Result.retry();
    }
    return Result.success();
  }

  /**
   * Single-use holder of the two flags that doInBackground sets and onPostExecute reads.
   */
  private static class UploadTask {
    private final Context ctx;
    /**
     * Set after the upload loop from the logged-in user's pending update events; it stays false
     * when no user is found.
     */
    private boolean hasPendingEvents = false;
    /**
     * Set true on every pass that finds pending uploads and cleared when the server reports an
     * upload corrupt; it gates the upload_success broadcast.
     */
    private boolean hasUploaded = false;

    public UploadTask(Context ctx) {
      this.ctx = ctx;
    }

    /**
     * Runs both steps on the calling worker thread, one after the other.
     */
    public void execute() {
      Boolean res = doInBackground();
      onPostExecute(res);
    }

    /**
     * Null means no upload is pending, which doInBackground turns into a completed result.
     */
    private Upload nextUpload() {
      List<Upload> uploads = Upload.getAllPendingUpload();
      if (uploads == null || uploads.isEmpty()) {
        return null;
      }
      return uploads.get(0);
    }

    protected Boolean doInBackground() {
      List<Upload> uploads = Upload.getAllPendingUpload();
      int i = 0;
      // At most three passes, each ending with a fresh query. Uploads still pending after the
      // third pass are left for the alarm reset in onPostExecute.
      while (uploads != null && !uploads.isEmpty() && i < 3) {
        hasUploaded = true;
        ListIterator<Upload> iterator = uploads.listIterator();
        while (iterator.hasNext()) {
          // Connectivity is checked before each item. When it is lost, the task sleeps 3 seconds
          // and ends the pass, which uses up one of the three passes.
          if (NetworkUtil.hasNetConnectivity(this.ctx)) {
            Upload u = iterator.next();
            upload(u);
            if (Upload.Status.FINISHED.equals(u.status)) {
              // Child uploads exist only if checkToSubmitChildCases created them while the parent
              // finished.
              List<Upload> childUploads = Upload.getByParentUploadId(u.getId());
              if (childUploads != null) {
                for (Upload it : childUploads) {
                  // ListIterator.add inserts before the cursor, so next() does not visit the
                  // children in this pass; the re-query at the end of the pass reaches them if
                  // they are pending.
                  iterator.add(it);
                }
              }
            }
          } else {
            try {
              Thread.sleep(3000);
            } catch (Exception e) {
              e.printStackTrace();
            }
            break;
          }
        }
        uploads = Upload.getAllPendingUpload();
        i++;
      }
      try {
        // A missing user is thrown only to record Crashlytics breadcrumbs with the stored name and
        // login state; it leaves hasPendingEvents false.
        User user = UserInfo.getUserLoggedIn();
        if (user == null) {
          String name = UserInfo.getUsername();
          name = TextUtils.isEmpty(name) ? "username is empty" : name;
          FirebaseCrashlytics.getInstance().log(name);
          FirebaseCrashlytics.getInstance().log(UserInfo.isUserLoggedIn() ? "User logged in" : "User not logged in");
          throw new Exception("User is null");
        }
        hasPendingEvents = !Event.getPendingUpdateEvents(user.userId).isEmpty();
      } catch (Exception e) {
        e.printStackTrace();
        FirebaseCrashlytics.getInstance().recordException(e);
      }
      // True only when the final query finds nothing pending.
      return nextUpload() == null;
    }

    /**
     * Drives one upload as a request/response loop and persists its status after each reply. Every
     * failure is caught here, marks the upload and broadcasts upload_failed, so nothing is
     * rethrown to doInBackground.
     */
    private void upload(Upload upload) {
      HttpClient httpclient;
      HttpUriRequest httpRequest = null;
      HttpPost httppost = null;
      JSONObject meta = null;
      ByteArrayEntity bae = null;
      String uploadUrl;
      uploadUrl = ActivityUtil.getCustomerUrl(ctx, R.string.config_uploadPath);
      // A configured host without a scheme defaults to https.
      if (!uploadUrl.startsWith("https://") && !uploadUrl.startsWith("http://")) {
        uploadUrl = "https://" + uploadUrl;
      }
      try {
        httpclient = NetworkUtil.httpClient(ctx);
        upload.message = "";
        // A READY upload starts with a POST of its size and device key to uploadUrl + uuid. Any
        // other status asks the server with a GET where to resume.
        if (upload.status.equals(Upload.Status.READY)) {
          meta = new JSONObject();
          meta.put("size", upload.size);
          String deviceId = ActivityUtil.getDeviceId(ctx, ActivityUtil.getCustomerId(ctx));
          meta.put("key", deviceId);
          httppost = new HttpPost(uploadUrl + upload.uuid);
          httpRequest = httppost;
          bae = new ByteArrayEntity(meta.toString().getBytes());
          bae.setContentType("application/json");
          httppost.setEntity(bae);
        } else {
          httpRequest = new HttpGet(uploadUrl + upload.uuid);
        }
        // Each reply either replaces httpRequest with the POST of the next chunk or sets it to
        // null to stop. The loop also stops when the network drops, and the saved status lets a
        // later pass resume with a GET.
        while (true) {
          HttpResponse res = httpclient.execute(httpRequest);
          InputStream instr = res.getEntity().getContent();
          ByteArrayOutputStream respOut = new ByteArrayOutputStream();
          byte readBuf[] = new byte[4096];
          int n;
          while ((n = instr.read(readBuf)) != -1) {
            respOut.write(readBuf, 0, n);
          }
          instr.close();
          // The body is decoded with the platform default charset before JSON parsing.
          String str = new String(respOut.toByteArray());
          if (!TextUtils.isEmpty(str)) {
            FirebaseCrashlytics.getInstance().log(str);
          }
          Log.i("response", "res: " + str);
          JSONObject json = new JSONObject(str);
          String status = json.optString("status");
          // A pending reply names a chunk id and a byte range [start, end) of the local file; for
          // example start 0 and end 4096 sends the first 4096 bytes.
          if ("pending".equalsIgnoreCase(status)) {
            if (json.has("chunk")) {
              upload.status = Upload.Status.INPROGRESS;
              upload.percentage = json.getInt("percent");
              String uid = json.getString("chunk");
              int start = json.getInt("start");
              int end = json.optInt("end");
              // optInt yields 0 when end is absent. That path resets the upload to READY, so the
              // catch keeps READY and the next attempt starts again with the size POST.
              if (end > 0) {
                String fileName = upload.getId().toString();
                // The local payload file is named after the upload's database id.
                long fileLength = ctx.getFileStreamPath(fileName).length();
                // For a 10000-byte file, start 8192 with end 10000 passes; end 10001 or start
                // equal to end is rejected.
                if (start < 0 || start >= end || end > fileLength) {
                  throw new RuntimeException("invalid chunk range: " + str);
                }
                httppost = new HttpPost(uploadUrl + upload.uuid + "/" + uid);
                InputStream is = ctx.openFileInput(fileName);
                // skip to the start offset of the requested chunk
                long r = start;
                // skip may move fewer bytes than asked, so it is repeated until the start offset
                // is reached.
                while (r > 0) {
                  r -= is.skip(r);
                }
                byte buf[] = new byte[end - start];
                is.read(buf);
                is.close();
                bae = new ByteArrayEntity(buf);
                bae.setContentType("application/octet-stream");
                httppost.setEntity(bae);
                httpRequest = httppost;
              } else {
                upload.status = Upload.Status.READY;
                FirebaseCrashlytics.getInstance().log("end <= 0");
                throw new RuntimeException("unknown the status: " + str);
              }
            } else {
              FirebaseCrashlytics.getInstance().log("status is pending but has not chunk field");
              throw new RuntimeException("unknown the status: " + str);
            }
          } else if ("finished".equalsIgnoreCase(status) && json.has("case_id")) {
            upload.status = Upload.Status.FINISHED;
            upload.endTime = new Date();
            upload.percentage = 100;
            // Positive local ids link this upload to a local Case or Event that receives the
            // server case id.
            if (upload.localCaseId > 0) {
              Case localCase = Case.load(Case.class, upload.localCaseId);
              if (localCase != null) {
                localCase.setCaseId(json.optInt("case_id"));
                localCase.save();
              }
            }
            if (upload.localEventId > 0) {
              Event event = Event.load(Event.class, upload.localEventId);
              if (event != null) {
                event.caseId = json.optInt("case_id");
                event.save();
                // Events with pending changes, or without a server id yet, are pushed through
                // UpdateEventHelper once their case id is known.
                if (event.pendingUpdate || event.id <= 0) {
                  UpdateEventHelper.updateLocalEvent(event);
                }
              }
            }
            Questionnaire questionnaire = Questionnaire.load(Questionnaire.class, upload.questionnaireId);
            if (questionnaire != null) {
              try {
                int caseId = json.optInt("case_id");
                // Child cases are created only once the parent has a real server case id, because
                // they reference it as table_id.
                if (caseId > 0) {
                  questionnaire.caseId = caseId;
                  questionnaire.caseUUid = json.optString("case_uuid");
                  questionnaire.save();

                  checkToSubmitChildCases(upload.getId(), caseId, questionnaire.getId());
                }
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
            // The encrypted payload file is deleted only after a successful finish.
            ctx.deleteFile(upload.getId() + "");
            if (json.has("invoice_id")) {
              Intent it = new Intent("payment_required");
              int invoiceId = json.getInt("invoice_id");
              it.putExtra("invoice_id", invoiceId);
              LocalBroadcastManager.getInstance(ctx).sendBroadcast(it);
            }
            // The facilities object maps id keys to names, e.g. {"12":"North"} becomes Facility 12
            // "North". The user's facility links are deleted and rebuilt from it.
            if (json.has("facilities")) {
              JSONObject facilities = json.optJSONObject("facilities");
              JSONArray fieldNames = facilities != null ? facilities.names() : null;
              if (fieldNames != null) {
                User user = UserInfo.getUserLoggedIn();
                UserFacility.deleteByUser(user);
                for (int i = 0; i < fieldNames.length(); i++) {
                  Facility facility = Facility.insertFacility(fieldNames.getInt(i), facilities.getString(fieldNames.getString(i)));
                  facility.save();
                  UserFacility uf = new UserFacility(user, facility);
                  uf.save();
                }
              }
            }
            // Decides whether the server's next_page_url may be opened as a web page below.
            boolean hasNextPage = false;
            if (questionnaire != null) {
              ProcedureModel procedure = ProcedureModel.getById(questionnaire.procedureId);
              if (procedure != null && procedure.isProfile) {
                Intent it = new Intent("profile_saved");
                // The flag reflects the reply status, which in this branch is finished.
                it.putExtra("is_finished", "finished".equalsIgnoreCase(json.optString("status")));
                it.putExtra("need_update_profile", json.optBoolean("need_update_profile"));
                if (json.has("next_page_url")) {
                  it.putExtra("next_page_url", json.getString("next_page_url"));
                  hasNextPage = true;
                }
                ctx.sendBroadcast(it);
              } else if (procedure != null && procedure.nextQuestionnaireId > 0) {
                hasNextPage = true;
              }
            }
            // ignoreNextPageUrl counts as having a next page, which suppresses the open_web_page
            // broadcast.
            hasNextPage = hasNextPage || upload.ignoreNextPageUrl;
            if (!hasNextPage) {
              if (upload.createOnline && json.has("next_page_url")) {
                Intent it = new Intent("open_web_page");
                it.putExtra("next_page_url", json.getString("next_page_url"));
                LocalBroadcastManager.getInstance(ctx).sendBroadcast(it);
              }
            }
            if (json.has("reward")) {
              JSONObject reward = json.optJSONObject("reward");
              if (reward != null) {
                Intent it = new Intent("earn_reward");
                it.putExtra("reward", reward.toString());
                LocalBroadcastManager.getInstance(ctx).sendBroadcast(it);
              }
            }
            // A null request ends the response loop after the save below.
            httpRequest = null;
          } else if ("corrupt".equalsIgnoreCase(status) || "finished".equalsIgnoreCase(status)) {
            upload.status = Upload.Status.ERROR_STOP;
            upload.percentage = 0;
            Intent intent = new Intent("upload_failed");
            intent.putExtra("upload_id", upload.getId());
            intent.putExtra("error", json.optString("error", "Unknown"));
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
            hasUploaded = false;
            httpRequest = null;
          } else {
            // Any other status is thrown and lands in the catch as ERROR_DELAY.
            throw new RuntimeException("unknown the status: " + str);
          }
          // Saved after every reply, so percentage and status survive between chunks and across
          // runs.
          upload.save();
          if (httpRequest == null) {
            break;
          }
          if (!NetworkUtil.hasNetConnectivity(ctx)) {
            break;
          }
        }
      } catch (Exception e) {
        FirebaseCrashlytics.getInstance().recordException(e);
        e.printStackTrace();
        // A READY upload keeps READY so it restarts with the size POST; any other status becomes
        // ERROR_DELAY.
        if (!Upload.Status.READY.equals(upload.status)) {
          upload.status = Upload.Status.ERROR_DELAY;
        }
        upload.endTime = new Date();
        // A failing save is logged so that the upload_failed broadcast still goes out.
        try {
          upload.save();
        } catch (Exception ex) {
          ex.printStackTrace();
          FirebaseCrashlytics.getInstance().recordException(ex);
        }
        Intent intent = new Intent("upload_failed");
        intent.putExtra("upload_id", upload.getId());
        intent.putExtra("error", e.getMessage());
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
      }
    }

    /**
     * Creates one child Upload per child questionnaire of a finished parent and writes its
     * encrypted payload. The answers get extra fields that point at the parent's server case id.
     */
    private void checkToSubmitChildCases(long uploadId, int currentCaseId, long parentQuestionnaireId) throws JSONException {
      List<Questionnaire> childQuests = Questionnaire.getByParentUpload(uploadId);
      // Falls back to child questionnaires of the parent that have neither a case id nor a parent
      // upload, so children already submitted are skipped.
      if (childQuests == null || childQuests.isEmpty()) {
        // fall back to child questionnaires that have neither a parent upload nor a case id
        List<Questionnaire> byParent = Questionnaire.getByParentQuestionnaireId(parentQuestionnaireId);
        if (byParent != null && !byParent.isEmpty()) {
          childQuests = new ArrayList<>();
          for (Questionnaire q : byParent) {
            if (q.caseId > 0 || q.parentUploadId > 0) continue;
            childQuests.add(q);
          }
        }
      }
      // Null only when the first query found nothing and the fallback also returned nothing.
      if (childQuests == null) return;
      for (Questionnaire questionnaire : childQuests) {
        Gson gson = new Gson();
        // uploadInfo is JSON holding the submitter, titles, keys and question id used to build the
        // child upload.
        UploadInfo info = gson.fromJson(questionnaire.uploadInfo, UploadInfo.class);
        Upload upload = new Upload();
        upload.submiter = info.realName;
        upload.questionnaireTitle = info.procedureTitle;
        upload.patientId = questionnaire.patientId;
        upload.uuid = UUID.randomUUID().toString();
        upload.percentage = 0;
        upload.size = 0;
        upload.createTime = new Date();
        // Epoch zero marks an end time that is not set yet.
        upload.endTime = new Date(0);
        // WRITING while the payload is produced. The row is saved first so that its generated id
        // names the encrypted file.
        upload.status = Upload.Status.WRITING;
        upload.userName = info.username;
        upload.questionnaireId = questionnaire.getId();
        upload.parentUploadId = uploadId;
        upload.localCaseId = info.localCaseId;
        upload.save();
        List<ProcedureElement.BundledResource> resourceList = null;
        if (!TextUtils.isEmpty(questionnaire.resources)) {
          Type type = new TypeToken<List<ProcedureElement.BundledResource>>() {
          }.getType();
          resourceList = BaseQuestionnaireFragment.RESOURCES_GSON.fromJson(questionnaire.resources, type);
        }
        if (resourceList == null) {
          resourceList = new ArrayList<>();
        }
        ProcedureElement.BundledResource[] resources = resourceList.toArray(new ProcedureElement.BundledResource[resourceList.size()]);
        JSONObject answerObj = new JSONObject(questionnaire.answers);
        JSONObject extraFields = answerObj.optJSONObject("extra_fields");
        if (extraFields == null) {
          extraFields = new JSONObject();
        }
        // table_id ties the child to the parent's server case, e.g. parent case 57 gives table_id
        // 57, and question_id names the parent question.
        extraFields.put("table_id", currentCaseId);
        extraFields.put("question_id", info.questionId);
        answerObj.put("extra_fields", extraFields);
        try {
          // An encryption failure is only logged; the child row stays in WRITING status.
          CaseUtil.encryptCase(ctx, upload.getId().toString(),
              info.signingId, info.devicePubKey, info.signingKey, answerObj.toString(), questionnaire.procedureId, resources, null);
        } catch (Exception e) {
          e.printStackTrace();
          FirebaseCrashlytics.getInstance().log("Create subcase failed: " + e.getMessage());
          FirebaseCrashlytics.getInstance().recordException(e);
        }
      }
    }

    /**
     * true means no pending upload remained: UploadReceiver is notified and the alarm cancelled.
     * Otherwise the alarm is reset so uploads are tried again.
     */
    protected void onPostExecute(Boolean result) {
      if (result) {
        Intent intent = new Intent(ctx, UploadReceiver.class);
        // An explicit intent to UploadReceiver, so only that receiver gets the completion action.
        intent.setAction("com.ralbelor.akomapa.intent.action.ALL_UPLOADS_COMPLETED");
        ctx.sendBroadcast(intent);
        ActivityUtil.cancelAlarm(ctx);
        Log.i("Upload", "upload completed");
        // upload_success is sent only when some upload was handled and hasUploaded was not cleared
        // by a corrupt reply.
        if (hasUploaded) {
          Intent intentUploaded = new Intent("upload_success");
          LocalBroadcastManager.getInstance(ctx).sendBroadcast(intentUploaded);
        }
      } else {
        ActivityUtil.resetAlarm(ctx);
        Log.i("Upload", "upload hasn't completed");
      }
      // The event update task runs whatever the upload result was.
      if (hasPendingEvents) {
        new UpdateEventWorker.UpdateEventTask().execute();
      }
    }
  }
}
