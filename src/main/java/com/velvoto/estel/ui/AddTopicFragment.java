/*
 * Builds a form for a new topic with a title, two required standpoint texts named blue and red,
 * and an optional description. It posts them to the topic-add endpoint, then opens the created
 * topic and closes this screen. The static start method sends logged-out users to the login screen
 * instead of opening the form. The toolbar menu item validates the fields in order and stops at
 * the first empty one, showing a single in-app message. A loading dialog covers the request, and
 * the keyboard is shown on entry and hidden on pause and on success.
 */
package com.velvoto.estel.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.devspark.appmsg.AppMsg;
import com.velvoto.estel.R;
import com.velvoto.estel.net.ApiError;
import com.velvoto.estel.api.ApiUrls;
import com.velvoto.estel.net.callback.BeanCallback;
import com.velvoto.estel.helper.DimenUtils;
import com.velvoto.estel.helper.FragmentHelper;
import com.velvoto.estel.helper.StringUtils;
import com.velvoto.estel.instances.AccountManager;
import com.velvoto.estel.model.TopicHolder;
import com.velvoto.estel.ui.base.BaseFragment;
import com.velvoto.estel.ui.login.LoginRequestActivity;
import com.velvoto.estel.view.dialog.LoadingDialogFragment;
import com.velvoto.okhttpclient.HttpClient;
import com.velvoto.okhttpclient.RequestParams;
import com.umeng.analytics.MobclickAgent;

/**
 * Hosted inside a generic fragment activity opened through FragmentHelper rather than having its
 * own activity.
 */
public class AddTopicFragment extends BaseFragment {
    /**
     * The four inputs are bound in onViewCreated after the toolbar listener is set up; the
     * listener reads them only when clicked, so they are bound by then.
     */
    EditText titleEditText;
    EditText blueEditText;
    EditText redEditText;
    EditText descriptionEditText;

    /**
     * Opens the form only for a logged-in account, because the request needs a user; otherwise the
     * login prompt opens and nothing else happens.
     */
    public static void start(Activity activity) {
        if (!AccountManager.getInstance().isLoggedIn()) {
            LoginRequestActivity.start(activity);
        } else {
            Bundle bundle = new Bundle();
            // The hosting activity reads this key to choose its transition animation; type 1 is
            // passed without further meaning here.
            bundle.putInt("BaseActivity.INTENT_ANIMATION_TYPE", 1);
            FragmentHelper.startFragmentActivity(activity, AddTopicFragment.class.getName(), bundle, null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_topic, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Both the navigation icon and the menu come from the toolbar in this fragment's own
        // layout, not from the activity's action bar.
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        toolbar.inflateMenu(R.menu.menu_fragment_add_topic);
        // Returns true for every menu item so the click is always consumed, even for items other
        // than the create action, which do nothing.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_create_topic) {
                    // 创建
                    String title = StringUtils.trimSpaces(titleEditText.getText().toString());
                    // A title made only of spaces trims to empty and is rejected here, so the
                    // server never gets a blank title.
                    if (TextUtils.isEmpty(title)) {
                        // Cancelling queued messages first keeps repeated taps from stacking
                        // several identical warnings.
                        AppMsg.cancelAll();
                        AppMsg.makeText(getActivity(), R.string.topic_title_null, AppMsg.STYLE_INFO).show();
                        return true;
                    }
                    String blue = StringUtils.trimSpaces(blueEditText.getText().toString());
                    // The blue text is checked only after the title passes, so the user fixes one
                    // field at a time in screen order.
                    if (TextUtils.isEmpty(blue)) {
                        AppMsg.cancelAll();
                        AppMsg.makeText(getActivity(), R.string.topic_standpoint_blue_null, AppMsg.STYLE_INFO).show();
                        return true;
                    }
                    String red = StringUtils.trimSpaces(redEditText.getText().toString());
                    if (TextUtils.isEmpty(red)) {
                        AppMsg.cancelAll();
                        AppMsg.makeText(getActivity(), R.string.topic_standpoint_red_null, AppMsg.STYLE_INFO).show();
                        return true;
                    }
                    // The description is never checked for emptiness, so the form can be sent
                    // without it.
                    String description = StringUtils.trimSpaces(descriptionEditText.getText().toString());

                    // request
                    BeanCallback<TopicHolder> topicHolderBeanCallback = new BeanCallback<TopicHolder>() {

                        // Tells the callback which type to parse the response body into before
                        // deliverData is called.
                        @Override
                        public Class<TopicHolder> getBeanClass() {
                            return TopicHolder.class;
                        }

                        // The loading dialog shown here is removed in onFinish, which the callback
                        // is expected to call after either a result or an error.
                        @Override
                        public void onStart() {
                            LoadingDialogFragment.newInstance().showLoading(getFragmentManager());
                        }

                        @Override
                        public void onFinish() {
                            LoadingDialogFragment.hideLoading(getFragmentManager());
                        }

                        // Server or network errors are shown as an alert-style message, and the
                        // form stays open so the user can retry.
                        @Override
                        public void deliverResult(ApiError error) {
                            AppMsg.cancelAll();
                            AppMsg.makeText(getActivity(), error.getMsg(), AppMsg.STYLE_ALERT).show();
                        }

                        // On success the keyboard is hidden before finishing, so it does not
                        // linger over the topic screen that opens next.
                        @Override
                        public void deliverData(TopicHolder topicHolder, boolean isCache) {
                            DimenUtils.hideKeyboard(getActivity().getWindow().getDecorView());
                            // The returned holder's topic is passed straight to the detail screen,
                            // so a new round trip is not needed to show it.
                            TopicDetailFragment.startWithTopic(getActivity(), topicHolder.getTopic());
                            getActivity().finish();
                        }
                    };

                    // Trimmed values are sent under the field names the endpoint expects, with
                    // blue as text_1 and red as text_2.
                    RequestParams requestParams = new RequestParams();
                    requestParams.put("title", title);
                    requestParams.put("text_1", blue);
                    requestParams.put("text_2", red);
                    // The description key is left out entirely when the trimmed text is empty,
                    // rather than sent as an empty string.
                    if (!TextUtils.isEmpty(description)) {
                        requestParams.put("description", description);
                    }

                    String url = ApiUrls.getUrl("v1/topic/add");
                    // The callback above handles both loading feedback and navigation, so nothing
                    // more runs here after the request is queued.
                    HttpClient.request(url, requestParams, topicHolderBeanCallback);
                }
                return true;
            }
        });

        titleEditText = (EditText) view.findViewById(R.id.new_topic_title_edit_text);
        blueEditText = (EditText) view.findViewById(R.id.new_topic_blue_edit_text);
        redEditText = (EditText) view.findViewById(R.id.new_topic_red_edit_text);
        descriptionEditText = (EditText) view.findViewById(R.id.new_topic_description_edit_text);

        // 提示输入
        DimenUtils.showKeyboard(titleEditText);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page tracking starts on resume and ends on pause, so only time the screen is in the
        // foreground is counted.
        MobclickAgent.onPageStart("AddTopicFragment");
    }

    @Override
    public void onPause() {
        MobclickAgent.onPageEnd("AddTopicFragment");
        // The keyboard is hidden on pause so it does not stay open after leaving the screen, for
        // example after finish.
        DimenUtils.hideKeyboard(getActivity().getWindow().getDecorView());
        super.onPause();
    }
}
