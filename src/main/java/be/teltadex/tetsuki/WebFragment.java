/*
 * Hosts a WebView that loads a page and intercepts links ending in .sgf or .ugi (all lower or all
 * upper case), downloading and parsing the file instead of displaying it. A file carrying observe
 * hints leads to a live game, either on its given host or through the main server's player
 * observation. Any other file opens as a document. While the fragment is resumed it shows the main
 * action bar's back button, wired to the WebView's history, and sets the title; onPause hides the
 * button again.
 */
package be.teltadex.tetsuki;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

public class WebFragment extends Fragment {
	private String url;
	private int titleID;
	
	public WebFragment(int titleID,String url)
	{
		this.url=url;
		this.titleID=titleID;
	}
	
	/**
	 * Reloads only when the address actually changes; a null current url always loads. It needs
	 * the view to exist, since getWebView returns the fragment's root view.
	 */
	public void loadUrl(String newUrl)
	{
		if (url==null || !url.equals(newUrl)) {
			url=newUrl;
			getWebView().loadUrl(url);
		}
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup parent,Bundle savedInstanceState) {
		WebView wv=(WebView)inflater.inflate(R.layout.weblayout,parent,false);
		wv.loadUrl(url);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setDomStorageEnabled(true);
		wv.setWebViewClient(new WebViewClient() {
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			    Toast.makeText(getActivity(), "WebView Error: " + description, Toast.LENGTH_SHORT).show();
			}

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	// Mixed-case endings such as ".Sgf" are not matched and load normally in the
            	// WebView.
            	if (url.endsWith(".sgf") || url.endsWith(".ugi") || 
            		url.endsWith(".SGF") || url.endsWith(".UGI")) {
            		String filename=GameRecordActivity.downloadUri(Uri.parse(url),getActivity());
	            	SGFLoader loader=new SGFLoader();
	            	Game g=loader.newGame(filename);
	            	ObserveHints hints=loader.getObserveHints();
	            	if (hints!=null)
	            	{
	            		// Hints naming a host go straight to that server's game; otherwise the
	            		// player is observed on the main server until the game can be found.
	            		if (hints.hasHost())
	            			Main.getDispatcher().goToGameOnServer(hints);
	            		else {
	            			Server s=Main.getMainServer();
	            			s.addObserveHints(hints);
	            			Messenger m = s.observePlayer(hints.getPlayerID());
	            			m.addListener(new ObservePlayerForLiveGameListener(hints.getPlayerID()));
	            			// Notifying at once gives the listener an immediate first try instead
	            			// of waiting for the next server update.
	            			m.notifyListeners();
	            		}
	            	}
	            	else
	            	{
	            		Document d=new Document(g,false);
		            	Main.getDispatcher().goToDocument(d);
	            	}
            		// Returning true keeps the WebView from loading the file itself; any other
            		// link returns false and loads in the page as usual.
            		return true;
            	}
            	return false;
            }});
		return wv;
	}
	
	@Override public void onResume()
	{
		final ImageButton backButton=(ImageButton)Main.getMainActionBar().findViewById(R.id.main_back);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new OnClickListener() {@Override public void onClick(View v) { getWebView().goBack(); }});
		((TextView)Main.getMainActionBar().findViewById(R.id.main_title)).setText(titleID);
		super.onResume();
	}
	
	@Override public void onPause()
	{
		super.onPause();
		ImageButton backButton=(ImageButton)Main.getMainActionBar().findViewById(R.id.main_back);
		// GONE rather than INVISIBLE, so the action bar reclaims the button's space while other
		// screens show.
		backButton.setVisibility(View.GONE);
	}
	
	private WebView getWebView()
	{
		// The inflated layout's root is the WebView itself, so this cast holds only between
		// onCreateView and the view's destruction.
		return (WebView)getView();
	}
	
	/**
	 * Listener on the main server's player observation; it stays registered until the dispatcher
	 * manages to open the player's game.
	 */
	class ObservePlayerForLiveGameListener extends Listener
	{
		private String player;
		
		public ObservePlayerForLiveGameListener(String player)
		{
			this.player=player;
		}
		
		// come back later if not yet found
		@Override public boolean Do() { return !Main.getDispatcher().goToPlayer(player,true); }
	}
}
