/*
 * Runs the command-line entry point against a fresh copy of the example project and checks the
 * definition XML and listing files it writes. Main is given the generator root plus one target: a
 * single native XML file, a project folder, or "-all" for every project in the workspace. The
 * workspace directory is static and shared by all tests, and the generator root inside it is
 * resolved once. Each test then wipes the workspace and copies the example back in, so no test
 * sees another's output or edited listings.
 */
package com.ti.ccstudio.builddefinitions.generator.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

import com.ti.ccstudio.builddefinitions.generator.Example;

/**
 * The command-line jobs, on a copy of the example. Main keeps one generator for the whole run, so
 * all of them share one generator root.
 */
class MainTest {

    /**
     * Static so that the same directory lives for the whole class; it must outlive every test
     * because generatorRoot points inside it.
     */
    @TempDir
    static Path workspace;

    /**
     * Set once before any test and never reassigned; Example.copy receives it for each test.
     */
    static Path generatorRoot;

    /**
     * The copied project folder, replaced before every test.
     */
    Path project;
    /**
     * The project's resources/buildDefinitions folder, which holds the native inputs and receives
     * generated XML and listings.
     */
    Path output;

    @BeforeAll
    static void setUpGenerator() {
        generatorRoot = workspace.resolve("generator");
    }

    @BeforeEach
    void setUpProject() throws Exception {
        // Clears whatever the previous test wrote or edited; createDirectories then restores the
        // root, which the copy needs to exist.
        Example.delete(workspace);
        Files.createDirectories(workspace);
        project = Example.copy(generatorRoot, workspace);
        output = project.resolve("resources/buildDefinitions");
    }

    @Test
    void nativeFileGivesDefinitionAndListing() throws Exception {
        // Passing one native file should generate only that definition, DEMO_1.2, from
        // DEMO_1.2.3.xml.
        Main.main(new String[] { generatorRoot.toString(), output.resolve("native/DEMO_1.2.3.xml").toString() });

        Document doc = Example.parse(output.resolve("DEMO_1.2.xml"));
        // The XPath count comes back as a string, so three tool elements compare as "3".
        assertEquals("3", Example.xpath(doc, "count(/buildDefinitions/tools/tool)"));
        String xml = Example.read(output.resolve("DEMO_1.2.xml"));
        assertTrue(xml.contains("id=\"com.ti.ccstudio.buildDefinitions.DEMO_1.2.compilerID\""));
        assertTrue(xml.contains("id=\"com.ti.ccstudio.buildDefinitions.DEMO_1.2.cat.compilerID.PREPROC\""));
        assertTrue(xml.contains("id=\"com.ti.ccstudio.buildDefinitions.DEMO_1.2.hex\""));
        assertTrue(xml.contains("<option command=\"-O3\" tag=\"OPT_LEVEL.3\"/>"));
        assertTrue(xml.contains("<option id=\"com.ti.ccstudio.buildDefinitions.DEMO_1.2.compilerID.KEEP_ASM\" hide=\"true\">"));
        assertTrue(xml.contains("<migrate command=\"--symdebug:dwarf\" tags=\"SYMDEBUG\"/>"));
        // The field editor argument starts with a literal <RULES>, so it must appear escaped in
        // the attribute.
        assertTrue(xml.contains("fieldEditorExtraArgument=\"&lt;RULES&gt;"));
        assertTrue(Example.lines(output.resolve("listing/DEMO_1.2.txt")).contains("\tOPT_LEVEL.4"));
        // A single-file run must not touch other definitions, so the legacy DEMO_0.9 output stays
        // absent.
        assertTrue(!Files.exists(output.resolve("DEMO_0.9.xml")));
    }

    @Test
    void projectFolderGeneratesEveryNativeFile() throws Exception {
        Main.main(new String[] { generatorRoot.toString(), project.toString() });

        Example.parse(output.resolve("DEMO_1.2.xml"));
        String ticlang = Example.read(output.resolve("template_tool__DEMO_TICLANG_2.1.xml"));
        assertTrue(ticlang.contains("id=\"com.ti.ccstudio.buildDefinitions.DEMO_$DefVersion$.compilerID.F_SHORT_ENUMS\""));
        assertTrue(ticlang.contains("id=\"com.ti.ccstudio.buildDefinitions.DEMO_$DefVersion$.objcopy.STRIP_DEBUG\""));
        assertTrue(ticlang.contains("<option command=\"-g\" tag=\"STRIP_DEBUG\"/>"));
        String legacy = Example.read(output.resolve("DEMO_0.9.xml"));
        assertTrue(legacy.contains("name=\"DEMO Compiler\""));
        assertTrue(legacy.contains("id=\"com.ti.ccstudio.buildDefinitions.DEMO_0.9.compilerID.SILICON_VERSION.demo1\""));
        assertTrue(legacy.contains("id=\"com.ti.ccstudio.buildDefinitions.DEMO_0.9.cat.linkerID.BASIC\""));
        // The legacy definition is expected to carry no COMMAND_LINE entry at all.
        assertTrue(!legacy.contains("COMMAND_LINE"));
        assertTrue(Files.isRegularFile(output.resolve("listing/DEMO_0.9.txt")));
    }

