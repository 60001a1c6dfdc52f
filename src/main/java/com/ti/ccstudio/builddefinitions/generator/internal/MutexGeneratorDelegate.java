/*
 * Turns one mutex model object, a set of mutually exclusive options, into an enumerated <option>
 * element of the build definition XML, with one enumeratedOptionValue per member. The constructor
 * picks the applicability calculator and the value handler. doRun then either writes the element
 * through addMutex or, when a member takes an argument, hands each member to its own
 * OptionGeneratorDelegate. While writing values it records each one in the generator's shared
 * listing, command, migration and metadata maps.
 */
package com.ti.ccstudio.builddefinitions.generator.internal;

import com.ti.ccstudio.builddefinitions.generator.BuildDefinitionsGenerator;
import com.ti.ccstudio.builddefinitions.generator.internal.model.AObject;
import com.ti.ccstudio.builddefinitions.generator.internal.model.Mutex;
import com.ti.ccstudio.builddefinitions.generator.internal.model.Option;
import com.ti.ccstudio.builddefinitions.generator.internal.model.OptionCategory;
import com.ti.ccstudio.builddefinitions.generator.internal.model.OptionReference;

public class MutexGeneratorDelegate extends AGeneratorDelegate {

    private final Mutex mutex;

    public final CategoryGeneratorDelegate categoryGenerator;

    private String applicabilityCalculator;

    private String valueHandler;

    private String resourceFilter;

    public MutexGeneratorDelegate(OptionReference mutexRef, Generator generator, CategoryGeneratorDelegate categoryGenerator, String lineIndent) {
        super(mutexRef.option, generator, categoryGenerator.toolGenerator, lineIndent);

        this.mutex = (Mutex) mutexRef.option;
        this.categoryGenerator = categoryGenerator;

        // The parent category is checked first, so a PREPROC mutex keeps the preprocessor
        // calculator even if its own tag is one of the endian tags below.
        if ("PREPROC".equals(mutexRef.parentCategory.tag)) {
            this.applicabilityCalculator = "com.ti.ccstudio.project.core.internal.options.PreprocOptionApplicabilityCalculator";
        } else if ("ARM_BIG_ENDIAN_MODES".equals(tag) || "ENDIAN_NESS__BIG_LITTLE".equals(tag)) {
            this.applicabilityCalculator = "com.ti.common.project.core.internal.options.ReadonlyOptionApplicability";
            // This edits the shared model name, so every later reader of mutex.name sees the
            // appended note too.
            mutex.name += " [See 'General' page to edit]";
        }

        // Use the deprecation-aware value handler if any option is deprecated
        for (Option mutexOption : mutex.getOptions()) {
            if (mutexOption.deprecate != null) {
                valueHandler = "com.ti.ccstudio.project.core.internal.options.DeprecatedEnumOptionValueHandler";
                break;
            }
        }

        // A mutex left without a calculator by the checks above gets the default one, so
        // applicabilityCalculator is set once the constructor returns.
        if (applicabilityCalculator == null) {
            applicabilityCalculator = "com.ti.ccstudio.project.core.internal.options.DefaultOptionApplicabilityCalculator";
        }
    }

    @Override
    protected String getTag(AObject modelObject) {
        String mutexTag = modelObject.tag;

        mutexTag = processTag(mutexTag);

        // Remove the prefix
        if (mutexTag.startsWith("MUTEX_")) {
            mutexTag = mutexTag.substring("MUTEX_".length());
        }

        // Discard '_' from end of tag
        if (mutexTag.endsWith("_")) {
            mutexTag = mutexTag.substring(0, mutexTag.length() - 1);
        }

        // The rename is checked after both strips, so it is compared against the cleaned tag.
        if ("C_C___DIALECT".equals(mutexTag)) {
            mutexTag = "C_C_PLUS_PLUS_DIALECT";
        }

        return mutexTag;
    }

    @Override
    protected String generateId() {
        return generateId(tag);
    }

    /**
     * Prefixes a mutex tag with the tool's id: tool id T and tag OPT give T.OPT, and value ids
     * append a further dot and suffix.
     */
    private String generateId(String mutexId) {
        return toolGenerator.id + '.' + mutexId;
    }

    @Override
    protected void doRun() {
        // A single member with a non-null arg drops the mutex form for the whole group: each
        // member becomes an ordinary option in the parent category with a warning, and no
        // enumerated element is written.
        boolean ignoreMutexNature = false;
        for (Option o : mutex.getOptions()) {
            if (o.arg != null) {
                ignoreMutexNature = true;
                break;
            }
        }

        if (ignoreMutexNature) {
            for (Option o : mutex.getOptions()) {
                new OptionGeneratorDelegate(new OptionReference(o, (OptionCategory) categoryGenerator.modelObject),
                    categoryGenerator, generator, lineIndent).run();

                AGenerator.printWarning("Option '" + o.tag + "' extracted out of mutex '" + tag + "'!");
            }

            return;
        }

        addMutex(mutex);
    }

