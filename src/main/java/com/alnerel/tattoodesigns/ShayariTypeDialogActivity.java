/*
 * Shows a dialog-sized list of shayari categories, routes a tap to the next screen and passes that
 * screen's chosen text back to its own caller. onCreate fills categories from the meta_data JSON
 * kept in preferences, appends a favourites entry and a custom entry, and only then hands the list
 * to the adapter. The favourites list and category screens are started with request code 319 and
 * the custom keyboard with 318, and onActivityResult turns either reply into a shayari_path result
 * and closes.
 */
package com.alnerel.tattoodesigns;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;

import com.android.objects.MetaDataCategory;
import com.android.objects.ShayariCategoryData;
import com.alnerel.tattoodesigns.aa.AppUtils;
import com.alnerel.tattoodesigns.aa.Logger;
import com.alnerel.tattoodesigns.ab.ShayariCategoryAdapter;
import com.google.gson.reflect.TypeToken;
import com.alnerel.tattoodesigns.z.AnalyticsTracker;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class ShayariTypeDialogActivity extends AdActivity {

    private String logTag = this.getClass().getSimpleName();
    private MetaDataCategory metaData;
    private Type metaType;
    private String metaJson;

    private ShayariCategoryAdapter adapter;
    private RecyclerView recyclerView;
    private ArrayList<ShayariCategoryData> categories = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shayari_category);
        // A transparent background and a full-width, content-height window make the activity look
        // like a dialog over the previous screen.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        AnalyticsTracker.trackScreen(getActivity(), "Edit TextView");
        // The categories must be filled before setUpCategoryList hands the list to the adapter.
        loadCategories();
        setUpCategoryList();
        if (AppUtils.isNetworkAvailable(getActivity())) {
            showDirectAd();
        }
    }

    private void setUpCategoryList() {
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        adapter = new ShayariCategoryAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        adapter.setItems(categories);

        adapter.setOnItemClickListener(new ShayariCategoryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                ShayariCategoryData shayariCategoryData = (ShayariCategoryData) view.getTag();
                if (shayariCategoryData != null) {
                    try {
                        Logger.logDebug(logTag, "shayariCategoryData.id:" + shayariCategoryData.id);
                        // The two special ids added in loadCategories open their own screens; any
                        // other id is treated as a parent and opens ShayariCategoryActivity with
                        // it.
                        switch (shayariCategoryData.id) {
                            case "-999": {

                                    Intent intent = new Intent(getActivity(), ShayariListActivity.class);
                                    // Only category_id is sent, so ShayariListActivity uses its
                                    // default parent for the favourites.
                                    intent.putExtra("category_id", shayariCategoryData.id);
                                    startActivityWithAd(getActivity(), intent,319 );

                            }
                            break;
                            case "-888":{

                                    Intent intent = new Intent(getActivity(), CustomKeyboardActivity.class);
                                startActivityWithAd(getActivity(), intent, 318);

                            }
                            break;
                            default: {

                                    Intent intent = new Intent(getActivity(), ShayariCategoryActivity.class);
                                    intent.putExtra("parent_id", shayariCategoryData.id);
                                startActivityWithAd(getActivity(), intent, 319);

                            }
                            break;
                        }
                    } catch (Exception ex) {
                        Logger.logError(ex);
                    }
                }
            }
        });

    }

    /**
     * Reads the stored JSON. A missing or empty preference leaves categories empty, without even
     * the two extra entries. Parsed categories are added first, so whenever the JSON is present
     * the favourites and custom entries sit at the end of the list, even if it holds no
     * categories.
     */
    private void loadCategories() {
        metaJson = AppUtils.getPreference(getActivity(), "meta_data", "");
        if (metaJson != null && metaJson.length() > 0) {
            Logger.logDebug(logTag, "response:" + metaJson);
            metaType = new TypeToken<MetaDataCategory>() {
            }.getType();
            metaData = new Gson().fromJson(metaJson, metaType);
            if (metaData != null && metaData.shayari_categoryDatas != null && !metaData.shayari_categoryDatas.isEmpty()) {
                Logger.logDebug(logTag, "shayari_categoryDatas:" + metaData.shayari_categoryDatas.size());
                categories.addAll(metaData.shayari_categoryDatas);
            }
            // extra entries: "-999" opens the favourites, "-888" the custom text keyboard
            ShayariCategoryData favouritesEntry = new ShayariCategoryData();
            favouritesEntry.id = "-999";
            favouritesEntry.name = getString(R.string.button_favourites);
            categories.add(favouritesEntry);
            ShayariCategoryData customEntry = new ShayariCategoryData();
            customEntry.id = "-888";
            customEntry.name = getString(R.string.button_custom);
            categories.add(customEntry);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            permissionHelper.dismissDialog();
        } catch (Exception ex) {
            Logger.logError(ex);
        }
        // Both launch paths that use 319 reply with shayari_path; a cancelled result or an empty
        // path leaves this dialog open.
        if (requestCode == 319) {
            if (resultCode == RESULT_OK && data != null && data.getExtras() != null
                    && data.getExtras().containsKey("shayari_path")) {
                String path = data.getStringExtra("shayari_path");
                if (path != null && path.length() != 0) {
                    try {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("shayari_path", path);
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    } catch (Exception ex) {
                        Logger.logWarning(ex);
                    }
                }
            }
        } else if (requestCode == 318) {
            if (resultCode == RESULT_OK && data != null && data.getExtras() != null
                    && data.getExtras().containsKey("edit_text_path")) {
                String path = data.getStringExtra("edit_text_path");
                if (path != null && path.length() != 0) {
                    try {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("shayari_path", path);
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    } catch (Exception ex) {
                        Logger.logWarning(ex);
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Drops the parsed data and detaches the adapter; the try keeps super.onDestroy running if
        // any step throws.
        try {
            metaJson = null;
            metaType = null;
            metaData = null;
            categories.clear();
            adapter.release();
            recyclerView.removeAllViewsInLayout();
            recyclerView.setAdapter(null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }
}
