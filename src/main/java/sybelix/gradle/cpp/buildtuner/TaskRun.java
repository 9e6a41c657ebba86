/*
 * Runs a built executable, with --args replacing its arguments while the executable stays first.
 */
package sybelix.gradle.cpp.buildtuner;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.gradle.api.tasks.Exec;
import org.gradle.api.tasks.options.Option;

public class TaskRun extends Exec {

	@Option(option = "args", description = "Command line arguments passed to the application.")
	public void setArgs(String args) {
		final List<String> commandLine = new ArrayList<>();
		commandLine.add(executable);
		if (args != null) {
			// Splits on each single whitespace character without any quote handling; empty pieces
			// from repeated spaces are dropped, so "a  b" yields two arguments.
			for (String value : args.split("\\s")) {
				value = value.trim();
				if (!value.isEmpty()) {
					commandLine.add(value);
				}
			}
		}
		setCommandLine(commandLine);
	}

	@Inject
	public TaskRun(final String executable) {
		this.executable = executable;
		setCommandLine(executable);
	}

	private final String executable;
}
