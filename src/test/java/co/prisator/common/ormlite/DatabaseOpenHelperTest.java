/*
 * Opens the app's database through DatabaseOpenHelper after ModelLibrary is set up in unit-test
 * mode. It checks the database's version, its file name and its tables as listed in sqlite_master.
 * It then creates a local video and reads back its MP4 VideoType by that video.
 */
package co.prisator.common.ormlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import co.prisator.common.CommonApplication;
import co.prisator.common.ModelLibrary;
import co.prisator.common.models.Video;
import co.prisator.common.models.VideoType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseOpenHelperTest {

    @Test
    public void opensAtVersion8WithEveryTableAndFindsRowsByForeignKey() {
        Application app = RuntimeEnvironment.getApplication();
        // isUnitTest is set before ModelLibrary.initialize so that the library starts with the
        // test environment.
        CommonApplication.getEnvironment().isUnitTest = true;
        ModelLibrary.initialize(app, CommonApplication.getEnvironment());

        DatabaseOpenHelper helper = new DatabaseOpenHelper(app);
        SQLiteDatabase db = helper.getReadableDatabase();
        assertEquals(8, db.getVersion());
        assertTrue(db.getPath(), db.getPath().endsWith("marcopolo.db"));
        Set<String> tables = new HashSet<String>();
        // containsAll lets extra tables pass, and the set is printed as the failure message.
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
        while (cursor.moveToNext()) {
            tables.add(cursor.getString(0));
        }
        cursor.close();
        helper.close();
        assertTrue(tables.toString(), tables.containsAll(Arrays.asList("conversation",
                "conversationuser", "message", "request", "user", "video", "videotype")));

        // A video made from a URL is expected to get an MP4 type row that is ready to play, found
        // through the video it belongs to.
        Video video = Video.createLocalFromUrl("http://127.0.0.1:18080/a.mp4", null);

        assertTrue(VideoType.get(video, Video.MP4_TYPE).isReadyToPlay());
    }
}
