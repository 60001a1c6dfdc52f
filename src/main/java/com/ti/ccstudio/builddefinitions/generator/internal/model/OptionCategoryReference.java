package com.ti.ccstudio.builddefinitions.generator.internal.model;

/**
 * A category nested in another category.
 */
public class OptionCategoryReference
{

    public final OptionCategory category;

    public OptionCategoryReference(OptionCategory category)
    {
        this.category = category;
    }
}
