/*
 * Writes one legacy option as a build-definition option element and records it in the generator's
 * per-tool option listing and command map. The option's content is parsed into a model Option,
 * which supplies the display name, tooltip and command strings. The owning category delegate
 * supplies the category id and, through its tool delegate, the tool tag and id. The enumeration,
 * boolean and string cases differ in value type, in listing entries and in the command used as the
 * command-map key.
 */
package com.ti.ccstudio.builddefinitions.generator.internal.legacy;

import com.ti.ccstudio.builddefinitions.generator.BuildDefinitionsGenerator.ToolChainDescriptor;
import com.ti.ccstudio.builddefinitions.generator.internal.model.EnumArg;
import com.ti.ccstudio.builddefinitions.generator.internal.model.Option;
import com.ti.ccstudio.builddefinitions.generator.internal.util.XMLUtils;

import org.w3c.dom.Node;

/**
 * Delegate generator for an option element. A legacy option has the content of a current OPTION
 * element, so it is read as a model {@link Option}.
 */
public class OptionGeneratorDelegate extends AGeneratorDelegate
{

    /**
     * Category generator delegate who called this delegate.
     */
    public final CategoryGeneratorDelegate categoryGenerator;

    private final Option option;

    private boolean anyOptionsGenerated;

    public OptionGeneratorDelegate(Node optionNode,
            CategoryGeneratorDelegate categoryDelegate, LegacyGenerator generator,
            String indent)
    {
        // getTag runs inside the super constructor and reads only the node, so it works before
        // this constructor assigns its own fields.
        super(optionNode, generator, indent);

        this.categoryGenerator = categoryDelegate;
        this.option = new Option(optionNode, null);
    }

    public boolean anyOptionsGenerated()
    {
        return anyOptionsGenerated;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String generateId()
    {
        // The tool delegate must already have run, since its id is only set in run(); for tool id
        // T and tag OPT the result is T.OPT.
        return categoryGenerator.toolGenerator.id + '.' + tag;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doRun()
    {
        // A command-line only option is not shown, so nothing is written for it.
        if (option.isCommandLineOnly())
            return;

        // Stays false for a command-line only option, so anyOptionsGenerated reports whether an
        // element was written.
        anyOptionsGenerated = true;

        ToolChainDescriptor toolChain = generator.toolChain;
        String toolTag = categoryGenerator.toolGenerator.tag;
        String toolId = categoryGenerator.toolGenerator.id;
        String command = option.generateFullCommand(toolChain, toolTag);

        gen("<option");
        gen("\tid=\"" + id + "\"");
        gen("\tname=\"" + option.generateDisplayName() + "\"");
        gen("\ttip=\"" + option.generateTooltipText() + "\"");
        gen("\tcategory=\"" + categoryGenerator.id + "\"");
        gen("\tcommand=\"" + command + "\"");

        if (option.arg instanceof EnumArg)
        {
            // Only the enumeration closes the start tag with ">" and ends with "</option>"; the
            // other cases self-close it.
            gen("\tvalueType=\"enumerated\">");
            for (String literal : ((EnumArg) option.arg).getLiterals())
            {
                // For tag FLOAT_SUPPORT and literal fpu32 the listing gets FLOAT_SUPPORT.fpu32,
                // the value id is id.fpu32 and its command is the full command followed by fpu32;
                // the early return keeps the plain tag out of the listing for enumerations.
                generator.getOptionListing(toolTag).add(tag + '.' + literal);
                generator.getOptionCommandMap(toolId).put(option.generateFullCommand(toolChain, toolTag, false) + literal, tag + '.' + literal);

                gen("\t<enumeratedOptionValue");
                gen("\t\tid=\"" + id + '.' + literal + "\"");
                gen("\t\tname=\"" + literal + "\"");
                gen("\t\tcommand=\"" + command + literal + "\"/>");
            }
            gen("</option>");
            return;
        }

        generator.getOptionListing(toolTag).add(tag);

        if (option.arg == null)
        {
            generator.getOptionCommandMap(toolId).put(option.generateFullCommand(toolChain, toolTag, false), tag);
            gen("\tvalueType=\"boolean\"/>");
        }
        else
        {
            generator.getOptionCommandMap(toolId).put(option.generateDefaultCommand(toolChain, toolTag, false), tag);
            gen("\tvalueType=\"string\"/>");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getTag()
    {
        return XMLUtils.getAttribute(node, "tag");
    }
}
