/*
 * Background task that logs in to the member site with a form POST and works out a URL for a
 * signed-in page. The UI thread then opens that URL in a WebFragment. The factories choose one of
 * two modes. A page name reads a session key out of the login response, and a player name reads a
 * redirect target out of the profile response. A progress dialog is shown from onPreExecute until
 * onPostExecute. Every failure ends as a null URL, and nothing is loaded.
 */
package be.teltadex.tetsuki;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

class LoadMemberPageTask extends AsyncTask<Void, Void, String> {
    /**
     * Each page factory sets only page, so doInBackground takes the member-page branch.
     * makeForPlayerPage sets only player and takes the profile branch.
     */
    public static LoadMemberPageTask makeForMyGames(Context ctxt, WebFragment responder, String logon, String password) {
        return new LoadMemberPageTask(ctxt, responder, logon, password, "SearchResult", null);
    }

    public static LoadMemberPageTask makeForMyProgress(Context ctxt, WebFragment responder, String logon, String password) {
        return new LoadMemberPageTask(ctxt, responder, logon, password, "Karte", null);
    }

    public static LoadMemberPageTask makeForDailyProblem(Context ctxt, WebFragment responder, String logon, String password) {
        return new LoadMemberPageTask(ctxt, responder, logon, password, "Daily", null);
    }

    public static LoadMemberPageTask makeForPlayerPage(Context ctxt, WebFragment responder, String logon, String password, String player) {
        return new LoadMemberPageTask(ctxt, responder, logon, password, null, player);
    }

    /**
     * Created in onPreExecute and cancelled in onPostExecute. Both run on the UI thread around
     * doInBackground.
     */
    ProgressDialog dialog;
    private WebFragment webFragment;
    private Context context;
    private String logon;
    private String password;
    private String page;
    private String player;

    private LoadMemberPageTask(Context ctxt, WebFragment responder, String logon, String password, String page, String player) {
        webFragment = responder;
        context = ctxt;
        this.logon = logon;
        this.password = password;
        this.page = page;
        this.player = player;
    }

    @Override
    protected void onPreExecute() {
        // An indeterminate spinner using the connecting string. It stays up until onPostExecute
        // cancels it.
        dialog = ProgressDialog.show(context, null, context.getString(R.string.connecting), true);
    }

    @Override
    protected void onPostExecute(String url) {
        // A null URL means the login, the parsing or the request failed. The fragment then keeps
        // its current content.
        dialog.cancel();
        if (url != null) webFragment.loadUrl(url);
    }

    @Override
    protected String doInBackground(Void... arg0) {
        try {
            if ( page != null ) { // member page: extract the eggkey from the response
                HttpURLConnection connection = (HttpURLConnection) new URL("https://my.pandanet.co.jp/cgi-bin/cgi.exe?PG").openConnection();
                connection.setRequestMethod("POST");
                // Redirects are not followed, so the body of the login response itself is read and
                // searched for the key.
                connection.setInstanceFollowRedirects(false);
                connection.setDoOutput(true);
                // The page name goes into the body unencoded. Only the user id and the password
                // are URL-encoded.
                String body = "_PageKey=MH&pg=" + page + "&membno=TetsukiSerialMembNo&userid=" + URLEncoder.encode(logon, "UTF-8")
                        + "&password=" + URLEncoder.encode(password, "UTF-8");

                connection.getOutputStream().write(body.getBytes("UTF-8"));
                BufferedReader responseReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                while ((line = responseReader.readLine()) != null) {
                    // Takes the first line containing "eggkey=" and keeps the text after it up to
                    // the next double quote. For example, a line ending in eggkey=ab12"> gives
                    // ab12. That value is joined to the page name to build the URL.
                    int p = line.indexOf("eggkey=");
                    if (p < 0) continue;
                    line = line.substring(p + 7);
                    line = line.substring(0, line.indexOf("\""));
                    String url = "https://my.pandanet.co.jp/cgi-bin/cgi.exe?MHpg=" + page + "&eggkey=" + line;
                    connection.disconnect();
                    return url;
                }
                // The response held no key, so the method falls through to return null.
                connection.disconnect();
            } else if ( player != null ) { // player profile: extract the redirect URL from the response
                String data = String.format("UserID=%s&Password=%s&MembNo=TetsukiSerialMembNo&page=profile&param=%s"
                        , URLEncoder.encode(logon, "UTF-8")
                        , URLEncoder.encode(password, "UTF-8")
                        , URLEncoder.encode("id="+player, "UTF-8")
                        );
                byte[] utf8data = data.getBytes(StandardCharsets.UTF_8);
                int postDataLength = utf8data.length;

                HttpURLConnection conn= (HttpURLConnection) new URL( "https://my.pandanet.co.jp/cgi-bin/cgi.exe?MH").openConnection();
                conn.setDoOutput( true );
                conn.setInstanceFollowRedirects(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("charset", "utf-8");
                // The length is the UTF-8 byte count of the body, not its character count.
                conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                conn.setUseCaches(false);
                new DataOutputStream(conn.getOutputStream()).write(utf8data);
                // Only a 200 response is parsed. Since redirects are not followed, other status
                // codes fall through to null.
                if (conn.getResponseCode() == 200) {
                    BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream()), "utf-8"));
                    String line;
                    StringBuilder page = new StringBuilder();
                    while ((line = br.readLine()) != null) {
                        page.append(line + '\n');
                    }
                    br.close();
                    String s = page.toString();
                    int pos = s.indexOf("URL=")+4;
                    String url = s.substring(pos);
                    return url.substring(0, url.indexOf("\">"));
                }
            }
        } catch (Throwable ex) {
        }
        return null;
    }
}
