/*
 * Runs the app's start screen. On creation it records screen and install-source details, clears
 * stale caches and wires the home buttons, then half a second later starts a start-up chain:
 * initRunnable sets up ads, TokenRegistrationTask fetches a push token, and the chain either
 * reuses cached remote settings or requests fresh ones. parseResponseAppData and saveAdSettings
 * store those settings in preferences, and the stored values drive the ideas button, the
 * promoted-apps strip, an update prompt and rewarded video loading. After a storage permission
 * check, the home buttons lead through camera or gallery capture into CropActivity and then
 * MainActivity, and onActivityResult routes each step's answer by request code. A preference
 * counter decides when a rate prompt appears after the user returns from later screens.
 */
package com.alnerel.tattoodesigns;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.objects.MetaDataCategory;
import com.android.objects.MoreAppData;
import com.android.objects.ResponseApp;
import com.alnerel.tattoodesigns.aa.AppConfig;
import com.alnerel.tattoodesigns.aa.AppUtils;
import com.alnerel.tattoodesigns.aa.CrashHandler;
import com.alnerel.tattoodesigns.aa.DoubleBackGuard;
import com.alnerel.tattoodesigns.aa.Logger;
import com.alnerel.tattoodesigns.aa.RequestCodes;
import com.alnerel.tattoodesigns.aa.UriPathResolver;
import com.alnerel.tattoodesigns.ab.MoreAppsAdapter;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import cz.msebera.android.httpclient.Header;
import com.alnerel.tattoodesigns.t.CategoryDao;
import com.alnerel.tattoodesigns.w.AdSettingsProvider;
import com.alnerel.tattoodesigns.z.AnalyticsTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The handler posts two runnables, initRunnable and rateUsRunnable. Button taps, the update prompt
 * and onDestroy remove both, so neither fires over another screen or a closed window.
 */
public class SplashActivity extends AdActivity {

    private String logTag = "SplashActivity";

    /**
     * All home buttons share buttonClickListener, which tells them apart by comparing view
     * references, so every field must be assigned from the layout before its listener is attached.
     */
    private TextView cameraButton, bodyPartsButton, albumButton, ideasButton;
    private ImageView rateUsButton, shareButton, feedbackButton;
    /**
     * Hidden and shown only by loadRewardedVideoAd and its listener, so it is visible only while a
     * rewarded video is loaded.
     */
    private ImageView rewardVideoButton;

