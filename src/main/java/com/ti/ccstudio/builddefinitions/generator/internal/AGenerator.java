/*
 * Generates XML build-tool definitions for one instruction-set family and tool chain, plus the
 * option maps that go with them. initialize stores the inputs and derives version, file suffix and
 * mode flags, and run picks a template and output file and hands itself to TemplateProcessor.
 * generateBody writes the subclass's tools and then builds objcopy and hex tool definitions from
 * plain-text help listings beside the input file, parsing each option line into a HexToolOption.
 * All writing goes to the PrintWriter set by setWriter. While writing, options are recorded in
 * per-tool maps of commands, metadata, migration rules and tag listings, and the generate...Map
 * and listing methods print only what was recorded before they are called.
 */
package com.ti.ccstudio.builddefinitions.generator.internal;

import com.ti.ccstudio.builddefinitions.generator.BuildDefinitionsGenerator.ABuildObjectMetadata;
import com.ti.ccstudio.builddefinitions.generator.BuildDefinitionsGenerator.ADeprecationDetails;
import com.ti.ccstudio.builddefinitions.generator.BuildDefinitionsGenerator.AMigrationDetails.MapsFrom;
import com.ti.ccstudio.builddefinitions.generator.BuildDefinitionsGenerator.EnumeratedOptionValueMetadata;
import com.ti.ccstudio.builddefinitions.generator.BuildDefinitionsGenerator.ISAFamilyDescriptor;
import com.ti.ccstudio.builddefinitions.generator.BuildDefinitionsGenerator.OptionDeprecationDetails;
import com.ti.ccstudio.builddefinitions.generator.BuildDefinitionsGenerator.OptionMetadata;
import com.ti.ccstudio.builddefinitions.generator.BuildDefinitionsGenerator.OptionMigrationDetails;
import com.ti.ccstudio.builddefinitions.generator.BuildDefinitionsGenerator.ToolChainDescriptor;
import com.ti.ccstudio.builddefinitions.generator.BuildDefinitionsGenerator.ValueDeprecationDetails;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;

public abstract class AGenerator
{
    /**
     * One option parsed from a line of a utility's help listing, or a MUTEX group that gathers
     * several such options into one drop-down. name is a shortened label and tip the fuller
     * description, both XML-escaped, and type decides which kind of XML option the hex and objcopy
     * generators write for it.
     */
    private static class HexToolOption
    {
        /**
         * BOOLEAN has no argument, ENUM has a comma list of fixed values, FILE and STRING take one
         * value, the _LIST forms take repeated values, and MUTEX marks a group built by
         * createMutex rather than parsed.
         */
        public enum Type
        {
            BOOLEAN, ENUM, FILE, FILE_LIST, STRING, STRING_LIST, MUTEX,
        }

        /**
         * Returns null when the line gives no usable option: no description starting with a
         * capital letter after whitespace, an empty alias list, or a help or version switch. The
         * split takes the first whitespace run followed by an uppercase letter, so "-s,
         * --strip-all   Remove all symbols" yields the spec "-s, --strip-all" and the description
         * "Remove all symbols".
         */
        public static HexToolOption parse(String s)
        {
            String[] pair = s.trim().split("\\s+(?=[A-Z])", 2);

            if (pair.length != 2) {
                return null;
            }

            String command = pair[0];
            // The description is escaped before the rewrites below, so the name and tip can go
            // straight into XML attributes.
            String      name = AGenerator.escape(pair[1]);
            String       arg = null;

            String[] aliases = null;

            command = command.replaceAll("\\[(?!=)", "\\[=");
            command = command.replaceAll("[\\[\\]]", "");
            command = command.replaceAll("\\|", ",");
            command = command.replaceAll("<", "=");
            command = command.replaceAll(">", "");

            // Only the first "=" splits, so the argument keeps any later "=" or commas;
            // "--diag_wrap=on,off" gives command "--diag_wrap" and arg "on,off", while "-o =file"
            // gives "-o" and "file".
            if (command.matches(".*=.*")) {
                pair = command.split("=", 2);

                command = pair[0].trim();
                arg     = pair  [1].trim();
            }

            // The remaining text lists the aliases, and the first one becomes the command written
            // to the XML and used for the option's tag. split drops trailing empty strings, so a
            // spec made only of commas yields no aliases.
            aliases = command.split(",");

            if (aliases.length == 0) {
                return null;
            }

            command = aliases[0].trim();

            // Help and version switches are left out of the generated tool.
            if ("--help".equals(command) || "-h".equals(command) || "-options".equals(command) || "--version".equals(command) || "-V".equals(command)) {
                return null;
            }

            // Turns a third-person verb into the imperative wherever it follows R/r or M/m and
            // precedes whitespace, e.g. "Removes all symbols" becomes "Remove all symbols"; a verb
            // at the very end of the text is left unchanged.
            name = name.replaceAll("(?<=[Rr])eads(?=\\s)", "ead");
            name = name.replaceAll("(?<=[Rr])uns(?=\\s)", "un");
            name = name.replaceAll("(?<=[Rr])enames(?=\\s)", "ename");
            name = name.replaceAll("(?<=[Rr])emoves(?=\\s)", "emove");
            name = name.replaceAll("(?<=[Mm])arks(?=\\s)", "ark");

            // This runs after escape, so placeholders appear as "&lt;...&gt;". "&lt;filename&gt;"
            // becomes "&lt;file&gt;" first, so that the next three rules also catch it; they
            // remove a noun that only repeats the placeholder, e.g. "Read file &lt;file&gt;"
            // becomes "Read &lt;file&gt;".
            name = name.replaceAll("(?<=&lt;)filename(?=&gt;)", "file");

            name = name.replaceAll("(?<=\\s)file (?=&lt;file&gt;)", "");
            name = name.replaceAll("(?<=\\s)symbol (?=&lt;symbol&gt;)", "");
            name = name.replaceAll("(?<=\\s)section named (?=&lt;section&gt;)", "");

            name = name.trim();

            return new HexToolOption(name, command, aliases, arg);
        }

        public static HexToolOption createMutex(String name)
        {
            return new HexToolOption(name);
        }

        /**
         * Copies the parsed parts, strips a "DEPRECATED: " prefix from the label and derives the
         * type from the argument and description. tip is set before the prefix is stripped and
         * before trimName, so it keeps the whole description, prefix included, minus trailing
         * dots.
         */
        private HexToolOption(String name, String command, String[] aliases, String arg)
        {
            this.name                 = name;
            this.tip                  = name;
            this.command              = command;
            this.aliases              = new LinkedHashSet<String>();
            this.arg                  = arg;
            this.mutexOptions         = null;
            this.aliasListing         = "";


            // The 12 characters of "DEPRECATED: " are cut from the label only; the diagnostic
            // names the command, and the generators turn any non-null diagnostic into deprecation
            // metadata.
            if (this.name.startsWith("DEPRECATED: ")) {
                this.name                 = this.name.substring(12);
                this.deprecationDiagnostic = MessageFormat.format("{0} is deprecated and will be removed in a subsequent release.", this.command);
            }

            trimName();

            // Every alias, the command itself included, goes into the alias set and listing; each
            // alias in the set is later mapped to the option tag in the command map.
            for (String alias : aliases) {
                addAlias(alias);
            }

            // Type rules, first match wins: a command containing "-reg_config" is a string list;
            // with an argument, a comma list without "=", "[" or "..." is an enumeration such as
            // "on,off", "file" or "filename" is a file, the named section and symbol commands are
            // string lists, and anything else is a string. A description containing "May be
            // repeated" turns file and string into their list forms, and no argument at all means
            // a boolean switch.
            if (this.command.contains("-reg_config")) {
                this.type = Type.STRING_LIST;

            } else if (arg != null) {
                if (arg.contains(",") && (!arg.contains("=")) && (!arg.contains("[")) && (!arg.contains("..."))) {
                    this.type = Type.ENUM;

                } else if ("file".equals(arg) || "filename".equals(arg)) {
                    this.type = tip.contains("May be repeated") ? Type.FILE_LIST
                                                                : Type.FILE;
                } else if (this.command.contains("-exclude")
                    || this.command.contains("-diag_error") || this.command.contains("-diag_remark")
                    || this.command.contains("-diag_suppress") || this.command.contains("-diag_warning")
                    || this.command.contains("-host_image:hide") || this.command.contains("-host_image:show")
                    || this.command.contains("-add-section") || this.command.contains("-dump-section")
                    || this.command.contains("-only-section") || this.command.contains("-redefine-sym")
                    || this.command.contains("-remove-section") || this.command.contains("-set-section-alignment")
                    || this.command.contains("-set-section-flags") || this.command.contains("-strip-symbol")
                    || this.command.contains("-strip-unneeded-symbol") || this.command.contains("-add-symbol")
                    || this.command.contains("-change-start") || this.command.contains("-globalize-symbol")
                    || this.command.contains("-keep-global-symbol") || this.command.contains("-keep-section")
                    || this.command.contains("-keep-symbol") || this.command.contains("-localize-symbol")
                    || this.command.contains("-rename-section") || this.command.contains("-weaken-symbol")
                 ) {
                    this.type = Type.STRING_LIST;

                } else {
                    this.type = tip.contains("May be repeated") ? Type.STRING_LIST
                                                                : Type.STRING;
                }

            } else {
                this.type = Type.BOOLEAN;
            }
        }

