/*
 * Exercises the viewer end to end against pages served by the harness. It covers fetching and
 * rendering escaped source, content-type handling, errors, the intents the viewer accepts, link
 * following and history, menus and the intents they send out, search, headers and page info. Every
 * test starts with two linked pages under /dir, and most open one with open(), which settles the
 * fetch before anything is asserted. Outward actions are checked through the intent the viewer
 * started.
 */
package com.nordavo.viewsource;

import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

public class ViewerTest extends ViewerHarness {
    /**
     * Two lines joined by one newline, holding a relative link and a bare address, so linking,
     * mailto conversion and line counting all show in one page.
     */
    private static final String HOME = "<html><head><title>Home</title></head>\n<body><a href=\"next.html\">next</a> me@example.org</body></html>";

    @Before
    public void site() {
        page("/dir/home.html", "text/html; charset=utf-8", HOME);
        page("/dir/next.html", "text/html", "<title>Next</title>");
    }

    private static void follow(ViewSourceActivity activity, String link) {
        // Asks the WebView client directly, as a tap on a rendered link would, then settles any
        // fetch it starts.
        shadowOf(activity.wvSourceView).getWebViewClient().shouldOverrideUrlLoading(activity.wvSourceView, link);
        settle();
    }

    private static void back(ViewSourceActivity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle();
    }

    private static Menu prepared(ViewSourceActivity activity) {
        // A fresh menu, created and then prepared, shows the enabled state the activity would give
        // on opening it.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void openUrlShowsEscapedSourceWithLinksHighlighterAndFontInPoints() {
        ViewSourceActivity activity = start(new Intent(Intent.ACTION_MAIN));
        ((EditText) view(dialog())).setText(url("/dir/home.html"));
        click(dialog(), BUTTON_POSITIVE);
        assertEquals("Home", activity.curTitle);
        assertEquals("html", activity.curType);
        String html = shown(activity);
        assertTrue(html.contains("&lt;title&gt;Home&lt;/title&gt;"));
        // The href value in the escaped source becomes a link to that same relative address.
        assertTrue(html.contains("href=\"<a href=\"next.html\">next.html</a>\""));
        // A bare e-mail address in the body becomes a mailto link.
        assertTrue(html.contains("<a href=\"mailto:me@example.org\">me@example.org</a>"));
        assertTrue(html.contains(".snippet(\"html\",{style: \"atom-one-dark\", transparent: true, menu: false, showNum: true})"));
        // The default colours are a black background with white text, matching the colour defaults
        // that SettingsTest checks.
        assertTrue(html.contains("background-color: #000000; color: #ffffff"));
        assertTrue(html.contains("{font-size:12pt}"));
        page("/js.html", "text/html", "<a href=\"javascript:;\">top</a><iframe src=\"javascript:false\"></iframe>");
        // Links with the javascript: scheme are not made clickable.
        assertFalse(shown(open(url("/js.html"))).contains("<a href=\"javascript:"));
    }

    @Test
    public void contentTypeGivesTheTypeAndNotesRss() {
        // Content type decides curType. The css, javascript and xml types map by name, an rss type
        // is xml with isRss set, and text/plain falls to html.
        String[][] cases = { { "text/css", "css" }, { "application/x-javascript", "javascript" }, { "text/xml", "xml" },
                { "application/rss+xml", "xml" }, { "text/plain", "html" } };
        for (String[] c : cases) {
            page("/f", c[0], "x");
            ViewSourceActivity activity = open(url("/f"));
            assertEquals(c[1], activity.curType);
            assertEquals(c[0].contains("rss"), activity.isRss);
        }
    }

