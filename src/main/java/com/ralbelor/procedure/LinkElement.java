package com.ralbelor.procedure;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbelor.activity.ImageViewerActivity;
import com.ralbelor.activity.PDFViewerActivity;
import com.ralbelor.activity.ResourceViewerActivity;
import com.ralbelor.helper.QuestionnaireHelper;
import com.ralbelor.model.Procedure;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.util.IOUtil;
import com.ralbelor.util.ResourceUtil;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A link to read or watch ("link", "link_instruction"), given by "link". A link without a scheme
 * is a path on the organisation's server. Nothing is answered.
 */
public class LinkElement extends ProcedureElement {
    protected String link;

    public LinkElement(Context context, Procedure procedure, JSONObject question) throws JSONException {
        super(context, procedure, question);
        link = question.isNull("link") ? "" : question.optString("link");
    }

    @Override
    protected View createView() {
        TextView tvLink = new TextView(mContext);
        setTextSize(tvLink);
        tvLink.setTextColor(ResourceUtil.getPrimaryColor());
        tvLink.setPaintFlags(tvLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tvLink.setText(link);
        if (!TextUtils.isEmpty(link)) {
            tvLink.setOnClickListener(v -> openLink(mContext, procedureManager, absoluteUrl(mContext, link), question));
        }
        return encapsulateQuestion(tvLink, LinearLayout.VERTICAL);
    }

    @Override
    public void updateView() {
    }

    /**
     * "files/a.pdf" becomes the organisation server's URL of that path; a link with a scheme is
     * kept as it is.
     */
    static String absoluteUrl(Context context, String link) {
        if (Uri.parse(link).getScheme() != null) {
            return link;
        }
        return ActivityUtil.getCustomerUrl(context, link.startsWith("/") ? link.substring(1) : link);
    }

    /**
     * Videos play in the resource viewer, images open in the image viewer and PDFs in the PDF
     * viewer (which downloads them). Other web links open in the app's web page screen, and any
     * other scheme goes to the questionnaire's host.
     */
    static void openLink(Context context, ProcedureManager procedureManager, String url, String title) {
        String extension = IOUtil.getFileExtension(url).toLowerCase(Locale.ENGLISH);
        if (Arrays.asList(IOUtil.VIDEO_EXTENSIONS).contains(extension)) {
            openVideo(context, url);
        } else if (Arrays.asList(IOUtil.IMAGE_EXTENSIONS).contains(extension)) {
            Intent intent = new Intent(context, ImageViewerActivity.class);
            intent.putExtra("url", url);
            context.startActivity(intent);
        } else if ("pdf".equals(extension)) {
            Intent intent = new Intent(context, PDFViewerActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("title", title);
            context.startActivity(intent);
        } else if (url.startsWith("http")) {
            QuestionnaireHelper.openQuestionnaire((Activity) context, url);
        } else {
            procedureManager.handleCustomUrl(url);
        }
    }

    static void openVideo(Context context, String url) {
        Intent intent = new Intent(context, ResourceViewerActivity.class);
        intent.putExtra("INTENT_ACTION_RESOURCE_URL", url);
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
    }
}
