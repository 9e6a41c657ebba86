/*
 * Supplies GCC flags for all three variants. Generic makes Linux static libraries
 * position-independent and links pthread into Linux test executables. Debug disables optimization
 * and enables debug info, while Release optimizes, drops debug info and enables link-time
 * optimization. Each configurator checks for the tasks it touches, since a binary may lack a
 * compile or link task.
 */
package sybelix.gradle.cppbuildtuner;

import java.util.Collection;

import org.gradle.api.Action;
import org.gradle.nativeplatform.toolchain.internal.gcc.GccToolChain;

public class TunerGcc extends AbstractTuner {

    @Override
    protected boolean isApplicableBinary(CppBinaryContainer container) {
        return container.getToolChain() instanceof GccToolChain;
    }

    @Override
    protected Collection<CppBinaryContainer.BuildVariant> getSupportedBuildVariants() {
        return AllBuildVariants;
    }

    @Override
    protected Action<CppBinaryContainer> getConfigurator(CppBinaryContainer.BuildVariant variant) {

        // Returns one lambda per variant; the default branch yields null, which AbstractTuner
        // replaces with a no-op and does not cache.
        switch (variant) {
            case Generic:
                return (container) -> {
                    // Position-independent code lets objects in a Linux static library later be
                    // linked into a shared library.
                    if ((container.getType() == CppBinaryContainer.Type.LibraryStatic) &&
                            container.getTargetMachine().getOperatingSystemFamily().isLinux()) {
                        if (container.hasCompileTask()) {
                            container.getCompileTask().setPositionIndependentCode(true);
                        }
                    }

                    // Link pthread into test executables on Linux
                    if (container.isTestExecutable() && container.hasLinkTask() && container.getTargetMachine().getOperatingSystemFamily().isLinux()) {
                        container.getLinkTask().getLinkerArgs().add("-lpthread");
                    }

                };
            case Debug:
                return (container) -> {
                    if (container.hasCompileTask()) {
                        container.getCompileTask().setOptimized(false);
                        container.getCompileTask().setDebuggable(true);
                        container.getCompileTask().getCompilerArgs().add("-O0");
                    }
                    if (container.hasLinkTask()) {
                        container.getLinkTask().getDebuggable().set(true);
                    }
                };
            case Release:
                return (container) -> {
                    if (container.hasCompileTask()) {
                        container.getCompileTask().setOptimized(true);
                        container.getCompileTask().setDebuggable(false);
                        container.getCompileTask().getCompilerArgs().add("-g0");
                        // -flto is added to compilation only when this binary is also linked here,
                        // so archives built without a link task keep ordinary object code. The
                        // linker gets the same flag below.
                        if (container.hasLinkTask()) {
                            container.getCompileTask().getCompilerArgs().add(GccLto);
                        }
                    }
                    if (container.hasLinkTask()) {
                        container.getLinkTask().getDebuggable().set(true);
                        container.getLinkTask().getDebuggable().set(false);
                        container.getLinkTask().getLinkerArgs().add(GccLto);
                    }
                };
            default:
                return null;
        }
    }

    private final static String GccLto = "-flto";
}
