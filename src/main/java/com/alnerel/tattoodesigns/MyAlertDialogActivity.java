/*
 * Transparent activity that reads title, message, app_url and icon_url extras, records whether it
 * was opened from a notification, and then either opens app_url or finishes at once. Only app_url
 * drives an action; the other extras are just logged.
 */
package com.alnerel.tattoodesigns;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.alnerel.tattoodesigns.aa.AppConfig;
import com.alnerel.tattoodesigns.aa.AppUtils;
import com.alnerel.tattoodesigns.aa.Logger;

public class MyAlertDialogActivity extends AdActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_alert_dialog);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		// Saves 1 when a "notify_open" extra exists and 0 otherwise; nothing is saved when the
		// intent has no extras.
		saveNotificationOpenState();

		String title = null;
		String message = null;
		String appUrl = null;
		String iconUrl = null;

		if (getIntent() != null) {
			if (getIntent().hasExtra("title")) {
				title = getIntent().getStringExtra("title");
				Logger.debug(MyAlertDialogActivity.class.getSimpleName(),
						"title: " + title);
			}

			if (getIntent().hasExtra("message")) {
				message = getIntent().getStringExtra("message");
				Logger.debug(MyAlertDialogActivity.class.getSimpleName(),
						"message: " + message);
			}

			if (getIntent().hasExtra("app_url")) {
				appUrl = getIntent().getStringExtra("app_url");
				Logger.debug(MyAlertDialogActivity.class.getSimpleName(),
						"app_url: " + appUrl);
			}

			if (getIntent().hasExtra("icon_url")) {
				iconUrl = getIntent().getStringExtra("icon_url");
				Logger.debug(MyAlertDialogActivity.class.getSimpleName(),"icon_url: " + iconUrl);
			}
		}

		// A missing or empty app_url closes the screen without opening anything.
		if (appUrl != null && appUrl.length() != 0) {
			openUrl(appUrl);
		} else {
			finish();
		}
	}

	// Remembers whether this screen was opened from a notification
	private void saveNotificationOpenState() {
		if (getIntent() != null && getIntent().getExtras() != null) {
			if (getIntent().hasExtra("notify_open")) {
				AppUtils.savePreference(getActivity(), "notification_open", 1);
			} else {
				AppUtils.savePreference(getActivity(), "notification_open", 0);
			}
		}
	}

	public void openUrl(String url) {
		try {
			// For Play Store links the id query parameter is read, so "...details?id=x.y" gives
			// "x.y". The app opens if it is installed, otherwise its store page opens. A link with
			// no id is opened as a plain ACTION_VIEW, as are links to other hosts.
			if (url.contains("play.google.com")) {
				String bundle_id = Uri.parse(url).getQueryParameter("id");
				try {
					if (bundle_id != null && bundle_id.length() != 0) {

						if (!AppUtils.isAppInstalled(getActivity(), bundle_id)) {
							AppConfig.openPlayStorePage(getActivity(), bundle_id);
						} else {
							AppConfig.openApp(getActivity(), bundle_id);
						}

					} else {
						Intent i = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));
						startActivityForResult(i, 108);
					}
				} catch (Exception e) {
					Logger.logException(e);
				}
			} else {
				try {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivityForResult(i, 108);
				} catch (Exception e) {
					Logger.logException(e);
				}
			}

			// Finishes after every launch attempt, including when the inner start threw and was
			// logged.
			finish();
		} catch (Exception e) {
			Logger.reportException(e);
		}

	}
}
