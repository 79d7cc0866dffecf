// Invitations and messages as the play screen (InvitationsCollector) and a conversation
// (ConversationCollector) see them; both read the events their server keeps.
#include "Server.h"

#include <algorithm>

struct InvitationsCollector : Messenger
{
  Server* server;
  std::map<std::string, int64_t> readUntil;  // partner -> time of the last event read
  std::vector<std::string> partners() const;  // most recent first
  const Event* last(const std::string& partner, bool invitation) const;
  bool isRead(const std::string& partner) const;
};

struct ConversationCollector : Messenger
{
  Server* server;
  std::string partner;
  std::vector<Event> events() const;  // with a time note (no quote, no invitation) after a pause
};

std::vector<std::string> InvitationsCollector::partners() const
{
  std::vector<std::string> out;
  for (auto e = server->events.rbegin(); e != server->events.rend(); ++e)
    if (std::find(out.begin(), out.end(), e->partner) == out.end())
      out.push_back(e->partner);
  return out;
}

const Event* InvitationsCollector::last(const std::string& partner, bool invitation) const
{
  for (auto e = server->events.rbegin(); e != server->events.rend(); ++e)
    if (e->partner == partner && (invitation ? e->invitation != nullptr : e->quote != nullptr))
      return &*e;
  return nullptr;
}

bool InvitationsCollector::isRead(const std::string& partner) const
{
  auto r = readUntil.find(partner);
  for (const Event& e : server->events)
    if (e.partner == partner && (r == readUntil.end() || e.time > r->second))
    {
      bool mine = e.quote ? e.quote->source == server->myID : e.invitation->sentByMe;
      if (!mine)
        return false;
    }
  return true;
}

std::vector<Event> ConversationCollector::events() const
{
  std::vector<Event> out;
  int64_t previous = 0;
  for (const Event& e : server->events)
    if (e.partner == partner)
    {
      if (previous && e.time - previous > 5 * 60000)
      {
        Event note;
        note.time = e.time;
        out.push_back(note);
      }
      out.push_back(e);
      previous = e.time;
    }
  return out;
}

// Registers a new collector with its server, which notifies it when events change.
template <class C> static jlong attach(C* c, jlong server)
{
  c->server = ptr<Server>(server);
  if (isLiveServer(c->server))
    c->server->collectors.insert(c);
  return jptr(c);
}

// Runs on the finalizer thread: unregisters, then frees only the collector.
template <class C> static void detach(jlong p)
{
  Guard g(nativeLock());
  C* c = ptr<C>(p);
  if (c && isLiveServer(c->server))
    c->server->collectors.erase(c);
  delete c;
}

template <class C> static C* collector(JNIEnv* env, jobject obj)
{
  C* c = self<C>(env, obj);
  return c && isLiveServer(c->server) ? c : nullptr;
}

static std::string nameAt(InvitationsCollector* c, jint i)
{
  std::vector<std::string> p = c ? c->partners() : std::vector<std::string>();
  return i >= 0 && size_t(i) < p.size() ? p[i] : "";
}

static Event eventAt(ConversationCollector* c, jint i)
{
  std::vector<Event> e = c ? c->events() : std::vector<Event>();
  return i >= 0 && size_t(i) < e.size() ? e[i] : Event();
}

