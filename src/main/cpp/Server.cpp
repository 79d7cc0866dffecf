// The IGS client: connection life cycle through the Java TelnetConnection, login, and the Server
// natives that Java calls.
#include "Server.h"
#include "Preferences.h"

#include <algorithm>
#include <cstring>

static std::set<Server*>& liveServers()
{
  static std::set<Server*> servers;
  return servers;
}

bool isLiveServer(Server* s)
{
  return liveServers().count(s) > 0;
}

Server::~Server()
{
  for (Player* p : players)
    delete p;
  for (auto& m : playerMessengers)
    delete m.second;
}

// ---- connection ----

void Server::connect(JNIEnv* env, const std::string& host, int port)
{
  if (telnet)
    disconnect(env, true);
  jclass cls = env->FindClass("be/teltadex/tetsuki/TelnetConnection");
  jmethodID ctor = env->GetMethodID(cls, "<init>", "(Ljava/lang/String;IJ)V");
  jstring jhost = toJava(env, host);
  jobject local = env->NewObject(cls, ctor, jhost, jint(port), jptr(this));
  telnet = env->NewGlobalRef(local);
  env->DeleteLocalRef(local);
  env->DeleteLocalRef(jhost);
  telnetState = 4;
  myID.clear();
  guest = true;
  rooms.clear();
  currentRoom = 0;
  setErrorState(env, 3);
  env->CallVoidMethod(telnet, env->GetMethodID(cls, "connect", "()V"));
  env->DeleteLocalRef(cls);
}

void Server::disconnect(JNIEnv* env, bool voluntarily)
{
  if (telnet)
  {
    jobject t = telnet;
    telnet = nullptr;  // the state callbacks of the old connection are ignored from here
    jclass cls = env->GetObjectClass(t);
    env->CallVoidMethod(t, env->GetMethodID(cls, "disconnect", "(Z)V"), jboolean(voluntarily));
    env->DeleteLocalRef(cls);
    env->DeleteGlobalRef(t);
  }
  setErrorState(env, voluntarily ? 4 : 2);
}

void Server::send(JNIEnv* env, const std::string& line)
{
  if (!telnet)
    return;
  jclass cls = env->GetObjectClass(telnet);
  jbyteArray bytes = toBytes(env, line);
  env->CallVoidMethod(telnet, env->GetMethodID(cls, "writeLine", "([B)V"), bytes);
  env->DeleteLocalRef(bytes);
  env->DeleteLocalRef(cls);
}

void Server::setErrorState(JNIEnv* env, int state)
{
  if (errorState == state)
    return;
  errorState = state;
  onSessionChange(env);
  errorMessenger.notify(env);
}

void Server::onConnectionState(JNIEnv* env, int state)
{
  if (state == telnetState)
    return;
  telnetState = state;
  if (state == 0)
  {
    // The login prompt has no newline, so it never arrives as a line: answer it now.
    send(env, loginID.empty() ? "guest" : loginID);
    if (!loginID.empty())
      send(env, password);
  }
  else if (state != 3)
  {
    jobject t = telnet;
    telnet = nullptr;
    if (t)
      env->DeleteGlobalRef(t);
    setErrorState(env, state);
  }
}

// Telnet IAC triples and the prompts that have no newline, which run into the next line.
static std::string cleanLine(const std::string& raw)
{
  std::string line;
  for (size_t i = 0; i < raw.size(); i++)
    if (static_cast<unsigned char>(raw[i]) == 0xFF)
      i += 2;
    else
      line += raw[i];
  for (bool stripped = true; stripped;)
  {
    stripped = false;
    for (const char* prompt : {"Login: ", "Password: ", "#> "})
      if (line.compare(0, strlen(prompt), prompt) == 0)
      {
        line.erase(0, strlen(prompt));
        stripped = true;
      }
  }
  return line;
}

void Server::login(JNIEnv* env)
{
  send(env, "toggle client true");
  for (const char* t : {"newundo", "nmatch", "seek", "newrating", "quiet", "kibitz"})
    send(env, std::string("toggle ") + t + " true");
  send(env, "toggle bell false");
  sendStatus(env, Preferences::status());
  std::string info = Preferences::infoText();
  if (!guest && !info.empty())
    send(env, "info " + encodeText(info, Preferences::encoding()));
  send(env, "room");
  roomsPending = true;
  send(env, "seek config_list");
}

