package data;

import java.io.Serializable;

/**
 * An image volume output by one instance of a module, as asked for by a client to show it: the
 * module and instance, and once the server made the slices, the volume's dimensions and the base
 * path of the slice images.
 */
public class ModuleInstanceVolume implements Serializable {

    private static final long serialVersionUID = 1L;

    public String basepath;
    public int dimx;
    public int dimy;
    public int dimz;

    private final String moduleId;
    private final Integer instance;

    public ModuleInstanceVolume(String moduleId, Integer instance) {
        this.moduleId = moduleId;
        this.instance = instance;
    }

    public String getModuleId() {
        return moduleId;
    }

    public Integer getInstance() {
        return instance;
    }
}
