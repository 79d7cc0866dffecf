// Preferences.java: the settings, kept as "key=value" lines in the file whose path init receives.
#include "Preferences.h"

#include <algorithm>
#include <fstream>
#include <locale>
#include <sstream>

namespace
{
struct Slot
{
  int size = 19;
  GameTimeSettings time{GameTimeSettings::Canadian, 600, 600, 0, 25, 0};
};

struct Settings
{
  int status = 1;
  bool moveConfirmation = false;
  int encoding = 1;
  std::string serverAddress = "igs.joyjoy.net";
  int port = 7777;
  std::string loginID, password, infoText;
  int messagesShown = 0;  // bit i: one-time hint i was shown
  bool japaneseRanking = false;
  bool showCoordinates = true;
  int stonesStyle = 0, woodStyle = 0, backgroundStyle = 0;
  bool autoZoom = true, zoom = false;
  float soundVolume = 1, replayInterval = 3;
  int playerListMode = 0;
  Slot game[2], seek;  // game[nmatch]
};

Settings prefs;
std::vector<std::string> friendList;  // saved as "friend=<id>" lines
bool japanese = false;
std::string filePath;

struct Field
{
  const char* key;
  char type;  // i int, b bool, f float, s string, g slot
  void* value;
};
const Field fields[] = {
  {"status", 'i', &prefs.status}, {"moveConfirmation", 'b', &prefs.moveConfirmation},
  {"encoding", 'i', &prefs.encoding}, {"serverAddress", 's', &prefs.serverAddress},
  {"port", 'i', &prefs.port}, {"loginID", 's', &prefs.loginID}, {"password", 's', &prefs.password},
  {"infoText", 's', &prefs.infoText}, {"messagesShown", 'i', &prefs.messagesShown},
  {"japaneseRanking", 'b', &prefs.japaneseRanking}, {"showCoordinates", 'b', &prefs.showCoordinates},
  {"stonesStyle", 'i', &prefs.stonesStyle}, {"woodStyle", 'i', &prefs.woodStyle},
  {"backgroundStyle", 'i', &prefs.backgroundStyle}, {"autoZoom", 'b', &prefs.autoZoom},
  {"zoom", 'b', &prefs.zoom}, {"soundVolume", 'f', &prefs.soundVolume},
  {"replayInterval", 'f', &prefs.replayInterval}, {"playerListMode", 'i', &prefs.playerListMode},
  {"game", 'g', &prefs.game[0]}, {"nmatchGame", 'g', &prefs.game[1]}, {"seek", 'g', &prefs.seek},
};

std::string escape(const std::string& s)
{
  std::string r;
  for (char c : s)
    r += c == '\\' ? "\\\\" : c == '\n' ? "\\n" : c == '\r' ? "\\r" : std::string(1, c);
  return r;
}

std::string unescape(const std::string& s)
{
  std::string r;
  for (size_t i = 0; i < s.size(); i++)
  {
    char c = s[i];
    if (c == '\\' && i + 1 < s.size())
    {
      c = s[++i];
      c = c == 'n' ? '\n' : c == 'r' ? '\r' : c;
    }
    r += c;
  }
  return r;
}

std::string toText(const Field& f)
{
  std::ostringstream o;
  o.imbue(std::locale::classic());
  switch (f.type)
  {
  case 'i': o << *static_cast<int*>(f.value); break;
  case 'b': o << *static_cast<bool*>(f.value); break;
  case 'f': o << *static_cast<float*>(f.value); break;
  case 's': return escape(*static_cast<std::string*>(f.value));
  case 'g':
  {
    const Slot& s = *static_cast<Slot*>(f.value);
    const GameTimeSettings& t = s.time;
    o << s.size << ' ' << t.system << ' ' << t.initialTime << ' ' << t.period << ' ' << t.nrOfPeriods
      << ' ' << t.nrOfStones << ' ' << t.timePerMove;
  }
  }
  return o.str();
}

template <class T> void read(std::istream& in, void* value)
{
  T v;
  if (in >> v)
    *static_cast<T*>(value) = v;
}

void fromText(const Field& f, const std::string& text)
{
  std::istringstream in(text);
  in.imbue(std::locale::classic());
  switch (f.type)
  {
  case 'i': read<int>(in, f.value); break;
  case 'b': read<bool>(in, f.value); break;
  case 'f': read<float>(in, f.value); break;
  case 's': *static_cast<std::string*>(f.value) = unescape(text); break;
  case 'g':
  {
    Slot s;
    GameTimeSettings& t = s.time;
    if (in >> s.size >> t.system >> t.initialTime >> t.period >> t.nrOfPeriods >> t.nrOfStones >> t.timePerMove)
      *static_cast<Slot*>(f.value) = s;
  }
  }
}

void getSlot(const Slot& slot, GameSettings* settings)
{
  if (!settings)
    return;
  settings->rows = settings->columns = slot.size;
  settings->time = slot.time;
}

void setSlot(Slot& slot, const GameSettings* settings)
{
  if (!settings)
    return;
  slot.size = settings->rows;
  slot.time = settings->time;
}
}

