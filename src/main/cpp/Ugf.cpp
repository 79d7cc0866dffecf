// UGF (.ugi, .ugf) game records: the [Header] that sets up the game, the moves of [Data], and the
// hints for a live game in [Remote] (Host or Server, Port, Player or User). Also the charset of
// records from outside, for SGF too.
#include "Game.h"

#include <algorithm>
#include <cstdlib>
#include <cstring>
#include <map>

namespace
{
typedef std::map<std::string, std::vector<std::string>> Sections;

std::string upper(std::string s)
{
  for (char& c : s)
    c = char(toupper(static_cast<unsigned char>(c)));
  return s;
}

std::vector<std::string> split(const std::string& s, char by)
{
  std::vector<std::string> v;
  for (size_t b = 0, e = 0; e != std::string::npos; b = e + 1)
  {
    e = s.find(by, b);
    v.push_back(trim(s.substr(b, e == std::string::npos ? e : e - b)));
  }
  return v;
}

// The sections by upper-case name, each its lines that hold something; none unless the text
// begins, after # comments, with [Header]. Lines end with \r, \n or both.
Sections sections(const std::string& text)
{
  Sections s;
  std::vector<std::string>* in = nullptr;
  for (std::string l : split(text, '\n'))
  {
    for (std::string part : split(l, '\r'))
      if (part.empty())
        continue;
      else if (part[0] == '[' && part.back() == ']' && (in || upper(part) == "[HEADER]"))
        in = &s[upper(part.substr(1, part.size() - 2))];
      else if (in)
        in->push_back(part);
      else if (part[0] != '#')
        return s;
  }
  return s;
}

// A section of Name=value lines, by upper-case name.
std::map<std::string, std::string> values(const std::vector<std::string>& lines)
{
  std::map<std::string, std::string> m;
  for (const std::string& l : lines)
    if (l.find('=') != std::string::npos)
      m[upper(trim(l.substr(0, l.find('='))))] = trim(l.substr(l.find('=') + 1));
  return m;
}

// PlayerB, PlayerW: name, rank ("9-dan", "1-kyu", or a title such as Gosei), then unused fields.
void readPlayer(const std::string& value, Player& p)
{
  std::vector<std::string> f = split(value, ',');
  p.id = f[0];
  std::string rank = f.size() > 1 ? f[1] : "";
  char* end;
  long n = strtol(rank.c_str(), &end, 10);
  bool number = end != rank.c_str();
  int k = tolower(end[strspn(end, "- ")]);
  if (number && (k == 'd' || k == 'k' || k == 'p'))
    p.rank = float(k == 'd' ? n - 1 : k == 'k' ? -n : 100 + n);
  else
    p.title = rank;
}

bool isUtf8(const std::string& s)
{
  for (size_t i = 0; i < s.size();)
  {
    unsigned char c = s[i++];
    int extra = c < 0x80 ? 0 : (c & 0xE0) == 0xC0 ? 1 : (c & 0xF0) == 0xE0 ? 2 : (c & 0xF8) == 0xF0 ? 3 : -1;
    if (extra < 0)
      return false;
    for (; extra > 0; extra--)
      if (i >= s.size() || (s[i++] & 0xC0) != 0x80)
        return false;
  }
  return true;
}
}

std::string recordText(const std::string& raw, const std::string& charset, int fallback)
{
  if (isUtf8(raw))
    return raw;
  std::string c = upper(charset);
  c.erase(std::remove_if(c.begin(), c.end(), [](char k) { return k == '-' || k == '_'; }), c.end());
  int e = c == "SJIS" || c == "SHIFTJIS" || c == "CP932" || c == "WINDOWS31J" ? 0
    : c == "ISO88591" || c == "LATIN1" ? 1 : c == "ISO88592" || c == "LATIN2" ? 2 : fallback;
  return decodeText(raw, e);
}