        /**
         * Builds an empty MUTEX group with no command, alias set or listing, so addAlias does
         * nothing on it; generateHexTool adds members to mutexOptions and writes the group as one
         * enumerated option.
         */
        private HexToolOption(String name)
        {
            this.name                 = name;
            this.tip                  = name;
            this.command              = null;
            this.aliases              = null;
            this.arg                  = null;

            this.type                 = Type.MUTEX;
            this.mutexOptions         = new LinkedList<HexToolOption>();
            this.aliasListing         = null;

            trimName();
        }

        /**
         * command is the first alias and is null only for a MUTEX group; arg is the text after "="
         * in the rewritten spec, or null for switches.
         */
        public final String            command;
        /**
         * Insertion-ordered set of trimmed aliases; null for MUTEX groups, whose members carry
         * their own aliases.
         */
        public final Set<String>       aliases;
        public final String            arg;

        public final Type              type;
        /**
         * Members of a MUTEX group in the order they were met; null for parsed options.
         */
        public final List<HexToolOption> mutexOptions;

        /**
         * name and tip stay mutable because generateHexTool shortens the labels of grouped options
         * and appends " [deprecated]" to deprecated group entries.
         */
        public String                  name;
        public String                  tip;
        /**
         * Comma-separated aliases in the order added, shown in the option label and tip; starts
         * empty for parsed options and is null for groups.
         */
        public String                  aliasListing;
        /**
         * Non-null marks the option deprecated; set from a "DEPRECATED: " description or by
         * generateHexTool for --array and --binary.
         */
        public String                  deprecationDiagnostic;

        /**
         * Adds the trimmed alias to the set and appends it to the listing, e.g. adding "-s" then
         * "--strip-all" gives "-s, --strip-all". The objcopy generator also calls it to add the
         * command of an "Alias for" line to its target.
         */
        public void addAlias(String alias)
        {
            if (this.aliases == null) {
                return;
            }

            alias = alias.trim();
            this.aliases.add(alias);

            this.aliasListing = this.aliasListing + (this.aliasListing.isEmpty() ? "" : ", ") + alias;
        }

        /**
         * Shortens name to a label: drops parenthesized text, filler phrases, "=<placeholder>"
         * pieces and everything after the first sentence, then trailing dots and commas. tip only
         * loses trailing dots.
         */
        private void trimName()
        {
            // The match is greedy, so everything from the first "(" to the last ")" goes, even
            // across several groups.
            name = name.replaceAll("\\(.+\\)", "");

            name = name.replaceAll("\\susing specified style(?=\\.)", "");
            name = name.replaceAll("\\sunless otherwise specified(?=\\.)", "");
            name = name.replaceAll("\\sa list of(?=\\s)", "");
            name = name.replaceAll("\\sthe(?=\\s)", "");
            name = name.replaceAll("\\sa(?=\\s)", "");
            name = name.replaceAll("\\spurposes", "");
            name = name.replaceAll("if they are not", "if not");
            name = name.replaceAll("if it is not", "if not");
            name = name.replaceAll("each one", "each");

            // Removes escaped "=&lt;...&gt;" placeholders non-greedily, so each one is removed on
            // its own and the text between two of them stays.
            name = name.replaceAll("=&lt;.+?&gt;", "");

            name = name.trim();

            // Keeps the first sentence: "Strip all symbols. May be repeated" becomes "Strip all
            // symbols". A name with no period followed by whitespace and more text is left as it
            // is.
            Pattern pattern_name = Pattern.compile("(.+?)\\.\\s.+");
            Matcher         m    = pattern_name.matcher(name);

            if (m.matches()) {
                name = m.group(1);
            }

            while (name.endsWith(".") || name.endsWith(",")) {
                name = name.substring(0, name.length() - 1);
            }

            while (tip.endsWith(".")) {
                tip = tip.substring(0, tip.length() - 1);
            }

            name = name.trim();
            tip  = tip.trim();
        }
    }

    /**
     * Parsed input XML, stored by initialize for subclasses; the code here reads only inputFile.
     */
    protected Document inputDocument;

    public ISAFamilyDescriptor isaFamily;

    public ToolChainDescriptor toolChain;

    /**
     * Version token written into generated ids; for TICLANG and GNU initialize replaces it with
     * the template's version token.
     */
    public String definitionVersion;

    /**
     * Suffix of the generated and listing file names; it keeps the given version even when
     * definitionVersion is replaced, and falls back to the tool chain name when no version was
     * given.
     */
    public String generatedFileSuffix;

    public File generatorProjectRoot;

    public File outputDirectory;

    public boolean inDevelopmentMode;

    /**
     * True only when development mode is also on; see initialize.
     */
    public boolean inLegacySupportMode;

    /**
     * Always true in development mode, whatever was passed in.
     */
    public boolean forceOverwrite;

    /**
     * Must run before run or generateBody, since both read these fields. For TICLANG and GNU the
     * ids get the template's version token instead of a real version, and the file suffix falls
     * back to the tool chain name, so GNU with a null version gives the suffix "GNU".
     */
    public void initialize(File inputFile, Document inputDocument, ISAFamilyDescriptor isaFamily, ToolChainDescriptor toolChain, String definitionVersion,
                           File generatorProjectRoot, File outputDirectory, boolean inDevelopmentMode, boolean inLegacySupportMode, boolean forceOverwrite)
                           throws Exception
    {
        this.inputFile           = inputFile;
        this.inputDocument       = inputDocument;

        this.isaFamily           = isaFamily;
        this.toolChain           = toolChain;

        this.definitionVersion   = definitionVersion;
        this.generatedFileSuffix = definitionVersion;

        this.generatorProjectRoot = generatorProjectRoot;

        this.outputDirectory = outputDirectory;

        if ((this.toolChain == ToolChainDescriptor.TICLANG) || (this.toolChain == ToolChainDescriptor.GNU)) {
            this.definitionVersion = TemplateProcessor.TOK__DEF_VERSION;

            if (this.generatedFileSuffix == null) {
                this.generatedFileSuffix = this.toolChain.name();
            }
        }

        this.inDevelopmentMode  = inDevelopmentMode;
        // Legacy support is honoured only together with development mode, and development mode
        // also forces overwriting.
        this.inLegacySupportMode = inDevelopmentMode && inLegacySupportMode;
        this.forceOverwrite      = forceOverwrite || inDevelopmentMode;
    }

    /**
     * Chooses the template and output file, has TemplateProcessor write it unless it already
     * exists and overwriting is off, and returns the output file in either case. In development
     * mode outside legacy mode it also writes the option listing.
     */
    public File run()
        throws Exception
    {
        File outFile = null;

        String templateName = null;

        // Legacy mode writes a plugin.xml into a sibling of the generator project, named after the
        // ISA family, and this path is written without the existence check used below.
        if (this.inLegacySupportMode) {
            templateName = TemplateProcessor.TEMPLATE__LEGACY;

            File workspaceDir = this.generatorProjectRoot.getParentFile();

            outFile = new File(workspaceDir, "com.ti.ccstudio.buildDefinitions." + isaFamily.id + "_legacy/plugin.xml");

        } else {
            // The tool template name carries a tool chain token, replaced here by the chain's enum
            // name.
            templateName = TemplateProcessor.TEMPLATE__TOOL.replace(TemplateProcessor.TOK__TOOL_CHAIN, this.toolChain.name());

            // For ISA id "abc" with suffix "GNU" the name is "template_tool__abc_GNU.xml"; other
            // tool chains get plain "abc_<suffix>.xml".
            String outFileName = this.isaFamily.id + "_" + this.generatedFileSuffix + ".xml";

            if ((toolChain == ToolChainDescriptor.TICLANG) || (toolChain == ToolChainDescriptor.GNU)) {
                outFileName = "template_tool__" + outFileName;
            }

            outFile = new File(this.outputDirectory, outFileName);

            // An existing file is returned untouched, and the option listing is then not written
            // either.
            if (outFile.isFile() && !this.forceOverwrite) {
                return outFile;
            }
        }

        (new TemplateProcessor(this.generatorProjectRoot, this.isaFamily, this.definitionVersion)).run(templateName, this.inputFile, outFile, this);

        // The listing prints toolOptionListing as it stands at this point, so it has to follow the
        // template run.
        if (this.inDevelopmentMode && !this.inLegacySupportMode) {
            generateOptionListing();
        }

        return outFile;
    }