    @Test
    void allGeneratesEveryProjectInTheWorkspace() throws Exception {
        Path second = workspace.resolve("com.ti.ccstudio.buildDefinitions.DEMO2");
        Example.copyTree(project, second);
        // This project has an output folder but no native files, and the run must get past it
        // without error.
        Files.createDirectories(workspace.resolve("com.ti.ccstudio.buildDefinitions.EMPTY/resources/buildDefinitions"));

        // Stderr is swapped for a buffer so any stack trace from the run can be checked; the
        // finally block restores it so later tests still print normally.
        PrintStream err = System.err;
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        System.setErr(new PrintStream(errors, true));
        try {
            Main.main(new String[] { generatorRoot.toString(), "-all" });
        } finally {
            System.setErr(err);
        }

        // Passing the captured text as the message shows the failing output in the report.
        assertTrue(!errors.toString().contains("Exception"), errors.toString());

        for (Path p : new Path[] { project, second }) {
            Path out = p.resolve("resources/buildDefinitions");
            assertTrue(Files.isRegularFile(out.resolve("DEMO_1.2.xml")), p.toString());
            assertTrue(Files.isRegularFile(out.resolve("template_tool__DEMO_TICLANG_2.1.xml")), p.toString());
            assertTrue(Files.isRegularFile(out.resolve("DEMO_0.9.xml")), p.toString());
        }
    }

    @Test
    void optionOnTheLastLineOfAListingIsWrittenAsWithABlankLineAfterIt() throws Exception {
        // The first run records the output for listings as shipped, which end in blank lines.
        Main.main(new String[] { generatorRoot.toString(), project.toString() });
        String hex = Example.read(output.resolve("DEMO_1.2.xml"));
        String objcopy = Example.read(output.resolve("template_tool__DEMO_TICLANG_2.1.xml"));

        for (String listing : new String[] { "hex/DEMO_1.2.3.txt", "objcopy/DEMO_TICLANG_2.1.0.txt" }) {
            Path file = output.resolve("native/" + listing);
            // The pattern collapses every trailing newline into one, so each listing's last option
            // now sits on the final line.
            Files.write(file, Example.read(file).replaceAll("\n+$", "\n").getBytes(StandardCharsets.UTF_8));
        }
        Main.main(new String[] { generatorRoot.toString(), project.toString() });

        assertTrue(hex.contains("<option command=\"--motorola=1\" tag=\"OUTPUT_FORMAT.MOTOROLA1\"/>"));
        assertTrue(objcopy.contains("<option command=\"--gap-fill\" tag=\"GAP_FILL\"/>"));
        // Identical output proves the last option was still read, exactly as when a blank line
        // followed it.
        assertEquals(hex, Example.read(output.resolve("DEMO_1.2.xml")));
        assertEquals(objcopy, Example.read(output.resolve("template_tool__DEMO_TICLANG_2.1.xml")));
    }

    @Test
    void objcopySectionsOfTenOptionsOrMoreGetDistinctCategories() throws Exception {
        StringBuilder sections = new StringBuilder();
        for (String section : new String[] { "First", "Second" }) {
            sections.append(section).append(" Options:\n");
            // Ten options per section, at the size the test name sets for a continued category.
            for (int i = 0; i < 10; i++)
                sections.append("  --").append(section.toLowerCase()).append("-").append(i).append("             Option ").append(i).append("\n");
        }
        Path file = output.resolve("native/objcopy/DEMO_TICLANG_2.1.0.txt");
        Files.write(file, (Example.read(file) + sections).getBytes(StandardCharsets.UTF_8));

        Main.main(new String[] { generatorRoot.toString(), project.toString() });

        Document doc = Example.parse(output.resolve("template_tool__DEMO_TICLANG_2.1.xml"));
        assertEquals("2", Example.xpath(doc, "count(//optionCategory[@name=\"Options (cont'd...)\"])"));
        // Counts categories whose id repeats an earlier one; zero means every id is distinct.
        assertEquals("0", Example.xpath(doc, "count(//optionCategory[@id = preceding::optionCategory/@id])"));
    }

    @Test
    void ampersandInAListingKeepsTheSpacesAroundIt() throws Exception {
        Path file = output.resolve("native/hex/DEMO_1.2.3.txt");
        // Puts an ampersand with spaces on both sides into one option description, to check that
        // the spacing survives into the generated name.
        Files.write(file, Example.read(file).replace("Output ASCII hex", "Output ASCII & binary hex").getBytes(StandardCharsets.UTF_8));

        Main.main(new String[] { generatorRoot.toString(), output.resolve("native/DEMO_1.2.3.xml").toString() });

        Document doc = Example.parse(output.resolve("DEMO_1.2.xml"));
        assertEquals("ASCII & binary hex (--ascii, -a)", Example.xpath(doc, "//enumeratedOptionValue[@id='com.ti.ccstudio.buildDefinitions.DEMO_1.2.hex.OUTPUT_FORMAT.ASCII']/@name"));
    }
}
