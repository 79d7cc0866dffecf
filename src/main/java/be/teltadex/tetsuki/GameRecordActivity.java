/*
 * Shows one game record and lets the user step through it or edit it on the board. The Document
 * comes from one of two places: the static slot filled by setDocument before the activity starts,
 * or a URI in the launching intent. A URI is copied to a local file by downloadUri and parsed with
 * SGFLoader. If the loader also yields observe hints, waitAndObserveGame posts delayed runnables
 * that hand those hints to the main server or dispatcher. Board taps go through onGobanTapped,
 * which either advances a read-only record or plays, confirms, deletes and marks stones in an
 * editable one.
 */
package be.teltadex.tetsuki;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GameRecordActivity extends GameBaseActivity {

	/**
	 * Shared across instances and created lazily in waitAndObserveGame; Handler() binds to the
	 * looper of the thread that creates it, which is onCreate's thread.
	 */
	private static Handler sHandler = null;
	/**
	 * Set only when the opened SGF carries observe hints. It is cleared once the hints have been
	 * handed to the server or the dispatcher.
	 */
	ObserveHints observeHints = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The native library is loaded before any native-backed object (Game, Document, SGFLoader)
		// is created below.
		Main.loadJNI();
		super.onCreate(savedInstanceState);
		observeHints = null;
		
		Main.initApp(this, false);
		
	    Intent intent = getIntent();
	    Uri data = intent.getData();
	    if (data != null)
	    {
	    	// we open the single game that was provided in the intent
	    	sDocument = null;

			// Gives a local file path, or null when copying fails; a null path leaves sDocument
			// null.
			String path = downloadUri( data, this );

	     	if ( path != null )
	     	{
				SGFLoader loader = new SGFLoader();
				Game game = loader.newGame(path);
				// Hints are read after parsing, so a file can both show a game and schedule
				// observing.
				observeHints = loader.getObserveHints();
				if (observeHints != null)
					waitAndObserveGame();
				if (game != null)
					sDocument = new Document( game, false );
	     	}
	    }
	    // Takes whichever document was set, the caller's or the one just loaded. The static slot
	    // is then cleared so a later launch cannot pick up a stale document.
	    document = sDocument;
	    sDocument = null;
	    
	    // With neither a document nor hints there is nothing to show, so the activity closes at
	    // once.
	    if (document == null && observeHints == null)
	    {
	    	finish();
	    	return;
	    }

	    game = document.getGame();
	    updateGame( game );
	}
	
	public void onPause()
	{
		// Saving on every pause keeps edits made on this screen.
		if (document != null)
			document.save(true);
		super.onPause();
	}

	protected void onResume()
	{
		super.onResume();
		
		// show commentary help dialog if needed
		if (game != null && !Preferences.isMessageShown(2) && game.getNrOfMovesWithCommentedVariations(999) > 0)
		{
			new AlertDialog.Builder(this)
				.setTitle(R.string.commentary_help_title)
				.setMessage(R.string.commentary_help_message)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, null)
				.show();

			// Flag 2 is set and saved right away, so the commentary help appears only once, on the
			// first record that has commented variations.
			Preferences.setMessageShown(2);
			Preferences.save();
		}
	}
	
	/**
	 * The first runnable fires after 1000 ms. For hints without a host it connects the main server
	 * from preferences, registers the hints and observes the player. It then either starts Main
	 * when no dispatcher exists, or finishes this activity and notifies the new listener. Hints
	 * with a host are left set there, because the second runnable reads them at 2000 ms to ask the
	 * dispatcher to open the game on that server.
	 */
	private void waitAndObserveGame()
	{
		if (observeHints == null)
			return;
		if (sHandler == null)
			sHandler = new Handler();
		final Runnable showGameRunnable = new Runnable()
		{
			public void run()
			{
				Messenger messenger =  null;
				if (!observeHints.hasHost())
				{
					Server server = Main.getMainServer();
					server.connectFromPreferences(false);
					server.addObserveHints(observeHints);
					messenger = server.observePlayer(observeHints.getPlayerID());
					messenger.addListener(new ObservePlayerForLiveGameListener(observeHints.getPlayerID()));
					observeHints = null;
				}

				if (Main.getDispatcher() == null)
					startActivity(new Intent(GameRecordActivity.this, Main.class));
				else
				{
					finish();
					if (messenger != null)
						messenger.notifyListeners();
				}
			}
		};
		
		sHandler.postDelayed(showGameRunnable, 1000);
		
		if (observeHints.hasHost())
		{
			final Runnable goToGameRunnable = new Runnable()
			{
				public void run()
				{
					if (Main.getDispatcher() != null)
					{
						Main.getDispatcher().goToGameOnServer(observeHints);
					}
					observeHints = null;
				}
			};
			sHandler.postDelayed(goToGameRunnable, 2000);
		}
	}
	
	public int nrOfMovesToShowCommentMarks()
	{
		return 5;
	}
	
	/**
	 * Zoom is always on outside the total view. In the total view it is off for read-only
	 * documents and otherwise follows the user preference.
	 */
	public boolean isZoomEnabled()
	{
		GameView gameView = getGameView();
		if (!gameView.getTotalView())
			return true;

		Document document = getDocument();
		if (document != null && document.getReadOnly())
			return false;
		
		return Preferences.getZoom();
	}

	public boolean isReplayEnabled()
	{
		Document document = getDocument();
		return (document != null && document.getReadOnly()) ? true : false;
	}

	/**
	 * A tap acts only if it was zoomed or zoom is off. On a read-only record, the first such tap
	 * shows the view-mode help (flag 0) and later taps advance one move. On an editable record,
	 * turn 0 handles dead groups and dame, a tap on the last move offers to delete it, and a tap
	 * on another point plays or ghosts a stone. Whatever is not handled goes to the base class.
	 */
	protected void onGobanTapped(Position tapPos, final boolean zoomedTap)
	{
		if (checkCommentTap(tapPos, zoomedTap))
			return;
		
		final GameView gameView = getGameView();
		boolean done = false;
		
		if ((zoomedTap || !isZoomEnabled()) && game != null)
		{
			Document document = getDocument();
			if (document.getReadOnly())
			{
				if (!Preferences.isMessageShown(0))
				{
					new AlertDialog.Builder(this)
					.setTitle(R.string.view_mode_help_title)
					.setMessage(R.string.view_mode_help_message)
					.setCancelable(false)
					.setPositiveButton(R.string.ok, null)
					.show();
					Preferences.setMessageShown(0);
					done = true;
				}
				else
				{
					goForward(1, false, true);
					updateGame(game);
					done = true;
				}
			}
			else
			{
				if (game.getTurn() == 0)
				{
					if (game.getGoban().hasStone(tapPos))
					{
						// if dead group tapped: delete it
						if (!Preferences.moveConfirmation() || gameView.getGhostState(tapPos) == 0)
						{
							game.removeDeadGroup(tapPos);
						}
						else
						{
							Chain chain = new Chain(tapPos, game.getGoban());
							// Each slot is preallocated because Chain.getPosition fills a Position
							// it is given.
							Position[] toGhost = new Position[chain.size()];
							for (int i = 0; i < chain.size(); i++)
							{
								toGhost[i] = new Position(0, 0);
								chain.getPosition(i, toGhost[i]);
							}
							gameView.setGhostStones(toGhost, game.getGoban().getState(tapPos));
							return;
						}
					}
					else
					{
						// A tap on an empty point first clears any ghost stones; only a later tap
						// toggles dame.
						if (gameView.hasGhostStones())
						{
							gameView.setGhostStones(null, 0);
							return;
						}
						game.toggleDame(tapPos);
					}
					updateGame(game);
				}
				
				Position lastPos = new Position(0, 0);
				// The turn-0 branch falls through to here after updating, so a tap can also reach
				// the delete-last-move check.
				if (game.getCurrentMove(lastPos) && lastPos.equals(tapPos))
				// we tapped at the last move, ask if we should delete last move
				{
					// Counts the current move plus every move after it; for example, two later
					// moves make 3 and select the plural title.
					int movesToDelete = game.getNrOfMovesAfterCurrentMove(true) + 1;
					String title = (movesToDelete == 1) ?
						getString(R.string.delete_last_move) :
						String.format(getString(R.string.delete_n_moves), movesToDelete);
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(title);
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// Do nothing
						}
					});
					builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							game.deleteCurrentMove();
							updateGame(game);
						}
					});
					builder.show();
					return;
				}
				else if (game.getTurn() == 1 || game.getTurn() == -1)
				// we place a stone
				{
					boolean afterLastMove = game.isAfterLastMove();
					
					// Before the end of the record, tapping the next move's point or a variation's
					// point just moves into it, and no stone is played.
					if (!afterLastMove && game.forwardIntoVariation(tapPos, true))
					{
						// not after last move, switched to variation or next move
						updateGame(game);
						if (Preferences.getAutoZoom())
							zoomOutDelayed();
						done = true;
					}
					// if the stone needs confirmation
					else if (!Preferences.moveConfirmation() || gameView.getGhostState(tapPos) != 0 || game.getGoban().hasStone(tapPos))
					{
						if (game.play(tapPos, true, true))
						{
							gameView.setGhostStones(null, 0);
							updateGame(game);
							if (Preferences.getAutoZoom())
								zoomOutDelayed();
							// Playing before the end starts a variation; Cancel deletes that new
							// move again, while Continue keeps it.
							if (!afterLastMove)
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(this);
								builder.setTitle(R.string.make_variation);
								builder.setPositiveButton(R.string.continue_, null);
								builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										game.deleteCurrentMove();
										updateGame(game);
									}
								});
								builder.show();
							}
							done = true;
						}
					}
					else
					{
						// ask for confirmation
						gameView.setGhostStone(tapPos, game.getTurn());
						done = true;
					}
				}
			}
		}
		if (!done)
			super.onGobanTapped(tapPos, zoomedTap);
	}
	
	// Chooser interface
	public void chooseHandicap(int value)
	{
		if (game != null)
			game.handicap(value);
		updateGame(game);
	}
	
	public boolean isMyTurn()
	{
		// True only at the end of the record of a game that is not over.
		return game != null && !game.isOver() && game.isAfterLastMove();
	}
	
	public boolean canIResign()
	{
		return game != null && !game.isOver();
	}
		
	// respond to toolbar buttons
	public void onPassTapped()
	{
		if (game != null)
			game.pass (false);
		updateGame( game );
	}

	public void onResignTapped()
	{
		if (game != null)
			game.resign (game.getTurn (), false, false);
		updateGame( game );
	}

	public void onDoneTapped()
	{
		if (game != null)
		{
			// The score is shown only after done has been recorded and the board updated.
			game.done (true, true);
			updateGame( game );
			showScore();
		}
	}

	public void onReportTapped()
	{
	}

	/**
	 * Winds to the end, then steps back one move to test whether that earlier position is in
	 * scoring. After stepping forward again, if it was, the last move is deleted so the game
	 * returns to that scoring position.
	 */
	public void onRecountTapped()
	{
		if (game == null)
			return;
		
		game.WindToEnd();
		game.Wind(-1, true);
		boolean undoDone = game.isScoring();
		game.Wind(1,  false);
		if (undoDone)
			game.deleteCurrentMove();
		updateGame( game );
	}

	// filename for attachments
	public String attachmentFileName()
	{
		// Requires a document; attachment names use the document's name.
		return document.getName();
	}
	
	public boolean canReport()
	{
		return false;
	}
	
	public boolean canSpeak()
	{
		return false;
	}
	public void speak(final String textToSpeach)
	{
	}
	
	public boolean isChatEnabled()
	{
		return false;
	}
	
	public boolean canSaveCopyToArchive()
	{
		return false;
	}
	
	// game and document
	Document document = null;
	public Document getDocument() { return document; }

	/**
	 * Static handoff slot; onCreate consumes and clears it.
	 */
	static Document sDocument = null;
	// set the document before calling startActivity, it is not stored, just as a workaround to exchange it
	public static void setDocument(Document document)
	{
		sDocument = document;
	}
	
	/**
	 * A URI without a host is taken as a local path and returned as is. Content and file URIs are
	 * read through the ContentResolver; anything else is fetched with an HTTP GET. The data is
	 * copied into the app-private Temp directory, named after the last path segment, so a later
	 * download with the same name overwrites it. Any Throwable, including a missing last segment,
	 * returns null.
	 */
	public static String downloadUri(Uri data, Activity activity )
	{
		String path = null;
		try
		{
			String host = data.getHost();
			if (host == null || host == "")
				return data.getPath();

			InputStream inputStream;
			if (data.getScheme().equals( "content" ) ||
					data.getScheme().equals( "file" ))
			{
		        inputStream = activity.getContentResolver().openInputStream( data );
			}
			else
			{
				URL url = new URL( data.toString() );
			    HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			    connection.setRequestProperty("User-Agent","Mozilla/5.0 ( compatible ) ");
			    connection.setRequestProperty("Accept","*/*");
			    connection.setRequestMethod("GET");
			    connection.connect();

			    inputStream = connection.getInputStream();
			}
		    
		    byte[] buf = new byte[1024];
		    int len;

	     	File cache = activity.getDir( "Temp", Context.MODE_PRIVATE );
		    File tempFile = new File ( cache, new File( data.getLastPathSegment() ).getName() );
		    // Rejects a name whose canonical parent is not the Temp directory itself, so the copy
		    // cannot land outside it.
		    if (!cache.getCanonicalFile().equals( tempFile.getCanonicalFile().getParentFile() ))
		    {
		    	inputStream.close();
		    	return null;
		    }
		    FileOutputStream outputFile = new FileOutputStream( tempFile );
		    path = tempFile.getPath();

		    // Copies until read returns -1 at end of stream.
		    while ((len = inputStream.read( buf )) > 0)
		    	outputFile.write( buf, 0, len );
		    outputFile.close();
		    inputStream.close();
		}
		catch (Throwable e)
		{
			path = null;
		}
		
		return path;		
	}
}
