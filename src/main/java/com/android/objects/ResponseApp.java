package com.android.objects;

import java.util.List;

/** Backend answer with the app settings, ad ids, more apps and update info. */
public class ResponseApp {
    /**
     * Field names follow the JSON keys of the backend answer, e.g. statuscode, add_data,
     * direct_position and meta_data.
     */
    public int statuscode;
    public int rotate_data;
    public int show_progress;
    public int direct_add;
    public int direct_add_progress;
    public int set_cancelable;
    public int add_data;
    public int photo_ideas;
    public String token;
    public String google_app_id;
    public String google_banner_id;
    public String google_interstitial_id;
    public String google_reward_video_id;
    public String facebook_banner_id;
    public String facebook_interstitial_id;
    public String facebook_native_id;
    public int interstitial_position;
    public int direct_position;
    public int rotate_position;
    public String category_id;
    /** A JSON string, parsed as MetaDataCategory. */
    public String meta_data;
    public List<MoreAppData> moreAppDatas;
    public int update_app;
    public int current_version_code;
    public String update_url;
}
