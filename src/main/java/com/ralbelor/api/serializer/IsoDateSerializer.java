/*
 * Turns each Date into a JSON string through DateUtil.dateToString, for Gson to use when writing
 * dates.
 */
package com.ralbelor.api.serializer;

import com.ralbelor.util.DateUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

public class IsoDateSerializer implements JsonSerializer<Date> {
    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        // Same 'T' pattern that IsoDateDeserializer reads, so values round-trip to the second.
        String dateStr = DateUtil.dateToString(src, "yyyy-MM-dd'T'HH:mm:ss");
        // The date goes out as a JSON string, not as a number of milliseconds.
        return new JsonPrimitive(dateStr);
    }
}
