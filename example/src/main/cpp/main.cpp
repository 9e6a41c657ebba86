#include <iostream>

#include "arguments.h"

std::string joinArguments(const int argc, const char* const argv[]) {
	std::string result;
	for (int i = 1; i < argc; i++) {
		if (i > 1) {
			result += ' ';
		}
		result += argv[i];
	}
	return result;
}

int main(int argc, char* argv[]) {
#ifdef __OPTIMIZE__
	std::cout << "release build, arguments: " << joinArguments(argc, argv) << std::endl;
#else
	std::cout << "debug build, arguments: " << joinArguments(argc, argv) << std::endl;
#endif
	return 0;
}
