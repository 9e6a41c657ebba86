/*
 * Holds the buildTuner project settings read by the tuners: optional switches for link-time
 * optimization, rpath and stripping, a gtest version string, and per-platform lists of library
 * directories and libraries. The has* methods tell an unset property from one set to false, so
 * each tuner can apply its own default when a switch is absent.
 */
package sybelix.gradle.cpp.buildtuner;

import java.util.Collection;

import javax.inject.Inject;

import org.gradle.api.Action;
import org.gradle.api.model.ObjectFactory;
import org.gradle.api.provider.Property;

public class ConfigExtension {

	@Inject
	public ConfigExtension(final ObjectFactory objectFactory) {
		lto = objectFactory.property(Boolean.class);
		rpath = objectFactory.property(Boolean.class);
		strip = objectFactory.property(Boolean.class);
		gtest = objectFactory.property(String.class);
	}

	Property<Boolean> getLto() {
		return lto;
	}

	boolean hasLto() {
		return lto.isPresent();
	}

	Property<Boolean> getRpath() {
		return rpath;
	}

	boolean hasRpath() {
		return rpath.isPresent();
	}

	Property<Boolean> getStrip() {
		return strip;
	}

	boolean hasStrip() {
		return strip.isPresent();
	}

	public Property<String> getGtest() {
		return gtest;
	}

	boolean hasGtest() {
		// A version made only of whitespace counts as unset, so no gtest dependency or thread link
		// flag is added for it.
		return gtest.isPresent() && !gtest.get().trim().isEmpty();
	}

	PlatformContainer<Collection<String>> getLibDirs() {
		return libDirs;
	}

	PlatformContainer<Collection<String>> getLibraries() {
		return libraries;
	}

	/**
	 * Runs the build script's block directly on the held container, so the values set there are
	 * what collectValues later reads.
	 */
	void libDirs(final Action<? super PlatformContainer> action) {
		action.execute(libDirs);
	}

	void libraries(final Action<? super PlatformContainer> action) {
		action.execute(libraries);
	}

	private final Property<Boolean> lto;

	private final Property<Boolean> rpath;

	private final Property<Boolean> strip;

	private final Property<String> gtest;

	private final PlatformContainer<Collection<String>> libDirs = new PlatformContainer<>();

	private final PlatformContainer<Collection<String>> libraries = new PlatformContainer<>();
}
