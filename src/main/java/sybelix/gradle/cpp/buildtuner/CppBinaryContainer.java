/*
 * Wraps one C++ binary together with its project and buildTuner settings. At construction it
 * resolves the binary's kind, its Debug or Release variant, whether it is a test, and its compile,
 * link and static-archive tasks. The add* methods do nothing when the matching task is absent, so
 * one configurator can serve every binary kind. A flag is skipped when its name is already
 * present, with names compared after one leading dash or slash is removed.
 */
package sybelix.gradle.cpp.buildtuner;

import java.util.List;
import java.util.function.Consumer;

import org.gradle.api.Project;
import org.gradle.language.cpp.CppBinary;
import org.gradle.language.cpp.CppSharedLibrary;
import org.gradle.language.cpp.CppStaticLibrary;
import org.gradle.language.cpp.tasks.CppCompile;
import org.gradle.language.nativeplatform.ComponentWithExecutable;
import org.gradle.language.nativeplatform.ComponentWithSharedLibrary;
import org.gradle.nativeplatform.TargetMachine;
import org.gradle.nativeplatform.tasks.AbstractLinkTask;
import org.gradle.nativeplatform.tasks.CreateStaticLibrary;
import org.gradle.nativeplatform.test.cpp.internal.DefaultCppTestExecutable;
import org.gradle.nativeplatform.toolchain.NativeToolChain;

public class CppBinaryContainer {

	public enum Type {
		Unknown, LibraryShared, LibraryStatic, Executable
	}

	public enum BuildVariant {
		Generic, Debug, Release
	}

	public Project getProject() {
		return project;
	}

	public CppBinary getBinary() {
		return binary;
	}

	public ConfigExtension getConfig() {
		return config;
	}

	public TargetMachine getTargetMachine() {
		return binary.getTargetMachine();
	}

	public String getName() {
		return binary.getName();
	}

	public NativeToolChain getToolChain() {
		return binary.getToolChain();
	}

	public Type getType() {
		return type;
	}

	public BuildVariant getVariant() {
		return variant;
	}

	public boolean isTestExecutable() {
		return isTestExecutable;
	}

	public CppCompile getCompileTask() {
		return compileTask;
	}

	public boolean hasCompileTask() {
		return compileTask != null;
	}

	public AbstractLinkTask getLinkTask() {
		return linkTask;
	}

	public boolean hasLinkTask() {
		return linkTask != null;
	}

	public CreateStaticLibrary getCreateTask() {
		return createTask;
	}

	public boolean hasCreateTask() {
		return createTask != null;
	}

	/**
	 * Without a compile task the macro is dropped silently; the one-argument form passes null as
	 * the value.
	 */
	public void addMacro(final String name, final String value) {
		if (hasCompileTask()) {
			compileTask.getMacros().put(name, value);
		}
	}

	public void addMacro(final String name) {
		addMacro(name, null);
	}

	public void addCompileArgs(final String... args) {
		if (hasCompileTask()) {
			addArgs(compileTask.getCompilerArgs().get(), value -> {
				compileTask.getCompilerArgs().add(value);
			}, args);
		}
	}

	public void addLinkArgs(final String... args) {
		if (hasLinkTask()) {
			addArgs(linkTask.getLinkerArgs().get(), value -> {
				linkTask.getLinkerArgs().add(value);
			}, args);
		}
	}

	public void addStaticLibArgs(final String... args) {
		if (hasCreateTask()) {
			addArgs(createTask.getStaticLibArgs().get(), value -> {
				createTask.getStaticLibArgs().add(value);
			}, args);
		}
	}

	public CppBinaryContainer(final Project project, final CppBinary binary, final ConfigExtension config) {
		this.project = project;
		this.binary = binary;
		this.config = config;
		type = detectBinaryType(binary);
		// Only Release or Debug is ever assigned here; Generic exists only for the tuners' shared
		// pass.
		variant = binary.isOptimized() ? BuildVariant.Release : BuildVariant.Debug;
		isTestExecutable = binary instanceof DefaultCppTestExecutable;
		compileTask = binary.getCompileTask().getOrNull();
		linkTask = extractLinkTask(binary);
		// Only static libraries have an archive task, while link tasks are found only for
		// executables and shared libraries.
		createTask = binary instanceof CppStaticLibrary ? ((CppStaticLibrary) binary).getCreateTask().getOrNull()
				: null;
	}

	private Type detectBinaryType(final CppBinary binary) {
		// Executables are checked first, so a test executable reports Executable.
		if (binary instanceof ComponentWithExecutable) {
			return Type.Executable;
		} else if (binary instanceof CppSharedLibrary) {
			return Type.LibraryShared;
		} else if (binary instanceof CppStaticLibrary) {
			return Type.LibraryStatic;
		} else {
			return Type.Unknown;
		}
	}

	private AbstractLinkTask extractLinkTask(final CppBinary binary) {
		if (binary instanceof ComponentWithExecutable) {
			return ((ComponentWithExecutable) binary).getLinkTask().getOrNull();
		} else if (binary instanceof ComponentWithSharedLibrary) {
			return ((ComponentWithSharedLibrary) binary).getLinkTask().getOrNull();
		} else {
			return null;
		}
	}

	private void addArgs(final List<String> existingArgs, final Consumer<String> consumer, final String... args) {
		for (String arg : args) {
			addArg(arg, existingArgs, consumer);
		}
	}

	/**
	 * With "-flto=auto" already present, "-flto" gives token "flto", which matches "flto=auto" by
	 * the "=" rule and is skipped. "-O0" next to "-O2" is still added, since "O0" and "O2" differ.
	 * The argument is added as written, not as its token.
	 */
	private void addArg(final String arg, final List<String> existingArgs, final Consumer<String> consumer) {
		final String token = trimArg(arg);
		if (existingArgs.stream().map(CppBinaryContainer::trimArg)
				.filter(it -> it.equals(token) || it.startsWith(token + "=") || it.startsWith(token + ":")).count() == 0) {
			consumer.accept(arg);
		}
	}

	private static String trimArg(final String arg) {
		String token = arg.trim();
		// Only the first matching prefix is cut, once, so "--foo" becomes "-foo", and "/MD" and
		// "-MD" compare equal.
		for (String prefix : ArgPrefixes) {
			if (token.startsWith(prefix)) {
				token = token.substring(prefix.length());
				break;
			}
		}
		return token;
	}

	private static final String[] ArgPrefixes = new String[] { "-", "/" };

	private final Project project;
	private final CppBinary binary;
	private final ConfigExtension config;
	private final Type type;
	private final BuildVariant variant;
	private final boolean isTestExecutable;
	private final CppCompile compileTask;
	private final AbstractLinkTask linkTask;
	private final CreateStaticLibrary createTask;
}
