/*
 * Builds a build-option model from an XML option node and turns it into command strings, display
 * text and migration rules. The constructor reads the node's child elements into mostly final
 * fields, and the generate methods later combine those fields with a toolchain and tool tag to
 * produce default or full command strings, display names and tooltips. Migration data from
 * IMPORT_OPTION or IMPORT_ARGUMENT children is flattened, per toolchain, into sets of sorted,
 * space-joined source flag strings. Metadata comes from an inline METADATA child or, failing that,
 * from a file in a metadata directory beside the source XML document.
 */
package com.ti.ccstudio.builddefinitions.generator.internal.model;

import com.ti.ccstudio.builddefinitions.generator.BuildDefinitionsGenerator;
import com.ti.ccstudio.builddefinitions.generator.BuildDefinitionsGenerator.ADeprecationDetails.Severity;
import com.ti.ccstudio.builddefinitions.generator.BuildDefinitionsGenerator.AMigrationDetails;
import com.ti.ccstudio.builddefinitions.generator.BuildDefinitionsGenerator.AMigrationDetails.MapsFrom;
import com.ti.ccstudio.builddefinitions.generator.BuildDefinitionsGenerator.AMigrationDetails.MapsFrom.Action;
import com.ti.ccstudio.builddefinitions.generator.BuildDefinitionsGenerator.OptionDeprecationDetails;
import com.ti.ccstudio.builddefinitions.generator.BuildDefinitionsGenerator.OptionMigrationDetails;
import com.ti.ccstudio.builddefinitions.generator.BuildDefinitionsGenerator.ToolChainDescriptor;
import com.ti.ccstudio.builddefinitions.generator.internal.util.XMLUtils;

import java.io.File;
import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Node;

public class Option extends AOption {

    public final String                                         type;
    /**
     * Null when the node has no ARG child; a non-null value makes the full command forms append
     * '=' to long or TICLANG-style flags.
     */
    public final Arg                                            arg;
    /**
     * Falls back to the PREFERREDALIAS text when no ALIAS element exists, so it can equal
     * preferredAlias.
     */
    public final String                                         alias;
    public final String                                         preferredAlias;
    public final String                                         command;
    public final String                                         description;
    public final OptionDeprecationDetails                       deprecate;
    public final AMigrationDetails                              migrate;
    public final String                                         chain;
    public final boolean                                        hide;
    /**
     * Left non-final and null when neither inline nor file metadata exists; a CHOICELIST or VALUE
     * type makes both full-command methods return "${value}" instead of a flag.
     */
    public MetaData                                             metaData;

    public Option(Node optionNode, Tool parentTool)
    {
        super(optionNode, parentTool);
        // These run after the superclass constructor, so extractName and the inherited tag used by
        // extractMetaData are available by the time metaData is assigned last.
        this.arg     = extractArg(optionNode);
        this.type    = XMLUtils.getText(optionNode, "TYPE");
        this.alias   = extractAlias(optionNode);
        this.preferredAlias = extractPreferredAlias(optionNode);
        this.command = extractCommand(optionNode);
        this.description = extractDescription(optionNode);
        this.deprecate = extractDeprecationDetails(optionNode);
        this.migrate = extractMigrationDetails(optionNode);
        this.chain = extractChain(optionNode);
        this.hide = XMLUtils.getBoolean(optionNode, "HIDE_OPTION");
        this.metaData=extractMetaData(optionNode);

    }

    public boolean isCommandLineOnly()
    {
        // Calling equals on the literal makes a missing TYPE element simply yield false.
        return "cmdline".equals(this.type);
    }

    public String generateDefaultCommand(ToolChainDescriptor toolChainTag, String toolTag) {
        return generateDefaultCommand(toolChainTag, toolTag, true);
    }
    /**
     * Example: command "--opt", preferredAlias "-o", TICLANG with "linkerID" gives "-Wl,-o"; with
     * usePrefAlias false it gives "-Wl,--opt", and any other toolchain or tool gets no prefix.
     */
    public String generateDefaultCommand(ToolChainDescriptor toolChainTag, String toolTag, boolean usePrefAlias) {

        String defaultCommand= command;
        // Check to see if there is a preferred alias:
        if (usePrefAlias && preferredAlias != null) {
            defaultCommand=preferredAlias;
        }

        // Add in the "-Wl," prefix to linker options for the "ticlang" toolchain...
        if ( toolChainTag == ToolChainDescriptor.TICLANG && "linkerID".equals(toolTag) )
        {
            defaultCommand = "-Wl,"+defaultCommand;
        }
        return defaultCommand;
    }

