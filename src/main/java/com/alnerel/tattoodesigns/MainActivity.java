/*
 * Runs the main photo editor screen. It combines a photo, an optional background and border frame,
 * free-hand magic brush drawing, movable text and sticker layers, and one snap text overlay, and
 * saves them together as an image of the canvas layout. Each toolbar button clears the selection
 * and either toggles a panel on this screen or starts another screen under a numeric request code;
 * onActivityResult routes each returned path by that code into loaders that fetch bitmaps through
 * the shared ImageLoader. Touches on layers go through touchCallback, which stores the touched
 * view in currentView and rebuilds the panels, and every option button then acts on currentView
 * according to its runtime type. The hasEdits flag is set by most edits and cleared after a save,
 * and it decides whether back shows the exit dialog.
 */
package com.alnerel.tattoodesigns;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.android.magicBrushView.MagicBrushProvider;
import com.android.magicBrushView.MagicBrushView;
import com.android.multitouch.MultiTouchListener;
import com.android.multitouch.OnViewTouchListener;
import com.android.objects.MetaDataCategory;
import com.android.progressview.ProgressLoader;
import com.android.snapTextView.SnapTextListener;
import com.android.snapTextView.SnapTextView;
import com.alnerel.tattoodesigns.adapters.BrushAdapter;
import com.alnerel.tattoodesigns.adapters.FilterAdapter;
import com.alnerel.tattoodesigns.adapters.FontAdapter;
import com.alnerel.tattoodesigns.u.AlertHelper;
import com.alnerel.tattoodesigns.z.AnalyticsTracker;
import com.alnerel.tattoodesigns.colorpicker.ColorChangeListener;
import com.alnerel.tattoodesigns.colorpicker.ColorWheelView;
import com.alnerel.tattoodesigns.colorpickerdialog.ColorDialogBuilder;
import com.alnerel.tattoodesigns.colorpickerdialog.ColorSelectListener;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.alnerel.tattoodesigns.layers.StickerLayerView;
import com.alnerel.tattoodesigns.layers.TextLayerView;
import com.google.gson.reflect.TypeToken;
import com.alnerel.tattoodesigns.aa.AdCallback;
import com.alnerel.tattoodesigns.aa.AppUtils;
import com.alnerel.tattoodesigns.utils.FontManager;
import com.alnerel.tattoodesigns.aa.Logger;
import com.alnerel.tattoodesigns.aa.RequestCodes;
import com.alnerel.tattoodesigns.aa.UriPathResolver;
import com.google.gson.Gson;

import net.alhazmy13.imagefilter.ImageFilter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends AdActivity {

    /**
     * Runtime simple class name, used as the tag for every debug line this class logs.
     */
    private String logTag = getClass().getSimpleName();

/*...........................UI Objects Start Here...............................*/

    ImageLoader imageLoader;
    /**
     * The one AlertDialog this class tracks. Each method that builds a tracked dialog calls
     * dismissDialog first, so at most one is held here at a time; the colour pickers and the font
     * list are not stored here.
     */
    private AlertDialog dialog;
    private AlertHelper alertHelper = new AlertHelper();

    /**
     * Parent of the text and sticker layers. addTextView and addStickerImage append children here,
     * the delete dialog removes currentView from it, and bring-to-front reorders children inside
     * it.
     */
    protected FrameLayout editorLayout;

    /**
     * Option bars for the selected layer type. Their visibility also serves as the layer-visible
     * indicator that the visibility and close buttons read and flip.
     */
    protected View textOptionsView;
    protected View stickerOptionsView;

    /**
     * Shared by TextLayerView and SnapTextView selections; updateSelectionUi loads the selected
     * layer's stored alpha into it whenever the selection is rebuilt.
     */
    protected SeekBar textAlphaSeekBar;
    private SeekBar stickerAlphaSeekBar;

/*...........................Other Objects Start Here...............................*/

    private FilterAdapter filterAdapter;
    /**
     * Filter labels read from filters.json by loadFilters and shown by filterAdapter. A clicked
     * row reports an id that FilterTask turns into an effect, with 0 meaning the unfiltered photo.
     */
    private ArrayList<String> filterNames = new ArrayList<>();

    protected FontManager fontManager;

/*...........................Other Views Start Here...............................*/

    ProgressLoader progressView;
    /**
     * The selected layer, or null. The option code handles TextLayerView, StickerLayerView and
     * SnapTextView; updateSelectionUi resets any other view type back to null.
     */
    protected View currentView;

/*...........................Menu Objects Start Here...............................*/

    private LinearLayout menuLayout;
    private RecyclerView filterRecycler;

/*...........................Body Photo Views Start Here...............................*/

    private FrameLayout canvasLayout;
    private ImageView backgroundImageView;
    /**
     * Shows the loaded photo and, after FilterTask, the filtered copy. Its touch handling comes
     * from multiTouchListener, which setPhotoBitmap attaches.
     */
    private ImageView photoImageView;

    private LinearLayout brushButton;
    /**
     * Drawing surface for the magic brush. Strokes are blocked while drawingDisabled is true;
     * hideAllViews and the done button set it, and in this class only a brush pick clears it.
     */
    private MagicBrushView brushView;
    /**
     * Single overlay text reused for the whole session. When it is cleared it is emptied and
     * hidden rather than removed, so later edits reuse the same view.
     */
    private SnapTextView snapTextView;

    /**
     * Supplies the brush resource for the id a brush row reports; initialised in initViews before
     * any brush click can reach it.
     */
    private MagicBrushProvider brushLoader;
    private BrushAdapter brushAdapter;
    private RecyclerView brushRecycler;

/*...........................Action Views Start Here...............................*/

    private LinearLayout brushPanel;

    /**
     * Panel with the move, scale, rotate, delete, visibility and close buttons, all handled by
     * selectionClickListener.
     */
    private LinearLayout selectionPanel;

    private ImageView moveButton;
    private ImageView scaleButton;
    private ImageView rotateButton;
    private ImageView deleteButton;
    private ImageView layerVisibilityButton;
    private ImageView closeButton;

    /**
     * Undo, redo and done controls for the brush, shown and hidden together with brushPanel.
     */
    private LinearLayout brushOptionsPanel;

    private ImageView undoButton;
    private ImageView redoButton;
    private ImageView doneButton;
    /**
     * Despite sitting in the brush area, these three buttons toggle gestures on the photo through
     * multiTouchListener, not on the brush or on layers.
     */
    private ImageView brushMoveButton;
    private ImageView brushScaleButton;
    private ImageView brushRotateButton;

/*...........................Other Variables Start Here...............................*/
    private Bitmap originalBitmap;
    /**
     * Last result of FilterTask. After id 0 it refers to originalBitmap itself, not a copy.
     */
    private Bitmap filteredBitmap;

    /**
     * Path or URL of the image shown on the canvas. It is set together with imagePath from the
     * launch extras or from a returning screen, and loadImageFromPaths shows it only when both are
     * non-empty.
     */
    private String cropPath;
    /**
     * Source image path passed to the crop and eraser screens and forwarded to the background
     * screen.
     */
    private String imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The editor uses its own toolbar layout, so the framework action bar is hidden when one
        // exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Both path extras are optional. Without both, loadImageFromPaths falls back to the
        // bundled default photo.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("image_path")) {
            imagePath = getIntent().getExtras().getString("image_path");
            Logger.debug(logTag, "image_path::" + imagePath);
        }

        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("crop_path")) {
            cropPath = getIntent().getExtras().getString("crop_path");
            Logger.debug(logTag, "crop_path::" + cropPath);
        }

        AnalyticsTracker.trackScreen(getActivity(), "Dashboard");

        // The order matters. The adapters built in initViews receive imageLoader, and loadFilters
        // fills filterAdapter, which exists only after initViews.
        initImageLoader();
        initViews();
        loadFilters();

        // Banner and direct ads are requested only when a network is available at creation time.
        if (AppUtils.isNetworkAvailable(getActivity())) {
            loadBanner();
            showDirectAd();
        }
    }

    /**
     * Takes the ImageLoader singleton. A failure is logged and leaves imageLoader null for the
     * adapters and loaders that use it.
     */
    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Binds every toolbar button, builds the filter and brush recyclers, finds the editor views
     * and hides all panels. It ends by loading the first photo from the paths read in onCreate.
     */
    private void initViews() {
        findViewById(R.id.main_save_btn).setOnClickListener(saveClickListener);
        findViewById(R.id.main_tattoo_btn).setOnClickListener(tattoosClickListener);
        findViewById(R.id.main_sticker_btn).setOnClickListener(stickersClickListener);
        findViewById(R.id.main_text_shayari_btn).setOnClickListener(keyboardClickListener);
        findViewById(R.id.main_pick_image_btn).setOnClickListener(pickImageClickListener);
        findViewById(R.id.main_crop_btn).setOnClickListener(cropClickListener);
        findViewById(R.id.main_erase_btn).setOnClickListener(eraseClickListener);
        findViewById(R.id.main_frame_color_btn).setOnClickListener(borderColorClickListener);
        findViewById(R.id.main_frames_btn).setOnClickListener(borderClickListener);
        findViewById(R.id.main_background_btn).setOnClickListener(backgroundClickListener);
        findViewById(R.id.main_shayari_btn).setOnClickListener(shayariClickListener);
        findViewById(R.id.main_layout_btn).setOnClickListener(layoutClickListener);
        findViewById(R.id.main_filters_btn).setOnClickListener(menuClickListener);

        menuLayout = (LinearLayout) findViewById(R.id.main_menu_layout);
        menuLayout.setVisibility(View.GONE);

        filterRecycler = (RecyclerView) findViewById(R.id.main_menu_recycler_view);
        filterRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        filterAdapter = new FilterAdapter(imageLoader);
        filterRecycler.setAdapter(filterAdapter);
        filterAdapter.setOnItemClickListener(new FilterAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int id, View view) {
                // The clicked row's tag must be a non-empty string, and rows without one are
                // ignored. The filter itself runs off the UI thread in FilterTask, with hasEdits
                // set before it starts.
                String path = (String) view.getTag();
                if (path != null && path.length() != 0) {
                    try {
                        hasEdits = true;

                        new FilterTask(id).execute();
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
            }
        });

        canvasLayout = (FrameLayout) findViewById(R.id.main_cover_layout);
        photoImageView = (ImageView) findViewById(R.id.main_photo_btn);
        backgroundImageView = (ImageView) findViewById(R.id.main_background_img_view);

        brushRotateButton = (ImageView) findViewById(R.id.main_brush_rotate_toggle_button);
        brushRotateButton.setOnClickListener(brushToggleListener);

        brushScaleButton = (ImageView) findViewById(R.id.main_brush_scale_toggle_button);
        brushScaleButton.setOnClickListener(brushToggleListener);

        brushMoveButton = (ImageView) findViewById(R.id.main_brush_move_toggle_button);
        brushMoveButton.setOnClickListener(brushToggleListener);

        brushButton = (LinearLayout) findViewById(R.id.main_brush_btn);
        brushButton.setOnClickListener(brushClickListener);

        undoButton = (ImageView) findViewById(R.id.main_brush_option_undo_btn);
        undoButton.setOnClickListener(brushClickListener);

        redoButton = (ImageView) findViewById(R.id.main_brush_option_redo_btn);
        redoButton.setOnClickListener(brushClickListener);

        doneButton = (ImageView) findViewById(R.id.main_brush_option_done_btn);
        doneButton.setOnClickListener(brushClickListener);

        brushPanel = (LinearLayout) findViewById(R.id.main_brush_recycler_layout);
        brushPanel.setVisibility(View.GONE);

        brushRecycler = (RecyclerView) findViewById(R.id.main_brush_recycler_view);
        brushRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        brushAdapter = new BrushAdapter(imageLoader);
        brushRecycler.setAdapter(brushAdapter);
        brushAdapter.setOnItemClickListener(new BrushAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final int id, View view) {
                // A brush row needs a non-empty tag. The brush is applied 500 ms after the click
                // on a Handler bound to the clicking thread's looper, and only then is drawing
                // enabled, so strokes stay blocked until that delay has passed.
                String path = (String) view.getTag();
                if (path != null && path.length() != 0) {


                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            hasEdits = true;
                            brushView.setMagicBrushRes(brushLoader.getBrush(getActivity(), id));
                            brushView.drawingDisabled = false;
                        }
                    }, 500);

                }
            }
        });

        // Built here so that the delayed brush-click runnable can ask it for a brush resource by
        // id.
        brushLoader = new MagicBrushProvider(getActivity())
                .init(getActivity());

        brushView = (MagicBrushView) findViewById(R.id.main_brush_view);

        findViewById(R.id.main_edit_text_btn).setOnClickListener(editTextClickListener);
        snapTextView = (SnapTextView) findViewById(R.id.main_snap_text_view);
        // The snap text starts empty and invisible. It becomes visible only when non-empty text
        // returns under request 555.
        snapTextView.setTextAndAddView("");
        snapTextView.setVisibility(View.INVISIBLE);
        snapTextView.setSnapListener(snapListener);

        // Fills brushPaths and hands them to brushAdapter so the brush list is populated before
        // the panel is first opened.
        loadBrushes();

        // FontManager is built from the app resources; text layers take their default font and
        // typefaces from it.
        fontManager = new FontManager(getResources());

        editorLayout = (FrameLayout) findViewById(R.id.main_photo_layout);

        textOptionsView = findViewById(R.id.main_text_options_layout);
        stickerOptionsView = findViewById(R.id.main_sticker_options_layout);

        textAlphaSeekBar = (SeekBar) findViewById(R.id.main_text_alpha_seekbar);
        textAlphaSeekBar.setOnSeekBarChangeListener(alphaChangeListener);

        stickerAlphaSeekBar = (SeekBar) findViewById(R.id.main_sticker_alpha_seekbar);
        stickerAlphaSeekBar.setOnSeekBarChangeListener(alphaChangeListener);

        // Wires the text and sticker option bar buttons before the selection panel buttons are
        // bound below.
        bindSelectionButtons();

        moveButton = (ImageView) findViewById(R.id.main_move_btn);
        moveButton.setOnClickListener(selectionClickListener);

        scaleButton = (ImageView) findViewById(R.id.main_scale_btn);
        scaleButton.setOnClickListener(selectionClickListener);

        rotateButton = (ImageView) findViewById(R.id.main_rotate_btn);
        rotateButton.setOnClickListener(selectionClickListener);

        deleteButton = (ImageView) findViewById(R.id.main_delete_btn);
        deleteButton.setOnClickListener(selectionClickListener);

        layerVisibilityButton = (ImageView) findViewById(R.id.main_visibility_btn);
        layerVisibilityButton.setOnClickListener(selectionClickListener);

        closeButton = (ImageView) findViewById(R.id.main_close_btn);
        closeButton.setOnClickListener(selectionClickListener);

        // All panels start hidden; updateSelectionUi, the brush button and the menu button open
        // them later.
        brushOptionsPanel = (LinearLayout) findViewById(R.id.main_brush_options_panel);
        brushOptionsPanel.setVisibility(View.GONE);

        selectionPanel = (LinearLayout) findViewById(R.id.main_selection_options_panel);
        selectionPanel.setVisibility(View.GONE);

        // Runs after every view has been found, because its completion callback writes into
        // photoImageView and attaches the touch listener.
        loadImageFromPaths();
    }

    /**
     * Builds an image-loader URI from cropPath and loads it as the photo. Both paths must be
     * non-empty; otherwise the bundled default drawable is loaded. Any exception while choosing
     * the URI is printed and nothing loads.
     */
    private void loadImageFromPaths() {

        if (cropPath != null && cropPath.length() != 0 && imagePath != null && imagePath.length() != 0) {

            Logger.debug(logTag, "crop_path::" + cropPath);
            Logger.debug(logTag, "image_path::" + imagePath);

            try {

                // A path containing the package name is treated as a file the app wrote itself. It
                // is loaded only if that file still exists; a missing file leaves the current
                // photo unchanged.
                if (cropPath.contains(getPackageName())) {
                    File croppedFile = new File(cropPath);
                    if (croppedFile.exists()) {
                        loadPhotoPath("file:///" + croppedFile.getAbsolutePath());
                    }
                } else if (cropPath.startsWith("https://") || cropPath.startsWith("http://")) {
                    // An http or https value is passed to the loader unchanged; any other value
                    // gets a file scheme prefix.
                    loadPhotoPath(cropPath);
                } else {
                    loadPhotoPath("file:///" + cropPath);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {

            // Fallback used when either path is missing, such as a plain launch without extras.
            loadPhotoPath("drawable://" + R.drawable.default_photo);
        }
    }

    /**
     * Selecting the snap text and changing it both make it the current layer and rebuild the
     * panels, so its options bar stays in step with edits made directly on the view.
     */
    SnapTextListener snapListener = new SnapTextListener() {

        @Override
        public void onSnapTextSelected(SnapTextView textView) {

            currentView = textView;
            updateSelectionUi();
        }

        @Override
        public void onSnapTextChanged(SnapTextView textView) {

            currentView = textView;
            updateSelectionUi();
        }
    };

    /**
     * Confirms clearing the snap text. Yes empties its text and makes it invisible instead of
     * removing the view, so later edits can reuse it. The dialog is not cancelable, so one of the
     * two buttons must be pressed.
     */
    public void showClearTextDialog() {
        try {
            dismissDialog();

            AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.getThemedContext(getActivity()));
            builder.setMessage(R.string.clear_text_message);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    try {

                        // Here dialog is the callback parameter, which shadows the tracked field
                        // of the same name.
                        if (dialog != null) {
                            dialog.dismiss();
                        }

                        Toast.makeText(getActivity(), R.string.deleted_message, Toast.LENGTH_SHORT).show();

                        snapTextView.setTextAndAddView("");

                        if (snapTextView.getVisibility() == View.VISIBLE) {
                            snapTextView.setVisibility(View.INVISIBLE);
                        }

                    } catch (Exception e) {
                        Logger.warn(e);
                    }
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (dialog != null) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            Logger.warn(e);
                        }
                    }
                }
            });

            dialog = builder.create();
            dialog.show();

            // The buttons are coloured only after show, once the dialog has created them for
            // getButton to return.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.dialog_positive_text));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.dialog_negative_text));

        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Replaces brushPaths with the 25 brush thumbnail asset URIs and hands the list to the
     * adapter. Clearing first keeps repeated calls from duplicating entries; any exception is
     * logged.
     */
    private void loadBrushes() {
        try {
            brushPaths.clear();

            brushPaths.add("assets://MagicBrushThumb/icon_brush1.png");
            brushPaths.add("assets://MagicBrushThumb/icon_brush2.png");
            brushPaths.add("assets://MagicBrushThumb/icon_brush3.png");
            brushPaths.add("assets://MagicBrushThumb/icon_brush4.png");
            brushPaths.add("assets://MagicBrushThumb/icon_brush5.png");
            brushPaths.add("assets://MagicBrushThumb/icon_brush6.png");
            brushPaths.add("assets://MagicBrushThumb/icon_brush7.png");
            brushPaths.add("assets://MagicBrushThumb/icon_brush8.png");
            brushPaths.add("assets://MagicBrushThumb/icon_brush9.png");
            brushPaths.add("assets://MagicBrushThumb/icon_brush10.png");
            brushPaths.add("assets://MagicBrushThumb/icon_brush11.png");
            brushPaths.add("assets://MagicBrushThumb/icon_brush12.png");
            brushPaths.add("assets://MagicBrushThumb/icon_brush13.png");
            brushPaths.add("assets://MagicBrushThumb/icon_brush14.png");
            brushPaths.add("assets://MagicBrushThumb/icon_brush15.png");
            brushPaths.add("assets://MagicBrushThumb/icon_brush16.png");
            brushPaths.add("assets://MagicBrushThumb/icon_brush17.png");
            brushPaths.add("assets://MagicBrushThumb/icon_brush18.png");
            brushPaths.add("assets://MagicBrushThumb/icon_brush19.png");
            brushPaths.add("assets://MagicBrushThumb/icon_brush20.png");
            brushPaths.add("assets://MagicBrushThumb/icon_brush21.png");
            brushPaths.add("assets://MagicBrushThumb/icon_brush22.png");
            brushPaths.add("assets://MagicBrushThumb/icon_brush23.png");
            brushPaths.add("assets://MagicBrushThumb/icon_brush24.png");
            brushPaths.add("assets://MagicBrushThumb/icon_brush25.png");

            brushAdapter.setItems(brushPaths);

        } catch (Exception e) {
            Logger.error(e);
        }
    }

