// Stand-in for the DebabelerEngine of the outside Debabeler translation library (NIfTI repackaging only).
package edu.ucla.loni.debabel.events.engine;

import edu.ucla.loni.dataflow.source.SourceTranslationListener;
import edu.ucla.loni.flow.Module;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

/**
 * Identifies image files by their content, groups them into volumes and translates each volume to
 * a target format, reporting every step to its listener.
 * <p>
 * Formats are named "analyze" (a .hdr/.img pair), "dicom", "ge", "minc" and "nifti" (a .nii or
 * .nii.gz file). This engine translates only where a repackaging is enough: a NIfTI-1 file to the
 * NIfTI-1 .hdr/.img pair and back. Any other pair of formats, a plain Analyze 7.5 pair among them,
 * is reported through groupNotTranslated.
 * <p>
 * The work runs on the calling thread; stopEngine, called from a listener callback, ends it after
 * that callback.
 */
public class DebabelerEngine {

    private static final int HEADER_SIZE = 348;
    private static final int NIFTI_VOX_OFFSET = 352;

    private SourceTranslationListener _listener;
    private SourceFileManager _sourceFileManager = new SourceFileManager();
    private Map<String, Set<String>> _mappings = new HashMap<String, Set<String>>();
    private String[] _commandLineArguments = new String[0];
    private List<Source> _groups = new ArrayList<Source>();
    private volatile boolean _stopped;

    /** One identified volume: its format, its files, and whether it carries NIfTI-1 fields. */
    private static class Source {
        String name;
        boolean nifti;
        File[] files;
        String groupId;

        Source(String name, boolean nifti, File[] files) {
            this.name = name;
            this.nifti = nifti;
            this.files = files;
        }

        URI[] uris() {
            return toURIs(files);
        }
    }

    public DebabelerEngine(SourceTranslationListener listener) {
        _listener = listener;
    }

    public SourceFileManager getSourceFileManager() {
        return _sourceFileManager;
    }

    /**
     * Registers on the given engine the translations this engine can carry out.
     */
    public void registerDefaultMappings(DebabelerEngine engine) {
        engine.addMapping("nifti", "analyze");
        engine.addMapping("analyze", "nifti");
    }

    private void addMapping(String sourceName, String targetName) {
        Set<String> targets = _mappings.get(sourceName);
        if (targets == null) {
            targets = new HashSet<String>();
            _mappings.put(sourceName, targets);
        }
        targets.add(targetName);
    }

    /**
     * Arguments of the run: output directory, software name, target format name.
     */
    public void setCommandLineArguments(String[] args) {
        _commandLineArguments = args;
    }

    public void stopEngine() {
        _stopped = true;
    }

    /**
     * Identifies every source file and assigns each identified volume a group id.
     */
    public void identifyAndGroup() {
        _stopped = false;
        _groups.clear();
        Module flow = new Module("identification");
        _listener.flowStarted(flow);
        try {
            _listener.multipleSourceIdentificationBegun();
            List<File> files = _sourceFileManager.getSourceFiles();
            if (files.isEmpty()) {
                _listener.sourceNotIdentified(new Exception("No source files were given."), new URI[0]);
                return;
            }
            List<Source> sources = new ArrayList<Source>();
            Set<File> handled = new HashSet<File>();
            for (File file : files) {
                if (handled.contains(file)) {
                    continue;
                }
                Source source;
                try {
                    source = _identify(file, handled);
                } catch (Exception e) {
                    _listener.sourceNotIdentified(e, toURIs(new File[]{file}));
                    if (_stopped) {
                        return;
                    }
                    continue;
                }
                _listener.sourceIdentified(source.name, source.uris());
                if (_stopped) {
                    return;
                }
                sources.add(source);
            }
            _listener.multipleSourceIdentificationEnded(sources.size());
            if (_stopped) {
                return;
            }

            _listener.multipleGroupAssignmentBegun();
            for (Source source : sources) {
                source.groupId = "group" + (_groups.size() + 1);
                _groups.add(source);
                _listener.groupIdAssigned(source.groupId, source.uris());
                if (_stopped) {
                    return;
                }
            }
            _listener.multipleGroupAssignmentEnded(_groups.size());
        } finally {
            _listener.flowFinished(flow);
        }
    }

