// SGFLoader.java and ObserveHints.java: a game record opened from outside the archive, an SGF or
// a UGF file (told apart by its text, since a downloaded file may have no extension), and the
// hints for a live game that a UGF file's [Remote] section gives.
#include "Game.h"

struct SGFLoader
{
  ObserveHints* hints = nullptr;  // handed to Java, never freed
};

extern "C" {

jlong JNI(SGFLoader, newSGFLoader)(JNIEnv*, jclass) { return jptr(new SGFLoader()); }

// The finalizer thread: the games and hints handed out stay (contract §0.1).
void JNI(SGFLoader, deleteSGFLoader)(JNIEnv*, jclass, jlong p) { delete ptr<SGFLoader>(p); }

// Java wraps the game without owning it, and Document copies it, so it is never freed. A file with
// hints still gives its game, possibly empty.
jlong JNI(SGFLoader, newLongGame)(JNIEnv* env, jobject o, jstring path)
{
  SGFLoader* l = self<SGFLoader>(env, o);
  std::string text;
  if (!l || !path || !readFile(toStd(env, path), text))
    return 0;
  ObserveHints hints;
  Game* g = readUgf(text, hints);
  l->hints = hints.playerID.empty() ? nullptr : new ObserveHints(hints);
  return jptr(g ? g : readSgf(text, nullptr));
}

jlong JNI(SGFLoader, getLongObserveHints)(JNIEnv* env, jobject o)
{
  SGFLoader* l = self<SGFLoader>(env, o);
  return l ? jptr(l->hints) : 0;
}

jstring JNI(ObserveHints, getPlayerID)(JNIEnv* env, jobject o)
{
  ObserveHints* h = self<ObserveHints>(env, o);
  return toJava(env, h ? h->playerID : "");
}

jboolean JNI(ObserveHints, hasHost)(JNIEnv* env, jobject o)
{
  ObserveHints* h = self<ObserveHints>(env, o);
  return h && !h->host.empty();
}

}
