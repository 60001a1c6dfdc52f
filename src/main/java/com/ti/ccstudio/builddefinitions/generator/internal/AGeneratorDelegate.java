/*
 * Turns model objects into lines of build-definition XML and gives subclasses small DOM lookup and
 * text-escaping helpers. The constructor fixes the tag, display name, version suffix and writer
 * once. `run` then sets `id` before calling `doRun`, so each subclass's output code can use `id`
 * and so can child delegates created during that call. `gen` writes every line through the
 * generator's shared writer, prefixed with this delegate's indent.
 */
package com.ti.ccstudio.builddefinitions.generator.internal;

import com.ti.ccstudio.builddefinitions.generator.BuildDefinitionsGenerator;
import com.ti.ccstudio.builddefinitions.generator.internal.model.AObject;

import java.io.PrintWriter;
import java.util.Locale;

import org.w3c.dom.Node;

public abstract class AGeneratorDelegate
{
	public static final String TI_BUILD_DEFINITIONS = "com.ti.ccstudio.buildDefinitions"; //$NON-NLS-1$
	
	public static final String TOOL_COMPILER = "compilerID"; //$NON-NLS-1$
	public static final String TOOL_LINKER = "linkerID"; //$NON-NLS-1$
	public static final String TOOL_ARCHIVER = "archiverID"; //$NON-NLS-1$
	
	protected final AObject modelObject;
	protected final Generator generator;
	protected final ToolGeneratorDelegate toolGenerator;
	protected final BuildDefinitionsGenerator.ToolChainDescriptor toolChain;
	protected final String lineIndent;
	protected final String name;
	protected final String tag;
	protected final String definitionVersionSuffix;
	protected String id;
	
	protected PrintWriter out;
	
	protected AGeneratorDelegate
	(AObject modelObject, Generator generator, ToolGeneratorDelegate toolGenerator, String lineIndent)
	{
		this.modelObject = modelObject;
		this.generator = generator;
		this.toolGenerator = toolGenerator;
		// The tool chain is copied from the generator so `processTag` can test it without going
		// back to the generator.
		this.toolChain = generator.toolChain;
		this.lineIndent = lineIndent;
		// `getTag` and `getName` are overridable and run inside this constructor, before any
		// subclass fields are assigned, so overrides must not depend on their own fields.
		this.tag = getTag(modelObject);
		this.name = getName(modelObject);
		// A definition version of "2" gives the suffix "_2". A null version gives an empty suffix,
		// so generated ids simply omit the version part.
		this.definitionVersionSuffix = generator.definitionVersion != null ? "_" + generator.definitionVersion : ""; //$NON-NLS-1$ //$NON-NLS-2$
		this.out = generator.getWriter();
	}
	
	public final void run()
	{
		// The id must be in place before `doRun`, because output code and child delegates read it
		// through this object.
		id = generateId();
		doRun();
	}
	
	protected abstract String generateId();
	protected abstract void doRun();
	
	protected String getTag(AObject modelObject)
	{
		return modelObject.tag;
	}
	
	protected String processTag(String tag)
	{
		// Only the TICLANG tool chain rewrites tags. The tag must be non-empty, because a
		// one-character-or-shorter tag reaches `charAt(0)`.
		if (toolChain == BuildDefinitionsGenerator.ToolChainDescriptor.TICLANG) {
			// For example, "fooDashBar" is uppercased to "FOODASHBAR" and then becomes "FOO_BAR".
			// A single lowercase "o" becomes "O_LOWERCASE", and a single uppercase letter is kept
			// as is.
			if (tag.length() > 1)
				tag = tag.toUpperCase(Locale.ENGLISH).replace("DASH", "_"); //$NON-NLS-1$ //$NON-NLS-2$
			else if (Character.isLowerCase(tag.charAt(0)))
				tag = tag.toUpperCase(Locale.ENGLISH) + "_LOWERCASE"; //$NON-NLS-1$
		}
		return tag;
	}
	
	protected String getName(AObject modelObject)
	{
		// This changes the model object itself, so "level" is stored back as "Level" and every
		// later reader of that object sees the capitalized name.
		if (Character.isLowerCase(modelObject.name.charAt(0)))
			modelObject.name = modelObject.name.substring(0,1).toUpperCase(Locale.ENGLISH) + modelObject.name.substring(1);
		return modelObject.name;
	}

	protected void gen(String line)
	{
		out.println(lineIndent + line);
	}
	
	protected static Node findChildNode(Node parent, String childName)
	{
		// Only direct children are searched, and the first one with a matching node name wins.
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
			if (child.getNodeName().equals(childName))
				return child;
		return null;
	}
	
	protected static String getChildNodeAttribute(Node parent, String childNodeName, String attributeName)
	{
		Node child = findChildNode(parent, childNodeName);
		if (child == null)
			return null;
		Node value = child.getAttributes().getNamedItem(attributeName);
		if (value == null)
			return null;
		return value.getNodeValue();
	}
	
	protected static String getText(Node node)
	{
		// Only the first child's value is used, which is normally the element's text node.
		// Everything after it is ignored.
		if (node == null || node.getFirstChild() == null)
			return ""; //$NON-NLS-1$
		return escape(node.getFirstChild().getNodeValue());
	}
	
	/**
	 * Only a '&' with whitespace on both sides is escaped, so "a & b" becomes "a &amp; b". A '&'
	 * that already starts an entity such as "&gt;" is left as it is.
	 */
	protected static String escape(String s)
	{
		// The angle brackets are escaped before the ampersand rule. The '&' inside the new "&gt;"
		// and "&lt;" has no whitespace around it, so it is not escaped a second time.
		s = s.replaceAll(">", "&gt;"); //$NON-NLS-1$ //$NON-NLS-2$
		s = s.replaceAll("<", "&lt;"); //$NON-NLS-1$ //$NON-NLS-2$
		s = s.replaceAll("(\\s)&(\\s)", "$1&amp;$2"); //$NON-NLS-1$ //$NON-NLS-2$
		return s;
	}
}
