/*
 * Lists the shayari of one category, or the stored favourites, and lets each one be shared,
 * copied, starred or picked. Loading starts in onCreate with LoadShayariTask, which fills
 * shayariDatas from the local CategoryDao. For a normal category that comes back empty,
 * requestShayari posts to the server, ShayariResponseHandler keeps the raw body in responseBody,
 * and its onFinish starts FetchShayariTask to parse it, save each item locally and mark
 * favourites. Both tasks fill shayariDatas in the background and hand it to the adapter through
 * showShayariList on the UI thread. Picking an item returns its plain text to the caller under
 * shayari_path and closes the screen.
 */
package com.alnerel.tattoodesigns;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.android.objects.ShayariData;
import com.android.objects.ShayariDataList;
import com.alnerel.tattoodesigns.aa.AppConfig;
import com.alnerel.tattoodesigns.aa.AppUtils;
import com.alnerel.tattoodesigns.aa.Logger;
import com.alnerel.tattoodesigns.aa.RequestCodes;
import com.alnerel.tattoodesigns.ab.ShayariAdapter;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.google.gson.reflect.TypeToken;
import com.alnerel.tattoodesigns.t.CategoryDao;
import com.alnerel.tattoodesigns.w.AdSettingsProvider;
import cz.msebera.android.httpclient.Header;
import com.alnerel.tattoodesigns.z.AnalyticsTracker;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class ShayariListActivity extends AdActivity {

    /**
     * Built on first use by showLoadingDialog and reused for every later load, so all loading
     * steps show and hide one shared dialog.
     */
    private Dialog progressDialog;
    private String logTag = this.getClass().getSimpleName();
    private CategoryDao dbHelper = new CategoryDao(getActivity());
    private TextView emptyView;
    private RecyclerView recyclerView;

    private AsyncHttpClient httpClient;
    /**
     * Raw server reply, written by ShayariResponseHandler.onSuccess and read later by
     * FetchShayariTask; null or empty means there is nothing to parse.
     */
    private String responseBody;
    private Type responseType;
    private ShayariDataList shayariDataList;
    private ShayariAdapter adapter;
    /**
     * The one list given to the adapter; the load tasks, the favourite toggle and showShayariList
     * all work on this same instance.
     */
    private ArrayList<ShayariData> shayariDatas = new ArrayList<>();

    /**
     * Both are read from the launching intent and are the keys used for local lookups, for saving
     * fetched items and for the server request.
     */
    private String parentId, categoryId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shayari_list);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        if (getIntent() != null && getIntent().getExtras() != null
                && getIntent().getExtras().containsKey("parent_id")) {
            parentId = getIntent().getExtras().getString("parent_id");
        } else {
            // Without a parent_id extra the screen falls back to a fixed default parent.
            parentId = "17";
        }

        if (getIntent() != null && getIntent().getExtras() != null
                && getIntent().getExtras().containsKey("category_id")) {
            categoryId = getIntent().getExtras().getString("category_id");
        } else {
            // finish only schedules the close, so the rest of onCreate still runs with categoryId
            // null; the null checks further down keep the favourites test from throwing.
            finish();
        }

        Logger.logDebug(logTag, "parent_id:" + parentId);
        Logger.logDebug(logTag, "category_id:" + categoryId);

        AnalyticsTracker.trackScreen(getActivity(), "Shayari List");
        emptyView = (TextView) findViewById(R.id.empty_view);
        emptyView.setVisibility(View.GONE);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        adapter = new ShayariAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new ShayariAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                // Each clickable view carries its item as its tag; a view without one is ignored.
                ShayariData shayariData = (ShayariData) view.getTag();
                if (shayariData != null) {
                    if (view.getId() == R.id.share_bt) {
                        copyAndShare(shayariData);
                    } else if (view.getId() == R.id.whatsapp_bt) {
                        if (AppUtils.isPackageInstalled(getActivity(), "com.whatsapp")) {
                            shareToWhatsApp(shayariData);
                        } else {
                            permissionHelper.showAlert(getActivity(), getString(R.string.message_whatsapp_not_installed));
                        }
                    } else if (view.getId() == R.id.favourite_bt) {
                        // Toggles the favourite: the flag on the item and the stored favourite
                        // change together, then the item is written back at its position and the
                        // whole list is re-sent to the adapter so the row redraws.
                        if (dbHelper.isFavourite(shayariData)) {
                            shayariData.is_favourite = false;
                            dbHelper.removeFavourite(shayariData);
                        } else {
                            shayariData.is_favourite = true;
                            dbHelper.addFavourite(shayariData);
                        }
                        shayariDatas.set(position, shayariData);
                        showShayariList();
                    } else if (view.getId() == R.id.copy_bt) {
                        try {
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("text", shayariData.title);
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(getApplicationContext(), "Text copied to clipboard.\nPlease use Long Press to paste it any where you want.", Toast.LENGTH_SHORT).show();
                        } catch (Exception ex) {
                            Logger.logWarning(ex);
                        }
                    } else if (view.getId() == R.id.card_view) {
                        // Picking the card runs the HTML title through emptyView, used here only
                        // as a scratch TextView, to get plain text, returns that text as the
                        // shayari_path result and closes.
                        try {
                            // From Android N fromHtml takes a mode flag, and legacy mode keeps the
                            // older parsing; earlier versions use the one-argument call.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                emptyView.setText(Html.fromHtml(shayariData.title, Html.FROM_HTML_MODE_LEGACY));
                            } else {
                                emptyView.setText(Html.fromHtml(shayariData.title));
                            }
                            Intent data = new Intent();
                            data.putExtra("shayari_path", emptyView.getText().toString());
                            setResult(RESULT_OK, data);
                            finish();
                        } catch (Exception ex) {
                            Logger.logError(ex);
                        }
                    } else if (view.getId() == R.id.word_tv) {
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                emptyView.setText(Html.fromHtml(shayariData.title, Html.FROM_HTML_MODE_LEGACY));
                            } else {
                                emptyView.setText(Html.fromHtml(shayariData.title));
                            }
                            Intent data = new Intent();
                            data.putExtra("shayari_path", emptyView.getText().toString());
                            setResult(RESULT_OK, data);
                            finish();
                        } catch (Exception ex) {
                            Logger.logError(ex);
                        }
                    }
                }
            }
        });

        // Ads are only requested when a network is available.
        if (AppUtils.isNetworkAvailable(getActivity())) {
            loadBanner();
            showDirectAd();
        }
        // Cleared before loading because LoadShayariTask appends with addAll.
        shayariDatas.clear();
        // "-999" is the favourites list
        if (categoryId != null && categoryId.equalsIgnoreCase("-999")) {
            // The message is set now, but emptyView stays hidden until showShayariList finds the
            // list empty.
            emptyView.setText(getString(R.string.message_shayari_favourites));
        } else {
            emptyView.setText(getString(R.string.message_shayari_category));
        }
        new LoadShayariTask().execute();
    }

    /**
     * Shows emptyView only when the list is null or empty and hides it otherwise, then gives the
     * current list to the adapter; the visibility checks only skip setting a state that is already
     * in place.
     */
    private void showShayariList() {
        try {
            if (shayariDatas != null && shayariDatas.size() > 0) {
                if (emptyView.getVisibility() == View.VISIBLE) {
                    emptyView.setVisibility(View.GONE);
                }
            } else {
                if (emptyView.getVisibility() == View.GONE) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
            adapter.setItems(shayariDatas);
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    /**
     * Without a network only an alert appears and nothing is copied. With one, the title goes to
     * the clipboard first, and a clipboard failure is only logged, so the share still goes ahead
     * with the title followed by the app link.
     */
    public void copyAndShare(ShayariData shayariData) {
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            permissionHelper.showAlert(getActivity(), getString(R.string.message_no_internet),
                    getString(R.string.message_ok), false);
        } else {
            try {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("text", shayariData.title);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getApplicationContext(), "Text Copied \nPlease use Long Press to Paste it any where you want.", Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                Logger.logWarning(ex);
            }
            String shareBody = shayariData.title + " From:\n" + AppConfig.appLink;
            shareText(shareBody, null);
        }
    }

    /**
     * The click handler has already checked that WhatsApp is installed; the body goes through
     * shareText limited to that package.
     */
    public void shareToWhatsApp(ShayariData shayariData) {
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            permissionHelper.showAlert(getActivity(), getString(R.string.message_no_internet),
                    getString(R.string.message_ok), false);
        } else {
            String shareBody = shayariData.title + "\n From : " + AppConfig.appLink;
            shareText(shareBody, "com.whatsapp");
        }
    }

    /**
     * Builds a plain-text ACTION_SEND with the app name as subject. A null or empty packageName
     * leaves the chooser open to every app; otherwise AppUtils narrows the intent to that package.
     * The chooser is started with RequestCodes.SHARE_ON so onActivityResult can show an ad on
     * return.
     */
    public void shareText(String shareBody, String packageName) {
        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                    getString(R.string.app_name));
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            if (packageName != null && packageName.length() != 0) {
                AppUtils.setIntentPackage(getActivity(), sharingIntent, packageName);
            }
            startActivityWithAd(getActivity(), Intent.createChooser(sharingIntent, "Share On..."), RequestCodes.SHARE_ON);
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    /**
     * When show is true it shows the shared progress dialog, building it once; when false it
     * dismisses it. Calling it with true repeatedly never stacks dialogs, because of the isShowing
     * check.
     */
    private void showLoadingDialog(boolean show) {
        if (show) {
            try {
                if (progressDialog == null) {
                    progressDialog = new Dialog(AppUtils.getContextWrapper(getActivity()));
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.progress_dialog_layout2);
                    progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    progressDialog.setCancelable(false);
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } catch (Exception ex) {
                Logger.logError(ex);
            }
        } else {
            try {
                // Hiding before the dialog was ever built does nothing.
                if (progressDialog != null) {
                    progressDialog.cancel();
                    progressDialog.hide();
                }
            } catch (Exception ex) {
                Logger.logError(ex);
            }
        }
    }

    /**
     * Fetches the category from the server when the local store had nothing. Any request still
     * running on the previous client is cancelled before a new client is built, so the latest
     * request is the one meant to fill responseBody. Without a network only the alert is shown and
     * the list stays as it is.
     */
    private void requestShayari() {
        if (AppUtils.isNetworkAvailable(getActivity())) {
            try {
                // The POST parameters are built from categoryId, and the URL comes from
                // AdSettingsProvider.
                RequestParams requestParams = AdSettingsProvider.buildParams(getActivity(), categoryId);

                if (httpClient != null) {
                    httpClient.cancelRequests(getActivity(), true);
                }
                httpClient = new AsyncHttpClient();
                AppUtils.configureRequester(getActivity(), httpClient, true);
                httpClient.post(getActivity(),
                        AdSettingsProvider.getShayariUrl(getActivity()),
                        requestParams, new ShayariResponseHandler());
            } catch (Exception ex) {
                Logger.logError(ex);
            }
        } else {
            permissionHelper.showAlert(getActivity(), getString(R.string.message_no_internet),
                    getString(R.string.message_ok), false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Returning from any launched screen clears the loading dialog and any alert still
            // showing.
            showLoadingDialog(false);
            permissionHelper.dismissDialog();
        } catch (Exception ex) {
            Logger.logError(ex);
        }
        if (requestCode == RequestCodes.SHARE_ON) {
            showDirectAd();
        }
    }

    @Override
    public void onDestroy() {
        // Cancels network work and drops references so that nothing calls back into this screen
        // once it is gone; the try keeps super.onDestroy running even if a step throws.
        try {
            if (httpClient != null) {
                httpClient.cancelRequests(getActivity(), true);
            }
            showLoadingDialog(false);
            responseBody = null;
            responseType = null;
            shayariDataList = null;
            adapter.release();
            recyclerView.removeAllViewsInLayout();
            recyclerView.setAdapter(null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Callbacks for the shayari request: onStart shows the loading dialog, then onSuccess or
     * onFailure runs, and onFinish comes last in either case.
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
                // The body is stored on the activity rather than parsed here. FetchShayariTask
                // parses it in the background after onFinish.
                ShayariListActivity.this.responseBody = new String(responseBody, "UTF-8");
                if (ShayariListActivity.this.responseBody.length() > 0) {
                    Logger.logDebug(logTag, "ShayariResponceHandler response:" + ShayariListActivity.this.responseBody);
                }
            } catch (Exception ex) {
                Logger.logError(ex);
            }
        }

        @Override
        public void onFinish() {
            super.onFinish();
            Logger.logDebug(logTag, "onFinish:Call");
            // onFinish follows both success and failure, so FetchShayariTask always runs; after a
            // failure responseBody is not set here, and the task skips parsing when it is null or
            // empty.
            new FetchShayariTask().execute();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                              Throwable error) {
            try {
                Logger.logDebug(logTag, "error:" + error.getMessage());
                // The dialog is hidden here, but the FetchShayariTask started from onFinish shows
                // it again until its own onPostExecute hides it.
                showLoadingDialog(false);
            } catch (Exception ex) {
                Logger.logError(ex);
            }
        }
    }

    /**
     * Parses responseBody off the UI thread, then hides the dialog and refreshes the list.
     */
    private class FetchShayariTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Logger.logDebug(logTag, "onPreExecute:Call");
            showLoadingDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Only a reply with statuscode 1 and a non-empty list replaces shayariDatas. For
                // example, a reply with statuscode 0 or an empty list leaves shayariDatas
                // untouched, so after an empty LoadShayariTask result it stays empty and
                // showShayariList shows the empty message.
                if (responseBody != null && responseBody.length() > 0) {
                    responseType = new TypeToken<ShayariDataList>() {
                    }.getType();
                    shayariDataList = new Gson().fromJson(responseBody, responseType);
                    if (shayariDataList != null && shayariDataList.statuscode == 1 && shayariDataList.shayariDatas != null && !shayariDataList.shayariDatas.isEmpty()) {
                        shayariDatas.clear();
                        for (int i = 0; i < shayariDataList.shayariDatas.size(); i++) {
                            // Each item is saved under this category and parent so the next visit
                            // finds it in LoadShayariTask; its favourite flag is then read back
                            // from the store before it is added.
                            dbHelper.saveShayari(shayariDataList.shayariDatas.get(i), categoryId, parentId);
                            shayariDataList.shayariDatas.get(i).is_favourite = dbHelper.isFavourite(shayariDataList.shayariDatas.get(i));
                            shayariDatas.add(shayariDataList.shayariDatas.get(i));
                        }
                    }
                }
            } catch (Exception ex) {
                Logger.logError(ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Logger.logDebug(logTag, "onPostExecute:Call");
            showLoadingDialog(false);
            showShayariList();
        }
    }

    /**
     * Fills shayariDatas from the local store on a background thread. Favourites come from
     * getFavouriteShayari; any other category is looked up by categoryId and parentId.
     */
    private class LoadShayariTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoadingDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Favourites are added without the per-item favourite lookup that the category
                // branch does.
                if (categoryId != null && categoryId.equalsIgnoreCase("-999")) {
                    shayariDatas.addAll(dbHelper.getFavouriteShayari());
                } else {
                    shayariDatas.addAll(dbHelper.getShayariByCategory(categoryId, parentId));
                    Logger.logDebug(logTag, "shayariDatas:" + shayariDatas.size());
                    if (shayariDatas.size() > 0) {
                        for (int i = 0; i < shayariDatas.size(); i++) {
                            shayariDatas.get(i).is_favourite = dbHelper.isFavourite(shayariDatas.get(i));
                        }
                    }
                }
            } catch (Exception ex) {
                Logger.logError(ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            showLoadingDialog(false);
            try {
                // For favourites an empty list is shown as it is and the server is never asked;
                // for other categories an empty local result calls requestShayari, whose handler
                // and FetchShayariTask take over the dialog and the list from here.
                if (categoryId != null && categoryId.equalsIgnoreCase("-999")) {
                    showShayariList();
                } else {
                    // nothing cached locally for this category: fetch it from the server
                    if (shayariDatas.size() > 0) {
                        showShayariList();
                    } else {
                        requestShayari();
                    }
                }
            } catch (Exception ex) {
                Logger.logError(ex);
            }
        }
    }
}
