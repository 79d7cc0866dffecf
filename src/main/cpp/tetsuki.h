// Shared declarations of the native core: JNI helpers, the listener lists and the plain data
// objects that several Java wrappers share (players, settings, timers, chat).
#pragma once

#include <jni.h>
#include <cstdint>
#include <mutex>
#include <string>
#include <vector>

// The name of a native method, after its return type: jint JNI(Server, getErrorState)(JNIEnv*, jobject)
#define JNI(cls, name) JNIEXPORT JNICALL Java_be_teltadex_tetsuki_##cls##_##name

// ---- JNI helpers (jni_util.cpp) ----

extern JavaVM* gVM;
// The finalizer thread deletes native objects while the main thread runs: shared lists are
// guarded by this one lock. It is recursive because Java callbacks re-enter native code.
std::recursive_mutex& nativeLock();
typedef std::lock_guard<std::recursive_mutex> Guard;
JNIEnv* currentEnv();

template <class T> inline T* ptr(jlong p) { return reinterpret_cast<T*>(static_cast<intptr_t>(p)); }
template <class T> inline jlong jptr(T* p) { return static_cast<jlong>(reinterpret_cast<intptr_t>(p)); }
// NativeObject.nativePointer of a wrapper (0 for null).
jlong nativePointerOf(JNIEnv* env, jobject wrapper);
template <class T> inline T* self(JNIEnv* env, jobject wrapper) { return ptr<T>(nativePointerOf(env, wrapper)); }

// Java strings are held as UTF-8; Java receives them through UTF-16 (never NewStringUTF).
std::string toStd(JNIEnv* env, jstring s);  // null gives ""
jstring toJava(JNIEnv* env, const std::string& utf8);
std::string fromBytes(JNIEnv* env, jbyteArray bytes);  // raw bytes, null gives ""
jbyteArray toBytes(JNIEnv* env, const std::string& raw);
// Server text in the user's encoding (Preferences: 0 SJIS, 1 ISO-8859-1, 2 ISO-8859-2, else UTF-8).
std::string decodeText(const std::string& raw, int encoding);
std::string encodeText(const std::string& utf8, int encoding);
std::vector<std::string> words(const std::string& s);  // split at spaces and tabs
std::string trim(const std::string& s);  // without outer spaces and tabs
// A resource string with its first %d (or %1$d) replaced by n.
std::string format(std::string s, int n);

struct Position
{
  int row = 0, column = 0;
  bool operator==(const Position& o) const { return row == o.row && column == o.column; }
  bool operator!=(const Position& o) const { return !(*this == o); }
};
Position getPosition(JNIEnv* env, jobject position);
void setPosition(JNIEnv* env, jobject position, const Position& p);
void setPoint(JNIEnv* env, jobject point, int x, int y);  // android.graphics.Point
void getPoint(JNIEnv* env, jobject point, int& x, int& y);

int64_t nowMillis();  // UTC

// ---- listener lists (messenger.cpp) ----

// Listener.Do() returning false drops the listener. Requests derive from it: the Messenger base is
// polymorphic, so a pointer to any request is also a pointer to its Messenger.
struct Messenger
{
  virtual ~Messenger();
  void add(JNIEnv* env, jobject listener);
  void remove(JNIEnv* env, jobject listener);
  void notify(JNIEnv* env);  // env may be null: the current thread's is used
  std::vector<jobject> listeners;  // global references
};

// ---- shared data objects (model.cpp) ----

struct Player
{
  std::string id;
  std::string title;     // e.g. a pro title, shown instead of the rank
  float rank = -99;      // section-based float rank, -99 unknown
  bool rankProven = true;
  std::string country;
  int watching = -1, playing = -1;
  bool offline = true, refusing = false, seeking = false;
  std::string infoText;  // raw bytes in the user's encoding
  bool nmatch = false;
  int wins = 0, losses = 0;
  int section() const;
};
std::string rankName(float rank);  // "5d", "3k", ...

struct GameTimeSettings
{
  enum System { Absolute, Canadian, Japanese, Kouryo };
  int system = Absolute;
  int initialTime = 0;   // seconds
  int period = 0;        // seconds of one period
  int nrOfPeriods = 0;
  int nrOfStones = 0;
  int timePerMove = 0;
  bool operator==(const GameTimeSettings& o) const;
};

struct GameSettings
{
  int rows = 19, columns = 19;
  float komi = 0;
  int handicap = 0;
  int maximumHandicap = 9;
  bool blackChoosesHandicap = false;
  bool nigiri = false;
  bool incomplete = false;
  std::string title, comment, commentator, date;  // date "yyyy/MM/dd" or ""
  Player black, white;
  GameTimeSettings time;
};

struct PlayerTimer
{
  int64_t then = 0;     // ms, when time was set or last updated
  int time = 0;         // seconds left in the current phase
  int nrOfStones = 0;   // Canadian stones left
  int nrOfPeriods = 0;  // periods left
  bool extraTime = false;
  GameTimeSettings settings;
  int elapsedMs = 0;
};

struct Quote
{
  std::string source;   // player ID
  std::string message;  // raw bytes
  int64_t time = 0;     // ms
  int variationMove = -1, variationIndex = -1;  // a commentary variation, when >= 0
};

// ObserveHints.java: where a record's live game is (SGFLoader reads them).
struct ObserveHints
{
  std::string playerID, host;  // host empty: the main server
  int port = 0;
};

struct Conversation
{
  std::vector<Quote*> quotes;  // never freed before the owner
  ~Conversation();
};
