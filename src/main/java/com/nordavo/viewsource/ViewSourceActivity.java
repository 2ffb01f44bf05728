/*
 * Fetches a web resource over HTTP on a worker thread, sorts it by Content-Type, and shows its
 * text in a WebView as escaped source that can be highlighted and made clickable. go starts the
 * worker, which runs loadUrl to fill the shared fields curUrl, curType, curHtml, fullHeaders and
 * loadError. It then posts updateRunnable to the main-thread handler, which either shows an error
 * dialog or calls updateViewer to render. Links tapped in the rendered source return through
 * shouldOverrideUrlLoading, are mapped onto the current page's host, and follow the same path. A
 * history list drives the back key, preferences read in onResume shape the rendering, and menu
 * actions copy, save, share, bookmark, search or validate the stored text.
 */
package com.nordavo.viewsource;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.IDN;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;

public class ViewSourceActivity extends Activity
{
	/**
	 * Compared with the stored "app_code" preference in onCreate. A stored value below it,
	 * including the default 1 on a fresh install, shows the changelog once and then stores this
	 * value.
	 */
	protected final int					APP_CODE		= 26;

	/** html mimes */
	protected final String[]			htmlMimes		= { "text/html",
			"text/x-server-parsed-html", "text/sgml", "text/x-sgml",
			"text/plain", "application/xhtml+xml", "application/xml" };

	/** css mimes */
	protected final String[]			cssMimes		= { "text/css" };

	/** xml mimes */
	protected final String[]			xmlMimes		= { "text/xml",
			"application/rss", "application/rdf", "application/atom",
			"image/svg+xml", "video/x-ms-asf", "audio/x-ms-wax",
			"video/x-ms-wvx", "application/smil", "application/rdf+xml" };

	/** javascript mimes */
	protected final String[]			javascriptMimes	= {
			"text/javascript", "application/x-javascript",
			"application/javascript", "text/ecmascript",
			"application/ecmascript", "text/jscript", "text/vbscript" };

	/** text mimes */
	protected final String[]			textMimes		= { "text/plain",
			"application/pls+xml", "application/pls", "audio/mpegurl",
			"audio/x-mpegurl", "audio/x-scpls", "audio/vnd.rn-realaudio",
			"audio/x-pn-realaudio" };

	protected WebView					wvSourceView;

	/**
	 * Shown by go and updateViewer. It is dismissed by closeProgress a second after the WebView
	 * reports full progress, or by showErrorDlg when a load fails.
	 */
	protected ProgressDialog			pdLoading;

	/**
	 * ARGB colors. onResume reloads bgColor and textColor from preferences and derives invBgColor
	 * from bgColor; invBgColor colors links in the rendered page.
	 */
	protected int						bgColor;
	protected int						invBgColor;
	protected int						textColor;

	/**
	 * Rendering and fetch options. onCreate gives them defaults, and every onResume rereads them
	 * from preferences.
	 */
	protected Boolean					enableZooming;
	protected int						fontSize;
	protected Boolean					enableHighlighter;
	protected String					highlightingTheme;
	protected Boolean					showLineNumbers;
	protected Boolean					makeClickable;
	protected Boolean					openSourceView;
	protected String					userAgent;
	protected Boolean					useCustomUserAgent;
	protected String					customUserAgent;

	protected LinearLayout				llSearchPanel;
	protected EditText					etSearchInput;
	protected TextView					tvSearchMatches;
	protected ImageButton				ibSearchPrev;
	protected ImageButton				ibSearchNext;
	protected ImageButton				ibSearchCancel;

	/**
	 * The page on display. loadUrl writes these fields on the worker thread only after a
	 * successful, non-empty fetch, so a failed load keeps the previous page. curType holds "",
	 * "html", "css", "javascript" or "xml".
	 */
	protected String					curUrl			= "";
	protected String					curTitle		= "";
	protected String					curType			= "";
	protected Boolean					isRss			= false;
	protected String					curHtml			= "";
	/**
	 * Text that prefills the open-URL dialog: the last URL passed to go, or a valid URL found on
	 * the clipboard.
	 */
	protected String					lastUrl			= "";
	/**
	 * Search state. numMatches is the count reported by the WebView and curMatch is the 1-based
	 * position moved by the next and previous buttons; both are 0 when nothing matches.
	 */
	protected int						numMatches		= 0;
	protected int						curMatch		= 0;
	/**
	 * Request and response headers of the last fetch, stored as an HTML fragment with encoded
	 * names and values and shown by onShowHeaders.
	 */
	protected String					fullHeaders		= "";

	/**
	 * URLs of loaded pages in load order. When a page is added with addHistoryEntry set, it
	 * becomes the last element.
	 */
	protected Vector<String>			history			= new Vector<String>();

	/** Called when the activity is first created. */
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// These are defaults only; onResume, which always follows onCreate, replaces them with the
		// stored preferences.
		bgColor = Color.BLACK;
		invBgColor = Color.WHITE;
		textColor = Color.WHITE;
		enableZooming = true;
		fontSize = 12;
		enableHighlighter = true;
		highlightingTheme = getString(R.string.def_theme);
		showLineNumbers = true;
		makeClickable = true;
		openSourceView = true;

		// Not cancelable, so the back key does not dismiss it while a fetch runs.
		pdLoading = new ProgressDialog(ViewSourceActivity.this);
		pdLoading.setCancelable(false);
		pdLoading.setIndeterminate(true);
		pdLoading.setMessage(getString(R.string.loading));

		wvSourceView = findViewById(R.id.wvSourceView);

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(ViewSourceActivity.this);
		// Applied before the first load; onResume applies the same preference again.
		wvSourceView.setBackgroundColor(sp.getInt("bg_color", Color.BLACK));
		// The User-Agent settings are read here, not left to onResume, because a page handed in
		// by an intent is fetched on a thread started before onResume runs.
		userAgent = sp.getString("user_agent", "default");
		useCustomUserAgent = sp.getBoolean("use_custom_user_agent", false);
		customUserAgent = sp.getString("custom_user_agent", "");

