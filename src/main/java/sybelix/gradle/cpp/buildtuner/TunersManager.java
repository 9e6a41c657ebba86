/*
 * Runs each registered tuner action against every C++ binary of one project. getInstance keeps one
 * manager per Project, creating it on first request and registering the generic, GCC and Visual
 * C++ tuners in that order. execute wraps the binary and the project's ConfigExtension in one
 * CppBinaryContainer that all tuners share.
 */
package sybelix.gradle.cpp.buildtuner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.language.cpp.CppBinary;

public class TunersManager implements Action<CppBinary>
{
	@Override
	public void execute(CppBinary binary) 
	{
		// getByType throws when the project has no ConfigExtension.
		ConfigExtension config = project.getExtensions().getByType(ConfigExtension.class);
		CppBinaryContainer cppBinaryContainer = new CppBinaryContainer(project, binary, config);
		
		// Tuners run in registration order, so later tuners append their arguments after earlier
		// ones.
		tuners.forEach((tuner)-> {tuner.execute(cppBinaryContainer);});
	}
	
	public void registerTuner(Action<CppBinaryContainer> tunerAction)
	{
		// Duplicates are kept, so an action registered twice runs twice.
		tuners.add(tunerAction);
	}
	
	public static TunersManager getInstance(Project project)
	{
		TunersManager manager = instances.get(project);
		if(manager==null){
			manager = new TunersManager(project);
			
			registerDefaultTuners(manager);
			
			instances.put(project, manager);
		}
		
		return manager;
	}
	
	private TunersManager(Project project) {
		this.project = project;
	}
	
	private final Project project;
	private final Collection<Action<CppBinaryContainer>> tuners = new ArrayList<Action<CppBinaryContainer>>();
	private static final Map<Project, TunersManager> instances = new HashMap<Project, TunersManager>();

	private static void registerDefaultTuners(TunersManager manager)
	{
		manager.registerTuner(new TunerGeneric());
		manager.registerTuner(new TunerGcc());
		manager.registerTuner(new TunerVisualCpp());
	}
}
