/*
 * Turns one option from the model into option-definition XML text, written through gen, and
 * records lookup tables in the shared generator for that option. The tables are the option listing
 * per tool tag, the command-to-tag map and migration map per tool id, and the metadata map. The
 * constructor picks the applicability calculator, value handler, resource filter and
 * command-line-only flag from the tool tag, the option tag and the tool chain. doRun then sets the
 * field editor and command generator, picks an argument type, and calls one add method. Those add
 * methods read every one of these fields, so the fields must be set before an add method runs.
 */
package com.ti.ccstudio.builddefinitions.generator.internal;

import com.ti.ccstudio.builddefinitions.generator.BuildDefinitionsGenerator.ArgumentMigrationDetails;
import com.ti.ccstudio.builddefinitions.generator.BuildDefinitionsGenerator.EnumeratedOptionValueMetadata;
import com.ti.ccstudio.builddefinitions.generator.BuildDefinitionsGenerator.OptionMetadata;
import com.ti.ccstudio.builddefinitions.generator.BuildDefinitionsGenerator.OptionMigrationDetails;
import com.ti.ccstudio.builddefinitions.generator.BuildDefinitionsGenerator.ToolChainDescriptor;
import com.ti.ccstudio.builddefinitions.generator.BuildDefinitionsGenerator.ValueDeprecationDetails;
import com.ti.ccstudio.builddefinitions.generator.internal.model.AObject;
import com.ti.ccstudio.builddefinitions.generator.internal.model.Arg;
import com.ti.ccstudio.builddefinitions.generator.internal.model.EnumArg;
import com.ti.ccstudio.builddefinitions.generator.internal.model.MetaData;
import com.ti.ccstudio.builddefinitions.generator.internal.model.Option;
import com.ti.ccstudio.builddefinitions.generator.internal.model.OptionReference;
import com.ti.ccstudio.builddefinitions.generator.internal.model.RangeArg;

import java.util.Map.Entry;

/**
 * The delegate of the builder that encapsulates all the specifics of
 * generating the text for an option.
 *
 */
public class OptionGeneratorDelegate extends AGeneratorDelegate {
    /**
     * The same object as optionReference.option, cast to Option. The constructor may change its
     * name, and doRun may fill in its metaData, so these changes are seen by anyone else holding
     * the model.
     */
    private final Option option;
    /**
     * Its id becomes the category attribute of every element. In addString its tag also chooses
     * the browse path.
     */
    public final CategoryGeneratorDelegate categoryGenerator;

    /**
     * Set only in the constructor, which ends with a default, so it is never null afterwards.
     * Later rules in the constructor overwrite earlier ones.
     */
    private String applicabilityCalculator;
    private String valueHandler;
    private String resourceFilter;
    private String fieldEditor;
    private String commandGenerator;
    /**
     * Starts from the model's flag, and the constructor can turn it on or off. When it is true,
     * doRun writes no XML and records nothing.
     */
    private boolean isCommandLineOnly;
    /**
     * Set as soon as doRun passes its skip filters, even if the argument type then matches no add
     * method.
     */
    private boolean anyOptionsGenerated;

