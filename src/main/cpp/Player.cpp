// Player.java: players and rank names.
// Sections: 1d = 0 .. 9d = 8, 1k = -1 .. 17k = -17, BC = -18 and below, pro n = 100 + n; -99 is
// unknown ("NR"). The shodan shift (-2 with Japanese ranking) changes only the localized names.
#include "tetsuki.h"

#include <cmath>
#include <strings.h>

namespace
{
int shodan = 0;
// The localized strings, named after what Main passes.
std::string beginner, nKyu, bc, beginnerClass, proSuffix, pro, professional, plus;
std::string danNames[11];  // 1..10

const Player& get(JNIEnv* env, jobject o)
{
  static const Player none{};
  Player* p = self<Player>(env, o);
  return p ? *p : none;
}

std::string danName(int n)
{
  return n <= 10 ? danNames[n] : danNames[10] + plus;
}

// full: the long form of player details; otherwise the form of list columns.
std::string nameForSection(int s, bool full)
{
  if (s <= -99)
    return "NR";
  if (s >= 100)
    return full ? danName(s - 100) + " " + pro : std::to_string(s - 100) + proSuffix;
  if (s >= shodan)
    return danName(s - shodan + 1);
  if (s > -18)
    return format(nKyu, shodan - s);
  return full ? beginner : bc;
}
}

int Player::section() const { return static_cast<int>(std::floor(rank)); }

std::string rankName(float rank)
{
  int s = static_cast<int>(std::floor(rank));
  if (s <= -99)
    return "NR";
  if (s >= 100)
    return std::to_string(s - 100) + "p";
  if (s >= 0)
    return std::to_string(s + 1) + "d";
  return s > -18 ? std::to_string(-s) + "k" : "BC";
}

