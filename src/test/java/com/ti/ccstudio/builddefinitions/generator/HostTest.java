/*
 * Runs the generator as the IDE does, outside development mode, with a per-test temporary cache
 * folder and the compiler under stubs/democgt. The tests check where the family and tool
 * definitions land in the cache, that an existing family file is reused, and that older cache
 * folders are removed when a generator is built. They also check that an options.xml in the tool
 * folder is read instead of running the tool, and what happens for a version without a dot or a
 * given older native file.
 */
package com.ti.ccstudio.builddefinitions.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/**
 * The generator as the IDE runs it, outside development mode, on a cache folder, with the
 * stand-in compiler under stubs/.
 */
class HostTest {

    static final File TOOL_DIRECTORY = Example.ROOT.resolve("stubs/democgt").toFile();

    @TempDir
    Path cache;

    BuildDefinitionsGenerator newGenerator() {
        // The two-argument constructor is the one used outside development mode.
        return new BuildDefinitionsGenerator(Example.ROOT.toFile(), cache.toFile());
    }

    @Test
    void familyDefinitionIsWrittenOnceFromTheTemplate() throws Exception {
        File family = newGenerator().generateFamilyDefinitionFile(Example.DEMO);

        assertEquals(cache.resolve("12.8.0/DEMO.xml").toFile(), family);
        Document doc = Example.parse(family.toPath());
        assertEquals("DEMO", Example.xpath(doc, "//isaFamily/@id"));
        assertEquals("DEMO", Example.xpath(doc, "//isaFamily/@name"));

        // Overwrites the file so the next call can be seen to return it without writing it again.
        Files.write(family.toPath(), "kept".getBytes());
        assertEquals(family, newGenerator().generateFamilyDefinitionFile(Example.DEMO));
        assertEquals("kept", Example.read(family.toPath()));
        // A development-mode generator on the same cache returns the same path too.
        assertEquals(family, new BuildDefinitionsGenerator(Example.ROOT.toFile(), cache.toFile(), true, false).generateFamilyDefinitionFile(Example.DEMO));
    }

    @Test
    void toolDefinitionIsGeneratedFromTheToolAndOlderCachesAreRemoved() throws Exception {
        File definition = newGenerator().generateToolDefinitionFile(TOOL_DIRECTORY, "cldemo", "1.2.3", Example.DEMO, null);

        // Version 1.2.3 gives the file name DEMO_1.2.xml, while the cached tool output keeps the
        // full version.
        assertEquals(cache.resolve("12.8.0/DEMO_1.2.xml").toFile(), definition);
        assertTrue(Example.read(cache.resolve("native/DEMO_1.2.3.xml")).contains("<TOOL tag=\"COMPILER\">"));
        assertTrue(Example.read(cache.resolve("native/hex/DEMO_1.2.3.txt")).contains("Output Format Options:"));
        Document doc = Example.parse(definition.toPath());
        assertEquals("3", Example.xpath(doc, "count(//tools/tool)"));
        assertEquals("com.ti.ccstudio.buildDefinitions.DEMO_1.2.hex", Example.xpath(doc, "//tools/tool[3]/@id"));

        // Building a generator removes the older 12.7.0 folder but keeps the current definition
        // and the native folder.
        Files.createDirectories(cache.resolve("12.7.0"));
        newGenerator();
        assertFalse(Files.exists(cache.resolve("12.7.0")));
        assertTrue(Files.isRegularFile(cache.resolve("12.8.0/DEMO_1.2.xml")));
        assertTrue(Files.isDirectory(cache.resolve("native")));
    }

    @Test
    void prepackagedOptionsFileIsUsedWithoutRunningTheTool(@TempDir Path toolDirectory) throws Exception {
        Files.copy(Example.ROOT.resolve("examples/" + Example.PROJECT + "/" + Example.NATIVE + "DEMO_1.2.3.xml"), toolDirectory.resolve("options.xml"));
        Files.createDirectories(toolDirectory.resolve("bin"));
        Files.copy(TOOL_DIRECTORY.toPath().resolve("bin/cldemo"), toolDirectory.resolve("bin/cldemo"));

        File definition = newGenerator().generateToolDefinitionFile(toolDirectory.toFile(), "cldemo", "1.2.3", Example.DEMO, null);

        assertEquals(cache.resolve("12.8.0/DEMO_1.2.xml").toFile(), definition);
        // The definition's header names options.xml as its source, and no native copy is written
        // to the cache.
        assertTrue(Example.read(definition.toPath()).contains("Auto-generated from: " + toolDirectory.resolve("options.xml")));
        assertFalse(Files.exists(cache.resolve("native/DEMO_1.2.3.xml")));
    }

    @Test
    void versionWithoutDotGivesNothing() throws Exception {
        assertNull(newGenerator().generateToolDefinitionFile(TOOL_DIRECTORY, "cldemo", "12", Example.DEMO, null));
        // Nothing at all is written to the cache, not even the 12.8.0 folder.
        assertEquals(0, cache.toFile().list().length);
    }

    @Test
    void nativeFileOfAnOlderVersionIsRegeneratedByNumber(@TempDir Path toolDirectory) throws Exception {
        Path description = toolDirectory.resolve("description.xml");
        Files.copy(Example.ROOT.resolve("examples/" + Example.PROJECT + "/" + Example.NATIVE + "DEMO_1.2.3.xml"), description);
        Path tool = Files.createDirectories(toolDirectory.resolve("bin")).resolve("cldemo");
        // A shell script that prints description.xml, so the tool output can be changed between
        // runs; it needs /bin/sh and the executable bit.
        Files.write(tool, ("#!/bin/sh\nexec cat '" + description + "'\n").getBytes());
        tool.toFile().setExecutable(true);

        newGenerator().generateToolDefinitionFile(toolDirectory.toFile(), "cldemo", "9.0.0", Example.DEMO, null);
        Files.write(description, Example.read(description).replace("Full symbolic debug", "Changed symbolic debug").getBytes());
        // The 9.0.0 native file is passed as the older file after the description has changed.
        File definition = newGenerator().generateToolDefinitionFile(toolDirectory.toFile(), "cldemo", "10.0.0", Example.DEMO, cache.resolve("native/DEMO_9.0.0.xml").toFile());

        assertEquals(cache.resolve("12.8.0/DEMO_10.0.xml").toFile(), definition);
        // The changed text shows the tool output was read again for 10.0.0 rather than taken from
        // the 9.0.0 file.
        assertTrue(Example.read(definition.toPath()).contains("name=\"Changed symbolic debug (--symdebug, -g)\""));
    }
}
