/*
 * Edits a user's profile (nick, sex, email, birthday and hobbies), prefilling the form from a
 * serialized BasicInfo extra, validating it and sending it to the server on a background thread.
 * Hobby choices live in mSelectedHobby, and every change redraws the chip rows through showHobby.
 * The hobby dialog takes its checked state from mSelectedHobby through getSelectedHobbyItem, and
 * keeps a copy in mBackSelectedHobby so Cancel can restore it. do_update checks the fields, posts
 * MSG_BEGIN_UPDATE and starts update, whose worker thread reports back through mHandler; on
 * success the activity returns RESULT_OK with the uid.
 */
package com.obvera.cxtx.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.obvera.cxtx.R;
import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.CXTXServer;
import com.obvera.cxtx.unit.BasicInfo;
import com.obvera.cxtx.unit.SucceedResponse;
import com.obvera.cxtx.util.Config;
import com.obvera.cxtx.widget.MyProgressDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;

/**
 * Acts as its own click, sex-radio and date-set listener, so each callback is told apart by view
 * id or checked id.
 */
public class EditBasicInfoActivity extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, DatePickerDialog.OnDateSetListener{
	private static final String TAG = "EditBasicInfoActivity";
	
	private Button mBackBtn;
	private EditText mNick;
	private RadioGroup mSexGroup;
	private EditText mEmail;
	private LinearLayout mBirthCon;
	private Button mConfirmBtn;
	private LinearLayout mHobbyTotalCon,mHobbyDetailCon;
	private ImageView mHobbyAdd;
	
	//生日
	private TextView mBirthData;
	
	//信息
	private int mSex = 1;
	/**
	 * Current hobby selection in display order. The chip rows, the dialog's checked flags and the
	 * comma-joined string sent to the server are all built from it.
	 */
	private List<String> mSelectedHobby = new ArrayList<String>();
	
	/**
	 * Parallel to hobbys by index: true where that option is in mSelectedHobby. It is handed to
	 * the dialog as its initial checked state.
	 */
	private boolean[] mHobbysValue;
	private String[] hobbys;
	
	/**
	 * Profile from the "basic_info" extra; when it is null the form starts empty.
	 */
	private BasicInfo mBasicInfo;
	private String mUid;
	private Context mContext;
	
