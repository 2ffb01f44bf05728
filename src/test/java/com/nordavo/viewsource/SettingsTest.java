/*
 * Tests the settings screen and its effect on the viewer. One SettingsActivity is built per test
 * instance. Checking boxes or setting values on its preferences writes the default shared
 * preferences, which the viewer reads again when paused and resumed. Summaries, the enabling of
 * dependent preferences and the colour dialog are checked on the screen itself.
 */
package com.nordavo.viewsource;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsTest extends ViewerHarness {
    private final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

    private void check(String key, boolean checked) {
        ((CheckBoxPreference) settings.findPreference(key)).setChecked(checked);
    }

    private boolean enabled(String key) {
        return settings.findPreference(key).isEnabled();
    }

    private int colourShown(String key) {
        Spanned summary = (Spanned) settings.findPreference(key).getSummary();
        // A colour summary carries a BackgroundColorSpan, and the colour of the first such span is
        // the colour shown.
        return summary.getSpans(0, summary.length(), BackgroundColorSpan.class)[0].getBackgroundColor();
    }

    @Test
    public void screenShowsEverySummary() {
        assertEquals(Color.BLACK, colourShown("bg_color"));
        assertEquals(Color.WHITE, colourShown("text_color"));
        assertEquals("12", settings.findPreference("font_size").getSummary());
        assertEquals("atom-one-dark", settings.findPreference("highlighting_theme").getSummary());
        assertEquals("Default", settings.findPreference("user_agent").getSummary());
        ((EditTextPreference) settings.findPreference("custom_user_agent")).setText("Mine/2");
        assertEquals("Mine/2", settings.findPreference("custom_user_agent").getSummary());
    }

    @Test
    public void highlighterOffDisablesThemeAndLineNumbers() {
        assertTrue(enabled("highlighting_theme") && enabled("show_line_numbers"));
        check("enable_highlighter", false);
        assertFalse(enabled("highlighting_theme") || enabled("show_line_numbers"));
    }

    @Test
    public void clickableLinksOffDisablesOpenInSourceView() {
        assertTrue(enabled("open_source_view"));
        check("make_clickable", false);
        assertFalse(enabled("open_source_view"));
    }

    @Test
    public void customUserAgentSwitchEnablesTheFieldAndDisablesTheList() {
        assertTrue(enabled("user_agent") && !enabled("custom_user_agent"));
        check("use_custom_user_agent", true);
        assertTrue(!enabled("user_agent") && enabled("custom_user_agent"));
    }

    @Test
    public void colourDialogStoresTheChosenColourAsAnInt() {
        settings.findPreference("text_color").performClick(settings.getPreferenceScreen());
        ViewGroup bars = view(dialog());
        // Children alternate label and bar, so the bars sit at 1, 3 and 5. Red starts at 255
        // because the default text colour is white.
        assertEquals(255, ((SeekBar) bars.getChildAt(1)).getProgress());
        ((SeekBar) bars.getChildAt(1)).setProgress(0x33);
        ((SeekBar) bars.getChildAt(3)).setProgress(0x66);
        ((SeekBar) bars.getChildAt(5)).setProgress(0x99);
        click(dialog(), BUTTON_POSITIVE);
        // 0x33, 0x66 and 0x99 with full alpha give 0xFF336699, and that value must be both stored
        // and shown.
        assertEquals(0xFF336699, prefs().getInt("text_color", 0));
        assertEquals(0xFF336699, colourShown("text_color"));
    }

    @Test
    public void backInTheViewerChangedSettingsRenderAgainAndANewUserAgentFetchesAgain() {
        page("/p", "text/html", "<title>P</title><a href=\"x.html\">x</a>");
        ViewSourceActivity viewer = open(url("/p"));
        menu(viewer, R.id.menu_item_settings);
        // Only the started intent is checked; the changes below go through this test's own
        // settings activity, which writes the same preferences.
        assertEquals(SettingsActivity.class.getName(), started(viewer).getComponent().getClassName());
        ((EditTextPreference) settings.findPreference("font_size")).setText("20");
        ((ListPreference) settings.findPreference("highlighting_theme")).setValue("monokai");
        check("show_line_numbers", false);
        check("make_clickable", false);
        prefs().edit().putInt("bg_color", 0xFF336699).commit();
        // Pausing and resuming makes the viewer read preferences again and render; settle then
        // lets whatever work it queued finish.
        controller.pause().resume();
        settle();
        String html = shown(viewer);
        assertTrue(html.contains("{font-size:20pt}") && html.contains("style: \"monokai\"") && html.contains("showNum: false"));
        // With background 0xFF336699 the link colour #cc9966 matches 255 minus each background
        // channel: 0xff-0x33=0xcc, 0xff-0x66=0x99 and 0xff-0x99=0x66.
        assertTrue(html.contains("background-color: #336699") && html.contains("a {color: #cc9966}"));
        // With make_clickable off, the rendered source has no anchor tags.
        assertFalse(html.contains("<a href"));

        String agent = settings.getResources().getStringArray(R.array.user_agent_values)[1];
        ((ListPreference) settings.findPreference("user_agent")).setValue(agent);
        check("enable_highlighter", false);
        controller.pause().resume();
        settle();
        // The changed user agent causes a new fetch, which the server records in lastUserAgent.
        assertEquals(agent, lastUserAgent);
        // With the highlighter off, the page no longer includes the snippet script.
        assertFalse(shown(viewer).contains("snippet.js"));
    }
}
