/*
 * Supplies Visual C++ compiler and linker flags for C++ binaries whose toolchain is VisualCpp.
 * isApplicableBinary filters on the toolchain type, and getConfigurator returns one action per
 * build variant that appends arguments to the shared CppBinaryContainer. Generic enables
 * exceptions, sets a console subsystem for test executables, and adds library paths and .lib
 * names. Debug disables optimization and links incrementally. Release optimizes and, unless LTO is
 * set to false, enables whole-program optimization.
 */
package sybelix.gradle.cpp.buildtuner;

import java.io.File;
import java.util.Collection;

import org.gradle.api.Action;
import org.gradle.nativeplatform.toolchain.VisualCpp;

public class TunerVisualCpp extends AbstractTuner
{
	private final static String LinkOptionIncremental = "/INCREMENTAL";
	private final static String LinkOptionLtcg = "/LTCG"; //Link Time Code Generation (LTCG)
	private final static String LinkOptionOpt = "/OPT";
	private final static String LinkOptionIgnore = "/IGNORE";
	
	@Override
	protected boolean isApplicableBinary(CppBinaryContainer binInfo)
	{
		return binInfo.getToolChain() instanceof VisualCpp;
	}

	@Override
	protected Collection<CppBinaryContainer.BuildVariant> getSupportedBuildVariants()
	{
		return AllBuildVariants;
	}
	
	@Override
	protected Action<CppBinaryContainer> getConfigurator(CppBinaryContainer.BuildVariant buildVariant)
	{
		switch(buildVariant)
		{
			case Generic: 
				return (info)-> {
					//EH - enable C++ exceptions
					info.addCompileArgs("/EHsc");
					
					if(info.isTestExecutable()){
						info.addLinkArgs("/SUBSYSTEM:CONSOLE", "/IGNORE:4099");
					}
					
					// Empty library dirs map to null rather than a bare /LIBPATH:; relative ones
					// resolve against the working directory, so lib becomes an absolute path.
					collectValues(info.getConfig().getLibDirs(), 
							info.getTargetMachine(), 
							(libDir)-> libDir.isEmpty() ? null : "/LIBPATH:" + new File(libDir).getAbsolutePath()).forEach(info::addLinkArgs);
							
					collectValues(info.getConfig().getLibraries(), 
							info.getTargetMachine(), 
							(libName)-> {
								// A trimmed name of foo yields the link argument foo.lib.
								libName = trimLibraryName(libName, false);
								return libName.isEmpty() ? null : libName + ".lib";							
							}).forEach(info::addLinkArgs);
				};
			
			case Debug:
				return (info)-> {
					//MTd, MT , MDd, MD 
					info.addMacro("_DEBUG", MacroOn);
					info.addCompileArgs("/Od", "/RTC1", "/analyze-", "/Gy-", "/MDd");
					info.addLinkArgs(LinkOptionIncremental);
				};
				
			case Release:
				return (info)-> {
					info.addMacro("NDEBUG", MacroOn);
					info.addCompileArgs("/Oi", "/Ox", "/GS", "/Gy", "/MD");
					info.addLinkArgs("/RELEASE", LinkOptionIncremental + ":NO", LinkOptionOpt + ":REF", LinkOptionOpt + ":ICF");
					
					//GL - whole program optimization, paired with LTCG at link time
					if(!info.getConfig().hasLto() || info.getConfig().getLto().get()){
						// Runs when no LTO value is configured or it is true, so only an explicit
						// false turns this off; /LTCG also goes to the static-library tool args.
						info.addCompileArgs("/GL");
						info.addLinkArgs(LinkOptionLtcg);
						info.addStaticLibArgs(LinkOptionLtcg);
					}
				};

			// Variants without a case here get no configurator.
			default: return null; 
		}
	}
}
