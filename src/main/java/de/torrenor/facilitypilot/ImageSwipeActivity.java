/*
 * Shows a full-screen ViewPager whose pages come from one of three adapters, picked by the integer
 * extra under "arg0" when the activity is created. The smart-home adapter fills a table of
 * portrait/landscape drawable pairs in initializePages, which its constructor calls, and builds
 * back-button pages. The demo adapter swaps in its own table and builds custom-button pages that
 * can carry a link, and the products adapter reuses that page builder with another table. The
 * current page index is written to private preferences on pause and read back on create, under one
 * key shared by all three adapters.
 */
package de.torrenor.facilitypilot;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

public class ImageSwipeActivity extends FacilityPilotActivity
{
	/**
	 * Assigned to m_Id and stored through setLastActivity in onResume; StartActivity compares the
	 * stored last-activity value against this ID to decide whether to stay on the intro.
	 */
	public static final int ID = 4;
	public static final int DEFAULT_PAGE_POSITION = 0;
	public static final String SWIPE_PREFS = "swipe_prefs";
	public static final String PAGE_POSITION = "page_position";
	private ViewPager m_Pager;
	private SharedPreferences m_Prefs;
	
	
    // extras key selecting the pager adapter
	final String BUNDLE_KEY_ARG0 = "arg0";
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        m_Id = ID;
        m_Prefs = getSharedPreferences(SWIPE_PREFS, MODE_PRIVATE);
        
        Bundle bundle = getIntent().getExtras();
        // getInt yields 0 when the key is absent, which equals SmartHomePagerAdapter.ID, so a
        // missing selector shows the smart-home pages; any other unknown value reaches the same
        // adapter through default.
        int value = bundle.getInt(BUNDLE_KEY_ARG0);
        PagerAdapter customAdapter;
        switch(value)
        {
        case SmartHomePagerAdapter.ID:
        	customAdapter = new SmartHomePagerAdapter(this);
        	break;
        case DemoPagerAdapter.ID:
        	customAdapter = new DemoPagerAdapter(this);
        	break;
        case ProductsPagerAdapter.ID:
        	customAdapter = new ProductsPagerAdapter(this);
        	break;
        default:
        	customAdapter = new SmartHomePagerAdapter(this);
        	break;
        }
        
        // The pager is built in code rather than inflated, so it becomes the whole content view.
        m_Pager = new ViewPager(this);
        // The index restored below was saved by whichever adapter was shown last, because all
        // three write the same PAGE_POSITION key.
        m_Pager.setAdapter(customAdapter);
        
