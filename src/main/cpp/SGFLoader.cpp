// SGFLoader.java and ObserveHints.java: a game record opened from outside the archive. SGF files
// only for now; no file gives hints for a live game yet.
#include "Game.h"

struct SGFLoader
{
};

extern "C" {

jlong JNI(SGFLoader, newSGFLoader)(JNIEnv*, jclass) { return jptr(new SGFLoader()); }

// The finalizer thread: the games handed out stay (contract §0.1).
void JNI(SGFLoader, deleteSGFLoader)(JNIEnv*, jclass, jlong p) { delete ptr<SGFLoader>(p); }

// Java wraps the game without owning it, and Document copies it, so it is never freed.
jlong JNI(SGFLoader, newLongGame)(JNIEnv* env, jobject, jstring path)
{
  std::string text;
  return path && readFile(toStd(env, path), text) ? jptr(readSgf(text, nullptr)) : 0;
}

jlong JNI(SGFLoader, getLongObserveHints)(JNIEnv*, jobject) { return 0; }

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
