/*
 * Shows a patient whose account is marked deleted: their profile, the deletion date, and either a
 * restore countdown or support contact details. The profile is fetched on create and on every
 * resume, written to TinyDB and reloaded into dataSingleton, and then redrawn. Once the server no
 * longer reports a deletion date, the activity is recreated. The buttons restore the account after
 * a confirmation dialog, log out by removing the push token and clearing local data, or download
 * notes and reports. Back press closes the whole task.
 */
package com.zalvalor.freestate.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.application.Global;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.interfaces.GlobalDialogAlertClickEvent;
import com.zalvalor.freestate.interfaces.OnBackPressedFragment;
import com.zalvalor.freestate.models.GetFCMTokenRemoveResponse;
import com.zalvalor.freestate.models.GetPatientProfileDetailsResponse;
import com.zalvalor.freestate.models.deleteaccount.GetDownloadNotesReportsResponse;
import com.zalvalor.freestate.models.deleteaccount.GetRestoreAccountResponse;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.zalvalor.freestate.utils.GlobalDialogAlert;
import com.zalvalor.freestate.utils.GlobalMethods;
import com.zalvalor.freestate.viewmodel.DownloadNotesReportsViewModel;
import com.zalvalor.freestate.viewmodel.FireBaseTokenViewModel;
import com.zalvalor.freestate.viewmodel.RestoreAccountViewModel;
import com.zalvalor.freestate.viewmodel.UserProfileDetailsViewModel;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Date;

import org.json.JSONArray;

/**
 * Also implements OnBackPressedFragment so the host can route the back key to
 * onBackPressedFragment.
 */
