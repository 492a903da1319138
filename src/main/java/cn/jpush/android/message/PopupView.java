/*
 * Builds a bordered popup entirely in code: a header with an icon and a one-line title, a
 * scrolling body with a section label, three detail lines next to a star row, a footer label and
 * text, a large image, and a bottom bar with two buttons. The constructor creates every child
 * view, so the public setters only fill, show or hide views that already exist, and do nothing
 * when a view reference is null. Images come from local files decoded on the calling thread, or
 * from URLs passed to ImageLoadThread with type 0 for the icon and 1 for the large image.
 * loadWebPage replaces the whole scrolling body with a WebView, so detail and image setters called
 * afterwards change views that are no longer on screen. Every label, format string and asset name
 * is read by fixed index from the static texts table.
 */
package cn.jpush.android.message;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.jpush.android.ui.PushWebViewClient;
import cn.jpush.android.ui.WebViewJsInterface;

import java.io.IOException;
import java.util.Random;

public final class PopupView extends LinearLayout {
	
	
/**
 * Filled once by the static initializer and read everywhere by fixed index (0 to 14), so
 * reordering entries changes which label, format or asset each view uses.
 */
private static final String[] texts;
	
	
	static {
	      String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
	      // Sized to 15 to match the encoded array; if more entries were added to encoded without
	      // resizing this, the loop would throw ArrayIndexOutOfBoundsException.
	      String[] decoded = new String[15];
	      // each entry is XOR-decoded with a rolling five-value key
	      for (int index = 0; index < encoded.length; index++) {
	         char[] data = encoded[index].toCharArray();
	         for (int i = 0; i < data.length; i++) {
	            char key;
	            // The key depends only on the character's position modulo 5, so position 5 reuses
	            // the key of position 0; because XOR is its own inverse, the same switch turns
	            // encoded text back into plain text.
	            switch (i % 5) {
	               case 0:
	                  key = 67;
	                  break;
	               case 1:
	                  key = 61;
	                  break;
	               case 2:
	                  key = 36;
	                  break;
	               case 3:
	                  key = 82;
	                  break;
	               default:
	                  key = 29;
	            }
	            data[i] = (char)(key ^ data[i]);
	         }
	         // Interned so each result shares the canonical instance of an equal string literal.
	         decoded[index] = new String(data).intern();
	      }
	texts = decoded;
}
	
private Context context;
	/**
	 * Screen width in raw pixels, used to make each bottom button half the screen wide.
	 */
	private int screenWidth;
	/**
	 * Display density, used only to convert the large image's 220 by 300 dp size to pixels.
	 */
	private float density;
	
	private LinearLayout header;
	private LinearLayout buttonLayout;
	
	private Button secondButton;
	private Button firstButton;
	
	private PushMessage message;
	
	private LinearLayout contentLayout;
	private LinearLayout imageLayout;
	private LinearLayout starLayout;
	private LinearLayout frame;
	
	private ScrollView scrollView;
	
	private WebView webView;
	
	ImageView iconView;
	ImageView imageView;
	
	
	Bitmap placeholderBitmap;
	Bitmap bannerBitmap;
	
	/**
	 * Decoded once in the constructor; stays null if the asset cannot be opened or decoded, and
	 * addStars then adds no leading full stars.
	 */
	private Bitmap fullBitmap = null;	
	
	private Bitmap emptyBitmap = null;

	private TextView footerLabel;
	private TextView sectionLabel;
	
	private TextView nameView;
	private TextView footerText;
	private TextView titleView;
	private TextView sizeView;
	private TextView dateView;
	
	
	/**
	 * Row of patterns chosen at random in the constructor; addStars reads it to decide the last
	 * two stars.
	 */
	private int patternIndex = 0;
	
