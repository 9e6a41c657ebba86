/*
 * Tunes binaries built with the Clang tool chain by reusing the GCC tuner's supported variants and
 * configurators, so both compilers receive the same flags.
 */
package sybelix.gradle.cppbuildtuner;

import java.util.Collection;

import org.gradle.api.Action;
import org.gradle.nativeplatform.toolchain.internal.clang.ClangToolChain;

public class TunerClang extends AbstractTuner {

    @Override
    protected boolean isApplicableBinary(CppBinaryContainer container) {
        return container.getToolChain() instanceof ClangToolChain;
    }

    @Override
    protected Collection<CppBinaryContainer.BuildVariant> getSupportedBuildVariants() {
        return gccTuner.getSupportedBuildVariants();
    }

    @Override
    protected Action<CppBinaryContainer> getConfigurator(CppBinaryContainer.BuildVariant variant) {
        return gccTuner.getConfigurator(variant);
    }

    /**
     * Used only as a source of configurators; its own applicability check and cache are not
     * consulted, so caching happens in this tuner's map.
     */
    private final AbstractTuner gccTuner = new TunerGcc();
}