    public OptionGeneratorDelegate(OptionReference optionReference,
    		CategoryGeneratorDelegate categoryGenerator, Generator generator,
    		String lineIndent) {
        super(optionReference.option, generator, categoryGenerator.toolGenerator, lineIndent);
        // This cast fails with a ClassCastException if the reference holds a model object that is
        // not an Option.
        this.option = (Option) optionReference.option;
        this.categoryGenerator = categoryGenerator;
        isCommandLineOnly = option.isCommandLineOnly();
        // Compiler-only rules. They run in this order, so a later match replaces the calculator
        // chosen by an earlier one.
        if (TOOL_COMPILER.equals(toolGenerator.tag)) {
        	// Forces this option into the generated definitions even if the model marks it
        	// command-line only, and limits it to project scope.
        	if ("PROGRAM_LEVEL_COMPILE".equals(tag)) {
        		resourceFilter = "project";
        		isCommandLineOnly = false;
        	}
        	// Options in the PREPROC category, and PP_DIRECTORY, get the preprocessor calculator
        	// and are always generated.
        	if ("PREPROC".equals(optionReference.parentCategory.tag) || "PP_DIRECTORY".equals(tag)) {
        		applicabilityCalculator =
        				"com.ti.ccstudio.project.core.internal.options.PreprocOptionApplicabilityCalculator";
        		isCommandLineOnly = false;
        	}
        	if ("OBJ_DIRECTORY".equals(tag)) {
        		applicabilityCalculator =
        				"com.ti.ccstudio.project.core.internal.options.DirectoryOptionApplicabilityCalculator";
        	}
        	if ("CMD_FILE".equals(tag)) {
        		applicabilityCalculator =
        				"com.ti.common.project.core.internal.options.VirtualOptionApplicability";
        	}
        	if ("EXCEPTIONS".equals(tag) || "EXTERN_C_CAN_THROW".equals(tag)) {
        		applicabilityCalculator =
        				"com.ti.common.project.core.internal.options.VirtualOptionApplicability";
        	}
        	// Because && binds tighter than ||, "!option.hide" guards only ABI. The three endian
        	// tags match even when hidden, though the hide rule below overrides them anyway.
        	if ("LITTLE_ENDIAN".equals(tag) || "BIG_ENDIAN".equals(tag) || "ENDIAN".equals(tag) ||
        		"ABI".equals(tag) && !option.hide) {
        		applicabilityCalculator =
            			"com.ti.common.project.core.internal.options.ReadonlyOptionApplicability";
        		// Changes the shared model's name, so generateDisplayName sees the suffix later.
        		// Building a second delegate for the same Option would append the suffix twice.
        		option.name = option.name + " [See 'General' page to edit]";
        	}
        	if (toolChain == ToolChainDescriptor.TICLANG) {
        		// An option whose command is "-c" is forced to command-line only, so doRun skips
        		// it entirely.
        		if ("-c".equals(option.command)) {
        			isCommandLineOnly = true;
        		}
        		if ("X_LOWERCASE".equals(tag)) {
        			resourceFilter = "file";
        		}
        		if ("STD_C".equals(tag)) {
        			applicabilityCalculator =
            				"com.ti.common.project.core.internal.options.SourceSpecificOptionApplicability_C";
        		}
        		if ("STD_CPP".equals(tag)) {
        			applicabilityCalculator =
            				"com.ti.common.project.core.internal.options.SourceSpecificOptionApplicability_Cpp";
        		}
        	}
        } else if (TOOL_LINKER.equals(toolGenerator.tag)) {
        	if ("OUTPUT_FILE".equals(tag)) {
        		applicabilityCalculator =
        				"com.ti.common.project.core.internal.options.VirtualOptionApplicability";
        		valueHandler =
        				"com.ti.ccstudio.project.core.internal.options.OutputFileOptionValueHandler";
        	}
        	if ("ARM_BIG_ENDIAN_MODES".equals(tag)) {
        		applicabilityCalculator =
        			"com.ti.common.project.core.internal.options.ReadonlyOptionApplicability";
        		option.name = option.name + " [See 'General' page to edit]";
        	}
        }
        // Runs after the tool-specific rules, so a hidden or deprecated option always gets the
        // deprecated calculator, whatever was chosen above.
        if (option.hide || option.deprecate != null) {
        	applicabilityCalculator =
        			"com.ti.ccstudio.project.core.internal.options.DeprecatedOptionApplicabilityCalculator";
        }
        // A single deprecated literal is enough to switch both the calculator and the value
        // handler. The loop stops at the first such literal, because the result does not depend on
        // which one it is.
        if (option.arg instanceof EnumArg) {
        	EnumArg enumArg = (EnumArg) option.arg;
        	for (String literal : enumArg.getLiterals()) {
        		if (enumArg.getDeprecationDetails(literal) != null) {
                	applicabilityCalculator =
                			"com.ti.ccstudio.project.core.internal.options.DeprecatedOptionApplicabilityCalculator";
                	valueHandler =
                			"com.ti.ccstudio.project.core.internal.options.DeprecatedEnumOptionValueHandler";                	
                	break;
        		}
        	}
        }
        // Fallback for options that no rule above matched.
        if (applicabilityCalculator == null) {
        	applicabilityCalculator =
        			"com.ti.ccstudio.project.core.internal.options.DefaultOptionApplicabilityCalculator";
        }
    }
    
    /**
     * Stays false until doRun has passed its skip filters.
     */
    public boolean anyOptionsGenerated() {
    	return anyOptionsGenerated;
    }

    @Override
    protected String getTag(AObject modelObject) {
    	// After processTag, a few tags are renamed per tool chain. For example, under the TICLANG
    	// tool chain the compiler tag "I" becomes "INCLUDE_PATH", which doRun then treats as a
    	// string list and addStringList gives an include-path valueType.
    	String tag = processTag(modelObject.tag);
    	if (toolChain == ToolChainDescriptor.TI) {
    		if ("OPTIMIZE_LEVEL".equals(tag)) {
    			tag = "OPT_LEVEL";
    		}
    		if ("USE_HW_MPY__16".equals(tag)) {
    			tag = "USE_HW_MPY";
    		}
    	} else if (toolChain == ToolChainDescriptor.TICLANG &&
    	        TOOL_COMPILER.equals(toolGenerator.tag)) {
    		if ("I".equals(tag)) {
    			tag = "INCLUDE_PATH";
    		}
    		if ("D".equals(tag)) {
    			tag = "DEFINE";
    		}
    		if ("O".equals(tag)) {
    			tag = "OPT_LEVEL";
    		}
    		if ("AT".equals(tag)) {
    			tag = "CMD_FILE";
    		}
    	}
    	return tag;
    }

    @Override
    protected String generateId() {
        // Uses the tag field, so the id follows any renaming done by getTag.
        return generateId(tag);
    }
    
    /**
     * Ids take the form "<tool id>.<tag>". For example, tool id "t" and tag "DEFINE" give
     * "t.DEFINE". A null tool id gives the text "null".
     */
    private String generateId(String tag) {
    	return toolGenerator.id + '.' + tag;
    }