    /**
     * Translates every group to the first target name into the output directory of the command
     * line arguments.
     */
    public void translate(String[] targetNames) {
        if (_stopped || _groups.isEmpty()) {
            return;
        }
        String targetName = targetNames[0];
        File outputDir = new File(_commandLineArguments.length > 0 ? _commandLineArguments[0] : ".");
        Module flow = new Module("translation");
        _listener.flowStarted(flow);
        try {
            _listener.multipleTranslationBegun();
            _listener.translationGroupsFormed(_groups.size());
            if (_stopped) {
                return;
            }
            int successes = 0;
            for (Source source : _groups) {
                String[] sourceNames = {source.name};
                String[] targets = {targetName};
                Set<String> known = _mappings.get(source.name);
                if (known == null || !known.contains(targetName) || (source.name.equals("analyze") && !source.nifti)) {
                    String what = source.nifti || !source.name.equals("analyze") ? source.name : "analyze 7.5 (no NIfTI-1 fields)";
                    _listener.groupNotTranslated(new Exception("No translation from " + what + " to " + targetName
                            + " is available."), source.uris(), sourceNames, targets);
                } else if (_translate(source, targetName, outputDir)) {
                    successes++;
                    _listener.groupTranslated(sourceNames, targets);
                }
                if (_stopped) {
                    return;
                }
            }
            _listener.multipleTranslationEnded(successes);
        } finally {
            _listener.flowFinished(flow);
        }
    }

    private boolean _translate(Source source, String targetName, File outputDir) {
        byte[] header;
        byte[] data;
        try {
            if (source.name.equals("nifti")) {
                byte[] all = _readAll(source.files[0]);
                ByteOrder order = _byteOrder(all);
                int offset = (int) ByteBuffer.wrap(all).order(order).getFloat(108);
                if (offset < HEADER_SIZE || offset > all.length) {
                    throw new IOException("Invalid vox_offset " + offset + " in " + source.files[0]);
                }
                header = new byte[HEADER_SIZE];
                System.arraycopy(all, 0, header, 0, HEADER_SIZE);
                data = new byte[all.length - offset];
                System.arraycopy(all, offset, data, 0, data.length);
            } else {
                header = _readAll(source.files[0]);
                if (header.length < HEADER_SIZE) {
                    throw new IOException("Short header " + source.files[0]);
                }
                data = _readAll(source.files[1]);
            }
        } catch (Exception e) {
            _listener.sourceDataNotLoaded(e, source.name, source.uris());
            return false;
        }
        _listener.sourceDataLoaded(source.name, source.uris());
        if (_stopped) {
            return false;
        }

        String base = _baseName(source.files[0]);
        ByteBuffer h = ByteBuffer.wrap(header, 0, HEADER_SIZE).order(_byteOrder(header));
        try {
            if (!outputDir.isDirectory() && !outputDir.mkdirs()) {
                throw new IOException("Cannot create the output directory " + outputDir);
            }
            String[] written;
            if (targetName.equals("analyze")) {
                // the NIfTI-1 pair: same header with the data in a separate file
                h.putFloat(108, 0f);
                _putMagic(header, "ni1");
                File hdr = new File(outputDir, base + ".hdr");
                File img = new File(outputDir, base + ".img");
                _write(hdr, header, 0, HEADER_SIZE, null);
                _write(img, data, 0, data.length, null);
                written = new String[]{hdr.getPath(), img.getPath()};
            } else {
                h.putFloat(108, (float) NIFTI_VOX_OFFSET);
                _putMagic(header, "n+1");
                File nii = new File(outputDir, base + ".nii");
                // four zero bytes: no header extension
                _write(nii, header, 0, HEADER_SIZE, data);
                written = new String[]{nii.getPath()};
            }
            _listener.targetDataWritten(targetName, written);
            return true;
        } catch (Exception e) {
            _listener.targetDataNotWritten(e, targetName);
            return false;
        }
    }

