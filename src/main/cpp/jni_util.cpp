// JNI helpers shared by every native class: strings, encodings, positions, points.
#include "tetsuki.h"

#include <cerrno>
#include <chrono>
#include <iconv.h>

JavaVM* gVM = nullptr;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM* vm, void*)
{
  gVM = vm;
  return JNI_VERSION_1_6;
}

std::recursive_mutex& nativeLock()
{
  static std::recursive_mutex lock;
  return lock;
}

JNIEnv* currentEnv()
{
  JNIEnv* env = nullptr;
  if (gVM && gVM->GetEnv(reinterpret_cast<void**>(&env), JNI_VERSION_1_6) != JNI_OK)
    gVM->AttachCurrentThread(reinterpret_cast<void**>(&env), nullptr);
  return env;
}

jlong nativePointerOf(JNIEnv* env, jobject wrapper)
{
  if (!wrapper)
    return 0;
  static jfieldID field = nullptr;
  if (!field)
  {
    jclass cls = env->FindClass("be/teltadex/tetsuki/NativeObject");
    field = env->GetFieldID(cls, "nativePointer", "J");
    env->DeleteLocalRef(cls);
  }
  return env->GetLongField(wrapper, field);
}

// ---- strings ----

static std::u16string utf8ToUtf16(const std::string& s)
{
  std::u16string out;
  for (size_t i = 0; i < s.size();)
  {
    unsigned char c = s[i];
    uint32_t cp;
    int extra;
    if (c < 0x80) { cp = c; extra = 0; }
    else if ((c & 0xE0) == 0xC0) { cp = c & 0x1F; extra = 1; }
    else if ((c & 0xF0) == 0xE0) { cp = c & 0x0F; extra = 2; }
    else if ((c & 0xF8) == 0xF0) { cp = c & 0x07; extra = 3; }
    else { out += u'\uFFFD'; i++; continue; }
    if (i + extra >= s.size() && extra) { out += u'\uFFFD'; break; }
    bool bad = false;
    for (int k = 1; k <= extra; k++)
    {
      unsigned char d = s[i + k];
      if ((d & 0xC0) != 0x80) { bad = true; break; }
      cp = (cp << 6) | (d & 0x3F);
    }
    if (bad) { out += u'\uFFFD'; i++; continue; }
    i += extra + 1;
    if (cp >= 0x10000)
    {
      cp -= 0x10000;
      out += char16_t(0xD800 + (cp >> 10));
      out += char16_t(0xDC00 + (cp & 0x3FF));
    }
    else
      out += char16_t(cp);
  }
  return out;
}

static void appendUtf8(std::string& out, uint32_t cp)
{
  if (cp < 0x80) out += char(cp);
  else if (cp < 0x800) { out += char(0xC0 | (cp >> 6)); out += char(0x80 | (cp & 0x3F)); }
  else if (cp < 0x10000)
  {
    out += char(0xE0 | (cp >> 12)); out += char(0x80 | ((cp >> 6) & 0x3F)); out += char(0x80 | (cp & 0x3F));
  }
  else
  {
    out += char(0xF0 | (cp >> 18)); out += char(0x80 | ((cp >> 12) & 0x3F));
    out += char(0x80 | ((cp >> 6) & 0x3F)); out += char(0x80 | (cp & 0x3F));
  }
}

std::string toStd(JNIEnv* env, jstring s)
{
  if (!s)
    return "";
  const jchar* chars = env->GetStringChars(s, nullptr);
  jsize n = env->GetStringLength(s);
  std::string out;
  for (jsize i = 0; i < n; i++)
  {
    uint32_t cp = chars[i];
    if (cp >= 0xD800 && cp < 0xDC00 && i + 1 < n && chars[i + 1] >= 0xDC00 && chars[i + 1] < 0xE000)
      cp = 0x10000 + ((cp - 0xD800) << 10) + (chars[++i] - 0xDC00);
    appendUtf8(out, cp);
  }
  env->ReleaseStringChars(s, chars);
  return out;
}

jstring toJava(JNIEnv* env, const std::string& utf8)
{
  std::u16string u = utf8ToUtf16(utf8);
  return env->NewString(reinterpret_cast<const jchar*>(u.data()), jsize(u.size()));
}

