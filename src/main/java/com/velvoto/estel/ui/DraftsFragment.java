/*
 * Lists saved recording drafts and lets the user reopen a draft for publishing or delete it from
 * disk. Every resume starts a background DraftLoadTask unless one is still running; its result
 * either fills the adapter or shows the empty-state text. Taps and long presses on drafts reach
 * this fragment as bus events, so it only reacts while registered on the bus between onResume and
 * onPause. The draft opened for publishing is remembered so that a successful result from that
 * screen can open the draft's topic.
 */
package com.velvoto.estel.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvoto.estel.App;
import com.velvoto.estel.R;
import com.velvoto.estel.bus.BusProvider;
import com.velvoto.estel.bus.event.DraftLongClickEvent;
import com.velvoto.estel.bus.event.RecordEvent;
import com.velvoto.estel.helper.AppUtils;
import com.velvoto.estel.helper.CollectionUtils;
import com.velvoto.estel.helper.FragmentHelper;
import com.velvoto.estel.instances.AccountManager;
import com.velvoto.estel.io.DraftLoadTask;
import com.velvoto.estel.adapter.DownloadAdapter;
import com.velvoto.estel.service.FileService;
import com.velvoto.estel.ui.base.BaseFragment;
import com.velvoto.estel.ui.login.LoginRequestActivity;
import com.velvoto.estel.ui.video.VideoPublishActivity;
import com.velvoto.estel.view.dialog.LoadingDialogFragment;
import com.squareup.otto.Subscribe;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * Login is required to open this screen, as checked in start.
 */
public class DraftsFragment extends BaseFragment {
    private RecyclerView recyclerView;
    /**
     * Its visibility is kept in step with the adapter: visible when no drafts are loaded or the
     * last one is deleted, gone otherwise.
     */
    TextView emptyView;

    public static void start(Activity activity) {
        if (!AccountManager.getInstance().isLoggedIn()) {
            LoginRequestActivity.start(activity);
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("BaseActivity.INTENT_ANIMATION_TYPE", 1);
            FragmentHelper.startFragmentActivity(activity, DraftsFragment.class.getName(), bundle, null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_toolbar_with_recycle_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the activity's back handling instead of finish, so any back behaviour the
                // host activity defines still applies.
                getActivity().onBackPressed();
            }
        });

        toolbar.setTitle(R.string.drafts);
        emptyView = (TextView) view.findViewById(R.id.empty_view);
        emptyView.setText(R.string.no_drafts);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(getDraftAdapter());
    }

    /**
     * Created lazily so the load task and event handlers can reach the same adapter before or
     * after the view exists.
     */
    private DownloadAdapter draftAdapter;

    final DownloadAdapter getDraftAdapter() {
        if (draftAdapter == null) {
            draftAdapter = new DownloadAdapter();
        }
        return draftAdapter;
    }
    private DraftLoadTask loadTask;

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("DraftsFragment");
        BusProvider.getBus().register(this);

        // Reloading on every resume picks up drafts added or removed elsewhere, while the status
        // check stops a second task from starting while one is running.
        if (loadTask == null || loadTask.getStatus() != AsyncTask.Status.RUNNING) {

            loadTask = new DraftLoadTask() {

                @Override
                protected void onPreExecute() {
                    LoadingDialogFragment.newInstance().showLoading(getFragmentManager());
                }

                @Override
                protected void onPostExecute(List<RecordEvent> recordEvents) {
                    // The dialog is hidden before the result is checked, so it closes on both the
                    // empty and the non-empty path.
                    LoadingDialogFragment.hideLoading(getFragmentManager());

                    // A null list and an empty list are both treated as having no drafts.
                    if (!CollectionUtils.isEmpty(recordEvents)) {
                        emptyView.setVisibility(View.GONE);
                        getDraftAdapter().replaceAll(recordEvents);
                    } else {
                        // Clearing the adapter drops drafts left over from an earlier load that
                        // have since disappeared from storage.
                        getDraftAdapter().clear();
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            };
            AppUtils.executeAsyncTask(loadTask);
        }
    }

    @Override
    public void onPause() {
        MobclickAgent.onPageEnd("DraftsFragment");
        // Unregistering on pause matches the register in onResume, so bus events are not delivered
        // while the fragment is in the background.
        BusProvider.getBus().unregister(this);
        super.onPause();
    }

    /**
     * Set when a draft is opened for publishing and read in onActivityResult to know which topic
     * to show after a successful publish.
     */
    private RecordEvent editedDraft;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The topic opens only for RESULT_OK with a remembered draft. editedDraft is not cleared
        // afterwards.
        if (resultCode == Activity.RESULT_OK && editedDraft != null) {
            TopicDetailFragment.startWithTopic(getActivity(), editedDraft.getTopicBean());
        }
    }

    /**
     * Called through the bus when a draft is tapped; the event is kept before the publish screen
     * starts so the result can be matched to it later.
     */
    @Subscribe
    public void showVideoPublish(RecordEvent event) {
        editedDraft = event;
        VideoPublishActivity.start(getActivity(), event, true);
    }

    /**
     * Called through the bus on a long press and builds the options dialog from the draft_menu
     * string array.
     */
    @Subscribe
    public void showMorePopupMenu(final DraftLongClickEvent event) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Dialog_Alert);
        builder.setItems(App.getContext().getResources().getStringArray(R.array.draft_menu), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only index 0 has an action; any other choice just closes the dialog.
                switch (which) {
                    case 0:
                        // The draft's directory is removed from storage before the list item, so
                        // the draft does not come back on the next reload.
                        FileService.deletePath(event.getRecordEvent().getDstDirPath());
                        getDraftAdapter().remove(event.getRecordEvent());
                        // The empty view is shown again only when the last draft has been deleted.
                        if (getDraftAdapter().isEmpty()) {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                        break;
                }
            }
        });
        builder.create().show();
    }
}
