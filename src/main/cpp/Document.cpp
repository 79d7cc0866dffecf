// Document.java: the archive of game records, one SGF file per record in the folder that
// setGamesPath names. Native code owns every document; deleted ones stay for stale wrappers.
#include "Game.h"

#include <algorithm>
#include <filesystem>

namespace fs = std::filesystem;

struct Document
{
  int id = 0;
  std::string name, path, date;  // path is "" outside the archive
  bool readOnly = false;
  std::unique_ptr<Game> game;    // while loaded
  Goban board;                   // the end of the main line, for the thumbnail
  Game* load();
  void save(bool autoName);
};

namespace
{
std::string gamesPath;
std::vector<std::unique_ptr<Document>> documents;  // every document, at id - 1
std::vector<Document*> archive;                    // newest first

Document* newDocument()
{
  documents.emplace_back(new Document());
  documents.back()->id = int(documents.size());
  return documents.back().get();
}

Document* document(JNIEnv* env, jobject o)
{
  static Document none;
  Document* d = self<Document>(env, o);
  return d ? d : &none;
}

std::string uniqueName(const GameSettings& s)
{
  std::string base = s.title.empty() ? "Game" : s.title;
  std::replace_if(base.begin(), base.end(), [](char c) { return c == '/' || c == '\\' || c == ':'; }, '-');
  std::string name = base;
  for (int n = 2; fs::exists(gamesPath + "/" + name + ".sgf"); n++)
    name = base + " " + std::to_string(n);
  return name;
}
}

Game* Document::load()
{
  std::string text;
  if (!game && !path.empty() && readFile(path, text))
    game.reset(readSgf(text, nullptr));
  if (!game)
    game.reset(new Game(GameSettings()));
  return game.get();
}

void Document::save(bool autoName)
{
  if (path.empty())
  {
    if (!autoName || gamesPath.empty())
      return;
    name = uniqueName(load()->settings);
    path = gamesPath + "/" + name + ".sgf";
    archive.insert(archive.begin(), this);
  }
  Game* g = load();
  writeFile(path, writeSgf(*g, g->settings.title, g->settings.date, readOnly));
  date = g->settings.date;
  board = g->positionAt(g->mainEnd());
}

extern "C" {

// Called again by every activity that starts the app: a known path keeps its documents and IDs.
void JNI(Document, setGamesPath)(JNIEnv* env, jclass, jstring jpath)
{
  std::string path = toStd(env, jpath);
  if (path == gamesPath)
    return;
  gamesPath = path;
  archive.clear();
  std::vector<std::pair<fs::file_time_type, std::string>> files;
  std::error_code e;
  for (const fs::directory_entry& f : fs::directory_iterator(path, e))
    if (f.path().extension() == ".sgf")
      files.push_back({f.last_write_time(e), f.path().string()});
  std::sort(files.begin(), files.end());
  for (const auto& f : files)
  {
    Document* d = newDocument();
    d->path = f.second;
    d->name = fs::path(f.second).stem().string();
    std::string text;
    if (readFile(d->path, text))
      d->game.reset(readSgf(text, &d->readOnly));
    if (d->game)
    {
      d->date = d->game->settings.date;
      d->board = d->game->positionAt(d->game->mainEnd());
      d->game.reset();
    }
    archive.insert(archive.begin(), d);
  }
}

jint JNI(Document, getDirectorySize)(JNIEnv*, jclass) { return jint(archive.size()); }

jint JNI(Document, getIDAtIndex)(JNIEnv*, jclass, jint i)
{
  return i >= 0 && size_t(i) < archive.size() ? archive[i]->id : -1;
}

jlong JNI(Document, getLongDocument)(JNIEnv*, jclass, jint id)
{
  for (Document* d : archive)
    if (d->id == id)
      return jptr(d);
  return 0;
}

void JNI(Document, deleteDocument)(JNIEnv*, jclass, jint id)
{
  auto d = std::find_if(archive.begin(), archive.end(), [&](Document* a) { return a->id == id; });
  if (d == archive.end())
    return;
  std::error_code e;
  fs::remove((*d)->path, e);
  (*d)->path.clear();
  archive.erase(d);
}

// A copy of the game: true archives it at once (a saved copy); false wraps an opened file.
jlong JNI(Document, newDocument)(JNIEnv*, jclass, jlong gamePointer, jboolean autoName)
{
  Game* g = ptr<Game>(gamePointer);
  if (!g)
    return 0;
  Document* d = newDocument();
  d->game.reset(g->copy());
  d->readOnly = !autoName;
  d->date = g->settings.date;
  if (autoName)
    d->save(true);
  return jptr(d);
}

jlong JNI(Document, newEmptyDocument)(JNIEnv*, jclass, jlong settings)
{
  GameSettings* s = ptr<GameSettings>(settings);
  Document* d = newDocument();
  d->game.reset(new Game(s ? *s : GameSettings()));
  d->save(true);
  return jptr(d);
}

void JNI(Document, unload)(JNIEnv* env, jobject o)
{
  Document* d = document(env, o);
  if (!d->path.empty())
    d->game.reset();
}

jint JNI(Document, getID)(JNIEnv* env, jobject o) { return document(env, o)->id; }
jstring JNI(Document, getName)(JNIEnv* env, jobject o) { return toJava(env, document(env, o)->name); }
jboolean JNI(Document, getReadOnly)(JNIEnv* env, jobject o) { return document(env, o)->readOnly; }

void JNI(Document, setReadOnly)(JNIEnv* env, jobject o, jboolean value)
{
  Document* d = self<Document>(env, o);
  if (d && d->readOnly != value)
  {
    d->readOnly = value;
    d->save(false);
  }
}

void JNI(Document, save)(JNIEnv* env, jobject o, jboolean autoName)
{
  if (Document* d = self<Document>(env, o))
    d->save(autoName);
}

jlong JNI(Document, getLongGame)(JNIEnv* env, jobject o)
{
  Document* d = self<Document>(env, o);
  return d ? jptr(d->load()) : 0;
}

jstring JNI(Document, getStringDate)(JNIEnv* env, jobject o)
{
  Document* d = document(env, o);
  return toJava(env, d->game ? d->game->settings.date : d->date);
}

jlong JNI(Document, getLongBoard)(JNIEnv* env, jobject o)
{
  Document* d = self<Document>(env, o);
  return d ? jptr(&d->board) : 0;
}

}