    @Override
    protected void doRun() {
    	// These early returns leave anyOptionsGenerated false and write nothing for the option.
    	if (isCommandLineOnly) return;
    	if ("LINKER_HELP".equals(tag)) return;
    	if ("POSTLINK_OPT".equals(tag) || "POSTLINK_EXCLUDE".equals(tag) || "NO_POSTLINK_ACROSS_CALLS".equals(tag)) return; // ignore
    	// Migration-only options record just their migration details. The cast throws if migrate
    	// is another kind, and a null migrate stores a null value.
    	if ("UNMAPPED_ERROR".equals(tag) || "UNMAPPED_WARNING".equals(tag) || "UNMAPPED_REMARK".equals(tag)) {
    		// Migration-only options
    	    generator.getOptionMigrationMap(toolGenerator.id).put(tag, (OptionMigrationDetails) option.migrate);
    		return;
    	}
    	// Stores one migration entry per rule, keyed "<tag>.<rule key>". For example, rule key "x"
    	// gives "CLANG_TIDY_CHECKERS.x". This needs migrate to be a non-null
    	// ArgumentMigrationDetails.
    	if ("CLANG_TIDY_CHECKERS".equals(tag)) {
    		// Specific migration rules for this option
	        for (Entry<String, OptionMigrationDetails> e : ((ArgumentMigrationDetails) option.migrate).rules.entrySet()) {
	        	generator.getOptionMigrationMap(toolGenerator.id).put(tag + "." + e.getKey(), e.getValue());
	        }
	        return;
    	}
    	
    	anyOptionsGenerated = true;
    	Arg arg = option.arg;
    	// An option without an argument is a plain on/off flag.
    	if (arg == null) {
    		addBoolean(option);
    	} else {
    		String argType = arg.type;
    		String metaDataType = option.metaData != null ? option.metaData.type : null;
        	// These tags are always treated as lists of strings, whatever their declared argument
        	// type.
        	if ("SEARCH_PATH".equals(tag) || "INCLUDE_PATH".equals(tag) ||
        			"LIBRARY".equals(tag)  || "DIAG_WARNING".equals(tag) ||
        			"DEFINE".equals(tag) || "UNDEFINE".equals(tag)
        	) {
        		argType = "STRINGLIST";
        	}
        	// This chain is if/else-if, so at most one of these special cases applies. CHECK_MISRA
        	// and rule-list metadata win over the tags tested below.
        	if ("CHECK_MISRA".equals(tag) || MetaData.TYPE__RULELIST.equals(metaDataType)) {
        		argType = "STRING";
        		fieldEditor = "com.ti.ccstudio.project.ui.RuleListOptionEditor";
        	} else if ("ADVICE__PERFORMANCE".equals(tag)) {
        		argType = "STRING";
        		fieldEditor = "com.ti.ccstudio.project.ui.ChoiceListOptionEditor";
        		// Default choice-list metadata is built only when the model gives none. Enum
        		// literals are joined with commas; for example, literals a and b give
        		// "values={a,b};". A non-enum argument keeps "stdout,stderr".
        		if (option.metaData == null) {
        			String literals = "stdout,stderr";
	    			if (arg instanceof EnumArg) {
	    				StringBuilder sb = new StringBuilder();
	    				for (String l : ((EnumArg) arg).getLiterals()) {
	    					if (sb.length() != 0) {
	    						sb.append(',');
	    					}
	    					sb.append(l);
	    				}
	    				literals = sb.toString();
	    			}
	    			option.metaData = new MetaData(MetaData.TYPE__CHOICELIST,
	    					"command="+option.generateDefaultCommand(toolChain, toolGenerator.tag)+"; isEditable=true; supportsFlagMode=true; values={"+
	    					literals+"};");
        		}
        	} else if ("INTERRUPT_THRESHOLD".equals(tag)) {
        		fieldEditor = "com.ti.ccstudio.project.ui.ValueOptionEditor";
        		commandGenerator = "com.ti.common.project.core.internal.options.ValueOptionCommandGenerator";
        		if (option.metaData == null) {
        			option.metaData = new MetaData(MetaData.TYPE__VALUE,
	        					"command="+option.generateDefaultCommand(toolChain, toolGenerator.tag)+"; supportsFlagMode=true;");
        		}
        	} else if ("RANGE".equals(argType)) {
    			// This assumes any argument whose type is RANGE is a RangeArg; otherwise the cast
    			// throws.
    			RangeArg rangeArg = (RangeArg) option.arg;
    			if ("slider".equals(rangeArg.rangeType)) {
    				fieldEditor = "com.ti.ccstudio.project.ui.ScaleOptionEditor";
    			}
        	}
        	// Dispatches on the final argType. A type that matches none of these branches writes
        	// no XML.
        	if (argType.equals("STRINGLIST")) {
        		addStringList(option, option.arg);
        	} else if (argType.equals("STRING") || argType.equals("NUMBER") ||
        			argType.equals("HEXNUMBER")
        	) {
        		addString(option, option.arg);
        	} else if (argType.equals("RANGE")) {
        		addRange(option, (RangeArg) option.arg);
        	} else if (argType.equals("ONEOF")) {
        		addOneof(option, (EnumArg) arg);
        	} else if (argType.equals("ONEOFLIST")) {
        		addOneofList(option, (EnumArg) arg);
        	}
    	}
    	// Runs after generation, keyed by the element id. Options that are hidden, chained or
    	// deprecated get a metadata entry.
    	if (option.hide || option.chain != null || option.deprecate != null) {
    		generator.getOptionMetadataMap().put(id, new OptionMetadata(id, option.chain, option.hide, option.deprecate));
    	}
    }

