// The IGS client's lists and games: who (27), games (7), stats (9) with userlist (42), and the
// observed games (15 header and move lines, 11 kibitz, 22 status block, {Game ...} results), with
// the Server natives that ask for them.
#include "Game.h"
#include "Preferences.h"
#include "Server.h"

#include <algorithm>
#include <cmath>
#include <sstream>
#include <strings.h>

namespace
{
float number(const std::string& s)  // whatever the C locale
{
  std::istringstream in(s);
  in.imbue(std::locale::classic());
  float f = 0;
  in >> f;
  return f;
}

// "3k*", "12k", "1d+", "5p", "NR", "BC", "???" on Player.cpp's scale; '*' marks an established rank.
float parseRank(const std::string& text, bool* proven)
{
  *proven = text.find('*') != std::string::npos;
  int n = atoi(text.c_str());
  size_t i = text.find_first_not_of("0123456789");
  char unit = n > 0 && i != std::string::npos ? char(tolower(text[i])) : 0;
  if (unit == 'k')
    return float(-n);
  if (unit == 'd')
    return float(n - 1);
  if (unit == 'p')
    return float(100 + n);
  return text.compare(0, 2, "BC") == 0 ? -18 : -99;
}

// One who entry: flags (2 chars after a space), observed game, played game, name, idle, rank.
Player* whoEntry(const std::string& e)
{
  std::vector<std::string> w = e.size() > 3 ? words(e.substr(3)) : std::vector<std::string>();
  if (w.size() < 5)
    return nullptr;
  Player* p = new Player();
  p->refusing = e[2] == 'X';
  p->seeking = e[2] == '!';
  p->offline = false;
  p->watching = isdigit(static_cast<unsigned char>(w[0][0])) ? atoi(w[0].c_str()) : -1;
  p->playing = isdigit(static_cast<unsigned char>(w[1][0])) ? atoi(w[1].c_str()) : -1;
  p->id = w[2];
  p->rank = parseRank(w[4], &p->rankProven);
  return p;
}

// [ 7]       alice [ 3k*] vs.         bob [ 4k*] (123   19  0  6.5 10  I) (  2)
bool gameLine(std::string t, GameListEntry& e)
{
  std::replace_if(t.begin(), t.end(), [](char c) { return c == '[' || c == ']' || c == '(' || c == ')'; }, ' ');
  std::vector<std::string> w = words(t);
  if (w.size() < 12 || !isdigit(static_cast<unsigned char>(w[0][0])) || w[3] != "vs.")
    return false;
  e.id = atoi(w[0].c_str());
  e.white = w[1];
  e.whiteRank = parseRank(w[2], &e.whiteProven);
  e.black = w[4];
  e.blackRank = parseRank(w[5], &e.blackProven);
  e.moves = atoi(w[6].c_str());
  e.size = atoi(w[7].c_str());
  e.handicap = atoi(w[8].c_str());
  e.komi = number(w[9]);
  e.byoYomi = atoi(w[10].c_str());
  e.observers = atoi(w.back().c_str());
  return true;
}

void settingsOf(const GameListEntry& e, GameSettings& s)
{
  s.rows = s.columns = e.size;
  s.komi = e.komi;
  s.handicap = e.handicap;
  for (Player* p : {&s.white, &s.black})
  {
    bool white = p == &s.white;
    p->id = white ? e.white : e.black;
    p->rank = white ? e.whiteRank : e.blackRank;
    p->rankProven = white ? e.whiteProven : e.blackProven;
    p->offline = false;
    p->playing = e.id;
  }
  if (e.byoYomi > 0)
  {
    s.time.system = GameTimeSettings::Canadian;
    s.time.period = e.byoYomi * 60;
    s.time.nrOfStones = 25;
  }
}

// "Q16": columns A-T without I, rows from the bottom.
// Seconds left, and the stones due in byo-yomi (-1 in main time).
void setTimer(PlayerTimer& t, int seconds, int stones)
{
  t.then = nowMillis();
  t.elapsedMs = 0;
  t.time = seconds;
  t.extraTime = stones >= 0;
  t.nrOfStones = std::max(0, stones);
  t.nrOfPeriods = 0;
}

template <class R> jlong track(Server* s, R* r)
{
  if (s)
    s->requests.push_back(r);
  return jptr(static_cast<Messenger*>(r));
}

template <class R> void finish(JNIEnv* env, R* r)
{
  r->done = r->available = true;
  r->notify(env);
}

// The observation's three commands; the games line gives the board before the moves come.
void sendObserve(JNIEnv* env, Server* s, int id)
{
  std::string n = std::to_string(id);
  s->send(env, "games " + n);
  s->gamesReplies.push_back({nullptr, nullptr, id});
  s->send(env, "moves " + n);
  s->send(env, "observe " + n);
}
}