    /**
     * Returns null when there is no alias; because alias already falls back to PREFERREDALIAS,
     * only options with neither element return null here.
     */
    public String generateDefaultAliasCommand(ToolChainDescriptor toolChainTag, String toolTag) {

        String defaultCommand= alias;
        if (alias==null){
            return null;
        }
        // Add in the "-Wl," prefix to linker options for the "ticlang" toolchain...
        if ( toolChainTag == ToolChainDescriptor.TICLANG && "linkerID".equals(toolTag) )
        {
            defaultCommand = "-Wl,"+defaultCommand;
        }
        return defaultCommand;
    }


    public String generateFullCommand(ToolChainDescriptor toolChainTag, String toolTag) {
        return generateFullCommand(toolChainTag, toolTag, true);
    }
    /**
     * Examples with an ARG: "--heap" becomes "--heap=" on any toolchain; on TICLANG "-mcpu"
     * becomes "-mcpu=", while "-O" (length 2) and "-W-" (ending in '-') stay unchanged; on other
     * toolchains single-dash flags never get '='.
     */
    public String generateFullCommand(ToolChainDescriptor toolChainTag, String toolTag, boolean usePrefAlias) {

        //Dynamic options should not have any options string written out.
        if(metaData!=null){
            // This return comes before alias selection and prefixing, so dynamic options ignore
            // the toolchain and tool entirely.
            if(MetaData.TYPE__CHOICELIST.equals(metaData.type) || MetaData.TYPE__VALUE.equals(metaData.type)){
                return "${value}";
            }
        }
        String cmdTag = command;
        // Check to see if there is a preferred alias:
        if (usePrefAlias && preferredAlias != null) {
            cmdTag=preferredAlias;
        }
        // Handle options with arguments by appending the equal sign...
        if (this.arg != null )
        {
            if ( cmdTag.startsWith("--") )
            {
                cmdTag+="=";
            }
            else if ( toolChainTag == ToolChainDescriptor.TICLANG && cmdTag.startsWith("-") && !cmdTag.endsWith("-") ) {
                  if(cmdTag.length()>2){
                      cmdTag+="=";
                  }
              }
        }

        // Add in the "-Wl," prefix to linker options for the "ticlang" toolchain...
        if ( toolChainTag == ToolChainDescriptor.TICLANG && "linkerID".equals(toolTag) )
        {
            // The linker prefix is added after the '=' step, so the length and dash checks above
            // see the bare flag, e.g. "-Wl,--map=".
            cmdTag = "-Wl," + cmdTag;
        }
        return cmdTag;
    }

    /**
     * Applies the same '=' and "-Wl," rules as generateFullCommand to the alias; the metadata
     * check comes first, so a dynamic option returns "${value}" even when it has no alias.
     */
    public String generateFullAliasCommand(ToolChainDescriptor toolChainTag, String toolTag) {

        //Dynamic options should not have any options string written out.
        if(metaData!=null){
            if(MetaData.TYPE__CHOICELIST.equals(metaData.type) || MetaData.TYPE__VALUE.equals(metaData.type)){
                return "${value}";
            }
        }
        String cmdTag = alias;
        if (alias==null){
            return null;
        }
        // Handle options with arguments by appending the equal sign...
        if (this.arg != null )
        {
            if ( cmdTag.startsWith("--") )
            {
                cmdTag+="=";
            }
            else if ( toolChainTag == ToolChainDescriptor.TICLANG && cmdTag.startsWith("-") && !cmdTag.endsWith("-") ) {
                if(cmdTag.length()>2){
                    cmdTag+="=";
                }
            }
        }

        // Add in the "-Wl," prefix to linker options for the "ticlang" toolchain...
        if ( toolChainTag == ToolChainDescriptor.TICLANG && "linkerID".equals(toolTag) )
        {
            cmdTag = "-Wl," + cmdTag;
        }
        return cmdTag;
    }