public class DeleteAccountInformationFragment extends Fragment implements View.OnClickListener, OnBackPressedFragment {
    private MainActivity parent;
    private View view;
    private TextView tvName, tvEmail, tvDate, tvStatusDays, tvRestoreAccount;
    private ImageView imgProfile, imgStatus;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_delete_account_information, container, false);
        parent = (MainActivity) getActivity();
        setUpUI();
        parent.oneSignalSync();
        setHeaderTitle();
        userProfileDetails();
        return view;
    }

    private void setHeaderTitle() {
    }

    private void setUpUI() {
        tvName = view.findViewById(R.id.tvName);
        tvEmail = view.findViewById(R.id.tvEmail);
        imgProfile = view.findViewById(R.id.imgProfile);
        tvDate = view.findViewById(R.id.tvDate);
        tvStatusDays = view.findViewById(R.id.tvStatusDays);
        imgStatus = view.findViewById(R.id.imgStatus);
        tvRestoreAccount = view.findViewById(R.id.tvRestoreAccount);
        view.findViewById(R.id.btnNext).setOnClickListener(this);
        view.findViewById(R.id.tvLogout).setOnClickListener(this);
        view.findViewById(R.id.tvDownloadNoteReports).setOnClickListener(this);

        // Today's date acts as a default; setUserDetails overwrites it when the patient has a
        // deleted_at value.
        tvDate.setText(GlobalMethods.getTimeFormatFromDate(new Date() , GlobalMethods.DATE_FORMAT_MMM_DD_YYYY_AA));

        setUserDetails();

    }

    /**
     * Redraws from dataSingleton.currentPatient and is called again after each profile refresh.
     * The status part runs only when deleted_at is non-empty.
     */
    private void setUserDetails() {
        tvName.setText(dataSingleton.getInstance().currentPatient.getName());
        tvEmail.setText(dataSingleton.getInstance().currentPatient.getEmail());
        loadImage(imgProfile);
        if (!TextUtils.isEmpty(dataSingleton.getInstance().currentPatient.getDeleted_at())) {
            tvDate.setText(GlobalMethods.getTimeFormatFromTime(dataSingleton.getInstance().currentPatient.getDeleted_at() , GlobalMethods.DATE_FORMAT_MMM_DD_YYYY_AA));

            // Past 10 days, restoring is no longer offered in the app, so the restore button and
            // day counter are hidden and support contact details are shown instead.
            if (dataSingleton.getInstance().currentPatient.getDelete_account_days() > 10) {
                view.findViewById(R.id.btnNext).setVisibility(View.GONE);
                view.findViewById(R.id.lytDayCount).setVisibility(View.GONE);
                view.findViewById(R.id.lytAdminDetails).setVisibility(View.VISIBLE);
                imgStatus.setImageResource(R.drawable.delete_red);

                // Support email and phone are read from TinyDB under these keys and inserted as
                // HTML into the format strings.
                TinyDB tinyDB = new TinyDB(Global.getInstance());
                GlobalMethods.setHTMLText(view.findViewById(R.id.tvAdminEmail), getString(R.string.restore_account_email, tinyDB.getString("FS_SUPPORT_EMAIL")));
                GlobalMethods.setHTMLText(view.findViewById(R.id.tvAdminPhone), getString(R.string.restore_account_phone, tinyDB.getString("FS_SUPPORT_PHONE")));

            } else {
                // Values below 10 are kept and exactly 10 is treated as 9, so at least 1 day is
                // always shown. For example, 3 days gives 7 remaining, 10 gives 1, and 0 gives 10.
                int days = dataSingleton.getInstance().currentPatient.getDelete_account_days() < 10 ? dataSingleton.getInstance().currentPatient.getDelete_account_days() : 9;
                days = 10 - days;
                view.findViewById(R.id.btnNext).setVisibility(View.VISIBLE);
                imgStatus.setImageResource(R.drawable.checked);
                tvRestoreAccount.setText(R.string.restore_account_within_10_days);
                tvStatusDays.setText(getString(R.string.days_remaining_to_restore_dynamic, String.valueOf(days)));

            }
        }
    }


    /**
     * The indicator is hidden when the view model posts its first value, whether or not that value
     * is null.
     */
    private void restoreAccount() {
        parent.showIndicator();
        RestoreAccountViewModel mViewModel = new ViewModelProvider(DeleteAccountInformationFragment.this).get(RestoreAccountViewModel.class);
        mViewModel.restoreUserAccount(dataSingleton.getInstance().currentPatient.getId()).observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String response) {
                parent.hideIndicator();
                if (response != null) {
                    GetRestoreAccountResponse model = new Gson().fromJson(response, GetRestoreAccountResponse.class);
                    // The profile is refreshed, and AppFragment replaces this screen without a
                    // back stack entry, so Back cannot return here.
                    if (model.getResult().equalsIgnoreCase("success")) {
                        userProfileDetails();
                        parent.replaceFragmentNoBackstack(new AppFragment());
                    }else if(model.getResult().equalsIgnoreCase("error")){
                        Toast.makeText(getActivity(), model.getData().getErrors().getMessage(), Toast.LENGTH_LONG).show();
                    }
                    GlobalMethods.GlobalLogs("========getResponse==========", "=========getResponse=======" + response);
                }else {
                    Toast.makeText(getActivity(), getString(R.string.server_error_plz_try_again), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * On "success", the patient JSON and logged_in flag are written to TinyDB. For any non-null
     * response, the singleton then reloads from that cache and the screen is redrawn. An empty
     * deleted_at after reload means the account is active again, so the activity is recreated.
     */
    private void userProfileDetails() {
        UserProfileDetailsViewModel mViewModel = new ViewModelProvider(DeleteAccountInformationFragment.this).get(UserProfileDetailsViewModel.class);
        mViewModel.userProfileDetails(dataSingleton.getInstance().currentPatient.getId()).observe(getViewLifecycleOwner(), new Observer<GetPatientProfileDetailsResponse>() {
            @Override
            public void onChanged(GetPatientProfileDetailsResponse response) {
                if (response != null) {
                    try {
                        Gson gson = new Gson();
                        if (response.getResult().equalsIgnoreCase("success")) {
                            String jsonresponse = gson.toJson(response.getData().getPatient());
                            TinyDB tinyDB = new TinyDB(parent);
                            tinyDB.putBoolean("logged_in", true);
                            tinyDB.putString("patient", jsonresponse);
                        }else if(response.getResult().equalsIgnoreCase("error")){
                        }
                        dataSingleton.getInstance().getInfoFromCache();
                        setUserDetails();
                        GlobalMethods.GlobalLogs("========getResponse==========", "=========getResponse=======" + response);
                        if (TextUtils.isEmpty(dataSingleton.getInstance().currentPatient.getDeleted_at())) {
                            parent.recreate();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.head_back) {
            parent.getSupportFragmentManager().popBackStack();
        } else if (v.getId() == R.id.tvLogout) {
            removeFirebaseToken();
        } else if (v.getId() == R.id.tvDownloadNoteReports) {
            getDownloadNotesReports();
        } else if (v.getId() == R.id.btnNext) {
            restoreAccountConfirmation();
        }
    }

    /**
     * finishAffinity closes this activity and the ones below it in the task, so Back leaves the
     * app instead of returning to an earlier screen.
     */
    @Override
    public void onBackPressedFragment() {
        parent.finishAffinity();
    }

    /**
     * Same logic as in the payment screen: shows the cached bitmap first, then loads profileImage
     * when it is non-empty and saves the result on the singleton. profileImage must not be null.
     */
    public void loadImage(final ImageView img) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(true)
                .build();
        if (dataSingleton.getInstance().profileAvatar != null) {
            img.setImageBitmap(dataSingleton.getInstance().profileAvatar);
        }
        if (!dataSingleton.getInstance().profileImage.isEmpty()) {
            imageLoader.displayImage(dataSingleton.getInstance().profileImage, img, options);
            imageLoader.displayImage(dataSingleton.getInstance().profileImage, img, options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    dataSingleton.getInstance().profileAvatar = loadedImage;
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }
    }

    /**
     * Sends the stored "firebasetoken" value for removal. Local data is cleared only on a
     * "success" result; an "error" result shows a retry toast, and other results do nothing.
     */
    private void removeFirebaseToken() {
        TinyDB tinyDB = new TinyDB(parent);
        String firebaseToken = tinyDB.getString("firebasetoken");
        FireBaseTokenViewModel mViewModel = new ViewModelProvider(DeleteAccountInformationFragment.this).get(FireBaseTokenViewModel.class);
        mViewModel.removeFireBaseToken(firebaseToken).observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String response) {
                if (response != null) {
                    GetFCMTokenRemoveResponse model = new Gson().fromJson(response, GetFCMTokenRemoveResponse.class);
                    if (model.getResult().equalsIgnoreCase("success")) {
                        clearTokenDetails();
                    }else if(model.getResult().equalsIgnoreCase("error")){
                        Toast.makeText(getActivity(), getString(R.string.plz_try_again), Toast.LENGTH_SHORT).show();
                    }
                    GlobalMethods.GlobalLogs("========getResponse==========", "=========getResponse=======" + response);
                }
            }
        });
    }

    /**
     * Marks the token as unsynced, wipes stored user data, disconnects the realtime channel,
     * resets the banner state and appointments on the singleton, and then closes the task, so the
     * next launch starts logged out.
     */
    private void clearTokenDetails() {
        new TinyDB(Global.getInstance()).putBoolean("firebasetokensynced", false);
        clearUserData();
        dataSingleton.getInstance().disconnectAbly();
        dataSingleton.getInstance().currentBannerStatus = dataSingleton.BannerStatus.None;
        dataSingleton.getInstance().connectionUpdated();
        dataSingleton.getInstance().appointments = new JSONArray();
        parent.finishAffinity();
    }

    /**
     * token, googlefit and logged_in are reset one by one before removeAll is called on the same
     * TinyDB.
     */
    private void clearUserData() {
        TinyDB tinyDB = new TinyDB(parent);
        tinyDB.putString("token", "");
        tinyDB.putLong("googlefit", 0);
        tinyDB.putBoolean("logged_in", false);
        tinyDB.removeAll();
    }

    /**
     * Asks for confirmation before restoring; only the positive button calls restoreAccount, and
     * the negative handler does nothing.
     */
    private void restoreAccountConfirmation() {
        GlobalDialogAlert.getInstance().globalDialogAlert(new GlobalDialogAlertClickEvent() {
                                                              @Override
                                                              public void onClickPosValue(String title, int type, Object object) {
                                                                  restoreAccount();
                                                              }

                                                              @Override
                                                              public void onClickNegativeValue(String title, int type, Object object) {
                                                              }
                                                          }, parent, getString(R.string.restore_your_account),
                getString(R.string.restore_account_confirmation),
                getString(R.string.yes)
                , getString(R.string.no)
                , "",
                R.drawable.ic_warning_yellow
        );
    }

    /**
     * A "success" result with a non-empty URL hands the file to GlobalMethods.downloadFile using
     * the application context. A missing URL or a null response shows "data not available", and an
     * "error" result shows a download-failed toast.
     */
    private void getDownloadNotesReports() {
        parent.showIndicator();
        new ViewModelProvider(DeleteAccountInformationFragment.this).get(DownloadNotesReportsViewModel.class)
                .getDownloadNotesReports(dataSingleton.getInstance().currentPatient.getId()).observe(getViewLifecycleOwner(), new Observer<GetDownloadNotesReportsResponse>() {
            @Override
            public void onChanged(GetDownloadNotesReportsResponse response) {
                parent.hideIndicator();
                if (response != null) {
                    if (response.getResult().equalsIgnoreCase("success")) {
                        if(response.getData()!=null && !TextUtils.isEmpty(response.getData().getUrl()))
                            GlobalMethods.downloadFile(parent.getApplicationContext(), response.getData().getUrl(), "", "");
                        else Toast.makeText(getActivity(), getString(R.string.data_not_available), Toast.LENGTH_SHORT).show();
                    }else if(response.getResult().equalsIgnoreCase("error")){
                        Toast.makeText(getActivity(), getString(R.string.unable_download_plz_try_again), Toast.LENGTH_SHORT).show();
                    }
                    GlobalMethods.GlobalLogs("========getResponse==========", "=========getResponse=======" + response);
                }else{
                    Toast.makeText(getActivity(), getString(R.string.data_not_available), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Refreshing on every resume picks up changes made while the screen was hidden. This includes
     * a restore done elsewhere, which makes the activity recreate through userProfileDetails.
     */
    @Override
    public void onResume() {
        super.onResume();
        userProfileDetails();
    }
}
