// The IGS client's own games, messages and invitations: tells (24), says (51/19), match and nmatch
// requests and their answers (9), seek (63), my game's end, scoring, undo (28) and the opponent's
// reconnect notice, with the Server natives that act in them.
#include "Game.h"
#include "Server.h"

#include <algorithm>
#include <cmath>
#include <sstream>

namespace
{
std::string pointName(Position p)
{
  return std::string(1, char('A' + p.column + (p.column >= 8))) + std::to_string(p.row + 1);
}

// "*name*: text"
bool quoted(const std::string& text, std::string& name, std::string& message)
{
  size_t end = text.find("*: ");
  if (text.empty() || text[0] != '*' || end == std::string::npos)
    return false;
  name = text.substr(1, end - 1);
  message = text.substr(end + 3);
  return true;
}

// The command that offers or accepts the invitation, in the colour that I take.
std::string matchCommand(const Invitation& i, const std::string& me)
{
  const GameSettings& s = i.settings;
  std::string opponent = s.black.id == me ? s.white.id : s.black.id;
  std::string color = i.nmatch && s.nigiri ? "N" : s.black.id == me ? "B" : "W";
  int byo = s.time.system == GameTimeSettings::Canadian ? s.time.period : 0;
  if (!i.nmatch)
    return "match " + opponent + " " + color + " " + std::to_string(s.rows) + " " + std::to_string(s.time.initialTime / 60) + " " +
           std::to_string(byo / 60);
  return "nmatch " + opponent + " " + color + " " + std::to_string(s.handicap) + " " + std::to_string(s.rows) + " " +
         std::to_string(s.time.initialTime) + " " + std::to_string(byo) + " " + std::to_string(byo ? s.time.nrOfStones : 0) +
         " 0 0 0";
}
}

Game* Server::myGame()
{
  auto it = liveGames.find(myGameID);
  return it == liveGames.end() ? nullptr : it->second.game;
}

Invitation* Server::original(const Invitation* copy)
{
  if (copy && openSeek && copy->id == openSeek->id)
    return openSeek;
  for (Event& e : events)
    if (copy && e.invitation && e.invitation->id == copy->id)
      return e.invitation;
  return nullptr;
}

void Server::addEvent(JNIEnv* env, const std::string& partner, Quote* quote, Invitation* invitation)
{
  Event e;
  e.partner = partner;
  e.quote = quote;
  e.invitation = invitation;
  e.time = nowMillis();
  events.push_back(e);
  notifyCollectors(env);
}

// Invitations with the partner (from them, to them, or both) are over.
void Server::expire(JNIEnv* env, const std::string& partner, bool fromThem, bool toThem)
{
  for (Event& e : events)
    if (e.partner == partner && e.invitation && (e.invitation->sentByMe ? toThem : fromThem))
      e.invitation->expired = true;
  notifyCollectors(env);
}

// Match requests come as "Use <match alice W 19 10 10> or <decline alice> to respond." and "Use
// <nmatch alice B 0 19 600 600 25 0 0 0> ...", with the colour that I take.
void Server::onMatchRequest(JNIEnv* env, const std::string& text)
{
  size_t open = text.find('<'), close = text.find('>');
  std::vector<std::string> w = words(text.substr(open + 1, close - open - 1));
  bool nmatch = w[0] == "nmatch";
  if (w.size() < (nmatch ? 8u : 6u))
    return;
  Invitation* i = new Invitation();
  i->id = ++invitationIDs;
  i->nmatch = nmatch;
  i->time = nowMillis();
  GameSettings& s = i->settings;
  Player* known = findPlayer(w[1]);
  i->sender = known ? *known : Player();
  i->sender.id = w[1];
  i->sender.nmatch = nmatch || i->sender.nmatch;
  i->receiver.id = myID;
  i->opponent = i->sender;
  bool black = w[2] == "B";
  s.black = black ? i->receiver : i->sender;
  s.white = black ? i->sender : i->receiver;
  s.nigiri = w[2] == "N";
  i->sentByBlack = !black && !s.nigiri;
  s.blackChoosesHandicap = !nmatch;
  int main = atoi(w[nmatch ? 5 : 4].c_str()), byo = atoi(w[nmatch ? 6 : 5].c_str());
  if (!nmatch)
    main *= 60, byo *= 60;
  s.handicap = nmatch ? atoi(w[3].c_str()) : 0;
  s.rows = s.columns = atoi(w[nmatch ? 4 : 3].c_str());
  s.time.initialTime = main;
  if (byo > 0)
  {
    s.time.system = GameTimeSettings::Canadian;
    s.time.period = byo;
    s.time.nrOfStones = nmatch ? atoi(w[7].c_str()) : 25;
  }
  if (nmatch)
    nmatchPlayers.insert(w[1]);
  addEvent(env, w[1], nullptr, i);
}

