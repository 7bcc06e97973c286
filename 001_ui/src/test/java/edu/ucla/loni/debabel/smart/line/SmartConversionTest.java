/*
 * Drives SmartConversion.main with a hand-built NIfTI-1 file and checks both what it prints and
 * the files it writes. runMain captures System.out while main runs. One test converts to an
 * .hdr/.img pair; the other asks for a format the input is already in and expects NOTRANS followed
 * by the input path.
 */
package edu.ucla.loni.debabel.smart.line;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs smartline's main: a NIfTI-1 file becomes its .hdr/.img pair, and a file already in the
 * target format is answered with NOTRANS.
 */
public class SmartConversionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final byte[] VOXELS = {0, 1, 2, 3, 4, 5, 6, 7};

    /** A 2x2x2 unsigned-byte NIfTI-1 volume. */
    private File writeNifti(File dir) throws Exception {
        // The buffer is 352 bytes up to the voxel offset plus the eight voxels, written
        // little-endian. The first int is the header size, 348.
        ByteBuffer b = ByteBuffer.allocate(352 + VOXELS.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0, 348);
        // dim[0] = 3 dimensions of size 2 each, the rest 1. Datatype 2 and bitpix 8 go at offsets
        // 70 and 72, and the voxel offset 352 at 108, as the NIfTI-1 header lays them out.
        short[] dim = {3, 2, 2, 2, 1, 1, 1, 1};
        for (int i = 0; i < dim.length; i++)
            b.putShort(40 + 2 * i, dim[i]);
        b.putShort(70, (short) 2);
        b.putShort(72, (short) 8);
        b.putFloat(108, 352f);
        // The magic n+1 marks a single-file .nii. The .hdr written by the conversion must carry
        // ni1 at the same offset instead.
        b.put(344, (byte) 'n').put(345, (byte) '+').put(346, (byte) '1');
        System.arraycopy(VOXELS, 0, b.array(), 352, VOXELS.length);
        File nii = new File(dir, "brain.nii");
        Files.write(nii.toPath(), b.array());
        return nii;
    }

    private String runMain(String... args) {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush puts everything main prints into the buffer. The finally block restores the
        // real System.out even if main throws.
        System.setOut(new PrintStream(out, true));
        try {
            SmartConversion.main(args);
        } finally {
            System.setOut(saved);
        }
        return out.toString();
    }

    @Test
    public void niftiToHdrImgPair() throws Exception {
        File nii = writeNifti(tmp.getRoot());
        File outDir = new File(tmp.getRoot(), "out");
        String printed = runMain(nii.getPath(), "fsl", "hdr", outDir.getPath());

        File hdr = new File(outDir, "brain.hdr");
        File img = new File(outDir, "brain.img");
        // main prints each output path on its own line, header first.
        assertEquals(hdr.getPath() + "\n" + img.getPath() + "\n", printed);
        byte[] header = Files.readAllBytes(hdr.toPath());
        // The header file holds only the 348 header bytes; the eight voxels move to the .img
        // unchanged.
        assertEquals(348, header.length);
        assertEquals("ni1", new String(header, 344, 3, "ISO-8859-1"));
        assertArrayEquals(VOXELS, Files.readAllBytes(img.toPath()));
    }

    @Test
    public void noTranslationForTargetFormat() throws Exception {
        File nii = writeNifti(tmp.getRoot());
        File outDir = new File(tmp.getRoot(), "out");
        String printed = runMain(nii.getPath(), "general", "nii.gz", outDir.getPath());
        assertEquals("NOTRANS" + nii.getPath() + "\n", printed);
    }
}
