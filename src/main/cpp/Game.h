// The rules and records of a game of Go: a tree of records (moves, setup, scoring marks, results)
// and the position (Goban) at the current record of the current line.
#pragma once

#include "tetsuki.h"

#include <functional>
#include <memory>

struct Game;

// What a record holds; copyable, unlike its place in the tree.
struct NodeData
{
  // Main records (Play, Pass, End) are counted by getMoveNr(true); the others are not.
  enum Kind { Root, Play, Pass, Setup, Scoring, Dead, Dame, End };
  enum How { Resignation, OnTime, OnPoints, Other };  // how an End was decided
  Kind kind = Root;
  // Play, Pass: the player. Root, Setup: the player to move after it (0 keeps the turn).
  // End: the result as a turn code (2, -2, 3 tie, 4 undecided).
  int color = 0;
  Position pos;       // Play; Dead (toggles the group there); Dame (toggles the mark)
  int how = Other;    // End
  float score = -1;   // End: the margin, when known
  std::vector<Position> setup[3];  // Root, Setup: the points made white, empty, black (color + 1)
  std::string comment, name;
  std::vector<std::pair<Position, std::string>> marks;  // SGF markup: a label or a symbol
  size_t next = 0;    // the child that the current line follows
};

struct Node : NodeData
{
  Node* parent = nullptr;
  std::vector<std::unique_ptr<Node>> children;
  std::shared_ptr<Game> variation;  // this node as a commentary variation (Game.getLongVariation)
  bool isMain() const { return kind == Play || kind == Pass || kind == End; }
  Node* add(std::unique_ptr<Node> child);
};

// The position after a record. Row 0 is the bottom line.
struct Goban
{
  int rows = 0, columns = 0;
  std::vector<signed char> stones, dead;  // 1 black, -1 white; dead: the colour of a stone marked dead
  std::vector<char> dame;                 // manual dame marks
  std::vector<int> moveNrs;               // the record that placed each stone, -1 for setup
  int prisoners[2] = {0, 0};              // credited to black [0] and to white [1]
  int turn = 1, passes = 0, ko = -1;      // ko: the point that may not be retaken now
  std::vector<std::pair<Position, std::string>> marks;

  void reset(int rows, int columns);
  bool on(Position p) const { return p.row >= 0 && p.row < rows && p.column >= 0 && p.column < columns; }
  int index(Position p) const { return p.row * columns + p.column; }
  Position position(int i) const { return Position{i / columns, i % columns}; }
  template <class F> void neighbours(int i, F f) const
  {
    int r = i / columns, c = i % columns;
    if (r > 0) f(i - columns);
    if (r + 1 < rows) f(i + columns);
    if (c > 0) f(i - 1);
    if (c + 1 < columns) f(i + 1);
  }
  std::vector<int> group(int i, const std::function<bool(int)>& in) const;  // connected points
  int liberties(const std::vector<int>& chain) const;
  // Places a stone with captures. legalOnly refuses occupied points, suicide and a simple ko
  // (and may leave this goban changed); otherwise a suicide removes its own chain.
  bool play(int color, Position p, int moveNr, bool legalOnly);
  void apply(const Node& n, int moveNr);
  std::vector<Position> stars() const;
};

std::vector<Position> handicapPoints(int n, int rows, int columns);

// A snapshot of the count at a position: Japanese style, territory + prisoners + komi.
struct ScoreCount
{
  ScoreCount(const Goban& g, float komi);
  int rows, columns;
  std::vector<signed char> state;  // ScoreCount.java's codes
  int territory[2] = {0, 0};       // black, white
  float score[2] = {0, 0};
};

struct Chain
{
  std::vector<Position> stones;
};

struct Game
{
  explicit Game(const GameSettings& settings);  // no records; the settings' handicap on the root
  Game* copy() const;  // deep, at the same record; a record: no chat, timers or done flags

  GameSettings settings;
  PlayerTimer blackTimer, whiteTimer;
  Conversation conversation;
  Goban goban;                   // the position at the current record
  std::unique_ptr<Node> root;
  std::vector<Node*> line;       // the current line, from the root to its end
  int cur = 0;                   // the current record: an index in line
  bool blackDone = false, whiteDone = false;  // scoring, for the server to set
  int64_t reconnectDeadline = 0;  // ms, while the server holds the game for a disconnected player

  // Positions and numbering (contract §5.2)
  void setCurrent(Node* n);      // makes n current; its line follows the nodes' next children
  Goban positionAt(const Node* n) const;
  Node* mainEnd() const;         // the last record of the main line (first children)
  int moveNr(int i, bool mainOnly) const;  // records (or main ones) in line[1..i]
  void wind(int steps, bool mainOnly);
  std::vector<Node*> commentedVariations(int moveNr) const;  // siblings of line[moveNr] with a comment
  std::vector<int> movesWithCommentedVariations(int window) const;  // in the last window records

  // Editing. append = false adds the record after the current one (a new branch unless at the end)
  // and moves into it; append = true adds it at the end of the main line (the server's moves), and
  // the current position follows only if it was at that end. All return false when refused.
  bool play(int color, Position p, bool legalOnly, bool append);
  bool pass(int color, bool append);
  bool handicap(int nrOfStones, bool append);  // a setup record on the standard points
  bool scoring(bool append);                   // enters scoring (two passes also do)
  bool markDead(Position p, bool append);      // removes the group at p, or brings a dead one back
  bool toggleDame(Position p, bool append);     // on a dead stone's point: brings the group back
  bool done(bool append);                      // ends scoring with the count's result
  bool result(int turnCode, int how, float score, bool append);  // how: NodeData::How; score -1: none
  void erase(Node* n);                         // deletes n and what follows it
  void deleteCurrentMove() { if (cur > 0) erase(line[cur]); }
  void undo() { if (mainEnd() != root.get()) erase(mainEnd()); }  // the last record of the main line

  Game* variationGame(Node* v);  // the stable game of a commentary variation

private:
  bool add(Node* at, std::unique_ptr<Node> n);
  Node* at(bool append) const { return append ? mainEnd() : line[cur]; }
};

// SGF (Sgf.cpp). readSgf gives null when the text holds no game tree; the game is at its end.
Game* readSgf(const std::string& text, bool* readOnly);
std::string writeSgf(const Game& g, const std::string& title, const std::string& date, bool readOnly);
// UGF (Ugf.cpp). readUgf gives null unless the text is a plain UGF record (it begins with
// [Header]); a [Remote] section fills hints. The game is at its end.
Game* readUgf(const std::string& text, ObserveHints& hints);
// A record's text in UTF-8: as it is when valid UTF-8, else decoded from the charset that it names
// (SGF CA, UGF Lang), else from fallback (an encoding of decodeText).
std::string recordText(const std::string& raw, const std::string& charset, int fallback);
bool readFile(const std::string& path, std::string& text);
bool writeFile(const std::string& path, const std::string& text);
