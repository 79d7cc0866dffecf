// Game.java: a game record, its current line and position, and the rules of editing it.
#include "Game.h"

#include <algorithm>
#include <cmath>

Node* Node::add(std::unique_ptr<Node> child)
{
  child->parent = this;
  children.push_back(std::move(child));
  return children.back().get();
}

static std::unique_ptr<Node> clone(const Node& n)
{
  std::unique_ptr<Node> c(new Node());
  static_cast<NodeData&>(*c) = n;
  for (const auto& child : n.children)
    c->add(clone(*child));
  return c;
}

static std::unique_ptr<Node> record(NodeData::Kind kind, int color, Position p = Position())
{
  std::unique_ptr<Node> n(new Node());
  n->kind = kind;
  n->color = color;
  n->pos = p;
  return n;
}

Game::Game(const GameSettings& s) : settings(s), root(new Node())
{
  root->setup[2] = handicapPoints(s.handicap, s.rows, s.columns);
  if (!root->setup[2].empty())
    root->color = -1;
  setCurrent(root.get());
}

// A record of a live game: the timers, done flags and reconnect timer stay behind.
Game* Game::copy() const
{
  Game* g = new Game(settings);
  g->root = clone(*root);
  Node* n = g->root.get();
  for (int i = 0; i < cur; i++)
    n = n->children[n->next].get();
  g->setCurrent(n);
  return g;
}

void Game::setCurrent(Node* n)
{
  line.clear();
  for (Node* p = n; p; p = p->parent)
    line.push_back(p);
  std::reverse(line.begin(), line.end());
  cur = int(line.size()) - 1;
  for (int i = 1; i <= cur; i++)
  {
    auto& c = line[i - 1]->children;
    line[i - 1]->next = std::find_if(c.begin(), c.end(), [&](const std::unique_ptr<Node>& u) { return u.get() == line[i]; }) - c.begin();
  }
  for (Node* e = n; !e->children.empty();)
    line.push_back(e = e->children[std::min(e->next, e->children.size() - 1)].get());
  goban = positionAt(n);
}

Goban Game::positionAt(const Node* n) const
{
  std::vector<const Node*> path;
  for (const Node* p = n; p; p = p->parent)
    path.push_back(p);
  Goban g;
  g.reset(settings.rows, settings.columns);
  for (size_t i = path.size(); i-- > 0;)
    g.apply(*path[i], int(path.size() - 1 - i));
  g.marks = n->marks;
  return g;
}

Node* Game::mainEnd() const
{
  Node* n = root.get();
  while (!n->children.empty())
    n = n->children[0].get();
  return n;
}

int Game::moveNr(int i, bool mainOnly) const
{
  if (!mainOnly)
    return i;
  int n = 0;
  for (int j = 1; j <= i; j++)
    n += line[j]->isMain();
  return n;
}

// Main steps land after the non-main records that follow the target (handicap, scoring marks).
void Game::wind(int steps, bool mainOnly)
{
  int last = int(line.size()) - 1, target = cur + steps;
  if (mainOnly)
  {
    int m = std::max(0, std::min(moveNr(cur, true) + steps, moveNr(last, true)));
    for (target = last; target > 0 && moveNr(target, true) > m;)
      target--;
  }
  setCurrent(line[std::max(0, std::min(target, last))]);
}

std::vector<Node*> Game::commentedVariations(int m) const
{
  std::vector<Node*> v;
  if (m >= 1 && m < int(line.size()))
    for (const auto& c : line[m - 1]->children)
      if (c.get() != line[m] && !c->comment.empty())
        v.push_back(c.get());
  return v;
}

std::vector<int> Game::movesWithCommentedVariations(int window) const
{
  std::vector<int> v;
  for (int m = std::max(1, cur - window + 1); m <= cur; m++)
    if (!commentedVariations(m).empty())
      v.push_back(m);
  return v;
}

bool Game::add(Node* a, std::unique_ptr<Node> n)
{
  Node* child = a->add(std::move(n));
  setCurrent(a == line[cur] ? child : line[cur]);
  return true;
}

bool Game::play(int color, Position p, bool legalOnly, bool append)
{
  Goban g = positionAt(at(append));
  return g.play(color, p, 0, legalOnly) && add(at(append), record(Node::Play, color, p));
}

bool Game::pass(int color, bool append) { return add(at(append), record(Node::Pass, color)); }

