// Goban.java, Chain.java and ScoreCount.java: a position and the rules that change it, the chain
// at a point, and the count of a position.
#include "Game.h"

#include <algorithm>

void Goban::reset(int r, int c)
{
  *this = Goban();
  rows = r;
  columns = c;
  stones.assign(r * c, 0);
  dead.assign(r * c, 0);
  dame.assign(r * c, 0);
  moveNrs.assign(r * c, -1);
}

std::vector<int> Goban::group(int i, const std::function<bool(int)>& in) const
{
  std::vector<int> g{i};
  std::vector<char> seen(stones.size());
  seen[i] = 1;
  for (size_t k = 0; k < g.size(); k++)
    neighbours(g[k], [&](int j) {
      if (!seen[j] && in(j))
        seen[j] = 1, g.push_back(j);
    });
  return g;
}

int Goban::liberties(const std::vector<int>& chain) const
{
  std::vector<char> seen(stones.size());
  int n = 0;
  for (int i : chain)
    neighbours(i, [&](int j) {
      if (!stones[j] && !seen[j])
        seen[j] = 1, n++;
    });
  return n;
}

bool Goban::play(int color, Position p, int moveNr, bool legalOnly)
{
  if (!on(p) || !color || (legalOnly && stones[index(p)]))
    return false;
  int i = index(p), captured = 0, last = -1;
  stones[i] = color;
  moveNrs[i] = moveNr;
  neighbours(i, [&](int j) {
    if (stones[j] != -color)
      return;
    std::vector<int> chain = group(j, [&](int k) { return stones[k] == -color; });
    if (!liberties(chain))
      for (int k : chain)
        stones[k] = 0, captured++, last = k;
  });
  std::vector<int> own = group(i, [&](int k) { return stones[k] == color; });
  int libs = liberties(own);
  if (legalOnly && (!libs || (i == ko && captured == 1)))
    return false;
  if (!libs)
    for (int k : own)
      stones[k] = 0, prisoners[color == 1]++;
  prisoners[color != 1] += captured;
  ko = captured == 1 && own.size() == 1 && libs == 1 ? last : -1;
  turn = -color;
  passes = 0;
  return true;
}

void Goban::apply(const Node& n, int moveNr)
{
  if (n.kind != Node::Play)
    ko = -1;
  switch (n.kind)
  {
  case Node::Root:
  case Node::Setup:
    for (int c = -1; c <= 1; c++)
      for (Position p : n.setup[c + 1])
        if (on(p))
          stones[index(p)] = c, moveNrs[index(p)] = -1;
    if (n.color)
      turn = n.color;
    break;
  case Node::Play:
    play(n.color, n.pos, moveNr, false);
    break;
  case Node::Pass:
    turn = ++passes >= 2 ? 0 : -n.color;
    break;
  case Node::Dead:
    if (on(n.pos))
    {
      // A stone's chain becomes dead (prisoners for the other side); a dead point's chain lives again.
      int i = index(n.pos), c = stones[i] ? stones[i] : dead[i];
      bool kill = stones[i] != 0;
      if (c)
        for (int j : group(i, [&](int k) { return kill ? stones[k] == c : dead[k] == c; }))
        {
          stones[j] = kill ? 0 : c;
          dead[j] = kill ? c : 0;
          prisoners[c == 1] += kill ? 1 : -1;
        }
    }
    turn = 0;
    break;
  case Node::Dame:
    if (on(n.pos))
      dame[index(n.pos)] ^= 1;
    turn = 0;
    break;
  case Node::Scoring:
    turn = 0;
    break;
  case Node::End:
    turn = n.color;
    break;
  }
}

// Standard handicap points, in the usual order of placement; also the star points.
std::vector<Position> handicapPoints(int n, int rows, int columns)
{
  if (n < 2)
    return {};
  int dr = rows >= 13 ? 3 : 2, dc = columns >= 13 ? 3 : 2;
  int top = rows - 1 - dr, right = columns - 1 - dc, mr = rows / 2, mc = columns / 2;
  std::vector<Position> v{{top, right}, {dr, dc}, {dr, right}, {top, dc}};
  v.resize(std::min(n, 4));
  if (n >= 6)
    v.insert(v.end(), {{mr, dc}, {mr, right}});
  if (n >= 8)
    v.insert(v.end(), {{top, mc}, {dr, mc}});
  if (n >= 5 && n % 2)
    v.push_back({mr, mc});
  return v;
}

std::vector<Position> Goban::stars() const
{
  int n = rows;
  if (n != columns || n < 5)
    return {};
  if (n < 7)
    return n % 2 ? std::vector<Position>{{n / 2, n / 2}} : std::vector<Position>();
  return handicapPoints(n % 2 == 0 ? 4 : n >= 15 ? 9 : 5, n, n);
}

