/*
 * Reads the cached settings JSON from preferences, parses it with Gson and offers each non-empty
 * body-part image URL to the shared picker, which returns the tapped one.
 */
package com.alnerel.tattoodesigns;

import com.alnerel.tattoodesigns.aa.AppUtils;
import com.alnerel.tattoodesigns.aa.Logger;
import com.android.objects.BodyPartData;
import com.android.objects.MetaDataCategory;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Lists the body-part photos of the cached settings ("meta_data" preference, its "body_parts");
 * a tap returns the photo's URL as "body_parts_path".
 */
public class BodyGalleryActivity extends ImagePickerActivity {

    public BodyGalleryActivity() {
        super(R.string.body_gallery_title, "body_parts_path");
    }

    @Override
    ArrayList<String> items() {
        ArrayList<String> uris = new ArrayList<>();
        try {
            // An empty preference makes Gson return null and malformed JSON throws; either way the
            // list stays empty and the picker shows its empty note.
            MetaDataCategory metaData = new Gson().fromJson(AppUtils.getString(getActivity(), "meta_data", ""), MetaDataCategory.class);
            if (metaData != null && metaData.bodyPartsDatas != null) {
                for (BodyPartData part : metaData.bodyPartsDatas) {
                    if (part != null && part.image != null && part.image.length() != 0) uris.add(part.image);
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        return uris;
    }
}
