/*
 * Starts the game and checks the in-app message path. It counts how often Appboy logs a refresh
 * for a user, which messages the manager accepts, and the text of the native call that each
 * accepted message produces.
 */
package com.jaldevan.appboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.appboy.models.IInAppMessage;
import com.appboy.ui.inappmessage.AppboyInAppMessageManager;
import com.jaldevan.eos.EOSActivity;

import device.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class InAppMessageHandlerTest
{
    private EOSActivity m_activity;

    @After
    public void tearDown() throws Exception
    {
        Device.shutdown(m_activity);
    }

    private static IInAppMessage message(String text, Map<String, String> extras)
    {
        return new IInAppMessage()
        {
            public String getMessage() { return text; }
            public Map<String, String> getExtras() { return extras; }
        };
    }

    /**
     * Counts refresh log lines for that user; before any user id is set, the user shows as null.
     */
    private static long refreshes(String user)
    {
        return ShadowLog.getLogsForTag("Appboy").stream().filter(l -> l.msg.startsWith("In-app message refresh for user " + user + ":")).count();
    }

    @Test
    public void sessionsRefreshAndMessagesReachTheEngine() throws Exception
    {
        ActivityController<EOSActivity> controller = Device.startGame();
        m_activity = controller.get();
        assertEquals(1, refreshes("null"));

        AppboyInAppMessageManager manager = AppboyInAppMessageManager.getInstance();
        assertTrue(manager.addInAppMessage(message("Sale!", Map.of("MsgActBtnOpenURL", "https://example.com/sale", "MsgActBtnLabel", "Open",
            "MsgImage", "https://example.com/sale.png", "MsgAppearance", "FullImage", "CampaignId", "c-1"))));
        manager.addInAppMessage(message("Hello", Map.of("MsgAppearance", "Banner")));
        assertTrue(Device.waitForEngine("nativeQueueAppboyInAppMessage(Hello"));
        // The extras land in the native call in a fixed order: text, button URL, label, image, a
        // flag that is true for the FullImage appearance, then campaign id.
        assertTrue(Device.engineLog().contains("nativeQueueAppboyInAppMessage(Sale!, https://example.com/sale, Open, https://example.com/sale.png, true, c-1)"));
        // A Banner with no other extras gives false and empty strings.
        assertTrue(Device.engineLog().contains("nativeQueueAppboyInAppMessage(Hello, , , , false, )"));

        controller.pause();
        // While the activity is paused, the manager refuses new messages.
        assertFalse(manager.addInAppMessage(message("Late", Map.of())));
        controller.resume();
        // Resuming alone does not refresh; a stop and start does, which raises the count to two.
        assertEquals(1, refreshes("null"));
        controller.pause().stop().start().resume();
        assertEquals(2, refreshes("null"));

        // Once a user id is set, a manual refresh is logged under that user.
        InAppMessageHandler.initializeAppboyWithUserID("user-7");
        InAppMessageHandler.refreshAppboyInAppMessages();
        assertEquals(1, refreshes("user-7"));
    }
}
