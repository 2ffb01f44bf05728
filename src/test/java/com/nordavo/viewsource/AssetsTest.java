/*
 * Opens and closes every asset the app is expected to load. It also opens one minified
 * highlight.js stylesheet for each theme value listed in highlighting_theme_values. A missing file
 * fails the test with the exception from AssetManager.open.
 */
package com.nordavo.viewsource;

import android.content.res.AssetManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AssetsTest extends ViewerHarness {
    @Test
    public void packedAssetsHoldEveryFileTheAppLoads() throws Exception {
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        for (String name : new String[] { "changelog.html", "readme.html", "jquery.js", "snippet.js", "snippet.css", "highlightjs/highlight.min.js" }) {
            assets.open(name).close();
        }
        for (String theme : RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.highlighting_theme_values)) {
            assets.open("highlightjs/styles/" + theme + ".min.css").close();
        }
    }
}
