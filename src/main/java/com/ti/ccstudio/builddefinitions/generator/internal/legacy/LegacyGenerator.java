package com.ti.ccstudio.builddefinitions.generator.internal.legacy;

import com.ti.ccstudio.builddefinitions.generator.internal.AGenerator;

import org.w3c.dom.Node;

/**
 * Generator for the legacy native format, in which every element child of the root is a tool.
 */
public class LegacyGenerator extends AGenerator
{
    @Override
    protected void doGenerateBody()
    {
        for (Node node = this.inputDocument.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                new ToolGeneratorDelegate(node, this, "\t\t").run();
            }
        }
    }
}