    /**
     * Built once by showLoadingDialog and then reused, so repeated show and hide calls never stack
     * several progress windows.
     */
    private Dialog loadingDialog;
    /**
     * Holds whichever prompt is currently open, either the rate prompt or the rewarded-video
     * prompt. dismissRateDialog closes it before either prompt is built again.
     */
    private AlertDialog rateDialog;

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, and that exception
     * is mapped to false. It is used only by the one-time source report in onCreate.
     */
    private boolean isPlayStoreInstalled() {
        final PackageManager packageManager = getPackageManager();
        boolean app_installed;
        try {
            packageManager.getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        Logger.debug("checkPlayServices", "app_installed:" + app_installed);
        return app_installed;
    }

    /**
     * Same lookup as isPlayStoreInstalled, run for a second store package. Its result only adds a
     * source entry in the one-time report in onCreate.
     */
    private boolean isIndiaAppInstalled() {
        final PackageManager packageManager = getPackageManager();
        boolean app_installed;
        try {
            packageManager.getPackageInfo("com.mobile.indiapp", PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        Logger.debug("checkPlayServices", "app_installed:" + app_installed);
        return app_installed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The ad SDK setup is wrapped so that a failure is only logged and the screen still loads.
        // The SDK's own splash ad is turned off right after initialisation.
        try {
            StartAppSDK.init(getActivity(), "YOUR_STARTAPP_DEVELOPER_ID", "YOUR_STARTAPP_APP_ID", false);
            StartAppAd.disableSplash();
        } catch (Exception e) {
            Logger.trackException(getActivity(), "StartAppSDK SplashActivity Init", e);
        }

        setContentView(R.layout.activity_splash);

        // Analytics is initialised before the crash handler and the source report below, since
        // both may send events through AnalyticsTracker.
        AnalyticsTracker.init(getActivity());

        // Replaces the default uncaught-exception handler for every thread in the process, not
        // only for this screen.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getActivity()));

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        try {

            // Stores text such as " (1080 X 1920 Dpi-480)" under screen_information. A failure
            // while reading the display skips only this step.
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int widthPixels = displayMetrics.widthPixels;
            int heightPixels = displayMetrics.heightPixels;
            int dpi = displayMetrics.densityDpi;

            String screenInfo = " (" + widthPixels + " X " + heightPixels + " Dpi-" + dpi + ")";

            AppUtils.putString(getActivity(), "screen_information", screenInfo);
        } catch (Exception e) {
            Logger.logException(e);
        }

        // The nine_apps flag is written before the checks, so the install-source report runs once
        // per install. When both store packages are present, both sources are tracked.
        if (!AppUtils.getBoolean(getActivity(), "nine_apps", Boolean.FALSE)) {
            AppUtils.putBoolean(getActivity(), "nine_apps", Boolean.TRUE);

            if (isIndiaAppInstalled()) {
                AnalyticsTracker.trackSource(getActivity(), "9 Apps");
            }

            if (isPlayStoreInstalled()) {
                AnalyticsTracker.trackSource(getActivity(), "Play Store");
            }
        }

        // Runs before initImageLoader, because clearCachesIfStale fetches the image loader
        // singleton on its own.
        clearCachesIfStale();

        // Must run before the adapter below is created, because MoreAppsAdapter receives whatever
        // imageLoader holds at that moment.
        initImageLoader();

        cameraButton = (TextView) findViewById(R.id.camera_button);
        bodyPartsButton = (TextView) findViewById(R.id.body_parts_button);
        albumButton = (TextView) findViewById(R.id.album_button);
        ideasButton = (TextView) findViewById(R.id.ideas_button);
        rateUsButton = (ImageView) findViewById(R.id.rate_us_btn);
        shareButton = (ImageView) findViewById(R.id.share_btn);
        feedbackButton = (ImageView) findViewById(R.id.feedback_btn);

        cameraButton.setOnClickListener(buttonClickListener);
        bodyPartsButton.setOnClickListener(buttonClickListener);
        albumButton.setOnClickListener(buttonClickListener);
        ideasButton.setOnClickListener(buttonClickListener);
        rateUsButton.setOnClickListener(buttonClickListener);
        shareButton.setOnClickListener(buttonClickListener);
        feedbackButton.setOnClickListener(buttonClickListener);

        rewardVideoButton = (ImageView) findViewById(R.id.reward_ad_button);
        rewardVideoButton.setOnClickListener(buttonClickListener);

        // The promoted-apps strip stays hidden until parseResponseAppData finds at least one app
        // that is neither this app nor already installed.
        moreAppsLayout = (ImageView) findViewById(R.id.more_apps_layout);
        moreAppsLayout.setVisibility(View.GONE);
        moreAppsList = (RecyclerView) findViewById(R.id.more_apps_list);
        moreAppsList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        moreAppsAdapter = new MoreAppsAdapter(imageLoader);
        moreAppsList.setAdapter(moreAppsAdapter);

        moreAppsAdapter.setOnAppClickListener(new MoreAppsAdapter.OnAppClickListener() {
            @Override
            public void onAppClick(int position, View view) {
                // Each item view carries its MoreAppData as a tag, and a view without one is
                // ignored. Offline taps show the no-network alert instead of opening the store
                // listing.
                MoreAppData moreAppData = (MoreAppData) view.getTag();
                if (moreAppData != null) {
                    if (!AppUtils.isNetworkAvailable(getActivity())) {
                        permissionHelper.showAlert(getActivity(), getString(R.string.perm_fail_no_net), getString(R.string.permission_access_network_state), false);
                    } else {
                        try {
                            AnalyticsTracker.trackEvent(getActivity(), "Google Play Store", "Splash", moreAppData.package_name);
                            AppConfig.openPlayStore(getActivity(), moreAppData.package_name);
                        } catch (Exception e) {
                            Logger.logException(e);
                        }
                    }
                }
            }
        });

        // Removing before posting leaves only one pending start-up run. The 500 ms delay lets the
        // layout draw first, and a home-button tap before then cancels the run.
        handler.removeCallbacks(initRunnable);
        handler.postDelayed(initRunnable, 500);
    }

    /**
     * imageLoader stays null if the loader throws. MoreAppsAdapter is built with whatever value
     * this leaves.
     */
    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Without storage permission it asks with PERMISSION_CAMERA, and onRequestPermissionsResult
     * calls this method again once the permission is held. Otherwise it goes straight to the
     * capture.
     */
    public void openCamera() {
        if (!hasStoragePermissions()) {
            requestStoragePermission(RequestCodes.PERMISSION_CAMERA);
        } else {
            try {
                startCameraCapture();
            } catch (Exception e) {
                Logger.reportException(e);
            }
        }
    }

    /**
     * The body gallery opens only if four things hold: stored meta data is non-empty, the device
     * is online, meta data has a non-null body_parts key, and the parsed list is non-empty. In
     * every other case the generic image picker opens instead.
     */
    public void openBodyParts() {
        if (!hasStoragePermissions()) {
            requestStoragePermission(RequestCodes.PERMISSION_BODY_PARTS);
        } else {
            if (AppUtils.getString(getActivity(), "meta_data", "").length() != 0) {
                if (AppUtils.isNetworkAvailable(getActivity())) {
                    String metaData = AppUtils.getString(getActivity(), "meta_data", "");
                    Logger.debug(logTag, "meta_data:" + metaData);
                    try {
                        JSONObject jsonObject = new JSONObject(metaData);
                        if (!jsonObject.isNull("body_parts")) {
                            Type type = new TypeToken<MetaDataCategory>() {
                            }.getType();
                            // The whole meta_data string is parsed as MetaDataCategory, and the
                            // body gallery's answer returns under request code 314. A parse
                            // failure is reported and then nothing opens at all, neither gallery
                            // nor picker.
                            MetaDataCategory parsedMetaData = new Gson().fromJson(metaData, type);
                            if (parsedMetaData != null && parsedMetaData.bodyPartsDatas != null && !parsedMetaData.bodyPartsDatas.isEmpty()) {
                                Intent intent = new Intent(getActivity(), BodyGalleryActivity.class);
                                startActivityWithAd(getActivity(), intent, 314);
                            } else {
                                pickImageFromGallery();
                            }
                        } else {
                            pickImageFromGallery();
                        }
                    } catch (Exception e) {
                        Logger.reportException(e);
                    }

                } else {
                    pickImageFromGallery();
                }

            } else {
                pickImageFromGallery();
            }
        }
    }

    /**
     * Same permission gate as openCamera, using its own request code so the permission callback
     * resumes the album and not another action. The album's return counts toward the rate prompt
     * in onActivityResult.
     */
    public void openAlbum() {
        if (!hasStoragePermissions()) {
            requestStoragePermission(RequestCodes.PERMISSION_ALBUM);
        } else {
            try {
                Intent intent = new Intent(getActivity(), MyAlbumActivity.class);
                startActivityWithAd(getActivity(), intent, RequestCodes.MY_ALBUM_REQUEST);
            } catch (Exception e) {
                Logger.reportException(e);
            }
        }
    }

    /**
     * Its result returns under MY_IDEAS_REQUEST carrying crop_path and image_path, which
     * onActivityResult forwards to MainActivity just like a crop result.
     */
    public void openIdeas() {
        if (!hasStoragePermissions()) {
            requestStoragePermission(RequestCodes.PERMISSION_IDEAS);
        } else {
            try {
                Intent intent = new Intent(getActivity(), MyIdeasActivity.class);
                startActivityWithAd(getActivity(), intent, RequestCodes.MY_IDEAS_REQUEST);
            } catch (Exception e) {
                Logger.reportException(e);
            }
        }
    }

    /**
     * grantResults is ignored and the permission state is checked again directly. When the
     * permission is still missing nothing happens, so the user must tap again to be asked again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == RequestCodes.PERMISSION_ALBUM) {
            if (hasStoragePermissions()) {
                openAlbum();
            }
        } else if (requestCode == RequestCodes.PERMISSION_IDEAS) {
            if (hasStoragePermissions()) {
                openIdeas();
            }
        } else if (requestCode == RequestCodes.PERMISSION_BODY_PARTS) {
            if (hasStoragePermissions()) {
                openBodyParts();
            }
        } else if (requestCode == RequestCodes.PERMISSION_CAMERA) {
            if (hasStoragePermissions()) {
                openCamera();
            }
        }
    }

    /**
     * Wipes the category table and all image caches once the last clear is older than the stored
     * limit in days. It runs once per onCreate.
     */
    public void clearCachesIfStale() {

        CategoryDao categoryDao;

        // Both dates are kept as dd-MM-yyyy text and converted to yyyy-MM-dd before the days are
        // counted. A missing stamp falls back to a fixed early default date.
        String last_update = AppUtils.getString(getApplicationContext(), "last_user_update", "01-01-2016");
        String current_update = AppUtils.formatDate(new Date().getTime(), "dd-MM-yyyy");
        int day_different = AppUtils.getDaysBetween(AppUtils.convertDateFormat(last_update, "dd-MM-yyyy", "yyyy-MM-dd"), AppUtils.convertDateFormat(current_update, "dd-MM-yyyy", "yyyy-MM-dd"));

        Logger.debug(logTag, "last_update:" + last_update);
        Logger.debug(logTag, "current_update:" + current_update);
        Logger.debug(logTag, "day_different:" + day_different);

        // Example: a stamp eight days old with the default limit of 7 gives 8 > 7, so everything
        // is wiped; a stamp exactly 7 days old does not clear. saveAdSettings may replace the
        // limit from clear_data_count.
        if (day_different > AppUtils.getInt(getActivity(), "clear_data_count", 7)) {
            try {
                categoryDao = new CategoryDao(getActivity());
                categoryDao.deleteAll();

                ImageLoader imageLoader = ImageLoader.getInstance();
                if (imageLoader != null) {
                    imageLoader.clearMemoryCache();
                    imageLoader.clearDiskCache();
                    imageLoader.clearDiscCache();

                    // The new stamp is written only after the image caches are cleared. If the
                    // loader is null or any step throws, the next launch tries the clear again.
                    AppUtils.putString(getApplicationContext(), "last_user_update", AppUtils.formatDate(new Date().getTime(), "dd-MM-yyyy"));
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }

    /**
     * Counts one qualifying return and schedules a check one second later. The rateus_count states
     * are: -99 for never written, -1 for already rated (which stops prompts for good), and 0 or
     * more as a count of returns.
     */
    public void scheduleRateUsCheck() {

        try {

            // A stored -1 skips everything. The unset state -99 is not incremented, so
            // rateUsRunnable shows the prompt on the first qualifying return. Example: from 0,
            // three returns store 1, 2, then 3, and the third check shows the prompt.
            if (AppUtils.getInt(getActivity(), "rateus_count", -99) != -1) {

                if (AppUtils.getInt(getActivity(), "rateus_count", -99) != -99) {
                    int dialog_count = AppUtils.getInt(getActivity(), "rateus_count", 0);
                    AppUtils.putInt(getActivity(), "rateus_count", dialog_count + 1);
                }
                handler.removeCallbacks(rateUsRunnable);
                handler.postDelayed(rateUsRunnable, 1000);
            }

        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Reads the counter again when it fires, because the user may have rated in the meantime. -99
     * shows the prompt at once, -1 never does, a count of 3 or more does, and 0 to 2 wait.
     */
    Runnable rateUsRunnable = new Runnable() {
        public void run() {
            if (AppUtils.getInt(getActivity(), "rateus_count", -99) != -1) {
                if (AppUtils.getInt(getActivity(), "rateus_count", -99) == -99) {
                    showRateUsDialog();
                } else if (AppUtils.getInt(getActivity(), "rateus_count", -99) >= 3) {
                    showRateUsDialog();
                }
            }
        }
    };

    /**
     * Resets the counter to 0 as soon as the prompt is shown, so after a "no thanks" the next
     * prompt needs three more qualifying returns.
     */
    public void showRateUsDialog() {
        try {
            dismissRateDialog();

            AppUtils.putInt(getActivity(), "rateus_count", 0);

            String title = String.format(getString(R.string.rating_message_1), "" + getString(R.string.app_short_name));
            String message = String.format(getString(R.string.rating_message_3), "" + getString(R.string.app_short_name));

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AppUtils.getDialogContext(getActivity()));
            alertDialogBuilder.setTitle(title);
            alertDialogBuilder.setMessage(message);
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton(R.string.rate_us_lable,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }

                                AnalyticsTracker.trackEvent(getActivity(), "Google Play Store", "Dashboard", getString(R.string.rate_us_lable) + " Dialog");

                                // Storing -1 before opening the store listing makes both
                                // scheduleRateUsCheck and rateUsRunnable stop prompting
                                // permanently.
                                AppUtils.putInt(getActivity(), "rateus_count", -1);
                                AppConfig.openRateApp(getActivity());
                            } catch (Exception e) {
                                Logger.logException(e);
                            }
                        }
                    });

            alertDialogBuilder.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        AppUtils.putInt(getActivity(), "rateus_count", 0);
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }
            });

            // Dismiss and cancel reset the counter to 0 unless the positive button has just stored
            // -1. That -1 must survive the dismiss that always follows a button tap.
            alertDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (AppUtils.getInt(getActivity(), "rateus_count", 0) != -1) {
                        AppUtils.putInt(getActivity(), "rateus_count", 0);
                    }
                }
            });
            alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (AppUtils.getInt(getActivity(), "rateus_count", 0) != -1) {
                        AppUtils.putInt(getActivity(), "rateus_count", 0);
                    }
                }
            });

            rateDialog = alertDialogBuilder.create();
            rateDialog.show();

            // The dialog buttons exist only after show(), so they can be coloured only after this
            // call.
            rateDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.holo_blue));
            rateDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_gray));
        } catch (Exception e) {
            Logger.reportException(e);
        }
    }

    /**
     * The progress dialog shown here is hidden when a result returns in onActivityResult, or at once
     * when the camera cannot be started. The capture result arrives under request code 191.
     */
    public void startCameraCapture() {
        try {
            showLoadingDialog(true);

            // EXTRA_FINISH_ON_COMPLETION asks the camera to close after one shot. The photo is
            // written to tempImageFile through EXTRA_OUTPUT, and onActivityResult reads it from
            // there.
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.putExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION, true);

            // Kept in a field rather than a local so the path is still known when the capture
            // result comes back in onActivityResult.
            tempImageFile = AppUtils.createImageFile();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // File URIs can no longer be shared with other apps from API 24, so use the FileProvider
                Logger.debug(logTag, "SDK >= N 24");
                Uri imageFileUri = FileProvider.getUriForFile(getApplicationContext(),
                        getApplicationContext().getPackageName() + ".provider",
                        tempImageFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
            } else {
                Logger.debug(logTag, "SDK: " + Build.VERSION.SDK_INT);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempImageFile));
            }
            startActivityForResult(intent, 191);
        } catch (Exception e) {
            showLoadingDialog(false);
            Logger.reportException(e);
        }
    }

    /**
     * Opens any picker that returns image content, under request code 292. The loading dialog
     * stays up until onActivityResult hides it, or is hidden at once if no picker can start.
     */
    public void pickImageFromGallery() {
        try {
            showLoadingDialog(true);
            Intent dialogsIntent = new Intent();
            dialogsIntent.setType("image/*");
            dialogsIntent.setAction(Intent.ACTION_GET_CONTENT);
            dialogsIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivityForResult(dialogsIntent, 292);
        } catch (Exception e) {
            showLoadingDialog(false);
            Logger.reportException(e);
        }
    }

    /**
     * Gives CropActivity only the absolute path, under request code 393. A null or missing file
     * shows the no-image message instead, which covers a gallery pick whose Uri did not resolve to
     * a path.
     */
    public void openCropActivity() {
        if (tempImageFile != null && tempImageFile.exists()) {
            String image_path = tempImageFile.getAbsolutePath();
            Logger.debug(logTag, "file_path::" + image_path);
            Intent intent = new Intent(getActivity(), CropActivity.class);
            intent.putExtra("image_uri", image_path);
            startActivityWithAd(getActivity(), intent, 393);
        } else {
            permissionHelper.showMessage(getActivity(), getString(R.string.perm_fail_no_image));
        }
    }

    /**
     * Passes the original and cropped paths under 9824. Returning from MainActivity is one of the
     * two events that count toward the rate prompt.
     */
    private void openMainActivity(String full_path, String crop_full_path) {
        if (!hasStoragePermissions()) {
            requestStoragePermission(RequestCodes.PERMISSION_MAIN);
        } else {
            try {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.putExtra("image_path", full_path);
                intent.putExtra("crop_path", crop_full_path);
                startActivityWithAd(getActivity(), intent, 9824);
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result, including a cancel, first hides the loading dialog and the permission
        // alert, because the camera and gallery launches left the dialog up.
        try {
            showLoadingDialog(false);
            permissionHelper.dismiss();
        } catch (Exception e) {
            Logger.logException(e);
        }

        // Returning from MainActivity or the album while online counts toward the rate prompt. It
        // also loads a rewarded video when none is ready and saved meta data has enabled it.
        if (requestCode == 9824 || requestCode == RequestCodes.MY_ALBUM_REQUEST) {

            if (AppUtils.isNetworkAvailable(getActivity())) {
                scheduleRateUsCheck();

                if (AppUtils.getBoolean(getActivity(), "check_google_rewarded_video_ad", Boolean.FALSE)) {
                    if (AppUtils.getString(getActivity(), "google_reward_video_id", "ca-app-pub-0000000000000000/0000000003").length() != 0) {
                        if (!isRewardedVideoLoaded()) {
                            loadRewardedVideoAd();
                        }
                    }
                }
            }
        } else if (requestCode == 222) {
            // Result 222 re-runs the start-up chain after one second. Removing first keeps a
            // single pending run.
            handler.removeCallbacks(initRunnable);
            handler.postDelayed(initRunnable, 1000);
        } else if (requestCode == 191) {
            if (resultCode == RESULT_OK) {
                // When the expected file was not written but the camera returned a content Uri,
                // that Uri is resolved to a file path and replaces tempImageFile. Otherwise the
                // file prepared before launch is cropped.
                if ((tempImageFile == null || !tempImageFile.exists()) && data != null && data.getData() != null) {
                    Uri fileUri = data.getData();
                    Logger.debug(logTag, "fileUri Temp : " + fileUri.getPath());

                    String selectedImagePath = UriPathResolver.getPath(getActivity(), fileUri);
                    if (selectedImagePath != null && selectedImagePath.length() != 0) {
                        tempImageFile = new File(selectedImagePath);
                        Logger.debug(logTag, "fileUri : " + tempImageFile.getAbsolutePath());
                    }
                }

                openCropActivity();
            }
        } else if (requestCode == 292) {
            if (resultCode == RESULT_OK) {
                // Cleared first so that a file left from an earlier camera capture is never
                // cropped when the picked Uri cannot be resolved to a path.
                tempImageFile = null;

                if (data != null && data.getData() != null) {
                    Uri tmp_fileUri = data.getData();
                    Logger.debug(logTag, "tmp_fileUri : " + tmp_fileUri.getPath());
                    String selectedImagePath = UriPathResolver.getPath(getActivity(), tmp_fileUri);

                    if (selectedImagePath != null && selectedImagePath.length() != 0) {
                        Logger.debug(logTag, "selectedImagePath : " + selectedImagePath);

                        tempImageFile = new File(selectedImagePath);
                        Logger.debug(logTag, "fileUri : " + tempImageFile.getAbsolutePath());
                    }
                }

                openCropActivity();
            }
        } else if (requestCode == 393) {

            // A crop result needs both extras present and non-empty. Anything else, including a
            // cancelled crop, leaves the user on this screen without a message.
            if (resultCode == RESULT_OK && data != null && data.getExtras() != null && data.getExtras().containsKey("crop_path") && data.getExtras().containsKey("image_path")) {
                String crop_path = data.getStringExtra("crop_path");
                String image_path = data.getStringExtra("image_path");
                if (crop_path != null && crop_path.length() != 0 && image_path != null && image_path.length() != 0) {
                    Logger.debug(logTag, "crop_path::" + crop_path);
                    Logger.debug(logTag, "image_path::" + image_path);
                    try {
                        openMainActivity(image_path, crop_path);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (requestCode == RequestCodes.MY_IDEAS_REQUEST) {
            // The ideas screen answers with the same pair of extras as the crop screen and follows
            // the same checks before MainActivity opens.
            if (resultCode == RESULT_OK && data != null && data.getExtras() != null && data.getExtras().containsKey("crop_path") && data.getExtras().containsKey("image_path")) {
                String crop_path = data.getStringExtra("crop_path");
                String image_path = data.getStringExtra("image_path");
                if (crop_path != null && crop_path.length() != 0 && image_path != null && image_path.length() != 0) {
                    Logger.debug(logTag, "crop_path::" + crop_path);
                    Logger.debug(logTag, "image_path::" + image_path);
                    try {
                        openMainActivity(image_path, crop_path);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (requestCode == 314) {
            if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                // A body part image is passed as both the original and the cropped path, because
                // it skips cropping. A crop and image pair coming back through this screen is
                // handled as for 393.
                if (data.getExtras().containsKey("body_parts_path")) {
                    String body_parts_path = data.getStringExtra("body_parts_path");
                    if (body_parts_path != null && body_parts_path.length() != 0) {
                        Logger.debug(logTag, "body_parts_path::" + body_parts_path);
                        openMainActivity(body_parts_path, body_parts_path);
                    }
                } else if (data.getExtras().containsKey("crop_path") && data.getExtras().containsKey("image_path")) {
                    String crop_path = data.getStringExtra("crop_path");
                    String image_path = data.getStringExtra("image_path");
                    if (crop_path != null && crop_path.length() != 0 && image_path != null && image_path.length() != 0) {
                        Logger.debug(logTag, "crop_path::" + crop_path);
                        Logger.debug(logTag, "image_path::" + image_path);
                        try {
                            openMainActivity(image_path, crop_path);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates the dialog lazily on the first show, and the isShowing check avoids showing it
     * twice. On hide it both cancels and hides, and any failure, such as a window already gone, is
     * only logged.
     */
    private void showLoadingDialog(boolean show) {
        try {
            if (show) {
                if (loadingDialog == null) {
                    loadingDialog = new Dialog(AppUtils.getDialogContext(getActivity()));
                    loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    loadingDialog.setContentView(R.layout.dialog_progress);
                    loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    loadingDialog.setCancelable(false);
                    Window window = loadingDialog.getWindow();
                    if (window != null) {
                        TextView loading_message = (TextView) window.findViewById(R.id.loading_message);
                        loading_message.setText(getString(R.string.loading_message));
                    }
                }
                if (!loadingDialog.isShowing()) {
                    loadingDialog.show();
                }
            } else {
                if (loadingDialog != null) {
                    loadingDialog.cancel();
                    loadingDialog.hide();
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Posts the stored request parameters to the settings URL. Any request still in flight is
     * cancelled first, so only the latest response is parsed. Offline with a cached response
     * nothing happens here, since callers parse the cache themselves.
     */
    public void requestAppData(String token) {
        if (AppUtils.isNetworkAvailable(getActivity())) {
            try {
                RequestParams params = AdSettingsProvider.getRequestParams(getActivity());

                if (adRequester != null)
                    adRequester.cancelRequests(getActivity(), true);

                adRequester = new AsyncHttpClient();
                AppUtils.configureClient(getActivity(), adRequester, false);
                adRequester.post(getActivity(), AdSettingsProvider.getAppDataUrl(getActivity()), params, new AppDataCallback(token));
            } catch (Exception e) {
                Logger.logException(e);
            }
        } else {
            if (AppUtils.getString(getActivity(), "last_responce_data", "").length() == 0) {
                permissionHelper.showAlert(getActivity(), getString(R.string.perm_fail_no_net), getString(R.string.permission_access_network_state), true);
            }
        }
    }

    /**
     * On the first pass, while tokenRefreshed is false, it initialises Mobile Ads and preloads a
     * direct ad, then always starts TokenRegistrationTask. Offline it parses the cached response,
     * or shows the no-network alert when there is none.
     */
    Runnable initRunnable = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(initRunnable);
            if (AppUtils.isNetworkAvailable(getActivity())) {
                if (tokenRefreshed == false) {

                    // Mobile Ads is initialised only when the stored add_data mode is 1 to 4 (4
                    // when unset) and the stored app id is non-empty.
                    if ((AppUtils.getInt(getActivity(), "add_data", 4) == 2 || AppUtils.getInt(getActivity(), "add_data", 4) == 3 || AppUtils.getInt(getActivity(), "add_data", 4) == 1 || AppUtils.getInt(getActivity(), "add_data", 4) == 4) && AppUtils.getString(getActivity(), "google_app_id", "ca-app-pub-0000000000000000~0000000000").length() != 0) {
                        MobileAds.initialize(getActivity(), AppUtils.getString(getActivity(), "google_app_id", "ca-app-pub-0000000000000000~0000000000"));
                    }

                    preloadDirectAd();
                }

                new TokenRegistrationTask().execute();
            } else {
                if (AppUtils.getString(getActivity(), "last_responce_data", "").length() != 0) {
                    parseResponseAppData();
                } else {
                    permissionHelper.showAlert(getActivity(), getString(R.string.perm_fail_no_net), getString(R.string.permission_access_network_state), true);
                }
            }
        }
    };

    /**
     * Written in doInBackground and read on the main thread. It becomes true after a token is
     * stored or when the single retry is scheduled, which keeps later initRunnable passes from
     * repeating ad setup.
     */
    boolean tokenRefreshed = false;

    /**
     * Fetches the push token off the main thread, then on the main thread decides whether to parse
     * cached settings or request new ones.
     */
    private class TokenRegistrationTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            try {
                // Only a non-empty token is stored under KEY_FCM_TOKEN and returned. A null token
                // or an exception makes the task return null.
                String refreshedToken = FirebaseInstanceId.getInstance().getToken();

                if (refreshedToken != null && refreshedToken.length() != 0) {
                    Logger.debug(logTag, "Refreshed token: " + refreshedToken);

                    AppUtils.putString(getApplicationContext(), RequestCodes.KEY_FCM_TOKEN, refreshedToken);
                    tokenRefreshed = true;
                    return refreshedToken;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String refreshedToken) {
            super.onPostExecute(refreshedToken);
            // Returns at once if the activity was destroyed while the token was being fetched, so
            // no dialog or request starts on a closed screen.
            if (isDestroyed()) {
                return;
            }

            if (refreshedToken != null) {
                if (!refreshedToken.isEmpty() && !refreshedToken.equals("")) {
                    Logger.debug(logTag, "RegID: " + refreshedToken);
                } else {
                    Logger.debug(logTag, "RegID not find.");
                }
            } else {
                Logger.debug(logTag, "RegID not find.");
            }

            // Without a token it sets the flag and posts initRunnable again after two seconds.
            // That second pass skips ad setup and schedules no further retry, because the flag is
            // already true when its task finishes.
            if (tokenRefreshed == false) {
                // Retry once more after a delay when no token was found
                Log.e(logTag, "RegID not find.");
                tokenRefreshed = true;
                handler.removeCallbacks(initRunnable);
                handler.postDelayed(initRunnable, 2000);
            } else {
                Log.e(logTag, "RegID try complete find.");
            }

            String last_update = AppUtils.getString(getActivity(), "last_responce_update_date", "0");
            String current_update = "" + System.currentTimeMillis();
            // Example: a stamp of 1,000,000 and a current time of 2,800,000 give 1,800,000 ms,
            // which is within the 3,600,000 ms hour, so a non-empty cache is parsed with no
            // request. A difference of zero or less, or of an hour or more, always requests.
            long hour_different = AppUtils.getMillisBetween(last_update, current_update);

            Logger.debug(logTag, "last_update:" + last_update);
            Logger.debug(logTag, "current_update:" + current_update);
            Logger.debug(logTag, "hour_different:" + hour_different);

            // Reuse the cached response if it was fetched within the last hour
            if (hour_different < 3600000L && hour_different > 0L) {
                if (AppUtils.getString(getActivity(), "last_responce_data", "").length() != 0) {
                    parseResponseAppData();
                } else {
                    requestAppData(AppUtils.getString(getActivity(), RequestCodes.KEY_FCM_TOKEN, ""));
                }
            } else {
                requestAppData(AppUtils.getString(getActivity(), RequestCodes.KEY_FCM_TOKEN, ""));
            }
        }
    }

    /**
     * A scratch field: it holds the server response in the callbacks and parseResponseAppData, and
     * the stored meta_data string inside saveAdSettings.
     */
    private String responseJson;
    private Type responseType;
    /**
     * Last MetaDataCategory parsed by saveAdSettings. It is overwritten for every meta key that is
     * checked.
     */
    private MetaDataCategory metaData;
    /**
     * Package-private and null when ImageLoader.getInstance throws. MoreAppsAdapter is given this
     * value once, in onCreate.
     */
    ImageLoader imageLoader;
    private ResponseApp responseApp;
    /**
     * The image currently moving toward the crop step. The camera path sets it before launch, the
     * gallery path sets it on return, and openCropActivity reads it.
     */
    File tempImageFile;
    /**
     * The one settings client in use. requestAppData replaces it after cancelling its requests,
     * and onDestroy cancels them again.
     */
    private AsyncHttpClient adRequester;

    private RecyclerView moreAppsList;
    private MoreAppsAdapter moreAppsAdapter;
    /**
     * Filtered promoted apps given to the adapter. It is cleared and refilled on every parse.
     */
    private ArrayList<MoreAppData> moreAppDatas = new ArrayList<>();
    private ImageView moreAppsLayout;

    /**
     * Handles the settings response. The token is kept only to decide whether the cache time stamp
     * may be written.
     */
    private class AppDataCallback extends AsyncHttpResponseHandler {

        private String token = "";

        AppDataCallback(String token) {
            this.token = token;
        }

        @Override
        public void onStart() {
            super.onStart();
            // The loading dialog appears only when nothing is cached, so a returning user with
            // stored settings is not blocked while the fetch runs.
            if (AppUtils.getString(getActivity(), "last_responce_data", "").length() == 0) {
                showLoadingDialog(true);
            }
        }

        @Override
        public void onSuccess(int responseCode, Header[] headers, byte[] responseBody) {
            try {
                // The body is decoded as UTF-8 before Gson maps it onto ResponseApp.
                responseJson = new String(responseBody, "UTF-8");

                if (responseJson.length() > 0) {
                    Logger.debug(logTag, "UpdateAppData response:" + responseJson);

                    responseType = new TypeToken<ResponseApp>() {
                    }.getType();
                    responseApp = new Gson().fromJson(responseJson, responseType);
                    // Only status 1 is saved and parsed. The time stamp that allows an hour of
                    // cache reuse is written only when a token exists, so a token-less fetch is
                    // repeated on the next launch.
                    if (responseApp != null && responseApp.statuscode == 1) {
                        if (tokenRefreshed && token != null && token.length() != 0) {
                            Log.e(logTag, "UpdateAppData try complete isrefreshedToken:" + tokenRefreshed);
                            AppUtils.putString(getApplicationContext(), "last_responce_update_date", "" + System.currentTimeMillis());
                        } else {
                            Log.e(logTag, "UpdateAppData not isrefreshedToken:" + tokenRefreshed);
                        }
                        AppUtils.putString(getActivity(), "last_responce_data", responseJson);
                        parseResponseAppData();
                    }
                } else if (AppUtils.getString(getActivity(), "last_responce_data", "").length() != 0) {
                    parseResponseAppData();
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        @Override
        public void onFinish() {
            super.onFinish();
            // onFinish hides the dialog for success and failure alike, including bodies that were
            // ignored.
            showLoadingDialog(false);
        }

        @Override
        public void onFailure(int errorCode, Header[] headers, byte[] responseBody, Throwable error) {
            // On failure the cached settings, if any, are parsed, so the screen still shows the
            // last known configuration.
            Logger.debug(logTag, "error:" + error.getMessage());
            showLoadingDialog(false);
            if (AppUtils.getString(getActivity(), "last_responce_data", "").length() != 0) {
                parseResponseAppData();
            }
        }
    }

    /**
     * Always reads from the stored last_responce_data rather than from a live response, so fresh
     * and cached data go through the same path. It fills preferences, the ideas button, the
     * promoted-apps strip and the update check, then runs saveAdSettings.
     */
    public void parseResponseAppData() {
        responseJson = AppUtils.getString(getActivity(), "last_responce_data", "");
        Logger.debug(logTag, "parseResponceAppData response:" + responseJson);
        try {
            if (responseJson.length() > 0) {

                responseType = new TypeToken<ResponseApp>() {
                }.getType();
                responseApp = new Gson().fromJson(responseJson, responseType);
                if (responseApp != null && responseApp.statuscode == 1) {

                    // Each 0/1 flag from the server is stored as a boolean. Any value other than 1
                    // counts as false.
                    if (responseApp.rotate_data == 1)
                        AppUtils.putBoolean(getActivity(), "rotate_data", Boolean.TRUE);
                    else
                        AppUtils.putBoolean(getActivity(), "rotate_data", Boolean.FALSE);

                    if (responseApp.show_progress == 1)
                        AppUtils.putBoolean(getActivity(), "show_progress", Boolean.TRUE);
                    else
                        AppUtils.putBoolean(getActivity(), "show_progress", Boolean.FALSE);

                    if (responseApp.direct_add == 1)
                        AppUtils.putBoolean(getActivity(), "direct_add", Boolean.TRUE);
                    else
                        AppUtils.putBoolean(getActivity(), "direct_add", Boolean.FALSE);

                    if (responseApp.direct_add_progress == 1)
                        AppUtils.putBoolean(getActivity(), "direct_add_progress", Boolean.TRUE);
                    else
                        AppUtils.putBoolean(getActivity(), "direct_add_progress", Boolean.FALSE);

                    if (responseApp.set_cancelable == 1)
                        AppUtils.putBoolean(getActivity(), "set_cancelable", Boolean.TRUE);
                    else
                        AppUtils.putBoolean(getActivity(), "set_cancelable", Boolean.FALSE);

                    AppUtils.putInt(getActivity(), "add_data", responseApp.add_data);
                    AppUtils.putInt(getActivity(), "photo_ideas", responseApp.photo_ideas);

                    // A missing token, category id or meta data keeps its earlier stored value,
                    // while a missing ad unit id is overwritten with its fixed default.
                    if (responseApp.token != null) {
                        AppUtils.putString(getActivity(), "token", responseApp.token);
                    }
                    if (responseApp.google_app_id != null) {
                        AppUtils.putString(getActivity(), "google_app_id", responseApp.google_app_id);
                    } else {
                        AppUtils.putString(getActivity(), "google_app_id", "ca-app-pub-0000000000000000~0000000000");
                    }
                    if (responseApp.google_banner_id != null) {
                        AppUtils.putString(getActivity(), "google_banner_id", responseApp.google_banner_id);
                    } else {
                        AppUtils.putString(getActivity(), "google_banner_id", "ca-app-pub-0000000000000000/0000000001");
                    }
                    if (responseApp.google_interstitial_id != null) {
                        AppUtils.putString(getActivity(), "google_interstitial_id", responseApp.google_interstitial_id);
                    } else {
                        AppUtils.putString(getActivity(), "google_interstitial_id", "ca-app-pub-0000000000000000/0000000002");
                    }

                    if (responseApp.google_reward_video_id != null) {
                        AppUtils.putString(getActivity(), "google_reward_video_id", responseApp.google_reward_video_id);
                    } else {
                        AppUtils.putString(getActivity(), "google_reward_video_id", "ca-app-pub-0000000000000000/0000000003");
                    }

                    if (responseApp.facebook_banner_id != null) {
                        AppUtils.putString(getActivity(), "facebook_banner_id", responseApp.facebook_banner_id);
                    } else {
                        AppUtils.putString(getActivity(), "facebook_banner_id", "000000000000000_000000000000001");
                    }
                    if (responseApp.facebook_interstitial_id != null) {
                        AppUtils.putString(getActivity(), "facebook_interstitial_id", responseApp.facebook_interstitial_id);
                    } else {
                        AppUtils.putString(getActivity(), "facebook_interstitial_id", "000000000000000_000000000000002");
                    }
                    if (responseApp.facebook_native_id != null) {
                        AppUtils.putString(getActivity(), "facebook_native_id", responseApp.facebook_native_id);
                    } else {
                        AppUtils.putString(getActivity(), "facebook_native_id", "000000000000000_000000000000003");
                    }

                    AppUtils.putInt(getActivity(), "interstitial_position", responseApp.interstitial_position);
                    AppUtils.putInt(getActivity(), "direct_position", responseApp.direct_position);
                    AppUtils.putInt(getActivity(), "rotate_position", responseApp.rotate_position);

                    if (responseApp.category_id != null) {
                        AppUtils.putString(getActivity(), "category_id", responseApp.category_id);
                    }
                    if (responseApp.meta_data != null) {
                        AppUtils.putString(getActivity(), "meta_data", responseApp.meta_data);
                    }

                    Logger.debug(logTag, "PHOTO_IDEAS:" + AppUtils.getInt(getActivity(), "photo_ideas", 0));

                    // The ideas button appears only when photo_ideas is non-zero. Without status 1
                    // its visibility is left as the layout or an earlier parse set it.
                    if (AppUtils.getInt(getActivity(), "photo_ideas", 0) != 0) {
                        ideasButton.setVisibility(View.VISIBLE);
                    } else {
                        ideasButton.setVisibility(View.GONE);
                    }
                }

                // Rebuilt from scratch on every parse, even without status 1, so a response with a
                // failed status empties and hides the strip.
                moreAppDatas.clear();

                if (responseApp != null && responseApp.statuscode == 1) {
                    if (responseApp.moreAppDatas != null && !responseApp.moreAppDatas.isEmpty()) {
                        String appPackage = getActivity().getPackageName();
                        // Skip this app and apps that are already installed
                        for (int i = 0; i < responseApp.moreAppDatas.size(); i++) {
                            if (!appPackage.equals(responseApp.moreAppDatas.get(i).package_name)) {
                                if (!AppUtils.isAppInstalled(getActivity(), responseApp.moreAppDatas.get(i).package_name)) {
                                    moreAppDatas.add(responseApp.moreAppDatas.get(i));
                                }
                            }
                        }
                    }
                }

                if (moreAppDatas.size() > 0) {
                    Logger.debug(logTag, "moreAppDatas:" + moreAppDatas.size());
                    // Shuffling makes the promoted apps appear in a new order each time the
                    // settings are parsed.
                    Collections.shuffle(moreAppDatas);
                    Collections.shuffle(moreAppDatas);
                    moreAppsAdapter.setItems(moreAppDatas);
                    moreAppsLayout.setVisibility(View.VISIBLE);
                } else {
                    moreAppsAdapter.setItems(moreAppDatas);
                    moreAppsLayout.setVisibility(View.GONE);
                }

                if (responseApp != null && responseApp.statuscode == 1) {
                    // An update prompt appears for update_app 1 or 2 when the server's version
                    // code is higher than the installed one. Pending runnables are removed first
                    // so that neither the rate prompt nor a settings reload opens over it.
                    if (responseApp.update_app == 1 || responseApp.update_app == 2) {
                        if (responseApp.current_version_code > AppUtils.getVersionCode(getActivity())) {
                            handler.removeCallbacks(rateUsRunnable);
                            handler.removeCallbacks(initRunnable);
                            permissionHelper.showUpdateDialog(getActivity(), responseApp.update_app, responseApp.update_url);
                        }
                    }
                }
            }

            // saveAdSettings runs even for an empty or non-1 cache. A rewarded video then loads
            // only if the settings it just saved enabled it and the device is online.
            saveAdSettings();
            if (AppUtils.isNetworkAvailable(getActivity())) {
                preloadDirectAd();
                if (AppUtils.getBoolean(getActivity(), "check_google_rewarded_video_ad", Boolean.FALSE)) {
                    if (AppUtils.getString(getActivity(), "google_reward_video_id", "ca-app-pub-0000000000000000/0000000003").length() != 0) {
                        loadRewardedVideoAd();
                    }
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Resets error counters and ad intervals to defaults on every parse, then overrides them from
     * keys found in the stored meta data. The values feed ad pacing elsewhere and
     * clearCachesIfStale.
     */
    private void saveAdSettings() {

        AppUtils.putInt(getActivity(), "direct_ad_error_count", 0);
        AppUtils.putInt(getActivity(), "direct_ad_facebook_error_count", 0);
        AppUtils.putInt(getActivity(), "direct_ad_google_error_count", 0);

        // add_data modes 1 and 4 store false and modes 2 and 3 store true. Any other mode leaves
        // previous_load_add_data as it was.
        if (AppUtils.getInt(getActivity(), "add_data", 4) == 1 || AppUtils.getInt(getActivity(), "add_data", 4) == 4) {
            AppUtils.putBoolean(getActivity(), "previous_load_add_data", Boolean.FALSE);
        } else if (AppUtils.getInt(getActivity(), "add_data", 4) == 2 || AppUtils.getInt(getActivity(), "add_data", 4) == 3) {
            AppUtils.putBoolean(getActivity(), "previous_load_add_data", Boolean.TRUE);
        }

        // Both rewarded-video intervals, including the accumulated temp value, start from 0 again,
        // so any reward time built up earlier is dropped when settings are reloaded.
        AppUtils.putLong(getActivity(), "impressions_interval", 0L);
        AppUtils.putLong(getActivity(), "rewarded_video_ad_impressions_interval", 0L);
        AppUtils.putLong(getActivity(), "rewarded_video_ad_impressions_interval_temp", 0L);
        AppUtils.putBoolean(getActivity(), "check_google_rewarded_video_ad", Boolean.FALSE);
        AppUtils.putBoolean(getActivity(), "check_previous_load_add_data", Boolean.FALSE);

        responseJson = AppUtils.getString(getActivity(), "meta_data", "");
        if (responseJson != null && responseJson.length() > 0) {
            Logger.debug(logTag, "response:" + responseJson);
            try {
                JSONObject jsonObject = new JSONObject(responseJson);

                // isNull is true for an absent key and for a JSON null, and either one skips the
                // key. A parsed value of 0 keeps the reset default.
                if (!jsonObject.isNull("impressions_interval")) {
                    responseType = new TypeToken<MetaDataCategory>() {
                    }.getType();
                    metaData = new Gson().fromJson(responseJson, responseType);
                    if (metaData != null && metaData.impressions_interval != 0L) {
                        Logger.debug(logTag, "impressions_interval:" + metaData.impressions_interval);
                        AppUtils.putLong(getActivity(), "impressions_interval", metaData.impressions_interval);
                    }
                }

                if (!jsonObject.isNull("rewarded_video_ad_impressions_interval")) {
                    responseType = new TypeToken<MetaDataCategory>() {
                    }.getType();
                    metaData = new Gson().fromJson(responseJson, responseType);
                    if (metaData != null && metaData.rewarded_video_ad_impressions_interval != 0L) {
                        Logger.debug(logTag, "rewarded_video_ad_impressions_interval:" + metaData.rewarded_video_ad_impressions_interval);
                        AppUtils.putLong(getActivity(), "rewarded_video_ad_impressions_interval", metaData.rewarded_video_ad_impressions_interval);
                    }
                }

                if (!jsonObject.isNull("check_google_rewarded_video_ad")) {
                    responseType = new TypeToken<MetaDataCategory>() {
                    }.getType();
                    metaData = new Gson().fromJson(responseJson, responseType);
                    // Only the value 1 enables rewarded video. Every other value, including 0,
                    // stores false.
                    if (metaData != null && metaData.check_google_rewarded_video_ad != 0) {
                        if (metaData.check_google_rewarded_video_ad == 1) {
                            AppUtils.putBoolean(getActivity(), "check_google_rewarded_video_ad", Boolean.TRUE);
                        } else {
                            AppUtils.putBoolean(getActivity(), "check_google_rewarded_video_ad", Boolean.FALSE);
                        }
                    } else {
                        AppUtils.putBoolean(getActivity(), "check_google_rewarded_video_ad", Boolean.FALSE);
                    }
                }

                if (!jsonObject.isNull("direct_ad_error_count")) {
                    responseType = new TypeToken<MetaDataCategory>() {
                    }.getType();
                    metaData = new Gson().fromJson(responseJson, responseType);
                    // When the key is present, 0 maps to a maximum of 5 errors. When the key is
                    // absent, the previously stored maximum is kept.
                    if (metaData != null && metaData.direct_ad_error_count != 0) {
                        AppUtils.putInt(getActivity(), "max_ad_error_count", metaData.direct_ad_error_count);
                    } else {
                        AppUtils.putInt(getActivity(), "max_ad_error_count", 5);
                    }
                }

                if (!jsonObject.isNull("check_previous_load_add_data")) {
                    responseType = new TypeToken<MetaDataCategory>() {
                    }.getType();
                    metaData = new Gson().fromJson(responseJson, responseType);
                    if (metaData != null && metaData.check_previous_load_add_data != 0) {
                        if (metaData.check_previous_load_add_data == 1) {
                            AppUtils.putBoolean(getActivity(), "check_previous_load_add_data", Boolean.TRUE);
                        } else {
                            AppUtils.putBoolean(getActivity(), "check_previous_load_add_data", Boolean.FALSE);
                        }
                    } else {
                        AppUtils.putBoolean(getActivity(), "check_previous_load_add_data", Boolean.FALSE);
                    }
                }

                // The new limit takes effect on the next launch, since clearCachesIfStale has
                // already run in onCreate.
                if (!jsonObject.isNull("clear_data_count")) {
                    responseType = new TypeToken<MetaDataCategory>() {
                    }.getType();
                    metaData = new Gson().fromJson(responseJson, responseType);
                    if (metaData != null && metaData.clear_data_count != 0) {
                        Logger.debug(logTag, "clear_data_count:" + metaData.clear_data_count);
                        AppUtils.putInt(getActivity(), "clear_data_count", metaData.clear_data_count);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each tap first removes the pending start-up and rate runnables and closes any open dialog,
     * so no prompt opens over the screen being launched. A tap within the first half second
     * therefore skips that start-up run.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            handler.removeCallbacks(rateUsRunnable);
            handler.removeCallbacks(initRunnable);

            try {
                showLoadingDialog(false);
                permissionHelper.dismiss();

                dismissRateDialog();

            } catch (Exception e) {
                Logger.logException(e);
            }

            // Views are matched by reference against the fields set in onCreate. A view that
            // matches none of them does nothing.
            if (v == cameraButton) {
                openCamera();
            } else if (v == bodyPartsButton) {
                openBodyParts();
            } else if (v == albumButton) {
                openAlbum();
            } else if (v == ideasButton) {
                openIdeas();
            } else if (v == rateUsButton) {
                onRateUsClicked();
            } else if (v == shareButton) {
                onShareClicked();
            } else if (v == feedbackButton) {
                onFeedbackClicked();
            } else if (v == rewardVideoButton) {
                showRewardVideoDialog();
            }
        }
    };

    /**
     * The cancel after dismiss fires the cancel listener. For the rate prompt that listener resets
     * the counter to 0 unless it is -1.
     */
    private void dismissRateDialog() {
        try {
            if (rateDialog != null) {
                if (rateDialog.isShowing()) {
                    rateDialog.dismiss();
                }
                rateDialog.cancel();
                rateDialog = null;
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Storing -1 permanently stops the automatic rate prompt, the same as the prompt's own
     * positive button.
     */
    public void onRateUsClicked() {
        try {
            if (!AppUtils.isNetworkAvailable(getActivity())) {
                permissionHelper.showAlert(getActivity(), getString(R.string.perm_fail_no_net), getString(R.string.permission_access_network_state), false);
            } else {
                AnalyticsTracker.trackEvent(getActivity(), "Google Play Store", "Splash", getString(R.string.rate_us_lable));

                AppUtils.putInt(getActivity(), "rateus_count", -1);
                AppConfig.openRateApp(getActivity());
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Requires a network connection only so that the shared store listing can be opened. It is
     * tracked before sharing starts.
     */
    public void onShareClicked() {
        try {
            if (!AppUtils.isNetworkAvailable(getActivity())) {
                permissionHelper.showAlert(getActivity(), getString(R.string.perm_fail_no_net), getString(R.string.permission_access_network_state), false);
            } else {
                AnalyticsTracker.trackEvent(getActivity(), "Google Play Store", "Splash", getString(R.string.share_button_label));
                AppConfig.shareApp(getActivity());
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    public void onFeedbackClicked() {
        try {
            if (!AppUtils.isNetworkAvailable(getActivity())) {
                permissionHelper.showAlert(getActivity(), getString(R.string.perm_fail_no_net), getString(R.string.permission_access_network_state), false);
            } else {
                AnalyticsTracker.trackEvent(getActivity(), "Google Play Store", "Splash", getString(R.string.feedback_button_label));

                // The subject combines the app name prefix, the short name and the store name, so
                // feedback messages can be grouped by source.
                String subject = "Feedback for " + AppConfig.APP_NAME_PREFIX + " " + getString(R.string.app_short_name) + " downloaded from ";
                subject += "Google Play Store";

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.dev_email)});
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);

                PackageManager pm = getPackageManager();
                List<ResolveInfo> matches = pm.queryIntentActivities(intent, 0);
                ResolveInfo best = null;
                // Prefer the Gmail app when it is available
                for (final ResolveInfo info : matches)
                    if (info.activityInfo.packageName.endsWith(".gm")
                            || info.activityInfo.name.toLowerCase().contains("gmail"))
                        best = info;
                // Among matching activities, the last one whose package ends in .gm or whose class
                // name contains gmail wins. With no match the system chooser decides.
                if (best != null)
                    intent.setClassName(best.activityInfo.packageName, best.activityInfo.name);

                // Launched under 108, which onActivityResult handles only by hiding dialogs.
                startActivityForResult(intent, 108);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Leaves only when DoubleBackGuard allows it. Otherwise it starts a 3000 ms timer and shows
     * the exit hint, so a second press within that window exits.
     */
    @Override
    public void onBackPressed() {
        if (DoubleBackGuard.canExit()) {
            setResult(RESULT_OK);
            super.onBackPressed();
        } else {
            DoubleBackGuard.startTimer(3000L);
            Toast.makeText(getActivity(), getString(R.string.exit_message), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shared rewarded-video instance. It is set by loadRewardedVideoAd and set to null after an ad
     * closes.
     */
    private RewardedVideoAd rewardedVideoAd;

    public void showRewardVideoDialog() {
        try {
            dismissRateDialog();

            // The minutes shown are the accumulated reward time plus one interval. Example:
            // 600,000 ms accumulated plus a 300,000 ms interval is 900,000 ms, shown as 15
            // minutes.
            long impressions_interval = AppUtils.getLong(getActivity(), "rewarded_video_ad_impressions_interval_temp", 0L) + AppUtils.getLong(getActivity(), "rewarded_video_ad_impressions_interval", 0L);
            long minutes = TimeUnit.MILLISECONDS.toMinutes(impressions_interval);
            String message = String.format(getString(R.string.reward_video_ad_message_1), "" + minutes);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AppUtils.getDialogContext(getActivity()));
            alertDialogBuilder.setMessage(Html.fromHtml(message));

            alertDialogBuilder.setCancelable(true);
            alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        // When no video is ready, OK starts a load instead of showing anything,
                        // and the button reappears once a video has loaded.
                        if (isRewardedVideoLoaded()) {
                            rewardedVideoAd.show();
                        } else {
                            loadRewardedVideoAd();
                        }
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }
            });

            alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }
            });

            // create alert dialog
            rateDialog = alertDialogBuilder.create();

            // show it
            rateDialog.show();

            rateDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.holo_blue));
            rateDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_gray));
        } catch (Exception e) {
            Logger.reportException(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passes the activity's lifecycle on to the video instance so playback state follows the
        // screen.
        if (rewardedVideoAd != null)
            rewardedVideoAd.resume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors onResume: a loaded video is paused together with the screen.
        if (rewardedVideoAd != null)
            rewardedVideoAd.pause(this);
    }

    /**
     * Callbacks and the settings request are cancelled and dialogs closed before super.onDestroy,
     * so no delayed runnable or response touches a destroyed window.
     */
    @Override
    public void onDestroy() {

        try {
            handler.removeCallbacks(rateUsRunnable);
            handler.removeCallbacks(initRunnable);
            if (adRequester != null) {
                adRequester.cancelRequests(getActivity(), true);
            }
            showLoadingDialog(false);
            permissionHelper.dismiss();
            dismissRateDialog();
            if (rewardedVideoAd != null) {
                rewardedVideoAd.destroy(this);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }

        // Drops parsed data, empties the adapter and detaches it from the list so that no item
        // view keeps a reference to this activity.
        try {
            responseJson = null;
            responseType = null;
            metaData = null;
            responseApp = null;

            moreAppDatas.clear();
            moreAppsAdapter.clear();
            moreAppsList.removeAllViewsInLayout();
            moreAppsList.setAdapter(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * Hides the reward button until onRewardedVideoAdLoaded makes it visible again, or shows it
     * again at once when the ad has already loaded. Each call attaches a fresh listener to the
     * shared instance.
     */
    public void loadRewardedVideoAd() {

        // Hidden first so the button never offers a video that is not loaded yet.
        rewardVideoButton.setVisibility(View.INVISIBLE);

        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLeftApplication() {
                Logger.debug(logTag, "onRewardedVideoAdLeftApplication");
                AnalyticsTracker.trackEvent(getActivity(), "Google Play Store", "Admob", "onRewardedVideoAdLeftApplication");
            }

            @Override
            public void onRewardedVideoAdClosed() {
                Logger.debug(logTag, "onRewardedVideoAdClosed");
                AnalyticsTracker.trackEvent(getActivity(), "Google Play Store", "Admob", "onRewardedVideoAdClosed");

                // After an ad closes, the instance is destroyed and set to null, so
                // isRewardedVideoLoaded turns false and the next OK or qualifying return loads a
                // new video.
                rewardVideoButton.setVisibility(View.INVISIBLE);

                if (rewardedVideoAd != null) {
                    rewardedVideoAd.destroy(getActivity());
                    rewardedVideoAd = null;
                }
            }

            @Override
            public void onRewardedVideoAdLoaded() {
                Logger.debug(logTag, "onRewardedVideoAdLoaded");
                AnalyticsTracker.trackEvent(getActivity(), "Google Play Store", "Admob", "onRewardedVideoAdLoaded");

                // This is the only place a pending load makes the button visible again.
                rewardVideoButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onRewardedVideoAdOpened() {
                Logger.debug(logTag, "onRewardedVideoAdOpened");
                AnalyticsTracker.trackEvent(getActivity(), "Google Play Store", "Admob", "onRewardedVideoAdOpened");
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                Logger.debug(logTag, "onRewardedVideoAdFailedToLoad");
                // A failed load only tracks the event. The button stays hidden until a later load
                // succeeds.
                AnalyticsTracker.trackEvent(getActivity(), "Google Play Store", "Admob", "onRewardedVideoAdFailedToLoad");
            }

            @Override
            public void onRewardedVideoStarted() {
                Logger.debug(logTag, "onRewardedVideoStarted");
                AnalyticsTracker.trackEvent(getActivity(), "Google Play Store", "Admob", "onRewardedVideoStarted");
            }

            @Override
            public void onRewarded(RewardItem reward) {
                Logger.debug(logTag, " onRewardedVideo! getType: " + reward.getType() + " getAmount: " + reward.getAmount());
                AnalyticsTracker.trackEvent(getActivity(), "Google Play Store", "Admob", "onRewarded");

                // Each reward adds one interval to the accumulated value. Example: with a 300,000
                // ms interval the temp value goes from 0 to 300,000, then to 600,000 after the
                // next reward. The reward time is stored as well.
                long impressions_interval = AppUtils.getLong(getActivity(), "rewarded_video_ad_impressions_interval_temp", 0L) + AppUtils.getLong(getActivity(), "rewarded_video_ad_impressions_interval", 0L);
                AppUtils.putLong(getActivity(), "rewarded_video_ad_impressions_interval_temp", impressions_interval);
                AppUtils.putLong(getActivity(), "rewarded_video_ad_previous_load_add_timemills", System.currentTimeMillis());
            }
        });
        // An already loaded video is not requested again. The button is simply shown again, since
        // it was hidden at the top of this method.
        if (!rewardedVideoAd.isLoaded()) {
            rewardedVideoAd.loadAd(AppUtils.getString(getActivity(), "google_reward_video_id", "ca-app-pub-0000000000000000/0000000003"), new AdRequest.Builder()
                    .addTestDevice(AppConfig.TEST_DEVICE_1)
                    .addTestDevice(AppConfig.TEST_DEVICE_2)
                    .addTestDevice(AppConfig.TEST_DEVICE_3)
                    .build());
        } else {
            rewardVideoButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Also false after an ad has closed, because the close handler sets the instance to null.
     */
    public boolean isRewardedVideoLoaded() {
        return (rewardedVideoAd != null && rewardedVideoAd.isLoaded());
    }
}