	/**
	 * Writes a self-closing boolean option. Its command-map key is the command built with the
	 * extra false argument, while the command attribute uses the two-argument form.
	 */
	private void addBoolean(Option option) {
        generator.getOptionListing(toolGenerator.tag).add(tag);
        generator.getOptionCommandMap(toolGenerator.id).put(option.generateFullCommand(toolChain, toolGenerator.tag, false), tag);
        if(option.alias != null)
        	generator.getOptionCommandMap(toolGenerator.id).put(option.generateFullAliasCommand(toolChain, toolGenerator.tag), tag);
        if(option.migrate != null)
        	generator.getOptionMigrationMap(toolGenerator.id).put(tag, (OptionMigrationDetails) option.migrate);
        String defaultValue = "false";
        // Only these three tags default to on; every other boolean defaults to "false".
        if (tag.equals("WARN_SECTIONS") || tag.equals("REREAD_LIBS") || tag.equals("ROM_MODEL")) {
            defaultValue = "true";
        }
        gen("<option");
        gen("\tid=\"" + id + "\"");
        gen("\tname=\"" + option.generateDisplayName() + "\"");
        gen("\ttip=\"" + option.generateTooltipText() + "\"");
        gen("\tcategory=\"" + categoryGenerator.id + "\"");
        // Options of tools other than the compiler are limited to project scope.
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
        // fieldEditorExtraArgument is written only together with a field editor here, using the
        // metaData's string form.
        if (fieldEditor != null) {
        	gen("\tfieldEditor=\"" + fieldEditor + "\"");
	        if (option.metaData != null) {
	        	gen("\tfieldEditorExtraArgument=\"" + option.metaData + "\"");
	        }
        }
        gen("\tdefaultValue=\"" + defaultValue + "\"");
        gen("\tcommand=\"" + option.generateFullCommand(toolChain, toolGenerator.tag) + "\"");
        gen("\tvalueType=\"boolean\"/>");
    }

	/**
	 * For CMD_FILE and LIBRARY, extra legacy elements are written before the real option. For
	 * example, tool id "t" gives the legacy id "t.generatedCommandOptionFiles".
	 */
	private void addStringList(Option option, Arg arg) {
        if (tag.equals("CMD_FILE")) {
        	gen("<option");
            gen("\tid=\"" + generateId("generatedCommandOptionFiles") + "\"");
            gen("\tname=\"[Legacy] Generated Command Option Files\"");
            gen("\tcategory=\"" + categoryGenerator.id + "\"");
            gen("\tapplicabilityCalculator=\"com.ti.common.project.core.internal.options.LegacyOptionApplicability\"");
            gen("\tvalueType=\"string\"/>");
        }
        if (tag.equals("LIBRARY")) {
            gen("<option");
            gen("\tid=\"" + generateId("linkerCommandFiles") + "\"");
            gen("\tname=\"[Legacy] Linker Command files\"");
            gen("\tcategory=\"" + categoryGenerator.id + "\"");
            gen("\tresourceFilter=\"project\"");
            gen("\tapplicabilityCalculator=\"com.ti.common.project.core.internal.options.LegacyOptionApplicability\"");
            gen("\tvalueType=\"stringList\"/>");
            gen("<option");
            gen("\tid=\"" + generateId("generatedLinkerCommandFiles") + "\"");
            gen("\tname=\"[Legacy] Generated Linker Command files\"");
            gen("\tcategory=\"" + categoryGenerator.id + "\"");
            gen("\tresourceFilter=\"project\"");
            gen("\tapplicabilityCalculator=\"com.ti.common.project.core.internal.options.LegacyOptionApplicability\"");
            gen("\tvalueType=\"stringList\"/>");
        }

        generator.getOptionListing(toolGenerator.tag).add(tag);
        // List options are keyed by the default command rather than the full command used for
        // boolean options.
        generator.getOptionCommandMap(toolGenerator.id).put(option.generateDefaultCommand(toolChain, toolGenerator.tag, false), tag);
        if(option.alias != null)
        	generator.getOptionCommandMap(toolGenerator.id).put(
            		option.generateDefaultAliasCommand(toolChain, toolGenerator.tag), tag);
        // Under the TICLANG tool chain, the bare "-L" also maps to the library search path option.
        if(tag.equals("SEARCH_PATH") && toolChain == ToolChainDescriptor.TICLANG) {
	        	generator.getOptionCommandMap(toolGenerator.id).put("-L", tag);
        }
        // migrate may be one set of details for the whole option, or a group of rules stored as
        // "<tag>.<key>".
        if(option.migrate instanceof OptionMigrationDetails) {
        	generator.getOptionMigrationMap(toolGenerator.id).put(tag, (OptionMigrationDetails)option.migrate);
        } else if(option.migrate instanceof ArgumentMigrationDetails) {
        	// Group migration
        	for (Entry<String, OptionMigrationDetails> e : ((ArgumentMigrationDetails) option.migrate).rules.entrySet()) {
	        	generator.getOptionMigrationMap(toolGenerator.id).put(tag + "." + e.getKey(), e.getValue());
	        }
        }
        gen("<option");
        gen("\tid=\"" + id + "\"");
        gen("\tname=\"" + option.generateDisplayName() + "\"");
        gen("\ttip=\"" + option.generateTooltipText() + "\"");
        gen("\tcategory=\"" + categoryGenerator.id + "\"");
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
        if (fieldEditor != null) {
        	gen("\tfieldEditor=\"" + fieldEditor + "\"");
	        if (option.metaData != null) {
	        	gen("\tfieldEditorExtraArgument=\"" + option.metaData + "\"");
	        }
        }
        gen("\tcommand=\"" + option.generateFullCommand(toolChain, toolGenerator.tag) + "\"");

        // File and directory arguments get the quoting command generator and a browse dialog. The
        // start folder depends on the tag.
        if (arg.isFile()) {
            gen("\tcommandGenerator=\"com.ti.common.project.core.internal.options.QuotedOptionCommandGenerator\"");
            gen("\tbrowseType=\"file\"");
            if (tag.equals("LIBRARY")) {
                gen("\tbrowseFilterPath=\"${CG_TOOL_ROOT}/lib\"");
                gen("\tbrowseFilterExtensions=\"*.lib;*.a;*.cmd,*.*\"");
            } else {
                gen("\tbrowseFilterPath=\"${PROJECT_ROOT}\"");
            }
        } else if (arg.isDirectory()) {
            gen("\tcommandGenerator=\"com.ti.common.project.core.internal.options.QuotedOptionCommandGenerator\"");
            gen("\tbrowseType=\"directory\"");
            if (tag.equals("INCLUDE_PATH")) {
                gen("\tbrowseFilterPath=\"${CG_TOOL_ROOT}/include\"");
            } else if (tag.equals("SEARCH_PATH")) {
                gen("\tbrowseFilterPath=\"${CG_TOOL_ROOT}/lib\"");
            } else {
                gen("\tbrowseFilterPath=\"${PROJECT_ROOT}\"");
            }
        }
        // The valueType depends on the tag. The element is opened with ">" and closed right after,
        // with no children.
        if (tag.equals("DEFINE")) {
            gen("\tvalueType=\"definedSymbols\">");
        } else if (tag.equals("PREINCLUDE")) {
            gen("\tvalueType=\"includeFiles\">");
        } else if (tag.equals("INCLUDE_PATH")) {
            gen("\tvalueType=\"includePath\">");
        } else if (tag.equals("SEARCH_PATH")) {
            gen("\tvalueType=\"libPaths\">");
        } else if (tag.equals("LIBRARY")) {
            gen("\tvalueType=\"libs\">");
        } else {
            gen("\tvalueType=\"stringList\">");
        }
        gen("</option>");
	}

