/*
 * Tests reporting a problem with a car. The user picks a category and a booking from list dialogs,
 * types a comment, adds photos from the camera and the gallery, and submits. The reports the
 * backend stored are then read back and checked. MediaStoreStandIn is registered under the
 * MediaStore authority, so the camera path gets a content URI and a file path, and gallery photos
 * get an orientation. Photos are real PNG bytes made with ImageIO and served through Robolectric's
 * content resolver, so the activity's decoding, scaling and rotation run on them. Each test starts
 * the backend at noon and stops it afterwards.
 */
package com.talsanex.unified.ui.reportproblem;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.talsanex.backend.BackendServer;
import com.talsanex.unified.AppTestSupport;
import com.talsanex.unified.R;
import com.talsanex.unified.model.Booking;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Reporting a problem with a car, against the backend stand-in: categories, the booking, a
 * comment and photos from the camera and the gallery.
 */
@RunWith(RobolectricTestRunner.class)
public class CCSReportProblemActivityTest {

    /**
     * Started fresh before each test; its state's reports() holds what the activity submitted.
     */
    private BackendServer server;
    private CCSReportProblemActivity activity;

    /**
     * MediaStore: for an app targeting an old SDK, Android has the file named as the camera's
     * output scanned and hands the camera the content URI it gets; its gallery photos are turned
     * by 90 degrees.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Set in call() and read by the test; it is static because Robolectric, not the test,
         * creates the provider instance.
         */
        static File scanned;

        @Override public boolean onCreate() {
            return true;
        }

        /**
         * Records the path passed as arg and, whatever the method, answers with a fixed content
         * URI under EXTRA_STREAM, which the test later expects as the camera's output.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            scanned = new File(arg);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/41"));
            return out;
        }

        /**
         * Every query, for any URI, yields one row with orientation 90, so every gallery photo is
         * treated as turned.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.ORIENTATION});
            cursor.addRow(new Object[]{90});
            return cursor;
        }

        @Override public String getType(Uri uri) {
            return null;
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startBackendAtNoon();
        // Registering under MediaStore.AUTHORITY makes the activity's MediaStore calls and queries
        // reach this provider.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    @After
    public void tearDown() {
        AppTestSupport.stopBackend(server);
    }

    private void open() {
        activity = Robolectric.buildActivity(CCSReportProblemActivity.class,
                CCSReportProblemActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
    }

    /** Waits for a shown dialog other than the one before, and returns it. */
    private AlertDialog nextDialog(android.app.Dialog before) throws Exception {
        // Compares by identity with the dialog seen before, so an older dialog can't end the wait,
        // and the new dialog must also still be showing.
        AppTestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Opens the row's list and picks the item with that text; returns all item texts. */
    private List<String> pick(int rowId, String text) throws Exception {
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        AppTestSupport.tap(activity, rowId);
        AlertDialog dialog = nextDialog(before);
        ListAdapter items = dialog.getListView().getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            texts.add(items.getItem(i).toString());
        }
        // Null chooses the first item; otherwise the text must be one of the items.
        int index = text != null ? texts.indexOf(text) : 0;
        // The index is passed as both position and id, the way the list's click listener receives
        // them; idle lets the choice reach the row.
        dialog.getListView().performItemClick(null, index, index);
        AppTestSupport.idle();
        return texts;
    }

    /**
     * Makes a blank RGB image of that size, encoded as PNG, so the decoded dimensions follow the
     * requested ones.
     */
    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Taps "add photo" and returns the chooser the app started. */
    private Intent addPhoto() {
        AppTestSupport.tap(activity, R.id.ccs_report_add_photo_button);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Adding a photo starts a chooser rather than the camera or gallery directly, and results
        // are fed back against this chooser intent.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser;
    }

