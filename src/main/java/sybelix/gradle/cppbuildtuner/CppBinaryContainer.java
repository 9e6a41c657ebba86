/*
 * Wraps a Gradle C++ binary and captures, once at construction, its kind, its Debug or Release
 * variant, whether it is a test executable, and its compile, link and static-library create tasks.
 * Tuners read these values instead of querying the binary. Any task may be null, so callers check
 * the matching has method before using a getter.
 */
package sybelix.gradle.cppbuildtuner;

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
        Unknown,
        LibraryShared,
        LibraryStatic,
        Executable;
    }

    /**
     * Generic is never assigned to a binary; it marks settings that tuners apply to every variant.
     */
    public enum BuildVariant {
        Generic,
        Debug,
        Release;
    }

    public CppBinary getBinary() {
        return binary;
    }

    public TargetMachine getTargetMachine() { return binary.getTargetMachine(); }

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

    public CppBinaryContainer(CppBinary binary) {
        this.binary = binary;
        type = detectBinaryType(binary);
        // Only two variants come from the binary: optimized means Release, anything else Debug.
        variant = binary.isOptimized() ? BuildVariant.Release : BuildVariant.Debug;
        isTestExecutable = binary instanceof DefaultCppTestExecutable;
        // getOrNull yields null when the provider has no value, which is why hasCompileTask
        // exists; the same holds for the link and create tasks.
        compileTask = (CppCompile) binary.getCompileTask().getOrNull();
        linkTask = extractLinkTask(binary);
        // Only static libraries get a create task here; every other kind stores null.
        createTask = (binary instanceof CppStaticLibrary) ?
                (CreateStaticLibrary) ((CppStaticLibrary) binary).getCreateTask().getOrNull() : null;
    }

    private Type detectBinaryType(CppBinary binary) {
        // Checks run in this order, so a binary that is an executable component is classified as
        // Executable before any library check.
        if (binary instanceof ComponentWithExecutable) {
            return Type.Executable;
        }
        else if (binary instanceof CppSharedLibrary) {
            return Type.LibraryShared;
        }
        else if (binary instanceof CppStaticLibrary) {
            return Type.LibraryStatic;
        }
        else {
            return  Type.Unknown;
        }
    }

    private AbstractLinkTask extractLinkTask(CppBinary binary) {
        // Executables and shared libraries expose a link task; anything else gets null.
        if (binary instanceof ComponentWithExecutable) {
            return (AbstractLinkTask) ((ComponentWithExecutable) binary).getLinkTask().getOrNull();
        }
        else if (binary instanceof ComponentWithSharedLibrary) {
            return (AbstractLinkTask) ((ComponentWithSharedLibrary) binary).getLinkTask().getOrNull();
        }
        return null;
    }

    private final CppBinary binary;
    private final Type type;
    private final BuildVariant variant;
    private final boolean isTestExecutable;
    private final CppCompile compileTask;
    private final AbstractLinkTask linkTask;
    private final CreateStaticLibrary createTask;
}
