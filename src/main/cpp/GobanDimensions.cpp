// Board geometry for GameView: the total view (whole board fitted to the view) and the full size
// (zoomed, scrolled) view. Content pixels, y down; row 0 is the bottom line, column 0 the left one.
// Line i lies at pixel x0 + i * cell (y0 for the top row) and is `line` pixels thick; intersection
// centres are line / 2 further. GameView passes (columns, rows) and the screen dpi (notes §15.9).
#include "tetsuki.h"

#include <algorithm>
#include <cmath>

struct GobanDimensions
{
  int rows = 19, columns = 19;
  int cell = 1, line = 1, labelSize = 1;
  int x0 = 0, y0 = 0;                             // the left and top lines
  int left = 0, top = 0, right = 0, bottom = 0;  // board, wood and label margin

  // The wood around the outer lines: half a stone plus a rim, or room for two label sizes.
  int margin(bool labels) const { return cell / 2 + (labels ? 2 * labelSize : cell / 8 + 1); }
  int width(bool labels) const { return (columns - 1) * cell + line + 2 * margin(labels); }
  int height(bool labels) const { return (rows - 1) * cell + line + 2 * margin(labels); }
  int xOf(int column) const { return x0 + column * cell; }
  int yOf(int row) const { return y0 + (rows - 1 - row) * cell; }
  float columnOf(int x) const { return float(x - x0 - line / 2) / cell; }
  float rowOf(int y) const { return rows - 1 - float(y - y0 - line / 2) / cell; }
  void place(int l, int t, bool labels)
  {
    left = l;
    top = t;
    right = l + width(labels);
    bottom = t + height(labels);
    x0 = l + margin(labels);
    y0 = t + margin(labels);
  }
};

// ---- android.graphics.Rect ----

static jfieldID rectField[4];  // left, top, right, bottom

static bool rectFields(JNIEnv* env, jobject rect)
{
  static jclass cls = nullptr;
  if (!rect)
    return false;
  if (!cls || !env->IsInstanceOf(rect, cls))
  {
    if (cls)
      env->DeleteGlobalRef(cls);
    jclass c = env->GetObjectClass(rect);
    cls = static_cast<jclass>(env->NewGlobalRef(c));
    const char* names[4] = {"left", "top", "right", "bottom"};
    for (int i = 0; i < 4; i++)
      rectField[i] = env->GetFieldID(c, names[i], "I");
    env->DeleteLocalRef(c);
  }
  return true;
}

static void setRect(JNIEnv* env, jobject rect, int l, int t, int r, int b)
{
  if (!rectFields(env, rect))
    return;
  int v[4] = {l, t, r, b};
  for (int i = 0; i < 4; i++)
    env->SetIntField(rect, rectField[i], v[i]);
}

static void getRect(JNIEnv* env, jobject rect, int v[4])
{
  v[0] = v[1] = v[2] = v[3] = 0;
  if (rectFields(env, rect))
    for (int i = 0; i < 4; i++)
      v[i] = env->GetIntField(rect, rectField[i]);
}

// ---- helpers ----

static GobanDimensions empty;

static const GobanDimensions& dims(JNIEnv* env, jobject obj)
{
  GobanDimensions* d = self<GobanDimensions>(env, obj);
  return d ? *d : empty;
}

// A square of `size` pixels centred on an intersection, moved by (dx, dy).
static void setBox(JNIEnv* env, jobject rect, const GobanDimensions& d, jobject position, int size,
                   int dx = 0, int dy = 0)
{
  Position p = getPosition(env, position);
  size = std::max(1, size);
  int off = int(std::floor((d.line - size) / 2.0));
  int l = d.xOf(p.column) + off + dx, t = d.yOf(p.row) + off + dy;
  setRect(env, rect, l, t, l + size, t + size);
}

static int dpiOf(jfloat dpi) { return dpi > 0 ? int(dpi) : 160; }

static void setBoard(GobanDimensions& d, jint columns, jint rows)
{
  d.columns = std::max(1, int(columns));
  d.rows = std::max(1, int(rows));
}

