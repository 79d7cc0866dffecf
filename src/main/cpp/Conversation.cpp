// Conversation.java and Quote.java: a game's chat, and its quotes.
#include "tetsuki.h"

Conversation::~Conversation()
{
  for (Quote* q : quotes)
    delete q;
}

namespace
{
const Quote& quote(JNIEnv* env, jobject o, jint i)
{
  static const Quote none{};
  Conversation* c = self<Conversation>(env, o);
  return c && i >= 0 && i < static_cast<jint>(c->quotes.size()) ? *c->quotes[i] : none;
}

const Quote& get(JNIEnv* env, jobject o)
{
  static const Quote none{};
  Quote* q = self<Quote>(env, o);
  return q ? *q : none;
}
}

extern "C" {

jint JNI(Conversation, getNrOfQuotes)(JNIEnv* env, jobject o)
{
  Conversation* c = self<Conversation>(env, o);
  return c ? static_cast<jint>(c->quotes.size()) : 0;
}

jint JNI(Conversation, getMoveNrOfVariation)(JNIEnv* env, jobject o, jint i) { return quote(env, o, i).variationMove; }
jstring JNI(Conversation, getQuoteSource)(JNIEnv* env, jobject o, jint i) { return toJava(env, quote(env, o, i).source); }
jbyteArray JNI(Conversation, getQuoteText)(JNIEnv* env, jobject o, jint i) { return toBytes(env, quote(env, o, i).message); }
jint JNI(Conversation, getIndexOfVariation)(JNIEnv* env, jobject o, jint i) { return quote(env, o, i).variationIndex; }
jboolean JNI(Conversation, hasVariation)(JNIEnv* env, jobject o, jint i) { return quote(env, o, i).variationMove >= 0; }

jbyteArray JNI(Quote, getMessage)(JNIEnv* env, jobject o) { return toBytes(env, get(env, o).message); }
jstring JNI(Quote, getSource)(JNIEnv* env, jobject o) { return toJava(env, get(env, o).source); }
jlong JNI(Quote, getLongTimeOfSending)(JNIEnv* env, jobject o) { return get(env, o).time; }
}
