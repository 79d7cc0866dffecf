/*
 * Runs the app's main screen: a home panel of menu entries plus one content fragment, which sits
 * to its right on tablets or takes the whole screen on phones. It is also the Dispatcher that the
 * rest of the app calls to move between screens. initApp does the one-time process setup:
 * preferences, localized strings, the main Server, the invitations collector and sounds. Static
 * helpers reach the live activity through sInstance, so most of them need a Main to exist. A
 * connection listener on the server starts or stops a 30-second ping cycle, and the cycle runs
 * only while the error state is 0.
 */
package be.teltadex.tetsuki;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.transition.TransitionManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;

public class Main extends TetsukiActivity implements Dispatcher
  {
    /* the main server */
    private static Server sMainServer = null;

    /**
     * Not created here: onCreate looks it up from the inflated layout, so both layouts must
     * contain R.id.home.
     */
    private HomeFragment homeFragment;
    /**
     * Created on first use by goToGameList and reused after that, like archiveFragment.
     */
    private ObserveFragment observeFragment;
    private ArchiveFragment archiveFragment;
    private PlayersListAndDetailsFragment playersFragment;

    /**
     * Static and built in initApp with the invitations collector. It is shared by every Main
     * instance until initApp runs again after onDestroy.
     */
    private static PlayFragment playFragment;

    /* listener to update the home screen when the number of online friends changes */
    static private Runnable friendListener = new Runnable()
    {
      // The listener is static and can fire when no activity exists, so it checks sInstance first.
      public void run()
      {
        if (sInstance!=null)
          sInstance.homeFragment.update(true);
      }
    };

    private static InvitationsCollector invitationsCollector;

    /**
     * Set in onCreate before anything calls isTablet, and cleared in onDestroy only if no newer
     * Main has replaced it.
     */
    private static Main sInstance = null;
    /**
     * Last unread count the badge listener saw. The sound and toast fire only when the count
     * grows: 2 to 3 plays them, 3 to 1 does not.
     */
    private int previousUnreadItems = 0;
    /**
     * Kept in fields rather than captured, so the delayed runnable in goToPlayer uses the most
     * recent request if goToPlayer is called twice quickly.
     */
    private String playerToGoTo = null;
    private boolean openGameOfPlayer = false;

    private Fragment contentFragment = null; // the fragment currently displayed on the right (or on whole screen for phones)

    /**
     * Swaps the content fragment only when it changes, then always recomputes which panels show
     * and how the home panel is laid out. Calling it with the current fragment, as
     * onConfigurationChanged does, only reapplies the layout.
     */
    public void setContentFragment(Fragment contentFragment)
    {
      if (contentFragment!=this.contentFragment)
      {
        // Tablets animate the split view itself; phones use slide animations on the transaction
        // instead.
        boolean animate=isTablet() && contentFragment!=null;
        if (animate)
          TransitionManager.beginDelayedTransition((ViewGroup)findViewById(R.id.main_splitview));

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        if (!isTablet())
          ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);

        if (contentFragment!=null)
        {
          // Replace when a fragment is already shown, add when the container is empty.
          if (this.contentFragment!=null)
            ft.replace(R.id.main_content, contentFragment);
          else
            ft.add(R.id.main_content, contentFragment);
        }
        else
        {
          // The new fragment is null and differs from the old one, so the old one is non-null
          // here.
          ft.remove(this.contentFragment);
          ((TextView)getMainActionBar().findViewById(R.id.main_title)).setText(R.string.pandanet);
        }

        ft.commit();
        // The field records the requested fragment right away, although commit applies the
        // transaction later.
        this.contentFragment = contentFragment;
      }

      boolean firstPanelVisible = true;
      findViewById(R.id.main_content_parent).setVisibility(contentFragment==null?View.GONE:View.VISIBLE);
      // Phones show only one panel at a time, so any content hides the home panel; tablets keep
      // both.
      if (!isTablet() && this.contentFragment!=null)
        firstPanelVisible = false;

      findViewById(R.id.home_parent).setVisibility(firstPanelVisible?View.VISIBLE:View.GONE);
      if (firstPanelVisible)
      {
        boolean showLogout=contentFragment==null && isTablet();
        // The home labels shrink beside content on narrow screens. For example, at 1000 dp with
        // content shown, small text is on and medium text is off.
        boolean showSmallText=contentFragment==null || (getScreenWidthInDP() > 900);
        boolean showMediumText= contentFragment==null || (getScreenWidthInDP() > 1500);

        homeFragment.setLayout(showLogout, true, showSmallText, showMediumText);

        // set width
        View ll = findViewById(R.id.home_parent);
        // With no content the home panel fills the width. Otherwise it wraps its own content, and
        // weight 0 gives it none of the spare space.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((contentFragment==null)?LinearLayout.LayoutParams.MATCH_PARENT:LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.weight = 0;
        ll.setLayoutParams(params);
      }
    }

    private static boolean jniLoaded = false;

    /**
     * Idempotent, because both onCreate and initApp call it.
     */
    static void loadJNI()
    {
      if (!jniLoaded)
      {
        System.loadLibrary("tetsuki");
        jniLoaded = true;
      }
    }

    /**
     * Null until initApp has run.
     */
    static Server getMainServer()
    {
      return sMainServer;
    }

    /**
     * onDestroy resets this, so the next onCreate runs initApp again and builds a new Server.
     */
    private static boolean appInitialized = false;
    /**
     * The native library is loaded before any other setup step. Calls made before the first Main
     * exists see isTablet as false, because the screen size cannot be measured without sInstance.
     */
    static void initApp(Activity activity, boolean doAutoconnect)
    {
      if (appInitialized)
        return;
      appInitialized = true;

      loadJNI();

      // A resource flag equal to "1" makes Japanese rank defaults the default.
      boolean japaneseRanks=activity.getString(R.string._USE_JAPANESE_DEFAULTS_).equals("1");
      // Preferences live in a file named "Preferences" inside the app-private "Settings"
      // directory.
      File f = new File(activity.getDir("Settings", Context.MODE_PRIVATE), "Preferences");
      Preferences.init(japaneseRanks, Build.MODEL, f.getAbsolutePath());
      // Phones always get zoom turned on.
      if (!isTablet())
        Preferences.setZoom(true);

      if (Preferences.japaneseRanking())
        Player.setShodanRank(-2);

      String archivePath = activity.getDir("Archive", Context.MODE_PRIVATE).getAbsolutePath();
      Document.setGamesPath(archivePath);

      // set localized strings
      GameSettings.setLocalizedKomiStrings(
        activity.getString(R.string.no_komi),
        activity.getString(R.string.one_point),
        activity.getString(R.string.minus_one_point),
        activity.getString(R.string.half_point),
        activity.getString(R.string.minus_half_point),
        activity.getString(R.string.minus_n_points),
        activity.getString(R.string.minus_n_half_points));
      Player.setLocalizedRanks(activity.getString(R.string.beginner),
        activity.getString(R.string.n_kyu),
        activity.getString(R.string.bc),
        activity.getString(R.string.beginner_class),
        activity.getString(R.string.pro_suffix),
        activity.getString(R.string.pro),
        activity.getString(R.string.professional),
        activity.getString(R.string.plus));
      Player.setLocalizedDanRank(1, activity.getString(R.string.one_dan));
      Player.setLocalizedDanRank(2, activity.getString(R.string.two_dan));
      Player.setLocalizedDanRank(3, activity.getString(R.string.three_dan));
      Player.setLocalizedDanRank(4, activity.getString(R.string.four_dan));
      Player.setLocalizedDanRank(5, activity.getString(R.string.five_dan));
      Player.setLocalizedDanRank(6, activity.getString(R.string.six_dan));
      Player.setLocalizedDanRank(7, activity.getString(R.string.seven_dan));
      Player.setLocalizedDanRank(8, activity.getString(R.string.eight_dan));
      Player.setLocalizedDanRank(9, activity.getString(R.string.nine_dan));
      Player.setLocalizedDanRank(10, activity.getString(R.string.ten_dan));

      sMainServer = new Server(false);
      if (doAutoconnect)
        Main.sMainServer.connectFromPreferences(false);
      // This listener is the only path that starts or stops the ping cycle, through
      // connectionChanged on the current instance.
      sMainServer.observeError().addListener(connectionListener);
      invitationsCollector = new InvitationsCollector(sMainServer);

      playFragment = new PlayFragment(invitationsCollector);

      // After 15 minutes (900000 ms) in the background, the runnable disconnects if the connection
      // is healthy. It then exits the process in every case, connected or not.
      TetsukiActivity.setOnBackgroundListener(new Runnable()
      {
        @Override
        public void run()
        {
          if (sMainServer.getErrorState()==0)
            sMainServer.disconnect(false);
          System.exit(0);
        }
      }, 15*60000); // disconnect after 15 minutes running in the background

      SoundManager.initSounds(activity, true);
      // Each sound is registered by its raw resource id, and later played by that same id, as with
      // R.raw.plop.
      int sounds[]={R.raw.gong,R.raw.pickup1,R.raw.pickup2,R.raw.pickup3,
                    R.raw.place1,R.raw.place2,R.raw.place3,R.raw.plop,
                    R.raw.putback1,R.raw.putback2,R.raw.tiktak,R.raw.whistledown};
      for (int s: sounds)
        SoundManager.addSound(s);

      // The lax policy permits disk and network access on the calling thread.
      StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
    }

    /**
     * Only tablets may rotate; onCreate locks everything else to portrait.
     */
    public static boolean screenIsFitForLandscape()
    {
      return isTablet();
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
      // Must come before initApp and setContentView: isTablet measures the screen through
      // sInstance and returns false while it is null.
      sInstance = this;
      loadJNI();

      super.onCreate(savedInstanceState);

      initApp(this, true);

      if (!screenIsFitForLandscape())
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      // Window features have to be requested before setContentView.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(isTablet()?R.layout.applicationlayouttablet:R.layout.applicationlayoutphone);

      homeFragment = (HomeFragment)getSupportFragmentManager().findFragmentById(R.id.home);

      // On any invitation change this refreshes the home panel and the unread badge, and signals
      // growth of the unread count.
      invitationsCollector.changeMessenger.addListener(new Listener()
      {
        @Override
        public boolean Do()
        {
          homeFragment.update(true);

          TextView button_badge = (TextView)findViewById(R.id.home_button_badge);
          // The badge view may be missing from a layout, so all badge work is skipped then.
          if (button_badge!=null)
          {
            int nUnread = Main.GetInvitationsCollector().GetNrOfUnreadItems();
            button_badge.setVisibility(nUnread==0?View.INVISIBLE:View.VISIBLE);
            if (nUnread>0)
              button_badge.setText(String.valueOf(nUnread));
            if (nUnread>previousUnreadItems)
            {
              SoundManager.playSound(R.raw.plop, false);
              // Selection 1 is the invitations screen, so the toast is left out while the user is
              // already looking at it.
              if (homeFragment.getSelection()!=1)
              {
                final String message=String.format(getString(R.string.n_new_invitations), Main.GetInvitationsCollector().GetNrOfUnreadItems());
                Toast toast= Toast.makeText(Main.this, message, Toast.LENGTH_SHORT);
                toast.show();
              }
            }
            previousUnreadItems = nUnread;
          }

          return true;
        }
      });
      // The app starts on home, with no selection and no content.
      homeFragment.setSelection(-1);
      setContentFragment(null);

      findViewById(R.id.home_button).setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          goToHome();
        }
      });

      // A new players fragment is made for each Main. Its friend counter drives friendListener,
      // which refreshes the home panel.
      playersFragment = new PlayersListAndDetailsFragment();
      playersFragment.getAdapter().setOnlineFriendCounterListener(friendListener);

      GamePlayActivity.init();
    }

    @Override
    public void onDestroy()
    {
      // Teardown order: stop listening, cancel pings, save preferences, disconnect, then clear the
      // instance and the init flag so a later onCreate sets everything up again.
      sMainServer.observeError().removeListener(connectionListener);
      pingHandler.removeCallbacks(pingRunnable);
      Preferences.save();
      sMainServer.disconnect(true); // safety measure: disconnect on exit
      super.onDestroy();
      if (this==sInstance)
        sInstance=null;
      appInitialized = false;
    }

    @Override
    public void onBackPressed()
    {
      // The shown content first gets to pop its own child back stack. Only when that is empty does
      // back close the content and return to home.
      if (contentFragment!=null)
      {
        if (!contentFragment.getChildFragmentManager().popBackStackImmediate())
        {
          setContentFragment(null);
          homeFragment.setSelection(-1);
        }
      }
      else
      {
        // While connected, back asks before quitting. Otherwise it falls through to the default
        // behavior.
        if (sMainServer.getErrorState()==0) // normally connected
        {
          AlertDialog.Builder builder = new AlertDialog.Builder(sInstance);
          builder.setTitle(R.string.sure_quit);
          builder.setMessage(R.string.quit_message);
          builder.setCancelable(false);
          builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              dialog.dismiss();
            }
          });

          builder.setPositiveButton(R.string.quit_and_logoff, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              dialog.dismiss();
              // finish leads to onDestroy, which saves preferences and disconnects.
              sInstance.finish();
            }
          });
          builder.show();
        }
        else
          super.onBackPressed();
      }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
      super.onConfigurationChanged(newConfig);
      // Reapplies panel visibility and width thresholds for the new screen shape without starting
      // a fragment transaction.
      setContentFragment(contentFragment);
    }

    /**
     * Returns null when no Main exists.
     */
    public static Dispatcher getDispatcher()
    {
      return sInstance;
    }

    @Override
    public void goToHome()
    {
      homeFragment.setSelection(-1);
      setContentFragment(null);
    }

    @Override
    public void goToGameList()
    {
      if (observeFragment==null)
        observeFragment=new ObserveFragment();
      homeFragment.setSelection(0);
      setContentFragment(observeFragment);
    }

    @Override
    public View getTitleBar()
    {
      return findViewById(R.id.mainactionbar);
    }

    @Override
    public void goToMyGames()
    {
    }

    @Override
    public void goToPlayerList()
    {
      // Brings Main back to the front before changing its content.
      clearActivityBackStack();
      homeFragment.setSelection(2);
      setContentFragment(playersFragment);
    }

    @Override
    public boolean goToPlayer(String playerName, boolean openPlayerGame)
    {
      // Returns false and changes nothing when the players fragment cannot show this player.
      if (!playersFragment.canGoToPlayer(playerName))
        return false;

      openGameOfPlayer = openPlayerGame;
      playerToGoTo = playerName;
      final Runnable doShowPlayer = new Runnable()
        {
          @Override
          public void run()
          {
            homeFragment.setSelection(2);
            setContentFragment(playersFragment);
            // Waits another 100 ms after showing the players fragment before selecting the player
            // in it.
            pingHandler.postDelayed(new Runnable()
            {
              @Override
              public void run()
              {
                playersFragment.goToPlayer(playerToGoTo,openGameOfPlayer);
              }
            }, 100);
          }
        };

      clearActivityBackStack();

      // When another fragment is shown, the switch waits 200 ms; when the players fragment is
      // already up, it runs at once.
      if (contentFragment!=playersFragment)
        pingHandler.postDelayed(doShowPlayer, 200);
      else
        doShowPlayer.run();

      return true;
    }

    @Override
    public void goToArchive()
    {
      if (archiveFragment==null)
        archiveFragment=new ArchiveFragment();
      setContentFragment(archiveFragment);
      homeFragment.setSelection(6);
    }

    @Override
    public void goToGame(int gameId)
    {
      // Negative ids are ignored. The user's own game opens the play screen instead of the
      // observer.
      if (gameId<0)
        return;
      if (gameId==sMainServer.getMyGameID())
      {
        goToMyGame();
        return;
      }
      clearActivityBackStack();
      // The game id reaches the observe activity through a static setter, not through the intent.
      GameObserveActivity.setStaticGameAndServer(gameId, null);
      Intent startIntent = new Intent().setClass(sInstance, GameObserveActivity.class);
      sInstance.startActivity(startIntent);
    }

    @Override
    public void goToGameOnServer(ObserveHints hints)
    {
      clearActivityBackStack();
      // A separate Server is built and connected from the hints, then handed to the observe
      // activity along with id -1.
      Server server=new Server(true);
      server.addObserveHints(hints);
      server.connectFromObserveHints(hints);
      GameObserveActivity.setStaticGameAndServer(-1, server);
      Intent startIntent = new Intent().setClass(sInstance, GameObserveActivity.class);
      sInstance.startActivity(startIntent);
    }

    @Override
    public boolean canGoToMyGame()
    {
      return GamePlayActivity.hasGameToShow();
    }

    @Override
    public void goToMyGame()
    {
      clearActivityBackStack();
      Intent startIntent = new Intent().setClass(sInstance, GamePlayActivity.class);
      sInstance.startActivity(startIntent);
    }

    @Override
    public void goToInvitations()
    {
      setContentFragment(playFragment);
      homeFragment.setSelection(1);
    }

    @Override
    public void goToNews()
    {
      WebFragment newsFragment=new WebFragment(R.string.news, getString(R.string._news_url));
      setContentFragment(newsFragment);
      homeFragment.setSelection(5);
    }

    @Override
    public void goToProDiaries()
    {
      WebFragment proDiariesFragment=new WebFragment(R.string.pro_diary, getString(R.string._women_url));
      setContentFragment(proDiariesFragment);
      homeFragment.setSelection(8);
    }

    @Override
    public void goToMyProgress()
    {
      // Guest logins cannot open member pages, so the call returns without changing the screen.
      if (sMainServer.isGuestLogin())
        return;

      // The fragment starts with no URL; the task loads the member page into it using the saved
      // login ID and password.
      WebFragment fragment=new WebFragment(R.string.progress, null);
      setContentFragment(fragment);
      LoadMemberPageTask task = LoadMemberPageTask.makeForMyProgress(this, fragment, Preferences.getLoginID(), Preferences.getLoginPassword());
      task.execute();
      homeFragment.setSelection(8);
    }

    @Override
    public void goToIntroduction()
    {
      WebFragment introFragment=new WebFragment(R.string.introduction, getString(R.string._introduction_url));
      setContentFragment(introFragment);
      homeFragment.setSelection(3);
    }

    @Override
    public void goToDailyProblem()
    {
      if (sMainServer.isGuestLogin())
        return;

      WebFragment fragment=new WebFragment(R.string.daily_problem, null);
      setContentFragment(fragment);
      LoadMemberPageTask task = LoadMemberPageTask.makeForDailyProblem(this, fragment, Preferences.getLoginID(), Preferences.getLoginPassword());
      task.execute();
      homeFragment.setSelection(4);
    }

    @Override
    public void goToNetSocial()
    {
      // Shows the player page of the logged-in user.
      goToPlayerPage(Preferences.getLoginID());
    }

    @Override
    public void goToPlayerPage(String playerName)
    {
      if (sMainServer.isGuestLogin())
        return;

      WebFragment fragment=new WebFragment(R.string.net_social, null);
      setContentFragment(fragment);
      LoadMemberPageTask task = LoadMemberPageTask.makeForPlayerPage(this, fragment, Preferences.getLoginID(), Preferences.getLoginPassword(), playerName);
      task.execute();
      homeFragment.setSelection(7);
    }

    @Override
    public void goToHelp()
    {
      WebFragment onlineHelpFragment=new WebFragment(R.string.help, getString(R.string._online_help_url));
      setContentFragment(onlineHelpFragment);
      homeFragment.setSelection(10);
    }

    @Override
    public void goToPandanetSite()
    {
      // Opens in an outside app through ACTION_VIEW rather than in a WebFragment.
      Uri uri = Uri.parse(getString(R.string._tetsuki_url));
      startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    @Override
    public void goToDocument(final Document document)
    {
      clearActivityBackStack();
      // The document is handed over statically, then the activity starts 100 ms later, after the
      // back stack has been cleared.
      GameRecordActivity.setDocument(document);
      pingHandler.postDelayed(new Runnable()
      {
        @Override
        public void run()
        {
          Intent startIntent = new Intent().setClass(Main.this, GameRecordActivity.class);
          startActivity(startIntent);
        }
      }, 100);
    }

    @Override
    public void goConversation(String playerName)
    {
      final Player p = sMainServer.findPlayer(playerName);
      final Player my = sMainServer.findPlayer(sMainServer.getMyID());
      // Both the other player and the user must be known to the server, or nothing opens.
      if (p==null || my==null)
        return;
      ConversationFragment fragment = new ConversationFragment(p, my, playFragment);
      DialogFragmentActivity.startActivityWithFragment(fragment, this);
    }

    /**
     * If another activity is in front of Main, Main is restarted with CLEAR_TOP and SINGLE_TOP.
     * This finishes the activities above it and reuses the existing instance. It does nothing when
     * there is no Main or Main is already in front.
     */
    static private void clearActivityBackStack()
    {
      if (sInstance==null)
        return;

      if (getForegroundActivity()==sInstance)
        return;

      Intent startIntent = new Intent().setClass(sInstance, Main.class);
      startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      sInstance.startActivity(startIntent);
    }

    /**
     * Zero means not measured yet.
     */
    static private double screenShortSide = 0; // in inches
    static private double screenDiagonal = 0;  // in inches

    /**
     * Inches are pixels divided by densityDpi. For example, 1080x1920 at 480 dpi gives 2.25 by 4
     * inches and a diagonal of about 4.59.
     */
    public static void calculateScreenSize(Activity activity)
    {
      // The result is cached after the first measurement. A null activity leaves it at 0, so the
      // measurement is tried again on the next call.
      if (screenShortSide!=0)
        return;

      if (activity == null)
        return;
      Display display = activity.getWindowManager().getDefaultDisplay();
      DisplayMetrics metrics = new DisplayMetrics();
      display.getMetrics(metrics);
      double x = metrics.widthPixels / (double)metrics.densityDpi;
      double y = metrics.heightPixels / (double)metrics.densityDpi;
      double diag=Math.sqrt(x*x+y*y);
      screenDiagonal = diag;
      screenShortSide = Math.min(x,y);
    }

    /**
     * Width in dp is pixels divided by density: 2560 px at density 2.0 gives 1280 dp. Returns 0
     * without a Main.
     */
    private static double getScreenWidthInDP()
    {
      if (sInstance==null)
        return 0;
      Display display = sInstance.getWindowManager().getDefaultDisplay();
      DisplayMetrics metrics = new DisplayMetrics();
      display.getMetrics(metrics);
      return metrics.widthPixels/metrics.density;
    }

    public static boolean isTablet()
    {
      calculateScreenSize(sInstance);

      // A tablet needs a short side of at least 3.2 inches and a diagonal of at least 6. 1600x2560
      // at 320 dpi is 5 by 8 inches, about 9.43 diagonal, so it qualifies. 2.25 by 4 inches does
      // not.
      return screenShortSide>=3.2 && screenDiagonal>=6;
    }

    public static View getMainActionBar()
    {
      // Needs a live Main, because it reads views through sInstance.
      return sInstance.findViewById(R.id.mainactionbar);
    }

    public static int getNumberOfOnlineFriends()
    {
      return sInstance.playersFragment.getAdapter().getNumberOfOnlineFriends();
    }

    /**
     * Pings and then reposts itself every 30 seconds. Removing callbacks before reposting keeps at
     * most one ping pending.
     */
    private Runnable pingRunnable=new Runnable()
      {
        @Override
        public void run()
        {
          sMainServer.ping();
          pingHandler.removeCallbacks(pingRunnable);
          pingHandler.postDelayed(pingRunnable, 30000);
        }
      };

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity.
     */
    private Handler pingHandler = new Handler();
    /**
     * Static, so it can be registered on the server in initApp before any instance exists. It
     * forwards to whichever Main is current.
     */
    private static Listener connectionListener = new Listener()
    {
      @Override
      public boolean Do()
      {
        if (sInstance!=null)
          sInstance.connectionChanged();
        return true;
      }
    };

    /**
     * Any connection change cancels the pending ping. A new 30-second cycle starts only when the
     * error state is 0.
     */
    private void connectionChanged()
    {
      pingHandler.removeCallbacks(pingRunnable);
      if (sMainServer.getErrorState()==0)
        pingHandler.postDelayed(pingRunnable, 30000);
    }

    public static InvitationsCollector GetInvitationsCollector()
    {
      return invitationsCollector;
    }
  }
