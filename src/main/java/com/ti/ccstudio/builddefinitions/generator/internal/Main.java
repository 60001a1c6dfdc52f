/*
 * Command-line entry point that regenerates tool build definitions from native definition XML
 * files. It works either on every build-definitions project beside the generator project or on one
 * selected project folder or native file. Each input file name is split into an ISA family id and
 * a tool-version string. The ISA family's descriptor is read from a `deviceDefinitions` XML file
 * found by walking up from the input file, and it is cached by id. A single
 * `BuildDefinitionsGenerator`, created on first use, receives every file. A failure on one file is
 * printed, and processing moves on to the next file.
 */
package com.ti.ccstudio.builddefinitions.generator.internal;

import com.ti.ccstudio.builddefinitions.generator.BuildDefinitionsGenerator;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Main
{
	/**
	 * Descriptors are cached by ISA family id, so each device definition file is parsed at most
	 * once per run when it yields a descriptor.
	 */
	private static Map<String, BuildDefinitionsGenerator.ISAFamilyDescriptor> isaFamilyIdsToDescriptors = new HashMap<String, BuildDefinitionsGenerator.ISAFamilyDescriptor>();
	/**
	 * The document builder is created lazily on the first cache miss and reused for every later
	 * parse.
	 */
	private static DocumentBuilder docBuilder;
	
	/**
	 * The generator is built once, using the project root and legacy flag from the first call, and
	 * then shared by every input file.
	 */
	private static BuildDefinitionsGenerator generator;
	
	/**
	 * Generates tools' build definition files.
	 * 
	 * @param args
	 *        <br>args[0]: abs path to the root folder of the generator project
	 *        <br>args[1]: either "-all" to regenerate all build-definitions resources
	 *           or path to a selected build-definitions project folder or native
	 *           definition file
	 *        <br>args[2]: if equal to "-legacy", legacy support mode is enabled
	 */
	public static void main(final String[] args)
	{
		// With fewer than two arguments the program returns silently and generates nothing.
		if (args.length < 2)
			return;
		
		System.setProperty("ccs.inDevelopmentMode", Boolean.TRUE.toString()); //$NON-NLS-1$
		System.setProperty("ccs.inGenerationMode", Boolean.TRUE.toString()); //$NON-NLS-1$
		
		final String generatorProjectPath = args[0];
		final String selectedFilePath = args[1];
		// Legacy mode is on only when exactly three arguments are given and the third is
		// "-legacy".
		final boolean inLegacySupportMode = args.length == 3 ? "-legacy".equals(args[2]) : false; //$NON-NLS-1$
		
		final File generatorProjectRoot = new File(generatorProjectPath);
		// The workspace is taken to be the generator project's parent folder. That is where "-all"
		// looks for sibling build-definitions projects.
		final File workspaceDir = generatorProjectRoot.getParentFile();
		
		try {
			processWorkspaceDir(workspaceDir, selectedFilePath, generatorProjectRoot, inLegacySupportMode);
		}
		catch (Exception x) {
			// Exceptions are printed, not rethrown, so the program still ends normally.
			x.printStackTrace();
		}
	}
	
	private static void processWorkspaceDir
	(File workspaceDir, String selectedFilePath, File generatorProjectRoot, boolean inLegacySupportMode)
	throws Exception
	{
		if ("-all".equals(selectedFilePath)) //$NON-NLS-1$
		{
			File[] projectFolders = workspaceDir.listFiles(
				new FileFilter() {
					public boolean accept(File child) {
						return isBuildDefinitionsProject(child);
					}
				});
			
			for (File projectFolder : projectFolders)
				processProjectFolder(projectFolder, generatorProjectRoot, inLegacySupportMode);
		}
		else
		{
			// A path that is neither a build-definitions project nor a native definition file is
			// ignored without a message.
			File selectedFile = new File(selectedFilePath);
			if (isBuildDefinitionsProject(selectedFile))
				processProjectFolder(selectedFile, generatorProjectRoot, inLegacySupportMode);
			else if (isNativeDefinitionFile(selectedFile))
				processInputFile(selectedFile, generatorProjectRoot, inLegacySupportMode);
		}
	}
	
	private static void processProjectFolder
	(File projectFolder, File generatorProjectRoot, boolean inLegacySupportMode)
	throws Exception
	{
		File nativeDefsFolder = new File(projectFolder, "resources/buildDefinitions/native"); //$NON-NLS-1$
		
		File[] inputFiles = nativeDefsFolder.listFiles(
			new FileFilter() {
				public boolean accept(File child) {
					return isNativeDefinitionFile(child);
				}
			});
		
		// A project without a native folder has nothing to generate.
		if (inputFiles == null)
			return;
		
		for (File inputFile : inputFiles)
			processInputFile(inputFile, generatorProjectRoot, inLegacySupportMode);
	}
	
	private static void processInputFile
	(File inputFile, File generatorProjectRoot, boolean inLegacySupportMode)
	throws Exception
	{
		String inputFilePath = inputFile.getAbsolutePath();
		
		String inputFileName = inputFile.getName();
		// For "abc_5_1.xml", the name becomes "abc_5_1". Splitting at the first underscore then
		// gives ISA family "abc" and tool version "5_1", so later underscores stay in the version.
		// A name without an underscore makes `substring` throw here.
		inputFileName = inputFileName.substring(0, inputFileName.indexOf(".xml")); //$NON-NLS-1$
		int iUnderscore = inputFileName.indexOf('_');
		String isaFamilyString = inputFileName.substring(0, iUnderscore);
		String toolVersion = inputFileName.substring(iUnderscore + 1);
		
		BuildDefinitionsGenerator.ISAFamilyDescriptor isaFamily = getISAFamilyDescriptor(isaFamilyString, inputFile);
		// The tool chain and definition version are both parsed from the tool-version part of the
		// file name.
		BuildDefinitionsGenerator.ToolChainDescriptor toolChain = BuildDefinitionsGenerator.extractToolChain(toolVersion);
		
		String definitionVersion = BuildDefinitionsGenerator.extractDefinitionVersion(toolVersion);
		
		System.out.println("Processing: " + inputFilePath); //$NON-NLS-1$
		try
		{
			if (generator == null)
				generator = new BuildDefinitionsGenerator(generatorProjectRoot, null, true, inLegacySupportMode);
			generator.generateToolDefinitionFile(inputFile, isaFamily, toolChain, definitionVersion, true);
		}
		catch (Exception x)
		{
			// Generation errors are caught per file, so one bad input file does not stop the
			// others in the same project.
			x.printStackTrace();
		}
	}
	
	private static BuildDefinitionsGenerator.ISAFamilyDescriptor getISAFamilyDescriptor(String isaFamilyId, File inputFile)
	throws Exception
	{
		BuildDefinitionsGenerator.ISAFamilyDescriptor descriptor = isaFamilyIdsToDescriptors.get(isaFamilyId);
		// A cached descriptor skips the device-definition lookup and parse entirely.
		if (descriptor != null)
			return descriptor;
		
		// We need to parse device definition file to extract required ISA family attributes
		File deviceDefFolder = null;
		File deviceDefParentFolder = inputFile.getParentFile();
		// The search climbs parent folders until it finds one that contains a `deviceDefinitions`
		// directory. The device file inside is named after the ISA family id.
		while (!(deviceDefFolder = new File(deviceDefParentFolder, "deviceDefinitions")).isDirectory()) //$NON-NLS-1$
			deviceDefParentFolder = deviceDefParentFolder.getParentFile();
		File deviceDefFile = new File(deviceDefFolder, isaFamilyId + ".xml"); //$NON-NLS-1$
		if (docBuilder == null)
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External entities and DTDs are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
			docBuilder = factory.newDocumentBuilder();
		}
		Document doc = docBuilder.parse(deviceDefFile);
		Element root = doc.getDocumentElement();
        NodeList nodes = root.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            Node node = nodes.item(i);
            // Only the first direct `isaFamily` child of the root is used. Its "id" and "name"
            // attributes are required, while "buildToolFamilyName" is optional and may stay null.
            if ("isaFamily".equals(node.getNodeName())) { //$NON-NLS-1$
                String buildToolFamilyName = null;
                final Node attr_buildToolFamilyName
                	= node.getAttributes().getNamedItem("buildToolFamilyName"); //$NON-NLS-1$
                if (attr_buildToolFamilyName != null)
                	buildToolFamilyName = attr_buildToolFamilyName.getNodeValue();
                descriptor = new BuildDefinitionsGenerator.ISAFamilyDescriptor(
                                   node.getAttributes().getNamedItem("id").getNodeValue(), //$NON-NLS-1$
                                   node.getAttributes().getNamedItem("name").getNodeValue(), //$NON-NLS-1$
                                   buildToolFamilyName
                                   );
                break;
            }
        }
        // If no `isaFamily` element was found, null is stored and returned. Because a null cache
        // entry counts as a miss, that file would be parsed again on the next call.
        isaFamilyIdsToDescriptors.put(isaFamilyId, descriptor);
        
        return descriptor;
	}
	
	private static boolean isBuildDefinitionsProject(File f)
	{
		// A project folder must be a directory whose name starts with
		// "com.ti.ccstudio.buildDefinitions." and that contains `resources/buildDefinitions`.
		if (   f.isDirectory()
			&& f.getName().startsWith(AGeneratorDelegate.TI_BUILD_DEFINITIONS + ".") //$NON-NLS-1$
			&& new File(f, "resources/buildDefinitions").isDirectory()) //$NON-NLS-1$
			return true;
		
		return false;
	}
	
	private static boolean isNativeDefinitionFile(File f)
	{
		// A native definition file is any ".xml" file whose immediate parent folder is named
		// "native".
		if (   f.isFile()
			&& f.getName().endsWith(".xml") //$NON-NLS-1$
			&& f.getParentFile().getName().equals("native")) //$NON-NLS-1$
			return true;
		
		return false;
	}
}