	/**
	 * Each row sets the fourth and fifth star, 0 for fullBitmap and 1 for emptyBitmap: {0,0} gives
	 * five full stars, {1,1} gives three full and two empty, {0,1} gives four full and one empty.
	 */
	int[][] patterns = {
			  { 0, 0 },
			  { 1, 1 },
			  { 0, 1 }
	};
	
	Handler handler = new PopupHandler(this);

    public PopupView(Context aContext,PushMessage aMessage) {
        super(aContext,null);
        this.context = aContext;
        this.message = aMessage;
        
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        density = context.getResources().getDisplayMetrics().density;
        
		// An IOException from either open is swallowed, leaving that bitmap null; decodeStream
		// itself returns null rather than throwing on undecodable data.
		try {
			fullBitmap = BitmapFactory.decodeStream(context.getAssets().open(texts[7]));
			emptyBitmap = BitmapFactory.decodeStream(context.getAssets().open(texts[6]));
		} catch (IOException e) {

		}	
		
        Random random = new Random();
        
        // nextInt(3) yields 0, 1 or 2, one valid row index of patterns.
        patternIndex = random.nextInt(patterns.length);
        
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
    	 	     LinearLayout.LayoutParams.FILL_PARENT,
    	 	     LinearLayout.LayoutParams.FILL_PARENT);
        
        
        // The same FILL_PARENT params are reused for frame below.
        this.setLayoutParams(lp);
        this.setOrientation(VERTICAL);
        this.setPadding(5,5, 5, 5);
        
        frame = new LinearLayout(context);
        frame.setOrientation(VERTICAL);
        frame.setGravity(Gravity.CENTER);
  	  	frame.setPadding(1, 1, 1, 1);
  	  	// The frame's grey background shows through its 1-pixel padding as a border, and through
  	  	// the 1-pixel top margins of the body rows as divider lines.
  	  	frame.setBackgroundColor(Color.rgb(0x75, 0x75, 0x75));
  	  	addView(frame, lp);
       
