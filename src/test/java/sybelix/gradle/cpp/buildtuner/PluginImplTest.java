/*
 * Builds and runs a small C++ application with the plugin applied and an empty buildTuner block,
 * checking the run, runDebug and runRelease tasks it adds; the program prints whether it was
 * compiled optimized, then its arguments.
 */
package sybelix.gradle.cpp.buildtuner;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginImplTest {

	@Test
	void appliedToApplicationAddsExtensionAndRunTasks(@TempDir final Path dir) throws Exception {
		final String output = new GradleBuild(dir).buildFile("build.gradle", "id 'cpp-application'", "buildTuner { }")
				.file("settings.gradle", "rootProject.name = 'app'")
				.file("src/main/cpp/main.cpp", "#include <iostream>\n" //
						+ "int main(int argc, char* argv[]) {\n" //
						+ "#ifdef __OPTIMIZE__\n\tstd::cout << \"release:\";\n#else\n\tstd::cout << \"debug:\";\n#endif\n"
						+ "\tfor (int i = 1; i < argc; i++) std::cout << ' ' << argv[i];\n" //
						+ "\tstd::cout << std::endl;\n\treturn 0;\n}\n")
				.gradle("run", "runDebug", "--args=a b", "runRelease");
		assertTrue(output.contains("> Task :run\ndebug:\n"), output);
		// The --args option follows runDebug on the command line, so only that task receives 'a'
		// and 'b'; run and runRelease print none.
		assertTrue(output.contains("> Task :runDebug\ndebug: a b\n"), output);
		assertTrue(output.contains("> Task :runRelease\nrelease:\n"), output);
	}
}
