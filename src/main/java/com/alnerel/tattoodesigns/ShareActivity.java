/*
 * Shows a preview of a saved image whose path arrives in the "image_uri" extra, and lets the user
 * share it to one fixed app, share it through a system chooser, or delete it. onCreate reads the
 * extras, finishing when "image_uri" is absent, then gets the image loader and calls initViews,
 * which wires every button and starts the async preview load. The share buttons and the preview
 * listener all toggle one lazily built loading dialog; onActivityResult hides it once the share
 * screen returns and shows another ad for the share request code. Each exit sends a different
 * result: delete sends RESULT_OK with "is_delete", back sends RESULT_CANCELED with the path, and
 * close sends a bare RESULT_OK.
 */
package com.alnerel.tattoodesigns;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alnerel.tattoodesigns.aa.AppConfig;
import com.alnerel.tattoodesigns.aa.AppUtils;
import com.alnerel.tattoodesigns.aa.Logger;
import com.alnerel.tattoodesigns.aa.RequestCodes;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.alnerel.tattoodesigns.u.AlertHelper;
import com.alnerel.tattoodesigns.z.AnalyticsTracker;

import java.io.File;

public class ShareActivity extends AdActivity {
    private String logTag = getClass().getSimpleName();

    ImageLoader imageLoader;
    ImageView closeButton;
    ImageView previewImage;
    private Dialog loadingDialog;
    private AlertHelper alertHelper = new AlertHelper();
    /**
     * Set only from the "from_main" extra and false when the extra or the whole extras bundle is
     * missing.
     */
    private boolean fromMain = false;

