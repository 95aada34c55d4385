package com.ralbelor.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.ralbelor.db.model.Facility;

import java.util.List;

/**
 * Spinner adapter showing each facility (its name); getItem returns the Facility.
 */
public class FacilityAdapter extends ArrayAdapter<Facility> {

    public FacilityAdapter(Context context, List<Facility> facilities) {
        super(context, android.R.layout.simple_spinner_item, facilities);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
