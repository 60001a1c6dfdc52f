package com.ti.ccstudio.builddefinitions.generator.internal.util;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Reading helpers for the native definition documents. Texts are returned escaped, since they
 * are written into XML attributes.
 */
public class XMLUtils
{

    /**
     * Returns the first direct child with the given name, or null.
     */
    public static Node findChildNode(Node parent, String name)
    {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
            if (name.equals(child.getNodeName()))
                return child;
        return null;
    }

    /**
     * Returns the trimmed text of the node with '&', '<', '>' and '"' escaped, or null for a null
     * node.
     */
    public static String getText(Node node)
    {
        if (node == null)
            return null;

        String text = node.getTextContent().trim();
        text = text.replace("&", "&amp;"); //$NON-NLS-1$ //$NON-NLS-2$
        text = text.replace("<", "&lt;"); //$NON-NLS-1$ //$NON-NLS-2$
        text = text.replace(">", "&gt;"); //$NON-NLS-1$ //$NON-NLS-2$
        text = text.replace("\"", "&quot;"); //$NON-NLS-1$ //$NON-NLS-2$
        return text;
    }

    public static String getText(Node parent, String childName)
    {
        return getText(findChildNode(parent, childName));
    }

    /**
     * Returns null when the attribute is absent.
     */
    public static String getAttribute(Node node, String name)
    {
        NamedNodeMap attributes = node.getAttributes();
        if (attributes == null)
            return null;

        Node attribute = attributes.getNamedItem(name);
        if (attribute == null)
            return null;
        return attribute.getNodeValue();
    }

    /**
     * True only when the child's text is "true".
     */
    public static boolean getBoolean(Node parent, String childName)
    {
        return "true".equals(getText(parent, childName)); //$NON-NLS-1$
    }
}
