package com.ti.ccstudio.builddefinitions.generator.internal;

import com.ti.ccstudio.builddefinitions.generator.internal.model.Tool;

import org.w3c.dom.Node;

/**
 * Generator for the current native format: one tool element for every TOOL child of the root.
 */
public class Generator extends AGenerator
{
    @Override
    protected void doGenerateBody()
    {
        for (Node node = this.inputDocument.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
            if ("TOOL".equals(node.getNodeName())) {
                new ToolGeneratorDelegate(new Tool(node), this, "\t\t").run();
            }
        }
    }
}
