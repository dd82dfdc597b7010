/*
 * Robolectric tests that run MainActivity against a local HTTP server serving a JSON file of lake
 * entries, and check the texts and colors it shows, its wait dialog, its error toasts and its info
 * and QR dialogs. Each test gets a fresh data file and server from startService, whose address is
 * published under the system property urlJsonArry and removed again by stopService. launch and
 * refresh start a request and then wait in awaitResponse until the wait dialog closes, so
 * assertions run only after the reply has been handled. The server rereads the file on every
 * request, so writeLakes between launch and refresh changes what the next reply holds.
 */
package com.valrara.meinsee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import lakedata.LakeDataServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Each test gets its own directory, deleted afterwards, so data files never carry over between
     * tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Path data;
    private LakeDataServer server;
    private MainActivity activity;
    /**
     * The first dialog shown on start; its closing is the signal that a reply or error has been
     * handled.
     */
    private ProgressDialog waitDialog;

    @Before
    public void startService() throws Exception {
        data = folder.newFile("lakes.json").toPath();
        // Two entries are served, but only the sta entry is expected on screen; its fc12c 5 and
        // fc18c 3 drive the colors checked in startShowsTheQueriedLake.
        writeLakes("[" + lake("sta", "19", 5, "10:00", "21", 3, "16:00") + ","
                + lake("amm", "17", 1, "09:00", "18", 1, "15:00") + "]");
        // Port 0 takes a free loopback port, so every test gets a port of its own.
        server = new LakeDataServer(0, data);
        System.setProperty("urlJsonArry", server.url());
    }

    @After
    public void stopService() {
        server.stop();
        // Clearing the property keeps this server's address from leaking into later tests.
        System.clearProperty("urlJsonArry");
    }

    @Test
    public void startShowsTheQueriedLake() {
        launch();

        assertTrue(RuntimeEnvironment.getApplication() instanceof AppController);
        assertEquals("Bitte warten...", shadowOf(waitDialog).getMessage().toString());
        assertTexts("Starnberger See", "19 Grad um 12 Uhr", "letztes Update 10:00",
                "21 Grad um 18 Uhr", "letztes Update 16:00");
        // With fc12c 5, the three 12 o'clock views are expected to have a blue background and
        // white text; with fc18c 3, the two 18 o'clock views get yellow with black.
        for (int id : new int[] {R.id.txtResponse, R.id.txtResponse2, R.id.txtResponse3}) {
            assertColors(id, 0xFF003399, 0xFFFFFFFF);
        }
        assertColors(R.id.txtResponse4, 0xFFFFFF00, 0xFF000000);
        assertColors(R.id.txtResponse5, 0xFFFFFF00, 0xFF000000);
    }

    @Test
    public void refreshReplacesTheValues() throws Exception {
        launch();
        writeLakes("[" + lake("sta", "22", 2, "11:00", "23", 4, "17:00") + "]");

        refresh();

        assertTexts("Starnberger See", "22 Grad um 12 Uhr", "letztes Update 11:00",
                "23 Grad um 18 Uhr", "letztes Update 17:00");
        // After the refresh, fc12c 2 gives green with black text and fc18c 4 gives red with white
        // text.
        assertColors(R.id.txtResponse, 0xFF33CC33, 0xFF000000);
        assertColors(R.id.txtResponse4, 0xFFFF0000, 0xFFFFFFFF);
    }

    @Test
    public void entryWithMissingKeyKeepsThePreviousResult() throws Exception {
        launch();
        // Another lake's entry lacks fc18: the whole response is refused.
        writeLakes("[" + lake("sta", "22", 2, "11:00", "23", 4, "17:00") + ","
                + "{\"see\":\"amm\",\"fc12\":\"17\",\"fc12c\":1,\"updatefc12\":\"09:00\"}]");

        refresh();

        assertEquals("Error: No value for fc18", ShadowToast.getTextOfLatestToast());
        assertTexts("Starnberger See", "19 Grad um 12 Uhr", "letztes Update 10:00",
                "21 Grad um 18 Uhr", "letztes Update 16:00");
    }

    @Test
    public void unreachableServiceShowsVolleysError() {
        // The server is stopped before launch, so the connection is refused.
        server.stop();

        launch();

        assertTrue(ShadowToast.getTextOfLatestToast().contains("ConnectException"));
        // A failed request leaves the first view empty.
        assertEquals("", ((TextView) activity.findViewById(R.id.txtResponse)).getText().toString());
    }

    @Test
    public void closingWhileTheRequestIsPendingCancelsIt() throws Exception {
        // A service that takes the connection and does not answer yet.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("urlJsonArry",
                    "http://127.0.0.1:" + silent.getLocalPort() + "/meinsee/getjson.php");
            ActivityController<MainActivity> controller =
                    Robolectric.buildActivity(MainActivity.class).setup();
            waitDialog = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);

            // Destroying the activity while the request is still pending must close the wait
            // dialog.
            controller.pause().stop().destroy();

            assertFalse(waitDialog.isShowing());
        }
        // The service has dropped the connection: its error must not reach the closed screen.
        for (int i = 0; i < 20; i++) {
            sleep();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Null means that no toast was shown at any point during this test.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void infoDialogClosesAndLeadsToTheQrCode() {
        launch();

        activity.findViewById(R.id.showinfo).performClick();
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTitle(info, "Info zu meinsee");
        assertEquals(activity.getString(R.string.infotxt),
                ((TextView) info.findViewById(android.R.id.message)).getText().toString());
        // The positive button only closes the dialog.
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(info.isShowing());

        activity.findViewById(R.id.showinfo).performClick();
        info = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button closes the info dialog and opens the QR code dialog in its place.
        info.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(info.isShowing());
        Dialog qr = ShadowDialog.getLatestDialog();
        assertTrue(qr.isShowing());
        assertTitle(qr, "QR Code");
        assertNotNull(qr.findViewById(R.id.qrcode));
    }

    private void launch() {
        // setupActivity drives the activity through create, start and resume, which sends the
        // first request.
        activity = Robolectric.setupActivity(MainActivity.class);
        waitDialog = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        awaitResponse();
    }

    private void refresh() {
        activity.findViewById(R.id.btnArrayRequest).performClick();
        // The click must show the wait dialog again at once; otherwise awaitResponse would return
        // before the new reply arrives.
        assertTrue(waitDialog.isShowing());
        awaitResponse();
    }

    /** Volley answers on its own threads and posts the result to the main looper. */
    private void awaitResponse() {
        // At most 400 rounds of 25 ms, about ten seconds, and the loop stops early once the dialog
        // closes.
        for (int i = 0; i < 400 && waitDialog.isShowing(); i++) {
            sleep();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(waitDialog.isShowing());
    }

    private static void sleep() {
        try {
            Thread.sleep(25);
        } catch (InterruptedException e) {
            // An interruption is turned into a test failure rather than ignored.
            throw new AssertionError(e);
        }
    }

    private void writeLakes(String json) throws Exception {
        // Overwrites the file; the server reads it again on its next request.
        Files.write(data, json.getBytes("UTF-8"));
    }

    private static String lake(String see, String fc12, int fc12c, String update12,
            String fc18, int fc18c, String update18) {
        // Color codes go in as JSON numbers, the other values as strings; the values are not
        // escaped, so they must not contain quotes.
        return "{\"see\":\"" + see + "\",\"fc12\":\"" + fc12 + "\",\"fc12c\":" + fc12c
                + ",\"updatefc12\":\"" + update12 + "\",\"fc18\":\"" + fc18 + "\",\"fc18c\":"
                + fc18c + ",\"updatefc18\":\"" + update18 + "\"}";
    }

    private static void assertTitle(Dialog dialog, String title) {
        TextView view = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(title, view.getText().toString());
    }

    private void assertTexts(String... texts) {
        // The texts are expected in the order of these five views.
        int[] ids = {R.id.txtResponse, R.id.txtResponse2, R.id.txtResponse3,
                R.id.txtResponse4, R.id.txtResponse5};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(texts[i], ((TextView) activity.findViewById(ids[i])).getText().toString());
        }
    }

    private void assertColors(int id, int background, int text) {
        TextView view = activity.findViewById(id);
        // Fails with a ClassCastException if the background is not a plain color.
        assertEquals(background, ((ColorDrawable) view.getBackground()).getColor());
        assertEquals(text, view.getCurrentTextColor());
    }
}