namespace Preferences
{
std::string serverAddress() { return prefs.serverAddress; }
int port() { return prefs.port; }
std::string loginID() { return prefs.loginID; }
std::string password() { return prefs.password; }
int encoding() { return prefs.encoding; }
int status() { return prefs.status; }
std::string infoText() { return prefs.infoText; }
bool japaneseUser() { return japanese; }

const std::vector<std::string>& friends() { return friendList; }

void addFriend(const std::string& id)
{
  if (std::find(friendList.begin(), friendList.end(), id) == friendList.end())
    friendList.push_back(id);
}

void removeFriend(const std::string& id)
{
  friendList.erase(std::remove(friendList.begin(), friendList.end(), id), friendList.end());
}

void getDefaultGameSettings(GameSettings* settings, bool nmatch) { getSlot(prefs.game[nmatch], settings); }
void setDefaultGameSettings(const GameSettings* settings, bool nmatch) { setSlot(prefs.game[nmatch], settings); }

void getDefaultSeekSettings(GameSettings* settings)
{
  getSlot(prefs.seek, settings);
  if (settings)
    settings->incomplete = true;
}

void save()
{
  if (filePath.empty())
    return;
  std::ofstream out(filePath);
  for (const Field& f : fields)
    out << f.key << '=' << toText(f) << '\n';
  for (const std::string& id : friendList)
    out << "friend=" << escape(id) << '\n';
}
}