bool Game::handicap(int n, bool append)
{
  std::unique_ptr<Node> h = record(Node::Setup, 0);
  h->setup[2] = handicapPoints(n, settings.rows, settings.columns);
  settings.handicap = int(h->setup[2].size());
  if (settings.handicap)
    h->color = -1;
  return add(at(append), std::move(h));
}

bool Game::scoring(bool append) { return add(at(append), record(Node::Scoring, 0)); }

bool Game::markDead(Position p, bool append)
{
  Goban g = positionAt(at(append));
  return g.on(p) && (g.stones[g.index(p)] || g.dead[g.index(p)]) && add(at(append), record(Node::Dead, 0, p));
}

// On a dead stone's point this brings its chain back.
bool Game::toggleDame(Position p, bool append)
{
  Goban g = positionAt(at(append));
  if (!g.on(p) || g.stones[g.index(p)])
    return false;
  return add(at(append), record(g.dead[g.index(p)] ? Node::Dead : Node::Dame, 0, p));
}

bool Game::done(bool append)
{
  Goban g = positionAt(at(append));
  if (g.turn != 0)
    return false;
  ScoreCount s(g, settings.komi);
  float margin = s.score[0] - s.score[1];
  return result(margin > 0 ? 2 : margin < 0 ? -2 : 3, Node::OnPoints, std::fabs(margin), append);
}

bool Game::result(int turnCode, int how, float score, bool append)
{
  std::unique_ptr<Node> n = record(Node::End, turnCode);
  n->how = how;
  n->score = score;
  return add(at(append), std::move(n));
}

void Game::erase(Node* n)
{
  Node* p = n->parent;
  if (!p)
    return;
  Node* current = line[cur];
  for (Node* c = current; c; c = c->parent)
    if (c == n)
      current = p;
  auto& ch = p->children;
  size_t k = std::find_if(ch.begin(), ch.end(), [&](const std::unique_ptr<Node>& u) { return u.get() == n; }) - ch.begin();
  if (p->next == k)
    p->next = 0;
  else if (p->next > k)
    p->next--;
  ch.erase(ch.begin() + k);
  setCurrent(current);
}

// The variation starts from the position before v; its title and text are v's name and comment.
Game* Game::variationGame(Node* v)
{
  if (!v->variation)
  {
    Goban g = positionAt(v->parent);
    GameSettings s = settings;
    s.handicap = 0;
    s.title = v->name;
    s.comment = v->comment;
    std::shared_ptr<Game> game = std::make_shared<Game>(s);
    Node* r = game->root.get();
    for (size_t i = 0; i < g.stones.size(); i++)
      if (g.stones[i])
        r->setup[g.stones[i] + 1].push_back(g.position(i));
    int turn = v->kind == Node::Play || v->kind == Node::Pass ? v->color : g.turn;
    r->color = turn == 1 || turn == -1 ? turn : 0;
    game->setCurrent(r->add(clone(*v)));
    game->setCurrent(game->line.back());
    v->variation = game;
  }
  return v->variation.get();
}

namespace
{
const Game& get(JNIEnv* env, jobject o)
{
  static const Game none{GameSettings()};
  Game* g = self<Game>(env, o);
  return g ? *g : none;
}

bool isPlay(JNIEnv* env, const Node* n, jobject p)
{
  if (n->kind != Node::Play)
    return false;
  setPosition(env, p, n->pos);
  return true;
}

const Node& current(const Game& g) { return *g.line[g.cur]; }

// How the game was decided at the current record, or -1.
int decided(const Game& g) { return current(g).kind == Node::End ? current(g).how : -1; }

// The next moves here: the one in this line first, then those of the other branches (no passes).
std::vector<const Node*> nextMoves(const Game& g)
{
  std::vector<const Node*> v;
  const Node* next = size_t(g.cur + 1) < g.line.size() ? g.line[g.cur + 1] : nullptr;
  if (next && next->kind == Node::Play)
    v.push_back(next);
  for (const auto& c : current(g).children)
    if (c.get() != next && c->kind == Node::Play)
      v.push_back(c.get());
  return v;
}

bool inTurn(const Game* g) { return g && (g->goban.turn == 1 || g->goban.turn == -1); }

// The stable objects that each game owns (contract §0.1).
template <class T> jlong member(JNIEnv* env, jobject o, T Game::*m)
{
  Game* g = self<Game>(env, o);
  return g ? jptr(&(g->*m)) : 0;
}
}