    @Test
    public void errorsShowTheErrorDialogWhoseOkReopensOpenUrl() {
        page("/image", "image/png", "png");
        ViewSourceActivity activity = open(url("/missing"));
        // A 404 shows its status code directly before the read error text.
        assertTrue(((TextView) view(dialog())).getText().toString().startsWith("404" + activity.getString(R.string.err_read)));
        open(url("/image"));
        // An image type is refused with the type error.
        assertTrue(((TextView) view(dialog())).getText().toString().startsWith(activity.getString(R.string.err_type)));
        // A connection to port 1 on the loopback host is expected to fail, which gives the read
        // error with no status code in front.
        open("http://127.0.0.1:1/");
        assertTrue(((TextView) view(dialog())).getText().toString().startsWith(activity.getString(R.string.err_read)));
        click(dialog(), BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.dlg_open_url_ttl), shadowOf(dialog()).getTitle());
    }

    @Test
    public void opensFromViewSendAndBookmarkIntents() {
        assertEquals("Home", open(url("/dir/home.html")).curTitle);
        ViewSourceActivity sent = start(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, url("/dir/next.html")));
        // An intent whose only content is a bmurl extra opens that address; this start and the
        // SEND start are settled together.
        ViewSourceActivity bookmark = start(new Intent().putExtra("bmurl", url("/dir/home.html")));
        settle();
        assertEquals("Next", sent.curTitle);
        assertEquals("Home", bookmark.curTitle);
    }

    @Test
    public void linksResolveAgainstTheCurrentPageKeepingItsPortAndBackStepsThroughHistory() {
        ViewSourceActivity activity = open(url("/dir/home.html"));
        follow(activity, "file:///android_asset/next.html");
        assertEquals(url("/dir/next.html"), activity.curUrl);
        follow(activity, "file:///dir/home.html");
        assertEquals(url("/dir/home.html"), activity.curUrl);
        back(activity);
        assertEquals(url("/dir/next.html"), activity.curUrl);
        back(activity);
        assertEquals(url("/dir/home.html"), activity.curUrl);
        // After stepping back twice from the third page, history holds a single entry.
        assertEquals(1, activity.history.size());
    }

    @Test
    public void mailtoUnknownTypesAndLinksWithSourceViewOffOpenExternally() {
        page("/image", "image/png", "png");
        ViewSourceActivity activity = open(url("/dir/home.html"));
        // A mailto link is handed to another app rather than fetched.
        follow(activity, "mailto:me@example.org");
        assertEquals("mailto:me@example.org", started(activity).getDataString());
        // A link to a type the viewer does not show, here an image, is opened externally with its
        // full address.
        follow(activity, url("/image"));
        assertEquals(url("/image"), started(activity).getDataString());
        // With open_source_view off even an html link leaves the viewer, and curUrl stays on the
        // page already shown.
        prefs().edit().putBoolean("open_source_view", false).commit();
        activity = open(url("/dir/home.html"));
        follow(activity, "file:///android_asset/next.html");
        assertEquals(url("/dir/next.html"), started(activity).getDataString());
        assertEquals(url("/dir/home.html"), activity.curUrl);
    }

    @Test
    public void refreshFetchesThePageAgain() {
        ViewSourceActivity activity = open(url("/dir/home.html"));
        // Replacing the served page before refreshing proves that a new request is made.
        page("/dir/home.html", "text/html", "<title>Changed</title>");
        menu(activity, R.id.menu_item_refresh);
        assertEquals("Changed", activity.curTitle);
    }

    @Test
    public void copyAllPutsTheSourceOnTheClipboardOrSaysThereIsNothing() {
        ViewSourceActivity activity = start(new Intent(Intent.ACTION_MAIN));
        // Before any page has loaded, copy only shows a toast.
        menu(activity, R.id.menu_item_copy_all);
        assertEquals(activity.getString(R.string.nothing_to_copy), ShadowToast.getTextOfLatestToast());
        activity = open(url("/dir/home.html"));
        menu(activity, R.id.menu_item_copy_all);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(activity.curHtml, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The clipboard holds the raw source as fetched, not the escaped HTML that is shown.
        assertTrue(activity.curHtml.startsWith("<html><head><title>Home"));
    }

    @Test
    public void searchPanelStepsThroughMatchesWrappingAndCloses() {
        ViewSourceActivity activity = open(url("/dir/home.html"));
        menu(activity, R.id.menu_item_search);
        assertEquals(View.VISIBLE, activity.llSearchPanel.getVisibility());
        // Typing alone reports no matches until numMatches is set below.
        activity.etSearchInput.setText("next");
        assertEquals(activity.getString(R.string.no_matches), activity.tvSearchMatches.getText().toString());
        activity.numMatches = 3; // as the WebView's FindListener reports, which Robolectric's WebView does not
        activity.ibSearchNext.performClick();
        // Next from the start gives 1 of 3, and previous from 1 wraps round to the last, 3 of 3.
        assertEquals("1 of 3", activity.tvSearchMatches.getText().toString());
        activity.ibSearchPrev.performClick();
        assertEquals("3 of 3", activity.tvSearchMatches.getText().toString());
        activity.ibSearchCancel.performClick();
        assertEquals(View.GONE, activity.llSearchPanel.getVisibility());
        menu(activity, R.id.menu_item_search);
        // Back while the panel is open closes it and does not leave the page.
        back(activity);
        assertEquals(View.GONE, activity.llSearchPanel.getVisibility());
        assertEquals(url("/dir/home.html"), activity.curUrl);
    }

    @Test
    public void shareSendsUrlAndSourceThroughAChooser() {
        ViewSourceActivity activity = open(url("/dir/home.html"));
        menu(activity, R.id.menu_item_share);
        // The started intent is a chooser that carries the send intent in its EXTRA_INTENT extra.
        Intent send = started(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(url("/dir/home.html"), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(activity.curHtml, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void headersAndPageInfoDescribeThePage() {
        prefs().edit().putString("user_agent", "Agent/1").commit();
        ViewSourceActivity activity = open(url("/dir/home.html"));
        // The user_agent preference is sent as the request's User-Agent header.
        assertEquals("Agent/1", lastUserAgent);
        menu(activity, R.id.menu_item_show_headers);
        // The headers dialog is a WebView loaded with HTML in which each header name is bold.
        String headers = shadowOf((WebView) view(dialog())).getLastLoadData().data;
        assertTrue(headers.contains("<b>User-Agent</b>: Agent/1"));
        assertTrue(headers.contains("<b>Content-type</b>: text/html; charset=utf-8"));
        menu(activity, R.id.menu_item_page_info);
        String info = ((TextView) view(dialog())).getText().toString();
        assertTrue(info.startsWith(url("/dir/home.html")));
        assertTrue(info.contains(activity.getString(R.string.type_html)));
        // HOME has one newline, which gives 2 lines, and the expected character count is one more
        // than its length.
        assertTrue(info.endsWith("Lines: 2\nCharacters: " + (HOME.length() + 1)));
    }

    @Test
    public void validateOpensTheValidatorForTheTypeAndJavascriptGetsAToast() {
        // Each type maps to a validator address prefix followed by the encoded page URL, and an
        // rss type gets the feed validator.
        String[][] cases = { { "text/html", "http://validator.w3.org/check?uri=" },
                { "text/css", "http://jigsaw.w3.org/css-validator/validator?uri=" }, { "text/xml", "http://validator.w3.org/check?uri=" },
                { "application/rss+xml", "http://feedvalidator.org/check.cgi?url=" } };
        ViewSourceActivity activity = null;
        for (String[] c : cases) {
            page("/f", c[0], "x");
            activity = open(url("/f"));
            menu(activity, R.id.menu_item_validate);
            assertTrue(started(activity).getDataString().startsWith(c[1] + URLEncoder.encode(url("/f"))));
        }
        // Refreshing the same viewer onto a plain xml type clears the feed flag, so validate goes
        // back to the markup validator.
        page("/f", "text/xml", "x"); // the same viewer, now on a page that is no feed
        menu(activity, R.id.menu_item_refresh);
        menu(activity, R.id.menu_item_validate);
        assertTrue(started(activity).getDataString().startsWith(cases[2][1]));
        page("/f", "text/javascript", "x");
        menu(activity, R.id.menu_item_refresh);
        menu(activity, R.id.menu_item_validate);
        // There is no validator for javascript, so only a toast appears.
        assertEquals(activity.getString(R.string.err_no_validator), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuEnablesPageItemsOnceLoadedAndCheckLinksForHtmlOnly() {
        Menu menu = prepared(start(new Intent(Intent.ACTION_MAIN)));
        for (int i = 0; i < menu.size(); i++) {
            // Before any page loads, only the items at indexes 0, 2 and 7 and those past 12 are
            // enabled; the rest need a loaded page.
            assertEquals(i == 0 || i == 2 || i == 7 || i > 12, menu.getItem(i).isEnabled());
        }
        ViewSourceActivity activity = open(url("/dir/home.html"));
        menu = prepared(activity);
        for (int i = 0; i < menu.size(); i++) {
            assertTrue(menu.getItem(i).isEnabled());
        }
        menu(activity, R.id.menu_item_check_links);
        // Check links sends the encoded page address to the link checker.
        assertEquals("https://validator.w3.org/checklink?uri=" + URLEncoder.encode(url("/dir/home.html")), started(activity).getDataString());
        page("/s.css", "text/css", "p {}");
        // Item 12 is turned off for a CSS page, so it is enabled only for html.
        assertFalse(prepared(open(url("/s.css"))).getItem(12).isEnabled());
    }

    @Test
    public void readmeShowsItsAssetRateOpensTheMarketAndExitFinishes() {
        ViewSourceActivity activity = start(new Intent(Intent.ACTION_MAIN));
        menu(activity, R.id.menu_item_readme);
        assertEquals("file:///android_asset/readme.html", shadowOf((WebView) view(dialog())).getLastLoadedUrl());
        click(dialog(), BUTTON_NEUTRAL);
        // The neutral button on the readme opens the market details for the app's package.
        assertEquals("market://details?id=com.nordavo.viewsource", started(activity).getDataString());
        menu(activity, R.id.menu_item_exit);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void titleIsTheFirstTitleElementAndUntitledWithoutOne() {
        // The title inside svg comes after the page's own, so the first title element wins, and a
        // title holding only a space counts as none.
        page("/svg", "text/html", "<title>Page</title><svg><title>Icon</title></svg>");
        page("/none", "text/html", "<title> </title>");
        assertEquals("Page", open(url("/svg")).curTitle);
        assertEquals("Untitled", open(url("/none")).curTitle);
    }
}
