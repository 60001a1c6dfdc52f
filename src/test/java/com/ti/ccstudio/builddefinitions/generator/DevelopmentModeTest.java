/*
 * Runs the generator in development mode on a copy of the example project and checks the generated
 * definition with XPath queries. Each test gets its own temporary workspace, so no test sees files
 * another wrote. generate copies the templates and inputs, then writes a tool definition for one
 * native file. The tests cover legacy output, mutexes, ranges, deprecation metadata, empty
 * categories and migration rules per source tool chain.
 */
package com.ti.ccstudio.builddefinitions.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ti.ccstudio.builddefinitions.generator.BuildDefinitionsGenerator.ToolChainDescriptor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/**
 * The generator in development mode, as the command-line program runs it, on a copy of the
 * example: legacy support, and the rules the generated definitions rest on.
 */
class DevelopmentModeTest {

    /**
     * Ids of the two tools written for definition version 1.2, as generateDemo12 produces it.
     */
    static final String COMPILER = "com.ti.ccstudio.buildDefinitions.DEMO_1.2.compilerID";
    static final String LINKER = "com.ti.ccstudio.buildDefinitions.DEMO_1.2.linkerID";

    @TempDir
    Path workspace;

    File generate(String nativeFile, String definitionVersion, boolean inLegacySupportMode) throws Exception {
        Path generatorRoot = workspace.resolve("generator");
        Path project = Example.copy(generatorRoot, workspace);
        // Unlike HostTest, no cache folder is given and the flag after it is true; the last flag
        // turns legacy support on or off.
        BuildDefinitionsGenerator generator = new BuildDefinitionsGenerator(generatorRoot.toFile(), null, true, inLegacySupportMode);
        return generator.generateToolDefinitionFile(project.resolve(Example.NATIVE + nativeFile).toFile(), Example.DEMO, ToolChainDescriptor.TI, definitionVersion, true);
    }

    Document generateDemo12() throws Exception {
        return Example.parse(generate("DEMO_1.2.3.xml", "1.2", false).toPath());
    }

    @Test
    void legacySupportWritesAbstractToolsUnderUnversionedIds() throws Exception {
        File plugin = generate("DEMO_0.9.0.xml", "0.9", true);

        // The plugin file goes to a DEMO_legacy folder beside the copied project, and the tool ids
        // carry no version, unlike COMPILER and LINKER.
        assertEquals(workspace.resolve("com.ti.ccstudio.buildDefinitions.DEMO_legacy/plugin.xml").toFile(), plugin);
        Document doc = Example.parse(plugin.toPath());
        assertEquals("2", Example.xpath(doc, "count(//tool[@isAbstract='true'])"));
        assertEquals("com.ti.ccstudio.buildDefinitions.DEMO.compilerID", Example.xpath(doc, "//tool[1]/@id"));
        assertEquals("com.ti.ccstudio.buildDefinitions.DEMO.linkerID", Example.xpath(doc, "//tool[2]/@id"));
        // Legacy tools are written as bare abstract tools with no options or categories.
        assertEquals("0", Example.xpath(doc, "count(//option | //optionCategory)"));
    }

    @Test
    void mutexIsOneEnumerationUnlessAMemberTakesAnArgument() throws Exception {
        Document doc = generateDemo12();

        // AUTOINIT_MODEL becomes one enumerated option with a value per member, ROM_MODEL marked
        // as default.
        assertEquals("2", Example.xpath(doc, "count(//option[@id='" + LINKER + ".AUTOINIT_MODEL']/enumeratedOptionValue)"));
        assertEquals("true", Example.xpath(doc, "//enumeratedOptionValue[@id='" + LINKER + ".AUTOINIT_MODEL.ROM_MODEL']/@isDefault"));
        assertEquals("3", Example.xpath(doc, "count(//option[@id='" + COMPILER + ".STRUCT_LAYOUT']/enumeratedOptionValue)"));
        // ENTRY has a member that takes an argument, so no option is written for the mutex itself
        // and its members appear as separate options, ENTRY_POINT as a string and NO_ENTRY as a
        // boolean.
        assertEquals("0", Example.xpath(doc, "count(//option[@id='" + LINKER + ".ENTRY'])"));
        assertEquals("string", Example.xpath(doc, "//option[@id='" + LINKER + ".ENTRY_POINT']/@valueType"));
        assertEquals("boolean", Example.xpath(doc, "//option[@id='" + LINKER + ".NO_ENTRY']/@valueType"));
    }

    @Test
    void smallRangeIsEnumeratedAndLargeRangeIsString() throws Exception {
        Document doc = generateDemo12();

        String optLevel = "//option[@id='" + COMPILER + ".OPT_LEVEL']";
        // OPT_LEVEL becomes six enumerated values with the scale editor, and its -O command maps
        // back to the value tag OPT_LEVEL.2 in the first tool's command map.
        assertEquals("enumerated", Example.xpath(doc, optLevel + "/@valueType"));
        assertEquals("6", Example.xpath(doc, "count(" + optLevel + "/enumeratedOptionValue)"));
        assertEquals("4 (whole program)", Example.xpath(doc, optLevel + "/enumeratedOptionValue[6]/@name"));
        assertEquals("com.ti.ccstudio.project.ui.ScaleOptionEditor", Example.xpath(doc, optLevel + "/@fieldEditor"));
        assertEquals("OPT_LEVEL.2", Example.xpath(doc, "//commandMap/tool[1]/option[@command='-O']/@tag"));

        String stackSize = "//option[@id='" + LINKER + ".STACK_SIZE']";
        // STACK_SIZE stays a string and shows its bounds in the display name instead.
        assertEquals("string", Example.xpath(doc, stackSize + "/@valueType"));
        assertEquals("Set C system stack size (--stack_size, -stack) [0-65535]", Example.xpath(doc, stackSize + "/@name"));
    }