extern "C" {

jstring JNI(Player, getNameForRank)(JNIEnv* env, jclass, jfloat rank)
{
  return toJava(env, nameForSection(static_cast<int>(std::floor(rank)), false));
}

jstring JNI(Player, getNameForRankSection)(JNIEnv* env, jclass, jint section, jboolean)
{
  if (section >= 100)
    return toJava(env, professional);
  if (section <= -18 && section > -99)
    return toJava(env, beginnerClass);
  return toJava(env, nameForSection(section, true));
}

jstring JNI(Player, getID)(JNIEnv* env, jobject o) { return toJava(env, get(env, o).id); }
jstring JNI(Player, getTitle)(JNIEnv* env, jobject o) { return toJava(env, get(env, o).title); }
jboolean JNI(Player, hasTitle)(JNIEnv* env, jobject o) { return !get(env, o).title.empty(); }
jfloat JNI(Player, getRank)(JNIEnv* env, jobject o) { return get(env, o).rank; }
jstring JNI(Player, getFullRank)(JNIEnv* env, jobject o) { return toJava(env, nameForSection(get(env, o).section(), true)); }
jstring JNI(Player, getShortNameForRank)(JNIEnv* env, jobject o) { return toJava(env, rankName(get(env, o).rank)); }
jstring JNI(Player, getCountry)(JNIEnv* env, jobject o) { return toJava(env, get(env, o).country); }
jint JNI(Player, gameWatching)(JNIEnv* env, jobject o) { return get(env, o).watching; }
jint JNI(Player, gamePlaying)(JNIEnv* env, jobject o) { return get(env, o).playing; }
jboolean JNI(Player, isSeekingGame)(JNIEnv* env, jobject o) { return get(env, o).seeking; }
jboolean JNI(Player, isRefusingGames)(JNIEnv* env, jobject o) { return get(env, o).refusing; }
jboolean JNI(Player, isOffline)(JNIEnv* env, jobject o) { return get(env, o).offline; }

jboolean JNI(Player, isAvailable)(JNIEnv* env, jobject o)
{
  const Player& p = get(env, o);
  return !p.offline && !p.refusing && p.playing < 0;
}

jbyteArray JNI(Player, getInfoText)(JNIEnv* env, jobject o) { return toBytes(env, get(env, o).infoText); }

void JNI(Player, setInfoText)(JNIEnv* env, jobject o, jbyteArray text)
{
  if (Player* p = self<Player>(env, o))
    p->infoText = fromBytes(env, text);
}

// Stronger section first, then by ID.
jint JNI(Player, compareTo)(JNIEnv* env, jobject o, jobject other)
{
  const Player &a = get(env, o), &b = get(env, other);
  if (a.section() != b.section())
    return a.section() > b.section() ? -1 : 1;
  int c = strcasecmp(a.id.c_str(), b.id.c_str());
  if (c == 0)
    c = a.id.compare(b.id);
  return c < 0 ? -1 : c > 0;
}

jboolean JNI(Player, equalsPlayer)(JNIEnv* env, jobject o, jobject other) { return get(env, o).id == get(env, other).id; }

// 0 refusing, 1 accepting, 2 looking.
void JNI(Player, setStatus)(JNIEnv* env, jobject o, jint status)
{
  if (Player* p = self<Player>(env, o))
  {
    p->refusing = status == 0;
    p->seeking = status == 2;
  }
}

jboolean JNI(Player, supportsNMatch)(JNIEnv* env, jobject o) { return get(env, o).nmatch; }

void JNI(Player, setSupportsNMatch)(JNIEnv* env, jobject o, jboolean nmatch)
{
  if (Player* p = self<Player>(env, o))
    p->nmatch = nmatch;
}

jboolean JNI(Player, isRankProven)(JNIEnv* env, jobject o) { return get(env, o).rankProven; }
jint JNI(Player, getRankSection)(JNIEnv* env, jobject o) { return get(env, o).section(); }
jint JNI(Player, getWins)(JNIEnv* env, jobject o) { return get(env, o).wins; }
jint JNI(Player, getLosses)(JNIEnv* env, jobject o) { return get(env, o).losses; }

jfloat JNI(Player, getRankDifference)(JNIEnv* env, jobject o, jobject opponent)
{
  const Player &a = get(env, o), &b = get(env, opponent);
  return a.rank <= -99 || b.rank <= -99 ? 0 : a.rank - b.rank;
}

jlong JNI(Player, newPlayer)(JNIEnv*, jclass, jlong p)
{
  Player* source = ptr<Player>(p);
  return jptr(source ? new Player(*source) : new Player);
}

// Offline, not watching or playing (-1), rank unknown (-99): the struct's defaults.
jlong JNI(Player, newPlayerWithID)(JNIEnv* env, jclass, jstring id)
{
  Player* p = new Player;
  p->id = toStd(env, id);
  return jptr(p);
}

void JNI(Player, deletePlayer)(JNIEnv*, jclass, jlong p) { delete ptr<Player>(p); }
void JNI(Player, setShodanRank)(JNIEnv*, jclass, jint index) { shodan = index; }

// Main passes beginner, n_kyu, bc, beginner_class, pro_suffix, pro, professional, plus.
void JNI(Player, setLocalizedRanks)(JNIEnv* env, jclass, jstring s1, jstring s2, jstring s3, jstring s4,
                                    jstring s5, jstring s6, jstring s7, jstring s8)
{
  beginner = toStd(env, s1);
  nKyu = toStd(env, s2);
  bc = toStd(env, s3);
  beginnerClass = toStd(env, s4);
  proSuffix = toStd(env, s5);
  pro = toStd(env, s6);
  professional = toStd(env, s7);
  plus = toStd(env, s8);
}

// The index is the dan number, 1..10.
void JNI(Player, setLocalizedDanRank)(JNIEnv* env, jclass, jint dan, jstring name)
{
  if (dan >= 1 && dan <= 10)
    danNames[dan] = toStd(env, name);
}
}
