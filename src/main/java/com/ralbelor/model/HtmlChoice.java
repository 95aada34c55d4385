package com.ralbelor.model;

import android.text.Html;
import android.text.TextUtils;

import com.ralbelor.app.UserInfo;
import com.ralbelor.procedure.ProcedureElement;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One option of a choice question: its id, its raw text (stored as the answer), a label
 * translated from "languages" [{"lang","text"}] for the user's language, an optional tooltip and
 * an optional helper html shown under the option.
 */
public class HtmlChoice {
    private final int id;
    private final String html;
    private final String text;
    private final String tooltips;
    private final JSONArray languages;

    public HtmlChoice(int id, String html, String text, String tooltips, JSONArray languages) {
        this.id = id;
        this.html = html == null ? "" : html;
        this.text = text == null ? "" : text;
        this.tooltips = tooltips;
        this.languages = languages;
    }

    public HtmlChoice(int id, String html, String text, String tooltips) {
        this(id, html, text, tooltips, null);
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    /**
     * The text of the first "languages" entry whose lang is the user's language, else the text.
     */
    public String getTranslatedText() {
        if (languages != null) {
            for (int i = 0; i < languages.length(); i++) {
                JSONObject language = languages.optJSONObject(i);
                if (language != null && UserInfo.getLanguage().equalsIgnoreCase(language.optString("lang"))) {
                    String translated = language.optString("text");
                    if (!TextUtils.isEmpty(translated)) {
                        return translated;
                    }
                }
            }
        }
        return text;
    }

    public String getTooltips() {
        return tooltips;
    }

    /**
     * Html with an image or a video needs a web view; other html is shown as styled text.
     */
    public boolean isRichText() {
        return html.contains("<img") || html.contains("<video");
    }

    /**
     * Never null: "" without html, the raw html when isRichText(), else the html as styled text.
     */
    public CharSequence getHtml() {
        if (html.isEmpty() || isRichText()) {
            return html;
        }
        CharSequence styled = Html.fromHtml(html);
        return ProcedureElement.trim(styled, 0, styled.length());
    }
}