    /**
     * Example: command "--opt_level" with alias "-O" gives "--opt_level, -O"; without an alias
     * only the command appears.
     */
    public String generateAliasList() {
        StringBuilder aliasList = new StringBuilder(this.command);
        if (this.alias != null) {
            aliasList.append(", " + this.alias);
        }
        return aliasList.toString();
    }

    public String generateDisplayName()
    {
        // The deprecation flag is passed to the inherited cleanupName, so deprecated and current
        // options can be named differently from the same text.
        return cleanupName(this.name + " (" + generateAliasList() + ")", this.deprecate != null);
    }

    public String generateTooltipText() {
        // The escaped BODY marker is written as entity text and separates the alias header from
        // the description that follows.
        StringBuilder tooltipText = new StringBuilder("Aliases: " + generateAliasList() + "&lt;BODY&gt;");
        // Falls back to the TIP name when HELP is missing or empty, so most options still get body
        // text.
        String description = (this.description != null) ? this.description : this.name;
        if (description != null) {
            tooltipText.append(cleanupDescription(description, this.deprecate != null, true));
        }
        return tooltipText.toString();
    }

    @Override
    protected String extractName(Node optionNode) {
        String name = XMLUtils.getText(optionNode,"TIP");
        // The assert only runs with assertions enabled; otherwise a missing TIP passes through as
        // a null name.
        assert name != null;
        return name;
    }

    private static Arg extractArg(Node optionNode) {
        Node argNode = XMLUtils.findChildNode(optionNode, "ARG");
        if(argNode==null){
            return null;
        }
        // Arg.create receives both the ARG node and the enclosing option node.
        return Arg.create(argNode, optionNode);
    }

    private static String extractAlias(Node optionNode)
    {
        String alias = XMLUtils.getText(optionNode, "ALIAS");
        if ( alias != null )
        {
            return alias;
        }
        // if there is no alias, try to get the preferred alias:
        return extractPreferredAlias(optionNode);

    }
    private static String extractPreferredAlias(Node optionNode)
    {
        return XMLUtils.getText(optionNode,"PREFERREDALIAS");
    }

    private static String extractCommand(Node optionNode)
    {
        return XMLUtils.getText(optionNode,"NAME");
    }

    private static String extractDescription(Node optionNode)
    {
        String desc = XMLUtils.getText(optionNode,"HELP");
        // An empty HELP text is normalised to null so generateTooltipText falls back to the name.
        return (desc == null)     ?       null :
               (desc.length() == 0) ?       null :
                desc;
    }

    private static OptionDeprecationDetails extractDeprecationDetails(Node optionNode) {

        Node deprecateTree = XMLUtils.findChildNode(optionNode, "DEPRECATE_OPTION");
        if (deprecateTree == null) {
            return null;
        }

        String severityStr = XMLUtils.getText(deprecateTree, "SEVERITY");
        String diagnosticId = XMLUtils.getText(deprecateTree, "DIAGNOSTIC");
        // Both SEVERITY and DIAGNOSTIC may be absent, in which case null is passed on as read.
        return new OptionDeprecationDetails(Severity.fromString(severityStr), diagnosticId);
    }

