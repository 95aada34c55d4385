/*
 * Lets the user attach photos to a procedure question, stores each one as an Image record with its
 * own copied file, and writes those images out as JSON. Tapping the camera icon opens a camera or
 * gallery picker. onActivityResult then reads EXIF data from the picked image and opens
 * PictureReviewActivity. When the review succeeds, attachImage saves the record, copies the file,
 * refreshes the list and opens ImageAnnotation, whose result refreshes the list again. createdAt
 * and gpsLocation carry the EXIF values from the pick step to attachImage, so a review result
 * depends on the pick that came before it.
 */
package com.ralbelor.procedure;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.ralbelor.R;
import com.ralbelor.activity.ImageAnnotation;
import com.ralbelor.activity.PictureReviewActivity;
import com.ralbelor.db.model.Image;
import com.ralbelor.model.Procedure;
import com.ralbelor.util.DateUtil;
import com.ralbelor.util.IOUtil;
import com.ralbelor.util.Util;
import com.cogini.OnActivityResultListener;
import com.github.dhaval2404.imagepicker.ImagePicker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PictureElement extends ProcedureElement implements OnActivityResultListener {

	public static final String EXTRA_URI = "EXTRA_URI";
	public static final String EXTRA_ID = "EXTRA_ID";
	public static final String EXTRA_TAG = "EXTRA_TAG";
	public static final String EXTRA_BITMAP = "EXTRA_BITMAP";

	/**
	 * onActivityResult switches on these four codes. Any other code matches no case, leaves uri
	 * null and just returns true.
	 */
	public static final int PICK_IMAGE_FROM_GALLERY = 2001;
	public static final int PICK_IMAGE_FROM_CAMERA = 2002;
	public static final int IMAGE_REVIEW = 2003;
	public static final int IMAGE_EDIT = 2004;

	private static final int THUMBNAIL_SIZE = 128;

	/**
	 * Holds the JSON text of the "tags" array, so ["a","b"] is kept as that literal string. It
	 * stays null when the array is absent, and attachImage then stores "".
	 */
	private String mTag;

	private LinearLayout mPictureLayout;
	private boolean multipleUploadEnabled;
	/**
	 * Recomputed on each updateView and returned by isAnswered, so the answered state only
	 * reflects images present at the last refresh.
	 */
	private boolean hasImage;
	/**
	 * Image entries that came in through contentsFromJSON. contentsToJSON appends them unchanged
	 * after the locally stored images.
	 */
	private JSONArray preImages;

	private ImageView imgCamera;

	private AlertDialog mCameraDialog;

	// temporary exif data
	private Date createdAt;
	private String gpsLocation;

	public PictureElement(Context context, Procedure procedureModel, JSONObject content) throws JSONException {
		super(context, procedureModel, content);

		JSONArray tags = content.optJSONArray("tags");
		if (tags != null) {
			mTag = tags.toString();
		}

		// optBoolean gives false when the key is missing, so by default only one image can be
		// attached.
		multipleUploadEnabled = content.optBoolean("multiple_upload_enabled");
	}

	@Override
	protected View createView() {
		LinearLayout mainLayout = new LinearLayout(mContext);
		mainLayout.setOrientation(LinearLayout.VERTICAL);

		if (question == null) {
			question = mContext.getString(R.string.picture_element_default_question);
		}

		mPictureLayout = new LinearLayout(mContext);
		mPictureLayout.setOrientation(LinearLayout.VERTICAL);
		// The imgCamera field is still null on the first build, so updateView skips its visibility
		// step here and the icon starts visible.
		updateView();
		mainLayout.addView(mPictureLayout);

		ImageView imgCamera = new ImageView(mContext);
		imgCamera.setImageResource(R.drawable.ic_camera_bot);
		imgCamera.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				final CharSequence[] items = {mContext.getResources().getString(R.string.picture_element_camera), mContext.getResources().getString(R.string.picture_element_gallery)};

				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle(mContext.getResources().getString(R.string.picture_element_default_question));
				// mCameraDialog is assigned before show, so both listeners can dismiss it when
				// they run.
				builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> mCameraDialog.dismiss());
				builder.setItems(items, (dialog, item) -> {
					mCameraDialog.dismiss();

					// The item index follows the order of items: 0 is the camera and 1 is the
					// gallery.
					if (item == 0) {
						ImagePicker.with((Activity) mContext)
								.cameraOnly()
								.maxResultSize(1080, 1080)
								.createIntent(intent -> {
									intent.putExtra("questionId", id);
									procedureManager.startActivityForResult(intent, PICK_IMAGE_FROM_CAMERA);
									return null;
								});
					} else if (item == 1) {
						ImagePicker.with((Activity) mContext)
								.galleryOnly()
								.maxResultSize(1080, 1080)
								.createIntent(intent -> {
									intent.putExtra("questionId", id);
									procedureManager.startActivityForResult(intent, PICK_IMAGE_FROM_GALLERY);
									return null;
								});
					}
				});
				mCameraDialog = builder.create();
				mCameraDialog.show();
			}
		});
		this.imgCamera = imgCamera;
		mainLayout.addView(imgCamera);

		return encapsulateQuestion(mainLayout);
	}

	@Override
	protected int getLayoutOrientation() {
		return LinearLayout.VERTICAL;
	}

	@Override
	public void updateView() {
		mPictureLayout.removeAllViews();

		List<Image> images = Image.getByQuestion(id, procedureManager.getQuestionnaireId(), true);
		hasImage = !images.isEmpty();

		for (final Image image : images) {
			// Each row is inflated without a parent and then added to mPictureLayout below.
			View newImage = ((Activity)mContext).getLayoutInflater().inflate(R.layout.image_question_row, null);
			String location = image.bodyLocation;
			String description = image.description;
			if (TextUtils.isEmpty(location)) {
				location = mContext.getString(R.string.image_annotation_row_no_location_specified);
			}
			if (TextUtils.isEmpty(description)) {
				description = "";
			}

			((TextView)newImage.findViewById(R.id.image_question_row_description)).setText(description);
			((TextView)newImage.findViewById(R.id.image_question_row_location)).setText(location);

			ImageView iv = newImage.findViewById(R.id.image_question_row_image);
			// Image files are keyed by the record id as a string, the same key attachImage uses
			// when it writes the file.
			IOUtil.loadImageToImageView(mContext, image.getId() + "", iv);

			newImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startImageAnnotation(image.getId(), id);
				}
			});

			mPictureLayout.addView(newImage);
		}

		if (imgCamera != null) {
			// For example, with multiple upload off and one image stored, the icon is hidden. It
			// returns once the list is empty again.
			if (multipleUploadEnabled || images.isEmpty()) {
				imgCamera.setVisibility(View.VISIBLE);
			} else {
				imgCamera.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void contentsFromJSON(JSONObject qContent, int questionnaireId) throws JSONException {
		// optInt yields 0 when "id" is missing.
		id = qContent.optInt("id");

		// Keep images already present in the content
		preImages = qContent.optJSONArray("images");
	}

	@Override
	public JSONObject contentsToJSON() throws JSONException {

		JSONObject q = new JSONObject();

		q.put("id", id);

		JSONArray images = new JSONArray();

		List<Image> allImages = Image.getByQuestion(id, procedureManager.getQuestionnaireId(), true);
		if (allImages != null) {
			for (Image image : allImages) {
				// For question 7 and image 42, this gives "7_42.jpg".
				String filename = id + "_" + image.getId() + ".jpg";

				String desc = image.description;
				String location = image.bodyLocation;
				float x = image.bodyLocationX;
				float y = image.bodyLocationY;

				JSONObject imgContent = new JSONObject();
				imgContent.put("filename", filename);
				imgContent.put("description", desc);
				// A null location also passes this test, but org.json's put removes the key for a
				// null value, so the key is omitted either way.
				if (!"".equals(location)) {
					imgContent.put("location", location);
				}
				// Negative coordinates mean no body point was chosen, and x and y are written only
				// as a pair.
				if (x >= 0 && y >=0 ) {
					imgContent.put("x", x);
					imgContent.put("y", y);
				}
				// A createdAt of null or 0 means no capture time. Otherwise it is written in UTC
				// with a numeric zone offset.
				if (image.createdAt != null && image.createdAt != 0) {
					imgContent.put("captured_at", DateUtil.formatUTCDate(new Date(image.createdAt), "yyyy-MM-dd'T'HH:mm:ssZ"));
				}
				if (!TextUtils.isEmpty(image.gpsLocation)) {
					imgContent.put("gps_location", image.gpsLocation);
				}

				images.put(imgContent);
			}
		}

		if (preImages != null) {
			for (int i = 0; i < preImages.length(); i++) {
				images.put(preImages.getJSONObject(i));
			}
		}

		q.put("images", images);

		return q;
	}

	@Override
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

		Uri uri = null;

		switch (requestCode) {
			case IMAGE_EDIT:
				updateView();
				return true;
			case PICK_IMAGE_FROM_GALLERY:
			case PICK_IMAGE_FROM_CAMERA:

				// Cleared first so that a cancelled pick cannot leave EXIF data from an earlier
				// image for attachImage to use.
				createdAt = null;
				gpsLocation = null;

				if (resultCode == Activity.RESULT_OK) {
					uri = data.getData();

					// extractExifInfo catches its own failures, so an unreadable file just leaves
					// both fields null.
					extractExifInfo(uri.getPath());

					// Camera pictures without an EXIF date get the current time
					if (createdAt == null && requestCode == PICK_IMAGE_FROM_CAMERA) {
						createdAt = new Date();
					}
				}

				break;
			case IMAGE_REVIEW:

				if (resultCode == Activity.RESULT_OK) attachImage(data);
				return true;
		}

		// Only the two pick cases reach this point, and uri is non-null only when the pick
		// returned RESULT_OK.
		if (uri != null) {
			Intent i = new Intent(activity, PictureReviewActivity.class);
			i.putExtra(EXTRA_URI, uri);
			i.putExtra(EXTRA_ID, id);
			i.putExtra("questionId", id);
			procedureManager.startActivityForResult(i, IMAGE_REVIEW);
		}
		return true;
	}

	private void attachImage(Intent data) {

		// The record is saved before the copy because its generated id names the image file.
		Image image = new Image(id, procedureManager.getQuestionnaireId(), mTag == null ? "" : mTag);
		image.extension = ".jpg";
		image.createdAt = createdAt == null ? null : createdAt.getTime();
		image.gpsLocation = gpsLocation;
		image.save();

		try {
			File f = IOUtil.getImageFile(mContext, "" + image.getId());
			FileOutputStream fos = new FileOutputStream(f);

			// EXTRA_BITMAP carries a content Uri, not a bitmap, and its bytes are streamed into
			// the file.
			InputStream is = mContext.getContentResolver().openInputStream((Uri) data.getParcelableExtra(EXTRA_BITMAP));

			IOUtil.copyAll(is, fos);

			is.close();
			fos.close();

		} catch (IOException | OutOfMemoryError e) {
			// No file: the record goes, and nothing is listed or opened for annotation.
			image.delete();
			return;
		}

		image.fileValid = true; // Assume file is valid as soon as the image is saved
		image.save();

		updateView();

		// Annotation opens straight after attaching, and its IMAGE_EDIT result triggers
		// updateView.
		startImageAnnotation(image.getId(), id);
	}

	private void startImageAnnotation(long imageId, int questionId) {
		Intent i = new Intent(mContext, ImageAnnotation.class);
		i.putExtra(ImageAnnotation.IMAGE_ID, imageId);
		i.putExtra("questionId", questionId);
		procedureManager.startActivityForResult(i, IMAGE_EDIT);
	}

	@Override
	public boolean isAnswered() {
		return hasImage;
	}

	@Override
	public void populateAnswer(String answer) {
		// This skips the pick and review steps, so attachImage uses whatever createdAt and
		// gpsLocation the last pick left behind.
		Intent data = new Intent();
		data.putExtra(PictureElement.EXTRA_BITMAP, Uri.parse(answer));
		data.putExtra(PictureElement.EXTRA_ID, id);
		attachImage(data);
	}

	private void extractExifInfo(String file) {
		try {
			ExifInterface ei = new ExifInterface(file);

			String date = ei.getAttribute(ExifInterface.TAG_DATETIME);
			if (!TextUtils.isEmpty(date)) {
				// EXIF stores dates as "yyyy:MM:dd HH:mm:ss" with no zone, so the value is parsed
				// without a time zone.
				createdAt = DateUtil.stringToDateWithoutTimeZone(date, "yyyy:MM:dd HH:mm:ss");
			}

			String lat = ei.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
			String lon = ei.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);

			if (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lon)) {

				// Stored as "lat,lon" from the values Util.convertToDegree returns. It is written
				// only when both tags are present.
				gpsLocation = String.format("%s,%s", Util.convertToDegree(lat), Util.convertToDegree(lon));
			}
		} catch (Exception e) {
			// The error is only printed. Any field set before the failure keeps its value.
			e.printStackTrace();
		}
	}
}