extern "C" {

jlong JNI(GobanDimensions, newLongGobanDimensions)(JNIEnv*, jclass)
{
  return jptr(new GobanDimensions());
}

void JNI(GobanDimensions, deleteLongGobanDimensions)(JNIEnv*, jclass, jlong obj)
{
  delete ptr<GobanDimensions>(obj);
}

jint JNI(GobanDimensions, getCellWidth)(JNIEnv* env, jobject obj)
{
  return dims(env, obj).cell;
}

// The largest cell whose board fits the bounds; the label size is half a cell, at most 14 dp.
void JNI(GobanDimensions, initForTotalView)(JNIEnv* env, jobject obj, jobject targetBounds, jint columns,
                                             jint rows, jfloat dpi, jboolean, jboolean labels, jboolean)
{
  GobanDimensions* d = self<GobanDimensions>(env, obj);
  if (!d)
    return;
  int b[4];
  getRect(env, targetBounds, b);
  int w = b[2] - b[0], h = b[3] - b[1], maxLabel = std::max(1, 14 * dpiOf(dpi) / 160);
  setBoard(*d, columns, rows);
  for (d->cell = std::max(2, std::max(w, h) / std::min(d->columns, d->rows));; d->cell--)
  {
    d->labelSize = std::max(1, std::min(d->cell / 2, maxLabel));
    d->line = std::max(1, std::min((dpiOf(dpi) + 100) / 200, d->cell / 12));
    if ((d->width(labels) <= w && d->height(labels) <= h) || d->cell == 2)
      break;
  }
  d->place(b[0] + (w - d->width(labels)) / 2, b[1] + (h - d->height(labels)) / 2, labels);
}

// A cell of at least 48 dp and 1.5 total cells, grown until the board covers the bounds (scrolling
// starts at 0, 0). Labels are drawn 12 and 17 px inside the visible edge, so they stay small.
void JNI(GobanDimensions, initForFullSize)(JNIEnv* env, jobject obj, jobject targetBounds, jint columns,
                                            jint rows, jfloat dpi, jboolean labels, jobject sourceDimensions)
{
  GobanDimensions* d = self<GobanDimensions>(env, obj);
  if (!d)
    return;
  int b[4];
  getRect(env, targetBounds, b);
  setBoard(*d, columns, rows);
  d->labelSize = std::clamp(14 * dpiOf(dpi) / 160, 1, 20);
  d->line = std::max(1, (dpiOf(dpi) + 100) / 200);
  d->cell = std::max(48 * dpiOf(dpi) / 160, dims(env, sourceDimensions).cell * 3 / 2);
  while (d->width(labels) < b[2] - b[0] || d->height(labels) < b[3] - b[1])
    d->cell++;
  d->place(b[0], b[1], labels);
}

jfloat JNI(GobanDimensions, getOpacityForLine)(JNIEnv*, jobject, jboolean edge)
{
  return edge ? 0.9f : 0.6f;
}

void JNI(GobanDimensions, getRectForVerticalLine)(JNIEnv* env, jobject obj, jint column, jobject rect)
{
  const GobanDimensions& d = dims(env, obj);
  setRect(env, rect, d.xOf(column), d.y0, d.xOf(column) + d.line, d.yOf(0) + d.line);
}

void JNI(GobanDimensions, getRectForHorizontalLine)(JNIEnv* env, jobject obj, jint row, jobject rect)
{
  const GobanDimensions& d = dims(env, obj);
  setRect(env, rect, d.x0, d.yOf(row), d.xOf(d.columns - 1) + d.line, d.yOf(row) + d.line);
}

void JNI(GobanDimensions, getRectForStone)(JNIEnv* env, jobject obj, jobject position, jobject rect)
{
  const GobanDimensions& d = dims(env, obj);
  setBox(env, rect, d, position, d.cell * 19 / 20);
}

void JNI(GobanDimensions, getRectForDameMark)(JNIEnv* env, jobject obj, jobject position, jobject rect)
{
  const GobanDimensions& d = dims(env, obj);
  setBox(env, rect, d, position, d.cell / 3);
}

void JNI(GobanDimensions, getRectForShadow)(JNIEnv* env, jobject obj, jobject position, jobject rect)
{
  const GobanDimensions& d = dims(env, obj);
  setBox(env, rect, d, position, d.cell * 19 / 20, d.cell / 16, d.cell / 10);
}

void JNI(GobanDimensions, getRectForStar)(JNIEnv* env, jobject obj, jobject position, jobject rect)
{
  const GobanDimensions& d = dims(env, obj);
  setBox(env, rect, d, position, std::max(3, d.cell / 5));
}

void JNI(GobanDimensions, getRectForLastPlayedDot)(JNIEnv* env, jobject obj, jobject position, jobject rect)
{
  const GobanDimensions& d = dims(env, obj);
  setBox(env, rect, d, position, d.cell / 2);
}

void JNI(GobanDimensions, getRectForVariationDot)(JNIEnv* env, jobject obj, jobject position, jobject rect)
{
  const GobanDimensions& d = dims(env, obj);
  setBox(env, rect, d, position, std::max(3, d.cell / 4));
}

void JNI(GobanDimensions, getRectForTerritory)(JNIEnv* env, jobject obj, jobject position, jobject rect)
{
  const GobanDimensions& d = dims(env, obj);
  setBox(env, rect, d, position, std::max(3, d.cell / 3));
}

void JNI(GobanDimensions, getTotalRect)(JNIEnv* env, jobject obj, jobject rect)
{
  const GobanDimensions& d = dims(env, obj);
  setRect(env, rect, d.left, d.top, d.right, d.bottom);
}

void JNI(GobanDimensions, getCenterOfStone)(JNIEnv* env, jobject obj, jobject position, jobject point)
{
  const GobanDimensions& d = dims(env, obj);
  Position p = getPosition(env, position);
  setPoint(env, point, d.xOf(p.column) + d.line / 2, d.yOf(p.row) + d.line / 2);
}

jfloat JNI(GobanDimensions, getFloatColumnOfPoint)(JNIEnv* env, jobject obj, jobject point)
{
  const GobanDimensions& d = dims(env, obj);
  int x, y;
  getPoint(env, point, x, y);
  return d.columnOf(x);
}

jfloat JNI(GobanDimensions, getFloatRowOfPoint)(JNIEnv* env, jobject obj, jobject point)
{
  const GobanDimensions& d = dims(env, obj);
  int x, y;
  getPoint(env, point, x, y);
  return d.rowOf(y);
}

// Callers pass (column, row) (notes §15.10). roundToInt rounds the pixel, else it is truncated.
void JNI(GobanDimensions, getPointOfFloatPosition)(JNIEnv* env, jobject obj, jfloat column, jfloat row,
                                                    jboolean roundToInt, jobject point)
{
  const GobanDimensions& d = dims(env, obj);
  float x = d.x0 + d.line / 2 + column * d.cell, y = d.y0 + d.line / 2 + (d.rows - 1 - row) * d.cell;
  if (roundToInt)
    setPoint(env, point, int(std::lround(x)), int(std::lround(y)));
  else
    setPoint(env, point, int(x), int(y));
}

void JNI(GobanDimensions, getPositionOfPoint)(JNIEnv* env, jobject obj, jobject point, jobject position)
{
  const GobanDimensions& d = dims(env, obj);
  int x, y;
  getPoint(env, point, x, y);
  Position p;
  p.column = std::clamp(int(std::lround(d.columnOf(x))), 0, d.columns - 1);
  p.row = std::clamp(int(std::lround(d.rowOf(y))), 0, d.rows - 1);
  setPosition(env, position, p);
}

jint JNI(GobanDimensions, getLabelSize)(JNIEnv* env, jobject obj)
{
  return dims(env, obj).labelSize;
}

jint JNI(GobanDimensions, getDameLineWidth)(JNIEnv* env, jobject obj)
{
  return std::max(1, dims(env, obj).cell / 16);
}

// The centre of a column label and the baseline of a row label; GameView picks the other axis.
jint JNI(GobanDimensions, getXForColumnLabel)(JNIEnv* env, jobject obj, jint column)
{
  const GobanDimensions& d = dims(env, obj);
  return d.xOf(column) + d.line / 2;
}

jint JNI(GobanDimensions, getYForRowLabel)(JNIEnv* env, jobject obj, jint row)
{
  const GobanDimensions& d = dims(env, obj);
  return d.yOf(row) + d.line / 2 + d.labelSize * 3 / 8;
}

}
