/*
 * Parses ISO-style "yyyy-MM-ddTHH:mm:ss" date strings into Dates and yields null instead of
 * failing when parsing does not succeed.
 */
package com.ralbelor.api.serializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class IsoDateDeserializer implements JsonDeserializer<Date> {
    @Override
    public Date deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
        String dateStr = element.getAsString();

        try {
            // The pattern has no zone, so the text is read in the device's default time zone.
            return stringToDate(dateStr, "yyyy-MM-dd'T'HH:mm:ss");
        } catch (Exception e) {
            return null;
        }
    }

    public Date stringToDate(String dateStr, String format) {
        // A new formatter per call avoids sharing one SimpleDateFormat across threads;
        // Locale.ENGLISH keeps parsing independent of device language.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.ENGLISH);
        try {
            // parse reads from the start and ignores trailing text, so fractional seconds or a
            // zone suffix after the seconds are dropped instead of causing a failure.
            return simpleDateFormat.parse(dateStr);
        } catch (ParseException e) {
            return null;
        }
    }
}
