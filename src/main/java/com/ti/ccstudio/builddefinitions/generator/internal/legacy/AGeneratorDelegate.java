package com.ti.ccstudio.builddefinitions.generator.internal.legacy;

import com.ti.ccstudio.builddefinitions.generator.internal.util.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * Base class of the legacy delegates, which write one node of a legacy native definition out as
 * build-definition XML through the generator's writer.
 */
public abstract class AGeneratorDelegate
{

    protected final Node node;
    protected final LegacyGenerator generator;
    protected final String lineIndent;
    protected final String tag;
    protected final String name;
    protected final String definitionVersionSuffix;
    protected String id;

    protected PrintWriter out;

    protected AGeneratorDelegate(Node node, LegacyGenerator generator, String lineIndent)
    {
        this.node = node;
        this.generator = generator;
        this.lineIndent = lineIndent;
        this.tag = getTag();
        this.name = getName();
        this.definitionVersionSuffix = generator.definitionVersion != null ? "_" + generator.definitionVersion : ""; //$NON-NLS-1$ //$NON-NLS-2$
        this.out = generator.getWriter();
    }

    /**
     * The id is set before doRun(), which writes it and hands it on to child delegates.
     */
    public final void run()
    {
        id = generateId();
        doRun();
    }

    protected abstract String generateId();

    protected abstract void doRun();

    protected abstract String getTag();

    protected String getName()
    {
        return tag;
    }

    protected void gen(String line)
    {
        out.println(lineIndent + line);
    }

    protected static Node findChildNode(Node parent, String name)
    {
        return XMLUtils.findChildNode(parent, name);
    }

    protected static String getText(Node node)
    {
        return XMLUtils.getText(node);
    }
}
