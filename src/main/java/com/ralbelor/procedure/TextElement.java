package com.ralbelor.procedure;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbelor.model.Procedure;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instruction ("instruction", "~instruction"): text to read, nothing to answer. With
 * "isRichText" the question is HTML and is shown as formatted body text with working links;
 * otherwise it is shown as the element's title.
 */
public class TextElement extends ProcedureElement {

    public TextElement(Context context, Procedure procedure, JSONObject question) throws JSONException {
        super(context, procedure, question);
    }

    @Override
    protected View createView() {
        if (isRichText && !TextUtils.isEmpty(question)) {
            TextView tvText = new TextView(mContext);
            setTextSize(tvText);
            CharSequence text = Html.fromHtml(question);
            tvText.setText(trim(text, 0, text.length()));
            tvText.setMovementMethod(LinkMovementMethod.getInstance());
            // The HTML takes the title's place, so the plain title is left out while wrapping.
            String title = question;
            question = "";
            View view = encapsulateQuestion(tvText, LinearLayout.VERTICAL);
            question = title;
            return view;
        }
        return encapsulateQuestion(new View(mContext), LinearLayout.VERTICAL);
    }

    @Override
    public void updateView() {
    }
}
