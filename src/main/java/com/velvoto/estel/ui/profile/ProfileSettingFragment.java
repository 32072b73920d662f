/*
 * Edits the signed-in user's avatar, name and gender, and sends only the values that changed to
 * the server. The views are filled from the current account. The avatar popup hands camera or
 * gallery capture to a CropUtil, and a result on request code 52 marks the avatar as picked and
 * shows the cropped file. The toolbar Done item requires a non-empty name and a chosen gender,
 * then builds the update with null for an unchanged name or avatar. The callback saves the
 * returned user locally and closes the screen with RESULT_OK. The picked flag and the cropper's
 * state survive recreation through the saved-instance bundle.
 */
package com.velvoto.estel.ui.profile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.devspark.appmsg.AppMsg;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.velvoto.estel.R;
import com.velvoto.estel.api.ApiClient;
import com.velvoto.estel.net.ApiError;
import com.velvoto.estel.net.callback.BeanCallback;
import com.velvoto.estel.helper.AppUtils;
import com.velvoto.estel.helper.DimenUtils;
import com.velvoto.estel.helper.FragmentHelper;
import com.velvoto.estel.helper.StringUtils;
import com.velvoto.estel.instances.AccountManager;
import com.velvoto.estel.model.User;
import com.velvoto.estel.model.UserHolder;
import com.velvoto.estel.ui.base.BaseFragment;
import com.velvoto.estel.ui.crop.util.CropUtil;
import com.velvoto.estel.view.dialog.LoadingDialogFragment;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class ProfileSettingFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Read from the account manager in onCreate; if it is null the host activity is finished and
     * onViewCreated skips setup.
     */
    public User user;

    private File avatarFile;
    /**
     * True once an accepted crop has come back; it alone decides whether an avatar path is sent
     * with the update.
     */
    private boolean avatarPicked;
    private CropUtil avatarCropper;
    private SimpleDraweeView avatarView;
    private EditText nameView;
    private RadioGroup genderGroup;
    /**
     * The name as loaded, compared with the edited text to decide whether a new name is sent.
     */
    private String originalName;
    /**
     * 0 means no choice, 1 male and 2 female, following the radio mapping below. It starts at 0
     * and is overwritten from the user in onViewCreated.
     */
    private int gender;

    public ProfileSettingFragment() {
        this.gender = 0;
    }

    public static void start(Activity activity) {
        Bundle args = new Bundle();
        args.putInt("BaseActivity.INTENT_ANIMATION_TYPE", 1);
        // Opens this fragment in a hosting activity for a result under request code 57, passing
        // animation type 1 in the arguments.
        FragmentHelper.startFragmentActivityForResult(activity, 57, ProfileSettingFragment.class.getName(), args, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        user = AccountManager.getInstance().getCurrentUser();
        if (user == null) {
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built from the saved bundle here, before onActivityCreated calls restoreState on the
        // same instance.
        avatarCropper = new CropUtil(savedInstanceState);
        // A fixed cache name; camera and gallery both target this file, and it is shown again
        // after recreation.
        avatarFile = CropUtil.getCacheFile("register_avatar");
        return inflater.inflate(R.layout.fragment_profile_setting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onCreate closed the screen for want of a user; there is nothing to show.
        if (user == null) {
            return;
        }

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        toolbar.inflateMenu(R.menu.menu_ok);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.done:
                        String avatarPath = null;
                        String name = null;
                        boolean changed = false;

                        // The avatar path goes into the request only after a crop was accepted;
                        // otherwise it stays null.
                        if (avatarPicked) {
                            avatarPath = avatarFile.getAbsolutePath();
                            changed = true;
                        }

                        // The name is checked before gender or avatar, so an empty name blocks
                        // saving even when only the avatar changed.
                        String nameStr = nameView.getText().toString();
                        nameStr = StringUtils.trimSpaces(nameStr);

                        if (TextUtils.isEmpty(nameStr)) {
                            AppMsg.cancelAll();
                            AppMsg.makeText(getActivity(), R.string.account_name_null, AppMsg.STYLE_ALERT).show();
                            // This break leaves the switch without sending anything, and the click
                            // is still reported as handled.
                            break;
                        } else if (!StringUtils.equalsNullSafe(nameStr, originalName)) {
                            name = nameStr;
                            changed = true;
                        }

                        // Gender is sent in every request, but only a difference from the
                        // account's value counts as a change. For example, loaded 1, user picks
                        // female, gender becomes 2 and changed becomes true.
                        if (gender == 0) {
                            AppMsg.cancelAll();
                            AppMsg.makeText(getActivity(), R.string.account_gender_null, AppMsg.STYLE_ALERT).show();
                            break;
                        } else {
                            if (gender != user.getGender()) {
                                changed = true;
                            }
                        }

                        // Same name, same gender and no new avatar lead here: a message is shown
                        // and no request is made.
                        if (!changed) {
                            AppMsg.cancelAll();
                            AppMsg.makeText(getActivity(), R.string.profile_not_change, AppMsg.STYLE_ALERT).show();
                            break;
                        }
                        ApiClient.updateProfile(name, avatarPath, gender, saveCallback);

                        break;
                }
                return true;
            }
        });

        avatarView = (SimpleDraweeView) view.findViewById(R.id.avatar_view);
        // The server avatar is requested at the avatar_profile dimension in pixels.
        Uri uri = AppUtils.buildImageUri(user.getAvatar_uuid(), DimenUtils.getDimensionPixelSize(R.dimen.avatar_profile));
        avatarView.setImageURI(uri);


        originalName = user.getName();
        nameView = (EditText) view.findViewById(R.id.name_view);
        nameView.setText(originalName);

        gender = user.getGender();
        genderGroup = (RadioGroup) view.findViewById(R.id.radio_group);
        // A stored 0 leaves no button checked, so the user must pick one before Done gets past the
        // gender check.
        if (gender == 0) {
            genderGroup.clearCheck();
        } else {
            genderGroup.check(gender == 1 ? R.id.male_radio_button : R.id.female_radio_button);
        }

        // Attached after the initial check, so restoring the loaded gender does not go through it.
        // A cleared selection matches neither case and leaves gender unchanged.
        genderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                switch (id) {
                    case R.id.male_radio_button:
                        gender = 1;
                        break;
                    case R.id.female_radio_button:
                        gender = 2;
                        break;
                }
            }
        });

        avatarView.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        MobclickAgent.onPageStart("ProfileSettingFragment");
        super.onResume();
    }

    @Override
    public void onPause() {
        MobclickAgent.onPageEnd("ProfileSettingFragment");
        super.onPause();
    }

    /**
     * Shared by every update request from this screen; onStart and onFinish wrap each request in a
     * loading dialog.
     */
    private BeanCallback<UserHolder> saveCallback = new BeanCallback<UserHolder>() {
        @Override
        public void deliverData(UserHolder holder, boolean fromCache) {
            // The returned user is stored even when the screen is gone, so the local account still
            // matches the server.
            AccountManager.getInstance().saveUser(holder.getUser());

            // The screen may have been left while the request was in flight.
            if (getActivity() == null) {
                return;
            }
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().onBackPressed();
        }

        @Override
        public Class<UserHolder> getBeanClass() {
            return UserHolder.class;
        }

        @Override
        public void onStart() {
            LoadingDialogFragment.newInstance().showLoading(getFragmentManager());
        }
        @Override
        public void onFinish() {
            LoadingDialogFragment.hideLoading(getFragmentManager());
        }

        @Override
        public void deliverResult(ApiError error) {
            // Errors are dropped when the fragment is no longer attached, since no activity is
            // available to show them.
            if (getActivity() == null) {
                return;
            }
            AppMsg.cancelAll();
            AppMsg.makeText(getActivity(), error.getMsg(), AppMsg.STYLE_ALERT).show();
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving both the cropper state and the picked flag lets a crop that is in progress or
        // already finished survive recreation.
        avatarCropper.saveState(outState);
        outState.putBoolean("bundle_avatar_picked", avatarPicked);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        avatarCropper.restoreState(savedInstanceState);
        if (savedInstanceState != null) {
            avatarPicked = savedInstanceState.getBoolean("bundle_avatar_picked");
        }
        // After recreation the cached avatar file is shown without evicting it from memory.
        if (avatarPicked) {
            showAvatar(avatarFile, false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the cropper first. Only request 52 with RESULT_OK and an existing
        // crop file marks the avatar as picked.
        avatarCropper.onActivityResult(this, requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 52 && avatarCropper.getCropImageFile().exists()) {
            avatarPicked = true;
            showAvatar(avatarCropper.getCropImageFile(), true);
        }
    }

    private void showAvatar(File file, boolean clearCache) {
        Uri uri = Uri.fromFile(file);
        // Each crop reuses the same file path, so its URI's memory-cache entry is evicted; without
        // this Fresco would show the earlier picture.
        if (clearCache) {
            Fresco.getImagePipeline().evictFromMemoryCache(uri);
        }
        avatarView.setImageURI(uri);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears alert messages this screen queued so they do not appear over the next screen.
        AppMsg.cancelAll();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.avatar_view:
                PopupMenu popupMenu = new PopupMenu(getActivity(), view);
                popupMenu.inflate(R.menu.menu_avatar);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case R.id.menu_camera:
                                // Both choices write to avatarFile, and the result arrives later
                                // through onActivityResult.
                                avatarCropper.startCamera(ProfileSettingFragment.this, avatarFile);
                                break;
                            case R.id.menu_gallery:
                                avatarCropper.pickImage(ProfileSettingFragment.this, avatarFile);
                                break;
                        }
                        return true;
                    }
                });
                popupMenu.show();
                break;
        }
    }
}