extern "C" {

jlong JNI(InvitationsCollector, newCollector)(JNIEnv*, jclass, jlong server)
{
  Guard g(nativeLock());
  return attach(new InvitationsCollector(), server);
}

void JNI(InvitationsCollector, deleteCollector)(JNIEnv*, jclass, jlong p)
{
  detach<InvitationsCollector>(p);
}

jlong JNI(InvitationsCollector, GetNativeChangeMessenger)(JNIEnv* env, jobject obj)
{
  return jptr(static_cast<Messenger*>(self<InvitationsCollector>(env, obj)));
}

jint JNI(InvitationsCollector, GetNrOfItems)(JNIEnv* env, jobject obj)
{
  InvitationsCollector* c = collector<InvitationsCollector>(env, obj);
  return c ? jint(c->partners().size()) : 0;
}

jint JNI(InvitationsCollector, GetNrOfUnreadItems)(JNIEnv* env, jobject obj)
{
  InvitationsCollector* c = collector<InvitationsCollector>(env, obj);
  int n = 0;
  if (c)
    for (const std::string& p : c->partners())
      n += !c->isRead(p);
  return n;
}

jboolean JNI(InvitationsCollector, IsItemRead)(JNIEnv* env, jobject obj, jint i)
{
  InvitationsCollector* c = collector<InvitationsCollector>(env, obj);
  return !c || c->isRead(nameAt(c, i));
}

jstring JNI(InvitationsCollector, GetName)(JNIEnv* env, jobject obj, jint i)
{
  return toJava(env, nameAt(collector<InvitationsCollector>(env, obj), i));
}

void JNI(InvitationsCollector, MarkPlayerAsRead)(JNIEnv* env, jobject obj, jstring name)
{
  InvitationsCollector* c = collector<InvitationsCollector>(env, obj);
  std::string partner = toStd(env, name);
  if (!c || c->isRead(partner))
    return;
  for (const Event& e : c->server->events)
    if (e.partner == partner)
      c->readUntil[partner] = e.time;
  c->notify(env);
}

jlong JNI(InvitationsCollector, GetNativeLastInvitation)(JNIEnv* env, jobject obj, jint i)
{
  InvitationsCollector* c = collector<InvitationsCollector>(env, obj);
  const Event* e = c ? c->last(nameAt(c, i), true) : nullptr;
  return e ? jptr(e->invitation) : 0;
}

jlong JNI(InvitationsCollector, GetLongLastQuote)(JNIEnv* env, jobject obj, jint i)
{
  InvitationsCollector* c = collector<InvitationsCollector>(env, obj);
  const Event* e = c ? c->last(nameAt(c, i), false) : nullptr;
  return e ? jptr(e->quote) : 0;
}

jlong JNI(InvitationsCollector, GetNativeOpenInvitation)(JNIEnv* env, jobject obj)
{
  InvitationsCollector* c = collector<InvitationsCollector>(env, obj);
  return c ? jptr(c->server->openSeek) : 0;
}

jlong JNI(ConversationCollector, newCollector)(JNIEnv* env, jclass, jstring partner, jlong server)
{
  Guard g(nativeLock());
  ConversationCollector* c = new ConversationCollector();
  c->partner = toStd(env, partner);
  return attach(c, server);
}

void JNI(ConversationCollector, deleteCollector)(JNIEnv*, jclass, jlong p)
{
  detach<ConversationCollector>(p);
}

jlong JNI(ConversationCollector, getLongMessenger)(JNIEnv* env, jobject obj)
{
  return jptr(static_cast<Messenger*>(self<ConversationCollector>(env, obj)));
}

jint JNI(ConversationCollector, getNrOfEvents)(JNIEnv* env, jobject obj)
{
  ConversationCollector* c = collector<ConversationCollector>(env, obj);
  return c ? jint(c->events().size()) : 0;
}

jboolean JNI(ConversationCollector, hasPartnerSpoken)(JNIEnv* env, jobject obj)
{
  ConversationCollector* c = collector<ConversationCollector>(env, obj);
  if (c)
    for (const Event& e : c->events())
      if (e.quote && e.quote->source == c->partner)
        return true;
  return false;
}

jlong JNI(ConversationCollector, getLongQuote)(JNIEnv* env, jobject obj, jint i)
{
  return jptr(eventAt(collector<ConversationCollector>(env, obj), i).quote);
}

jlong JNI(ConversationCollector, getLongInvitation)(JNIEnv* env, jobject obj, jint i)
{
  return jptr(eventAt(collector<ConversationCollector>(env, obj), i).invitation);
}

jboolean JNI(ConversationCollector, isInvitationExpired)(JNIEnv* env, jobject obj, jint i)
{
  Invitation* inv = eventAt(collector<ConversationCollector>(env, obj), i).invitation;
  return inv && inv->expired;
}

jint JNI(ConversationCollector, getSecondsAgo)(JNIEnv* env, jobject obj, jint i)
{
  Event e = eventAt(collector<ConversationCollector>(env, obj), i);
  return e.time ? jint((nowMillis() - e.time) / 1000) : 0;
}

// ---- Invitation ----

jlong JNI(Invitation, newInvitation)(JNIEnv*, jclass, jlong p)
{
  return p ? jptr(new Invitation(*ptr<Invitation>(p))) : 0;
}

void JNI(Invitation, deleteInvitation)(JNIEnv*, jclass, jlong p)
{
  delete ptr<Invitation>(p);
}

jboolean JNI(Invitation, isOpen)(JNIEnv* env, jobject obj)
{
  Invitation* i = self<Invitation>(env, obj);
  return i && i->open;
}

jboolean JNI(Invitation, isUsingNMatch)(JNIEnv* env, jobject obj)
{
  Invitation* i = self<Invitation>(env, obj);
  return i && i->nmatch;
}

jboolean JNI(Invitation, isSentByBlack)(JNIEnv* env, jobject obj)
{
  Invitation* i = self<Invitation>(env, obj);
  return i && i->sentByBlack;
}

jboolean JNI(Invitation, isSentByMe)(JNIEnv* env, jobject obj)
{
  Invitation* i = self<Invitation>(env, obj);
  return i && i->sentByMe;
}

jlong JNI(Invitation, getLongTimeOfSending)(JNIEnv* env, jobject obj)
{
  Invitation* i = self<Invitation>(env, obj);
  return i ? i->time : 0;
}

jlong JNI(Invitation, getLongGameSettings)(JNIEnv* env, jobject obj)
{
  Invitation* i = self<Invitation>(env, obj);
  return i ? jptr(&i->settings) : 0;
}

jlong JNI(Invitation, getLongGameTimeSettings)(JNIEnv* env, jobject obj)
{
  Invitation* i = self<Invitation>(env, obj);
  return i ? jptr(&i->settings.time) : 0;
}

jlong JNI(Invitation, getLongSender)(JNIEnv* env, jobject obj)
{
  Invitation* i = self<Invitation>(env, obj);
  return i ? jptr(&i->sender) : 0;
}

}
