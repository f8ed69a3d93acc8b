/*
 * Lets the user edit a piece of text with either the system input method or one of several
 * on-screen layouts drawn by a CustomKeyboardView, then hands the result back to the caller.
 * onCreate loads the starting text from the launching intent and either restores the saved
 * keyboard choice or opens a picker. showKeyboardPicker stores the choice and calls setupKeyboard,
 * which loads the matching layout, attaches KeyboardActionHandler to the view and takes over
 * touches on the text field. The keyboardType field is the state these steps share; it is saved
 * through AppUtils and read back in onCreate. Saving returns the text with RESULT_OK, and back
 * returns RESULT_CANCELED.
 */
package com.alnerel.tattoodesigns;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.text.Layout;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.customkeyboard.CustomKeyboardView;
import com.android.customkeyboard.KeyboardUtils;
import com.alnerel.tattoodesigns.aa.AdCallback;
import com.alnerel.tattoodesigns.aa.ClipboardHelper;
import com.alnerel.tattoodesigns.aa.Logger;
import com.alnerel.tattoodesigns.aa.AppUtils;
import com.alnerel.tattoodesigns.aa.RequestCodes;

public class CustomKeyboardActivity extends AdActivity {
    private EditText editText;
    private String className = this.getClass().getSimpleName();
    /**
     * Starting text; it stays empty when the intent carries no "editor_text_arg" extra.
     */
    private String editorText = "";
    private CustomKeyboardView keyboardView;

