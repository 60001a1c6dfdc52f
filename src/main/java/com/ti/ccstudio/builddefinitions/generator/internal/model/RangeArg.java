/*
 * Reads the bounds of a range argument from its MIN and MAX children.
 */
package com.ti.ccstudio.builddefinitions.generator.internal.model;

import com.ti.ccstudio.builddefinitions.generator.internal.util.XMLUtils;

import org.w3c.dom.Node;

/**
 * A RANGE or SLIDER argument: MIN and MAX, each with an optional description attribute, and an
 * optional RANGETYPE.
 */
public class RangeArg extends Arg
{

    public final int min;
    public final int max;
    public final String min_description;
    public final String max_description;
    public final String rangeType;

    protected RangeArg(Node argNode)
    {
        super(argNode);

        Node minNode = XMLUtils.findChildNode(argNode, "MIN");
        Node maxNode = XMLUtils.findChildNode(argNode, "MAX");

        // A missing MIN or MAX gives null text, and parseInt then throws NumberFormatException;
        // text that is not an integer throws as well.
        min = Integer.parseInt(XMLUtils.getText(minNode));
        max = Integer.parseInt(XMLUtils.getText(maxNode));
        // Descriptions are raw attribute values, not escaped as texts from getText are, and null
        // when absent.
        min_description = XMLUtils.getAttribute(minNode, "description");
        max_description = XMLUtils.getAttribute(maxNode, "description");
        rangeType = XMLUtils.getText(argNode, "RANGETYPE");
    }
}
