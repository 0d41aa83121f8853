/*
 * Unlike the Places SDK fragment, which opens its own search screen and asks the Places service,
 * this stub is a bare text field whose keyboard action matches the typed text against a local JSON
 * list.
 */
package com.google.android.libraries.places.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import store.brandsonsale.R;

/**
 * Stand-in for Google Places' autocomplete fragment (the Places SDK and its service are not served
 * here): a frame holding one search input (id places_autocomplete_search_input). On the keyboard action the typed
 * text is resolved against the small place list in stubs/com/google/android/libraries/places/places.json:
 * the first place whose name contains it (in the set country, if any) goes to the listener with
 * the asked-for fields; no match is an error status.
 */
public class AutocompleteSupportFragment extends Fragment {
    private EditText input;
    private CharSequence hint = "";
    private String country = "";
    private List<Place.Field> fields = new ArrayList<>();
    private PlaceSelectionListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        input = new EditText(inflater.getContext());
        input.setId(R.id.places_autocomplete_search_input);
        input.setSingleLine();
        input.setHint(hint);
        input.setOnEditorActionListener((v, actionId, event) -> {
            resolve(v.getText().toString());
            return true;
        });
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.addView(input);
        return view;
    }

    public void setHint(CharSequence hint) {
        this.hint = hint;
        if (input != null) input.setHint(hint);
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setPlaceFields(List<Place.Field> fields) {
        this.fields = fields;
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    private void resolve(String text) {
        if (listener == null) return;
        try {
            // The list is read on every search from a path relative to the process's working
            // directory, so the lookup only finds it when run from the project root.
            JSONArray places = new JSONArray(new String(Files.readAllBytes(
                    Paths.get("stubs/com/google/android/libraries/places/places.json")), StandardCharsets.UTF_8));
            String typed = text.trim().toLowerCase(Locale.ROOT);
            for (int i = 0; i < places.length() && !typed.isEmpty(); i++) {
                JSONObject p = places.getJSONObject(i);
                if (p.getString("name").toLowerCase(Locale.ROOT).contains(typed)
                        && (country.isEmpty() || country.equalsIgnoreCase(p.getString("country")))) {
                    listener.onPlaceSelected(new Place(
                            fields.contains(Place.Field.ID) ? p.getString("id") : null,
                            fields.contains(Place.Field.NAME) ? p.getString("name") : null,
                            fields.contains(Place.Field.LAT_LNG) ? new LatLng(p.getDouble("lat"), p.getDouble("lng")) : null));
                    return;
                }
            }
            listener.onError(new Status(CommonStatusCodes.ERROR, "No place matches \"" + text + "\""));
        } catch (Exception e) {
            listener.onError(new Status(CommonStatusCodes.INTERNAL_ERROR, e.getMessage()));
        }
    }
}