		WebSettings settings = wvSourceView.getSettings();
		// JavaScript is needed by the highlighter scripts that updateViewer embeds in the page.
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);
		settings.setLoadWithOverviewMode(true);

		wvSourceView.setWebChromeClient(new WebChromeClient()
		{
			// Closes the progress dialog once loading has finished.
			private Runnable	task	= new Runnable()
										{
											@Override
											public void run()
											{
												closeProgress();
											}
										};

			@Override
			public void onProgressChanged(WebView view, int progress)
			{
				// Each time progress reaches 100, a new Handler on the main thread delays
				// closeProgress by 1000 ms.
				if (progress == 100)
				{
					new Handler().postDelayed(task, 1000);
				}
				super.onProgressChanged(view, progress);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result)
			{
				// Returning false leaves alerts to the WebView's default handling.
				return false;
			}
		});

		wvSourceView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				// The cache is cleared after every page, including disk files, so each render
				// starts without cached content.
				view.clearCache(true);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// open local urls relative to current remote url
				if (url.startsWith("file:///android_asset/"))
				{
					url = url.substring(21);

					try
					{
						URL curUrlObj = new URL(curUrl);
						String path = curUrlObj.getPath();
						int lastDotPos = path.lastIndexOf(".");
						int lastSlashPos = path.lastIndexOf("/");

						// strip last part of path if it is a file name
						if (lastDotPos != -1 && lastSlashPos < lastDotPos)
						{
							path = path.substring(0, lastSlashPos);
						}

						// remove dangling slash from path
						if (path.endsWith("/"))
						{
							// Prevents a double slash when the link's own leading slash is joined
							// on. The root path / becomes empty.
							path = path.substring(0, path.length() - 1);
						}

						// getPort gives -1 when the URL names no port, and the port part is then
						// left out.
						int port = curUrlObj.getPort();
						url = curUrlObj.getProtocol() + "://"
							+ curUrlObj.getHost() + (port > 0 ? ":" + port : "")
							+ path + url;
					}
					catch (MalformedURLException e)
					{
						e.printStackTrace();
					}
				}
				else if (url.startsWith("file:///"))
				{
					url = url.substring(7);

					try
					{
						URL curUrlObj = new URL(curUrl);
						int port = curUrlObj.getPort();
						url = curUrlObj.getProtocol() + "://"
							+ curUrlObj.getHost() + (port > 0 ? ":" + port : "") + url;
					}
					catch (MalformedURLException e)
					{
						e.printStackTrace();
					}
				}

				// When openSourceView is off, or for mailto links, the link goes to another app.
				// Otherwise it is fetched here and added to history, and a response of unknown
				// type is handed to another app instead of being reported as an error.
				if (openSourceView == false || url.contains("mailto:"))
				{
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					startActivity(intent);
				}
				else
				{
					go(url, true, true);
				}

				// Both branches return true, so the WebView itself never navigates away from the
				// rendered source.
				return true;
			}
		});

		wvSourceView.loadUrl("about:blank");

		initSearchPanel();

		if (sp.getInt("app_code", 1) < APP_CODE)
		{
			sp.edit().putInt("app_code", APP_CODE).commit();
			// The changelog's Close button runs the same intent dispatch as the else branch, so a
			// launch URL still loads after the changelog is closed.
			showVersionInfo();
		}
		else
		{
			// if intent is passed
			Intent intent = getIntent();
			// Checks run in this order: a "bmurl" extra, then shared text, then a viewed URI;
			// anything else opens the URL prompt. Loads started here are added to history, and
			// unknown types are reported as errors.
			if (intent.hasExtra("bmurl"))
			{
				go(intent.getStringExtra("bmurl"), true, false);
			}
			else if (intent.getAction().equals("android.intent.action.SEND"))
			{
				go(intent.getStringExtra(Intent.EXTRA_TEXT), true, false);
			}
			else if (intent.getAction().equals("android.intent.action.VIEW"))
			{
				go(intent.getDataString(), true, false);
			}
			else
			{
				onMenuOpenUrl();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// The previous User-Agent values are kept so the code below can choose between refetching
		// and only re-rendering.
		String prevUserAgent = userAgent;
		Boolean prevUseCustom = useCustomUserAgent;
		String prevCustomAgent = customUserAgent;

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(ViewSourceActivity.this);
		bgColor = sp.getInt("bg_color", Color.BLACK);
		textColor = sp.getInt("text_color", Color.WHITE);
		enableZooming = sp.getBoolean("enable_zooming", true);
		// font_size is stored as a string and parsed here; a value that is not a number throws
		// NumberFormatException.
		fontSize = Integer.valueOf(sp.getString("font_size", "12"));
		enableHighlighter = sp.getBoolean("enable_highlighter", true);
		highlightingTheme = sp.getString("highlighting_theme",
				getString(R.string.def_theme));
		showLineNumbers = sp.getBoolean("show_line_numbers", true);
		makeClickable = sp.getBoolean("make_clickable", true);
		openSourceView = sp.getBoolean("open_source_view", true);
		userAgent = sp.getString("user_agent", "default");
		useCustomUserAgent = sp.getBoolean("use_custom_user_agent", false);
		customUserAgent = sp.getString("custom_user_agent", "");

		// Each RGB channel is inverted and alpha is kept. For example, 0xFF202020 becomes
		// 0xFFDFDFDF, which gives links a color that stands out from the background.
		int a = Color.alpha(bgColor);
		int r = 255 - Color.red(bgColor);
		int g = 255 - Color.green(bgColor);
		int b = 255 - Color.blue(bgColor);
		invBgColor = Color.argb(a, r, g, b);

		wvSourceView.getSettings().setBuiltInZoomControls(enableZooming);
		// setDisplayZoomControls exists only from Honeycomb onward, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			wvSourceView.getSettings().setDisplayZoomControls(enableZooming);
		wvSourceView.setBackgroundColor(bgColor);

		// Only a page that is already loaded is refetched or re-rendered; when there is none, the
		// view is reset to blank.
		if (!curUrl.equals(""))
		{
			if (userAgent != prevUserAgent
					|| useCustomUserAgent != prevUseCustom
					|| customUserAgent != prevCustomAgent)
			{
				// A refetch is needed because loadUrl is the only place that sets the User-Agent
				// header. Other preferences need only a re-render of the stored text.
				go(curUrl, false, false);
			}
			else if (prefChanged)
			{
				// prefChanged is cleared before rendering, so the next resume does not render
				// again unless there is a new change.
				prefChanged = false;
				updateViewer();
			}
		}
		else
		{
			wvSourceView.loadUrl("about:blank");
		}
	}

	/**
	 * init search panel
	 */
	protected void initSearchPanel()
	{
		llSearchPanel = findViewById(R.id.llSearchPanel);
		ibSearchCancel = findViewById(R.id.ibSearchCancel);
		etSearchInput = findViewById(R.id.etSearchInput);
		ibSearchPrev = findViewById(R.id.ibSearchPrev);
		ibSearchNext = findViewById(R.id.ibSearchNext);
		tvSearchMatches = findViewById(R.id.tvSearchMatches);

		// The find listener needs Jelly Bean; older versions get the count from findAll below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			wvSourceView.setFindListener(new WebView.FindListener()
			{
				@Override
				public void onFindResultReceived(int activeMatchOrdinal,
						int numberOfMatches, boolean isDoneCounting)
				{
					// Only the count is taken from the listener. curMatch stays as set by the text
					// watcher and the next and previous buttons.
					numMatches = numberOfMatches;
					updateMatchesInfo();
				}
			});
		}

		etSearchInput.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
				// A non-empty query restarts the search and resets the position to the first
				// match. An empty query clears the highlights and the counters.
				if (s.toString().compareTo("") != 0)
				{
					ViewSourceActivity.this.wvSourceView.clearMatches();

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					{
						ViewSourceActivity.this.wvSourceView.findAllAsync(s
								.toString());
					}
					else
					{
						// On versions before Jelly Bean, findAll returns the count synchronously.
						numMatches = wvSourceView.findAll(s.toString());
					}

					curMatch = 1;
					updateMatchesInfo();

					// turn on find mode through the hidden WebView method, if present
					try
					{
						Method mShow = WebView.class.getMethod("setFindIsUp",
								Boolean.TYPE);
						mShow.invoke(wvSourceView, true);
					}
					catch (Throwable ignored)
					{

					}
				}
				else
				{
					wvSourceView.clearMatches();
					numMatches = curMatch = 0;
					updateMatchesInfo();
				}
			}

			public void afterTextChanged(Editable s)
			{

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{

			}
		});

		ibSearchNext.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				wvSourceView.findNext(true);
				// The position is moved locally and wrapped by updateMatchesInfo, so pressing next
				// at 3 of 3 gives 1 of 3.
				curMatch++;
				updateMatchesInfo();
			}
		});

		ibSearchPrev.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				wvSourceView.findNext(false);
				// Going back from 1 wraps to the last match in updateMatchesInfo.
				curMatch--;
				updateMatchesInfo();
			}
		});

		ibSearchCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				closeSearchPanel();
			}
		});
	}

	public void openSearchPanel()
	{
		llSearchPanel.setVisibility(View.VISIBLE);
		etSearchInput.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(etSearchInput, InputMethodManager.SHOW_IMPLICIT);
	}

	public void closeSearchPanel()
	{
		// Closing clears the highlights, the query text, the keyboard and the counters before
		// hiding the panel, so a reopened panel starts empty.
		wvSourceView.clearMatches();
		etSearchInput.setText("");
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etSearchInput.getWindowToken(), 0);
		numMatches = curMatch = 0;
		updateMatchesInfo();
		llSearchPanel.setVisibility(View.GONE);
	}

	protected void updateMatchesInfo()
	{
		// Keeps curMatch within 1..numMatches: 0 becomes numMatches, and numMatches+1 becomes 1.
		// With no matches, the position is forced to 0 and the no-matches text is shown.
		if (numMatches > 0)
		{
			if (curMatch < 1)
			{
				curMatch = numMatches;
			}
			else if (curMatch > numMatches)
			{
				curMatch = 1;
			}

			tvSearchMatches.setText(String.format(
					getString(R.string.matches), curMatch, numMatches));
		}
		else
		{
			curMatch = 0;
			tvSearchMatches.setText(getString(R.string.no_matches));
		}
	}

	@Override
	public boolean onSearchRequested()
	{
		openSearchPanel();
		// Returning false after opening the panel means the framework's own search UI is not
		// started.
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back closes an open search panel before it steps back through history.
		if (llSearchPanel.getVisibility() == View.VISIBLE
			&& keyCode == KeyEvent.KEYCODE_BACK)
		{
			closeSearchPanel();
			return true;
		}

		// pressing back to navigate through history
		if (keyCode == KeyEvent.KEYCODE_BACK && history.size() > 1)
		{
			// Removes the current page and reloads the one before it without adding it again, so
			// the list shrinks by one entry per press. With one entry left, back falls through to
			// the default handling and leaves the activity.
			history.remove(history.size() - 1);
			go(history.lastElement(), false, false);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		// Items are toggled by their position in the inflated menu, so reordering the menu
		// resource changes which items these lines affect. With no page loaded, every listed
		// position is disabled.
		if (curUrl.equals(""))
		{
			menu.getItem(1).setEnabled(false);
			menu.getItem(3).setEnabled(false);
			menu.getItem(4).setEnabled(false);
			menu.getItem(5).setEnabled(false);
			menu.getItem(6).setEnabled(false);
			menu.getItem(8).setEnabled(false);
			menu.getItem(9).setEnabled(false);
			menu.getItem(10).setEnabled(false);
			menu.getItem(11).setEnabled(false);
			menu.getItem(12).setEnabled(false);
		}
		else
		{
			menu.getItem(1).setEnabled(true);
			menu.getItem(3).setEnabled(true);
			menu.getItem(4).setEnabled(true);
			menu.getItem(5).setEnabled(true);
			menu.getItem(6).setEnabled(true);
			menu.getItem(8).setEnabled(true);
			menu.getItem(9).setEnabled(true);
			menu.getItem(10).setEnabled(true);
			menu.getItem(11).setEnabled(true);
			// Position 12 is enabled only for HTML pages.
			if (curType == "html")
			{
				menu.getItem(12).setEnabled(true);
			}
			else
			{
				menu.getItem(12).setEnabled(false);
			}
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem mi)
	{
		// Any menu choice first closes the search panel and clears its highlights.
		closeSearchPanel();

		switch (mi.getItemId())
		{
		case R.id.menu_item_open_url:
		{
			onMenuOpenUrl();
			break;
		}

		case R.id.menu_item_bookmarks:
		{
			onMenuBookmarks();
			break;
		}

		case R.id.menu_item_refresh:
		{
			onMenuRefresh();
			break;
		}

		case R.id.menu_item_copy_all:
		{
			onMenuCopyAll();
			break;
		}

		case R.id.menu_item_search:
		{
			onMenuSearch();
			break;
		}

		case R.id.menu_item_save_file:
		{
			onMenuSaveFile();
			break;
		}

		case R.id.menu_item_share:
		{
			onMenuShare();
			break;
		}

		case R.id.menu_item_exit:
		{
			onMenuExit();
			break;
		}

		case R.id.menu_item_settings:
		{
			onMenuSettings();
			break;
		}

		case R.id.menu_item_show_headers:
		{
			onShowHeaders();
			break;
		}

		case R.id.menu_item_add_bookmark:
		{
			onMenuAddBookmark();
			break;
		}

		case R.id.menu_item_page_info:
		{
			onMenuPageInfo();
			break;
		}

		case R.id.menu_item_validate:
		{
			onMenuValidate();
			break;
		}

		case R.id.menu_item_check_links:
		{
			onMenuCheckLinks();
			break;
		}

		case R.id.menu_item_readme:
		{
			onMenuReadme();
			break;
		}
		}

		return(false);
	}

	protected void onMenuOpenUrl()
	{
		// paste from clipboard
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		// A valid URL on the clipboard replaces lastUrl, so the prompt offers it. Clipboard text
		// that is not a valid URL leaves lastUrl unchanged.
		if (clipboard.hasText())
		{
			String clipboardText = clipboard.getText().toString();
			if (!clipboardText.equals("") && URLUtil.isValidUrl(clipboardText))
			{
				lastUrl = clipboardText;
			}
		}

		Builder builder = new AlertDialog.Builder(ViewSourceActivity.this);
		builder.setTitle(getString(R.string.dlg_open_url_ttl));
		builder.setMessage(getString(R.string.dlg_open_url_prompt));
		final EditText etUrl = new EditText(ViewSourceActivity.this);
		etUrl.setInputType(InputType.TYPE_TEXT_VARIATION_URI
			| InputType.TYPE_CLASS_TEXT);

		if (lastUrl.equals(""))
		{
			etUrl.setText("http://example.edu/");
		}
		else
		{
			etUrl.setText(lastUrl);
		}

		// The cursor is placed at the end, so typing appends to the prefilled URL.
		etUrl.setSelection(etUrl.getText().length());
		builder.setView(etUrl);

		builder.setPositiveButton(getString(R.string.btn_ok),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						// A typed URL is added to history, and an unknown content type is reported
						// as an error.
						go(etUrl.getText().toString(), true, false);
					}
				});
		builder.setNegativeButton(getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				});

		builder.show();
	}

	protected void onShowHeaders()
	{
		Builder builder = new AlertDialog.Builder(ViewSourceActivity.this);
		builder.setTitle(getString(R.string.dlg_headers_title));
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setPositiveButton(getString(R.string.btn_close), null);

		WebView wvHeaders = new WebView(ViewSourceActivity.this);
		// fullHeaders is empty until the first fetch, so before then the dialog shows a blank
		// page.
		wvHeaders.loadData(fullHeaders, "text/html", "UTF-8");
		builder.setView(wvHeaders);

		builder.show();
	}

	protected void onMenuBookmarks()
	{
		Intent intent = new Intent(this, BookmarksActivity.class);
		// NO_HISTORY keeps the bookmarks screen off the back stack once the user leaves it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);
	}

	protected void onMenuAddBookmark()
	{
		Builder builder = new AlertDialog.Builder(ViewSourceActivity.this);
		builder.setTitle(getString(R.string.dlg_add_bookmark));

		// creating layout
		LinearLayout ll = new LinearLayout(ViewSourceActivity.this);
		ll.setOrientation(LinearLayout.VERTICAL);

		// Converted from 5 dp so that label padding scales with screen density.
		int padding = dpToPx(5);

		// title prompt label
		TextView lblTitle = new TextView(ViewSourceActivity.this);
		lblTitle.setText(getString(R.string.dlg_add_bookmark_title_prompt));
		lblTitle.setPadding(padding, padding, padding, 0);
		ll.addView(lblTitle);

		// title edit
		final EditText etTitle = new EditText(ViewSourceActivity.this);
		if (curTitle.equals(""))
		{
			etTitle.setText("Untitled");
		}
		else
		{
			etTitle.setText(curTitle);
		}
		ll.addView(etTitle);

		// url prompt label
		TextView lblUrl = new TextView(ViewSourceActivity.this);
		lblUrl.setText(getString(R.string.dlg_add_bookmark_url_prompt));
		lblUrl.setPadding(padding, padding, padding, 0);
		ll.addView(lblUrl);

		// url edit
		final EditText etUrl = new EditText(ViewSourceActivity.this);
		etUrl.setInputType(InputType.TYPE_TEXT_VARIATION_URI
			| InputType.TYPE_CLASS_TEXT);

		if (curUrl.equals(""))
		{
			etUrl.setText("http://");
		}
		else
		{
			etUrl.setText(curUrl);
		}
		ll.addView(etUrl);

		builder.setView(ll);
		builder.setPositiveButton(getString(R.string.btn_ok),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						String bmTitle = etTitle.getText().toString();
						String bmUrl = etUrl.getText().toString();
						// An emptied title falls back to the untitled string. The URL cannot be
						// empty here, because the watcher below disables OK.
						if (bmTitle.equals(""))
						{
							bmTitle = getString(R.string.untitled);
						}

						// The insert runs on a background task, and a toast confirms when it
						// finishes.
						new InsertBookmarkTask(bmTitle, bmUrl).execute();
					}
				});
		builder.setNegativeButton(getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				});

		// The dialog is created before the watcher is attached, because the watcher needs the
		// dialog to reach its OK button.
		final AlertDialog dialog = builder.create();

		etUrl.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
				// OK is disabled whenever the URL field is empty and enabled again as soon as it
				// holds any text.
				if (s.toString().equals(""))
				{
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
							false);
				}
				else
				{
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
							true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
			}
		});

		dialog.show();
	}

	/**
	 * Adds one bookmark row after the current last position, off the main thread.
	 */
	private class InsertBookmarkTask extends AsyncTask<Void, Void, Void>
	{
		private String	title	= "";
		private String	url		= "";

		public InsertBookmarkTask(String title, String url)
		{
			this.title = title;
			this.url = url;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			ViewSourceDbHelper dbh = new ViewSourceDbHelper(ViewSourceActivity.this);
			SQLiteDatabase db = dbh.getWritableDatabase();
			int maxPos = 0;
			// MAX over an empty table yields a single NULL row, which getInt reads as 0, so the
			// first bookmark gets position 1. Otherwise the new row goes after the highest
			// position; for example, 4 gives 5.
			Cursor cursor = db.rawQuery(
					"SELECT MAX(position) FROM bookmarks", null);
			if (cursor.moveToFirst())
			{
				maxPos = cursor.getInt(0);
			}
			cursor.close();

			int newPos = maxPos + 1;

			ContentValues cv = new ContentValues();
			cv.put("title", title);
			cv.put("url", url);
			cv.put("position", newPos);

			db.insert("bookmarks", null, cv);
			// The database is closed in the same task that opened it.
			db.close();

			return null;
		}

		@Override
		protected void onPostExecute(Void param)
		{
			Toast.makeText(getApplicationContext(),
					getString(R.string.dlg_add_bookmark_success),
					Toast.LENGTH_SHORT).show();
		}
	}

	protected void onMenuRefresh()
	{
		if (!curUrl.equals(""))
		{
			// Refetches without a history entry, so refreshing does not duplicate the current URL
			// in the back list.
			go(curUrl, false, false);
		}
	}

	protected void onMenuSearch()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(wvSourceView, InputMethodManager.SHOW_IMPLICIT);

		openSearchPanel();
	}

	protected void onMenuCopyAll()
	{
		// Copies the raw fetched text, not the rendered markup.
		if (!curHtml.equals(""))
		{
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(curHtml);

			Toast.makeText(this, getString(R.string.copied), Toast.LENGTH_SHORT)
					.show();
		}
		else
		{
			Toast.makeText(this, getString(R.string.nothing_to_copy),
					Toast.LENGTH_SHORT).show();
		}
	}

	protected void onMenuSettings()
	{
		startActivity(new Intent(getBaseContext(), SettingsActivity.class));
	}

	protected void onMenuSaveFile()
	{
		String fileName = curUrl.substring(curUrl.lastIndexOf("/") + 1,
				curUrl.length()).trim();

		if (fileName.equals(""))
		{
			fileName = "noname.txt";
		}

		String suggestedExt = "";

		// Takes the text after the last dot. When there is no dot, lastIndexOf gives -1, so the
		// whole name is taken; for example, about.
		String fileExt = fileName.substring(fileName.lastIndexOf(".") + 1,
				fileName.length());
		// Names with these text extensions are kept as they are.
		if (fileExt.equalsIgnoreCase("html")
			|| fileExt.equalsIgnoreCase("htm")
			|| fileExt.equalsIgnoreCase("txt")
			|| fileExt.equalsIgnoreCase("css")
			|| fileExt.equalsIgnoreCase("js") || fileExt.equalsIgnoreCase("xml"))
		{
			;
		}
		else
		{
			// Server-script names get .html and all other names get .txt: index.php becomes
			// index.php.html, and about becomes about.txt.
			if (fileExt.equalsIgnoreCase("php")
				|| fileExt.equalsIgnoreCase("asp")
				|| fileExt.equalsIgnoreCase("aspx")
				|| fileExt.equals("jsp"))
			{
				suggestedExt = ".html";
			}
			else
			{
				suggestedExt = ".txt";
			}

			fileName += suggestedExt;
		}

		SaveFileDialog dlg = new SaveFileDialog(ViewSourceActivity.this, null,
				fileName, null, new SaveFileDialog.OnNewFileSelectedListener()
				{
					protected void showSaveErrorDlg(String message)
					{
						Builder builder = new AlertDialog.Builder(ViewSourceActivity.this);
						builder.setTitle(getString(R.string.app_name));
						builder.setIcon(android.R.drawable.ic_dialog_alert);

						TextView tv = new TextView(ViewSourceActivity.this);
						tv.setPadding(20, 20, 20, 20);
						tv.setText(message);
						builder.setView(tv);

						builder.setPositiveButton(
								getString(R.string.btn_ok),
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog,
											int which)
									{
										// Closing the error dialog opens the save dialog again, so
										// the user can choose another location.
										onMenuSaveFile();
									}
								});

						builder.show();
					}

					@Override
					public void onNewFileSelected(File file)
					{
						// The stored text is written in the platform default charset. The
						// try-with-resources also closes the stream when writing fails.
						byte[] bytes = curHtml.getBytes();

						try (FileOutputStream output = new FileOutputStream(file))
						{
							output.write(bytes);
							output.flush();
							output.close();

							Toast.makeText(ViewSourceActivity.this,
									getString(R.string.file_saved),
									Toast.LENGTH_SHORT).show();
						}
						catch (FileNotFoundException e)
						{
							showSaveErrorDlg(e.getMessage());
						}
						catch (IOException e)
						{
							showSaveErrorDlg(e.getMessage());
						}
					}
				});

		dlg.show();
	}

	protected void onMenuShare()
	{
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		// The URL goes in the subject and the fetched source in the body.
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, this.curUrl);
		intent.putExtra(android.content.Intent.EXTRA_TEXT, this.curHtml);
		startActivity(Intent.createChooser(intent, getString(R.string.share_via)));
	}

	protected void onMenuPageInfo()
	{
		String NL = System.getProperty("line.separator");
		Builder builder = new AlertDialog.Builder(ViewSourceActivity.this);
		builder.setTitle(getString(R.string.menu_page_info));
		builder.setIcon(android.R.drawable.ic_dialog_info);
		TextView tvInfo = new TextView(ViewSourceActivity.this);
		tvInfo.setText(this.curUrl + NL + NL);
		tvInfo.setPadding(20, 20, 20, 20);

		// Types without a label here add nothing before the counts.
		if (this.curType == "html")
		{
			tvInfo.append(getString(R.string.type_html));
		}
		else if (this.curType == "javascript")
		{
			tvInfo.append(getString(R.string.type_js));
		}
		else if (this.curType == "css")
		{
			tvInfo.append(getString(R.string.type_css));
		}
		else if (this.curType == "xml")
		{
			tvInfo.append(getString(R.string.type_xml));
		}

		// loadUrl ends every line with the separator, so split drops the trailing empty piece and
		// the count equals the number of lines read: "a\nb\n" gives 2. Empty text still counts as
		// 1.
		tvInfo.append(NL
			+ NL
			+ getString(R.string.num_of_lines)
			+ " "
			+ Integer.toString(this.curHtml.split("\r\n|\r|\n").length));
		// The length includes the separators that loadUrl appended.
		tvInfo.append(NL + getString(R.string.num_of_chars) + " "
			+ Integer.toString(this.curHtml.length()));

		tvInfo.setPadding(20, 20, 20, 20);
		builder.setView(tvInfo);
		builder.setPositiveButton(getString(R.string.btn_close), null);
		builder.show();
	}

	protected void onMenuValidate()
	{
		String validatorUrl = "";

		// The validation service is chosen by content type. XML feeds, flagged through isRss, go
		// to a feed validator, and other XML goes to the markup validator. JavaScript has no
		// validator, so it gets the toast below.
		if (this.curType == "html")
		{
			validatorUrl = "http://validator.w3.org/check?uri="
				+ URLEncoder.encode(this.curUrl)
				+ "&charset=%28detect+automatically%29&doctype=Inline&group=0";
		}
		else if (this.curType == "css")
		{
			validatorUrl = "http://jigsaw.w3.org/css-validator/validator?uri="
				+ URLEncoder.encode(this.curUrl)
				+ "&profile=none&usermedium=all&warning=1&vextwarning=&lang=en";
		}
		else if (this.curType == "xml")
		{
			if (this.isRss == false)
			{
				validatorUrl = "http://validator.w3.org/check?uri="
					+ URLEncoder.encode(this.curUrl)
					+ "&charset=%28detect+automatically%29&doctype=Inline&group=0";
			}
			else
			{
				validatorUrl = "http://feedvalidator.org/check.cgi?url="
					+ URLEncoder.encode(this.curUrl);
			}
		}

		if (!validatorUrl.equals(""))
		{
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(validatorUrl));
			startActivity(intent);
		}
		else
		{
			Toast.makeText(this,
					getResources().getString(R.string.err_no_validator),
					Toast.LENGTH_LONG).show();
		}
	}

	protected void onMenuCheckLinks()
	{
		// Opens an online link checker for the current URL in another app.
		String validatorUrl = "https://validator.w3.org/checklink?uri="
			+ URLEncoder.encode(this.curUrl);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(validatorUrl));
		startActivity(intent);
	}

	protected void onMenuReadme()
	{
		Builder builder = new AlertDialog.Builder(ViewSourceActivity.this);
		builder.setTitle(getString(R.string.app_name));
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setNeutralButton(getString(R.string.btn_rate),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=com.nordavo.viewsource")));
					}
				});
		builder.setPositiveButton(getString(R.string.btn_close), null);
		WebView wvReadme = new WebView(ViewSourceActivity.this);
		wvReadme.loadUrl("file:///android_asset/readme.html");
		builder.setView(wvReadme);
		builder.show();
	}

	protected void onMenuExit()
	{
		ViewSourceActivity.this.finish();
	}

	/**
	 * Created during construction on the main thread, so runnables posted to it from the worker
	 * thread in go run on the UI thread.
	 */
	final Handler handler = new Handler();
	/**
	 * Runs after loadUrl. A non-empty loadError shows the error dialog; otherwise the stored page
	 * is rendered. After an empty body, that means the previous page is rendered again.
	 */
	final Runnable updateRunnable = new Runnable()
											{
												@Override
												public void run()
												{
													if (!loadError.equals(""))
													{
														showErrorDlg(loadError);
													}
													else
													{
														updateViewer();
													}
												}
											};

	/**
	 * Returns true when the lowercased content type contains any listed type as a substring. For
	 * example, text/html; charset=UTF-8 matches text/html, and application/rss+xml matches
	 * application/rss.
	 */
	protected Boolean checkMime(String contentType, String[] mimes)
	{
		for (int i = 0; i < mimes.length; i++)
		{
			if (contentType.toLowerCase(Locale.ENGLISH).contains(mimes[i]))
			{
				return(true);
			}
		}

		return(false);
	}

	/**
	 * Written by loadUrl on the worker thread and read by updateRunnable on the main thread; an
	 * empty value means the load succeeded.
	 */
	private String loadError = "";

	/**
	 * Blocking fetch, run on the worker thread started by go. It normalizes the URL, sends a GET
	 * with the configured User-Agent, sorts the response by Content-Type and records all headers.
	 * On a 200 response with a known type, it reads the body into curHtml and the other page
	 * fields. Failures inside the request are turned into a message in loadError instead of
	 * escaping as exceptions.
	 */
	@SuppressLint("NewApi")
	protected void loadUrl(String url, Boolean addHistoryEntry,
			Boolean openUnknownExt)
	{
		// Cleared first, so an error from a previous load does not carry over.
		loadError = "";

		String fixedUrl = url.trim();
		if (!fixedUrl.startsWith("http://")
			&& !fixedUrl.startsWith("https://"))
		{
			fixedUrl = "http://" + fixedUrl;
		}

		// convert internationalized host names to ASCII
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
		{
			// Only the part between the scheme and the first slash, the host with any port, goes
			// through IDN.toASCII. A non-ASCII host name therefore becomes its ASCII form, while
			// the rest of the URL is kept as typed.
			int start = 0;
			if(fixedUrl.startsWith("http://"))
			{
				start = 7;
			}
			else if(fixedUrl.startsWith("https://")) 
			{
				start = 8;
			}
			String schemelessUrl = fixedUrl.substring(start);
			int p = schemelessUrl.indexOf("/");
			String path = p == -1 ? schemelessUrl : schemelessUrl.substring(0, p);
			String convertedPath = IDN.toASCII(path);
			fixedUrl = (start == 7 ? "http://" : "https://") + convertedPath + (p == -1 ? "" : schemelessUrl.substring(p));
		}
		
		String NL = System.getProperty("line.separator");
		BufferedReader bufIn = null;
		DefaultHttpClient httpclient = null;

		try
		{
			// Each call builds its own client, set to HTTP/1.1 with UTF-8 as the content charset.
			BasicHttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			httpclient = new DefaultHttpClient(params);

			HttpGet request = new HttpGet();
			request.setURI(new URI(fixedUrl));
			
			// The "default" setting sends the system http.agent property. A custom agent, when
			// enabled, replaces both the default and the chosen agent.
			if (!useCustomUserAgent)
			{
				request.setHeader(
								"User-Agent",
								userAgent.equals("default") ? System
										.getProperty("http.agent") : userAgent);
			}
			else
			{
				request.setHeader("User-Agent", customUserAgent);
			}

			HttpResponse res = httpclient.execute(request);

			int statusCode = res.getStatusLine().getStatusCode();
			Header[] headers = res.getHeaders("Content-Type");

			String urlType = "";
			Boolean urlIsRss = false;
			// The lists are checked in this order, so "text/plain", which is in both the html and
			// text lists, maps to html. With several Content-Type headers the last matching one
			// wins. A page is a feed when any header contains "rss"; isRss follows the shown page.
			for (int i = 0; i < headers.length; i++)
			{
				if (checkMime(headers[i].getValue(), htmlMimes))
				{
					urlType = "html";
				}
				else if (checkMime(headers[i].getValue(), cssMimes))
				{
					urlType = "css";
				}
				else if (checkMime(headers[i].getValue(), javascriptMimes))
				{
					urlType = "javascript";
				}
				else if (checkMime(headers[i].getValue(), xmlMimes))
				{
					urlType = "xml";
				}
				else if (checkMime(headers[i].getValue(), textMimes))
				{
					urlType = "html";
				}

				if (headers[i].getValue().toLowerCase(Locale.ENGLISH)
						.contains("rss"))
				{
					urlIsRss = true;
				}
			}

			// Headers are recorded for every response that arrives, whatever its status, so the
			// header dialog also helps explain failed loads.
			this.fullHeaders = "";
			Header[] reqHeaders = request.getAllHeaders();
			this.fullHeaders += "<h3>" + getString(R.string.request_headers)
				+ "</h3>";

			for (int i = 0; i < reqHeaders.length; ++i)
			{
				this.fullHeaders += "<b>"
					+ TextUtils.htmlEncode(String.valueOf(reqHeaders[i].getName()))
					+ "</b>: "
					+ TextUtils.htmlEncode(String.valueOf(reqHeaders[i].getValue()))
					+ "<br>";
			}

			Header[] resHeaders = res.getAllHeaders();
			this.fullHeaders += "<h3>" + getString(R.string.response_headers)
				+ "</h3>";

			for (int i = 0; i < resHeaders.length; ++i)
			{
				this.fullHeaders += "<b>"
					+ TextUtils.htmlEncode(String.valueOf(resHeaders[i].getName()))
					+ "</b>: "
					+ TextUtils.htmlEncode(String.valueOf(resHeaders[i].getValue()))
					+ "<br>";
			}

			// There are three outcomes. A known type with status 200 reads the body. Status 200
			// with an unknown type opens another app or reports a type error. Any other status
			// reports the code; for example, 404 followed by the read-error text and the URL.
			if (!urlType.equals("") && statusCode == HttpStatus.SC_OK)
			{
				bufIn = new BufferedReader(new InputStreamReader(res
						.getEntity().getContent()));
				StringBuilder stringBuilder = new StringBuilder("");
				String line;
				while ((line = bufIn.readLine()) != null)
				{
					// Lines are rejoined with the platform separator, so the stored text always
					// ends with one and the original line endings are replaced.
					stringBuilder.append(line + NL);
				}
				bufIn.close();

				String buf = stringBuilder.toString();

				// An empty body leaves all page fields and the history untouched.
				if (!buf.equals(""))
				{
					curUrl = fixedUrl;
					curType = urlType;
					isRss = urlIsRss;
					curHtml = buf;
					// Called only after curUrl and curHtml are set, because the title is read from
					// both.
					curTitle = getHtmlPageTitle();

					if (addHistoryEntry)
					{
						this.history.add(curUrl);
					}
				}
			}
			else
			if (statusCode == HttpStatus.SC_OK)
			{
				// Among the calls in this class, only links tapped in the rendered page pass true
				// here.
				if (openUnknownExt)
				{
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(fixedUrl));
					startActivity(intent);
				}
				else
				{
					loadError = getString(R.string.err_type);
				}
			}
			else
			{
				loadError = Integer.toString(statusCode)
					+ getString(R.string.err_read) + NL + NL + fixedUrl;
			}
		}
		catch (URISyntaxException e)
		{
			e.printStackTrace();
			loadError = getString(R.string.err_read) + NL + NL + fixedUrl;
		}
		catch (ClientProtocolException e)
		{
			e.printStackTrace();
			loadError = getString(R.string.err_read) + NL + NL + fixedUrl;
		}
		catch (SSLException e)
		{
			e.printStackTrace();
			loadError = getString(R.string.err_ssl) + NL + NL + e.getMessage()
				+ NL + NL + fixedUrl;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			loadError = getString(R.string.err_read) + NL + NL + fixedUrl;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			loadError = getString(R.string.err_read) + NL + NL + fixedUrl;
		}
		finally
		{
			try
			{
				if (bufIn != null)
				{
					bufIn.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			// Each load has its own client; closing its connections here frees them on every path.
			if (httpclient != null)
			{
				httpclient.getConnectionManager().shutdown();
			}
		}
	}

	/**
	 * Builds an HTML page that shows curHtml as text inside a pre element, and loads it into the
	 * WebView with the asset folder as base, so the highlighter files and relative links resolve
	 * there. Runs on the main thread.
	 */
	@SuppressLint("NewApi")
	protected void updateViewer()
	{
		if (pdLoading.isShowing() == false)
		{
			pdLoading.show();
		}

		wvSourceView.getSettings().setUseWideViewPort(false);
		wvSourceView.loadUrl("about:blank");

		// Dropping the first two hex digits removes the alpha byte and leaves RRGGBB: Color.BLACK
		// gives ff000000, then 000000.
		String bgColorHex = Integer.toHexString(bgColor);
		bgColorHex = bgColorHex.substring(2, bgColorHex.length());

		String textColorHex = Integer.toHexString(textColor);
		textColorHex = textColorHex.substring(2, textColorHex.length());

		String invBgColorHex = Integer.toHexString(invBgColor);
		invBgColorHex = invBgColorHex.substring(2, invBgColorHex.length());

		String buf = this.curHtml;
		if (this.makeClickable)
		{
			// The marker strings enclose the tags this method adds. They survive the escaping of
			// real angle brackets below and only then become < and >. The attribute token keeps
			// the href pass from matching the anchors made by earlier passes, and it becomes href
			// at the end.
			String replacePrefix = "(jjjsF";
			String replaceSuffix = "jjjsF)";
			String hrefToken = "KhgPj7bJ8";

			// URLs are wrapped first, then e-mail addresses, then src values, then href values;
			// each pass works on the output of the one before. A src or href value with a ':' or '&'
			// before its first '/', '?' or '#' names a scheme (javascript: too, also as an entity)
			// and stays text.
			String regex = "(?i)((http|ftp)+(s)?:\\/\\/[^<>'\"\\s]+)";
			// Every http, https, ftp or ftps URL in the text is wrapped in an anchor that links to
			// itself.
			buf = buf.replaceAll(regex, replacePrefix + "a " + hrefToken + "=\"$1\""
				+ replaceSuffix + "$1" + replacePrefix + "/a" + replaceSuffix);

			// Text shaped like an e-mail address is wrapped in a mailto anchor.
			regex = "(?i)(([_A-Za-z0-9-.]+)@([A-Za-z0-9]+)([A-Za-z0-9.]+))";
			buf = buf.replaceAll(regex, replacePrefix + "a " + hrefToken
				+ "=\"mailto:$1\"" + replaceSuffix + "$1" + replacePrefix
				+ "/a" + replaceSuffix);

			// The value of a relative src attribute is wrapped in an anchor, so it still reads as
			// text inside the tag and also becomes clickable.
			buf = buf
					.replaceAll("(?i) src=[\"']{1}(?![^\"'/?#]*[:&])([^\"'<>(]+)[\"']{1}",
							" src=\""
								+ replacePrefix
								+ "a "
								+ hrefToken
								+ "=\"$1\""
								+ replaceSuffix
								+ "$1"
								+ replacePrefix
								+ "/a" + replaceSuffix + "\"");
			// Example: <a href="/x"> ends up, after the escaping and restoring below, as &lt;a
			// href="<a href="/x">/x</a>"&gt;, so the tag reads as text while /x is a live link.
			// When tapped, /x resolves against the asset base and shouldOverrideUrlLoading maps it
			// back onto the current host.
			buf = buf.replaceAll("(?i) href=[\"'](?![^\"'/?#]*[:&])([^\"<>(]+)[\"']", " href=\""
				+ replacePrefix + "a href=\"$1\"" + replaceSuffix + "$1"
				+ replacePrefix + "/a" + replaceSuffix + "\"");

			buf = buf.replace(hrefToken, "href");
		}

		// All real angle brackets are escaped before the markers become tags, so only the
		// generated anchors act as markup.
		buf = buf.replace("<", "&lt;");
		buf = buf.replace(">", "&gt;");

		buf = buf.replace("(jjjsF", "<");
		buf = buf.replace("jjjsF)", ">");

		StringBuffer sb = new StringBuffer("<!DOCTYPE html><html><head>\n");
		sb.append("<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />\n");
		sb.append("<meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; user-scalable=yes\" />\n");

		// With the highlighter on, jQuery and the snippet plugin from the assets color the pre
		// element by curType, using the chosen theme and line-number setting.
		if (enableHighlighter)
		{
			sb.append("<script type=\"text/javascript\" src=\"jquery.js\"></script>\n");
			sb.append("<script type=\"text/javascript\" src=\"snippet.js\"></script>\n");
			sb.append("<link href=\"snippet.css\" rel=\"stylesheet\" type=\"text/css\" />\n");
			sb.append("<script type=\"text/javascript\">\n");
			sb.append("$(function() {\n");
			sb.append("$(\".code\").snippet(\"" + this.curType + "\",{style: \""
				+ highlightingTheme + "\", transparent: true, menu: false"
				+ ", showNum: " + (showLineNumbers ? "true" : "false") + "});\n");
			sb.append("});\n");
			sb.append("</script>\n");
		}

		sb.append("<style type=\"text/css\">\n");
		sb.append("pre {white-space: pre-wrap;"
			+ "\t white-space: -moz-pre-wrap;"
			+ " white-space: -pre-wrap;"
			+ " white-space: -o-pre-wrap;"
			+ " word-wrap: break-word;}\n");
		// Links use the inverted background color.
		sb.append("a {color: #" + invBgColorHex + "}\n");
		if (enableHighlighter)
		{
			sb.append(".snippet-wrap .snippet-num li{padding-left:0.2em;}\n");
			sb.append(
				".snippet-wrap .snippet-num {margin:1em 0 1em 1em; padding-left:2.5em;}\n");
		}
		// fontSize is a size in points, so the stored 12 gives "font-size:12pt".
		sb.append("body, .snippet-wrap .snippet-menu, .snippet-wrap .snippet-hide {font-size:"
			+ String.valueOf(fontSize) + "pt}\n");
		sb.append("</style>\n");

		sb.append("</head>\n");
		sb.append("<body style=\"background-color: #" + bgColorHex + "; color: #"
			+ textColorHex);

		// The body margin is 0px when highlighting and 5px otherwise.
		if (enableHighlighter)
		{
			sb.append("; margin: 0px;\">\n");
		}
		else
		{
			sb.append("; margin: 5px;\">\n");
		}

		sb.append("<pre class=\"code\">" + buf + "</pre>\n");

		sb.append("</body>\n");
		sb.append("</html>\n");

		wvSourceView.getSettings().setUseWideViewPort(true);
		// Using the asset folder as base URL makes jquery.js, snippet.js and snippet.css load from
		// the app assets; about:blank is given as the history URL.
		wvSourceView.loadDataWithBaseURL("file:///android_asset/",
				sb.toString(), "text/html", "UTF-8", "about:blank");

		// Refreshes the menu so that the items toggled in onPrepareOptionsMenu follow the new
		// page. Older versions prepare the menu each time it opens.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			this.invalidateOptionsMenu();
		}
	}

	protected void showErrorDlg(String err)
	{
		// The progress dialog is dismissed here because no page will finish loading to close it.
		if (pdLoading.isShowing())
		{
			pdLoading.dismiss();
		}

		Builder builder = new AlertDialog.Builder(ViewSourceActivity.this);
		builder.setTitle(getString(R.string.app_name));
		builder.setIcon(android.R.drawable.ic_dialog_alert);

		TextView tv = new TextView(ViewSourceActivity.this);
		tv.setPadding(20, 20, 20, 20);
		tv.setText(err);
		builder.setView(tv);

		builder.setPositiveButton(getString(R.string.btn_ok),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// OK reopens the URL prompt, which lastUrl prefills with the URL that
						// failed.
						onMenuOpenUrl();
					}
				});

		builder.show();
	}

	/**
	 * Entry point for every load. It shows the progress dialog, runs loadUrl on a new thread and
	 * posts updateRunnable to the main thread, which keeps network work off the UI thread.
	 */
	public void go(final String url, final Boolean addToHistory,
			final Boolean openUnknownExt)
	{
		// Saved so that the URL prompt, including the retry after an error, offers this URL again.
		this.lastUrl = url;

		pdLoading.show();

		new Thread()
		{
			@Override
			public void run()
			{
				loadUrl(url, addToHistory, openUnknownExt);
				handler.post(updateRunnable);
			}
		}.start();
	}

	public void closeProgress()
	{
		pdLoading.dismiss();
	}

	/**
	 * Static, so it is shared by all instances. onResume re-renders the current page when it is
	 * true and then clears it.
	 */
	public static Boolean prefChanged = false;

	protected void showVersionInfo()
	{
		Builder builder = new AlertDialog.Builder(ViewSourceActivity.this);
		builder.setTitle(getString(R.string.app_name));
		builder.setIcon(android.R.drawable.ic_dialog_info);

		builder.setPositiveButton(getString(R.string.btn_close),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The same dispatch as in onCreate, run only once the changelog is closed.
						Intent intent = getIntent();
						if (intent.hasExtra("bmurl"))
						{
							go(intent.getStringExtra("bmurl"), true, false);
						}
						else if (intent.getAction().equals(
								"android.intent.action.SEND"))
						{
							go(intent.getStringExtra(Intent.EXTRA_TEXT), true,
									false);
						}
						else if (intent.getAction().equals(
								"android.intent.action.VIEW"))
						{
							go(intent.getDataString(), true, false);
						}
						else
						{
							onMenuOpenUrl();
						}
					}
				});

		WebView wvInfo = new WebView(ViewSourceActivity.this);
		wvInfo.loadUrl("file:///android_asset/changelog.html");
		builder.setView(wvInfo);
		builder.show();
	}

	/**
	 * Returns the text of the first title element in curHtml; failing that, the last segment of
	 * curUrl; failing that, the untitled string. Example: "<title>\n  My  Page\n</title>" gives
	 * "My Page". With no title, a URL ending in /a/page.html gives page.html, and one ending in /
	 * gives an empty segment and so the untitled string.
	 */
	private String getHtmlPageTitle()
	{
		String res = curUrl.substring(curUrl.lastIndexOf('/') + 1);
		Pattern pattern;
		// Reluctant with DOTALL, so the match is the first title element, across lines. Runs of
		// whitespace and angle brackets then collapse to single spaces.
		pattern = Pattern.compile("\\<title>(.*?)\\</title>",
				Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(curHtml);
		if (matcher.find())
		{
			res = matcher.group(1);
			res = res.replaceAll("[\\s\\<>]+", " ");
			res = res.trim();
		}

		if (res.equals(""))
		{
			res = getString(R.string.untitled);
		}

		return(res);
	}

	/**
	 * Rounds to the nearest pixel: 5 dp at density 1.5 gives 7.5 + 0.5 = 8 px, and at density 2.0
	 * gives 10.5, truncated to 10 px.
	 */
	private int dpToPx(int size)
	{
		int realSize = (int) (size
			* this.getResources().getDisplayMetrics().density + 0.5f);
		return(realSize);
	}
}
