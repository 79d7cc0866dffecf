/*
 * Drives the app's home screen: a header that reports the server connection, a pair of action
 * buttons, and a fixed twelve-row menu whose rows open the app's main sections. The header and
 * buttons are rebuilt by update from the main server's error state, guest flag, current room and
 * saved status, while the list adapter reads the same server state each time a row is drawn.
 * Listeners added in the constructor react to room changes and error-state changes, redrawing the
 * header or showing toasts and alert dialogs. A player-details request fills a rank and win/loss
 * line into the header once it finishes. The host shapes the list through setLayout and
 * setSelection, and the header buttons only respond after onResume has attached their click
 * listeners.
 */
package be.teltadex.tetsuki;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.UnsupportedEncodingException;

/**
 * Header views and buttons are looked up through the activity or the root view, so this fragment
 * relies on the host layout providing those ids.
 */
public class HomeFragment extends Fragment {
    /**
     * Row positions of the home list. They serve as view types and as keys for the click dispatch
     * in onCreateView, so each must be a distinct index below ROWS; the numbers, not the
     * declaration order, set where a row appears.
     */
    public static final int            WATCH = 0           ;
    public static final int             PLAY = 1           ;
    public static final int          PLAYERS = 2           ;
    /**
     * NETSOCIAL is declared out of order but holds 7, so it sits between ARCHIVE and DIARIES in
     * the list.
     */
    public static final int          NETSOCIAL = 7           ;
    public static final int       INTRODUCTION = 3           ;
    public static final int          PROBLEM = 4           ;
    public static final int             NEWS = 5           ;
    public static final int          ARCHIVE = 6           ;
    public static final int          DIARIES = 8           ;
    public static final int          WEBSITE = 9           ;
    public static final int             HELP = 10          ;
    public static final int          VERSION = 11          ;
    public static final int             ROWS = 12          ;

    /**
     * Rank and win/loss line built by detailsListener; while null, update shows only the login
     * line in the subtitle.
     */
    private String         myDetailsString  = null                                                ;
    /**
     * Pending details request for the logged-in player; null when none is outstanding.
     */
    private PlayerDetailsRequest myDetailsRequest = null                                         ;
    // returns false once the finished request has been handled, so the listener is dropped
    private Listener             detailsListener = new Listener() { public boolean Do() {        if ( ( myDetailsRequest != null ) && ( myDetailsRequest.isDone() ) ) {
                                                                                                     // The result is read only once isDone reports true;
                                                                                                     // earlier notifications fall through to keep the
                                                                                                     // listener.
                                                                                                     Player p            = myDetailsRequest.getResult()                       ;
                                                                                                     Context a           = TetsukiActivity.getForegroundActivity()            ;
                                                                    // With no foreground activity there is nothing to
                                                                    // format the string with, so the listener stays
                                                                    // registered by returning true and tries again on
                                                                    // the next notification.
                                                                    if ( a == null ) { return true ; }
                                                                                                     // Example: with full rank "3d", 12 wins and 4 losses
                                                                                                     // the line becomes "3d, " followed by the
                                                                                                     // n_wins_n_losses format filled with 12 and 4.
                                                                                                     myDetailsString     = ( p.getFullRank() + ", " + 
                                                                                                        String.format( a.getString(R.string.n_wins_n_losses)
                                                                                                      , p.getWins(), p.getLosses() ) )       ;
                                                                                                     // update(false) redraws only the header; the list
                                                                                                     // rows never show these details, so no adapter
                                                                                                     // refresh is needed.
                                                                                                     update(false)                                        ;
                                                                                                     // Clearing the field lets requestMyDetails start a
                                                                                                     // new request later without unregistering from this
                                                                                                     // finished one.
                                                                                                     myDetailsRequest    = null                                           ;
                                                                                                     return false                                             ; }
                                                                                                 return true                                              ; } }    ;


    // BUTTONS

    View.OnClickListener           actionButtonListener = new View.OnClickListener() {
                                                                                 @Override
                                                                                 public void onClick( View v ) {
                                                                        // Both header buttons share this listener and are
                                                                        // told apart by view id. Error states 1, 2 and 4 are
                                                                        // the ones update labels with a CONNECT button, so a
                                                                        // tap reconnects using the saved preferences; state
                                                                        // 3 matches no branch and the tap does nothing.
                                                                        int errorCode = Main.getMainServer().getErrorState()                       ;
                                                                    if ( ( errorCode == 1 ) ||
                                                                         ( errorCode == 2 ) ||
                                                                         ( errorCode == 4 ) ) { Main.getMainServer().connectFromPreferences(true) ; }
                                                                    if ( errorCode == 0     ) {
                                                                        // In state 0 the button texts match those set in
                                                                        // update: for a guest the left button is create
                                                                        // account and the right is log in; for a named user
                                                                        // they show the room and the status.
                                                                        if ( Main.getMainServer().isGuestLogin() ) {
                                                                        if ( v.getId() == R.id.home_leftbutton   ) { String r = getString(R.string._registration_url)                             ;
                                                                                                                     Intent i = new Intent(Intent.ACTION_VIEW)                                    ;
                                                                                                                           // The registration page opens in whichever app
                                                                                                                           // handles ACTION_VIEW for that URI.
                                                                                                                           i.setData(Uri.parse(r))                                               ;
                                                                                                                           startActivity(i)                                                      ; }
                                                                        else                                       { LoginDialog.present(); } }
                                                                        else {
                                                                        if ( v.getId() == R.id.home_leftbutton   ) { presentRoomMenu  (v) ; }
                                                                        else                                       { presentStatusMenu(v) ; } } } }                   } ;

