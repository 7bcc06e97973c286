/*
 * Records where an executable came from: descriptive strings for the binary, the system it was
 * built on (processor, operating system, compiler) and its configuration options. It keeps a
 * matching record for a library, with its own system details and options. Values usually arrive as
 * name/value pairs through setValue, which routes each known key to one field, while the two
 * option setters replace whole maps. The nested classes are inner classes, so each instance
 * belongs to an enclosing ExecutableProvenance, and all but Library have private constructors.
 * clone builds a fresh object and deep-copies the nested records.
 */
package data.provenance;

import java.util.HashMap;
import java.util.Map;

public class ExecutableProvenance
{

    /**
     * Every text field starts as an empty string, so the getters return "" rather than null until
     * a value is set.
     */
    private String binaryName = "";
    private String binaryDescription = "";
    private String binaryVersion = "";
    private String binaryPackage = "";
    private String binaryURI = "";
    private String compilationTime = "";
    private String comment = "";
    /**
     * Created eagerly, so callers can write nested fields such as getSystemConfig().compiler.name
     * without null checks.
     */
    private SystemConfig systemConfig = new SystemConfig();
    private ConfigOptions binaryConfigOptions = new ConfigOptions();
    private Library library = new Library();

    public void setLibraryConfigOptions(HashMap<String, String> options)
    {
        // Replaces rather than merges: the map is emptied first, and a null argument leaves it
        // empty. Entries are copied into the existing map, so later edits to the caller's map do
        // not show here.
        library.configOptions.options.clear();
        if (options != null)
        {
            library.configOptions.options.putAll(options);
        }
    }

    /**
     * Same replace-and-copy rule as the library setter, applied to the binary's own options.
     */
    public void setBinaryConfigOptions(HashMap<String, String> options)
    {
        binaryConfigOptions.options.clear();
        if (options != null)
        {
            binaryConfigOptions.options.putAll(options);
        }
    }

    /**
     * Matches the key exactly and case-sensitively against a fixed chain of names; an unknown key
     * changes nothing, and a null name throws NullPointerException. Keys starting with Library go
     * to the library record; e.g. "LibraryOSName" sets library.systemConfig.operatingSystem.name,
     * while "OSName" sets the binary's own systemConfig.operatingSystem.name.
     */
    public void setValue(String name, String value)
    {
        if (name.equals("BinaryName"))
        {
            binaryName = value;
        }
        else if (name.equals("BinaryDescription"))
        {
            binaryDescription = value;
        }
        else if (name.equals("BinaryVersion"))
        {
            binaryVersion = value;
        }
        else if (name.equals("BinaryPackage"))
        {
            binaryPackage = value;
        }
        else if (name.equals("BinaryURI"))
        {
            binaryURI = value;
        }
        else if (name.equals("Comment"))
        {
            comment = value;
        }
        else if (name.equals("CompilationTime"))
        {
            compilationTime = value;
        }
        else if (name.equals("CompilerName"))
        {
            systemConfig.compiler.name = value;
        }
        else if (name.equals("CompilerVersion"))
        {
            systemConfig.compiler.version = value;
        }
        else if (name.equals("CompilerFlags"))
        {
            systemConfig.compiler.flags = value;
        }
        else if (name.equals("CompilerUpdates"))
        {
            systemConfig.compiler.updates = value;
        }
        else if (name.equals("ProcessorName"))
        {
            systemConfig.architecture.name = value;
        }
        else if (name.equals("ProcessorVendorID"))
        {
            systemConfig.architecture.vendor = value;
        }
        else if (name.equals("ProcessorModel"))
        {
            systemConfig.architecture.model = value;
        }
        else if (name.equals("ProcessorFlags"))
        {
            systemConfig.architecture.processorFlags = value;
        }
        else if (name.equals("OSName"))
        {
            systemConfig.operatingSystem.name = value;
        }
        else if (name.equals("OSVersion"))
        {
            systemConfig.operatingSystem.version = value;
        }
        else if (name.equals("Distribution"))
        {
            systemConfig.operatingSystem.distribution = value;
        }
        else if (name.equals("KernelName"))
        {
            systemConfig.operatingSystem.kernelName = value;
        }
        else if (name.equals("KernelVersion"))
        {
            systemConfig.operatingSystem.kernelVersion = value;
        }
        else if (name.equals("LibraryName"))
        {
            library.name = value;
        }
        else if (name.equals("LibraryPackageName"))
        {
            library.packageName = value;
        }
        else if (name.equals("LibraryVersion"))
        {
            library.version = value;
        }
        else if (name.equals("LibraryURI"))
        {
            library.uri = value;
        }
        else if (name.equals("LibraryCompilationTime"))
        {
            library.compilationTime = value;
        }
        else if (name.equals("LibraryCompilerName"))
        {
            library.systemConfig.compiler.name = value;
        }
        else if (name.equals("LibraryCompilerVersion"))
        {
            library.systemConfig.compiler.version = value;
        }
        else if (name.equals("LibraryCompilerFlags"))
        {
            library.systemConfig.compiler.flags = value;
        }
        else if (name.equals("LibraryCompilerUpdates"))
        {
            library.systemConfig.compiler.updates = value;
        }
        else if (name.equals("LibraryProcessorName"))
        {
            library.systemConfig.architecture.name = value;
        }
        else if (name.equals("LibraryProcessorVendorID"))
        {
            library.systemConfig.architecture.vendor = value;
        }
        else if (name.equals("LibraryProcessorModel"))
        {
            library.systemConfig.architecture.model = value;
        }
        else if (name.equals("LibraryProcessorFlags"))
        {
            library.systemConfig.architecture.processorFlags = value;
        }
        else if (name.equals("LibraryOSName"))
        {
            library.systemConfig.operatingSystem.name = value;
        }
        else if (name.equals("LibraryOSVersion"))
        {
            library.systemConfig.operatingSystem.version = value;
        }
        else if (name.equals("LibraryDistribution"))
        {
            library.systemConfig.operatingSystem.distribution = value;
        }
        else if (name.equals("LibraryKernelName"))
        {
            library.systemConfig.operatingSystem.kernelName = value;
        }
        else if (name.equals("LibraryKernelVersion"))
        {
            library.systemConfig.operatingSystem.kernelVersion = value;
        }
    }