// An IGS point such as "Q16" (no I column; row 1 at the bottom); {-1, -1} if it is none.
Position point(const std::string& s)
{
  Position p{-1, -1};
  if (s.size() < 2 || !isalpha(static_cast<unsigned char>(s[0])))
    return p;
  char c = char(toupper(s[0]));
  p.column = c - 'A' - (c > 'I');
  p.row = atoi(s.c_str() + 1) - 1;
  return p;
}

void GameRequest::release(JNIEnv* env)
{
  Guard g(nativeLock());
  Request::release(env);
  Server* s = server;
  server = nullptr;
  if (!s || !isLiveServer(s))
    return;
  auto& h = s->hintRequests;
  h.erase(std::remove(h.begin(), h.end(), this), h.end());
  auto it = s->liveGames.find(gameID);
  if (it != s->liveGames.end() && --it->second.refs == 0 && !it->second.over && s->errorState == 0)
    s->send(env, "unobserve " + std::to_string(gameID));
}

void Server::observe(JNIEnv* env, GameRequest* r)
{
  LiveGame& lg = liveGames[r->gameID];
  r->server = this;
  r->game = lg.game;
  r->available = lg.game != nullptr;
  if (lg.refs++ == 0 && !lg.over && errorState == 0)
    sendObserve(env, this, r->gameID);
}

void Server::sendWho(JNIEnv* env)
{
  if (!whoSent)
    send(env, "who");
  whoSent = true;
}

void Server::notifyGame(JNIEnv* env, int id)
{
  std::vector<Request*> copy;
  for (Request* r : requests)
  {
    GameRequest* g = dynamic_cast<GameRequest*>(r);
    if (g && g->gameID == id && g->server == this && g->game)
      copy.push_back(r);
  }
  for (Request* r : copy)
    r->notify(env);
}

void Server::onSessionChange(JNIEnv* env)
{
  if (errorState == 0)
  {
    for (auto& lg : liveGames)
      if (lg.second.refs > 0 && !lg.second.over)
        sendObserve(env, this, lg.first);
    if (!hintRequests.empty())
      sendWho(env);
    return;
  }
  // No session: what was asked gets no answer.
  whoSent = collectingGames = false;
  statsFor = nullptr;
  moveGame = kibitzGame = myGameID = -1;
  playersTime = 0;
  for (Player* p : players)
    delete p;
  players.clear();
  for (Player* p : whoList)
    delete p;
  whoList.clear();
  std::vector<PlayerListRequest*> who;
  who.swap(whoRequests);
  std::deque<GamesReply> games;
  games.swap(gamesReplies);
  std::deque<PlayerDetailsRequest*> details;
  details.swap(detailsRequests);
  for (PlayerListRequest* r : who)
    finish(env, r);
  for (GamesReply& g : games)
    if (g.list)
      finish(env, g.list);
    else if (g.details)
      finish(env, g.details);
  for (PlayerDetailsRequest* r : details)
    finish(env, r);
}

void Server::onPrompt(JNIEnv* env, int state)
{
  if (collectingGames)
    onGames(env);
  collectingGames = false;
  statsFor = nullptr;
  if (state != 6 && state != 7)
    myGameID = -1;
  std::vector<int> changed;
  for (auto& lg : liveGames)
    if (lg.second.changed)
      changed.push_back(lg.first);
  for (int id : changed)
  {
    liveGames[id].changed = false;
    notifyGame(env, id);
  }
}

