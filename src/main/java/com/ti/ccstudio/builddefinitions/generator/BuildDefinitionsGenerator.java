/*
 * Produces XML build-definition files for a tool chain and caches them in versioned folders under
 * a cache directory. A caller passes a tool folder and version to generateToolDefinitionFile,
 * which finds or produces a native definition file. That file is a cached copy, a shipped
 * options.xml, or the output of running the tool with --describe_options_xml; the same step also
 * records the hex utility's help listing. The native file is then parsed with a DOM builder that
 * is created once and reused, and it is handed to LegacyGenerator or Generator depending on its
 * element structure. The constructor prunes cache folders left by other artifact versions, and the
 * public generating methods are synchronized on the instance that owns the shared builder.
 */
package com.ti.ccstudio.builddefinitions.generator;

import com.ti.ccstudio.builddefinitions.generator.internal.AGenerator;
import com.ti.ccstudio.builddefinitions.generator.internal.Generator;
import com.ti.ccstudio.builddefinitions.generator.internal.TemplateProcessor;
import com.ti.ccstudio.builddefinitions.generator.internal.legacy.LegacyGenerator;
import com.ti.ccstudio.builddefinitions.generator.internal.util.XMLUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.module.ModuleDescriptor;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public final class BuildDefinitionsGenerator {

    public static final String  BUNDLE_ID                    = "com.ti.ccstudio.builddefinitions.generator";
    /**
     * Names the cache subfolder that holds generated output; the constructor deletes sibling
     * folders whose names start with a digit but differ from this one, such as "12.7.0".
     */
    public static final String  GENERATED_ARTIFACT_VERSION   = "12.8.0";
    public static final String  NATIVE_SUBFOLDER_NAME        = "native";
    /**
     * 150 * 1024 = 153600 bytes; sizes both stream buffers and the copy array that
     * OutputStreamReader uses for process output.
     */
    public static final int     AVG_TOOL_DEFINITION_FILE_LENGTH = 150 * 1024;

    public static abstract class AMigrationDetails {
        public static class MapsFrom {

            public static enum Action {
                IGNORE            (),
                UNSET             (),
                SET_ALWAYS        ();

                /**
                 * Matching ignores case and surrounding blanks: " setAlways " becomes SET_ALWAYS,
                 * "IgnoreAlways" becomes IGNORE and "unset" becomes UNSET. Null, blank or unknown
                 * text yields null rather than an exception.
                 */
                public static Action fromString(String action) {
                    if ( action == null || (action = action.trim()).length() == 0 ) {
                        return null;
                    }
                    action = action.toUpperCase(Locale.ENGLISH);
                    try {
                        if ("SETALWAYS".equals(action)) {
                            action = "SET_ALWAYS";
                        } else if ("IGNOREALWAYS".equals(action)) {
                            action = "IGNORE";
                        }
                        return Action.valueOf(action);
                    } catch (IllegalArgumentException e) {
                        return null;
                    }
                }
            }

            public final String       diagnostic;
            public final Action       action;
            public final Set<String>  commands;

            /**
             * MapsFrom defines no equals or hashCode, so a Set of them tells entries apart by
             * identity, and two entries with equal fields are both kept.
             */
            public MapsFrom(Set<String> commands, String diagnostic, Action action) {
                this.commands = commands;      // may be null
                this.diagnostic = diagnostic; // may be null
                this.action = action;
            }
        }
    }

    public static class ArgumentMigrationDetails extends AMigrationDetails {
        public final Map<String, OptionMigrationDetails> rules;

        public ArgumentMigrationDetails(Map<String, OptionMigrationDetails> rules) {
            this.rules = rules; // may be null
        }
    }

    public static class OptionMigrationDetails extends AMigrationDetails {
        /**
         * Keyed by tool chain, each key giving the set of MapsFrom entries for that chain; the map
         * itself may be null.
         */
        public final Map<ToolChainDescriptor, Set<MapsFrom>> rules;

        public OptionMigrationDetails(Map<ToolChainDescriptor, Set<MapsFrom>> rules) {
            this.rules = rules; // may be null
        }
    }

    public static enum ToolChainDescriptor {

        TI   (),
        TICLANG  (),
        GNU  ();

        /**
         * Only null or blank input gives null; any other unknown name falls back to TI. So
         * "ticlang" gives TICLANG, while "xyz" gives TI.
         */
        public static ToolChainDescriptor fromString(String toolChainId) {
            if ( toolChainId == null || (toolChainId = toolChainId.trim()).length() == 0 ) {
                return null;
            }
            try {
                return ToolChainDescriptor.valueOf(toolChainId.toUpperCase(Locale.ENGLISH));
            } catch (IllegalArgumentException e) {
                return TI;
            }
        }
    }

    public static abstract class ABuildObjectMetadata {
        public final String id;
        public final ADeprecationDetails deprecate;

        protected ABuildObjectMetadata(String id, ADeprecationDetails deprecate) {
            this.id = id;
            this.deprecate = deprecate; // may be null
        }

        /**
         * Each subclass narrows the return type and casts the shared deprecate field. The cast
         * holds because each subclass constructor accepts only its own deprecation type, and a
         * null field is returned as null.
         */
        public abstract ADeprecationDetails getDeprecationDetails();
    }

    public static class OptionMetadata extends ABuildObjectMetadata {

        public final String  chain;
        public final boolean hide;

        public OptionMetadata(String id, String chain, boolean hide, OptionDeprecationDetails deprecate) {
            super(id, deprecate);
            this.chain = chain; // may be null
            this.hide = hide;
        }

        @Override
        public OptionDeprecationDetails getDeprecationDetails() {
            return (OptionDeprecationDetails)deprecate;
        }
    }

    public static class EnumeratedOptionValueMetadata extends ABuildObjectMetadata {

        public EnumeratedOptionValueMetadata(String id, ValueDeprecationDetails deprecate) {
            super(id, deprecate);
        }

        @Override
        public ValueDeprecationDetails getDeprecationDetails() {
            return (ValueDeprecationDetails)deprecate;
        }
    }

    public static abstract class ADeprecationDetails {

        public static enum Severity {

            NONE   (),
            ADVICE (),
            DEBUG  (),
            REMARK (),
            WARNING(),
            ERROR  (),
            FATAL  ();

            /**
             * Accepts an ordinal or a name. "4" gives WARNING because NONE is ordinal 0. A number
             * with no matching ordinal, such as "9", falls through to valueOf("9"), which throws
             * and gives REMARK, as does an unknown name. Only null or blank input gives null.
             */
            public static Severity fromString(String severity) {
                if ( severity == null || (severity = severity.trim()).length() == 0 ) {
                    return null;
                }

                try {
                    int ordinal = Integer.parseInt(severity);
                    for ( Severity at : Severity.values() ) {
                        if ( at.ordinal() == ordinal ) {
                            return at;
                        }
                    }
                } catch (NumberFormatException ignore) {
                }

                try {
                    return Severity.valueOf(severity.toUpperCase(Locale.ENGLISH));
                } catch (IllegalArgumentException e) {
                    return REMARK;
                }
            }
        }

        public final Severity severity;
        public final String   diagnostic;

        protected ADeprecationDetails(Severity severity, String diagnostic) {
            // The fields are final and set only here, so every instance carries a non-null
            // severity and diagnostic: null becomes REMARK and an empty string respectively.
            this.severity = severity != null ? severity : Severity.REMARK;
            this.diagnostic = diagnostic != null ? diagnostic : "";
        }
    }

    public static class OptionDeprecationDetails extends ADeprecationDetails {
        public OptionDeprecationDetails(Severity severity, String diagnostic) {
            super(severity, diagnostic);
        }
    }

    public static class ValueDeprecationDetails extends ADeprecationDetails {

        public final String  mapsTo;
        public final boolean isVisible;

        public ValueDeprecationDetails(Severity severity, String diagnostic, String mapsTo, boolean isVisible) {
            super(severity, diagnostic);
            this.mapsTo = mapsTo; // may be null
            this.isVisible = isVisible;
        }
    }

    public static class ISAFamilyDescriptor {

        public final String id;
        public final String name;
        public final String buildToolFamilyName; // falls back to name when null is given

        public ISAFamilyDescriptor(String id, String name, String buildToolFamilyName) {
            this.id = id;
            this.name = name;
            this.buildToolFamilyName = buildToolFamilyName != null ? buildToolFamilyName : name;
        }
    }

    /**
     * Drains a child process's standard output on a separate thread into a file. Callers start it,
     * join it, and only then read getResult.
     */
    private static class OutputStreamReader extends Thread {

        private Process proc;
        private File    outFile;

        public OutputStreamReader(Process proc, File outFile) {
            this.proc = proc;
            this.outFile = outFile;
        }

        @Override
        public void run() {
            // This copies the process's standard output to the file until end of stream. Standard
            // error goes to this program's own (see generateNativeDefinitionFile).
            BufferedInputStream  is = null;
            BufferedOutputStream os = null;
            try {
                 is = new BufferedInputStream(proc.getInputStream(), AVG_TOOL_DEFINITION_FILE_LENGTH);
                 os = new BufferedOutputStream(new FileOutputStream(this.outFile), AVG_TOOL_DEFINITION_FILE_LENGTH);
                 byte[] buffer = new byte[AVG_TOOL_DEFINITION_FILE_LENGTH];
                 for (int count = is.read(buffer); count != -1; count = is.read(buffer)) {
                     os.write(buffer, 0, count);
                 }
            } catch (IOException e) {
                // Clearing outFile is how failure is reported: after an I/O error getResult
                // returns null, and generateNativeDefinitionFile passes that null on as "no native
                // file".
                this.outFile = null;
            } finally {
                if ( os != null )
                    try { os.close(); } catch (IOException e) {}
                 if ( is != null )
                     try { is.close(); } catch (IOException e) {}
            }
        }

        public File getResult() { return this.outFile; }
    }

    private final File     generatorBundleRoot;
    private final File     cacheDirectory;
    private final boolean  inDevelopmentMode;
    private final boolean  inLegacySupportMode;

    /**
     * Built lazily on the first parse and reused afterwards. It is only touched inside
     * synchronized methods of this object, because a DocumentBuilder is not meant for concurrent
     * use.
     */
    private DocumentBuilder docBuilder;

    public BuildDefinitionsGenerator(File generatorBundleRoot, File cacheDirectory) {
        this(generatorBundleRoot, cacheDirectory, false, false);
    }

    /**
     * In development mode the cache is left untouched; otherwise the cache directory is listed and
     * pruned as soon as the object is built.
     */
    public BuildDefinitionsGenerator(File generatorBundleRoot, File cacheDirectory, boolean inDevelopmentMode, boolean inLegacySupportMode) {
        this.generatorBundleRoot  = generatorBundleRoot;
        this.cacheDirectory       = cacheDirectory;
        this.inDevelopmentMode    = inDevelopmentMode;
        this.inLegacySupportMode  = inLegacySupportMode;

        // remove any potential older cached files
        if ( !inDevelopmentMode ) {
            File[] cachedDirectories = cacheDirectory.listFiles();
            for ( File d : cachedDirectories ) {
                // assumes it's a "major.minorversion" number subfolder
                if ( d.isDirectory() && Character.isDigit(d.getName().charAt(0)) && !d.getName().equals(GENERATED_ARTIFACT_VERSION) ) {
                    // The "native" folder survives because its name starts with a letter, and the
                    // current version folder survives so that its files are reused.
                    delete(d);
                }
            }
        }
    }

    /**
     * The output goes to cache/<artifact version>/<id>.xml. Passing null to
     * getFinalOutputDirectory selects the cache folder even in development mode. An existing file
     * is returned unchanged, so this method writes a family file only once per cache folder.
     */
    public synchronized File generateFamilyDefinitionFile(ISAFamilyDescriptor isaFamily) throws Exception {
        File outputFile = new File(getFinalOutputDirectory(null), isaFamily.id + ".xml");
        if ( outputFile.isFile() ) {
            return outputFile;
        }

        new TemplateProcessor(this.generatorBundleRoot, isaFamily, null).run(TemplateProcessor.TEMPLATE__FAMILY, outputFile);

        return outputFile;
    }

    /**
     * The tool version drives three things here: the definition version (for example "20.2.5"
     * gives "20.2"), the freshness check, and the native file name. The result is null when the
     * version has no dot, and the tool chain is always TI on this path.
     */
    public synchronized File generateToolDefinitionFile(File toolDirectory, String toolExecutable, String toolVersion, ISAFamilyDescriptor isaFamily, File nativeDefinitionFile) throws Exception {
        ToolChainDescriptor toolChain         = ToolChainDescriptor.TI;
        String              definitionVersion = BuildDefinitionsGenerator.extractDefinitionVersion(toolVersion);

        if ( definitionVersion == null ) {
            return null;
        }

        // (re)generate the native definition file unless an existing generated one is newer than the specified tool version
        boolean produceNativeDefinitionFile = true;
        boolean forceOverwrite              = false;
        // A native file from any folder other than cache/native is used as given and never forces
        // an overwrite. Only a missing file, or one in the generated folder, goes through the
        // freshness check.
        if ( nativeDefinitionFile == null || nativeDefinitionFile.getParentFile().equals(getGeneratedNativeDefinitionOutputDirectory()) ) {
            if ( nativeDefinitionFile != null ) {
                String nativeDefinitionFileVersion = extractVersion(nativeDefinitionFile);
                if ( nativeDefinitionFileVersion != null ) {
                    // Versions are compared by their numbers, so "20.2.1" is older than "20.2.5"
                    // and "9.0" older than "10.0". An equal version gives 0, which keeps the flag
                    // true and regenerates the file.
                    if ( ModuleDescriptor.Version.parse(toolVersion).compareTo(ModuleDescriptor.Version.parse(nativeDefinitionFileVersion)) < 0 ) {
                        // Example: tool version 20.2.1 against a file named fam_20.2.5.xml
                        // compares below zero. The newer file is kept, and forceOverwrite stays
                        // false.
                        produceNativeDefinitionFile = false;
                    }
                }
            }

            if ( produceNativeDefinitionFile ) {
                // generateNativeDefinitionFile first looks for fam_<toolVersion>.xml in the
                // generated folder, so this call may simply return an existing file, yet
                // forceOverwrite is still set. It may also return null, in which case the overload
                // below returns null.
                nativeDefinitionFile = generateNativeDefinitionFile(toolDirectory, toolExecutable, toolVersion, isaFamily);
                forceOverwrite = true;
            }
        }

        // force overwrite the tool definition file if the native file has been regenerated
        return generateToolDefinitionFile(nativeDefinitionFile, isaFamily, toolChain, definitionVersion, forceOverwrite);
    }

    /**
     * Returns null when there is no native file. Otherwise the file is parsed, a generator is
     * chosen by the file's structure, and output goes to getFinalOutputDirectory for that native
     * file, so development mode writes beside it.
     */
    public synchronized File generateToolDefinitionFile(File nativeDefinitionFile, ISAFamilyDescriptor isaFamily, ToolChainDescriptor toolChain, String definitionVersion, boolean forceOverwrite) throws Exception {
        if ( nativeDefinitionFile == null || !nativeDefinitionFile.isFile() ) {
            return null;
        }

        synchronized (this) {
            if ( this.docBuilder == null ) {
                // The features are set before newDocumentBuilder because a builder takes its
                // configuration from the factory when it is created.
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // do not resolve external entities or DTDs
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                this.docBuilder = factory.newDocumentBuilder();
            }
        }

        // A malformed file makes parse throw, and the exception propagates through this method's
        // throws clause.
        Document  document = this.docBuilder.parse(nativeDefinitionFile);
        AGenerator generator = null;

        if ( isLegacyFormat(document) ) {
            generator = new LegacyGenerator();
        } else {
            generator = new Generator();
        }

        // All context reaches the generator through initialize, which is called before run; the
        // result of run is returned as the generated file.
        generator.initialize(nativeDefinitionFile, document, isaFamily, toolChain, definitionVersion, this.generatorBundleRoot, getFinalOutputDirectory(nativeDefinitionFile), this.inDevelopmentMode, this.inLegacySupportMode, forceOverwrite);

        return generator.run();
    }

    /**
     * Lookup order is a file in cache/native named after the family and tool version, then
     * options.xml in the tool folder, then running the tool. The method returns null when none of
     * these yields a file.
     */
    private File generateNativeDefinitionFile(File toolDirectory, String toolExecutable, String toolVersion, ISAFamilyDescriptor isaFamily) throws Exception {
        File nativeDefinitionFile = null;

        // try to find a native definition with the specified tool version
        // note: this does not sanity check that the found native definition file is up to date relative to the specified version
        String nativeDefinitionFileName      = isaFamily.id + '_' + toolVersion + ".xml";
        File   generatedNativeDefinitionFile = new File(getGeneratedNativeDefinitionOutputDirectory(), nativeDefinitionFileName);
        if ( generatedNativeDefinitionFile.isFile() ) {
            nativeDefinitionFile = generatedNativeDefinitionFile;
        } else if ( toolDirectory != null && toolDirectory.isDirectory() ) {
            // A shipped options.xml is used in place and is not copied into the cache, so each
            // later call finds it in the tool folder again.
            File prepackagedNativeDefinitionFile = new File(toolDirectory, "options.xml");
            if ( prepackagedNativeDefinitionFile.isFile() ) {
                nativeDefinitionFile = prepackagedNativeDefinitionFile;
            } else {
                // produce the native definition file
                generatedNativeDefinitionFile.getParentFile().mkdirs();

                String executableName = "bin/" + toolExecutable;
                File   tool           = new File(toolDirectory, executableName);
                if ( !tool.isFile() && !new File(toolDirectory, executableName + ".exe").isFile() ) { // also accept a Windows executable
                    tool = null;
                }

                if ( tool != null ) {
                    String[] command = { tool.getAbsolutePath(), "--describe_options_xml" };
                    Process proc     = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
                    OutputStreamReader sr = new OutputStreamReader(proc, generatedNativeDefinitionFile);
                    sr.start();
                    // join blocks until the copy thread reaches end of stream, so the file is
                    // complete, or the result is null, before getResult is read.
                    sr.join();
                    nativeDefinitionFile = sr.getResult();
                }
            }
        }

        // emit hex utility listing
        String hexUtilityListingFileName = "hex/" + isaFamily.id + '_' + toolVersion + ".txt";
        File   generatedHexUtilityFile   = new File(getGeneratedNativeDefinitionOutputDirectory(), hexUtilityListingFileName);
        if ( ! generatedHexUtilityFile.isFile() && ( toolDirectory != null && toolDirectory.isDirectory() ) ) {
            // produce the hex utility listing file
            generatedHexUtilityFile.getParentFile().mkdirs();

            // replace swaps every occurrence of "cl", so an executable named "clA" becomes "hexA".
            String executableName = "bin/" + toolExecutable.replace("cl", "hex");
            File   tool           = new File(toolDirectory, executableName);
            if ( !tool.isFile() && !new File(toolDirectory, executableName + ".exe").isFile() ) { // also accept a Windows executable
                tool = null;
            }

            if ( tool != null ) {
                String[] command = { tool.getAbsolutePath(), "-h" };
                Process proc     = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
                OutputStreamReader sr = new OutputStreamReader(proc, generatedHexUtilityFile);
                sr.start();
                // Only the listing file is affected by this step; the method's result is still the
                // native definition file chosen above.
                sr.join();
            }
        }

        return nativeDefinitionFile;
    }

    public File getFinalOutputDirectory(File nativeDefinitionFile) {
        // Example: /x/y/native/f.xml gives /x/y.
        if ( this.inDevelopmentMode && nativeDefinitionFile != null ) {
            // The output folder is two levels above the native definition file. Without one, as
            // for the family definition file, the cache folder below is used.
            return nativeDefinitionFile.getParentFile().getParentFile(); // hard coded output location ../../
        } else {
            return new File(this.cacheDirectory, GENERATED_ARTIFACT_VERSION);
        }
    }

    /**
     * Holds both the generated native XML files and the hex/ listings. The constructor's pruning
     * skips this folder because its name starts with a letter.
     */
    public File getGeneratedNativeDefinitionOutputDirectory() {
        return new File(this.cacheDirectory, NATIVE_SUBFOLDER_NAME);
    }

    private static boolean isLegacyFormat(Document document) {
        // current definitions are wrapped in a TOOL element containing a DEFINITIONS element; anything else is legacy
        Node root     = document.getDocumentElement();
        Node toolNode = XMLUtils.findChildNode(root, "TOOL");
	if ( toolNode == null ) {
	    return true;
	}

        Node definitions = XMLUtils.findChildNode(toolNode, "DEFINITIONS");
        if ( definitions == null ) {
            return true;
        }

        return false;
    }

   public static ToolChainDescriptor extractToolChain(String toolVersion) {
       // Takes the text before the first underscore: "TICLANG_3.2.0" gives TICLANG. "20.2.5",
       // which has no underscore, is passed whole and falls back to TI, while "_1.0" gives an
       // empty prefix and therefore null.
       int i_underscore = toolVersion.indexOf('_');
       if ( i_underscore == -1 ) {
           return ToolChainDescriptor.fromString(toolVersion);
       }

       return ToolChainDescriptor.fromString(toolVersion.substring(0, i_underscore));
   }

    public static String extractDefinitionVersion(String toolVersion) {
        // Keeps at most the first two numeric parts: "20.2.5" gives "20.2", "20.2" is returned as
        // is, and "20" gives null.
        int i_dot1 = toolVersion.indexOf('.');
        if ( i_dot1 == -1 ) {
            return null;
        }

        int i_dot2 = toolVersion.indexOf('.', i_dot1 + 1);
        if ( i_dot2 == -1 ) {
            return toolVersion;
        }

        return toolVersion.substring(0, i_dot2);
    }

    public static String extractVersion(File toolDefinitionFile) {
        // Example: fam_20.2.5.xml loses its extension to give "fam_20.2.5", and splitting at the
        // first underscore gives "20.2.5". "fam.xml" yields one token and so null.
        String fileName     = toolDefinitionFile.getName();
        String fileNameStub = fileName.substring(0, fileName.lastIndexOf('.'));
        String tokens[]     = fileNameStub.split("_", 2);
        if ( tokens.length != 2 ) {
            return null;
        }
        return tokens[1];
    }

    /**
     * Recurses depth-first, deleting children before their folder, because File.delete succeeds on
     * a directory only when it is empty.
     */
    public static void delete(File f) {
        if ( f != null && f.exists() ) {
            if ( f.isDirectory() ) {
                for ( File c : f.listFiles() ) {
                    delete(c);
                }
            }
            f.delete();
        }
    }

}
