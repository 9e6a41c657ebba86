/*
 * Sets the debug and optimization switches on compile and link tasks by variant for every binary.
 * In the Generic pass it marks test executables with a build macro. When a gtest version is
 * configured, it also adds the gtest repository and dependency to the test suite.
 */
package sybelix.gradle.cpp.buildtuner;

import java.util.Collection;

import org.gradle.api.Action;
import org.gradle.nativeplatform.test.cpp.CppTestSuite;
import org.gradle.nativeplatform.toolchain.GccCompatibleToolChain;

import sybelix.gradle.cpp.buildtuner.CppBinaryContainer.BuildVariant;

public class TunerGeneric extends AbstractTuner {

	@Override
	protected boolean isApplicableBinary(final CppBinaryContainer container) {
		return true;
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
				if (container.isTestExecutable()) {
					// test build
					container.addMacro(DefineTestBuild, MacroOn);
					if (container.getConfig().hasGtest()) {
						final CppTestSuite testSuite = container.getProject().getExtensions()
								.getByType(CppTestSuite.class);
						// Registers the Maven repository from which the gtest artifact is
						// resolved.
						container.getProject().getRepositories().maven(repo -> repo.setUrl(RepoMaven));
						final StringBuilder builder = new StringBuilder(ArtifactGTest);
						builder.append(':');
						final String gtestVersion = container.getConfig().getGtest().get().trim();
						builder.append(gtestVersion);
						// For a GCC-compatible tool chain, "-1" is appended when the next-to-last
						// character is not a dash. So version "1.10.0" becomes "1.10.0-1" in the
						// dependency notation, while "1.10.0-2" stays as given.
						if (gtestVersion.length() > 2 && gtestVersion.charAt(gtestVersion.length() - 2) != '-') {
							if (container.getToolChain() instanceof GccCompatibleToolChain) {
								builder.append("-1");
							}
						}
						testSuite.getDependencies().implementation(builder.toString());
					}
				}
			};
		}
		case Debug: {
			return container -> {
				if (container.hasCompileTask()) {
					container.getCompileTask().setOptimized(false);
					container.getCompileTask().setDebuggable(true);
				}
				if (container.hasLinkTask()) {
					container.getLinkTask().getDebuggable().set(true);
				}
			};
		}
		case Release: {
			return container -> {
				if (container.hasCompileTask()) {
					container.getCompileTask().setOptimized(true);
					container.getCompileTask().setDebuggable(false);
				}
				if (container.hasLinkTask()) {
					container.getLinkTask().getDebuggable().set(false);
				}
			};
		}
		default:
			return null;
		}
	}

	private static String DefineTestBuild = "GRADLE_TEST_BUILD";

	private static String ArtifactGTest = "com.google:gtest";

	private static final String RepoMaven = "https://gtest-gradle.sourceforge.io/maven";
}
