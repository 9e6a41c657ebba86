/*
 * Wires the tuners into Gradle. Once the library, unit-test or application plugin is applied, it
 * creates the buildTuner extension and hands every C++ binary of that component to the action from
 * TunersManager. For applications it also adds run tasks as each binary is finalized. Each run
 * task is tied to the matching assemble task and points at the installed executable.
 */
package sybelix.gradle.cpp.buildtuner;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.plugins.PluginManager;
import org.gradle.api.tasks.Exec;
import org.gradle.language.cpp.CppApplication;
import org.gradle.language.cpp.CppBinary;
import org.gradle.language.cpp.CppComponent;
import org.gradle.language.cpp.CppLibrary;
import org.gradle.nativeplatform.test.cpp.CppTestSuite;

public class PluginImpl implements Plugin<Project> {

	public void apply(Project project) {
		PluginManager pluginManager = project.getPluginManager();
		// for C++ application
		pluginManager.withPlugin(CppApplication, it -> {
			project.getExtensions().getByType(components.get(CppApplication))//
					.getBinaries().whenElementFinalized(binary -> configureApplication(project, binary));
		});
		// Configure presented C++ project types
		components.forEach((key, value) -> pluginManager.withPlugin(key, it -> {
			// Several of the mapped plugins can be applied to one project, but the extension name
			// can be registered only once, hence the lookup first.
			if (project.getExtensions().findByType(ConfigExtension.class) == null) {
				project.getExtensions().create(ConfigurationName, ConfigExtension.class);
			}
			project.getExtensions().getByType(value)//
					.getBinaries().configureEach(TunersManager.getInstance(project));
		}));
	}

	private void configureApplication(final Project project, final CppBinary binary) {
		if (binary.isOptimized()) {
			createRunTask(project, binary, ReleaseSuffix, InstallRelease);
		} else {
			// A debug binary gets both runDebug and a plain run task, the latter depending on
			// assemble.
			createRunTask(project, binary, DebugSuffix, InstallDebug);
			createRunTask(project, binary, DefaultSuffix, InstallDebug);
		}
	}

	private void createRunTask(final Project project, final CppBinary binary, final String taskNameSuffix,
			final String installPath) {
		final Task assembleTask = project.getTasks().findByName(TaskAssemble + taskNameSuffix);
		// Nothing is created when the assemble task is missing or a run task of that name already
		// exists, so a repeated call adds no second task.
		if (assembleTask != null) {
			if (project.getTasks().findByName(TaskRun + taskNameSuffix) == null) {
				// For a project "demo" built in release, the path is the build directory followed
				// by install, main, release and demo, with ".bat" appended when targeting Windows.
				final Exec taskExec = project.getTasks().create(TaskRun + taskNameSuffix, TaskRun.class,
						project.getBuildDir() + File.separator + InstallPath + File.separator + installPath
								+ File.separator + project.getName()
								+ (binary.getTargetMachine().getOperatingSystemFamily().isWindows() ? BatSuffix : ""));
				taskExec.dependsOn(assembleTask);
			}
		}
	}

	private static final String ConfigurationName = "buildTuner";

	private static final String CppApplication = "cpp-application";

	private static final String TaskRun = "run";

	private static final String TaskAssemble = "assemble";

	private static final String DefaultSuffix = "";

	private static final String DebugSuffix = "Debug";

	private static final String ReleaseSuffix = "Release";

	private static final String InstallPath = "install" + File.separator + "main";

	private static final String InstallDebug = "debug";

	private static final String InstallRelease = "release";

	private static final String BatSuffix = ".bat";

	private static final Map<String, Class<? extends CppComponent>> components = new LinkedHashMap<String, Class<? extends CppComponent>>() {
		{
			put("cpp-library", CppLibrary.class);
			put("cpp-unit-test", CppTestSuite.class);
			put(CppApplication, CppApplication.class);
		}
	};
}
