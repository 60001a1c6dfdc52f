/*
 * Models one option argument read from its TYPE, STATUS, DESCRIPTION and optional DEFAULT child
 * elements. The create factory picks the subclass from TYPE, and the is* methods classify the
 * argument by exact string matches on status and description.
 */
package com.ti.ccstudio.builddefinitions.generator.internal.model;

import com.ti.ccstudio.builddefinitions.generator.internal.util.XMLUtils;

import org.w3c.dom.Node;

public class Arg
{

    public final String type;
    public final String status;
    public final String description;
    public final String defaultValue;

    /**
     * RANGE and SLIDER become RangeArg; ONEOF and ONEOFLIST become EnumArg, which also needs the
     * option node for deprecation data; any other type becomes a plain Arg.
     */
    static public Arg create(Node argNode, Node optionNode)
    {
        String type = extractType(argNode);
        if ("RANGE".equals(type) || "SLIDER".equals(type))
            return new RangeArg(argNode);
        else if ("ONEOF".equals(type) || "ONEOFLIST".equals(type))
            return new EnumArg(argNode, optionNode);
        else
            return new Arg(argNode);
    }

    protected Arg(Node node)
    {
        // TYPE is read again here, because subclasses reach this constructor through super.
        type = extractType(node);
        status = extractStatus(node);
        description = extractDescription(node);
        defaultValue = extractDefaultValue(node);
    }

    public boolean isOptional()
    {
        return "optional".equals(status);
    }

    public boolean isFile()
    {
        // Only the exact lowercase words "file", "filename" and "filelist" count, so "File" or
        // "file name" does not.
        if ("file".equals(description) || "filename".equals(description)
                || "filelist".equals(description))
            return true;
        else
            return false;
    }

    public boolean isDirectory()
    {
        if ("dir".equals(description) || "directory".equals(description))
            return true;
        else
            return false;
    }

    static private String extractType(Node node)
    {
        Node typeNode = XMLUtils.findChildNode(node, "TYPE");
        assert (typeNode != null);

        return XMLUtils.getText(typeNode);
    }

    static private String extractStatus(Node node)
    {
        Node statusNode = XMLUtils.findChildNode(node, "STATUS");
        assert (statusNode != null);

        return XMLUtils.getText(statusNode);
    }

    static private String extractDescription(Node node)
    {
        Node descriptionNode = XMLUtils.findChildNode(node, "DESCRIPTION");
        assert (descriptionNode != null);

        return XMLUtils.getText(descriptionNode);
    }

    static private String extractDefaultValue(Node node)
    {
        Node defaultNode = XMLUtils.findChildNode(node, "DEFAULT");
        // DEFAULT is optional, so defaultValue is null when it is absent, unlike the other three
        // fields, which assert that their element exists.
        if (defaultNode == null)
            return null;

        return XMLUtils.getText(defaultNode);
    }
}
