/*
 * Lets the user edit a car's details and send them to the server. onCreate reads the AutoInfo
 * passed as the "carInfo" extra, and initView fills the form from it. The brand row opens
 * ChooseCarBrandActivity, whose result sets the brand text and mSelectedBrandCode. The type row
 * lists the types CarBrand knows for that brand, and the transmission and date rows open pickers.
 * do_update validates the fields, posts MSG_BEGIN_UPDATE to show the progress dialog, and then
 * calls update, whose worker thread reports back only through mHandler on the main thread.
 */
package com.obvera.cxtx.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvera.cxtx.R;
import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.CXTXServer;
import com.obvera.cxtx.unit.AutoInfo;
import com.obvera.cxtx.unit.CarBrand;
import com.obvera.cxtx.unit.CarBrandInfoUpdate;
import com.obvera.cxtx.unit.SucceedResponse;
import com.obvera.cxtx.widget.MyProgressDialog;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;

public class EditCarInfoActivity extends Activity implements View.OnClickListener, DatePickerDialog.OnDateSetListener{
	private static final String TAG = EditCarInfoActivity.class.getSimpleName();
	//update car info by id
	private static final int MSG_BEGIN_UPDATE = 13;
	private static final int MSG_END_UPDATE = 14;
	private static final int MSG_OCCUR_EXCEPTION = 15;
	private static final int MSG_GET_CODE_SUCCESS = 16;
	
	private Button mBackBtn;
	private RelativeLayout mBrandCon;
	private RelativeLayout mClassCon;
	private EditText mNumber;
	private TextView mBrandComment;
	private TextView mCarClass;
	private TextView mTransmission;
	private TextView mSettledTime;
	private EditText mDisplacement;
	private EditText mColor;
	private Button mConfirmBtn;
	private RelativeLayout mSettledTimeCon;
	private RelativeLayout mTransCon;
	
	/**
	 * Set by showItemsDialog before its dialog opens, so the item listener knows which list the
	 * tap belongs to; only TRANSMISSION_DIALOG is handled.
	 */
	private int mCurrentDialog = 0;
	/**
	 * Transmission sent to the server as a 1-based index into transmission_items, with 0 meaning
	 * nothing chosen. For example, tapping the second entry (which = 1) stores 2.
	 */
	private int mTrans = 0;
	private String[] transmission_items;
	private final int TRANSMISSION_DIALOG = 1;
	private String mUid;
	private static final int REQUEST_BRAND = 1;
	/**
	 * Brand code returned by ChooseCarBrandActivity. It stays null unless a brand is picked on
	 * this screen, and it is passed to update as is.
	 */
	private String mSelectedBrandCode = null;
	private MyProgressDialog mProgressDialog;
	private CarBrandInfoUpdate mBrandUpdateInfo;
	private AutoInfo mCarInfo;
	private Context mContext;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editcarinfo);
		mContext = getApplicationContext();
		// Read before initView, because initView fills the form from it; when the extra is absent
		// this is null and the form keeps its layout defaults.
		mCarInfo = (AutoInfo)getIntent().getSerializableExtra("carInfo");
		initView();
	}
	
	public void initView(){
		// Loaded first, because the transmission range check below indexes into this array.
		transmission_items = getResources().getStringArray(R.array.transmissionArray);
		mUid = getIntent().getStringExtra("uid");
		mBackBtn = (Button) findViewById(R.id.edit_car_back);
		mBackBtn.setOnClickListener(this);
		mBrandCon = (RelativeLayout) findViewById(R.id.edit_car_brand_con);
		mBrandCon.setOnClickListener(this);
		mClassCon =  (RelativeLayout) findViewById(R.id.edit_car_class_con);
		mClassCon.setOnClickListener(this);
		mNumber = (EditText) findViewById(R.id.edit_car_num_et);
		mBrandComment = (TextView) findViewById(R.id.brand_comment);
		mCarClass = (TextView) findViewById(R.id.car_class);
		mTransmission = (TextView) findViewById(R.id.transmission);
		mSettledTime = (TextView) findViewById(R.id.settled_time);
		mDisplacement = (EditText) findViewById(R.id.displacement);
		mColor = (EditText) findViewById(R.id.color);
		mConfirmBtn = (Button) findViewById(R.id.edit_car_confirm_btn);
		mConfirmBtn.setOnClickListener(this);
		mSettledTimeCon = (RelativeLayout) findViewById(R.id.edit_car_settled_time_con);
		mSettledTimeCon.setOnClickListener(this);
		mTransCon = (RelativeLayout) findViewById(R.id.edit_car_transmission_con);
		mTransCon.setOnClickListener(this);
		if(mCarInfo != null){
			mNumber.setText(mCarInfo.lp_number);
			mBrandComment.setText(mCarInfo.brand_name);
			mCarClass.setText(mCarInfo.type_name);
			// The stored transmission is 1-based, so a value of 1 shows transmission_items[0]. Any
			// value outside 1..length, including 0, leaves the text as laid out and mTrans at 0.
			if(mCarInfo.transmission-1>=0 && mCarInfo.transmission-1 < transmission_items.length) {
				mTransmission.setText(transmission_items[mCarInfo.transmission-1]);
				mTrans = mCarInfo.transmission;
			}
			mSettledTime.setText(mCarInfo.switch_time);
			mDisplacement.setText(mCarInfo.cc);
			mColor.setText(mCarInfo.color);
		}
	}
	
	//设置响应
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.edit_car_back:
			finish();
			break;
		case R.id.edit_car_brand_con:
			// The picked brand comes back through onActivityResult under REQUEST_BRAND.
			Intent intent = new Intent(EditCarInfoActivity.this,ChooseCarBrandActivity.class);
            startActivityForResult(intent,REQUEST_BRAND);
			break;
		case R.id.edit_car_class_con:
			showBrandTypeDialog();
			break;
		case R.id.edit_car_transmission_con:
			showItemsDialog(TRANSMISSION_DIALOG,transmission_items);
			break;
		case R.id.edit_car_settled_time_con:
			showDialog();  //时间选择窗口
			break;
		case R.id.edit_car_confirm_btn:
			do_update();
			break;
		default:
			break;
		}
	}
	