// My game was created: the next-game requests observe it, and the games line gives its board.
void Server::onMyGame(JNIEnv* env, int id, const std::string& opponent)
{
  myGameID = id;
  expire(env, opponent, true, true);
  LiveGame& lg = liveGames[id];
  for (Request* r : requests)
  {
    GameRequest* g = dynamic_cast<GameRequest*>(r);
    if (g && g->gameID == -1 && !g->server && !g->released)
    {
      g->gameID = id;
      g->server = this;
      lg.refs++;
    }
  }
  send(env, "games " + std::to_string(id));
  gamesReplies.push_back({nullptr, nullptr, id});
  send(env, "moves " + std::to_string(id));
}

bool Server::onPlayLine(JNIEnv* env, int code, const std::string& text)
{
  std::string name, message;
  Game* g = myGame();
  if (code == 24 && quoted(text, name, message))
  {
    if (name == "SYSTEM" && message.find(" requests undo") != std::string::npos)
      undoMessenger.notify(env);
    else if (name != "SYSTEM")
    {
      Quote* q = new Quote();
      q->source = name;
      q->message = message;
      q->time = nowMillis();
      addEvent(env, name, q, nullptr);
    }
  }
  else if (code == 51)
    sayGame = atoi(text.c_str() + 12);  // "Say in game <n>"
  else if (code == 19 && quoted(text, name, message) && liveGames.count(sayGame) && liveGames[sayGame].game)
  {
    Quote* q = new Quote();
    q->source = name;
    q->message = message;
    q->time = nowMillis();
    liveGames[sayGame].game->conversation.quotes.push_back(q);
    liveGames[sayGame].changed = true;
  }
  else if (code == 9 && text.find("Use <") == 0)
    onMatchRequest(env, text);
  else if (code == 9 && text.find("Creating match [") == 0)
  {
    size_t with = text.find("] with ");
    if (with != std::string::npos)
      onMyGame(env, atoi(text.c_str() + 16), text.substr(with + 7, text.size() - with - 8));
  }
  else if (code == 9 && text.find(" declines your request for a match.") != std::string::npos)
    expire(env, text.substr(0, text.find(' ')), false, true);
  else if (code == 9 && text.find(" withdraws the match offer.") != std::string::npos)
    expire(env, text.substr(0, text.find(' ')), true, false);
  else if (code == 63 && (text.find("ENTRY_CANCEL") == 0 || text.find("OPPONENT_FOUND") == 0))
  {
    openSeek = nullptr;  // the collectors' readers may still hold it: it is kept
    notifyCollectors(env);
  }
  else if (code == 63 && text.find("CONFIG_LIST ") == 0 && !seekPresetsComplete)
  {
    std::vector<std::string> w = words(text);
    GameTimeSettings* t = new GameTimeSettings();
    t->initialTime = w.size() > 4 ? atoi(w[2].c_str()) : 0;
    t->period = w.size() > 4 ? atoi(w[3].c_str()) : 0;
    t->nrOfStones = w.size() > 4 ? atoi(w[4].c_str()) : 0;
    t->system = t->period > 0 ? GameTimeSettings::Canadian : GameTimeSettings::Absolute;
    seekPresets.push_back(t);
  }
  else if (code == 63 && text.find("CONFIG_LIST_END") == 0)
    seekPresetsComplete = true;
  else if (!g)
    return false;
  // My game: its end, scoring, undo and the opponent's connection.
  else if (code == 9 && (text.find(" has resigned the game.") != std::string::npos ||
                         text.find(" has run out of time.") != std::string::npos))
  {
    bool resigned = text.find("resigned") != std::string::npos;
    g->result(text.substr(0, text.find(' ')) == g->settings.white.id ? 2 : -2,
              resigned ? NodeData::Resignation : NodeData::OnTime, -1, true);
    liveGames[myGameID].over = liveGames[myGameID].changed = true;
  }
  else if (code == 20)
  {
    // "<white> (W:O): 61.5 to <black> (B:#): 55.0"
    std::vector<std::string> w = words(text);
    float white = w.size() > 6 ? float(atof(w[2].c_str())) : 0, black = w.size() > 6 ? float(atof(w[6].c_str())) : 0;
    g->result(black > white ? 2 : black < white ? -2 : 3, NodeData::OnPoints, std::fabs(black - white), true);
    liveGames[myGameID].over = liveGames[myGameID].changed = true;
  }
  else if (code == 49 && text.find(" is removing @ ") != std::string::npos)
  {
    g->markDead(point(text.substr(text.find(" @ ") + 3)), true);
    g->blackDone = g->whiteDone = false;
    liveGames[myGameID].changed = true;
  }
  else if (code == 9 && text.find(" has typed done.") != std::string::npos)
  {
    (text.substr(0, text.find(' ')) == g->settings.black.id ? g->blackDone : g->whiteDone) = true;
    liveGames[myGameID].changed = true;
  }
  else if (code == 9 && text.find("Board is restored") == 0)
  {
    for (Node* n = g->mainEnd(); n->kind == NodeData::Dead || n->kind == NodeData::Dame; n = g->mainEnd())
      g->undo();
    g->blackDone = g->whiteDone = false;
    liveGames[myGameID].changed = true;
  }
  else if (code == 28 && text.find(" undid the last move") != std::string::npos)
  {
    g->undo();
    liveGames[myGameID].moves--;
    liveGames[myGameID].changed = true;
  }
  else if (code == 9 && text.find(" minutes to reconnect.") != std::string::npos)
  {
    std::vector<std::string> w = words(text);
    g->reconnectDeadline = nowMillis() + (w.size() > 2 ? atoi(w[2].c_str()) : 0) * 60000LL;
    liveGames[myGameID].changed = true;
  }
  else if (code == 9 && text.find(" has restored your old game.") != std::string::npos)
  {
    g->reconnectDeadline = 0;
    liveGames[myGameID].changed = true;
  }
  else
    return false;
  return true;
}

