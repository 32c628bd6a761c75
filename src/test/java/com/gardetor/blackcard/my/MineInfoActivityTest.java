/*
 * Robolectric tests of MineInfoActivity, with a user signed in through the BackendStub before each
 * test. They cover sign-out, nickname edits, the avatar pick, crop and upload flow, and the cache
 * size line. Helpers open the screen, confirm the latest dialog and drain the looper, and pick
 * items from the avatar chooser. handle registers made-up activities so the screen's pick, camera
 * and crop intents resolve, and the Media provider answers every image query with the file in
 * picked. choose feeds a result to the started activity and returns the crop it leads to.
 */
package com.gardetor.blackcard.my;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardetor.blackcard.AppTestSupport;
import com.gardetor.blackcard.MainActivity;
import com.gardetor.blackcard.R;
import com.gardetor.blackcard.util.CacheUtils;
import com.quavafen.account.controller.AccountController;
import com.quavafen.stub.BackendStub;
import com.quavafen.util.format.FormatUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MineInfoActivityTest {
    private static final String PHONE = "13800001234";
    /**
     * Static so that the Media provider, which Robolectric builds on its own, can read it. The
     * avatar test sets it before the provider is set up.
     */
    private static String picked;
    private BackendStub backend;
    private Activity screen;
    private Intent requested;

    @Before
    public void setUp() throws Exception {
        backend = AppTestSupport.startBackend();
        // true completes the sign-in, so every screen opens for a logged-in user.
        AppTestSupport.signIn(backend, PHONE, true);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private void open() {
        screen = Robolectric.buildActivity(MineInfoActivity.class).setup().get();
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Drains the main looper so the work posted by the button has run before the test checks
        // the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    private void pickItem(int item) {
        click(R.id.avatar_layout);
        // The index is into the avatar chooser's items; choose uses 0 for the album and 1 for the
        // camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private void assertToast(int id) {
        assertEquals(screen.getString(id), ShadowToast.getTextOfLatestToast());
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void signOutAsksFirstThenClosesTheScreen() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView greeting = main.findViewById(R.id.tv_greeting);
        // A signed-in user gets the co greeting suffix.
        assertTrue(greeting.getText().toString().endsWith(main.getString(R.string.co)));
        main.findViewById(R.id.tool_bar).performClick();
        // The screen is opened with the intent started by the toolbar click, as the app itself
        // would open it.
        screen = Robolectric.buildActivity(MineInfoActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        click(R.id.logout);
        // Before the dialog is confirmed, nothing may have reached account_service call 3.
        assertNull(backend.lastBody("account_service", 3));
        confirm();
        AppTestSupport.waitFor(screen::isFinishing);
        assertToast(R.string.d5);
        assertFalse(AccountController.getInstance().isLogin());
        // The tab greets a guest again at once, with no restart.
        assertTrue(greeting.getText().toString().endsWith(main.getString(R.string.fc)));
    }

    @Test
    public void nicknameChange() throws Exception {
        open();
        // The default nickname ends with the last four digits of PHONE.
        assertEquals("黑卡用户1234", text(R.id.nick));
        assertEquals(PHONE, text(R.id.phone));
        ImageView avatar = screen.findViewById(R.id.avatar);
        assertEquals(R.drawable.dw,
                shadowOf(((BitmapDrawable) avatar.getDrawable()).getBitmap()).getCreatedFromResId());
        // A blank name is rejected with toast d8, and the current name with a trailing space sends
        // nothing either. Only 新名字 reaches the stub and then shows on the screen.
        for (String nick : new String[]{" ", "黑卡用户1234 ", "新名字"}) {
            click(R.id.nick_layout);
            ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(nick);
            confirm();
            if (nick.equals(" ")) {
                assertToast(R.string.d8);
            }
            if (!nick.equals("新名字")) {
                // 200 ms gives a wrongly sent request time to arrive before the test asserts that
                // none came.
                AppTestSupport.idleFor(200);
                assertNull(backend.lastBody("account_service", 4));
            }
        }
        AppTestSupport.waitFor(() -> text(R.id.nick).equals("新名字"));
    }

    @Test
    public void avatarFlowResultCodes() throws Exception {
        open();
        pickItem(0);
        // With no app yet registered for the intents, the chooser still lists two items and the
        // screen shows toast d7.
        assertEquals(2, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
        assertToast(R.string.d7);
        handle(Intent.ACTION_PICK, "image/*");
        handle(MediaStore.ACTION_IMAGE_CAPTURE);
        handle("com.android.camera.action.CROP", "image/*");
        // This is the album image's path, which the Media provider returns for every query.
        picked = new File(screen.getFilesDir(), "picked.jpg").getPath();
        Robolectric.setupContentProvider(Media.class, "media");
        // album (3) -> crop (4) -> upload, 11014 reloads the user
        Intent crop = choose(0, Uri.parse("content://media/external/images/media/7"));
        // The crop starts from the picked file as a file URI, not from the content URI the album
        // returned.
        assertEquals(Uri.fromFile(new File(picked)), crop.getData());
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Three bytes are written as the crop output; the stub receives them Base64-encoded as
        // AQID.
        Files.write(new File(cropped.getPath()).toPath(), new byte[]{1, 2, 3});
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, null);
        // Toast d_ marks a finished upload.
        AppTestSupport.waitFor(() -> screen.getString(R.string.d_).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("AQID", backend.lastBody("account_service", 5).getString("avatar"));
        // camera (2): a cancelled one starts nothing; a taken photo goes to the crop
        pickItem(1);
        // A cancelled camera result starts no crop.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(screen).getNextStartedActivity());
        crop = choose(1, null);
        // For the camera, the crop reads the file the camera was asked to write.
        assertEquals(requested.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.getData());
        ShadowToast.reset();
        // A cancelled crop uploads nothing and shows no toast.
        shadowOf(screen).receiveResult(crop, Activity.RESULT_CANCELED, null);
        AppTestSupport.idleFor(200);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cacheSizeText() throws Exception {
        open();
        File dir = new File(screen.getCacheDir(), "volley");
        dir.mkdirs();
        // 1536 bytes in the volley cache directory are all that the cache size counts here.
        Files.write(new File(dir, "a").toPath(), new byte[1536]);
        assertEquals(1536, CacheUtils.getCacheSize());
        click(R.id.cache_layout);
        confirm();
        assertEquals(screen.getString(R.string.ew), text(R.id.cache));
        assertEquals(0, CacheUtils.getCacheSize());
        // Sizes below 1024 print as whole bytes, and larger ones print with one decimal. 1048575
        // bytes prints as 1.0MB, and 2^41 bytes prints as 2048.0GB because GB is the largest unit
        // used.
        String[] texts = {"1023B", "1.5KB", "1.0MB", "2048.0GB"};
        long[] sizes = {1023, 1536, 1048575, 1L << 41};
        for (int i = 0; i < sizes.length; i++) {
            assertEquals(texts[i], FormatUtils.formatFileSize(sizes[i]));
        }
    }

    /** Picks item 0 (album, answering uri) or 1 (camera); returns the crop started. */
    private Intent choose(int item, Uri uri) {
        pickItem(item);
        requested = shadowOf(screen).getNextStartedActivity();
        // The result carries the album's URI. For the camera the URI is null, and the screen
        // relies on the output file it asked for.
        shadowOf(screen).receiveResult(requested, Activity.RESULT_OK, new Intent().setData(uri));
        return shadowOf(screen).getNextStartedActivity();
    }

    private void handle(String action, String... types) throws Exception {
        // A made-up component in another package, named after the action it handles.
        ComponentName name = new ComponentName("other.app", action);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String type : types) {
            filter.addDataType(type);
        }
        // Registering the activity with this filter lets the package manager find a handler for
        // the screen's intent.
        shadowOf(screen.getPackageManager()).addActivityIfNotPresent(name);
        shadowOf(screen.getPackageManager()).addIntentFilterForActivity(name, filter);
    }

    /** The media store: every image's data column is the picked file. */
    public static class Media extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] columns, String s, String[] a, String o) {
            // Every query, for any URI, gets one row whose single value is picked.
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[]{picked});
            return cursor;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