void Server::onPlayers(JNIEnv* env)
{
  for (Player* p : players)
    delete p;
  players.swap(whoList);
  whoList.clear();
  playersTime = nowMillis();
  whoSent = false;
  std::vector<PlayerListRequest*> done;
  done.swap(whoRequests);
  for (PlayerListRequest* r : done)
    for (Player* p : players)
      r->players.push_back(new Player(*p));
  for (PlayerListRequest* r : done)
    finish(env, r);

  std::set<std::string> online;
  for (const std::string& f : Preferences::friends())
    if (findPlayer(f))
      online.insert(f);
  if (online != onlineFriends)
  {
    onlineFriends = online;
    friendsMessenger.notify(env);
  }

  std::vector<GameRequest*> hinted;
  Player* p = findPlayer(hints.playerID);
  if (p && p->playing >= 0)
    hinted.swap(hintRequests);
  for (GameRequest* r : hinted)
  {
    r->gameID = p->playing;
    observe(env, r);
    if (r->available)
      r->notify(env);
  }

  std::vector<Messenger*> messengers;
  for (auto& m : playerMessengers)
    messengers.push_back(m.second);
  for (Messenger* m : messengers)
    m->notify(env);
}

void Server::onGames(JNIEnv* env)
{
  if (gamesReplies.empty())
    return;
  GamesReply reply = gamesReplies.front();
  gamesReplies.pop_front();
  if (reply.list)
  {
    reply.list->games = gameLines;
    finish(env, reply.list);
  }
  int id = reply.details ? reply.details->gameID : reply.observe;
  const GameListEntry* e = nullptr;
  for (const GameListEntry& g : gameLines)
    if (g.id == id)
      e = &g;
  if (reply.details)
  {
    if (e)
      settingsOf(*e, *reply.details->settings);
    finish(env, reply.details);
  }
  LiveGame* lg = reply.observe >= 0 ? &liveGames[reply.observe] : nullptr;
  if (!lg || !e || lg->game)
    return;
  // The handicap stones come with the move "Handicap n".
  GameSettings s;
  settingsOf(*e, s);
  s.handicap = 0;
  // In my game from a classic match (the last invitation with the opponent), Black chooses the handicap.
  for (const Event& ev : events)
    if (reply.observe == myGameID && ev.invitation && (ev.partner == s.white.id || ev.partner == s.black.id))
      s.blackChoosesHandicap = !ev.invitation->nmatch;
  lg->game = new Game(s);
  lg->game->blackTimer.settings = lg->game->whiteTimer.settings = s.time;
  lg->changed = true;
  for (Request* r : requests)
  {
    GameRequest* g = dynamic_cast<GameRequest*>(r);
    if (g && g->gameID == reply.observe && g->server == this)
    {
      g->game = lg->game;
      g->available = true;
    }
  }
}

// {Game 7: alice vs bob : W 55.5 B 73.0}, ": White resigns.}", ": Black forfeits on time.}",
// ": White lost by Resign}", ": Black lost by 1.0}", " has adjourned.}"
void Server::onResult(JNIEnv*, const std::string& text)
{
  auto it = liveGames.find(atoi(text.c_str() + 6));
  if (it == liveGames.end() || !it->second.game || it->second.over)
    return;
  Game* g = it->second.game;
  size_t at = text.find(" : ");
  std::string r = at == std::string::npos ? "" : text.substr(at + 3);
  std::vector<std::string> w = words(r);
  if (text.find("has adjourned") != std::string::npos || w.empty())
    g->result(4, NodeData::Other, -1, true);
  else if (w.size() >= 4 && w[0] == "W" && w[2] == "B")
  {
    // The removed dead stones show as territory in the status block (22), top row first.
    for (size_t column = 0; column < statusColumns.size(); column++)
      for (size_t k = 0; k < statusColumns[column].size(); k++)
      {
        Goban end = g->positionAt(g->mainEnd());
        Position p{end.rows - 1 - int(k), int(column)};
        char c = statusColumns[column][k];
        if (end.on(p) && end.stones[end.index(p)] && (c == '4' || c == '5'))
          g->markDead(p, true);
      }
    float white = number(w[1]), black = number(w[3]);
    g->result(black > white ? 2 : black < white ? -2 : 3, NodeData::OnPoints, std::fabs(black - white), true);
  }
  else
  {
    // The side named first lost.
    int how = r.find("esign") != std::string::npos ? NodeData::Resignation
              : r.find("ime") != std::string::npos ? NodeData::OnTime : NodeData::OnPoints;
    g->result(w[0] == "White" ? 2 : -2, how, how == NodeData::OnPoints ? number(w.back()) : -1, true);
  }
  it->second.over = it->second.changed = true;
}