    private static Bitmap shown(ImageView view) {
        assertEquals(View.VISIBLE, view.getVisibility());
        // Fails unless the slot is visible; the cast holds for a photo set as a BitmapDrawable.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void reportsAProblemOnABookingWithACameraAndAGalleryPhoto() throws Exception {
        // A booking must exist for the reservation list to offer a row.
        Booking booking = AppTestSupport.signUpAndBookCarShareCar();
        open();

        List<String> categories = pick(R.id.ccs_report_category_row, "Damage to the vehicle");
        // The category list holds these two entries but not Vehicle.
        assertTrue(categories.contains("Flat tyre") && categories.contains("Accident"));
        assertFalse(categories.contains("Vehicle"));
        assertEquals("Damage to the vehicle", ((TextView) activity.findViewById(R.id.ccs_report_category_textview)).getText().toString());
        // Null picks the first reservation, whose label then fills the row.
        pick(R.id.ccs_report_reservation_row, null);
        assertFalse(((TextView) activity.findViewById(R.id.ccs_report_reservation_textview)).getText().toString().isEmpty());
        ((EditText) activity.findViewById(R.id.ccs_report_comment_edittext)).setText(" Scratch on the rear door ");

        // The camera writes a large photo to the file the app named; the result carries no data.
        Intent chooser = addPhoto();
        // The camera intent is the chooser's first initial intent, and its output is the content
        // URI returned by MediaStoreStandIn.call.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals("content://media/external/images/media/41", camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());
        // The test writes the photo into the path the provider was given, as the camera would.
        Files.write(MediaStoreStandIn.scanned.toPath(), png(2048, 1536));
        // The null data leaves the activity to read the photo from that path.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        Bitmap fromCamera = shown(activity.findViewById(R.id.ccs_report_photo_1));
        // 2048 by 1536 halved gives 1024 by 768, keeping the ratio.
        assertEquals(1024, fromCamera.getWidth());
        assertEquals(768, fromCamera.getHeight());

        // The gallery hands back a content URI of a landscape photo that MediaStore says is turned.
        Uri galleryPhoto = Uri.parse("content://media/external/images/media/42");
        byte[] landscape = png(40, 30);
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(galleryPhoto, () -> new ByteArrayInputStream(landscape));
        shadowOf(activity).receiveResult(addPhoto(), Activity.RESULT_OK, new Intent().setData(galleryPhoto));
        Bitmap fromGallery = shown(activity.findViewById(R.id.ccs_report_photo_2));
        // The 40 by 30 photo, turned by the provider's 90 degrees, becomes 30 wide and 40 tall.
        assertEquals(30, fromGallery.getWidth());
        assertEquals(40, fromGallery.getHeight());
        // With two photos added, the third slot stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.ccs_report_photo_3).getVisibility());

        // Kept so that nextDialog waits for the dialog that submitting brings up.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        AppTestSupport.tap(activity, R.id.ccs_report_submit_button);
        AlertDialog sent = nextDialog(before);
        assertEquals(activity.getString(R.string.report_problem_sent_message), AppTestSupport.latestDialogMessage());

        List<JsonObject> reports = server.state().reports();
        assertEquals(1, reports.size());
        JsonObject report = reports.get(0);
        // The chosen category is sent as 13, and the reservation as the booking's id.
        assertEquals(13, report.get("category").getAsInt());
        assertEquals((long) booking.getBookingId(), report.get("reservationId").getAsLong());
        // The comment is sent without the spaces typed around it.
        assertEquals("Scratch on the rear door", report.get("comments").getAsString());
        File photos = RuntimeEnvironment.getApplication().getExternalFilesDir("tmp");
        // Each photo object name is a file in the app's external tmp directory; with two photos,
        // no third key is sent.
        assertTrue(new File(photos, report.get("photo1ObjectName").getAsString()).isFile());
        assertTrue(new File(photos, report.get("photo2ObjectName").getAsString()).isFile());
        assertFalse(report.has("photo3ObjectName"));

        sent.dismiss();
        AppTestSupport.idle();
        // Dismissing the sent dialog closes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void checksTheCategoryWarnsOfEmergenciesAndSendsWithoutAReservation() throws Exception {
        // This member has no booking, so the reservation list has nothing to offer.
        AppTestSupport.signUp("rae@example.com", "secret", "Rae", "Rider", "2145550124");
        open();

        android.app.Dialog before = ShadowDialog.getLatestDialog();
        // Submitting with no category chosen shows a warning and sends nothing.
        AppTestSupport.tap(activity, R.id.ccs_report_submit_button);
        nextDialog(before);
        assertEquals(activity.getString(R.string.report_problem_no_category), AppTestSupport.latestDialogMessage());
        assertTrue(server.state().reports().isEmpty());

        before = ShadowDialog.getLatestDialog();
        // With no recent reservations the row shows a message instead of a list.
        AppTestSupport.tap(activity, R.id.ccs_report_reservation_row);
        nextDialog(before);
        assertEquals(activity.getString(R.string.report_problem_no_recent_reservations), AppTestSupport.latestDialogMessage());

        before = ShadowDialog.getLatestDialog();
        // Picking Accident brings up an emergency dialog and changes the comment's hint.
        pick(R.id.ccs_report_category_row, "Accident");
        nextDialog(before);
        assertEquals(activity.getString(R.string.report_problem_emergency_message), AppTestSupport.latestDialogMessage());
        assertEquals("If anyone is hurt, call 911 first.",
                ((EditText) activity.findViewById(R.id.ccs_report_comment_edittext)).getHint().toString());
        // The positive button opens the dialler with the support number from resources rather than
        // placing a call.
        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + activity.getString(R.string.carma_phone_number), dial.getDataString());

