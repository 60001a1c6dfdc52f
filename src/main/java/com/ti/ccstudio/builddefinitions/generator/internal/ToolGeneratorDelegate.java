/*
 * Writes the <tool> element for one tool model, with an id built from the ISA family and, outside
 * legacy mode, a version suffix. In legacy mode only a self-closing abstract tool is written.
 * Otherwise the element gets a base superClass for the compiler or the linker. Each option
 * category is then written by a CategoryGeneratorDelegate one tab deeper, and hidden helper
 * options are added depending on the tool chain and the tool.
 */
package com.ti.ccstudio.builddefinitions.generator.internal;

import com.ti.ccstudio.builddefinitions.generator.BuildDefinitionsGenerator;
import com.ti.ccstudio.builddefinitions.generator.internal.model.AObject;
import com.ti.ccstudio.builddefinitions.generator.internal.model.OptionCategory;
import com.ti.ccstudio.builddefinitions.generator.internal.model.Tool;

import java.util.Locale;

public class ToolGeneratorDelegate extends AGeneratorDelegate {

    private final Tool tool;

    public ToolGeneratorDelegate(Tool tool, Generator generator, String lineIndent) {
        super(tool, generator, null, lineIndent);

        this.tool = tool;
    }

    @Override
    protected String generateId() {
        // Legacy ids omit definitionVersionSuffix: family F and tag compilerID give
        // TI_BUILD_DEFINITIONS.F.compilerID.
        if (generator.inLegacySupportMode) {
            return TI_BUILD_DEFINITIONS + "." + generator.isaFamily.id + "." + tag;
        } else {
            return TI_BUILD_DEFINITIONS + "." + generator.isaFamily.id + definitionVersionSuffix + "." + tag;
        }
    }

    @Override
    protected void doRun() {
        {
            gen("<tool");
            gen("\tid=\"" + id + "\"");
        }

        // Both branches end the start tag with isAbstract; in legacy mode '/>' closes the element
        // at once, so no categories or options are written.
        if (!generator.inLegacySupportMode) {
            if (tag.equals(TOOL_COMPILER)) {
                gen("\tsuperClass=\"com.ti.ccstudio.buildDefinitions.baseCompilerTool\"");
                gen("\tisAbstract=\"true\">");
            } else if (tag.equals(TOOL_LINKER)) {
                gen("\tsuperClass=\"com.ti.ccstudio.buildDefinitions.baseLinkerTool\"");
                gen("\tisAbstract=\"true\">");

                // Only the TI tool chain gets the hidden -z linker flag, fixed to true.
                if (generator.toolChain == BuildDefinitionsGenerator.ToolChainDescriptor.TI) {
                    gen("\t<option");
                    gen("\t\tid=\"" + id + ".Z\"");
                    gen("\t\tname=\"Linker flag\"");
                    gen("\t\tresourceFilter=\"project\"");
                    gen("\t\tapplicabilityCalculator=\"com.ti.common.project.core.internal.options.HiddenOptionApplicability\"");
                    gen("\t\tcommand=\"-z\"");
                    gen("\t\tvalue=\"true\"");
                    gen("\t\tvalueType=\"boolean\"/>");
                }
            }

            for (OptionCategory category : tool.getOptionCategories()) {
                new CategoryGeneratorDelegate(category, generator, this, null, lineIndent + "\t").run();
            }

            // OTHER_FLAGS goes on every tool for TI but only on the linker for TICLANG, after all
            // categories and just before </tool>.
            if (generator.toolChain == BuildDefinitionsGenerator.ToolChainDescriptor.TI ||
                    (generator.toolChain == BuildDefinitionsGenerator.ToolChainDescriptor.TICLANG && tag.equals(TOOL_LINKER))) {
                gen("\t<option");
                gen("\t\tid=\"" + id + ".OTHER_FLAGS\"");
                gen("\t\tname=\"Other flags\"");
                gen("\t\tapplicabilityCalculator=\"com.ti.common.project.core.internal.options.HiddenOptionApplicability\"");
                gen("\t\tvalueType=\"stringList\"/>");
            }

            gen("</tool>");
        } else {
            gen("\tisAbstract=\"true\"/>");
        }
    }

    @Override
    protected String getTag(AObject modelObject) {
        String toolTag = modelObject.tag;
        // Locale.ENGLISH keeps the lower-casing independent of the default locale, so COMPILER
        // gives compilerID on any system.
        StringBuilder tmpBuf = new StringBuilder(toolTag.toLowerCase(Locale.ENGLISH));
        tmpBuf.append("ID");
        return tmpBuf.toString();
    }
}
