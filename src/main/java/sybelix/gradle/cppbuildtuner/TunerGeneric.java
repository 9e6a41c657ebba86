/*
 * Compiler-independent tuner that applies to every binary and supports only the Generic variant.
 * Its configurator defines GRADLE_TEST_BUILD as 1 when compiling test executables, so sources can
 * tell test builds apart.
 */
package sybelix.gradle.cppbuildtuner;

import java.util.ArrayList;
import java.util.Collection;

import org.gradle.api.Action;

public class TunerGeneric extends AbstractTuner {

    @Override
    protected boolean isApplicableBinary(CppBinaryContainer container) {
        return true;
    }

    @Override
    protected Collection<CppBinaryContainer.BuildVariant> getSupportedBuildVariants() {
        return SupportedBuildVariants;
    }

    @Override
    protected Action<CppBinaryContainer> getConfigurator(CppBinaryContainer.BuildVariant variant) {
        if (variant == CppBinaryContainer.BuildVariant.Generic) {
            return (binary) -> {
                if (binary.isTestExecutable() && binary.hasCompileTask()) {
                    binary.getCompileTask().getMacros().put(DefineTestBuild, MacroOn);
                }
            };
        }
        else {
            // Debug and Release get null here, but they are never requested because
            // SupportedBuildVariants holds only Generic.
            return null;
        }
    }

    private static String DefineTestBuild = "GRADLE_TEST_BUILD";
    private static final Collection<CppBinaryContainer.BuildVariant> SupportedBuildVariants = new ArrayList<CppBinaryContainer.BuildVariant>() {
        {
            add(CppBinaryContainer.BuildVariant.Generic);
        }};
}
