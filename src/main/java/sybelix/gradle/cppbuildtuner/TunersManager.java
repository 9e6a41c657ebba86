/*
 * Runs every registered tuner on each C++ binary. The binary is wrapped once in a
 * CppBinaryContainer and handed to the tuners in registration order. A single shared instance is
 * created on first use with the default tuners: Generic first, then GCC, Clang and Visual C++.
 */
package sybelix.gradle.cppbuildtuner;

import java.util.ArrayList;
import java.util.Collection;

import org.gradle.api.Action;
import org.gradle.language.cpp.CppBinary;

public class TunersManager implements Action<CppBinary> {

    @Override
    public void execute(CppBinary binary) {
        CppBinaryContainer container = new CppBinaryContainer(binary);
        // Later tuners run after earlier ones, so a tuner added via registerTuner can override
        // settings made by the defaults.
        tuners.forEach((t) -> t.execute(container));
    }

    public void registerTuner(Action<CppBinaryContainer> tuner) {
        tuners.add(tuner);
    }

    public static TunersManager getInstance() {
        if (instance == null) {
            instance = new TunersManager();
            registerDefaultTuners(instance);
        }
        return instance;
    }

    private final Collection<Action<CppBinaryContainer>> tuners = new ArrayList<>();
    private static TunersManager instance = null;

    private static void registerDefaultTuners(TunersManager manager) {
        manager.registerTuner(new TunerGeneric());
        manager.registerTuner(new TunerGcc());
        manager.registerTuner(new TunerClang());
        manager.registerTuner(new TunerVisualCpp());
    }
}
