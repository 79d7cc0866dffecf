// SGF (FF[4]) game records: a general tree parser, and the reading and writing of games.
// Private properties of the archive's records: RO[1] read-only (root); XS[] scoring entered,
// XD[pt] a dead-group toggle, XA[pt] a dame toggle, XR[result] a result record (as RE).
#include "Game.h"

#include <algorithm>
#include <cstdio>
#include <cstdlib>
#include <fstream>
#include <sstream>

namespace
{
struct SgfNode
{
  std::vector<std::pair<std::string, std::vector<std::string>>> props;
  std::vector<SgfNode> children;
  const std::vector<std::string>* get(const char* id) const
  {
    for (const auto& p : props)
      if (p.first == id)
        return &p.second;
    return nullptr;
  }
  std::string value(const char* id) const
  {
    const std::vector<std::string>* v = get(id);
    return v && !v->empty() ? v->front() : "";
  }
};

struct Parser
{
  const std::string& s;
  size_t i;
  void space()
  {
    while (i < s.size() && isspace(static_cast<unsigned char>(s[i])))
      i++;
  }
  // A game tree at '(': its sequence of nodes, then its subtrees, all below parent.
  bool tree(SgfNode& parent)
  {
    SgfNode* last = &parent;
    for (i++;;)
    {
      space();
      if (i >= s.size())
        return false;
      if (s[i] == ')')
      {
        i++;
        return true;
      }
      if (s[i] == '(')
      {
        if (!tree(*last))
          return false;
      }
      else if (s[i++] == ';')
      {
        last->children.emplace_back();
        last = &last->children.back();
        properties(*last);
      }
    }
  }
  // FF[3] identifiers may hold lower-case letters, which are ignored.
  void properties(SgfNode& n)
  {
    for (;;)
    {
      space();
      std::string id;
      for (; i < s.size() && isalpha(static_cast<unsigned char>(s[i])); i++)
        if (isupper(static_cast<unsigned char>(s[i])))
          id += s[i];
      space();
      if (id.empty() || i >= s.size() || s[i] != '[')
        return;
      n.props.push_back({id, {}});
      for (; i < s.size() && s[i] == '['; space())
        n.props.back().second.push_back(value());
    }
  }
  // Escapes: "\x" is x; a backslash before a line break removes both.
  std::string value()
  {
    std::string v;
    for (i++; i < s.size() && s[i] != ']'; i++)
    {
      if (s[i] == '\\' && ++i < s.size() && (s[i] == '\n' || s[i] == '\r'))
      {
        if (i + 1 < s.size() && (s[i + 1] == '\n' || s[i + 1] == '\r') && s[i + 1] != s[i])
          i++;
        continue;
      }
      if (i < s.size())
        v += s[i];
    }
    i++;
    return v;
  }
};

const char* symbols[][2] = {{"TR", "\u25B3"}, {"SQ", "\u25A1"}, {"CR", "\u25CB"}, {"MA", "\u00D7"}};

int coordinate(char c) { return c >= 'a' && c <= 'z' ? c - 'a' : c >= 'A' && c <= 'Z' ? c - 'A' + 26 : -1; }
char letter(int n) { return char(n < 26 ? 'a' + n : 'A' + n - 26); }

std::string number(float f)
{
  char b[32];
  snprintf(b, sizeof b, "%g", f);
  return b;
}

// RE values: B+R, W+T, B+3.5, B+ (other), 0 or Draw (tie), ? or Void (undecided).
void readResult(const std::string& v, NodeData& n)
{
  auto at = [&](size_t k) { return k < v.size() ? toupper(static_cast<unsigned char>(v[k])) : 0; };
  int w = at(0), h = at(2);
  n.color = w == 'B' ? 2 : w == 'W' ? -2 : w == '0' || w == 'D' ? 3 : 4;
  n.how = h == 'R' ? NodeData::Resignation : h == 'T' ? NodeData::OnTime : isdigit(h) || n.color == 3 ? NodeData::OnPoints : NodeData::Other;
  if (isdigit(h))
    n.score = float(atof(v.c_str() + 2));
}

std::string resultText(const NodeData& n)
{
  if (n.color != 2 && n.color != -2)
    return n.color == 3 ? "0" : "?";
  std::string r = n.color == 2 ? "B+" : "W+";
  if (n.how == NodeData::Resignation || n.how == NodeData::OnTime)
    return r + (n.how == NodeData::OnTime ? "T" : "R");
  return n.how == NodeData::OnPoints && n.score >= 0 ? r + number(n.score) : r;
}

// Ranks as Player.cpp names them: 1d = 0, 1k = -1, BC = -18, 1p = 101; "?" marks a rank not proven.
void readRank(const std::string& v, Player& p)
{
  int n;
  char k = 0;
  if (sscanf(v.c_str(), "%d %c", &n, &k) == 2)
    k = char(tolower(k)), p.rank = k == 'd' ? n - 1 : k == 'k' ? -n : k == 'p' ? 100 + n : -99;
  else if (v.compare(0, 2, "BC") == 0)
    p.rank = -18;
  p.rankProven = v.find('?') == std::string::npos;
}

struct Reader
{
  int rows, columns;
  bool point(const std::string& v, Position& p) const
  {
    if (v.size() < 2)
      return false;
    p = Position{rows - 1 - coordinate(v[1]), coordinate(v[0])};
    return coordinate(v[1]) >= 0 && p.row >= 0 && p.column >= 0 && p.column < columns;
  }
  // Lists may hold rectangles ("aa:cc").
  std::vector<Position> points(const std::vector<std::string>* values) const
  {
    std::vector<Position> out;
    Position a, b;
    for (const std::string& v : values ? *values : std::vector<std::string>())
      if (point(v, a))
      {
        if (v.size() < 5 || v[2] != ':' || !point(v.substr(3), b))
          b = a;
        for (int r = std::min(a.row, b.row); r <= std::max(a.row, b.row); r++)
          for (int c = std::min(a.column, b.column); c <= std::max(a.column, b.column); c++)
            out.push_back(Position{r, c});
      }
    return out;
  }
  void fill(const SgfNode& s, Node& n, bool root) const
  {
    const std::vector<std::string>* move = s.get("B") ? s.get("B") : s.get("W");
    if (move && !root)
    {
      std::string v = move->empty() ? "" : move->front();
      n.color = s.get("B") ? 1 : -1;
      n.kind = point(v, n.pos) ? Node::Play : Node::Pass;  // "" or tt (off a board up to 19x19)
    }
    else if (root)
      n.kind = Node::Root;
    else if (s.get("XD") && point(s.value("XD"), n.pos))
      n.kind = Node::Dead;
    else if (s.get("XA") && point(s.value("XA"), n.pos))
      n.kind = Node::Dame;
    else if (s.get("XS"))
      n.kind = Node::Scoring;
    else if (s.get("XR"))
      n.kind = Node::End, readResult(s.value("XR"), n);
    else
      n.kind = Node::Setup;
    if (n.kind == Node::Root || n.kind == Node::Setup)
    {
      n.setup[0] = points(s.get("AW"));
      n.setup[1] = points(s.get("AE"));
      n.setup[2] = points(s.get("AB"));
      std::string pl = s.value("PL");
      if (!pl.empty())
        n.color = toupper(pl[0]) == 'W' ? -1 : 1;
    }
    n.comment = s.value("C");
    n.name = s.value("N");
    Position p;
    if (const std::vector<std::string>* labels = s.get("LB"))
      for (const std::string& l : *labels)
        if (l.size() > 3 && point(l, p))
          n.marks.push_back({p, l.substr(3)});
    for (const auto& sym : symbols)
      for (Position q : points(s.get(sym[0])))
        n.marks.push_back({q, sym[1]});
  }
  void children(const SgfNode& s, Node* n) const
  {
    for (const SgfNode& c : s.children)
    {
      std::unique_ptr<Node> child(new Node());
      fill(c, *child, false);
      children(c, n->add(std::move(child)));
    }
  }
};

std::string escape(const std::string& v)
{
  std::string e;
  for (char c : v)
  {
    if (c == ']' || c == '\\')
      e += '\\';
    e += c;
  }
  return e;
}

struct Writer
{
  const Game& g;
  std::string out;
  std::string point(Position p) const { return {letter(p.column), letter(g.settings.rows - 1 - p.row)}; }
  void text(const char* id, const std::string& v)
  {
    if (!v.empty())
      out += id + ("[" + escape(v) + "]");
  }
  void points(const char* id, const std::vector<Position>& ps)
  {
    if (!ps.empty())
      out += id;
    for (Position p : ps)
      out += "[" + point(p) + "]";
  }
  void props(const Node& n)
  {
    std::string c = n.color == 1 ? "B" : "W";
    switch (n.kind)
    {
    case Node::Play: out += c + "[" + point(n.pos) + "]"; break;
    case Node::Pass: out += c + "[]"; break;
    case Node::Scoring: out += "XS[]"; break;
    case Node::Dead: out += "XD[" + point(n.pos) + "]"; break;
    case Node::Dame: out += "XA[" + point(n.pos) + "]"; break;
    case Node::End: out += "XR[" + resultText(n) + "]"; break;
    default:
      points("AB", n.setup[2]);
      points("AW", n.setup[0]);
      points("AE", n.setup[1]);
      if (n.color)
        out += "PL[" + c + "]";
    }
    text("N", n.name);
    text("C", n.comment);
    std::string lists[5];  // the symbols', then LB's
    for (const auto& m : n.marks)
    {
      int k = 0;
      while (k < 4 && m.second != symbols[k][1])
        k++;
      lists[k] += "[" + point(m.first) + (k < 4 ? "" : ":" + escape(m.second)) + "]";
    }
    for (int k = 0; k < 5; k++)
      if (!lists[k].empty())
        out += (k < 4 ? symbols[k][0] : "LB") + lists[k];
  }
  void tree(const Node& n)
  {
    bool branches = n.children.size() > 1;
    for (const auto& c : n.children)
    {
      out += branches ? "(;" : ";";
      props(*c);
      tree(*c);
      if (branches)
        out += ")";
    }
  }
};
}

