/*
 * Lists the user's saved images in a vertical RecyclerView and runs per-item actions: share
 * through a chooser, share to one app package, delete after confirmation, "set as" after a media
 * scan, or open ShareActivity. LoadImagesTask clears the shared imagePaths list on the UI thread,
 * fills it in the background, then passes it to showImages, which also switches the empty-state
 * text. Deleting removes the file and its entries from the ImageLoader memory and disk caches,
 * then reruns LoadImagesTask to rebuild the list. onActivityResult finishes the screen with
 * RESULT_OK when ShareActivity (request 666) succeeds, and reloads the banner after any
 * EXTERNAL_ACTIVITY request.
 */
package com.alnerel.tattoodesigns;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnerel.tattoodesigns.aa.AppConfig;
import com.alnerel.tattoodesigns.aa.AppUtils;
import com.alnerel.tattoodesigns.aa.Logger;
import com.alnerel.tattoodesigns.aa.RequestCodes;
import com.alnerel.tattoodesigns.ab.ImageAdapter;
import com.alnerel.tattoodesigns.ab.ImageAdapter.OnItemClickListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.alnerel.tattoodesigns.z.AnalyticsTracker;

import java.io.File;
import java.util.ArrayList;

public class MyAlbumActivity extends AdActivity {
	private String className = getClass().getSimpleName();
	private RecyclerView recyclerView;

	private ImageAdapter imageAdapter;
	/**
	 * Shared by LoadImagesTask: cleared in onPreExecute, filled in doInBackground, then read in
	 * onPostExecute, so it only holds a complete list once a load has finished.
	 */
	ArrayList<String> imagePaths = new ArrayList<String>();
	/**
	 * Universal Image Loader singleton, also used to purge caches on delete; stays null if
	 * getInstance throws inside initImageManager.
	 */
	ImageLoader imageLoader;

	private TextView emptyView;

