/*
 * Exercises MainActivity end to end under Robolectric: which page opens for given extras and
 * subscription states, the drawer menu and its warning marks, push dialogs, and scans run through
 * the shared ScanStateHandler. setUp starts a ReputationServer, points settings at it and creates
 * ScanCore. tearDown waits for any running scan before stopping the server. The helpers start,
 * subscribe and waitForScan all idle the main looper, because settings changes, subscription
 * updates and scan results reach the activity as messages posted there.
 */
package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.ui.pagenavigation.IPageNavigator.PageType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import app.core.AppComponents;
import app.core.PushChannel;
import app.core.ScanCore;
import app.core.ServerLookupConfig;
import app.core.SettingsReader;
import app.core.SubscriptionManager;
import stub.ReputationServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup() takes the activity through create, start and resume; the extra idle runs anything
     * those steps posted before the caller looks at the screen.
     */
    private static ActivityController<MainActivity> start(Bundle extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private static void subscribe() {
        // Stores a Subscribed state expiring 365 days from now, with 14 and 3 as the soon and
        // very-soon day counts.
        FsmsUpdateInformation.getInstance(RuntimeEnvironment.getApplication())
                .store(ServiceState.Subscribed, new Date(System.currentTimeMillis() + 365L * 86400000), 14, 3);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ReputationServer server;

    /**
     * Scans look up on the stand-in. The subscription manager outlives a test's application: it
     * first takes this test's stored state.
     */
    @Before
    public void setUp() throws Exception {
        server = new ReputationServer();
        SettingsReader.getInstance(RuntimeEnvironment.getApplication()).setString(SettingsReader.SERVER_KEY, server.url());
        ScanCore.create(RuntimeEnvironment.getApplication(), new ServerLookupConfig(RuntimeEnvironment.getApplication()));
        // Message 101 goes straight to handleMessage rather than through a queue, so it takes
        // effect before the test body runs.
        SubscriptionManager.getInstance().handleMessage(Message.obtain(null, 101));
    }

    @After
    public void tearDown() throws InterruptedException {
        // Waiting first keeps a test's scan from still running when its server is stopped.
        waitForScan();
        server.stop();
    }

    /** Lets a manual scan that runs end, with its result handed to the main thread. */
    private static void waitForScan() throws InterruptedException {
        ScanStateHandler h = AppComponents.getInstance().getScanStateHandler();
        // Polls up to 1000 times at 10 ms, about ten seconds, idling the main looper each round so
        // the scan result is delivered; the assertion fails if the scan is still running.
        for (int i = 0; i < 1000 && h.isScanRunning(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(h.isScanRunning());
    }

    private static String status(MainActivity a) {
        return ((TextView) a.findViewById(R.id.page_status)).getText().toString();
    }

    private static String menu(MainActivity a) {
        // The drawer's first child is the list; each entry's text is joined with a trailing bar,
        // giving strings like Home|Virus protection|, which requires every entry to be a TextView.
        ViewGroup list = (ViewGroup) ((ViewGroup) a.findViewById(R.id.main_left_menu)).getChildAt(0);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            sb.append(((TextView) list.getChildAt(i)).getText()).append('|');
        }
        return sb.toString();
    }

    @Test
    public void opensOnHomeWithTheDrawerMenu() {
        MainActivity a = start(null).get();
        assertEquals(PageType.HOME, a.pageNavigator.currentPage);
        assertEquals("Home", ((TextView) a.findViewById(R.id.page_title)).getText().toString());
        assertTrue(menu(a).startsWith("Home|Virus protection"));
    }

    @Test
    public void pageTypeExtraOpensThePageOrFallsBackWhenTheTierForbidsIt() {
        Bundle extras = new Bundle();
        // The page is passed as the PageType ordinal under the key pagetype.
        extras.putInt("pagetype", PageType.ANTI_VIRUS.ordinal());
        // A fresh install is Undefined: the virus page needs a subscription, so SUBSCRIBE opens.
        assertEquals(PageType.SUBSCRIBE, start(extras).get().pageNavigator.currentPage);
        subscribe();
        assertEquals(PageType.ANTI_VIRUS, start(extras).get().pageNavigator.currentPage);
        extras.putInt("pagetype", PageType.ABOUT.ordinal());
        // Even when subscribed, asking for ABOUT this way ends on HOME.
        assertEquals(PageType.HOME, start(extras).get().pageNavigator.currentPage);
    }

    @Test
    public void backAndHomeReturnToHomeAndHomeTogglesTheDrawer() {
        Bundle extras = new Bundle();
        extras.putBoolean("intent_show_finder", true);
        MainActivity a = start(extras).get();
        // intent_show_finder on a fresh, unsubscribed install lands on SUBSCRIBE, as the virus
        // page does.
        assertEquals(PageType.SUBSCRIBE, a.pageNavigator.currentPage);
        a.onBackPressed();
        assertEquals(PageType.HOME, a.pageNavigator.currentPage);
        View drawer = ((DrawerLayout) a.findViewById(R.id.main)).findDrawerWithGravity(Gravity.START);
        assertFalse(DrawerLayout.isDrawerVisible(drawer));
        // The home item returns true and opens the start drawer when it is closed, then closes it
        // when it is open.
        assertTrue(a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(DrawerLayout.isDrawerVisible(drawer));
        a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertFalse(DrawerLayout.isDrawerVisible(drawer));
    }

    @Test
    public void aSettingsChangeUpdatesTheWarningMarks() {
        subscribe();
        MainActivity a = start(null).get();
        assertFalse(menu(a).contains("Virus protection  (!)"));
        // A warning mark is the entry text followed by two spaces and (!); the idle lets the
        // posted settings change reach the menu.
        ApplicationSettings.getInstance().setBoolean(ApplicationSettings.Key.INFECTION_STATUS, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu(a).contains("Virus protection  (!)"));
    }

    @Test
    public void pushDialogExtraShowsTheMessage() {
        Bundle push = new Bundle();
        push.putString("title", "News");
        push.putString("text", "Hello");
        push.putString("url", "https://example.com/news");
        Bundle extras = new Bundle();
        extras.putBoolean("intent_show_push_dialog", true);
        extras.putBundle("intent_push_dialog_data", push);
        start(extras);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // The dialog message is the push bundle's text value; title and url are supplied, but only
        // the message is checked.
        assertEquals("Hello", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void foregroundPushIsShownWhileResumedAndABadAddressIsDropped() {
        ActivityController<MainActivity> c = start(null);
        Bundle push = new Bundle();
        push.putString("text", "Bad");
        push.putString("url", "http://bad host/");
        // deliverPush returns true while the activity is resumed, even though the url contains a
        // space and no dialog results.
        assertTrue(AppComponents.getInstance().deliverPush(PushChannel.PUSH_FOREGROUND, push));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, ShadowDialog.getLatestDialog());
        push.putString("url", "https://example.com/");
        assertTrue(AppComponents.getInstance().deliverPush(PushChannel.PUSH_FOREGROUND, push));
        shadowOf(Looper.getMainLooper()).idle();
        // The second push still carries the text Bad, now with a valid url, so the dialog shows
        // it.
        assertEquals("Bad", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        c.pause();
        // After pause, the same push is refused.
        assertFalse(AppComponents.getInstance().deliverPush(PushChannel.PUSH_FOREGROUND, push));
    }

    @Test
    public void startScanningExtraStartsAScanOnlyWhenAntiVirusIsAvailable() {
        final java.util.List<Object> changes = new java.util.ArrayList<>();
        // The listener records each settings key reported as changed, which is how the test sees
        // whether a scan was started.
        ApplicationSettings.getInstance().addListener(new app.core.SettingsChangeListener() {
            @Override
            public void onSettingChanged(Object key) {
                changes.add(key);
            }
        });
        Bundle extras = new Bundle();
        extras.putBoolean("intent_start_scanning", true);
        start(extras);
        // Without a subscription the extra starts nothing; the same extras do after subscribe.
        assertFalse(changes.contains(ApplicationSettings.Key.SCAN_STARTED));
        subscribe();
        start(extras);
        assertTrue(changes.contains(ApplicationSettings.Key.SCAN_STARTED));
    }

    @Test
    public void theSavedPageSurvivesRecreation() {
        subscribe();
        Bundle extras = new Bundle();
        extras.putBoolean("intent_show_finder", true);
        ActivityController<MainActivity> c = start(extras);
        assertEquals(PageType.FINDER, c.get().pageNavigator.currentPage);
        // recreate replaces the activity with a new one built from the saved instance state, so
        // the page must come back from that state; the menu check shows the drawer is rebuilt too.
        c.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PageType.FINDER, c.get().pageNavigator.currentPage);
        assertTrue(menu(c.get()).startsWith("Home|"));
    }

    @Test
    public void statisticsOpenTheirOwnScreenOnceWithTheLastScanFigures() throws Exception {
        subscribe();
        File storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        // Writes the EICAR standard antivirus test string to external storage, so the scan has an
        // infected file to find.
        Files.write(new File(storage, "eicar.com").toPath(),
                "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*".getBytes(StandardCharsets.US_ASCII));
        // A main screen in the background is left on its page when the scan finds something.
        ActivityController<MainActivity> background = start(null).pause().stop();
        // Message 501 is handled directly while the only main screen is stopped; the test expects
        // that screen to stay on HOME after the scan.
        AppComponents.getInstance().getScanStateHandler().handleMessage(Message.obtain(null, 501));
        waitForScan();
        assertEquals(PageType.HOME, background.get().pageNavigator.currentPage);

        Bundle page = new Bundle();
        page.putInt("pagetype", PageType.STATISTICS.ordinal());
        Bundle extra = new Bundle();
        extra.putBoolean("intent_show_stats", true);
        // Both ways of asking for statistics, the STATISTICS page type and intent_show_stats, are
        // checked the same way.
        for (Bundle extras : new Bundle[] {page, extra}) {
            MainActivity a = start(extras).get();
            assertEquals(PageType.HOME, a.pageNavigator.currentPage);
            // The statistics screen is started from the main activity's own context, while nothing
            // is recorded as started from the application.
            Intent stats = shadowOf(a).getNextStartedActivity();
            assertEquals(StatisticsActivity.class.getName(), stats.getComponent().getClassName());
            assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            // The screen is built from the captured intent; its first text view should report the
            // one infection from the earlier scan.
            StatisticsActivity screen = Robolectric.buildActivity(StatisticsActivity.class, stats).setup().get();
            String text = ((TextView) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0)).getText().toString();
            assertTrue(text, text.contains("1 infections found"));
        }
    }

    @Test
    public void aPendingScanStartsWhenTheLicenceArrivesAndTheMarksFollowTheLicence() throws Exception {
        MainActivity a = start(null).get();
        ScanStateHandler h = AppComponents.getInstance().getScanStateHandler();
        // Sent through the scan handler with no licence, the request is held as pending once the
        // main looper runs.
        h.scanHandler.sendEmptyMessage(501);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(h.hasPendingScan());
        // The idle inside subscribe lets the licence arrive, which releases the pending scan.
        subscribe();
        assertFalse(h.hasPendingScan());
        waitForScan();
        assertFalse(menu(a).contains("Virus protection  (!)"));
        // Storing Expired with a date one day past brings the warning mark back on the virus
        // entry.
        FsmsUpdateInformation.getInstance(a).store(ServiceState.Expired, new Date(System.currentTimeMillis() - 86400000L), 14, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu(a).contains("Virus protection  (!)"));
    }

    @Test
    public void theVirusPageTellsWhenACleanScanEnds() throws Exception {
        subscribe();
        MainActivity a = start(null).get();
        ScanStateHandler h = AppComponents.getInstance().getScanStateHandler();
        h.handleMessage(Message.obtain(null, 501));
        // The virus page is opened after the scan has begun, so its status reflects the running
        // scan; once waitForScan returns, it shows On.
        a.pageNavigator.navigateTo(PageType.ANTI_VIRUS);
        assertEquals("Scanning…", status(a));
        waitForScan();
        assertEquals("On", status(a));
    }
}