    /**
     * Returns the current text to the caller under "edit_text_path" with RESULT_OK and closes the
     * screen; an exception is only logged, so the screen then stays open.
     */
    View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                String editedText = editText.getText().toString();
                Logger.log(className, "YouEditTextValue::" + editText.getText().toString());
                Intent returnIntent = new Intent();
                returnIntent.putExtra("edit_text_path", editedText);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }
    };

    /**
     * Appends the clipboard text at the end of the field, not at the cursor, then moves the cursor
     * to the end; a null or empty clipboard leaves the field unchanged.
     */
    View.OnClickListener insertTextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                String text = new ClipboardHelper().getClipboardText(getActivity());
                if (text != null && text.length() != 0) {
                    editText.append(text);
                    int position = editText.length();
                    Selection.setSelection(editText.getText(), position);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * The picker is opened from the ad callback, so it appears whether or not the ad was shown;
     * when showAdWithCallback reports no ad, showDirectAd is tried as well before the picker
     * opens.
     */
    View.OnClickListener chooseKeyboardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                showAdWithCallback(new AdCallback() {
                    @Override
                    public void onResult(boolean isAdDisplayed) {
                        if (!isAdDisplayed) {
                            showDirectAd();
                        }
                        showKeyboardPicker();
                    }
                });
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }
    };

    /**
     * Uses the text field's window token, so editText must already be assigned, as it is once
     * onCreate has run past its findViewById.
     */
    public void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Selected layout: 0 means the system input method and 1 to 6 select the custom layouts
     * handled in setupKeyboard. It is also the row preselected in the picker.
     */
    int keyboardType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_keyboard);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("editor_text_arg")) {
                editorText = getIntent().getExtras().getString("editor_text_arg");
            }
        }
        editText = (EditText) findViewById(R.id.editText);
        editText.setTypeface(AppUtils.getTypeface(getActivity()));
        keyboardView = (CustomKeyboardView) findViewById(R.id.keyboardviews);
        try {
            editText.setText(editorText);
            // Puts the cursor after the last character; for example, a 12-character starting text
            // gets the cursor at 12.
            int position = editText.length();
            Selection.setSelection(editText.getText(), position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // While a finger is on the field, the parent is told not to intercept the gesture, so a
        // scrolling parent does not take it over; on ACTION_UP the parent gets it back. Returning
        // false lets the EditText still handle the touch itself.
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.editText) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                return false;
            }
        });

        ImageView chooseKeyboard = (ImageView) findViewById(R.id.choose_keyboard);
        chooseKeyboard.setOnClickListener(chooseKeyboardClickListener);

        ImageView insertButton = (ImageView) findViewById(R.id.insert_button);
        insertButton.setOnClickListener(insertTextClickListener);

        ImageView saveButton = (ImageView) findViewById(R.id.savedbutton);
        saveButton.setOnClickListener(saveClickListener);

        // A default of -1 tells "never chosen" apart from a stored 0, so the picker opens on its
        // own only when no choice has been saved.
        int savedKeyboardType = AppUtils.getInt(getActivity(), RequestCodes.KEYBOARD_TYPE, -1);
        if (savedKeyboardType == -1) {
            showKeyboardPicker();
        } else {
            keyboardType = AppUtils.getInt(getActivity(), RequestCodes.KEYBOARD_TYPE, 0);
            setupKeyboard();
        }

        if (AppUtils.isNativeAdEnabled(getActivity())) {
            loadNativeAd();
            // load direct iterstitial ad
            showDirectAd();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the custom keyboard each time the screen resumes, including right after onCreate.
        // It comes back through slideUpKeyboard the next time a touch on the field calls
        // setupKeyboard.
        keyboardView.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Lists the entries of R.array.keyboard with the current keyboardType checked. The picked row
     * index becomes the new type directly, so the array order must match the numbering used in
     * setupKeyboard. A pick is saved, applied and then closes the dialog; closing without picking
     * keeps the old type.
     */
    public void showKeyboardPicker() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.keyboard));
            builder.setSingleChoiceItems(R.array.keyboard, keyboardType, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    keyboardType = which;
                    AppUtils.saveInt(getActivity(), RequestCodes.KEYBOARD_TYPE, keyboardType);
                    setupKeyboard();
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
            builder.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * For type 0, hides the custom view and asks for the system input method. Any other type hides
     * the system keyboard, shows the matching XML layout and routes its keys through
     * KeyboardActionHandler. Types 2 and 6 first check that the device can render a sample string
     * in that script. If it cannot, an alert is shown and type 0 is saved, so the next launch
     * starts with the system input method.
     */
    public void setupKeyboard() {
        keyboardView.setPreviewEnabled(false);
        if (keyboardType != 0) {
            hideSoftKeyboard(getActivity());
            if (keyboardType == 1) {
                keyboard = new Keyboard(getActivity(), R.xml.keyboard_letter);
                slideUpKeyboard();
                keyboardView.setVisibility(View.VISIBLE);
                keyboardView.setKeyboard(keyboard);
            } else if (keyboardType == 2) {
                if (KeyboardUtils.isTextSupported(getActivity(), "ગુજરાતી")) {
                    keyboard = new Keyboard(getActivity(), R.xml.keyboard_gujrati);
                    slideUpKeyboard();
                    keyboardView.setVisibility(View.VISIBLE);
                    keyboardView.setKeyboard(keyboard);
                } else {
                    KeyboardUtils.showAlert(getActivity(), getResources().getString(R.string.alert), "Gujarati keyboard is not supported by your device");
                    keyboardType = 0;
                    AppUtils.saveInt(getActivity(), RequestCodes.KEYBOARD_TYPE, keyboardType);
                    keyboard = new Keyboard(getActivity(), R.xml.keyboard_letter);
                    keyboardView.setVisibility(View.GONE);
                    InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, 0);
                    editText.setOnTouchListener(null);
                }
            } else if (keyboardType == 3) {
                keyboard = new Keyboard(getActivity(), R.xml.keyboard_hindi);
                slideUpKeyboard();
                keyboardView.setVisibility(View.VISIBLE);
                keyboardView.setKeyboard(keyboard);
            } else if (keyboardType == 4) {
                keyboard = new Keyboard(getActivity(), R.xml.keyboard_bengali);
                slideUpKeyboard();
                keyboardView.setVisibility(View.VISIBLE);
                keyboardView.setKeyboard(keyboard);
            } else if (keyboardType == 5) {
                keyboard = new Keyboard(getActivity(), R.xml.keyboard_malayalam);
                slideUpKeyboard();
                keyboardView.setVisibility(View.VISIBLE);
                keyboardView.setKeyboard(keyboard);
            } else if (keyboardType == 6) {
                if (KeyboardUtils.isTextSupported(getActivity(), "ਪੰਜਾਬੀ ਦੇ")) {
                    keyboard = new Keyboard(getActivity(), R.xml.keyboard_punjabi);
                    slideUpKeyboard();
                    keyboardView.setVisibility(View.VISIBLE);
                    keyboardView.setKeyboard(keyboard);
                } else {
                    KeyboardUtils.showAlert(getActivity(), getResources().getString(R.string.alert), "Punjabi keyboard is not supported by your device");
                    keyboardType = 0;
                    AppUtils.saveInt(getActivity(), RequestCodes.KEYBOARD_TYPE, keyboardType);
                    keyboard = new Keyboard(getActivity(), R.xml.keyboard_letter);
                    keyboardView.setVisibility(View.GONE);
                    InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, 0);
                    editText.setOnTouchListener(null);
                }
            }
            keyboardView.setOnKeyboardActionListener(new KeyboardActionHandler(getActivity(), editText, keyboardView));
            // Returning true consumes every touch, so the EditText does not process it itself; the
            // cursor is instead placed by hand on ACTION_UP. Each touch event also reruns
            // setupKeyboard, which brings the custom keyboard back after onResume hid it.
            editText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    setupKeyboard();
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:
                            EditText editText = (EditText) v;
                            Layout layout = editText.getLayout();
                            // Touch coordinates are relative to the view, while the layout covers
                            // the whole text, so the scroll offsets are added. For example, a
                            // touch at y 40 with the text scrolled by 200 looks up the line at
                            // 240.
                            float x = event.getX() + CustomKeyboardActivity.this.editText.getScrollX();
                            int line = layout.getLineForVertical((int) (CustomKeyboardActivity.this.editText.getScrollY() + event.getY()));
                            int offset = layout.getOffsetForHorizontal(line, x);
                            // The offset is the character boundary nearest the touch; past the
                            // end of the touched line it is that line's end.
                            CustomKeyboardActivity.this.editText.setSelection(offset);
                            CustomKeyboardActivity.this.editText.setCursorVisible(true);
                            break;
                    }
                    return true;
                }
            });
        } else {
            keyboardView.setVisibility(View.GONE);
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, 0);
            editText.setOnTouchListener(null);
        }
    }

    /**
     * Animates only when the view is currently GONE, so switching between custom layouts while one
     * is already showing does not replay the slide.
     */
    private void slideUpKeyboard() {
        if (keyboardView.getVisibility() == View.GONE) {
            Animation animSlideUp = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
            keyboardView.showWithAnimation(animSlideUp);
        }
    }

    /**
     * Last layout built by setupKeyboard for the chosen type.
     */
    public Keyboard keyboard;

    /**
     * Turns key presses from the custom keyboard view into edits of the text field. Special
     * negative codes swap the layout shown, enter and delete become key events, and keys that
     * carry output text reach onText.
     */
    private class KeyboardActionHandler implements KeyboardView.OnKeyboardActionListener {

        EditText editText;
        private Activity activity;
        CustomKeyboardView keyboardView;


        KeyboardActionHandler(Activity activity, EditText editText, CustomKeyboardView keyboardView) {
            this.activity = activity;
            this.editText = editText;
            this.keyboardView = keyboardView;
        }

        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            // Each negative code loads a new Keyboard from its XML and puts it on the view, which
            // lets a layout's own keys flip between a base page and its derivative page. For
            // example, -108 replaces the Gujarati layout with keyboard_gujrati_derivative and -109
            // brings it back. Codes not listed here are ignored.
            switch (primaryCode) {
                case -107:
                    keyboardView.setKeyboard(new Keyboard(activity, R.xml.keyboard_letter));
                    break;
                case -108:
                    keyboardView.setKeyboard(new Keyboard(activity, R.xml.keyboard_gujrati_derivative));
                    break;
                case -109:
                    keyboardView.setKeyboard(new Keyboard(activity, R.xml.keyboard_gujrati));
                    break;
                case -110:
                    keyboardView.setKeyboard(new Keyboard(activity, R.xml.keyboard_hindi_derivative));
                    break;
                case -111:
                    keyboardView.setKeyboard(new Keyboard(activity, R.xml.keyboard_hindi));
                    break;
                case -112:
                    keyboardView.setKeyboard(new Keyboard(activity, R.xml.keyboard_bengali_derivative));
                    break;
                case -113:
                    keyboardView.setKeyboard(new Keyboard(activity, R.xml.keyboard_bengali));
                    break;
                case -114:
                    keyboardView.setKeyboard(new Keyboard(activity, R.xml.keyboard_malayalam_derivative));
                    break;
                case -115:
                    keyboardView.setKeyboard(new Keyboard(activity, R.xml.keyboard_malayalam));
                    break;
                case -116:
                    keyboardView.setKeyboard(new Keyboard(activity, R.xml.keyboard_punjabi_derivative));
                    break;
                case -117:
                    keyboardView.setKeyboard(new Keyboard(activity, R.xml.keyboard_punjabi));
                    break;
                case -106:
                    keyboardView.setKeyboard(new Keyboard(activity, R.xml.keyboard_letter_derivative));
                    break;
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DEL:
                    // Only an ACTION_DOWN event is built. Dispatching it on the activity lets the
                    // focused EditText apply a line break or a backspace as it would for a
                    // hardware key. The flags mark the event as coming from a soft keyboard and
                    // keep touch mode.
                    long eventTime = System.currentTimeMillis();
                    KeyEvent event = new KeyEvent(eventTime, eventTime,
                            KeyEvent.ACTION_DOWN, primaryCode, 0, 0, 0, 0,
                            KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                    activity.dispatchKeyEvent(event);
                    break; // enter and delete are forwarded to the activity as key events
            }
        }

        /**
         * The press, release and swipe callbacks are required by the interface and do nothing
         * here.
         */
        @Override
        public void onRelease(int primaryCode) {

        }

        @Override
        public void swipeLeft() {

        }

        @Override
        public void swipeDown() {

        }

        @Override
        public void onPress(int primaryCode) {

        }

        @Override
        public void swipeRight() {

        }

        @Override
        public void swipeUp() {

        }

        /**
         * Inserts at the selection end and keeps all existing text on both sides of it. For
         * example, "abcd" with the selection end at 2 and text "X" becomes "abXcd", with the
         * cursor at 3.
         */
        @Override
        public void onText(CharSequence text) {
            int start = editText.getSelectionEnd();
            String textBefore = editText.getText().toString().substring(0, start);
            String textAfter = editText.getText().toString().substring(start);
            editText.setText(textBefore + text + textAfter);
            editText.setSelection(start + text.length());
        }
    }


}