void Server::onGameLine(JNIEnv* env, int code, const std::string& text)
{
  if (code == 27)
  {
    if (text.find("********") != std::string::npos)
      onPlayers(env);
    else if (text.find("Idle") != std::string::npos && text.find("Rank") != std::string::npos)
    {
      for (Player* p : whoList)
        delete p;
      whoList.clear();
    }
    else
      for (size_t from = 0; from < text.size();)
      {
        size_t bar = text.find(" | ", from);
        if (Player* p = whoEntry(text.substr(from, bar == std::string::npos ? bar : bar - from)))
          whoList.push_back(p);
        from = bar == std::string::npos ? bar : bar + 3;
      }
  }
  else if (code == 7)
  {
    GameListEntry e;
    if (gameLine(text, e))
      gameLines.push_back(e);
    else
    {
      gameLines.clear();
      collectingGames = true;
    }
  }
  else if (code == 15)
  {
    char white[64], black[64], color;
    int id, n, used = 0, clock[6];
    if (sscanf(text.c_str(), "Game %d %*s %63s (%d %d %d) vs %63s (%d %d %d)", &id, white, &clock[0], &clock[1], &clock[2],
               black, &clock[3], &clock[4], &clock[5]) == 9)
    {
      moveGame = id;
      if (myID == white || myID == black)
        myGameID = id;
      auto it = liveGames.find(id);
      if (it != liveGames.end() && it->second.game)
      {
        setTimer(it->second.game->whiteTimer, clock[1], clock[2]);
        setTimer(it->second.game->blackTimer, clock[4], clock[5]);
        it->second.changed = true;
      }
    }
    else if (sscanf(text.c_str(), " %d(%c): %n", &n, &color, &used) == 2 && used > 0 && liveGames.count(moveGame))
    {
      // n: the move's number from 0; what follows the point are its captures, which the rules redo.
      LiveGame& lg = liveGames[moveGame];
      std::vector<std::string> w = words(text.substr(used));
      if (!lg.game || n < lg.moves || w.empty())
        return;
      if (n > lg.moves)
      {
        send(env, "moves " + std::to_string(moveGame));  // a gap: all of them again
        return;
      }
      int side = color == 'B' ? 1 : -1;
      if (w[0] == "Pass")
        lg.game->pass(side, true);
      else if (w[0] == "Handicap" && w.size() > 1)
        lg.game->handicap(atoi(w[1].c_str()), true);
      else
        lg.game->play(side, point(w[0]), false, true);
      lg.moves++;
      lg.changed = true;
    }
  }
  else if (code == 11)
  {
    // "Kibitz carol [ 2k*]: Game alice vs bob [7]", then the text on a line of its own.
    if (text.compare(0, 7, "Kibitz ") == 0)
    {
      std::vector<std::string> w = words(text.substr(7));
      size_t bracket = text.rfind('[');
      kibitzer = w.empty() ? "" : w[0];
      kibitzGame = bracket == std::string::npos ? -1 : atoi(text.c_str() + bracket + 1);
    }
    else if (liveGames.count(kibitzGame) && liveGames[kibitzGame].game)
    {
      Quote* q = new Quote();
      q->source = kibitzer;
      q->message = trim(text);
      q->time = nowMillis();
      liveGames[kibitzGame].game->conversation.quotes.push_back(q);
      liveGames[kibitzGame].changed = true;
    }
  }
  else if (code == 22)
  {
    int column, used = 0;
    if (sscanf(text.c_str(), "%d: %n", &column, &used) == 1 && used > 0 && column >= 0 && column < 52)
    {
      statusColumns.resize(std::max(statusColumns.size(), size_t(column + 1)));
      statusColumns[column] = trim(text.substr(used));
    }
    else
      statusColumns.clear();
  }
  else if (code == 42)
  {
    // userlist: name in 10, info in 14, country in 7, then rank, won/lost, obs, pl, idle, flags,
    // language and the nmatch flag (T/F).
    std::string rest = text.size() > 37 ? text.substr(37) : "";
    std::replace(rest.begin(), rest.end(), '/', ' ');
    std::vector<std::string> w = words(rest);
    Player* p = detailsRequests.empty() ? nullptr : detailsRequests.front()->player;
    if (p && w.size() >= 8 && strcasecmp(trim(text.substr(0, 10)).c_str(), p->id.c_str()) == 0)
    {
      p->offline = false;
      p->refusing = w[6].size() > 1 && w[6][1] == 'X';
      p->seeking = w[6].size() > 1 && w[6][1] == '!';
      p->nmatch = w.size() > 8 && w[8] == "T";
      if (p->nmatch)
        nmatchPlayers.insert(p->id);
      else
        nmatchPlayers.erase(p->id);
    }
  }
  else if ((code == 9 || code == 21) && text.compare(0, 6, "{Game ") == 0)
    onResult(env, text);
  else if (code == 9 && text.find("********") != std::string::npos && !detailsRequests.empty())
  {
    PlayerDetailsRequest* r = detailsRequests.front();
    detailsRequests.pop_front();
    finish(env, r);
  }
  else if (code == 9 && text.find(':') != std::string::npos)
  {
    // stats: "Label: value" lines, the first one "Player: <name>"; the replies come in the order
    // of the requests.
    std::string label = trim(text.substr(0, text.find(':'))), value = trim(text.substr(text.find(':') + 1));
    PlayerDetailsRequest* front = detailsRequests.empty() ? nullptr : detailsRequests.front();
    if (label == "Player" && front && strcasecmp(front->player->id.c_str(), value.c_str()) == 0)
    {
      statsFor = front;
      front->player->offline = true;
      front->player->playing = front->player->watching = -1;
    }
    Player* p = statsFor ? statsFor->player : nullptr;
    if (!p)
      return;
    if (label == "Rank")
      p->rank = parseRank(value, &p->rankProven);
    else if (label == "Wins")
      p->wins = atoi(value.c_str());
    else if (label == "Losses")
      p->losses = atoi(value.c_str());
    else if (label == "Country")
      p->country = value;
    else if (label == "Info")
      p->infoText = value;
    else if (label == "Idle Time")
      p->offline = false;
    else if (label == "Playing in game")
      p->playing = atoi(value.c_str());
    else if (label == "Observing game")
      p->watching = atoi(value.c_str());
  }
}

