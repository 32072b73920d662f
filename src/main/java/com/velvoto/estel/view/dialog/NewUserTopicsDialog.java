/*
 * Guides a new user to pick one topic and a side on it. topicsCallback receives the topic list,
 * stores it and shows the dialog if it is hidden; show() then builds one tappable item per topic
 * in the list layout. Tapping an item stores it as selectedTopic and switches to the detail
 * layout, which shows the topic's title and two standpoint texts. Tapping a standpoint posts a
 * RecordEvent for that topic and then dismisses the dialog.
 */
package com.velvoto.estel.view.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.LinearLayoutCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alibaba.fastjson.TypeReference;
import com.velvoto.estel.R;
import com.velvoto.estel.bus.BusProvider;
import com.velvoto.estel.bus.event.RecordEvent;
import com.velvoto.estel.helper.CollectionUtils;
import com.velvoto.estel.model.Topic;
import com.velvoto.estel.model.TopicList;
import com.velvoto.estel.net.ApiError;
import com.velvoto.estel.net.callback.TypeReferenceCallback;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * 新用户话题对话框
 */
public final class NewUserTopicsDialog extends AppCompatDialog implements View.OnClickListener {

    private View listLayout;
    private View detailLayout;

    /**
     * Set by topicsCallback before it calls show(), which builds the item views from it.
     */
    private List<Topic> topics;
    private LinearLayoutCompat topicContainer;
    /**
     * Null until an item is tapped; the standpoint buttons only post an event when it is set.
     */
    private Topic selectedTopic;

    private TextView titleView;
    private TextView blueStandpointView;
    private TextView redStandpointView;

    public NewUserTopicsDialog(Context context) {
        super(context, R.style.Dialog_Transparent);
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_new_user_topics);
        getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Back cannot close the dialog; only the cancel button or a standpoint choice dismisses
        // it.
        setCancelable(false);
        findViewById(R.id.cancel_guide_topic_detail_button).setOnClickListener(this);

        listLayout = findViewById(R.id.guide_topic_list_layout);
        detailLayout = findViewById(R.id.guide_topic_detail_layout);

        topicContainer = (LinearLayoutCompat) findViewById(R.id.view_group);
        titleView = (TextView) findViewById(R.id.topic_title_view);
        blueStandpointView = (TextView) findViewById(R.id.standpoint_blue_text);
        redStandpointView = (TextView) findViewById(R.id.standpoint_red_text);
        blueStandpointView.setOnClickListener(this);
        redStandpointView.setOnClickListener(this);
    }

    @Override
    public void show() {
        // super.show() runs first because the first show triggers onCreate, which looks up
        // topicContainer and the layouts used below.
        super.show();

        // The item views are rebuilt from the topics held now, so a later delivery's list is
        // the one shown and tapped.
        topicContainer.removeAllViews();
        // A null or empty list leaves the container empty but still shows the list layout.
        if (!CollectionUtils.isEmpty(topics)) {
            int size = topics.size();

            for (int i = 0; i < size; i++) {
                Topic topic = topics.get(i);

                LayoutInflater inflater = LayoutInflater.from(topicContainer.getContext());
                TextView topicView = (TextView) inflater.inflate(R.layout.item_guide_topic, topicContainer, false);
                topicView.setText(topic.getTitle());
                // The tag holds the item's topic, which itemClickListener reads back, so a later
                // delivery that replaces topics cannot change what a built item opens.
                topicView.setTag(topic);

                topicView.setOnClickListener(itemClickListener);
                topicContainer.addView(topicView);
            }
        }

        // Each show starts on the list layout, even if the detail layout was visible when the
        // dialog was last dismissed.
        listLayout.setVisibility(View.VISIBLE);
        detailLayout.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.standpoint_blue_text:
                if (selectedTopic != null) {
                    MobclickAgent.onEvent(getContext(), "GuideTopicStandPointClick");

                    // The first argument marks the side: 1 for the blue standpoint and 2 for the
                    // red one, matching the topic's first and second texts shown on those buttons.
                    RecordEvent event = new RecordEvent(1, selectedTopic, null);
                    BusProvider.getBus().post(event);
                }
                // The dialog closes whether or not a topic was chosen.
                dismiss();
                break;
            case R.id.standpoint_red_text:
                if (selectedTopic != null) {
                    MobclickAgent.onEvent(getContext(), "GuideTopicStandPointClick");

                    RecordEvent event = new RecordEvent(2, selectedTopic, null);
                    BusProvider.getBus().post(event);
                }
                dismiss();
                break;
            case R.id.cancel_guide_topic_detail_button:
                dismiss();
                break;
        }
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The view carries the Topic tag set in show().
            selectedTopic = (Topic) v.getTag();

            // The item click is logged before the null check, so it counts even when the tag holds
            // no topic.
            MobclickAgent.onEvent(getContext(), "GuideTopicItemClick");

            if (selectedTopic != null) {
                listLayout.setVisibility(View.GONE);
                detailLayout.setVisibility(View.VISIBLE);

                titleView.setText(selectedTopic.getTitle());
                blueStandpointView.setText(selectedTopic.getText_1());
                redStandpointView.setText(selectedTopic.getText_2());
            }
        }
    };

    /**
     * Public so callers can hand it to a request; the type reference below tells the parser to
     * build a TopicList.
     */
    public TypeReferenceCallback<TopicList> topicsCallback = new TypeReferenceCallback<TopicList>() {
        @Override
        public TypeReference<TopicList> getTypeReference() {
            return new TypeReference<TopicList>() {
            };
        }

        @Override
        public void deliverData(TopicList data, boolean fromCache) {
            // Null data is ignored; when the dialog is already showing, the new list is stored but
            // the items are not rebuilt until the next show().
            if (data != null) {
                NewUserTopicsDialog.this.topics = data.getTopics();
                if (!NewUserTopicsDialog.this.isShowing()) {
                    NewUserTopicsDialog.this.show();
                }
            }
        }

        @Override
        public void deliverResult(ApiError apiError) {
        }
    };
}