// Empty regions (dead stones are already off the board) that touch one colour only are its
// territory; manual dame marks count for nobody.
ScoreCount::ScoreCount(const Goban& g, float komi) : rows(g.rows), columns(g.columns), state(g.stones)
{
  for (size_t i = 0; i < state.size(); i++)
  {
    if (state[i])
      continue;
    std::vector<int> region = g.group(i, [&](int j) { return !g.stones[j]; });
    int border = 0;
    for (int j : region)
      g.neighbours(j, [&](int k) { border |= g.stones[k] == 1 ? 1 : g.stones[k] == -1 ? 2 : 0; });
    int owner = border == 1 ? 1 : border == 2 ? -1 : 0;
    for (int j : region)
    {
      state[j] = g.dame[j] ? 4 : owner ? 2 * owner : 3;
      if (owner && !g.dame[j])
        territory[owner == -1]++;
    }
  }
  score[0] = territory[0] + g.prisoners[0] + (komi < 0 ? -komi : 0);
  score[1] = territory[1] + g.prisoners[1] + (komi > 0 ? komi : 0);
}

namespace
{
const Goban& goban(JNIEnv* env, jobject o)
{
  static const Goban none;
  Goban* g = self<Goban>(env, o);
  return g ? *g : none;
}

int stateAt(JNIEnv* env, jobject o, jobject position)
{
  const Goban& g = goban(env, o);
  Position p = getPosition(env, position);
  return g.on(p) ? g.stones[g.index(p)] : 0;
}

const ScoreCount& count(JNIEnv* env, jobject o)
{
  static const ScoreCount none(Goban(), 0);
  ScoreCount* s = self<ScoreCount>(env, o);
  return s ? *s : none;
}
}

extern "C" {

// ---- Goban ----

jint JNI(Goban, getNrOfRows)(JNIEnv* env, jobject o) { return goban(env, o).rows; }
jboolean JNI(Goban, hasStone)(JNIEnv* env, jobject o, jobject p) { return stateAt(env, o, p) != 0; }
jint JNI(Goban, getState)(JNIEnv* env, jobject o, jobject p) { return stateAt(env, o, p); }
jint JNI(Goban, getNrOfStars)(JNIEnv* env, jobject o) { return jint(goban(env, o).stars().size()); }

void JNI(Goban, getStar)(JNIEnv* env, jobject o, jint i, jobject out)
{
  std::vector<Position> s = goban(env, o).stars();
  if (i >= 0 && size_t(i) < s.size())
    setPosition(env, out, s[i]);
}

jint JNI(Goban, getNrOfMarks)(JNIEnv* env, jobject o) { return jint(goban(env, o).marks.size()); }

void JNI(Goban, getPositionOfMark)(JNIEnv* env, jobject o, jint i, jobject out)
{
  const Goban& g = goban(env, o);
  if (i >= 0 && size_t(i) < g.marks.size())
    setPosition(env, out, g.marks[i].first);
}

jstring JNI(Goban, getSymbolOfMark)(JNIEnv* env, jobject o, jint i)
{
  const Goban& g = goban(env, o);
  return toJava(env, i >= 0 && size_t(i) < g.marks.size() ? g.marks[i].second : "");
}

// ---- Chain ----

jlong JNI(Chain, newChain)(JNIEnv* env, jclass, jobject position, jlong gobanPointer)
{
  Chain* c = new Chain();
  Goban* g = ptr<Goban>(gobanPointer);
  Position p = getPosition(env, position);
  if (g && g->on(p) && g->stones[g->index(p)])
  {
    int color = g->stones[g->index(p)];
    for (int i : g->group(g->index(p), [&](int j) { return g->stones[j] == color; }))
      c->stones.push_back(g->position(i));
  }
  return jptr(c);
}

void JNI(Chain, deleteChain)(JNIEnv*, jclass, jlong p) { delete ptr<Chain>(p); }

jint JNI(Chain, size)(JNIEnv* env, jobject o)
{
  Chain* c = self<Chain>(env, o);
  return c ? jint(c->stones.size()) : 0;
}

void JNI(Chain, getPosition)(JNIEnv* env, jobject o, jint i, jobject out)
{
  Chain* c = self<Chain>(env, o);
  if (c && i >= 0 && size_t(i) < c->stones.size())
    setPosition(env, out, c->stones[i]);
}

// ---- ScoreCount ----

jlong JNI(ScoreCount, newScoreCount)(JNIEnv*, jclass, jlong gamePointer)
{
  Game* g = ptr<Game>(gamePointer);
  return g ? jptr(new ScoreCount(g->goban, g->settings.komi)) : 0;
}

void JNI(ScoreCount, deleteScoreCount)(JNIEnv*, jclass, jlong p) { delete ptr<ScoreCount>(p); }

jint JNI(ScoreCount, getBlackTerritory)(JNIEnv* env, jobject o) { return count(env, o).territory[0]; }
jint JNI(ScoreCount, getWhiteTerritory)(JNIEnv* env, jobject o) { return count(env, o).territory[1]; }
jfloat JNI(ScoreCount, getBlackScore)(JNIEnv* env, jobject o) { return count(env, o).score[0]; }
jfloat JNI(ScoreCount, getWhiteScore)(JNIEnv* env, jobject o) { return count(env, o).score[1]; }

jint JNI(ScoreCount, getState)(JNIEnv* env, jobject o, jobject position)
{
  const ScoreCount& s = count(env, o);
  Position p = getPosition(env, position);
  bool on = p.row >= 0 && p.row < s.rows && p.column >= 0 && p.column < s.columns;
  return on ? s.state[p.row * s.columns + p.column] : 0;
}

}
