import com.ti.ccstudio.builddefinitions.generator.BuildDefinitionsGenerator;

import java.io.File;

/**
 * Does what the IDE does with the generator: asks it for the DEMO family's definition and for the
 * definitions of the compiler installed in a tool folder, kept in a cache folder.
 *
 * Usage: java -cp target/classes examples/GenerateFromTool.java <generator root> <cache dir> <tool dir>
 */
public class GenerateFromTool {

    public static void main(String[] args) throws Exception {
        File generatorRoot = new File(args[0]);
        File cacheDirectory = new File(args[1]);
        File toolDirectory = new File(args[2]);

        // The generator lists the cache folder when it is built, so it must exist.
        cacheDirectory.mkdirs();

        BuildDefinitionsGenerator generator = new BuildDefinitionsGenerator(generatorRoot, cacheDirectory);
        BuildDefinitionsGenerator.ISAFamilyDescriptor demo = new BuildDefinitionsGenerator.ISAFamilyDescriptor("DEMO", "Demo", "DEMO");

        System.out.println("Family definition: " + generator.generateFamilyDefinitionFile(demo));
        System.out.println("Tool definition:   " + generator.generateToolDefinitionFile(toolDirectory, "cldemo", "1.2.3", demo, null));
    }
}