	private void addString(Option option, Arg arg) {
		// Same legacy element as in addStringList. CMD_FILE also ends with a stringList valueType
		// even though it was routed here as a single string.
		if (tag.equals("CMD_FILE")) {
			gen("<option");
            gen("\tid=\"" + generateId("generatedCommandOptionFiles") + "\"");
            gen("\tname=\"[Legacy] Generated Command Option Files\"");
            gen("\tcategory=\"" + categoryGenerator.id + "\"");
            gen("\tapplicabilityCalculator=\"com.ti.common.project.core.internal.options.LegacyOptionApplicability\"");
            gen("\tvalueType=\"string\"/>");
		}
        generator.getOptionListing(toolGenerator.tag).add(tag);
        generator.getOptionCommandMap(toolGenerator.id).put(option.generateDefaultCommand(toolChain, toolGenerator.tag, false), tag);
        if(option.alias != null)
            generator.getOptionCommandMap(toolGenerator.id).put(
            		option.generateDefaultAliasCommand(toolChain, toolGenerator.tag), tag);
        if(option.migrate != null)
            generator.getOptionMigrationMap(toolGenerator.id).put(tag, (OptionMigrationDetails) option.migrate);
        gen("<option");
        gen("\tid=\"" + id + "\"");
        gen("\tname=\"" + option.generateDisplayName() + "\"");
        gen("\ttip=\"" + option.generateTooltipText() + "\"");
        gen("\tcategory=\"" + categoryGenerator.id + "\"");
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
        if (fieldEditor != null) {
        	gen("\tfieldEditor=\"" + fieldEditor + "\"");
	        if (option.metaData != null) {
	        	gen("\tfieldEditorExtraArgument=\"" + option.metaData + "\"");
	        }
        }
        // This holds a command generator set by doRun, such as the one for INTERRUPT_THRESHOLD.
        // The quoting generator below is added only when none is set, so the attribute is never
        // written twice.
        if (commandGenerator != null) {
        	gen("\tcommandGenerator=\"" + commandGenerator + "\"");
        }
        gen("\tcommand=\"" + option.generateFullCommand(toolChain, toolGenerator.tag) + "\"");

        if (arg.isFile()) {
        	if (commandGenerator == null) {
        		gen("\tcommandGenerator=\"com.ti.common.project.core.internal.options.QuotedOptionCommandGenerator\"");
        	}
            gen("\tbrowseType=\"file\"");
            if (tag.equals("PREINCLUDE")) {
                gen("\tbrowseFilterPath=\"${CG_TOOL_ROOT}/include\"");
            } else if (tag.equals("MAP_FILE")) {
                gen("\tbrowseFilterPath=\"${PROJECT_BUILD_DIR}\"");
                gen("\tbrowseFilterExtensions=\"*.map,*.*\"");
            } else if (categoryGenerator.tag.equals("DIRECTORY")) {
            	gen("\tbrowseFilterPath=\"${PROJECT_BUILD_DIR}\"");
            } else {
                gen("\tbrowseFilterPath=\"${PROJECT_ROOT}\"");
            }
        } else if (arg.isDirectory()) {
        	if (commandGenerator == null) {
        		gen("\tcommandGenerator=\"com.ti.common.project.core.internal.options.QuotedOptionCommandGenerator\"");
        	}
            gen("\tbrowseType=\"directory\"");
            if (categoryGenerator.tag.equals("DIRECTORY")) {
            	gen("\tbrowseFilterPath=\"${PROJECT_BUILD_DIR}\"");
            } else {
                gen("\tbrowseFilterPath=\"${PROJECT_ROOT}\"");
            }
        }
        if (tag.equals("CMD_FILE")) {
            gen("\tvalueType=\"stringList\"/>");
        } else {
            gen("\tvalueType=\"string\"/>");
        }
	}
	
