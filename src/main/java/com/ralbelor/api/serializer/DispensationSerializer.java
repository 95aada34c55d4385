/*
 * Builds the JSON for a dispensation field by field instead of by reflection, so only these five
 * snake_case keys are ever sent. client_updated_at uses the same "yyyy-MM-dd HH:mm:ss" pattern as
 * DateSerializer.
 */
package com.ralbelor.api.serializer;

import com.ralbelor.api.models.he.Dispensation;
import com.ralbelor.util.DateUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class DispensationSerializer implements JsonSerializer<Dispensation> {
    @Override
    public JsonElement serialize(Dispensation dispensation, Type type, JsonSerializationContext context) {
        JsonObject json = new JsonObject();

        json.addProperty("treatment_id", dispensation.getTreatmentId());
        json.addProperty("prescription_id", dispensation.getPrescriptionId());
        String dateStr = DateUtil.dateToString(dispensation.getClientUpdatedAt(), "yyyy-MM-dd HH:mm:ss");
        json.addProperty("client_updated_at", dateStr);
        json.addProperty("unique_package_number", dispensation.getUniquePackageNumber());
        if (dispensation.getFacilityId() != null) {
            // facility_id is optional and only sent when set
            json.addProperty("facility_id", dispensation.getFacilityId());
        }

        return json;
    }
}