std::string fromBytes(JNIEnv* env, jbyteArray bytes)
{
  if (!bytes)
    return "";
  jsize n = env->GetArrayLength(bytes);
  std::string out(size_t(n), '\0');
  env->GetByteArrayRegion(bytes, 0, n, reinterpret_cast<jbyte*>(&out[0]));
  return out;
}

jbyteArray toBytes(JNIEnv* env, const std::string& raw)
{
  jbyteArray a = env->NewByteArray(jsize(raw.size()));
  env->SetByteArrayRegion(a, 0, jsize(raw.size()), reinterpret_cast<const jbyte*>(raw.data()));
  return a;
}

static const char* charsetOf(int encoding)
{
  switch (encoding)
  {
    case 0: return "CP932";  // Shift_JIS as Windows writes it: \ and ~ stay ASCII
    case 1: return "ISO-8859-1";
    case 2: return "ISO-8859-2";
    default: return "UTF-8";
  }
}

static std::string convert(const std::string& in, const char* to, const char* from)
{
  iconv_t cd = iconv_open(to, from);
  if (cd == (iconv_t)-1)
    return in;
  std::string out;
  char buf[1024];
  char* src = const_cast<char*>(in.data());
  size_t left = in.size();
  while (left > 0)
  {
    char* dst = buf;
    size_t room = sizeof buf;
    size_t r = iconv(cd, &src, &left, &dst, &room);
    out.append(buf, dst - buf);
    if (r == (size_t)-1 && errno != E2BIG)
    {
      out += '?';  // an unconvertible byte
      src++;
      left--;
    }
  }
  iconv_close(cd);
  return out;
}

std::string decodeText(const std::string& raw, int encoding)
{
  return encoding == 3 ? raw : convert(raw, "UTF-8", charsetOf(encoding));
}

std::string encodeText(const std::string& utf8, int encoding)
{
  return encoding == 3 ? utf8 : convert(utf8, charsetOf(encoding), "UTF-8");
}

// Replaces the first %d (or %1$d) of a resource string.
std::string format(std::string s, int n)
{
  size_t i = s.find("%d"), len = 2;
  if (i == std::string::npos)
    i = s.find("%1$d"), len = 4;
  return i == std::string::npos ? s : s.replace(i, len, std::to_string(n));
}

std::vector<std::string> words(const std::string& s)
{
  std::vector<std::string> w;
  size_t i = 0;
  while ((i = s.find_first_not_of(" \t", i)) != std::string::npos)
  {
    size_t e = s.find_first_of(" \t", i);
    w.push_back(s.substr(i, e - i));
    i = e;
  }
  return w;
}

std::string trim(const std::string& s)
{
  size_t b = s.find_first_not_of(" \t"), e = s.find_last_not_of(" \t");
  return b == std::string::npos ? "" : s.substr(b, e - b + 1);
}

// ---- positions and points ----

static jfieldID intField(JNIEnv* env, jobject obj, const char* name)
{
  jclass cls = env->GetObjectClass(obj);
  jfieldID f = env->GetFieldID(cls, name, "I");
  env->DeleteLocalRef(cls);
  return f;
}

Position getPosition(JNIEnv* env, jobject position)
{
  Position p;
  if (position)
  {
    p.row = env->GetIntField(position, intField(env, position, "row"));
    p.column = env->GetIntField(position, intField(env, position, "column"));
  }
  return p;
}

void setPosition(JNIEnv* env, jobject position, const Position& p)
{
  if (!position)
    return;
  env->SetIntField(position, intField(env, position, "row"), p.row);
  env->SetIntField(position, intField(env, position, "column"), p.column);
}

void setPoint(JNIEnv* env, jobject point, int x, int y)
{
  if (!point)
    return;
  env->SetIntField(point, intField(env, point, "x"), x);
  env->SetIntField(point, intField(env, point, "y"), y);
}

void getPoint(JNIEnv* env, jobject point, int& x, int& y)
{
  x = y = 0;
  if (!point)
    return;
  x = env->GetIntField(point, intField(env, point, "x"));
  y = env->GetIntField(point, intField(env, point, "y"));
}

int64_t nowMillis()
{
  using namespace std::chrono;
  return duration_cast<milliseconds>(system_clock::now().time_since_epoch()).count();
}
