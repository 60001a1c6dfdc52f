/*
 * Models a group of mutually exclusive options within a Tool. The constructor reads an optional
 * STATUS, then resolves each MEMBER tag through the tool and registers this mutex as the option's
 * owner. An option that already has an owner is reported as an error and left out.
 * generateTooltipText then builds an escaped tooltip from the members that are not hidden.
 */
package com.ti.ccstudio.builddefinitions.generator.internal.model;

import com.ti.ccstudio.builddefinitions.generator.internal.AGenerator;
import com.ti.ccstudio.builddefinitions.generator.internal.util.XMLUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Node;

public class Mutex extends AOption
{

    public final String status;

    private Set<Option> options;

    public Mutex(Node mutexNode, Tool tool)
    {
        super(mutexNode, tool);

        // The set must exist before extractOptions runs, and it keeps members in document order
        // without duplicates.
        options = new LinkedHashSet<Option>();

        status = extractStatus(mutexNode);

        extractOptions(mutexNode);
    }

    public boolean isOptional()
    {
        return "optional".equals(status);
    }

    public List<Option> getOptions()
    {
        return new ArrayList<Option>(options);
    }

    /**
     * The tooltip is the name, then "&lt;BODY&gt;", then one escaped ITEM per member with its
     * aliases and description.
     */
    public String generateTooltipText()
    {
        StringBuilder sb = new StringBuilder(name + "&lt;BODY&gt;");

        for (Option mutexOption : options)
        {
            // Skips a member only when it is both deprecated and hidden.
            if (mutexOption.deprecate != null && mutexOption.hide)
                continue;

            sb.append("&lt;ITEM&gt;(" + mutexOption.generateAliasList() + ")");

            String description = mutexOption.description;
            // Falls back to the member's name when it has no description; if both are null, only
            // the alias list is written.
            if (description == null)
                description = mutexOption.name;
            if (description != null)
                sb.append(" - " + cleanupDescription(description,
                        mutexOption.deprecate != null, false));
        }

        return sb.toString();
    }

    private String extractStatus(Node node)
    {
        Node statusNode = XMLUtils.findChildNode(node, "STATUS");
        // STATUS is optional, so status may be null and isOptional then returns false.
        if (statusNode == null)
            return null;

        return XMLUtils.getText(statusNode);
    }

    private void extractOptions(Node categoryNode)
    {
        for (Node child = categoryNode.getFirstChild(); child != null; child = child.getNextSibling())
            if ("MEMBER".equals(child.getNodeName()))
            {
                String optionTag = XMLUtils.getText(child);
                // A member tag that the tool cannot find is silently skipped.
                AOption option = tool.findOption(optionTag);
                if (option != null)
                {
                    AObject owner = tool.getOptionOwner(option);
                    // Each option can belong to only one owner; a second claim prints an error
                    // naming the existing owner and does not add the option here.
                    if (owner != null)
                        AGenerator.printError("MUTEX-OPTION OWNER CONFLICT: '" + optionTag
                                + "' owned by '" + owner.tag + "'!");
                    else
                    {
                        tool.registerOptionOwner(option, this);
                        // The cast requires every MEMBER tag to resolve to an Option.
                        options.add((Option) option);
                    }
                }
            }
    }
}
