/*
 * Lists image ideas for one category and parent id, from a local database and then web requests,
 * and lets an item be previewed, shared, set as wallpaper or returned to the caller. LoadIdeasTask
 * reads stored rows; with none, requestImages posts a request whose body ParseResponseTask stores
 * and appends to imageDataList. The canLoadMore flag orders these steps: requestImages clears it,
 * each load sets it when the list size differs from the stored total, and scrolling fetches only
 * while it is set. Share and wallpaper actions download the image, save it in SaveWallpaperTask
 * and dispatch on MyQueue.share_type.
 */
package com.alnerel.tattoodesigns;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.objects.Category;
import com.android.objects.ImageData;
import com.android.objects.MyQueue;
import com.alnerel.tattoodesigns.aa.AdCallback;
import com.alnerel.tattoodesigns.aa.AppConfig;
import com.alnerel.tattoodesigns.aa.AppUtils;
import com.alnerel.tattoodesigns.aa.Logger;
import com.alnerel.tattoodesigns.aa.RequestCodes;
import com.alnerel.tattoodesigns.aa.ScrollState;
import com.alnerel.tattoodesigns.ab.IdeasAdapter;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import cz.msebera.android.httpclient.Header;
import com.alnerel.tattoodesigns.t.CategoryDao;
import com.alnerel.tattoodesigns.w.AdSettingsProvider;
import com.alnerel.tattoodesigns.x.ImageViewHelper;
import com.google.gson.Gson;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Extends AdActivity, from which come the inherited members used below without a declaration here:
 * permissionHelper, loadBanner, showDirectAd, showAdWithCallback and startActivityWithAd.
 */
public class MyIdeasActivity extends AdActivity {

    /**
     * The log tag is taken from the runtime class's simple name, so a subclass would log under its
     * own name.
     */
    private String tag = this.getClass().getSimpleName();

    private IdeasAdapter adapter;
    private RecyclerView recyclerView;

    /**
     * Replaced on every preview; only the latest preview's image listener calls resetState and
     * startAnimation on it.
     */
    private ImageViewHelper previewImageHelper;

    /**
     * The one loader shared by the list adapter, the preview and the share downloads; it is set in
     * onCreate before the adapter is built.
     */
    private ImageLoader imageLoader;

    /**
     * Holds only the client of the latest request, so requestImages can cancel one still running
     * before it starts another.
     */
    private AsyncHttpClient apiRequest;

    /**
     * At most one preview exists at a time; it is replaced on each open and dismissed in
     * onDestroy.
     */
    private Dialog previewDialog;
    /**
     * Created lazily by toggleLoadingDialog and reused for every loading, downloading and saving
     * stage.
     */
    private Dialog loadingDialog;

    private TextView emptyView;

    /**
     * Raw text written by ImagesCallback.onSuccess and read later by ParseResponseTask; no parsing
     * happens inside the success handler.
     */
    private String responseBody;
    private Type responseType;
    /**
     * The last parsed response; it lives only as a field between parsing steps and is cleared in
     * onDestroy together with the body and type.
     */
    private Category category;

    /**
     * Local store of ideas; every read and write in this class is keyed by the pair categoryId and
     * parentId.
     */
    private CategoryDao ideasDatabase = new CategoryDao(getActivity());

    /**
     * The single list handed to the adapter. LoadIdeasTask and ParseResponseTask append to it in
     * doInBackground, and both mirror it into MyApplication and reload it from there.
     */
    private ArrayList<ImageData> imageDataList = new ArrayList<>();

    /**
     * Starts false, so no scroll can start a fetch before the first load has decided whether more
     * rows may exist.
     */
    private boolean canLoadMore = false;