    /**
     * Identifies a file by its content; a .hdr or .img takes its partner file with it.
     */
    private Source _identify(File file, Set<File> handled) throws Exception {
        handled.add(file);
        String lower = file.getName().toLowerCase();
        if (lower.endsWith(".img")) {
            File hdr = _sibling(file, ".hdr");
            if (hdr == null) {
                throw new Exception("No .hdr file beside " + file.getPath());
            }
            file = hdr;
            handled.add(hdr);
            lower = hdr.getName().toLowerCase();
        }
        byte[] head = _readHead(file, 352);
        if (head.length >= HEADER_SIZE && _byteOrder(head) != null) {
            String magic = head.length >= 348 ? new String(head, 344, 3, "ISO-8859-1") : "";
            if (magic.equals("n+1")) {
                return new Source("nifti", true, new File[]{file});
            }
            if (lower.endsWith(".hdr")) {
                File img = _sibling(file, ".img");
                if (img == null) {
                    throw new Exception("No .img file beside " + file.getPath());
                }
                handled.add(img);
                return new Source("analyze", magic.equals("ni1"), new File[]{file, img});
            }
        }
        if (head.length >= 132 && new String(head, 128, 4, "ISO-8859-1").equals("DICM")) {
            return new Source("dicom", false, new File[]{file});
        }
        if (head.length >= 4) {
            String start = new String(head, 0, 4, "ISO-8859-1");
            if (start.equals("CDF\u0001") || start.equals("CDF\u0002") || start.equals("\u0089HDF")) {
                return new Source("minc", false, new File[]{file});
            }
            if (start.equals("IMGF")) {
                return new Source("ge", false, new File[]{file});
            }
        }
        throw new Exception("Unable to identify the format of " + file.getPath());
    }

    /**
     * The byte order whose sizeof_hdr reads 348, or null when neither does.
     */
    private static ByteOrder _byteOrder(byte[] header) {
        if (header.length < 4) {
            return null;
        }
        ByteBuffer b = ByteBuffer.wrap(header);
        if (b.order(ByteOrder.LITTLE_ENDIAN).getInt(0) == HEADER_SIZE) {
            return ByteOrder.LITTLE_ENDIAN;
        }
        if (b.order(ByteOrder.BIG_ENDIAN).getInt(0) == HEADER_SIZE) {
            return ByteOrder.BIG_ENDIAN;
        }
        return null;
    }

    private static void _putMagic(byte[] header, String magic) {
        for (int i = 0; i < 3; i++) {
            header[344 + i] = (byte) magic.charAt(i);
        }
        header[347] = 0;
    }

    private static File _sibling(File file, String extension) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String base = dot < 0 ? name : name.substring(0, dot);
        for (String ext : new String[]{extension, extension.toUpperCase()}) {
            File f = new File(file.getParentFile(), base + ext);
            if (f.isFile()) {
                return f;
            }
        }
        return null;
    }

    private static String _baseName(File file) {
        String name = file.getName();
        String lower = name.toLowerCase();
        if (lower.endsWith(".nii.gz")) {
            return name.substring(0, name.length() - 7);
        }
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    private static InputStream _open(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        byte[] magic = new byte[2];
        int n = in.read(magic);
        in.close();
        in = new FileInputStream(file);
        if (n == 2 && (magic[0] & 0xff) == 0x1f && (magic[1] & 0xff) == 0x8b) {
            in = new GZIPInputStream(in);
        }
        return in;
    }

    private static byte[] _readHead(File file, int length) throws IOException {
        InputStream in = _open(file);
        try {
            byte[] head = new byte[length];
            int n = 0;
            while (n < length) {
                int r = in.read(head, n, length - n);
                if (r < 0) {
                    break;
                }
                n += r;
            }
            byte[] result = new byte[n];
            System.arraycopy(head, 0, result, 0, n);
            return result;
        } finally {
            in.close();
        }
    }

    private static byte[] _readAll(File file) throws IOException {
        InputStream in = _open(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[65536];
            int r;
            while ((r = in.read(buffer)) >= 0) {
                out.write(buffer, 0, r);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Writes the bytes; with data, a NIfTI-1 file: header, four zero bytes, then the data.
     */
    private static void _write(File file, byte[] bytes, int offset, int length, byte[] data) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes, offset, length);
            if (data != null) {
                out.write(new byte[NIFTI_VOX_OFFSET - HEADER_SIZE]);
                out.write(data);
            }
        } finally {
            out.close();
        }
    }

    private static URI[] toURIs(File[] files) {
        URI[] uris = new URI[files.length];
        for (int i = 0; i < files.length; i++) {
            uris[i] = files[i].getAbsoluteFile().toURI();
        }
        return uris;
    }
}
