package com.alnerel.tattoodesigns;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alnerel.tattoodesigns.aa.Logger;
import com.alnerel.tattoodesigns.adapters.BrushAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Shared part of the picker screens (tattoos, stickers, borders, backgrounds, textures, body
 * parts): a list of image thumbnails given as image-loader uris. A tap returns the tapped uri to
 * the caller under the screen's result key; Back returns nothing.
 */
abstract class ImagePickerActivity extends AdActivity {

    private final int titleRes;
    private final String resultKey;

    ImagePickerActivity(int titleRes, String resultKey) {
        this.titleRes = titleRes;
        this.resultKey = resultKey;
    }

    /** The uris to offer, in list order. */
    abstract ArrayList<String> items();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picker);
        ((TextView) findViewById(R.id.picker_title)).setText(titleRes);
        findViewById(R.id.picker_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // items() is called only once, at creation, so the list does not change while the screen
        // is open.
        ArrayList<String> uris = items();
        findViewById(R.id.picker_empty).setVisibility(uris.isEmpty() ? View.VISIBLE : View.GONE);

        BrushAdapter adapter = new BrushAdapter(ImageLoader.getInstance());
        adapter.setItems(uris);
        adapter.setOnItemClickListener(new BrushAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                // The uri is read from the tapped view's tag, not looked up by position.
                setResult(RESULT_OK, new Intent().putExtra(resultKey, (String) view.getTag()));
                finish();
            }
        });
        RecyclerView list = (RecyclerView) findViewById(R.id.picker_list);
        list.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        list.setAdapter(adapter);
    }

    /** The files of an assets folder as "assets://folder/file" uris, sorted by name. */
    ArrayList<String> assetUris(String folder) {
        ArrayList<String> uris = new ArrayList<>();
        try {
            // An IOException is logged and leaves the list empty, which shows the empty view.
            String[] names = getAssets().list(folder);
            // Sorting fixes the order regardless of the order list() returns.
            Arrays.sort(names);
            for (String name : names) {
                uris.add("assets://" + folder + "/" + name);
            }
        } catch (IOException e) {
            Logger.error(e);
        }
        return uris;
    }
}
