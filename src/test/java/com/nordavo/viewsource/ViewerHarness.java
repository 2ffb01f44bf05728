/*
 * Gives each test a local HTTP server and helpers that start the viewer and drive it
 * synchronously. Tests put pages into pages, open a URL, then press menus, dialogs and buttons.
 * The helpers that act on the viewer call settle, so assertions see the results of any background
 * work. The server records the last User-Agent header, and controller keeps the last viewer built
 * so tests can pause and resume it.
 */
package com.nordavo.viewsource;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Serves pages on 127.0.0.1 and starts the viewer the way a launcher or another app would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ViewerHarness {
    /** path to {status, Content-Type, body} */
    protected final Map<String, String[]> pages = new ConcurrentHashMap<>();
    /**
     * Written on the server's handler thread and read by the test thread, so it is volatile.
     */
    protected volatile String lastUserAgent;
    /** The last viewer that start() built. */
    protected ActivityController<ViewSourceActivity> controller;
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            lastUserAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            // Unknown paths get a 404 with a short html body, so error cases need no registered
            // page.
            String[] page = pages.getOrDefault(exchange.getRequestURI().getPath(), new String[] { "404", "text/html", "gone" });
            byte[] body = page[2].getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", page[1]);
            // The length sent is the byte count of the UTF-8 body, not its character count.
            exchange.sendResponseHeaders(Integer.parseInt(page[0]), body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    protected void page(String path, String type, String body) {
        // Pages added this way always answer 200, and registering the same path again replaces the
        // entry.
        pages.put(path, new String[] { "200", type, body });
    }

    protected String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Starts the viewer as on any start after the first, so no changelog comes between. */
    protected ViewSourceActivity start(Intent intent) {
        // Writing app_code before the activity is built keeps the first-run changelog away;
        // StartTest skips this step and so sees the changelog.
        prefs().edit().putInt("app_code", 26).commit();
        controller = Robolectric.buildActivity(ViewSourceActivity.class, intent).setup();
        return controller.get();
    }

    protected static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /** Opens url as a browser would and lets the fetch finish. */
    protected ViewSourceActivity open(String url) {
        ViewSourceActivity activity = start(view(url));
        settle();
        return activity;
    }

    /** Runs what is queued, waits for the viewer's fetch threads and the queued AsyncTasks, then runs what they posted. */
    protected static void settle() {
        // Runs queued main-looper work first, so the viewer's fetch has started before the wait
        // begins.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            long end = System.currentTimeMillis() + 60000;
            // Polls for threads whose class is nested in ViewSourceActivity for up to a minute,
            // then carries on even if some are still running.
            while (System.currentTimeMillis() < end && Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> t.getClass().getName().startsWith(ViewSourceActivity.class.getName() + "$"))) {
                Thread.sleep(10);
            }
            CountDownLatch tasks = new CountDownLatch(1);
            // A marker on the serial executor runs only after the tasks queued before it, so its
            // countdown means they are done; waiting longer than 10 seconds fails the test.
            AsyncTask.SERIAL_EXECUTOR.execute(tasks::countDown);
            assertTrue(tasks.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Delivers whatever those threads and tasks posted back to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The dialog's own view: its text, or the WebView's or EditText's. */
    @SuppressWarnings("unchecked")
    protected static <T extends View> T view(AlertDialog dialog) {
        return (T) shadowOf(dialog).getView();
    }

    /** The index-th view of a dialog laid out as a column of labels and fields. */
    protected static EditText field(AlertDialog dialog, int index) {
        // Throws ClassCastException if the indexed child is a label rather than an EditText.
        return (EditText) ((ViewGroup) view(dialog)).getChildAt(index);
    }

    protected static void click(AlertDialog dialog, int button) {
        // Settles afterwards because a button may start a fetch or open another dialog.
        dialog.getButton(button).performClick();
        settle();
    }

    protected static void menu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        settle();
    }

    protected static Intent started(Activity activity) {
        // Takes the next started intent off Robolectric's queue, so successive calls return
        // different intents.
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static String shown(ViewSourceActivity activity) {
        // The data last passed to loadDataWithBaseURL on the viewer's WebView, which is the
        // rendered source page.
        return shadowOf(activity.wvSourceView).getLastLoadDataWithBaseURL().data;
    }
}
