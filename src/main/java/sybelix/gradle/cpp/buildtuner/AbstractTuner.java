/*
 * Applies per-binary build settings in two passes, first for the Generic variant and then for the
 * binary's own variant. Each pass runs only when the subclass accepts the binary and lists that
 * variant as supported. Subclasses supply the applicability test, the supported variants and a
 * factory for configurators. Configurators are created lazily and cached per tuner instance.
 * Static helpers turn per-platform value lists into flag values for the target machine.
 */
package sybelix.gradle.cpp.buildtuner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.gradle.api.Action;
import org.gradle.nativeplatform.TargetMachine;

import sybelix.gradle.cpp.buildtuner.CppBinaryContainer.BuildVariant;

public abstract class AbstractTuner implements Action<CppBinaryContainer> {

	@Override
	public void execute(final CppBinaryContainer container) {
		if (isApplicableBinary(container)) {
			// Generic settings go first so the Debug or Release pass runs after them; the binary's
			// own variant is never Generic, since CppBinaryContainer derives it from isOptimized.
			processBuildVariant(BuildVariant.Generic, container);
			processBuildVariant(container.getVariant(), container);
		}
	}

	/**
	 * Cuts at most one leading prefix (when filterPrefix is set) and one trailing suffix, trimming
	 * after each cut; " libfoo.so " gives "foo", or "libfoo" without prefix filtering.
	 */
	protected static String trimLibraryName(final String name, final boolean filterPrefix) {
		String result = name.trim();
		if (filterPrefix) {
			for (String value : LibPrefixes) {
				if (result.startsWith(value)) {
					result = result.substring(value.length()).trim();
					break;
				}
			}
		}
		for (String value : LibSuffixes) {
			if (result.endsWith(value)) {
				result = result.substring(0, result.length() - value.length()).trim();
				break;
			}
		}
		return result;
	}

	protected static <T> Collection<T> collectValues(final PlatformContainer<? extends Collection<T>> container,
			final TargetMachine targetMachine, final Function<T, T> mapFunc) {
		// Insertion-ordered set: common values come before platform values, and a value produced
		// twice is kept once. Targets other than Windows and Linux get only the common values.
		final Set<T> result = new LinkedHashSet<>();
		processValues(container.getCommon(), result, mapFunc);
		if (targetMachine.getOperatingSystemFamily().isWindows()) {
			processValues(container.getWindows(), result, mapFunc);
		} else if (targetMachine.getOperatingSystemFamily().isLinux()) {
			processValues(container.getLinux(), result, mapFunc);
		}
		return result;
	}

	protected abstract boolean isApplicableBinary(final CppBinaryContainer container);

	protected abstract Collection<BuildVariant> getSupportedBuildVariants();

	protected abstract Action<CppBinaryContainer> getConfigurator(final BuildVariant variant);

	protected final static String MacroOn = "1";

	protected final static Collection<BuildVariant> AllBuildVariants = new ArrayList<BuildVariant>() {
		{
			add(BuildVariant.Generic);
			add(BuildVariant.Release);
			add(BuildVariant.Debug);
		}
	};

	private void processBuildVariant(final BuildVariant variant, final CppBinaryContainer container) {
		if (getSupportedBuildVariants().contains(variant)) {
			getCachedConfigurator(variant).execute(container);
		}
	}

	private Action<CppBinaryContainer> getCachedConfigurator(final BuildVariant variant) {
		Action<CppBinaryContainer> configurator = configurators.get(variant);
		// A null factory result is not cached, so getConfigurator is asked again for that variant
		// on each later binary, and the shared no-op action is used meanwhile.
		if (configurator == null) {
			configurator = getConfigurator(variant);
			if (configurator == null) {
				return DefaultConfigurator;
			} else {
				configurators.put(variant, configurator);
			}
		}
		return configurator;
	}

	private static <T> void processValues(final Collection<T> data, final Collection<T> result,
			final Function<T, T> mapFunc) {
		if (data != null) {
			for (T it : data) {
				final T item = mapFunc.apply(it);
				// A mapping result of null drops the item, which lets callers skip blank entries.
				if (item != null) {
					result.add(item);
				}
			}
		}
	}

	private final static String[] LibPrefixes = new String[] { "lib", "-l" };

	private final static String[] LibSuffixes = new String[] { ".a", ".lib", ".so", ".dll" };

	private final static Action<CppBinaryContainer> DefaultConfigurator = container -> {
	};

	private final Map<BuildVariant, Action<CppBinaryContainer>> configurators = new HashMap<>();
}
