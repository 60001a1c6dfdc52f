/*
 * Writes the tool element for one tool node and drives generation of its option categories. In
 * legacy support mode it emits only an abstract tool stub whose id has no version suffix.
 * Otherwise it adds compiler- or linker-specific attributes, runs a CategoryGeneratorDelegate for
 * each category child at one extra tab of indent, adds a hidden "Other flags" option and closes
 * the tool. getTag gives the tool tag, such as "compilerID", that categories use in their ids and
 * checks.
 */
package com.ti.ccstudio.builddefinitions.generator.internal.legacy;

import java.util.Locale;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Delegate generator for a tool element.
 */
public class ToolGeneratorDelegate extends AGeneratorDelegate
{

    /**
     * Creates and returns this delegate generator after initializing the final
     * ID of the tool.
     *
     * @param node the XML node for which this delegate is responsible
     * @param generator the {@link LegacyGenerator} so this delegate can report
     *            messages
     * @param indent the indentation to add while generating
     */
    public ToolGeneratorDelegate(Node node, LegacyGenerator generator, String indent)
    {
        super(node, generator, indent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String generateId()
    {
        // Legacy ids leave out the version suffix: family F and tag linkerID give a prefix
        // followed by "F.linkerID", while the normal branch adds the suffix between "F" and
        // ".linkerID".
        if (generator.inLegacySupportMode)
        {
            return "com.ti.ccstudio.buildDefinitions." + generator.isaFamily.id + '.' + tag;
        }
        else
        {
            return "com.ti.ccstudio.buildDefinitions." + generator.isaFamily.id + definitionVersionSuffix + '.' + tag;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doRun()
    {
        gen("<tool");
        gen("\tid=\"" + id + "\"");

        // In legacy mode the element is closed right here as an abstract stub, with no categories
        // and no options.
        if (generator.inLegacySupportMode)
        {
            gen("\tisAbstract=\"true\"/>");
        }
        else
        {
            // The tag values tested here come from getTag, which turns "COMPILER" and "LINKER"
            // into "compilerID" and "linkerID".
            if (tag.equals("compilerID"))
            {
                gen("\tsuperClass=\"com.ti.ccstudio.buildDefinitions.baseCompilerTool\"");
                gen("\tisAbstract=\"true\"");
                gen("\tname=\"" + generator.isaFamily.buildToolFamilyName + " Compiler\"");
                gen("\tcommand=\"&quot;${CG_TOOL_CL}&quot;\">");
            }
            else if (tag.equals("linkerID"))
            {
                gen("\tsuperClass=\"com.ti.ccstudio.buildDefinitions.baseLinkerTool\"");
                gen("\tisAbstract=\"true\"");
                gen("\tname=\"" + generator.isaFamily.buildToolFamilyName + " Linker\"");
                gen("\tcommand=\"&quot;${CG_TOOL_CL}&quot;\"");
                gen("\toutputFlag=\"-o\">");

                // The linker always gets a hidden boolean "-z" option whose value is true.
                gen("\t<option");
                gen("\t\tid=\"" + id + ".Z\"");
                gen("\t\tname=\"Linker flag\"");
                gen("\t\tresourceFilter=\"project\"");
                gen("\t\tapplicabilityCalculator=\"com.ti.common.project.core.internal.options.HiddenOptionApplicability\"");
                gen("\t\tcommand=\"-z\"");
                gen("\t\tvalue=\"true\"");
                gen("\t\tvalueType=\"boolean\"/>");
            }

            // Three steps after the first child reach the fourth child node, where the category
            // elements start.
            Node categoryNode = node.getFirstChild();
            categoryNode = categoryNode.getNextSibling();
            categoryNode = categoryNode.getNextSibling();
            categoryNode = categoryNode.getNextSibling();

            while (categoryNode != null)
            {
                // Categories are indented one tab deeper than the tool, and each receives this
                // delegate so it can use the tool's tag and id.
                CategoryGeneratorDelegate cgd = new CategoryGeneratorDelegate(
                        categoryNode, this, generator, lineIndent + "\t");
                cgd.run();

                categoryNode = categoryNode.getNextSibling();
                // Advances two siblings per category, so each category element must be followed by
                // one more sibling node for the walk to end on null.
                categoryNode = categoryNode.getNextSibling();
            }

            // The hidden "Other flags" string-list option comes after every category, just before
            // the closing tag.
            gen("\t<option");
            gen("\t\tid=\"" + id + ".OTHER_FLAGS\"");
            gen("\t\tname=\"Other flags\"");
            gen("\t\tapplicabilityCalculator=\"com.ti.common.project.core.internal.options.HiddenOptionApplicability\"");
            gen("\t\tvalueType=\"stringList\"/>");

            gen("</tool>");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getTag()
    {
        NamedNodeMap attrs = node.getAttributes();

        String tag = null;

        // A "tag" attribute takes precedence over the element name.
        Node attrTag = attrs.getNamedItem("tag");
        if (attrTag != null)
        {
            tag = attrTag.getNodeValue();
        }
        else
        {
            tag = node.getNodeName();
        }

        // Lowercasing with Locale.ENGLISH keeps the result independent of the default locale;
        // "COMPILER" becomes "compilerID".
        StringBuilder sb = new StringBuilder(tag.toLowerCase(Locale.ENGLISH));
        sb.append("ID");

        return sb.toString();
    }
}