	//Main handler message
	private static final int MSG_BEGIN_UPDATE = 13;
	/**
	 * MSG_END_UPDATE carries a SucceedResponse in obj, and MSG_OCCUR_EXCEPTION carries an error
	 * string.
	 */
	private static final int MSG_END_UPDATE = 14;
	private static final int MSG_OCCUR_EXCEPTION = 15;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_editbasicinfo);
		
		// Application context, used in showHobby to build chip and divider views.
		mContext = getApplicationContext();
		mBasicInfo = (BasicInfo) getIntent().getSerializableExtra("basic_info");
		
		initView();
	}
	
	public void initView() {
		hobbys = getResources().getStringArray(R.array.array_hobbys);
		// Sized from the same string array the dialog lists, so dialog indices and hobbys indices
		// match.
		mHobbysValue = new boolean[hobbys.length];
		mUid = getIntent().getStringExtra("uid");
		
		mBackBtn = (Button)findViewById(R.id.edit_basic_back);
		mBackBtn.setOnClickListener(this);
		
		mHobbyTotalCon = (LinearLayout)findViewById(R.id.edit_basic_hobby_total_con);
		
		mBirthData = (TextView)findViewById(R.id.edit_basic_id_birth_data);
		
		mNick = (EditText)findViewById(R.id.edit_basic_nick_et);
		
		mEmail = (EditText)findViewById(R.id.edit_basic_email_et);
		
		mBirthCon = (LinearLayout)findViewById(R.id.edit_basic_id_birth);
		mBirthCon.setOnClickListener(this);
		
		mSexGroup = (RadioGroup)findViewById(R.id.edit_sex_radioGroup);
		mSexGroup.setOnCheckedChangeListener(this);
		
		mConfirmBtn = (Button)findViewById(R.id.edit_basic_confirm_btn);
		mConfirmBtn.setOnClickListener(this);
		
		mHobbyCon = (LinearLayout)findViewById(R.id.edit_basic_hobby_total_con);
		mHobbyAdd = (ImageView)findViewById(R.id.edit_basic_hobby_add);
		mHobbyAdd.setOnClickListener(this);
		
		if (mBasicInfo != null) {
			mNick.setText(mBasicInfo.nick);
			// Sex 1 checks the male button and any other value checks female; check() fires
			// onCheckedChanged, which sets mSex to match.
			if (mBasicInfo.sex == 1) {
				mSexGroup.check(R.id.edit_sex_male);
			} else {
				mSexGroup.check(R.id.edit_sex_female);
			}
			mEmail.setText(mBasicInfo.email);
			mBirthData.setText(mBasicInfo.birthday);
			
			// Stored hobbies are comma-separated; e.g. "Reading,,Music" splits into three parts
			// and the empty middle part is skipped.
			String hobbyArray[] = mBasicInfo.hobby.split(",");
			if (hobbyArray != null) {
				mSelectedHobby.clear();
				for (int i = 0; i < hobbyArray.length; i++) {
					if (!hobbyArray[i].equals("")) {
						mSelectedHobby.add(hobbyArray[i]);
						showHobby();
					}
				}
			}
		}
	}

	private void showHobby() {
		// Clears all rows before redrawing so chips are not duplicated; numbering starts at 1
		// because showHobby(int, String) groups chips by item % 3.
		mHobbyTotalCon.removeAllViews();
        if (mSelectedHobby.size() != 0) {  
            for(int i = 0; i < mSelectedHobby.size(); i++) {
            	showHobby(i + 1, mSelectedHobby.get(i));
            }
        }   
	}

	private void getSelectedHobbyItem() {
        // Resets every flag first, so options dropped since the last dialog show as unchecked.
        for(int k = 0; k < mHobbysValue.length; k++) {  
        	mHobbysValue[k] = false;
        }
		
        if (mSelectedHobby.size() != 0) {  
        	if (hobbys != null) {
	            for(int i = 0; i < mSelectedHobby.size(); i++) {
	            	for(int j = 0; j < hobbys.length; j++) {
	            		// Options already marked are skipped. A hobby not found in hobbys sets no
	            		// flag, and a duplicate entry marks its option only once.
	            		if (!mHobbysValue[j]) {
		            		if (mSelectedHobby.get(i).equals(hobbys[j])) {
		            			mHobbysValue[j] = true;
		            			break;
		            		} else {
		            			mHobbysValue[j] = false;
		            		}
	            		}
		            }
	            }
        	}
        }   
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.edit_basic_id_birth:
			showDialog();
			break;
		case R.id.edit_basic_hobby_add:
			showHobbyDialog();
			break;
		case R.id.edit_basic_back:
			finish();
			break;
		case R.id.edit_basic_confirm_btn:
			do_update();
			break;
		}
	}
	
    /**
     * Long-press handler bound to one chip's text; confirming the prompt passes that text to
     * removeHobby, which removes matching entries and redraws.
     */
    public class HobbyLongListener implements View.OnLongClickListener{
        private String hobby;
        public HobbyLongListener(String hobby) {
        	this.hobby = hobby;
		}

		@Override
		public boolean onLongClick(View v) {
			AlertDialog.Builder build = new AlertDialog.Builder(EditBasicInfoActivity.this);
            build.setMessage("删除？")
		          .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						removeHobby(hobby);
					}
				});
	        build.show();
	        
			// Returning false reports the long click as not consumed.
			return false;
		}
    }

    /**
     * Matches by string equality and redraws the rows after a removal.
     */
    private void removeHobby(String hobby) {
    	for(int i = 0; i < mSelectedHobby.size(); i++) {
    		if (mSelectedHobby.get(i).equals(hobby)) {
    			mSelectedHobby.remove(i);
    			showHobby();
    		}
    	}
	}

	private void showHobbyDialog() {
		// Checkbox taps change mSelectedHobby at once, so a copy is taken before the dialog opens
		// for Cancel to restore.
		mBackSelectedHobby.clear();
		mBackSelectedHobby.addAll(mSelectedHobby);
		
		// Refreshes mHobbysValue before the builder uses it as the initial checked array.
		getSelectedHobbyItem();
		
		new AlertDialog.Builder(this)    
        .setTitle(getString(R.string.edit_basicinfo_choose_hobby))    
        .setMultiChoiceItems(R.array.array_hobbys, 
        		mHobbysValue, 
                new DialogInterface.OnMultiChoiceClickListener() {    
             @Override    
             public void onClick(DialogInterface dialog, int which, boolean isChecked) {    
                 if (isChecked) {    
                	 // which indexes both the dialog items and hobbys, since both come from
                	 // array_hobbys; a newly checked hobby is appended at the end.
                	 mSelectedHobby.add(hobbys[which]);
                	 showHobby();
                 } else {    
                    removeHobby(hobbys[which]);
                } 
             }    
        }).    
         setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {    
             // Confirm only closes the dialog; the taps have already changed the selection.
             @Override    
            public void onClick(DialogInterface dialog, int which) { 
             }    
         }).    
         setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {    
             @Override    
                public void onClick(DialogInterface dialog, int which) {    
                	 // Restores the copy taken when the dialog opened, undoing every tap made in
                	 // it.
                	 mSelectedHobby.clear();
                	 mSelectedHobby.addAll(mBackSelectedHobby);
                	 showHobby();
                }    
         }).  
         show(); 
	}

	private LinearLayout mHobbyCon;
	
	/**
	 * Groups chips three per row by item % 3. Item 1 starts a new horizontal row in
	 * mHobbyDetailCon and adds it to mHobbyTotalCon, and items 2 and 3 append to that row; e.g.
	 * five hobbies give rows [1,2,3] and [4,5]. The first two chips of a row are followed by a
	 * divider image, the third is not, and each position gets its own color and background.
	 */
	private void showHobby(int item, String hobby) {
		TextView hobbyView = new TextView(mContext);
		hobbyView.setText(hobby);
		hobbyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.hobby_text));
		hobbyView.setGravity(Gravity.CENTER);
		hobbyView.setPadding(10, 0, 10, 0);
		ImageView spaceView = new ImageView(mContext);
		spaceView.setImageResource(R.drawable.hobby_divider);
		
		// Item must start at 1, so that case 1 creates mHobbyDetailCon before cases 2 and 0 add to
		// it.
		switch(item % 3) {
		case 0:
			hobbyView.setTextColor(mContext.getResources().getColor(R.color.hobby_color_3));
			hobbyView.setBackgroundResource(R.drawable.hobby_add_3);
			mHobbyDetailCon.addView(hobbyView);
			break;
		case 1:
			LinearLayout.LayoutParams linearParams =  new LinearLayout.LayoutParams(
			          LinearLayout.LayoutParams.WRAP_CONTENT, 
			          LinearLayout.LayoutParams.WRAP_CONTENT);
			mHobbyDetailCon = new LinearLayout(mContext);
			mHobbyDetailCon.setLayoutParams(linearParams);
			mHobbyDetailCon.setOrientation(LinearLayout.HORIZONTAL);
			mHobbyDetailCon.setPadding(0, 10, 10, 0);
			mHobbyDetailCon.setWeightSum(1);
			hobbyView.setBackgroundResource(R.drawable.hobby_add_1);
			hobbyView.setTextColor(mContext.getResources().getColor(R.color.hobby_color_1));
			mHobbyDetailCon.addView(hobbyView);
			mHobbyDetailCon.addView(spaceView);
			mHobbyTotalCon.addView(mHobbyDetailCon);
			break;
		case 2:
			hobbyView.setBackgroundResource(R.drawable.hobby_add_2);
			hobbyView.setTextColor(mContext.getResources().getColor(R.color.hobby_color_2));
			mHobbyDetailCon.addView(hobbyView);
			mHobbyDetailCon.addView(spaceView);
			break;
		}
		if (hobbyView != null) {
			hobbyView.setOnLongClickListener(new HobbyLongListener(hobby));
		}
	}

	void showDialog() {
		// The dialog opens on today's date, not on the birthday already shown.
		Calendar c = Calendar.getInstance();
	    Dialog d = new DatePickerDialog(this, this,
	                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	    setDateRange((DatePickerDialog)d);
	    
	    d.show();
	}
	
    private void setDateRange(DatePickerDialog dialog) {
    	if (dialog == null) {
    		return;
    	}
        Time minTime = new Time();
        Time maxTime = new Time();
        // Time.set takes second, minute, hour, day, 0-based month and year, so these are 1 Jan
        // 1970 00:00:00 and 31 Dec 2037 23:59:59.
        minTime.set(0, 0, 0, 1, 0, 1970);
        maxTime.set(59, 59, 23, 31, 11, 2037);
        // The computed range is not applied to the dialog
        long maxDate = maxTime.toMillis(false) + 999L;
        long minDate = minTime.toMillis(false);
    }
    
	public void do_update() {
		hideSoftKeyboard();
		
		int sex = mSex;
		String nick = mNick.getText().toString().trim();
    	// Checks run in order: nick, email present, email format, birthday, hobbies. The first
    	// failure shows a toast and returns before any network call; trim makes a whitespace-only
    	// value count as empty.
    	if (nick == null || nick.equals("")) {
    		Toast.makeText(EditBasicInfoActivity.this, R.string.edit_basicinfo_null_nick, Toast.LENGTH_LONG).show();
    		return;
    	}
    	
    	String email = mEmail.getText().toString().trim();
    	if (email == null || email.equals("")) {
    		Toast.makeText(EditBasicInfoActivity.this, R.string.edit_basicinfo_null_email, Toast.LENGTH_LONG).show();
    		return;
    	}
    	if (!Config.isEmailAddress(email)) {
    		Toast.makeText(EditBasicInfoActivity.this, R.string.edit_basicinfo_error_email, Toast.LENGTH_LONG).show();
    		return;
    	}
    	
    	// The birthday text comes either from the prefilled profile or from onDateSet.
    	String birth = mBirthData.getText().toString().trim();
    	if (birth == null || birth.equals("")) {
    		Toast.makeText(EditBasicInfoActivity.this, R.string.edit_basicinfo_null_birthday, Toast.LENGTH_LONG).show();
    		return;
    	}
    	
    	String hobby = getHobbyString();
    	if (hobby == null || hobby.equals("")) {
    		Toast.makeText(EditBasicInfoActivity.this, R.string.edit_basicinfo_null_hobby, Toast.LENGTH_LONG).show();
    		return;
    	}

		// Posted before the thread starts. Both messages go through the same main-thread handler
		// queue, so the progress dialog shows before any result is handled.
		mHandler.sendEmptyMessage(MSG_BEGIN_UPDATE);
		update(mUid, nick, sex, email, birth, hobby);
	}

	private String getHobbyString() {
		// Joins entries in list order with commas and drops the last comma; e.g. [Reading, Music]
		// gives "Reading,Music", and an empty list gives an empty string.
		String hobbyString = "";
		 for(int i = 0; i < mSelectedHobby.size(); i++) {
			 hobbyString += (mSelectedHobby.get(i) + ",");
		 }
		 if (!hobbyString.equals("")) {
			 hobbyString = hobbyString.substring(0, hobbyString.length() - 1);
		 }
		 
		return hobbyString;
	}
	
	public void update(final String uid, final String nick, final int sex, final String email, final String birthday, final String hobby) {
		// The server call runs on a worker thread; results reach the UI thread only through
		// mHandler, since views may be touched only there.
		new Thread() {
            public void run() {
            	SucceedResponse res = null;
            	String errorMsg = null;
				try {
					res = CXTXServer.getInstance().updateBasicInfoById(uid, nick, sex, email, birthday,hobby);
					
					// When mProgressDialog reports isCancelled, the thread returns without posting
					// any message, so the response is discarded.
					if (mProgressDialog != null && mProgressDialog.isCancelled()) {
						return;
					}
				} catch (IOException e) {
					e.printStackTrace();
					// Each caught type yields the exception's message, or a fixed fallback text
					// when the message is null.
					errorMsg = e.getMessage() != null ? e.getMessage() : "服务器连接失败！";
				} catch (CXTXNetException e) {
					e.printStackTrace();
					errorMsg = e.getMessage() != null ? e.getMessage() : "服务器连接失败！";
				} catch (JSONException e) {
					e.printStackTrace();
					errorMsg = e.getMessage() != null ? e.getMessage() : "服务器连接失败！";
				}
            	// A caught exception is reported as MSG_OCCUR_EXCEPTION. Otherwise
            	// the response is posted as MSG_END_UPDATE.
            	if (errorMsg != null) {
					Message msg = mHandler.obtainMessage(MSG_OCCUR_EXCEPTION);
					msg.obj = errorMsg;
					mHandler.sendMessage(msg);
            	} else {
					Message msg = mHandler.obtainMessage(MSG_END_UPDATE);
					msg.obj = res;
					mHandler.sendMessage(msg);
            	}
            }
		}.start();
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Male is 1 and female 0, the same values initView reads from BasicInfo.sex.
		if (checkedId == R.id.edit_sex_male) {
			mSex = 1;
		} else if (checkedId == R.id.edit_sex_female) {
			mSex = 0;
		}
	}
	
	@Override
	public void onDateSet(DatePicker arg0, int year, int month, int day) {
		// DatePicker months are 0-based, hence month + 1; e.g. 1990, 4, 9 fills the format with
		// "1990", "5" and "9".
		mBirthData.setText(String.format(getResources().getString(R.string.edit_basic_birth_data), 
				String.valueOf(year), String.valueOf(month + 1), String.valueOf(day)));
	}

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs on the
	 * UI thread.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what) {
			case MSG_BEGIN_UPDATE:
		    	// The dialog is created on first use and reused by later attempts.
		    	if (mProgressDialog == null) {
			    	mProgressDialog = new MyProgressDialog(EditBasicInfoActivity.this);
			    	mProgressDialog.setMessage(getString(R.string.edit_updating));
		    	}
				mProgressDialog.show();
				break;
			case MSG_END_UPDATE:
				if (mProgressDialog != null) {
					// hide keeps the instance for the next update; onDestroy dismisses it.
					mProgressDialog.hide();
				}
				// A non-zero code is the server's rejection: its message is shown, the form stays.
				SucceedResponse res = (SucceedResponse) msg.obj;
				if (res.code != 0) {
					Toast.makeText(EditBasicInfoActivity.this, res.message, Toast.LENGTH_LONG).show();
					break;
				}
			
				// The uid is returned to the caller as the result, then the activity closes.
				Intent i = new Intent();
				i.putExtra("uid", mUid);
				setResult(RESULT_OK, i);
				finish();
				
				break;
			case MSG_OCCUR_EXCEPTION:
				String causeText = (String)msg.obj;
				if (mProgressDialog != null) {
					mProgressDialog.hide();
				}
				if (causeText != null) {
					Toast.makeText(EditBasicInfoActivity.this, causeText, Toast.LENGTH_LONG).show();
				}
				break;
			}
		}};

	/**
	 * Read by the worker thread through isCancelled and shown or hidden by mHandler on the UI
	 * thread.
	 */
	private MyProgressDialog mProgressDialog;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Dismissed here so the dialog does not outlive the activity's window; clearing the field
		// makes later checks see null.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	/**关闭软键盘
	 */
	public void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        
        // The window token comes from the focused view; when nothing has focus, the keyboard is
        // left as it is.
        if (getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Copy of the selection used only by showHobbyDialog's Cancel button.
	 */
	private List<String> mBackSelectedHobby = new ArrayList<String>();
}
