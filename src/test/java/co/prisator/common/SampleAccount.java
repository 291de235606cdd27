package co.prisator.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.stubs.AppDevice;
import co.prisator.stubs.RestServer;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.robolectric.shadows.ShadowNotificationManager;

/**
 * A fresh install on the stand-in device of the caller of the sample conversation (stubs/rest-data),
 * with no signed-in user: the REST stand-in serves a temp copy of that data, with bytes for the
 * sample video, and the app's database holds nothing that other tests left in it.
 */
public final class SampleAccount implements Closeable {
    public static final String PHONE = "+15550100001";
    public static final String CID = "XiXuPBi-SlmyKOysTYNeZg";
    public static final String MID = "JTc9bAe7TZq11WAb6aNGQQ";
    public static final String VID = "hBZimyJ3S8KEF9vyfquLdg";
    public static final String SENDER = "0HwsHg75T7iaPkRvvYrN0A";
    public static final String CID2 = "Yb2ndConvSampleBo0000A";
    public static final String MID2 = "Mb2ndMsgSampleBo00000A";
    public static final String VID2 = "Vb2ndVidSampleBo00000A";
    public static final String SENDER2 = "Bo0SampleUserId000000A";
    public static final byte[] VIDEO = "sample video bytes".getBytes();

    public final AppDevice device = new AppDevice();
    public final File data;
    private final RestServer server;

    public SampleAccount() throws Exception {
        data = Files.createTempDirectory("rest-data").toFile();
        copyRestData(data.toPath());
        Files.write(new File(data, "videos/" + VID + ".mp4").toPath(), VIDEO);
        server = new RestServer(18080, data);
        CommonApplication.getInstance().initialize();
        clearDatabase();
    }

    private static void clearDatabase() throws SQLException {
        CommonDaoManager daos = CommonDaoManager.getInstance();
        for (String name : Arrays.asList("Conversation", "ConversationUser", "Message", "User", "Video", "VideoType")) {
            Dao<?, ?> dao = daos.getDaoByName(name);
            TableUtils.clearTable(dao.getConnectionSource(), dao.getDataClass());
            dao.clearObjectCache();
        }
    }

    /** Copies the REST stand-in's data folder (stubs/rest-data) into the given folder. */
    static void copyRestData(Path data) throws IOException {
        Path from = Paths.get("stubs/rest-data");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path to = data.resolve(from.relativize(file).toString());
                if (!Files.isDirectory(to)) {
                    Files.copy(file, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Serves a second conversation, of the caller and Bo Other, with the given number of video
     * messages; the newest, MID2 with VID2, is newer than the sample's.
     */
    public void addSecondConversation(int videoMessages) throws IOException {
        String bo = "{\"phone\":\"+15550100002\",\"user_id\":\"" + SENDER2 + "\"";
        List<String> entries = new ArrayList<String>();
        for (int i = 0; i < videoMessages; i++) {
            String index = String.format("%02d", i);
            String vid = VID2.substring(0, 19) + index + "A";
            entries.add("{\"message_id\":\"" + MID2.substring(0, 19) + index + "A\",\"creator\":" + bo
                    + "},\"created_at\":" + (1414192700 - i) + ",\"video\":{\"video_id\":\"" + vid
                    + "\",\"video_types\":{\"mp4\":{\"ready_to_play\":true,\"upload_complete\":true}}}}");
            Files.write(new File(data, "videos/" + vid + ".mp4").toPath(), VIDEO);
        }
        String json = "{\"conversation_id\":\"" + CID2 + "\",\"members\":[{\"phone\":\"" + PHONE
                + "\",\"is_registered\":true}," + bo + ",\"first_name\":\"Bo\",\"last_name\":\"Other\","
                + "\"is_registered\":true}],\"messages\":{\"entries\":[" + String.join(",", entries) + "]},"
                + "\"modified_at\":1414192700}";
        Files.write(new File(data, "conversations/" + CID2 + ".json").toPath(), json.getBytes());
    }

    /** Delivers the sample push (BaseActionBarActivity's) with the given type and further extras. */
    public void push(String type, String... extras) {
        List<String> all = new ArrayList<String>(Arrays.asList("type", type, "cid", CID, "mid", MID, "vid", VID,
                "uid", SENDER, "i", "0Tovr", "alert", "from Alex Sample", "badge", "1"));
        all.addAll(Arrays.asList(extras));
        device.push(all.toArray(new String[0]));
    }

    /** Delivers the second conversation's new-video push, for MID2 from Bo Other. */
    public void pushSecondConversation() {
        push("nm", "cid", CID2, "mid", MID2, "vid", VID2, "uid", SENDER2);
    }

    public ShadowNotificationManager notifications() {
        return shadowOf(device.app.getSystemService(NotificationManager.class));
    }

    /** The title and text of each notification shown. */
    public List<String> notificationTexts() {
        List<String> texts = new ArrayList<String>();
        for (Notification notification : notifications().getAllNotifications()) {
            texts.add(shadowOf(notification).getContentTitle() + ": " + shadowOf(notification).getContentText());
        }
        return texts;
    }

    /** The action of each broadcast sent. */
    public List<String> broadcasts() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : shadowOf(device.app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /** Stops the REST stand-in and leaves the app's database empty for the tests after. */
    @Override
    public void close() throws IOException {
        server.stop();
        try {
            clearDatabase();
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }
}
