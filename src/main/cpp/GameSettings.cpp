// GameSettings.java, GameTimeSettings.java and PlayerTimer.java. Times are in seconds.
#include "tetsuki.h"

#include <algorithm>
#include <cmath>
#include <cstdlib>
#include <utility>

namespace
{
// The localized komi strings, named after what Main passes; the last two hold a %d.
std::string noKomi, onePoint, minusOnePoint, halfPoint, minusHalfPoint, minusNPoints, minusNHalfPoints;

template <class T> const T& get(JNIEnv* env, jobject o)
{
  static const T none{};
  T* p = self<T>(env, o);
  return p ? *p : none;
}

bool timeless(const GameTimeSettings& t) { return t.system == GameTimeSettings::Absolute && t.initialTime == 0; }
}

bool GameTimeSettings::operator==(const GameTimeSettings& o) const
{
  return system == o.system && initialTime == o.initialTime && period == o.period && nrOfPeriods == o.nrOfPeriods &&
         nrOfStones == o.nrOfStones && timePerMove == o.timePerMove;
}

extern "C" {

// ---- GameSettings ----

jint JNI(GameSettings, getRows)(JNIEnv* env, jobject o) { return get<GameSettings>(env, o).rows; }
jint JNI(GameSettings, getColumns)(JNIEnv* env, jobject o) { return get<GameSettings>(env, o).columns; }
jfloat JNI(GameSettings, getKomi)(JNIEnv* env, jobject o) { return get<GameSettings>(env, o).komi; }
jint JNI(GameSettings, getNrOfHandicapStones)(JNIEnv* env, jobject o) { return get<GameSettings>(env, o).handicap; }
jint JNI(GameSettings, getMaximumHandicap)(JNIEnv* env, jobject o) { return get<GameSettings>(env, o).maximumHandicap; }
jboolean JNI(GameSettings, blackCanChooseHandicap)(JNIEnv* env, jobject o) { return get<GameSettings>(env, o).blackChoosesHandicap; }
jstring JNI(GameSettings, getTitle)(JNIEnv* env, jobject o) { return toJava(env, get<GameSettings>(env, o).title); }
jstring JNI(GameSettings, getComment)(JNIEnv* env, jobject o) { return toJava(env, get<GameSettings>(env, o).comment); }
jstring JNI(GameSettings, getCommentator)(JNIEnv* env, jobject o) { return toJava(env, get<GameSettings>(env, o).commentator); }
jboolean JNI(GameSettings, isNigiri)(JNIEnv* env, jobject o) { return get<GameSettings>(env, o).nigiri; }
jboolean JNI(GameSettings, isIncomplete)(JNIEnv* env, jobject o) { return get<GameSettings>(env, o).incomplete; }

void JNI(GameSettings, setSize)(JNIEnv* env, jobject o, jint size)
{
  if (GameSettings* s = self<GameSettings>(env, o))
    s->rows = s->columns = size;
}

void JNI(GameSettings, swapPlayers)(JNIEnv* env, jobject o)
{
  if (GameSettings* s = self<GameSettings>(env, o))
    std::swap(s->black, s->white);
}

void JNI(GameSettings, setKomi)(JNIEnv* env, jobject o, jfloat komi)
{
  if (GameSettings* s = self<GameSettings>(env, o))
    s->komi = komi;
}

void JNI(GameSettings, setNrOfHandicapStones)(JNIEnv* env, jobject o, jint n)
{
  if (GameSettings* s = self<GameSettings>(env, o))
    s->handicap = n;
}

void JNI(GameSettings, setTitle)(JNIEnv* env, jobject o, jstring title)
{
  if (GameSettings* s = self<GameSettings>(env, o))
    s->title = toStd(env, title);
}

void JNI(GameSettings, setNigiri)(JNIEnv* env, jobject o, jboolean nigiri)
{
  if (GameSettings* s = self<GameSettings>(env, o))
    s->nigiri = nigiri;
}

// The argument is the nmatch flag. The weaker player takes Black; with nmatch, equal ranks play
// nigiri with komi 6.5, one rank apart plays with komi 0.5, and more takes one stone per rank.
void JNI(GameSettings, makeFair)(JNIEnv* env, jobject o, jboolean nmatch)
{
  GameSettings* s = self<GameSettings>(env, o);
  if (!s)
    return;
  int difference = 0;
  if (s->black.rank > -99 && s->white.rank > -99)
  {
    if (s->black.section() > s->white.section())
      std::swap(s->black, s->white);
    difference = s->white.section() - s->black.section();
  }
  if (!nmatch)
    return;
  s->nigiri = difference == 0;
  s->handicap = difference >= 2 ? std::min(difference, s->maximumHandicap) : 0;
  s->komi = difference == 0 ? 6.5f : 0.5f;
}

void JNI(GameSettings, setLongGameTimeSettings)(JNIEnv* env, jobject o, jlong p)
{
  GameSettings* s = self<GameSettings>(env, o);
  if (s && p)
    s->time = *ptr<GameTimeSettings>(p);
}

jlong JNI(GameSettings, getLongBlackPlayer)(JNIEnv* env, jobject o)
{
  GameSettings* s = self<GameSettings>(env, o);
  return s ? jptr(&s->black) : 0;
}

jlong JNI(GameSettings, getLongWhitePlayer)(JNIEnv* env, jobject o)
{
  GameSettings* s = self<GameSettings>(env, o);
  return s ? jptr(&s->white) : 0;
}

jlong JNI(GameSettings, getLongTimeSettings)(JNIEnv* env, jobject o)
{
  GameSettings* s = self<GameSettings>(env, o);
  return s ? jptr(&s->time) : 0;
}

void JNI(GameSettings, setLongBlackPlayer)(JNIEnv* env, jobject o, jlong p)
{
  GameSettings* s = self<GameSettings>(env, o);
  if (s && p)
    s->black = *ptr<Player>(p);
}

void JNI(GameSettings, setLongWhitePlayer)(JNIEnv* env, jobject o, jlong p)
{
  GameSettings* s = self<GameSettings>(env, o);
  if (s && p)
    s->white = *ptr<Player>(p);
}

jlong JNI(GameSettings, newGameSettings)(JNIEnv*, jclass) { return jptr(new GameSettings); }
void JNI(GameSettings, deleteGameSettings)(JNIEnv*, jclass, jlong p) { delete ptr<GameSettings>(p); }
jstring JNI(GameSettings, getStringDate)(JNIEnv* env, jobject o) { return toJava(env, get<GameSettings>(env, o).date); }

void JNI(GameSettings, setStringDate)(JNIEnv* env, jobject o, jstring date)
{
  if (GameSettings* s = self<GameSettings>(env, o))
    s->date = toStd(env, date);
}

// Main passes no_komi, one_point, minus_one_point, half_point, minus_half_point, minus_n_points,
// minus_n_half_points.
void JNI(GameSettings, setLocalizedKomiStrings)(JNIEnv* env, jclass, jstring s1, jstring s2, jstring s3, jstring s4,
                                                jstring s5, jstring s6, jstring s7)
{
  noKomi = toStd(env, s1);
  onePoint = toStd(env, s2);
  minusOnePoint = toStd(env, s3);
  halfPoint = toStd(env, s4);
  minusHalfPoint = toStd(env, s5);
  minusNPoints = toStd(env, s6);
  minusNHalfPoints = toStd(env, s7);
}

// Positive komi beyond one point uses the minus templates without their minus sign.
jstring JNI(GameSettings, getNameForKomi)(JNIEnv* env, jclass, jfloat komi)
{
  int halves = static_cast<int>(std::lround(komi * 2));
  switch (halves)
  {
  case 0: return toJava(env, noKomi);
  case 1: return toJava(env, halfPoint);
  case -1: return toJava(env, minusHalfPoint);
  case 2: return toJava(env, onePoint);
  case -2: return toJava(env, minusOnePoint);
  }
  std::string name = format(halves % 2 ? minusNHalfPoints : minusNPoints, std::abs(halves) / 2);
  if (halves > 0)
  {
    if (name.compare(0, 1, "-") == 0)
      name.erase(0, 1);
    else if (name.compare(0, 3, "\xE2\x88\x92") == 0)  // U+2212 minus sign
      name.erase(0, 3);
  }
  return toJava(env, name);
}

// ---- GameTimeSettings ----

jint JNI(GameTimeSettings, getPeriod)(JNIEnv* env, jobject o) { return get<GameTimeSettings>(env, o).period; }
jint JNI(GameTimeSettings, getNrOfPeriods)(JNIEnv* env, jobject o) { return get<GameTimeSettings>(env, o).nrOfPeriods; }
jint JNI(GameTimeSettings, getNrOfStones)(JNIEnv* env, jobject o) { return get<GameTimeSettings>(env, o).nrOfStones; }
jboolean JNI(GameTimeSettings, isTimeless)(JNIEnv* env, jobject o) { return timeless(get<GameTimeSettings>(env, o)); }
jint JNI(GameTimeSettings, getInitialTime)(JNIEnv* env, jobject o) { return get<GameTimeSettings>(env, o).initialTime; }
jboolean JNI(GameTimeSettings, hasExtraTime)(JNIEnv* env, jobject o) { return get<GameTimeSettings>(env, o).system != GameTimeSettings::Absolute; }
jint JNI(GameTimeSettings, getTimePerMove)(JNIEnv* env, jobject o) { return get<GameTimeSettings>(env, o).timePerMove; }
jboolean JNI(GameTimeSettings, isCanadianExtraTime)(JNIEnv* env, jobject o) { return get<GameTimeSettings>(env, o).system == GameTimeSettings::Canadian; }
jboolean JNI(GameTimeSettings, isJapaneseExtraTime)(JNIEnv* env, jobject o) { return get<GameTimeSettings>(env, o).system == GameTimeSettings::Japanese; }
jboolean JNI(GameTimeSettings, isKouryoExtraTime)(JNIEnv* env, jobject o) { return get<GameTimeSettings>(env, o).system == GameTimeSettings::Kouryo; }

void JNI(GameTimeSettings, setAsSuddenDeath)(JNIEnv* env, jobject o, jint initialTime)
{
  if (GameTimeSettings* t = self<GameTimeSettings>(env, o))
    *t = GameTimeSettings{GameTimeSettings::Absolute, initialTime, 0, 0, 0, 0};
}

// Called as (main time, period seconds, stones).
void JNI(GameTimeSettings, setAsCanadianExtraTime)(JNIEnv* env, jobject o, jint initialTime, jint period, jint stones)
{
  if (GameTimeSettings* t = self<GameTimeSettings>(env, o))
    *t = GameTimeSettings{GameTimeSettings::Canadian, initialTime, period, 0, stones, 0};
}

void JNI(GameTimeSettings, setAsJapaneseExtraTime)(JNIEnv* env, jobject o, jint initialTime, jint period, jint periods)
{
  if (GameTimeSettings* t = self<GameTimeSettings>(env, o))
    *t = GameTimeSettings{GameTimeSettings::Japanese, initialTime, period, periods, 0, 0};
}

void JNI(GameTimeSettings, setAsKouryoExtraTime)(JNIEnv* env, jobject o, jint initialTime, jint timePerMove,
                                                 jint period, jint periods)
{
  if (GameTimeSettings* t = self<GameTimeSettings>(env, o))
    *t = GameTimeSettings{GameTimeSettings::Kouryo, initialTime, period, periods, 0, timePerMove};
}

void JNI(GameTimeSettings, setInitialTime)(JNIEnv* env, jobject o, jint initialTime)
{
  if (GameTimeSettings* t = self<GameTimeSettings>(env, o))
    t->initialTime = initialTime;
}

jboolean JNI(GameTimeSettings, equalsLong)(JNIEnv* env, jobject o, jlong p)
{
  GameTimeSettings* t = self<GameTimeSettings>(env, o);
  return t && p && *t == *ptr<GameTimeSettings>(p);
}

// ---- PlayerTimer ----
// In extra time, nrOfPeriods counts the Japanese or Kouryo periods after the current one. The time
// runs from 'then'; elapsedMs keeps the part of a second not yet counted.

void JNI(PlayerTimer, set)(JNIEnv* env, jobject o, jlong now, jint time, jint stones, jint periods, jboolean extraTime)
{
  if (PlayerTimer* t = self<PlayerTimer>(env, o))
  {
    t->then = now;
    t->elapsedMs = 0;
    t->time = time;
    t->nrOfStones = stones;
    t->nrOfPeriods = periods;
    t->extraTime = extraTime;
  }
}

jint JNI(PlayerTimer, getTime)(JNIEnv* env, jobject o) { return std::max(0, get<PlayerTimer>(env, o).time); }

// Counts the time since the last call when mayTickDown, and moves on to the next phase when the
// current one is used up.
void JNI(PlayerTimer, update)(JNIEnv* env, jobject o, jlong now, jboolean mayTickDown)
{
  PlayerTimer* t = self<PlayerTimer>(env, o);
  if (!t)
    return;
  int64_t ms = now - t->then + t->elapsedMs;
  t->then = now;
  t->elapsedMs = 0;
  if (!mayTickDown || ms < 0)
    return;
  t->time -= static_cast<int>(ms / 1000);
  t->elapsedMs = static_cast<int>(ms % 1000);
  const GameTimeSettings& s = t->settings;
  while (t->time <= 0)
  {
    if (!t->extraTime && s.system != GameTimeSettings::Absolute)
    {
      t->extraTime = true;
      t->time += s.system == GameTimeSettings::Kouryo ? s.timePerMove : s.period;
      t->nrOfStones = s.system == GameTimeSettings::Canadian ? s.nrOfStones : 0;
      t->nrOfPeriods = std::max(0, s.system == GameTimeSettings::Japanese ? s.nrOfPeriods - 1 : s.nrOfPeriods);
    }
    else if (t->extraTime && t->nrOfPeriods > 0 && s.system != GameTimeSettings::Canadian)
    {
      t->nrOfPeriods--;
      t->time += s.period;
    }
    else
      break;
  }
  t->time = std::max(0, t->time);
}

// At most 10 s left and no later phase to fall back on; never for untimed games.
jboolean JNI(PlayerTimer, isNearlyOutOfTime)(JNIEnv* env, jobject o)
{
  const PlayerTimer& t = get<PlayerTimer>(env, o);
  const GameTimeSettings& s = t.settings;
  bool later = t.extraTime ? s.system != GameTimeSettings::Canadian && t.nrOfPeriods > 0 : s.system != GameTimeSettings::Absolute;
  return !timeless(s) && !later && t.time <= 10;
}

jboolean JNI(PlayerTimer, isInExtraTime)(JNIEnv* env, jobject o) { return get<PlayerTimer>(env, o).extraTime; }
jint JNI(PlayerTimer, getNrOfStones)(JNIEnv* env, jobject o) { return get<PlayerTimer>(env, o).nrOfStones; }
jint JNI(PlayerTimer, getNrOfByoYomiStones)(JNIEnv* env, jobject o) { return get<PlayerTimer>(env, o).settings.nrOfStones; }
jint JNI(PlayerTimer, getNrOfPeriods)(JNIEnv* env, jobject o) { return get<PlayerTimer>(env, o).nrOfPeriods; }
jlong JNI(PlayerTimer, getCurrentTime)(JNIEnv*, jclass) { return nowMillis(); }
}