    public String getBinaryDescription()
    {
        return binaryDescription;
    }

    public String getBinaryName()
    {
        return binaryName;
    }

    public String getBinaryVersion()
    {
        return binaryVersion;
    }

    public String getComment()
    {
        return comment;
    }

    public String getCompilationTime()
    {
        return compilationTime;
    }

    public String getBinaryPackage()
    {
        return binaryPackage;
    }

    public String getBinaryURI()
    {
        return binaryURI;
    }

    @Override
    public String toString()
    {
        // Only the binary name is shown, so an object with no name set prints as an empty string.
        return binaryName;
    }

    public SystemConfig getSystemConfig()
    {
        return systemConfig;
    }

    public ConfigOptions getBinaryConfigOptions()
    {
        return binaryConfigOptions;
    }

    public Library getLibrary()
    {
        return library;
    }

    @Override
    public ExecutableProvenance clone()
    {
        // A new ExecutableProvenance already holds default nested objects, so if a nested field
        // were null here the clone keeps its fresh default instead of copying the null. Strings
        // are shared, which is harmless because they are immutable.
        ExecutableProvenance clone = new ExecutableProvenance();
        clone.binaryDescription = this.binaryDescription;
        clone.binaryName = this.binaryName;
        clone.binaryPackage = this.binaryPackage;
        clone.binaryURI = this.binaryURI;
        clone.binaryVersion = this.binaryVersion;
        clone.comment = this.comment;
        clone.compilationTime = this.compilationTime;
        if (this.binaryConfigOptions != null)
        {
            clone.binaryConfigOptions = this.binaryConfigOptions.clone();
        }
        if (this.systemConfig != null)
        {
            clone.systemConfig = this.systemConfig.clone();
        }
        if (this.library != null)
        {
            clone.library = this.library.clone();
        }
        return clone;
    }

    /**
     * Mirrors the binary's descriptive fields and carries its own SystemConfig and ConfigOptions,
     * filled by the Library-prefixed keys of setValue and by setLibraryConfigOptions.
     */
    public class Library
    {
        public String name = "";
        public String version = "";
        public String packageName = "";
        public String uri = "";
        public String compilationTime = "";
        /**
         * Public fields, so outside code can replace or null them; the null checks in clone cover
         * that case by leaving the clone's defaults in place.
         */
        public SystemConfig systemConfig;
        public ConfigOptions configOptions;