    /**
     * Plain filesystem path taken from the "image_uri" extra; the preview, delete and both share
     * methods all build their File or Uri from it.
     */
    private String imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_view);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("from_main")) {
                fromMain = getIntent().getExtras().getBoolean("from_main", false);
            }
        }

        // Extras are checked again here so that a launch without "image_uri" finishes at once and
        // never reaches initViews.
        if (getIntent() != null && getIntent().getExtras() != null){
            if (getIntent().getExtras().containsKey("image_uri")){
                imagePath = getIntent().getExtras().getString("image_uri");

                // Screen tracking, loader setup and view binding run only when a path is present;
                // ads are added only when the device is online.
                AnalyticsTracker.trackScreen(getActivity(), "Share");
                initImageLoader();
                initViews();
                if(AppUtils.isOnline(getActivity())) {
                    showDirectAd();
                    loadNativeAd();
                }
            } else {
                finish();
            }
        }else {
            finish();
        }
    }

    // Obtains the image loader used for the preview
    private void initImageLoader() {

        try {
            // If this throws, imageLoader stays null; the preview load in initViews then fails
            // inside its own try block and is only logged.
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e){
            Logger.logException(e);
        }

    }

    // Binds the views, the share target buttons and loads the preview image
    private void initViews() {

        closeButton = (ImageView)findViewById(R.id.closeButton);
        previewImage = (ImageView)findViewById(R.id.previewImage);

        closeButton.setOnClickListener(closeListener);

        LinearLayout facebookIconContainer = (LinearLayout)findViewById(R.id.containerFacebook);
        facebookIconContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The online check sits in its own try, so if the check itself throws, the
                    // handler logs it and goes on to share instead of returning.
                    if (!AppUtils.isOnline(getActivity())) {
                        alertHelper.showDialog(getActivity(), getString(R.string.perm_not_granted), getString(R.string.internet_msg), false);
                        return;
                    }
                } catch (Exception e){
                    Logger.logException(e);
                }

                // Sharing goes ahead only when the target package is installed; otherwise a toast
                // is shown and no dialog is opened.
                boolean installed = AppUtils.isAppInstalled(getActivity(), "com.facebook.katana");
                if (installed) {
                    try {
                        AnalyticsTracker.trackEvent(getActivity(), "Google Play Store", "Share", "Facebook");
                        // The loading dialog shown here stays up while the target app runs.
                        // onActivityResult is what hides it again, or the share step itself
                        // when it fails.
                        showLoadingDialog(true);
                        shareImageToApp(getActivity(), imagePath,  "com.facebook.katana");
                    } catch(Exception e) {
                        Logger.logException(e);
                    }
                } else {
                    alertHelper.showToast(getActivity(), getString(R.string.app_not_installed));
                }
            }
        });

        LinearLayout whatsupIconContainer = (LinearLayout)findViewById(R.id.containerWhatsup);
        whatsupIconContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (!AppUtils.isOnline(getActivity())) {
                        alertHelper.showDialog(getActivity(), getString(R.string.perm_not_granted), getString(R.string.internet_msg), false);
                        return;
                    }
                } catch (Exception e){
                    Logger.logException(e);
                }

                // Same flow as the first button, aimed at the "com.whatsapp" package.
                boolean installed = AppUtils.isAppInstalled(getActivity(), "com.whatsapp");
                if (installed) {
                    try {
                        AnalyticsTracker.trackEvent(getActivity(), "Google Play Store", "Share", "Whatsup");
                        showLoadingDialog(true);
                        shareImageToApp(getActivity(), imagePath,  "com.whatsapp");
                    } catch(Exception e) {
                        Logger.logException(e);
                    }
                } else {
                    alertHelper.showToast(getActivity(), getString(R.string.app_not_installed));
                }
            }
        });

        LinearLayout instagramIconContainer = (LinearLayout)findViewById(R.id.containerInstagram);
        instagramIconContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (!AppUtils.isOnline(getActivity())) {
                        alertHelper.showDialog(getActivity(), getString(R.string.perm_not_granted), getString(R.string.internet_msg), false);
                        return;
                    }
                } catch (Exception e){
                    Logger.logException(e);
                }

                // Same flow again, aimed at the "com.instagram.android" package.
                boolean installed = AppUtils.isAppInstalled(getActivity(), "com.instagram.android");
                if (installed) {
                    try {
                        AnalyticsTracker.trackEvent(getActivity(), "Google Play Store", "Share", "Instagram");
                        showLoadingDialog(true);
                        shareImageToApp(getActivity(), imagePath, "com.instagram.android");
                    } catch(Exception e) {
                        Logger.logException(e);
                    }
                } else {
                    alertHelper.showToast(getActivity(), getString(R.string.app_not_installed));
                }
            }
        });

        LinearLayout moreAppsIconContainer = (LinearLayout)findViewById(R.id.containerMoreApps);
        moreAppsIconContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (!AppUtils.isOnline(getActivity())) {
                        alertHelper.showDialog(getActivity(), getString(R.string.perm_not_granted), getString(R.string.internet_msg), false);
                        return;
                    }
                } catch (Exception e){
                    Logger.logException(e);
                }

                // An analytics failure is logged and does not stop the share below.
                try {
                    AnalyticsTracker.trackEvent(getActivity(), "Google Play Store", "Share", "All Share apps");
                } catch (Exception e) {
                    Logger.logException(e);
                }
                // No installed-app check here: the chooser lists every app that accepts the image,
                // so any device with a share target can use this.
                showLoadingDialog(true);
                shareImage(getActivity(), imagePath);
            }
        });

        LinearLayout deleteIconContainer = (LinearLayout)findViewById(R.id.containerDelete);
        deleteIconContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap does nothing when the file is already gone, so no delete result is ever
                // sent for a missing file.
                if(AppUtils.fileExists(getActivity(), imagePath)) {
                    AnalyticsTracker.trackEvent(getActivity(), "Google Play Store", "Image Views", "Delete");
                    File file = new File(imagePath);
                    AppUtils.deleteFile(getActivity(), file);

                    // Tell the caller that the image was removed
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("is_delete", true);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            }
        });

        try {
            File imageFile = new File(imagePath);
            if(imageFile.exists()) {
                loadImage("file:///" + imageFile.getAbsolutePath());
            }
        } catch (Exception e){
            Logger.logException(e);
        }

    }

    @Override
    public void onBackPressed() {
        // Backing out returns the unchanged path with RESULT_CANCELED, unlike close, which sends
        // no extras.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("image_uri", imagePath);
        setResult(RESULT_CANCELED, returnIntent);
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Hides the dialog before the window goes away, since a share may still have it on screen.
        showLoadingDialog(false);
        super.onDestroy();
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
                // Skipping show when it is already visible lets several callers, such as a share
                // button and the preview listener, request it without stacking windows.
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

    /**
     * Loads the image asynchronously; the listener shows the dialog when loading starts and hides
     * it on fail, cancel or completion, so every start ends with a hide.
     */
    private void loadImage(String path) {
        Logger.logDebug(logTag, "file_path:" + path);
        ImageLoadingListener listener = new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                Logger.logDebug(logTag, "onLoadingStarted");
                showLoadingDialog(true);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Logger.logDebug(logTag, "onLoadingFailed");
                showLoadingDialog(false);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                Logger.logDebug(logTag, "Image Loaded");
                showLoadingDialog(false);
                showBitmap(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                Logger.logDebug(logTag, "onLoadingCancelled");
                showLoadingDialog(false);
            }
        };
        imageLoader.loadImage(path, listener);
    }

    private void showBitmap(Bitmap loadedImage) {
        // A null bitmap leaves whatever the preview already shows.
        if(loadedImage != null) {
            previewImage.setImageBitmap(loadedImage);
        }
    }

    /**
     * Close ends the screen with RESULT_OK and no extras, which the caller can tell apart from the
     * delete result by the missing "is_delete".
     */
    View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setResult(RESULT_OK);
            finish();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            showLoadingDialog(false);
            alertHelper.reset();
        } catch (Exception e){
            Logger.logError(e);
        }
        // Only a return from a share, which both share methods start with SHARE_IMAGE, shows
        // another ad.
        if (requestCode == RequestCodes.SHARE_IMAGE) {
            showDirectAd();
        }
    }

    public void shareImage(Activity activity, String imagePath) {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra (Intent.EXTRA_STREAM, Uri.parse("file://" + imagePath));
            shareIntent.putExtra(Intent.EXTRA_TEXT, AppConfig.getShareText(activity, "" + getString(R.string.link)));
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
            shareIntent.setType("image/*");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivityWithAd(getActivity(), Intent.createChooser(shareIntent, "Share image by..."), RequestCodes.SHARE_IMAGE);
        } catch(Exception e){
            // If building or starting the intent fails, no result will arrive, so the dialog has
            // to be hidden here or it would stay up.
            showLoadingDialog(false);
            Logger.logError(e);
        }

    }

    /**
     * Like shareImage, but the URI comes from Uri.fromFile and the intent is tied to appPackage,
     * for example "com.facebook.katana", before it is wrapped in the chooser and started with
     * SHARE_IMAGE.
     */
    public void shareImageToApp(Activity activity, String imagePath, String appPackage) {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra (Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
            shareIntent.putExtra(Intent.EXTRA_TEXT, ""+ AppConfig.getShareText(activity, "" + getString(R.string.link)));
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "" + getString(R.string.share_subject));
            shareIntent.setType("image/*");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            AppUtils.setPackageForIntent(activity, shareIntent, appPackage);

            startActivityWithAd(getActivity(), Intent.createChooser(shareIntent, "Share image by..."), RequestCodes.SHARE_IMAGE);
        } catch (Exception e){
            // As in shareImage, a failure means onActivityResult never runs, so the dialog is
            // hidden here.
            showLoadingDialog(false);
            Logger.logException(e);
        }

    }

}