private void showBrandTypeDialog() {
        
        // Types can be listed only for a brand that is filled in, is not the R.string.empty
        // placeholder and is known to CarBrand; otherwise the same toast asks for a brand.
        String brand = mBrandComment.getText().toString().trim();
        if(brand.equals("")||brand.equals(getString(R.string.empty))){
            Toast.makeText(getApplicationContext(), getString(R.string.pls_choose_car_brand), Toast.LENGTH_LONG).show();
            return;
        }
        if(!CarBrand.getInstance().containBrand(brand)){
            Toast.makeText(getApplicationContext(), getString(R.string.pls_choose_car_brand), Toast.LENGTH_LONG).show();
            return;
        }
        // The list is copied into an array for setItems, and the listener reads the chosen entry
        // back from the list using the same index.
        final List<String> brandTypeArray = CarBrand.getInstance().getBrandTypeArray(brand);
        String[] typeNames = new String[brandTypeArray.size()];
        for(int i=0;i<brandTypeArray.size();i++) typeNames[i] = brandTypeArray.get(i);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.coupon_download_count);
        builder.setItems(typeNames, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mCarClass.setText(brandTypeArray.get(which));
            }
        });
        // The negative button only closes the dialog and leaves the type text unchanged.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }});
        builder.show();
    }
	
	public void showDialog(){
		// The picker opens on today's date whatever the field shows; the choice arrives in
		// onDateSet.
		Calendar calendar = Calendar.getInstance();
		DatePickerDialog dialog = new DatePickerDialog(this, this,
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		setDateRange(dialog);
		dialog.show();
	}
	/*
     * Computes the bounds of the supported date range (1970 - 2037);
     * the picker itself is left unrestricted.
     */
	private void setDateRange(DatePickerDialog dialog) {
		if (dialog != null) {
			Time minTime = new Time();
            Time maxTime = new Time();
            minTime.set(0, 0, 0, 1, 0, 1970); //0 == Jan 1, 1970
            maxTime.set(59, 59, 23, 31, 11, 2037); //Dec 31, 2037
            // Adding 999 stretches the maximum to the last millisecond of the final second.
            long maxTme = maxTime.toMillis(false) + 999;
            long minTme = minTime.toMillis(false);
		}
	}
	
	public void do_update(){
		hideSoftKeyboard();
		// Fields are checked in form order, and the first empty one stops the update with its own
		// toast.
		String lp_number = mNumber.getText().toString().trim();
		if(lp_number == null || lp_number.equals("")){
			Toast.makeText(this, R.string.edit_car_null_number, Toast.LENGTH_LONG).show();
			return;
		}
		String brand_name = mBrandComment.getText().toString().trim();
		if(brand_name == null || brand_name.equals("")){
			Toast.makeText(this, R.string.edit_car_null_brand, Toast.LENGTH_LONG).show();
			return;
		}
		String type_name = mCarClass.getText().toString().trim();
		if(type_name == null || type_name.equals("")){
			Toast.makeText(this, R.string.edit_car_null_type, Toast.LENGTH_LONG).show();
			return;
		}
		String switch_time = mSettledTime.getText().toString().trim();
		if(switch_time == null || switch_time.equals("")){
			Toast.makeText(this, R.string.edit_car_null_time, Toast.LENGTH_LONG).show();
			return;
		}
		// Transmission is not validated, so 0 is sent when no entry was chosen or loaded.
		int transmission = mTrans ;
		String cc = mDisplacement.getText().toString().trim();
		if(cc == null || cc.equals("")){
			Toast.makeText(this, R.string.edit_car_null_pailiang, Toast.LENGTH_LONG).show();
			return;
		}
		String color = mColor.getText().toString().trim();
		if(color == null || color.equals("")){
			Toast.makeText(this, R.string.edit_car_null_color, Toast.LENGTH_LONG).show();
			return;
		}
		// Posted before the thread starts, so the progress dialog is queued to show on the main
		// thread before any reply is handled.
		mHandler.sendEmptyMessage(MSG_BEGIN_UPDATE);
		// mSelectedBrandCode can still be null here when the brand text came from carInfo rather
		// than from the chooser.
		update(mUid, lp_number, mSelectedBrandCode, brand_name, type_name, cc, transmission, switch_time, color);
	}
	
	//update car info by id
	public void update(final String uid,final String lp_number,final String brand_code,final String brand_name,final String type_name, 
			final String cc,final int transmission,final String switch_time,final String color){
		// The network call runs off the main thread. The thread touches no views and only posts
		// Messages to mHandler.
		new Thread() {
			@Override
			public void run() {
				SucceedResponse res = null;
				String errorMsg = null;
				try {
					res = CXTXServer.getInstance().updateCarInfoById(uid, lp_number, brand_code, brand_name, type_name, cc, transmission, switch_time, color);
					// When mProgressDialog reports isCancelled(), the thread returns without
					// posting anything, so the reply is dropped and the form stays as it is.
					if (mProgressDialog != null && mProgressDialog.isCancelled()) {
						return;
					}
				}catch (IOException e) {
					e.printStackTrace();
					errorMsg = e.getMessage() != null ? e.getMessage() : "服务器连接失败！";
				} catch (CXTXNetException e) {
					e.printStackTrace();
					errorMsg = e.getMessage() != null ? e.getMessage() : "服务器连接失败！";
				} catch (JSONException e) {
					e.printStackTrace();
					errorMsg = e.getMessage() != null ? e.getMessage() : "服务器连接失败！";
				}
				// errorMsg is set only by the three catch blocks, to the connection failure text
				// when the exception has no message, so only a returned call counts as success.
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
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// DatePicker months are 0-based, hence month + 1. For example, month 2 and day 5 are
		// formatted as "3" and "5" into edit_basic_birth_data.
		mSettledTime.setText(String.format(
				getResources().getString(R.string.edit_basic_birth_data),
				String.valueOf(year), String.valueOf(month + 1),
				String.valueOf(day)));
	}
	
	
    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and may change views and dialogs for the worker thread.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
            case MSG_BEGIN_UPDATE:
                // The dialog is built once and reused; later updates only show it again.
                if(mProgressDialog == null){
                    mProgressDialog = new MyProgressDialog(EditCarInfoActivity.this);
                    mProgressDialog.setMessage(getString(R.string.edit_updating));
                }
                mProgressDialog.show();
                break;
            case MSG_END_UPDATE:
                // Code 0 ends the screen with RESULT_OK and the uid. Any other code is the
                // server's rejection: its message is shown and the form stays.
                if (mProgressDialog != null) mProgressDialog.hide();
                SucceedResponse res = (SucceedResponse) msg.obj;
                if (res.code != 0) {
                    Toast.makeText(EditCarInfoActivity.this, res.message, Toast.LENGTH_LONG).show();
                    break;
                }
                Intent i = new Intent();  
                i.putExtra("uid",mUid);
                setResult(RESULT_OK, i);
                finish();
                break;
            case MSG_OCCUR_EXCEPTION:
                // The text set by update's catch blocks.
                String causeText = (String) msg.obj;
                if (mProgressDialog != null) mProgressDialog.hide();
                if (causeText != null) {
                    Toast.makeText(EditCarInfoActivity.this, causeText, Toast.LENGTH_LONG).show();
                }
                break;
            case MSG_GET_CODE_SUCCESS:
                String codeText = (String) msg.obj;
                 if (codeText != null) {
                     Toast.makeText(EditCarInfoActivity.this, codeText, Toast.LENGTH_LONG).show();
                 }
                 break;
            default:break;
            }
        }};
        
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Dismissed rather than hidden because the window is going away; nulling the field lets a
		// later MSG_BEGIN_UPDATE build a fresh dialog.
		if (mProgressDialog != null)
		{
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}	
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode){
		case REQUEST_BRAND:
			// A cancelled chooser leaves both the brand text and the code unchanged. On RESULT_OK
			// the code is stored even if null, while a null brand keeps the old text.
			if(resultCode == RESULT_OK){
				mSelectedBrandCode = data.getStringExtra("code");
				String brand = data.getStringExtra("brand");
				if(brand!=null) mBrandComment.setText(brand);
			}
			break;
		default:break;
		}
	}
	
	/**
	 * Records which list is open and shows its items as a chooser; any currentDialog other than
	 * TRANSMISSION_DIALOG shows nothing.
	 */
	private void showItemsDialog(int currentDialog,final String[] items){
		mCurrentDialog = currentDialog;
		switch(currentDialog){
		case TRANSMISSION_DIALOG:
			new AlertDialog.Builder(this)
			.setTitle(R.string.edit_work_family_incom)
			.setItems(items, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Guards the index before it is used on items and stored in mTrans.
					if(which < 0 || which >= items.length) return;
					switch(mCurrentDialog){
					case TRANSMISSION_DIALOG:
						mTransmission.setText(items[which]);
						mTrans = which+1;
						break;
					}
				}
			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
			break;
		}
	}
	
	public void hideSoftKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// getCurrentFocus() returns null when no view in the window has focus; then no keyboard is up.
		if (getCurrentFocus() != null)
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
}
