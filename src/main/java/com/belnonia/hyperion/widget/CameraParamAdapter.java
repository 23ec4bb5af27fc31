/*
 * Spinner adapter over camera parameter values held as strings, showing each value by the display
 * name that a StringResourceMap built from paramNameMapId gives it. The closed view inflates a
 * layout with an icon, an optional hint and that name; the drop-down reuses ArrayAdapter's view
 * and replaces its text.
 */
package com.belnonia.hyperion.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnonia.ObjectUtils;
import com.belnonia.StringResourceMap;
import com.belnonia.hyperion.R;

import java.util.ArrayList;
import java.util.List;

public class CameraParamAdapter extends ArrayAdapter<String> {

    private final int mIconResId;
    private final int mHintStringResId;
    private final StringResourceMap mParamNameMap;

    public CameraParamAdapter(Context context, int iconResId, int hintStringResId, int paramNameMapId, List<String> objects) {
        // A null list is replaced by an empty one.
        super(context, R.layout.overlay_spinner_dropdown_item, ObjectUtils.coalesce(objects, new ArrayList<String>(0)));

        mIconResId = iconResId;
        mHintStringResId = hintStringResId;
        mParamNameMap = new StringResourceMap(context, paramNameMapId);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.camera_param_item, null);
        }

        String item = getItem(position);

        // A hint id of 0 leaves the hint view as the layout defines it.
        if (mHintStringResId != 0) {
            TextView hint = (TextView)convertView.findViewById(R.id.hint);
            hint.setText(mHintStringResId);
        }

        TextView text = (TextView)convertView.findViewById(R.id.text1);
        text.setText(mParamNameMap.getString(item));

        ImageView image = (ImageView)convertView.findViewById(R.id.image);
        image.setImageDrawable(getContext().getResources().getDrawable(mIconResId));

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The cast relies on the drop-down layout's root being a CheckedTextView.
        CheckedTextView view = (CheckedTextView)super.getDropDownView(position, convertView, parent);

        String item = getItem(position);

        // Replaces the raw value text that ArrayAdapter set with its display name.
        view.setText(mParamNameMap.getString(item));

        return view;
    }
}