	/**
	 * Created lazily on the first show and reused by every later show and hide.
	 */
	private Dialog loadingDialog = null;
	/**
	 * Kept so that dismissDeleteDialog can close an earlier confirmation before a new one is
	 * built.
	 */
	private AlertDialog deleteDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_album);
		if (getSupportActionBar() != null)
			getSupportActionBar().hide();

		AnalyticsTracker.trackScreen(getActivity(), "Downloads");

		// Must run before the ImageAdapter is constructed, because the adapter receives
		// imageLoader.
		initImageManager();

		ImageView ivDownload = (ImageView) findViewById(R.id.iv_download);
		ivDownload.setOnClickListener(downloadClickListener);

		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		LinearLayoutManager llm = new LinearLayoutManager(getActivity(),
				LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(llm);
		recyclerView.setItemAnimator(new DefaultItemAnimator());

		imageAdapter = new ImageAdapter(imageLoader);
		recyclerView.setAdapter(imageAdapter);
		recyclerView.setHasFixedSize(true);

		imageAdapter.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(int position, View view) {
				// The clicked view carries the image's file path as its tag; a null or empty tag
				// ignores the click.
				String filePath = (String) view.getTag();
				if (filePath == null || filePath.length() == 0)
					return;

				// Every action first checks file access; on failure only the storage-permission
				// message is shown.
				if (!AppUtils.canAccessFile(getActivity(), filePath)) {
					permissionHelper.showMessage(getActivity(),
							getString(R.string.acquire_storage_permission));
				} else {

					// Dispatches on the clicked view's id; an id matching none of these branches
					// does nothing.
					if ((view.getId() == R.id.facebookShareImage)) {
						shareImage(filePath);
					} else if ((view.getId() == R.id.shareForWhatsApp)) {
						if (AppUtils.isAppInstalled(getActivity(), "com.whatsapp")) {
							shareToWhatsApp(filePath);
						} else {
							permissionHelper
									.showMessage(getActivity(),
											getString(R.string.app_install_prompt));
						}
					} else if ((view.getId() == R.id.shareForInstagram)) {
						if (AppUtils.isAppInstalled(getActivity(), "com.instagram.android")) {
							shareToInstagram(filePath);
						} else {
							permissionHelper
									.showMessage(getActivity(),
											getString(R.string.app_install_prompt));
						}
					} else if ((view.getId() == R.id.deleteImage)) {
						deleteImage(filePath);
					} else if ((view.getId() == R.id.setAsImage)) {
						setImageAs(filePath);
					} else if ((view.getId() == R.id.iv_send)) {
						Intent shareIntent = new Intent(getActivity(),
								ShareActivity.class);
						shareIntent.putExtra("image_uri", filePath);
						shareIntent.putExtra("from_main", false);
						// Request code 666 is what onActivityResult checks to finish this screen
						// when sharing succeeds.
						startActivityWithAd(getActivity(), shareIntent, 666);
					}
				}
			}
		});

		emptyView = (TextView) findViewById(R.id.txt_no_share);
		// Stays hidden until the first load completes; showImages then decides whether to show it.
		emptyView.setVisibility(View.GONE);
		// Ads are requested only when a network is available.
		if(AppUtils.isNetworkAvailable(getActivity())){
			loadNativeAd();
			loadBanner();
		}
		
		new LoadImagesTask().execute();
	}

	public void shareImage(String filePath) {

		// The share and set-as helpers all use this same guard, showing a non-cancelable-flag
		// alert instead of acting when offline.
		if (!AppUtils.isNetworkAvailable(getActivity())) {
			permissionHelper.showAlert(getActivity(),
					getString(R.string.no_connection_title),
					getString(R.string.acquire_network_permission), false);
		} else {
			shareImageWithText(getActivity(), filePath);
		}
	}

	public void shareToWhatsApp(String filePath) {

		if (!AppUtils.isNetworkAvailable(getActivity())) {
			permissionHelper.showAlert(getActivity(),
					getString(R.string.no_connection_title),
					getString(R.string.acquire_network_permission), false);
		} else {
			shareImageToPackage(getActivity(), filePath, "com.whatsapp");
		}
	}

	public void shareToInstagram(String filePath) {
		if (!AppUtils.isNetworkAvailable(getActivity())) {
			permissionHelper.showAlert(getActivity(),
					getString(R.string.no_connection_title),
					getString(R.string.acquire_network_permission), false);
		} else {
			shareImageToPackage(getActivity(), filePath, "com.instagram.android");
		}
	}

	/**
	 * Needs a connection like the share actions before scanning and opening the image.
	 */
	private void setImageAs(String imagePath) {
		if (!AppUtils.isNetworkAvailable(getActivity())) {
			permissionHelper.showAlert(getActivity(),
					getString(R.string.no_connection_title),
					getString(R.string.acquire_network_permission), false);
		} else {
			scanAndOpenImage(imagePath);
		}
	}

	public void deleteImage(final String path) {
		try {

			// Any confirmation already showing is closed, so at most one delete dialog exists.
			dismissDeleteDialog();
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					AppUtils.getDialogContext(getActivity()));
			alertDialogBuilder.setTitle(R.string.share_delete);
			alertDialogBuilder.setMessage(R.string.msg_share_delete);
			alertDialogBuilder.setCancelable(true);
			alertDialogBuilder.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							try {
								if (dialog != null) {
									dialog.dismiss();
								}
								// Access is checked again when Yes is pressed; if it fails,
								// nothing is deleted and the list is not reloaded.
								if (AppUtils.canAccessFile(getActivity(), path)) {

									AnalyticsTracker.trackEvent(getActivity(),
											"Google Play Store", "Image Views",
											"Delete");

									File file = new File(path);
									AppUtils.deleteFile(getActivity(), file);

									// Drop the deleted image from both caches
									try {
										// Both caches are keyed by the absolute path; a failure
										// here is caught so the reload below still runs.
										MemoryCacheUtils.removeFromCache(
												file.getAbsolutePath(),
												imageLoader.getMemoryCache());
										DiskCacheUtils.removeFromCache(file.getAbsolutePath(),
												imageLoader.getDiskCache());
									} catch (Exception e) {
										e.printStackTrace();
									}

									// The whole list is re-read from storage instead of removing a
									// single adapter item.
									new LoadImagesTask().execute();

								}
							} catch (Exception e) {
								Logger.logException(e);
							}
						}
					});
			alertDialogBuilder.setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener() {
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

			deleteDialog = alertDialogBuilder.create();
			deleteDialog.show();

			// Button colours are set after show(), because AlertDialog creates its buttons only
			// when the dialog is shown.
			deleteDialog.getButton(AlertDialog.BUTTON_POSITIVE)
					.setTextColor(
							ContextCompat.getColor(
									getActivity(), R.color.red_dark));
			deleteDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
					.setTextColor(
							ContextCompat.getColor(
									getActivity(), R.color.primary_text));
		} catch (Exception e) {
			Logger.reportException(e);
		}
	}

	/**
	 * Scans the file so the media store supplies a Uri for it, then offers an ACTION_ATTACH_DATA
	 * chooser, falling back to ACTION_VIEW if that start throws; a path that is not a regular file
	 * does nothing.
	 */
	public void scanAndOpenImage(String imagePath) {

		try {
			final File currentFile = new File(imagePath);
			if (currentFile.isFile()) {
				MediaScannerConnection.scanFile(getActivity(),
						new String[] { currentFile.toString() }, null,
						new MediaScannerConnection.OnScanCompletedListener() {
							public void onScanCompleted(String path,
									final Uri picUri) {

								try {
									// The chooser is built and started on the UI thread rather
									// than in the scan callback.
									getActivity().runOnUiThread(
											new Runnable() {
												public void run() {

													Logger.debug(className,
															"picUri : "
																	+ picUri);
													try {

														Intent intent = new Intent(
																Intent.ACTION_ATTACH_DATA);
														intent.addCategory(Intent.CATEGORY_DEFAULT);
														intent.setDataAndType(
																picUri,
																"image/*");
														intent.putExtra(
																"mimeType",
																"image/*");
														startActivityWithAd(
																getActivity(),
																Intent.createChooser(
																		intent,
																		"Set as:"),
																RequestCodes.EXTERNAL_ACTIVITY);

													} catch (Exception e) {

														Logger.logException(e);

														// Fall back to simply viewing the image
														try {
															Intent i = new Intent();
															i.setAction(android.content.Intent.ACTION_VIEW);
															i.setDataAndType(
																	picUri,
																	"image/*");
															startActivityWithAd(
																	getActivity(),
																	i,
																	RequestCodes.EXTERNAL_ACTIVITY);
														} catch (Exception er) {
															Logger.logException(er);
														}
													}
												}
											});
								} catch (Exception e) {
									Logger.logException(e);
									// On failure the loading dialog is hidden and an apply-error
									// message is shown.
									showLoadingDialog(false);
									permissionHelper
											.showMessage(getActivity(),
													getString(R.string.error_applying_image));
								}
							}
						});
			}
		} catch (Exception e) {
			Logger.logException(e);
			permissionHelper.showMessage(getActivity(),
					getString(R.string.error_applying_image));
		}
	}

	public void shareImageWithText(Activity activity, String filePath) {
		try {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_STREAM,
					Uri.parse("file://" + filePath));

			// Share text comes from AppConfig.getShareText with the apply_fix_hair string.
			shareIntent.putExtra(
					Intent.EXTRA_TEXT,
					AppConfig.getShareText(activity,
							"" + activity.getString(R.string.apply_fix_hair)));
			shareIntent.putExtra(Intent.EXTRA_SUBJECT,
					activity.getString(R.string.app_name));
			shareIntent.setType("image/*");
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			startActivityWithAd(getActivity(), Intent.createChooser(shareIntent,
					"Share image by..."), RequestCodes.EXTERNAL_ACTIVITY);
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	public void shareImageToPackage(Activity activity, String filePath,
			String packageName) {
		try {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_STREAM,
					Uri.fromFile(new File(filePath)));
			shareIntent
					.putExtra(
							Intent.EXTRA_TEXT,
							""
									+ AppConfig.getShareText(activity, ""
											+ activity
													.getString(R.string.apply_fix_hair)));
			shareIntent.putExtra(Intent.EXTRA_SUBJECT,
					""+ activity.getString(R.string.app_name));
			shareIntent.setType("image/*");
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			// The intent is limited to the given package but still goes through a chooser.
			AppUtils.setIntentPackage(activity, shareIntent, packageName);
			startActivityWithAd(getActivity(), Intent.createChooser(shareIntent,
					"Share image by..."), RequestCodes.EXTERNAL_ACTIVITY);
		} catch (Exception e) {
			Logger.reportException(e);
		}
	}

	private void initImageManager() {
		try {
			imageLoader = ImageLoader.getInstance();
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Non-empty list: hides the empty view and sets the items. Empty list: sets it too, clearing
	 * the adapter, and shows the empty view. Null: leaves the adapter as it was but still shows
	 * the empty view.
	 */
	private void showImages(ArrayList<String> paths) {

		if (paths != null && paths.size() > 0) {
			if (emptyView.getVisibility() == View.VISIBLE) {
				emptyView.setVisibility(View.GONE);
			}

			imageAdapter.setItems(paths);
		} else {
			if (paths != null) {
				imageAdapter.setItems(paths);
			}
			if (emptyView.getVisibility() == View.GONE) {
				emptyView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void showLoadingDialog(boolean show) {

		try {
			if (show) {
				// Built once with no title, a transparent window and no cancel, so the user cannot
				// dismiss it while images load.
				if (loadingDialog == null) {
					loadingDialog = new Dialog(AppUtils.getDialogContext(getActivity()));
					loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					loadingDialog.setContentView(R.layout.view_loading);

					loadingDialog
							.getWindow()
							.setBackgroundDrawable(new ColorDrawable(
									Color.TRANSPARENT));
					loadingDialog.setCancelable(false);
				}

				if (!loadingDialog.isShowing()) {
					loadingDialog.show();
				}
			} else {
				// Hiding before the dialog was ever created does nothing.
				if (loadingDialog != null) {
					loadingDialog.cancel();
					loadingDialog.hide();
				}
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	private void dismissDeleteDialog() {
		try {
			// Dismisses, cancels and clears the reference so the next deleteImage call starts
			// fresh.
			if (deleteDialog != null) {
				if (deleteDialog.isShowing()) {
					deleteDialog.dismiss();
				}
				
				deleteDialog.cancel();
				deleteDialog = null;
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		try {
			// Returning from any started activity clears the loading dialog and helper messages
			// first.
			showLoadingDialog(false);
			permissionHelper.hide();
		} catch (Exception e) {
			Logger.logException(e);
		}

		// ShareActivity reported success, so this screen also finishes and passes RESULT_OK to its
		// caller.
		if (requestCode == 666 && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}

		if (requestCode == RequestCodes.EXTERNAL_ACTIVITY) {
			loadBanner();
		}
	}

	@Override
	public void onDestroy() {
		// Clears the list and adapter and detaches the adapter from the view before
		// super.onDestroy.
		try {
			showLoadingDialog(false);
			imagePaths.clear();
			imageAdapter.clear();
			recyclerView.removeAllViewsInLayout();

			recyclerView.setAdapter(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * Opens the Play Store through AppConfig after logging an analytics event, or shows the
	 * network message when offline.
	 */
	View.OnClickListener downloadClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				if (!AppUtils.isNetworkAvailable(getActivity())) {
					permissionHelper
							.showMessage(getActivity(),
									getString(R.string.acquire_network_permission));
				} else {
					AnalyticsTracker.trackEvent(getActivity(), "Google Play Store",
							"Downloads", getString(R.string.download_label));

					AppConfig.openPlayStore(getActivity());
				}
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
	};

	/**
	 * Loads saved image paths off the UI thread while the loading dialog is up. Without storage
	 * permission nothing is added, so the list stays empty and showImages shows the empty view.
	 */
	private class LoadImagesTask extends
			AsyncTask<Void, Integer, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			imagePaths.clear();
			showLoadingDialog(true);
		}

		@Override
		protected Void doInBackground(Void... voids) {
			try {
				if (hasStoragePermissions()) {
					imagePaths.addAll(AppUtils.getSavedImages());
				}
			} catch (Exception e) {
				// Errors are only logged; onPostExecute still runs and shows whatever paths were
				// added.
				Logger.logException(e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			showLoadingDialog(false);
			showImages(imagePaths);
		}
	}
}
