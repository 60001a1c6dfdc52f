/*
 * Reads a tool from its TOOL element in two stages: all OPTION and MUTEX definitions are first
 * collected by tag, then the CATEGORY children are built, each resolving its members through
 * findOption. The owner map starts empty and is filled only through registerOptionOwner.
 */
package com.ti.ccstudio.builddefinitions.generator.internal.model;

import com.ti.ccstudio.builddefinitions.generator.internal.util.XMLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * A TOOL element: its options and mutexes by tag, and its option categories.
 */
public class Tool extends AObject
{

    /**
     * Insertion order is kept, all options before all mutexes; a later definition with a repeated
     * tag replaces the earlier value under that key.
     */
    private final Map<String, AOption> options = new LinkedHashMap<String, AOption>();
    private final Map<AOption, AObject> optionOwners = new HashMap<AOption, AObject>();
    private final List<OptionCategory> optionCategories = new ArrayList<OptionCategory>();

    public Tool(Node toolNode)
    {
        super(toolNode);

        Node definitionsNode = XMLUtils.findChildNode(toolNode, "DEFINITIONS");
        if (definitionsNode != null)
        {
            // Options come first, since a mutex resolves its members through findOption.
            for (Node child = definitionsNode.getFirstChild(); child != null; child = child.getNextSibling())
                if ("OPTION".equals(child.getNodeName()))
                {
                    Option option = new Option(child, this);
                    options.put(option.tag, option);
                }
            for (Node child = definitionsNode.getFirstChild(); child != null; child = child.getNextSibling())
                if ("MUTEX".equals(child.getNodeName()))
                {
                    Mutex mutex = new Mutex(child, this);
                    options.put(mutex.tag, mutex);
                }
        }

        // Categories are built after the definitions so their MEMBER lookups see every option and
        // mutex; only direct CATEGORY children of the tool are read here.
        for (Node child = toolNode.getFirstChild(); child != null; child = child.getNextSibling())
            if ("CATEGORY".equals(child.getNodeName()))
                optionCategories.add(new OptionCategory(child, this));
    }

    /**
     * Returns the option or mutex with that tag, or null.
     */
    public AOption findOption(String tag)
    {
        return options.get(tag);
    }

    public AObject getOptionOwner(AOption option)
    {
        // Null for an option that was never registered.
        return optionOwners.get(option);
    }

    public void registerOptionOwner(AOption option, AObject owner)
    {
        optionOwners.put(option, owner);
    }

    public List<OptionCategory> getOptionCategories()
    {
        // The live list is returned, not a copy.
        return optionCategories;
    }
}
