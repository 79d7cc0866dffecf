// Listener lists (Messenger) and the request life cycle that every request shares (BaseRequest).
#include "Server.h"

#include <algorithm>

Messenger::~Messenger()
{
  JNIEnv* env = currentEnv();
  for (jobject l : listeners)
    env->DeleteGlobalRef(l);
}

void Messenger::add(JNIEnv* env, jobject listener)
{
  Guard g(nativeLock());
  if (!listener)
    return;
  for (jobject l : listeners)
    if (env->IsSameObject(l, listener))
      return;
  listeners.push_back(env->NewGlobalRef(listener));
}

void Messenger::remove(JNIEnv* env, jobject listener)
{
  Guard g(nativeLock());
  for (size_t i = 0; i < listeners.size(); i++)
    if (env->IsSameObject(listeners[i], listener))
    {
      env->DeleteGlobalRef(listeners[i]);
      listeners.erase(listeners.begin() + i);
      return;
    }
}

void Messenger::notify(JNIEnv* env)
{
  Guard g(nativeLock());
  if (!env)
    env = currentEnv();
  static jmethodID doMethod = nullptr;
  if (!doMethod)
  {
    jclass cls = env->FindClass("be/teltadex/tetsuki/Listener");
    doMethod = env->GetMethodID(cls, "Do", "()Z");
    env->DeleteLocalRef(cls);
  }
  // A snapshot: listeners added during the pass wait for the next one, removed ones are skipped.
  std::vector<jobject> snapshot = listeners;
  for (jobject l : snapshot)
  {
    if (std::find(listeners.begin(), listeners.end(), l) == listeners.end())
      continue;
    jboolean keep = env->CallBooleanMethod(l, doMethod);
    if (env->ExceptionCheck())
      return;
    if (!keep)
    {
      auto it = std::find(listeners.begin(), listeners.end(), l);
      if (it != listeners.end())
      {
        env->DeleteGlobalRef(*it);
        listeners.erase(it);
      }
    }
  }
}

void Request::release(JNIEnv* env)
{
  Guard g(nativeLock());
  released = true;
  for (jobject l : listeners)
    env->DeleteGlobalRef(l);
  listeners.clear();
}

extern "C" {

void JNI(Messenger, addListener)(JNIEnv* env, jobject obj, jobject l)
{
  if (Messenger* m = self<Messenger>(env, obj)) m->add(env, l);
}

void JNI(Messenger, removeListener)(JNIEnv* env, jobject obj, jobject l)
{
  if (Messenger* m = self<Messenger>(env, obj)) m->remove(env, l);
}

void JNI(Messenger, notifyListeners)(JNIEnv* env, jobject obj)
{
  if (Messenger* m = self<Messenger>(env, obj)) m->notify(env);
}

void JNI(BaseRequest, Release)(JNIEnv* env, jobject obj)
{
  if (Request* r = self<Request>(env, obj)) r->release(env);
}

jboolean JNI(BaseRequest, isDone)(JNIEnv* env, jobject obj)
{
  Request* r = self<Request>(env, obj);
  return r && r->done;
}

jboolean JNI(BaseRequest, isAvailable)(JNIEnv* env, jobject obj)
{
  Request* r = self<Request>(env, obj);
  return r && r->available;
}

}
