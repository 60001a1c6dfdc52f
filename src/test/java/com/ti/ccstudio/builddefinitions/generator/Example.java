package com.ti.ccstudio.builddefinitions.generator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

/**
 * Copies of the shipped example and templates for the tests, and reading of what the generator
 * wrote.
 */
public final class Example {

    public static final Path ROOT = Paths.get("").toAbsolutePath();
    public static final String PROJECT = "com.ti.ccstudio.buildDefinitions.DEMO";
    public static final String NATIVE = "resources/buildDefinitions/native/";
    public static final BuildDefinitionsGenerator.ISAFamilyDescriptor DEMO = new BuildDefinitionsGenerator.ISAFamilyDescriptor("DEMO", "Demo", "DEMO");

    private Example() {
    }

    /**
     * Copies templates/ into generatorRoot and the example project's inputs (not what an earlier
     * run wrote there) into workspace.
     */
    public static Path copy(Path generatorRoot, Path workspace) throws IOException {
        copyTree(ROOT.resolve("templates"), generatorRoot.resolve("templates"));
        Path project = workspace.resolve(PROJECT);
        Path example = ROOT.resolve("examples").resolve(PROJECT);
        copyTree(example.resolve("resources/deviceDefinitions"), project.resolve("resources/deviceDefinitions"));
        copyTree(example.resolve(NATIVE), project.resolve(NATIVE));
        Files.createDirectories(project.resolve("resources/buildDefinitions/listing"));
        return project;
    }

    public static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : paths.collect(Collectors.toList())) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target);
                }
            }
        }
    }

    public static void delete(Path path) throws IOException {
        BuildDefinitionsGenerator.delete(path.toFile());
    }

    public static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    public static List<String> lines(Path file) throws IOException {
        return Files.readAllLines(file, StandardCharsets.UTF_8);
    }

    /** Parses a written file, which fails when it is not well-formed. */
    public static Document parse(Path file) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile());
    }

    /** Evaluates an XPath expression on a written file, as a string. */
    public static String xpath(Document doc, String expression) throws Exception {
        return XPathFactory.newInstance().newXPath().evaluate(expression, doc);
    }
}
