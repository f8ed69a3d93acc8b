/*
 * Gson fills these fields from the JSON; any key the JSON leaves out keeps the field's Java
 * default, null or zero.
 */
package com.android.objects;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** The "meta_data" JSON the backend sends with the app settings. */
public class MetaDataCategory {
    /**
     * Gson reads this list from the key "body_parts", not from the field's own name.
     */
    @SerializedName("body_parts")
    public List<BodyPartData> bodyPartsDatas;
    public List<ShayariCategoryData> shayari_categoryDatas;
    public long impressions_interval;
    public long rewarded_video_ad_impressions_interval;
    public int check_google_rewarded_video_ad;
    public int direct_ad_error_count;
    public int check_previous_load_add_data;
    public int clear_data_count;
}