    @Test
    void deprecationIsRecordedAsMetadata() throws Exception {
        Document doc = generateDemo12();

        String fpu64 = COMPILER + ".FLOAT_SUPPORT.fpu64";
        // A deprecated enumeration value gets " [deprecated]" in its name, its option gets the
        // deprecated-value handler, and the deprecation details go to a separate metadata section
        // under the same id.
        assertEquals("fpu64 [deprecated]", Example.xpath(doc, "//tools//enumeratedOptionValue[@id='" + fpu64 + "']/@name"));
        assertEquals("com.ti.ccstudio.project.core.internal.options.DeprecatedEnumOptionValueHandler",
            Example.xpath(doc, "//option[@id='" + COMPILER + ".FLOAT_SUPPORT']/@valueHandler"));
        String fpu64Deprecation = "//metadata/enumeratedOptionValue[@id='" + fpu64 + "']/deprecate";
        assertEquals("4", Example.xpath(doc, fpu64Deprecation + "/@severity"));
        // The mapsTo value ends with a space, which the comparison keeps.
        assertEquals("--float_support=fpu32 ", Example.xpath(doc, fpu64Deprecation + "/@mapsTo"));

        String gcc = "//metadata/option[@id='" + COMPILER + ".GCC_MODE']/deprecate";
        assertEquals("--gcc is always on", Example.xpath(doc, gcc + "/@diagnostic"));
        assertEquals("Enable support for GCC extensions (--gcc) [deprecated]", Example.xpath(doc, "//option[@id='" + COMPILER + ".GCC_MODE']/@name"));
        // The TI migration rule for --gcc gives the tag with a leading tilde.
        assertEquals("~GCC_MODE", Example.xpath(doc, "//migrationRules/tool[@sourceToolChain='TI']/migrate[@command='--gcc']/@tags"));

        String hexByte = "//metadata/option[@id='com.ti.ccstudio.buildDefinitions.DEMO_1.2.hex.BYTE']/deprecate";
        assertEquals("--byte is deprecated and will be removed in a subsequent release.", Example.xpath(doc, hexByte + "/@diagnostic"));
    }

    @Test
    void categoryWithNothingInItWritesNoElement() throws Exception {
        Document doc = generateDemo12();

        // No category element is written when nothing in it is written, as for COMMAND_LINE, and
        // HELP is absent too.
        assertEquals("0", Example.xpath(doc, "count(//optionCategory[contains(@id, 'COMMAND_LINE')])"));
        assertEquals("0", Example.xpath(doc, "count(//option[@id='" + COMPILER + ".HELP'])"));
        // A nested category names its parent category's id as owner.
        assertEquals("com.ti.ccstudio.buildDefinitions.DEMO_1.2.cat.compilerID.OPTIMIZATION",
            Example.xpath(doc, "//optionCategory[@id='com.ti.ccstudio.buildDefinitions.DEMO_1.2.cat.compilerID.ADVANCED_OPT']/@owner"));
    }

    @Test
    void clangRulesMigrateFromTiclangAndClRulesFromTi() throws Exception {
        // A minimal native file written by hand, with one option mapped from a clang and a cl2000
        // source option.
        Path nativeFile = workspace.resolve("resources/buildDefinitions/native/DEMO_1.0.0.xml");
        // The listing folder is created as Example.copy creates it for the example project.
        Files.createDirectories(workspace.resolve("resources/buildDefinitions/listing"));
        Files.createDirectories(nativeFile.getParent());
        Files.write(nativeFile, String.join("\n",
            "<OPTIONS><TOOL tag=\"COMPILER\"><NAME>Compiler</NAME><DEFINITIONS>",
            "<OPTION tag=\"SYMDEBUG\"><NAME>--symdebug</NAME><TIP>Debug</TIP><IMPORT_OPTION>",
            "<MAPSFROM tag=\"clang\"><SOURCE_OPTION>-gdwarf</SOURCE_OPTION></MAPSFROM>",
            "<MAPSFROM tag=\"cl2000\"><SOURCE_OPTION>--symdebug:dwarf</SOURCE_OPTION></MAPSFROM>",
            "</IMPORT_OPTION></OPTION></DEFINITIONS>",
            "<CATEGORY tag=\"GENERAL\"><NAME>General</NAME><MEMBER>SYMDEBUG</MEMBER></CATEGORY></TOOL></OPTIONS>").getBytes(StandardCharsets.UTF_8));

        // The project root serves as generator root, holding the templates that Example.copy
        // otherwise copies.
        File definition = new BuildDefinitionsGenerator(Example.ROOT.toFile(), null, true, false)
            .generateToolDefinitionFile(nativeFile.toFile(), Example.DEMO, ToolChainDescriptor.TI, "1.0", true);

        Document doc = Example.parse(definition.toPath());
        // The clang mapping goes to the TICLANG rules and the cl2000 one to the TI rules; the
        // count of one shows clang is not also listed under TI.
        assertEquals("SYMDEBUG", Example.xpath(doc, "//migrationRules/tool[@sourceToolChain='TICLANG']/migrate[@command='-gdwarf']/@tags"));
        assertEquals("SYMDEBUG", Example.xpath(doc, "//migrationRules/tool[@sourceToolChain='TI']/migrate[@command='--symdebug:dwarf']/@tags"));
        assertEquals("1", Example.xpath(doc, "count(//migrationRules/tool[@sourceToolChain='TI']/migrate)"));
    }
}
