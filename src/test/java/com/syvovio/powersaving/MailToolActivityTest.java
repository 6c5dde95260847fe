/*
 * Drives the feedback screen end to end. It reaches MailToolActivity through the main screen's
 * settings button and the feed_back preference. It sends two messages to a local SMTP mailbox on
 * port 25, then sends again after the mailbox is stopped. The helper fills the contact and content
 * fields and presses send, and every attempt reuses the same opening intent.
 */
package com.syvovio.powersaving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.widget.EditText;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.syvovio.powersaving.view.MainActivity;
import com.syvovio.powersaving.view.MainActivityTest;
import com.syvovio.powersaving.view.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MailToolActivityTest {

    private static MailToolActivity send(Intent open, String contact, String text) {
        MailToolActivity mail = Start.open(MailToolActivity.class, open).get();
        ((EditText) mail.findViewById(R.id.contact)).setText(contact);
        ((EditText) mail.findViewById(R.id.content)).setText(text);
        mail.findViewById(R.id.send).performClick();
        return mail;
    }

    @Test
    public void feedbackTypedInTheScreenReachesTheMailboxAndADownServerIsReported() throws Exception {
        Start.device();
        MainActivity main = (MainActivity) Start.open(Start.launcher(), new Intent()).get();
        main.findViewById(R.id.settings).performClick();
        SettingsActivity settings = Start.open(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).get();
        Preference feedback = settings.findPreference("feed_back");
        feedback.getOnPreferenceClickListener().onPreferenceClick(feedback);
        // The intent started by the feedback preference is taken from the application's
        // started-activity record and reused for every send below.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();

        GreenMail mailbox = Mailbox.start();
        try {
            MailToolActivity first = send(open, "13800000000", "The battery drains overnight");
            // The second send waits for the first screen to finish, which a successful send does
            // here. This keeps the two messages in a known order in the mailbox.
            MainActivityTest.waitFor(() -> first.isFinishing());
            send(open, "user@example.org", "Please add a dark skin");
            MainActivityTest.waitFor(() -> mailbox.getReceivedMessages().length == 2);

            assertEquals(2, mailbox.getReceivedMessages().length);
            assertTrue(GreenMailUtil.getBody(mailbox.getReceivedMessages()[0]).contains("The battery drains overnight"));
            // The second message is matched by its contact, so the contact field is checked to
            // reach the mail body.
            assertTrue(GreenMailUtil.getBody(mailbox.getReceivedMessages()[1]).contains("user@example.org"));
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sendmail), ShadowToast.getTextOfLatestToast());
        } finally {
            mailbox.stop();
        }

        // With the mailbox stopped the send fails. The test waits for the send button to be
        // enabled again before it reads the latest toast.
        MailToolActivity failed = send(open, "", "Nobody hears this");
        MainActivityTest.waitFor(() -> failed.findViewById(R.id.send).isEnabled());
        assertEquals(failed.getString(R.string.NewVersion_connection_failed), ShadowToast.getTextOfLatestToast());
    }
}