extern "C" {

// Asks the server when the players at hand are older than maxAge ms (or none have come since
// login); otherwise done at once with them.
static jlong playerListRequest(JNIEnv* env, Server* s, int64_t maxAge)
{
  PlayerListRequest* r = new PlayerListRequest();
  if (s && s->errorState == 0 && (!s->playersTime || nowMillis() - s->playersTime > maxAge))
  {
    s->whoRequests.push_back(r);
    s->sendWho(env);
    return track(s, r);
  }
  if (s && s->errorState == 0)
    for (Player* p : s->players)
      r->players.push_back(new Player(*p));
  r->done = r->available = true;
  return track(s, r);
}

jlong JNI(Server, longRequestPlayerList)(JNIEnv* env, jobject obj)
{
  return playerListRequest(env, self<Server>(env, obj), 10000);
}

jlong JNI(Server, longRequestPlayerListNow)(JNIEnv* env, jobject obj)
{
  return playerListRequest(env, self<Server>(env, obj), INT64_MAX);
}

jlong JNI(Server, longRequestPlayerDetails)(JNIEnv* env, jobject obj, jlong player)
{
  Server* s = self<Server>(env, obj);
  PlayerDetailsRequest* r = new PlayerDetailsRequest();
  r->player = new Player(player ? *ptr<Player>(player) : Player());
  if (!s || s->errorState != 0 || r->player->id.empty())
    r->done = r->available = true;
  else
  {
    s->detailsRequests.push_back(r);
    s->send(env, "stats " + r->player->id);
    s->send(env, "userlist " + r->player->id);
  }
  return track(s, r);
}

jlong JNI(Server, longRequestGameList)(JNIEnv* env, jobject obj)
{
  Server* s = self<Server>(env, obj);
  GameListRequest* r = new GameListRequest();
  if (!s || s->errorState != 0)
    r->done = r->available = true;
  else
  {
    s->send(env, "games");
    s->gamesReplies.push_back({r, nullptr, -1});
  }
  return track(s, r);
}

jlong JNI(Server, longRequestGameDetails)(JNIEnv* env, jobject obj, jint id)
{
  Server* s = self<Server>(env, obj);
  GameDetailsRequest* r = new GameDetailsRequest();
  r->gameID = id;
  r->settings = new GameSettings();
  if (!s || s->errorState != 0)
    r->done = r->available = true;
  else
  {
    s->send(env, "games " + std::to_string(id));
    s->gamesReplies.push_back({nullptr, r, -1});
  }
  return track(s, r);
}

// Game 0 on a server with hints: the game of the hinted player, once the who list shows it.
jlong JNI(Server, longObserveGame)(JNIEnv* env, jobject obj, jint id)
{
  Guard g(nativeLock());  // the finalizer thread releases observations
  Server* s = self<Server>(env, obj);
  GameRequest* r = new GameRequest();
  r->gameID = id;
  if (s && id == 0 && !s->hints.playerID.empty())
  {
    r->server = s;
    s->hintRequests.push_back(r);
    if (s->errorState == 0)
      s->sendWho(env);
  }
  else if (s)
    s->observe(env, r);
  return track(s, r);
}

jlong JNI(Server, longObservePlayer)(JNIEnv* env, jobject obj, jstring id)
{
  Server* s = self<Server>(env, obj);
  if (!s)
    return 0;
  Messenger*& m = s->playerMessengers[toStd(env, id)];
  if (!m)
    m = new Messenger();
  if (s->errorState == 0)
    s->sendWho(env);
  return jptr(m);
}

// My kibitz also goes into the game's chat: the server does not echo it.
void JNI(Server, kibitz)(JNIEnv* env, jobject obj, jint id, jbyteArray text)
{
  Guard g(nativeLock());
  Server* s = self<Server>(env, obj);
  if (!s || s->errorState != 0)
    return;
  std::string bytes = fromBytes(env, text);
  s->send(env, "kibitz " + std::to_string(id) + " " + bytes);
  auto it = s->liveGames.find(id);
  if (it == s->liveGames.end() || !it->second.game)
    return;
  Quote* q = new Quote();
  q->source = s->myID;
  q->message = bytes;
  q->time = nowMillis();
  it->second.game->conversation.quotes.push_back(q);
  s->notifyGame(env, id);
}

void JNI(Server, addLongObserveHints)(JNIEnv* env, jobject obj, jlong hints)
{
  Server* s = self<Server>(env, obj);
  if (s && hints)
    s->hints = *ptr<ObserveHints>(hints);
}

// The extra connection (Server(true)) to the hints' host, as a guest.
void JNI(Server, connectFromLongObserveHints)(JNIEnv* env, jobject obj, jlong hints)
{
  Server* s = self<Server>(env, obj);
  if (!s || !hints)
    return;
  s->hints = *ptr<ObserveHints>(hints);
  s->loginID.clear();
  s->password.clear();
  s->connect(env, s->hints.host, s->hints.port ? s->hints.port : 6969);
}

}
