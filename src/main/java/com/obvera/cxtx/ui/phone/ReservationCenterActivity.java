/*
 * Lets a signed-in user book an appointment by choosing an appointment type, giving a contact
 * mobile number and optional extra text, and submitting. On creation it fetches the type list on a
 * background thread. It also opens LoginActivity when there is no current user, and closes itself
 * if that login does not return RESULT_OK. Worker threads share mBussinessList and
 * mCurAppointmentType with the main thread and report through mHandler, which does every toast,
 * dialog and view change. Once the list loads, its first type is preselected; a successful submit
 * toasts and finishes.
 */
package com.obvera.cxtx.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvera.cxtx.R;
import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.CXTXServer;
import com.obvera.cxtx.unit.AppointmentType;
import com.obvera.cxtx.unit.SucceedResponse;
import com.obvera.cxtx.unit.UserInfo;
import com.obvera.cxtx.util.Config;
import com.obvera.cxtx.widget.MyProgressDialog;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

/**
 * 预约业务中心
 */
public class ReservationCenterActivity extends Activity implements View.OnClickListener {

    private LinearLayout mChooseBusinessLayout;
    private TextView mBusinessShowView;
    private EditText mContactMethod;
    private EditText mOtherInfo;
    private Button mConfirmBtn;

    /**
     * Created lazily on the first submit. It is hidden, not dismissed, after each upload so it can
     * be reused, and it is dismissed in onDestroy.
     */
    private MyProgressDialog mUploadAppointDialog;

    private static final int MSG_GET_BUSSINESS_SUCCESS = 321;
    private static final int MSG_SHOW_UPLOAD_APPOINT_DIALOG = 322;
    private static final int MSG_HIDE_UPLOAD_APPOINT_DIALOG = 323;
    private static final int MSG_UPLOAD_APPOINT_SUCCESS = 324;
    private static final int MSG_UPLOAD_APPOINT_FAILED = 325;

    private static final int REQUEST_CODE_LOGIN = 331;

    /**
     * Filled by the worker thread in getBusinessTyes. It stays null if loading fails, and then
     * chooseAppointment does nothing.
     */
    private List<AppointmentType> mBussinessList;
    /**
     * Type sent with the appointment. It is null until the list loads or the user picks one, and
     * submit is skipped while it is null.
     */
    private AppointmentType mCurAppointmentType;

