/*
 * Robolectric tests of the home list with the server port closed. On start the list shows every
 * row and the header reads disconnected. Each web row loads its URL into a WebView in the main
 * content, while the website row starts a browser view intent instead.
 */
package be.teltadex.tetsuki;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Ends the Main each test started, so the next test's start does not meet it.
     */
    @After
    public void finish() {
        AppTest.finish();
    }

    @Test
    public void startShowsTheRowsAndTheDisconnectedHeader() {
        Main main = AppTest.startMain(AppTest.CLOSED_PORT);
        ListView list = main.findViewById(R.id.homelist);
        assertEquals(HomeFragment.ROWS, list.getAdapter().getCount());
        // Nothing listens on the port, so the connection fails; the main server reports 1 and the
        // header reads disconnected.
        assertEquals(1, Main.getMainServer().getErrorState());
        assertEquals(main.getString(R.string.disconnected), ((TextView) main.findViewById(R.id.home_title)).getText().toString());
    }

    @Test
    public void webRowsOpenTheirPagesAndTheWebsiteRowTheBrowser() {
        Main main = AppTest.startMain(AppTest.CLOSED_PORT);
        ListView list = main.findViewById(R.id.homelist);
        int[][] rows = {{HomeFragment.NEWS, R.string._news_url}, {HomeFragment.INTRODUCTION, R.string._introduction_url},
                {HomeFragment.HELP, R.string._online_help_url}, {HomeFragment.DIARIES, R.string._women_url}};
        for (int[] row : rows) {
            list.performItemClick(null, row[0], row[0]);
            AppTest.pump(500);
            // Each web row puts a fragment in main_content whose view is a WebView; its shadow
            // keeps the last URL loaded.
            WebView web = (WebView) main.getSupportFragmentManager().findFragmentById(R.id.main_content).getView();
            assertEquals(main.getString(row[1]), shadowOf(web).getLastLoadedUrl());
        }
        // The website row leaves the app: it starts a view intent with the site's URL instead of
        // loading a page.
        list.performItemClick(null, HomeFragment.WEBSITE, HomeFragment.WEBSITE);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(main.getString(R.string._tetsuki_url)), intent.getData());
    }
}
