/*
 * Shows a feedback chat with the app developers through the Umeng feedback library's default
 * conversation. The agent and conversation are created in onCreate and shared by the adapter, the
 * send button and the sync listener. On view creation a background task attaches the current
 * account, or a Guest identity, to the feedback user info, and the conversation is synced. Sending
 * adds the reply locally, refreshes the list and syncs again; pull-to-refresh also syncs. Both
 * sync callbacks stop the refresh indicator, and received developer replies refresh the list.
 */
package com.velvoto.estel.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.velvoto.estel.App;
import com.velvoto.estel.R;
import com.velvoto.estel.helper.AppUtils;
import com.velvoto.estel.helper.CollectionUtils;
import com.velvoto.estel.helper.DimenUtils;
import com.velvoto.estel.helper.FragmentHelper;
import com.velvoto.estel.helper.StringUtils;
import com.velvoto.estel.instances.AccountManager;
import com.velvoto.estel.model.User;
import com.velvoto.estel.adapter.FeedbackAdapter;
import com.velvoto.estel.ui.base.BaseFragment;
import com.velvoto.estel.view.widget.SwipeRefreshHelper;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;
import com.umeng.fb.model.UserInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the refresh listener so a pull on the swipe layout triggers a conversation sync.
 */
public class FeedbackFragment extends BaseFragment implements SwipeRefreshHelper.RefreshListener {
    RecyclerView recyclerView;
    EditText inputEditText;
    View sendView;
    private SwipeRefreshHelper refreshLayoutHelper;
    private FeedbackAdapter feedbackAdapter;

    /**
     * Created in onCreate, so it exists before onViewCreated hands it to the user-info task.
     */
    private FeedbackAgent agent;
    /**
     * Shared with the adapter, which reads its replies; adding or syncing replies changes what the
     * list shows.
     */
    Conversation conversation;

    /**
     * Unlike the other screens here, feedback opens without a login check, and the user-info task
     * falls back to a Guest identity.
     */
    public static void start(Activity activity) {
        Bundle bundle = new Bundle();
        bundle.putInt("BaseActivity.INTENT_ANIMATION_TYPE", 1);
        FragmentHelper.startFragmentActivity(activity, FeedbackFragment.class.getName(), bundle, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        agent = new FeedbackAgent(App.getContext());
        // Push and audio feedback are turned off, so replies arrive only through explicit syncs.
        agent.closeFeedbackPush();
        agent.closeAudioFeedback();
        conversation = agent.getDefaultConversation();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feedback, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The task runs in the background because the agent's user-info update is run off the main
        // thread here.
        final FeedbackUserTask userTask = new FeedbackUserTask(agent);
        AppUtils.executeAsyncTask(userTask);

        final Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        inputEditText = (EditText) view.findViewById(R.id.edit_text_view);
        sendView = view.findViewById(R.id.text_view);
        // Disabled until the text watcher sees non-blank input.
        sendView.setEnabled(false);
        sendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is sent as typed; trimming is used only to decide whether the button is
                // enabled.
                String content = inputEditText.getText().toString();
                conversation.addUserReply(content);
                // refresh the list with the new reply
                getAdapter().notifyDataSetChanged();
                // Syncing right after adding uploads the new reply and may also bring in developer
                // replies, which the listener then shows.
                conversation.sync(syncListener);
                // Clearing the input fires the text watcher, which disables the send button again.
                inputEditText.setText("");
                // The item count minus one is the last row; for an empty adapter that would be -1,
                // so it is clamped to 0.
                int position = getAdapter().getItemCount() - 1;
                if (position < 0) {
                    position = 0;
                }
                recyclerView.smoothScrollToPosition(position);
            }
        });

        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Input made only of spaces trims to empty and keeps the button disabled.
                String string = StringUtils.trimSpaces(s.toString());
                if (TextUtils.isEmpty(string)) {
                    sendView.setEnabled(false);
                } else {
                    sendView.setEnabled(true);
                }
            }
        });

        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        refreshLayoutHelper = new SwipeRefreshHelper(swipeRefreshLayout);
        refreshLayoutHelper.setOnRefreshListener(this);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // The bottom padding, with clip-to-padding off, lets the last row scroll clear of the edge
        // while the padding area still draws content.
        recyclerView.setPadding(0, 0, 0, DimenUtils.getDimensionPixelSize(R.dimen.mtrl_space_16));
        recyclerView.setClipChildren(false);
        recyclerView.setClipToPadding(false);
        recyclerView.setBackgroundColor(App.getContext().getResources().getColor(R.color.grey_100));
        // Change animations are turned off, when the animator supports it, so that
        // notifyDataSetChanged after each sync does not make rows flicker.
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(getAdapter());

        // The first sync runs after the adapter is attached, so replies that arrive can be shown
        // at once.
        conversation.sync(syncListener);
    }

    /**
     * Lazily built around the conversation, which is why this must not run before onCreate has set
     * it.
     */
    public FeedbackAdapter getAdapter() {
        if (feedbackAdapter == null) {
            feedbackAdapter = new FeedbackAdapter(conversation);
        }

        return feedbackAdapter;
    }


    /**
     * Both callbacks stop the refresh indicator. Received developer replies are already in the
     * conversation's list, so the adapter is told to show them.
     */
    SyncListener syncListener = new SyncListener() {

        @Override
        public void onSendUserReply(List<Reply> list) {
            refreshLayoutHelper.stopRefreshDelayed();
        }

        @Override
        public void onReceiveDevReply(List<Reply> list) {
            // The new replies are already in the conversation the adapter reads, so a full
            // data-set change is enough to show them.
            refreshLayoutHelper.stopRefreshDelayed();
            getAdapter().notifyDataSetChanged();
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        MobclickAgent.onPageStart("FeedbackFragment");
    }

    @Override
    public void onPause() {
        MobclickAgent.onPageEnd("FeedbackFragment");

        super.onPause();
    }


    /**
     * A pull-to-refresh triggers the same sync as on view creation; the indicator stops in one of
     * the listener callbacks.
     */
    @Override
    public void onRefresh() {
        conversation.sync(syncListener);
    }

    /**
     * Fills in the feedback contact details for the current user so replies can be matched to an
     * account.
     */
    private final class FeedbackUserTask extends AsyncTask<Void, Void, Void> {
        public FeedbackAgent agent;

        @Override
        protected Void doInBackground(Void[] params) {
            // Starts from the stored user info when there is one, so contact entries already saved
            // are kept.
            UserInfo userInfo = agent.getUserInfo();
            if (userInfo == null) {
                userInfo = new UserInfo();
            }

            Map<String, String> map = userInfo.getContact();
            // A null or empty contact map is replaced with a new one so the puts below always have
            // a map.
            if (CollectionUtils.isEmpty(map)) {
                map = new HashMap<String, String>();
            }

            // Entries for uuid and name are set on each run, so they always match whoever is
            // logged in now.
            User user = AccountManager.getInstance().getCurrentUser();
            if (user != null) {
                map.put("uuid", user.getUuid());
                map.put("name", user.getName());
            } else {
                // Without a logged-in user both entries are set to Guest.
                map.put("uuid", "Guest");
                map.put("name", "Guest");
            }

            userInfo.setContact(map);
            agent.setUserInfo(userInfo);
            // setUserInfo stores the info locally, and updateUserInfo is then called to send it.
            agent.updateUserInfo();

            return null;
        }

        public FeedbackUserTask(FeedbackAgent agent) {
            this.agent = agent;
        }
    }
}
