/*
 * Drives the verse picker screens through Robolectric against a local HTTP server that setUp
 * starts for each test, with base_url and cached meta_data seeded in preferences first. Helpers
 * open an activity and drain the main looper, poll for loads that finish off the main thread, read
 * a list as a pipe-joined string of row texts, click a row or a view in it, and check started
 * activities, share choosers, alerts and finish results. Screens are chained by hand: a test takes
 * the intent one screen started for result, opens the next screen with it, and feeds the finished
 * result back with receiveResult. A CategoryDao on the same context checks what the screens stored
 * and stores rows up front for the offline cases.
 */
package com.alnerel.tattoodesigns;


import android.app.*;
import android.content.*;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.*;
import android.widget.TextView;

import com.alnerel.tattoodesigns.aa.*;
import com.alnerel.tattoodesigns.t.CategoryDao;
import com.android.objects.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import server.BackendServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The verse picker (ShayariTypeDialog, ShayariCategory, ShayariList) with the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VersePickerTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Used both to assert what the screens saved and to save rows before a screen opens.
     */
    private final CategoryDao dao = new CategoryDao(app);

    @Before
    public void setUp() throws Exception {
        // The value start(0) returns is used as the port; the trailing slash matters because
        // request paths are appended to base_url, as the failing-answer test does with "missing/".
        AppUtils.putString(app, "base_url", "http://127.0.0.1:" + BackendServer.start(0) + "/");
        // Two cached categories, ids 17 and 18; the type dialog lists them as Love and Friendship
        // ahead of its two fixed rows.
        AppUtils.putString(app, "meta_data", "{\"shayari_categoryDatas\":[{\"id\":\"17\",\"name\":\"Love\"},{\"id\":\"18\",\"name\":\"Friendship\"}]}");
    }

    @After
    public void tearDown() {
        // Stopped after every test so the next setUp can start a fresh one.
        BackendServer.stop();
    }

    /**
     * Polls up to 100 times, sleeping 50 ms and then draining the main looper so results posted
     * back to the main thread get run; after about 5 s the final assert fails.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * setup() drives create, start, resume and visible; the extra idle runs anything those steps
     * posted to the paused looper.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Intent for the verse list; parent_id is left out when null, as the failing-answer test does
     * for category 17.
     */
    private static Intent list(String categoryId, String parentId) {
        Intent intent = new Intent().putExtra("category_id", categoryId);
        return parentId == null ? intent : intent.putExtra("parent_id", parentId);
    }

    /**
     * The list screens use one of two view ids for their list; whichever this activity has is
     * returned.
     */
    private static ViewGroup list(Activity activity) {
        View list = activity.findViewById(R.id.recycler_view);
        return (ViewGroup) (list != null ? list : activity.findViewById(R.id.recyclerView));
    }

    /** The row texts of a list screen once it shows count rows; " *" marks a verse shown as favourite. */
    private static String rows(Activity activity, int count) throws InterruptedException {
        // Waits for exactly count attached children, so a list still loading, or one with a
        // different number of rows, fails after the wait.
        waitFor(() -> list(activity).getChildCount() == count);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            View row = list(activity).getChildAt(i);
            TextView text = row.findViewById(R.id.word_tv), favourite = row.findViewById(R.id.favourite_bt);
            // Rows with word_tv are verse rows, marked when their favourite button reads
            // Unfavourite; other rows are read as a plain TextView. For example a favourited first
            // verse A and plain B give "A *|B".
            sb.append(i > 0 ? "|" : "").append(text == null ? ((TextView) row).getText() : text.getText()
                    + ("Unfavourite".contentEquals(favourite.getText()) ? " *" : ""));
        }
        return sb.toString();
    }

    /**
     * An id of 0 clicks the row itself, as on type and category rows; any other id clicks that
     * view inside the row.
     */
    private static void click(Activity activity, int row, int id) {
        View view = list(activity).getChildAt(row);
        (id == 0 ? view : view.findViewById(id)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pops the next activity started for result and checks its class and request code; every
     * hand-off between picker screens in these tests uses 319.
     */
    private static IntentForResult started(Activity from, Class<?> type, int requestCode) {
        IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(type.getName(), next.intent.getComponent().getClassName());
        assertEquals(requestCode, next.requestCode);
        return next;
    }

    /** What the share chooser that the activity opened (for SHARE_ON) would send. */
    private static Intent shared(Activity from) {
        IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        // Action and request code are joined so one assertion checks both: a chooser started for
        // RequestCodes.SHARE_ON.
        assertEquals(Intent.ACTION_CHOOSER + RequestCodes.SHARE_ON, next.intent.getAction() + next.requestCode);
        // The chooser wraps the actual send intent in EXTRA_INTENT; its text and package are what
        // the tests check.
        return next.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Checks that the activity finished with this shayari_path; returns its result. */
    private static Intent finishedWith(Activity activity, String text) {
        // Each picker screen must set RESULT_OK with the plain verse under shayari_path before
        // finishing.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(text, shadowOf(activity).getResultIntent().getStringExtra("shayari_path"));
        return shadowOf(activity).getResultIntent();
    }

    /** The message of the alert that shows (waited for), which is then closed. */
    private static String alert() throws InterruptedException {
        // Dismissing the dialog before returning makes isShowing false, so a later alert() waits
        // for a newly shown dialog instead of matching this one again.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.dismiss();
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * Only id and title are set, enough for saveShayari and for the row text.
     */
    private static ShayariData verse(String id, String title) {
        ShayariData data = new ShayariData();
        data.id = id;
        data.title = title;
        return data;
    }

    @Test
    public void aVerseOfAFetchedSubCategoryComesBackAsPlainTextThroughEachScreen() throws Exception {
        // No intent is passed; the four rows are the two cached categories followed by the two
        // fixed entries.
        Activity types = open(ShayariTypeDialogActivity.class, null);
        assertEquals("Love|Friendship|Favourites|Write Your Own", rows(types, 4));
        click(types, 0, 0);
        IntentForResult toCategory = started(types, ShayariCategoryActivity.class, 319);

        // For parent 17 the sub-categories are fetched from the server and stored: two rows shown
        // and two rows in the DAO.
        Activity categories = open(ShayariCategoryActivity.class, toCategory.intent);
        assertEquals("Romantic|Missing You", rows(categories, 2));
        assertEquals(2, dao.getCategories("17").size());
        click(categories, 0, 0);
        IntentForResult toList = started(categories, ShayariListActivity.class, 319);
        // The chosen sub-category's id 171 goes to the list screen together with its parent 17.
        assertEquals("171/17", toList.intent.getStringExtra("category_id") + "/" + toList.intent.getStringExtra("parent_id"));

        Activity verses = open(ShayariListActivity.class, toList.intent);
        assertTrue(rows(verses, 3).contains("|Two hearts, one beat.|"));
        // The server's verse carries HTML markup; the list shows it as plain text while the DAO
        // keeps the markup (row index 1).
        assertEquals("Two hearts, <b>one</b> beat.", dao.getShayariByCategory("171", "17").get(1).title);
        click(verses, 1, R.id.word_tv);
        // Each screen is expected to finish with the result it receives, so the same plain text
        // passes up from the list to the categories to the type dialog.
        shadowOf(categories).receiveResult(toList.intent, Activity.RESULT_OK, finishedWith(verses, "Two hearts, one beat."));
        shadowOf(types).receiveResult(toCategory.intent, Activity.RESULT_OK, finishedWith(categories, "Two hearts, one beat."));
        finishedWith(types, "Two hearts, one beat.");
    }

    @Test
    public void favouritesAreKeptAcrossScreensAndListedUnderFavourites() throws Exception {
        Activity verses = open(ShayariListActivity.class, list("181", "18"));
        assertEquals("Friends are the family we choose.|Side by side or miles apart.", rows(verses, 2));
        // Favouriting updates the button at once and stores the verse, whose server id is 6.
        click(verses, 0, R.id.favourite_bt);
        assertEquals("Friends are the family we choose. *|Side by side or miles apart.", rows(verses, 2));
        assertEquals("6", dao.getFavouriteShayari().get(0).id);
        // the stored verses again, each flag read back from the favourites
        verses = open(ShayariListActivity.class, list("181", "18"));
        assertEquals("Friends are the family we choose. *|Side by side or miles apart.", rows(verses, 2));

        Activity types = open(ShayariTypeDialogActivity.class, null);
        rows(types, 4);
        // Row 2 is Favourites; it starts the same list screen, which then lists only stored
        // favourites.
        click(types, 2, 0);
        IntentForResult toFavourites = started(types, ShayariListActivity.class, 319);
        Activity favourites = open(ShayariListActivity.class, toFavourites.intent);
        assertEquals("Friends are the family we choose. *", rows(favourites, 1));
        // Unfavouriting from the favourites list removes the verse from storage right away.
        click(favourites, 0, R.id.favourite_bt);
        assertTrue(dao.getFavouriteShayari().isEmpty());

        // Reopened with the same intent, the list has no rows and shows the favourites empty
        // message.
        favourites = open(ShayariListActivity.class, toFavourites.intent);
        TextView empty = favourites.findViewById(R.id.empty_view);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, list(favourites).getChildCount());
        assertEquals(app.getString(R.string.message_shayari_favourites), empty.getText().toString());
    }

    @Test
    public void storedSubCategoriesAndVersesShowOfflineAndNothingStoredAlerts() throws Exception {
        // A null active network makes the screens treat the device as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ShayariCategoryData category = new ShayariCategoryData();
        category.id = "181";
        category.name = "Stored friends";
        // Rows stored under parent 18 and category 181 are all the offline screens have to show.
        dao.saveCategory(category, "18");
        dao.saveShayari(verse("70", "Stored verse"), "181", "18");

        Activity categories = open(ShayariCategoryActivity.class, new Intent().putExtra("parent_id", "18"));
        assertEquals("Stored friends", rows(categories, 1));
        // Offline, tapping even a stored category only alerts and starts nothing, yet the list
        // screen opened directly still shows its stored verse.
        click(categories, 0, 0);
        assertEquals(app.getString(R.string.internet_msg), alert());
        assertNull(shadowOf(categories).getNextStartedActivityForResult());
        assertEquals("Stored verse", rows(open(ShayariListActivity.class, list("181", "18")), 1));

        // Parent 19 has nothing stored, so the category screen alerts and stays empty, and the
        // list for 191 alerts with the OK message.
        categories = open(ShayariCategoryActivity.class, new Intent().putExtra("parent_id", "19"));
        assertEquals(app.getString(R.string.internet_msg), alert());
        assertEquals(0, list(categories).getChildCount());
        open(ShayariListActivity.class, list("191", "19"));
        assertEquals(app.getString(R.string.message_ok), alert());
    }

    @Test
    public void emptyOrFailedAnswersShowTheEmptyViewsAndStoreNothing() throws Exception {
        // For parent 171 the server answer holds no sub-categories, so the empty view shows and
        // nothing is stored.
        Activity categories = open(ShayariCategoryActivity.class, new Intent().putExtra("parent_id", "171"));
        waitFor(() -> categories.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        assertTrue(dao.getCategories("171").isEmpty());

        // Appending missing/ to base_url makes the list request fail; the category empty message
        // shows and nothing is stored.
        AppUtils.putString(app, "base_url", AppUtils.getString(app, "base_url", null) + "missing/");
        TextView empty = open(ShayariListActivity.class, list("17", null)).findViewById(R.id.empty_view);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.message_shayari_category), empty.getText().toString());
        assertTrue(dao.getShayariByCategory("17", "17").isEmpty());

        // no cached settings: the picker lists nothing at all
        AppUtils.putString(app, "meta_data", "");
        // With no children, rows(…, 0) gives an empty string.
        assertEquals("", rows(open(ShayariTypeDialogActivity.class, null), 0));
    }

    @Test
    public void copyShareAndWhatsAppCarryTheVerseWithTheAppLink() throws Exception {
        // The verse is stored up front and the list shows it without a fetched answer being
        // needed.
        dao.saveShayari(verse("70", "Stored verse"), "181", "18");
        Activity verses = open(ShayariListActivity.class, list("181", "18"));
        rows(verses, 1);
        click(verses, 0, R.id.copy_bt);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the verse alone on the clipboard, without the app link.
        assertEquals("Stored verse", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        click(verses, 0, R.id.share_bt);
        Intent send = shared(verses);
        // Plain share sends the verse, " From:", a newline, then the app link.
        assertEquals("Stored verse From:\n" + AppConfig.appLink, send.getStringExtra(Intent.EXTRA_TEXT));

        click(verses, 0, R.id.whatsapp_bt);
        // While no com.whatsapp package is installed, the button only alerts and starts nothing.
        assertEquals(app.getString(R.string.message_whatsapp_not_installed), alert());
        assertNull(shadowOf(verses).getNextStartedActivityForResult());
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(whatsApp);
        // Once the package manager knows the package, the same tap opens a chooser aimed at it,
        // with the link placed after "\n From : ".
        click(verses, 0, R.id.whatsapp_bt);
        send = shared(verses);
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals("Stored verse\n From : " + AppConfig.appLink, send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
