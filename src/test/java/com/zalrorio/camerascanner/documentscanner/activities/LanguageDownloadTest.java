/*
 * Robolectric tests that drive AvailableLanguagesActivity and DataDownloadService against a local
 * TrainedDataServer, which is started for each test and stopped after it. The server's address
 * reaches the app through the "tessdata.server" system property. Before the screen is built, setUp
 * copies the English data into the external tessdata folder, so English is the one row the screen
 * finds already downloaded. The helpers find a row by its shown name, scroll to it and tap it.
 * Because Robolectric only records started services, download then builds the service by hand and
 * feeds it the intent that the tap queued. Each test then idles the main looper until toasts,
 * broadcasts, the notification text or the row's state show the outcome.
 */
package com.zalrorio.camerascanner.documentscanner.activities;

import static com.zalrorio.camerascanner.documentscanner.activities.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrorio.camerascanner.documentscanner.LanguageItem;
import com.zalrorio.camerascanner.documentscanner.R;
import com.zalrorio.camerascanner.documentscanner.service.DataDownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import tessdataserver.TrainedDataServer;

/**
 * The languages screen and the download service against the local trained-data server.
 */
@RunWith(RobolectricTestRunner.class)
public class LanguageDownloadTest {
    /**
     * Replaced in every setUp and stopped in tearDown, so no test sees another test's server.
     */
    private TrainedDataServer server;
    private File tessdata;
    private AvailableLanguagesActivity activity;

