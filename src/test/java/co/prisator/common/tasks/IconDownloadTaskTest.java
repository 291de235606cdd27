/*
 * A conversation-changed push carrying an icon id should download that icon and broadcast
 * CONVERSATION_ICON_DOWNLOADED with the conversation's id. A receiver registered on ModelLibrary's
 * broadcast manager collects those ids. The stored icon file is then compared byte for byte with
 * images/<icon>.png in the served data.
 */
package co.prisator.common.tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import co.prisator.common.ModelLibrary;
import co.prisator.common.SampleAccount;
import co.prisator.common.models.Conversation;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IconDownloadTaskTest {

    @Test
    public void conversationChangedPushDownloadsTheIconAndBroadcastsThatItDid() throws Exception {
        try (SampleAccount account = new SampleAccount()) {
            String icon = "Xc0nKq7vT1aHd2Lw9pRmYg";
            // A CopyOnWriteArrayList lets the receiver add ids while runUntil reads the list, even
            // from another thread.
            List<String> downloaded = new CopyOnWriteArrayList<String>();
            ModelLibrary.getInstance().getModelBroadcastManager().registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    downloaded.add(intent.getStringExtra("ID"));
                }
            }, "co.prisator.common.models.CONVERSATION_ICON_DOWNLOADED");
            // The receiver is registered before the push so that an early broadcast isn't missed.
            account.push("cc", "icon_id", icon);

            assertTrue(account.device.runUntil(() -> downloaded.contains(SampleAccount.CID), 30000));
            assertArrayEquals(Files.readAllBytes(new File(account.data, "images/" + icon + ".png").toPath()),
                    Files.readAllBytes(Paths.get(Conversation.getByServerConversationID(SampleAccount.CID).getIconPath())));
        }
    }
}