        public Library()
        {
            systemConfig = new SystemConfig();
            configOptions = new ConfigOptions();
        }

        public String toString()
        {
            return name;
        }

        @Override
        public Library clone()
        {
            // The constructor already builds a default SystemConfig and ConfigOptions, which stay
            // in place when the source field is null.
            Library clone = new Library();
            clone.name = this.name;
            clone.version = this.version;
            clone.packageName = this.packageName;
            clone.uri = this.uri;
            clone.compilationTime = this.compilationTime;
            if (this.systemConfig != null)
            {
                clone.systemConfig = this.systemConfig.clone();
            }
            if (this.configOptions != null)
            {
                clone.configOptions = this.configOptions.clone();
            }
            return clone;
        }
    }

    public class SystemConfig
    {

        public Architecture architecture;
        public OperatingSystem operatingSystem;
        public Compiler compiler;
        public Library library;

        /**
         * Only code in ExecutableProvenance can call this; each new instance starts with
         * architecture, operating system and compiler filled.
         */
        private SystemConfig()
        {
            architecture = new Architecture();
            operatingSystem = new OperatingSystem();
            compiler = new Compiler();
        }

        public String toString()
        {
            return "SystemConfig";
        }

        @Override
        public SystemConfig clone()
        {
            // Copies architecture, operating system and compiler; a null part keeps the freshly
            // built default.
            SystemConfig clone = new SystemConfig();
            if (this.architecture != null)
            {
                clone.architecture = this.architecture.clone();
            }
            if (this.operatingSystem != null)
            {
                clone.operatingSystem = this.operatingSystem.clone();
            }
            if (this.compiler != null)
            {
                clone.compiler = this.compiler.clone();
            }
            return clone;
        }
    }

    /**
     * Processor details, filled by the Processor keys of setValue.
     */
    public class Architecture
    {

        public String name = "";
        public String vendor = "";
        public String model = "";
        public String processorFlags = "";

        private Architecture()
        {
        }

        public String toString()
        {
            return name;
        }

        @Override
        public Architecture clone()
        {
            Architecture clone = new Architecture();
            clone.name = this.name;
            clone.vendor = this.vendor;
            clone.model = this.model;
            clone.processorFlags = this.processorFlags;
            return clone;
        }
    }

    /**
     * Operating system details, including kernel name and version, filled by the OS, Distribution
     * and Kernel keys of setValue.
     */
    public class OperatingSystem
    {

        public String name = "";
        public String version = "";
        public String distribution = "";
        public String kernelName = "";
        public String kernelVersion = "";

        private OperatingSystem()
        {
        }

        public String toString()
        {
            return name;
        }

        @Override
        public OperatingSystem clone()
        {
            OperatingSystem clone = new OperatingSystem();
            clone.name = this.name;
            clone.version = this.version;
            clone.distribution = this.distribution;
            clone.kernelName = this.kernelName;
            clone.kernelVersion = this.kernelVersion;
            return clone;
        }
    }

    /**
     * Compiler details, filled by the Compiler keys of setValue.
     */
    public class Compiler
    {

        public String name = "";
        public String version = "";
        public String flags = "";
        public String updates = "";

        private Compiler()
        {
        }

        public String toString()
        {
            return name;
        }

        @Override
        public Compiler clone()
        {
            Compiler clone = new Compiler();
            clone.name = this.name;
            clone.version = this.version;
            clone.flags = this.flags;
            clone.updates = this.updates;
            return clone;
        }
    }

    public class ConfigOptions
    {

        /**
         * The option setters clear and refill this map in place rather than replacing it.
         */
        public Map<String, String> options = new HashMap<String, String>();

        private ConfigOptions()
        {
        }

        public String toString()
        {
            // Reports only a count, e.g. "3 options" for a map of three entries.
            return options.size() + " options";
        }

        @Override
        public ConfigOptions clone()
        {
            ConfigOptions clone = new ConfigOptions();
            // A new HashMap copy, so adding or removing entries in the clone's options leaves the
            // original untouched.
            clone.options = new HashMap<String, String>(this.options);
            return clone;
        }
    }
}