    /**
     * An IMPORT_OPTION child takes precedence; per-argument IMPORT_ARGUMENT rules are only
     * gathered when it is absent, and null means no migration at all.
     */
    private static AMigrationDetails extractMigrationDetails(Node optionNode)
    {
        // Option details from IMPORT_OPTION...
        Node importOptnTree = XMLUtils.findChildNode(optionNode, "IMPORT_OPTION");
        if (importOptnTree != null) {
            return extractOptionMigrationDetails(importOptnTree);
        }

        // Look to see if migration rules exist from IMPORT_ARGUMENT (ignore IMPORT_ARGUMENT_SELECTION_GROUP for now)...
        Map<String, OptionMigrationDetails> migrationRules = new LinkedHashMap<>();
        // Only direct children are scanned, so nested IMPORT_ARGUMENT elements are not seen.
        for (Node argumentTree = optionNode.getFirstChild(); argumentTree != null; argumentTree = argumentTree.getNextSibling()) {

            if (!argumentTree.getNodeName().equals("IMPORT_ARGUMENT")) {
                continue;
            }
            String  argTag = XMLUtils.getAttribute(argumentTree, "tag");
            OptionMigrationDetails argMigrationRule = extractOptionMigrationDetails(argumentTree);
            // Keyed by the tag attribute in document order; a repeated tag replaces the earlier
            // rule while keeping its original position.
            migrationRules.put(argTag, argMigrationRule);
        }
        if (!migrationRules.isEmpty()) {
            return new BuildDefinitionsGenerator.ArgumentMigrationDetails(migrationRules);
        }

        // There are no migration details...
        return null;
    }

    private static OptionMigrationDetails extractOptionMigrationDetails(Node importTree) {
        Map<ToolChainDescriptor, Set<MapsFrom>> rules = new LinkedHashMap<>();
        for (Node mapsfromTree = importTree.getFirstChild(); mapsfromTree != null; mapsfromTree = mapsfromTree.getNextSibling()) {

            if (!mapsfromTree.getNodeName().equals("MAPSFROM")) {
                continue;
            }

            // Tags "armcl" or starting with "cl" (except "clang") map to TI, "clang" to TICLANG,
            // "gnu" to GNU; any other or missing tag keeps the TI default.
            ToolChainDescriptor toolChain = ToolChainDescriptor.TI;
            String tag = XMLUtils.getAttribute(mapsfromTree, "tag");
            if ("armcl".equals(tag) || tag != null && tag.startsWith("cl") && !"clang".equals(tag)) {
                toolChain = ToolChainDescriptor.TI;
            }
            else if ("clang".equals(tag)) {
                toolChain = ToolChainDescriptor.TICLANG;
            }
            else if ("gnu".equals(tag)) {
                toolChain = ToolChainDescriptor.GNU;
            }

            // Each list is one combination of source flags that together map to this option; the
            // set discards duplicate combinations.
            Set<List<String>> commandsRaw = new LinkedHashSet<>();
            for (Node sourceTree = mapsfromTree.getFirstChild(); sourceTree != null; sourceTree = sourceTree.getNextSibling()) {

                if (!sourceTree.getNodeName().equals("SOURCE_OPTION")) {
                    continue;
                }

                // A ONEOF source forms a cross product: existing {[-a]} with choices -b and -c
                // becomes {[-a,-b],[-a,-c]}.
                if ("ONEOF".equals(XMLUtils.getAttribute(sourceTree, "type"))) {

                    Set<List<String>> oneOf = new LinkedHashSet<>();
                    for (Node oneOfTree = sourceTree.getFirstChild(); oneOfTree != null; oneOfTree = oneOfTree.getNextSibling()) {

                        if (!oneOfTree.getNodeName().equals("ONEOF")) {
                            continue;
                        }

                        String flag = XMLUtils.getText(oneOfTree);
                        if (flag != null) {
                            oneOf.add(Collections.singletonList(flag));
                        }
                    }

                    // A ONEOF without any flags is skipped; otherwise each existing combination is
                    // extended by every one of its flags.
                    if (oneOf.isEmpty()) {
                        continue;
                    }
                    if (commandsRaw.isEmpty()) {
                        commandsRaw.addAll(oneOf);
                        continue;
                    }

                    Set<List<String>> commandsRawNew = new LinkedHashSet<>();
                    for (List<String> flagList : commandsRaw) {
                        for (List<String> flag : oneOf) {
                            List<String> flagListNew = new LinkedList<>();
                            flagListNew.addAll(flagList);
                            flagListNew.addAll(flag);
                            commandsRawNew.add(flagListNew);
                        }
                    }
                    commandsRaw = commandsRawNew;
                }
                else {
                    // A plain source flag is appended to every combination: {[-a],[-b]} plus -x
                    // becomes {[-a,-x],[-b,-x]}, or {[-x]} when nothing was collected yet.
                    String flag = XMLUtils.getText(sourceTree);
                    if (flag != null) {
                        if (!commandsRaw.isEmpty()) {
                            Set<List<String>> commandsRawNew = new LinkedHashSet<>();
                            for (List<String> flagList : commandsRaw) {
                                List<String> flagListNew = new LinkedList<>();
                                flagListNew.addAll(flagList);
                                flagListNew.add(flag);
                                commandsRawNew.add(flagListNew);
                            }
                            commandsRaw = commandsRawNew;
                        }
                        else {
                            commandsRaw.add(Collections.singletonList(flag));
                        }
                    }
                }
            }

            Set<String> commands = new LinkedHashSet<>();
            for (List<String> flagList : commandsRaw) {
                // Sorting makes each combination independent of source order, so [-z,-a] and
                // [-a,-z] both become "-a -z" and collapse to one entry.
                Collections.sort(flagList);
                StringBuilder sb = new StringBuilder();
                for (String flag : flagList) {
                    sb.append(flag + ' ');
                }
                // Trimming removes the space appended after the last flag.
                commands.add(sb.toString().trim());
            }

            String diagnostic = XMLUtils.getText(mapsfromTree, "OPTMAP_DIAG");
            Action action = MapsFrom.Action.fromString(XMLUtils.getAttribute(mapsfromTree, "action"));

            //If there are no sources in a SET_ALWAYS mapping, that is considered to be the wildcard source
            if (action == Action.SET_ALWAYS && commands.isEmpty()) {
                // Example: a SET_ALWAYS MAPSFROM with no SOURCE_OPTION children yields the single
                // command "*".
                commands.add("*");
            }

            // Rules for the same toolchain from several MAPSFROM elements accumulate into one
            // insertion-ordered set.
            Set<MapsFrom> toolChainRules = rules.get(toolChain);
            if (toolChainRules == null) {
                rules.put(toolChain, toolChainRules = new LinkedHashSet<>());
            }
            toolChainRules.add(new MapsFrom(commands, diagnostic, action));
        }
        return new OptionMigrationDetails(rules);
    }

