// The IGS client: one Server per connection, its requests, and the invitations and messages it
// collects for the collectors.
#pragma once

#include "tetsuki.h"

#include <deque>
#include <map>
#include <set>

struct Game;

struct Request : Messenger
{
  bool done = false, available = false, released = false;
  // Java's Release: drops the listeners and stops the updates; the results stay for their readers.
  virtual void release(JNIEnv* env);
};

struct PlayerListRequest : Request
{
  std::vector<Player*> players;
};

struct GameListEntry
{
  int id = 0;
  std::string white, black, whiteTitle, blackTitle, title;
  float whiteRank = -99, blackRank = -99;
  bool whiteProven = false, blackProven = false;
  int moves = 0, observers = 0;
  int size = 19, handicap = 0, byoYomi = 0;  // byoYomi: minutes
  float komi = 0;
};

struct GameListRequest : Request
{
  std::vector<GameListEntry> games;
};

struct PlayerDetailsRequest : Request
{
  Player* player = nullptr;
};

struct GameDetailsRequest : Request
{
  int gameID = -1;
  GameSettings* settings = nullptr;
};

struct Server;

struct GameRequest : Request
{
  int gameID = -1;  // -1 while waiting for my next game; 0 for the game that the hints point to
  Game* game = nullptr;
  Server* server = nullptr;  // set while the request holds an observation of gameID
  void release(JNIEnv* env) override;
};

struct Invitation
{
  int id = 0;             // copies keep it
  GameSettings settings;  // players: black and white
  Player sender, receiver, opponent;
  bool open = false, nmatch = false, sentByMe = false, sentByBlack = false;
  bool expired = false;
  int64_t time = 0;
};

struct InvitationsRequest : Request
{
  std::vector<Invitation*> invitations;
};

// One message or invitation, to or from a partner.
struct Event
{
  std::string partner;
  Quote* quote = nullptr;
  Invitation* invitation = nullptr;
  int64_t time = 0;
};

struct Server
{
  explicit Server(bool am) : am(am) {}
  ~Server();

  bool am;
  int errorState = 4;
  Messenger errorMessenger, roomMessenger, friendsMessenger, undoMessenger;
  std::map<std::string, Messenger*> playerMessengers;
  jobject telnet = nullptr;  // global reference to the TelnetConnection
  int telnetState = 4;
  std::string loginID, password, myID;
  bool guest = true;
  int myGameID = -1;

  struct Room { int id; std::string name, japaneseName; };  // names in raw bytes
  std::vector<Room> rooms;
  int currentRoom = 0;
  bool roomsPending = false, roomsReceived = false;

  std::vector<Player*> players;  // the last who list
  std::vector<GameTimeSettings*> seekPresets;
  std::vector<Request*> requests;  // live requests, for updates
  std::vector<Event> events;       // messages and invitations, oldest first
  Invitation* openSeek = nullptr;  // my seek while it waits
  std::set<Messenger*> collectors; // notified when events change

  void connect(JNIEnv* env, const std::string& host, int port);
  void disconnect(JNIEnv* env, bool voluntarily);
  void send(JNIEnv* env, const std::string& line);  // raw bytes
  void setErrorState(JNIEnv* env, int state);
  void onConnectionState(JNIEnv* env, int state);
  void onLine(JNIEnv* env, const std::string& line);
  void login(JNIEnv* env);  // the session setup once the server has let me in
  void sendStatus(JNIEnv* env, int status);
  void notifyCollectors(JNIEnv* env);
  Player* findPlayer(const std::string& id);

  // Lists, player details and observed games (ServerGames.cpp). Replies are told apart by their
  // codes: who 27, games 7, stats 9 "Label:", userlist 42; each ends at the next prompt.
  struct LiveGame
  {
    Game* game = nullptr;  // lives as long as the server
    int moves = 0;         // move lines applied
    int refs = 0;          // requests observing it
    bool over = false, changed = false;
  };
  std::map<int, LiveGame> liveGames;
  int moveGame = -1;                       // the game of the last 15 header
  std::vector<PlayerListRequest*> whoRequests;
  bool whoSent = false;
  std::vector<Player*> whoList;            // collecting
  int64_t playersTime = 0;                 // when players arrived, 0 for none since login
  std::set<std::string> onlineFriends;
  struct GamesReply { GameListRequest* list; GameDetailsRequest* details; int observe; };
  std::deque<GamesReply> gamesReplies;     // "games" sent, answers to come in this order
  std::vector<GameListEntry> gameLines;
  bool collectingGames = false;
  std::deque<PlayerDetailsRequest*> detailsRequests;  // stats + userlist sent
  PlayerDetailsRequest* statsFor = nullptr;           // while its stats lines arrive
  std::string kibitzer;
  int kibitzGame = -1;
  std::vector<std::string> statusColumns;  // the last 22 block
  ObserveHints hints;
  std::vector<GameRequest*> hintRequests;  // observing game 0

  void onGameLine(JNIEnv* env, int code, const std::string& text);
  void onPrompt(JNIEnv* env, int state);
  void onSessionChange(JNIEnv* env);       // error state changed: resend or give up
  void sendWho(JNIEnv* env);
  void observe(JNIEnv* env, GameRequest* r);
  void onPlayers(JNIEnv* env);
  void onGames(JNIEnv* env);
  void onResult(JNIEnv* env, const std::string& text);
  void notifyGame(JNIEnv* env, int id);

  // My games, messages and invitations (ServerPlay.cpp).
  std::set<std::string> nmatchPlayers;  // from userlist and nmatch requests
  int invitationIDs = 0, sayGame = -1;
  bool seekPresetsComplete = false;
  Game* myGame();
  Invitation* original(const Invitation* copy);  // the server's invitation of a Java copy
  void addEvent(JNIEnv* env, const std::string& partner, Quote* quote, Invitation* invitation);
  void expire(JNIEnv* env, const std::string& partner, bool fromThem, bool toThem);
  void onMatchRequest(JNIEnv* env, const std::string& text);
  void onMyGame(JNIEnv* env, int id, const std::string& opponent);
  bool onPlayLine(JNIEnv* env, int code, const std::string& text);  // false: not one of these
};

bool isLiveServer(Server* s);
Position point(const std::string& s);  // an IGS point such as "Q16"
