/*
 * Checks three small rules in isolation: readableFileSize formatting with 1024-based units, how
 * MusicService.getCalculatedPosition wraps a step around the list, and ControlType.getTypeByName
 * matching names in any case.
 */
package aldelio.company.freemusicdownloads.services;

import static aldelio.company.freemusicdownloads.adapters.FileItemsResultsAdapter.readableFileSize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import aldelio.company.freemusicdownloads.beans.FileItem;
import aldelio.company.freemusicdownloads.enums.ControlType;
import aldelio.company.freemusicdownloads.enums.ExtraType;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void readableFileSizeUsesBinaryUnits() {
        // Zero and negative sizes both read "0".
        assertEquals("0", readableFileSize(0));
        assertEquals("0", readableFileSize(-5));
        // 1023 stays in bytes, with a grouping comma; 1024 becomes "1 kB", 1536 / 1024 gives "1.5
        // kB", and 1024 × 1024 gives "1 MB".
        assertEquals("1,023 B", readableFileSize(1023));
        assertEquals("1 kB", readableFileSize(1024));
        assertEquals("1.5 kB", readableFileSize(1536));
        assertEquals("1 MB", readableFileSize(1024 * 1024));
    }

    @Test
    public void calculatedPositionWrapsAtBothEnds() {
        // With three songs: from 0 a step of -1 wraps to 2, from 2 a step of +1 wraps to 0, and
        // from 2 a step of -1 gives 1.
        assertEquals(2, startedAt(0).getCalculatedPosition(-1));
        assertEquals(0, startedAt(2).getCalculatedPosition(1));
        assertEquals(1, startedAt(2).getCalculatedPosition(-1));
    }

    @Test
    public void controlTypeIsFoundByNameInAnyCase() {
        assertEquals(ControlType.PAUSE, ControlType.getTypeByName("Pause"));
        // Unknown names and null both give null rather than throwing.
        assertNull(ControlType.getTypeByName("rewind"));
        assertNull(ControlType.getTypeByName(null));
    }

    /** A service playing a list of three songs from the given index. */
    private static MusicService startedAt(int index) {
        // Only the paths are set, which is enough for the service to hold the list.
        FileItem[] songs = new FileItem[3];
        for (int i = 0; i < songs.length; i++) {
            songs[i] = new FileItem();
            songs[i].setPath("/music/" + i + ".mp3");
        }
        Intent intent = new Intent().putExtra(ExtraType.SONGS.getName(), songs).putExtra(ExtraType.INDEX.getName(), index);
        // The start command sets the service's list and index from the intent before the position
        // is calculated.
        return Robolectric.buildService(MusicService.class, intent).create().startCommand(0, 1).get();
    }
}
