/*
 * Writes one option category and everything under it to the build-definition XML. The category's
 * options come first, through option and mutex delegates. For the compiler tool, the PREPROC and
 * DIRECTORY categories also get built-in "Mode" options, and DIRECTORY may get an injected
 * PP_DIRECTORY option. Sub-categories follow, each handled recursively by a new delegate of this
 * type that has this one as its parent. The category's own `optionCategory` element is written
 * last, and only if something was generated beneath it. Its owner is the parent category's id, or
 * the tool's id for a top-level category.
 */
package com.ti.ccstudio.builddefinitions.generator.internal;

import com.ti.ccstudio.builddefinitions.generator.internal.model.Mutex;
import com.ti.ccstudio.builddefinitions.generator.internal.model.Option;
import com.ti.ccstudio.builddefinitions.generator.internal.model.OptionCategory;
import com.ti.ccstudio.builddefinitions.generator.internal.model.OptionCategoryReference;
import com.ti.ccstudio.builddefinitions.generator.internal.model.OptionReference;

public class CategoryGeneratorDelegate extends AGeneratorDelegate
{
	private final OptionCategory category;
	
	/**
	 * Child categories read this reference to find their owner id. It is null for a category that
	 * belongs directly to the tool.
	 */
	public final CategoryGeneratorDelegate parentCategoryGenerator;
	
	public CategoryGeneratorDelegate
	(OptionCategory category,
	 Generator generator,
	 ToolGeneratorDelegate toolGenerator,
	 CategoryGeneratorDelegate parentCategoryGenerator,
	 String lineIndent)
	{
		super(category, generator, toolGenerator, lineIndent);
		this.category = category;
		this.parentCategoryGenerator = parentCategoryGenerator;
	}
	
