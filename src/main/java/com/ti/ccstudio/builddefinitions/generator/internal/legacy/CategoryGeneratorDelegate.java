/*
 * Builds the XML for one option category of a tool: special "Mode" options for some compiler
 * categories, then one option per child via OptionGeneratorDelegate, then an optional directory
 * option, and finally the optionCategory element itself. ToolGeneratorDelegate creates it with
 * itself as toolGenerator, and generateId combines that tool's tag with this category's tag.
 * getTag and getName read the CNAME and CDESC children. doRun walks the node's children by fixed
 * sibling steps, so it relies on the child layout described at that walk. The category element is
 * written only if at least one option was produced.
 */
package com.ti.ccstudio.builddefinitions.generator.internal.legacy;

import org.w3c.dom.Node;

/**
 * Delegate generator for an option category element.
 */
public class CategoryGeneratorDelegate extends AGeneratorDelegate
{

    /**
     * Tool generator delegate who called this delegate.
     */
    public ToolGeneratorDelegate toolGenerator;

    /**
     * Creates and returns this delegate generator after initializing the final
     * ID of the option category.
     *
     * @param node the XML node for which this delegate is responsible
     * @param toolDelegate the {@link ToolGeneratorDelegate} who called this
     *            delegate
     * @param generator the {@link LegacyGenerator} so this delegate can report
     *            messages
     * @param indent the indentation to add while generating
     */
    public CategoryGeneratorDelegate(Node node,
            ToolGeneratorDelegate toolDelegate, LegacyGenerator generator,
            String indent)
    {
        super(node, generator, indent);

        this.toolGenerator = toolDelegate;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String generateId()
    {
        // Joins a fixed prefix, the ISA family id, the version suffix, ".cat.", the tool tag, "."
        // and the category tag; for example family F, suffix _S, tool compilerID and tag PREPROC
        // give a prefix followed by "F_S.cat.compilerID.PREPROC".
        StringBuilder sb = new StringBuilder();
        sb.append("com.ti.ccstudio.buildDefinitions.");
        sb.append(generator.isaFamily.id);
        sb.append(definitionVersionSuffix);
        sb.append(".cat.");
        sb.append(toolGenerator.tag);
        sb.append('.');
        sb.append(tag);

        return sb.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doRun()
    {
        // Steps two siblings at a time: first child, CNAME, then CDESC, then the first option.
        // This relies on a non-element node before and between each element child.
        Node cname = node.getFirstChild();
        cname = cname.getNextSibling();
        Node cdesc = cname.getNextSibling();
        cdesc = cdesc.getNextSibling();
        Node optionNode = cdesc.getNextSibling();
        optionNode = optionNode.getNextSibling();

        // Tracks whether anything was written for this category, because the optionCategory
        // element at the end is emitted only when this is true.
        boolean anyOptionsGenerated = false;
        boolean injectPPDirectoryOption = false;
        // Tool tags come from ToolGeneratorDelegate.getTag, so a tool element or tag attribute
        // "COMPILER" yields "compilerID".
        if ("compilerID".equals(toolGenerator.tag))
        {
            if ("PREPROC".equals(tag))
            {
                // The PREPROC category gets an extra enumerated "Mode" option ahead of its own
                // options, with choices ".automatic" (the default) and ".manual".
                String optionId = "com.ti.ccstudio.buildDefinitions." + generator.isaFamily.id
                        + definitionVersionSuffix + '.' + toolGenerator.tag + ".PREPROC_MODE";
                gen("<option");
                gen("\tid=\"" + optionId + "\"");
                gen("\tname=\"Mode\"");
                gen("\ttip=\"In 'automatic' mode, CCS will implicitly use the parser-preprocessing options to generate source dependency-graph. In 'manual' mode, no dependency-graph is generated, and the user has full manual control over the preprocessing options.\"");
                gen("\tcategory=\"" + id + "\"");
                gen("\tvalueType=\"enumerated\">");
                gen("\t<enumeratedOptionValue");
                gen("\t\tid=\"" + optionId + ".automatic\"");
                gen("\t\tname=\"automatic (default)\"");
                gen("\t\tisDefault=\"true\"");
                gen("\t\tcommand=\"\"/>");
                gen("\t<enumeratedOptionValue");
                gen("\t\tid=\"" + optionId + ".manual\"");
                gen("\t\tname=\"manual\"");
                gen("\t\tcommand=\"\"/>");
                gen("</option>");
                anyOptionsGenerated = true;
            }

            // The directory "Mode" option goes on the DIRECTORY category, and also on the FILE
            // category when the family id is TMS470 and the definition version starts with "2.".
            if ("DIRECTORY".equals(tag)
                    || ("TMS470".equals(generator.isaFamily.id)
                            && generator.definitionVersion.startsWith("2.") && "FILE".equals(tag)))
            {
                String optionId = "com.ti.ccstudio.buildDefinitions." + generator.isaFamily.id
                        + definitionVersionSuffix + '.' + toolGenerator.tag + ".DIRECTORY_MODE";
                gen("<option");
                gen("\tid=\"" + optionId + "\"");
                gen("\tname=\"Mode\"");
                gen("\ttip=\"In 'automatic' mode, CCS will generate object files in the project's build-directory, and will automatically create sub-directories to reflect the source-file directory structure. "
                        + "In 'assisted manual' mode, the user can specify the target directory for object files, but CCS will automatically create sub-directories to reflect the source-file directory structure. "
                        + "In 'strict manual' mode, the user has full manual control over the target directory for object files.\"");
                gen("\tcategory=\"" + id + "\"");
                gen("\tvalueType=\"enumerated\">");
                gen("\t<enumeratedOptionValue");
                gen("\t\tid=\"" + optionId + ".automatic\"");
                gen("\t\tname=\"automatic (default)\"");
                gen("\t\tisDefault=\"true\"");
                gen("\t\tcommand=\"\"/>");
                gen("\t<enumeratedOptionValue");
                gen("\t\tid=\"" + optionId + ".manual\"");
                gen("\t\tname=\"assisted manual\"");
                gen("\t\tcommand=\"\"/>");
                gen("\t<enumeratedOptionValue");
                gen("\t\tid=\"" + optionId + ".manual_strict\"");
                gen("\t\tname=\"strict manual\"");
                gen("\t\tcommand=\"\"/>");
                gen("</option>");
                anyOptionsGenerated = true;

                // Requests the PP_DIRECTORY option; it is written only after all regular options
                // of this category.
                injectPPDirectoryOption = true;
            }
        }

        // Each option child gets its own OptionGeneratorDelegate at this category's indent, with
        // this delegate as its parent.
        while (optionNode != null)
        {
            OptionGeneratorDelegate ogd = new OptionGeneratorDelegate(
                    optionNode, this, generator, lineIndent);
            ogd.run();

            // ogd.run() has already executed, so the short-circuit only skips asking a later
            // option whether it produced output; it never skips generation.
            anyOptionsGenerated = anyOptionsGenerated
                    || ogd.anyOptionsGenerated();

            // Skips the separator node to reach the next option. The second step lands on null
            // only if the last option element is followed by one more sibling node.
            optionNode = optionNode.getNextSibling();
            optionNode = optionNode.getNextSibling();
        }

        // Placed after the regular options, so the preprocessor directory option follows the mode
        // option and the category's own options.
        if (injectPPDirectoryOption)
        {
            String optionId = "com.ti.ccstudio.buildDefinitions." + generator.isaFamily.id
                    + definitionVersionSuffix + '.' + toolGenerator.tag + ".PP_DIRECTORY";
            gen("<option");
            gen("\tid=\"" + optionId + "\"");
            gen("\tname=\"Preprocessor file directory (default is .)\"");
            gen("\ttip=\"Place preprocessor output files in specified directory.\"");
            gen("\tcategory=\"" + id + "\"");
            gen("\tapplicabilityCalculator=\"com.ti.ccstudio.project.core.internal.options.PreprocOptionApplicabilityCalculator\"");
            gen("\tbrowseType=\"directory\"");
            gen("\tbrowseFilterPath=\"${PROJECT_BUILD_DIR}\"");
            gen("\tvalueType=\"string\"/>");
        }

        // Written last and only when some option exists, so a category whose options all produced
        // nothing leaves no empty category behind.
        if (anyOptionsGenerated)
        {
            gen("<optionCategory");
            gen("\tid=\"" + id + "\"");
            gen("\tname=\"" + name + "\"");
            gen("\towner=\"" + toolGenerator.id + "\"/>");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getTag()
    {
        // The category tag is the text of the CNAME child, for example "PREPROC" or "DIRECTORY",
        // as tested in doRun.
        Node cname = findChildNode(node, "CNAME");
        return getText(cname);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getName()
    {
        Node cdesc = findChildNode(node, "CDESC");
        String name = getText(cdesc);
        // Drops one trailing colon, so "Include Options:" becomes "Include Options"; a colon
        // anywhere else is kept.
        if (name.endsWith(":"))
            name = name.substring(0, name.length() - 1);

        return name;
    }
}
