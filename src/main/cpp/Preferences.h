// The settings of Preferences.java, for the other native files. Strings are UTF-8.
#pragma once

#include "tetsuki.h"

namespace Preferences
{
std::string serverAddress();
int port();
std::string loginID();
std::string password();
int encoding();          // 0 SJIS, 1 ISO-8859-1, 2 ISO-8859-2, 3 UTF-8
int status();            // 0 refusing, 1 accepting, 2 looking
std::string infoText();  // decoded
bool japaneseUser();

// Friends are kept in the preferences file; call save() to write them.
const std::vector<std::string>& friends();
void addFriend(const std::string& id);
void removeFriend(const std::string& id);

// Size and time settings only: one slot per nmatch flag, and one for seeks.
void getDefaultGameSettings(GameSettings* settings, bool nmatch);
void setDefaultGameSettings(const GameSettings* settings, bool nmatch);
void getDefaultSeekSettings(GameSettings* settings);  // also marks it incomplete

void save();
}