    protected File inputFile;

    /**
     * Every gen call and every map printer writes to this writer, so it must be set before
     * generateBody or any generate method runs.
     */
    protected void setWriter(PrintWriter writer)
    {
        this.out = writer;
    }

    public PrintWriter getWriter()
    {
        return(this.out);
    }

    /**
     * Returns the command-to-tag map of a tool, creating it on first use; insertion order is kept,
     * and a later put for the same command replaces its tag.
     */
    public Map<String, String> getOptionCommandMap(String toolId)
    {
        Map<String, String> optionCommandMap = this.toolOptionCommandMap.get(toolId);

        if (optionCommandMap == null) {
                    this.toolOptionCommandMap.put(toolId, optionCommandMap = new LinkedHashMap<String, String>());
        }

        return(optionCommandMap);
    }

    /**
     * One map shared by all tools and keyed by build-object id; the live map is returned, so
     * callers add to it directly.
     */
    public Map<String, ABuildObjectMetadata> getOptionMetadataMap()
    {
        return(this.toolOptionMetadataMap);
    }

    /**
     * Same lazy per-tool creation as the command map; keys are option tags, each holding migration
     * rules per source tool chain.
     */
    public Map<String, OptionMigrationDetails> getOptionMigrationMap(String toolId)
    {
        Map<String, OptionMigrationDetails> optionMigrationMap = this.toolOptionMigrationRuleMap.get(toolId);

        if (optionMigrationMap == null) {
            this.toolOptionMigrationRuleMap.put(toolId, optionMigrationMap = new LinkedHashMap<String, OptionMigrationDetails>());
        }

        return(optionMigrationMap);
    }

    /**
     * Keyed by tool tag such as "hex" or "objcopy" rather than tool id; each set holds option and
     * value tags that generateOptionListing prints sorted.
     */
    public Set<String> getOptionListing(String toolTag)
    {
        Set<String> optionListing = this.toolOptionListing.get(toolTag);

        if (optionListing == null) {
                    this.toolOptionListing.put(toolTag, optionListing = new LinkedHashSet<String>());
        }

        return(optionListing);
    }

    /**
     * Subclass tools come first, then objcopy and hex tools when a listing exists next to the
     * input file: for "foo.xml" these are "objcopy/foo.txt" and "hex/foo.txt". Being final, it
     * fixes this order and subclasses only supply doGenerateBody.
     */
    public final void generateBody()
    {
        doGenerateBody();

        File objcopyUtilityListingFile = new File(this.inputFile.getParentFile(), "objcopy/" + this.inputFile.getName().replace(".xml", ".txt"));
        if (objcopyUtilityListingFile.isFile()) {
            generateObjcopyTool(objcopyUtilityListingFile);
        }

        File hexUtilityListingFile = new File(this.inputFile.getParentFile(), "hex/" + this.inputFile.getName().replace(".xml", ".txt"));
        if (hexUtilityListingFile.isFile()) {
            generateHexTool(hexUtilityListingFile);
        }
    }

    /**
     * Writes the subclass's tool definitions to out; runs before the objcopy and hex tools are
     * written.
     */
    protected abstract void doGenerateBody();

    protected PrintWriter out;

    /**
     * Tool id to command-to-tag map, printed by generateCommandMap.
     */
    protected Map<String, Map<String, String>> toolOptionCommandMap = new LinkedHashMap<String, Map<String, String>>();

    /**
     * Build-object id to metadata such as deprecation details, printed by generateMetadataMap.
     */
    protected Map<String, ABuildObjectMetadata> toolOptionMetadataMap = new LinkedHashMap<String, ABuildObjectMetadata>();

    /**
     * Tool id to option tag to migration details, printed by generateMigrationRuleMap.
     */
    protected Map<String, Map<String, OptionMigrationDetails>> toolOptionMigrationRuleMap = new LinkedHashMap<String, Map<String, OptionMigrationDetails>>();

    /**
     * Tool tag to the option and value tags generated for it, printed by generateOptionListing.
     */
    protected Map<String, Set<String>> toolOptionListing = new LinkedHashMap<String, Set<String>>();

