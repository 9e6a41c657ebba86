/*
 * Gradle plugin entry point that waits for the C++ library, unit test or application plugin, then
 * hooks the shared TunersManager onto every binary of the matching component.
 */
package sybelix.gradle.cppbuildtuner;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.plugins.PluginManager;
import org.gradle.language.cpp.CppApplication;
import org.gradle.language.cpp.CppComponent;
import org.gradle.language.cpp.CppLibrary;
import org.gradle.nativeplatform.test.cpp.CppTestSuite;

public class PluginImpl implements Plugin<Project> {

    @Override
    public void apply(Project project) {
        PluginManager manager = project.getPluginManager();

        // Tune the binaries of the C++ library, unit test and application components
        manager.withPlugin(CppLibraryPlugin, (a) -> this.configure(project.getExtensions().getByType(CppLibrary.class)));
        // withPlugin runs its action once the named plugin is applied, or right away if it already
        // is, so plugin application order does not matter.
        manager.withPlugin(CppUnitTestPlugin, (a) -> this.configure(project.getExtensions().getByType(CppTestSuite.class)));
        manager.withPlugin(CppApplicationPlugin, (a) -> this.configure(project.getExtensions().getByType(CppApplication.class)));
    }

    private void configure(CppComponent component) {
        // configureEach applies the action to binaries present now and to any added later, and
        // every component shares one manager instance.
        component.getBinaries().configureEach(TunersManager.getInstance());
    }

    private static final String CppLibraryPlugin = "cpp-library";
    private static final String CppApplicationPlugin = "cpp-application";
    private static final String CppUnitTestPlugin = "cpp-unit-test";
}
