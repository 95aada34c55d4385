/*
 * Writes each Date as a JSON string in the fixed "yyyy-MM-dd HH:mm:ss" pattern, with hours in
 * 24-hour form and no time zone.
 */
package com.ralbelor.api.serializer;

import com.ralbelor.util.DateUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

public class DateSerializer implements JsonSerializer<Date> {
    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        String dateStr = DateUtil.dateToString(src, "yyyy-MM-dd HH:mm:ss");
        return new JsonPrimitive(dateStr);
    }
}