// A truncated file keeps what was read.
static void parse(const std::string& text, SgfNode& top)
{
  Parser parser{text, text.find('(')};
  if (parser.i != std::string::npos)
    parser.tree(top);
}

// CA names the charset; FF[4]'s default is ISO-8859-1.
Game* readSgf(const std::string& raw, bool* readOnly)
{
  SgfNode top;
  parse(raw, top);
  std::string text = recordText(raw, top.children.empty() ? "" : top.children[0].value("CA"), 1);
  if (text != raw)
    parse(text, top = SgfNode());
  if (top.children.empty())
    return nullptr;
  const SgfNode& r = top.children[0];
  GameSettings s;
  std::string size = r.value("SZ");
  if (!size.empty())
  {
    s.columns = atoi(size.c_str());
    s.rows = size.find(':') == std::string::npos ? s.columns : atoi(size.c_str() + size.find(':') + 1);
  }
  if (s.rows < 1 || s.rows > 52 || s.columns < 1 || s.columns > 52)
    s.rows = s.columns = 19;
  s.komi = float(atof(r.value("KM").c_str()));
  s.title = r.value("GN");
  s.date = r.value("DT").substr(0, 10);
  std::replace(s.date.begin(), s.date.end(), '-', '/');
  s.black.id = r.value("PB");
  s.white.id = r.value("PW");
  readRank(r.value("BR"), s.black);
  readRank(r.value("WR"), s.white);
  Game* g = new Game(s);
  g->settings.handicap = atoi(r.value("HA").c_str());
  if (readOnly)
    *readOnly = r.value("RO") == "1";
  Reader reader{s.rows, s.columns};
  Node* n = g->root.get();
  reader.fill(r, *n, true);
  if (!n->color && g->settings.handicap >= 2 && !n->setup[2].empty())
    n->color = -1;
  if (r.get("B") || r.get("W"))  // a move in the root node: the first record
  {
    std::unique_ptr<Node> m(new Node());
    reader.fill(r, *m, false);
    n = n->add(std::move(m));
  }
  reader.children(r, n);
  if (g->mainEnd()->kind != Node::End && !r.value("RE").empty())  // files from elsewhere: no XR
  {
    std::unique_ptr<Node> end(new Node());
    end->kind = Node::End;
    readResult(r.value("RE"), *end);
    g->mainEnd()->add(std::move(end));
  }
  g->setCurrent(g->mainEnd());
  return g;
}