    /**
     * Writes an enumerated option: first an empty "_none" value, then one value per literal. It
     * also maps each literal's command, plus a key ending in '*', back to the option tag.
     */
    private void addOneof(Option option, EnumArg arg) {
        gen("<option");
        gen("\tid=\"" + id + "\"");
        gen("\tname=\"" + option.generateDisplayName() + "\"");
        gen("\ttip=\"" + option.generateTooltipText() + "\"");
        gen("\tcategory=\"" + categoryGenerator.id + "\"");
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
        if (fieldEditor != null) {
        	gen("\tfieldEditor=\"" + fieldEditor + "\"");
        }
        if (option.metaData != null) {
        	gen("\tfieldEditorExtraArgument=\"" + option.metaData + "\"");
        }
        gen("\tcommand=\"" + option.generateDefaultCommand(toolChain, toolGenerator.tag) + "\"");
        gen("\tvalueType=\"enumerated\">");

        generator.getOptionListing(toolGenerator.tag).add(tag + "." + "_none");

        gen("\t<enumeratedOptionValue");
        gen("\t\tid=\"" + id + "." + "_none\"");
        gen("\t\tname=\"\"");
        gen("\t\tcommand=\"\"/>");

        generator.getOptionCommandMap(toolGenerator.id).put(
        		option.generateFullCommand(toolChain, toolGenerator.tag, false)+'*', tag);
        if(option.alias != null)
        	generator.getOptionCommandMap(toolGenerator.id).put(
            		option.generateFullAliasCommand(toolChain, toolGenerator.tag)+'*', tag);
        // For an optional argument with a default, the bare command maps to "<tag>.<default>". For
        // example, default "2" gives "<tag>.2". isDefault is then never written, because of the
        // test below.
        if(arg.isOptional() && arg.defaultValue!=null) {
        	generator.getOptionCommandMap(toolGenerator.id).put(
        			option.generateDefaultCommand(toolChain, toolGenerator.tag, false), tag + "." + arg.defaultValue);
            if(option.alias != null)
            	generator.getOptionCommandMap(toolGenerator.id).put(
	            		option.generateDefaultAliasCommand(toolChain, toolGenerator.tag), tag + "." + arg.defaultValue);
        }

        for (String literal : arg.getLiterals()) {
        	String literalName = literal;
            // Dots in a literal become dashes in ids and tags only. For example, literal "1.5"
            // gives id "<id>.1-5", while the command map and the command attribute still use
            // "1.5".
            String literalTag = literal.replace('.', '-');
            String literalId = id + "." + literalTag;

            generator.getOptionListing(toolGenerator.tag).add(tag + "." + literalTag);
            generator.getOptionCommandMap(toolGenerator.id).put(
            		option.generateFullCommand(toolChain, toolGenerator.tag, false)+literal, tag + "." + literalTag);
            if(option.alias != null)
            	generator.getOptionCommandMap(toolGenerator.id).put(
                		option.generateFullAliasCommand(toolChain, toolGenerator.tag) + literal, tag + "." + literalTag);
            if("CODE_MODEL".equals(option.tag)) {
            	// CODE_MODEL literals also map from the "--mem_model:code=" spelling.
            	generator.getOptionCommandMap(toolGenerator.id).put("--mem_model:code=" + literal, tag + "." + literalTag);
            }
            // DATA_MODEL maps literals to names under "--mem_model:data=". For example,
            // "restricted" maps from "--mem_model:data=large", and "large" from
            // "--mem_model:data=huge".
            if("DATA_MODEL".equals(option.tag)) {
            	String mappedLiteral = literal;
            	if ("restricted".equals(literal)) {
            		mappedLiteral = "large";
            	} else if ("large".equals(literal)) {
            		mappedLiteral = "huge";
            	}
            	generator.getOptionCommandMap(toolGenerator.id).put("--mem_model:data=" + mappedLiteral, 
            			tag + "." + literalTag);
            }
            // Here migrate must be an ArgumentMigrationDetails, and the rule is looked up by the
            // dashed literal tag.
            if(option.migrate != null) {
            	OptionMigrationDetails literalMigrationDetails =
            			((ArgumentMigrationDetails) option.migrate).rules.get(literalTag);
            	if (literalMigrationDetails != null) {
	            	generator.getOptionMigrationMap(toolGenerator.id).put(tag + "." + literalTag, literalMigrationDetails);
            	}
            }
            
            
            // The display name grows in steps. For example, literal "a" with description "b" that
            // is deprecated becomes "a - b [deprecated]".
            String literalDescription = arg.getDescription(literal);
            if (literalDescription != null) {
            	literalName += " - " + literalDescription;
            }
            
            ValueDeprecationDetails deprecateLiteral = arg.getDeprecationDetails(literal);
            if (deprecateLiteral != null) {
            	generator.getOptionMetadataMap().put(
            			literalId, new EnumeratedOptionValueMetadata(literalId, deprecateLiteral));
            	literalName += " [deprecated]";
            }
            
            gen("\t<enumeratedOptionValue");
            gen("\t\tid=\"" + literalId + "\"");
            gen("\t\tname=\"" + literalName + "\"");
            // Only a required argument marks its default literal; an optional one leaves every
            // value unmarked.
            if (arg.defaultValue!=null && arg.defaultValue.equals(literal) && !arg.isOptional()) {
            	gen("\t\tisDefault=\"true\"");
            }
            gen("\t\tcommand=\"" + option.generateFullCommand(toolChain, toolGenerator.tag) + literal + "\"/>");
        }
        gen("</option>");
    }

