/*
 * Base for compiler-specific tuners. execute first checks whether a binary applies. If it does, it
 * runs the Generic configurator and then the configurator for the binary's own variant, each only
 * if the subclass lists that variant as supported. Configurators are built lazily by the subclass
 * and cached per tuner instance in a map keyed by variant.
 */
package sybelix.gradle.cppbuildtuner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.gradle.api.Action;

public abstract class AbstractTuner implements Action<CppBinaryContainer> {

    @Override
    public void execute(CppBinaryContainer container) {
        if (isApplicableBinary(container)) {
            // Generic always runs before the specific variant. CppBinaryContainer only yields
            // Debug or Release, so an optimized binary gets Generic then Release and never Generic
            // twice.
            processBuildVariant(CppBinaryContainer.BuildVariant.Generic, container);
            processBuildVariant(container.getVariant(), container);
        }
    }

    protected abstract boolean isApplicableBinary(CppBinaryContainer container);

    protected abstract Collection<CppBinaryContainer.BuildVariant> getSupportedBuildVariants();

    protected abstract Action<CppBinaryContainer> getConfigurator(CppBinaryContainer.BuildVariant variant);

    protected static final String MacroOn = "1";
    protected static final Collection<CppBinaryContainer.BuildVariant> AllBuildVariants = new ArrayList<CppBinaryContainer.BuildVariant>() {{
        add(CppBinaryContainer.BuildVariant.Generic);
        add(CppBinaryContainer.BuildVariant.Release);
        add(CppBinaryContainer.BuildVariant.Debug);
    }};

    private void processBuildVariant(CppBinaryContainer.BuildVariant variant, CppBinaryContainer container) {
        if (getSupportedBuildVariants().contains(variant)) {
            getCachedConfigurator(variant).execute(container);
        }
    }

    /**
     * A null from getConfigurator is not cached, so it is requested again on each call and the
     * no-op DefaultConfigurator is returned in its place.
     */
    private Action<CppBinaryContainer> getCachedConfigurator(CppBinaryContainer.BuildVariant variant) {
        Action<CppBinaryContainer> configurator = configurators.get(variant);
        if (configurator == null) {
            configurator = getConfigurator(variant);

            if (configurator == null) {
                return DefaultConfigurator;
            }
            else {
                configurators.put(variant, configurator);
            }
        }
        return configurator;
    }

    private final static Action<CppBinaryContainer> DefaultConfigurator = (c) -> {};
    private final Map<CppBinaryContainer.BuildVariant, Action<CppBinaryContainer>> configurators = new HashMap<>();
}
