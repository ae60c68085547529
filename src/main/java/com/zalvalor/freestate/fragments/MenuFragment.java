/*
 * Builds the slide-in side menu that screen fragments of MainActivity share, and handles logging
 * out from it. A subclass sets `view` to its own root and then calls baseInit, which looks up the
 * menu views in the host activity, sets which entries are visible and attaches click handlers.
 * Every menu tap goes through the `animating` flag and ends in toggleMenuVisibility, which
 * animates the layout weight of the menu holder, or in showFragment, which closes the menu and
 * then swaps the content fragment. The logout entry opens a dialog that deregisters the stored
 * push token on the server and clears local user data before returning to onboarding.
 */
package com.zalvalor.freestate.fragments;

import static com.zalvalor.freestate.singleton.dataSingleton.SubStatus.canceled;
import static com.zalvalor.freestate.singleton.dataSingleton.SubStatus.error;
import static com.zalvalor.freestate.singleton.dataSingleton.SubStatus.noSubscription;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.application.Global;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.zalvalor.freestate.singleton.dataSingleton.BannerStatus;
import com.zalvalor.freestate.utils.GlobalMethods;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuFragment extends Fragment {

    /**
     * Length of each menu slide in milliseconds. showFragment waits 600 ms before swapping
     * fragments, so a 500 ms close slide has finished about 100 ms before the new screen appears.
     */
    private long animationDuration = 500;

    /**
     * Looked up in the host activity by baseInit. ExpandAnimation changes this view's layout
     * weight, so its parent must be a LinearLayout.
     */
    public View menuHolder;
    public View mainContent;

    /**
     * A full-screen layer shown while the menu is open, so a tap outside the menu closes it.
     */
    public View overLay;
    /**
     * The subclass's root view. Nothing in this class assigns it, so it must be set before
     * baseInit or setMenuEnabled runs.
     */
    public View view;


    public TextView navTitleName;

    /**
     * Set to true by a tap and cleared by the animation's end listener or by showFragment's
     * delayed task. Handlers return early while it is true, so repeated taps cannot start
     * overlapping slides.
     */
    boolean animating = false;
    /**
     * Chooses which way the next slide goes. It is flipped inside the posted task as soon as the
     * animation starts, not when the animation ends.
     */
    boolean menuVisible = false;
    /**
     * The section a screen passes to baseInit. Tapping the menu entry for the current section only
     * closes the menu and does not rebuild the screen.
     */
    public enum CURRENT_SECTION {
        APPOINTMENTS, ACCOUNT, DOCTORS, MYVITALS, PAYMENT, CHAT, FAMILY,MEDICALHISTORY,CALLLOG,CARD_ACCESS,REPORT_ISSUE,HOSPITAL_PATIENT,PRIVACY_POLICY

    }
    CURRENT_SECTION active = CURRENT_SECTION.APPOINTMENTS;

    MainActivity parent;

    /**
     * One shared loader instance. The options keep downloaded images in the disk cache, so later
     * loads of the same URL can skip the network.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheOnDisk(true)
            .build();

    /**
     * Sets the bitmap cached in profileAvatar first, so the image view is not blank while loading.
     * When profileImage is not empty, it loads that URL through the shared loader, and the
     * completion callback stores the result in profileAvatar for the next call.
     */
    public void loadImage(ImageView img) {

        if (dataSingleton.getInstance().profileAvatar != null) {
            img.setImageBitmap(dataSingleton.getInstance().profileAvatar);
        }

        if(!dataSingleton.getInstance().profileImage.isEmpty()) {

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
     * Stores the URL in hcpImage before the load starts, so the value is kept even if the download
     * fails. The listener callbacks do nothing.
     */
    public void loadImage2(ImageView img,String str) {
            dataSingleton.getInstance().hcpImage = str;
            imageLoader.displayImage(str, img, options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });

    }

    /**
     * Must run after `view` is set and while the fragment is attached, because it reads
     * getActivity and the activity's menu views. It sets up the header, width and visibility, then
     * attaches one click handler per menu entry. Each handler closes the menu when its entry
     * matches `section`; otherwise it calls showFragment with that entry's screen.
     */
    public void baseInit(String currentSectionName, CURRENT_SECTION section) {

        //hamburger menu
        view.findViewById(R.id.head_menu).setVisibility(View.VISIBLE);
        view.findViewById(R.id.head_back).setVisibility(View.GONE);

        navTitleName = view.findViewById(R.id.navTitleName);

        // The cast needs the host activity to be a MainActivity. The menu, content and overlay
        // views are all looked up in that activity, not in this fragment's own view.
        parent = (MainActivity) getActivity();


        menuHolder = parent.findViewById(R.id.menu_holder);
        mainContent = parent.findViewById(R.id.content);
        overLay = parent.findViewById(R.id.overlay);

        Display display = parent.getWindowManager().getDefaultDisplay();
        LinearLayout header_container = parent.findViewById(R.id.header_container);


        // The menu header gets 80% of the display width, truncated to whole pixels. For example,
        // 1079 px gives 863.2, which becomes 863.
        float width = (float) ((float) display.getWidth() * 0.80);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams((int) width, LinearLayout.LayoutParams.WRAP_CONTENT);

        header_container.setLayoutParams(params2);

        // Sets the first visibility of the family and payment entries from the subscription plan.
        // toggleMenuVisibility runs it again before every slide.
        checkFamilyMemberPlan();

        TextView tvAppVer = parent.findViewById(R.id.tvAppVersion);

        // The visible app version is filled into a formatted string resource.
        tvAppVer.setText(getString(R.string.app_version_dynamic, "1.59"));

        // The close button, the overlay, the hamburger button and the back button all run the same
        // steps: ignore the tap while animating, set the flag, then toggle. The animation end
        // listener clears the flag again.
        parent.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (animating)
                    return;

                animating = true;
                toggleMenuVisibility();

            }
        });

        overLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (animating)
                    return;

                animating = true;
                toggleMenuVisibility();
            }
        });

        view.findViewById(R.id.head_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (animating)
                    return;

                animating = true;
                toggleMenuVisibility();

            }
        });

        view.findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (animating)
                    return;

                animating = true;
                toggleMenuVisibility();
            }
        });

        // The dashboard and appointments entries both open AppFragment, and both treat
        // APPOINTMENTS as the section on which they only close the menu.
        parent.findViewById(R.id.dashboard).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (animating)
                            return;

                        animating = true;

                        if (section == CURRENT_SECTION.APPOINTMENTS) {
                            toggleMenuVisibility();
                        } else {

                            // Any currentStatus other than noSubscription, canceled or error
                            // counts as an active subscription here and in the handlers below.
                            if (dataSingleton.getInstance().currentStatus != noSubscription && dataSingleton.getInstance().currentStatus != canceled && dataSingleton.getInstance().currentStatus != error) {
                                showFragment(new AppFragment());
                            } else {
                                try {
                                    if (dataSingleton.getInstance().currentSubcription != null && dataSingleton.getInstance().currentSubcription.getString("stripe_plan").equalsIgnoreCase("family-member")) {
                                        showFragment(new AppFragment());
                                    }else{
                                        showFragment(new AppFragment());
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }


                    }
                }
        );

        parent.findViewById(R.id.appointments).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (animating)
                            return;

                        animating = true;

                        if (section == CURRENT_SECTION.APPOINTMENTS) {

                            toggleMenuVisibility();
                        } else {
                            if (dataSingleton.getInstance().currentStatus != noSubscription && dataSingleton.getInstance().currentStatus != canceled && dataSingleton.getInstance().currentStatus != error) {
                                showFragment(new AppFragment());
                            } else {
                                try {
                                    if (dataSingleton.getInstance().currentSubcription != null && dataSingleton.getInstance().currentSubcription.getString("stripe_plan").equalsIgnoreCase("family-member")) {
                                        showFragment(new AppFragment());
                                    }else{
                                        showFragment(new AppFragment());
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        }

                    }
                }
        );

        // Opens MyChatsFragment, or only closes the menu when the current section is CHAT.
        parent.findViewById(R.id.chats).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (animating)
                            return;

                        animating = true;
                        if (section == CURRENT_SECTION.CHAT) {
                            toggleMenuVisibility();
                        } else {
                            if (dataSingleton.getInstance().currentStatus != noSubscription && dataSingleton.getInstance().currentStatus != canceled && dataSingleton.getInstance().currentStatus != error) {
                                showFragment(new MyChatsFragment());
                            } else {
                                try {
                                    if (dataSingleton.getInstance().currentSubcription != null && dataSingleton.getInstance().currentSubcription.getString("stripe_plan").equalsIgnoreCase("family-member")) {
                                        Log.e("==Family-Member==","================="+"Family-Member==============="+dataSingleton.getInstance().currentSubcription);
                                        showFragment(new MyChatsFragment());
                                    }else{
                                        showFragment(new MyChatsFragment());
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    }
                }
        );

        // The payment entry has no subscription check: it opens PaymentInfoFragment unless the
        // current section is PAYMENT.
        parent.findViewById(R.id.payment).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (animating)
                            return;

                        animating = true;
                        if (section == CURRENT_SECTION.PAYMENT) {
                            toggleMenuVisibility();
                        } else {
                            showFragment(new PaymentInfoFragment());
                        }
                    }
                }
        );

        // Opens MyDoctorsFragment, or only closes the menu when the current section is DOCTORS.
        parent.findViewById(R.id.doctors).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (animating)
                            return;

                        animating = true;
                        if (section == CURRENT_SECTION.DOCTORS) {

                            toggleMenuVisibility();
                        } else {
                            if (dataSingleton.getInstance().currentStatus != noSubscription && dataSingleton.getInstance().currentStatus != canceled && dataSingleton.getInstance().currentStatus != error) {
                                showFragment(new MyDoctorsFragment());
                            } else {
                                try {
                                    if (dataSingleton.getInstance().currentSubcription != null && dataSingleton.getInstance().currentSubcription.getString("stripe_plan").equalsIgnoreCase("family-member")) {
                                        Log.e("==Family-Member==","================="+"Family-Member==============="+dataSingleton.getInstance().currentSubcription);
                                        showFragment(new MyDoctorsFragment());
                                    }else{
                                        showFragment(new MyDoctorsFragment());
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    }
                }
        );

        // Opens PatientVitalsFragment, or only closes the menu when the current section is
        // MYVITALS.
        parent.findViewById(R.id.myvitals).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (animating)
                            return;

                        animating = true;
                        if (section == CURRENT_SECTION.MYVITALS) {

                            toggleMenuVisibility();
                        } else {
                            if (dataSingleton.getInstance().currentStatus != noSubscription && dataSingleton.getInstance().currentStatus != canceled && dataSingleton.getInstance().currentStatus != error) {
                                showFragment(new PatientVitalsFragment());
                            } else {
                                try {
                                    if (dataSingleton.getInstance().currentSubcription != null && dataSingleton.getInstance().currentSubcription.getString("stripe_plan").equalsIgnoreCase("family-member")) {
                                        showFragment(new PatientVitalsFragment());
                                    }else{
                                        showFragment(new PatientVitalsFragment());
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    }
                }
        );


        // Opens MyAccountFragment, or only closes the menu when the current section is ACCOUNT.
        parent.findViewById(R.id.account).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (animating)
                            return;

                        animating = true;
                        if (section == CURRENT_SECTION.ACCOUNT) {
                            toggleMenuVisibility();
                        } else {

                            if (dataSingleton.getInstance().currentStatus != noSubscription && dataSingleton.getInstance().currentStatus != canceled && dataSingleton.getInstance().currentStatus != error) {
                                showFragment(new MyAccountFragment());
                            } else {
                                try {
                                    if (dataSingleton.getInstance().currentSubcription != null && dataSingleton.getInstance().currentSubcription.getString("stripe_plan").equalsIgnoreCase("family-member")) {
                                        showFragment(new MyAccountFragment());
                                    }else{
                                        showFragment(new MyAccountFragment());
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    }
                }
        );

        // Opens AddFamilyMemberFragment, or only closes the menu when the current section is
        // FAMILY. The entry itself is shown or hidden by checkFamilyMemberPlan.
        parent.findViewById(R.id.familyMember).setOnClickListener(view -> {

            if (animating)
                return;

            animating = true;
            if (section == CURRENT_SECTION.FAMILY) {
                toggleMenuVisibility();
            } else {
                if (dataSingleton.getInstance().currentStatus != noSubscription && dataSingleton.getInstance().currentStatus != canceled && dataSingleton.getInstance().currentStatus != error) {
                    showFragment(new AddFamilyMemberFragment());
                } else {
                    try {
                        if (dataSingleton.getInstance().currentSubcription != null && dataSingleton.getInstance().currentSubcription.getString("stripe_plan").equalsIgnoreCase("family-member")) {
                            showFragment(new AddFamilyMemberFragment());
                        } else {
                            showFragment(new AddFamilyMemberFragment());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        });

        // Opens MedicalHistoryDetailsFragment, or only closes the menu when the current section is
        // MEDICALHISTORY.
        parent.findViewById(R.id.medicalHistory).setOnClickListener(view -> {

            if (animating)
                return;

            animating = true;
            if (section == CURRENT_SECTION.MEDICALHISTORY) {
                toggleMenuVisibility();
            } else {

                if (dataSingleton.getInstance().currentStatus != noSubscription && dataSingleton.getInstance().currentStatus != canceled && dataSingleton.getInstance().currentStatus != error) {
                    showFragment(new MedicalHistoryDetailsFragment());

                } else {
                    try {
                        if (dataSingleton.getInstance().currentSubcription != null && dataSingleton.getInstance().currentSubcription.getString("stripe_plan").equalsIgnoreCase("family-member")) {
                            showFragment(new MedicalHistoryDetailsFragment());
                        } else {
                            showFragment(new MedicalHistoryDetailsFragment());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        });

        // Opens CallLogFragment, or only closes the menu when the current section is CALLLOG.
        parent.findViewById(R.id.callLog).setOnClickListener(view -> {

            if (animating)
                return;

            animating = true;
            if (section == CURRENT_SECTION.CALLLOG) {
                toggleMenuVisibility();
            } else {

                if (dataSingleton.getInstance().currentStatus != noSubscription && dataSingleton.getInstance().currentStatus != canceled && dataSingleton.getInstance().currentStatus != error) {
                    showFragment(new CallLogFragment());
                } else {
                    try {
                        if (dataSingleton.getInstance().currentSubcription != null && dataSingleton.getInstance().currentSubcription.getString("stripe_plan").equalsIgnoreCase("family-member")) {
                            showFragment(new CallLogFragment());
                        } else {
                            showFragment(new CallLogFragment());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        });

        // Opens CardAccessFragment, or only closes the menu when the current section is
        // CARD_ACCESS.
        parent.findViewById(R.id.cardAccess).setOnClickListener(view -> {

            if (animating)
                return;

            animating = true;
            if (section == CURRENT_SECTION.CARD_ACCESS) {
                toggleMenuVisibility();
            } else {
                if (dataSingleton.getInstance().currentStatus != noSubscription && dataSingleton.getInstance().currentStatus != canceled && dataSingleton.getInstance().currentStatus != error) {
                    showFragment(new CardAccessFragment());
                } else {
                    try {
                        if (dataSingleton.getInstance().currentSubcription != null && dataSingleton.getInstance().currentSubcription.getString("stripe_plan").equalsIgnoreCase("family-member")) {
                            showFragment(new CardAccessFragment());
                        } else {
                            showFragment(new CardAccessFragment());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        });

        // Like payment, the report entry has no subscription check before it opens
        // ReportIssueListFragment.
        parent.findViewById(R.id.reportIssue).setOnClickListener(view -> {

            if (animating)
                return;

            animating = true;
            if (section == CURRENT_SECTION.REPORT_ISSUE) {
                toggleMenuVisibility();
            } else {
                showFragment(new ReportIssueListFragment());

            }
        });

        // Opens the privacy policy outside the app through GlobalMethods and then closes the menu.
        // The current screen is not replaced, so animating is cleared by the animation's end
        // listener.
        parent.findViewById(R.id.tvPrivacyPolicy).setOnClickListener(view -> {

            if (animating)
                return;

            animating = true;
            if (section == CURRENT_SECTION.PRIVACY_POLICY) {
                toggleMenuVisibility();
            } else {
                GlobalMethods.openWebLink("https://portal.clinic.example/privacy-policy", parent);
                toggleMenuVisibility();

            }
        });

        // Closes the menu and shows the logout dialog at once. The dialog does not wait for the
        // slide to finish.
        parent.findViewById(R.id.tvLogout).setOnClickListener(view -> {
            toggleMenuVisibility();
            logoutPrompt();
        });

        // On the HOSPITAL_PATIENT screen, a patient whose hospital flag is "1" sees only the
        // dashboard among these eleven entries. Card access, privacy and logout are not changed
        // here. If the flag is not "1", visibility is left as it was.
        if(section.equals(CURRENT_SECTION.HOSPITAL_PATIENT)){
            if (dataSingleton.getInstance().currentPatient.getHospital_patient() != null && dataSingleton.getInstance().currentPatient.getHospital_patient().equalsIgnoreCase("1")) {

                parent.findViewById(R.id.dashboard).setVisibility(View.VISIBLE);
                parent.findViewById(R.id.appointments).setVisibility(View.GONE);
                parent.findViewById(R.id.chats).setVisibility(View.GONE);
                parent.findViewById(R.id.doctors).setVisibility(View.GONE);
                parent.findViewById(R.id.myvitals).setVisibility(View.GONE);
                parent.findViewById(R.id.medicalHistory).setVisibility(View.GONE);
                parent.findViewById(R.id.callLog).setVisibility(View.GONE);
                parent.findViewById(R.id.account).setVisibility(View.GONE);
                parent.findViewById(R.id.payment).setVisibility(View.GONE);
                parent.findViewById(R.id.familyMember).setVisibility(View.GONE);
                parent.findViewById(R.id.reportIssue).setVisibility(View.GONE);
            }
        }else{
            // Every other section makes all eleven entries visible. This overrides the family and
            // payment choice that checkFamilyMemberPlan made above, until the next toggle applies
            // it again.
            parent.findViewById(R.id.dashboard).setVisibility(View.VISIBLE);
            parent.findViewById(R.id.appointments).setVisibility(View.VISIBLE);
            parent.findViewById(R.id.chats).setVisibility(View.VISIBLE);
            parent.findViewById(R.id.doctors).setVisibility(View.VISIBLE);
            parent.findViewById(R.id.myvitals).setVisibility(View.VISIBLE);
            parent.findViewById(R.id.medicalHistory).setVisibility(View.VISIBLE);
            parent.findViewById(R.id.callLog).setVisibility(View.VISIBLE);
            parent.findViewById(R.id.account).setVisibility(View.VISIBLE);
            parent.findViewById(R.id.payment).setVisibility(View.VISIBLE);
            parent.findViewById(R.id.familyMember).setVisibility(View.VISIBLE);
            parent.findViewById(R.id.reportIssue).setVisibility(View.VISIBLE);

        }
    }

    /**
     * The family entry is shown only for the plans "family", "insurance" and
     * "sub-specialist-plan", and only when isParentCardAccess is false. Payment is hidden only for
     * "family-member". For example, "insurance" without parent card access shows both entries,
     * while "family-member" hides both.
     */
    private void checkFamilyMemberPlan() {

        try {
            if (dataSingleton.getInstance().currentSubcription != null && (dataSingleton.getInstance().currentSubcription.getString("stripe_plan").equalsIgnoreCase("family") || dataSingleton.getInstance().currentSubcription.getString("stripe_plan").equalsIgnoreCase("insurance") || dataSingleton.getInstance().currentSubcription.getString("stripe_plan").equalsIgnoreCase("sub-specialist-plan"))) {

                if (dataSingleton.getInstance().isParentCardAccess) {

                    parent.findViewById(R.id.familyMember).setVisibility(View.GONE);
                } else {
                    parent.findViewById(R.id.familyMember).setVisibility(View.VISIBLE);
                }

            } else {

                parent.findViewById(R.id.familyMember).setVisibility(View.GONE);
            }

            if (dataSingleton.getInstance().currentSubcription != null && dataSingleton.getInstance().currentSubcription.getString("stripe_plan").equalsIgnoreCase("family-member")) {
                parent.findViewById(R.id.payment).setVisibility(View.GONE);
            } else {
                parent.findViewById(R.id.payment).setVisibility(View.VISIBLE);
            }

            // For a hospital patient, a hidden call log entry signals the hospital layout that
            // baseInit sets, so payment and family are hidden as well. isShown is also false when
            // any ancestor of that entry is not visible.
            if (dataSingleton.getInstance().currentPatient.getHospital_patient() != null && dataSingleton.getInstance().currentPatient.getHospital_patient().equalsIgnoreCase("1")) {
                if(!parent.findViewById(R.id.callLog).isShown()){
                    parent.findViewById(R.id.payment).setVisibility(View.GONE);
                    parent.findViewById(R.id.familyMember).setVisibility(View.GONE);
                }

            }
        } catch (JSONException e) {
            // getString throws when stripe_plan is missing. The exception skips the rest of the
            // checks, so visibility set before the missing read stays in place.
            e.printStackTrace();
        }

    }

    /**
     * Swaps the content fragment at once, without the menu slide and without touching `animating`.
     */
    public void showFragment2(Fragment fragment) {
        parent.replaceFragmentNoBackstack(fragment);
    }

    /**
     * Starts the slide that closes the menu and then, 600 ms later, swaps the content fragment,
     * hides the overlay and clears `animating`. The Handler is tied to the looper of the calling
     * thread, which is the main thread in the click handlers.
     */
    public void showFragment(Fragment fragment) {

        toggleMenuVisibility();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                parent.replaceFragmentNoBackstack(fragment);
                overLay.setVisibility(View.GONE);
                animating = false;
            }
        }, 600);


    }

    /**
     * Turns off the header buttons during a slide, so they cannot queue another toggle. The end
     * listener turns them back on.
     */
    private void setMenuEnabled(boolean enabled) {
        view.findViewById(R.id.head_menu).setEnabled(enabled);
        view.findViewById(R.id.head_back).setEnabled(enabled);
    }

    /**
     * Posted to the looper, so the work runs after the current click finishes. Each run checks the
     * plan again, locks the header, picks the direction from menuVisible, starts the weight
     * animation and then flips menuVisible.
     */
    public void toggleMenuVisibility() {

        new Handler().post(new Runnable() {
            @Override
            public void run() {

                checkFamilyMemberPlan();

                setMenuEnabled(false);

                Animation animation;

                // Closing hides the overlay at once and animates the weight from 8 to 0. Opening
                // shows the overlay first, so taps outside the menu reach its close handler.
                if (menuVisible) {
                    overLay.setVisibility(View.GONE);
                    hideCloseButton();
                    animation = new ExpandAnimation(8.0f, 0.0f);
                } else {
                    overLay.setVisibility(View.VISIBLE);
                    hideMenuIcon();
                    animation = new ExpandAnimation(0.0f, 8.0f);
                }

                animation.setDuration(animationDuration);
                animation.setAnimationListener(new Animation.AnimationListener() {

                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    public void onAnimationEnd(Animation animation) {

                        setMenuEnabled(true);

                        animating = false;

                    }
                });
                // The holder is made visible on every run, including a close. After closing it
                // stays visible, with a weight of 0.
                menuHolder.setVisibility(View.VISIBLE);
                menuHolder.startAnimation(animation);

                // The flag is flipped right after the animation starts, so a later toggle takes
                // the opposite direction even if this slide is still running.
                menuVisible = !menuVisible;

            }
        });

    }

    private void hideCloseButton() {

    }

    private void hideMenuIcon() {

    }

    // Slides the menu by animating the layout weight of the menu holder.
    private class ExpandAnimation extends Animation {
        /**
         * The weight at time 0 and the total change up to time 1. Only the difference is kept, not
         * the end weight.
         */
        private final float mStartWeight;
        private final float mDeltaWeight;

        /**
         * For example, closing uses (8, 0), which gives a start of 8 and a delta of −8.
         */
        public ExpandAnimation(float startWeight, float endWeight) {
            mStartWeight = startWeight;
            mDeltaWeight = endWeight - startWeight;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) menuHolder.getLayoutParams();
            layoutParams.weight = mStartWeight + (mDeltaWeight * interpolatedTime);
            menuHolder.setLayoutParams(layoutParams);
        }

        /**
         * Returning true tells the framework that the view's bounds change during the animation.
         */
        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    /**
     * Loads any URL into the given view with the shared disk-cache options. The listener callbacks
     * do nothing.
     */
    public void loadImageUser(ImageView img, String url) {
        imageLoader.displayImage(url,
                img, options, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {

                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                });
    }

    /**
     * Builds a borderless confirmation dialog from custom_dialog2. No only dismisses it. Yes runs
     * the logout steps shown below.
     */
    public void logoutPrompt() {

        Dialog dialog = new Dialog(parent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog2);

        TextView title = dialog.findViewById(R.id.txt_dia);
        title.setText("ARE YOU SURE YOU WANT TO LOG OUT?");
        Button no = (Button) dialog.findViewById(R.id.btn_no);
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button yes = (Button) dialog.findViewById(R.id.btn_yes);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                // Without a network connection nothing is cleared. The user stays logged in and
                // only sees the no-network dialog.
                if (GlobalMethods.isNetworkAvailable()) {
                    TinyDB tdb = new TinyDB(parent);
                    String firebaseToken = tdb.getString("firebasetoken");
                    if (firebaseToken != null && !firebaseToken.isEmpty()) {
                        // Deregisters the push token only when one is stored. Local user data is
                        // cleared once that request completes.
                        removeFireBaseToken(firebaseToken);
                    } else {
                        clearUserData();
                    }

                    // The swap to onboarding happens at once and does not wait for the server
                    // request started above.
                    parent.replaceFragmentNoBackstack(new OnboardingIntroFragment());

                } else {
                    parent.simpleDialog(getString(R.string.no_network_detected));
                }

            }
        });

        // The dialog window is made full width and wraps its height. The attributes are applied
        // after show, when the window has been created.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.show();
        dialog.setCancelable(true);
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Sends a DELETE to push/deregister-device with the token, the platform name and the app
     * version. Both the success and the failure callback clear local user data, so logout finishes
     * locally either way.
     */
    public void removeFireBaseToken(final String registration_token) {
        RequestParams params = new RequestParams();
        params.put("registration_token", registration_token);
        params.put("device", "android");
        params.put("version", dataSingleton.getInstance().getAppVersion());

        ARHTTPClient.delete("push/deregister-device", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                // Writes the synced flag through the app-wide TinyDB, built from Global rather
                // than from this fragment's activity.
                new TinyDB(Global.getInstance()).putBoolean("firebasetokensynced", false);

                Log.w("===firebase===","=========token removed:=========="+ response);
                GlobalMethods.GlobalLogs("===logout===","=========logout==========");
                clearUserData();
                // After the data is cleared, the live connection is closed, the banner status is
                // reset to None, listeners are told of the change, and the cached appointments are
                // replaced with an empty array. The back stack is then popped to its root.
                dataSingleton.getInstance().disconnectAbly();
                dataSingleton.getInstance().currentBannerStatus = BannerStatus.None;
                dataSingleton.getInstance().connectionUpdated();
                dataSingleton.getInstance().appointments = new JSONArray();
                parent.popToRoot();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                Log.e("===firebase===","===firebase token remove error====="+ throwable.getMessage());
                clearUserData();

                // By now logoutPrompt has already replaced this fragment, and getString throws if
                // the fragment is no longer attached. The catch keeps that from crashing the
                // callback.
                try {
                    parent.simpleDialog(getString(R.string.plz_try_again));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Ends with removeAll, so every key in the TinyDB store for this activity is removed,
     * including the push token that logoutPrompt reads.
     */
    private void clearUserData() {
        TinyDB tinyDb = new TinyDB(parent);

        tinyDb.putString("token", "");
        tinyDb.putLong("googlefit", 0L);
        tinyDb.putBoolean("logged_in", false);
        tinyDb.removeAll();
    }
}