    /**
     * Writes an objcopy tool element from a help listing: a fixed header with input type, output
     * type and enable option, then one category per heading line, with the options under a heading
     * written when the next heading or the end is reached. Options with no heading go into an
     * "Options" category that also holds a synthetic output-file option, and any category is split
     * after nine options. Exceptions are caught and printed, not thrown.
     */
    private void generateObjcopyTool(File objcopyUtilityListingFile)
    {
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(objcopyUtilityListingFile), "UTF-8"));

            String idToken     = this.isaFamily.id + '_' + this.definitionVersion;
            String commonPrefix = "com.ti.ccstudio.buildDefinitions." + idToken + '.';
            String      toolTag  = "objcopy";
            String        toolId  = commonPrefix + toolTag;

            gen(2, "<tool");
            gen(2, "\tid=\"" + toolId + "\"");
            gen(2, "\tsuperClass=\"com.ti.ccstudio.buildDefinitions.baseHexTool\"");
            gen(2, "\tname=\"" + isaFamily.buildToolFamilyName + " Objcopy Utility\"");
            gen(2, "\tnatureFilter=\"both\"");
            gen(2, "\tcommandLineGenerator=\"com.ti.ccstudio.project.core.internal.build.HexCommandLineGenerator\"");
            gen(2, "\tcommandLinePattern=\"${command} ${flags} ${inputs} ${output}\"");
            gen(2, "\tcommand=\"&quot;${CG_TOOL_OBJCOPY}&quot;\">");
            // The input type takes executables and names EXE_OUTPUTS again as an additional input,
            // as the note written into the XML explains; the output type is the primary binary
            // output.
            gen(2, "\t<inputType");
            gen(2, "\t\tid=\"com.ti.ccstudio.buildDefinitions." + idToken + '.' + toolTag + ".inputType__EXE\"");
            gen(2, "\t\tname=\"Executable File\"");
            gen(2, "\t\tsourceContentType=\"org.eclipse.cdt.managedbuilder.core.executableFile\"");
            gen(2, "\t\tmultipleOfType=\"true\"");
            gen(2, "\t\tbuildVariable=\"EXE_OUTPUTS\">");
            gen(2, "\t\t<!-- >> NOTE [devuser]: Workaround for https://bugzilla.example/show_bug.cgi?id=9678 - CDT stops constructing build-description once it reaches target-tool (linker), so .hex files are not deleted during incremental build, since they're not part of build-description. Specifying the 'redundant' additional-input, 'EXE_OUTPUTS', happens to work around this problem.  -->");
            gen(2, "\t\t<additionalInput");
            gen(2, "\t\t\tkind=\"additionalinput\"");
            gen(2, "\t\t\tpaths=\"$(EXE_OUTPUTS)\"/>");
            gen(2, "\t\t<!-- << -->");
            gen(2, "\t</inputType>");
            gen(2, "\t<outputType");
            gen(2, "\t\tid=\"com.ti.ccstudio.buildDefinitions." + idToken + '.' + toolTag + ".outputType__BIN\"");
            gen(2, "\t\tname=\"Binary File\"");
            gen(2, "\t\toutputContentType=\"com.ti.common.core.binFile\"");
            gen(2, "\t\tnameProvider=\"com.ti.ccstudio.project.core.internal.build.HexOutputNameProvider\"");
            gen(2, "\t\tprimaryOutput=\"true\"");
            gen(2, "\t\tbuildVariable=\"BIN_OUTPUTS\"/>");
            gen(2, "\t<option");
            gen(2, "\t\tid=\"" + toolId + ".TOOL_ENABLE\"");
            gen(2, "\t\tname=\"Enable tool\"");
            gen(2, "\t\tcategory=\"" + toolId + "\"");
            gen(2, "\t\tvalueType=\"boolean\"/>");

            String previousLine        = null;
            String currentCategoryId   = null;
            String currentCategoryTag  = null;
            // Options of the current heading, held until the next heading or the end so they can
            // be counted into categories.
            List<HexToolOption> currentOptions = new LinkedList<HexToolOption>();
            // Counted over the whole listing, so each "cont'd" category gets its own id.
            int categoryCount = 0;

            // Lines whose description starts "Alias for " are not options of their own; they are
            // stored under the command they name and merged into that option as an extra alias
            // when it is written.
            Map<String, HexToolOption> aliasIndex     = new HashMap<String, HexToolOption>();
            Map<String, HexToolOption> optionIndex    = new HashMap<String, HexToolOption>();

            String currentLine = reader.readLine();

            // previousLine is the line being handled and currentLine the one after it. After a
            // last line that is not blank the loop makes one extra pass over an empty line, where
            // the final flush writes the options still pending.
            while ((currentLine != null) || (previousLine != null)) {
                if (previousLine == null) {
                    previousLine = currentLine;
                    currentLine  = reader.readLine();
                    continue;
                }

                String line = previousLine.trim();

                // A following line indented by ten or more spaces continues an option's
                // description and is joined to it. Only one such line is joined, and it is still
                // visited on the next pass, where it is skipped unless it looks like an option or
                // a heading.
                if ((currentLine != null) && currentLine.matches("\\s{10,}.*") && previousLine.matches("\\s*-.*")) {
                    line = line + ' ' + currentLine.trim();
                }

                // previousLine now holds the next line to handle, so the branches below mostly
                // need only advance currentLine.
                previousLine = currentLine;

                // A heading (capital first, colon last) or the final empty pass writes the options
                // collected so far, before the heading opens its own category; with no options
                // collected nothing is written.
                if ((line.matches("[A-Z].*:") || (line.isEmpty() && (currentLine == null))) && !currentOptions.isEmpty()) {
                    int optionCount  = 0;

                    for (HexToolOption option : currentOptions) {
                        optionCount += 1;

                        // For options before any heading this opens the default "OPTIONS" category
                        // once, with a synthetic output-file option, and the category stays
                        // current for later unheaded options.
                        if (currentCategoryId == null) {
                            categoryCount += 1;

                            currentCategoryTag  = "OPTIONS";
                            currentCategoryId   = commonPrefix + "cat." + toolTag + "." + currentCategoryTag;

                            gen(3, "<optionCategory");
                            gen(4, "id=\"" + currentCategoryId + "\"");
                            gen(4, "name=\"Options\"");
                            gen(4, "owner=\"" + toolId + "\"/>");

                            gen(3, "<option");
                            gen(4, "id=\"" + toolId + ".OUTPUT_FILE\"");
                            gen(4, "name=\"Specify output file name\"");
                            gen(4, "tip=\"Specify output file name.\"");
                            gen(4, "category=\"" + currentCategoryId + "\"");
                            gen(4, "resourceFilter=\"project\"");
                            gen(4, "applicabilityCalculator=\"com.ti.common.project.core.internal.options.VirtualOptionApplicability\"");
                            gen(4, "command=\"${value}\"");
                            gen(4, "commandGenerator=\"com.ti.common.project.core.internal.options.QuotedOptionCommandGenerator\"");
                            gen(4, "browseType=\"file\"");
                            gen(4, "browseFilterPath=\"${PROJECT_ROOT}\"");
                            gen(4, "valueType=\"string\"/>");

                        } else if (optionCount == 10) {
                            categoryCount += 1;
                            optionCount    = 1;

                            currentCategoryTag = "OPTIONS_" + categoryCount;
                            currentCategoryId  = commonPrefix + "cat." + toolTag + "." + currentCategoryTag;

                            gen(3, "<optionCategory");
                            gen(4, "id=\"" + currentCategoryId + "\"");
                            gen(4, "name=\"Options (cont'd...)\"");
                            gen(4, "owner=\"" + toolId + "\"/>");
                        }

                        // Removing the entry means an "Alias for" line adds its command to one
                        // option only, and only if it was read before its target's batch is
                        // written; aliases whose target never appears are dropped.
                        HexToolOption aliasOption = aliasIndex.remove(option.command);

                        if (aliasOption != null) {
                            option.addAlias(aliasOption.command);
                        }

                        String optionTag = AGenerator.composeTag(option.command);
                        String optionId  = toolId + '.' + optionTag;

                        gen(3, "<option");
                        gen(4, "id=\"" + optionId + "\"");
                        // Label and tip both show the aliases, and "&lt;BODY&gt;" is written
                        // between the alias line and the description in the tip.
                        gen(4, "name=\"" + option.name + " (" + option.aliasListing + ")\"");
                        gen(4, "tip=\"Aliases: " + option.aliasListing + "&lt;BODY&gt;" + option.tip + ".\"");
                        gen(4, "category=\"" + currentCategoryId + "\"");
                        gen(4, "resourceFilter=\"project\"");

                        // A listed option whose tag is OUTPUT_FILE (command "-o" or "--outfile")
                        // gets the same applicability calculator as the synthetic one and, because
                        // the branches exclude each other, is never flagged deprecated.
                        if (optionTag.equals("OUTPUT_FILE")) {
                            gen(4, "applicabilityCalculator=\"com.ti.common.project.core.internal.options.VirtualOptionApplicability\"");

                        } else if (option.deprecationDiagnostic != null) {
                            gen(4, "applicabilityCalculator=\"com.ti.ccstudio.project.core.internal.options.DeprecatedOptionApplicabilityCalculator\"");

                            // Deprecated options get a REMARK with the diagnostic from the
                            // constructor and are stored in the shared metadata map under the
                            // option id, which generateMetadataMap prints.
                            OptionDeprecationDetails deprecate = new OptionDeprecationDetails(ADeprecationDetails.Severity.REMARK, option.deprecationDiagnostic);

                            OptionMetadata metadata = new OptionMetadata(optionId, null, true, deprecate);

                            this.toolOptionMetadataMap.put(optionId, metadata);
                        }

                        // Booleans carry their command unchanged and default to off; every alias
                        // maps to the option tag, and continue skips the value-type branches
                        // below.
                        if (option.type == HexToolOption.Type.BOOLEAN) {
                            gen(4, "defaultValue=\"false\"");

                            gen(4, "command=\"" + option.command + "\"");
                            gen(4, "valueType=\"boolean\"/>");

                            getOptionListing(toolTag).add(optionTag);

                            for (String alias : option.aliases) {
                                getOptionCommandMap(toolId).put(alias, optionTag);
                            }

                            continue;
                        }

                        // Double-dash commands take their value joined by "=", others as a
                        // separate word, so "--name" writes "--name=" and "-x" writes "-x
                        // ${value}".
                        if (option.command.startsWith("--")) {
                            gen(4, "command=\"" + option.command + "=\"");

                        } else {
                            gen(4, "command=\"" + option.command + " ${value}\"");
                        }

                        // Enumerations start with an empty "_none" value whose command is empty;
                        // each listed value writes "command=value" and maps "alias=value" to
                        // "TAG.value". --diag_wrap with "on,off" gets the values DIAG_WRAP.on and
                        // DIAG_WRAP.off and defaults to off.
                        if (option.type == HexToolOption.Type.ENUM) {
                            if ("--diag_wrap".equals(option.command)) {
                                gen(4, "defaultValue=\"" + optionId + ".off\"");
                            }

                            gen(4, "valueType=\"enumerated\">");
                            gen(4, "<enumeratedOptionValue");
                            gen(5, "id=\"" + optionId + '.' + "_none" + "\"");
                            gen(5, "name=\"\"");
                            gen(5, "command=\"\"/>");

                            getOptionListing(toolTag).add(optionTag + '.' + "_none");

                            for (String entry : option.arg.split(",")) {
                                gen(4, "<enumeratedOptionValue");
                                gen(5, "id=\"" + optionId + '.' + entry + "\"");
                                gen(5, "name=\"" + entry + "\"");
                                gen(5, "command=\"" + option.command + '=' + entry + "\"/>");

                                getOptionListing(toolTag).add(optionTag + '.' + entry);

                                for (String alias : option.aliases) {
                                    getOptionCommandMap(toolId).put(alias + '=' + entry, optionTag + "." + entry);
                                }
                            }

                            gen(3, "</option>");

                            continue;
                        }

                        // File options get quoted values and a file browser rooted at the project
                        // root; the FILE_LIST form below differs only by holding several values.
                        if (option.type == HexToolOption.Type.FILE) {
                            gen(4, "commandGenerator=\"com.ti.common.project.core.internal.options.QuotedOptionCommandGenerator\"");
                            gen(4, "browseType=\"file\"");
                            gen(4, "browseFilterPath=\"${PROJECT_ROOT}\"");
                            gen(4, "valueType=\"string\"/>");

                            getOptionListing(toolTag).add(optionTag);

                            for (String alias : option.aliases) {
                                getOptionCommandMap(toolId).put(alias, optionTag);
                            }

                            continue;
                        }

                        if (option.type == HexToolOption.Type.FILE_LIST) {
                            gen(4, "commandGenerator=\"com.ti.common.project.core.internal.options.QuotedOptionCommandGenerator\"");
                            gen(4, "browseType=\"file\"");
                            gen(4, "browseFilterPath=\"${PROJECT_ROOT}\"");
                            gen(4, "valueType=\"stringList\"/>");

                            getOptionListing(toolTag).add(optionTag);

                            for (String alias : option.aliases) {
                                getOptionCommandMap(toolId).put(alias, optionTag);
                            }

                            continue;
                        }

                        // Plain string and string-list options need only their value type besides
                        // the common attributes.
                        if (option.type == HexToolOption.Type.STRING) {
                            gen(4, "valueType=\"string\"/>");

                            getOptionListing(toolTag).add(optionTag);

                            for (String alias : option.aliases) {
                                getOptionCommandMap(toolId).put(alias, optionTag);
                            }

                            continue;
                        }

                        if (option.type == HexToolOption.Type.STRING_LIST) {
                            gen(4, "valueType=\"stringList\"/>");

                            getOptionListing(toolTag).add(optionTag);

                            for (String alias : option.aliases) {
                                getOptionCommandMap(toolId).put(alias, optionTag);
                            }

                            continue;
                        }
                    }

                    // Clearing lets the next heading collect only its own options.
                    currentOptions.clear();
                }

                // A heading opens a category whose tag comes from composeTag: "Output Format
                // Options:" gives the tag OUTPUT_FORMAT and the name "Output Format Options". This
                // branch reads ahead itself and skips the common advance at the bottom.
                if (line.matches("[A-Z].*:")) {
                    currentCategoryTag = AGenerator.composeTag(line);
                    currentCategoryId  = commonPrefix + "cat." + toolTag + "." + currentCategoryTag;

                    gen(3, "<optionCategory");
                    gen(4, "id=\"" + currentCategoryId + "\"");
                    gen(4, "name=\"" + line.replace(":", "").trim() + "\"");
                    gen(4, "owner=\"" + toolId + "\"/>");

                    previousLine = currentLine;
                    currentLine  = reader.readLine();

                    continue;
                }

                // Option lines are parsed, and lines parse rejects are dropped without any
                // message.
                if (line.matches("\\s*-.*")) {
                    HexToolOption option = HexToolOption.parse(line);

                    if (option != null) {
                        if (option.name.startsWith("Alias for ")) {
                            aliasIndex.put(option.name.substring(10).trim(), option);

                        } else {
                            optionIndex.put(option.command, option);
                            currentOptions.add(option);
                        }
                    }
                }

                previousLine = ((currentLine == null) && !line.isEmpty()) ? "" : currentLine;
                currentLine  = reader.readLine();
            }

            // Every tool ends with a hidden string-list option for flags not covered above,
            // written after all categories.
            gen(3, "<option");
            gen(4, "id=\"" + toolId + ".OTHER_FLAGS\"");
            gen(4, "name=\"Other flags\"");
            gen(4, "applicabilityCalculator=\"com.ti.common.project.core.internal.options.HiddenOptionApplicability\"");
            gen(4, "valueType=\"stringList\"/>");

            gen(2, "</tool>");

        } catch (Exception x) {
            x.printStackTrace();

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException x) {}
            }
        }
    }

    /**
     * Writes the hex utility tool from its help listing with the same look-ahead loop as the
     * objcopy tool, but with the output flag "-o" in the header, no category splitting and no
     * synthetic output-file option. Image switches and output-format switches are folded into
     * MUTEX groups, each written as one drop-down at the place its first member appeared.
     */
    private void generateHexTool(File hexUtilityListingFile)
    {
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(hexUtilityListingFile), "UTF-8"));

            String idToken     = this.isaFamily.id + '_' + this.definitionVersion;
            String commonPrefix = "com.ti.ccstudio.buildDefinitions." + idToken + '.';
            String      toolTag  = "hex";
            String        toolId  = commonPrefix + toolTag;

            gen(2, "<tool");
            gen(2, "\tid=\"" + toolId + "\"");
            gen(2, "\tsuperClass=\"com.ti.ccstudio.buildDefinitions.baseHexTool\"");
            gen(2, "\tname=\"" + isaFamily.buildToolFamilyName + " Hex Utility\"");
            gen(2, "\tnatureFilter=\"both\"");
            gen(2, "\tcommandLineGenerator=\"com.ti.ccstudio.project.core.internal.build.HexCommandLineGenerator\"");
            gen(2, "\tcommandLinePattern=\"${command} ${flags} ${output_flag} ${output} ${inputs}\"");
            gen(2, "\tcommand=\"&quot;${CG_TOOL_HEX}&quot;\"");
            gen(2, "\toutputFlag=\"-o\">");
            gen(2, "\t<inputType");
            gen(2, "\t\tid=\"com.ti.ccstudio.buildDefinitions." + idToken + '.' + toolTag + ".inputType__EXE\"");
            gen(2, "\t\tname=\"Executable File\"");
            gen(2, "\t\tsourceContentType=\"org.eclipse.cdt.managedbuilder.core.executableFile\"");
            gen(2, "\t\tmultipleOfType=\"true\"");
            gen(2, "\t\tbuildVariable=\"EXE_OUTPUTS\">");
            gen(2, "\t\t<!-- >> NOTE [devuser]: Workaround for https://bugzilla.example/show_bug.cgi?id=9678 - CDT stops constructing build-description once it reaches target-tool (linker), so .hex files are not deleted during incremental build, since they're not part of build-description. Specifying the 'redundant' additional-input, 'EXE_OUTPUTS', happens to work around this problem.  -->");
            gen(2, "\t\t<additionalInput");
            gen(2, "\t\t\tkind=\"additionalinput\"");
            gen(2, "\t\t\tpaths=\"$(EXE_OUTPUTS)\"/>");
            gen(2, "\t\t<!-- << -->");
            gen(2, "\t</inputType>");
            gen(2, "\t<outputType");
            gen(2, "\t\tid=\"com.ti.ccstudio.buildDefinitions." + idToken + '.' + toolTag + ".outputType__BIN\"");
            gen(2, "\t\tname=\"Binary File\"");
            gen(2, "\t\toutputContentType=\"com.ti.common.core.binFile\"");
            gen(2, "\t\tnameProvider=\"com.ti.ccstudio.project.core.internal.build.HexOutputNameProvider\"");
            gen(2, "\t\tprimaryOutput=\"true\"");
            gen(2, "\t\tbuildVariable=\"BIN_OUTPUTS\"/>");
            gen(2, "\t<option");
            gen(2, "\t\tid=\"" + toolId + ".TOOL_ENABLE\"");
            gen(2, "\t\tname=\"Enable tool\"");
            gen(2, "\t\tcategory=\"" + toolId + "\"");
            gen(2, "\t\tvalueType=\"boolean\"/>");

            String previousLine        = null;
            String currentCategoryId   = null;
            String currentCategoryTag  = null;
            List<HexToolOption> currentOptions = new LinkedList<HexToolOption>();

            // Groups are looked up by name across the whole listing, so each group is created and
            // queued only once.
            Map<String, HexToolOption> mutexIndex     = new HashMap<String, HexToolOption>();

            String currentLine = reader.readLine();

            while ((currentLine != null) || (previousLine != null)) {
                if (previousLine == null) {
                    previousLine = currentLine;
                    currentLine  = reader.readLine();
                    continue;
                }

                String line = previousLine.trim();

                if ((currentLine != null) && currentLine.matches("\\s{10,}.*") && previousLine.matches("\\s*-.*")) {
                    line = line + ' ' + currentLine.trim();
                }

                previousLine = currentLine;

                if ((line.matches("[A-Z].*:") || (line.isEmpty() && (currentLine == null))) && !currentOptions.isEmpty()) {
                    // Options before any heading sit directly on the tool, using the tool id as
                    // their category.
                    if (currentCategoryId == null) {
                        currentCategoryId  = toolId;
                    }

                    for (HexToolOption option : currentOptions) {
                        // A group becomes one enumerated option whose values are its members; its
                        // tag comes from the group name, so "Output format" gives OUTPUT_FORMAT.
                        if (option.type == HexToolOption.Type.MUTEX) {
                            String  groupTag = AGenerator.composeTag(option.name);
                            String groupId  = toolId + '.' + groupTag;

                            boolean         hasDeprecatedEntries = false;

                            // This first pass only decides whether any member is deprecated, since
                            // the option header written next needs the extra calculator and value
                            // handler; it also renames deprecated members and records their value
                            // metadata.
                            for (HexToolOption mutexOption : option.mutexOptions) {
                                if (mutexOption.type == HexToolOption.Type.BOOLEAN) {
                                    String optionTag = AGenerator.composeTag(mutexOption.command);
                                    String valueId  = groupId + '.' + optionTag;

                                    if (optionTag.equals("ARRAY") || optionTag.equals("BINARY")) {
                                        // ARRAY and BINARY entries are not marked deprecated.

                                    } else {
                                        if (mutexOption.deprecationDiagnostic != null) {
                                            hasDeprecatedEntries = true;

                                            mutexOption.name = mutexOption.name + " [deprecated]";

                                            ValueDeprecationDetails deprecate = new ValueDeprecationDetails(ADeprecationDetails.Severity.REMARK, mutexOption.deprecationDiagnostic,
                                                                                                                                                null, false);

                                            EnumeratedOptionValueMetadata metadata = new EnumeratedOptionValueMetadata(valueId, deprecate);

                                            this.toolOptionMetadataMap.put(valueId, metadata);
                                        }
                                    }
                                }
                            }

                            gen(3, "<option");
                            gen(4, "id=\"" + groupId + "\"");
                            gen(4, "name=\"" + option.name + "\"");
                            gen(4, "tip=\"&lt;BODY&gt;" + option.tip + ".\"");
                            gen(4, "category=\"" + currentCategoryId + "\"");
                            gen(4, "resourceFilter=\"project\"");

                            if (hasDeprecatedEntries) {
                                gen(4, "applicabilityCalculator=\"com.ti.ccstudio.project.core.internal.options.DeprecatedOptionApplicabilityCalculator\"");
                                gen(4, "valueHandler=\"com.ti.ccstudio.project.core.internal.options.DeprecatedEnumOptionValueHandler\"");
                            }

                            gen(4, "valueType=\"enumerated\">");

                            gen(4, "<enumeratedOptionValue");
                            gen(5, "id=\"" + groupId + '.' + "_none" + "\"");
                            gen(5, "name=\"\"");
                            gen(5, "command=\"\"/>");

                            getOptionListing(toolTag).add(groupTag + "." + "_none");

                            // After the "_none" value, boolean members become values writing their
                            // own command, and enum members add one value per entry whose tag is
                            // the command tag with the entry appended directly, so "--foo" with
                            // "a,b" gives FOOa and FOOb.
                            for (HexToolOption mutexOption : option.mutexOptions) {
                                if (mutexOption.type == HexToolOption.Type.BOOLEAN) {
                                    String optionTag = AGenerator.composeTag(mutexOption.command);
                                    String valueId  = groupId + '.' + optionTag;

                                    gen(4, "<enumeratedOptionValue");
                                    gen(5, "id=\"" + valueId + "\"");
                                    gen(5, "name=\"" + mutexOption.name + " (" + mutexOption.aliasListing + ")\"");
                                    gen(5, "command=\"" + mutexOption.command + "\"/>");

                                    getOptionListing(toolTag).add(groupTag + "." + optionTag);

                                    for (String alias : mutexOption.aliases) {
                                        getOptionCommandMap(toolId).put(alias, groupTag + "." + optionTag);
                                    }

                                    continue;
                                }

                                if (mutexOption.type == HexToolOption.Type.ENUM) {
                                    for (String entry : mutexOption.arg.split(",")) {
                                        String optionTag = AGenerator.composeTag(mutexOption.command) + entry;
                                        String valueId  = groupId + '.' + optionTag;

                                        gen(4, "<enumeratedOptionValue");
                                        gen(5, "id=\"" + valueId + "\"");
                                        gen(5, "name=\"" + mutexOption.name + " (" + mutexOption.aliasListing + '=' + entry + ")\"");
                                        gen(5, "command=\"" + mutexOption.command + '=' + entry + "\"/>");

                                        getOptionListing(toolTag).add(groupTag + "." + optionTag);

                                        for (String alias : mutexOption.aliases) {
                                            getOptionCommandMap(toolId).put(alias + '=' + entry, groupTag + "." + optionTag);
                                        }
                                    }

                                    continue;
                                }
                            }

                            gen(3, "</option>");

                            continue;
                        }

                        String optionTag = AGenerator.composeTag(option.command);
                        String optionId  = toolId + '.' + optionTag;

                        gen(3, "<option");
                        gen(4, "id=\"" + optionId + "\"");
                        gen(4, "name=\"" + option.name + " (" + option.aliasListing + ")\"");
                        gen(4, "tip=\"Aliases: " + option.aliasListing + "&lt;BODY&gt;" + option.tip + ".\"");
                        gen(4, "category=\"" + currentCategoryId + "\"");
                        gen(4, "resourceFilter=\"project\"");

                        if (optionTag.equals("OUTPUT_FILE")) {
                            gen(4, "applicabilityCalculator=\"com.ti.common.project.core.internal.options.VirtualOptionApplicability\"");

                        } else if (option.deprecationDiagnostic != null) {
                            gen(4, "applicabilityCalculator=\"com.ti.ccstudio.project.core.internal.options.DeprecatedOptionApplicabilityCalculator\"");

                            OptionDeprecationDetails deprecate = new OptionDeprecationDetails(ADeprecationDetails.Severity.REMARK, option.deprecationDiagnostic);
                            OptionMetadata           metadata  = new OptionMetadata(optionId, null, true, deprecate);

                            this.toolOptionMetadataMap.put(optionId, metadata);
                        }

                        if (option.type == HexToolOption.Type.BOOLEAN) {
                            gen(4, "defaultValue=\"false\"");

                            gen(4, "command=\"" + option.command + "\"");
                            gen(4, "valueType=\"boolean\"/>");

                            getOptionListing(toolTag).add(optionTag);

                            if (optionTag.equals("ARRAY") || optionTag.equals("BINARY")) {
                                // ARRAY and BINARY get no command mapping.

                            } else {
                                for (String alias : option.aliases) {
                                    getOptionCommandMap(toolId).put(alias, optionTag);
                                }
                            }

                            continue;
                        }

                        if (option.command.startsWith("--")) {
                            gen(4, "command=\"" + option.command + "=\"");

                        } else {
                            gen(4, "command=\"" + option.command + " ${value}\"");
                        }

                        if (option.type == HexToolOption.Type.ENUM) {
                            if ("--diag_wrap".equals(option.command)) {
                                gen(4, "defaultValue=\"" + optionId + ".off\"");
                            }

                            gen(4, "valueType=\"enumerated\">");
                            gen(4, "<enumeratedOptionValue");
                            gen(5, "id=\"" + optionId + '.' + "_none" + "\"");
                            gen(5, "name=\"\"");
                            gen(5, "command=\"\"/>");

                            getOptionListing(toolTag).add(optionTag + '.' + "_none");

                            for (String entry : option.arg.split(",")) {
                                gen(4, "<enumeratedOptionValue");
                                gen(5, "id=\"" + optionId + '.' + entry + "\"");
                                gen(5, "name=\"" + entry + "\"");
                                gen(5, "command=\"" + option.command + '=' + entry + "\"/>");

                                getOptionListing(toolTag).add(optionTag + '.' + entry);

                                for (String alias : option.aliases) {
                                    getOptionCommandMap(toolId).put(alias + '=' + entry, optionTag + "." + entry);
                                }
                            }

                            gen(3, "</option>");

                            continue;
                        }

                        if (option.type == HexToolOption.Type.FILE) {
                            gen(4, "commandGenerator=\"com.ti.common.project.core.internal.options.QuotedOptionCommandGenerator\"");
                            gen(4, "browseType=\"file\"");
                            gen(4, "browseFilterPath=\"${PROJECT_ROOT}\"");
                            gen(4, "valueType=\"string\"/>");

                            getOptionListing(toolTag).add(optionTag);

                            for (String alias : option.aliases) {
                                getOptionCommandMap(toolId).put(alias, optionTag);
                            }

                            continue;
                        }

                        if (option.type == HexToolOption.Type.FILE_LIST) {
                            gen(4, "commandGenerator=\"com.ti.common.project.core.internal.options.QuotedOptionCommandGenerator\"");
                            gen(4, "browseType=\"file\"");
                            gen(4, "browseFilterPath=\"${PROJECT_ROOT}\"");
                            gen(4, "valueType=\"stringList\"/>");

                            getOptionListing(toolTag).add(optionTag);

                            for (String alias : option.aliases) {
                                getOptionCommandMap(toolId).put(alias, optionTag);
                            }

                            continue;
                        }

                        if (option.type == HexToolOption.Type.STRING) {
                            gen(4, "valueType=\"string\"/>");

                            getOptionListing(toolTag).add(optionTag);

                            for (String alias : option.aliases) {
                                getOptionCommandMap(toolId).put(alias, optionTag);
                            }

                            continue;
                        }

                        if (option.type == HexToolOption.Type.STRING_LIST) {
                            gen(4, "valueType=\"stringList\"/>");

                            getOptionListing(toolTag).add(optionTag);

                            for (String alias : option.aliases) {
                                getOptionCommandMap(toolId).put(alias, optionTag);
                            }

                            continue;
                        }
                    }

                    currentOptions.clear();
                }

                if (line.matches("[A-Z].*:")) {
                    currentCategoryTag = AGenerator.composeTag(line);
                    currentCategoryId  = commonPrefix + "cat." + toolTag + "." + currentCategoryTag;

                    gen(3, "<optionCategory");
                    gen(4, "id=\"" + currentCategoryId + "\"");
                    gen(4, "name=\"" + line.replace(":", "").trim() + "\"");
                    gen(4, "owner=\"" + toolId + "\"/>");

                    previousLine = currentLine;
                    currentLine  = reader.readLine();

                    continue;
                }

                if (line.matches("\\s*-.*")) {
                    HexToolOption option = HexToolOption.parse(line);

                    if (option != null) {
                        // Only switches and enumerations can join a group; options that take a
                        // value always stand alone.
                        if ((option.type == HexToolOption.Type.BOOLEAN) || (option.type == HexToolOption.Type.ENUM)) {
                            // Image switches join "Object format" under any heading; a label such
                            // as "Output raw Object format" is cut to "raw" by removing the
                            // 7-character "Output " and the 14-character " Object format".
                            if ("--host_image".equals(option.command) || "--load_image".equals(option.command)) {
                                String mutexName = "Object format";

                                HexToolOption mutex = mutexIndex.get(mutexName);

                                if (mutex == null) {
                                    mutexIndex.put(mutexName, (mutex = HexToolOption.createMutex(mutexName)));
                                    currentOptions.add(mutex);
                                }

                                mutex.mutexOptions.add(option);

                                if (option.name.startsWith("Output ") && option.name.endsWith(" Object format")) {
                                    option.name = option.name.substring(7, option.name.length() - 14);
                                }

                            } else {
                                // Under the OUTPUT_FORMAT heading every other switch joins "Output
                                // format"; its label loses " output format", or the 7 characters
                                // of "Output " and " format" around it, so "Output ABC format"
                                // becomes "ABC".
                                if ("OUTPUT_FORMAT".equals(currentCategoryTag)) {
                                    String mutexName = "Output format";

                                    HexToolOption mutex = mutexIndex.get(mutexName);

                                    if (mutex == null) {
                                        mutexIndex.put(mutexName, (mutex = HexToolOption.createMutex(mutexName)));
                                        currentOptions.add(mutex);
                                    }

                                    mutex.mutexOptions.add(option);

                                    if (option.name.contains(" output format")) {
                                        option.name = option.name.replace(" output format", "");
                                    }

                                    if (option.name.startsWith("Output ") && option.name.endsWith(" format")) {
                                        option.name = option.name.substring(7, option.name.length() - 7);
                                    }

                                    // --array and --binary are also queued as standalone options,
                                    // with a diagnostic pointing to the drop-down. Since the same
                                    // objects are group members, the ARRAY and BINARY exclusions
                                    // above keep the drop-down entries unflagged and leave the
                                    // command mapping to them.
                                    if ("--array".equals(option.command) || "--binary".equals(option.command)) {
                                        option.deprecationDiagnostic = MessageFormat.format("{0} has been moved into the ''{1}'' drop-down list - please make your selection there.", option.command, mutexName);

                                        currentOptions.add(option);
                                    }

                                } else {
                                    currentOptions.add(option);
                                }
                            }

                        } else {
                            currentOptions.add(option);
                        }
                    }
                }

                previousLine = ((currentLine == null) && !line.isEmpty()) ? "" : currentLine;
                currentLine  = reader.readLine();
            }

            gen(3, "<option");
            gen(4, "id=\"" + toolId + ".OTHER_FLAGS\"");
            gen(4, "name=\"Other flags\"");
            gen(4, "applicabilityCalculator=\"com.ti.common.project.core.internal.options.HiddenOptionApplicability\"");
            gen(4, "valueType=\"stringList\"/>");

            gen(2, "</tool>");

        } catch (Exception x) {
            x.printStackTrace();

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException x) {}
            }
        }
    }

    /**
     * Prints one tool element per tool with each recorded command and its tag, in registration
     * order. For the TICLANG compiler (ids ending in AGeneratorDelegate.TOOL_COMPILER) it adds
     * isCaseSensitive and prints the tag WERRORALL as WERROR; a "-Wl," prefix is removed, so
     * "-Wl,--foo" is printed as "--foo".
     */
    public void generateCommandMap()
    {
        for (Map.Entry<String, Map<String, String>> toolEntry : this.toolOptionCommandMap.entrySet()) {
            String           toolId   = toolEntry.getKey();
            Map<String, String> commandMap = toolEntry.getValue();

            out.print("\t\t<tool id=\"" + toolId + "\"");

            if ((this.toolChain == ToolChainDescriptor.TICLANG) && toolId.endsWith(AGeneratorDelegate.TOOL_COMPILER)) {
                out.print(" isCaseSensitive=\"true\"");
            }

            out.println(">");

            for (Map.Entry<String, String> commandEntry : commandMap.entrySet()) {
                String  command = commandEntry.getKey();
                String      tag = commandEntry.getValue();

                if (command.startsWith("-Wl,")) {
                    command = command.substring(4);
                }

                if ("WERRORALL".equals(tag) && (this.toolChain == ToolChainDescriptor.TICLANG) && toolId.endsWith(AGeneratorDelegate.TOOL_COMPILER)) {
                    tag = "WERROR";
                }

                out.println("\t\t\t<option command=\"" + command + "\" tag=\"" + tag + "\"/>");
            }

            out.println("\t\t</tool>");
        }
    }

    /**
     * Prints each metadata entry as an option or enumeratedOptionValue element, picked by its
     * class, with chain and hide attributes for options and an optional deprecate child. Severity
     * is written as the enum ordinal, an empty diagnostic is left out, and for values mapsTo
     * appears only when non-null and isVisible only when true.
     */
    public void generateMetadataMap()
    {
        for (Map.Entry<String, ABuildObjectMetadata> metadataEntry : this.toolOptionMetadataMap.entrySet()) {
            String         buildObjectId = metadataEntry.getKey();
            ABuildObjectMetadata metadata      = metadataEntry.getValue();

            String tagName = null;

            if (metadata instanceof OptionMetadata) {
                tagName = "option";

            } else if (metadata instanceof EnumeratedOptionValueMetadata) {
                tagName = "enumeratedOptionValue";
            }

            out.print("\t\t<" + tagName + " id=\"" + buildObjectId + "\"");

            if (metadata instanceof OptionMetadata) {
                OptionMetadata optionMetadata = (OptionMetadata)metadata;

                if (optionMetadata.chain != null) {
                    out.print(" chain=\"" + optionMetadata.chain + "\"");
                }

                if (optionMetadata.hide) {
                    out.print(" hide=\"" + optionMetadata.hide + "\"");
                }
            }

            out.print(">");

            if (metadata.deprecate != null) {
                ADeprecationDetails details = metadata.deprecate;

                out.print("<deprecate severity=\"" + details.severity.ordinal() + "\"");

                if (!details.diagnostic.isEmpty()) {
                    out.print(" diagnostic=\"" + details.diagnostic + "\"");
                }

                if (details instanceof ValueDeprecationDetails) {
                    ValueDeprecationDetails valueDetails = (ValueDeprecationDetails)details;

                    if (valueDetails.mapsTo != null) {
                        out.print(" mapsTo=\"" + valueDetails.mapsTo + "\"");
                    }

                    if (valueDetails.isVisible) {
                        out.print(" isVisible=\"" + valueDetails.isVisible + "\"");
                    }
                }

                out.print("/>");
            }

            out.println("</" + tagName + ">");
        }
    }

    /**
     * For each tool, inverts the tag-to-rule maps into source command to target tags, grouped by
     * source tool chain, and prints one tool element per source chain with a migrate entry per
     * command. Tags get "~" for IGNORE and "!" for UNSET, and tags of one command are joined by
     * commas, so "-x" claimed by FOO normally and by BAR with UNSET prints tags="FOO,!BAR".
     * Diagnostics are deduplicated per command and become child elements.
     */
    public void generateMigrationRuleMap()
    {
        for (Map.Entry<String, Map<String, OptionMigrationDetails>> toolEntry : this.toolOptionMigrationRuleMap.entrySet()) {
            String           toolId = toolEntry.getKey();
            Map<String, OptionMigrationDetails> migrationDetailsMap = toolEntry.getValue();

            Map<ToolChainDescriptor, Map<String, StringBuilder>> targetTagsIndex = new LinkedHashMap<ToolChainDescriptor, Map<String, StringBuilder>>();

            Map<ToolChainDescriptor, Map<String, Set<String>>> diagnosticsIndex = new LinkedHashMap<ToolChainDescriptor, Map<String, Set<String>>>();

            // Collects the commands of every source chain of this tool; when printing a chain,
            // commands it has no tags for are skipped.
            Set<String> sourceCommands = new LinkedHashSet<String>();

            for (Map.Entry<String, OptionMigrationDetails> tagEntry : migrationDetailsMap.entrySet()) {
                                String                      tag = tagEntry.getKey();
                OptionMigrationDetails migrationDetails = tagEntry.getValue();

                for (Map.Entry<ToolChainDescriptor, Set<MapsFrom>> chainEntry : migrationDetails.rules.entrySet()) {
                                                                   ToolChainDescriptor       sourceToolChain     = chainEntry.getKey();
                                                                   Set<MapsFrom> toolChainRules    = chainEntry.getValue();
                Map<String, StringBuilder> sourceCommandToTargetTags = targetTagsIndex.get(sourceToolChain);

                if (sourceCommandToTargetTags == null) {
                    targetTagsIndex.put(sourceToolChain, (sourceCommandToTargetTags = new LinkedHashMap<String, StringBuilder>()));
                }

                Map<String, Set<String>> sourceCommandToDiagnostics = diagnosticsIndex.get(sourceToolChain);

                if (sourceCommandToDiagnostics == null) {
                    diagnosticsIndex.put(sourceToolChain, (sourceCommandToDiagnostics = new LinkedHashMap<String, Set<String>>()));
                }

                for (MapsFrom toolChainRule : toolChainRules) {
                    String encodedTag = tag;

                    if (toolChainRule.action == MapsFrom.Action.IGNORE) {
                        encodedTag = '~' + encodedTag;

                    } else if (toolChainRule.action == MapsFrom.Action.UNSET) {
                        encodedTag = '!' + encodedTag;
                    }

                    for (String sourceCommand : toolChainRule.commands) {
                        sourceCommands.add(sourceCommand);

                        StringBuilder targetTags = sourceCommandToTargetTags.get(sourceCommand);

                        if (targetTags == null) {
                            sourceCommandToTargetTags.put(sourceCommand, (targetTags = new StringBuilder()));
                        }

                        targetTags.append((targetTags.length() > 0 ? "," : "") + encodedTag);

                        if (toolChainRule.diagnostic != null) {
                            Set<String> diagnostics = sourceCommandToDiagnostics.get(sourceCommand);

                            if (diagnostics == null) {
                                sourceCommandToDiagnostics.put(sourceCommand, diagnostics = new LinkedHashSet<String>());
                            }

                            diagnostics.add(toolChainRule.diagnostic);
                        }
                    }
                }
            }
          }

            // One element per source chain that had rules for this tool, in the order the chains
            // were first met.
            for (ToolChainDescriptor sourceToolChain : targetTagsIndex.keySet()) {
                out.println("\t\t<tool id=\"" + toolId + "\" sourceToolChain=\"" + sourceToolChain.name() + "\">");

                Map<String, StringBuilder> sourceCommandToTargetTags = targetTagsIndex.get(sourceToolChain);

                Map<String, Set<String>> sourceCommandToDiagnostics = diagnosticsIndex.get(sourceToolChain);

                List<String> sourceCommands_sorted = new LinkedList<String>(sourceCommands);
                // Sorting puts "*" last and otherwise commands with more whitespace-separated
                // words first; Collections.sort is stable, so equal word counts keep the order
                // first seen. "-c", "*", "-a b" prints as "-a b", "-c", "*".
                Collections.sort(sourceCommands_sorted, new Comparator<String>()
                    {
                        @Override
                        public int compare(String first, String second)
                        {
                            if ("*".equals(first)) {
                                return 1;
                            }

                            if ("*".equals(second)) {
                                return -1;
                            }

                            return (second.split("\\s").length - first.split("\\s").length);
                        }
                    }
                );

                // The sorted order replaces the set, so later source chains of this tool iterate
                // in the same order.
                sourceCommands = new LinkedHashSet<String>(sourceCommands_sorted);

                for (String sourceCommand : sourceCommands) {
                    StringBuilder targetTags = sourceCommandToTargetTags.get(sourceCommand);

                    // Commands collected for other source tool chains have no tags here.
                    if (targetTags == null) {
                        continue;
                    }

                    String tags = targetTags.toString();

                    Set<String> diagnostics = sourceCommandToDiagnostics.get(sourceCommand);

                    out.print("\t\t\t<migrate command=\"" + sourceCommand + "\" tags=\"" + tags + "\"");

                    if ((diagnostics != null) && !diagnostics.isEmpty()) {
                        out.println(">");

                        for (String diagnostic : diagnostics) {
                            out.println("\t\t\t\t<diagnostic message=\"" + diagnostic + "\"/>");
                        }

                        out.println("\t\t\t</migrate>");

                    } else {
                        out.println("/>");
                    }
                }

                out.println("\t\t</tool>");
            }
        }
    }

    /**
     * Writes outputDirectory/listing/<isa id>_<suffix>.txt: for each tool tag a blank line and the
     * tag, then its option tags in String order, each after a tab. FileOutputStream does not
     * create the listing directory, so it must already exist; the writer is flushed and closed
     * even when writing fails.
     */
    public void generateOptionListing()
        throws Exception
    {
        PrintWriter outListing = null;

        try {
            outListing = new PrintWriter(new BufferedOutputStream(new FileOutputStream(new File(this.outputDirectory,
                                                                                                                                                    "listing/" +
                                                                                                                                                    this.isaFamily.id +
                                                                                                                                                    "_" + this.generatedFileSuffix +
                                                                                                                                                    ".txt"))));

            for (Map.Entry<String, Set<String>> toolEntry : toolOptionListing.entrySet()) {
                String       toolTag         = toolEntry.getKey();
                Set<String> optionListing = toolEntry.getValue();

                List<String> sortedOptionListing = new ArrayList<String>(optionListing);

                Collections.sort(sortedOptionListing);

                outListing.println("\n" + toolTag);

                for (String optionTag : sortedOptionListing) {
                    outListing.println("\t" + optionTag);
                }
            }
        } finally {
            if (outListing != null) {
                outListing.flush();
                outListing.close();
            }
        }
    }

    /**
     * Writes one line to out indented by the given number of tabs; the tool headers use 2 and add
     * further tabs inside their strings.
     */
    private void gen(int tabs, String s)
    {
        for (int i = 0; i < tabs; i++) {
            out.print("\t");
        }

        out.println(s);
    }

    /**
     * Errors show in generation or development mode, warnings only in generation mode, and neither
     * in test mode; each mode is a system property read on every call and is true only for the
     * text "true" in any case.
     */
    public static void printError(String msg)
    {
        if ((inGenerationMode() || inDevelopmentMode()) && !inTestMode()) {
            System.err.println(msg);
        }
    }

    public static void printWarning(String msg)
    {
        if (inGenerationMode() && !inTestMode()) {
            System.err.println(msg);
        }
    }

    private static boolean inDevelopmentMode()
    {
        return(Boolean.parseBoolean(System.getProperty("ccs.inDevelopmentMode")));
    }

    private static boolean inGenerationMode()
    {
        return(Boolean.parseBoolean(System.getProperty("ccs.inGenerationMode")));
    }

    private static boolean inTestMode()
    {
        return(Boolean.parseBoolean(System.getProperty("ccs.inTestMode")));
    }

    /**
     * Turns a command or heading into an upper-case tag: output-file commands become OUTPUT_FILE,
     * a bare "Options:" heading becomes GENERAL, a trailing "Options:" or "Specification:" is cut,
     * whitespace and inner dashes become underscores and leading dashes go. "--strip-all" gives
     * STRIP_ALL and "Output Format Options:" gives OUTPUT_FORMAT, while a heading without those
     * suffixes keeps its colon, so "General:" gives "GENERAL:".
     */
    private static String composeTag(String s)
    {
        if ("--outfile".equals(s) || "-o".equals(s)) {
            return "OUTPUT_FILE";
        }

        if (s.equals("Options:")) {
                    s = "General";
        }

        if (s.contains("Options:")) {
            s = s.substring(0, s.length() - "Options:".length());
        }

        if (s.contains("Specification:")) {
            s = s.substring(0, s.length() - "Specification:".length());
        }

        s = s.trim();

        s = s.replaceAll("\\s", "_");
        s = s.replaceAll("^-+", "");
        s = s.replaceAll("-", "_");

        return s.toUpperCase(Locale.ENGLISH);
    }

    /**
     * Escapes text for XML attributes. Angle brackets are replaced first, and both quote kinds
     * become "&quot;". Only an '&' with whitespace on both sides is escaped, keeping that whitespace
     * ("a & b" becomes "a &amp; b"), so entities produced above are left alone.
     */
    private static String escape(String s)
    {
        s = s.replaceAll(">", "&gt;");
        s = s.replaceAll("<", "&lt;");

        s = s.replaceAll("'", "&quot;");
        s = s.replaceAll("\"", "&quot;");

        s = s.replaceAll("(\\s)&(\\s)", "$1&amp;$2");

        return s;
    }
}
