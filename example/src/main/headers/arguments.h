#pragma once

#include <string>

// Joins the command line arguments that follow the program name, separated by spaces.
std::string joinArguments(int argc, const char* const argv[]);
