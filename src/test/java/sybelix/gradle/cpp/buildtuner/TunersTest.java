/*
 * Tests what the plugin's tuners add to compiler and linker arguments in real Gradle builds. Each
 * test starts from application(), adds sources or buildTuner settings, runs Gradle tasks, then
 * checks the program's output or the per-task argument lists that GradleBuild.options reads back.
 */
package sybelix.gradle.cpp.buildtuner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TunersTest {

	@Test
	void genericTunerDefinesTestMacroForTestExecutablesOnly(@TempDir final Path dir) throws Exception {
		// The test program returns 1 unless GRADLE_TEST_BUILD equals 1, so a passing test task
		// shows the macro reached the test compile; the next lines check it stays out of the main
		// compile and that no pthread library is linked without gtest.
		final GradleBuild build = application(dir, "id 'cpp-unit-test'").file("src/test/cpp/test.cpp",
				"#include <cstdio>\nint main() {\n#if GRADLE_TEST_BUILD == 1\n\tstd::puts(\"test build\");\n\treturn 0;\n"
						+ "#else\n\treturn 1;\n#endif\n}\n");
		assertTrue(build.gradle("test").contains("test build"));
		assertFalse(build.options("compileDebugCpp").contains("-DGRADLE_TEST_BUILD=1"));
		assertFalse(build.options("linkTest").contains("-lpthread"));
	}

	@Test
	void gccTunerDefaults(@TempDir final Path dir) throws Exception {
		// Adds an argument of the project's own to every executable link and includes a subproject
		// 'lib' built only as a static library.
		final GradleBuild build = application(dir, "",
				"tasks.withType(LinkExecutable).configureEach { linkerArgs.add('-static-libgcc') }")
				.file("settings.gradle", "include 'lib'")
				.buildFile("lib/build.gradle", "id 'cpp-library'", "library { linkage = [Linkage.STATIC] }")
				.file("lib/src/main/cpp/lib.cpp", "int value() { return 1; }\n");
		build.gradle("linkDebug", "linkRelease", ":lib:assemble");
		assertTrue(build.options("compileDebugCpp").contains("-O0"));
		assertTrue(build.options("compileReleaseCpp").containsAll(List.of("-g0", "-flto")));
		assertTrue(build.options("linkRelease").containsAll(List.of("-flto", "-s", "-Wl,-rpath=.")));
		assertTrue(build.options("linkDebug").contains("-Wl,-rpath=."));
		// A GradleBuild rooted at the subproject folder reads that project's own options, showing
		// position-independent code is requested even for a static library.
		assertTrue(new GradleBuild(dir.resolve("lib")).options("compileDebugCpp").contains("-fPIC"));
	}

	@Test
	void gccTunerSettingsTurnOffWhatTheyName(@TempDir final Path dir) throws Exception {
		final GradleBuild build = application(dir, "", "buildTuner {\n\tlto = false\n\tstrip = false\n\trpath = false\n}");
		build.gradle("linkRelease");
		assertFalse(build.options("compileReleaseCpp").contains("-flto"));
		final List<String> link = build.options("linkRelease");
		// One assertion covers all three flags and prints the whole link list if any remains.
		assertFalse(link.contains("-flto") || link.contains("-s") || link.contains("-Wl,-rpath=."), link.toString());
	}

	@Test
	void librariesAndTheirDirectoriesReachTheLink(@TempDir final Path dir) throws Exception {
		// The expected list below holds only the common and linux directories, and turns both
		// 'libone.a' and '-ltwo.so' into -l names after -Wl,--start-group; empty entries and
		// windows lists leave nothing.
		final GradleBuild build = application(dir, "",
				"buildTuner {\n\tlibDirs {\n\t\tcommon = ['common', '']\n\t\tlinux = ['linux']\n\t\twindows = ['windows']\n\t}\n"
						+ "\tlibraries {\n\t\tcommon = ['libone.a']\n\t\tlinux = ['-ltwo.so', '']\n\t\twindows = ['three.lib']\n\t}\n}")
				.file("src/main/cpp/main.cpp", "#include <cstdio>\nextern \"C\" int one();\nextern \"C\" int two();\n"
						+ "int main() {\n\tstd::printf(\"sum=%d\\n\", one() + two());\n\treturn 0;\n}\n")
				.file("common/one.c", "int one(void) { return 1; }\n")
				.file("linux/two.c", "int two(void) { return 2; }\n");
		// Replacing the slash with '/lib' turns 'common/one' into the archive stem
		// 'common/libone', giving common/libone.a and linux/libtwo.a.
		for (String name : new String[] { "common/one", "linux/two" }) {
			build.exec("gcc", "-c", name + ".c", "-o", name + ".o");
			build.exec("ar", "rcs", name.replace("/", "/lib") + ".a", name + ".o");
		}
		assertTrue(build.gradle("runDebug").contains("sum=3"));
		final List<String> link = build.options("linkDebug");
		// Everything after the rpath flag is taken as what the settings added.
		final List<String> added = link.subList(link.indexOf("-Wl,-rpath=.") + 1, link.size());
		assertEquals(List.of("-L" + dir.resolve("common"), "-L" + dir.resolve("linux"), "-Wl,--start-group", "-lone",
				"-ltwo"), added);
	}

	@Test
	void gtestDependencyLinksAndRunsTests(@TempDir final Path dir) throws Exception {
		// With gtest set, the test source can include gtest/gtest.h; the run must report one
		// passing test and the test link must carry -lpthread.
		final GradleBuild build = application(dir, "id 'cpp-unit-test'", "buildTuner { gtest = '" + GtestVersion + "' }")
				.file("src/main/cpp/main.cpp", "int twice(const int value) { return 2 * value; }\nint main() { return 0; }\n")
				.file("src/test/cpp/test.cpp",
						"#include <gtest/gtest.h>\nint twice(int value);\nTEST(Twice, Doubles) { EXPECT_EQ(6, twice(3)); }\n");
		assertTrue(build.gradle("test").contains("[  PASSED  ] 1 test."));
		assertTrue(build.options("linkTest").contains("-lpthread"));
	}

	/**
	 * The plugins string is appended after "id 'cpp-application'; ", so an empty string adds no
	 * plugin.
	 */
	private static GradleBuild application(final Path dir, final String plugins, final String... lines)
			throws Exception {
		return new GradleBuild(dir).buildFile("build.gradle", "id 'cpp-application'; " + plugins, lines)
				.file("src/main/cpp/main.cpp", "int main() { return 0; }\n");
	}

	/** The version of Debian's googletest, which the stand-in gtest repository (stubs/gtest) publishes. */
	private static final String GtestVersion = "1.12.1";
}
