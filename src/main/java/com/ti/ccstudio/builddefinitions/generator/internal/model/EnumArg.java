/*
 * Enumerated argument whose allowed values are the ONEOF children of the argument node.
 * Descriptions are kept per value, and deprecation details per value come from the
 * DEPRECATE_ARGUMENT children of the separate option node. Both are filled once in the
 * constructor, and the getters return null for a value without an entry.
 */
package com.ti.ccstudio.builddefinitions.generator.internal.model;

import com.ti.ccstudio.builddefinitions.generator.BuildDefinitionsGenerator;
import com.ti.ccstudio.builddefinitions.generator.internal.util.XMLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Node;

public class EnumArg extends Arg
{

    private final Set<String> literals;
    private final Map<String, String> descriptions;
    private final Map<String, BuildDefinitionsGenerator.ValueDeprecationDetails> deprecationDetails;

    protected EnumArg(Node argNode, Node optionNode)
    {
        super(argNode);

        // A LinkedHashSet keeps values in document order and drops repeated ones.
        literals = new LinkedHashSet<String>();
        descriptions = new HashMap<String, String>();
        deprecationDetails = new HashMap<String, BuildDefinitionsGenerator.ValueDeprecationDetails>();

        extractLiterals(argNode);
        extractDeprecationDetails(optionNode);
    }

    public List<String> getLiterals()
    {
        // Returns a new list on each call, so callers can change it without touching the set.
        return new ArrayList<String>(literals);
    }

    public String getDescription(String literal)
    {
        return descriptions.get(literal);
    }

    public BuildDefinitionsGenerator.ValueDeprecationDetails getDeprecationDetails(String literal)
    {
        return deprecationDetails.get(literal);
    }

    private void extractLiterals(Node node)
    {
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
            if ("ONEOF".equals(child.getNodeName()))
            {
                String literal = XMLUtils.getText(child);
                literals.add(literal);

                String description = XMLUtils.getAttribute(child, "description");
                // A value without a description attribute has no map entry; for a repeated value,
                // the later description replaces the earlier one.
                if (description != null)
                    descriptions.put(literal, description);
            }
    }

    private void extractDeprecationDetails(Node node)
    {
        // Scans the option node passed to the constructor, not the argument node.
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
            if (child.getNodeName().equals("DEPRECATE_ARGUMENT"))
            {
                Node deprecateNode = child;

                String literal = XMLUtils.getAttribute(deprecateNode, "tag");

                String severity = XMLUtils.getText(deprecateNode, "SEVERITY");
                String diagnostic = XMLUtils.getText(deprecateNode, "DIAGNOSTIC");
                boolean isVisible = XMLUtils.getBoolean(deprecateNode, "VISIBLE");

                // MAPSTO flags are joined with a trailing space each, so "-a" and "-b" give "-a -b
                // "; with no flags, mapsTo stays null.
                StringBuilder sb_mapsTo = new StringBuilder();
                for (Node subchild = deprecateNode.getFirstChild(); subchild != null; subchild = subchild.getNextSibling())
                    if (subchild.getNodeName().equals("MAPSTO"))
                    {
                        String mapsToFlag = XMLUtils.getText(subchild, "TEXT");
                        if (mapsToFlag != null)
                            sb_mapsTo.append(mapsToFlag + ' ');
                    }
                String mapsTo = sb_mapsTo.length() > 0 ? sb_mapsTo.toString()
                        : null;

                // Keyed by the tag attribute, so a later entry with the same tag replaces an
                // earlier one.
                deprecationDetails.put(literal, new BuildDefinitionsGenerator.ValueDeprecationDetails(
                        BuildDefinitionsGenerator.ADeprecationDetails.Severity.fromString(severity), diagnostic,
                        mapsTo, isVisible));
            }
    }
}