    View.OnClickListener        accountButtonListener = new View.OnClickListener() {
                                                                                 @Override
                                                                                 public void onClick( View v ) {
                                                                    // The subtitle shows the login line, and tapping it
                                                                    // opens account settings in a separate activity only
                                                                    // for a connected, non-guest login; otherwise the
                                                                    // tap is ignored.
                                                                    if ( ( Main.getMainServer().getErrorState() == 0 )
                                                                         && !Main.getMainServer().isGuestLogin()                           ) {
                                                                                            DialogFragmentActivity.startActivityWithFragment( new AccountSettingsFragment(), getActivity() ) ; } } } ;


    // LIST

    private BaseAdapter          homeListAdapter = new BaseAdapter() { @Override public    boolean areAllItemsEnabled          ()                    { return true             ; }
                                                                       // Every row stays clickable, even rows drawn dimmed
                                                                       // because the server is down or the login is a
                                                                       // guest; the dimming in configureCell is only
                                                                       // visual.
                                                                       @Override public    boolean isEnabled                   ( int i )             { return true             ; }
                                                                       @Override public    int     getCount                    ()                    { return ROWS             ; }
                                                                       @Override public    Object  getItem                     ( int i )             { return null             ; }
                                                                       // No item objects or ids exist; rows are identified
                                                                       // purely by position.
                                                                       @Override public    long    getItemId                   ( int i )             { return           0      ; }
                                                                       @Override public    boolean hasStableIds                ()                    { return false            ; }
                                                                       // Each position is its own view type, so a recycled
                                                                       // view is only ever reused for the same row; this
                                                                       // keeps the version row, whose image, title and
                                                                       // highlight are set GONE and never restored by
                                                                       // configureCell, from leaking into other rows.
                                                                       @Override public    int     getItemViewType             ( int i )             { return           i      ; }
                                                                       @Override public    int     getViewTypeCount            ()                    { return          ROWS    ; }
                                                                       // Never empty, since the count is the constant ROWS.
                                                                       @Override public    boolean isEmpty                     ()                    { return false            ; }
                                                                       // Builds each row from the current server state
                                                                       // rather than cached data, so notifyDataSetChanged
                                                                       // is enough to reflect a connection or login change.
                                                                       @Override public    View    getView                     ( int i , View vc , ViewGroup vg ) {
                                                                    // A view is inflated only when the list has none to
                                                                    // recycle.
                                                                    if ( vc == null                         ) { vc      =  getActivity().getLayoutInflater().inflate( R.layout.homecell, vg, false ) ; }
                                                                    // server is true only in error state 0; user
                                                                    // additionally needs a non-guest login. Rows needing
                                                                    // the connection (watch, players, news) use server,
                                                                    // rows needing an account (play, introduction,
                                                                    // problem, net social, diaries) use user, and
                                                                    // archive, website and help are always drawn active.
                                                                    boolean server          = ( Main.getMainServer().getErrorState() == 0 ) ;
                                                                    boolean user            =   server && !Main.getMainServer().isGuestLogin()                      ;
                                                                    switch (i) { case WATCH        : configureCell   (vc,  R.drawable.button_observe         ,  R.string.observe                ,  R.string.observe_subtitle          , server       , selection==WATCH        ) ; break ;
                                                                                 // The play row carries a red badge with the count of
                                                                                 // unread invitations; at zero the badge stays hidden
                                                                                 // by configureCell.
                                                                                 case PLAY         : configureCell   (vc,  R.drawable.button_play            ,  R.string.play                   ,  R.string.play_subtitle             , user         , selection==PLAY         ) ; int invitations = Main.GetInvitationsCollector().GetNrOfUnreadItems() ;
                                                            if (( invitations > 0 )                                 )                              { addBadge    (vc, String.valueOf(invitations)              , true                                                                          ) ; }           break ;
                                                                                 // The players row carries a blue badge with the
                                                                                 // number of online friends.
                                                                                 case PLAYERS      : configureCell   (vc,  R.drawable.button_players         ,  R.string.players                ,  R.string.players_subtitle          , server       , selection==PLAYERS      ) ; int onlineFriends = Main.getNumberOfOnlineFriends() ;
                                                            if (( onlineFriends > 0 )                               )                              { addBadge    (vc, String.valueOf(onlineFriends)            , false                                                                         ) ; }           break ;
                                                                                 case INTRODUCTION : configureCell   (vc,  R.drawable.button_introduction    ,  R.string.introduction           ,  R.string.introduction_subtitle     , user         , selection==INTRODUCTION ) ;   break ;
                                                                                 case PROBLEM      : configureCell   (vc,  R.drawable.button_dailyproblem     ,  R.string.daily_problem          ,  R.string.daily_problem_subtitle    , user         , selection==PROBLEM      ) ;   break ;
                                                                                 case NEWS         : configureCell   (vc,  R.drawable.button_news            ,  R.string.news                   ,  R.string.news_subtitle             , server       , selection==NEWS         ) ;   break ;
                                                                                 case ARCHIVE      : configureCell   (vc,  R.drawable.button_archive         ,  R.string.archive                ,  R.string.archive_subtitle          , true         , selection==ARCHIVE      ) ;   break ;
                                                                                 case NETSOCIAL    : configureCell   (vc,  R.drawable.button_netsocial        ,  R.string.net_social             ,  R.string.net_social_subtitle       , user         , selection==NETSOCIAL    ) ;   break ;
                                                                                 // The diaries row switches both its look here and
                                                                                 // its target in onItemClick on
                                                                                 // Preferences.isJapaneseUser, so the two tests must
                                                                                 // stay in step.
                                                                                 case DIARIES      : boolean     japa         =  Preferences.isJapaneseUser() ;
                                                            if ( japa                                               )                              { configureCell   (vc,  R.drawable.button_progress          ,  R.string.progress               ,  R.string.progress_subtitle         , user         , selection==DIARIES      ) ; }
                                                            else                                                                               { configureCell   (vc,  R.drawable.button_women             ,  R.string.pro_diary              ,  R.string.diary_subtitle            , user         , selection==DIARIES      ) ; }           break ;
                                                                                 case WEBSITE      : configureCell   (vc,  R.drawable.button_website           ,  R.string.website                ,  R.string.website_subtitle          , true         , selection==WEBSITE      ) ;   break ;
                                                                                 case HELP         : configureCell   (vc,  R.drawable.button_help              ,  R.string.help                   ,  R.string.help_subtitle             , true         , selection==HELP         ) ;   break ;
                                                                                 case VERSION      : configureVersionCell (vc)                                                                                                       ;   break ; }                                                                                           return vc ; }
                                                                       // Resets every part of a standard row, including
                                                                       // hiding the badge, because a recycled view keeps
                                                                       // whatever the previous bind left behind; addBadge
                                                                       // must therefore run after this call. Inactive rows
                                                                       // are drawn at 20 percent opacity.
                                                                       private      void configureCell      ( View vc, int image, int text , int textsub , boolean active, boolean highlight ) { ImageView  i =  vc.findViewById(R.id.homecell_image    ) ;
                                                                                                                                                                                                           TextView   t =  vc.findViewById(R.id.homecell_title    ) ;
                                                                                                                                                                                                           TextView   s =  vc.findViewById(R.id.homecell_subtitle ) ;
                                                                                                                                                                                                           View       h =  vc.findViewById(R.id.homecell_highlight) ;
                                                                                                  i.setImageResource ( image                                                                   ) ;
                                                                                                  t.setText          ( getActivity().getString(text   )                                        ) ;
                                                                                                  s.setText          ( getActivity().getString(textsub)                                        ) ;
                                                                                                  i.setAlpha         ( active                                ?     1.0f :      0.2f          ) ;
                                                                                                  t.setAlpha         ( active                                ?     1.0f :      0.2f          ) ;
                                                                                                  s.setAlpha         ( active                                ?     1.0f :      0.2f          ) ;
                                                                                                  // Title and subtitle visibility follow the flags
                                                                                                  // last given to setLayout.
                                                                                                  t.setVisibility    ( buttonTitlesVisible                   ? View.VISIBLE : View.GONE       ) ;
                                                                                                  s.setVisibility    ( buttonSubTitlesVisible                ? View.VISIBLE : View.GONE       ) ;
                                                                                                  // The highlight marks the selected row only on
                                                                                                  // tablets; INVISIBLE rather than GONE keeps its
                                                                                                  // space in the row, so highlighted and plain rows
                                                                                                  // line up.
                                                                                                  h.setVisibility    (      highlight && Main.isTablet()     ? View.VISIBLE : View.INVISIBLE  ) ;
                                                                                               TextView   b =  vc.findViewById(R.id.badge )                                                    ;
                                                                                                  b.setVisibility    (                                                                   View.INVISIBLE) ; }
                                                                       // Shows a count badge over the row; red is used for
                                                                       // invitations and blue for online friends.
                                                                       private      void addBadge         ( View vc, String text, boolean red ) { TextView     b =      vc.findViewById(R.id.badge )                     ;
                                                                                                                                                  b.setText          (      text                                        ) ;
                                                                                                                                                  b.setVisibility    (                                          View.VISIBLE) ;
                                                                                                                                                  b.setBackgroundResource ( red              ? R.drawable.redbadge
                                                                                                                                                                                             : R.drawable.bluebadge           ) ; }
                                                                       private      void configureVersionCell ( View vc ) {                        View     i =      vc.findViewById( R.id.homecell_image                   ) ;
                                                                                                                                                   i.setVisibility    (                           View.GONE              ) ;
                                                                                                                    View     t =      vc.findViewById( R.id.homecell_title                   )                              ;
                                                                                                                                                   t.setVisibility    (                           View.GONE              ) ;
                                                                                               TextView   s =      vc.findViewById( R.id.homecell_subtitle                )                              ;
                                                                                                                    View     h =      vc.findViewById( R.id.homecell_highlight               )                              ;
                                                                                                                                                   h.setVisibility    (                           View.GONE              ) ;
                                                                                                                                                   s.setText          (    Preferences.getCopyright(                 ) ) ;
                                                                                                                                                   s.setVisibility    ( buttonSubTitlesVisible ? View.VISIBLE : View.GONE ) ; } } ;
                                                                       /**
                                                                        * Index of the highlighted row; -1 matches no row,
                                                                        * so nothing is highlighted until setSelection is
                                                                        * called.
                                                                        */
                                                                       private      int     selection       = -1                 ;
                                                                       /**
                                                                        * Both flags start true and change only through
                                                                        * setLayout.
                                                                        */
                                                                       private      boolean buttonTitlesVisible = true , buttonSubTitlesVisible= true               ;
    /**
     * Must be called while attached, since it looks up views in the activity. leftButton shows or
     * hides the home_left area; on tablets the list width comes from which labels are shown,
     * converted from dp to pixels and rounded by adding 0.5 before truncation. Example at density
     * 2.0: subtitles give 320*2+0.5 = 640.5, so 640 px; titles only give 480 px; icons only give
     * 148 px. Phones always use the full width.
     */
    public              void    setLayout       (boolean leftButton, boolean menuButtons, boolean menuTitles, boolean menuSubtitles ) {            getActivity().findViewById(R.id.home_left)             .setVisibility (leftButton    ? View.VISIBLE : View.GONE ) ;
                                                                                                                             ListView listView     = (ListView) getActivity().findViewById(R.id.homelist)                              ;
                                                                                                                                                      listView             .setVisibility (menuButtons   ? View.VISIBLE : View.GONE ) ;
                                                                                                                       float densityMultiplier     =  getActivity().getResources().getDisplayMetrics().density           ;
                                                                                                                                 int buttonWidth  = (int)((menuSubtitles ? 320 : menuTitles ? 240 : 74) * densityMultiplier + 0.5f) ;
                                                                                                                                     buttonWidth  =  Main.isTablet() ? buttonWidth : ViewGroup.LayoutParams.MATCH_PARENT               ;
                                                                                                                                  listView.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, ViewGroup.LayoutParams.MATCH_PARENT)) ;
                                                                                                                                                                                                    buttonTitlesVisible     = menuTitles     ;
                                                                                                                                                                                                    buttonSubTitlesVisible  = menuSubtitles  ;
                                                                                                                                                                                           // Redrawing the rows applies the new title and
                                                                                                                                                                                           // subtitle flags.
                                                                                                                                                                                           homeListAdapter.notifyDataSetChanged()    ; }
    /**
     * A repeat of the current index is ignored so the list is not redrawn for nothing; any other
     * index, including -1, is stored as is.
     */
    public              void    setSelection    (int  index                                                                           ) {    if ( index == selection ) { return ; }
                                                                                                                                                                                                selection     = index       ;
                                                                                                                                                                                           homeListAdapter.notifyDataSetChanged()   ; }
    public              int     getSelection    (                                                                                      ) { return selection               ; }


    // STRINGS AND TEXT

    void update(boolean userDataChanged) {      if ( userDataChanged ) { homeListAdapter.notifyDataSetChanged()    ; }
                                                            // Rebuilds the header title, subtitle and two action
                                                            // buttons from the server's error state;
                                                            // userDataChanged also redraws the list, whose
                                                            // dimming and badges depend on the same state. The
                                                            // adapter refresh comes before the early return, and
                                                            // every lookup after it needs the activity.
                                                            Activity a =  getActivity()                ;
                                                if ( a == null )       { return                        ; }
                                                            TextView t = (TextView) a.findViewById(R.id.home_title   )                          ;
                                                              Button s = (  Button) a.findViewById(R.id.home_subtitle)                          ;
                                                                // r and l hold the right and left button labels; a
                                                                // label left null hides that button and its
                                                                // separator at the end.
                                                                String r = null, l = null                                                       ;
                                                                 int  c = Main.getMainServer().getErrorState()                                  ;
                                                // State 3 shows the connecting texts with both
                                                // buttons hidden, so there is nothing to tap while a
                                                // connection is in progress.
                                                if (c == 3 ) { t.setText(R.string.connecting)                         ;
                                                                                         s.setText(R.string.connecting_message)                 ; }
                                                else
                                                if (c == 0   ) { if ( Main.getMainServer().isGuestLogin() ) {
                                                                                         t.setText(R.string.welcome_message)                    ;
                                                                                         s.setText(R.string.connected_as_guest)                 ;
                                                                                         // Button labels are upper-cased in code rather than
                                                                                         // in the string resources.
                                                                                         l = getActivity().getString(R.string.create_account).toUpperCase ()    ;
                                                                                         r = getActivity().getString(R.string.log_in)        .toUpperCase ()    ; }
                                                else                                   { t.setText(R.string.welcome_message)                            ;
                                                                  // The subtitle is HTML: the login label, the player
                                                                  // ID in bold and, once detailsListener has filled
                                                                  // it, the rank and win/loss line below a line break.
                                                                  String rf  = getActivity().getString(R.string.logged_in_as) + " <B>"
                                                                             + Main.getMainServer().getMyID() + "</B>"                  ;
                                                                         s.setText( Html.fromHtml( ( myDetailsString == null ) ? rf
                                                                                                 : rf + "<BR>" + myDetailsString ) ) ;
                                                                   // Room 0 is named with the main hall string; any
                                                                   // other ID is searched among the server's rooms and
                                                                   // its name bytes decoded as Shift_JIS, the same
                                                                   // decoding the room menu uses for its item titles.
                                                                   int    roomID = Main.getMainServer().getCurrentRoomID()                      ;
                                                                   String name   = null                                                         ;
                                                                   if ( roomID == 0 ) { name = getActivity().getString(R.string.main_hall)      ; }
                                                                   else               { try { for ( int o = 0 ; o < Main.getMainServer().getNrOfRooms() ; o ++ ) {
                                                                                                if ( roomID == Main.getMainServer().getRoomID( o ) ) {
                                                                                                    name = new String( Main.getMainServer().getRoomName(o, Preferences.isJapaneseUser()), "SJIS" ) ; } } }
                                                                                        catch ( UnsupportedEncodingException ex ) { name = "-" ; } }
                                                                   // The left button shows the ROOM label above the
                                                                   // room name in bold.
                                                                   l = getActivity().getString(R.string.room_nocaps).toUpperCase() + "<BR><B>"
                                                                               + name + "</B>"                                                  ;
                                                                     r = getActivity().getString(R.string.my_status).toUpperCase() + "<BR><B>" ;
                                                                     // Statuses 0, 1 and 2 map to the refusing, accepting
                                                                     // and looking texts set by presentStatusMenu; any
                                                                     // other value leaves the bold part empty.
                                                                     int         status = Preferences.getStatus()                               ;
                                                               switch ( status ) { case 0 : r = r + getActivity().getString(R.string.refusing ) ; break ;
                                                                                   case 1 : r = r + getActivity().getString(R.string.accepting) ; break ;
                                                                                   case 2 : r = r + getActivity().getString(R.string.looking  ) ; break ; }
                                                                     r = r + "</B>"                                                             ; } }
                                                else
                                                if ((c == 2 ) ||
                                                    (c == 4 ) ||
                                                    (c == 1 )   ) { t.setText(R.string.disconnected)                        ;
                                                                                            s.setText(R.string.connection_lost)                 ;
                                                                                            l = getActivity().getString(R.string.connect).toUpperCase() ; }

                                           // Views are found through the root view, so the header
                                           // may sit outside this fragment's own layout.
                                           getView()    .getRootView().findViewById(R.id.home_rightbuttonseparator).setVisibility( (r==null) ? View.GONE : View.VISIBLE ) ;
                                                         // The left separator is looked up with a null check,
                                                         // so layouts without it still work; the right
                                                         // separator is expected to exist.
                                                         View separator = getView()    .getRootView().findViewById(R.id.home_leftbuttonseparator ) ;
                                          if (separator  != null                   ) {  separator.setVisibility( (l==null) ? View.GONE : View.VISIBLE ) ; }

                                            Button left   = (Button) getView().getRootView().findViewById(R.id.home_leftbutton )  ;
                                            Button right  = (Button) getView().getRootView().findViewById(R.id.home_rightbutton)  ;
                                           // Labels are rendered as HTML so the room and status
                                           // buttons can show a bold second line.
                                           if ( l == null ) {  left  .setVisibility(View.GONE)                            ; }
                                            else            {  left  .setVisibility(View.VISIBLE)                         ;
                                                               left  .setText(Html.fromHtml(l))                           ; }
                                           if ( r == null ) {  right .setVisibility(View.GONE)                            ; }
                                            else            {  right .setVisibility(View.VISIBLE)                         ;
                                                               right .setText(Html.fromHtml(r))                           ; } }


    // LIFE CYCLE

    public HomeFragment() { Server s   = Main.getMainServer()                                 ;
                                   // Listeners are registered once per instance on the main server
                                   // and return true, so they stay attached. A room change only
                                   // redraws the header, since the list rows do not depend on the
                                   // room.
                                   s .observeRoomChange   ().addListener(new Listener()  { @Override public boolean Do() { update(false) ;                return true  ; } } ) ;
                                   // State kept across error notifications: whether a disconnect
                                   // was seen, whether the guest notice was already shown, and the
                                   // one alert dialog currently owned by this listener.
                                   s .observeError        ().addListener(new Listener()  { boolean hasBeenDisconnected  =   false                            ;
                                                                                           boolean shownGuestMessage     =   false                            ;
                                                                                           Dialog  connectionAlert       =   null                             ;
                                                                     @Override public boolean Do() {
                                                                    // Each error-state change drops any pending details
                                                                    // request and clears the details line, then asks
                                                                    // again only if now connected with a named login.
                                                                    requestMyDetails(true)                                                               ;
                                             int      c               = Main.getMainServer().getErrorState()                                             ;
                                             // Dismissing the previous alert first keeps at most
                                             // one of this listener's dialogs on screen.
                                             if (connectionAlert     != null            ) { connectionAlert.dismiss() ; connectionAlert = null        ; }
                                             boolean  resumed         = HomeFragment.this.hasResumed                                                     ;
                                             // Toasts and dialogs are attached to the foreground
                                             // activity rather than to this fragment's activity.
                                             TetsukiActivity  f	      = TetsukiActivity.getForegroundActivity()                                          ;
                                             // A return to state 0 after a recorded disconnect
                                             // toasts the reconnection only when the home screen
                                             // is not resumed; when it is, the header itself shows
                                             // the new state.
                                             if ( (c==0) && hasBeenDisconnected ) { hasBeenDisconnected   = false               ;
                                                                                                            if ( !resumed ) { Toast.makeText(f, R.string.connection_back_message, Toast.LENGTH_LONG).show() ; } }
                                             // State 1 always marks a disconnect; state 2 marks
                                             // one only when the home screen is not resumed, since
                                             // the header reports it otherwise.
                                             if ((!resumed && (c==2)) ||
                                                            (c==1    )  ) { hasBeenDisconnected   = true                                  ;
                                             final boolean    retry      =  999f < 5.0f && (c == 2)                                  ;
                                             // The dialog cannot be cancelled, so the user must
                                             // pick continuing offline or reconnecting; each
                                             // choice clears connectionAlert because the dialog
                                             // closes itself.
                                             if (!retry && (c==2))       { AlertDialog.Builder ab = new AlertDialog.Builder(f)           ;
                                                                                                     ab.setTitle        (                   (c == 2) ? R.string.disconnected
                                                                                                                                                                     : R.string.server_not_found) ;
                                                                                                     ab.setMessage      (                   (c == 2) ? R.string.connection_lost
                                                                                                                                                                     : R.string.server_not_found_message) ;
                                                                                                     ab.setCancelable   (                                                false                         ) ;
                                                                                                     // Continuing offline disconnects and clears
                                                                                                     // hasBeenDisconnected, so no reconnection toast
                                                                                                     // follows later.
                                                                                                     ab.setNeutralButton(R.string.continue_offline,  new DialogInterface.OnClickListener() {    @Override public void onClick( DialogInterface i, int v ) {
                                                                                                                            connectionAlert   = null                                                                    ;
                                                                                                                             Main.getMainServer().disconnect(true)                                                      ;
                                                                                                             hasBeenDisconnected = false                                                                                 ; } } );
                                                                                                     ab.setPositiveButton (R.string.connect,         new DialogInterface.OnClickListener() {    @Override public void onClick( DialogInterface i, int v ) {
                                                                                                                            connectionAlert   = null                                                                    ;
                                                                                                                            // Connect reconnects with the saved preferences, the
                                                                                                                            // same call the CONNECT header button makes.
                                                                                                                            Main.getMainServer().connectFromPreferences(true)                                           ; } } ) ;
                                                                                                connectionAlert        = ab.create()                                                                                ;
                                                                                                connectionAlert.show() ; } }                                                                                                        
                                             // A guest session in state 0 is either a chosen guest
                                             // login or a named login that ended up as a guest.
                                             if ( (c==0) && Main.getMainServer().isGuestLogin() ) {
                                             // A chosen guest login shows the guest notice once
                                             // for the lifetime of this listener, since
                                             // shownGuestMessage is never reset.
                                             if (  Preferences.isGuestLogin() ) { if ( !shownGuestMessage ) { AlertDialog.Builder ab = new AlertDialog.Builder(f)           ;
                                                                                                                  ab.setTitle        (                      R.string.guest_login) ;
                                                                                                                  ab.setMessage      (                      R.string.guest_message          ) ;
                                                                                                                  ab.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {   @Override public void onClick( DialogInterface i, int v ) {
                                                                                                                         connectionAlert   = null                                                                        ; } } )         ;
                                                                                                                  connectionAlert    = ab.create()                                                                    ;
                                                                                                                  connectionAlert.show() ;              shownGuestMessage = true                                                   ; } }
                                             else                       {
                                                                                                     // Otherwise the saved login produced a guest session
                                                                                                     // and is reported as a login error, on each
                                                                                                     // notification in this state. Continue as guest
                                                                                                     // clears the saved login ID; My account opens the
                                                                                                     // login dialog.
                                                                                                     AlertDialog.Builder ab = new AlertDialog.Builder(f)            ;
                                                                                                         ab.setTitle        (R.string.login_error                ) ;
                                                                                                         ab.setMessage      (R.string.login_error_message        ) ;
                                                                                                         ab.setNeutralButton(R.string.continue_as_guest, new DialogInterface.OnClickListener() {
                                                                                                                                   @Override public void onClick( DialogInterface d, int i ) {
                                                                                                                                                    Preferences.setLoginID("")               ;
                                                                                                             connectionAlert   = null                                        ; }         } ) ;
                                                                                                         ab.setPositiveButton (R.string.my_account,       new DialogInterface.OnClickListener() {
                                                                                                                                   @Override public void onClick( DialogInterface d, int i ) {
                                                                                                             connectionAlert   = null                                        ;
                                                                                                             LoginDialog        .present()                                   ; }         } ) ;
                                                                                                    connectionAlert         = ab.create()                                ;
                                                                                                    connectionAlert .show() ; } }
                                             // While resumed the header and list are redrawn here;
                                             // otherwise onResume redraws them on return.
                                             if ( HomeFragment.this.hasResumed ) { update(true) ; }
                                                                return true ; } } ) ; }

    /**
     * Replaces any pending request: removing the listener first keeps a late result of the old
     * request from overwriting the header. resetInfoString is true on error-state changes, so
     * stale details vanish, and false on resume, so the cached line stays shown until fresh
     * details arrive. A new request is made only when connected, logged in by name and attached.
     */
    private        void requestMyDetails     (boolean  resetInfoString                         ) {  if ( myDetailsRequest   != null       ) {
                                                                                                      myDetailsRequest.removeListener( detailsListener ) ;
                                                                                                      myDetailsRequest  = null                           ; }
                                                                   if   ( resetInfoString      ) {  myDetailsString = null                               ; }
                                                                   Server server = Main.getMainServer()                                                  ;
                       if                         (  server.getErrorState() == 0
                                                  && !server.isGuestLogin()
                                                  &&  getActivity()        != null                  ) {          myDetailsRequest = server.requestPlayerDetails( new Player( server.getMyID() ) )            ;
                                                                                                                myDetailsRequest.addListener(detailsListener)                                                 ; } }
                                              /**
                                               * True between onResume and onPause; the error
                                               * listener reads it to choose between redrawing the
                                               * header and showing toasts or dialogs.
                                               */
                                              boolean hasResumed           =  false                                                                        ;
    /**
     * Builds the layout and routes row taps by position to the dispatcher. The VERSION row has no
     * branch, so tapping it does nothing; dimmed rows still dispatch, since the adapter enables
     * every row.
     */
    @   Override public View  onCreateView      (LayoutInflater         i, ViewGroup    c,Bundle s) {          View     v               =  i.inflate(R.layout.homelayout, c, false)                                          ;
                                                                        ListView list             = (ListView) v  .findViewById(R.id.homelist)                                              ;
                                                                                                           list          .setAdapter(homeListAdapter)                                    ;
                                                                                                           // Removing the divider leaves row spacing to the
                                                                                                           // cell layout.
                                                                                                           list          .setDivider(null)                                               ;
                                                                                                           list          .setOnItemClickListener( new AdapterView.OnItemClickListener() {
                                                                                     @Override public void onItemClick     (AdapterView<?> parent, View view, int position, long id) {
                                                                    // Each branch uses the same position constants as
                                                                    // the adapter, so a new row needs a matching case
                                                                    // here and in getView.
                                                                    if (position == WATCH       ) { Main.getDispatcher().goToGameList  () ; }
                                                                    if (position == PLAY        ) { Main.getDispatcher().goToInvitations()          ; }
                                                                    if (position == PLAYERS     ) { Main.getDispatcher().goToPlayerList ()          ; }
                                                                    if (position == DIARIES     ) {
                                                                        if ( Preferences.isJapaneseUser() ) { Main.getDispatcher().goToMyProgress  ()      ; }
                                                                        else                               { Main.getDispatcher().goToProDiaries  ()      ; } }
                                                                    if (position == INTRODUCTION) { Main.getDispatcher().goToIntroduction()       ; }
                                                                    if (position == PROBLEM     ) { Main.getDispatcher().goToDailyProblem ()          ; }
                                                                    if (position == NETSOCIAL   ) { Main.getDispatcher().goToNetSocial    ()          ; }
                                                                    if (position == NEWS        ) { Main.getDispatcher().goToNews         ()          ; }
                                                                    if (position == ARCHIVE     ) { Main.getDispatcher().goToArchive      ()          ; }
                                                                    if (position == WEBSITE     ) { Main.getDispatcher().goToPandanetSite ()          ; }
                                                                    if (position == HELP        ) { Main.getDispatcher().goToHelp         ()          ; } } } ) ;
                                                                                                   return v                                                                                         ; }


    // ACTION MENUS

    private                     void presentStatusMenu(View anchor) { PopupMenu menu = new PopupMenu(getActivity(), anchor)                    ;
                                                        menu.getMenuInflater().inflate(R.menu.statusmenu, menu.getMenu())              ;
                                                        menu.setOnMenuItemClickListener( new PopupMenu.OnMenuItemClickListener() {
                                        @Override public boolean onMenuItemClick      (MenuItem i  )                                   {
                                                                        switch (i.getItemId() )    { case R.id.statusmenu_refusing  :
                                                                            Preferences.setStatus( 0 )  ; break ;
                                                                                                     case R.id.statusmenu_accepting :
                                                                            Preferences.setStatus( 1 )  ; break ;
                                                                                                     case R.id.statusmenu_looking   :
                                                                            Preferences.setStatus( 2 )  ; break ; }
                                                                        Main.getMainServer().setStatus(Preferences.getStatus())          ;
                                                                        Preferences.save()                                               ;
                                                                        update(false)                                                    ;
                                                                       return false                                                      ; } } ) ;
                                                        menu.show()                                                                      ; }
                                                /**
                                                 * Lists the main hall first, then every room name
                                                 * decoded from Shift_JIS. The chosen item is matched
                                                 * back to a room by comparing its title with names
                                                 * decoded afresh, so the room list is read again at
                                                 * tap time; the first matching index wins, and when
                                                 * nothing matches, as for the main hall item, room 0
                                                 * is entered, which update names as the main hall.
                                                 * If the charset is missing, no menu appears.
                                                 */
                                                private void presentRoomMenu  (View anchor) { try {
                                                        PopupMenu menu = new PopupMenu(getActivity(), anchor)                            ;
                                                        // Position 0 of the menu is the main hall; rooms
                                                        // follow in server order.
                                                        menu.getMenu().add(R.string.main_hall)  						                 ;
                                                        for (int i=0; i<Main.getMainServer().getNrOfRooms(); i++) {
			                                            menu.getMenu().add( new String( Main.getMainServer().getRoomName(i, Preferences.isJapaneseUser()),"SJIS" ) ) ; }
			                                            menu.setOnMenuItemClickListener( new PopupMenu.OnMenuItemClickListener() {
                                             @Override public boolean onMenuItemClick     ( MenuItem menuitem )    {
                                                        try { Server s = Main.getMainServer()                               ;
                                                              for ( int o = 0 ; o < s.getNrOfRooms() ; o ++ ) {
                                                                if (new String(s.getRoomName(o, Preferences.isJapaneseUser()), "SJIS")
                                                                                                   .equals(menuitem.getTitle())                   ) {
                                                                    // enterRoom receives the server's room ID for the
                                                                    // matched index, not the menu position, which the
                                                                    // main hall item shifts by one.
                                                                    s.enterRoom( Main.getMainServer().getRoomID( o ) )          ;
                                                                    return false                                                ; } }
                                                                       // Reached when no room name matches, which covers
                                                                       // the main hall item added first.
                                                                       s.enterRoom( 0 )                                         ;
                                                        }       catch ( UnsupportedEncodingException ex                           ) { }
                                                                        return false                                            ; } } ) ;
                                                        menu.show()                                                                      ; }
                                                  catch ( UnsupportedEncodingException ex                          ) { } }
    /**
     * Redraws header and list first, then marks the fragment resumed and refreshes the player
     * details while keeping the old line. The click listeners for the subtitle and both header
     * buttons are attached here on every resume, found through the root view.
     */
    @   Override public void onResume    ()                           { update          ( true                            ) ;
                                                                        super.onResume  ()                                                  ;
                                                        hasResumed    = true                                                             ;
                                                        requestMyDetails(false)                                                          ;
                                                    getView().getRootView().findViewById(R.id.home_subtitle   ).setOnClickListener(accountButtonListener) ;
                                                    getView().getRootView().findViewById(R.id.home_leftbutton ).setOnClickListener(actionButtonListener ) ;
                                                    getView().getRootView().findViewById(R.id.home_rightbutton).setOnClickListener(actionButtonListener ) ; }

    /**
     * From here on, error notifications no longer redraw the header and instead use toasts and
     * dialogs.
     */
    @   Override public void onPause     ()                           { super.onPause   (                               )                  ;
                                                        hasResumed    =  false                                                    ; }
}
