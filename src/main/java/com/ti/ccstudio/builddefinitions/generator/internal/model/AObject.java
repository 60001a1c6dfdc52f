package com.ti.ccstudio.builddefinitions.generator.internal.model;

import com.ti.ccstudio.builddefinitions.generator.internal.util.XMLUtils;

import org.w3c.dom.Node;

/**
 * A tagged object of the native definition: a tool, a category, an option or a mutex.
 */
public abstract class AObject
{

    public final String tag;

    /**
     * Not final, so the generator delegates can adjust it.
     */
    public String name;

    protected AObject(Node node)
    {
        tag = XMLUtils.getAttribute(node, "tag"); //$NON-NLS-1$
        name = extractName(node);
    }

    protected String extractName(Node node)
    {
        return XMLUtils.getText(node, "NAME"); //$NON-NLS-1$
    }
}
