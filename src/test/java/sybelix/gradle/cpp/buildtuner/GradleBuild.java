package sybelix.gradle.cpp.buildtuner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A small C++ project in a folder, built by real Gradle (stubs/gradle) with the plugin from target/classes.
 */
final class GradleBuild {

	GradleBuild(final Path dir) {
		this.dir = dir;
	}

	/** Writes build.gradle: the plugins given, this plugin applied, then the lines given. */
	GradleBuild buildFile(final String path, final String plugins, final String... lines) throws IOException {
		// Backslashes become slashes so a Windows path is not read as escape sequences inside the
		// Groovy string in files('...'). The path is resolved against the JVM's working directory,
		// not dir.
		return file(path, "buildscript { dependencies { classpath files('"
				+ Paths.get("target", "classes").toAbsolutePath().toString().replace('\\', '/') + "') } }\n"
				+ "plugins { " + plugins + " }\napply plugin: 'sybelix.cpp.buildtuner'\n" + String.join("\n", lines));
	}

	GradleBuild file(final String path, final String text) throws IOException {
		final Path file = dir.resolve(path);
		Files.createDirectories(file.getParent());
		// The default options create or truncate, so a later call replaces a file written earlier,
		// as the tests do with main.cpp.
		Files.write(file, text.getBytes(StandardCharsets.UTF_8));
		return this;
	}

	/** Runs the command in the project folder, fails unless it succeeds, and returns what it printed. */
	String exec(final String... command) throws IOException, InterruptedException {
		// Stderr is merged into stdout, so one read captures the whole log and an unread error
		// pipe cannot fill and stall the process.
		final Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		// Reading to the end comes before waitFor; waiting first could hang once the process fills
		// the pipe buffer.
		final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Passing the output as the message makes a failed build show its log.
		assertEquals(0, process.waitFor(), output);
		return output;
	}

	String gradle(final String... args) throws IOException, InterruptedException {
		final List<String> command = new ArrayList<>();
		// This path is absolute because exec runs in dir, where a relative path would not resolve.
		command.add(Paths.get("stubs", "gradle").toAbsolutePath().toString());
		command.addAll(Arrays.asList(args));
		return exec(command.toArray(new String[0]));
	}

	/** The arguments that Gradle gave the compiler or the linker in the task given ("compileDebugCpp"). */
	List<String> options(final String task) throws IOException {
		return Files.readAllLines(dir.resolve(Paths.get("build", "tmp", task, "options.txt")));
	}

	private final Path dir;
}
