/*
 * Builds a category from its CATEGORY element, resolving each MEMBER text against the tool's
 * options and mutexes and building nested categories recursively with the same tool. Members and
 * nested categories go into separate lists, so how they interleave in the document is not kept.
 */
package com.ti.ccstudio.builddefinitions.generator.internal.model;

import com.ti.ccstudio.builddefinitions.generator.internal.util.XMLUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * A CATEGORY element: its MEMBER options and mutexes, and its nested categories, in document
 * order. Unknown member tags are skipped.
 */
public class OptionCategory extends AObject
{

    private final List<OptionReference> optionReferences = new ArrayList<OptionReference>();
    private final List<OptionCategoryReference> subCategoryReferences = new ArrayList<OptionCategoryReference>();

    public OptionCategory(Node categoryNode, Tool tool)
    {
        super(categoryNode);

        for (Node child = categoryNode.getFirstChild(); child != null; child = child.getNextSibling())
            if ("MEMBER".equals(child.getNodeName()))
            {
                // The tool's options must already be read; a member whose tag is not found is
                // dropped.
                AOption option = tool.findOption(XMLUtils.getText(child));
                if (option != null)
                    optionReferences.add(new OptionReference(option, this));
            }
            else if ("CATEGORY".equals(child.getNodeName()))
                subCategoryReferences.add(new OptionCategoryReference(new OptionCategory(child, tool)));
    }

    public List<OptionReference> getOptionReferences()
    {
        // The live list is returned, not a copy.
        return optionReferences;
    }

    public List<OptionCategoryReference> getSubCategoryReferences()
    {
        return subCategoryReferences;
    }
}