  	  	// Header height is a raw 75 pixels, not scaled by density, unlike the large image.
  	  	LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
  	  			LinearLayout.LayoutParams.FILL_PARENT,
        		75); 
  	  	
        header = new LinearLayout(context);
        header.setBackgroundColor(Color.rgb(0, 0xa0, 0xc8));
        header.setPadding(5, 5, 5, 5);
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER);
        frame.addView(header, headerParams);
        
        
       
        LinearLayout.LayoutParams iconViewParams = new LinearLayout.LayoutParams(72, 72);
        iconView = new ImageView(context);
        iconView.setScaleType(ScaleType.FIT_XY);
        
        // Asset icon shown until bindIcon replaces it; it stays if bindIcon's local file fails to
        // decode.
        try {
			Bitmap initBitmap = BitmapFactory.decodeStream(context.getAssets().open(texts[5]));
			if(initBitmap != null)
			iconView.setImageBitmap(initBitmap);
		} catch (IOException e) {
		}	
       header.addView(iconView, iconViewParams);
       
       
        
        
        LinearLayout.LayoutParams titleViewParams = new LinearLayout.LayoutParams(
    	LinearLayout.LayoutParams.FILL_PARENT,
    	LinearLayout.LayoutParams.WRAP_CONTENT);

        titleView = new TextView(context);
        titleView.setMaxEms(10);
        titleView.setMaxLines(1);
        titleView.setSingleLine(true);
        titleView.setTextColor(Color.BLACK);
        titleView.setPadding(15, 0, 0, 0);
        titleView.setTextSize(20);
        header.addView(titleView,titleViewParams);
        
        
        
        
        
        LinearLayout.LayoutParams sv = new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.FILL_PARENT,
	    		LinearLayout.LayoutParams.WRAP_CONTENT);
        
        scrollView = new ScrollView(context);
        // Weight 1 lets the scroll view take the height left between header and button bar, so the
        // button bar stays visible however long the body is.
        sv.weight = 1;
        frame.addView(scrollView,sv);
        
        LinearLayout.LayoutParams sb = new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.FILL_PARENT,
	    		LinearLayout.LayoutParams.WRAP_CONTENT);

        
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(VERTICAL);
        scrollView.addView(contentLayout,sb);
        
        
        
        
        // Shared by sectionLabel and footerLabel; the 1-pixel top margin exposes the frame's grey
        // as a separator.
        LinearLayout.LayoutParams starSectionParam = new LinearLayout.LayoutParams(
	    		LinearLayout.LayoutParams.FILL_PARENT,
	    		LinearLayout.LayoutParams.WRAP_CONTENT);
        starSectionParam.setMargins(0, 1, 0, 0);
        
        
        sectionLabel = new TextView(context);
        sectionLabel.setPadding(20, 5, 0, 5);
        sectionLabel.setBackgroundColor(Color.rgb(229, 229, 229));
        sectionLabel.setText(texts[4]);
        sectionLabel.setTextColor(Color.BLACK);
        sectionLabel.setTextSize(15);
        contentLayout.addView(sectionLabel, starSectionParam);
        
        
        LinearLayout.LayoutParams detailFrameParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.FILL_PARENT,
   		LinearLayout.LayoutParams.WRAP_CONTENT);
        detailFrameParams.setMargins(0, 1, 0, 0);
        
        LinearLayout detailFrame = new LinearLayout(context);
        detailFrame.setBackgroundColor(Color.rgb(247, 248, 249));
        detailFrame.setGravity(Gravity.CENTER);
        contentLayout.addView(detailFrame, detailFrameParams);
        
        // Shared by the three detail text views, which stack vertically in detailLayout.
        LinearLayout.LayoutParams lv = new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.WRAP_CONTENT,
	    		LinearLayout.LayoutParams.WRAP_CONTENT);
        
        LinearLayout.LayoutParams dv = new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.WRAP_CONTENT,
	    		LinearLayout.LayoutParams.WRAP_CONTENT);
        // Weight 1 makes the detail column take the free width, pushing starLayout toward the
        // right of detailFrame.
        dv.weight = 1;
        
        LinearLayout detailLayout = new LinearLayout(context);
        detailLayout.setOrientation(VERTICAL);
        
        detailFrame.addView(detailLayout,dv);
        
        nameView = new TextView(context);
        nameView.setPadding(20, 10, 5, 5);
        nameView.setTextColor(Color.BLACK);
        nameView.setTextSize(12);
        detailLayout.addView(nameView,lv);
        
        sizeView = new TextView(context);
        sizeView.setPadding(20, 5, 5, 5);
        sizeView.setTextColor(Color.BLACK);
        sizeView.setTextSize(12);
        detailLayout.addView(sizeView,lv);
        
        dateView = new TextView(context);
        dateView.setPadding(20, 5, 5, 10);
        dateView.setTextColor(Color.BLACK);
        dateView.setTextSize(12);
        detailLayout.addView(dateView,lv);
        
        
        
        LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.WRAP_CONTENT,
	    		LinearLayout.LayoutParams.WRAP_CONTENT);
        dv.weight = 1;
        
        starLayout = new LinearLayout(context);
        starLayout.setOrientation(VERTICAL);
        starLayout.setGravity(Gravity.CENTER);
        starLayout.setPadding(0, 0, 100, 0);
        
        detailFrame.addView(starLayout,sl);
        // Must run after the constructor has decoded fullBitmap and emptyBitmap and chosen
        // patternIndex, because addStars reads all three.
        addStars(starLayout);
        
        footerLabel = new TextView(context);
        footerLabel.setBackgroundColor(Color.rgb(229, 229, 229));
        sectionLabel.setTextSize(15);
        footerLabel.setPadding(20, 5, 5, 5);
        footerLabel.setTextColor(Color.BLACK);
        footerLabel.setText(texts[3]);
        contentLayout.addView(footerLabel, starSectionParam);
         
        
        
        
        
        LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(
	    		LinearLayout.LayoutParams.FILL_PARENT,
	    		LinearLayout.LayoutParams.WRAP_CONTENT);
        footerParams.setMargins(0, 1, 0, 0);
        
        footerText = new TextView(context);
        footerText.setBackgroundColor(Color.rgb(247, 248, 249));
        footerText.setTextSize(12);
        footerText.setPadding(20, 20, 20, 20);
        footerText.setTextColor(Color.BLACK);
        contentLayout.addView(footerText, footerParams);
        
        LinearLayout.LayoutParams imageFrameParams = new LinearLayout.LayoutParams(
	    		LinearLayout.LayoutParams.FILL_PARENT,
	    		LinearLayout.LayoutParams.WRAP_CONTENT);
        
        imageLayout = new LinearLayout(context);
        imageLayout.setOrientation(VERTICAL);
        imageLayout.setGravity(Gravity.CENTER);
        imageLayout.setPadding(0, 20, 0, 0);
        contentLayout.addView(imageLayout, imageFrameParams);
        
        
        // Converted from dp to pixels; for example density 2.0 gives 440 by 300*2 = 600 pixels.
        LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(
	    		(int)(220*density),
	    		(int)(300*density));
        
        imageView = new ImageView(context);
        imageView.setScaleType(ScaleType.FIT_XY);
        // Asset image shown until bindImage replaces it; it remains if a local file fails to
        // decode.
        try {
			Bitmap initBitmap = BitmapFactory.decodeStream(context.getAssets().open(texts[2]));
			if(initBitmap != null)
			imageView.setImageBitmap(initBitmap);
		} catch (IOException e) {

		}	
        imageLayout.addView(imageView,imageViewParams);

        
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.FILL_PARENT,
	    		LinearLayout.LayoutParams.WRAP_CONTENT);
        
        buttonLayout = new LinearLayout(context);
        buttonLayout.setBackgroundColor(Color.rgb(0, 0xa0, 0xc8));
        buttonLayout.setPadding(5,5,5,5);
        buttonLayout.setOrientation(HORIZONTAL);
        buttonLayout.setGravity(Gravity.CENTER);
        frame.addView(buttonLayout, buttonLayoutParams);  
        
        
        // Shared by both buttons, each given half the screen width in pixels; the bar's padding is
        // added on top of that.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
	    		screenWidth/2, LinearLayout.LayoutParams.WRAP_CONTENT
	    		);
                
        firstButton = new Button(context);
        firstButton.setText(texts[1]);
        buttonLayout.addView(firstButton,buttonParams);
        
        secondButton = new Button(context);
        secondButton.setText(texts[0]);
        buttonLayout.addView(secondButton,buttonParams);
    }
    
    /**
     * Adds a horizontal row of five star images to layout (three full, then two set by the
     * selected pattern row) followed by a text line with a count.
     */
    private void addStars(LinearLayout layout) {
    	
        LinearLayout.LayoutParams starLayer = new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.WRAP_CONTENT,
        		LinearLayout.LayoutParams.WRAP_CONTENT);
        
    	LinearLayout starFrame = new LinearLayout(context);
    	starFrame.setOrientation(HORIZONTAL);
    	starFrame.setGravity(Gravity.CENTER);
    	layout.addView(starFrame, starLayer);
    	
    	// Without fullBitmap the three leading stars are skipped entirely, and the pattern stars
    	// get a null bitmap and show nothing.
    	if(fullBitmap!=null)
    	for(int i=0;i<3;i++){
    	ImageView iv = new ImageView(context);
	    iv.setImageBitmap(fullBitmap);
	    
	    starFrame.addView(iv, starLayer);
    	}
    	
    	
    	int[] pattern = patterns[patternIndex];
    	
    	if(pattern.length==2){
    	ImageView iv = new ImageView(context);
    	// 0 in the pattern selects fullBitmap, any other value emptyBitmap.
    	iv.setImageBitmap(pattern[0]==0?fullBitmap:emptyBitmap);
    	starFrame.addView(iv, starLayer);
    	
    	ImageView ig = new ImageView(context);
    	ig.setImageBitmap(pattern[1]==0?fullBitmap:emptyBitmap);
    	starFrame.addView(ig, starLayer);
    	}
    	else{
    	for(int i=0;i<2;i++){
	        ImageView is = new ImageView(context);
	    	is.setImageBitmap(emptyBitmap);
	    	starFrame.addView(is, starLayer);
    	}
    	}
    	
    	Random r = new Random(); 
    	
    	TextView star = new TextView(context);
    	star.setPadding(10, 5, 5, 5);
    	star.setTextSize(15);
    	// nextInt(2000) gives 0 to 1999, so the shown number ranges from 200 to 2199, is chosen
    	// anew for each view, and is followed by texts[12].
    	star.setText(String.valueOf(r.nextInt(2000)+200)+texts[12]);
    	layout.addView(star, starLayer);
    }
    

	/**
	 * Starts a new thread for every call; anType is 0 for the header icon and 1 for the large
	 * image, as passed by bindIcon and bindImage.
	 */
	private void loadImageAsync(String anUrl,int anType){
    	ImageLoadThread imageLoadThread = new ImageLoadThread(
    			this,
    			anUrl,
    			anType);
    	imageLoadThread.start();
    }
	
	/**
	 * Does nothing until loadWebPage has created a WebView.
	 */
	public final void destroyWebView(){
		if(webView != null){
			webView.destroy();
		}
	}
	
	public final void setFirstButtonListener(OnClickListener aListener){
		if(firstButton != null){
			firstButton.setOnClickListener(aListener);
		}
	}
	
	/**
	 * An empty or null title hides the view with GONE so the header reclaims its space; the text
	 * is set either way.
	 */
	public final void setTitle(String aText) {
		if(titleView != null){
			if(!TextUtils.isEmpty(aText)){
				titleView.setVisibility(View.VISIBLE);
			}else{
				titleView.setVisibility(View.GONE);
			}
			titleView.setText(aText);
		}	
	}
	
	/**
	 * Hides the header and swaps the scrolling body for a WebView that fills it, loads aUrl with
	 * caching off so each load goes to the network, and shows the first button only when
	 * needFirstButton is true while always showing the second.
	 */
	public final void loadWebPage(
			String aUrl, boolean needFirstButton, boolean anEnableJS
			) {
		
		new StringBuilder(texts[11]).append(aUrl).toString();
		
		if (null != contentLayout)
		{
			header.setVisibility(View.GONE);
			// Drops every body child built in the constructor, including the detail lines, stars,
			// footer and image.
			contentLayout.removeAllViews();
			LinearLayout.LayoutParams l = new LinearLayout.LayoutParams
				(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT
					);
				l.weight = 1;
				
			webView = new WebView(context);
			webView.clearCache(true);
			webView.getSettings().setJavaScriptEnabled(anEnableJS);
			webView.getSettings().setDefaultTextEncodingName(texts[10]);
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			// The JavaScript bridge is added only when JavaScript is enabled, under the name held
			// in texts[9].
			if (anEnableJS)
				webView.addJavascriptInterface(new WebViewJsInterface(context,message), texts[9]);
			webView.setWebViewClient(new PushWebViewClient(message));
			webView.loadUrl(aUrl);
			webView.requestFocus();
			contentLayout.addView(webView, l);
			firstButton.setVisibility(
					needFirstButton?View.VISIBLE:View.GONE);
			secondButton.setVisibility(View.VISIBLE);
		}
	}
	
	public final void setStarsVisible(boolean needVisible){
		if(starLayout != null){
			starLayout.setVisibility(
					needVisible
					?View.VISIBLE:View.GONE);
		}
	}
	
	/**
	 * Shows the icon and returns true when a local path is set (even if decoding it fails, leaving
	 * the asset icon) or when the URL passes InstallChecker and an async load starts; returns
	 * false when neither applies or iconView is null. aMessage is dereferenced unchecked, so it
	 * must be non-null.
	 */
	public final boolean bindIcon(IconImageMessage aMessage){
		boolean valid = false;
		if(iconView != null){
			valid = true;
			iconView.setVisibility(View.VISIBLE);
			// The local path takes precedence; the URL is consulted only when the path is empty or
			// null.
			if(!TextUtils.isEmpty(aMessage.localIconPath)){		
				Bitmap b = BitmapFactory.decodeFile(aMessage.localIconPath);
				if(b != null)
					iconView.setImageBitmap(b);
			}else if(InstallChecker.isValidUrl(aMessage.iconUrl)){
				loadImageAsync(aMessage.iconUrl,0);
			}else{
				valid = false;
			}
		}
		return valid;
	}
	
	public final void setSecondButtonListener(OnClickListener aListener){
		if(secondButton != null){
			secondButton.setOnClickListener(aListener);
		}
	}
	
	/**
	 * Formats nameString with the format in texts[13]; an empty value hides the line, but the
	 * formatted text is still set.
	 */
	public final void setNameText(String nameString){
		String format = texts[13];
		if(nameView != null){
			if(!TextUtils.isEmpty(nameString)){
				nameView.setVisibility(View.VISIBLE);
			}else{
				nameView.setVisibility(View.GONE);
			}
			nameView.setText(
					String.format(format, nameString));			
		}	
	}
	
	/**
	 * Same rules as bindIcon, using localImagePath and imageUrl and load type 1.
	 */
	public final boolean bindImage(IconImageMessage aMessage){
		boolean valid = false;
		if(imageView != null){
			valid = true;
			imageView.setVisibility(View.VISIBLE);
			if(!TextUtils.isEmpty(aMessage.localImagePath)){
				Bitmap b = BitmapFactory.decodeFile(aMessage.localImagePath);
				if(b != null)
					imageView.setImageBitmap(b);	
			}else if(InstallChecker.isValidUrl(aMessage.imageUrl)){
				loadImageAsync(aMessage.imageUrl,1);
			}else{
				valid = false;
			}
		}
		return valid;
	}
	
	/**
	 * Formats sizeString with texts[14]; empty input hides the line while the formatted text is
	 * still set.
	 */
	public final void setSizeText(String sizeString){
		String format = texts[14];
		if(sizeView != null){
			if(!TextUtils.isEmpty(sizeString)){
				sizeView.setVisibility(View.VISIBLE);
			}else{
				sizeView.setVisibility(View.GONE);
			}
			sizeView.setText(
					String.format(format, sizeString));			
		}	
	}


	/**
	 * Formats dateString with texts[8]; empty input hides the line while the formatted text is
	 * still set.
	 */
	public final void setDateText(String dateString){
		String format = texts[8];
		if(dateView != null){
			if(!TextUtils.isEmpty(dateString)){
				dateView.setVisibility(View.VISIBLE);
			}else{
				dateView.setVisibility(View.GONE);
			}
			dateView.setText(
					String.format(format, dateString));			
		}	
	}
	
	/**
	 * The footer label is shown or hidden together with the footer text, so the label never
	 * appears above an empty footer.
	 */
	public final void setFooterText(String footerString) {
		if(footerText != null){
			if(!TextUtils.isEmpty(footerString)){
				footerText.setVisibility(View.VISIBLE);
				if(footerLabel != null){
					footerLabel.setVisibility(View.VISIBLE);
				}
			}else{
				footerText.setVisibility(View.GONE);
				if(footerLabel != null){
					footerLabel.setVisibility(View.GONE);
				}
			}
		    footerText.setText(footerString);
		}	
	}
	
	/**
	 * Both overrides only delegate to LinearLayout and add no behaviour of their own.
	 */
	@Override
	protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}
	
	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
}