        // A photo twice the largest size is halved once; one that can't be read is refused.
        Uri square = Uri.parse("content://media/external/images/media/44");
        byte[] big = png(2048, 2048);
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(square, () -> new ByteArrayInputStream(big));
        shadowOf(activity).receiveResult(addPhoto(), Activity.RESULT_OK, new Intent().setData(square));
        // The square photo lands in the first slot.
        assertEquals(1024, shown(activity.findViewById(R.id.ccs_report_photo_1)).getWidth());
        // With invalid image data disallowed, the three bytes below fail to decode.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Uri broken = Uri.parse("content://media/external/images/media/45");
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(broken, () -> new ByteArrayInputStream(new byte[]{1, 2, 3}));
        shadowOf(activity).receiveResult(addPhoto(), Activity.RESULT_OK, new Intent().setData(broken));
        // idle lets the failed decode and its dialog happen before the message is read.
        AppTestSupport.idle();
        assertEquals(activity.getString(R.string.report_problem_photo_failed), AppTestSupport.latestDialogMessage());

        // Three photos fill every slot and the add button goes.
        Uri galleryPhoto = Uri.parse("content://media/external/images/media/43");
        byte[] photo = png(40, 30);
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(galleryPhoto, () -> new ByteArrayInputStream(photo));
        // The broken photo took no slot, so two more after the square fill slots 2 and 3.
        for (int i = 0; i < 2; i++) {
            shadowOf(activity).receiveResult(addPhoto(), Activity.RESULT_OK, new Intent().setData(galleryPhoto));
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ccs_report_photo_3).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ccs_report_add_photo_button).getVisibility());

        AppTestSupport.tap(activity, R.id.ccs_report_submit_button);
        // This time the test waits for the report on the server rather than for a dialog.
        AppTestSupport.waitUntil(() -> !server.state().reports().isEmpty());
        JsonObject report = server.state().reports().get(0);
        // Accident is sent as category 21, and with no reservation picked, reservationId is 0.
        assertEquals(21, report.get("category").getAsInt());
        assertEquals(0, report.get("reservationId").getAsLong());
        assertTrue(report.has("photo3ObjectName"));
    }
}
