/*
 * Adds GCC-style compiler and linker flags for binaries built with a GCC-compatible tool chain.
 * The Generic pass handles position-independent code, thread linking for gtest, rpath, and library
 * directory and library options. The Debug and Release passes set optimization, link-time
 * optimization and stripping.
 */
package sybelix.gradle.cpp.buildtuner;

import java.io.File;
import java.util.Collection;

import org.gradle.api.Action;
import org.gradle.nativeplatform.toolchain.Gcc;
import org.gradle.nativeplatform.toolchain.GccCompatibleToolChain;

import sybelix.gradle.cpp.buildtuner.CppBinaryContainer.BuildVariant;
import sybelix.gradle.cpp.buildtuner.CppBinaryContainer.Type;

public class TunerGcc extends AbstractTuner {

	@Override
	protected boolean isApplicableBinary(final CppBinaryContainer container) {
		return container.getToolChain() instanceof GccCompatibleToolChain;
	}

	@Override
	protected Collection<BuildVariant> getSupportedBuildVariants() {
		return AllBuildVariants;
	}

	@Override
	protected Action<CppBinaryContainer> getConfigurator(final BuildVariant variant) {
		switch (variant) {
		case Generic: {
			return container -> {
				// position independent compilation
				if (container.getType() == Type.LibraryStatic
						&& container.getTargetMachine().getOperatingSystemFamily().isLinux()) {
					if (container.hasCompileTask()) {
						container.getCompileTask().setPositionIndependentCode(true);
					}
				}
				// gtest
				if (container.isTestExecutable()) {
					if (container.getConfig().hasGtest()
							&& container.getTargetMachine().getOperatingSystemFamily().isLinux()) {
						container.addLinkArgs("-lpthread");
					}
				}
				// rpath
				if (container.getTargetMachine().getOperatingSystemFamily().isLinux()) {
					// Rpath is on unless it is explicitly set to false.
					if (!container.getConfig().hasRpath() || container.getConfig().getRpath().get()) {
						container.addLinkArgs("-Wl,-rpath=.");
					}
				}
				// LIB: directories
				collectValues(container.getConfig().getLibDirs(), container.getTargetMachine(), it -> {
					// getAbsolutePath resolves relative directories against the JVM working
					// directory; blank entries are dropped.
					return !it.isEmpty() ? "-L" + new File(it).getAbsolutePath() : null;
				}).forEach(arg -> container.addLinkArgs(arg));
				// LIBS: libraries
				final Collection<String> libs = collectValues(container.getConfig().getLibraries(),
						container.getTargetMachine(), it -> {
							final String trimName = trimLibraryName(it, true);
							// Both "libz.so" and "-lz" become "-lz".
							return !trimName.isEmpty() ? (LibPrefix + trimName) : null;
						});
				if (!libs.isEmpty()) {
					container.addLinkArgs("-Wl,--start-group");
					libs.forEach(lib -> container.addLinkArgs(lib));
				}
			};
		}
		case Debug: {
			return container -> {
				container.addCompileArgs("-O0");
			};
		}
		case Release: {
			return container -> {
				container.addCompileArgs("-g0");
				// An explicit setting wins. Otherwise LTO is on except when targeting Windows with
				// the Gcc tool chain, so Linux with Gcc gives true and Windows with Gcc gives
				// false.
				boolean lto = container.getConfig().hasLto() ? container.getConfig().getLto().get()
						: !container.getBinary().getTargetMachine().getOperatingSystemFamily().isWindows()
								|| !(container.getBinary().getToolChain() instanceof Gcc);
				// The compile-side -flto is added only for binaries that link, which excludes
				// static libraries.
				if (container.hasLinkTask() && lto) {
					container.addCompileArgs(GccLto);
				}
				if (lto) {
					container.addLinkArgs(GccLto);
				}
				// Stripping, like rpath, is on unless it is set to false.
				if (!container.getConfig().hasStrip() || container.getConfig().getStrip().get()) {
					container.addLinkArgs("-s");
				}
			};
		}
		default:
			return null;
		}
	}

	private static final String GccLto = "-flto";

	private static final String LibPrefix = "-l";
}