/*...........................Progress Bar Methods Start Here...............................*/

    private void setProgressVisible(boolean visibility) {

        try {
            if (visibility) {
                if (progressView == null) {
                    progressView = new ProgressLoader(getActivity());
                }
                progressView.run();
            } else {
                if (progressView != null) {
                    progressView.dismiss();
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

/*...........................Dialog Methods Start Here...............................*/

    private void showResizeDialog() {

        showAdWithCallback(new AdCallback() {
            @Override
            public void onResult(boolean isAdLoaded) {
                if (!isAdLoaded) {
                    showDirectAd();
                }

                try {
                    dismissDialog();

                    AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.getThemedContext(getActivity()));
                    builder.setTitle(R.string.resize_dialog_title);
                    builder.setCancelable(true);
                    builder.setItems(R.array.resize_options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Options 9, 7, 5 and 3 shrink the width by 0.5625, 0.625, 0.8 and
                            // 0.75; options 8, 6, 4 and 2 shrink the height by the same factors.
                            // For a 1080 by 1440 canvas, option 9 gives 1080 × 0.5625 = 607.5,
                            // truncated to 607, so the result is 607 by 1440.
                            if (which == 9) {
                                int calculatedWidth = (int) (canvasWidth * 0.5625f);
                                Logger.debug(logTag, "newLayout calculatedWidth:" + calculatedWidth);
                                resizeCanvas(calculatedWidth, canvasHeight);
                            } else if (which == 8) {
                                int calculatedHeight = (int) (canvasHeight * 0.5625f);
                                Logger.debug(logTag, "newLayout calculatedHeight:" + calculatedHeight);
                                resizeCanvas(canvasWidth, calculatedHeight);
                            } else if (which == 7) {
                                int calculatedWidth = (int) (canvasWidth * 0.625f);
                                Logger.debug(logTag, "newLayout calculatedWidth:" + calculatedWidth);
                                resizeCanvas(calculatedWidth, canvasHeight);
                            } else if (which == 6) {
                                int calculatedHeight = (int) (canvasHeight * 0.625f);
                                Logger.debug(logTag, "newLayout calculatedHeight:" + calculatedHeight);
                                resizeCanvas(canvasWidth, calculatedHeight);
                            } else if (which == 5) {
                                int calculatedWidth = (int) (canvasWidth * 0.8f);
                                Logger.debug(logTag, "newLayout calculatedWidth:" + calculatedWidth);
                                resizeCanvas(calculatedWidth, canvasHeight);
                            } else if (which == 4) {
                                int calculatedHeight = (int) (canvasHeight * 0.8f);
                                Logger.debug(logTag, "newLayout calculatedHeight:" + calculatedHeight);
                                resizeCanvas(canvasWidth, calculatedHeight);
                            } else if (which == 3) {
                                int calculatedWidth = (int) (canvasWidth * 0.75f);
                                Logger.debug(logTag, "newLayout calculatedWidth:" + calculatedWidth);
                                resizeCanvas(calculatedWidth, canvasHeight);
                            } else if (which == 2) {
                                int calculatedHeight = (int) (canvasHeight * 0.75f);
                                Logger.debug(logTag, "newLayout calculatedHeight:" + calculatedHeight);
                                resizeCanvas(canvasWidth, calculatedHeight);
                            } else if (which == 1) {
                                // Option 1 uses the original width for both sides: 1080 by 1440
                                // becomes 1080 by 1080.
                                resizeCanvas(canvasWidth, canvasWidth);
                            } else {
                                // Option 0, or any index not listed above, restores the stored
                                // original size.
                                resizeCanvas(canvasWidth, canvasHeight);
                            }

                        }
                    });

                    dialog = builder.create();
                    dialog.show();

                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        });

    }

    /**
     * Posts to canvasLayout so the change runs from its message queue. One centered LayoutParams
     * object is given to the canvas and both image views, so all three take the same new size.
     */
    private void resizeCanvas(final int newLayoutWidth, final int newLayoutHeight) {
        Logger.debug(logTag, "newLayoutWidth:" + newLayoutWidth);
        Logger.debug(logTag, "newLayoutHeight:" + newLayoutHeight);

        canvasLayout.post(new Runnable() {
            @Override
            public void run() {

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(newLayoutWidth, newLayoutHeight);
                params.gravity = Gravity.CENTER;
                canvasLayout.setLayoutParams(params);

                photoImageView.setLayoutParams(params);
                backgroundImageView.setLayoutParams(params);
            }
        });
    }

    /**
     * Closes and forgets the tracked dialog. It does nothing when no dialog is held, and failures
     * are only logged.
     */
    private void dismissDialog() {
        try {
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                // cancel follows dismiss, and the reference is then cleared so the next builder
                // starts from an empty slot.
                dialog.cancel();
                dialog = null;
            }
        } catch (Exception e) {
            Logger.warn(e);
        }
    }

/*...........................Editor Methods Start Here...............................*/

    public void openBodyGallery() {
        if (!hasStoragePermissions()) {
            requestStoragePermission(RequestCodes.PERMISSION_REQUEST_STORAGE);
        } else if (AppUtils.getPreference(getActivity(), "meta_data", "").length() == 0 || !AppUtils.isNetworkAvailable(getActivity())) {
            pickImage();
        } else {
            String value = AppUtils.getPreference(getActivity(), "meta_data", "");
            Logger.debug(logTag, "meta_data:" + value);

            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(value);
                if (!jsonObject.isNull("body_parts")) {
                    // The anonymous TypeToken subclass carries the full MetaDataCategory type to
                    // Gson.
                    Type type = new TypeToken<MetaDataCategory>() {
                    }.getType();
                    Gson gson = new Gson();
                    MetaDataCategory categories = gson.fromJson(value, type);
                    if (categories == null || categories.bodyPartsDatas == null || categories.bodyPartsDatas.isEmpty()) {
                        pickImage();
                    } else {
                        Intent intent = new Intent(getActivity(), BodyGalleryActivity.class);
                        startActivityWithAd(getActivity(), intent, 314);
                    }
                } else {
                    pickImage();
                }
            } catch (Exception e) {
                Logger.error(e);
            }

        }
    }

    /**
     * Once storage access is granted, this goes straight to the picker rather than re-running
     * openBodyGallery's meta_data checks.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == RequestCodes.PERMISSION_REQUEST_STORAGE) {
            if (hasStoragePermissions()) {
                pickImage();
            }
        }
    }

    /**
     * Offers to save or to leave when back is pressed with unsaved edits. Save runs SaveTask on
     * canvasLayout, which later opens the share screen; the other button finishes the activity
     * without saving.
     */
    public void showExitDialog() {
        try {
            dismissDialog();

            AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.getThemedContext(getActivity()));
            builder.setTitle(R.string.exit_dialog_title);
            builder.setMessage(R.string.exit_dialog_message);

            builder.setCancelable(true);
            builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        // Each button press is logged as an analytics event under the Dashboard
                        // category with the button's label.
                        AnalyticsTracker.trackEvent(getActivity(), "Google Play Store", "Dashboard", getString(R.string.save));

                        new SaveTask().execute(canvasLayout);

                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
            });

            builder.setNegativeButton(R.string.exit_without_saving, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        AnalyticsTracker.trackEvent(getActivity(), "Google Play Store", "Dashboard", getString(R.string.exit_without_saving));
                        getActivity().finish();
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
            });

            dialog = builder.create();
            dialog.show();

            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.dialog_positive_text));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.dialog_negative_text));

        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Closes the brush panel group and the filter menu, except the view passed as exception, and
     * always disables brush drawing. With a non-null exception, the selection and brush options
     * panels are hidden only together with a visible brush panel. With null, each panel is checked
     * and hidden on its own. The text and sticker option bars are left to deselectAll.
     */
    public void hideAllViews(View exception) {

        if (exception != null) {

            if (brushView != null) {
                brushView.drawingDisabled = true;
            }

            if (exception != brushPanel) {
                if (brushPanel.getVisibility() == View.VISIBLE) {
                    brushPanel.setVisibility(View.GONE);
                    selectionPanel.setVisibility(View.GONE);
                    brushOptionsPanel.setVisibility(View.GONE);
                }
            }

            if (exception != menuLayout) {
                if (menuLayout.getVisibility() == View.VISIBLE) {
                    menuLayout.setVisibility(View.GONE);
                }
            }

        } else {

            if (brushView != null) {
                brushView.drawingDisabled = true;
            }

            if (brushPanel.getVisibility() == View.VISIBLE) {
                brushPanel.setVisibility(View.GONE);
            }

            if (selectionPanel.getVisibility() == View.VISIBLE) {
                selectionPanel.setVisibility(View.GONE);
            }

            if (brushOptionsPanel.getVisibility() == View.VISIBLE) {
                brushOptionsPanel.setVisibility(View.GONE);
            }

            if (menuLayout.getVisibility() == View.VISIBLE) {
                menuLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each back press closes one level. An open brush panel, selection panel or filter menu is
     * closed first. Only when none is open and hasEdits is set does the exit dialog appear;
     * otherwise the activity ends with RESULT_CANCELED. With edits and the selection panel open,
     * the first press closes the panel and the second shows the exit dialog.
     */
    @Override
    public void onBackPressed() {

        if (brushPanel.getVisibility() == View.VISIBLE) {
            deselectAll();
            hideAllViews(null);
        } else if (selectionPanel.getVisibility() == View.VISIBLE) {
            deselectAll();
            hideAllViews(null);
        } else if (menuLayout.getVisibility() == View.VISIBLE) {
            deselectAll();
            hideAllViews(null);
        } else if (hasEdits) {
            deselectAll();
            hideAllViews(null);
            showExitDialog();
        } else {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }

    /**
     * Confirms removing the selected text or sticker layer from editorLayout. The given activity
     * supplies the dialog theme and the button colours. After Yes, currentView is cleared and the
     * panels are closed, so no option can act on the removed view.
     */
    public void showDeleteDialog(final Activity activity) {
        try {
            dismissDialog();

            AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.getThemedContext(activity));
            builder.setMessage(R.string.delete_layer_message);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    try {

                        if (dialog != null) {
                            dialog.dismiss();
                        }

                        Toast.makeText(getActivity(), R.string.deleted_message, Toast.LENGTH_SHORT).show();

                        if (currentView != null) {
                            editorLayout.removeView(currentView);
                            currentView = null;
                        }

                        deselectAll();

                    } catch (Exception e) {
                        Logger.warn(e);
                    }
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (dialog != null) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            Logger.warn(e);
                        }
                    }
                }
            });

            dialog = builder.create();
            dialog.show();

            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.dialog_positive_text));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity, R.color.dialog_negative_text));

        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Marks the session as edited. On the next pass of editorLayout's queue, it appends the bitmap
     * as a new centered, wrap-content sticker layer, which draws above the existing children. The
     * layer's touch listener reports to touchCallback, so touching the sticker selects it.
     */
    private void addStickerImage(final Bitmap bitmap) {
        hasEdits = true;

        editorLayout.post(new Runnable() {
            @Override
            public void run() {

                StickerLayerView sticker = new StickerLayerView(getActivity());
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                sticker.setLayoutParams(params);
                sticker.setImageBitmap(bitmap);
                sticker.setOnTouchListener(sticker.createTouchListener(touchCallback));

                editorLayout.addView(sticker);
            }
        });
    }

    /**
     * Adds a centered text layer; null or empty text adds nothing and leaves hasEdits unchanged.
     * Each style value is first stored on the layer with a setFont call and then read back into
     * the TextView, so later size, colour and font changes start from the stored values. The
     * defaults are 5 px padding, 20 dip size, the default text-layer colour and FontManager's
     * default font.
     */
    protected void addTextView(final String text) {

        if (text != null && text.length() != 0) {
            hasEdits = true;

            editorLayout.post(new Runnable() {
                @Override
                public void run() {

                    TextLayerView textView = new TextLayerView(getActivity());
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.CENTER;
                    textView.setLayoutParams(params);
                    textView.setFontText(text);
                    textView.setText(textView.getFontText());
                    textView.setPadding(5, 5, 5, 5);
                    textView.setFontColor(ContextCompat.getColor(getActivity(), R.color.text_layer_default));
                    textView.setTextColor(textView.getFontColor());
                    textView.setFontSize(20);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textView.getFontSize());
                    textView.setFontTypeface(fontManager.getDefaultFont());
                    textView.setTypeface(fontManager.getTypeface(textView.getFontTypeface()));
                    textView.setOnTouchListener(textView.createTouchListener(touchCallback));

                    editorLayout.addView(textView);
                }
            });
        }
    }

    /**
     * Rebuilds the panels for currentView. It first closes everything with hideAllViews(null). For
     * a text, sticker or snap text layer it then shows the selection panel and the matching
     * options bar (hidden when the layer is marked GONE), sets the visibility icon, and loads the
     * layer's alpha into the seek bar. Any other view, or null, clears the selection. Every call
     * also sets hasEdits.
     */
    private void updateSelectionUi() {

        hasEdits = true;

        hideAllViews(null);
        if (currentView != null) {
            if (currentView instanceof TextLayerView) {
                TextLayerView textView = (TextLayerView) currentView;

                if (textView.getViewVisibility() == View.GONE) {
                    textOptionsView.setVisibility(View.GONE);
                    layerVisibilityButton.setImageResource(R.drawable.ic_layer_hidden);
                } else {
                    textOptionsView.setVisibility(View.VISIBLE);
                    layerVisibilityButton.setImageResource(R.drawable.ic_layer_visible);
                }

                if (stickerOptionsView.getVisibility() == View.VISIBLE) {
                    stickerOptionsView.setVisibility(View.GONE);
                }

                if (selectionPanel.getVisibility() == View.GONE) {
                    selectionPanel.setVisibility(View.VISIBLE);
                }

                if (brushOptionsPanel.getVisibility() == View.VISIBLE) {
                    brushOptionsPanel.setVisibility(View.GONE);
                }


                // For text and sticker layers, the rotate, move and scale icons are set to match
                // the layer's current flags, so the panel shows each gesture's on or off state.
                if (!textView.getRotateEnabled()) {
                    textView.setRotateEnabled(false);
                    rotateButton.setImageResource(R.drawable.ic_rotate_off);
                } else {
                    textView.setRotateEnabled(true);
                    rotateButton.setImageResource(R.drawable.ic_rotate_on);
                }

                if (!textView.getTranslateEnabled()) {
                    textView.setTranslateEnabled(false);
                    moveButton.setImageResource(R.drawable.ic_move_off);
                } else {
                    textView.setTranslateEnabled(true);
                    moveButton.setImageResource(R.drawable.ic_move_on);
                }

                if (!textView.getScaleEnabled()) {
                    textView.setScaleEnabled(false);
                    scaleButton.setImageResource(R.drawable.ic_scale_off);
                } else {
                    textView.setScaleEnabled(true);
                    scaleButton.setImageResource(R.drawable.ic_scale_on);
                }

                // The layer stores alpha in the range 0 to 255 and it is handed to the bar
                // unchanged. alphaChangeListener ignores this change because fromUser is false.
                textAlphaSeekBar.setProgress(textView.getLayerAlpha());
            } else if (currentView instanceof StickerLayerView) {

                StickerLayerView stickerView = (StickerLayerView) currentView;

                if (stickerView.getViewVisibility() == View.GONE) {
                    stickerOptionsView.setVisibility(View.GONE);
                    layerVisibilityButton.setImageResource(R.drawable.ic_layer_hidden);
                } else {
                    stickerOptionsView.setVisibility(View.VISIBLE);
                    layerVisibilityButton.setImageResource(R.drawable.ic_layer_visible);
                }

                if (textOptionsView.getVisibility() == View.VISIBLE) {
                    textOptionsView.setVisibility(View.GONE);
                }

                if (selectionPanel.getVisibility() == View.GONE) {
                    selectionPanel.setVisibility(View.VISIBLE);
                }

                if (brushOptionsPanel.getVisibility() == View.VISIBLE) {
                    brushOptionsPanel.setVisibility(View.GONE);
                }

                if (!stickerView.getRotateEnabled()) {
                    stickerView.setRotateEnabled(false);
                    rotateButton.setImageResource(R.drawable.ic_rotate_off);
                } else {
                    stickerView.setRotateEnabled(true);
                    rotateButton.setImageResource(R.drawable.ic_rotate_on);
                }

                if (!stickerView.getTranslateEnabled()) {
                    stickerView.setTranslateEnabled(false);
                    moveButton.setImageResource(R.drawable.ic_move_off);
                } else {
                    stickerView.setTranslateEnabled(true);
                    moveButton.setImageResource(R.drawable.ic_move_on);
                }

                if (!stickerView.getScaleEnabled()) {
                    stickerView.setScaleEnabled(false);
                    scaleButton.setImageResource(R.drawable.ic_scale_off);
                } else {
                    stickerView.setScaleEnabled(true);
                    scaleButton.setImageResource(R.drawable.ic_scale_on);
                }

                stickerAlphaSeekBar.setProgress(stickerView.getLayerAlpha());


            } else if (currentView instanceof SnapTextView) {
                // The snap text has no rotate, move or scale toggles here, so those three icons
                // keep whatever state they last showed.
                SnapTextView textView = (SnapTextView) currentView;

                if (textView.getViewVisibility() == View.GONE) {
                    textOptionsView.setVisibility(View.GONE);
                    layerVisibilityButton.setImageResource(R.drawable.ic_layer_hidden);
                } else {
                    textOptionsView.setVisibility(View.VISIBLE);
                    layerVisibilityButton.setImageResource(R.drawable.ic_layer_visible);
                }

                if (stickerOptionsView.getVisibility() == View.VISIBLE) {
                    stickerOptionsView.setVisibility(View.GONE);
                }

                if (selectionPanel.getVisibility() == View.GONE) {
                    selectionPanel.setVisibility(View.VISIBLE);
                }

                if (brushOptionsPanel.getVisibility() == View.VISIBLE) {
                    brushOptionsPanel.setVisibility(View.GONE);
                }

                textAlphaSeekBar.setProgress(textView.getLayerAlpha());
            } else {
                // Reached for a view type with no options, such as the photo view whose listener
                // was built with touchCallback; the selection is dropped.
                currentView = null;
                layerVisibilityButton.setImageResource(R.drawable.ic_layer_visible);

                if (textOptionsView.getVisibility() == View.VISIBLE) {
                    textOptionsView.setVisibility(View.GONE);
                }

                if (stickerOptionsView.getVisibility() == View.VISIBLE) {
                    stickerOptionsView.setVisibility(View.GONE);
                }

                if (selectionPanel.getVisibility() == View.VISIBLE) {
                    selectionPanel.setVisibility(View.GONE);
                }

                if (brushOptionsPanel.getVisibility() == View.VISIBLE) {
                    brushOptionsPanel.setVisibility(View.GONE);
                }
            }
        } else {
            currentView = null;
            layerVisibilityButton.setImageResource(R.drawable.ic_layer_visible);

            if (textOptionsView.getVisibility() == View.VISIBLE) {
                textOptionsView.setVisibility(View.GONE);
            }

            if (stickerOptionsView.getVisibility() == View.VISIBLE) {
                stickerOptionsView.setVisibility(View.GONE);
            }

            if (selectionPanel.getVisibility() == View.VISIBLE) {
                selectionPanel.setVisibility(View.GONE);
            }

            if (brushOptionsPanel.getVisibility() == View.VISIBLE) {
                brushOptionsPanel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Wires the option bar buttons for text and stickers. Each handler reads currentView only when
     * it is pressed, so it acts on whatever is selected at that moment.
     */
    private void bindSelectionButtons() {

        findViewById(R.id.main_text_selection_increase_size_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                increaseTextSize();
            }
        });

        findViewById(R.id.main_text_selection_decrease_size_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decreaseTextSize();
            }
        });

        findViewById(R.id.main_text_selection_text_color_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTextColorDialog();
            }
        });

        findViewById(R.id.main_text_selection_font_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFontDialog();
            }
        });

        findViewById(R.id.main_text_selection_edit_text_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editSelectedText();
            }
        });

        findViewById(R.id.main_text_selection_texture_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTextureChooser();
            }
        });

        findViewById(R.id.main_text_selection_front_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bringSelectionToFront();
            }
        });

        findViewById(R.id.main_sticker_selection_color_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStickerColorDialog();
            }
        });

        findViewById(R.id.main_sticker_selection_front_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bringStickerToFront();
            }
        });

        findViewById(R.id.main_sticker_selection_clear_filter_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearStickerFilter();
            }
        });
    }