    private String categoryId;
    private String parentId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_ideas);

        // Must run before the adapter is created, because the adapter receives this ImageLoader
        // instance.
        initImageLoader();

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Each extra is checked on its own, so one may be present while the other falls back to
        // AppConfig.getDefaultId.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("category_id")) {
            categoryId = getIntent().getExtras().getString("category_id");
        } else {
            categoryId = AppConfig.getDefaultId(MyIdeasActivity.this.getActivity());
        }

        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("parent_id")) {
            parentId = getIntent().getExtras().getString("parent_id");
        } else {
            parentId = AppConfig.getDefaultId(MyIdeasActivity.this.getActivity());
        }

        recyclerView = (RecyclerView) findViewById(R.id.idea_list);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(MyIdeasActivity.this.getActivity(), LinearLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(linearLayoutManager);

        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();

        recyclerView.setItemAnimator(itemAnimator);

        // Registered before any data arrives; with canLoadMore still false it cannot trigger a
        // request yet.
        recyclerView.addOnScrollListener(scrollListener);

        adapter = new IdeasAdapter(MyIdeasActivity.this.getActivity(), imageLoader);

        recyclerView.setAdapter(adapter);

        // Tells the RecyclerView that adapter changes do not alter its own size, so it can skip a
        // full relayout on updates.
        recyclerView.setHasFixedSize(true);

        // Each row button carries its ImageData as the view tag; the handler dispatches on the
        // clicked view's id and ignores any click whose tag is null.
        adapter.setOnItemClickListener(new IdeasAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                final ImageData photo = (ImageData) v.getTag();
                if (photo != null) {
                    if (v.getId() == R.id.moreButton) {
                        shareImage(photo);
                    } else if (v.getId() == R.id.whatsappButton) {
                        // WhatsApp sharing goes ahead only when that package is installed;
                        // otherwise a toast asks the user to install it.
                        boolean appInstalled = AppUtils.isAppInstalled(MyIdeasActivity.this.getActivity(), "com.whatsapp");
                        if (appInstalled) {
                            shareToWhatsapp(photo);
                        } else {
                            permissionHelper.showToast(MyIdeasActivity.this.getActivity(), getString(R.string.text_install_whatsapp));
                        }
                    } else if (v.getId() == R.id.selectButton) {
                        selectImage(photo);
                    } else if (v.getId() == R.id.shareButton) {
                        // Only an image that is already cached passes on to shareGeneric, which
                        // then fetches it again with share_type 0 rather than reading the cached
                        // file.
                        boolean isImageCached = AppUtils.isImageCached(MyIdeasActivity.this.getActivity(), photo);
                        if (isImageCached) {
                            shareGeneric(photo);
                        } else {
                            permissionHelper.showToast(MyIdeasActivity.this.getActivity(), getString(R.string.text_please_load_photo));
                        }
                    } else if (v.getId() == R.id.contextButton) {
                        setAsWallpaper(photo);
                    } else {
                        // The preview opens only from the ad callback: a false status first shows
                        // a direct ad, and the preview follows in either case.
                        if (v.getId() == R.id.previewButton) {
                            showAdWithCallback(new AdCallback() {
                                @Override
                                public void onResult(boolean status) {
                                    if (!status) {
                                        showDirectAd();
                                    }
                                    showPreviewDialog(MyIdeasActivity.this.getActivity(), photo);
                                }
                            });
                        }
                    }
                }
            }
        });

        emptyView = (TextView) findViewById(R.id.emptyView);
        emptyView.setVisibility(View.GONE);

        // Banner and direct ad are loaded only when a network is reported; the idea list loads
        // either way, starting from the database.
        boolean connected = AppUtils.isNetworkAvailable(MyIdeasActivity.this.getActivity());

        if (connected) {
            loadBanner();
            showDirectAd();
        }

        try {
            // Cleared so the task starts from an empty list and only stored rows end up in it.
            imageDataList.clear();
            new LoadIdeasTask().execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any open preview is dismissed and dropped first, so a second tap replaces the old dialog
     * instead of stacking a new one on top.
     */
    public void showPreviewDialog(Activity context, ImageData photo) {
        if (previewDialog != null) {
            previewDialog.dismiss();
            previewDialog = null;
        }

        try {
            previewDialog = new Dialog(context);

            Window window = previewDialog.getWindow();

            // The title feature is requested before setContentView, since Android accepts window
            // features only before content is added.
            previewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            // Without a window nothing is built or shown and the method returns quietly.
            if (window != null) {
                previewDialog.setContentView(R.layout.dialog_preview);

                window.setBackgroundDrawableResource(android.R.color.transparent);

                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

                // Touches outside the dialog are ignored; the close button wired below is the
                // in-layout way to dismiss it.
                previewDialog.setCanceledOnTouchOutside(false);

                ImageView closeButton = (ImageView) window.findViewById(R.id.closeButton);
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        previewDialog.dismiss();
                    }
                });

                final ImageView previewImageView = (ImageView) window.findViewById(R.id.previewImageView);
                final ProgressBar progressView = (ProgressBar) window.findViewById(R.id.progressView);

                try {
                    previewImageHelper = new ImageViewHelper(previewImageView);
                    previewImageHelper.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                    // Both calls clear any image left in the view, and the progress bar then stays
                    // visible until the listener reports an outcome.
                    previewImageView.setImageResource(0);
                    previewImageView.setImageBitmap(null);

                    progressView.setVisibility(View.VISIBLE);

                    Logger.d(tag, "my_ideas_path:" + AdSettingsProvider.getImagePath(context, photo, AppConfig.getCachePath(context)));

                    // Failed, cancelled and completed loads all hide the progress bar; only a
                    // completed load resets the helper and restarts its animation.
                    imageLoader.displayImage(AdSettingsProvider.getImagePath(context, photo, AppConfig.getCachePath(context)), previewImageView, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            progressView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            progressView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            progressView.setVisibility(View.GONE);

                            previewImageHelper.resetState();
                            previewImageHelper.startAnimation();
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            progressView.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception ex) {
                    Logger.logError(ex);
                }

                // Shown even when setting up the image load threw, because that error is caught
                // and logged just above.
                previewDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs a network even when the image is cached. An uncached image is queued with share_type 2
     * and downloaded only when AppUtils.getSavePath returns a non-empty folder; a cached one is
     * shared straight from its stored path through the chooser.
     */
    public void shareImage(ImageData photo) {
        boolean connected = AppUtils.isNetworkAvailable(MyIdeasActivity.this.getActivity());
        if (!connected) {
            permissionHelper.showDialog(MyIdeasActivity.this.getActivity(), MyIdeasActivity.this.getString(R.string.text_no_connection_title), MyIdeasActivity.this
                    .getString(R.string.text_no_connection_message), false);
        } else {
            boolean isImageCached = AppUtils.isImageCached(MyIdeasActivity.this.getActivity(), photo);

            if (!isImageCached) {
                MyQueue queue = new MyQueue();
                queue.photo = photo;
                queue.share_type = 2;

                try {
                    String root = AppUtils.getSavePath(MyIdeasActivity.this.getActivity(), true);
                    if (root != null && root.length() != 0) {
                        downloadForShare(queue);
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
            } else {
                String imageName = AppUtils.getImagePath(MyIdeasActivity.this.getActivity(), photo);
                if (imageName != null && imageName.length() > 0) {
                    shareImageIntent(MyIdeasActivity.this.getActivity(), imageName);
                }
            }
        }
    }

    /**
     * Same flow as shareImage but with share_type 3, and a cached image goes straight to
     * shareImageToPackage aimed at WhatsApp.
     */
    public void shareToWhatsapp(ImageData photo) {
        boolean connected = AppUtils.isNetworkAvailable(MyIdeasActivity.this.getActivity());
        if (!connected) {
            permissionHelper.showDialog(MyIdeasActivity.this.getActivity(), MyIdeasActivity.this.getString(R.string.text_no_connection_title), MyIdeasActivity.this
                    .getString(R.string.text_no_connection_message), false);
        } else {
            boolean isImageCached = AppUtils.isImageCached(MyIdeasActivity.this.getActivity(), photo);

            if (!isImageCached) {
                MyQueue queue = new MyQueue();
                queue.photo = photo;
                queue.share_type = 3;

                try {
                    String root = AppUtils.getSavePath(MyIdeasActivity.this.getActivity(), true);
                    if (root != null && root.length() != 0) {
                        downloadForShare(queue);
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
            } else {
                String imageName = AppUtils.getImagePath(MyIdeasActivity.this.getActivity(), photo);
                if (imageName != null && imageName.length() > 0) {
                    shareImageToPackage(MyIdeasActivity.this.getActivity(), imageName, "com.whatsapp");
                }
            }
        }
    }

    /**
     * Returns the image URL from AdSettingsProvider, not a saved file, as both image_path and
     * crop_path, then finishes the activity through returnResult.
     */
    public void selectImage(ImageData photo) {
        String imageName = AdSettingsProvider.getImageUrl(MyIdeasActivity.this.getActivity(), photo);

        returnResult(imageName, imageName);
    }

    /**
     * Sets RESULT_OK with the two path extras and finishes. If an exception is thrown it is only
     * logged and the activity stays open.
     */
    private void returnResult(String imageName, String cropName) {
        try {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("image_path", imageName);
            resultIntent.putExtra("crop_path", cropName);
            MyIdeasActivity.this.setResult(Activity.RESULT_OK, resultIntent);

            MyIdeasActivity.this.finish();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Follows shareImage with share_type 1; a cached image goes directly to setAsWallpaperIntent
     * without any download.
     */
    private void setAsWallpaper(ImageData photo) {
        boolean connected = AppUtils.isNetworkAvailable(MyIdeasActivity.this.getActivity());
        if (!connected) {
            permissionHelper.showDialog(MyIdeasActivity.this.getActivity(), MyIdeasActivity.this.getString(R.string.text_no_connection_title), MyIdeasActivity.this
                    .getString(R.string.text_no_connection_message), false);
        } else {
            boolean isImageCached = AppUtils.isImageCached(MyIdeasActivity.this.getActivity(), photo);

            if (!isImageCached) {
                MyQueue queue = new MyQueue();
                queue.photo = photo;
                queue.share_type = 1;

                try {
                    String root = AppUtils.getSavePath(MyIdeasActivity.this.getActivity(), true);
                    if (root != null && root.length() != 0) {
                        downloadForShare(queue);
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
            } else {
                String imageName = AppUtils.getImagePath(MyIdeasActivity.this.getActivity(), photo);
                if (imageName != null && imageName.length() > 0) {
                    setAsWallpaperIntent(imageName);
                }
            }
        }
    }

    /**
     * Unlike the other actions it never checks the cache: with a network and a non-empty save path
     * it always downloads again with share_type 0.
     */
    private void shareGeneric(ImageData photo) {
        boolean connected = AppUtils.isNetworkAvailable(MyIdeasActivity.this.getActivity());

        if (!connected) {
            permissionHelper.showDialog(MyIdeasActivity.this.getActivity(), MyIdeasActivity.this.getString(R.string.text_no_connection_title), MyIdeasActivity.this
                    .getString(R.string.text_no_connection_message), false);
        } else {
            MyQueue queue = new MyQueue();
            queue.photo = photo;
            queue.share_type = 0;

            try {
                String root = AppUtils.getSavePath(MyIdeasActivity.this.getActivity(), true);
                if (root != null && root.length() != 0) {
                    downloadForShare(queue);
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }

    /**
     * Any cached copy of the URL is dropped from both caches before loading. The loaded bitmap is then
     * written to disk by SaveWallpaperTask and dispatched by its share_type.
     */
    public void downloadForShare(final MyQueue queue) {
        // The same URL string keys both cache removals and the load below, so they must match
        // exactly for the image to be fetched afresh.
        String imageUrl = AdSettingsProvider.getImageUrl(MyIdeasActivity.this.getActivity(), queue.photo);

        Logger.d(tag, "url_path:" + imageUrl);

        DiskCacheUtils.removeFromCache(imageUrl, imageLoader.getDiskCache());
        MemoryCacheUtils.removeFromCache(imageUrl, imageLoader.getMemoryCache());

        // The loading dialog opens in onLoadingStarted and each failing or cancelled outcome
        // closes it; on success it stays open until SaveWallpaperTask finishes.
        imageLoader.loadImage(imageUrl, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                // share_type 0 shows the photo-downloading caption; every other type, here 1, 2
                // and 3, shows the wallpaper-loading caption.
                String message = queue.share_type == 0 ? MyIdeasActivity
                        .this.getString(R.string.text_photo_downloading) : MyIdeasActivity.this.getString(R.string.text_wallpaper_loading);
                toggleLoadingDialog(true, message);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                toggleLoadingDialog(false, MyIdeasActivity.this.getString(R.string.text_loading));
                permissionHelper.showToast(MyIdeasActivity.this.getActivity(), MyIdeasActivity.this.getString(R.string.text_error_loading_image));
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // A completed load can still hand back a null bitmap, and that case is handled
                // like a failure with a toast.
                if (loadedImage != null) {
                    new SaveWallpaperTask(queue, loadedImage).execute();
                } else {
                    toggleLoadingDialog(false, MyIdeasActivity.this.getString(R.string.text_loading));
                    permissionHelper.showToast(MyIdeasActivity.this.getActivity(), MyIdeasActivity.this.getString(R.string.text_error_loading_image));
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                toggleLoadingDialog(false, MyIdeasActivity.this.getString(R.string.text_loading));
            }
        });

    }

    /**
     * Dispatches on share_type: 1 wallpaper, 0 and 2 generic share, 3 WhatsApp, 4 Instagram, 5 return
     * the path to the caller. Nothing happens when no path is found.
     */
    public void processDownloadedImage(MyQueue queue) {
        // The path is looked up again from the photo through AppUtils.getImagePath rather than
        // taken from SaveWallpaperTask's result.
        String imagePath = AppUtils.getImagePath(MyIdeasActivity.this.getActivity(), queue.photo);

        if (imagePath != null && imagePath.length() > 0) {
            Logger.d("sdcardPath", imagePath);
            File destination = new File(imagePath);
            // The saved file is passed to AppUtils.scanFile before any intent is built.
            AppUtils.scanFile(MyIdeasActivity.this.getActivity(), destination);

            if (queue.share_type == 1) {
                setAsWallpaperIntent(imagePath);
            } else if (queue.share_type == 2 || queue.share_type == 0) {
                shareImageIntent(MyIdeasActivity.this.getActivity(), imagePath);
            } else if (queue.share_type == 3) {
                shareImageToPackage(MyIdeasActivity.this.getActivity(), imagePath, "com.whatsapp");
            } else if (queue.share_type == 4) {
                shareImageToPackage(MyIdeasActivity.this.getActivity(), imagePath, "com.instagram.android");
            } else if (queue.share_type == 5) {
                returnResult(imagePath, imagePath);
            } else {
                // Only values outside 0 to 5 reach this toast; the callers in this class use 0 to
                // 3.
                permissionHelper.showToast(MyIdeasActivity.this.getActivity(), MyIdeasActivity.this.getString(R.string.text_share_error));
            }
        }
    }

    /**
     * Does nothing unless the path names an existing regular file. The file is scanned with
     * MediaScannerConnection to obtain a Uri, and the chooser is started from the scan callback.
     */
    public void setAsWallpaperIntent(String imageName) {
        try {
            final File sdcardPath = new File(imageName);

            if (sdcardPath.isFile()) {
                MediaScannerConnection.scanFile(MyIdeasActivity.this.getActivity(), new String[]{sdcardPath.toString()}, null, new MediaScannerConnection
                        .OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, final Uri picUri) {
                        try {
                            // The scan callback may arrive off the main thread, so building and
                            // starting the intent is moved to the UI thread.
                            MyIdeasActivity.this.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.d(tag, "picUri : " + picUri);
                                    try {
                                        // ATTACH_DATA with an image type lets apps that accept an
                                        // image to set offer themselves in the chooser.
                                        Intent intent = new Intent("android.intent.action.ATTACH_DATA");

                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.setDataAndType(picUri, "image/*");
                                        intent.putExtra("mimeType", "image/*");

                                        startActivityWithAd(MyIdeasActivity.this.getActivity(), Intent.createChooser(intent, "Set as:"), RequestCodes.EXTERNAL_APP_REQUEST_CODE_LOW);
                                    } catch (Exception ex) {
                                        Logger.logException(ex);

                                        // If the chooser cannot start, a plain ACTION_VIEW on the
                                        // same Uri is tried; a second failure is only logged.
                                        try {
                                            Intent intent = new Intent();
                                            intent.setAction(Intent.ACTION_VIEW);
                                            intent.setDataAndType(picUri, "image/*");

                                            startActivityWithAd(MyIdeasActivity.this.getActivity(), intent, RequestCodes.EXTERNAL_APP_REQUEST_CODE_LOW);
                                        } catch (Exception e2) {
                                            Logger.logException(e2);
                                        }
                                    }
                                }
                            });
                        } catch (Exception e) {
                            Logger.logException(e);

                            // Errors thrown while posting to the UI thread close the loading
                            // dialog and show the wallpaper error toast.
                            toggleLoadingDialog(false, MyIdeasActivity.this.getString(R.string.text_loading));
                            permissionHelper.showToast(MyIdeasActivity.this.getActivity(), MyIdeasActivity.this.getString(R.string.message_set_wallpaper_error));
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger.logException(e);
            permissionHelper.showToast(MyIdeasActivity.this.getActivity(), MyIdeasActivity.this.getString(R.string.message_set_wallpaper_error));
        }
    }

    public void shareImageIntent(Activity activity, String imageName) {
        try {
            final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            Uri screenshotUri = Uri.parse("file://" + imageName);

            sharingIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, AppConfig.getShareText(activity, "" + activity.getString(R.string.message_app_share_text)));
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.text_share_subject));
            sharingIntent.setType("image/*");
            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivityWithAd(MyIdeasActivity.this.getActivity(), Intent.createChooser(sharingIntent, "Share image by..."), RequestCodes.EXTERNAL_APP_REQUEST_CODE_LOW);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Same payload as shareImageIntent, but the Uri comes from Uri.fromFile, and the target
     * package is passed to AppUtils.addPackageToIntent before the chooser starts.
     */
    public void shareImageToPackage(Activity activity, String imageName, String packageName) {
        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            Uri screenshotUri = Uri.fromFile(new File(imageName));
            sharingIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);

            // Concatenating with an empty string turns any null return from the helpers into the
            // text null instead of a null extra.
            sharingIntent.putExtra(Intent.EXTRA_TEXT, "" + AppConfig.getShareText(activity, "" + activity.getString(R.string.message_app_share_text)));
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "" + activity.getString(R.string.text_share_subject));
            sharingIntent.setType("image/*");
            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            AppUtils.addPackageToIntent(activity, sharingIntent, packageName);

            startActivityWithAd(MyIdeasActivity.this.getActivity(), Intent.createChooser(sharingIntent, "Share image by..."), RequestCodes.EXTERNAL_APP_REQUEST_CODE_LOW);
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    /**
     * A failure is logged and leaves imageLoader null, while the adapter, preview and downloads
     * all use this field.
     */
    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Sets the flag read by canLoadMore. True means the stored count is larger than
     * the loaded list, so scrolling may fetch more.
     */
    public void enableLoadMore() {
        canLoadMore = true;
    }

    /**
     * Also called from the tasks' posted runnables when the list size already equals the stored
     * total.
     */
    public void disableLoadMore() {
        canLoadMore = false;
    }

    public boolean canLoadMore() {
        return canLoadMore;
    }

    /**
     * The adapter's current item count is sent with the category id and the fixed value 6, so the
     * parameters change as the list grows; offline, a dialog is shown instead.
     */
    public void requestImages() {
        try {
            final boolean connected = AppUtils.isNetworkAvailable(MyIdeasActivity.this.getActivity());
            if (connected) {
                RequestParams requestParams = AdSettingsProvider.getRequestParams(MyIdeasActivity.this.getActivity(), categoryId, String.valueOf(adapter.getItemCount()), String.valueOf(6));

                Logger.d(tag, "params:" + requestParams);

                // Must come before the post: a request sent with the flag still true would have
                // its response skipped in onFinish.
                disableLoadMore();

                // Only the previous client's requests are cancelled, with mayInterruptIfRunning
                // set to true so one in progress may be stopped.
                if (apiRequest != null) {
                    apiRequest.cancelRequests(MyIdeasActivity.this.getActivity(), true);
                }

                apiRequest = new AsyncHttpClient();
                // The new client is passed to AppUtils.registerRequest with the activity before
                // the post is made.
                AppUtils.registerRequest(MyIdeasActivity.this.getActivity(), apiRequest, true);

                apiRequest.post(MyIdeasActivity.this.getActivity(), AdSettingsProvider.getIdeasUrl(MyIdeasActivity.this.getActivity()), requestParams, new ImagesCallback());
            } else {
                permissionHelper.showDialog(MyIdeasActivity.this.getActivity(), MyIdeasActivity.this.getString(R.string.text_no_connection_title), MyIdeasActivity.this
                        .getString(R.string.text_no_connection_message), false);
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Hands the list to MyApplication; a context whose application is not MyApplication throws a
     * ClassCastException that is only logged.
     */
    public void setImageDataList(Context context, ArrayList<ImageData> imageDatas) {
        try {
            MyApplication app = (MyApplication) context.getApplicationContext();
            app.setImageDataList(imageDatas);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Clears imageDataList before adding MyApplication's list, so the result is that list's
     * contents, not a merge with the old ones.
     */
    public void restoreCachedImages(Context context) {
        try {
            MyApplication app = (MyApplication) context.getApplicationContext();
            imageDataList.clear();

            imageDataList.addAll(app.getImageDataList());
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Shows the empty view when the list is null or empty and hides it otherwise, then always
     * passes the list to the adapter, even an empty one.
     */
    private void showImages() {
        if (imageDataList == null || imageDataList.size() <= 0) {
            if (emptyView.getVisibility() == View.GONE) {
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            if (emptyView.getVisibility() == View.VISIBLE) {
                emptyView.setVisibility(View.GONE);
            }
        }

        adapter.setItems(imageDataList);
    }

    /**
     * One dialog is created lazily and reused; a show call while it is already visible only
     * updates the caption. A hide call cancels and hides it and still sets the caption, and does
     * nothing if it was never created.
     */
    private void toggleLoadingDialog(boolean show, String message) {
        try {
            if (show) {
                if (loadingDialog == null) {
                    loadingDialog = new Dialog(AppUtils.getDialogContext(MyIdeasActivity.this.getActivity()));
                    loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    loadingDialog.setContentView(R.layout.dialog_loading);
                    loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    // Not cancellable by the user, so only a hide call from this class closes it.
                    loadingDialog.setCancelable(false);
                }

                Window window = loadingDialog.getWindow();
                if (window != null) {
                    TextView tx = (TextView) window.findViewById(R.id.captionTextView);
                    tx.setText(message);
                }

                if (!loadingDialog.isShowing()) {
                    loadingDialog.show();
                }
            } else {
                if (loadingDialog != null) {
                    loadingDialog.cancel();
                    loadingDialog.hide();

                    Window window = loadingDialog.getWindow();
                    if (window != null) {
                        TextView tx = (TextView) window.findViewById(R.id.captionTextView);
                        tx.setText(message);
                    }
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Runs on return from any activity started for a result; it always closes the loading dialog
     * and asks permissionHelper to hide its dialogs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            toggleLoadingDialog(false, MyIdeasActivity.this.getString(R.string.text_loading));
            permissionHelper.hideAll();
        } catch (Exception ex) {
            Logger.logException(ex);
        }

        // Every startActivityWithAd call in this class uses EXTERNAL_APP_REQUEST_CODE_LOW, so
        // returning from a share or wallpaper chooser shows a direct ad.
        if (requestCode == RequestCodes.EXTERNAL_APP_REQUEST_CODE_LOW) {
            showDirectAd();
        }
    }

    /**
     * Dismisses the preview, drops parsed state, empties the list, releases the adapter and
     * detaches it before the superclass cleanup; any error on the way is printed and the rest of
     * the block is skipped.
     */
    @Override
    public void onDestroy() {
        try {
            if (previewDialog != null) {
                previewDialog.dismiss();
                previewDialog = null;
            }

            responseBody = null;
            responseType = null;
            category = null;

            imageDataList.clear();

            adapter.release();

            recyclerView.removeAllViewsInLayout();
            recyclerView.setAdapter(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * onScrollStateChanged only defers to the superclass; all loading logic lives in onScrolled.
     */
    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            ScrollState scrollObject = ScrollState.from(recyclerView);
            int childCount = recyclerView.getChildCount();
            int total = scrollObject.getTotalItems();
            // The end counts as reached within five items of the total. Example: first visible 10,
            // six children, total 20 gives 16 >= 15, so a fetch may start; first visible 8 gives
            // 14 and nothing happens.
            boolean endHasBeenReached = scrollObject.getFirstVisibleItem() + childCount >= total - 5;

            // A fetch starts only while the flag is true. requestImages clears it before sending,
            // so further scroll events cannot start a second request until a parse sets it again.
            if (endHasBeenReached && canLoadMore()) {
                requestImages();
            }
        }
    };

    /**
     * Loads the stored ideas for the current ids in the background and decides whether more may
     * exist by comparing the list size with the stored total.
     */
    private class LoadIdeasTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            toggleLoadingDialog(true, MyIdeasActivity.this.getString(R.string.text_loading));
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;

            try {
                // Rows are appended, so the list must be empty beforehand, which onCreate ensures
                // by clearing it right before execute.
                imageDataList.addAll(ideasDatabase.getImages(categoryId,parentId));
                setImageDataList(MyIdeasActivity.this.getActivity(), imageDataList);
                restoreCachedImages(MyIdeasActivity.this.getActivity());

                Logger.d(tag, "ideasImageDatas size:" + imageDataList.size());

                // True when the sizes differ. Example: 12 stored rows with a saved total of 30
                // give true and later scrolling may fetch; 30 of 30 give false.
                result = imageDataList.size() != ideasDatabase.getTotalCount(categoryId,parentId);
            } catch (Exception e) {
                Logger.logException(e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onLoadComplete(result);
        }

        /**
         * Stored rows are shown and the flag is set later through recyclerView.post; with no rows
         * at all, the first network request is made at once instead.
         */
        protected void onLoadComplete(final Boolean result) {
            super.onPostExecute(result);

            toggleLoadingDialog(false, MyIdeasActivity.this.getString(R.string.text_loading));

            Logger.d(tag, "result:" + result);

            // An empty database result skips showImages here, so the empty view only appears after
            // the network response has been parsed.
            if (imageDataList.size() > 0) {
                showImages();

                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!result) {
                            disableLoadMore();
                        } else {
                            enableLoadMore();
                        }
                    }
                });
            } else {
                requestImages();
            }
        }
    }

    /**
     * Turns responseBody into a Category with Gson, stores new images and the total count, and
     * returns whether the list size still differs from that total.
     */
    private class ParseResponseTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            toggleLoadingDialog(true, MyIdeasActivity.this.getString(R.string.text_loading));
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;

            try {
                // A null or empty body leaves the result false, which keeps loading disabled.
                if (responseBody != null && responseBody.length() > 0) {
                    Logger.d(tag, "response:" + responseBody);

                    responseType = new TypeToken<Category>() {
                    }.getType();
                    category = new Gson().fromJson(responseBody, responseType);

                    // statuscode 0 returns false at once; a null Category or a status other than 0
                    // and 1 also ends with false.
                    if (category != null && category.statuscode == 0) {
                        result = false;
                    } else {
                        if (category != null && category.statuscode == 1 && category.imageData != null && !category.imageData.isEmpty()) {
                            //new records, add into db
                            for (int i = 0; i < category.imageData.size(); i++) {
                                // Each new image is written to the database under the current ids
                                // and appended to the shown list in the same order.
                                ideasDatabase.insertImage(category.imageData.get(i),categoryId,parentId);
                                imageDataList.add(category.imageData.get(i));
                            }

                            setImageDataList(MyIdeasActivity.this.getActivity(), imageDataList);
                            restoreCachedImages(MyIdeasActivity.this.getActivity());

                            // The total is saved only when the response carries a non-empty value;
                            // otherwise the comparison below uses whatever total the database
                            // already holds.
                            if (category.total_count != null && category.total_count.length() != 0) {
                                ideasDatabase.saveTotalCount(categoryId,parentId,category.total_count);
                            }

                            Logger.d(tag, "ideasImageDatas.size():" + imageDataList.size());

                            result = imageDataList.size() != ideasDatabase.getTotalCount(categoryId,parentId);
                        } else if (category != null && category.statuscode == 1 && category.imageData != null && category.imageData.isEmpty()) {
                            if (category.total_count != null && category.total_count.length() != 0) {
                                ideasDatabase.saveTotalCount(categoryId,parentId,category.total_count);
                            }

                            Logger.d(tag, "ideasImageDatas.size():" + imageDataList.size());

                            result = imageDataList.size() != ideasDatabase.getTotalCount(categoryId,parentId);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.logException(e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onParsed(result);
        }

        /**
         * Unlike onLoadComplete it always calls showImages, so an empty result makes the empty
         * view visible.
         */
        protected void onParsed(final Boolean result) {
            super.onPostExecute(result);

            toggleLoadingDialog(false, MyIdeasActivity.this.getString(R.string.text_loading));

            Logger.d(tag, "result:" + result);
            showImages();

            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    if (!result) {
                        disableLoadMore();
                    } else {
                        enableLoadMore();
                    }

                }
            });
        }
    }

    /**
     * Callbacks for the latest request. onSuccess only stores the decoded body, and parsing is
     * started from onFinish.
     */
    private class ImagesCallback extends AsyncHttpResponseHandler {
        @Override
        public void onStart() {
            super.onStart();
            toggleLoadingDialog(true, MyIdeasActivity.this.getString(R.string.text_loading));
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {
                // Decodes the bytes as UTF-8 into the activity's field; the parameter of the same
                // name shadows it, hence the qualified access.
                MyIdeasActivity.this.responseBody = new String(responseBody, "UTF-8");
                if (MyIdeasActivity.this.responseBody.length() > 0) {
                    Logger.d(tag, "getImages response:" + MyIdeasActivity.this.responseBody);
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }

        @Override
        public void onFinish() {
            super.onFinish();

            // Parsing runs only while the flag is false, which is the state requestImages leaves
            // it in. Otherwise the dialog is just closed.
            if (!canLoadMore()) {
                new ParseResponseTask().execute();
            } else {
                toggleLoadingDialog(false, MyIdeasActivity.this.getString(R.string.text_loading));
            }
        }

        /**
         * Logs the error text and closes the loading dialog; a failure inside this handler is
         * itself only logged.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            try {
                Logger.d(tag, "error:" + error.getMessage());

                toggleLoadingDialog(false, MyIdeasActivity.this.getString(R.string.text_loading));
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }
    }

    /**
     * Writes the downloaded bitmap to storage off the main thread, then on the main thread hands
     * the queue to processDownloadedImage. The loading dialog opened by the download stays up
     * until onSaved closes it.
     */
    private class SaveWallpaperTask extends AsyncTask<String, Void, String> {
        private MyQueue queue;
        private Bitmap bitmap;
        /**
         * Fixed quality and format passed to AppUtils.saveImage for every save.
         */
        private int quality = 100;
        private String format = "jpg";
        private String fileName = "";

        SaveWallpaperTask(MyQueue queue, Bitmap bitmap) {
            this.queue = queue;
            this.bitmap = bitmap;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            return saveBitmap(strings);
        }

        @Override
        protected void onPostExecute(String newPath) {
            onSaved(newPath);
        }

        protected String saveBitmap(String... params) {
            String newPath = null;

            try {
                // The name joins a fixed prefix, the photo id and the photo name with underscores;
                // a null photo throws here and is logged, leaving the path null.
                fileName = "Tattoo For Girls Images_" + queue.photo.id + "_" + queue.photo.name;
                if (bitmap != null) {
                    try {
                        // A save error is logged with the tag SaveFilesTask and also leaves the
                        // path null.
                        newPath = AppUtils.saveImage(MyIdeasActivity.this.getActivity(), bitmap, fileName, quality, format);
                    } catch (Exception e) {
                        Logger.logTaggedException(MyIdeasActivity.this.getActivity(), "SaveFilesTask", e);
                    }
                }
            } catch (Exception e) {
                Logger.logException(e);
            }

            return newPath;
        }

        protected void onSaved(String newPath) {
            super.onPostExecute(newPath);

            try {
                toggleLoadingDialog(false, MyIdeasActivity.this.getString(R.string.text_loading));

                // Three outcomes: a non-empty path to an existing file goes on to dispatch, a path
                // whose file is missing is cleaned up with an error toast, and a null or empty
                // path shows the unable-to-save toast.
                if (newPath != null && newPath.length() != 0) {
                    Logger.d(tag, "Wallpaper has been download successfully.");

                    File destination = new File(newPath);

                    if (destination.exists()) {
                        processDownloadedImage(queue);
                    } else {
                        AppUtils.cleanupFile(MyIdeasActivity.this.getActivity(), destination);

                        permissionHelper.showToast(MyIdeasActivity.this.getActivity(), MyIdeasActivity.this.getString(R.string.text_error_loading_image));
                    }
                } else {
                    permissionHelper.showToast(MyIdeasActivity.this.getActivity(), MyIdeasActivity.this.getString(R.string.text_unable_save_wallpaper));
                }
            } catch (Exception e) {
                permissionHelper.showToast(MyIdeasActivity.this.getActivity(), MyIdeasActivity.this.getString(R.string.text_unable_save_wallpaper));
                Logger.logException(e);
            }
        }
    }

}
