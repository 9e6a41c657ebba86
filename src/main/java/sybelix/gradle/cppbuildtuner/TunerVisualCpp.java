/*
 * Supplies Visual C++ compiler, linker and librarian flags for binaries built with the Visual C++
 * tool chain. Generic enables standard C++ exception handling and, for test executables, a console
 * subsystem. Debug turns off optimization and adds runtime checks, the debug DLL runtime and
 * incremental linking. Release enables full optimization, whole-program optimization with
 * link-time code generation, unreferenced-code removal, identical-code folding and the release DLL
 * runtime. Flags are added only when the matching task exists.
 */
package sybelix.gradle.cppbuildtuner;

import java.util.Collection;

import org.gradle.api.Action;
import org.gradle.nativeplatform.toolchain.internal.msvcpp.VisualCppToolChain;

public class TunerVisualCpp extends AbstractTuner {

    @Override
    protected boolean isApplicableBinary(CppBinaryContainer container) {
        return container.getToolChain() instanceof VisualCppToolChain;
    }

    @Override
    protected Collection<CppBinaryContainer.BuildVariant> getSupportedBuildVariants() {
        return AllBuildVariants;
    }

    @Override
    protected Action<CppBinaryContainer> getConfigurator(CppBinaryContainer.BuildVariant variant) {
        switch (variant) {
            case Generic: {
                return (container) -> {
                    if (container.hasCompileTask()) {
                        // /EHsc reaches every binary's compilation whatever its variant, because
                        // Generic runs before Debug or Release.
                        container.getCompileTask().getCompilerArgs().add("/EHsc");
                    }
                    // Console subsystem for test executable
                    if (container.isTestExecutable() && container.hasLinkTask()) {
                        container.getLinkTask().getLinkerArgs().add("/SUBSYSTEM:CONSOLE");
                        container.getLinkTask().getLinkerArgs().add("/IGNORE:4099");
                    }
                };
            }
            case Debug:
                return (container) -> {
                    if (container.hasCompileTask()) {
                        container.getCompileTask().setOptimized(false);
                        container.getCompileTask().setDebuggable(true);
                        // _DEBUG with /MDd here, and NDEBUG with /MD in Release, keep the macro
                        // and the C runtime library in step, so code and linked runtime agree on
                        // debug or release mode.
                        container.getCompileTask().getMacros().put("_DEBUG", MacroOn);
                        container.getCompileTask().getCompilerArgs().add("/Od");
                        container.getCompileTask().getCompilerArgs().add("/Gm");
                        container.getCompileTask().getCompilerArgs().add("/RTC1");
                        container.getCompileTask().getCompilerArgs().add("/analyze-");
                        container.getCompileTask().getCompilerArgs().add("/MDd");
                    }
                    if (container.hasLinkTask()) {
                        container.getLinkTask().getDebuggable().set(true);
                        container.getLinkTask().getLinkerArgs().add(LinkOptionIncremental);
                    }
                };
            case Release:
                return (container) -> {
                    if (container.hasCompileTask()) {
                        container.getCompileTask().setOptimized(true);
                        container.getCompileTask().setDebuggable(false);
                        container.getCompileTask().getMacros().put("NDEBUG", MacroOn);
                        container.getCompileTask().getCompilerArgs().add("/Oi");
                        container.getCompileTask().getCompilerArgs().add("/Ox");
                        // /GL emits objects meant for whole-program optimization, so /LTCG is
                        // passed below to the linker and, for static libraries, to the librarian.
                        container.getCompileTask().getCompilerArgs().add("/GL");
                        container.getCompileTask().getCompilerArgs().add("/Gm-");
                        container.getCompileTask().getCompilerArgs().add("/GS");
                        container.getCompileTask().getCompilerArgs().add("/Gy");
                        container.getCompileTask().getCompilerArgs().add("/MD");
                    }
                    if (container.hasLinkTask()) {
                        container.getLinkTask().getDebuggable().set(false);
                        container.getLinkTask().getLinkerArgs().add("/RELEASE");
                        // Concatenation builds /INCREMENTAL:NO, /OPT:REF and /OPT:ICF from the
                        // shared option prefixes.
                        container.getLinkTask().getLinkerArgs().add(LinkOptionIncremental + ":NO");
                        container.getLinkTask().getLinkerArgs().add(LinkOptionOpt + ":REF");
                        container.getLinkTask().getLinkerArgs().add(LinkOptionOpt + ":ICF");
                        container.getLinkTask().getLinkerArgs().add(LinkOptionLtcg);
                    }
                    if (container.hasCreateTask()) {
                        // Static libraries carry a create task, and /LTCG reaches their archive
                        // step through it.
                        container.getCreateTask().getStaticLibArgs().add(LinkOptionLtcg);
                    }
                };
            default:
                return null;
        }
    }

    private final static String LinkOptionIncremental = "/INCREMENTAL";
    private final static String LinkOptionLtcg = "/LTCG";
    private final static String LinkOptionOpt = "/OPT";
    private final static String LinkOptionIgnore = "/IGNORE";
}