Game* readUgf(const std::string& raw, ObserveHints& hints)
{
  Sections s = sections(raw);
  if (!s.count("HEADER"))
    return nullptr;
  s = sections(recordText(raw, values(s["HEADER"])["LANG"], 0));
  std::map<std::string, std::string> h = values(s["HEADER"]), remote = values(s["REMOTE"]);
  std::vector<std::string> crypt = split(h["CRYPT"], ',');
  if (crypt.size() > 1 && upper(crypt[1]) != "PLAIN_UGF_FILE")
    return nullptr;

  GameSettings settings;
  int size = h.count("SIZE") ? atoi(h["SIZE"].c_str()) : 19;
  settings.rows = settings.columns = size >= 1 && size <= 52 ? size : 19;
  std::vector<std::string> f = split(h["HDCP"], ',');  // handicap, komi (maybe with a decimal comma)
  settings.handicap = atoi(f[0].c_str());
  settings.komi = f.size() > 1 ? float(atof((f[1] + (f.size() > 2 ? "." + f[2] : "")).c_str())) : 0;
  for (const std::string& t : split(h["TITLE"], ','))
    if (!t.empty())
      settings.title += (settings.title.empty() ? "" : ", ") + t;
  std::string date = split(h["DATE"], ',')[0];
  if (date.size() == 10)
    settings.date = date;
  readPlayer(h["PLAYERB"], settings.black);
  readPlayer(h["PLAYERW"], settings.white);
  Game* g = new Game(settings);

  // Moves: coordinate, colour, number, time. The row letter counts from the bottom under IGS, from
  // the top otherwise; off the board is a pass. Number 0 places setup (handicap) stones.
  bool igs = upper(h["COORDINATETYPE"]) == "IGS", setup = false;
  Node* n = g->root.get();
  for (const std::string& l : s["DATA"])
  {
    std::vector<std::string> m = split(l, ',');
    if (m.size() < 3 || m[0].size() != 2 || !isupper(m[0][0]) || !isupper(m[0][1]) || m[1].empty())
      continue;
    int color = m[1][0] == 'B' ? 1 : m[1][0] == 'W' ? -1 : 0;
    Position p{m[0][1] - 'A', m[0][0] - 'A'};
    if (!igs)
      p.row = settings.rows - 1 - p.row;
    bool on = g->goban.on(p);
    if (!color || (atoi(m[2].c_str()) == 0 && !on))
      continue;
    if (atoi(m[2].c_str()) == 0)
    {
      if (!setup)
        g->root->setup[2].clear(), setup = true;
      g->root->setup[color + 1].push_back(p);
      g->root->color = g->root->setup[2].empty() ? 0 : -1;
      continue;
    }
    std::unique_ptr<Node> move(new Node());
    move->kind = on ? Node::Play : Node::Pass;
    move->color = color;
    move->pos = p;
    n = n->add(std::move(move));
  }

  // Winner: B, W, D (draw), N or O (no result), then the margin, C (resignation) or T (time).
  std::vector<std::string> w = split(h["WINNER"], ',');
  int who = toupper(static_cast<unsigned char>(w[0].empty() ? 0 : w[0][0]));
  int how = w.size() > 1 && !w[1].empty() ? toupper(static_cast<unsigned char>(w[1][0])) : 0;
  int turn = who == 'B' ? 2 : who == 'W' ? -2 : who == 'D' ? 3 : who == 'N' || who == 'O' ? 4 : 0;
  if (turn)
  {
    std::unique_ptr<Node> end(new Node());
    end->kind = Node::End;
    end->color = turn;
    end->how = how == 'C' ? Node::Resignation : how == 'T' ? Node::OnTime : isdigit(how) || turn == 3 ? Node::OnPoints : Node::Other;
    if (isdigit(how))
      end->score = float(atof(w[1].c_str()));
    n->add(std::move(end));
  }
  g->setCurrent(g->mainEnd());

  hints.playerID = remote.count("PLAYER") ? remote["PLAYER"] : remote["USER"];
  hints.host = remote.count("HOST") ? remote["HOST"] : remote["SERVER"];
  hints.port = atoi(remote["PORT"].c_str());
  return g;
}