        // first time create with value
        m_Pager.setCurrentItem(m_Prefs.getInt(PAGE_POSITION, DEFAULT_PAGE_POSITION));
        setContentView(m_Pager);
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    	// save current position
    	SharedPreferences.Editor editor = m_Prefs.edit();
        // commit writes synchronously, so the index is stored before onPause returns.
        editor.putInt(PAGE_POSITION, m_Pager.getCurrentItem());
        editor.commit();
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	// Recording this ID lets StartActivity.onResume see the swipe pages as the last screen and
    	// stay on the intro instead of forwarding to login.
    	setLastActivity(this, ID);
    }
    
    /**
     * Inherits newViewForPosition from DemoPagerAdapter, so its pages are custom-button layouts
     * too; only the drawable table differs.
     */
    public class ProductsPagerAdapter extends DemoPagerAdapter
    {
    	public static final int ID = 2;
    	
    	public ProductsPagerAdapter(Context context)
    	{
    		super(context);
    	}
    	    	
    	@Override
    	protected void initializePages(Context context)
    	{
    		// Four pages; only the last is flagged as a hyperlink and given the URI read from the
    		// products_url string resource.
    		infos = new ButtonLayoutInfo[4];
    		infos[0] = new ButtonLayoutInfo(R.drawable.products_1, R.drawable.products_1_land, false);
    		infos[1] = new ButtonLayoutInfo(R.drawable.products_2, R.drawable.products_2_land, false);
    		infos[2] = new ButtonLayoutInfo(R.drawable.products_3, R.drawable.products_3_land, false);
    		infos[3] = new ButtonLayoutInfo(R.drawable.products_4, R.drawable.products_4_land, true);
    		infos[3].SetUri(Uri.parse(context.getString(R.string.products_url)));
    	}
    }
    
    public class DemoPagerAdapter extends SmartHomePagerAdapter
    {
    	public static final int ID = 1;
    	
		public DemoPagerAdapter(Context context)
		{
			super(context);
		}
		
    	/**
    	 * Called from the SmartHomePagerAdapter constructor, so this four-entry table replaces the
    	 * base five-entry one before the pager first asks for getCount.
    	 */
    	@Override
    	protected void initializePages(Context context)
    	{
    		infos = new ButtonLayoutInfo[4];
    		infos[0] = new ButtonLayoutInfo(R.drawable.demo_1, R.drawable.demo_1_land, false);
    		infos[1] = new ButtonLayoutInfo(R.drawable.demo_2, R.drawable.demo_2_land, false);
    		infos[2] = new ButtonLayoutInfo(R.drawable.demo_3, R.drawable.demo_3_land, false);
    		infos[3] = new ButtonLayoutInfo(R.drawable.demo_4, R.drawable.demo_4_land, true);
    		infos[3].SetUri(Uri.parse(context.getString(R.string.demo_url)));
    	}
    	
    	@Override
    	protected View newViewForPosition(Context context, int position)
    	{
    		// position arrives from instantiateItem after its out-of-range fallback to 0.
    		ButtonLayoutInfo currentInfo = infos[position];
    		return new BackgroundImageCustomButtonLayout(context, 
    												     currentInfo.m_Drawable,  
    												     currentInfo.m_DrawableLand,
    												     currentInfo.m_IsHyperlink,
    												     currentInfo.m_Uri);
    	}
    }
		
    public class SmartHomePagerAdapter extends PagerAdapter {

        /**
         * Page table filled by initializePages; getCount is its length, and each page view is
         * built from the entry at the page index.
         */
        ButtonLayoutInfo[] infos;
        public static final int ID = 0;
        
    	public SmartHomePagerAdapter(Context context)
    	{
    		initializePages(context);
    	}
    	
    	/**
    	 * Runs inside the base constructor, before any subclass constructor body, so overrides may
    	 * rely only on the context argument and on infos.
    	 */
    	protected void initializePages(Context context)
    	{
    		infos = new ButtonLayoutInfo[5];
    		infos[0] = new ButtonLayoutInfo(R.drawable.smarthome_1, R.drawable.smarthome_1_land, false);
    		infos[1] = new ButtonLayoutInfo(R.drawable.smarthome_2, R.drawable.smarthome_2_land, false);
    		infos[2] = new ButtonLayoutInfo(R.drawable.smarthome_3, R.drawable.smarthome_3_land, false);
    		infos[3] = new ButtonLayoutInfo(R.drawable.smarthome_4, R.drawable.smarthome_4_land, false);
    		infos[4] = new ButtonLayoutInfo(R.drawable.smarthome_5, R.drawable.smarthome_5_land, false);
    	}

        @Override public int getCount() {
            return infos.length;
        }

        @Override public Object instantiateItem(ViewGroup container, int position) {
        	// positions beyond the last entry fall back to the first one
        	int pos = position > infos.length-1 ? 0 : position;
            View view = newViewForPosition(container.getContext(), pos);
            // The view is inserted at index 0 of the container and also returned as the page key,
            // which isViewFromObject compares by identity.
            container.addView(view, 0);
            return view;
        }
        
        protected View newViewForPosition(Context context, int position)
        {
    		ButtonLayoutInfo currentInfo = infos[position];
    		return new BackgroundImageBackButtonLayout(context, 
    												   currentInfo.m_Drawable, 
    												   currentInfo.m_DrawableLand);
        }

        /**
         * Removes the view that instantiateItem returned as the key for this page.
         */
        @Override public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override public Parcelable saveState() {
            // No adapter state is saved; the page index survives through preferences instead.
            return null;
        }
        
        protected class ButtonLayoutInfo
        {
        	/**
        	 * Drawable resource IDs for the portrait and landscape images of one page.
        	 */
        	protected int m_Drawable;
        	protected int m_DrawableLand;
        	protected Uri m_Uri;
        	protected boolean m_IsHyperlink;
        	
        	public ButtonLayoutInfo(int drawable, int drawableLand, boolean isHyperLink)
        	{
        		m_Drawable = drawable;
        		m_DrawableLand = drawableLand;
        		m_IsHyperlink = isHyperLink;
        		// m_Uri stays null unless SetUri is called; in the tables shown only hyperlink
        		// pages receive one.
        		m_Uri = null;
        	}
        	
        	public void SetUri(Uri uri)
        	{
        		m_Uri = uri;
        	}
        }        
    }
}