extern "C" {

jint JNI(Game, getMoveNr)(JNIEnv* env, jobject o, jboolean mainOnly)
{
  const Game& g = get(env, o);
  return g.moveNr(g.cur, mainOnly);
}

jint JNI(Game, getLastMoveNr)(JNIEnv* env, jobject o, jboolean mainOnly)
{
  const Game& g = get(env, o);
  return g.moveNr(int(g.line.size()) - 1, mainOnly);
}

jint JNI(Game, getNrOfMovesAfterCurrentMove)(JNIEnv* env, jobject o, jboolean mainOnly)
{
  const Game& g = get(env, o);
  return g.moveNr(int(g.line.size()) - 1, mainOnly) - g.moveNr(g.cur, mainOnly);
}

jint JNI(Game, getMoveNrOfStone)(JNIEnv* env, jobject o, jobject position)
{
  const Goban& g = get(env, o).goban;
  Position p = getPosition(env, position);
  return g.on(p) && g.stones[g.index(p)] ? g.moveNrs[g.index(p)] : -1;
}

jboolean JNI(Game, isWonOnPoints)(JNIEnv* env, jobject o) { return decided(get(env, o)) == Node::OnPoints; }
jboolean JNI(Game, isWonOnTime)(JNIEnv* env, jobject o) { return decided(get(env, o)) == Node::OnTime; }

jint JNI(Game, getBlackPrisoners)(JNIEnv* env, jobject o) { return get(env, o).goban.prisoners[0]; }
jint JNI(Game, getWhitePrisoners)(JNIEnv* env, jobject o) { return get(env, o).goban.prisoners[1]; }
jboolean JNI(Game, getCurrentMove)(JNIEnv* env, jobject o, jobject p) { return isPlay(env, &current(get(env, o)), p); }
jboolean JNI(Game, isLastMovePlayMove)(JNIEnv* env, jobject o, jobject p) { return isPlay(env, get(env, o).line.back(), p); }

jboolean JNI(Game, isMovePlayMove)(JNIEnv* env, jobject o, jint moveNr, jobject p)
{
  const Game& g = get(env, o);
  return moveNr >= 0 && size_t(moveNr) < g.line.size() && isPlay(env, g.line[moveNr], p);
}

jint JNI(Game, getNrOfMovesWithCommentedVariations)(JNIEnv* env, jobject o, jint window)
{
  return jint(get(env, o).movesWithCommentedVariations(window).size());
}

jint JNI(Game, getMoveNrWithCommentedVariation)(JNIEnv* env, jobject o, jint window, jint nth)
{
  std::vector<int> v = get(env, o).movesWithCommentedVariations(window);
  return nth >= 0 && size_t(nth) < v.size() ? v[nth] : -1;
}

jint JNI(Game, getNrOfCommentedVariationsAtMove)(JNIEnv* env, jobject o, jint moveNr)
{
  return jint(get(env, o).commentedVariations(moveNr).size());
}

jlong JNI(Game, getLongVariation)(JNIEnv* env, jobject o, jint moveNr, jint nth)
{
  Game* g = self<Game>(env, o);
  std::vector<Node*> v = g ? g->commentedVariations(moveNr) : std::vector<Node*>();
  return nth >= 0 && size_t(nth) < v.size() ? jptr(g->variationGame(v[nth])) : 0;
}

jint JNI(Game, getNrOfNextMoves)(JNIEnv* env, jobject o) { return jint(nextMoves(get(env, o)).size()); }

void JNI(Game, getNextMove)(JNIEnv* env, jobject o, jint i, jobject p)
{
  std::vector<const Node*> v = nextMoves(get(env, o));
  if (i >= 0 && size_t(i) < v.size())
    setPosition(env, p, v[i]->pos);
}

jboolean JNI(Game, forwardIntoVariation)(JNIEnv* env, jobject o, jobject position, jboolean)
{
  Game* g = self<Game>(env, o);
  Position p = getPosition(env, position);
  if (g)
    for (const auto& c : g->line[g->cur]->children)
      if (c->kind == Node::Play && c->pos == p)
      {
        g->setCurrent(c.get());
        return true;
      }
  return false;
}

// Both callers pass (p, true, true) for ordinary moves: the player to move plays, legally.
jboolean JNI(Game, play)(JNIEnv* env, jobject o, jobject p, jboolean, jboolean)
{
  Game* g = self<Game>(env, o);
  return inTurn(g) && g->play(g->goban.turn, getPosition(env, p), true, false);
}

jboolean JNI(Game, pass)(JNIEnv* env, jobject o, jboolean)
{
  Game* g = self<Game>(env, o);
  return inTurn(g) && g->pass(g->goban.turn, false);
}

// The side to move (newTurn) resigns.
jboolean JNI(Game, resign)(JNIEnv* env, jobject o, jint newTurn, jboolean, jboolean)
{
  Game* g = self<Game>(env, o);
  return inTurn(g) && (newTurn == 1 || newTurn == -1) && g->result(-2 * newTurn, Node::Resignation, -1, false);
}

jboolean JNI(Game, done)(JNIEnv* env, jobject o, jboolean, jboolean)
{
  Game* g = self<Game>(env, o);
  return g && g->done(false);
}

jboolean JNI(Game, handicap)(JNIEnv* env, jobject o, jint n)
{
  Game* g = self<Game>(env, o);
  return g && g->line.size() == 1 && g->handicap(n, false);
}

jboolean JNI(Game, removeDeadGroup)(JNIEnv* env, jobject o, jobject p)
{
  Game* g = self<Game>(env, o);
  return g && g->goban.turn == 0 && g->markDead(getPosition(env, p), false);
}

jboolean JNI(Game, toggleDame)(JNIEnv* env, jobject o, jobject p)
{
  Game* g = self<Game>(env, o);
  return g && g->goban.turn == 0 && g->toggleDame(getPosition(env, p), false);
}

void JNI(Game, deleteCurrentMove)(JNIEnv* env, jobject o)
{
  if (Game* g = self<Game>(env, o))
    g->deleteCurrentMove();
}

void JNI(Game, Wind)(JNIEnv* env, jobject o, jint steps, jboolean mainOnly)
{
  if (Game* g = self<Game>(env, o))
    g->wind(steps, mainOnly);
}

jint JNI(Game, getPassCount)(JNIEnv* env, jobject o) { return get(env, o).goban.passes; }
jint JNI(Game, getTurn)(JNIEnv* env, jobject o) { return get(env, o).goban.turn; }
jboolean JNI(Game, isScoring)(JNIEnv* env, jobject o) { return get(env, o).goban.turn == 0; }
jboolean JNI(Game, isOver)(JNIEnv* env, jobject o) { return std::abs(get(env, o).goban.turn) >= 2; }
jboolean JNI(Game, isBeforeFirstMove)(JNIEnv* env, jobject o) { return get(env, o).moveNr(get(env, o).cur, true) == 0; }

jboolean JNI(Game, isAfterLastMove)(JNIEnv* env, jobject o)
{
  const Game& g = get(env, o);
  return size_t(g.cur) + 1 == g.line.size();
}

jboolean JNI(Game, isBlackDoneScoring)(JNIEnv* env, jobject o) { return get(env, o).blackDone; }
jboolean JNI(Game, isWhiteDoneScoring)(JNIEnv* env, jobject o) { return get(env, o).whiteDone; }
jboolean JNI(Game, hasReconnectTimer)(JNIEnv* env, jobject o) { return get(env, o).reconnectDeadline > 0; }

jint JNI(Game, getReconnectTimerSeconds)(JNIEnv* env, jobject o, jlong now)
{
  int64_t deadline = get(env, o).reconnectDeadline;
  return deadline > now ? jint((deadline - now) / 1000) : 0;
}

// comment is the date, yyyy/MM/dd (ArchiveFragment).
void JNI(Game, saveCopy)(JNIEnv* env, jobject o, jstring path, jstring name, jstring comment)
{
  if (Game* g = self<Game>(env, o))
    writeFile(toStd(env, path), writeSgf(*g, toStd(env, name), toStd(env, comment), false));
}

jlong JNI(Game, newGameWithSettings)(JNIEnv*, jclass, jlong settings)
{
  GameSettings* s = ptr<GameSettings>(settings);
  return jptr(new Game(s ? *s : GameSettings()));
}

// The finalizer thread: frees this game only.
void JNI(Game, deleteGame)(JNIEnv*, jclass, jlong p) { delete ptr<Game>(p); }

jlong JNI(Game, getLongGoban)(JNIEnv* env, jobject o) { return member(env, o, &Game::goban); }
jlong JNI(Game, getLongGameSettings)(JNIEnv* env, jobject o) { return member(env, o, &Game::settings); }
jlong JNI(Game, getLongBlackTimer)(JNIEnv* env, jobject o) { return member(env, o, &Game::blackTimer); }
jlong JNI(Game, getLongWhiteTimer)(JNIEnv* env, jobject o) { return member(env, o, &Game::whiteTimer); }
jlong JNI(Game, getLongConversation)(JNIEnv* env, jobject o) { return member(env, o, &Game::conversation); }

}
