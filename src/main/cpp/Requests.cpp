// The results of the Server's requests.
#include "Server.h"

template <class R> static R* req(JNIEnv* env, jobject obj)
{
  return dynamic_cast<R*>(self<Messenger>(env, obj));
}

static const GameListEntry* entry(JNIEnv* env, jobject obj, jint n)
{
  GameListRequest* r = req<GameListRequest>(env, obj);
  return r && n >= 0 && size_t(n) < r->games.size() ? &r->games[n] : nullptr;
}

static jstring orNull(JNIEnv* env, const std::string& s)
{
  return s.empty() ? nullptr : toJava(env, s);
}

extern "C" {

jint JNI(GameListRequest, getNrOfGames)(JNIEnv* env, jobject obj)
{
  GameListRequest* r = req<GameListRequest>(env, obj);
  return r ? jint(r->games.size()) : 0;
}

jstring JNI(GameListRequest, getTitle)(JNIEnv* env, jobject obj, jint n)
{
  const GameListEntry* e = entry(env, obj, n);
  return e ? orNull(env, e->title) : nullptr;
}

jint JNI(GameListRequest, getGameID)(JNIEnv* env, jobject obj, jint n)
{
  const GameListEntry* e = entry(env, obj, n);
  return e ? e->id : 0;
}

jstring JNI(GameListRequest, getWhiteName)(JNIEnv* env, jobject obj, jint n)
{
  const GameListEntry* e = entry(env, obj, n);
  return toJava(env, e ? e->white : "");
}

jstring JNI(GameListRequest, getBlackName)(JNIEnv* env, jobject obj, jint n)
{
  const GameListEntry* e = entry(env, obj, n);
  return toJava(env, e ? e->black : "");
}

jfloat JNI(GameListRequest, getWhiteRank)(JNIEnv* env, jobject obj, jint n)
{
  const GameListEntry* e = entry(env, obj, n);
  return e ? e->whiteRank : -99;
}

jfloat JNI(GameListRequest, getBlackRank)(JNIEnv* env, jobject obj, jint n)
{
  const GameListEntry* e = entry(env, obj, n);
  return e ? e->blackRank : -99;
}

jstring JNI(GameListRequest, getWhiteTitle)(JNIEnv* env, jobject obj, jint n)
{
  const GameListEntry* e = entry(env, obj, n);
  return e ? orNull(env, e->whiteTitle) : nullptr;
}

jstring JNI(GameListRequest, getBlackTitle)(JNIEnv* env, jobject obj, jint n)
{
  const GameListEntry* e = entry(env, obj, n);
  return e ? orNull(env, e->blackTitle) : nullptr;
}

jint JNI(GameListRequest, getNrOfMoves)(JNIEnv* env, jobject obj, jint n)
{
  const GameListEntry* e = entry(env, obj, n);
  return e ? e->moves : 0;
}

jint JNI(GameListRequest, getNrOfObservers)(JNIEnv* env, jobject obj, jint n)
{
  const GameListEntry* e = entry(env, obj, n);
  return e ? e->observers : 0;
}

jint JNI(PlayerListRequest, getNrOfPlayers)(JNIEnv* env, jobject obj)
{
  PlayerListRequest* r = req<PlayerListRequest>(env, obj);
  return r ? jint(r->players.size()) : 0;
}

jlong JNI(PlayerListRequest, getObjectAtIndex)(JNIEnv* env, jobject obj, jint i)
{
  PlayerListRequest* r = req<PlayerListRequest>(env, obj);
  return r && i >= 0 && size_t(i) < r->players.size() ? jptr(r->players[i]) : 0;
}

jlong JNI(PlayerDetailsRequest, getLongResult)(JNIEnv* env, jobject obj)
{
  PlayerDetailsRequest* r = req<PlayerDetailsRequest>(env, obj);
  return r ? jptr(r->player) : 0;
}

jlong JNI(GameDetailsRequest, getLongResult)(JNIEnv* env, jobject obj)
{
  GameDetailsRequest* r = req<GameDetailsRequest>(env, obj);
  return r ? jptr(r->settings) : 0;
}

jlong JNI(GameRequest, getLongResult)(JNIEnv* env, jobject obj)
{
  GameRequest* r = req<GameRequest>(env, obj);
  return r ? jptr(r->game) : 0;
}

jint JNI(InvitationsRequest, getNrOfInvitations)(JNIEnv* env, jobject obj)
{
  InvitationsRequest* r = req<InvitationsRequest>(env, obj);
  return r ? jint(r->invitations.size()) : 0;
}

jlong JNI(InvitationsRequest, getLongInvitation)(JNIEnv* env, jobject obj, jint i)
{
  InvitationsRequest* r = req<InvitationsRequest>(env, obj);
  return r && i >= 0 && size_t(i) < r->invitations.size() ? jptr(r->invitations[i]) : 0;
}

}