    @Before
    public void setUp() throws IOException {
        grantStorageAndCamera();
        // Port 0 is passed so the server itself chooses the port; address() later reports where it
        // ended up.
        server = TrainedDataServer.start(0, TrainedDataServer.DEBIAN_TESSDATA);
        // This must be set before the activity is built, because
        // everyRowsUrlNamesItsLanguageOnTheSetServer expects every row URL to begin with this
        // address.
        System.setProperty("tessdata.server", server.address());
        tessdata = new File(Environment.getExternalStorageDirectory(), "DocsScanner/.data/tessdata");
        tessdata.mkdirs();
        // Copying eng.traineddata is what makes English the single downloaded row.
        // REPLACE_EXISTING keeps the copy from failing when an earlier test left the file in
        // place.
        Files.copy(new File(TrainedDataServer.DEBIAN_TESSDATA, "eng.traineddata").toPath(),
                new File(tessdata, "eng.traineddata").toPath(), StandardCopyOption.REPLACE_EXISTING);
        activity = Robolectric.buildActivity(AvailableLanguagesActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Clearing the property means later tests never read the address of a server that has been
        // stopped.
        System.clearProperty("tessdata.server");
        server.stop();
    }

    /**
     * Searches the list in order for the row with this shown name. An unknown name throws an
     * AssertionError that carries the name, so the failure says which language was missing.
     */
    private int row(String name) {
        for (int i = 0; i < activity.languageItems.size(); i++) {
            if (activity.languageItems.get(i).getName().equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name);
    }

    /**
     * Scrolls first so the row has a bound view that tapItem can click, then idles so the layout
     * pass runs.
     */
    private void show(String name) {
        ((RecyclerView) activity.findViewById(R.id.rvLang)).scrollToPosition(row(name));
        idleFor(10);
    }

    private void tap(String name) {
        tapItem(activity.findViewById(R.id.rvLang), row(name));
    }

    /**
     * Taps the row and starts the service as the system would, with the intent the screen sent.
     */
    private DataDownloadService download(String name) {
        show(name);
        tap(name);
        // The tap only queues this intent. Robolectric does not run the service, so the test
        // builds it and starts it with startId 1.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        DataDownloadService service = Robolectric.buildService(DataDownloadService.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    /**
     * Reads the EXTRA_TEXT of the first notification in the shadow manager's list.
     */
    private String lastNotificationText() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification last = shadowOf(manager).getAllNotifications().get(0);
        return last.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void listsEveryLanguageWithTheBundledEnglishMarked() {
        // The screen shows 28 languages. The row name is passed as the message, so a failure names
        // the row whose downloaded flag is wrong.
        assertEquals(28, activity.languageItems.size());
        for (LanguageItem item : activity.languageItems) {
            assertEquals(item.getName(), item.getName().equals("English"), item.isDownloaded());
        }
    }

    @Test
    public void aDownloadShowsProgressAndEndsWithTheLanguageUsable() throws InterruptedException {
        File fra = new File(tessdata, "fra.traineddata");
        download("French(Français)");
        // Runs the work queued on the main looper by the tap and the service start before the test
        // begins polling the file.
        shadowOf(Looper.getMainLooper()).idle();
        // The screen hears of the download only once the whole file is in, as a busy one would.
        for (int i = 0; i < 1000 && fra.length() < 1130365; i++) {
            Thread.sleep(10);
        }
        // Leaves time for the service to finish its own steps after the last byte lands.
        Thread.sleep(100);

        LanguageItem french = activity.languageItems.get(row("French(Français)"));
        // The row only turns downloaded once the main looper handles the completion, so the test
        // idles until it does.
        idleUntil(french::isDownloaded);
        assertEquals(100, french.getProgress());
        assertFalse(french.isDownloading());
        assertFalse(activity.downloading);
        assertEquals(1130365, fra.length());
        // The shared DOWNLOADING flag must be cleared when the download ends, or later taps would
        // be refused.
        assertFalse(activity.prefs.getBoolean("DOWNLOADING"));
        assertEquals("Download Completed", lastNotificationText());

        // EnhancedPortionActivity reads croppedImage while it is built, so a small picture is put
        // there first.
        SelectionTextPortionActivity.croppedImage = picture(20, 20, 0xFFFFFFFF, 0, 0, 0, 0, 0);
        EnhancedPortionActivity threshold = Robolectric.buildActivity(EnhancedPortionActivity.class).setup().get();
        assertTrue(threshold.getDownloadedLanguages().contains("French(Français)"));
    }

    @Test
    public void aSecondDownloadInTheSameServiceReportsOnce() {
        String done = "French(Français) download completed successfully!";
        DataDownloadService service = download("French(Français)");
        idleUntil(() -> ShadowToast.showedToast(done));
        // Counts the toasts from the first download. The reset below makes the second count start
        // at zero.
        int firstReports = ShadowToast.shownToastCount();

        ShadowToast.reset();
        // A second command with the same URL goes to the same service instance. Equal toast counts
        // show that it reports no more than the first download did.
        service.onStartCommand(new Intent().putExtra("URL", activity.languageItems.get(row("French(Français)")).getUrl()), 0, 2);
        idleUntil(() -> ShadowToast.showedToast(done));
        assertEquals(firstReports, ShadowToast.shownToastCount());
    }

    @Test
    public void aFileTheServerLacksEndsInErrorAndLeavesNoFile() {
        // The file for Afrikaans is not among those served, so the server answers with a not-found
        // status and the service toasts that error.
        download("Afrikaans");
        LanguageItem afrikaans = activity.languageItems.get(row("Afrikaans"));
        // Waits for all three conditions together: the error toast, the screen having received the
        // broadcast, and its downloading flag being cleared.
        idleUntil(() -> ShadowToast.showedToast("HTTP_NOT_FOUND error occurred!") && activity.receivedBroadcast
                && !activity.downloading);

        assertFalse(afrikaans.isDownloading());
        assertFalse(afrikaans.isDownloaded());
        assertFalse(activity.prefs.getBoolean("DOWNLOADING"));
        assertFalse(new File(tessdata, "afr.traineddata").exists());
    }

    /**
     * Sends the service's broadcasts by hand, with TAG as the file path and PROG as a percentage,
     * "error" or "completed". This tests the screen's receiver without any network.
     */
    @Test
    public void broadcastsMoveTheRowThroughProgressCompletionAndError() throws IOException {
        File spanish = new File(tessdata, "spa.traineddata");
        LanguageItem item = activity.languageItems.get(row("Spanish(Español)"));
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);

        // A numeric PROG sets the row's progress to 40 and puts the whole screen into the
        // downloading state.
        broadcasts.sendBroadcast(new Intent("OCR_DOWNLOAD_ACTION").putExtra("TAG", spanish.getPath()).putExtra("PROG", "40"));
        idleFor(10);
        assertTrue(activity.downloading);
        assertTrue(item.isDownloading());
        assertEquals(40, item.getProgress());
        // No service ran, so TAG is stored by hand. With TAG naming the Spanish file, a tap on
        // German and a tap on Spanish give the two different refusals asserted below.
        activity.prefs.putString("TAG", spanish.getPath());
        show("German(Deutsche)");
        tap("German(Deutsche)");
        assertEquals("cannot download simultaneously!!", ShadowToast.getTextOfLatestToast());
        show("Spanish(Español)");
        tap("Spanish(Español)");
        assertEquals("already downloading!", ShadowToast.getTextOfLatestToast());

        broadcasts.sendBroadcast(new Intent("OCR_DOWNLOAD_ACTION").putExtra("TAG", spanish.getPath()).putExtra("PROG", "error"));
        idleFor(10);
        assertFalse(activity.downloading);
        assertFalse(item.isDownloading());

        // At this point spa.traineddata does not exist, so "completed" alone must not mark the row
        // downloaded.
        broadcasts.sendBroadcast(new Intent("OCR_DOWNLOAD_ACTION").putExtra("TAG", spanish.getPath()).putExtra("PROG", "completed"));
        idleFor(10);
        assertFalse("an empty file is no download", item.isDownloaded());
        // One byte is enough for the file to count, and the same broadcast then marks the row
        // downloaded.
        Files.write(spanish.toPath(), new byte[]{1});
        broadcasts.sendBroadcast(new Intent("OCR_DOWNLOAD_ACTION").putExtra("TAG", spanish.getPath()).putExtra("PROG", "completed"));
        idleFor(10);
        assertTrue(item.isDownloaded());
    }

    @Test
    public void everyRowsUrlNamesItsLanguageOnTheSetServer() {
        for (LanguageItem item : activity.languageItems) {
            assertTrue(item.getUrl(), item.getUrl().startsWith(server.address() + "/"));
            // languageNameFromPath has to turn each URL back into its row's shown name.
            assertEquals(item.getName(), AvailableLanguagesActivity.languageNameFromPath(item.getUrl()));
        }
    }

    @Test
    public void backOpensTheSettingsPanelOrOnlyClosesFromTheThresholdScreen() {
        // With no sender extra, Back opens SavedDocumentsActivity and tags the intent with SENDER
        // "LanguagesActivity". When opened with SENDER_NAME "BrightnessActivity", Back only
        // finishes the screen and starts nothing.
        activity.onBackPressed();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SavedDocumentsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("LanguagesActivity", next.getStringExtra("SENDER"));

        Intent fromThreshold = new Intent(RuntimeEnvironment.getApplication(), AvailableLanguagesActivity.class)
                .putExtra("SENDER_NAME", "BrightnessActivity");
        AvailableLanguagesActivity closing = Robolectric.buildActivity(AvailableLanguagesActivity.class, fromThreshold).setup().get();
        closing.onBackPressed();
        assertTrue(closing.isFinishing());
        assertEquals(null, shadowOf(closing).getNextStartedActivity());
    }
}
