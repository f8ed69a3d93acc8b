/*
 * Lists the categories under a parent id from the "parent_id" extra, reading them from local
 * storage first and asking the server only when nothing is stored. CategoriesLoadTask fills the
 * shared categories list from CategoryDao; if it stays empty, requestCategories posts to the
 * server, ShayariResponseHandler keeps the raw body in responseBody, and its onFinish starts
 * ResponseParseTask, which parses it with Gson, saves each category and refills the list before
 * showCategories hands it to the adapter. Tapping a category opens ShayariListActivity with
 * request code 319, and a "shayari_path" it returns is passed on to this screen's caller. One
 * loading dialog is shown and hidden around each async step.
 */
package com.alnerel.tattoodesigns;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.objects.ShayariCategoryData;
import com.android.objects.ShayariCategoryDataList;
import com.alnerel.tattoodesigns.aa.AppUtils;
import com.alnerel.tattoodesigns.aa.Logger;
import com.alnerel.tattoodesigns.ab.ShayariCategoryAdapter;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cz.msebera.android.httpclient.Header;
import com.alnerel.tattoodesigns.t.CategoryDao;
import com.alnerel.tattoodesigns.w.AdSettingsProvider;
import com.alnerel.tattoodesigns.z.AnalyticsTracker;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class ShayariCategoryActivity extends AdActivity {
    private String logTag = getClass().getSimpleName();

    private AsyncHttpClient shayariRequest;
    /**
     * Created when the activity object is constructed, before onCreate runs.
     */
    private CategoryDao categoryDao = new CategoryDao(getActivity());

    private Dialog loadingDialog;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private ShayariCategoryAdapter adapter;

    /**
     * Shared between the background tasks and the UI thread: the doInBackground methods write it
     * and the onPostExecute methods read it, so it must not be replaced while a task runs.
     */
    private ArrayList<ShayariCategoryData> categories = new ArrayList<>();
    private ShayariCategoryDataList categoryList;
    private String responseBody;
    private Type responseType;

    private String parentId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.shayari_category_view);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        // parentId scopes the local lookup, the server request and the categories saved from a
        // response, and is passed on to the list screen.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("parent_id")) {
            parentId = getIntent().getExtras().getString("parent_id");
        } else {
            finish();
        }

        AnalyticsTracker.trackScreen(getActivity(), "Shayari Category");
        emptyView = (TextView)findViewById(R.id.empty_view);
        emptyView.setVisibility(View.GONE);

        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        adapter = new ShayariCategoryAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new ShayariCategoryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                // The adapter stores each row's category in the view tag; a row without one does
                // nothing when tapped.
                ShayariCategoryData categoryData = (ShayariCategoryData) view.getTag();
                if(categoryData != null) {
                    if (!AppUtils.isOnline(getActivity())) {
                        permissionHelper.showDialog(getActivity(), getString(R.string.perm_not_granted), getString(R.string.internet_msg), false);
                    } else {
                        try {
                            Intent resultIntent = new Intent(getActivity(), ShayariListActivity.class);
                            resultIntent.putExtra("category_id", categoryData.id);
                            resultIntent.putExtra("parent_id", parentId);
                            // 319 is the code onActivityResult checks to pick up a chosen
                            // "shayari_path".
                            startActivityWithAd(getActivity(), resultIntent, 319);
                        } catch (Exception e){
                            Logger.logError(e);
                        }
                    }
                }
            }
        });

        if(AppUtils.isOnline(getActivity())) {
            loadBanner();
            showDirectAd();
        }
        try {
            // Cleared first because CategoriesLoadTask appends with addAll instead of replacing
            // the list.
            categories.clear();
            new CategoriesLoadTask().execute();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    // Shows or hides the loading dialog
    private void showLoadingDialog(boolean show) {
        try {
            if(show) {
                if (loadingDialog == null) {
                    loadingDialog = new Dialog(AppUtils.getThemedContext(getActivity()));
                    loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    loadingDialog.setContentView(R.layout.progress_dialog);
                    loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    loadingDialog.setCancelable(false);
                }
                if (!loadingDialog.isShowing()) {
                    loadingDialog.show();
                }
            } else {
                if(loadingDialog != null) {
                    loadingDialog.cancel();
                    loadingDialog.hide();
                }
            }
        } catch (Exception e){
            try {
                Logger.logError(e);
            } catch (Exception ex){
                Logger.logError(ex);
            }
        }
    }

    // Requests the categories of the parent from the server
    private void requestCategories() {
        if (AppUtils.isOnline(getActivity())) {
            try {
                RequestParams requestParams = AdSettingsProvider.getRequestParams(getActivity(), parentId);
                // Any earlier request is cancelled before the client is replaced, so only one
                // response handler at a time writes responseBody.
                if (shayariRequest != null) {
                    shayariRequest.cancelRequests(getActivity(), true);
                }
                shayariRequest = new AsyncHttpClient();
                AppUtils.setupAdRequester(getActivity(), shayariRequest, true);
                shayariRequest.post(getActivity(), AdSettingsProvider.getShayariCategoriesUrl(getActivity()), requestParams, new ShayariResponseHandler());
            } catch (Exception e){
                Logger.logError(e);
            }
        } else {
            permissionHelper.showDialog(getActivity(), getString(R.string.perm_not_granted), getString(R.string.internet_msg), false);
        }
    }

    // Shows the categories, or the empty view when there are none
    private void showCategories() {

        // The empty view changes only when it is in the opposite state, and the adapter gets the
        // list either way, so an empty result also clears old rows.
        if(categories != null && categories.size() > 0) {
            if(emptyView.getVisibility() == View.VISIBLE) {
                emptyView.setVisibility(View.GONE);
            }
        } else {
            if(emptyView.getVisibility() == View.GONE) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
        adapter.setData(categories);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            showLoadingDialog(false);
            permissionHelper.reset();
        } catch (Exception e){
            Logger.logError(e);
        }
        // Only a successful return from the list screen counts; a missing or empty "shayari_path"
        // leaves this screen open.
        if(requestCode == 319 && resultCode == RESULT_OK) {
            if(data != null && data.getExtras() != null && data.getExtras().containsKey("shayari_path")) {
                String shayariPath = data.getStringExtra("shayari_path");
                if (shayariPath == null || shayariPath.length() == 0) {
                    return;
                }
                try {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("shayari_path", shayariPath);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                } catch (Exception e){
                    Logger.logException(e);
                }
            }
        }
    }

    /**
     * onStart shows the dialog, onSuccess stores the decoded body, and onFinish, which runs after
     * success or failure, starts the parse.
     */
    private class ShayariResponseHandler extends AsyncHttpResponseHandler {

        @Override
        public void onStart() {
            super.onStart();
            showLoadingDialog(true);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {
                // The bytes are decoded as UTF-8 into the activity field that ResponseParseTask
                // reads later.
                ShayariCategoryActivity.this.responseBody =  new String(responseBody, "UTF-8");
                if (ShayariCategoryActivity.this.responseBody.length() > 0) {
                    Logger.logDebug(logTag, "ShayariResponceHandler response:" + ShayariCategoryActivity.this.responseBody);
                }
            } catch(Exception e){
                Logger.logError(e);
            }
        }

        @Override
        public void onFinish() {
            super.onFinish();
            // Also runs after a failure; responseBody then keeps its earlier value, which is null
            // on the first request, so the parse adds nothing and showCategories shows the empty
            // view.
            new ResponseParseTask().execute();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            try {
                Logger.logDebug(logTag, "error:" + error.getMessage());
                showLoadingDialog(false);
            } catch (Exception e){
                Logger.logError(e);
            }
        }

    }

    private class ResponseParseTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoadingDialog(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                if(responseBody != null && responseBody.length() > 0) {
                    Logger.logDebug(logTag, "response:" + responseBody);
                    responseType = new TypeToken<ShayariCategoryDataList>() {}.getType();
                    categoryList = new Gson().fromJson(responseBody, responseType);

                    // The list is replaced only when the status code is 1 and the response has at
                    // least one category; any other reply leaves it as it was.
                    if(categoryList != null && categoryList.statuscode == 1 && categoryList.shayariCategoryDatas != null && !categoryList.shayariCategoryDatas.isEmpty()) {
                        categories.clear();
                        for(int i=0; i<categoryList.shayariCategoryDatas.size(); i++){
                            // Each category is saved under parentId so the next CategoriesLoadTask
                            // finds it locally and skips the server.
                            categoryDao.saveCategory(categoryList.shayariCategoryDatas.get(i), parentId);
                            categories.add(categoryList.shayariCategoryDatas.get(i));
                        }
                    }
                }
            } catch (Exception e){
                Logger.logError(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            showLoadingDialog(false);
            showCategories();
        }
    }

    private class CategoriesLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoadingDialog(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Appends the stored categories for parentId; a failure is logged and leaves the
                // list empty, which sends the flow to the server.
                categories.addAll(categoryDao.getCategories(parentId));
            } catch (Exception e){
                Logger.logError(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            showLoadingDialog(false);
            // Fall back to the server when nothing is stored locally
            if(categories.size() > 0) {
                showCategories();
            } else {
                requestCategories();
            }
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Cancelling here stops a late response from starting ResponseParseTask after the
            // screen is gone.
            if (shayariRequest != null) {
                shayariRequest.cancelRequests(getActivity(), true);
            }
            showLoadingDialog(false);
            responseBody = null;
            responseType = null;
            categoryList = null;
            categories.clear();

            // The adapter is cleared and detached from the RecyclerView; the whole cleanup is in
            // one try, so a failure still reaches super.onDestroy.
            adapter.clear();
            recyclerView.removeAllViewsInLayout();
            recyclerView.setAdapter(null);
        } catch (Exception e){
            e.printStackTrace();
        }
        super.onDestroy();
    }

}