std::string writeSgf(const Game& g, const std::string& title, const std::string& date, bool readOnly)
{
  const GameSettings& s = g.settings;
  Writer w{g, "(;GM[1]FF[4]CA[UTF-8]SZ["};
  w.out += s.rows == s.columns ? std::to_string(s.rows) : std::to_string(s.columns) + ":" + std::to_string(s.rows);
  w.out += "]KM[" + number(s.komi) + "]";
  if (s.handicap)
    w.out += "HA[" + std::to_string(s.handicap) + "]";
  w.text("PB", s.black.id);
  w.text("BR", s.black.rank > -99 ? rankName(s.black.rank) + (s.black.rankProven ? "" : "?") : "");
  w.text("PW", s.white.id);
  w.text("WR", s.white.rank > -99 ? rankName(s.white.rank) + (s.white.rankProven ? "" : "?") : "");
  std::string d = date;
  std::replace(d.begin(), d.end(), '/', '-');
  w.text("DT", d);
  w.text("GN", title);
  if (g.mainEnd()->kind == Node::End)
    w.text("RE", resultText(*g.mainEnd()));
  if (readOnly)
    w.out += "RO[1]";
  w.props(*g.root);
  w.tree(*g.root);
  return w.out + ")\n";
}

bool readFile(const std::string& path, std::string& text)
{
  std::ifstream f(path, std::ios::binary);
  std::ostringstream s;
  s << f.rdbuf();
  text = s.str();
  return bool(f);
}

bool writeFile(const std::string& path, const std::string& text)
{
  std::ofstream f(path, std::ios::binary);
  f << text;
  return bool(f);
}