void Server::sendStatus(JNIEnv* env, int status)
{
  send(env, status == 0 ? "toggle open false" : "toggle open true");
  send(env, status == 2 ? "toggle looking true" : "toggle looking false");
}

void Server::onLine(JNIEnv* env, const std::string& raw)
{
  std::string line = cleanLine(raw);
  if (line.empty())
    return;
  if (errorState != 0)
  {
    if (line.find("Invalid password.") != std::string::npos)
    {
      // The stored login failed: go on as a guest, which HomeFragment reports as a login error.
      send(env, "guest");
    }
    else if (line.find("Your account name is ") != std::string::npos)
    {
      size_t at = line.find("Your account name is ") + 21;
      myID = line.substr(at, line.find('.', at) - at);
      guest = true;
    }
    else if (line.find("IGS entry on") != std::string::npos)
    {
      if (myID.empty())
      {
        myID = loginID;
        guest = loginID.empty();
      }
      login(env);
      setErrorState(env, 0);
    }
    return;
  }
  size_t space = line.find(' ');
  int code = isdigit(static_cast<unsigned char>(line[0])) ? atoi(line.c_str()) : -1;
  std::string text = space == std::string::npos ? "" : line.substr(space + 1);
  if (code == 1)
  {
    onPrompt(env, atoi(text.c_str()));
    if (roomsReceived)
      roomMessenger.notify(env);
    roomsReceived = false;
  }
  else if (code == 9 && text.compare(0, 5, "ROOM ") == 0)
  {
    // ROOM 01: FREE GAME ROOM;SMNYACF;<Japanese name>;...
    if (roomsPending)
      rooms.clear();
    roomsPending = false;
    roomsReceived = true;
    size_t colon = text.find(':'), semi = text.find(';');
    size_t flags = text.find(';', semi + 1), japanese = text.find(';', flags + 1);
    if (colon == std::string::npos || semi == std::string::npos)
      return;
    Room room;
    room.id = atoi(text.c_str() + 5);
    room.name = text.substr(colon + 2, semi - colon - 2);
    room.japaneseName = flags == std::string::npos ? room.name : text.substr(flags + 1, japanese - flags - 1);
    rooms.push_back(room);
  }
  else if (code == 9 && text.compare(0, 25, "Welcome to the game room ") == 0)
  {
    currentRoom = atoi(text.c_str() + 25);
    roomsReceived = true;
  }
  else if (!onPlayLine(env, code, text))
    onGameLine(env, code, text);
}

void Server::notifyCollectors(JNIEnv* env)
{
  for (Request* r : requests)
    if (InvitationsRequest* i = dynamic_cast<InvitationsRequest*>(r))
    {
      i->invitations.clear();
      for (const Event& e : events)
        if (e.invitation && !e.invitation->sentByMe && !e.invitation->expired)
          i->invitations.push_back(e.invitation);
      i->done = i->available = true;
      i->notify(env);
    }
  std::set<Messenger*> copy = collectors;
  for (Messenger* m : copy)
    if (collectors.count(m))
      m->notify(env);
}

Player* Server::findPlayer(const std::string& id)
{
  for (Player* p : players)
    if (p->id == id)
      return p;
  return nullptr;
}

template <class R> static jlong newRequest(Server* s, R* r)
{
  if (s)
    s->requests.push_back(r);
  return jptr(static_cast<Messenger*>(r));
}