/*...........................Editor Action Methods Start Here...............................*/

    private void increaseTextSize() {
        // Grows the selected text by 2 dip per press, for example from 20 to 22, then re-applies
        // the stored size in dip units. The snap text is handled through its own size calls.
        if (currentView != null && currentView instanceof TextLayerView) {
            TextLayerView textView = (TextLayerView) currentView;
            textView.increaseFontSize(2);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textView.getFontSize());
            Logger.debug(logTag, "TextSize::" + textView.getTextSize());
        } else if (currentView != null && currentView instanceof SnapTextView) {
            SnapTextView textView = (SnapTextView) currentView;
            textView.increaseSize(2);
            textView.setSnapTextSize(TypedValue.COMPLEX_UNIT_DIP, textView.getFontSize());
            Logger.debug(logTag, "TextSize::" + textView.getSnapTextSize());
        }
    }

    /**
     * Shrinks the selected text by 2 dip per press, for example from 22 to 20, then re-applies the
     * stored size in dip units.
     */
    private void decreaseTextSize() {

        if (currentView != null && currentView instanceof TextLayerView) {

            TextLayerView textView = (TextLayerView) currentView;
            textView.decreaseFontSize(2);

            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textView.getFontSize());
            Logger.debug(logTag, "TextSize::" + textView.getTextSize());

        } else if (currentView != null && currentView instanceof SnapTextView) {
            SnapTextView textView = (SnapTextView) currentView;
            textView.decreaseSize(2);
            textView.setSnapTextSize(TypedValue.COMPLEX_UNIT_DIP, textView.getFontSize());
            Logger.debug(logTag, "TextSize::" + textView.getSnapTextSize());
        }
    }

    /**
     * Opens a colour wheel after the ad callback, starting from the selected text's colour.
     */
    private void showTextColorDialog() {

        showAdWithCallback(new AdCallback() {
            @Override
            public void onResult(boolean isAdLoaded) {
                if (!isAdLoaded) {
                    showDirectAd();
                }

                try {

                    // Initial colour used when neither text type is selected.
                    int defaultColor = -2130728849;

                    if (currentView != null && currentView instanceof TextLayerView) {
                        TextLayerView textView = (TextLayerView) currentView;
                        defaultColor = textView.getFontColor();
                    } else if (currentView != null && currentView instanceof SnapTextView) {
                        SnapTextView textView = (SnapTextView) currentView;
                        defaultColor = textView.getSnapTextColor();
                    }


                    // The wheel is a circle with density 6. OK reads currentView when it is
                    // pressed, so it colours whichever text is selected then, not when the dialog
                    // opened.
                    ColorDialogBuilder.with(getActivity())
                            .setTitle(R.string.color_dialog_title)
                            .initialColor(defaultColor)
                            .wheelType(ColorWheelView.WheelType.CIRCLE)
                            .density(6)
                            .setPositiveButton(R.string.color_dialog_ok, new ColorSelectListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {

                                    try {

                                        if (currentView != null && currentView instanceof TextLayerView) {
                                            TextLayerView textView = (TextLayerView) currentView;
                                            textView.setFontColor(selectedColor);

                                            // a solid colour bitmap replaces any texture shader
                                            applyTextureBitmap(AppUtils.createColorBitmap(textView.getFontColor()));
                                        } else if (currentView != null && currentView instanceof SnapTextView) {
                                            SnapTextView textView = (SnapTextView) currentView;
                                            textView.setSnapTextColor(selectedColor);

                                            applyTextureBitmap(AppUtils.createColorBitmap(textView.getSnapTextColor()));
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            })
                            .setNegativeButton(R.string.color_dialog_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .build()
                            .show();

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Lists FontManager's font names through a FontAdapter. Picking row which applies
     * fonts.get(which) to the text selected at that moment, first as the stored name and then as
     * the resolved Typeface.
     */
    private void showFontDialog() {
        showAdWithCallback(new AdCallback() {
            @Override
            public void onResult(boolean isAdLoaded) {
                if (!isAdLoaded) {
                    showDirectAd();
                }
                try {
                    final List<String> fonts = fontManager.getFontNames();

                    FontAdapter fontAdapter = new FontAdapter(getActivity(), fonts, fontManager);

                    AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.getThemedContext(getActivity()));
                    builder.setTitle(R.string.font_dialog_title)
                            .setAdapter(fontAdapter, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, int which) {
                                    if (currentView != null && currentView instanceof TextLayerView) {
                                        TextLayerView textView = (TextLayerView) currentView;
                                        textView.setFontTypeface(fonts.get(which));
                                        textView.setTypeface(fontManager.getTypeface(textView.getFontTypeface()));
                                    } else if (currentView != null && currentView instanceof SnapTextView) {
                                        SnapTextView textView = (SnapTextView) currentView;
                                        textView.setSnapTextTypeface(fonts.get(which));
                                        textView.setSnapTextTypeface(fontManager.getTypeface(textView.getFontTypeface()));
                                    }
                                }
                            })
                            .show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends the selected text to CustomKeyboardActivity for editing. A text layer uses request 318
     * and the snap text uses 555, so onActivityResult writes the result back to the right kind of
     * view.
     */
    private void editSelectedText() {

        if (currentView != null && currentView instanceof TextLayerView) {
            TextLayerView textView = (TextLayerView) currentView;

            Intent intent = new Intent(getActivity(), CustomKeyboardActivity.class);
            intent.putExtra("editor_text_arg", textView.getFontText());
            startActivityWithAd(getActivity(), intent, 318);
        } else if (currentView != null && currentView instanceof SnapTextView) {
            SnapTextView textView = (SnapTextView) currentView;

            Intent intent = new Intent(getActivity(), CustomKeyboardActivity.class);
            intent.putExtra("editor_text_arg", textView.getSnapText());
            startActivityWithAd(getActivity(), intent, 555);
        }
    }

    /**
     * Both text types share request 317. The returned texture is loaded and applied to whatever is
     * selected when the result arrives.
     */
    private void showTextureChooser() {

        if (currentView != null && currentView instanceof TextLayerView) {
            Intent intent = new Intent(getActivity(), TextureActivity.class);

            startActivityWithAd(getActivity(), intent, 317);
        } else if (currentView != null && currentView instanceof SnapTextView) {
            Intent intent = new Intent(getActivity(), TextureActivity.class);

            startActivityWithAd(getActivity(), intent, 317);
        }
    }

    /**
     * For a text layer, moves it to the top of editorLayout's drawing order and redraws. For the
     * snap text, the same button opens its background colour picker instead.
     */
    private void bringSelectionToFront() {

        if (currentView != null && currentView instanceof TextLayerView) {
            TextLayerView textView = (TextLayerView) currentView;
            textView.bringToFront();

            editorLayout.invalidate();
        } else if (currentView != null && currentView instanceof SnapTextView) {
            showBackgroundColorDialog();
        }
    }

    /**
     * Colour picker for the snap text background, seeded from its current background colour. OK
     * applies the colour only if the snap text is still the selection.
     */
    private void showBackgroundColorDialog() {

        showAdWithCallback(new AdCallback() {
            @Override
            public void onResult(boolean isAdLoaded) {
                if (!isAdLoaded) {
                    showDirectAd();
                }

                try {

                    int defaultColor = -2130728849;

                    if (currentView != null && currentView instanceof SnapTextView) {
                        SnapTextView textView = (SnapTextView) currentView;
                        defaultColor = textView.getSnapTextBackgroundColor();
                    }

                    ColorDialogBuilder.with(getActivity())
                            .setTitle(R.string.color_dialog_title)
                            .initialColor(defaultColor)
                            .wheelType(ColorWheelView.WheelType.CIRCLE)
                            .density(6)
                            .setPositiveButton(R.string.color_dialog_ok, new ColorSelectListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {

                                    try {

                                        if (currentView != null && currentView instanceof SnapTextView) {
                                            SnapTextView textView = (SnapTextView) currentView;
                                            textView.setSnapTextBackgroundColor(selectedColor);
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            })
                            .setNegativeButton(R.string.color_dialog_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .build()
                            .show();

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * Loads a texture by URI through the image loader, with the progress loader shown, and hands a
     * completed bitmap to applyTextureBitmap. Failure and cancel only hide the progress loader.
     */
    private void loadTextureFile(String image) {

        Logger.debug(logTag, "image_path:" + image);

        imageLoader.loadImage(image, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
                Logger.debug(logTag, "onLoadingStarted");

                setProgressVisible(true);
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                Logger.debug(logTag, "onLoadingFailed");
                setProgressVisible(false);
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                Logger.debug(logTag, "Image Loaded");
                setProgressVisible(false);

                applyTextureBitmap(bitmap);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                Logger.debug(logTag, "onLoadingCancelled");
                setProgressVisible(false);
            }
        });

    }

    private void bringStickerToFront() {

        // Raises the selected sticker above its siblings in editorLayout and redraws; other
        // selections are ignored.
        if (currentView != null && currentView instanceof StickerLayerView) {
            StickerLayerView stickerView = (StickerLayerView) currentView;
            stickerView.bringToFront();

            editorLayout.invalidate();
        }
    }

    /**
     * Removes the tint from the selected sticker and resets its stored colour to the same default
     * the other pickers start from, so the sticker colour picker next opens there.
     */
    private void clearStickerFilter() {
        if (currentView != null && currentView instanceof StickerLayerView) {
            StickerLayerView stickerView = (StickerLayerView) currentView;
            stickerView.setColorFilter(null);
            stickerView.setLayerColor(-2130728849);
        }
    }

    /**
     * Opens only when a sticker is selected, starting from its stored layer colour; OK tints it
     * through applyStickerColor.
     */
    private void showStickerColorDialog() {

        showAdWithCallback(new AdCallback() {
            @Override
            public void onResult(boolean isAdLoaded) {
                if (!isAdLoaded) {
                    showDirectAd();
                }

                try {
                    if (currentView != null && currentView instanceof StickerLayerView) {

                        StickerLayerView stickerView = (StickerLayerView) currentView;
                        int defaultColor = stickerView.getLayerColor();

                        ColorDialogBuilder.with(getActivity())
                                .setTitle(R.string.color_dialog_title)
                                .initialColor(defaultColor)
                                .wheelType(ColorWheelView.WheelType.CIRCLE)
                                .density(6)
                                .setPositiveButton(R.string.color_dialog_ok, new ColorSelectListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {

                                        try {

                                            applyStickerColor(selectedColor);

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.color_dialog_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .build()
                                .show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Tints the selected sticker with PorterDuff SRC_ATOP, which colours only where the sticker
     * already has pixels and leaves transparent areas clear. It also stores the colour so the
     * picker reopens with it.
     */
    public void applyStickerColor(int color) {
        try {
            if (currentView != null) {
                Logger.debug(logTag, "updateStickerImageColorFilter currentStickerView != null");

                StickerLayerView stickerView = (StickerLayerView) currentView;
                stickerView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                stickerView.setLayerColor(color);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses a bitmap as the fill of the selected text; a null bitmap changes nothing. For a text
     * layer, a BitmapShader with REPEAT in both directions tiles the bitmap over the glyphs
     * through the view's Paint, so a 32 px texture repeats every 32 px across a wide word. The
     * snap text takes the bitmap through its own shader method.
     */
    private void applyTextureBitmap(Bitmap textureBitmap) {

        if (textureBitmap != null) {
            try {
                if (currentView != null && currentView instanceof TextLayerView) {

                    TextLayerView bitmapTextView = (TextLayerView) currentView;

                    BitmapShader shader = new BitmapShader(textureBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

                    bitmapTextView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                    bitmapTextView.getPaint().setShader(shader);
                    bitmapTextView.invalidate();

                } else if (currentView != null && currentView instanceof SnapTextView) {
                    SnapTextView bitmapTextView = (SnapTextView) currentView;
                    bitmapTextView.setSnapTextBitmapShader(textureBitmap);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Clears currentView and hides the option bars, the selection panel and the brush options
     * panel. Unlike hideAllViews, it leaves the brush list and the filter menu alone and does not
     * change drawing.
     */
    public void deselectAll() {

        if (currentView != null) {
            currentView = null;
        }
        layerVisibilityButton.setImageResource(R.drawable.ic_layer_visible);

        if (textOptionsView.getVisibility() == View.VISIBLE) {
            textOptionsView.setVisibility(View.GONE);
        }

        if (stickerOptionsView.getVisibility() == View.VISIBLE) {
            stickerOptionsView.setVisibility(View.GONE);
        }

        if (selectionPanel.getVisibility() == View.VISIBLE) {
            selectionPanel.setVisibility(View.GONE);
        }

        if (brushOptionsPanel.getVisibility() == View.VISIBLE) {
            brushOptionsPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Shared by the sticker (311) and tattoo (316) results. It loads the image and adds it as a
     * sticker layer only when a bitmap arrives.
     */
    public void addStickerFromPath(String sticker) {

        Logger.debug(logTag, "sticker_path:" + sticker);

        imageLoader.loadImage(sticker, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
                setProgressVisible(true);
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                setProgressVisible(false);
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                setProgressVisible(false);

                if (bitmap != null) {
                    Logger.debug(logTag, " photoImg.getHeight():" + bitmap.getHeight());
                    Logger.debug(logTag, "photoImg.getWidth():" + bitmap.getWidth());

                    addStickerImage(bitmap);
                }
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                setProgressVisible(false);
            }
        });


    }

    /**
     * Loads a border image and hands it to setBorderBitmap; the progress loader is hidden on every
     * outcome.
     */
    private void loadBorder(String borderPath) {

        Logger.debug(logTag, "crop_path:" + borderPath);

        imageLoader.loadImage(borderPath, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
                Logger.debug(logTag, "onLoadingStarted");

                setProgressVisible(true);
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                Logger.debug(logTag, "onLoadingFailed");
                setProgressVisible(false);
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                Logger.debug(logTag, "Image Loaded");
                setProgressVisible(false);

                setBorderBitmap(bitmap);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                Logger.debug(logTag, "onLoadingCancelled");
                setProgressVisible(false);
            }
        });

    }

    /**
     * Sets the border as canvasLayout's foreground, which a FrameLayout draws over its children.
     * The frame therefore sits above the photo and background and is part of the canvas view that
     * SaveTask receives.
     */
    private void setBorderBitmap(Bitmap bitmap) {

        if (bitmap != null) {
            try {

                hasEdits = true;

                BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
                canvasLayout.setForeground(bitmapDrawable);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Last colour picked in showBorderColorPicker, used as the picker's initial colour next time;
     * it starts at the same default as the other pickers.
     */
    private int selectedBorderColor = -2130728849;

    /**
     * Colour wheel shown under the frame colour title. Live colour changes are ignored, and only
     * Apply has an effect.
     */
    private void showBorderColorPicker() {

        try {

            ColorDialogBuilder.with(getActivity())
                    .setTitle(R.string.frame_color_dialog_title)
                    .initialColor(selectedBorderColor)
                    .wheelType(ColorWheelView.WheelType.CIRCLE)
                    .density(6)
                    .setOnColorChangedListener(new ColorChangeListener() {
                        @Override
                        public void onColorChanged(int color) {
                        }
                    })
                    .setPositiveButton(R.string.apply, new ColorSelectListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                            dialog.dismiss();
                            // The chosen colour is kept so the picker reopens with it and is
                            // applied as a solid background bitmap.
                            selectedBorderColor = selectedColor;
                            Logger.debug("check", "in textcolor text" + selectedBorderColor);
                            try {

                                setBackgroundBitmap(AppUtils.createColorBitmap(selectedBorderColor));

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .build()
                    .show();


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Loads a chosen background image and hands it to setBackgroundBitmap, hiding progress on
     * every outcome.
     */
    private void loadBackground(String backgroundPath) {

        Logger.debug(logTag, "crop_path:" + backgroundPath);

        imageLoader.loadImage(backgroundPath, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
                Logger.debug(logTag, "onLoadingStarted");

                setProgressVisible(true);
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                Logger.debug(logTag, "onLoadingFailed");
                setProgressVisible(false);
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                Logger.debug(logTag, "Image Loaded");
                setProgressVisible(false);

                setBackgroundBitmap(bitmap);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                Logger.debug(logTag, "onLoadingCancelled");
                setProgressVisible(false);
            }
        });

    }

    /**
     * Shows the bitmap in backgroundImageView and marks an edit. It is used both for loaded images
     * and for the solid colour bitmap from the frame colour picker; a failure shows the background
     * error toast.
     */
    private void setBackgroundBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            try {

                hasEdits = true;

                backgroundImageView.setImageBitmap(bitmap);

            } catch (Exception e) {
                e.printStackTrace();

                Toast.makeText(getActivity(), R.string.background_error, Toast.LENGTH_SHORT).show();

            }

        }
    }

    /**
     * Loads the photo URI built by loadImageFromPaths and passes the result to setPhotoBitmap.
     */
    private void loadPhotoPath(String image) {
        Logger.debug(logTag, "image_path:" + image);
        imageLoader.loadImage(image, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
                Logger.debug(logTag, "onLoadingStarted");

                setProgressVisible(true);
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                Logger.debug(logTag, "onLoadingFailed");
                setProgressVisible(false);
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                Logger.debug(logTag, "Image Loaded");
                setProgressVisible(false);

                setPhotoBitmap(bitmap);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                Logger.debug(logTag, "onLoadingCancelled");
                setProgressVisible(false);
            }
        });
    }

    /**
     * Stores the bitmap as originalBitmap, the source every filter starts from, and shows it; even
     * the default photo loaded at start sets hasEdits. multiTouchListener is created once and
     * reattached on later loads, so the scale, rotate and move toggles keep their state across
     * photo changes.
     */
    private void setPhotoBitmap(Bitmap bitmap) {
        if (bitmap != null) {

            hasEdits = true;

            originalBitmap = bitmap;
            photoImageView.setImageBitmap(originalBitmap);

            if (multiTouchListener == null) {
                multiTouchListener = new MultiTouchListener(touchCallback);
            }

            photoImageView.setOnTouchListener(multiTouchListener);

        }
    }

    /*...........................Action Results Start Here...............................*/

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result first hides the progress loader, which covers pickImage showing it before
        // the picker starts. Most branches below need RESULT_OK, a non-null intent and the
        // expected extra, and they ignore empty strings.
        setProgressVisible(false);

        // Request 666 comes back from ShareActivity. Success finishes this screen with RESULT_OK;
        // any other result refreshes the gallery for the returned image_uri file and evicts the
        // entries keyed by its absolute path from the loader's memory and disk caches.
        if (requestCode == 666) {

            if (resultCode == RESULT_OK) {

                setResult(Activity.RESULT_OK);
                finish();

            } else {

                try {
                    if (data != null && data.getExtras() != null && data.getExtras().containsKey("image_uri")) {
                        String path = data.getStringExtra("image_uri");

                        if (path != null && path.length() != 0) {

                            File savedFile = new File(path);
                            AppUtils.refreshGallery(getActivity(), savedFile);

                            try {
                                MemoryCacheUtils.removeFromCache(savedFile.getAbsolutePath(), imageLoader.getMemoryCache());
                                DiskCacheUtils.removeFromCache(savedFile.getAbsolutePath(), imageLoader.getDiskCache());

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else if (requestCode == 444) {

            // Request 444 is new text from the keyboard screen, and it becomes a new text layer.
            if (resultCode == RESULT_OK && data != null && data.getExtras() != null && data.getExtras().containsKey("edit_text_path")) {

                String path = data.getStringExtra("edit_text_path");

                if (path != null && path.length() != 0) {

                    try {

                        Logger.debug(logTag, "shayari_path:" + path);
                        addTextView(path);

                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
            }

        } else if (requestCode == 319) {

            // Request 319 returns the chosen text under shayari_path, and it also becomes a new
            // text layer.
            if (resultCode == RESULT_OK && data != null && data.getExtras() != null && data.getExtras().containsKey("shayari_path")) {

                String path = data.getStringExtra("shayari_path");

                if (path != null && path.length() != 0) {

                    try {

                        Logger.debug(logTag, "shayari_path:" + path);
                        addTextView(path);

                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
            }

        } else if (requestCode == 318) {

            // Request 318 rewrites the text of the selected text layer. If the selection is no
            // longer a text layer when the result arrives, nothing is written.
            if (resultCode == RESULT_OK && data != null && data.getExtras() != null && data.getExtras().containsKey("edit_text_path")) {

                String path = data.getStringExtra("edit_text_path");

                if (path != null && path.length() != 0) {

                    try {

                        if (currentView != null && currentView instanceof TextLayerView) {
                            TextLayerView textView = (TextLayerView) currentView;
                            textView.setFontText(path);
                            textView.setText(textView.getFontText());
                        }

                    } catch (Exception e) {
                        Logger.error(e);
                    }

                }
            }

        } else if (requestCode == 317) {

            // Request 317 returns a texture URI, which is loaded and then applied to the current
            // text selection.
            if (resultCode == RESULT_OK && data != null && data.getExtras() != null && data.getExtras().containsKey("texture_path")) {

                String path = data.getStringExtra("texture_path");

                if (path != null && path.length() != 0) {
                    Logger.debug(logTag, "texture_path::" + path);

                    loadTextureFile(path);
                }
            }

        } else if (requestCode == 555) {

            // Request 555 drives the snap text. Non-empty text makes it visible, sets the text and
            // selects it; empty text hides it and clears the selection.
            if (resultCode == RESULT_OK && data != null && data.getExtras() != null && data.getExtras().containsKey("edit_text_path")) {

                String path = data.getStringExtra("edit_text_path");

                try {
                    if (path != null && path.length() != 0) {

                        Toast.makeText(getActivity(), "Long Press to Edit Snap Text.", Toast.LENGTH_SHORT).show();
                        if (snapTextView.getVisibility() == View.INVISIBLE) {
                            snapTextView.setVisibility(View.VISIBLE);
                        }

                        snapTextView.setSnapText(path);

                        currentView = snapTextView;
                        updateSelectionUi();
                    } else {
                        snapTextView.setVisibility(View.INVISIBLE);
                        deselectAll();
                    }
                } catch (Exception e) {
                    Logger.error(e);
                }

            }

        } else if (requestCode == 292) {

            // Request 292 is the system picker. The returned URI is resolved to a file path; if
            // that fails, selectedFile keeps its previous value, and cropSelectedImage decides
            // from that value whether to crop or to show the alert.
            if (resultCode == RESULT_OK) {

                if (data != null && data.getData() != null) {

                    Uri tmp_fileUri = data.getData();
                    Logger.debug(logTag, "tmp_fileUri : " + tmp_fileUri.getPath());

                    String selectedImagePath = UriPathResolver.getPath(getActivity(), tmp_fileUri);
                    if (selectedImagePath != null && selectedImagePath.length() != 0) {
                        Logger.debug(logTag, "selectedImagePath : " + selectedImagePath);
                        selectedFile = new File(selectedImagePath);

                        Logger.debug(logTag, "fileUri : " + selectedFile.getAbsolutePath());
                    }
                }

                cropSelectedImage();
            }

        } else if (requestCode == 393) {

            // Requests 393 (crop) and 888 (eraser) return a new display path plus the source path
            // and reload the photo. The eraser's path arrives as erase_path but is stored in
            // cropPath.
            if (resultCode == RESULT_OK && data != null && data.getExtras() != null && data.getExtras().containsKey("crop_path") && data.getExtras().containsKey("image_path")) {

                cropPath = data.getStringExtra("crop_path");
                imagePath = data.getStringExtra("image_path");

                loadImageFromPaths();

            }
        } else if (requestCode == 888) {

            if (resultCode == RESULT_OK && data != null && data.getExtras() != null && data.getExtras().containsKey("erase_path") && data.getExtras().containsKey("image_path")) {

                cropPath = data.getStringExtra("erase_path");
                imagePath = data.getStringExtra("image_path");

                loadImageFromPaths();

            }
        } else if (requestCode == 314) {

            // Request 314 from the body gallery returns either a single body part path, used for
            // both paths so loadImageFromPaths accepts it, or a crop and image pair.
            if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                if (data.getExtras().containsKey("body_parts_path")) {

                    imagePath = data.getStringExtra("body_parts_path");
                    cropPath = imagePath;

                    loadImageFromPaths();
                } else if (data.getExtras().containsKey("crop_path") && data.getExtras().containsKey("image_path")) {

                    cropPath = data.getStringExtra("crop_path");
                    imagePath = data.getStringExtra("image_path");

                    loadImageFromPaths();
                }

            }

        } else if (requestCode == 311) {

            // Request 311 returns a sticker path, added as a new sticker layer.
            if (resultCode == RESULT_OK && data != null && data.getExtras() != null && data.getExtras().containsKey("sticker_path")) {

                String path = data.getStringExtra("sticker_path");

                if (path != null && path.length() != 0) {
                    Logger.debug(logTag, "sticker_path::" + path);

                    addStickerFromPath(path);
                }
            }

        } else if (requestCode == 316) {

            // Request 316 returns a tattoo path, which goes through the same sticker path as
            // request 311.
            if (resultCode == RESULT_OK && data != null && data.getExtras() != null && data.getExtras().containsKey("tattoos_path")) {

                String path = data.getStringExtra("tattoos_path");

                if (path != null && path.length() != 0) {
                    Logger.debug(logTag, "tattoos_path::" + path);

                    addStickerFromPath(path);
                }
            }

        } else if (requestCode == 312) {

            // Request 312 returns a border path, loaded into the canvas foreground.
            if (resultCode == RESULT_OK && data != null && data.getExtras() != null && data.getExtras().containsKey("border_path")) {

                String path = data.getStringExtra("border_path");

                if (path != null && path.length() != 0) {
                    Logger.debug(logTag, "border_path::" + path);

                    loadBorder(path);
                }
            }

        } else if (requestCode == 313) {

            // Request 313 returns a background path, loaded into backgroundImageView.
            if (resultCode == RESULT_OK && data != null && data.getExtras() != null && data.getExtras().containsKey("background_path")) {

                String path = data.getStringExtra("background_path");

                if (path != null && path.length() != 0) {
                    Logger.debug(logTag, "background_path::" + path);

                    loadBackground(path);
                }
            }

        }
    }

/*...........................Action File Picker Start Here...............................*/

    public void pickImage() {
        // Shows progress, then opens the system content chooser for any image type under request
        // 292; onActivityResult hides the progress again. setFlags replaces all intent flags with
        // the exclude-from-recents flag.
        try {
            setProgressVisible(true);

            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivityForResult(intent, 292);
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Opens CropActivity for selectedFile under request 393 when that file exists; otherwise shows
     * the image-not-found alert.
     */
    public void cropSelectedImage() {
        if (selectedFile != null && selectedFile.exists()) {

            String selectedPath = selectedFile.getAbsolutePath();

            Logger.debug(logTag, "image_path::" + selectedPath);

            Intent intent = new Intent(getActivity(), CropActivity.class);
            intent.putExtra("image_uri", selectedPath);
            startActivityWithAd(getActivity(), intent, 393);
        } else {
            alertHelper.showAlert(getActivity(), getString(R.string.image_not_found));
        }

    }

    /**
     * Reads an asset into a byte buffer sized by available() and decodes the bytes as UTF-8.
     * Returns null on IOException.
     */
    private String readAssetText(String file) {
        String json = null;
        try {
            InputStream is = getActivity().getAssets().open(file);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * filters.json must hold a JSON array of strings, and each string becomes a filter label. A
     * missing or empty file leaves filterNames empty, and the adapter receives the list either
     * way.
     */
    private void loadFilters() {
        String response = readAssetText("filters.json");
        if (response != null && response.length() > 0) {
            Logger.debug(logTag, "loadFilters response:" + response);

            Type type = new TypeToken<ArrayList<String>>() {
            }.getType();
            Gson gson = new Gson();
            ArrayList<String> filtersArrayList = gson.fromJson(response, type);

            if (filtersArrayList != null && !filtersArrayList.isEmpty()) {
                Logger.debug(logTag, "filtersArrayList:" + filtersArrayList.size());
                filterNames.addAll(filtersArrayList);
            }
        }

        filterAdapter.setItems(filterNames);
    }

    /**
     * Maps a filter id to an ImageFilter effect on the given bitmap and returns the result; ids
     * outside 1 to 19 return the input bitmap itself. FilterTask always passes originalBitmap, so
     * filters never stack: choosing GRAY and then INVERT shows the inverted original, not an
     * inverted gray image.
     */
    private Bitmap applyFilter(final Bitmap originalBitmap, int id) {

        Bitmap filteredBitmap = originalBitmap;
        switch (id) {
            case 1:
                filteredBitmap = ImageFilter.applyFilter(originalBitmap, ImageFilter.Filter.GRAY);
                break;
            case 2:
                filteredBitmap = ImageFilter.applyFilter(originalBitmap, ImageFilter.Filter.RELIEF);
                break;
            case 3:
                filteredBitmap = ImageFilter.applyFilter(originalBitmap, ImageFilter.Filter.AVERAGE_BLUR, 9);
                break;
            case 4:
                filteredBitmap = ImageFilter.applyFilter(originalBitmap, ImageFilter.Filter.OIL, 10);
                break;
            case 5:
                filteredBitmap = ImageFilter.applyFilter(originalBitmap, ImageFilter.Filter.NEON, 200, 50, 100);
                break;
            case 6:
                filteredBitmap = ImageFilter.applyFilter(originalBitmap, ImageFilter.Filter.PIXELATE, 9);
                break;
            case 7:
                filteredBitmap = ImageFilter.applyFilter(originalBitmap, ImageFilter.Filter.TV);
                break;
            case 8:
                filteredBitmap = ImageFilter.applyFilter(originalBitmap, ImageFilter.Filter.INVERT);
                break;
            case 9:
                filteredBitmap = ImageFilter.applyFilter(originalBitmap, ImageFilter.Filter.BLOCK);
                break;
            case 10:
                filteredBitmap = ImageFilter.applyFilter(originalBitmap, ImageFilter.Filter.OLD);
                break;
            case 11:
                filteredBitmap = ImageFilter.applyFilter(originalBitmap, ImageFilter.Filter.SHARPEN);
                break;
            case 12:

                // LIGHT is centered on the image with a radius of half the shorter side: an 800 by
                // 600 bitmap gives center (400, 300) and radius 300.
                int width = originalBitmap.getWidth();
                int height = originalBitmap.getHeight();
                filteredBitmap = ImageFilter.applyFilter(originalBitmap, ImageFilter.Filter.LIGHT, width / 2, height / 2, Math.min(width / 2, height / 2));
                break;

            case 13:

                // The integer arithmetic runs before the cast. Width 1000 gives 1000 / 2 = 500,
                // 500 × 95 = 47500, and 47500 / 100 = 475, so the value is 475.0; width 999 gives
                // 474.0.
                double brightness = (double) (originalBitmap.getWidth() / 2 * 95 / 100);
                filteredBitmap = ImageFilter.applyFilter(originalBitmap, ImageFilter.Filter.LOMO, brightness);
                break;
            case 14:
                filteredBitmap = ImageFilter.applyFilter(originalBitmap, ImageFilter.Filter.HDR);
                break;
            case 15:
                filteredBitmap = ImageFilter.applyFilter(originalBitmap, ImageFilter.Filter.GAUSSIAN_BLUR, 1.2);
                break;
            case 16:
                filteredBitmap = ImageFilter.applyFilter(originalBitmap, ImageFilter.Filter.SOFT_GLOW, 0.6);
                break;
            case 17:
                filteredBitmap = ImageFilter.applyFilter(originalBitmap, ImageFilter.Filter.SKETCH);
                break;
            case 18:
                filteredBitmap = ImageFilter.applyFilter(originalBitmap, ImageFilter.Filter.MOTION_BLUR, 5, 1);
                break;
            case 19:
                filteredBitmap = ImageFilter.applyFilter(originalBitmap, ImageFilter.Filter.GOTHAM);
                break;

            default:
                filteredBitmap = originalBitmap;
                break;
        }

        return filteredBitmap;
    }

    /**
     * Empties both lists and detaches both recyclers from their adapters, recycles the held
     * bitmaps, then calls super last. Any exception is printed so that super still runs.
     */
    @Override
    public void onDestroy() {

        try {
            filterNames.clear();

            filterAdapter.clear();

            filterRecycler.removeAllViewsInLayout();
            filterRecycler.setAdapter(null);

            brushPaths.clear();
            brushAdapter.clear();

            brushRecycler.removeAllViewsInLayout();
            brushRecycler.setAdapter(null);

            if (originalBitmap != null) {
                originalBitmap.recycle();
            }

            if (filteredBitmap != null) {
                filteredBitmap.recycle();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * File chosen in the system picker; set by the 292 result and read by cropSelectedImage.
     */
    File selectedFile;

    /**
     * Clears the selection and panels, then opens the keyboard with the current snap text under
     * request 555, even when that text is empty.
     */
    View.OnClickListener editTextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            try {
                hideAllViews(null);
                deselectAll();

                Intent intent = new Intent(getActivity(), CustomKeyboardActivity.class);
                intent.putExtra("editor_text_arg", snapTextView.getSnapText());
                startActivityWithAd(getActivity(), intent, 555);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Thumbnail URIs shown by brushAdapter, filled by loadBrushes.
     */
    private ArrayList<String> brushPaths = new ArrayList<>();
    /**
     * Becomes true after the first brush button press; from then on that button does not call
     * loadBrushes again.
     */
    private boolean brushPathsLoaded = false;

    /**
     * Handles the brush button plus undo, redo and done. The brush button first closes the other
     * panels (keeping brushPanel) and clears the selection, then toggles: opening shows the brush
     * list with its options bar, and closing hides both along with the selection panel. After this
     * press, drawing stays off until a brush is picked.
     */
    View.OnClickListener brushClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (v == brushButton) {

                try {

                    if (!brushPathsLoaded) {
                        loadBrushes();
                        brushPathsLoaded = true;
                    }

                    hideAllViews(brushPanel);

                    deselectAll();

                    if (brushPanel.getVisibility() == View.VISIBLE) {
                        brushPanel.setVisibility(View.GONE);

                        selectionPanel.setVisibility(View.GONE);
                        brushOptionsPanel.setVisibility(View.GONE);
                    } else {
                        brushPanel.setVisibility(View.VISIBLE);

                        selectionPanel.setVisibility(View.GONE);
                        brushOptionsPanel.setVisibility(View.VISIBLE);
                    }

                } catch (Exception e) {
                    Logger.error(e);
                }

            } else if (v == undoButton) {
                // Undo and redo are handed to brushView when it exists.
                if (brushView != null) {
                    brushView.undo();
                }
            } else if (v == redoButton) {
                if (brushView != null) {
                    brushView.redo();
                }
            } else if (v == doneButton) {
                // Done turns drawing off and hides the brush list, the selection panel and the
                // brush options.
                if (brushView != null) {
                    brushView.drawingDisabled = true;
                }

                if (brushPanel.getVisibility() == View.VISIBLE) {
                    brushPanel.setVisibility(View.GONE);

                }
                selectionPanel.setVisibility(View.GONE);
                brushOptionsPanel.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Toggles the filter menu. Closing happens at once; opening waits for the ad callback and
     * shows the direct ad first when none loaded.
     */
    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            deselectAll();
            hideAllViews(menuLayout);

            if (menuLayout.getVisibility() == View.VISIBLE) {
                menuLayout.setVisibility(View.GONE);
            } else {
                showAdWithCallback(new AdCallback() {
                    @Override
                    public void onResult(boolean isAdLoaded) {
                        if (!isAdLoaded) {
                            showDirectAd();
                        }

                        menuLayout.setVisibility(View.VISIBLE);
                    }
                });
            }

        }
    };

    /**
     * Clears the selection and panels, then lets openBodyGallery choose where the new photo comes
     * from.
     */
    View.OnClickListener pickImageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            try {
                deselectAll();
                hideAllViews(null);

                openBodyGallery();
            } catch (Exception e) {
                Logger.error(e);
            }

        }
    };

    /**
     * Needs a non-empty imagePath; without one the press only closes the panels. The crop result
     * comes back under request 393.
     */
    View.OnClickListener cropClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            try {
                hideAllViews(null);
                deselectAll();

                if (imagePath != null && imagePath.length() != 0) {
                    Intent intent = new Intent(getActivity(), CropActivity.class);
                    intent.putExtra("image_uri", imagePath);
                    startActivityWithAd(getActivity(), intent, 393);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Needs a non-empty imagePath, the same as crop. The eraser result comes back under request
     * 888.
     */
    View.OnClickListener eraseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            try {
                hideAllViews(null);
                deselectAll();

                if (imagePath != null && imagePath.length() != 0) {
                    Intent intent = new Intent(getActivity(), EraserActivity.class);
                    intent.putExtra("image_uri", imagePath);
                    startActivityWithAd(getActivity(), intent, 888);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Original canvas size, captured on the first layout press while it is still 0. The resize
     * options always scale from it, so repeated choices do not compound: choosing the 0.75 width
     * option twice on a 1080-wide canvas leaves it 810 wide.
     */
    private int canvasHeight;
    private int canvasWidth;

    View.OnClickListener layoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // A canvas that has not been laid out reports 0, and in that case the capture is tried
            // again on the next press.
            if (canvasHeight == 0) {
                canvasHeight = canvasLayout.getHeight();
            }

            if (canvasWidth == 0) {
                canvasWidth = canvasLayout.getWidth();
            }

            Logger.debug(logTag, "newLayout frm_main_lHeight:" + canvasHeight);
            Logger.debug(logTag, "newLayout frm_main_lWeight:" + canvasWidth);

            deselectAll();
            hideAllViews(null);

            showResizeDialog();
        }
    };

    /**
     * Unsaved-change flag. Photo and layer loads, selections, filters, brush picks and the text
     * screens set it; SaveTask clears it when it finishes; onBackPressed reads it.
     */
    boolean hasEdits = false;

    /**
     * Opens the tattoo gallery under request 316; the chosen tattoo returns as a sticker path.
     */
    View.OnClickListener tattoosClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            deselectAll();
            hideAllViews(null);

            Intent intent = new Intent(getActivity(), TattoosActivity.class);
            startActivityWithAd(getActivity(), intent, 316);
        }
    };

    /**
     * Opens the sticker gallery under request 311.
     */
    View.OnClickListener stickersClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            deselectAll();
            hideAllViews(null);

            Intent intent = new Intent(getActivity(), StickerActivity.class);
            startActivityWithAd(getActivity(), intent, 311);
        }
    };

    /**
     * Dispatches the selection panel buttons by view identity, each acting on currentView's type.
     * The visibility, scale, rotate, move and close buttons fall back to deselectAll when there is
     * no selection or the type is not handled; delete does nothing without a selection. Scale,
     * rotate and move handle only text and sticker layers, so with the snap text selected they
     * clear the selection.
     */
    View.OnClickListener selectionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (v == deleteButton) {

                // The snap text is emptied through showClearTextDialog rather than removed; other
                // layers go through showDeleteDialog.
                if (currentView != null && currentView instanceof SnapTextView) {
                    showClearTextDialog();
                } else if (currentView != null) {
                    showDeleteDialog(getActivity());
                }

            } else if (v == layerVisibilityButton) {

                // Layer visibility is read from the options bar. A visible bar means the layer is
                // shown, so the press hides the bar, switches the icon and marks the layer GONE,
                // and a hidden bar does the reverse.
                if (currentView != null) {
                    if (currentView instanceof TextLayerView) {
                        TextLayerView textView = (TextLayerView) currentView;

                        if (textOptionsView.getVisibility() == View.VISIBLE) {
                            textOptionsView.setVisibility(View.GONE);

                            layerVisibilityButton.setImageResource(R.drawable.ic_layer_hidden);

                            textView.setViewVisibility(View.GONE);
                        } else {
                            textOptionsView.setVisibility(View.VISIBLE);

                            layerVisibilityButton.setImageResource(R.drawable.ic_layer_visible);

                            textView.setViewVisibility(View.VISIBLE);
                        }

                        if (stickerOptionsView.getVisibility() == View.VISIBLE) {
                            stickerOptionsView.setVisibility(View.GONE);
                        }
                    } else if (currentView instanceof StickerLayerView) {
                        StickerLayerView stickerView = (StickerLayerView) currentView;

                        if (stickerOptionsView.getVisibility() == View.VISIBLE) {
                            stickerOptionsView.setVisibility(View.GONE);

                            layerVisibilityButton.setImageResource(R.drawable.ic_layer_hidden);

                            stickerView.setViewVisibility(View.GONE);
                        } else {
                            stickerOptionsView.setVisibility(View.VISIBLE);

                            layerVisibilityButton.setImageResource(R.drawable.ic_layer_visible);

                            stickerView.setViewVisibility(View.VISIBLE);
                        }

                        if (textOptionsView.getVisibility() == View.VISIBLE) {
                            textOptionsView.setVisibility(View.GONE);
                        }
                    } else if (currentView instanceof SnapTextView) {
                        SnapTextView textView = (SnapTextView) currentView;

                        if (textOptionsView.getVisibility() == View.VISIBLE) {
                            textOptionsView.setVisibility(View.GONE);

                            layerVisibilityButton.setImageResource(R.drawable.ic_layer_hidden);

                            textView.setViewVisibility(View.GONE);
                        } else {
                            textOptionsView.setVisibility(View.VISIBLE);

                            layerVisibilityButton.setImageResource(R.drawable.ic_layer_visible);

                            textView.setViewVisibility(View.VISIBLE);
                        }

                        if (stickerOptionsView.getVisibility() == View.VISIBLE) {
                            stickerOptionsView.setVisibility(View.GONE);
                        }
                    } else {
                        deselectAll();
                    }
                } else {
                    deselectAll();
                }

            } else if (v == scaleButton) {

                if (currentView != null) {
                    if (currentView instanceof TextLayerView) {
                        TextLayerView textView = (TextLayerView) currentView;

                        // Each toggle flips the layer's flag and swaps the button icon to match
                        // the new state.
                        if (textView.getScaleEnabled()) {
                            textView.setScaleEnabled(false);
                            scaleButton.setImageResource(R.drawable.ic_scale_off);
                        } else {
                            textView.setScaleEnabled(true);
                            scaleButton.setImageResource(R.drawable.ic_scale_on);
                        }
                    } else if (currentView instanceof StickerLayerView) {
                        StickerLayerView stickerView = (StickerLayerView) currentView;

                        if (stickerView.getScaleEnabled()) {
                            stickerView.setScaleEnabled(false);
                            scaleButton.setImageResource(R.drawable.ic_scale_off);
                        } else {
                            stickerView.setScaleEnabled(true);
                            scaleButton.setImageResource(R.drawable.ic_scale_on);
                        }
                    } else {
                        deselectAll();
                    }
                } else {
                    deselectAll();
                }

            } else if (v == rotateButton) {

                if (currentView != null) {
                    if (currentView instanceof TextLayerView) {
                        TextLayerView textView = (TextLayerView) currentView;

                        if (textView.getRotateEnabled()) {
                            textView.setRotateEnabled(false);
                            rotateButton.setImageResource(R.drawable.ic_rotate_off);
                        } else {
                            textView.setRotateEnabled(true);
                            rotateButton.setImageResource(R.drawable.ic_rotate_on);
                        }
                    } else if (currentView instanceof StickerLayerView) {
                        StickerLayerView stickerView = (StickerLayerView) currentView;

                        if (stickerView.getRotateEnabled()) {
                            stickerView.setRotateEnabled(false);
                            rotateButton.setImageResource(R.drawable.ic_rotate_off);
                        } else {
                            stickerView.setRotateEnabled(true);
                            rotateButton.setImageResource(R.drawable.ic_rotate_on);
                        }
                    } else {
                        deselectAll();
                    }
                } else {
                    deselectAll();
                }


            } else if (v == moveButton) {

                if (currentView != null) {
                    if (currentView instanceof TextLayerView) {
                        TextLayerView textView = (TextLayerView) currentView;

                        if (textView.getTranslateEnabled()) {
                            textView.setTranslateEnabled(false);
                            moveButton.setImageResource(R.drawable.ic_move_off);
                        } else {
                            textView.setTranslateEnabled(true);
                            moveButton.setImageResource(R.drawable.ic_move_on);
                        }

                    } else if (currentView instanceof StickerLayerView) {

                        StickerLayerView stickerView = (StickerLayerView) currentView;

                        if (stickerView.getTranslateEnabled()) {
                            stickerView.setTranslateEnabled(false);
                            moveButton.setImageResource(R.drawable.ic_move_off);
                        } else {
                            stickerView.setTranslateEnabled(true);
                            moveButton.setImageResource(R.drawable.ic_move_on);
                        }
                    } else {
                        deselectAll();
                    }
                } else {
                    deselectAll();
                }

            } else if (v == closeButton) {

                // Close hides the options bar and the selection panel. If the options bar was
                // showing, it also marks the layer GONE and switches the icon to hidden, the same
                // as the visibility toggle.
                if (currentView != null) {
                    if (currentView instanceof TextLayerView) {
                        TextLayerView textView = (TextLayerView) currentView;

                        if (textOptionsView.getVisibility() == View.VISIBLE) {
                            textOptionsView.setVisibility(View.GONE);

                            layerVisibilityButton.setImageResource(R.drawable.ic_layer_hidden);

                            textView.setViewVisibility(View.GONE);
                        }

                        if (stickerOptionsView.getVisibility() == View.VISIBLE) {
                            stickerOptionsView.setVisibility(View.GONE);
                        }
                        if (selectionPanel.getVisibility() == View.VISIBLE) {
                            selectionPanel.setVisibility(View.GONE);
                        }


                    } else if (currentView instanceof StickerLayerView) {
                        StickerLayerView stickerView = (StickerLayerView) currentView;

                        if (stickerOptionsView.getVisibility() == View.VISIBLE) {
                            stickerOptionsView.setVisibility(View.GONE);

                            layerVisibilityButton.setImageResource(R.drawable.ic_layer_hidden);

                            stickerView.setViewVisibility(View.GONE);
                        }

                        if (textOptionsView.getVisibility() == View.VISIBLE) {
                            textOptionsView.setVisibility(View.GONE);

                        }

                        if (selectionPanel.getVisibility() == View.VISIBLE) {
                            selectionPanel.setVisibility(View.GONE);
                        }


                    } else if (currentView instanceof SnapTextView) {
                        SnapTextView textView = (SnapTextView) currentView;

                        if (textOptionsView.getVisibility() == View.VISIBLE) {
                            textOptionsView.setVisibility(View.GONE);

                            layerVisibilityButton.setImageResource(R.drawable.ic_layer_hidden);

                            textView.setViewVisibility(View.GONE);
                        }

                        if (stickerOptionsView.getVisibility() == View.VISIBLE) {
                            stickerOptionsView.setVisibility(View.GONE);
                        }
                        if (selectionPanel.getVisibility() == View.VISIBLE) {
                            selectionPanel.setVisibility(View.GONE);
                        }


                    } else {
                        deselectAll();
                    }
                } else {
                    deselectAll();
                }

            }

        }
    };

    /**
     * Applies only drags made by the user, so updateSelectionUi's setProgress does not write back.
     * The progress is stored on the layer and divided by 255 to get the view alpha: 128 becomes
     * about 0.50 and 255 becomes 1.0. The text bar serves text layers and the snap text, and the
     * sticker bar serves stickers.
     */
    SeekBar.OnSeekBarChangeListener alphaChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            switch (seekBar.getId()) {
                case R.id.main_text_alpha_seekbar:

                    if (fromUser) {

                        if (currentView != null && currentView instanceof TextLayerView) {

                            TextLayerView textView = (TextLayerView) currentView;

                            textView.setLayerAlpha(progress);
                            textView.setAlpha(textView.getLayerAlpha() / 255.0f);

                        } else if (currentView != null && currentView instanceof SnapTextView) {
                            SnapTextView textView = (SnapTextView) currentView;

                            textView.setLayerAlpha(progress);
                            textView.setAlpha(textView.getLayerAlpha() / 255.0f);
                        }

                    }

                    break;
                case R.id.main_sticker_alpha_seekbar: {
                    if (fromUser) {

                        if (currentView != null && currentView instanceof StickerLayerView) {
                            StickerLayerView stickerView = (StickerLayerView) currentView;

                            stickerView.setLayerAlpha(progress);
                            stickerView.setAlpha(stickerView.getLayerAlpha() / 255.0f);
                        }

                    }
                }
                break;
            }

        }
    };

    /**
     * Created on the first photo load and kept for the life of the activity. It is null until
     * then, so the photo toggles change nothing before a photo arrives.
     */
    private MultiTouchListener multiTouchListener;

    /**
     * Every reported touch makes the touched view current, but the panels are rebuilt only when
     * the masked action is ACTION_DOWN.
     */
    OnViewTouchListener touchCallback = new OnViewTouchListener() {
        @Override
        public void onViewTouch(View view, MotionEvent event) {

            Logger.debug(logTag, "::myTouchListener :: " + event.getAction());

            currentView = view;
            final int action = event.getAction();
            switch (action & event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:

                    updateSelectionUi();
                    break;
            }

        }
    };

    /**
     * Clears the selection and closes the panels, logs the save event, then has SaveTask render
     * canvasLayout to a file.
     */
    View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            try {
                deselectAll();
                hideAllViews(null);

                AnalyticsTracker.trackEvent(getActivity(), "Google Play Store", "Dashboard", "Save");
                new SaveTask().execute(canvasLayout);

            } catch (Exception e) {
                Logger.error(e);
            }

        }
    };

    /**
     * Built once when the activity is created, from a fixed prefix and the creation time in whole
     * seconds. Every save from this activity instance passes the same name to AppUtils.saveBitmap.
     */
    private String outputFileName = "Tattoo For Girls Images" + "_" + System.currentTimeMillis() / 1000L;

    /**
     * Opens the border gallery under request 312.
     */
    View.OnClickListener borderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            deselectAll();
            hideAllViews(null);

            Intent intent = new Intent(getActivity(), BorderActivity.class);
            startActivityWithAd(getActivity(), intent, 312);
        }
    };

    /**
     * Forwards the current image and crop paths when they are present; the chosen background comes
     * back under request 313.
     */
    View.OnClickListener backgroundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            deselectAll();
            hideAllViews(null);

            Intent intent = new Intent(getActivity(), BackgroundActivity.class);
            if (imagePath != null && imagePath.length() != 0) {
                intent.putExtra("image_path", imagePath);
            }

            if (cropPath != null && cropPath.length() != 0) {
                intent.putExtra("crop_path", cropPath);
            }
            startActivityWithAd(getActivity(), intent, 313);
        }
    };

    /**
     * Shows the frame colour picker once the ad callback returns, with the direct ad first when
     * none loaded.
     */
    View.OnClickListener borderColorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                deselectAll();
                hideAllViews(null);

                showAdWithCallback(new AdCallback() {
                    @Override
                    public void onResult(boolean isAdLoaded) {
                        if (!isAdLoaded) {
                            showDirectAd();
                        }
                        showBorderColorPicker();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Sets hasEdits before opening the shayari chooser under request 319, whose text becomes a new
     * layer.
     */
    View.OnClickListener shayariClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            try {
                hasEdits = true;

                deselectAll();
                hideAllViews(null);

                Intent intent = new Intent(getActivity(), ShayariTypeDialogActivity.class);
                startActivityWithAd(getActivity(), intent, 319);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Sets hasEdits before opening an empty keyboard under request 444, whose text becomes a new
     * layer.
     */
    View.OnClickListener keyboardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            try {
                hasEdits = true;

                deselectAll();
                hideAllViews(null);

                Intent intent = new Intent(getActivity(), CustomKeyboardActivity.class);
                startActivityWithAd(getActivity(), intent, 444);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Renders the given FrameLayout to a bitmap, saves it with format png and quality 100, and
     * returns the saved path, or null when rendering returned null or saving threw. onPostExecute
     * clears hasEdits and, for a non-empty path, opens ShareActivity under request 666 with
     * from_main set.
     */
    private class SaveTask extends AsyncTask<FrameLayout, Void, String> {

        private int quality = 100;
        private String format = "png";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            setProgressVisible(true);
        }

        @Override
        protected String doInBackground(FrameLayout... params) {

            String filePath = null;

            try {

                Bitmap resultBitmap = AppUtils.getBitmapFromView(params[0]);

                if (resultBitmap != null) {
                    filePath = AppUtils.saveBitmap(getActivity(), resultBitmap, outputFileName, quality, format);
                }

            } catch (Exception ex) {
                Logger.report(getActivity(), "SaveFilesTask", ex);
            }

            return filePath;
        }

        @Override
        protected void onPostExecute(String savedPath) {
            super.onPostExecute(savedPath);

            try {
                setProgressVisible(false);
                hasEdits = false;

                // A save error in this step shows the save error toast; a null path simply opens
                // nothing.
                if (savedPath != null && savedPath.length() != 0) {
                    Intent intent = new Intent(getActivity(), ShareActivity.class);
                    intent.putExtra("image_uri", savedPath);
                    intent.putExtra("from_main", true);
                    startActivityWithAd(getActivity(), intent, 666);
                }
            } catch (Exception e) {
                Toast.makeText(getActivity(), R.string.save_error, Toast.LENGTH_SHORT).show();
                Logger.error(e);
            }

        }
    }

    /**
     * The three toggles act on the photo's multiTouchListener, flipping scale, rotate or move and
     * swapping the icon to match. Each press also clears the layer selection and sets hasEdits;
     * before the first photo load the listener is null and only those two effects happen.
     */
    View.OnClickListener brushToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (v == brushScaleButton) {
                try {

                    hasEdits = true;
                    deselectAll();

                    if (multiTouchListener != null) {
                        if (multiTouchListener.isScaleEnabled()) {
                            multiTouchListener.setScaleEnabled(false);
                            brushScaleButton.setImageResource(R.drawable.ic_scale_off);
                        } else {
                            multiTouchListener.setScaleEnabled(true);
                            brushScaleButton.setImageResource(R.drawable.ic_scale_on);
                        }
                    }

                } catch (Exception e) {
                    Logger.error(e);
                }
            } else if (v == brushRotateButton) {
                try {

                    hasEdits = true;
                    deselectAll();

                    if (multiTouchListener != null) {
                        if (multiTouchListener.isRotateEnabled()) {
                            multiTouchListener.setRotateEnabled(false);
                            brushRotateButton.setImageResource(R.drawable.ic_rotate_off);
                        } else {
                            multiTouchListener.setRotateEnabled(true);
                            brushRotateButton.setImageResource(R.drawable.ic_rotate_on);
                        }
                    }

                } catch (Exception e) {
                    Logger.error(e);
                }
            } else if (v == brushMoveButton) {
                try {

                    hasEdits = true;
                    deselectAll();

                    if (multiTouchListener != null) {
                        if (multiTouchListener.isTranslateEnabled()) {
                            multiTouchListener.setTranslateEnabled(false);
                            brushMoveButton.setImageResource(R.drawable.ic_move_off);
                        } else {
                            multiTouchListener.setTranslateEnabled(true);
                            brushMoveButton.setImageResource(R.drawable.ic_move_on);
                        }
                    }

                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        }
    };

    /**
     * Applies filter id filterIndex to originalBitmap off the UI thread, with progress shown
     * around the work. The result is written to the activity's filteredBitmap field and shown in
     * photoImageView when it is non-null.
     */
    private class FilterTask extends AsyncTask<Void, Void, Bitmap> {

        int filterIndex = 0;

        FilterTask(int id) {
            this.filterIndex = id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            setProgressVisible(true);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {

            try {
                // Id 0 restores the unfiltered photo by pointing filteredBitmap at originalBitmap.
                if (filterIndex == 0) {
                    Logger.debug(logTag, "filter:: original");
                    filteredBitmap = originalBitmap;
                } else {
                    Logger.debug(logTag, "filter::not null");
                    // When applyFilter throws, the exception is logged and the previous
                    // filteredBitmap is returned and shown.
                    filteredBitmap = applyFilter(originalBitmap, filterIndex);
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }

            return filteredBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            setProgressVisible(false);

            // A null result leaves the displayed photo unchanged.
            if (bitmap != null) {
                Logger.debug(logTag, "filter::applay");
                photoImageView.setImageBitmap(bitmap);
            } else {
                Logger.debug(logTag, "filter::not applay");
            }
        }
    }
}