	@Override
	protected String generateId()
	{
		// With ISA family id "abc", definition version "1", tool tag "compilerID" and category tag
		// "PREPROC", this gives "com.ti.ccstudio.buildDefinitions.abc_1.cat.compilerID.PREPROC".
		return TI_BUILD_DEFINITIONS + "." + generator.isaFamily.id + definitionVersionSuffix + ".cat." + toolGenerator.tag + "." + tag; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
	
	@Override
	protected void doRun()
	{
		boolean anyOptionsGenerated = false;
		boolean anySubCategoriesGenerated = false;
		boolean injectPPDirectoryOption = false;
		
		// The built-in mode options are emitted only when the owning tool is the compiler.
		if (TOOL_COMPILER.equals(toolGenerator.tag))
		{
			if ("PREPROC".equals(category.tag)) //$NON-NLS-1$
			{
				// This option id has no ".cat." segment, so it cannot collide with the category id
				// built in `generateId`.
				String optionId = TI_BUILD_DEFINITIONS + "." + generator.isaFamily.id + definitionVersionSuffix + "." + toolGenerator.tag + ".PREPROC_MODE"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				gen("<option"); //$NON-NLS-1$
				gen("	id=\"" + optionId + "\""); //$NON-NLS-1$ //$NON-NLS-2$
				gen("	name=\"Mode\""); //$NON-NLS-1$
				gen("	tip=\"In 'automatic' mode, CCS will implicitly use the parser-preprocessing options to generate source dependency-graph. In 'manual' mode, no dependency-graph is generated, and the user has full manual control over the preprocessing options.\""); //$NON-NLS-1$
				gen("	category=\"" + id + "\""); //$NON-NLS-1$ //$NON-NLS-2$
				gen("	valueType=\"enumerated\">"); //$NON-NLS-1$
				gen("	<enumeratedOptionValue"); //$NON-NLS-1$
				gen("		id=\"" + optionId + ".automatic\""); //$NON-NLS-1$ //$NON-NLS-2$
				gen("		name=\"automatic (default)\""); //$NON-NLS-1$
				gen("		isDefault=\"true\""); //$NON-NLS-1$
				// Both values have an empty command, so the choice adds nothing to the tool's
				// command line.
				gen("		command=\"\"/>"); //$NON-NLS-1$
				gen("	<enumeratedOptionValue"); //$NON-NLS-1$
				gen("		id=\"" + optionId + ".manual\""); //$NON-NLS-1$ //$NON-NLS-2$
				gen("		name=\"manual\""); //$NON-NLS-1$
				gen("		command=\"\"/>"); //$NON-NLS-1$
				gen("</option>"); //$NON-NLS-1$

				anyOptionsGenerated = true;
			}
			else if ("DIRECTORY".equals(category.tag)) //$NON-NLS-1$
			{
				String optionId = TI_BUILD_DEFINITIONS + "." + generator.isaFamily.id + definitionVersionSuffix + "." + toolGenerator.tag + ".DIRECTORY_MODE"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				gen("<option"); //$NON-NLS-1$
				gen("	id=\"" + optionId + "\""); //$NON-NLS-1$ //$NON-NLS-2$
				gen("	name=\"Mode\""); //$NON-NLS-1$
				gen("	tip=\"In 'automatic' mode, CCS will generate object files in the project's build-directory, and will automatically create sub-directories to reflect the source-file directory structure. In 'assisted manual' mode, the user can specify the target directory for object files, but CCS will automatically create sub-directories to reflect the source-file directory structure. In 'strict manual' mode, the user has full manual control over the target directory for object files.\""); //$NON-NLS-1$
				gen("	category=\"" + id + "\""); //$NON-NLS-1$ //$NON-NLS-2$
				gen("	valueType=\"enumerated\">"); //$NON-NLS-1$
				gen("	<enumeratedOptionValue"); //$NON-NLS-1$
				gen("		id=\"" + optionId + ".automatic\""); //$NON-NLS-1$ //$NON-NLS-2$
				gen("		name=\"automatic (default)\""); //$NON-NLS-1$
				gen("		isDefault=\"true\""); //$NON-NLS-1$
				gen("		command=\"\"/>"); //$NON-NLS-1$
				gen("	<enumeratedOptionValue"); //$NON-NLS-1$
				gen("		id=\"" + optionId + ".manual\""); //$NON-NLS-1$ //$NON-NLS-2$
				gen("		name=\"assisted manual\""); //$NON-NLS-1$
				gen("		command=\"\"/>"); //$NON-NLS-1$
				gen("	<enumeratedOptionValue"); //$NON-NLS-1$
				gen("		id=\"" + optionId + ".manual_strict\""); //$NON-NLS-1$ //$NON-NLS-2$
				gen("		name=\"strict manual\""); //$NON-NLS-1$
				gen("		command=\"\"/>"); //$NON-NLS-1$
				gen("</option>"); //$NON-NLS-1$

				anyOptionsGenerated = true;
				
				// PP_DIRECTORY is injected only when the category does not already reference an
				// option with that tag, which keeps the option from appearing twice.
				boolean optionExists = false;
				for (OptionReference optionReference : category.getOptionReferences())
				{
					if ("PP_DIRECTORY".equals(optionReference.option.tag)) //$NON-NLS-1$
					{
						optionExists = true;
						break;
					}
				}
				injectPPDirectoryOption = !optionExists;
			}
		}
		
		// References whose target is neither an `Option` nor a `Mutex` are skipped.
		for (OptionReference optionReference : category.getOptionReferences())
		{
			if (optionReference.option instanceof Option)
			{
				OptionGeneratorDelegate optionGenerator = new OptionGeneratorDelegate(optionReference, this, generator, lineIndent);
				optionGenerator.run();
				// An option delegate may write nothing, so its own report decides whether this
				// category counts as non-empty.
				anyOptionsGenerated = anyOptionsGenerated || optionGenerator.anyOptionsGenerated();
			}
			else if (optionReference.option instanceof Mutex)
			{
				MutexGeneratorDelegate mutexGenerator = new MutexGeneratorDelegate(optionReference, generator, this, lineIndent);
				mutexGenerator.run();
				// A mutex always counts as generated output for this category.
				anyOptionsGenerated = true;
			}
		}
		
		// The injected option is written after the category's own options, and it points back to
		// this category through `id`.
		if (injectPPDirectoryOption)
		{
			String optionId = TI_BUILD_DEFINITIONS + "." + generator.isaFamily.id + definitionVersionSuffix + "." + toolGenerator.tag + ".PP_DIRECTORY"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			gen("<option"); //$NON-NLS-1$
			gen("	id=\"" + optionId + "\""); //$NON-NLS-1$ //$NON-NLS-2$
			gen("	name=\"Preprocessor file directory (default is .)\""); //$NON-NLS-1$
			gen("	tip=\"Place preprocessor output files in specified directory.\""); //$NON-NLS-1$
			gen("	category=\"" + id + "\""); //$NON-NLS-1$ //$NON-NLS-2$
			gen("	applicabilityCalculator=\"com.ti.ccstudio.project.core.internal.options.PreprocOptionApplicabilityCalculator\""); //$NON-NLS-1$
			gen("	browseType=\"directory\""); //$NON-NLS-1$
			gen("	browseFilterPath=\"${PROJECT_BUILD_DIR}\""); //$NON-NLS-1$
			gen("	valueType=\"string\"/>"); //$NON-NLS-1$
		}
		
		for (OptionCategoryReference subCategoryReference : category.getSubCategoryReferences())
		{
			// `this` is passed as the parent, so the child can read this category's id as its
			// owner. That id is already set, because `run` assigns it before `doRun`.
			new CategoryGeneratorDelegate(subCategoryReference.category, generator, toolGenerator, this, lineIndent).run();
			// A sub-category reference alone is enough to make this category emit its element,
			// whatever the child produced.
			anySubCategoriesGenerated = true;
		}
		
		// A category with no options and no sub-categories leaves no trace in the output.
		if (anyOptionsGenerated || anySubCategoriesGenerated)
		{
			String ownerId = toolGenerator.id;
			if (parentCategoryGenerator != null)
				ownerId = parentCategoryGenerator.id;
			gen("<optionCategory"); //$NON-NLS-1$
			gen("	id=\"" + id + "\""); //$NON-NLS-1$ //$NON-NLS-2$
			gen("	name=\"" + name + "\""); //$NON-NLS-1$ //$NON-NLS-2$
			gen("	owner=\"" + ownerId + "\"/>"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