extern "C" {

// ---- TelnetConnection callbacks ----

void JNI(TelnetConnection, processLine)(JNIEnv* env, jobject, jbyteArray buffer, jint start, jint n, jlong nativeThis)
{
  Guard g(nativeLock());
  Server* s = ptr<Server>(nativeThis);
  if (!isLiveServer(s) || n <= 0)
    return;
  std::string line(size_t(n), '\0');
  env->GetByteArrayRegion(buffer, start, n, reinterpret_cast<jbyte*>(&line[0]));
  s->onLine(env, line);
}

void JNI(TelnetConnection, connectionStateChanged)(JNIEnv* env, jobject obj, jint state, jlong nativeThis)
{
  Guard g(nativeLock());
  Server* s = ptr<Server>(nativeThis);
  if (!isLiveServer(s) || !s->telnet || !env->IsSameObject(obj, s->telnet))
    return;
  s->onConnectionState(env, state);
}

// ---- Server ----

jlong JNI(Server, newServer)(JNIEnv*, jclass, jboolean am)
{
  Guard g(nativeLock());
  Server* s = new Server(am);
  liveServers().insert(s);
  return jptr(s);
}

void JNI(Server, deleteServer)(JNIEnv* env, jclass, jlong p)
{
  Guard g(nativeLock());
  Server* s = ptr<Server>(p);
  if (!liveServers().erase(s))
    return;
  if (s->telnet)
    env->DeleteGlobalRef(s->telnet);
  delete s;
}

void JNI(Server, connectFromPreferences)(JNIEnv* env, jobject obj, jboolean)
{
  Server* s = self<Server>(env, obj);
  if (!s)
    return;
  bool sameLogin = s->loginID == Preferences::loginID() && s->password == Preferences::password();
  if ((s->errorState == 0 || s->errorState == 3) && sameLogin)
    return;
  s->loginID = Preferences::loginID();
  s->password = Preferences::password();
  s->connect(env, Preferences::serverAddress(), Preferences::port());
}

void JNI(Server, disconnect)(JNIEnv* env, jobject obj, jboolean voluntarily)
{
  if (Server* s = self<Server>(env, obj)) s->disconnect(env, voluntarily);
}

jint JNI(Server, getErrorState)(JNIEnv* env, jobject obj)
{
  Server* s = self<Server>(env, obj);
  return s ? s->errorState : 4;
}

jlong JNI(Server, longObserveError)(JNIEnv* env, jobject obj)
{
  Server* s = self<Server>(env, obj);
  return s ? jptr(&s->errorMessenger) : 0;
}

jlong JNI(Server, longObserveRoomChange)(JNIEnv* env, jobject obj)
{
  Server* s = self<Server>(env, obj);
  return s ? jptr(&s->roomMessenger) : 0;
}

jlong JNI(Server, longObserveFriends)(JNIEnv* env, jobject obj)
{
  Server* s = self<Server>(env, obj);
  return s ? jptr(&s->friendsMessenger) : 0;
}

jlong JNI(Server, longObserveUndoRequest)(JNIEnv* env, jobject obj)
{
  Server* s = self<Server>(env, obj);
  return s ? jptr(&s->undoMessenger) : 0;
}

jstring JNI(Server, getMyID)(JNIEnv* env, jobject obj)
{
  Server* s = self<Server>(env, obj);
  return toJava(env, s ? s->myID : "");
}

jint JNI(Server, getMyGameID)(JNIEnv* env, jobject obj)
{
  Server* s = self<Server>(env, obj);
  return s ? s->myGameID : -1;
}

jboolean JNI(Server, isGuestLogin)(JNIEnv* env, jobject obj)
{
  Server* s = self<Server>(env, obj);
  return !s || s->guest;
}

jint JNI(Server, getNrOfRooms)(JNIEnv* env, jobject obj)
{
  Server* s = self<Server>(env, obj);
  return s ? jint(s->rooms.size()) : 0;
}

jint JNI(Server, getRoomID)(JNIEnv* env, jobject obj, jint i)
{
  Server* s = self<Server>(env, obj);
  return s && i >= 0 && size_t(i) < s->rooms.size() ? s->rooms[i].id : 0;
}

jbyteArray JNI(Server, getRoomName)(JNIEnv* env, jobject obj, jint i, jboolean full)
{
  Server* s = self<Server>(env, obj);
  if (!s || i < 0 || size_t(i) >= s->rooms.size())
    return toBytes(env, "");
  return toBytes(env, full ? s->rooms[i].japaneseName : s->rooms[i].name);
}

void JNI(Server, enterRoom)(JNIEnv* env, jobject obj, jint id)
{
  Server* s = self<Server>(env, obj);
  if (s && s->errorState == 0)
    s->send(env, "join " + std::to_string(id));
}

void JNI(Server, setStatus)(JNIEnv* env, jobject obj, jint status)
{
  Server* s = self<Server>(env, obj);
  if (s && s->errorState == 0)
    s->sendStatus(env, status);
}

void JNI(Server, setMyInfoText)(JNIEnv* env, jobject obj, jbyteArray text)
{
  Server* s = self<Server>(env, obj);
  if (s && s->errorState == 0 && !s->guest)
    s->send(env, "info " + fromBytes(env, text));
}

jboolean JNI(Server, changePassword)(JNIEnv* env, jobject obj, jstring password)
{
  Server* s = self<Server>(env, obj);
  if (!s || s->errorState != 0 || s->guest)
    return false;
  std::string p = toStd(env, password);
  s->send(env, "password " + s->password + " " + p);
  s->password = p;
  return true;
}

jint JNI(Server, getCurrentRoomID)(JNIEnv* env, jobject obj)
{
  Server* s = self<Server>(env, obj);
  return s ? s->currentRoom : 0;
}

jobjectArray JNI(Server, getFriends)(JNIEnv* env, jobject)
{
  const std::vector<std::string>& friends = Preferences::friends();
  jclass str = env->FindClass("java/lang/String");
  jobjectArray a = env->NewObjectArray(jsize(friends.size()), str, nullptr);
  for (size_t i = 0; i < friends.size(); i++)
  {
    jstring f = toJava(env, friends[i]);
    env->SetObjectArrayElement(a, jsize(i), f);
    env->DeleteLocalRef(f);
  }
  return a;
}

jboolean JNI(Server, isMyFriend)(JNIEnv* env, jobject, jstring id)
{
  const std::vector<std::string>& friends = Preferences::friends();
  return std::find(friends.begin(), friends.end(), toStd(env, id)) != friends.end();
}

void JNI(Server, markAsFriend)(JNIEnv* env, jobject obj, jstring id, jboolean friend_)
{
  Server* s = self<Server>(env, obj);
  if (friend_)
    Preferences::addFriend(toStd(env, id));
  else
    Preferences::removeFriend(toStd(env, id));
  Preferences::save();
  if (s)
    s->friendsMessenger.notify(env);
}

jlong JNI(Server, longObserveMyNextGame)(JNIEnv* env, jobject obj)
{
  return newRequest(self<Server>(env, obj), new GameRequest());
}

jlong JNI(Server, longObserveInvitations)(JNIEnv* env, jobject obj)
{
  return newRequest(self<Server>(env, obj), new InvitationsRequest());
}

jint JNI(Server, getNrOfSeekTimeSettings)(JNIEnv* env, jobject obj)
{
  Server* s = self<Server>(env, obj);
  return s ? jint(s->seekPresets.size()) : 0;
}

jlong JNI(Server, getLongSeekTimeSettings)(JNIEnv* env, jobject obj, jint n)
{
  Server* s = self<Server>(env, obj);
  return s && n >= 0 && size_t(n) < s->seekPresets.size() ? jptr(s->seekPresets[n]) : 0;
}

jlong JNI(Server, newFindPlayer)(JNIEnv* env, jobject obj, jstring jid)
{
  Server* s = self<Server>(env, obj);
  std::string id = toStd(env, jid);
  if (id.empty())
    return 0;
  Player* known = s ? s->findPlayer(id) : nullptr;
  Player* p = known ? new Player(*known) : new Player();
  p->id = id;
  return jptr(p);
}

jboolean JNI(Server, isPasswordValid)(JNIEnv* env, jobject, jstring password)
{
  // The password travels as one word of "password <old> <new>".
  std::string p = toStd(env, password);
  if (p.empty() || p.size() > 16)
    return false;
  for (char c : p)
    if (c <= ' ' || c > '~')
      return false;
  return true;
}

void JNI(Server, ping)(JNIEnv* env, jobject obj)
{
  Server* s = self<Server>(env, obj);
  if (s && s->errorState == 0)
    s->send(env, "ayt");
}

}
