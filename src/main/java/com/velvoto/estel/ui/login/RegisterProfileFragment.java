/*
 * Collects a display name, an avatar image and a gender on a registration screen, then sends all
 * three in one profile update. Tapping the avatar opens a menu that hands camera or gallery
 * capture to the crop helper. Its result arrives through onActivityResult and marks the avatar as
 * picked, and that flag and the helper's state are carried across recreation in the saved bundle.
 * The done button checks name, avatar and gender in that order, then calls the API with
 * requestCallback, which shows a loading dialog, saves the returned user and finishes the activity
 * with RESULT_OK.
 */
package com.velvoto.estel.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import com.velvoto.estel.helper.StringUtils;
import com.velvoto.estel.instances.AccountManager;
import com.velvoto.estel.model.UserHolder;
import com.velvoto.estel.ui.base.BaseFragment;
import com.velvoto.estel.ui.crop.util.CropUtil;
import com.velvoto.estel.view.dialog.LoadingDialogFragment;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class RegisterProfileFragment extends BaseFragment implements View.OnClickListener, BaseFragment.Listener {
  private static final String BUNDLE_AVATAR_PICKED = "bundle_avatar_picked";
  /**
   * onActivityResult treats a result as a new avatar only when it carries this request code.
   */
  private static final int REQUEST_CROP = 52;

  private CropUtil cropHelper;
  private File avatarFile;
  private SimpleDraweeView avatarView;
  private EditText nameEdit;
  private RadioGroup genderGroup;
  private View doneView;
  // 0 = not chosen, 1 = male, 2 = female
  private int gender = 0;
  /**
   * Set only after a successful crop whose file exists, and saved across recreation; done refuses
   * to submit while it is false.
   */
  private boolean avatarPicked;

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // onCreateView runs before onActivityCreated and onSaveInstanceState, so the helper already
    // exists when those methods restore and save its state.
    cropHelper = new CropUtil(savedInstanceState);
    // This cache file is handed to the camera and gallery flows, reloaded after recreation, and
    // its absolute path is what gets uploaded.
    avatarFile = CropUtil.getCacheFile("register_avatar");

    return inflater.inflate(R.layout.fragment_mobile_register_profile, container, false);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    avatarView = (SimpleDraweeView) view.findViewById(R.id.avatar_view);
    nameEdit = (EditText) view.findViewById(R.id.name_view);
    genderGroup = (RadioGroup) view.findViewById(R.id.radio_group);
    genderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any other id, such as the -1 that clearCheck reports, leaves gender at its previous
        // value.
        switch (checkedId) {
          case R.id.female_radio_button:
            gender = 2;
            break;
          case R.id.male_radio_button:
            gender = 1;
            break;
        }
      }
    });

    doneView = view.findViewById(R.id.done);
    avatarView.setOnClickListener(this);
    doneView.setOnClickListener(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    MobclickAgent.onPageStart("RegisterUpdateProfileFragment");
  }

  @Override
  public void onPause() {
    MobclickAgent.onPageEnd("RegisterUpdateProfileFragment");
    super.onPause();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    cropHelper.saveState(outState);
    // Keeping the flag lets a recreated screen reload the avatar and pass the done check without
    // picking the image again.
    outState.putBoolean(BUNDLE_AVATAR_PICKED, avatarPicked);
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    cropHelper.restoreState(savedInstanceState);

    if (savedInstanceState != null) {
      avatarPicked = savedInstanceState.getBoolean(BUNDLE_AVATAR_PICKED);
    }

    if (avatarPicked) {
      // No cache eviction is needed here, because nothing has replaced the file since it was last
      // shown.
      loadAvatar(avatarFile, false);
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Cancelling the queued messages keeps them from appearing after the fragment has left its
    // activity.
    AppMsg.cancelAll();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // The helper sees every result first, and only a REQUEST_CROP result is treated as a finished
    // avatar below.
    cropHelper.onActivityResult(this, requestCode, resultCode, data);

    // A cancelled crop or a missing output file leaves avatarPicked and the shown image unchanged.
    if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CROP && cropHelper.getCropImageFile().exists()) {
      avatarPicked = true;
      loadAvatar(cropHelper.getCropImageFile(), true);
    }
  }


  private void loadAvatar(File avatarFile, boolean refresh) {
    Uri uri = Uri.fromFile(avatarFile);

    if (refresh) {
      // The URI of a re-cropped file stays the same, so without eviction Fresco could keep showing
      // the old bitmap from memory.
      Fresco.getImagePipeline().evictFromMemoryCache(uri);
    }
    avatarView.setImageURI(uri);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.avatar_view:
        PopupMenu avatarPopupMenu = new PopupMenu(getActivity(), v);
        avatarPopupMenu.inflate(R.menu.menu_avatar);
        avatarPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
              case R.id.menu_camera:
                cropHelper.startCamera(RegisterProfileFragment.this, avatarFile);
                break;
              case R.id.menu_gallery:
                cropHelper.pickImage(RegisterProfileFragment.this, avatarFile);
                break;
            }
            return true;
          }
        });
        avatarPopupMenu.show();
        break;


      case R.id.done:
        // Both the empty check and the request use this trimmed text rather than the raw field.
        String name = StringUtils.trimSpaces(nameEdit.getText().toString());

        if (TextUtils.isEmpty(name)) {
          // Cancelling before each message keeps repeated taps from queuing a stack of identical
          // messages.
          AppMsg.cancelAll();
          AppMsg.makeText(getActivity(), R.string.account_name_null, AppMsg.STYLE_INFO).show();
          return;
        }
        if (!avatarPicked) {
          AppMsg.cancelAll();
          AppMsg.makeText(getActivity(), R.string.account_avatar_null, AppMsg.STYLE_INFO).show();
          return;
        }
        if (gender == 0) {
          AppMsg.cancelAll();
          AppMsg.makeText(getActivity(), R.string.account_gender_null, AppMsg.STYLE_INFO).show();
          return;
        }

        // Runs only when all three checks pass, so gender here is 1 or 2.
        ApiClient.updateProfile(name, avatarFile.getAbsolutePath(), gender, requestCallback);
        break;

    }
  }

  /**
   * Built as a field initializer, so each callback uses the fragment's current fragment manager
   * and activity when it runs.
   */
  private BeanCallback<UserHolder> requestCallback = new BeanCallback<UserHolder>() {
    @Override
    public Class<UserHolder> getBeanClass() {
      return UserHolder.class;
    }

    @Override
    public void onStart() {
      // The dialog opened here stays up until onFinish hides it.
      LoadingDialogFragment.newInstance().showLoading(getFragmentManager());
    }

    @Override
    public void onFinish() {
      LoadingDialogFragment.hideLoading(getFragmentManager());
    }

    @Override
    public void deliverResult(ApiError apiError) {
      // The screen may have been left while the request was in flight.
      if (getActivity() == null) {
        return;
      }
      AppMsg.cancelAll();
      AppMsg.makeText(getActivity(), apiError.getMsg(), AppMsg.STYLE_ALERT).show();
    }

    @Override
    public void deliverData(UserHolder bean, boolean isFromCache) {
      AccountManager.getInstance().saveUser(bean.getUser());

      // The user is saved before the activity finishes, so the caller sees RESULT_OK only after
      // the account holds the updated user. A screen left meanwhile keeps only the saved user.
      if (getActivity() == null) {
        return;
      }
      getActivity().setResult(Activity.RESULT_OK);
      getActivity().finish();
    }
  };
}
