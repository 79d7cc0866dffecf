// The IGS client: one Server per connection, its requests, and the invitations and messages it
// collects for the collectors.
#pragma once

#include "tetsuki.h"

#include <map>
#include <set>

struct Game;

struct Request : Messenger
{
  bool sent = false, done = false, available = false, released = false;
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
  int moves = 0, observers = 0;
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

struct GameRequest : Request
{
  int gameID = -1;  // -1 while waiting for my next game
  Game* game = nullptr;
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
  ObserveHints observeHints;       // the last that addObserveHints copied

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
};

bool isLiveServer(Server* s);
