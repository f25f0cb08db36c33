/*
 * Dialog for editing the logged-in user's name, description, location and website. onAttach reads
 * the current values from the account's preferences and onCreateView puts them into the fields.
 * Save starts EditProfileTask only when some field differs from the loaded value. A returned user
 * is written to the preferences and to the account row in the database, a toast is shown, the
 * dialog closes and a local success broadcast goes out; a failure shows a red toast and closes the
 * dialog.
 */
package com.selsatia.giza;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import com.selsatia.giza.db.TwitterDbHelper;
import com.selsatia.giza.tasks.UserTask;
import com.selsatia.giza.tools.GizaHelper;
import com.selsatia.giza.twitter.TwitterRest;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

public class EditUserFragment extends DialogFragment implements View.OnClickListener {
    public static final String BROADCAST_USER_EDIT_SUCCESS = "com.selsatia.giza.broadcast.user.edit.success";

    private EditText mNameEdit;
    private EditText mDescriptionEdit;
    private EditText mLocationEdit;
    private EditText mWebsiteEdit;
    private String mName;
    private String mDescription;
    private String mLocation;
    private String mWebsite;
    private SharedPreferences mSharedPref;
    private View mProgress;
    private View mSave;
    private View mCancel;
    /**
     * Kept so onStop can cancel a request still in flight.
     */
    private AsyncTask mEditProfileTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_edit_user, container, false);
        mProgress = v.findViewById(R.id.progress);
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        initEditor(v);
        initButton(v);
        return v;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only a running task is cancelled; a finished task is left as is.
        if (mEditProfileTask != null && mEditProfileTask.getStatus() == AsyncTask.Status.RUNNING) {
            mEditProfileTask.cancel(true);
            mEditProfileTask = null;
        }
    }

    private void initButton(View v) {
        mCancel = v.findViewById(R.id.user_editor_cancel);
        mCancel.setOnClickListener(this);
        mSave = v.findViewById(R.id.user_editor_save);
        mSave.setOnClickListener(this);
    }

    private void initEditor(View v) {
        mNameEdit = (EditText) v.findViewById(R.id.user_name_editor);
        mDescriptionEdit = (EditText) v.findViewById(R.id.user_description_editor);
        mLocationEdit = (EditText) v.findViewById(R.id.user_location_editor);
        mWebsiteEdit = (EditText) v.findViewById(R.id.user_website_editor);
        mNameEdit.setText(mName);
        mDescriptionEdit.setText(mDescription);
        mLocationEdit.setText(mLocation);
        mWebsiteEdit.setText(mWebsite);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The file is "main_activity" plus the login token; the website value comes from the
        // "real_website" key.
        mSharedPref = activity.getSharedPreferences("main_activity" + TwitterRest
                .getLoginUserToken(activity), Context.MODE_PRIVATE);
        mName = mSharedPref.getString("name", "");
        mDescription = mSharedPref.getString("description", "");
        mLocation = mSharedPref.getString("location", "");
        mWebsite = mSharedPref.getString("real_website", "");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mSave.setOnClickListener(null);
        mCancel.setOnClickListener(null);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.user_editor_cancel) {
            dismiss();
        } else {
            // With no edits, Save does nothing: no request is sent and the dialog stays open.
            if (hasChange()) {
                mEditProfileTask = new EditProfileTask().execute();
            }
        }
    }

    /**
     * Compares each field with its loaded value and copies any differing text into that value, so
     * the task sends the edits; changing only the location updates mLocation and returns true,
     * while the other three are sent as loaded.
     */
    private boolean hasChange() {
        boolean result = false;
        if (!mNameEdit.getText().toString().equals(mName)) {
            mName = mNameEdit.getText().toString();
            result = true;
        }
        if (!mDescriptionEdit.getText().toString().equals(mDescription)) {
            mDescription = mDescriptionEdit.getText().toString();
            result = true;
        }
        if (!mLocationEdit.getText().toString().equals(mLocation)) {
            mLocation = mLocationEdit.getText().toString();
            result = true;
        }
        if (!mWebsiteEdit.getText().toString().equals(mWebsite)) {
            mWebsite = mWebsiteEdit.getText().toString();
            result = true;
        }
        return result;
    }

    private class EditProfileTask extends AsyncTask<Void, Void, User> {
        @Override
        protected void onPreExecute() {
            mProgress.setVisibility(View.VISIBLE);
            // Both buttons stay disabled for the rest of the request; the dialog is dismissed when
            // it ends.
            mSave.setClickable(false);
            mCancel.setClickable(false);
        }

        @Override
        protected User doInBackground(Void... params) {
            Twitter twitter = TwitterRest.getInstance(getActivity());
            User ret;
            try {
                // updateProfile takes name, URL, location and description in that order.
                ret = twitter.updateProfile(mName, mWebsite, mLocation, mDescription);
            } catch (TwitterException te) {
                // Cancelling sends a null result to onCancelled, which shows the failure toast,
                // instead of to onPostExecute.
                cancel(true);
                ret = null;
            }
            return ret;
        }

        @Override
        protected void onPostExecute(User user) {
            // The fragment may be detached by the time the result arrives, and getActivity is used
            // below.
            if (isAdded()) {
                if (user != null) {
                    UserTask.saveUserProfile(user, mSharedPref);
                    ContentValues cv = TwitterDbHelper.mapAccountUser(user);
                    // The account row whose _id equals the login token receives the new values.
                    GizaHelper.getDbInstance(getActivity()).update("account", cv, "_id =?", new
                            String[]{TwitterRest.getLoginUserToken(getActivity())});
                    GizaHelper.makeToast(R.string.toast_edit_profile_success, getActivity(), R.color.text_green);
                }
                dismissAllowingStateLoss();
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent
                        (BROADCAST_USER_EDIT_SUCCESS));
            }
        }

        @Override
        protected void onCancelled(User user) {
            // onStop cancels the task even when the update has gone through: then its result is
            // kept as on success. The state may be saved by then, so the dialog is dismissed
            // allowing state loss.
            if (user != null) {
                onPostExecute(user);
            } else if (isAdded()) {
                // A null result means the request failed, or was cancelled before any user came
                // back.
                GizaHelper.makeToast(R.string.toast_edit_profile_failed, getActivity(), android.R.color.holo_red_light);
                dismissAllowingStateLoss();
            }
        }
    }
}