extern "C" {

void JNI(Preferences, save)(JNIEnv*, jclass) { Preferences::save(); }

// Defaults first (Japanese-flavoured with the flag), then whatever the file holds.
void JNI(Preferences, init)(JNIEnv* env, jclass, jboolean japaneseDefaults, jstring, jstring path)
{
  japanese = japaneseDefaults;
  filePath = toStd(env, path);
  prefs = Settings();
  prefs.japaneseRanking = japanese;
  prefs.encoding = japanese ? 0 : 1;
  friendList.clear();
  std::ifstream in(filePath);
  std::string line;
  while (std::getline(in, line))
  {
    size_t eq = line.find('=');
    if (eq == std::string::npos)
      continue;
    std::string key = line.substr(0, eq), value = line.substr(eq + 1);
    if (key == "friend")
      friendList.push_back(unescape(value));
    for (const Field& f : fields)
      if (key == f.key)
        fromText(f, value);
  }
}

jint JNI(Preferences, getStatus)(JNIEnv*, jclass) { return prefs.status; }
void JNI(Preferences, setStatus)(JNIEnv*, jclass, jint i) { prefs.status = i; }
jboolean JNI(Preferences, moveConfirmation)(JNIEnv*, jclass) { return prefs.moveConfirmation; }
void JNI(Preferences, setMoveConfirmation)(JNIEnv*, jclass, jboolean f) { prefs.moveConfirmation = f; }

jstring JNI(Preferences, getNameForEncoding)(JNIEnv* env, jclass, jint i)
{
  static const char* names[] = {"Shift JIS", "ISO-8859-1 (Latin-1)", "ISO-8859-2 (Latin-2)", "UTF-8"};
  return toJava(env, i >= 0 && i < 4 ? names[i] : "");
}

jint JNI(Preferences, getEncoding)(JNIEnv*, jclass) { return prefs.encoding; }
void JNI(Preferences, setEncoding)(JNIEnv*, jclass, jint encoding) { prefs.encoding = encoding; }
jboolean JNI(Preferences, isJapaneseUser)(JNIEnv*, jclass) { return japanese; }
jint JNI(Preferences, getNrOfEncodings)(JNIEnv*, jclass) { return 4; }
jstring JNI(Preferences, getServerAddress)(JNIEnv* env, jclass) { return toJava(env, prefs.serverAddress); }
void JNI(Preferences, setServerAddress)(JNIEnv* env, jclass, jstring a) { prefs.serverAddress = toStd(env, a); }
jint JNI(Preferences, getPort)(JNIEnv*, jclass) { return prefs.port; }
void JNI(Preferences, setPort)(JNIEnv*, jclass, jint port) { prefs.port = port; }
jstring JNI(Preferences, getLoginID)(JNIEnv* env, jclass) { return toJava(env, prefs.loginID); }
void JNI(Preferences, setLoginID)(JNIEnv* env, jclass, jstring id) { prefs.loginID = toStd(env, id); }
jstring JNI(Preferences, getLoginPassword)(JNIEnv* env, jclass) { return toJava(env, prefs.password); }
void JNI(Preferences, setPassword)(JNIEnv* env, jclass, jstring p) { prefs.password = toStd(env, p); }
jboolean JNI(Preferences, isGuestLogin)(JNIEnv*, jclass) { return prefs.loginID.empty(); }
jstring JNI(Preferences, getInfoText)(JNIEnv* env, jclass) { return toJava(env, prefs.infoText); }
void JNI(Preferences, setInfoText)(JNIEnv* env, jclass, jstring s) { prefs.infoText = toStd(env, s); }
jstring JNI(Preferences, getCopyright)(JNIEnv* env, jclass) { return toJava(env, "Version 8.3"); }

jboolean JNI(Preferences, isMessageShown)(JNIEnv*, jclass, jint i)
{
  return i >= 0 && i < 31 && (prefs.messagesShown >> i & 1);
}

void JNI(Preferences, setMessageShown)(JNIEnv*, jclass, jint i)
{
  if (i >= 0 && i < 31)
    prefs.messagesShown |= 1 << i;
}

jboolean JNI(Preferences, japaneseRanking)(JNIEnv*, jclass) { return prefs.japaneseRanking; }
void JNI(Preferences, setJapaneseRanking)(JNIEnv*, jclass, jboolean f) { prefs.japaneseRanking = f; }
jboolean JNI(Preferences, getShowCoordinates)(JNIEnv*, jclass) { return prefs.showCoordinates; }
void JNI(Preferences, setShowCoordinates)(JNIEnv*, jclass, jboolean f) { prefs.showCoordinates = f; }
jint JNI(Preferences, getStonesStyle)(JNIEnv*, jclass) { return prefs.stonesStyle; }
void JNI(Preferences, setStonesStyle)(JNIEnv*, jclass, jint style) { prefs.stonesStyle = style; }
jint JNI(Preferences, getWoodStyle)(JNIEnv*, jclass) { return prefs.woodStyle; }
void JNI(Preferences, setWoodStyle)(JNIEnv*, jclass, jint style) { prefs.woodStyle = style; }
jboolean JNI(Preferences, getAutoZoom)(JNIEnv*, jclass) { return prefs.autoZoom; }
void JNI(Preferences, setAutoZoom)(JNIEnv*, jclass, jboolean f) { prefs.autoZoom = f; }
jboolean JNI(Preferences, getZoom)(JNIEnv*, jclass) { return prefs.zoom; }
void JNI(Preferences, setZoom)(JNIEnv*, jclass, jboolean f) { prefs.zoom = f; }
jint JNI(Preferences, getBackgroundStyle)(JNIEnv*, jclass) { return prefs.backgroundStyle; }
void JNI(Preferences, setBackgroundStyle)(JNIEnv*, jclass, jint style) { prefs.backgroundStyle = style; }
jfloat JNI(Preferences, getSoundVolume)(JNIEnv*, jclass) { return prefs.soundVolume; }
void JNI(Preferences, setSoundVolume)(JNIEnv*, jclass, jfloat v) { prefs.soundVolume = v; }
jint JNI(Preferences, getPlayerListMode)(JNIEnv*, jclass) { return prefs.playerListMode; }
void JNI(Preferences, setPlayerListMode)(JNIEnv*, jclass, jint i) { prefs.playerListMode = i; }
jfloat JNI(Preferences, getReplayInterval)(JNIEnv*, jclass) { return prefs.replayInterval; }
void JNI(Preferences, setReplayInterval)(JNIEnv*, jclass, jfloat f) { prefs.replayInterval = f; }

void JNI(Preferences, setDefaultGameSettings)(JNIEnv*, jclass, jlong p, jboolean nmatch)
{
  Preferences::setDefaultGameSettings(ptr<GameSettings>(p), nmatch);
}

void JNI(Preferences, getDefaultGameSettings)(JNIEnv*, jclass, jlong p, jboolean nmatch)
{
  Preferences::getDefaultGameSettings(ptr<GameSettings>(p), nmatch);
}

void JNI(Preferences, setDefaultSeekSettings)(JNIEnv*, jclass, jlong p) { setSlot(prefs.seek, ptr<GameSettings>(p)); }
void JNI(Preferences, getDefaultSeekSettings)(JNIEnv*, jclass, jlong p) { Preferences::getDefaultSeekSettings(ptr<GameSettings>(p)); }
}
