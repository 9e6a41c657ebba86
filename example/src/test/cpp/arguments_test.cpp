#include <gtest/gtest.h>

#include "arguments.h"

TEST(JoinArguments, SkipsProgramName) {
	const char* const argv[] = { "example" };
	EXPECT_EQ("", joinArguments(1, argv));
}

TEST(JoinArguments, SeparatesWithSpaces) {
	const char* const argv[] = { "example", "one", "two" };
	EXPECT_EQ("one two", joinArguments(3, argv));
}