	/**
	 * Each literal becomes its own boolean option with id "<id>.<literal>". Unlike addOneof, no
	 * dots are replaced, and migration rules are looked up by the raw literal.
	 */
	private void addOneofList(Option option, EnumArg arg) {
        for (String literal : arg.getLiterals()) {
        	generator.getOptionListing(toolGenerator.tag).add(tag + "." + literal);
        	generator.getOptionCommandMap(toolGenerator.id).put(option.generateFullCommand(toolChain, toolGenerator.tag, false) + literal, tag + "." + literal);
            if(option.alias != null)
            	generator.getOptionCommandMap(toolGenerator.id).put(
                		option.generateFullAliasCommand(toolChain, toolGenerator.tag) + literal, tag + "." + literal);
            if(option.migrate != null) {
            	OptionMigrationDetails literalMigrationDetails =
            			((ArgumentMigrationDetails) option.migrate).rules.get(literal);
            	if (literalMigrationDetails != null) {
	            	generator.getOptionMigrationMap(toolGenerator.id).put(tag + "." + literal, literalMigrationDetails);
            	}
            }
            gen("<option");
            gen("\tid=\"" + id + "." + literal + "\"");
            gen("\tname=\"" + option.generateDisplayName() + " [" + literal + "]\"");
            gen("\ttip=\"" + option.generateTooltipText() + "\"");
            gen("\tcategory=\"" + categoryGenerator.id + "\"");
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
            if (fieldEditor != null) {
            	gen("\tfieldEditor=\"" + fieldEditor + "\"");
    	        if (option.metaData != null) {
    	        	gen("\tfieldEditorExtraArgument=\"" + option.metaData + "\"");
    	        }
            }
            gen("\tcommand=\"" + option.generateFullCommand(toolChain, toolGenerator.tag) + literal + "\"");
            gen("\tvalueType=\"boolean\"/>");
        }
    }

    private void addRange(Option option, RangeArg arg) {
        // Small ranges become a drop-down. For example, 0..5 (span 5) becomes enumerated, while
        // 0..255 becomes a free string. If min is greater than max, addRangeEnum's loop writes no
        // values.
        if (Math.abs(arg.max - arg.min) <= 10) {
        	addRangeEnum(option, arg);
        } else {
        	addRangeString(option, arg);
        }
    }
    