extern "C" {

void JNI(Server, sayTo)(JNIEnv* env, jobject obj, jbyteArray text, jstring name)
{
  Server* s = self<Server>(env, obj);
  std::string bytes = fromBytes(env, text), to = toStd(env, name);
  if (!s || s->errorState != 0 || to.empty() || bytes.empty())
    return;
  s->send(env, "tell " + to + " " + bytes);
  Quote* q = new Quote();
  q->source = s->myID;
  q->message = bytes;
  q->time = nowMillis();
  s->addEvent(env, to, q, nullptr);
}

void JNI(Server, say)(JNIEnv* env, jobject obj, jbyteArray text)
{
  Server* s = self<Server>(env, obj);
  Game* g = s ? s->myGame() : nullptr;
  std::string bytes = fromBytes(env, text);
  if (!g || s->errorState != 0 || bytes.empty())
    return;
  s->send(env, "say " + bytes);
  Quote* q = new Quote();
  q->source = s->myID;
  q->message = bytes;
  q->time = nowMillis();
  g->conversation.quotes.push_back(q);
  s->notifyGame(env, s->myGameID);
}

// A GameSettings: a match with the player who isn't me, or a seek when incomplete.
void JNI(Server, invite)(JNIEnv* env, jobject obj, jlong settings)
{
  Server* s = self<Server>(env, obj);
  if (!s || !settings || s->errorState != 0)
    return;
  Invitation* i = new Invitation();
  i->id = ++s->invitationIDs;
  i->settings = *ptr<GameSettings>(settings);
  i->sentByMe = true;
  i->time = nowMillis();
  if (i->settings.incomplete)
  {
    size_t preset = 0;
    while (preset + 1 < s->seekPresets.size() && !(*s->seekPresets[preset] == i->settings.time))
      preset++;
    i->open = i->nmatch = true;
    s->openSeek = i;
    s->send(env, "seek entry " + std::to_string(preset) + " " + std::to_string(i->settings.rows) + " 0 0 0");
    s->notifyCollectors(env);
    return;
  }
  bool black = i->settings.black.id == s->myID;
  i->sender = black ? i->settings.black : i->settings.white;
  i->receiver = i->opponent = black ? i->settings.white : i->settings.black;
  i->sentByBlack = black;
  i->nmatch = s->nmatchPlayers.count(i->receiver.id) > 0;
  s->send(env, matchCommand(*i, s->myID));
  s->addEvent(env, i->receiver.id, nullptr, i);
}

void JNI(Server, acceptInvitation)(JNIEnv* env, jobject obj, jlong invitation)
{
  Server* s = self<Server>(env, obj);
  Invitation* i = s ? s->original(ptr<Invitation>(invitation)) : nullptr;
  if (!i || i->open || i->sentByMe || i->expired || s->errorState != 0)
    return;
  s->send(env, matchCommand(*i, s->myID));
}

// Declines theirs, withdraws mine, cancels my seek.
void JNI(Server, declineInvitation)(JNIEnv* env, jobject obj, jlong invitation)
{
  Server* s = self<Server>(env, obj);
  Invitation* i = s ? s->original(ptr<Invitation>(invitation)) : nullptr;
  if (!i || i->expired || s->errorState != 0)
    return;
  s->send(env, i->open ? "seek entry_cancel" : (i->sentByMe ? "withdraw " + i->receiver.id : "decline " + i->sender.id));
  i->expired = true;
  s->notifyCollectors(env);
}

jboolean JNI(Server, playAt)(JNIEnv* env, jobject obj, jobject position)
{
  Server* s = self<Server>(env, obj);
  Game* g = s ? s->myGame() : nullptr;
  if (!g)
    return false;
  Position p = getPosition(env, position);
  Goban b = g->positionAt(g->mainEnd());
  int me = g->settings.black.id == s->myID ? 1 : -1;
  if (b.turn != me || !b.play(me, p, 0, true))
    return false;
  s->send(env, pointName(p));
  return true;
}

jboolean JNI(Server, playHandicap)(JNIEnv* env, jobject obj, jint n)
{
  Server* s = self<Server>(env, obj);
  if (!s || !s->myGame())
    return false;
  if (n >= 2)
    s->send(env, "handicap " + std::to_string(n));
  return true;
}

static void sendInGame(JNIEnv* env, jobject obj, const std::string& command)
{
  Server* s = self<Server>(env, obj);
  if (s && s->myGame())
    s->send(env, command);
}

void JNI(Server, pass)(JNIEnv* env, jobject obj) { sendInGame(env, obj, "pass"); }
void JNI(Server, resign)(JNIEnv* env, jobject obj) { sendInGame(env, obj, "resign"); }
void JNI(Server, recount)(JNIEnv* env, jobject obj) { sendInGame(env, obj, "undo"); }
void JNI(Server, requestForUndo)(JNIEnv* env, jobject obj) { sendInGame(env, obj, "undoplease"); }
void JNI(Server, answerUndoRequest)(JNIEnv* env, jobject obj, jboolean yes) { sendInGame(env, obj, yes ? "undo" : "noundo"); }
void JNI(Server, donateTime)(JNIEnv* env, jobject obj, jint seconds) { sendInGame(env, obj, "addtime " + std::to_string(std::max(1, seconds / 60))); }
void JNI(Server, report)(JNIEnv* env, jobject obj, jint gameCase) { sendInGame(env, obj, "report " + std::to_string(gameCase)); }

// True when the opponent is done already.
jboolean JNI(Server, done)(JNIEnv* env, jobject obj)
{
  Server* s = self<Server>(env, obj);
  Game* g = s ? s->myGame() : nullptr;
  if (!g)
    return true;
  s->send(env, "done");
  bool black = g->settings.black.id == s->myID;
  (black ? g->blackDone : g->whiteDone) = true;
  return black ? g->whiteDone : g->blackDone;
}

jboolean JNI(Server, removeDeadStones)(JNIEnv* env, jobject obj, jobject position)
{
  Server* s = self<Server>(env, obj);
  if (!s || !s->myGame())
    return false;
  s->send(env, pointName(getPosition(env, position)));
  return true;
}

// Dame marks are mine alone; on a dead stone's point the server brings the group back.
jboolean JNI(Server, toggleDame)(JNIEnv* env, jobject obj, jobject position)
{
  Server* s = self<Server>(env, obj);
  Game* g = s ? s->myGame() : nullptr;
  Position p = getPosition(env, position);
  if (!g || !g->goban.on(p))
    return false;
  if (g->positionAt(g->mainEnd()).dead[g->goban.index(p)])
  {
    s->send(env, pointName(p));
    return true;
  }
  bool done = g->toggleDame(p, true);
  s->notifyGame(env, s->myGameID);
  return done;
}

}