    /**
     * Joins the TEXT of every CHAIN child with a trailing space each, so "a" and "b" give "a b "
     * with the space kept; null when no chain text exists.
     */
    private static String extractChain(Node node){
        StringBuilder sbChain = new StringBuilder();
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {

            if (child.getNodeName().equals("CHAIN")) {

                String chainFlag = XMLUtils.getText(child, "TEXT");
                if (chainFlag != null) {
                    sbChain.append(chainFlag + ' ');
                }
            }
        }
        return sbChain.length() > 0     ?
               sbChain.toString()    :
               null;
    }


    /**
     * Search the XML node for the METADATA node.  If found, create MetaData from it
     * If not found, search for an option specific metadata xml file.  If found, create MetaData from it.
     */
    private MetaData extractMetaData(Node node){
        Node metadataNode = XMLUtils.findChildNode(node, "METADATA");
        if (metadataNode != null) {
            return MetaData.create(metadataNode);
        }
        try {
            // check for option metaData File
            File inputFile = new File(new URI(node.getOwnerDocument().getDocumentURI()).getSchemeSpecificPart());
            // input file name without the .xml extension
            String inputFileName = inputFile.getName();
            // Example: "tools.c2000.xml" becomes "tools.c2000" here and "tools" on the next line,
            // so the lookup is metadata/<tag>__tools.xml; a name lacking ".xml" or a further '.'
            // throws StringIndexOutOfBoundsException, caught below.
            inputFileName = inputFileName.substring (0, inputFileName.indexOf (".xml"));
            // drop the remaining suffix after the last '.'
            inputFileName = inputFileName.substring(0, inputFileName.lastIndexOf('.'));
            File optionMetadataFile = new File (inputFile.getParentFile(), "metadata/" + tag + "__" +  inputFileName + ".xml");
            if(!optionMetadataFile.isFile() ){
                return null;
            }
            return MetaData.create(optionMetadataFile);
        }catch(Exception e){
            // no usable metadata file
        }
        return null;
    }
}