    private void addMutex(Mutex mutex) {
        {
            gen("<option");
            gen("\tid=\"" + generateId(tag) + "\"");
            gen("\tname=\"" + mutex.name + "\"");
            gen("\ttip=\"" + mutex.generateTooltipText() + "\"");
        }

        // The attributes below go into the start tag, so they must come before the valueType line
        // closes it.
        gen("\tcategory=\"" + categoryGenerator.id + "\"");

        // Compiler mutexes get no resourceFilter here; every other tool marks the mutex as
        // project-level.
        if (!TOOL_COMPILER.equals(toolGenerator.tag)) {
            gen("\tresourceFilter=\"project\"");
        }

        if (applicabilityCalculator != null) {
            gen("\tapplicabilityCalculator=\"" + applicabilityCalculator + "\"");
        }

        if (valueHandler != null) {
            gen("\tvalueHandler=\"" + valueHandler + "\"");
        }

        if (resourceFilter != null) {
            gen("\tresourceFilter=\"" + resourceFilter + "\"");
        }

        {
            gen("\tcommand=\"@mutex\"");
            // The '>' here ends the start tag, so the enumerated values below become its children
            // and must come before </option>.
            gen("\tvalueType=\"enumerated\">");
        }

        // Special "none" value
        if (mutex.isOptional()) {
            addMOption_none(tag);
        }

        // Mutually exclusive options
        for (Option mutexOption : mutex.getOptions()) {
            addMOption(tag, mutexOption, mutex.isOptional());
        }

        gen("</option>");
    }

    private void addMOption_none(String mutexId) {
        String optionId = "_none";
        String fullOptionId = mutexId + "." + optionId;

        // The listing takes the short id, OPT._none, while the XML id is the tool-prefixed
        // T.OPT._none.
        generator.getOptionListing(toolGenerator.tag).add(fullOptionId);

        {
            gen("\t<enumeratedOptionValue"); //$NON-NLS-1$
            gen("\t\tid=\"" + generateId(mutexId) + "." + optionId + "\""); //$NON-NLS-1$ //$NON-NLS-2$
            gen("\t\tname=\"\""); //$NON-NLS-1$
            gen("\t\tcommand=\"\"/>"); //$NON-NLS-1$
        }
    }

    private void addMOption(String mutexId, Option mutexOption, boolean isMutexOptional) {
        String optionName = mutexOption.generateDisplayName();

        String optionTag = processTag(mutexOption.tag);
        // For mutex OPT in tool T and member tag A, fullOptionId is T.OPT.A and the short id is
        // OPT.A.
        String fullOptionId = generateId(mutexId) + "." + optionTag;

        // The listing and the command map use the short id. The metadata map below uses the full,
        // tool-prefixed id.
        generator.getOptionListing(toolGenerator.tag).add(mutexId + "." + optionTag);

        // Both the command and, when present, the alias command map to the same short id; if two
        // members produce the same command string, the later put replaces the earlier entry.
        generator.getOptionCommandMap(toolGenerator.id).put(mutexOption.generateFullCommand(toolChain, toolGenerator.tag, false),
            mutexId + "." + optionTag);

        if (mutexOption.alias != null) {
            generator.getOptionCommandMap(toolGenerator.id).put(mutexOption.generateFullAliasCommand(toolChain, toolGenerator.tag),
                mutexId + "." + optionTag);
        }

        if (mutexOption.migrate != null) {
            generator.getOptionMigrationMap(toolGenerator.id).put(mutexId + "." + optionTag,
                (BuildDefinitionsGenerator.OptionMigrationDetails) mutexOption.migrate);
        }

        if (mutexOption.deprecate != null) {
            // The last flag is the inverse of hide, so a hidden deprecated member records false.
            generator.getOptionMetadataMap().put(fullOptionId, new BuildDefinitionsGenerator.EnumeratedOptionValueMetadata(
                fullOptionId,
                new BuildDefinitionsGenerator.ValueDeprecationDetails(mutexOption.deprecate.severity, mutexOption.deprecate.diagnostic, null,
                    !mutexOption.hide)));
        }

        {
            gen("\t<enumeratedOptionValue"); //$NON-NLS-1$
            gen("\t\tid=\"" + fullOptionId + "\""); //$NON-NLS-1$ //$NON-NLS-2$
            gen("\t\tname=\"" + optionName + "\""); //$NON-NLS-1$ //$NON-NLS-2$

            // Only a member whose processed tag is exactly ROM_MODEL is marked as default.
            if (optionTag.equals("ROM_MODEL")) {
                gen("\t\tisDefault=\"true\""); //$NON-NLS-1$
            }

            gen("\t\tcommand=\"" + mutexOption.generateFullCommand(toolChain, toolGenerator.tag) + "\"/>"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

}
