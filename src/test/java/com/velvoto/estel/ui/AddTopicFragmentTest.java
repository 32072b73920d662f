/*
 * Checks the new-topic form in AddTopicFragment, opened in a FragmentContainerActivity the way the
 * app starts it. The create action is fired from the toolbar menu twice: first with the red side
 * left empty, where a dialog must show the red-side-missing string and nothing may start, then
 * with every field filled, where the screen finishes and the started Intent names
 * TopicDetailFragment and carries the server's topic as JSON.
 */
package com.velvoto.estel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.velvoto.estel.R;
import com.velvoto.estel.model.Topic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddTopicFragmentTest extends Screens.Base {
    /** An empty side is refused on the spot; a full form creates the topic and opens the server's topic. */
    @Test
    public void addsTopicAndOpensIt() throws Exception {
        Screens.login("13800000003", "carol123");
        final FragmentContainerActivity activity = Screens.open(FragmentContainerActivity.class, AddTopicFragment::start);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        ((EditText) activity.findViewById(R.id.new_topic_title_edit_text)).setText("Tabs or spaces?");
        ((EditText) activity.findViewById(R.id.new_topic_blue_edit_text)).setText("Tabs");
        toolbar.getMenu().performIdentifierAction(R.id.menu_create_topic, 0);
        // The message view exists only once the refusal dialog is showing.
        Screens.waitFor(() -> activity.findViewById(android.R.id.message) != null);
        assertEquals(activity.getString(R.string.topic_standpoint_red_null), ((TextView) activity.findViewById(android.R.id.message)).getText().toString());
        // No started activity and no finishing show that the form stayed open after the refusal.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.new_topic_red_edit_text)).setText("Spaces");
        toolbar.getMenu().performIdentifierAction(R.id.menu_create_topic, 0);
        // Finishing is the signal that the create reply arrived and the detail screen was started.
        Screens.waitFor(activity::isFinishing);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // The extras keys are the literal strings FragmentContainerActivity reads, so they must
        // match its constants exactly.
        assertEquals(TopicDetailFragment.class.getName(), opened.getStringExtra("FragmentContainerActivity.BUNDLE_FRAGMENT_CLASS_NAME"));
        // The topic travels as a JSON string inside the nested fragment bundle and is parsed back
        // with fastjson.
        Topic topic = JSON.parseObject(opened.getBundleExtra("FragmentContainerActivity.INTENT_EXTRAS_FRAGMENT_BUNDLE").getString("bundle_topic"), Topic.class);
        // The red side's text ends up in text_2, which is why "Spaces" is expected there.
        assertEquals("Spaces", topic.getText_2());
        // A non-empty uuid shows the topic came from the server's reply, since the form has no
        // uuid field.
        assertTrue(topic.getUuid().length() > 0);
    }
}