    /**
     * Refreshed in verifyLogin and in each onResume, so a login completed in LoginActivity is seen
     * when this screen comes back.
     */
    private UserInfo mUserInfo;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_BUSSINESS_SUCCESS:
                    // Preselects the first entry so a submit works even if the user never opens
                    // the chooser.
                    if (mBusinessShowView != null && mBussinessList != null && mBussinessList.size() > 0) {
                        mCurAppointmentType = mBussinessList.get(0);
                        mBusinessShowView.setText(mCurAppointmentType.name);
                    }
                    break;
                case MSG_SHOW_UPLOAD_APPOINT_DIALOG:
                    if (null == mUploadAppointDialog) {
                        mUploadAppointDialog = new MyProgressDialog(ReservationCenterActivity.this);
                        mUploadAppointDialog.setMessage(getString(R.string.uploading_appoint));
                    }
                    mUploadAppointDialog.show();
                    break;
                case MSG_HIDE_UPLOAD_APPOINT_DIALOG:
                    if (mUploadAppointDialog != null) {
                        mUploadAppointDialog.hide();
                    }
                    break;
                case MSG_UPLOAD_APPOINT_SUCCESS:
                    Toast.makeText(getApplicationContext(),
                                   getString(R.string.submit_reserve_successful),
                                   Toast.LENGTH_LONG).show();
                    finish();
                    break;
                // Used for both list-loading and submit failures; msg.obj holds the exception
                // message.
                case MSG_UPLOAD_APPOINT_FAILED:
                    String error = (String)msg.obj;
                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservation_center);

        mChooseBusinessLayout = (LinearLayout) findViewById(R.id.input_layout);
        mChooseBusinessLayout.setOnClickListener(this);

        mBusinessShowView = (TextView) findViewById(R.id.business);

        mContactMethod = (EditText) findViewById(R.id.contact_method);
        mOtherInfo = (EditText) findViewById(R.id.contact_info);

        mConfirmBtn = (Button) findViewById(R.id.confirm_recorder);
        mConfirmBtn.setOnClickListener(this);

        // back btn
        ((Button) findViewById(R.id.back_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Both start in onCreate: the list request runs in the background while verifyLogin may
        // already open the login screen.
        getBusinessTyes();

        verifyLogin();

    }


    @Override
    protected void onResume() {
        // Runs on every resume, including the return from LoginActivity. When the user has a
        // stored mobile, the contact field is set to it and any text already typed there is
        // replaced.
        mUserInfo = CXTXServer.getInstance().getCurrentUser();
        if (mUserInfo != null && mContactMethod != null &&
        mUserInfo.basic_info != null && mUserInfo.basic_info.mobile != null && !mUserInfo.basic_info.mobile.equals("")) {
            mContactMethod.setText(mUserInfo.basic_info.mobile);
        }
        super.onResume();
    }


    @Override
    protected void onDestroy() {
        if (mUploadAppointDialog != null) {
            mUploadAppointDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.input_layout:
                chooseAppointment();
                break;
            case R.id.confirm_recorder:
                // Checks that the mobile is non-empty, then Config.isPhoneNumber; only after both
                // pass is the extra text read.
                String mobile = mContactMethod.getText().toString().trim();
                if (mobile.equals("")) {
                    Toast.makeText(getApplicationContext(), getString(R.string.contact_method_empty), Toast.LENGTH_LONG).show();
                } else if (!Config.isPhoneNumber(mobile)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.pls_input_right_mobile_number),
                                                            Toast.LENGTH_LONG).show();
                } else {
                    String autoInfo = mOtherInfo.getText().toString().trim();
                    // With no type or no user, the tap does nothing and shows no message.
                    if (mCurAppointmentType != null && mUserInfo != null) {
                        mHandler.sendEmptyMessage(MSG_SHOW_UPLOAD_APPOINT_DIALOG);
                        submitAppointment(mobile, autoInfo);
                    }
                }
                break;
        }
    }


    private void chooseAppointment() {
        if(mBussinessList != null && mBussinessList.size() > 0) {
            // Example: with three loaded types the dialog lists their names in list order. Tapping
            // index 2 makes the third type current and shows its name.
            String[] typeNames = new String[mBussinessList.size()];
            for(int i = 0;i < mBussinessList.size();i++) {
                 typeNames[i] = mBussinessList.get(i).name;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.reservation_business_choose);
            builder.setItems(typeNames, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    mCurAppointmentType = mBussinessList.get(which);
                    mBusinessShowView.setText(mCurAppointmentType.name);
                }
            });
            // The empty listener only lets the dialog close, so the current type is kept.
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
        }
    }


    /**
     * Only checks whether there is a current user; onActivityResult handles the outcome of the
     * login screen.
     */
    private void verifyLogin() {
        mUserInfo = CXTXServer.getInstance().getCurrentUser();
        if (mUserInfo == null) {
            Intent login = new Intent(this, LoginActivity.class);
            startActivityForResult(login, REQUEST_CODE_LOGIN);
        }
    }

    /**
     * Each of the three caught exception kinds becomes a failure message. On success the list is
     * left in mBussinessList for the handler to read.
     */
    private void getBusinessTyes() {
        new Thread() {
            @Override
            public void run() {
                String errorMsg = null;
                try {
                    mBussinessList = CXTXServer.getInstance().getAppointTypeList();
                } catch (IOException e) {
                    e.printStackTrace();
                    // errorMsg stays null when the exception has no message, so the handler then
                    // takes the success branch with whatever mBussinessList already holds.
                    errorMsg = e.getMessage();
                } catch (CXTXNetException e) {
                    errorMsg = e.getMessage();
                    e.printStackTrace();
                } catch (JSONException e) {
                    errorMsg = e.getMessage();
                    e.printStackTrace();
                }
                // A failure is shown to the user; the screen keeps "no type selected".
                if (errorMsg == null) {
                    mHandler.sendEmptyMessage(MSG_GET_BUSSINESS_SUCCESS);
                } else {
                    mHandler.obtainMessage(MSG_UPLOAD_APPOINT_FAILED, errorMsg).sendToTarget();
                }
            }
        }.start();
    }

    private void submitAppointment(final String mobile,final String autoInfo) {
        new Thread() {
            @Override
            public void run() {
                String errorMsg = null;
                SucceedResponse res = null;
                try {
                    // Reads mCurAppointmentType and mUserInfo when the thread runs; onClick
                    // checked that both were non-null just before starting it.
                    res = CXTXServer.getInstance().submitAppointment(mCurAppointmentType.type,
                            mobile,
                            autoInfo, mUserInfo.basic_info.uid);
                    // When the dialog reports cancellation, the thread returns without posting
                    // anything, so neither the hide message nor a result toast follows.
                    if (mUploadAppointDialog != null && mUploadAppointDialog.isCancelled()) {
                        // has been cancelled by user
                        return;
                    }
                } catch (IOException e) {
                    errorMsg = e.getMessage();
                    e.printStackTrace();
                } catch (CXTXNetException e) {
                    errorMsg = e.getMessage();
                    e.printStackTrace();
                } catch (JSONException e) {
                    errorMsg = e.getMessage();
                    e.printStackTrace();
                }

                // The hide message is posted before the outcome, so the dialog closes first in
                // both cases.
                mHandler.sendEmptyMessage(MSG_HIDE_UPLOAD_APPOINT_DIALOG);
                if (errorMsg == null) {
                    // With errorMsg and res both null, for example after an exception that has no
                    // message, no result message is posted.
                    if (res != null) {
                        mHandler.sendEmptyMessage(MSG_UPLOAD_APPOINT_SUCCESS);
                    }
                } else {
                    Message msg = mHandler.obtainMessage(MSG_UPLOAD_APPOINT_FAILED, errorMsg);
                    msg.sendToTarget();
                }
            }
        }.start();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Closes this screen when the login screen returns anything but RESULT_OK, since a submit
        // needs mUserInfo.
        if (requestCode == REQUEST_CODE_LOGIN && resultCode != Activity.RESULT_OK) {
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
