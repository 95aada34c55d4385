/*
 * Turns a JSON string into a Date using whatever formats DateUtil.tryParseDate accepts, so the
 * result, null included, depends on that helper.
 */
package com.ralbelor.api.serializer;

import com.ralbelor.util.DateUtil;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Date;

public class DateDeserializer implements JsonDeserializer<Date> {
    @Override
    public Date deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
        String dateStr = element.getAsString();
        return DateUtil.tryParseDate(dateStr);
    }
}
