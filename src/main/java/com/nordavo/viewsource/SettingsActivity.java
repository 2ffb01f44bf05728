package com.nordavo.viewsource;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

/**
 * Listens for preference changes so that summaries and enabled states stay current.
 */
public class SettingsActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener {
	private ColorDialogPreference prefBgColor;
	private ColorDialogPreference prefTextColor;
	private EditTextPreference prefFontSize;
	private ListPreference prefTheme;
	private ListPreference prefUserAgent; 
	private EditTextPreference prefCustomUserAgent; 
	private CheckBoxPreference prefShowLineNumbers;
	private CheckBoxPreference prefOpenSourceView; 

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		// Registered here and removed in onDestroy, so the listener lives exactly as long as the
		// activity.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		// The keys must match those in settings.xml. A preference of another type fails at the
		// cast.
		prefBgColor = (ColorDialogPreference) getPreferenceScreen().findPreference("bg_color");
		prefTextColor = (ColorDialogPreference) getPreferenceScreen().findPreference("text_color");
		prefFontSize = (EditTextPreference) getPreferenceScreen().findPreference("font_size");
		prefTheme = (ListPreference) getPreferenceScreen().findPreference("highlighting_theme");
		prefShowLineNumbers = (CheckBoxPreference) getPreferenceScreen().findPreference("show_line_numbers");
		prefOpenSourceView = (CheckBoxPreference) getPreferenceScreen().findPreference("open_source_view");
		prefUserAgent = (ListPreference) getPreferenceScreen().findPreference("user_agent");
		prefCustomUserAgent = (EditTextPreference) getPreferenceScreen().findPreference("custom_user_agent");
	}

	@Override
	protected void onDestroy() {
		// Unregister the listener whenever a key changes
		@SuppressWarnings("deprecation")
		SharedPreferences sp = getPreferenceManager().getSharedPreferences();
		sp.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		// Refreshes all summaries, since values may have changed while away.
		super.onResume();

		// update everything when coming back
		updatePreferences(getPreferenceManager().getSharedPreferences());
	}

	/**
	 * Any key change rewrites every summary and sets ViewSourceActivity.prefChanged.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		updatePreferences(sharedPreferences);
	}

	/**
	 * Updates various preferences: bg color, text color, font size, themes,
	 * line numbers, user agent
	 */
	protected void updatePreferences(SharedPreferences sp) {
		// bg color
		int bg_color = sp.getInt("bg_color", Color.BLACK);
		// Black and white are the fallbacks when no color has been stored.
		setColorSummary(prefBgColor, bg_color);

		// text color
		int text_color = sp.getInt("text_color", Color.WHITE);
		setColorSummary(prefTextColor, text_color);

		// font size, update summary
		String font_size = sp.getString("font_size", "");
		// Shows the raw stored string, which is empty when unset.
		prefFontSize.setSummary(font_size);

		// update theme
		Boolean enable_highlighting = sp.getBoolean("enable_highlighter", true);

		// Turning highlighting off disables the theme and line-number choices. Highlighting
		// defaults to on.
		prefTheme.setEnabled(enable_highlighting);
		prefShowLineNumbers.setEnabled(enable_highlighting);

		String theme_summary = sp.getString("highlighting_theme", getString(R.string.def_theme));

		prefTheme.setSummary(theme_summary);

		Boolean enable_clickable = sp.getBoolean("make_clickable", true);

		// The open_source_view option is usable only while make_clickable is on. It defaults to
		// on.
		prefOpenSourceView.setEnabled(enable_clickable);

		// set user agent string
		prefUserAgent.setSummary(prefUserAgent.getEntry());

		// Empty when no custom agent has been entered.
		String custom_user_agent = sp.getString("custom_user_agent", "");
		prefCustomUserAgent.setSummary(custom_user_agent);
		
		// enable or disable custom user agent
		boolean userAgentEnabled = sp.getBoolean("use_custom_user_agent", false);
		// The list and the custom agent field are never enabled together.
		if (userAgentEnabled == true) {			
			prefUserAgent.setEnabled(false);
			prefCustomUserAgent.setEnabled(true);
		} else {
			prefUserAgent.setEnabled(true);
			prefCustomUserAgent.setEnabled(false);
		}

		// notify the activity that at least one of the prefs has changed
		ViewSourceActivity.prefChanged = true;
	}

	/**
	 * Sets color summary for the Settings page. The color is shown as a
	 * colored block.
	 * 
	 * @param cdp
	 *            ColorDialogPreference
	 * @param color
	 *            (int) color to use for the summary
	 */
	protected void setColorSummary(ColorDialogPreference cdp, int color) {
		// create a string for the color display
		SpannableString spanString = new SpannableString("\n0000000000000000");

		// the "\n0" is a way to adjust the height of the colored area
		// be sure to adjust if the message text is increased
		spanString.setSpan(new AbsoluteSizeSpan(5), 0, 1, 0);

		// now add background and text to spannable
		spanString.setSpan(new BackgroundColorSpan(color), 0, spanString.length(), 0);
		// The text color equals the background, so the zeros are invisible and the summary reads
		// as a solid block. The size-5 line break at index 0 sets the height of the first row.
		spanString.setSpan(new ForegroundColorSpan(color), 0, spanString.length(), 0);

		cdp.setSummary(spanString);
	}

}
