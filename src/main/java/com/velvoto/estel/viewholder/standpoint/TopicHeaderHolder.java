/*
 * Holds the views of the topic header: title, description, join count, blue and red percentages
 * with a vote progress bar, and a button and label for each side. It has no bind logic; the
 * adapter that owns it reads the public fields and sets their content and listeners itself.
 * Instances are made only through create, which inflates the header layout for the given parent
 * without attaching it.
 */
package com.velvoto.estel.viewholder.standpoint;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvoto.estel.R;
import com.velvoto.estel.view.widget.VoteProgressBar;

/**
 * 话题头部view holder
 */
public final class TopicHeaderHolder extends RecyclerView.ViewHolder {
    public final TextView titleView;
    public final TextView descriptionView;
    public final TextView joinCountView;
    public final TextView bluePercentView;
    public final TextView redPercentView;
    public final VoteProgressBar progressBar;
    public final View rootView;
    public final View blueButton;
    public final View redButton;
    public final TextView blueTextView;
    public final TextView redTextView;

    private TopicHeaderHolder(View view) {
        super(view);

        rootView = view;
        titleView = (TextView) view.findViewById(R.id.topic_title_view);
        descriptionView = (TextView) view.findViewById(R.id.topic_description_view);
        joinCountView = (TextView) view.findViewById(R.id.topic_join_count_view);
        bluePercentView = (TextView) view.findViewById(R.id.standpoint_blue_percent);
        redPercentView = (TextView) view.findViewById(R.id.standpoint_red_percent);
        progressBar = (VoteProgressBar) view.findViewById(R.id.vote_progress_bar);
        blueButton = view.findViewById(R.id.standpoint_blue_button);
        redButton = view.findViewById(R.id.standpoint_red_button);
        blueTextView = (TextView) view.findViewById(R.id.standpoint_blue_text);
        redTextView = (TextView) view.findViewById(R.id.standpoint_red_text);
    }

    /**
     * Passing root with attachToRoot false gives the inflated view the parent's layout params
     * while leaving attachment to the RecyclerView.
     */
    public static TopicHeaderHolder create(ViewGroup root) {
        return new TopicHeaderHolder(LayoutInflater.from(root.getContext())
                .inflate(R.layout.header_topic, root, false));
    }

}