    private void addRangeEnum(Option option, RangeArg arg) {
        gen("<option");
        gen("\tid=\"" + id + "\"");
        gen("\tname=\"" + option.generateDisplayName() + "\"");
        gen("\ttip=\"" + option.generateTooltipText() + "\"");
        gen("\tcategory=\"" + categoryGenerator.id + "\"");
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
        if (fieldEditor != null) {
        	gen("\tfieldEditor=\"" + fieldEditor + "\"");
        }
        if (option.metaData != null) {
        	gen("\tfieldEditorExtraArgument=\"" + option.metaData + "\"");
        }
        gen("\tcommand=\"" + option.generateDefaultCommand(toolChain, toolGenerator.tag) + "\"");
        gen("\tvalueType=\"enumerated\">");

        generator.getOptionListing(toolGenerator.tag).add(tag + "." + "_none");

        // The empty "_none" choice is labelled "Disable" only for OPT_LEVEL. The test uses the
        // model's tag, not the processed tag field.
        String name = "";
        if ("OPT_LEVEL".equals(option.tag))
        	name = "Disable";
        gen("\t<enumeratedOptionValue");
        gen("\t\tid=\"" + id + "." + "_none\"");
        gen("\t\tname=\"" + name + "\"");
        gen("\t\tcommand=\"\"/>");

        generator.getOptionCommandMap(toolGenerator.id).put(
        		option.generateFullCommand(toolChain, toolGenerator.tag, false)+'*', tag);
        if(option.alias != null)
        	generator.getOptionCommandMap(toolGenerator.id).put(
        			option.generateFullAliasCommand(toolChain, toolGenerator.tag)+'*', tag);
        if(arg.isOptional() && arg.defaultValue!=null) {
        	generator.getOptionCommandMap(toolGenerator.id).put(
        			option.generateDefaultCommand(toolChain, toolGenerator.tag, false), tag + "." + arg.defaultValue);
            if(option.alias != null)
            	generator.getOptionCommandMap(toolGenerator.id).put(
	            		option.generateDefaultAliasCommand(toolChain, toolGenerator.tag), tag + "." + arg.defaultValue);
        }

        // The bounds are inclusive. For example, min 0 and max 3 give four values after "_none".
        for (int k = arg.min; k <= arg.max; k++) {
            generator.getOptionListing(toolGenerator.tag).add(tag + "." + k);
            generator.getOptionCommandMap(toolGenerator.id).put(
            		option.generateFullCommand(toolChain, toolGenerator.tag, false)+k, tag + "." + k);
            if(option.alias != null)
            	generator.getOptionCommandMap(toolGenerator.id).put(
                		option.generateFullAliasCommand(toolChain, toolGenerator.tag) + k, tag + "." + k);
            // For OPT_FOR_SPEED, values 0 to 5 also map from "--size_speed_goal=" names, from
            // high_risk_size for 0 to high_risk_performance for 5.
            if("OPT_FOR_SPEED".equals(option.tag)) {
            	String mappedLiteral = null;
            	if (k == 0) {
            		mappedLiteral = "high_risk_size";
            	} else if (1 == k) {
            		mappedLiteral = "medium_risk_size";
            	} else if (2 == k) {
            		mappedLiteral = "low_risk_size";
            	} else if (3 == k) {
            		mappedLiteral = "low_risk_performance";
            	} else if (4 == k) {
            		mappedLiteral = "medium_risk_performance";
            	} else if (5 == k) {
            		mappedLiteral = "high_risk_performance";
            	}
            	generator.getOptionCommandMap(toolGenerator.id).put(
            			"--size_speed_goal=" + mappedLiteral, 
            			tag + "." + k);
            }
            // Range migration rules are keyed by the decimal string of the value, such as "3".
            if(option.migrate != null) {
            	OptionMigrationDetails literalMigrationDetails =
            			((ArgumentMigrationDetails) option.migrate).rules.get(Integer.toString(k));
            	if (literalMigrationDetails != null) {
	            	generator.getOptionMigrationMap(toolGenerator.id).put(tag + "." + k, literalMigrationDetails);
            	}
            }
            // The end labels are added in turn. For example, min 0 with min_description "none"
            // gives "0 (none)". When min equals max, both labels are appended.
            String literalName = Integer.toString(k);
            if (k == arg.min && arg.min_description != null) {
            	literalName += " (" + arg.min_description + ")";
            }
            if (k == arg.max && arg.max_description != null) {
            	literalName += " (" + arg.max_description + ")";
            }
            gen("\t<enumeratedOptionValue");
            gen("\t\tid=\"" + id + "." + k + "\"");
            gen("\t\tname=\"" + literalName + "\"");
            // The default is compared as a string, so it must match Integer.toString exactly; "02"
            // would not mark value 2.
            if (arg.defaultValue!=null && arg.defaultValue.equals(Integer.toString(k)) && !arg.isOptional()) {
            	gen("\t\tisDefault=\"true\"");
            }
            gen("\t\tcommand=\"" + option.generateFullCommand(toolChain, toolGenerator.tag) + k + "\"/>");
        }
        gen("</option>");
    }

    /**
     * A wide range becomes one free-text option. Its name shows the bounds, for example "
     * [0-255]".
     */
    private void addRangeString(Option option, RangeArg arg) {
    	generator.getOptionListing(toolGenerator.tag).add(tag);
        generator.getOptionCommandMap(toolGenerator.id).put(
        		option.generateFullCommand(toolChain, toolGenerator.tag, false), tag);
        if(option.alias != null)
        	generator.getOptionCommandMap(toolGenerator.id).put(
            		option.generateFullAliasCommand(toolChain, toolGenerator.tag), tag);
        if(option.migrate != null)
        	generator.getOptionMigrationMap(toolGenerator.id).put(tag, (OptionMigrationDetails) option.migrate);
        gen("<option");
        gen("\tid=\"" + id + "\"");
        gen("\tname=\"" + option.generateDisplayName() + " [" + arg.min + "-" + arg.max + "]\"");
        gen("\ttip=\"" + option.generateTooltipText() + "\"");
        gen("\tcategory=\"" + categoryGenerator.id + "\"");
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
        if (fieldEditor != null) {
        	gen("\tfieldEditor=\"" + fieldEditor + "\"");
        }
        if (option.metaData != null) {
        	gen("\tfieldEditorExtraArgument=\"" + option.metaData + "\"");
        }
        gen("\tcommand=\"" + option.generateFullCommand(toolChain, toolGenerator.tag) + "\"");
        gen("\tvalueType=\"string\"/>");
    }
    
}
