package com.calrotec.blecommunicator.com.calrotec.otau.fileread;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class FileModelTest {

    private static FileModel image(int major, int minor, int build) {
        FileModel f = new FileModel();
        f.fwMajor = major;
        f.fwMinor = minor;
        f.fwBuild = build;
        return f;
    }

    @Test
    public void versionIsDottedAndTheComparatorPutsTheHighestBuildFirst() {
        FileModel a = image(1, 2, 7), b = image(1, 2, 65535), c = image(1, 3, 0);
        assertEquals("1.2.65535", b.getFileVersion());

        List<FileModel> files = new ArrayList<>(Arrays.asList(a, b, c));
        Collections.sort(files, FileModel.fileComparator);
        assertEquals(Arrays.asList(b, a, c), files);
    }
}
