/*
 * Abstract base for model options bound to a Tool, with static helpers that tidy option names and
 * descriptions. Both helpers strip "(DEPRECATED)", ", deprecated" and "DEPRECATED: " markers,
 * collapse whitespace, and add " [deprecated]" when a marker was removed or the caller passed
 * true.
 */
package com.ti.ccstudio.builddefinitions.generator.internal.model;

import org.w3c.dom.Node;

public abstract class AOption extends AObject
{

    public final Tool tool;

    protected AOption(Node optionNode, Tool tool)
    {
        super(optionNode);

        this.tool = tool;
    }

    static protected String cleanupName(String name, boolean isDeprecated)
    {
        String name_original = name;

        name = name.replaceAll("\\((?:DEPRECATED|deprecated)\\)", "");
        name = name.replaceAll(",\\s+(?:DEPRECATED|deprecated)", "");
        name = name.replaceAll("(?:DEPRECATED|deprecated):\\s+", "");

        // Removing a marker shortens the text, so a length difference shows that one was present;
        // "Foo (DEPRECATED)" becomes "Foo [deprecated]".
        isDeprecated = isDeprecated || name.length() != name_original.length();

        name = name.replaceAll("\\s{2,}", " ");
        // Joins a period followed by a parenthesis, so "Level. (x)" becomes "Level (x)".
        name = name.replaceAll("\\.\\s\\(", " \\(");
        name = name.trim();

        if (isDeprecated)
            name += " [deprecated]";

        return name;
    }

    static protected String cleanupDescription(String description,
            boolean isDeprecated, boolean splitLines)
    {
        String description_original = description;

        description = description.replaceAll("\\((?:DEPRECATED|deprecated)\\)",
                "");
        description = description.replaceAll(",\\s+(?:DEPRECATED|deprecated)",
                "");
        description = description.replaceAll("(?:DEPRECATED|deprecated):\\s+",
                "");

        isDeprecated = isDeprecated
                || description.length() != description_original.length();

        // Each line break, together with a period before it, becomes ".&lt;ITEM&gt;", so "a\nb"
        // becomes "a.&lt;ITEM&gt;b".
        if (splitLines)
            description = description.replaceAll("\\.?\\s*[\\n\\r]+",
                    "\\.&lt;ITEM&gt;");
        description = description.replaceAll("\\s{2,}", " ");
        description = description.trim();

        // A trailing period is added before the deprecation suffix, giving e.g. "Sets level.
        // [deprecated]".
        if (!description.endsWith("."))
            description += '.';

        if (isDeprecated)
            description += " [deprecated]";

        return description;
    }
}
